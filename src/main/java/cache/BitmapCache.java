package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of decoded thumbnails, keyed by attachment id, so that rebinding a
 * list row does not decode the same image again. Its size is counted in bytes.
 */
public class BitmapCache
{
    private static BitmapCache s_instance;

    // An eighth of the heap the VM may use, the usual share for an image cache.
    private final LruCache<String, Bitmap> m_cache =
            new LruCache<String, Bitmap>((int)Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8))
            {
                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    return bitmap.getByteCount();
                }
            };

    public static synchronized BitmapCache getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new BitmapCache();
        }
        return s_instance;
    }

    public Bitmap get(String key)
    {
        Bitmap bitmap = m_cache.get(key);

        // A recycled bitmap cannot be drawn any more, so it counts as a miss.
        if (bitmap != null && bitmap.isRecycled())
        {
            m_cache.remove(key);
            return null;
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap)
    {
        if (key != null && bitmap != null)
        {
            m_cache.put(key, bitmap);
        }
    }

    /**
     * Halves what a previous screen left behind, so a new screen starts with room for its own
     * thumbnails.
     */
    public void trim()
    {
        m_cache.trimToSize(m_cache.maxSize() / 2);
    }

    public void clear()
    {
        m_cache.evictAll();
    }
}
