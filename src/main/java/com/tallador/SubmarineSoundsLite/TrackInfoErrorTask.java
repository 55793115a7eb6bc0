/*
 * Runnable that removes the player's dialog managed under id 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.tallador.SubmarineSoundsLite;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio184205 audio;

    TrackInfoErrorTask(Audio184205 audioplayer)
    {
        super();
        audio = audioplayer;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
