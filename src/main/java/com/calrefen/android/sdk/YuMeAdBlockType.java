package com.calrefen.android.sdk;

/**
 * The ad slots of a content video. NONE means no block.
 */
public enum YuMeAdBlockType {

  YUME_ADBLOCKTYPE_NONE,

  YUME_ADBLOCKTYPE_PREROLL,

  YUME_ADBLOCKTYPE_MIDROLL,

  YUME_ADBLOCKTYPE_POSTROLL

}
