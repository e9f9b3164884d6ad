/*
 * Downloads the first URL into a file on AsyncTask's background thread. The constructor fixes the
 * target path, either the given file or a new file in the app's cache. doInBackground copies the
 * stream in 16 KB chunks and publishes bytes done, total bytes and an estimate of the seconds
 * left. onProgressUpdate and onPostExecute forward these to the listener on the main thread.
 */
package com.oblario.brandboost.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.oblario.brandboost.UserAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a video to a file off the main thread, reporting its progress.
 */
public class VideoDownloadTask extends AsyncTask<URL, Integer, String> {

    public static interface Listener {
        /**
         * @param filespec The downloaded file, or null when the download failed.
         */
        public void onComplete(String filespec);

        public void onProgress(int progress, int max, int secondsLeft);
    }

    private Listener listener;
    private String filePath;

    /**
     * @param outputFile Where the video goes; null for a new file in the app's cache.
     */
    public VideoDownloadTask(Context context, String type, Listener listener, String outputFile) {
        this.listener = listener;
        filePath = outputFile;

        if (filePath == null) {
            // The extension is the MIME subtype, so "video/mp4" gives ".mp4". A type with no slash
            // is used whole, so "mp4" also gives ".mp4".
            String extension = "." + type.substring(type.indexOf('/') + 1);
            // nanoTime makes the names differ between downloads.
            filePath = new File(context.getCacheDir(), "wtads-video-" + System.nanoTime() + extension).getAbsolutePath();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    protected String doInBackground(URL... urls) {
        try {
            URLConnection connection = urls[0].openConnection();
            connection.setRequestProperty("User-Agent", UserAgent.VALUE);
            // This is -1 when the server gives no length, and then the estimate below is always 0.
            int total = connection.getContentLength();
            long started = SystemClock.elapsedRealtime();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(filePath);

            try {
                byte[] buffer = new byte[16384];
                int done = 0;

                // Cancellation is checked after each read, so a chunk read after the cancel is not
                // written.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    out.write(buffer, 0, count);
                    done += count;

                    long elapsed = Math.max(1, SystemClock.elapsedRealtime() - started);
                    // With a total of 1,000,000 bytes and 250,000 done after 2,000 ms, the
                    // estimate is 750,000 × 2,000 / 250,000 / 1,000 = 6 seconds. elapsed is a
                    // long, so the product does not overflow int.
                    int secondsLeft = total > done ? (int) ((total - done) * elapsed / done / 1000) : 0;
                    publishProgress(done, total, secondsLeft);
                }
            } finally {
                in.close();
                out.close();
            }

            // On cancel AsyncTask calls onCancelled instead of onPostExecute, so the listener's
            // onComplete is not called.
            return isCancelled() ? null : filePath;
        } catch (Exception e) {
            Logger.error("Video failed to download from " + urls[0] + ": " + e);
            // Removes the partly written file, so a failed download leaves no file at the path.
            new File(filePath).delete();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        listener.onProgress(progress[0], progress[1], progress[2]);
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onComplete(result);
    }
}
