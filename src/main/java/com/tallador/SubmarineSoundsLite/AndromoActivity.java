package com.tallador.SubmarineSoundsLite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the subclass's layout and toolbar, and adds the shared About
 * item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Id of the About item; outside the R range, so it can't clash with a menu resource's ids. */
    static final int MENU_ABOUT = Menu.FIRST + 1000;

    /** Tells whether a screen runs under a theme of a given kind. */
    public static class ThemeChecker {

        /** Whether the name of the screen's theme (else the app's) contains the word, in any case. */
        public boolean isTheme(Context context, String word) {
            // Starts from the app's theme, which stands when the context isn't an activity or the
            // screen's entry can't be found.
            int themeId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    themeId = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Keeps the app's theme
                }
            }
            // 0 means no theme resource at all, and looking up the name of id 0 would throw.
            if (themeId == 0) {
                return false;
            }
            String name = context.getResources().getResourceEntryName(themeId);
            // Locale.US keeps the case folding the same whatever the device language is.
            return name.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up, or findViewById finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the action bar as the theme gives it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the swatch hook finds every view it set up. The
     * toolbar takes the theme's primary colour; -1 leaves the text colour to the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttrs.getColorAttr(this, R.attr.colorPrimary), -1);
    }

    /** Adds the About item after the screen's own items; the flag is unused here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other id falls through to the AppCompat handling below.
        if (item.getItemId() == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar ab = getSupportActionBar();
        // Null when the screen has neither a toolbar nor a theme action bar; the title is then
        // left unset.
        if (ab != null) {
            ab.setTitle(getString(resId));
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Colours the screen to match its toolbar; textColor -1 means none was picked. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Read in onCreate after the layout is set; false leaves any toolbar in the layout unused as
     * the action bar.
     */
    protected abstract boolean isToolbarEnabled();
}
