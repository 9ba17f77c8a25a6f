/*
 * Fills the owner's track-info fields from the AudioItem's own title and description, with artist,
 * album, year and shoutcast blanked. It then clears the pending lookup, removes the track-info
 * dialog, resets its scroll, and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev27966.app206338;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio19719 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio19719 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio19719.clearTrackInfoLookup(this.owner);
    Audio19719.removeTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio19719.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
