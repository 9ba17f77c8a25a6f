package com.mivorio.dev27966.app206338;

/**
 * Fills the track info fields for one item, then replaces dialog 3 with dialog 2.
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
    owner.removeDialog(3);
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
    owner.showDialog(2);
  }
}
