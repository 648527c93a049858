/*
 * Shared base for the app's screens. Premium status comes from billing purchases and a preference,
 * and it decides whether adverts and affiliate links are shown. Adverts load as a chain, trying
 * each entry in turn until one succeeds. Favorites, saved news, per-news read and rating flags,
 * the provider filter and seen tutorials live in static fields, which are loaded lazily from
 * Database on first use and written back after each change. Tag and saved-news changes go to
 * observers held in static sets, so every registered observer hears changes made through any
 * instance. Tutorials are overlay dialogs, chained so that dismissing one can run the next.
 */
package com.solvarex.appyglam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.SimpleViewFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appyglam.advert.AdvertListener;
import com.solvarex.appyglam.advert.AdvertView;
import com.solvarex.appyglam.billing.BillingClient;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Advert;
import com.solvarex.appyglam.cms.Link;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Provider;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.db.Database;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.appyglam.widget.TooltipView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Subclasses override onClick(View, int), showTutorialImpl and the onAdvert hooks. Both standard
 * click entry points are final and funnel into the two-argument onClick, so every button and menu
 * item is handled in one place.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * Sizes in density-independent units; each is multiplied by DisplayMetrics.density before use,
     * so at density 2 an arrow length of 18 becomes 36 px.
     */
    private static final int  ARROW_WIDTH    = 3;
    private static final int  ARROW_LENGTH   = 18;
    private static final int  BUTTON_RAY     = 40;
    private static final int  PADDING        = 15;

    /**
     * End time, in epoch milliseconds, returned for the unlimited cases of getSubscriptionEndTime;
     * isPremium stays true while the current time is below it.
     */
    public static final long  INFINITE_TIME  = 1893456000000L;
    /**
     * Passed as the size argument to Database.saveNewsFlags on every flag write.
     */
    private static final int  MAX_SAVE_SIZE  = 1000;

    /**
     * These statics are shared by every activity instance in the process. A null value means "not
     * loaded yet", and each clear method resets its field to null so the next access reloads it
     * from Database.
     */
    private static BillingClient          m_billing   = null;
    private static ArrayList<Provider>    m_filter    = null;

    private static ArrayList<News>        m_savedNews = null;
    private static ArrayList<Tag>         m_favorites = null;
    private static SparseIntArray         m_flags     = null;
    private static HashSet<Integer>       m_tutorials = null;

    /**
     * m_resourceId and m_adverts are kept so onRestart can rebuild the advert. The identity of
     * m_adverts is also how an in-flight load learns that a newer setupAdvert call has replaced
     * it.
     */
    private int                           m_resourceId;
    private AdvertView                    m_adview;
    private ArrayList<Advert>             m_adverts;
    /**
     * Assigned by the TutorialDialog constructor; onPause dismisses whatever dialog it points to.
     */
    private TutorialDialog                m_tutorial  = null;

    @Override
    protected void onStart() {
        Stats.onStartActivity(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Stats.onStopActivity(this);
        super.onStop();
    }

    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    public String getAppVersion() {
        return getResources().getString(R.string.app_version);
    }

    public static boolean isBillingEnabled(Context context) {
        return getBillingClient(context).isBillingSupported();
    }

    // code is not thread safe
    public static BillingClient getBillingClient(Context context) {
        // The context of the first caller builds the single shared client; contexts passed on
        // later calls are ignored.
        if (m_billing == null) {
            m_billing = new BillingClient(context);
        }
        return m_billing;
    }

    public boolean isPremium() {
        return isPremium(this);
    }

    public static boolean isPremium(Context context) {
        // Uses API time, not the device clock. An end time of 0 is never in the future, so
        // "nothing purchased" reads as not premium.
        long time = API.getCurrentTimeMillis();
        return time < getSubscriptionEndTime(context);
    }

    private static SharedPreferences getSharedPreferences(Context c, String name) {
        return c.getSharedPreferences(c.getPackageName() + '_' + name, MODE_PRIVATE);
    }

    /**
     * Checks in order: a "premium" purchase, then the "adverts" preference set to false, then a
     * "premium90" purchase whose payload carries the end time; otherwise it returns 0.
     */
    public static long getSubscriptionEndTime(Context context) {
        BillingClient billing = getBillingClient(context);
        // unlimited subscription
        if (billing.isPurchased("premium")) {
            return INFINITE_TIME;
        }
        // premium activated?
        SharedPreferences prefs = getSharedPreferences(context, "preferences");
        if (prefs.getBoolean("adverts", true) == false) {
            return INFINITE_TIME; // infinite
        }
        // if have 3months ticket, take end time from payload
        if (billing.isPurchased("premium90")) {
            // The purchase payload string is read as the end time in epoch milliseconds.
            return Long.parseLong(billing.getPayload("premium90"));
        }
        // nothing
        return 0L;
    }

    /**
     * Gives one of three texts: not_subscribed when the end time is 0, subscribed with the
     * formatted date while that date is still ahead, and unsubscribed with the date once it has
     * passed. For example, a premium90 payload ending yesterday yields the unsubscribed text with
     * yesterday's date.
     */
    public static String getSubscriptionStatus(Context context) {
        long time = getSubscriptionEndTime(context);
        String status;
        if (time == 0) {
            status = context.getResources().getString(R.string.not_subscribed);
        } else {
            String date = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NUMERIC_DATE);
            if (API.getCurrentTimeMillis() < time) {
                status = context.getResources().getString(R.string.subscribed, date);
            } else {
                status = context.getResources().getString(R.string.unsubscribed, date);
            }
        }
        return status;
    }

    /**
     * Premium users get a null list, which only removes any advert already shown.
     */
    public void setupAdvert(int id, ArrayList<Advert> adverts) {
        if (isPremium()) {
            adverts = null;
        }
        // These are stored before any loading starts, so callbacks from an earlier call can
        // compare their own list with m_adverts and see that they are stale.
        m_resourceId = id;
        m_adverts = adverts;

        if (adverts == null || adverts.size() == 0) {
            clearAdvert();
        } else {
            setupAdvert(id, adverts, 0);
        }
    }

    /**
     * Tries the advert at index ofs. On failure it recurses with ofs + 1; with three entries it
     * tries #1, #2 and #3, and after the last failure it clears the slot and calls onAdvertFailed.
     * On success the previous view is detached and the new one is shown.
     */
    private void setupAdvert(final int id, final ArrayList<Advert> adverts, final int ofs) {
        AdvertListener listener = new AdvertListener() {
            public void onSuccess(AdvertView adview) {
                // A later setupAdvert with a different or null list replaces m_adverts, so this
                // result is dropped and its view detached.
                if (m_adverts != adverts) { // aborted while loading
                    if (adview != null) {
                        adview.detach();
                    }
                    onAdvertAborted(adview);
                } else {
                    // The old view is detached first, so at most one advert view remains attached
                    // and visible.
                    clearAdvert();
                    adview.setVisibility(View.VISIBLE);
                    m_adview = adview;
                    onAdvertLoaded(adview);
                }
            }

            public void onFailure(AdvertView adview) {
                if (adview != null) {
                    adview.detach();
                }
                if (m_adverts != adverts) { // aborted while loading
                    onAdvertAborted(adview);
                } else {
                    if (ofs + 1 < adverts.size()) {
                        setupAdvert(id, adverts, ofs + 1);
                    } else {
                        clearAdvert();
                        onAdvertFailed(adview);
                    }
                }
            }
        };

        Log.d("Advert try #" + (ofs + 1) + " of " + adverts.size());
        Advert     advert     = adverts.get(ofs);
        boolean    fullscreen = advert.type.equals(Advert.FULLSCREEN);
        AdvertView adview = null;
        try {
            adview = AdvertView.createAdvertView(this, advert.id, fullscreen);
        } catch (Exception exc) { Log.e(exc); listener.onFailure(null); return; }
        Log.d("-> " + adview.getName());
        // Kept hidden until onSuccess makes it visible, so an advert that fails never appears.
        adview.setVisibility(View.GONE);
        adview.setListener(listener);
        // The container is looked up in this activity's own layout by the resource id passed to
        // setupAdvert.
        ViewGroup container = (ViewGroup)findViewById(id);
        adview.attach(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        try {
            adview.refresh(advert.info1, advert.info2);
        } catch (Exception exc) { Log.e(exc); listener.onFailure(adview); return; }
    }

    private void clearAdvert() {
        if (m_adview != null) {
            m_adview.detach();
            m_adview = null;
        }
    }

    /**
     * Both size getters report 0 while no advert is shown.
     */
    public int getAdvertWidth() {
        return (m_adview != null ? m_adview.getWidth() : 0);
    }

    public int getAdvertHeight() {
        return (m_adview != null ? m_adview.getHeight(): 0);
    }

    /**
     * Default hooks only log; subclasses override them to react, for example by adjusting layout
     * around the advert.
     */
    protected void onAdvertLoaded(AdvertView adview) {
        // called when the abstract advert is loaded
        Log.d("Advert OK");
    }

    protected void onAdvertAborted(AdvertView adview) {
        // called when the abstract advert is load aborted
        Log.d("Advert aborted!");
    }

    protected void onAdvertFailed(AdvertView adview) {
        // called when the abstract advert is failed
        Log.d("Advert KO");
    }

    @Override
    protected void onRestart() {
        // reload the advert when coming back, unless it is a full screen one
        if (m_adverts != null && m_adverts.size() > 0) {
            // Only the first entry's type decides; a list that starts with a banner is reloaded
            // even if a later entry is full screen.
            Advert  advert = m_adverts.get(0);
            boolean fullscreen = advert.type.equals(Advert.FULLSCREEN);
            if (fullscreen == false) {
                // setupAdvert checks isPremium again, so a purchase made while away removes the
                // advert on return.
                setupAdvert(m_resourceId, m_adverts);
            }
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Detaches the current advert view so it does not stay attached to the container after the
        // activity is destroyed.
        clearAdvert();
        super.onDestroy();
    }

    /**
     * Package-private, so other classes in the package can trigger the advert reload path that
     * onRestart runs.
     */
    void callOnRestart() {
        onRestart();
    }

    /**
     * When view is not null, the container is searched inside that view and a blank spacer line is
     * added at the bottom; otherwise it is searched in the activity layout.
     */
    public void setupAffiliation(View view, int id, ArrayList<Link> links) {
        if (isPremium()) {
            links = null;
        }
        ViewGroup container = null;
        if (view != null) {
            container = (ViewGroup)view.findViewById(id);
        } else {
            container = (ViewGroup)findViewById(id);
        }
        // The container is emptied even when nothing is added, so premium users and empty lists
        // get a blank area.
        container.removeAllViews();

        if (links != null && links.size() != 0) {
            SimpleViewFactory   headerFactory   = new SimpleViewFactory(this, R.layout.announce_header);
            View                child           = headerFactory.makeView();
            container.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            SimpleViewFactory   announceFactory = new SimpleViewFactory(this, R.layout.announce);
            for (Link link : links) {
                child = announceFactory.makeView();
                populateView(child, link);
                container.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (view != null) { // extra bottom spacing
                TextView spacer = new TextView(this);
                spacer.setText("\n");
                container.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * The title row gets a clickable link and the desc row gets plain text.
     */
    private void populateView(View view, Link link) {
        TextView textview = (TextView)view.findViewById(R.id.title);
        setLink(textview, link);
        textview = (TextView)view.findViewById(R.id.desc);
        textview.setText(link.desc);
    }

    private void setLink(TextView view, Link link) {
        // The span covers the whole title, from 0 to its length, so a tap anywhere on it opens the
        // link. LinkMovementMethod is needed for the TextView to deliver clicks to the span.
        Spannable span = (Spannable)Html.fromHtml(link.title);
        span.setSpan(new LinkSpan(link), 0, span.length(), 0);
        view.setText(span);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setupSplash() {
        // position elements due to resolution
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example at 800 px height and density 2: factor is about 1.667, iconTop = 300 - 220 = 80
        // and baselineTop = 80 + 460 = 540. 800 / 2 = 400 dp is below 480, so the baseline is hidden.
        float factor = dm.heightPixels / 480.0f;
        // hide baseline on small devices
        if (findViewById(R.id.about).getVisibility() == View.VISIBLE) {
            // The baseline is shown only when the screen is at least 480 dp tall, and this is
            // checked only while the about view is visible.
            boolean show  = (dm.heightPixels / dm.density >= 480.0f);
            findViewById(R.id.baseline).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        // compute actual positions
        float iconTop = 180 * factor - 110 * dm.density;
        // The baseline sits 230 dp below the icon's top.
        float baselineTop = iconTop + 230 * dm.density;
        // set elements positions
        setMargin(findViewById(R.id.icon),     Gravity.TOP, (int)iconTop);
        setMargin(findViewById(R.id.baseline), Gravity.TOP, (int)baselineTop);
    }

    /**
     * Writes into the view's existing MarginLayoutParams, so the parent must supply margin-capable
     * params or the cast throws. Any gravity other than the four edges leaves them unchanged.
     */
    private static void setMargin(View view, int gravity, int margin) {
        ViewGroup.MarginLayoutParams params =(ViewGroup.MarginLayoutParams)view.getLayoutParams();
        switch (gravity) {
        case Gravity.LEFT:   params.leftMargin   = margin; break;
        case Gravity.RIGHT:  params.rightMargin  = margin; break;
        case Gravity.TOP:    params.topMargin    = margin; break;
        case Gravity.BOTTOM: params.bottomMargin = margin; break;
        }
    }

    public void setupExtend(Tag tag, ArrayList<Link> links, AdapterView.OnItemClickListener listener) {
        ListView list = (ListView)findViewById(R.id.extend_list);
        // Headers and footers are added only once, guarded by the header count, so repeated calls
        // only swap the adapter, the listener and the title. Rows run header, divider, links,
        // divider, footer.
        if (list.getHeaderViewsCount() == 0) {
            SimpleViewFactory factory = new SimpleViewFactory(this, R.layout.extend_header);
            list.addHeaderView(factory.makeView(), null, false);           // header
            factory = new SimpleViewFactory(this, R.layout.divider); // divider
            list.addHeaderView(factory.makeView(), null, false);
            factory = new SimpleViewFactory(this, R.layout.divider); // divider
            list.addFooterView(factory.makeView(), null, false);
            factory = new SimpleViewFactory(this, R.layout.extend_footer); // footer
            list.addFooterView(factory.makeView(), null, false);
        }
        // ListView positions count header rows, so the listener receives the first link at
        // position 2.
        list.setAdapter(new LinksAdapter(this, links));
        list.setOnItemClickListener(listener);
        TextView text = (TextView)findViewById(R.id.extend_header);
        // The title view sits inside the extend_header layout and is found through the activity
        // once that header is attached.
        text.setText(getResources().getString(R.string.extend_title, tag.name));
    }

    /**
     * Single click hook for subclasses. v is null when the click came from a menu item.
     */
    protected void onClick(View v, int id) { }

    /**
     * Always returns true, so every menu item counts as handled here.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        onClick(null, item.getItemId());
        return true;
    }

    public final void onClick(View v) {
        onClick(v, v.getId());
    }

    /**
     * Setting the field to null makes the next getFavorites reload from Database, after the stored
     * copy is overwritten with null.
     */
    public static void clearFavorites(Context context) {
        m_favorites = null;
        Database.saveFavorites(context, null);
    }

    /**
     * Returns the shared live list itself, not a copy. It is empty rather than null when Database
     * has nothing stored.
     */
    public ArrayList<Tag> getFavorites() {
        if (m_favorites == null) {
            m_favorites = Database.loadFavorites(this);
            if (m_favorites == null) {
                m_favorites = new ArrayList<Tag>();
            }
        }
        return m_favorites;
    }

    public boolean isFavorite(Tag tag) {
        return getFavorites().contains(tag);
    }

    /**
     * Duplicates are found through indexOf, which uses equals. The list is re-sorted by name,
     * observers are notified, and then the list is saved.
     */
    public boolean addFavorite(Tag tag) {
        int index = getFavorites().indexOf(tag); // lookup
        if (index != -1) {
            return false;
        }
        m_favorites.add(tag);
        Collections.sort(m_favorites, Tag.ORDER_BY_NAME);
        notifyTagAdded(tag);
        Database.saveFavorites(this, m_favorites);
        return true;
    }

    /**
     * Replaces the stored tag in place without re-sorting. Reading indexes only move forward: a
     * stored topIdx of 12 and an incoming 5 keep 12.
     */
    public boolean updateFavorite(Tag tag) {
        int index = getFavorites().indexOf(tag); // lookup
        if (index == -1) {
            return false;
        }
        // keep original reading indexes
        Tag oldTag = m_favorites.get(index);
        tag.topIdx  = Math.max(tag.topIdx,  oldTag.topIdx);
        tag.lastIdx = Math.max(tag.lastIdx, oldTag.lastIdx);
        m_favorites.set(index, tag);
        notifyTagUpdated(tag);
        Database.saveFavorites(this, m_favorites);
        return true;
    }

    public boolean removeFavorite(Tag tag) {
        int index = getFavorites().indexOf(tag); // lookup
        if (index == -1) { // not found
            return false;
        }
        // remove returns the stored instance, so observers get that object rather than the
        // argument.
        tag = m_favorites.remove(index);
        notifyTagRemoved(tag);
        Database.saveFavorites(this, m_favorites);
        return true;
    }

    public static void clearSavedNews(Context context) {
        m_savedNews = null;
        Database.saveNews(context, null);
    }

    public ArrayList<News> getSavedNews() {
        if (m_savedNews == null) {
            m_savedNews = Database.loadNews(this);
            if (m_savedNews == null) {
                m_savedNews = new ArrayList<News>();
            }
        }
        return m_savedNews;
    }

    /**
     * The TreeSet keeps one entry for tags that compare equal under ORDER_BY_WEIGHT. A tag shared
     * by two saved news items therefore appears once, and the result comes back in weight order.
     */
    public ArrayList<Tag> getSavedNewsTags() {
        TreeSet<Tag>   tags = new TreeSet<Tag>(Tag.ORDER_BY_WEIGHT);
        ArrayList<News> news = getSavedNews();
        for (News n : news) {
            for (Tag tag : n.tags) {
                tags.add(tag);
            }
        }
        return new ArrayList<Tag>(tags);
    }

    public boolean isSavedNews(News n) {
        return getSavedNews().contains(n);
    }

    public boolean saveNews(News n) {
        int index = getSavedNews().indexOf(n); // lookup
        if (index != -1) {
            return false;
        }
        // Kept sorted by id. Observers also receive a tag rebuilt from the current saved list.
        m_savedNews.add(n);
        Collections.sort(m_savedNews, News.ORDER_BY_ID);
        notifyNewsSaved(n);
        Tag tag = Tag.makeTag(this, Tag.SAVED_NEWS, null, m_savedNews);
        notifyTagUpdated(tag);
        Database.saveNews(this, m_savedNews);
        return true;
    }

    /**
     * Mirrors saveNews: the item is removed, observers get the deleted news and a rebuilt
     * saved-news tag, and the list is persisted.
     */
    public boolean deleteNews(News n) {
        int index = getSavedNews().indexOf(n); // lookup
        if (index == -1) {
            return false;
        }
        m_savedNews.remove(index);
        notifyNewsDeleted(n);
        Tag tag = Tag.makeTag(this, Tag.SAVED_NEWS, null, m_savedNews);
        notifyTagUpdated(tag);
        Database.saveNews(this, m_savedNews);
        return true;
    }

    public static void clearNewsFlags(Context context) {
        m_flags = null;
        Database.saveNewsFlags(context, null, 0);
    }

    /**
     * Maps a news id to a bit field holding the read bit and the rating bits; an absent id reads
     * as 0.
     */
    private SparseIntArray getNewsFlags() {
        if (m_flags == null) {
            m_flags = Database.loadNewsFlags(this);
            if (m_flags == null) {
                m_flags = new SparseIntArray();
            }
        }
        return m_flags;
    }

    /**
     * getNewsFlags is called only for its side effect of loading m_flags.
     */
    private int getNewsFlag(int id) {
        getNewsFlags();
        return m_flags.get(id, 0);
    }

    /**
     * Every single change rewrites the whole map to Database.
     */
    private void setNewsFlag(int id, int flag) {
        getNewsFlags();
        m_flags.put(id, flag);
        Database.saveNewsFlags(this, m_flags, MAX_SAVE_SIZE);
    }

    /**
     * OR-ing in the read bit keeps any rating bits already stored.
     */
    public void readNews(News news) {
        int flag = getNewsFlag(news.id);
        flag |= Database.NEWS_READ_FLAG; // read it...
        setNewsFlag(news.id, flag);
    }

    public boolean isReadNews(News news) {
        int flag = getNewsFlag(news.id);
        return (flag & Database.NEWS_READ_FLAG) != 0;
    }

    /**
     * rate is 1-based, since rates[rate - 1] is updated, so it must be at least 1. The news
     * counters are changed directly on the object passed in.
     */
    public void rateNews(News news, int rate) {
        news.ratings++;
        news.rates[rate - 1]++;
        int flag = getNewsFlag(news.id);
        // Clearing the mask first makes a new rating replace the old one. Otherwise an old 2
        // (binary 10) OR a new 1 (01) would read back as 3.
        flag &= ~Database.NEWS_RATE_MASK; //clear old rating (if one)
        flag |= rate << Database.NEWS_RATE_SHIFT; //set new rating
        setNewsFlag(news.id, flag);
        notifyNewsRated(news, rate);
    }

    /**
     * rate should be the rating stored earlier, because that is the bucket decremented. The flag
     * bits are cleared whatever value is passed.
     */
    public void unrateNews(News news, int rate) {
        news.ratings--;
        news.rates[rate - 1]--;
        int flag = getNewsFlag(news.id);
        flag &= ~Database.NEWS_RATE_MASK; //clear old rating (if one)
        setNewsFlag(news.id, flag);
        notifyNewsUnrated(news, rate);
    }

    /**
     * Returns 0 for news that has never been rated.
     */
    public int getNewsRate(News news) {
        int flag = getNewsFlag(news.id);
        return (flag & Database.NEWS_RATE_MASK) >> Database.NEWS_RATE_SHIFT;
    }

    /**
     * Setting the field to null makes the next getFilter reload from Database, after the stored
     * copy is overwritten with null.
     */
    public static void clearFilter(Context context) {
        m_filter = null;
        Database.saveFilter(context, null);
    }

    public ArrayList<Provider> getFilter() {
        if (m_filter == null) {
            m_filter = Database.loadFilter(this);
            if (m_filter == null) {
                m_filter = new ArrayList<Provider>();
            }
        }
        return m_filter;
    }

    /**
     * Providers missing from the list are treated as not filtered. The flag is read from the
     * stored instance, not from the argument.
     */
    public boolean isFiltered(Provider provider) {
        int index = getFilter().indexOf(provider); // lookup
        return (index == -1 ? false : m_filter.get(index).filter);
    }

    /**
     * Removing any old entry and appending the passed instance leaves exactly one entry per
     * provider, with the most recently changed last. The argument's filter field is changed in
     * place.
     */
    public void selectProvider(Provider provider) {
        int index = getFilter().indexOf(provider); // lookup
        if (index != -1) {
            m_filter.remove(index);
        }
        provider.filter = false;
        m_filter.add(provider); // update
        Database.saveFilter(this, m_filter);
    }

    /**
     * Same remove-and-append as selectProvider, but marks the provider as filtered.
     */
    public void unselectProvider(Provider provider) {
        int index = getFilter().indexOf(provider); // lookup
        if (index != -1) {
            m_filter.remove(index);
        }
        provider.filter = true;
        m_filter.add(provider); // update
        Database.saveFilter(this, m_filter);
    }

    /**
     * Observer support.
     */

    public interface TagsObserver {

        void onTagAdded(Tag tag);
        void onTagUpdated(Tag tag);
        void onTagRemoved(Tag tag);
    }

    /**
     * The rate argument is the same 1-based value passed to rateNews or unrateNews.
     */
    public interface NewsObserver {

        void onNewsSaved(News n);
        void onNewsDeleted(News n);
        void onNewsRated(News n, int rate);
        void onNewsUnrated(News n, int rate);
    }

    /**
     * Static, so an observer registered through any instance hears events from all instances until
     * it is unregistered. A HashSet holds each observer once, and the order of calls is
     * unspecified.
     */
    private static HashSet<TagsObserver> m_observers = new HashSet<TagsObserver>();

    public void registerTagsObserver(TagsObserver observer) {
        m_observers.add(observer);
    }

    public void unregisterTagsObserver(TagsObserver observer) {
        m_observers.remove(observer);
    }

    /**
     * Observers must not register or unregister from inside a callback, because the HashSet
     * iterator is fail-fast and would throw.
     */
    public void notifyTagAdded(Tag tag) {
        for (TagsObserver observer : m_observers) {
            observer.onTagAdded(tag);
        }
    }

    public void notifyTagUpdated(Tag tag) {
        for (TagsObserver observer : m_observers) {
            observer.onTagUpdated(tag);
        }
    }

    public void notifyTagRemoved(Tag tag) {
        for (TagsObserver observer : m_observers) {
            observer.onTagRemoved(tag);
        }
    }

    /**
     * Holds NewsObserver instances, with the same static sharing and fail-fast iteration as the
     * tag observer set.
     */
    private static HashSet<NewsObserver> m_observers2= new HashSet<NewsObserver>();

    public void registerNewsObserver(NewsObserver observer) {
        m_observers2.add(observer);
    }

    public void unregisterNewsObserver(NewsObserver observer) {
        m_observers2.remove(observer);
    }

    public void notifyNewsSaved(News n) {
        for (NewsObserver observer : m_observers2) {
            observer.onNewsSaved(n);
        }
    }

    public void notifyNewsDeleted(News n) {
        for (NewsObserver observer : m_observers2) {
            observer.onNewsDeleted(n);
        }
    }

    public void notifyNewsRated(News n, int rate) {
        for (NewsObserver observer : m_observers2) {
            observer.onNewsRated(n, rate);
        }
    }

    public void notifyNewsUnrated(News n, int rate) {
        for (NewsObserver observer : m_observers2) {
            observer.onNewsUnrated(n, rate);
        }
    }

    /**
     * Tutorial support.
     */

    @Override
    protected void onPause() {
        // Dismisses the tutorial so its dialog does not stay up once the activity is no longer in
        // front.
        if (m_tutorial != null) {
            m_tutorial.dismiss();
        }
        super.onPause();
    }

    // negative if from right/bottom side, value <= 1 if coeff, else absolute
    private static float fix(float v, float sz, float factor) {
        // Example at width 720 px and density 2: x = -15 gives -30 + 720 = 690, x = 0.25 gives
        // 180, and x = 40 gives 80.
        return (v < 0 ? v * factor + sz : v <= 1 ? v * sz : v * factor);
    }

    /**
     * Converts the point in place and returns the same object; null passes through unchanged.
     */
    private static PointF fix(PointF p, DisplayMetrics dm) {
        if (p != null) {
            p.x = fix(p.x, dm.widthPixels, dm.density);
            p.y = fix(p.y, dm.heightPixels, dm.density);
        }
        return p;
    }

    /**
     * Only resource text containing '%' is passed through String.format, which returns a plain
     * String. Text without '%' keeps its styled CharSequence.
     */
    private CharSequence getText(int messageId, Object... args) {
        CharSequence message = getResources().getText(messageId);
        String  string  = message.toString();
        if (string.indexOf('%') != -1) {
            message = String.format(string, args);
        }
        return message;
    }

    /**
     * Centered message with no hole and no arrow.
     */
    public final void showTutorial(int messageId, Intent intent, Runnable next) {
        showTutorial(messageId, Gravity.CENTER_VERTICAL, null, null, 0, Gravity.NO_GRAVITY, intent, next);
    }

    public final void showTutorial(int messageId, int gravity, PointF target, PointF hole, float radius, int position, Intent intent, Runnable next) {
        // Works on a copy, so subtracting the status bar does not change the resources' shared
        // metrics.
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(getResources().getDisplayMetrics());
        // Bottom-relative coordinates are then measured from the usable area above the status bar.
        dm.heightPixels -= getResources().getDimensionPixelSize(R.dimen.status_bar_height); // status bar

        // compute arrow from ray
        PointF start = null;
        PointF end   = null;
        if (target != null) {
            // start and end are copied before conversion because fix changes points in place. hole
            // must be non-null whenever target is given.
            start = new PointF(target.x, target.y);
            end   = new PointF(hole.x,   hole.y);

            fix(target, dm);
            fix(start,  dm);
            fix(end,    dm);

            // distance from the hole center to the arrow end
            float pad = (PADDING + radius) * dm.density;

            // end is pushed out of the hole on the chosen side. LEFT and RIGHT make the arrow
            // horizontal at the hole's height, while TOP and BOTTOM start it midway between target
            // and hole. Any other position leaves end at the hole's center.
            switch (position) {
            case Gravity.LEFT:
                end.x -= pad;
                start.y = end.y;
                break;
            case Gravity.RIGHT:
                end.x += pad;
                start.y = end.y;
                break;
            case Gravity.TOP:
                end.y -= pad;
                start.x = (start.x + end.x) / 2;
                break;
            case Gravity.BOTTOM:
                end.y += pad;
                start.x = (start.x + end.x) / 2;
                break;
            }
        }

        // make overlay view
        TooltipView view = new TooltipView(this);

        // Constructing the dialog also records it in m_tutorial.
        TutorialDialog dlg = new TutorialDialog(this, view, intent, next);

        // configure overlay
        view.setHole(fix(hole, dm), radius * dm.density);
        view.setArrow(target, start, end, ARROW_WIDTH * dm.density, ARROW_LENGTH * dm.density);
        // The app name fills any format slot in the message.
        view.setText(getText(messageId, getAppName()));
        view.setPadding((int)(PADDING * dm.density));
        view.setGravity(gravity | Gravity.CENTER_HORIZONTAL);

        // With an intent, OK and No buttons are centered at 25% and 75% of the width, 15 dp above
        // the bottom; at density 2 that is 30 px up. Without one, a tap anywhere acts as "next".
        if (intent != null) {
            // ok button
            String  message = getResources().getString(android.R.string.ok);
            PointF  center  = new PointF(0.25f, -15);
            float   ray     = BUTTON_RAY * dm.density;
            view.setPositiveButton(message, fix(center, dm), ray, dlg);
            // no button
            message = getResources().getString(R.string.no);
            center  = new PointF(0.75f, -15);
            view.setNegativeButton(message, fix(center, dm), ray, dlg);
        } else {
            view.setOnClickListener(dlg);
        }

        // The hint appears only on a standalone tutorial with no follow-up and no buttons.
        if (next == null && intent == null) {
            view.setHint(getText(R.string.tutorial_hint));
        }

        // show runs the dialog's onCreate, which installs the prepared overlay.
        dlg.show();
    }

    /**
     * Lazily loads the ids of tutorials already shown, falling back to an empty set.
     */
    private HashSet<Integer> getTutorialFlags() {
        if (m_tutorials == null) {
            m_tutorials = Database.loadTutorialFlags(this);
            if (m_tutorials == null) {
                m_tutorials = new HashSet<Integer>();
            }
        }
        return m_tutorials;
    }

    /**
     * Persists the whole set after adding the id.
     */
    private void readTutorial(int id) {
        getTutorialFlags();
        m_tutorials.add(id);
        Database.saveTutorialFlags(this, m_tutorials);
    }

    private boolean isReadTutorial(int id) {
        getTutorialFlags();
        return m_tutorials.contains(id);
    }

    /**
     * When once is false, Stats records the request and the whole list plays as a chain. When once
     * is true, only the first unseen tutorial is shown, with no chain.
     */
    public final void showTutorials(final int[] ids, final boolean once) {
        if (! once) {
            Stats.onShowTutorial();
        }
        showTutorials(ids, 0, once);
    }

    /**
     * Example: ids {0, 5, 7} with once true and 5 already seen skips 0 and 5, then shows and marks
     * 7. With once false it shows 5, and its runnable resumes from index 2.
     */
    private void showTutorials(final int[] ids, final int ofs, final boolean once) {
        for (int i = ofs; i < ids.length; ++i) {
            if (ids[i] == 0) { // invalid
                continue;      // ignore
            }
            if (once && isReadTutorial(ids[i])) {
                // if already read, skip and try next one
                continue;
            }
            // show this tutorial
            final int next = i;
            showTutorialImpl(ids[i], once ? null : new Runnable() {
                public void run() {
                    showTutorials(ids, next + 1, once);
                }
            });
            // A tutorial is marked as seen when it is shown, not when it is dismissed.
            if (once) { // set as read
                readTutorial(ids[i]);
            }
            break;
        }
    }

    /**
     * Does nothing by default; subclasses map the id to a showTutorial call and pass next along so
     * the chain continues.
     */
    protected void showTutorialImpl(int tutorialId, Runnable next) {
    }

    /**
     * which 0 launches the stored intent, which 1 runs the next step, and both then dismiss the
     * dialog.
     */
    private class TutorialDialog extends Dialog implements TooltipView.OnClickListener, View.OnClickListener {

        private TooltipView m_content;
        private Intent      m_intent;
        private Runnable    m_next;

        public TutorialDialog(Context context, TooltipView content, Intent intent, Runnable next) {
            super(context);
            m_tutorial = this;
            m_content  = content;
            m_intent   = intent;
            m_next     = next;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // No dimming and a transparent background, so the TooltipView draws the only overlay.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            setContentView(m_content);
        }

        /**
         * Any other value of which only dismisses the dialog.
         */
        public void onClick(View v, int which) {
            switch (which) {
            case 0: // ok
                if (m_intent != null) {
                    startActivity(m_intent);
                }
                break;
            case 1: // no / next
                if (m_next != null) {
                    m_next.run();
                }
                break;
            }
            dismiss();
        }

        /**
         * A plain tap on the overlay counts as the "next" choice.
         */
        public void onClick(View v) {
            onClick(v, 1);
        }
    }

    /**
     * Custom views.
     */

    private class LinksAdapter extends ArrayAdapter<Link> {

        public LinksAdapter(Context context, ArrayList<Link> links) {
            super(context, R.layout.extend_item, links);
        }

        /**
         * Fake links show their raw title; the others are wrapped in the extend_link text.
         */
        @Override
         protected void populateView(int position, View view, Link link) {
            ImageView iconview = (ImageView)view.findViewById(R.id.icon);
            iconview.setImageResource(Link.getLinkIconId(link.id));
            TextView textview = (TextView)view.findViewById(R.id.label);
            String   label    = (link.isFake() ? link.title :
                getResources().getString(R.string.extend_link, link.title));
            textview.setText(label);
        }
    }

    private class LinkSpan extends ClickableSpan {

        private Link m_link;

        public LinkSpan(Link link) {
            m_link = link;
        }

        /**
         * Records the opened link in Stats, then hands its link string to platformRequest.
         */
        @Override
        public void onClick(View widget) {
            Stats.onOpenLink(m_link);
            platformRequest(m_link.link);
        }
    }
}
