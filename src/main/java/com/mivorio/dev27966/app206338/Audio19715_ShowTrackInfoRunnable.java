/*
 * Runnable bound to one AudioItem that swaps the owner's loading dialog for its track info dialog
 * without fetched metadata. The owner's shared trackInfo fields, its scroll offset and
 * showingTrackInfo are all written before showDialog(DIALOG_TRACK_INFO), so the dialog is
 * requested only once its content is in place.
 */
package com.mivorio.dev27966.app206338;

/**
 * Shows track info using only the item's title and description. The other fields are cleared so
 * none are left from an earlier track.
 */
final class Audio19715_ShowTrackInfoRunnable implements Runnable {
  final Audio19715 owner;
  final AudioItem item;

  Audio19715_ShowTrackInfoRunnable(Audio19715 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio19715.DIALOG_LOADING_TRACK_INFO);
    Audio19715.clearTrackInfoLookup(owner);
    Audio19715.removeTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio19715.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(Audio19715.DIALOG_TRACK_INFO);
  }
}
