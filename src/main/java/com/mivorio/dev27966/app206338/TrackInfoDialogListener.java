/*
 * Receives a track-info lookup result, copies the item's title and description plus the artist,
 * album and year from the info into the owner, then swaps dialog 3 for dialog 2. Shoutcast is
 * always blanked, and the old track-info dialog is removed only after every field is set.
 */
package com.mivorio.dev27966.app206338;

final class TrackInfoDialogListener implements TrackInfoListener
  {
    final Audio19719 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio19719 owner, AudioItem item)
      {
        this.owner = owner;
        this.item = item;
      }

    @Override
    public final void onTrackInfo(TrackInfo info)
      {
        this.owner.removeDialog(3);
        Audio19719.clearTrackInfoLookup(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (info != null)
          {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
          }
        else
          {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
          }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio19719.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio19719.removeTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
      }
  }
