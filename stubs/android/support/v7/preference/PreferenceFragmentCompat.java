// Stand-in for the support library's PreferenceFragmentCompat: a framework Fragment whose hook
// onCreatePreferences runs when the fragment is created. The app opens no nested screen, so there is
// no root key.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
