/*
 * Plays a video given by the launching intent's data URI, optionally preceded by an advert taken
 * from the first entry of the EXTRA_ADVERT list. onCreate builds a full-screen frame that holds a
 * centred VideoView, prepares a loading dialog, and then either hands the frame and video view to
 * the YuMe or VAST SDK or goes straight to playVideo. The ad failure, click, completion and error
 * callbacks all lead to playVideo, while onStartAd only hides the loading dialog. playVideo
 * resolves at most one HTTP redirect in the background step before giving the URI to the
 * VideoView. Playback completion or cancelling the loading dialog finishes the activity.
 */
package com.solvarex.appyglam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.ext.app.Activity;
import android.ext.net.HttpClient;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvarex.appyglam.advert.AdvertView;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Advert;
import com.vast.api.VastClient;
import com.calrefen.android.YuMeSDK;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class VideoActivity extends Activity implements DialogInterface.OnCancelListener,VastClient.AdListener,YuMeSDK.AdListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener
{
    /**
     * Intent extra key for a parcelable ArrayList of Advert; only its first element is used, both
     * in onCreate and in startPrefetching.
     */
    public static final String EXTRA_ADVERT = "video.intent.extra.ADVERT";

    /**
     * Browser user agent string captured in onCreate and sent with the redirect probe in
     * playVideo, so the server sees the same agent a WebView would send.
     */
    private String m_userAgent;

    /**
     * Title-less dialog with a transparent background whose content is the video_loading layout;
     * setMessage needs that layout to contain a TextView with id text.
     */
    private class CustomProgressDialog extends Dialog
    {
        public CustomProgressDialog(Context context)
        {
            super(context);
            
            // requestWindowFeature has to run before setContentView below, because window features
            // cannot be requested once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.video_loading, null, false);
            setContentView(layout);
        }

        public void setMessage(String msg)
        {
            final TextView text = (TextView)findViewById(R.id.text);
            text.setText(msg);
        }
    }

    private FrameLayout m_layout;
    private VideoView m_video;
    /**
     * Created anew on each playVideo attempt in onProgressUpdate, before the URI is set;
     * onPrepared relies on it already being assigned.
     */
    private MediaController m_controller;
    private CustomProgressDialog m_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args)
    {
        // Only the user agent string is kept; this WebView is never added to any layout.
        m_userAgent = new WebView(this).getSettings().getUserAgentString();

        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API level 9, so older levels leave
        // the orientation unchanged.
        if(API_LEVEL >= 9)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    
        m_layout = new FrameLayout(this);
        m_layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(m_layout);
    
        m_video = new VideoView(this);
        // WRAP_CONTENT with Gravity.CENTER lets the VideoView size itself to the video and sit
        // centred in the full-screen frame.
        m_video.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        m_layout.addView(m_video);
        
        m_progress = new CustomProgressDialog(this);
        // Cancelling the dialog, for example with the back key, reaches onCancel and finishes the
        // activity, so loading can be abandoned whenever the dialog is showing.
        m_progress.setOnCancelListener(this);
        m_progress.setMessage(getResources().getString(R.string.video_loading));

        final Intent intent = getIntent();
        final ArrayList<Advert> adverts = intent.getParcelableArrayListExtra(EXTRA_ADVERT);
        // A missing or empty list skips the advert and starts the video at once.
        if (adverts != null && adverts.size() > 0)
            showAd(adverts.get(0));
        else
            playVideo();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed so the dialog window does not outlive the activity; both ad SDKs are then told
        // to stop, whether or not either one was used.
        m_progress.dismiss();
        stopAd();
        super.onDestroy();
    }

    /**
     * Static hook that lets other screens prepare the ad SDK before this activity starts: the
     * first advert initializes YuMe, a VAST advert needs no setup here, and an empty or null list
     * releases YuMe.
     */
    public static void startPrefetching(Context context, ArrayList<Advert> adverts)
    {
        if (adverts != null && adverts.size() > 0)
            initAd(context, adverts.get(0));
        else
            releaseAd();
    }

    private static void initAd(Context context, Advert advert)
    {
        // VAST ids and any unknown id take no action here.
        switch(advert.id)
        {
            case AdvertView.YUME:
                YuMeSDK.init(context, API.getUrl("yume"), advert.info1, advert.info2);
                break;
            case AdvertView.VAST:
                break;
        }
    }

    private void showAd(final Advert advert)
    {
        // The switch is posted to the decor view so it runs on the UI thread after onCreate has
        // returned; each SDK receives m_layout and m_video so it can draw the ad in place of the
        // video.
        getWindow().getDecorView().post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    switch(advert.id)
                    {
                        case AdvertView.YUME:
                            m_progress.show();
                            // A false return from YuMeSDK.showAd means no ad will run, so onError
                            // falls back to the main video.
                            if(!YuMeSDK.showAd(VideoActivity.this, m_layout, m_video, VideoActivity.this))
                                onError();
                            break;
                        case AdvertView.VAST:
                            m_progress.show();
                            VastClient.showAd(m_layout, m_video, advert.info1, advert.info2, VideoActivity.this);
                            break;
                        // An unrecognised advert id goes straight to the video.
                        default:
                            onError();
                            break;
                    }
                }
            });
    }

    private void stopAd()
    {
        VastClient.cancelAd(m_layout, m_video);
        YuMeSDK.stopAd();
    }

    private static void releaseAd()
    {
        YuMeSDK.release();
    }

    @Override
    public void onPrefetchAd()
    {
    }

    @Override
    public void onFailedToPrefetchAd()
    {
    }

    @Override
    public void onReceiveAd()
    {
    }

    /**
     * Failing to receive an ad is not fatal; the main video plays instead.
     */
    @Override
    public void onFailedToReceiveAd()
    {
        playVideo();
    }

    @Override
    public void onStartAd()
    {
        // hide rather than dismiss keeps the dialog reusable, since playVideo shows it again.
        m_progress.hide();
    }

    @Override
    public void onClickAd()
    {
        playVideo();
    }

    @Override
    public void onCompleteAd()
    {
        playVideo();
    }

    @Override
    public void onError()
    {
        playVideo();
    }

    /**
     * doInBackground resolves the URI and onProgressUpdate wires it into the VideoView. The
     * loading dialog stays up until onPrepared or a failure hides it.
     */
    private void playVideo()
    {
        new AsyncTask<Uri>(this)
        {
            @Override
            protected void onPreExecute()
            {
                m_progress.show();
            }

            @Override
            protected void doInBackground() throws Exception
            {
                Uri uri = getIntent().getData();

                Log.d("Starting video " + uri);

                // Only the plain http scheme is probed; https, file and other schemes reach the
                // video view unchanged. With redirects off, a 302 exposes its Location header and
                // uri becomes that target, while a 200 has no location header and the original uri
                // is kept. Only one hop is resolved.
                if(uri.getScheme().equals("http"))
                {
                    //
                    // Resolve a redirection ourselves so that the video view is given the target url.
                    //

                    final HttpURLConnection cnx = HttpClient.openConnection(uri.toString());
                    cnx.setRequestProperty("user-agent", m_userAgent);
                    // Must be set before the header is read, because reading a header is what
                    // sends the request.
                    cnx.setInstanceFollowRedirects(false);
                    
                    final String redirectUrl = cnx.getHeaderField("location");
                    cnx.disconnect();
                    if(redirectUrl != null)
                    {
                        uri = Uri.parse(redirectUrl);
                        Log.d("Redirected to " + uri);
                    }
                }

                // The final URI is handed on to onProgressUpdate, where the view work is done.
                publishProgress(uri);
            }

            @Override
            protected void onProgressUpdate(Uri uri)
            {
                try
                {
                    // The listeners are attached before setVideoURI so that the prepare, error and
                    // completion events for this URI all reach this activity.
                    m_controller = new MediaController(VideoActivity.this);
                    m_video.setMediaController(m_controller);
                    m_video.setOnPreparedListener(VideoActivity.this);
                    m_video.setOnErrorListener(VideoActivity.this);
                    m_video.setOnCompletionListener(VideoActivity.this);
                    m_video.setVideoURI(uri);
                }
                catch(Exception e)
                {
                    // Any failure while wiring the view stops playback, shows the platform's
                    // generic video error text and hides the loading dialog.
                    m_video.stopPlayback();
                    showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown), true);
                    m_progress.hide();
                }
            }
        }.execute();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        try
        {
            // If starting playback or showing the controller throws, playback is stopped and the
            // generic error text is shown instead.
            m_progress.hide();
            m_video.start();
            m_controller.show();
        }
        catch(Exception e)
        {
            m_video.stopPlayback();
            showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown), true);
            m_controller.hide();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning false marks the error as unhandled, which lets the video view apply its
        // default handling. Under the MediaPlayer contract this then calls onCompletion, and so
        // finish.
        m_progress.hide();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        finish();
    }
}
