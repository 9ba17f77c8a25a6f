package com.mivorio.dev27966.app206338;

final class TrackMetadataResultListener implements PlaylistCallback.Listener
  {
    final Audio19719 owner;
    final AudioItem item;

    TrackMetadataResultListener(Audio19719 owner, AudioItem item)
      {
        this.owner = owner;
        this.item = item;
      }

    @Override
    public final void onResult(PlaylistResult result)
      {
        this.owner.showTrackInfo(this.item, result);
      }

    @Override
    public final void onError(String uri, int errorCode)
      {
        // Only codes -3 and -1 keep the address on the owner; other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1))
          this.owner.lastBadHtml = uri;
        // The lookup is over, and its wait ends with the error toast.
        Audio19719.clearTrackInfoLookup(this.owner);
        this.owner.runOnUiThread(new ShowTrackInfoErrorRunnable(this.owner));
      }
  }
