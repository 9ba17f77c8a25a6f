/*
 * Ends a failed track info lookup on an Audio19715 screen: run first removes the owner's loading
 * dialog, then shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev27966.app206338;

import android.widget.Toast;

final class Audio19715_ShowTrackInfoErrorRunnable implements Runnable {
  final Audio19715 owner;

  Audio19715_ShowTrackInfoErrorRunnable(Audio19715 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio19715.DIALOG_LOADING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
