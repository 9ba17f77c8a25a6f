/*
 * Swaps the wait dialog for the track info dialog once a track info lookup finishes, filling the
 * owner's display fields first. Title and description always come from the stored item. The
 * shoutcast field is always cleared.
 */
package com.mivorio.dev27966.app206338;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio19717 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio19717 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio19717.DIALOG_PLEASE_WAIT);
        Audio19717.clearTrackInfoLookup(owner);

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio19717.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;
        // removeTrackInfoDialog runs after the scroll is reset and before the track info dialog is
        // shown.
        Audio19717.removeTrackInfoDialog(owner);

        owner.showDialog(Audio19717.DIALOG_TRACK_INFO);
    }
}
