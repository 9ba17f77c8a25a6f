/*
 * TrackInfoListener for one AudioItem on Audio19720. onTrackInfo closes progress dialog 3, clears
 * the lookup state, fills the owner's trackInfo fields from the item and the returned TrackInfo,
 * blanks the shoutcast text, sets showingTrackInfo and finally replaces dialog 2 with a fresh
 * request for it.
 */
package com.mivorio.dev27966.app206338;

final class Audio19720_TrackInfoDialogListener implements TrackInfoListener {
	final Audio19720 owner;
	final AudioItem item;
	Audio19720_TrackInfoDialogListener (Audio19720 audio19720, AudioItem audioItem) {
		owner = audio19720;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog (3);
		owner.clearTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// Missing info sets the fields to empty strings, so values from a previously shown item
		// never carry over.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll is reset only after title and description are set for the new item.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog (2);
	}
}
