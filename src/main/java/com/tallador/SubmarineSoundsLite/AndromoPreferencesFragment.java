/*
 * Preference fragment whose final, empty onCreatePreferences loads nothing and cannot be
 * overridden by subclasses.
 */
package com.tallador.SubmarineSoundsLite;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
