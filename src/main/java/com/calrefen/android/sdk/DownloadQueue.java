package com.calrefen.android.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs DownloadTasks on worker threads, a few at a time. downloads holds the waiting and running
 * tasks; a finished task takes itself out and calls processQueue.
 */
final class DownloadQueue {

  // At least two, so a long asset download does not hold up playlists and trackers.
  private static final int MAX_RUNNING = 3;

  private static DownloadQueue instance;

  final List<DownloadTask> downloads = Collections.synchronizedList(new ArrayList<DownloadTask>());

  private final Set<DownloadTask> running = new HashSet<DownloadTask>();

  static synchronized DownloadQueue getInstance() {
    if (instance == null)
      instance = new DownloadQueue();
    return instance;
  }

  final synchronized void add(DownloadTask download) {
    if (!downloads.contains(download))
      downloads.add(download);
    processQueue();
  }

  final synchronized void remove(DownloadTask download) {
    downloads.remove(download);
    running.remove(download);
  }

  final synchronized void processQueue() {
    running.retainAll(downloads);
    for (DownloadTask download : downloads.toArray(new DownloadTask[0])) {
      if (running.size() >= MAX_RUNNING)
        break;
      if (running.add(download)) {
        // abortGet / abortHead interrupt and join the worker.
        Thread worker = new Thread(download, "YuMeDownload");
        worker.setDaemon(true);
        download.worker = worker;
        worker.start();
      }
    }
  }

}
