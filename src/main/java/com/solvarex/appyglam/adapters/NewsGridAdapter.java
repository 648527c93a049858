/*
 * Fills grid cells of the news flow with a title and a cropped preview of the first media item.
 * Read news is shown in the regular typeface with the secondary text color, and unread news in
 * bold with the primary color. The preview size comes from dimension resources read once at
 * construction.
 */
package com.solvarex.appyglam.adapters;

import android.content.res.ColorStateList;
import android.ext.widget.ImageViewUtils;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.tasks.FlowTask;

import java.util.ArrayList;

public class NewsGridAdapter extends FlowAdapter
{
    private int m_width;
    private int m_height;

    public NewsGridAdapter(BaseActivity activity, ArrayList<News> flow, FlowTask task)
    {
        super(activity, new int[] { R.layout.flow_grid_item, R.layout.flow_grid_more }, flow, task);
        m_width = getResources().getDimensionPixelSize(R.dimen.news_grid_preview_width);
        m_height = getResources().getDimensionPixelSize(R.dimen.news_grid_preview_height);
    }

    @Override
    protected void populateView(View view, News news)
    {
        // Read state is checked on every bind, so a cell changes style as soon as the activity
        // marks its news as read.
        boolean read = getActivity().isReadNews(news);
        Typeface typeface = read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
        ColorStateList color = getResources().getColorStateList(read ? R.color.secondary_text : R.color.primary_text);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setTypeface(typeface);
        title.setTextColor(color);
        title.setText(news.title);
        ImageView img = (ImageView)view.findViewById(R.id.preview).findViewById(R.id.img);
        if (news.medias.size() > 0)
        {
            // The preview is requested at the grid's dimension sizes with FLAG_CROP, where the detail
            // page uses 0.
            String url = API.getImageUrl(getContext(), news.medias.get(0).url, m_width, m_height, API.FLAG_CROP);
            ImageViewUtils.setImageBitmap(img, url);
        }
        else
        {
            // Without media the image is cleared, since cells are reused and could still show an
            // earlier preview.
            ImageViewUtils.setImageBitmap(img, null);
        }
        View play = view.findViewById(R.id.play);
        // The play overlay appears only when the first media item has a link, matching the play
        // overlay on the detail page.
        play.setVisibility(news.medias.size() > 0 && news.medias.get(0).link != null ? View.VISIBLE : View.GONE);
    }
}
