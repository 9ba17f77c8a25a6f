/*
 * On the UI thread, removes dialog 3 from the owner and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev27966.app206338;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Audio19719 owner;

  ShowTrackInfoErrorRunnable(Audio19719 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
