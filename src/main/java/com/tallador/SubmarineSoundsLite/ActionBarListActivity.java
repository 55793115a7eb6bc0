/*
 * Abstract activity base; subclasses must implement onItemClick for the list click listener it
 * declares.
 */
package com.tallador.SubmarineSoundsLite;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
