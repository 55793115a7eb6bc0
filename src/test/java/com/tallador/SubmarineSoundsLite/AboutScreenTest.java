/*
 * Opens the player through Host, chooses About from its toolbar menu, then builds the about screen
 * from the exact intent the player started. It checks the version line, the toolbar title and that
 * the home button closes the screen.
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutFromPlayerMenuShowsManifestVersionAndHomeClosesIt() throws Exception {
        Audio184205 player = Host.start().get();
        Menu menu = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu();
        // The assertion fails if no menu item has this id or if the item is not performed.
        assertTrue(menu.performIdentifierAction(AndromoActivity.MENU_ABOUT, 0));

        // Robolectric records a started activity instead of launching it, so the screen below is
        // built from that recorded intent.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
        AndromoAboutActivity screen = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        // The full text is compared, so changing the manifest version or the label's wording
        // breaks this line.
        assertEquals("Version 5.0.7", ((TextView) screen.findViewById(R.id.app_version)).getText().toString());
        assertEquals("About Submarine Sounds Lite", screen.toolbar.getTitle().toString());

        // isFinishing turns true once the screen calls finish in response to the home item.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
