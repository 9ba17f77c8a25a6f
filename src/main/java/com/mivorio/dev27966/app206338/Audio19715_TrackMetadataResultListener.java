/*
 * PlaylistCallback.Listener for one AudioItem: a result goes, together with that item, to the
 * owner's static showTrackInfo. onError never shows anything to the user; at most it stores the
 * failing URI in the owner's lastBadHtml.
 */
package com.mivorio.dev27966.app206338;

/**
 * Forwards metadata fetched for one item to the owning activity.
 */
final class Audio19715_TrackMetadataResultListener implements PlaylistCallback.Listener {
  final Audio19715 owner;
  final AudioItem item;

  Audio19715_TrackMetadataResultListener(Audio19715 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(PlaylistResult trackMetadata) {
    Audio19715.showTrackInfo(owner, item, trackMetadata);
  }

  @Override
  public final void onError(String uri, int errorCode) {
    switch (errorCode) {
      default:
        return;
      // Only error codes -1 and -3 keep the address; other codes are ignored.
      case -1:
      case -3:
        owner.lastBadHtml = uri;
        return;
    }
  }
}
