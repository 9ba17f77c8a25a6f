/*
 * Shows the track-info dialog for an item without any fetched metadata. It ends the pending lookup
 * and drops any earlier dialog. It then fills the screen's track-info fields from the item, resets
 * the scroll and opens dialog 2.
 */
package com.mivorio.dev27966.app206338;

final class Audio19721_ShowTrackInfoRunnable implements Runnable {
	final Audio19721 audio;
	final AudioItem item;
	
	Audio19721_ShowTrackInfoRunnable(Audio19721 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		// Same dialog as when metadata arrives, but every metadata field is blank; only title and
		// description come from the item.
		this.audio.removeDialog(3);
		Audio19721.clearTrackInfoLookup(this.audio);
		Audio19721.removeTrackInfoDialog(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio19721.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
