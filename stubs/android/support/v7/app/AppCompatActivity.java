// Stand-in for the support library's AppCompatActivity: only the members the app calls, handed on to
// the framework Activity and its action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The framework action bar in the support wrapper, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        // A new wrapper each call; AppCompatActivity keeps one.
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    /** The framework hook hands on to the support one, as FragmentActivity does. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
