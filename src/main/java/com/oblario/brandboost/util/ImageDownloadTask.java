/*
 * Opens the first URL with the SDK's User-Agent and decodes it into a Bitmap on AsyncTask's
 * background thread. onPostExecute then hands the result to the listener on the main thread. A
 * failure is logged and leaves the one element null, so the listener receives an array even when
 * the image can't be loaded.
 */
package com.oblario.brandboost.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.oblario.brandboost.UserAgent;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Decodes the image at a URL off the main thread.
 */
public class ImageDownloadTask extends AsyncTask<URL, Void, Bitmap[]> {

    public static interface Listener {
        /**
         * @param result One element: the image, or null when it failed to load.
         */
        public void onComplete(Bitmap[] result);
    }

    private Listener listener;

    public ImageDownloadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap[] doInBackground(URL... urls) {
        Bitmap[] result = new Bitmap[1];

        try {
            URLConnection connection = urls[0].openConnection();
            connection.setRequestProperty("User-Agent", UserAgent.VALUE);
            InputStream in = connection.getInputStream();

            try {
                // decodeStream also returns null for data that is not an image, and that case is
                // not logged.
                result[0] = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.error("Image failed to load from " + urls[0] + ": " + e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap[] result) {
        listener.onComplete(result);
    }
}
