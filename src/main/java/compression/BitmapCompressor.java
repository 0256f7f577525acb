package compression;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Compresses a bitmap once, at construction, so the caller may recycle the bitmap right after.
 */
public class BitmapCompressor
{
    // The quality used for lossy formats; PNG ignores it.
    private static final int QUALITY = 80;

    private final byte[] m_bytes;

    public BitmapCompressor(Bitmap bitmap, Bitmap.CompressFormat format)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, QUALITY, stream);
        m_bytes = stream.toByteArray();
    }

    public byte[] toByteArray()
    {
        return m_bytes;
    }
}
