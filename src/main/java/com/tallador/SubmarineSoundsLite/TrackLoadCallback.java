package com.tallador.SubmarineSoundsLite;

/**
 * Routes metadata fetch results for one item back to the player.
 */
final class TrackLoadCallback
    implements MetadataFetchTask.Callback
{

    final Audio184205 audio;
    final AudioItem item;

    TrackLoadCallback(Audio184205 audioplayer, AudioItem audioitem)
    {
        super();
        audio = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onMetadataError(String s, int i)
    {
        // Only errors -1 and -3 store the text, and the track is shown without stream figures;
        // every other code is dropped silently.
        switch(i)
        {
        default:
            return;

        case -1:
        case -3: 
            audio.lastHtml = s;
            audio.showTrackInfo(item, StreamMetadata.empty());
            break;
        }
    }
}
