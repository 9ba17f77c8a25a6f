/*
 * Reads the metadata tags of one asset in the background. The first descriptor's byte range goes
 * to a MediaMetadataRetriever, and the inherited tags helper turns the retriever into the result.
 * A failure is kept in the inherited error field and null is returned. The descriptor is always
 * closed and the retriever always released, whether reading succeeds or fails.
 */
package com.mivorio.dev27966.app206338;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends PlaylistCallback<AssetFileDescriptor>
{
    public AssetInfoTask(final PlaylistCallback.Listener listener)
    {
        super(listener);
    }

    @Override
    protected PlaylistResult doInBackground(final AssetFileDescriptor... assets)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor asset = assets[0])
        {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return tags(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            error = e;
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
