package com.calrefen.android.sdk;

import android.content.Context;

/**
 * Implemented by the app: the SDK's contexts and the receiver of its ad events, which are
 * delivered on the UI thread.
 */
public interface YuMeAppInterface {

  Context getApplicationContext();

  Context getActivityContext();

  int getStatusBarAndTitleBarHeight();

  void YuMeSDK_EventListener(YuMeAdBlockType adBlock, YuMeAdEvent adEvent, String param);

}
