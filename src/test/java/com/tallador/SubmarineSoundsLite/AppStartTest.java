/*
 * Starts the launcher activity through Host and checks three things: the running application
 * object is AndromoApplication, every title in the track title array shows as text somewhere under
 * the recycler, and the play control is visible.
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsThroughTheApplicationAndListsTheTracks() throws Exception {
        Audio184205 activity = Host.start().get();

        // Robolectric creates the application class that the manifest names, so changing that
        // class makes this fail.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), texts);
        for (String title : activity.getResources().getStringArray(R.array.Audio184205_track_titles)) {
            // A title must equal a whole collected text. The message lists every text found, so a
            // failure shows what the list held.
            assertTrue(title + " in " + texts, texts.contains(title));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Walks the tree depth first and keeps each TextView's text. Buttons extend TextView, so their
     * labels are collected too. A view that is neither a TextView nor a group adds nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
