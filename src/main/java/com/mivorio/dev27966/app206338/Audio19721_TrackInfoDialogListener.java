/*
 * Receives the result of a track-info lookup for one item and shows it on the Audio19721 screen.
 * It closes dialog 3 and ends the lookup. It then copies the item's title and description and the
 * lookup's artist, album and year into the screen's fields, and replaces dialog 2 with a fresh
 * one.
 */
package com.mivorio.dev27966.app206338;

final class Audio19721_TrackInfoDialogListener implements TrackInfoListener {
	final Audio19721 audio;
	final AudioItem item;
	
	Audio19721_TrackInfoDialogListener(Audio19721 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Title and description always come from the item. Artist, album and year are blanked when
		// trackInfo is null, so values from an earlier track are not shown.
		audio.removeDialog(3);
		Audio19721.clearTrackInfoLookup(audio);
		audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		// The fields must be set before the scroll is reset and the dialog is shown.
		Audio19721.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio19721.removeTrackInfoDialog(audio);
		audio.showDialog(2);
	}

}
