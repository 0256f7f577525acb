package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.Toast;

import compression.BitmapCompressor;
import imageutils.ImageUtilities;

import java.io.FileNotFoundException;

/**
 * A photo or video the user picked, from reading its size to the bytes that are uploaded. A photo
 * is decoded, turned upright, scaled to at most 512 pixels and sent as JPEG; a video is sent as it
 * is.
 */
public class Attachment
{
    // Limits on the picked file, before any scaling.
    static final long MAX_PHOTO_SIZE = 10L * 1024 * 1024;
    static final long MAX_VIDEO_SIZE = 20L * 1024 * 1024;

    static final String BASE64_PREFIX = "data:image/jpeg;base64,";

    public long fileSize;

    private final String m_type;
    private String m_contentType;
    private byte[] m_data;
    private String m_imageData;

    private Attachment(String type)
    {
        m_type = type;
    }

    public static Attachment newPhoto()
    {
        return new Attachment(Message.TYPE_IMAGE);
    }

    public static Attachment newVideo()
    {
        return new Attachment(Message.TYPE_VIDEO);
    }

    /**
     * The photo taken for a shake report, sent as an image message.
     */
    public static Attachment fromShakePhoto(Bitmap bitmap)
    {
        Attachment photo = newPhoto();
        photo.setJpeg(new BitmapCompressor(bitmap, Bitmap.CompressFormat.JPEG).toByteArray());
        photo.fileSize = photo.m_data.length;
        return photo;
    }

    /**
     * Reads the picked file's size and type. False when it cannot be read or is empty.
     */
    public boolean readFrom(Uri uri, ContentResolver cr)
    {
        try
        {
            fileSize = -1;

            try (Cursor cursor = cr.query(uri, new String[] {OpenableColumns.SIZE}, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                {
                    fileSize = cursor.getLong(0);
                }
            }
            catch (Exception e)
            {
                // Not every provider answers queries; the size is then counted from the stream.
            }

            try
            {
                m_contentType = cr.getType(uri);
            }
            catch (Exception e)
            {
                // Without a type from the provider, the upload's type falls back to the kind's own.
            }

            if (fileSize < 0)
            {
                fileSize = readBytes(uri, cr).length;
            }
            return fileSize > 0;
        }
        catch (Exception e)
        {
            Helpchatter.getInstance().logError("Attachment.readFrom: error=" + e);
            return false;
        }
    }

    public boolean isWithinLimit(Context context)
    {
        boolean isPhoto = Message.TYPE_IMAGE.equals(m_type);

        if (fileSize <= (isPhoto ? MAX_PHOTO_SIZE : MAX_VIDEO_SIZE))
        {
            return true;
        }

        Toast.makeText(context, isPhoto ? R.string.hc_photo_size_alert_message
                : R.string.hc_video_size_alert_message, Toast.LENGTH_LONG).show();
        return false;
    }

    public boolean setPhoto(Uri uri, ContentResolver cr)
    {
        Bitmap bitmap = ImageUtilities.getInstance().uriToBitmap(uri, cr);

        if (bitmap == null)
        {
            return false;
        }

        setJpeg(new BitmapCompressor(bitmap, Bitmap.CompressFormat.JPEG).toByteArray());
        bitmap.recycle();
        return true;
    }

    public boolean setVideo(Uri uri, ContentResolver cr)
    {
        try
        {
            m_data = readBytes(uri, cr);
            if (m_contentType == null)
            {
                m_contentType = "video/mp4";
            }
            return true;
        }
        catch (Exception e)
        {
            Helpchatter.getInstance().logError("Attachment.setVideo: error=" + e);
            return false;
        }
    }

    /**
     * Drops the file's bytes once the send is over; the list keeps only the thumbnail data.
     */
    public void release()
    {
        m_data = null;
    }

    public String getType()
    {
        return m_type;
    }

    public String getContentType()
    {
        return m_contentType;
    }

    public byte[] getData()
    {
        return m_data;
    }

    /**
     * A photo's picture as base64 with its data prefix, for the list; null for a video.
     */
    public String getImageData()
    {
        return m_imageData;
    }

    private void setJpeg(byte[] jpeg)
    {
        m_data = jpeg;
        m_contentType = "image/jpeg";
        m_imageData = BASE64_PREFIX + Base64.encodeToString(jpeg, Base64.NO_WRAP);
    }

    private static byte[] readBytes(Uri uri, ContentResolver cr) throws Exception
    {
        byte[] data = ServerApiHelper.readAll(cr.openInputStream(uri));

        if (data == null)
        {
            throw new FileNotFoundException(uri.toString());
        }
        return data;
    }
}
