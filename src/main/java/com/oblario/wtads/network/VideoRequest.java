/*
 * Network request that downloads an MP4 or 3GPP video into a destination file with a
 * VideoDownloadTask, forwarding download progress to an optional ProgressListener and delivering
 * the saved file path through onData. The constructor starts the request itself so the mime type
 * and output file are settled first, and getFilePath reports the path during or after the
 * download.
 */
package com.oblario.wtads.network;

import android.content.Context;

import com.oblario.brandboost.util.VideoDownloadTask;

import java.net.URL;

public class VideoRequest extends NetworkRequest {

    public static interface ProgressListener {

        public void onProgress(int progress, int max, int secondsLeft);

    }

    VideoDownloadTask videoTask;
    String filePath = null;
    ProgressListener progressListener;
    String outputFile;

    public VideoRequest(Context context, String url, Callback callback, ProgressListener progressCallback, String type, String destinationFile, boolean autoStart,
            boolean testMode) {
        // autoStart is passed as false so the base constructor can't start before outputFile is
        // set and the type is checked; retries stay off.
        super(context, url, callback, type, false, testMode);
        retryEnabled = false;
        progressListener = progressCallback;
        // The mime type check ignores case, so "VIDEO/MP4" passes; any other type is reported
        // through onError and the request never starts.
        if (!type.equalsIgnoreCase("video/mp4") && !type.equalsIgnoreCase("video/3gpp")) {
            onError(new Throwable("Unsupported mime type"), url);
            return;
        }

        outputFile = destinationFile;

        // A malformed URL was reported by the base constructor, which left url null.
        if (autoStart && this.url != null) {
            start();
        }

    }

    @Override
    protected void loadContent(String type, final URL url) {
        videoTask = new VideoDownloadTask(context, type, new VideoDownloadTask.Listener() {

            @Override
            public void onComplete(String filespec) {
                filePath = filespec;
                if (filespec == null) {
                    onError(new Throwable("Video failed to load"), url.toString());
                } else {
                    onData(filespec);
                }

            }

            @Override
            public void onProgress(int progress, int max, int secondsLeft) {
                if (progressListener != null) {
                    progressListener.onProgress(progress, max, secondsLeft);
                }
            }

        }, outputFile);

        videoTask.execute(url);
    }

    @Override
    public void cancel() {
        if (videoTask != null) {
            videoTask.cancel(true);
        }

        super.cancel();
    }

    public String getFilePath() {
        // While no completed path is stored, the path is taken from the task, if one was created.
        if (filePath == null && videoTask != null) {
            filePath = videoTask.getFilePath();
        }
        return filePath;
    }

}
