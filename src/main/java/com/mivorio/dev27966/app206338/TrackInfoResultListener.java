/*
 * Connects a playlist callback to track info display: a result is passed with the stored item to
 * Audio19717.showTrackInfo, while an error opens no dialog and at most records the failing URI on
 * the owner.
 */
package com.mivorio.dev27966.app206338;

final class TrackInfoResultListener implements PlaylistCallback.Listener
{
    final Audio19717 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio19717 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult metadata)
    {
        Audio19717.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only codes -1 and -3 keep the address, in lastBadHtml; any other code is ignored.
        switch (errorCode)
        {
        case -1:
        case -3:
            owner.lastBadHtml = uri;
            break;
        }
    }
}
