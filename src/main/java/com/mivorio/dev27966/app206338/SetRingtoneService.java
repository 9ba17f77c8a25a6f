/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, the asset
 * folder and the sound type from PREFIX extras, then copies the audio into the matching public
 * folder. It then registers the copy with the MediaStore and sets it as the default for that type.
 * Success sends RINGTONE_SET. Any IOException or RuntimeException along the way, including a
 * missing item, sends ERROR with the exception's message instead.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: it copies the track (from the assets, or from
 * its URL) into the public folder of that sound type, adds it to the MediaStore and makes it the default.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix of the extra names and of the broadcast actions this service reads and sends.
     */
    private static final String PREFIX = "com.mivorio.dev27966.app206338.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the sound becomes the ringtone. Any type other than alarm or
        // notification also goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try
        {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy keeps the last segment of the item's address as its name, e.g.
            // "tones/bell.mp3" gives "bell.mp3". An existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset is opened under the folder when one is given, e.g. folder "sounds" and uri
            // "bell.mp3" open "sounds/bell.mp3"; anything else is fetched from its URL. Both
            // streams close before the MediaStore entry is made, so the file is complete by then.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            // From Android 10 the MediaStore places a file by its folder and name rather than its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            }
            else
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The flag that matches the type is set, and the other two are cleared.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        }
        catch (IOException | RuntimeException e)
        {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }
}
