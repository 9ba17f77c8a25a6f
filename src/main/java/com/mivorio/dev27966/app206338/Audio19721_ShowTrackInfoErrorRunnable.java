/*
 * Runs on the Audio19721 screen when track info cannot be fetched: it closes dialog 3 and shows a
 * long toast saying the info is unavailable.
 */
package com.mivorio.dev27966.app206338;

import android.widget.Toast;

final class Audio19721_ShowTrackInfoErrorRunnable implements Runnable {
	final Audio19721 audio;
	
	Audio19721_ShowTrackInfoErrorRunnable(Audio19721 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
