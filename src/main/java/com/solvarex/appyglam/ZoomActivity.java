package com.solvarex.appyglam;

import android.content.Context;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Media;
import com.solvarex.appyglam.cms.News;

import java.util.ArrayList;

/**
 * Full-screen slider over a news item's media. args must hold the News
 * at index 0 and an Integer font size at index 1.
 */
public class ZoomActivity extends BaseActivity implements ViewSlider.OnViewChangeListener
{
    private class MediaAdapter extends ArrayAdapter<Media>
    {
        /**
         * Screen width, and screen height minus the status bar height, in pixels: the area
         * computeScale fits images into.
         */
        private int m_width;
        private int m_height;
        private int m_fontSize;

        public MediaAdapter(Context context, ArrayList<Media> medias, int fontSize)
        {
            super(context, R.layout.zoom_item, medias);
            
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            m_width = metrics.widthPixels;
            m_height = metrics.heightPixels - ZoomActivity.this.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            m_fontSize = fontSize;
        }
        
        private String getTitle(String title, String author, String copyright)
        {
            if (author != null || copyright != null) {
                if (title != null)
                    title += "\n\n";
                else
                    title = "";
            }
            
            if (copyright != null)
                title += copyright;
            
            if (author != null) {
                if (copyright != null)
                    title += "/";
                title += author;
            }
            
            return title;
        }

        /**
         * Returns the scale that fits the whole image inside the available area, taken from
         * whichever axis is tighter; a zero dimension gives 1. For example, with a 480x800 area
         * and a 1000x500 image, 800*1000 < 480*500 is false, so the scale is 480/1000 = 0.48.
         */
        private float computeScale(int width, int height)
        {
            return (width == 0 || height == 0) ? 1 : (m_height * width < m_width * height) ? (float)m_height / height : (float)m_width / width;
        }

        @Override
        protected void populateView(int type, View view, final Media media)
        {
            final ZoomImageView img = (ZoomImageView)view.findViewById(R.id.img);
            final String url = API.getImageUrl(getContext(), media.url, -1, -1, 0);
            ImageViewUtils.setImageBitmap(img, url);

            final TextView title = (TextView)view.findViewById(R.id.title);
            title.setText(getTitle(media.title, media.author, media.copyright));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_fontSize);

            final ImageButton close = (ImageButton)view.findViewById(R.id.close);
            close.setOnClickListener(ZoomActivity.this);

            final View overlay = view.findViewById(R.id.overlay);
            // The overlay shows only when captions are on and the caption text is non-empty;
            // onClick applies the same rule when toggling.
            overlay.setVisibility(m_showTitle && title.getText().length() > 0 ? View.VISIBLE : View.GONE);

            // The minimum scale is the fit scale capped at 1. A 200x100 image on a 480x800 area
            // fits at 2.4, so its minimum becomes 1, while a 1000x500 image keeps 0.48.
            img.setMinScale(Math.min(computeScale(media.width, media.height), 1));
            img.setScale(0);
            img.setOnClickListener(ZoomActivity.this);
        }
    }

    private MediaAdapter m_adapter;
    private News m_news;
    private boolean m_showTitle;

    public ZoomActivity()
    {
        // Captions are on by default; onCreate replaces this with the saved value when there is
        // one.
        m_showTitle = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args)
    {
        setContentView(R.layout.zoom);

        int currentIndex = 0;
        
        // Saved values are read before setAdapter so the slider opens at the saved page.
        if(savedInstanceState != null)
        {
            m_showTitle = savedInstanceState.getBoolean("showTitle");
            currentIndex = savedInstanceState.getInt("currentIndex");
        }

        m_news = (News)args[0];
        final int fontSize = (Integer)args[1];
        m_adapter = new MediaAdapter(this, m_news.medias, fontSize);

        final ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        slider.setInterceptTouchEvent(false);
        slider.setOnViewChangeListener(this);
        slider.setAdapter(m_adapter, currentIndex);

        // The zoom state is restored only after setAdapter, once the current page's image exists.
        if(savedInstanceState != null)
        {
            final ZoomImageView img = (ZoomImageView)slider.getCurrentView().findViewById(R.id.img);
            img.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Binds the single ZoomControls and the x1 and fit buttons to one page's image. It runs again
     * on every page change, and the new listeners replace the old ones, so the controls act on the
     * page being viewed.
     */
    private void setupZoomControls(final ZoomImageView img, final Media media)
    {
        final ZoomControls zoom = (ZoomControls)findViewById(R.id.zoom);
        zoom.setOnZoomInClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                img.zoomIn();
            }
        });
        zoom.setOnZoomOutClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                img.zoomOut();
            }
        });

        final View zoom_x1 = findViewById(R.id.zoom_x1);
        zoom_x1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                img.animateScale(1);
            }
        });

        final View zoom_fit = findViewById(R.id.zoom_fit);
        zoom_fit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Fit uses the full fit scale, which can exceed 1 for small images, unlike the
                // capped minimum set in populateView.
                final float fitScale = m_adapter.computeScale(media.width, media.height);
                img.animateScale(fitScale);
            }
        });

        // Keeps the zoom buttons' enabled state in step with the image's scale limits; the two
        // calls below set it once for the scale already in place.
        img.setOnScaleChangeListener(new ZoomImageView.OnScaleChangeListener()
        {
            @Override
            public void onScaleChanged(float oldScale, float newScale)
            {
                zoom.setIsZoomInEnabled(newScale < img.getMaxScale());
                zoom.setIsZoomOutEnabled(newScale > img.getMinScale());
            }
        });

        zoom.setIsZoomInEnabled(img.getScale() < img.getMaxScale());
        zoom.setIsZoomOutEnabled(img.getScale() > img.getMinScale());
    }

    @Override
    public void onViewChanged(int position)
    {
        final TextView count = (TextView)findViewById(R.id.count);
        // Shows the 1-based position over the page count, for example 3/7, and hides the counter
        // when there is only one item.
        count.setText(String.valueOf(position + 1) + "/" + String.valueOf(m_adapter.getCount()));
        count.setVisibility(m_adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        final ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        final ZoomImageView img = (ZoomImageView)slider.getCurrentView().findViewById(R.id.img);

        final Media media = m_adapter.getItem(position);
        setupZoomControls(img, media);
    }

    private void fadeIn(View view)
    {
        // Animates only a real change, so pages already in the target state are left alone during
        // a toggle.
        if(view.getVisibility() != View.VISIBLE)
        {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }
        
    private void fadeOut(View view)
    {
        if(view.getVisibility() == View.VISIBLE)
        {
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view, int id)
    {
        switch(id)
        {
            // Each of these taps toggles the captions. The loop covers every child the slider
            // holds, not just the visible one, so neighbouring pages already match when they slide
            // in, and pages built later pick up m_showTitle in populateView.
            case R.id.title:
            case R.id.img:
            case R.id.close:
                final ViewSlider slider = (ViewSlider)findViewById(R.id.slider);

                m_showTitle = !m_showTitle;
                
                for(int i = 0, l = slider.getChildCount ();i < l;++i)
                {
                    final View child = slider.getChildAt(i);
                    final TextView title = (TextView)child.findViewById(R.id.title);
                    final View overlay = child.findViewById(R.id.overlay);
                    
                    if (m_showTitle && title.getText().length() > 0)
                        fadeIn(overlay);
                    else
                        fadeOut(overlay);
                }
                
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The same keys are read back in onCreate; the current image adds its own zoom state to
        // the same bundle.
        savedInstanceState.putBoolean("showTitle", m_showTitle);

        final ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        savedInstanceState.putInt("currentIndex", slider.getCurrentViewIndex());

        final ZoomImageView img = (ZoomImageView)slider.getCurrentView().findViewById(R.id.img);
        img.onSaveInstanceState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }
}
