package com.calrefen.android.sdk;

/**
 * The settings handed to YuMeSDK_Init. Timeouts are in seconds, storageSize in megabytes.
 */
public final class YuMeAdParams {

  public String adServerUrl;
  public String domainId;
  public String qsParams;
  public boolean bEnableAutoPrefetch;
  public boolean bEnableCaching;
  public boolean bSupportAutoNetworkDetect;
  public float storageSize;
  public int adTimeout;
  public int videoTimeout;

}
