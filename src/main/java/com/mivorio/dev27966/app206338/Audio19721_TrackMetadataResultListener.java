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
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 store the failing URL in lastBadHtml; all other error statuses
		// are ignored.
		switch (status) {
		case -3: /* fall through */
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}
}
