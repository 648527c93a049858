/*
 * Declares the calls an app makes: Init with its parameters and callback interface first, then per
 * block InitAd to prefetch, SetParentView before ShowAd, BackKeyPressed to stop, and DeInit to
 * release.
 */
package com.calrefen.android.sdk;

import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The SDK's entry points. Init and InitAd run on the UI thread.
 */
public interface YuMeAPIInterface {

  YuMeAdParams YuMeSDK_GetAdParams();

  void YuMeSDK_Init(YuMeAdParams adParams, YuMeAppInterface appInterface) throws Exception;

  void YuMeSDK_InitAd(YuMeAdBlockType adBlock) throws Exception;

  void YuMeSDK_DeInit() throws Exception;

  void YuMeSDK_SetParentView(FrameLayout layout, VideoView video, MediaController controller) throws Exception;

  void YuMeSDK_ShowAd(YuMeAdBlockType adBlock) throws Exception;

  void YuMeSDK_BackKeyPressed() throws Exception;

}
