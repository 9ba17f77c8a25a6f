/*
 * Binds one track to one Audio19718 instance so that an asynchronous playlist lookup can report
 * back: a result reaches showTrackInfo together with the bound item, and an error can record its
 * uri in that instance's lastBadHtml.
 */
package com.mivorio.dev27966.app206338;

/** PlaylistCallback.Listener implementation that passes the track's metadata to showTrackInfo and keeps the address of certain errors. */
final class MetadataResultListener implements PlaylistCallback.Listener
{
    final Audio19718 audio;
    final AudioItem item;
    
    MetadataResultListener(Audio19718 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(PlaylistResult metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only codes -3 and -1 keep the address in lastBadHtml. Every other code is ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                audio.lastBadHtml = uri;
                break;
        }
    }
}
