package com.calrefen.android.sdk;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

/**
 * Plays an ad in the app's VideoView. Playback that has not started within the video timeout is
 * an error.
 */
final class AdPlayer {

  private YuMeAPIInterfaceImpl api;
  private int timeoutSeconds;
  private Handler uiHandler = new Handler(Looper.getMainLooper());
  private boolean started;

  VideoView view;
  // The click-through url
  String contentUrl;
  // A url, or the path of a cached file
  String videoUrl;

  private Runnable timeout = new Runnable() {
    @Override
    public void run() {
      api.adError("Video Timed out.");
    }
  };

  AdPlayer(YuMeAPIInterfaceImpl api, int timeoutSeconds) {
    this.api = api;
    this.timeoutSeconds = timeoutSeconds;
  }

  final void play() {
    // The ad may have been stopped while its playlist was on its way.
    if (!api.adPlaying)
      return;
    started = false;
    view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        if (!started) {
          started = true;
          uiHandler.removeCallbacks(timeout);
          api.onAdStarted();
        }
      }
    });
    view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        api.onAdFinished();
      }
    });
    // Handled here, so the VideoView shows no error dialog.
    view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        api.adError("Playback Error: " + what + "/" + extra);
        return true;
      }
    });
    if (videoUrl.startsWith("/"))
      view.setVideoPath(videoUrl);
    else
      view.setVideoURI(Uri.parse(videoUrl));
    view.start();
    uiHandler.postDelayed(timeout, timeoutSeconds * 1000L);
  }

  final void stop() {
    uiHandler.removeCallbacks(timeout);
    if (view != null) {
      view.setOnPreparedListener(null);
      view.setOnCompletionListener(null);
      view.setOnErrorListener(null);
      view.stopPlayback();
    }
  }

}
