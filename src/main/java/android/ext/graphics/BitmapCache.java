/*
 * Keeps decoded bitmaps in a process-wide map keyed by URL, each held through a soft reference so
 * the collector may reclaim it under memory pressure. Cleared references land on a shared queue,
 * which every put drains to drop their stale entries; get also drops an entry it finds cleared.
 */
package android.ext.graphics;

import android.ext.util.Log;
import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class BitmapCache
{
    private static final HashMap<String, BitmapReference> CACHE = new HashMap<String, BitmapReference>();
    /**
     * Receives each BitmapReference once the collector has cleared its bitmap.
     */
    private static final ReferenceQueue QUEUE = new ReferenceQueue();

    private static class BitmapReference extends SoftReference<Bitmap>
    {
        /**
         * Kept so gc can find the map entry once the bitmap itself is gone.
         */
        private String m_url;

        public BitmapReference(String url, Bitmap bmp, ReferenceQueue refqueue)
        {
            super(bmp, refqueue);
            m_url = url;
        }

        private String getUrl()
        {
            return m_url;
        }

        private Bitmap getBitmap()
        {
            return get();
        }
    }

    private BitmapCache()
    {
    }

    public static Bitmap get(String url)
    {
        BitmapReference ref = CACHE.get(url);
        if (ref != null) {
            // A cleared reference returns null here and its entry is removed, so callers get a
            // cache miss.
            Bitmap bmp = ref.get();
            if (bmp != null) return bmp;
            CACHE.remove(url);
        }
        return null;
    }

    public static void put(String url, Bitmap bmp)
    {
        Log.d("Caching " + url);
        // Replaces any earlier reference for the same URL before draining the queue.
        CACHE.put(url, new BitmapReference(url, bmp, QUEUE));
        gc();
    }

    private static void gc()
    {
        BitmapReference ref;
        int n = 0;
        // Drains references the collector has cleared and drops their map entries by URL, unless
        // the URL has since been cached again under a new reference.
        while ((ref = (BitmapReference) QUEUE.poll()) != null) {
            ref.clear();
            if (CACHE.get(ref.getUrl()) == ref) CACHE.remove(ref.getUrl());
            ++n;
        }
        if (n != 0) Log.d(n + " image(s) cleared from cache");
    }
}
