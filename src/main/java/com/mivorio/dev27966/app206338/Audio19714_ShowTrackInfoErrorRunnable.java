/*
 * Ends a failed track info lookup on an Audio19714 screen: run first removes the owner's loading
 * dialog, then shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev27966.app206338;

import android.widget.Toast;

final class Audio19714_ShowTrackInfoErrorRunnable implements Runnable {
  final Audio19714 owner;

  Audio19714_ShowTrackInfoErrorRunnable(Audio19714 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio19714.DIALOG_LOADING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
