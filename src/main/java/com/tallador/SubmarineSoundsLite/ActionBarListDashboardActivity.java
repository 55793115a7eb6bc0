/*
 * Abstract DashboardActivity subclass; its subclasses must implement onItemClick for the list
 * click listener it declares.
 */
package com.tallador.SubmarineSoundsLite;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
