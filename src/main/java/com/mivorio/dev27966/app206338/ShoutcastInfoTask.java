/*
 * Fetches the page in doInBackground and splits it into a PlaylistResult. A fetch failure goes
 * through error to the shared failure path. A page that arrives but will not parse is kept in
 * badPage for this class's own onPostExecute. askedAgain only decides which listener hook hears
 * about that page.
 */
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
 * Asked once more with a page it could not parse (execute(uri, page)), it fetches the page again.
 */
public class ShoutcastInfoTask extends PlaylistCallback<String>
{
    /** The page that came but could not be parsed, or null. */
    private String badPage;
    /** Whether this was the ask once more, with a page that could not be parsed. */
    private boolean askedAgain;

    public ShoutcastInfoTask(final PlaylistCallback.Listener listener)
    {
        super(listener);
    }

    @Override
    protected PlaylistResult doInBackground(final String... uris)
    {
        uri = uris[0];
        askedAgain = uris.length > 1;
        String page;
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
                // The connection is released even when reading fails.
                connection.disconnect();
            }
            page = new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException e)
        {
            error = e;
            return null;
        }
        try
        {
            // Tags are stripped first, and the split stops at 7 fields so that commas inside the
            // title stay in it. For example, "<body>12,1,40,100,35,128,Song, Part 2</body>" gives
            // the title "Song, Part 2". Fewer than seven fields, or a field that is not a number,
            // throws a RuntimeException, which is caught below.
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            PlaylistResult result = new PlaylistResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        }
        catch (RuntimeException e)
        {
            badPage = page;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final PlaylistResult result)
    {
        if (badPage == null)
            super.onPostExecute(result);
        else
        {
            // onError comes first, so a listener relying on the default sees the empty result
            // before the bad-page hook runs.
            listener.onError(uri, -3);
            if (askedAgain)
                listener.infoTaskIcyNotSupported(this, badPage);
            else
                listener.infoTaskBadHtml(this, badPage);
        }
    }
}
