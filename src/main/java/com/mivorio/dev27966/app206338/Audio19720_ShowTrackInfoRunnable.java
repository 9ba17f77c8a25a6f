/*
 * Runnable for one AudioItem that closes an Audio19720 track info request without fetched
 * metadata. Only the item's title and description are kept, artist, album, year and shoutcast are
 * blanked, and dialog 2 is requested after showingTrackInfo and the scroll reset are set.
 */
package com.mivorio.dev27966.app206338;

final class Audio19720_ShowTrackInfoRunnable implements Runnable {
	final Audio19720 owner;
	final AudioItem item;
	Audio19720_ShowTrackInfoRunnable (Audio19720 audio19720, AudioItem item) {
		owner = audio19720;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog (3);
		owner.clearTrackInfoLookup();
		// Unlike Audio19720_TrackInfoDialogListener, this calls removeTrackInfoDialog before the
		// fields are assigned.
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
}
