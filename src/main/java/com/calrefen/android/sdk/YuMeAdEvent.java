package com.calrefen.android.sdk;

/**
 * Events sent to YuMeAppInterface.YuMeSDK_EventListener. NONE means no event.
 */
public enum YuMeAdEvent {

  YUME_ADEVENT_NONE,

  YUME_ADEVENT_ADPRESENT,

  YUME_ADEVENT_ADABSENT,

  YUME_ADEVENT_ADPLAYING,

  YUME_ADEVENT_ADCOMPLETED,

  YUME_ADEVENT_ADERROR

}
