package com.mivorio.dev27966.app206338;

import android.widget.Toast;

/**
 * Removes the wait dialog and shows a long toast; no track info dialog is opened.
 */
final class TrackInfoFailedRunnable implements Runnable
{
    final Audio19717 owner;

    TrackInfoFailedRunnable(Audio19717 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio19717.DIALOG_PLEASE_WAIT);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
