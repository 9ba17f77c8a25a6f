/*
 * Receives the result of an Audio19718 track info lookup for one AudioItem. The item supplies
 * title and description, the TrackInfo supplies artist, album and year, and the owner's lookup
 * state is cleared before any field is written. showingTrackInfo is set and the old info dialog
 * removed only after all fields and the scroll reset, immediately before TRACK_INFO_DIALOG_ID is
 * shown.
 */
package com.mivorio.dev27966.app206338;

/** TrackInfoListener implementation that dismisses the dialog showing a track info request is in progress
 * and shows the track info dialog, filled from the returned info or left blank if there is none. */
final class Audio19718_TrackInfoDialogListener implements TrackInfoListener
{
    final Audio19718 audio;
    final AudioItem item;
    
    Audio19718_TrackInfoDialogListener(Audio19718 audio, AudioItem item)
    {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Removes the in-progress dialog before the info dialog is shown.
        audio.removeDialog(Audio19718.WAIT_TRACK_INFO_DIALOG_ID);
        audio.clearTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
        	// Values are copied as given, so a null artist, album or year inside a non-null
        	// TrackInfo stays null rather than becoming an empty string.
        	audio.trackInfoArtist = info.artist;
        	audio.trackInfoAlbum = info.album;
        	audio.trackInfoYear = info.year;
        } else
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        // Shoutcast is always blanked on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.removeTrackInfoDialog();
        audio.showDialog(Audio19718.TRACK_INFO_DIALOG_ID);
    }
}
