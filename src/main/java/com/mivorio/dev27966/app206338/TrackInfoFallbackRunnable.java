package com.mivorio.dev27966.app206338;

/**
 * Shows the track info dialog with only the item's title and description; every other field is blanked.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio19717 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio19717 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio19717.DIALOG_PLEASE_WAIT);
        Audio19717.clearTrackInfoLookup(owner);

        // Here removeTrackInfoDialog runs before the fields are set, unlike TrackInfoLoadedListener.
        Audio19717.removeTrackInfoDialog(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio19717.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(Audio19717.DIALOG_TRACK_INFO);
    }
}
