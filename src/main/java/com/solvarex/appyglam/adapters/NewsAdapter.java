/*
 * Binds full news pages for a slider. Each non-null item fills the detail layout with provider,
 * date, title, ratings, mood, description, tags, social buttons, media preview, affiliation links
 * and a tool bar. The description is first rewritten from bracketed media markers into HTML links
 * and parsed with this class as the image getter. It is then scanned so that words matching the
 * item's tags become links to a flow screen. Inline images load in the background and, once
 * cached, a data change rebinds the pages; media sizes are fitted into a box derived from the
 * screen size at construction.
 */
package com.solvarex.appyglam.adapters;

import android.ext.app.Activity;
import android.ext.graphics.BitmapCache;
import android.ext.graphics.BitmapFactory;
import android.ext.os.AsyncTask;
import android.ext.text.format.DateUtils;
import android.ext.util.Log;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ScrollView;
import android.ext.widget.ViewSlider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FbLikeButton;
import com.google.plusone.PlusOneButton;
import com.solvarex.appyglam.BaseActivity;
import com.solvarex.appyglam.CloudActivity;
import com.solvarex.appyglam.FlowActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.Media;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import com.twitter.android.TwitterButton;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter<News> implements Html.ImageGetter
{
    private int m_fontSize;
    private int m_width;
    private int m_height;

    public NewsAdapter(BaseActivity activity, ArrayList<News> flow, int fontSize)
    {
        super(activity, new int[] { R.layout.news_detail, R.layout.news_more }, flow, News.ORDER_BY_ID);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The box the media must fit is the shorter screen side less a 32 dp margin, by half the
        // longer side, so it is the same in either orientation. On a 480 x 800 screen at density
        // 1.5 that is 432 x 400 pixels.
        m_width = Math.min(metrics.widthPixels, metrics.heightPixels) - (int)(32 * metrics.density);
        m_height = Math.max(metrics.widthPixels, metrics.heightPixels) / 2;
        m_fontSize = fontSize;
    }

    public void setFontSize(int fontSize)
    {
        m_fontSize = fontSize;
    }

    public int getFontSize()
    {
        return m_fontSize;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The slider is told after the base update so that it redraws its pages; this is also how
        // pages pick up inline images that getDrawable has cached.
        super.notifyDataSetChanged();
        ViewSlider slider = (ViewSlider)getActivity().findViewById(R.id.slider);
        slider.notifyViewChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        // A null item is the placeholder page and gets type 1, which populateView leaves
        // untouched.
        return getItem(position) != null ? 0 : 1;
    }

    /**
     * Turns each bracketed marker pair [name]URL[/name] into a paragraph link whose text is the
     * read_video string. It finds the first closing marker, reads the name up to its ']', and then
     * finds the last opening marker with that name before it. Traced on ab[v]U[/v]c: end 6, end2
     * 9, tag v, beg 2 then 4, url U, giving ab, the link paragraph, then c. The loop stops at the
     * first closing marker that lacks a ']' or an opening partner, leaving it and any later
     * markers unchanged.
     */
    private String fixLinks(String desc)
    {
        while (true)
        {
            int end = desc.indexOf("[/");
            if (end == -1)
            {
                break;
            }
            int end2 = desc.indexOf("]", end);
            if (end2 == -1)
            {
                break;
            }
            String tag = desc.substring(end + 2, end2);
            int beg = desc.lastIndexOf("[" + tag + "]", end);
            if (beg == -1)
            {
                break;
            }
            // beg now points at the ']' of the opening marker, so the URL starts one past it.
            beg = tag.length() + beg + 1;
            String url = desc.substring(beg + 1, end);
            String text = getResources().getString(R.string.read_video);
            desc = desc.substring(0, beg - tag.length() - 1) + "<p><a href=\"" + url + "\">" + text + "</a></p>" + desc.substring(end2 + 1);
        }
        return desc;
    }

    private String getDescription(String desc, String copyright)
    {
        desc = fixLinks(desc);
        if (copyright != null)
        {
            desc = desc + "<p>" + copyright + "</p>";
        }
        return desc;
    }

    /**
     * Span that hands a click on its text to a listener, letting a whole TextView act as one
     * button.
     */
    private class ClickSpan extends ClickableSpan
    {
        private View m_view;
        private View.OnClickListener m_listener;

        public ClickSpan(View view, View.OnClickListener listener)
        {
            m_view = view;
            m_listener = listener;
        }

        @Override
        public void onClick(View view)
        {
            m_listener.onClick(view);
        }
    }

    /**
     * Span that asks the activity to start the given activity class with one argument; used for
     * tag links and the tag cloud link.
     */
    private class IntentSpan extends ClickableSpan
    {
        private Class m_activityClass;
        private Object m_arg;

        public IntentSpan(Class activityClass, Object arg)
        {
            m_activityClass = activityClass;
            m_arg = arg;
        }

        @Override
        public void onClick(View view)
        {
            getActivity().startActivity(m_activityClass, m_arg);
        }
    }

    /**
     * Builds the tag line: up to limit tag links, skipping the tag named like affiliation, then an
     * all-tags link to the cloud screen carrying the full list. The five leading spaces are fixed
     * padding, and s0 marks where tags begin, so a separator is written only between entries. With
     * limit 3 the counter reads 3, 2, 1 for the first three kept tags, and the fourth sees 0 and
     * stops; skipped tags are not counted.
     */
    private Spanned linkify(ArrayList<Tag> tags, String affiliation, String sep, int limit)
    {
        SpannableStringBuilder ss = new SpannableStringBuilder("     ");
        int s0 = ss.length();
        for (Tag tag : tags)
        {
            if (tag.name.equals(affiliation))
            {
                continue;
            }
            if (limit-- == 0)
            {
                break;
            }
            if (ss.length() > s0)
            {
                ss.append(sep);
            }
            int start = ss.length();
            ss.append(tag.name);
            int end = ss.length();
            ss.setSpan(new IntentSpan(FlowActivity.class, tag), start, end, 0);
        }
        if (ss.length() > s0)
        {
            ss.append(sep);
        }
        int start = ss.length();
        ss.append(getResources().getString(R.string.all_tags));
        int end = ss.length();
        ss.setSpan(new IntentSpan(CloudActivity.class, tags), start, end, 0);
        return ss;
    }

    /**
     * Marks whole words in the already parsed description that equal a tag name, ignoring case, as
     * links to that tag's flow. Positions found in the lowercased copy are used directly on ss.
     */
    private Spanned linkify(Spannable ss, ArrayList<Tag> tags)
    {
        String s = ss.toString().toLowerCase();
        String[] tagNames = new String[tags.size()];
        int i;
        for (i = 0; i < tagNames.length; i++)
        {
            tagNames[i] = tags.get(i).name.toLowerCase();
        }
        int p = 0, np, n = s.length();
        char c;
        while (p < n)
        {
            c = (char)0;
            // Skips ahead to the next letter or '<'; reaching the end returns with all spans
            // already set.
            for (;;)
            {
                if (p == n)
                {
                    return ss;
                }
                c = s.charAt(p);
                if (Character.isLetter(c) || c == '<')
                {
                    break;
                }
                p++;
            }
            if (c == '<')
            {
                // Anchor text is skipped up to its closing tag so that existing links are not
                // linked again; an unclosed anchor ends the scan.
                if (s.startsWith("<a href=", p))
                {
                    if ((np = s.indexOf("</a>", p)) >= 0)
                    {
                        p = np + 4;
                    }
                    else
                    {
                        p = n;
                    }
                }
                else
                {
                    p++;
                }
            }
            else
            {
                boolean found = false;
                // Tags are tried in list order, and the first one that ends at a word boundary
                // wins: with tags new and new york in that order, the text new york links only
                // new.
                for (i = 0; i < tagNames.length; i++)
                {
                    if (s.startsWith(tagNames[i], p))
                    {
                        int start = p, end = p + tagNames[i].length();
                        if (end == n || !Character.isLetter(s.charAt(end)))
                        {
                            ss.setSpan(new IntentSpan(FlowActivity.class, tags.get(i)), start, end, 0);
                            p = end;
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                {
                    // No tag matched, so the rest of this word is skipped; as a result, tag names
                    // are never matched inside a longer word, such as art in party.
                    while (p < n && Character.isLetter(s.charAt(p)))
                    {
                        p++;
                    }
                }
            }
        }
        return ss;
    }

    /**
     * Makes a whole TextView clickable through ClickSpan when a listener is given, or sets plain
     * unclickable text when it is not. With html the text is wrapped in a paragraph, and the span
     * stops two characters short of the end, leaving out the trailing characters the paragraph
     * adds.
     */
    private void linkify(TextView text, View.OnClickListener listener, boolean html)
    {
        String s = text.getText().toString();
        if (html)
        {
            s = "<p>" + s.trim() + "</p>";
        }
        if (listener != null)
        {
            Spannable ss = (Spannable)Html.fromHtml(s, this, null);
            ss.setSpan(new ClickSpan(text, listener), 0, ss.length() - (html ? 2 : 0), 0);
            text.setText(ss);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            text.setText(s);
            text.setMovementMethod(null);
        }
    }

    /**
     * Returns the scale that fits width x height inside the m_width x m_height box; 0 means the
     * size is unknown. The cross products compare aspect ratios without division: for a 432 x 400
     * box and 800 x 1200 media, 400*800 < 432*1200, so height limits and the scale is 400/1200,
     * giving 266 x 400.
     */
    private float computeScale(int width, int height)
    {
        float scale = 0;
        if (width != 0 && height != 0)
        {
            if (m_height * width < m_width * height)
            {
                scale = (float)m_height / height;
            }
            else
            {
                scale = (float)m_width / width;
            }
        }
        return scale;
    }

    @Override
    public void populateView(int itemType, View view, final News news)
    {
        if (itemType == 0)
        {
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            icon.setImageBitmap(API.getProviderIcon(getContext(), news.provId, 16));

            TextView provider = (TextView)view.findViewById(R.id.provider);
            provider.setText(news.provName);

            TextView date = (TextView)view.findViewById(R.id.date);
            date.setText(DateUtils.formatDateTime(getContext(), news.pubDate));

            TextView title = (TextView)view.findViewById(R.id.title);
            title.setText(news.title);

            TextView ratings = (TextView)view.findViewById(R.id.ratings);
            ratings.setText(news.ratings + " " + getResources().getQuantityString(R.plurals.rates, news.ratings, news.ratings));
            ratings.setVisibility(news.ratings != 0 ? View.VISIBLE : View.GONE);

            // Picks the mood with the most votes as a 1-based index, or 0 when no count is
            // positive; ties keep the earlier mood because the test is strict. Counts {2, 5, 5}
            // give mood 2.
            int maxRate = 0, maxRates = 0;
            for (int i = 0; i < news.rates.length; i++)
            {
                if (news.rates[i] > maxRates)
                {
                    maxRate = i + 1;
                    maxRates = news.rates[i];
                }
            }
            ImageView mood = (ImageView)view.findViewById(R.id.mood);
            mood.setImageBitmap(maxRate > 0 ? API.getMoods(getContext()).get(maxRate - 1).icon : null);
            mood.setVisibility(maxRate > 0 ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.rate_mood).setOnClickListener(getActivity());

            TextView desc = (TextView)view.findViewById(R.id.desc);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_fontSize);
            desc.setText(linkify((Spannable)Html.fromHtml(getDescription(news.desc, news.copyright), this, null), news.tags));
            desc.setMovementMethod(LinkMovementMethod.getInstance());

            TextView tags = (TextView)view.findViewById(R.id.tags);
            tags.setText(linkify(news.tags, news.provName, ", ", 3));
            tags.setMovementMethod(LinkMovementMethod.getInstance());

            // Social buttons are set up only on API level 7 or higher; below that their container
            // is hidden.
            if (Activity.API_LEVEL >= 7)
            {
                FbLikeButton like = (FbLikeButton)view.findViewById(R.id.like);
                like.setApplicationId(API.getUrl("facebook"));
                like.setLayout("box_count");
                like.setAction("like");
                like.setUrl(news.shareLink);
                PlusOneButton plusone = (PlusOneButton)view.findViewById(R.id.plusone);
                plusone.setSize("tall");
                plusone.setAnnotation("bubble");
                plusone.setLink(news.shareLink);
                TwitterButton tweet = (TwitterButton)view.findViewById(R.id.tweet);
                tweet.setButton("vertical");
                tweet.setLink(news.title, news.shareLink, API.getUrl("twitter"));
            }
            else
            {
                View social = view.findViewById(R.id.social);
                social.setVisibility(View.GONE);
            }

            final View image = view.findViewById(R.id.image);
            ImageView img = (ImageView)image.findViewById(R.id.img);
            if (news.medias.size() > 0)
            {
                // Page views are reused, so the overlays and the click listener are reset here and
                // turned back on only when the image loads.
                final View zoom = view.findViewById(R.id.zoom);
                zoom.setVisibility(View.GONE);
                final TextView count = (TextView)view.findViewById(R.id.count);
                count.setVisibility(View.GONE);
                final View play = view.findViewById(R.id.play);
                play.setVisibility(View.GONE);
                image.setOnClickListener(null);
                image.setVisibility(View.VISIBLE);
                final Media media = news.medias.get(0);
                // The scale is capped at 1 so small media is never enlarged, and a scale of 0
                // leaves the layout size unchanged.
                final float scale = Math.min(computeScale(media.width, media.height), 1);
                if (scale > 0)
                {
                    img.getLayoutParams().width = (int)(media.width * scale);
                    img.getLayoutParams().height = (int)(media.height * scale);
                }
                String url = API.getImageUrl(getContext(), media.url, m_width, m_height, 0);
                ImageViewUtils.ImageListener listener = new ImageViewUtils.ImageListener()
                {
                    // A media link shows the play overlay. Otherwise a shrunk image shows zoom and
                    // several media show a 1/n count, and each of these makes the image clickable.
                    public void onLoad(ImageView img, Bitmap bmp)
                    {
                        if (media.link != null)
                        {
                            image.setOnClickListener(getActivity());
                            play.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if (scale != 1)
                            {
                                image.setOnClickListener(getActivity());
                                zoom.setVisibility(View.VISIBLE);
                            }
                            if (news.medias.size() > 1)
                            {
                                image.setOnClickListener(getActivity());
                                count.setText("1/" + news.medias.size());
                                count.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                ImageViewUtils.setImageBitmap(img, url, listener, null);
            }
            else
            {
                image.setVisibility(View.GONE);
                ImageViewUtils.setImageBitmap(img, null);
            }

            TextView more = (TextView)view.findViewById(R.id.more);
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_fontSize);
            // The more line shows only when the news has a link, and it acts as one button handled
            // by the activity.
            more.setVisibility(news.link != null ? View.VISIBLE : View.GONE);
            linkify(more, getActivity(), true);

            try
            {
                // Affiliation failures are logged and shown as a toast, so the rest of the page
                // still binds.
                ArrayList<Link> links = API.getAffiliationLinks(getContext(), news.tags, 3);
                getActivity().setupAffiliation(view, R.id.announces, links);
            }
            catch (Exception e)
            {
                Log.e(e);
                getActivity().makeToast(Log.getThrowableString(e));
            }

            final ViewGroup tools = (ViewGroup)view.findViewById(R.id.tools);
            // The tool bar starts visible with the page scrolled to the top, because a reused page
            // may have been left hidden and scrolled.
            tools.setClickable(true);
            tools.setVisibility(View.VISIBLE);
            ScrollView scroller = (ScrollView)view.findViewById(R.id.scroller);
            scroller.scrollTo(0, 0);
            scroller.setOnScrollListener(new ScrollView.OnScrollListener()
            {
                public void onScrollChanged(int y, int oldY, int minY, int maxY)
                {
                    // The tool bar reappears at either scroll end and fades out while scrolling
                    // between them; fade_out starts before the view is hidden and fade_in after it
                    // is shown.
                    if (y == minY || y == maxY) // at border
                    {
                        if (tools.getVisibility() != View.VISIBLE)
                        {
                            tools.setVisibility(View.VISIBLE);
                            tools.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        }
                    }
                    else // not at border
                    {
                        if (tools.getVisibility() == View.VISIBLE)
                        {
                            tools.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
                            tools.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onClick(View view)
                {
                    // A tap on the scroller toggles the tool bar with the same animations.
                    if (tools.getVisibility() == View.VISIBLE)
                    {
                        tools.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
                        tools.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        tools.setVisibility(View.VISIBLE);
                        tools.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                    }
                }
            });
            TextView share = (TextView)view.findViewById(R.id.share);
            linkify(share, getActivity(), false);
            TextView rate = (TextView)view.findViewById(R.id.rate);
            linkify(rate, getActivity(), false);
            // A positive rate is a 1-based mood index, and its small icon replaces the default
            // rate icon.
            int currentRate = getActivity().getNewsRate(news);
            Drawable rateIcon = getResources().getDrawable(R.drawable.ic_btn_rate);
            if (currentRate > 0)
            {
                rateIcon = new BitmapDrawable(API.getMoods(getContext()).get(currentRate - 1).iconSmall);
            }
            rate.setCompoundDrawablesWithIntrinsicBounds(rateIcon, null, null, null);
            TextView save = (TextView)view.findViewById(R.id.save);
            // Already saved news gets no listener, so the save entry shows as plain, unclickable
            // text.
            linkify(save, !getActivity().isSavedNews(news) ? getActivity() : null, false);
        }
    }

    // Html.ImageGetter //////////////////////////////////////////////////////////////////////////////////////////////

    public Drawable getDrawable(final String url)
    {
        // Bitmaps are cached by URL. A miss returns null for now and is decoded in the background;
        // once it is cached the pages are bound again and take it from the cache. Only successful
        // decodes are cached; a failed decode is retried next time. Bounds are set to the bitmap's
        // pixel size.
        Drawable d = null;
        Bitmap bmp = BitmapCache.get(url);
        if (bmp == null)
        {
            new AsyncTask<Bitmap>(getContext())
            {
                @Override
                protected void doInBackground() throws Exception
                {
                    Bitmap bmp = BitmapFactory.decodeUrl(url);
                    if (bmp != null)
                    {
                        BitmapCache.put(url, bmp);
                        publishProgress(bmp);
                    }
                    else
                    {
                        Log.w("BitmapFactory returned null");
                    }
                }

                @Override
                protected void onProgressUpdate(Bitmap bmp)
                {
                    notifyDataSetChanged();
                }
            }.execute();
            return null;
        }
        d = new BitmapDrawable(bmp);
        d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
        return d;
    }
}
