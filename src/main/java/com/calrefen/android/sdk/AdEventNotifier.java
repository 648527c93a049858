package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * Ad Event Notifier trigger.
 */

final class AdEventNotifier {

    YuMeAdBlockType blockType;

    boolean blockReported;

    private YuMeAPIInterfaceImpl api;

    // An Activity this event Notifier sends its callbacks to
    AdActivity activity;

    /**
     * Construct Ad Event Notifier.
     */
    public AdEventNotifier(YuMeAPIInterfaceImpl api) {
        SdkLogger.getInstance();
        blockType = YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE;
        blockReported = false;
        activity = null;
        this.api = api;
    }

    /**
     * On Ad Present.
     */
    public final void onAdPresent() {
        postEvent(blockType, YuMeAdEvent.YUME_ADEVENT_ADPRESENT, YuMeAdEvent.YUME_ADEVENT_NONE, null);
    }

    /**
     * Post Event.
     *
     * @param blockType the block type
     * @param event the event
     * @param alsoEvent dual mode event
     * @param reason the reason
     */
    final void postEvent(YuMeAdBlockType blockType, YuMeAdEvent event, YuMeAdEvent alsoEvent, String reason) {
        // Post the event to the activity
        AdActivity localActivity = activity;
        // A null activity throws here and is caught, so the event is dropped but the completion
        // handling below still runs.
        try {
            if (localActivity.pendingEvents == null) {
                localActivity.pendingEvents = new ArrayList<>();
            }
            AdEventRecord record = new AdEventRecord();
            record.blockType = blockType;
            record.event = event;
            record.alsoEvent = alsoEvent;
            record.reason = reason;
            localActivity.pendingEvents.add(record);
            // Only the first queued record schedules eventRunnable on the UI thread; later ones
            // are added to the same list without scheduling again.
            if (localActivity.pendingEvents.size() == 1) {
                localActivity.runOnUiThread(localActivity.eventRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Once the ad has completed, reset the block state
        if (event == YuMeAdEvent.YUME_ADEVENT_ADCOMPLETED || alsoEvent == YuMeAdEvent.YUME_ADEVENT_ADCOMPLETED) {
            api.adPlaying = false;
            // blockReported is read before handleAdCompletion and reset at the end. A reported
            // block is cleared from blockController, while an unreported one only drops
            // adSession.currentAd.
            boolean previouslyReported = blockReported;
            api.handleAdCompletion();
            if (!previouslyReported) {
                if (api.adSession != null) {
                    api.adSession.currentAd = null;
                }
            }
            if (previouslyReported) {
                api.blockController.clearBlock(blockType);
            }
            api.resetAdState();
            this.blockType = YuMeAdBlockType.YUME_ADBLOCKTYPE_NONE;
            this.blockReported = false;
        }
    }

    /**
     * On Ad Playing.
     */
    public final void onAdPlaying() {
        postEvent(blockType, YuMeAdEvent.YUME_ADEVENT_ADPLAYING, YuMeAdEvent.YUME_ADEVENT_NONE, null);
    }

    /**
     * On Ad Completed.
     */
    public final void onAdCompleted() {
        postEvent(blockType, YuMeAdEvent.YUME_ADEVENT_ADCOMPLETED, YuMeAdEvent.YUME_ADEVENT_NONE, null);
    }

    /**
     * On Ad Absent.
     */
    public final void onAdAbsent() {
        // Absent is posted together with completed, so it also resets the block state.
        postEvent(blockType, YuMeAdEvent.YUME_ADEVENT_ADABSENT, YuMeAdEvent.YUME_ADEVENT_ADCOMPLETED, null);
    }
}
