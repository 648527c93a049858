package com.calrefen.android.sdk;

import java.util.TimerTask;

/**
 * Class for a thread based retry timer.
 */

final class RetryTask extends TimerTask {

    /** The Download to retry. */
    private DownloadTask download;

  /**
   * Instantiates a new retry task.
   *
   * @param download the download
   */
  RetryTask(DownloadTask download) {
        this.download = download;
    }

    /* (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    @Override
    public final void run() {
        if (download.request != null) {
            if (download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD) {
                // Resume Content Length Download
                download.logger.logInfo("Retrying Content Length Download: " + download.url);
            } else if (download.request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET) {
                // Resume Asset Download
                download.logger.logInfo("Retrying Asset Download: " + download.url);
            }
        }
        // Cancelling first makes the timer fire once and clears it for a later failure. retryCount
        // is then compared with maxRetries in sendStatus. Example: with maxRetries 3, a failure
        // after the third re-queue is reported to the handler.
        download.cancelRetryTimer();
        download.retryCount += 1;
        //  ############## QUEUE THE DOWNLOAD #################
        DownloadQueue.getInstance().add(download);
    }
}
