/*
 * Holds one interstitial's display data and moves it through a static queue shared by all
 * instances. An add overload fills the entry with an ID and a type, appends it, and calls
 * displayNext when TorrozaActivity.lock() succeeds. displayNext then either launches
 * TorrozaActivity with the head entry's ID or, on low memory, drops the entry and reports it
 * closed at once. TorrozaActivity calls display with that ID, which removes the entry and shows
 * its view, external intent or video. sendResult reports the close to the app and clears the
 * entry's references, and displayNext reads those cleared references as finished.
 */
package com.torroza.android.interstitial;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import com.torroza.android.Ad;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialCloseListener;
import com.torroza.android.TorrozaLog;
import com.torroza.android.rules.AdMaxPosition;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues interstitials in one static list shared by all positions and shows them one at a time
 * through TorrozaActivity. An entry is found again by its m_ID.
 */
public class InterstitialLayout
{
    /**
     * Chooses the branch in display(): View shows the page as it is, Extern starts the ad's own
     * intent for a result, and Video adds the ad's surface to the page first.
     */
    private enum InterstitialType {
        View,
        Extern,
        Video
    }

    private InterstitialView m_View;
    private Intent m_Intent;
    private Ad m_Ad;
    private Runnable m_DisplayTask;
    private final String m_Position;
    private TorrozaInterstitialCloseListener m_CloseListener;
    private TorrozaInterstitial m_Interstitial;
    private Intent m_IntentData;
    private PendingIntent m_PendingResult;
    private Activity m_AppActivity;
    private InterstitialType m_Type;
    /**
     * Drawn from s_Sequence by each init and set to -2 once the entry leaves the queue, a value
     * the sequence does not give out because it counts up from 0.
     */
    private int m_ID;

    /**
     * Shared by all instances so IDs are unique across positions; it is atomic because the init
     * calls are guarded only by per-instance locks.
     */
    private static final AtomicInteger s_Sequence = new AtomicInteger(0);
    /**
     * Waiting entries in arrival order; the head is what displayNext picks when it is called
     * without a usable entry.
     */
    private static ArrayList<InterstitialLayout> s_List = new ArrayList<InterstitialLayout>();

    public InterstitialLayout(final String position) {
        m_Position = position;
    }

    /**
     * Queues the page as a View entry; the return value is that of add().
     */
    public synchronized boolean add (final Activity appActivity, final InterstitialView view)
    {
        init(appActivity, view);
        return add();
    }

    /**
     * Queues an Extern entry whose intent display() starts for a result; the ad's init runs only
     * at display time.
     */
    public synchronized boolean add (final Activity appActivity, final Intent intent, final Ad ad)
    {
        init(appActivity, intent, ad);
        return add();
    }

    /**
     * Queues a Video entry; the ad's surface is attached to the page only when display() runs.
     */
    public synchronized boolean add (final Activity appActivity, final InterstitialView view, final VideoAd ad)
    {
        init(appActivity, view, ad);
        return add();
    }

    /**
     * Returns true if another queued entry already has the same position. This entry is queued
     * either way, and is shown at once only if TorrozaActivity.lock() succeeds.
     */
    private boolean add()
    {
        boolean retVal = false;
        // The list is shared with the static methods, so it is changed under the class lock.
        synchronized (InterstitialLayout.class) {
            for (final InterstitialLayout adLayout : s_List)
            {
                // Example: with entries for positions A and B queued, adding another A returns
                // true and adding C returns false.
                if (m_Position.equals(adLayout.m_Position)) {
                    retVal = true;
                }
            }
            s_List.add(this);
        }
        // When the lock is held elsewhere, the entry waits in the queue for a later displayNext
        // call to reach it.
        if (TorrozaActivity.lock()) {
            displayNext(this);
        }
        return retVal;
    }

    /**
     * Shows argLayout, or the queue head when argLayout is null or already closed, and returns
     * whether any entry was handled. It is synchronized on the class, so it cannot interleave with
     * add's list update or with display().
     */
    public static synchronized boolean displayNext(final InterstitialLayout argLayout)
    {
        InterstitialLayout adLayout = argLayout;
        if (adLayout == null || adLayout.m_AppActivity == null) {
            adLayout = null;
            // Entries with no app activity have already been through sendResult, so they are
            // dropped from the head until a live one turns up; if the queue empties, the method
            // returns false.
            while (!s_List.isEmpty()) {
                adLayout = s_List.get(0);
                if (adLayout == null || adLayout.m_AppActivity == null) {
                    s_List.remove(0);
                    adLayout = null;
                }
                else {
                    break;
                }
            }
        }

        if (adLayout != null)
        {
            // On low memory the entry is finished without any screen: its task runs, it leaves the
            // queue, the close is reported, and the lock taken by the caller is released so a
            // later add can show.
            if (AdMaxPosition.isLowMemory(adLayout.m_AppActivity))
            {
                TorrozaLog.w(adLayout.m_Position, "Low memory: discard interstitial display");
                if (adLayout.m_DisplayTask != null) {
                    adLayout.m_DisplayTask.run();
                }
                adLayout.m_ID = -2;
                s_List.remove(adLayout);
                // Without a close listener, the result goes back to the app activity as a one-shot
                // pending result carrying the com.torroza.TorrozaActivity extra.
                if (adLayout.m_CloseListener == null) {
                    adLayout.m_IntentData = new Intent();
                    adLayout.m_PendingResult = adLayout.m_AppActivity.createPendingResult(0, adLayout.m_IntentData, PendingIntent.FLAG_ONE_SHOT);
                    adLayout.m_IntentData.putExtra(TorrozaInterstitial.TORROZA_ACTIVITY, true);
                }
                adLayout.sendResult();
                TorrozaActivity.unlock();
            }
            else
            {
                // The entry stays queued until TorrozaActivity calls display() with this ID.
                final Intent intent = new Intent(adLayout.m_AppActivity, TorrozaActivity.class);
                intent.putExtra(TorrozaActivity.c_InterstitialAdID, adLayout.m_ID);
                adLayout.m_AppActivity.startActivity(intent);
            }
        }
        return adLayout != null;
    }

    /**
     * Called with the ID from TorrozaActivity's intent. Returns null if no queued entry has it.
     */
    public static synchronized InterstitialLayout display(final TorrozaActivity torrozaActivity, final int id)
    {
        InterstitialLayout adLayout = null;
        for (final InterstitialLayout layout : s_List) {
            if (id == layout.m_ID) {
                adLayout = layout;
                break;
            }
        }
        if (adLayout != null)
        {
            if (adLayout.m_DisplayTask != null) {
                adLayout.m_DisplayTask.run();
            }
            adLayout.m_ID = -2;
            s_List.remove(adLayout);
            // m_Type decides what TorrozaActivity shows; an Extern entry with no intent only has
            // its ad initialised.
            switch (adLayout.m_Type) {
                case View:
                    torrozaActivity.setContentView(adLayout.m_View);
                    break;
                case Extern:
                    adLayout.m_Ad.init(torrozaActivity);
                    if (adLayout.m_Intent != null) {
                        torrozaActivity.startActivityForResult(adLayout.m_Intent, TorrozaActivity.INTERSTITIAL_ACTIVITY);
                    }
                    break;
                case Video:
                    adLayout.m_Ad.init(torrozaActivity);
                    // The ad's surface is nested inside the page, and the page then becomes the
                    // activity's content.
                    final View surface = adLayout.m_Ad.getLayout(torrozaActivity).getView();
                    adLayout.m_View.addView(surface);
                    torrozaActivity.setContentView(adLayout.m_View);
                    break;
            }
            // As in the low-memory path, the close goes back to the app activity as a one-shot
            // pending result when no listener is set; it is built here so sendResult has it when
            // the ad closes.
            if (adLayout.m_CloseListener == null) {
                adLayout.m_IntentData = new Intent();
                adLayout.m_PendingResult = adLayout.m_AppActivity.createPendingResult(0, adLayout.m_IntentData, PendingIntent.FLAG_ONE_SHOT);
                adLayout.m_IntentData.putExtra(TorrozaInterstitial.TORROZA_ACTIVITY, true);
            }
            // Holds the TorrozaActivity lock while the ad is on screen; the return value is
            // ignored here.
            TorrozaActivity.lock();
        }
        return adLayout;
    }

    /**
     * Reports the close once: a pending result takes precedence, and the listener is called only
     * when there is none. Afterwards the references are cleared, and the null m_AppActivity makes
     * displayNext treat the entry as finished.
     */
    public synchronized void sendResult()
    {
        TorrozaLog.d("InterstitialLayout sendResult");
        if (m_PendingResult != null) {
            try {
                m_PendingResult.send(m_AppActivity, 0, m_IntentData);
                // Cleared only after a successful send, so a repeat call does not send twice;
                // after a cancellation it stays set.
                m_PendingResult = null;
            } catch (PendingIntent.CanceledException e) {
                // Ignore Exception
            }
        }
        else if (m_CloseListener != null) {
            try {
                m_CloseListener.onInterstitialClose(m_Interstitial);
            } catch (Exception e) {
                // Ignore Exception
            }
        }
        m_AppActivity = null;
        m_IntentData = null;
        m_Ad = null;
        m_DisplayTask = null;
        m_View = null;
    }

    /**
     * True for the TorrozaActivity interstitial request code; for any other code the ad decides
     * from the result data.
     */
    public boolean checkResult(final int requestCode, final Intent data)
    {
        return requestCode == TorrozaActivity.INTERSTITIAL_ACTIVITY || m_Ad.activityFinished(data);
    }

    /**
     * Only Video entries hold a VideoAd in m_Ad, so the cast is limited to that type.
     */
    public void dismiss() {
        if (m_Type == InterstitialType.Video) {
            ((VideoAd) m_Ad).dismiss();
        }
    }

    private void init(final Activity appActivity, final InterstitialView page)
    {
        // Each init takes a new ID, so the same object queued twice gets a different ID each time.
        m_ID = s_Sequence.getAndIncrement();

        m_View = page;
        m_Type = InterstitialType.View;

        m_AppActivity = appActivity;
    }

    private void init(final Activity appActivity, final Intent adIntent, final Ad ad)
    {
        m_ID = s_Sequence.getAndIncrement();

        m_Intent = adIntent;
        m_Ad = ad;
        m_Type = InterstitialType.Extern;

        m_AppActivity = appActivity;
    }

    private void init(final Activity appActivity, final InterstitialView page, final VideoAd ad)
    {
        m_ID = s_Sequence.getAndIncrement();

        m_View = page;
        m_Ad = ad;
        m_Type = InterstitialType.Video;

        m_AppActivity = appActivity;
    }

    /**
     * The task and listener are read by display() and by displayNext's low-memory branch, which
     * can run inside add(); to apply there, they have to be set before add.
     */
    public void setDisplayTask(final Runnable task, final TorrozaInterstitialCloseListener listener, final TorrozaInterstitial interstitial)
    {
        m_DisplayTask = task;
        m_CloseListener = listener;
        m_Interstitial = interstitial;
    }

}
