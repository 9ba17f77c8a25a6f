/*
 * Must run on the main thread because it removes and shows dialogs. It fills audio's track-info
 * fields from the item before asking for the dialog.
 */
package com.mivorio.dev27966.app206338;

/** Runnable that dismisses the dialog indicating a track info request is in progress
 * and shows the track info dialog with only the item's title and description. */
final class TrackInfoRunnable implements Runnable
{
    final Audio19718 audio;
    final AudioItem item;
	
    TrackInfoRunnable(Audio19718 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // These are the same steps as Audio19718_TrackInfoDialogListener with no fetched info,
        // so artist, album, year and shoutcast are all blank.
        audio.removeDialog(Audio19718.WAIT_TRACK_INFO_DIALOG_ID);
        audio.clearTrackInfoLookup();
        audio.removeTrackInfoDialog();
        // All six fields are overwritten, so none keeps a value from an earlier track.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // showingTrackInfo is set before showDialog, so it is already true while the dialog is
        // being shown.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio19718.TRACK_INFO_DIALOG_ID);
    }
}
