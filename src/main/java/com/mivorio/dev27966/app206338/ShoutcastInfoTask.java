package com.mivorio.dev27966.app206338;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTcast server's figures for a live stream from its /7.html page, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends PlaylistCallback<String>
{
    public ShoutcastInfoTask(final PlaylistCallback.Listener listener)
    {
        super(listener);
    }

    @Override
    protected PlaylistResult doInBackground(final String... uris)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server answers 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            finally
            {
                connection.disconnect();
            }
            String[] fields = new String(body.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim().split(",", 7);
            PlaylistResult result = new PlaylistResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        }
        catch (IOException | RuntimeException e)
        {
            return PlaylistResult.empty();
        }
    }
}
