/*
 * Plays a VAST video interstitial full screen. prepare parses the VAST input and creates a
 * MediaPlayer for its video URL, the constructor builds the views on the UI thread, and init
 * forces landscape and starts a monitor thread. The player is prepared once the surface exists,
 * and onPrepared and onVideoSizeChanged must both run before startPlayer stops the spinner, which
 * wakes the monitor to start playback and fire impression and quartile tracking URLs. On
 * completion a replay button appears and a timer closes the ad five seconds later unless the user
 * replays or taps info, which opens the click-through URL and sets m_Recreate so surface callbacks
 * leave things alone until replay builds a new player. The UI thread, timer tasks and worker
 * threads share fields through this object's monitor and hand off with wait and notify.
 */
package com.torroza.android.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.NonBlockingTimerTask;
import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.AdService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own player and surface listener, so every MediaPlayer and SurfaceHolder event lands
 * in the methods below and shares their fields and monitor.
 */
public class VideoAd
  extends Ad
  implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{
  /**
   * Scaled by TorrozaContext.s_Dip2Px before use; with a factor of 2.0 each panel button is 88
   * pixels tall.
   */
  private static final int c_ButtonHeight = 44;
  private static final int c_NotificationBarHeight = 50;
  private static final int c_ReplayButtonHeight = 100;
  private static final int c_SpinnerHeight = 88;
  /**
   * Longest time in milliseconds runVideoMonitor waits for the player before it closes the ad.
   */
  private static final int c_VideoLoadingTimeout = 10000;
  /**
   * Shared timer for HidePanelTask and DismissTask; both post their view work back to m_Handler
   * rather than touching views on the timer thread.
   */
  private static final Timer uiTimer = NonBlockingTimerTask.s_SDKTimer;
  /**
   * Holds the spinner frames and also serves as the lock runVideoMonitor waits on and stopSpinner
   * notifies.
   */
  private AnimationDrawable m_Animation;
  /**
   * Set by the first real completion, so complete fires once even after replays; dismiss fires
   * close only while this is false.
   */
  private boolean m_Completed = false;
  private DismissTask m_DismissTask;
  private final Handler m_Handler;
  private HidePanelTask m_HidePanelTask;
  private SurfaceHolder m_Holder;
  private ImageButton m_Info;
  private Drawable m_InfoEnabledDrawable;
  private final VideoLayout m_Layout;
  /**
   * True from an info click until the next runVideoMonitor run. While set, surfaceCreated and
   * surfaceDestroyed do nothing, the resume listener arms the dismiss timer, and the quartile loop
   * returns.
   */
  private volatile boolean m_Recreate = false;
  private RelativeLayout m_MainView;
  private MediaPlayer m_MediaPlayer;
  private TorrozaActivity m_TorrozaActivity;
  private LinearLayout m_OverLay;
  private LinearLayout m_Panel;
  /**
   * Written by onPrepared and read by the monitor thread, hence volatile; cleared whenever the
   * player is torn down or rebuilt.
   */
  private volatile boolean m_PlayerReady = false;
  private ImageButton m_Pause;
  private ImageButton m_Replay;
  private ImageButton m_Skip;
  private ImageView m_Spinner;
  private SurfaceView m_SurfaceView;
  private VASTDocument m_VASTDoc;
  private String m_VideoURL;
  /**
   * Video size from onVideoSizeChanged; zero until known, and startPlayer does nothing until both
   * are positive.
   */
  private int m_Width = 0;
  private int m_Height = 0;

  public VideoAd(TorrozaContext parent, AdService service)
  {
    super(parent, service);
    this.m_Handler = parent.getHandler();
    // The views are built on the UI thread
    this.m_Handler.post(new Runnable()
    {
        public void run()
        {
            Activity activity = VideoAd.this.m_TorrozaContext.getActivity();
            VideoAd.this.m_MainView = new RelativeLayout(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            VideoAd.this.m_MainView.setLayoutParams(layoutParams);
            VideoAd.this.m_SurfaceView = new SurfaceView(activity);
            VideoAd.this.m_SurfaceView.setLayoutParams(layoutParams);
            VideoAd.this.m_Holder = VideoAd.this.m_SurfaceView.getHolder();
            VideoAd.this.m_Holder.addCallback(VideoAd.this);
            VideoAd.this.m_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            VideoAd.this.m_MainView.addView(VideoAd.this.m_SurfaceView);
            VideoAd.this.m_OverLay = new LinearLayout(activity);
            VideoAd.this.m_OverLay.setLayoutParams(layoutParams);
            VideoAd.this.m_OverLay.setOrientation(LinearLayout.VERTICAL);
            VideoAd.this.m_OverLay.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            VideoAd.this.m_OverLay.setClickable(true);
            VideoAd.this.m_OverLay.setOnClickListener(new PanelClick());
            VideoAd.this.m_OverLay.setBackgroundColor(Color.TRANSPARENT);
            VideoAd.this.m_Panel = new LinearLayout(activity);
            VideoAd.this.m_Panel.setLayoutParams(new LinearLayout.LayoutParams(TorrozaContext.s_LandscapeWidth, (int) (c_ButtonHeight * TorrozaContext.s_Dip2Px)));
            // Three equal buttons fill the landscape width: with a width of 1280 each button is
            // 1280 / 3 = 426 pixels wide.
            int buttonWidth = TorrozaContext.s_LandscapeWidth / 3;
            int buttonHeight = (int) (c_ButtonHeight * TorrozaContext.s_Dip2Px);
            layoutParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
            layoutParams.setMargins(0, 0, 0, 0);
            VideoAd.this.m_Skip = new ImageButton(activity);
            // Images come from the class path at these paths; each stream is closed after
            // decoding, and a failed close is ignored.
            InputStream stream = VideoAd.this.getClass().getResourceAsStream("/com/torroza/android/interstitial/assets/skip.png");
            Drawable skipDrawable = new BitmapDrawable(stream);
            try
            {
              stream.close();
            }
            catch (IOException e) {}
            VideoAd.this.m_Skip.setImageDrawable(skipDrawable);
            VideoAd.this.m_Skip.setLayoutParams(layoutParams);
            VideoAd.this.m_Skip.setPadding(0, 0, 0, 0);
            // Hides the panel and any replay button at once, then closes on a later pass through
            // the view's queue via post.
            VideoAd.this.m_Skip.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View view)
              {
                VideoAd.this.m_Panel.setVisibility(View.GONE);
                if (VideoAd.this.m_Replay != null) {
                  VideoAd.this.m_Replay.setVisibility(View.GONE);
                }
                view.post(new Runnable()
                {
                  public void run()
                  {
                    VideoAd.this.close();
                  }
                });
              }
            });
            VideoAd.this.m_Skip.setBackgroundColor(Color.TRANSPARENT);
            VideoAd.this.m_Skip.setScaleType(ImageView.ScaleType.FIT_CENTER);
            VideoAd.this.m_Pause = new ImageButton(activity);
            VideoAd.this.m_Pause.setLayoutParams(layoutParams);
            VideoAd.this.m_Pause.setPadding(0, 0, 0, 0);
            VideoAd.this.m_Pause.setBackgroundColor(Color.TRANSPARENT);
            // No image or listener is set for the pause button, and nothing here enables it.
            VideoAd.this.m_Pause.setEnabled(false);
            VideoAd.this.m_Info = new ImageButton(activity);
            stream = VideoAd.this.getClass().getResourceAsStream("/com/torroza/android/interstitial/assets/infoDisabled.png");
            Drawable infoDisabledDrawable = new BitmapDrawable(stream);
            try
            {
              stream.close();
            }
            catch (IOException e) {}
            stream = VideoAd.this.getClass().getResourceAsStream("/com/torroza/android/interstitial/assets/infoEnabled.png");
            VideoAd.this.m_InfoEnabledDrawable = new BitmapDrawable(stream);
            try
            {
              stream.close();
            }
            catch (IOException e) {}
            VideoAd.this.m_Info.setLayoutParams(layoutParams);
            VideoAd.this.m_Info.setPadding(0, 0, 0, 0);
            // Starts disabled; onCompletion enables it and swaps in m_InfoEnabledDrawable when the
            // click-through URL is longer than 10 characters.
            VideoAd.this.m_Info.setEnabled(false);
            VideoAd.this.m_Info.setImageDrawable(infoDisabledDrawable);
            VideoAd.this.m_Info.setBackgroundColor(Color.TRANSPARENT);
            VideoAd.this.m_Info.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View view)
              {
                // The dismiss timer is cancelled and m_Recreate set before the player is stopped
                // and released, so later surface callbacks skip their teardown and prepare steps.
                if (VideoAd.this.m_DismissTask != null)
                {
                  VideoAd.this.m_DismissTask.cancel();
                  VideoAd.this.m_DismissTask = null;
                }
                VideoAd.this.m_Recreate = true;
                if (VideoAd.this.m_MediaPlayer != null)
                {
                  if (VideoAd.this.m_MediaPlayer.isPlaying()) {
                    VideoAd.this.m_MediaPlayer.stop();
                  }
                  VideoAd.this.releaseMediaPlayer();
                }
                if (VideoAd.this.addEvent()) {
                  VideoAd.this.m_TorrozaContext.clicked();
                }
                AdReport.markWait4VideoClick(false);
                TorrozaContext.launchBrowser(VideoAd.this.m_VASTDoc.m_ClickThroughURL, VideoAd.this.getPosition());
                VideoAd.this.cancelHidePanel(true);
                synchronized (VideoAd.this)
                {
                  // A null m_Holder stops displayPanel from scheduling a hide, so the panel stays
                  // up; the 500 ms wait releases the monitor and ends early on any notify.
                  VideoAd.this.m_Holder = null;
                  try
                  {
                    VideoAd.this.wait(500L);
                  }
                  catch (InterruptedException e) {}
                  // The replay button goes in at index 0, above the panel, so the video can be
                  // restarted after the browser.
                  if (VideoAd.this.m_Replay == null) {
                    VideoAd.this.createReplayButton();
                  }
                  if (VideoAd.this.m_Replay.getParent() == null) {
                    VideoAd.this.m_OverLay.addView(VideoAd.this.m_Replay, 0);
                  }
                }
                VideoAd.this.fireEvent("ClickTracking");
              }
            });
            VideoAd.this.m_Info.setScaleType(ImageView.ScaleType.FIT_CENTER);
            VideoAd.this.m_Panel.addView(VideoAd.this.m_Skip);
            VideoAd.this.m_Panel.addView(VideoAd.this.m_Pause);
            VideoAd.this.m_Panel.addView(VideoAd.this.m_Info);
            VideoAd.this.m_OverLay.addView(VideoAd.this.m_Panel);
            VideoAd.this.m_MainView.addView(VideoAd.this.m_OverLay);
            VideoAd.this.createSpinner();
            // Wakes the constructor's wait loop once every view exists.
            synchronized (VideoAd.this)
            {
              VideoAd.this.notify();
            }
        }
    });
    // Wait until the UI thread has built the views
    while (this.m_Info == null)
    {
      // Polls every 500 ms, sooner when notified; the loop ends as soon as m_Info is non-null.
      synchronized (this)
      {
        try
        {
          wait(500L);
        }
        catch (InterruptedException e) {}
      }
    }
    this.m_Layout = new VideoLayout();
  }
    
  private void createSpinner()
  {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(c_SpinnerHeight * TorrozaContext.s_Dip2Px), (int)(c_SpinnerHeight * TorrozaContext.s_Dip2Px));
    layoutParams.gravity = Gravity.CENTER;
    // Equal margins on every side: with s_LandscapeHeight 720 and s_Dip2Px 2.0 the margin is (720
    // - 364) / 2 = 178 pixels.
    int margin = (TorrozaContext.s_LandscapeHeight - (int)(182.0F * TorrozaContext.s_Dip2Px)) / 2;
    layoutParams.setMargins(margin, margin, margin, margin);
    this.m_Spinner = new ImageView(this.m_OverLay.getContext());
    this.m_Animation = new AnimationDrawable();
    // Twelve frames, Spin0 to Spin11, at 100 ms each give a 1.2 second loop.
    for (int i = 0; i < 12; i++)
    {
      InputStream stream = getClass().getResourceAsStream("/com/torroza/android/interstitial/assets/Spin" + i + ".png");
      Drawable frame = new BitmapDrawable(stream);
      this.m_Animation.addFrame(frame, 100);
      try
      {
        stream.close();
      }
      catch (IOException e) {}
    }
    this.m_Spinner.setPadding(0, 0, 0, 0);
    this.m_Spinner.setLayoutParams(layoutParams);
    this.m_Spinner.setScaleType(ImageView.ScaleType.FIT_CENTER);
    this.m_Spinner.setBackgroundDrawable(this.m_Animation);
    this.m_OverLay.addView(this.m_Spinner, 0);
  }
    
  private void createReplayButton()
  {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(c_ReplayButtonHeight * TorrozaContext.s_Dip2Px), (int)(c_ReplayButtonHeight * TorrozaContext.s_Dip2Px));
    layoutParams.gravity = Gravity.CENTER;
    // With s_LandscapeHeight 720 and s_Dip2Px 2.0 the margin is (720 - 388) / 2 = 166 pixels on
    // each side.
    int margin = (TorrozaContext.s_LandscapeHeight - (int)(194.0F * TorrozaContext.s_Dip2Px)) / 2;
    layoutParams.setMargins(margin, margin, margin, margin);
    this.m_Replay = new ImageButton(this.m_OverLay.getContext());
    InputStream stream = getClass().getResourceAsStream("/com/torroza/android/interstitial/assets/replay.png");
    Drawable replayDrawable = new BitmapDrawable(stream);
    try
    {
      stream.close();
    }
    catch (IOException e) {}
    this.m_Replay.setImageDrawable(replayDrawable);
    this.m_Replay.setScaleType(ImageView.ScaleType.FIT_CENTER);
    this.m_Replay.setPadding(0, 0, 0, 0);
    this.m_Replay.setLayoutParams(layoutParams);
    this.m_Replay.setBackgroundColor(Color.TRANSPARENT);
    this.m_Replay.setOnClickListener(new View.OnClickListener()
    {
      // After a click-through the holder is restored, the spinner shown and a new player built and
      // prepared on a worker thread; otherwise the existing player is rewound and the panel shown.
      // Either way runVideoMonitor then calls start, firing tracking only if m_AdViewed is still
      // false.
      public void onClick(View view)
      {
        TorrozaLog.v(VideoAd.this.getPosition(), "Replay video");
        synchronized (VideoAd.this)
        {
          if (VideoAd.this.m_DismissTask != null)
          {
            VideoAd.this.m_DismissTask.cancel();
            VideoAd.this.m_DismissTask = null;
          }
          VideoAd.this.m_OverLay.removeView(VideoAd.this.m_Replay);
          if (VideoAd.this.m_Recreate)
          {
            VideoAd.this.m_PlayerReady = false;
            VideoAd.this.m_Holder = VideoAd.this.m_SurfaceView.getHolder();
            VideoAd.this.m_OverLay.addView(VideoAd.this.m_Spinner, 0);
          }
          else
          {
            VideoAd.this.m_MediaPlayer.seekTo(0);
            VideoAd.this.displayPanel();
          }
          new Thread()
          {
            public void run()
            {
              if (VideoAd.this.m_Recreate)
              {
                VideoAd.this.createPlayer();
                VideoAd.this.preparePlayer();
              }
              VideoAd.this.runVideoMonitor();
            }
          }.start();
        }
      }
    });
  }

  /**
   * Synchronized with hidePanel: once the field is cleared, a hide already queued by the old task
   * no longer matches and is ignored.
   */
  private synchronized void cancelHidePanel(boolean display)
  {
    if (this.m_HidePanelTask != null)
    {
      this.m_HidePanelTask.cancel();
      this.m_HidePanelTask = null;
    }
    if (display) {
      this.m_Panel.setVisibility(View.VISIBLE);
    }
  }
    
  /**
   * Shows the panel and hides it after 3000 ms, except when m_Holder is null, as after a
   * click-through, where it stays visible.
   */
  private synchronized void displayPanel()
  {
    cancelHidePanel(true);
    if (this.m_Holder != null)
    {
      this.m_HidePanelTask = new HidePanelTask();
      uiTimer.schedule(this.m_HidePanelTask, 3000L);
    }
  }
    
  /**
   * Hides only if task is the current m_HidePanelTask, so a cancelled or replaced task has no
   * effect; callers passing m_HidePanelTask itself always match, even when it is null, which
   * forces a hide.
   */
  private synchronized void hidePanel(HidePanelTask task)
  {
    if (this.m_HidePanelTask == task)
    {
      this.m_Panel.setVisibility(View.GONE);
      this.m_HidePanelTask = null;
    }
  }
    
  public AdLayout getLayout(Activity activityContext)
  {
    return this.m_Layout;
  }
    
  /**
   * Returns -3 when parsing, URL lookup or player creation fails; otherwise 1 when the URL has at
   * least 10 characters, else -1.
   */
  public int prepare(InputStream VASTInput)
  {
    int result = -3;
    try
    {
      this.m_VASTDoc = new VASTDocument(VASTInput);
      this.m_VideoURL = this.m_VASTDoc.getVideoURL(getPosition());
      if (!createPlayer()) {
        return -3;
      }
    }
    catch (Exception e)
    {
      TorrozaLog.e(getPosition(), "prepare: " + e.toString());
      return result;
    }
    result = (this.m_VideoURL != null && this.m_VideoURL.length() >= 10) ? 1 : -1;
    return result;
  }
    
  /**
   * Builds a fresh player bound to the current m_Holder and this object's listeners; returns false
   * when construction or setDataSource throws.
   */
  private boolean createPlayer()
  {
    try
    {
      this.m_MediaPlayer = new MediaPlayer();
      this.m_MediaPlayer.setDataSource(this.m_VideoURL);
    }
    catch (Exception e)
    {
      return false;
    }
    this.m_MediaPlayer.setDisplay(this.m_Holder);
    this.m_MediaPlayer.setOnBufferingUpdateListener(this);
    this.m_MediaPlayer.setOnCompletionListener(this);
    this.m_MediaPlayer.setOnPreparedListener(this);
    this.m_MediaPlayer.setOnVideoSizeChangedListener(this);
    this.m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    return true;
  }
    
  /**
   * Marks the report as waiting for a video click, forces landscape, and starts the monitor thread
   * that drives playback.
   */
  public void init(TorrozaActivity activity)
  {
    AdReport.markWait4VideoClick(true);
    this.m_TorrozaActivity = activity;
    // Landscape, as the layout math uses s_LandscapeWidth and s_LandscapeHeight.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    activity.setOnResumeListener(new VideoResumeListener()
    {
      // m_Recreate is only set by an info click, so resuming after a click-through arms the 5
      // second dismiss unless replay is tapped.
      public void onResume()
      {
        if (VideoAd.this.m_Recreate) {
          VideoAd.this.armDismissTask();
        }
      }
    });
    startSpinner();
  }
    
  private void startSpinner()
  {
    new Thread()
    {
      public void run()
      {
        VideoAd.this.runVideoMonitor();
      }
    }.start();
  }
  
  /**
   * Left empty; runVideoMonitor reports through super.reportRequest when playback first starts.
   */
  public void reportRequest()
  {
  }
    
	// Waits for the player to get ready, starts it and fires the VAST progress events
	private void runVideoMonitor() {
		// Clearing m_Recreate re-enables the surface callbacks and the quartile loop after a
		// replay has rebuilt the player.
		this.m_Recreate = false;
		if (this.m_Spinner.getParent() != null) {
			this.m_Handler.post(new Runnable() {
				public void run() {
					TorrozaLog.v(getPosition(), "Start spinner");
					m_Animation.start();
				}
			});
			// Each wait ends after 10 seconds or when stopSpinner notifies. If the player is still
			// not ready, the ad is closed and its player released only when the full timeout has
			// passed and a player exists; in any case the spinner stops and the monitor returns
			// without playing.
			long startTime = System.currentTimeMillis();
			do {
				synchronized (m_Animation) {
					try {
						m_Animation.wait(c_VideoLoadingTimeout);
					} catch (InterruptedException e) {
					}
				}
				if (!this.m_PlayerReady) {
					if ((this.m_MediaPlayer != null)
							&& (System.currentTimeMillis() >= startTime + c_VideoLoadingTimeout)) {
						TorrozaLog.i(getPosition(), "Timeout loading: "
								+ this.m_VideoURL);

						close();
						releaseMediaPlayer();
					}

					this.m_Handler.post(new Runnable() {
						public void run() {
							VideoAd.this.stopSpinner();
							VideoAd.this.hidePanel(VideoAd.this.m_HidePanelTask);
						}
					});
					return;
				}
			} while (this.m_Animation.isRunning());
		}
		// close clears m_TorrozaActivity, so a closed ad never starts playing here.
		if ((this.m_TorrozaActivity != null)
				&& (this.m_MediaPlayer != null)) {
			this.m_MediaPlayer.start();
			if (!this.m_AdViewed) {
				String[] eventNames = { "start", "firstQuartile",
						"midpoint", "thirdQuartile" };
				int eventId = 0;
				// With m_Duration 20000, quartile is 5000 and the marks are 5000, 10000 and 15000
				// against getCurrentPosition; a duration of 0 makes every mark 0, so the remaining
				// events fire on successive 250 ms wakes.
				int quartile = this.m_VASTDoc.m_Duration / 4;
				this.m_AdViewed = true;
				super.reportRequest();
				fireEvent("Impression");
				fireEvent(eventNames[eventId]);
				eventId++;
				int waitTime = 250;
				int mark = quartile;
				// Waiting on this object's monitor lets close, releaseMediaPlayer and onCompletion
				// wake the loop early to re-check its exit conditions.
				synchronized (this) {
					while (true) {
						try {
							wait(waitTime);
						} catch (InterruptedException e) {
						}
						if (this.m_Recreate)
							return;
						if (this.m_MediaPlayer != null) {
							int position = this.m_MediaPlayer.getCurrentPosition();
							if (position >= mark) {
								fireEvent(eventNames[eventId]);
								eventId++;
								mark += quartile;
								// After firing, sleep until the next mark: at position 5100 with
								// next mark 10000 this waits 4900 ms, and at least 250 ms.
								waitTime = Math.max(mark - position, 250);
							} else {
								// Before the mark, sleep the remaining distance, at least 250 ms:
								// at position 3000 and mark 5000 this is 2000 ms.
								waitTime = mark - position;
								if (waitTime < 250)
									waitTime = 250;
							}
						}

						// Ends after thirdQuartile, when eventId reaches 4, or once the ad is
						// closed or the player released.
						if ((eventId >= eventNames.length) || (this.m_TorrozaActivity == null)
								|| (this.m_MediaPlayer == null))
							return;
					}
				}
			}
		}
	}

	/**
	 * Each listed URL is requested on its own thread; an event with no list fires nothing.
	 */
	private void fireEvent(String eventName) {
		List<String> eventList = this.m_VASTDoc.getEventURLs(eventName);
		if (eventList != null)
			for (String eventURL : eventList)
				fireURL(eventURL, eventName);
	}

	private void fireURL(final String urlStr, final String name) {
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(urlStr);
					// setFollowRedirects is static, so it applies to every HttpURLConnection in
					// the process.
					HttpURLConnection.setFollowRedirects(true);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Connection", "close");
					conn.setRequestMethod("GET");
					if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
						conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
					}
					TorrozaLog.d(VideoAd.this.getPosition(), name);
					// Reading the response code sends the request; the body is ignored and
					// failures are only logged.
					conn.getResponseCode();
				} catch (Exception e) {
					TorrozaLog.w(VideoAd.this.getPosition(), urlStr + ": " + e.getMessage() + ":" + e.toString());
				} finally {
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e) {
						}
					}
				}
			}
		}.start();
	}
    
  /**
   * Resets size and ready state so startPlayer waits for fresh callbacks; if the holder is still
   * set, onCompletion(null) schedules close after 500 ms. Always returns true.
   */
  public boolean activityFinished(Intent data)
  {
    releaseMediaPlayer();
    this.m_Width = 0;
    this.m_Height = 0;
    this.m_PlayerReady = false;
    if (this.m_Holder != null) {
      onCompletion(null);
    }
    return true;
  }

  /**
   * Success is reported later through onPrepared and onVideoSizeChanged; a throw closes the ad
   * through onCompletion(null) when a holder is set.
   */
  private void preparePlayer()
  {
    try
    {
      if ((this.m_Holder == null) || (this.m_MediaPlayer == null)) {
          return;
      }
      this.m_MediaPlayer.prepareAsync();
    }
    catch (Exception e)
    {
      TorrozaLog.i(getPosition(), "MediaPlayer.prepare(): " + e.toString());
      if (this.m_Holder != null) {
        onCompletion(null);
      }
    }
  }
    
  /**
   * Posted through m_Handler because it changes views; notifyAll wakes runVideoMonitor, and with
   * the animation stopped its wait loop exits.
   */
  private void stopSpinner()
  {
    this.m_Animation.stop();
    this.m_OverLay.removeView(this.m_Spinner);
    TorrozaLog.v(getPosition(), "Stop spinner");
    synchronized (this.m_Animation)
    {
      this.m_Animation.notifyAll();
      return;
    }
  }
    
  /**
   * Whichever of onPrepared and a valid onVideoSizeChanged comes second passes this check and
   * posts the spinner stop that lets runVideoMonitor call start.
   */
  private void startPlayer()
  {
    if ((!this.m_PlayerReady) || (this.m_Width <= 0) || (this.m_Height <= 0) || (this.m_Holder == null)) {
      return;
    }
    this.m_Handler.post(new Runnable()
    {
      public void run()
      {
        VideoAd.this.displayPanel();
        VideoAd.this.stopSpinner();
      }
    });
    TorrozaLog.v(getPosition(), "Playing video: " + this.m_VideoURL);
  }
  
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }
    
  public void surfaceCreated(SurfaceHolder holder)
  {
    if (!this.m_Recreate) {
      preparePlayer();
    }
  }
    
  /**
   * Outside a click-through, losing the surface ends the ad; activityFinished may schedule a
   * second close, which finds m_TorrozaActivity already null.
   */
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    if (!this.m_Recreate)
    {
      if (this.m_Holder != null) {
        onCompletion(null);
      }
      activityFinished(null);
    }
  }
    
  public void onVideoSizeChanged(MediaPlayer player, int width, int height)
  {
    if ((width != 0) && (height != 0))
    {
      // On a 1280x720 screen (1.78) a 640x480 video (1.33) becomes 960x720, while a 1920x800 video
      // (2.4) becomes 1280x533, centred in the parent.
      float screenAspect = (float) TorrozaContext.s_LandscapeWidth / TorrozaContext.s_LandscapeHeight;
      float videoAspect = (float) width / height;
      int surfaceWidth;
      int surfaceHeight;
      // Fit the video into the screen, keeping its aspect ratio
      if (videoAspect > screenAspect)
      {
        surfaceWidth = TorrozaContext.s_LandscapeWidth;
        surfaceHeight = (int)(surfaceWidth / videoAspect);
      }
      else
      {
        surfaceHeight = TorrozaContext.s_LandscapeHeight;
        surfaceWidth = (int)(surfaceHeight * videoAspect);
      }
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.m_SurfaceView.setLayoutParams(layoutParams);
      this.m_Width = width;
      this.m_Height = height;
      startPlayer();
    }
    else
    {
      // A zero dimension only logs; m_Width and m_Height keep their old values.
      TorrozaLog.e("invalid video width(" + width + ") or height(" + height + ")");
    }
  }

  public void onPrepared(MediaPlayer player)
  {
    this.m_PlayerReady = true;
    startPlayer();
  }

  public void onCompletion(MediaPlayer player)
  {
    // Wakes a waiting info click handler or the quartile loop before anything else.
    synchronized (this)
    {
      notify();
    }
    // Only a real completion of a prepared player shows the replay button and arms the 5 second
    // dismiss; a null player, used internally to request a close, or an unprepared one closes the
    // ad after 500 ms.
    if ((player != null) && (this.m_PlayerReady))
    {
      TorrozaLog.i(getPosition(), "Video completed");
      synchronized (this) {
        if (!this.m_Completed) {
          cancelHidePanel(true);
          if ((this.m_VASTDoc.m_ClickThroughURL != null) && (this.m_VASTDoc.m_ClickThroughURL.length() > 10))
          {
            this.m_Info.setEnabled(true);
            this.m_Info.setImageDrawable(this.m_InfoEnabledDrawable);
          }
          this.m_Completed = true;
          fireEvent("complete");
          notifyAll();
        }
        if (this.m_Replay == null) {
          createReplayButton();
        }
        cancelHidePanel(true);
        if (this.m_Replay.getParent() == null) {
          this.m_OverLay.addView(this.m_Replay, 0);
        }
        armDismissTask();
      }
    }
    else
    {
      this.m_Handler.postDelayed(new Runnable()
      {
        public void run()
        {
          VideoAd.this.close();
        }
      }, 500L);
    }
  }
    
  /**
   * Cancelling the old task first means only the newest timer can close the ad.
   */
  private synchronized void armDismissTask()
  {
    if (this.m_DismissTask != null)
    {
      this.m_DismissTask.cancel();
      this.m_DismissTask = null;
    }
    this.m_DismissTask = new DismissTask();
    uiTimer.schedule(this.m_DismissTask, 5000L);
  }
    
  public void onBufferingUpdate(MediaPlayer player, int percent)
  {
  }
    
  /**
   * Cancels the pending dismiss and hides the panel without re-showing it on every call; the
   * activity is dismissed only by the first call that finds it set.
   */
  private synchronized void close()
  {
    if (this.m_DismissTask != null)
    {
      this.m_DismissTask.cancel();
      this.m_DismissTask = null;
    }
    if (this.m_TorrozaActivity != null)
    {
      // Clearing m_TorrozaActivity first makes later calls skip dismissing; the notifyAll lets
      // runVideoMonitor see the null activity and return.
      TorrozaActivity activity = this.m_TorrozaActivity;
      this.m_TorrozaActivity = null;
      activity.dismiss();
      notifyAll();
    }
    cancelHidePanel(false);
  }
    
  private void releaseMediaPlayer()
  {
    MediaPlayer player = null;
    // Swapping the field out under the monitor gives the player to at most one caller; notifyAll
    // wakes the quartile loop, which then sees the null player and returns.
    synchronized (this)
    {
      if (this.m_MediaPlayer != null)
      {
        player = this.m_MediaPlayer;
        this.m_MediaPlayer = null;
      }
      notifyAll();
    }
    if (player != null)
    {
      final MediaPlayer playerToRelease = player;
      // Releasing can block, so it is done off the calling thread
      new Thread()
      {
        public void run()
        {
          playerToRelease.release();
        }
      }.start();
    }
  }

  public void dismiss()
  {
    releaseMediaPlayer();
    // Close tracking fires only if playback started and never completed.
    if ((!this.m_Completed) && (this.m_AdViewed)) {
        fireEvent("close");
    }
    AdReport.markWait4VideoClick(false);
  }
    
  private class DismissTask
    extends TimerTask
  {
    private DismissTask() {}
    
    public void run()
    {
      // Removes the replay button, forces the panel hidden, then closes the ad, in that order on
      // m_Handler.
      VideoAd.this.m_Handler.post(new Runnable()
      {
        public void run()
        {
          VideoAd.this.m_OverLay.removeView(VideoAd.this.m_Replay);
          VideoAd.this.hidePanel(VideoAd.this.m_HidePanelTask);
        }
      });
      VideoAd.this.m_Handler.post(new Runnable()
      {
        public void run()
        {
          VideoAd.this.close();
        }
      });
    }
  }
  
  private class HidePanelTask
    extends TimerTask
  {
    /**
     * Passed to hidePanel from the inner runnable, where this would refer to the runnable.
     */
    HidePanelTask m_Me = this;
    
    HidePanelTask() {}
    
    public void run()
    {
      VideoAd.this.m_Handler.post(new Runnable()
      {
        public void run()
        {
          VideoAd.this.hidePanel(VideoAd.HidePanelTask.this.m_Me);
        }
      });
    }
  }
  
  private class PanelClick
    implements View.OnClickListener
  {
    private PanelClick() {}
    
    /**
     * A tap anywhere on the overlay re-shows the panel and restarts its 3 second hide.
     */
    public void onClick(View view)
    {
      VideoAd.this.displayPanel();
    }
  }
  
  /**
   * Exposes m_MainView, holding the surface and overlay, as the ad's view and answers true to
   * isHouseVideo.
   */
  private class VideoLayout
    extends AdLayout
  {
    VideoLayout() {}
    
    public Ad getAd()
    {
      return VideoAd.this;
    }
    
    public View getView()
    {
      return VideoAd.this.m_MainView;
    }
    
    public boolean isHouseVideo()
    {
      return true;
    }
  }

}
