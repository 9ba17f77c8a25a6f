/*
 * Runs SetRingtoneService's onHandleIntent directly on a fresh service and takes the last
 * broadcast it sent as the outcome, checking a complete copy and a stored default for each sound
 * type, and the error broadcast for an item that cannot be copied.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String PREFIX = "com.mivorio.dev27966.app206338.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent set(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", "Audio19715/playlist_206338_27966_19715").putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Cleared first so the last broadcast read below is this call's; if the service sends
        // none, get(-1) throws and the test fails.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound()
    {
        AudioItem item = new AudioItem("Morning Bell", "morning.wav", "", AudioItem.TrackType.ASSET);
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        // types[i] pairs with folders[i]: a ringtone is looked for in the ringtones folder, a
        // notification in the notifications folder, an alarm in the alarms folder.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++)
        {
            assertEquals(PREFIX + "RINGTONE_SET", set(item, types[i]).getAction());
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning.wav");
            // The copy must be complete, exactly 4148 bytes.
            assertEquals(4148, copy.length());
            // The default for that type must be set by the call.
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void anItemThatCannotBeCopiedIsAnError()
    {
        Intent error = set(new AudioItem("Gone", "gone.wav", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", error.getAction());
        // The message has to name the file that failed.
        assertTrue(error.getStringExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE").contains("gone.wav"));
    }
}
