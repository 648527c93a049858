package com.calrefen.android.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * Object to represent a Download.
 * The DownloadTask performs the download and sends the results back to the caller by calling
 * the Handler. Status messages: 0 = started, 1 = error, 2 = complete.
 */

final class DownloadTask implements Runnable {

    // Download Properties

    /** Byte buffer size for file downloads. */
    private static final int DOWNLOAD_BUFFER_SIZE = 2048;

    SdkLogger logger = SdkLogger.getInstance();

    /** The url. */
    String url = null;

    /** The request. */
    DownloadRequest request = null;

    /** The content length. */
    long contentLength = 0L;

    /** The response text. */
    String responseText = null;

    /** The bitmap. */
    Bitmap bitmap = null;

    /** The status code. */
    int statusCode = 0;

    /** The reason phrase. */
    String reasonPhrase = null;

    /** The destination dir. */
    String destinationDir = null;

    /** The cache dir. */
    String cacheDir = null;

    /** The ready. */
    boolean ready = false;

    /** The timeout seconds. */
    int timeoutSeconds = 0;

    /** The retry interval seconds. */
    int retryIntervalSeconds = 0;

    /** The max retries. */
    int maxRetries = 0;

    /** The retry count. */
    int retryCount = 0;

    /** The stopped. */
    boolean stopped = false;

    /** The cancelled. */
    private boolean cancelled = false;

    /** The cache. */
    DownloadCache cache;

    /** The HTTP client. */
    HttpClient httpClient;

    /** The http context. */
    HttpContext httpContext = null;

    /** The bytes downloaded. */
    private long bytesDownloaded = 0L;

    /** The expected length. */
    private long expectedLength = 0L;

    /** The handler. */
    Handler handler;

    /** The get request. */
    private HttpGet getRequest = null;

    /** The head request. */
    private HttpHead headRequest = null;

    /** The target file. */
    private File targetFile;

    /** The retry timer. */
    private Timer retryTimer;

    /**
     * The worker thread for this download.
     */
    Thread worker = null;

    /**
     * Instantiates a new download.
     *
     * @param url            the url to download
     */
    public DownloadTask(String url) {
    	this.url = url;

    }

    /**
     * Send status to the handler.
     *
     * @param status the status (1 = error, 2 = complete)
     */
    private void sendStatus(int status) {
        // Error status 1 is either delivered or turned into a retry. With no retries configured,
        // or once retryCount has reached maxRetries, the handler receives it. Otherwise a timer
        // re-queues this task and the caller hears nothing yet. Other statuses are sent straight
        // away.
        if (handler != null) {
            if (status == 1) {
                if (maxRetries == 0 || retryIntervalSeconds == 0) {
                    handler.sendMessage(Message.obtain(handler, status, this)); // If no retries are set, send the message immediately
                } else if (retryCount == maxRetries) {
                    handler.sendMessage(Message.obtain(handler, status, this)); // If we ran out of retry attempts, send an error message
                } else {
                    startRetryTimer();
                }
            } else {
                handler.sendMessage(Message.obtain(handler, status, this));
            }
        }
    }

    /**
     * Send status, along with a text message to the handler.
     *
     * @param status the status
     * @param message the message
     */
    private void sendStatusWithText(int status, String message) {
        // The text is stored on the task before sending, because the handler gets this task as
        // msg.obj and reads responseText from it. On status 2 it holds the response body.
        if (handler != null) {
            responseText = message;
            handler.sendMessage(Message.obtain(handler, status, this));
        }
    }

        /**
     * Reads the text or XML contents of an HTTP Entity and sends it to the handler.
     *
     * @param entity The HttpEntity from a HttpResponse.
     * @throws IllegalStateException the illegal state exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void readTextEntity(HttpEntity entity) throws IllegalStateException, IOException {
        String xmlPackage = "";
        contentLength = entity.getContentLength();
        // getContentLength reports a negative value when the length is unknown, which also passes
        // this check, so a body without Content-Length is still read.
        if (contentLength <= Integer.MAX_VALUE) { // Ensure content length isn't longer than we could possibly buffer
            // Buffer the reponse
            InputStream inputStream = entity.getContent();
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer result = new StringBuffer("");
            String line = "";
            // Every line is re-ended with the platform separator, so "a\r\nb" comes out as
            // "a\nb\n" on Android.
            String nl = System.getProperty("line.separator");
            while ((line = buffReader.readLine()) != null) {
                result.append(line + nl);
            }
            xmlPackage = result.toString();
            buffReader.close();
        } else {
            logger.logError("HTTP Content too large to be buffered in memory: Length: " + contentLength);
        }
        // A body too large to buffer leaves xmlPackage as the literal "" and is reported as error
        // status 1.
        if (xmlPackage != "") {
            sendStatusWithText(2, xmlPackage);
        } else {
            sendStatusWithText(1, null);
        }
    }

    /**
     * Send the HEAD download's status.
     *
     * @param status the status (1 = error, 2 = complete)
     */
    private void sendHeadStatus(int status) {
        // Same retry rules as sendStatus. The HEAD download path uses this one.
        if (handler != null) {
            if (status == 1) {
                if (maxRetries == 0 || retryIntervalSeconds == 0) {
                    handler.sendMessage(Message.obtain(handler, status, this)); // If no retries are set, send the message immediately
                } else if (retryCount == maxRetries) {
                    handler.sendMessage(Message.obtain(handler, status, this)); // If we ran out of retry attempts, send an error message
                } else {
                    startRetryTimer();
                }
            } else {
                handler.sendMessage(Message.obtain(handler, status, this));
            }
        }
    }

    /**
     * Write entity to file.
     *
     * @param entity the entity
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void writeEntityToFile(HttpEntity entity) throws IOException {

        InputStream is = entity.getContent();

        if (is != null) {
            // Appends when resuming after a 206, so the new bytes extend the partial file. A 200
            // response resets bytesDownloaded to 0 first, so the file is overwritten from the
            // start.
            FileOutputStream fos = new FileOutputStream(targetFile, bytesDownloaded > 0);

            try {
                byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
                int len;
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                    bytesDownloaded += len;
                }

                // Example: 1,000 bytes on disk plus a 206 body of Content-Length 500 gives
                // expectedLength 1,500. Only when all 500 arrive is the file moved out of cacheDir. A
                // shorter read leaves the partial file in cacheDir for a later run to resume. A body
                // without Content-Length (chunked, contentLength -1) is whole once its stream ends.
                if (bytesDownloaded == expectedLength || contentLength < 0) { // Only declare the file as downloaded if we got the whole thing
                    File filePath = new File(destinationDir); // Move the file into the destination directory
                    // A failed move is reported as error status 1, which may start the retry timer.
                    if (!targetFile.renameTo(new File(filePath, targetFile.getName()))) {
                        sendStatus(1); // If the file could not be moved, send an error message
                    } else {
                        sendStatus(2);
                    }
                }
            } finally {
                fos.close();
                is.close();
            }
        }
    }

    /**
     * Apply timeouts.
     */
    private void applyTimeouts() {
        if (getRequest != null) {
            // Asset downloads use timeoutSeconds for both connect and read. Other GET types get
            // twice as long to connect. Example: timeoutSeconds 10 gives a playlist 20,000 ms to
            // connect and 10,000 ms per read.
            if (request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET) {
                // The connection timeout and the socket timeout are identical with asset downloads
                HttpConnectionParams.setConnectionTimeout(getRequest.getParams(), timeoutSeconds * 1000);
            } else {
                HttpConnectionParams.setConnectionTimeout(getRequest.getParams(), (timeoutSeconds << 1) * 1000);
            }
            HttpConnectionParams.setSoTimeout(getRequest.getParams(), timeoutSeconds * 1000);
        } else if (headRequest != null) {
            // Only HEAD-type downloads get a connect timeout here; the read timeout is always
            // applied.
            if (request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD) {
                HttpConnectionParams.setConnectionTimeout(headRequest.getParams(), timeoutSeconds * 1000);
            }
            HttpConnectionParams.setSoTimeout(headRequest.getParams(), timeoutSeconds * 1000);
        }
    }

    /**
     * Start retrying download.
     */
    private void startRetryTimer() {
        // At most one pending timer per task, so a second error while it waits does not schedule
        // another.
        if (retryTimer == null) {
            // The same value is the delay and the period, but RetryTask cancels the timer on its
            // first run, so it fires once. Example: 5 seconds re-queues the task after 5,000 ms.
            int timerInMilliseconds = retryIntervalSeconds * 1000;
            retryTimer = new Timer();
            retryTimer.schedule(new RetryTask(this), timerInMilliseconds, timerInMilliseconds);
        }
    }

    /**
     * Enqueue.
     *
     * @return true, if successful
     */
    final boolean enqueue() {
        DownloadQueue.getInstance().add(this);
        return true;
    }

    /**
     * Cancel.
     */
    final void cancel() {
        // Only asset, HEAD and playlist downloads react to cancel(). cancelled is set before
        // aborting so the asset path treats the resulting exception as a normal exit, not an
        // error.
        if (request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET ||
            request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD ||
            request.downloadType == DownloadType.YUME_DOWNLOADTYPE_PLAYLIST) {
            cancelled = true;
            cancelRetryTimer();
            if (request.downloadType == DownloadType.YUME_DOWNLOADTYPE_HEAD) {
                abortHead();
            } else if (request.downloadType == DownloadType.YUME_DOWNLOADTYPE_ASSET || request.downloadType == DownloadType.YUME_DOWNLOADTYPE_PLAYLIST) {
                abortGet();
            }
        }
    }

    /**
     * With a request in place the worker is running it: abort the connection, interrupt the worker
     * and wait for it to end. This must not run on the worker thread, since join would wait on
     * itself. Without a request the task has not started and is only taken out of the queue.
     */
    final void abortGet() {
        if (getRequest != null) {
            getRequest.abort();
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
        } else {
            DownloadQueue.getInstance().remove(this);
        }
    }

    /**
     * Same as abortGet, for the HEAD request.
     */
    final void abortHead() {
        if (headRequest != null) {
            headRequest.abort();
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
        } else {
            DownloadQueue.getInstance().remove(this);
        }
    }

    /**
     * Cancel retry timer.
     */
    public final void cancelRetryTimer() {
        // Clearing the reference lets startRetryTimer schedule a fresh timer after a later
        // failure.
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        HttpResponse response = null;
        // Reset each run so a stop from an earlier attempt does not hide errors in this one.
        if (stopped) {
            stopped = false;
        }
        if (handler != null) {
            // The started status carries no task object and goes out before the type is checked,
            // even for NONE.
            handler.sendMessage(Message.obtain(handler, 0));
        }
        switch (request.downloadType) {
        // Returns without leaving the queue or starting the next waiting download.
        case YUME_DOWNLOADTYPE_NONE:
            return;
        case YUME_DOWNLOADTYPE_PLAYLIST:
            try {
                getRequest = new HttpGet(url);
                applyTimeouts();
                // Only playlist requests run with httpContext; the other types use the client's
                // default context.
                response = httpClient.execute(getRequest, httpContext);
                // Without a handler the response is only drained and nothing is reported. The
                // other request types work the same way.
                if (handler != null) {
                    StatusLine statusLine = response.getStatusLine();
                    statusCode = statusLine.getStatusCode();
                    reasonPhrase = statusLine.getReasonPhrase();
                    if (statusCode == 200) {
                        readTextEntity(response.getEntity());
                    } else {
                        sendStatusWithText(1, null);
                    }
                }
                // Consuming the entity releases the connection so the shared httpClient can reuse
                // it.
                response.getEntity().consumeContent();
            } catch (Exception e) {
                sendStatusWithText(1, null);
                try {
                    if (response != null && response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                } catch (IOException f) {
                }
            }
            break;
        case YUME_DOWNLOADTYPE_BITMAP:
            try {
                getRequest = new HttpGet(url);
                applyTimeouts();
                response = httpClient.execute(getRequest);
                if (handler != null) {
                    StatusLine statusLine = response.getStatusLine();
                    statusCode = statusLine.getStatusCode();
                    reasonPhrase = statusLine.getReasonPhrase();
                    if (statusCode == 200) {
                        HttpEntity imgEntity = response.getEntity();
                        contentLength = imgEntity.getContentLength();
                        // BufferedHttpEntity reads the whole image into memory first. decodeStream
                        // returns null for data it cannot decode, and status 2 is still sent.
                        bitmap = BitmapFactory.decodeStream((new BufferedHttpEntity(imgEntity)).getContent()); // Cache the image
                        handler.sendMessage(Message.obtain(handler, 2, this));
                    } else {
                        handler.sendMessage(Message.obtain(handler, 1, this));
                    }
                }
                response.getEntity().consumeContent();
            } catch (Exception e) {
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, 1, this));
                }
                try {
                    if (response != null && response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                } catch (IOException f) {
                }
            }
            break;
        case YUME_DOWNLOADTYPE_ASSET:
            try {
            	// Connect to the server and stream down the file
                bytesDownloaded = 0; // How many bytes we've downloaded
                expectedLength = 0;
                String fileName = DownloadCache.fileNameForUrl(url);
                // A cached URL reports completion without any request and goes on to queue
                // processing.
                if (cache.isCached(url)) {
                    // Already available, nothing to download
                    sendStatus(2);
                    break;
                }

                File filePath = new File(cacheDir);
                targetFile = new File(filePath, fileName);
                // A file already in cacheDir is a partial download whose length becomes the resume
                // offset. Example: 4,096 bytes on disk sends "Range: bytes=4096-".
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                    bytesDownloaded = 0L;
                } else {
                    // Resume an interrupted download
                    bytesDownloaded = targetFile.length();
                }
                getRequest = new HttpGet(url);
                if (bytesDownloaded > 0) {
                    getRequest.addHeader("Range", "bytes=" + bytesDownloaded + "-");
                }
                applyTimeouts();
                response = httpClient.execute(getRequest);
                if (handler != null) {
                    StatusLine statusLine = response.getStatusLine();
                    statusCode = statusLine.getStatusCode();
                    reasonPhrase = statusLine.getReasonPhrase();
                    HttpEntity httpEntity = response.getEntity();
                    contentLength = httpEntity.getContentLength();
                    // 200 means the whole body is coming, so the download restarts from zero. 206
                    // means the Range was honoured and Content-Length counts only the remaining
                    // bytes. Any other code is an error.
                    switch(statusCode) {
                      case 200:
                          // Start a download from scratch
                          bytesDownloaded = 0L;
                          expectedLength = contentLength;
                          writeEntityToFile(httpEntity);
                          break;
                      case 206:
                          // Continue a download
                          expectedLength = contentLength + bytesDownloaded;
                          writeEntityToFile(httpEntity);
                          break;
                      default:
                          sendStatus(1);
                    }
                }
                response.getEntity().consumeContent();
            } catch (Exception e) {
                // Aborting the request and interrupting the worker surface here as exceptions.
                // Those exits send neither an error nor a retry.
                if (stopped || cancelled) { // Exiting a download is not an error
                    break;
                }
                sendStatus(1);
                try {
                    if (response != null && response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                } catch (IOException f) {
                }
            }
            break;
        case YUME_DOWNLOADTYPE_PFTRACKER:
            try {
                getRequest = new HttpGet(url); // Set up Get request
                applyTimeouts();
                response = httpClient.execute(getRequest);
                if (handler != null) {
                    StatusLine statusLine = response.getStatusLine();
                    statusCode = statusLine.getStatusCode();
                    reasonPhrase = statusLine.getReasonPhrase();
                    if (statusCode == 200) {
                        handler.sendMessage(Message.obtain(handler, 2, this));
                    } else {
                        handler.sendMessage(Message.obtain(handler, 1, this));
                    }
                }
                response.getEntity().consumeContent();
            } catch (Exception e) {
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, 1, this));
                }
                try {
                    if (response != null && response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                } catch (IOException f) {
                }
            }
            break;
        case YUME_DOWNLOADTYPE_HEAD:
            // -1 means unknown until a Content-Length header is read.
            contentLength = -1L;
            headRequest = new HttpHead(url);
            try {
                HttpResponse headResponse = httpClient.execute(headRequest);
                if (headResponse.getStatusLine().getStatusCode() == 200) {
                    Header[] headers = headResponse.getHeaders("Content-Length");
                    if (headers.length > 0) {
                        // A value that is not a number throws and is reported as error status 1 by
                        // the catch.
                        contentLength = Long.parseLong(headers[0].getValue());
                        sendHeadStatus(2);
                    } else {
                        sendHeadStatus(1); // Without a Content-Length the asset's length stays unknown
                    }
                } else {
                    sendHeadStatus(1);
                }
            } catch (Exception e) {
                sendHeadStatus(1);
            }
            break;
        default:
            return;
        }
        // Check for another waiting downloads, once the current download finishes
        DownloadQueue dq = DownloadQueue.getInstance();
        // Only a branch ending in break reaches here, including the asset cache hit. That is what
        // removes this task and starts the next waiting download.
        dq.downloads.remove(this);
        dq.processQueue();
    }

}
