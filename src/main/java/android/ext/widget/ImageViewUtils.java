/*
 * Binds a URL to an ImageView, using the view's tag to hold the URL currently bound. If the same
 * URL is bound again, the listener gets the bitmap already shown. A cached bitmap is set at once.
 * Otherwise the image is cleared and an ImageDownloadTask decodes, filters, caches and delivers
 * the bitmap. The task delivers only while the tag still holds its URL, so a view rebound
 * meanwhile keeps its newer image.
 */
package android.ext.widget;

import android.ext.graphics.BitmapCache;
import android.ext.graphics.BitmapFactory;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.solvarex.appyglam.R;

public final class ImageViewUtils {

  private ImageViewUtils()
  {
  }

  public static void setImageBitmap(ImageView img, String url) {
    setImageBitmap(img, url, null, null);
  }

  public static void setImageBitmap(ImageView img, String url, ImageListener listener, ImageFilter filter) {
    // A null URL clears both image and tag, and the listener receives null.
    if (url == null) {
      // Clear
      img.setImageDrawable(null);
      img.setTag(null);

      notifyLoad(listener, img, null);
    } else {
      // Download
      Object tag = img.getTag();

      if (url.equals(tag)) {
        Drawable d = img.getDrawable();
        // The URL is bound but no bitmap is shown yet, for example while its download runs, so the
        // listener gets null.
        if (!(d instanceof BitmapDrawable)) notifyLoad(listener, img, null);
        else {
          Bitmap bmp = ((BitmapDrawable)d).getBitmap();
          notifyLoad(listener, img, bmp);
        }
      } else {
        Bitmap bmp = BitmapCache.get(url);

        if (bmp != null) {
          img.setImageBitmap(bmp);
          img.setTag(url);

          notifyLoad(listener, img, bmp);
        } else {
          img.setImageDrawable(null);
          img.setTag(url);

          // The task finds the view again through its parent by id img, along with an optional
          // img_progress view. The ImageView must therefore carry id img.
          new ImageDownloadTask((View)img.getParent(), url, listener, filter).execute();
        }
      }
    }
  }

  public static interface ImageListener {
    public void onLoad(ImageView img, Bitmap bmp);
  }

  private static void notifyLoad(ImageListener listener, ImageView img, Bitmap bmp) {
    if (listener != null)
      listener.onLoad(img, bmp);
  }

  public static interface ImageFilter {
    public Bitmap filterBitmap(Bitmap bmp);
  }

  private static class ImageDownloadTask extends AsyncTask<Bitmap> {

    private ImageView m_img;
    private View m_progress;
    private String m_url;
    private ImageListener m_listener;
    private ImageFilter m_filter;

    public ImageDownloadTask(View view, String url, ImageListener listener, ImageFilter filter) {
      super(view.getContext());

      m_url = url;
      m_img = view.findViewById(R.id.img);
      m_progress = view.findViewById(R.id.img_progress);
      m_listener = listener;
      m_filter = filter;
    }

    @Override
    protected void onPreExecute() {
      if (m_progress != null)
        m_progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void doInBackground() throws Exception {
      Bitmap bmp = BitmapFactory.decodeUrl(m_url);

      if (bmp != null) {
        if (m_filter != null)
          bmp = m_filter.filterBitmap(bmp);
        BitmapCache.put(m_url, bmp);

        publishProgress(bmp);
      } else
        Log.w("BitmapFactory returned null");
    }

    @Override
    protected void onProgressUpdate(Bitmap bmp) {
      // An identity comparison that passes only while the tag is still the very String this task
      // started with.
      if (m_img.getTag() == m_url) {
        m_img.setImageBitmap(bmp);

        notifyLoad(m_listener, m_img, bmp);

        m_img.startAnimation(AnimationUtils.loadAnimation(m_img.getContext(), R.anim.fade_in));
      }
    }

    @Override
    protected void onPostExecute() {
      // The progress view is hidden whether or not a bitmap arrived.
      if (m_progress != null)
        m_progress.setVisibility(View.GONE);

      // No bitmap came, so the URL is released and binding it again retries the download.
      if (m_img.getTag() == m_url && m_img.getDrawable() == null)
        m_img.setTag(null);
    }

  }

}
