/*
 * Draws bitmaps into new ARGB_8888 bitmaps, either scaled to a given size or tinted by a color.
 * Each result gets the default display density through a reflective setDensity call.
 */
package android.ext.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

public final class BitmapUtils
{
    private BitmapUtils()
    {
    }

    /**
     * Looked up by reflection; any failure, including the method being absent, is ignored and the
     * bitmap keeps its density.
     */
    private static void setDensity(Bitmap bmp, int density)
    {
        try {
            Method setDensity = Bitmap.class.getMethod("setDensity", new Class[] {Integer.TYPE});
            setDensity.invoke(bmp, density);
        }
        catch (Throwable e) {
        }
    }

    public static Bitmap resize(Bitmap bmp, int width, int height)
    {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        setDensity(out, DisplayMetrics.DENSITY_DEFAULT);
        // A null source rectangle scales the whole image into the target, with filtering for
        // smoother results.
        canvas.drawBitmap(bmp, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    public static Bitmap colorize(Bitmap bmp, int color)
    {
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        setDensity(out, DisplayMetrics.DENSITY_DEFAULT);
        canvas.drawBitmap(bmp, 0, 0, null);
        // Alpha is forced to opaque before multiplying: 0x00FF0000 becomes 0xFFFF0000, keeping red
        // and zeroing green and blue.
        canvas.drawColor(0xFF000000 | color, PorterDuff.Mode.MULTIPLY);
        return out;
    }
}
