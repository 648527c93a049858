package com.calrefen.android.sdk;

/**
 * One queued event; alsoEvent (unless NONE) is delivered right after event.
 */
final class AdEventRecord {

  YuMeAdBlockType blockType;
  YuMeAdEvent event;
  YuMeAdEvent alsoEvent;
  String reason;

}
