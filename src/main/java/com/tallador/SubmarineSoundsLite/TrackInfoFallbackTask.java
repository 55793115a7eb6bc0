/*
 * Runnable that shows track details for an item without fetched metadata. It removes dialog 3,
 * clears pending info, and takes the title and description from the item with every other field
 * blank. Only after all fields are set does it format them, mark info as shown, refresh and open
 * dialog 2.
 */
package com.tallador.SubmarineSoundsLite;

final class TrackInfoFallbackTask
    implements Runnable
{

    final Audio184205 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio184205 audioplayer, AudioItem audioitem)
    {
        super();
        audio = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateInfo();
        audio.showDialog(2);
    }
}
