package com.torroza.android;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.interstitial.InterstitialView;

import java.util.ArrayList;

/**
 * Interstitial class controls display of Interstitial Ads only.
 * Optionally, Interstitial Ad display can be controlled using listeners
 * to catch moments when interstitial Ad is arrived and ready for display.
 */
public class TorrozaInterstitial {

    public static final String TORROZA_ACTIVITY = "com.torroza.TorrozaActivity";


    /**
     * Static, so this setting is shared by every TorrozaInterstitial in the process.
     */
    private static boolean s_AutoDisplay = true;
    /**
     * This list comes from the fetcher, so instances with the same position share it. Every access
     * locks the list itself.
     */
    private final ArrayList m_InterstitialQ;
    private final TorrozaAdFetcher m_Fetcher;

    private Activity  m_Activity; // Activity which initiated Interstitial Ad Request.

    private String m_Position;

    // Listener for Interstitial Ad events. may be null if no reporting is needed
    private TorrozaInterstitialListener m_Listener;

    // Current ad request, or null if none is outstanding
    private InterstitialContext m_TorrozaContext = null;
    private DisplayTask m_DisplayTask;


    /**
     * Runs once the layout triggers display of m_DisplayedContext's ad. It releases the request
     * and wakes the fetcher.
     */
    private class DisplayTask implements Runnable {

        InterstitialContext m_DisplayedContext;

        DisplayTask(InterstitialContext context) {
            m_DisplayedContext = context;
        }

        @Override
        public void run() {
            TorrozaLog.i(m_Position, "Displaying Interstitial AD");
            // m_TorrozaContext, if still the displayed request, and m_DisplayTask are cleared
            // before the listener runs. A getNewAd() called from onInterstitialDisplay therefore
            // starts a fresh request instead of being ignored; one made before is kept.
            if (m_TorrozaContext == m_DisplayedContext)
                m_TorrozaContext = null; // Kill request if any
            // This must run before m_CurrentAd is cleared below.
            m_DisplayedContext.m_CurrentAd.reportRequest();

            m_DisplayTask = null;
            m_DisplayedContext.m_CurrentAd = null;
            // nullify references so that they can be garbage collected
            if (m_Fetcher != null) {
                m_Fetcher.remove(m_DisplayedContext);

                // Object.notify() requires holding the fetcher's monitor; without it,
                // IllegalMonitorStateException is thrown.
                synchronized(m_Fetcher) {
                    m_Fetcher.notify();
                }
            }
            m_DisplayedContext.m_Layout = null;
            m_DisplayedContext.m_Handler = null;

            if (m_Listener != null) {
                try {
                    m_Listener.onInterstitialDisplay(TorrozaInterstitial.this);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Context for each Request separately.
     */
    private class InterstitialContext extends TorrozaContext {

        private Handler m_Handler;

        private Ad m_CurrentAd;
        private InterstitialLayout m_Layout;
        private boolean m_ReadyToFetch;

        InterstitialContext() {
            m_ReadyToFetch = true;
            // new Handler() binds to the calling thread's Looper, so getNewAd() must be called on
            // a Looper thread. Posted listener calls run on that thread.
            m_Handler = new Handler();
            m_Layout = new InterstitialLayout(m_Position);
        }

        @Override
        public boolean readyForAdFetch() {
            return m_ReadyToFetch;
        }

        @Override
        public Activity getActivity() {
            return m_Activity;
        }

        @Override
        public Handler getHandler() {
            return m_Handler;
        }


        @Override
        public View getView() {
            return null;
        }

        /**
         * Callback when a problem occurs and we can't display an
         * Ad on the device. Do any cleanup work and/or defer the
         * playback of the next bufferred Ad to cover the spot.
         */
        @Override
        public void failed() {

            // Stops further fetching for this context. Clearing m_Handler at the end makes later
            // failed() calls do nothing and makes showAd() refuse ads.
            m_ReadyToFetch = false;
            if (m_Handler != null) {

                if (m_Fetcher != null) {
                    // Remove this context from queue
                    m_Fetcher.remove(m_TorrozaContext);
                    // Remove all memory references
                    m_TorrozaContext = null;
                    synchronized(m_Fetcher) {
                        m_Fetcher.notify();
                    }
                }

                if (m_Listener != null) {
                    m_Handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked because the listener may be replaced with null
                                    // before the posted task runs.
                                    if (m_Listener != null) {
                                        try {
                                            m_Listener.onInterstitialFailedToReceive(TorrozaInterstitial.this);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                    );
                }
                m_Handler = null;
            }
        }



        /**
         * Ask ad display code to show the ad.  Every time ad display code has
         * a new Ad to show, it does it by calling context.showAd(newAd).
         * The Ad is either shown right away (auto-display) or queued
         * until display() is called.
         */
        @Override
        public boolean showAd(final Ad newAd) {

            // After failed(), m_Handler is null and the ad is refused. An accepted ad also stops
            // further fetching for this context.
            if (m_Handler != null) {
                m_ReadyToFetch = false;
                m_CurrentAd = newAd;
                m_Handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (m_Listener != null) {
                                    try {
                                        m_Listener.onInterstitialReceived(TorrozaInterstitial.this);
                                    } catch (Exception ex) {
                                    }
                                }
                                if (s_AutoDisplay) {
                                    show(null);
                                } else {
                                    // Just add and popup later
                                    synchronized(m_InterstitialQ) {
                                        m_InterstitialQ.add(m_TorrozaContext);
                                    }
                                }
                            }
                        }
                );
                return true;
            }

            return false;
        }

        /**
         * Interstitial fetches one Ad only, so there is nothing to nudge.
         */
        @Override
        public void nudgeAdFetcher() {
        }

        @Override
        public boolean mm4rmExpanded(Ad ad) {
            return true;
        }

        @Override
        public void mm4rmRestored(Ad ad) {
        }

        @Override
        public void SDKAdVisible(boolean b) {
        }

        @Override
        public String getPosition() {
            return m_Position;
        }

        @Override
        public boolean visible() {
            return false;
        }

        @Override
        public InterstitialLayout interstitialLayout() {
            return m_Layout;
        }
    }

    /**
     * TorrozaAdManager.init must run before the fetcher lookup. The fetcher and queue stay tied to
     * this constructor position even after setPosition().
     */
    public TorrozaInterstitial(String position,
                              Activity activity,
                              TorrozaInterstitialListener listener)
    {
        // Make sure the ad manager is initialized
        TorrozaAdManager.init(activity);
        m_Position = position;
        // Tie to the ad position fetcher list
        m_Fetcher = TorrozaAdFetcher.getFetcher(m_Position);
        m_InterstitialQ = m_Fetcher.getInterstitialList();
        // Queue up the first ad request
        getNewAd(activity, listener);
    }

    /**
     * Sets control of showing Interstitial ad as soon as it is fetched
     * @param b <code>true</code> if Interstitial ad should be showed as soon as it is fetched
     */
    public static void setAutoDisplay(boolean b) {
        s_AutoDisplay = b;
    }

    /**
     * Gets control of auto-display of Interstitial ads
     * @return <code>true</code> if Interstitial ad should be showed as soon as it is fetched. Otherwise,<code>false</code>
     */
    public static boolean getAutoDisplay() {
        return s_AutoDisplay;
    }


    /**
     * Forces Interstitial ad fetch operation.
     * If AutoDisplay set on, Ad should be showed as soon as it is fetched.
     * Does nothing but log if a request or a fetched Ad is already pending.
     *
     * @param activity The Android activity which requests the ad.
     * @param listener The listener to ad events, or null to keep the current one.
     */
    public synchronized void getNewAd(Activity activity, TorrozaInterstitialListener listener) {
        // Only one request may be outstanding. If auto-display is on and its ad has arrived but is
        // not yet displaying, it is shown instead of starting a new request.
        if (m_TorrozaContext != null) {
            TorrozaLog.i(m_Position, "getNewAd() ignored -- Interstitial AD request in progress");
            if (s_AutoDisplay) {
                if (m_TorrozaContext.m_CurrentAd != null && m_DisplayTask == null) {
                    // Ad was just fetched, but not displayed
                    show(null);
                }
            }
            return; // Outstanding Interstitial Request
        }
        m_Activity = activity;
        // A null listener keeps the current one.
        if (listener != null) {
            m_Listener = listener;
        }
        boolean hasQueued;
        synchronized(m_InterstitialQ) {
            hasQueued = !m_InterstitialQ.isEmpty();
        }
        if (hasQueued) {
            // Bufferred ad in progress
            TorrozaLog.i(m_Position, "getNewAd() ignored -- Interstitial AD in progress");
            if (s_AutoDisplay) {
                // Ad was fetched, but not showed yet -- show it
                show(null);
            }
        } else {
            try {
                m_TorrozaContext = new InterstitialContext();
                // A false result means the fetcher already holds a request here, so nothing new is
                // started.
                if (!m_Fetcher.add(m_TorrozaContext)) {
                    m_TorrozaContext = null;
                    TorrozaLog.i(m_Position, "getNewAd() ignored -- Interstitial AD in progress");
                    return;
                }
            } catch (Throwable tw) {
                m_TorrozaContext = null;
                TorrozaLog.i(m_Position, "getNewAd() ignored -- Low memory");
                if (m_Listener != null) {
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_Listener != null) {
                                try {
                                    m_Listener.onInterstitialFailedToReceive(TorrozaInterstitial.this);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                }
                return;
            }
            // Wakes the fetcher thread so the new request is picked up. The monitor is required
            // for notify().
            synchronized(m_Fetcher) {
                m_Fetcher.notify();
            }
            TorrozaLog.i(m_Position, "getNewAd()");
        }
    }


    /**
     * Displays a fetched Interstitial ad. Has effect only when auto-display is off.
     *  @param listener The listener to ad close events, or null.
     */
    public void display(TorrozaInterstitialCloseListener listener) {
        // Has no effect while auto-display is on.
        if (!getAutoDisplay()) {
            show(listener);
        }
    }



    /**
     * Uses the current request, or else the head of the shared queue. It reports
     * onInterstitialDisplay(null) when no ad has arrived or a display is already running.
     */
    private synchronized void show(TorrozaInterstitialCloseListener listener) {
        if (m_TorrozaContext == null) {
            // Pick up first one from queue
            synchronized(m_InterstitialQ) {
                if (!m_InterstitialQ.isEmpty()) {
                    m_TorrozaContext = (InterstitialContext)m_InterstitialQ.get(0);
                }
            }
        }
        if (m_TorrozaContext == null || m_TorrozaContext.m_CurrentAd == null || m_DisplayTask != null) {
            if (m_Listener != null) {
                try {
                    m_Listener.onInterstitialDisplay(null);
                } catch (Exception ex) {
                }
            }
            return;
        }

        // Remove from queue
        synchronized(m_InterstitialQ) {
            m_InterstitialQ.remove(m_TorrozaContext);
        }
        // Prepare to Display
        m_DisplayTask = new DisplayTask(m_TorrozaContext);
        m_TorrozaContext.m_Layout.setDisplayTask(m_DisplayTask, listener, this);

        if (InterstitialView.show(m_TorrozaContext.m_CurrentAd, m_TorrozaContext)) {
            // Kill reference once the ad is shown
            m_TorrozaContext = null;
        }

    }

    /**
     * Change Ad position for the next request. Any outstanding ad request is not affected.
     * @param position Interstitial ad position
     */
    public void setPosition(String position) {
        // Affects logging and the layouts of later requests only. The fetcher chosen at
        // construction is kept.
        m_Position = position;
    }

    /**
     * Gets current Interstitial ad position
     * @return Current Interstitial ad position
     */
    public String getPosition() {
        return m_Position;
    }

    /**
     * Setup listener to events for Interstitial Ad reception and interactions.
     * @param listener events listener
     */
    public void setListener(TorrozaInterstitialListener listener) {
        m_Listener = listener;
    }

    public TorrozaInterstitialListener getListener() {
        return m_Listener;
    }

}
