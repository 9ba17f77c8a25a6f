/*
 * Robolectric tests that drive AudioCacheService as the system would. A command intent goes to
 * onStartCommand, and each service the app then starts is run by hand with run(). Broadcasts are
 * collected by a receiver and waited for with next(), while a LocalServer on the loopback serves
 * or fails the tracks. The tests cover: a download with progress, a cancel, and a delete
 * (including failure and after destroy). They also cover saving and loading the index, download
 * errors, and reuse of a cached copy.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import com.mivorio.dev27966.app206338.CacheItem.ItemStatus;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by the app's action and extra names.
     */
    private static final String P = "com.mivorio.dev27966.app206338.";

    /**
     * Every received broadcast, in arrival order; next() removes what it returns, while extras()
     * only reads.
     */
    private final List<Intent> got = new ArrayList<>();
    private Application app;
    private LocalServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Raised for each command so every start gets a new id, as the system would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer(0);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADING");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"})
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so broadcasts sent with
        // CATEGORY_DEFAULT are caught only because of this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        }, filter);
        // The service is only created here; each test sends commands through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown()
    {
        // Stops the server after every test, whether it failed or not.
        server.stop();
    }

    private void command(String action, String key, String value, boolean overwrite)
    {
        // AUTOPLAY is always true, so the first test can check that a DOWNLOADED broadcast carries
        // it back.
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + key, value)
            .putExtra(P + "extra.OVERWRITE", overwrite).putExtra(P + "extra.AUTOPLAY", true);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the service the app started last, as the system would. */
    private <T extends Service> ServiceController<T> run(Class<T> type)
    {
        // Takes the oldest intent the app passed to startService and fails at once if it names
        // another class. It then builds a fresh instance of that service and starts it with that
        // intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the next broadcast with the action and takes it from the list. */
    private Intent next(String action) throws InterruptedException
    {
        // Polls up to 1000 times with 10 ms pauses, about ten seconds in all. Idling the main
        // looper delivers broadcasts posted there, and the sleep lets worker threads and the
        // server move on.
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : got)
            {
                if (intent.getAction().equals(P + action))
                {
                    // Returning right after the removal ends the iteration, so the list is never
                    // changed under a running loop.
                    got.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private Intent download(String uri, boolean overwrite) throws InterruptedException
    {
        command("DOWNLOAD", "FROM_URI", uri, overwrite);
        // The cache service hands the download to FileDownloader, which must be run here for the
        // download to happen.
        run(FileDownloader.class);
        return next("AudioCache.broadcast.DOWNLOADED");
    }

    /**
     * The named extra of every collected broadcast with the given action, in order; the list
     * itself is left unchanged.
     */
    private List<Object> extras(String action, String key)
    {
        List<Object> values = new ArrayList<>();
        for (Intent intent : got)
        {
            if (intent.getAction().equals(P + action))
            {
                values.add(intent.getExtras().get(P + "extra." + key));
            }
        }
        return values;
    }

    @Test
    public void downloadCachesTheTrackWithProgressAndStatusBroadcasts() throws Exception
    {
        byte[] body = new byte[100000];
        Arrays.fill(body, (byte) 7);
        server.serve("/track.mp3", "audio/mpeg", body, 25000, 0);
        String uri = server.url("/track.mp3");

        Intent done = download(uri, false);

        String path = cache.getPath(uri);
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        // Progress must start at 0, end at 100 and rise strictly. The cache service must relay one
        // DOWNLOADING broadcast for each downloader progress broadcast.
        List<Object> progress = extras("FileDownloader.broadcast.DOWNLOADING", "PROGRESS");
        assertEquals(0, progress.get(0));
        assertEquals(100, progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++)
        {
            assertTrue((Integer) progress.get(i - 1) < (Integer) progress.get(i));
        }
        assertEquals(progress.size(), extras("AudioCache.broadcast.DOWNLOADING", "FROM_URI").size());
    }

    @Test
    public void cancelledDownloadLeavesNoCopyCountedAsCached() throws Exception
    {
        server.serve("/slow.mp3", "audio/mpeg", new byte[200000], 1000, 20);
        String uri = server.url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", uri, false);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Waiting for the first progress broadcast makes the cancel land while the download is
        // still running.
        next("AudioCache.broadcast.DOWNLOADING");

        cache.cancelDownload(uri);
        // The intent that cancelDownload started goes to the running downloader instance, not a
        // new one, with start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Drains status broadcasts until CANCELLED arrives; next() fails the test if it never
        // comes.
        while (!"CANCELLED".equals(next("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS")))
        {
        }

        assertFalse(cache.isCached(uri));
        // No partial file is left in the cache folder.
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedCopyOrReportsAFileItCannotDelete() throws Exception
    {
        server.serve("/d.mp3", "audio/mpeg", new byte[1000]);
        String uri = server.url("/d.mp3");
        download(uri, false);
        String path = cache.getPath(uri);

        command("DELETE", "FROM_URI", uri, false);
        // A successful delete reports the removed path. The item stays known, with status READY,
        // but is no longer cached.
        assertEquals(path, next("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(ItemStatus.READY, cache.getStatus(uri));

        File folder = new File(cache.getCachePath(), "full");
        // A folder that still holds a child cannot be deleted as a plain file, so pointing the
        // item at it forces the failure path.
        assertTrue(new File(folder, "file").mkdirs());
        cache.setPath(uri, folder.getPath());
        cache.setComplete(uri, true);
        command("DELETE", "FROM_URI", uri, false);
        Intent error = next("AudioCache.broadcast.ERROR");
        assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // After a failed delete, the item still counts as cached.
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception
    {
        File file = new File(app.getCacheDir(), "late.mp3");
        assertTrue(file.createNewFile());
        cache.setPath("http://x/late.mp3", file.getPath());
        cache.setComplete("http://x/late.mp3", true);

        command("DELETE", "FROM_URI", "http://x/late.mp3", false);
        // Destroying the service right after the command shows that the delete runs off the main
        // thread and still broadcasts DELETED once the service is gone.
        controller.destroy();
        while (file.exists())
        {
            Thread.sleep(10);
        }
        assertEquals(file.getPath(), next("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedIndexLoadsBackWithTheSameItemsAndStatuses() throws Exception
    {
        // Asking for a cache file makes the app start AudioCacheLoader, which is run here.
        cache.requestCache("a.dat");
        run(AudioCacheLoader.class);
        assertEquals("a.dat", next("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        cache.setPath("http://x/1", "/cache/1");
        cache.setComplete("http://x/1", true);
        cache.setStatus("http://x/1", ItemStatus.DOWNLOADED);
        // One complete, downloaded item and one paused item with progress 5000, to check that both
        // survive a round trip.
        cache.setProgressWithStatus("http://x/2", 5000, ItemStatus.PAUSED);

        // Switching files saves the loaded one, then loads the other; the map travels in a parcel.
        for (String file : new String[] {"b.dat", "a.dat"})
        {
            cache.requestCache(file);
            // Each switch first starts a saver for the loaded file. Writing the intent out and
            // reading it back puts the map through real marshalling, so a value that cannot be
            // parcelled fails here instead of passing in memory.
            Intent save = shadowOf(app).getNextStartedService();
            Parcel parcel = Parcel.obtain();
            save.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Robolectric.buildService(AudioCacheSaver.class, Intent.CREATOR.createFromParcel(parcel)).create().startCommand(0, 1);
            next("AudioCache.broadcast.SAVED");
            run(AudioCacheLoader.class);
            assertEquals(file, next("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
            assertEquals(file.equals("a.dat"), cache.contains("http://x/1"));
        }

        assertTrue(cache.isCached("http://x/1"));
        // Path, status and progress all come back as they were set before saving.
        assertEquals("/cache/1", cache.getPath("http://x/1"));
        assertEquals(ItemStatus.DOWNLOADED, cache.getStatus("http://x/1"));
        assertEquals(ItemStatus.PAUSED, cache.getStatus("http://x/2"));
        assertEquals(5000, cache.getItem("http://x/2").progress);
    }

    @Test
    public void failedDownloadEndsInErrorWithItsMessage() throws Exception
    {
        // Three failures: an HTTP 500, a refused connection on a loopback port with no listener,
        // and an HTML reply. Each must end in ERROR with its own message.
        server.fail("/gone.mp3", 500);
        server.serve("/login", "text/html; charset=utf-8", "<html></html>".getBytes());
        String[] uris = {server.url("/gone.mp3"), "http://127.0.0.1:1/x.mp3", server.url("/login")};
        String[] messages = {"HTTP 500 Internal Server Error", "Connection refused",
            "Unacceptable content type text/html; charset=utf-8"};
        for (int i = 0; i < uris.length; i++)
        {
            command("DOWNLOAD", "FROM_URI", uris[i], false);
            run(FileDownloader.class);
            Intent error = next("AudioCache.broadcast.ERROR");
            assertEquals(messages[i], error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(uris[i], error.getStringExtra(P + "extra.FILE"));
            assertEquals(ItemStatus.ERROR, cache.getStatus(uris[i]));
            assertFalse(cache.isCached(uris[i]));
        }
        // None of the failed downloads leaves a file in the cache folder.
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }

    @Test
    public void cachedCopyIsReusedUnlessOverwriteIsAsked() throws Exception
    {
        server.serve("/v.mp3", "audio/mpeg", new byte[] {1});
        String uri = server.url("/v.mp3");
        download(uri, false);

        command("DOWNLOAD", "FROM_URI", uri, false);
        // A cached copy is reported as ALREADY_IN_CACHE with its path, and no downloader is
        // started.
        Intent reused = next("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(cache.getPath(uri), reused.getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // The server now serves different bytes, so a file holding them proves that OVERWRITE
        // forced a new download.
        server.serve("/v.mp3", "audio/mpeg", new byte[] {2});
        download(uri, true);
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
    }
}
