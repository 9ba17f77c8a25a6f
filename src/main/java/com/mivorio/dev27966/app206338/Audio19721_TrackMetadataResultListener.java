/*
 * Receives the outcome of a metadata request for one item. A result is handed, with the item, to
 * Audio19721.showTrackInfo to open the track-info dialog. An error may record the failing uri on
 * the screen.
 */
package com.mivorio.dev27966.app206338;

final class Audio19721_TrackMetadataResultListener implements PlaylistCallback.Listener {
	final Audio19721 audio;
	final AudioItem item;
	
	Audio19721_TrackMetadataResultListener(Audio19721 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(PlaylistResult metadata) {
		Audio19721.showTrackInfo(this.audio, this.item, metadata);
	}
	
	@Override
	public final void onError(String uri, int errorCode) {
		// Only codes -3 and -1 store the failing address in lastBadHtml; all other error codes
		// are ignored.
		switch (errorCode) {
		case -3: /* fall through */
		case -1:
			audio.lastBadHtml = uri;
			break;
		}
	}
}
