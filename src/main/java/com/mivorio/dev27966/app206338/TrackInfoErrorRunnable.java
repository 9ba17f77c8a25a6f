/*
 * It removes a dialog and shows a Toast, so it must run on the main thread.
 */
package com.mivorio.dev27966.app206338;

import android.widget.Toast;

/** Runnable that dismisses the dialog indicating a track info request is in progress. 
 * Also displays an error message. */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio19718 audio;
    	
    TrackInfoErrorRunnable(Audio19718 audio)
    {
    	this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio19718.WAIT_TRACK_INFO_DIALOG_ID);
        // LENGTH_LONG keeps the message on screen longer than the short default.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
