package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import callbacks.Callback;
import imageutils.ImageUtilities;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The picture of an image message as the list shows it. Its image data is base64 (with or without
 * a "data:" prefix) or, for a message that came from the server, the upload's URL until download
 * has replaced it with base64.
 */
public class ChatAttachment
{
    private static final int TIMEOUT_MS = 10000;

    private final String m_id;
    private volatile String m_imageData;
    private Callback m_onDownloaded;

    public ChatAttachment(String id, String imageData)
    {
        m_id = id;
        m_imageData = imageData;
    }

    public String getId()
    {
        return m_id;
    }

    public String getImageData()
    {
        return m_imageData;
    }

    /**
     * Run after a download has brought new image data; the adapter uses it to tell the activity.
     */
    public void setOnDownloaded(Callback onDownloaded)
    {
        m_onDownloaded = onDownloaded;
    }

    /**
     * Fetches the image at the URL on a background thread and keeps it as base64. The callback
     * runs on the main thread whether or not the download worked, so the caller can count its
     * retries.
     */
    public void download(final Callback callback)
    {
        final String url = m_imageData;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            boolean downloaded = false;
            HttpURLConnection connection = null;

            try
            {
                connection = (HttpURLConnection)new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                String data = ImageUtilities.getInstance().httpUrlToBase64(connection,
                        Bitmap.CompressFormat.JPEG, Attachment.BASE64_PREFIX);

                if (!data.isEmpty())
                {
                    m_imageData = data;
                    downloaded = true;
                }
            }
            catch (Exception e)
            {
                Helpchatter.getInstance().logError("ChatAttachment.download: error=" + e);
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            final boolean changed = downloaded;
            mainHandler.post(() -> {
                if (changed && m_onDownloaded != null)
                {
                    m_onDownloaded.run();
                }
                callback.run();
            });
        }).start();
    }
}
