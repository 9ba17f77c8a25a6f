/*
 * TrackInfoListener bound to one AudioItem; onTrackInfo merges the item's title and description
 * with the artist, album and year of the returned TrackInfo in the owner's shared fields. A null
 * result blanks those three, so nothing carries over from an earlier track. The old info dialog is
 * removed only after every field is written, right before showDialog.
 */
package com.mivorio.dev27966.app206338;

/**
 * Fills the track info fields for one item, then replaces the loading dialog with the track info
 * dialog.
 */
final class Audio19714_TrackInfoDialogListener implements TrackInfoListener {
  final Audio19714 owner;
  final AudioItem item;

  Audio19714_TrackInfoDialogListener(Audio19714 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(Audio19714.DIALOG_LOADING_TRACK_INFO);
    Audio19714.clearTrackInfoLookup(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio19714.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    Audio19714.removeTrackInfoDialog(owner);
    owner.showDialog(Audio19714.DIALOG_TRACK_INFO);
  }
}
