/*
 * Result and error sink for one Audio19720 metadata request. The item is captured at construction,
 * so each request needs its own listener; onResult hands that item and the metadata to
 * owner.showTrackInfo, and onError never shows anything.
 */
package com.mivorio.dev27966.app206338;

/**
 * Passes metadata for one item to the owner. Errors only record the failing URI.
 */
final class Audio19720_TrackMetadataResultListener implements PlaylistCallback.Listener {
	final Audio19720 owner;
	final AudioItem item;
	Audio19720_TrackMetadataResultListener(Audio19720 audio19720, AudioItem item) {
		owner = audio19720;
		this.item = item;
	}
	@Override
	public final void onResult (PlaylistResult metadata) {
		owner.showTrackInfo (item, metadata);
	}
	@Override
	public final void onError (String uri, int errorCode) {
		// remember the address for these failure codes
		switch (errorCode) {
			// Error codes other than -3 and -1 leave lastBadHtml unchanged.
			case -3:
				owner.lastBadHtml = uri;
				break;
			case -1:
				owner.lastBadHtml = uri;
				break;
		}
	}
}
