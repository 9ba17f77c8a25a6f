/*
 * Runnable tied to one Audio19720 owner that ends a failed track info request; it makes no retry
 * and leaves every trackInfo field as it was.
 */
package com.mivorio.dev27966.app206338;

import android.widget.Toast;

final class Audio19720_ShowTrackInfoErrorRunnable implements Runnable {
	final Audio19720 owner;
	Audio19720_ShowTrackInfoErrorRunnable (Audio19720 audio19720) {
		owner = audio19720;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows the failure as a long toast.
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
