/*
 * Callback that fills the player's track fields once track info arrives, then formats them, flags
 * info as shown, refreshes the display and opens dialog 2. The title and description always come
 * from the item.
 */
package com.tallador.SubmarineSoundsLite;

final class TrackInfoHandler
    implements TrackInfoCallback
{
    final Audio184205 audio;
    final AudioItem item;

    TrackInfoHandler(Audio184205 audioplayer, AudioItem audioitem)
    {
        super();
        audio = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackTitle = item.title;
        // A null result leaves artist, album and year empty, the same as the fallback path.
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateInfo();
        audio.showDialog(2);
    }
}
