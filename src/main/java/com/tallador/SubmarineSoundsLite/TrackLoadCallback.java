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
    public final void onMetadataError(String streamUrl, int error)
    {
        // Only a status page that can't be read or holds no figures stores the stream URL, and the
        // track is shown without stream figures; every other code is dropped silently.
        switch(error)
        {
        default:
            return;

        case MetadataFetchTask.ERROR_NO_PAGE:
        case MetadataFetchTask.ERROR_BAD_PAGE:
            audio.lastBadStatusUrl = streamUrl;
            audio.showTrackInfo(item, StreamMetadata.empty());
            break;
        }
    }
}
