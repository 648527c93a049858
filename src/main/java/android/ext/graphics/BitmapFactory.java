/*
 * Downloads an image over HTTP GET and decodes it into a Bitmap, returning null if the connection
 * or read fails with an IOException. The response stream is wrapped so a skip keeps going until
 * the requested count or end of stream, and it is closed in every case.
 */
package android.ext.graphics;

import android.ext.net.HttpClient;
import android.ext.util.Log;
import android.graphics.Bitmap;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class BitmapFactory
{
    private BitmapFactory()
    {
    }

    public static Bitmap decodeUrl(String url)
    {
        return decodeUrl(url, null);
    }

    public static Bitmap decodeUrl(String url, android.graphics.BitmapFactory.Options opts)
    {
        Bitmap bmp = null;
        try {
            HttpURLConnection cnx = HttpClient.doGet(url);
            InputStream in = null;
            try {
                in = new PatchInputStream(cnx.getInputStream());
                // Decoding can also yield null without an exception, for data that is not a
                // readable image.
                bmp = android.graphics.BitmapFactory.decodeStream(in, null, opts);
            }
            finally {
                if (in != null) try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
        }
        catch (IOException e) {
            Log.e("Could not decode URL " + url, e);
        }
        return bmp;
    }

    private static class PatchInputStream extends FilterInputStream
    {
        public PatchInputStream(InputStream in)
        {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException
        {
            long m = 0L;
            // A zero-length skip falls back to reading one byte, either making progress or
            // detecting end of stream. For n=10, skips of 4 then 0 become 4 plus one read byte,
            // then 5 more; at end of stream the shorter count is returned.
            while (m < n) {
                long k = in.skip(n - m);
                if (k == 0L) {
                    int c = read();
                    if (c < 0) break;
                    k = 1L;
                }
                m += k;
            }
            return m;
        }
    }
}
