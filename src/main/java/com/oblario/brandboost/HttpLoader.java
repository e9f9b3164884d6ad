/*
 * Sends a GET request. With async false, load does the work on the calling thread and calls the
 * listener there. With async true it starts a new thread and posts the delivery to the main
 * looper. fetch treats any status outside 200 to 299 as a failure and reads a successful body as
 * UTF-8. Whether the listener is called is decided by the canceled flag at delivery time.
 */
package com.oblario.brandboost;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request over HttpURLConnection. With async set, it runs on a background thread and the answer is handed to
 * the listener on the main thread.
 */
public class HttpLoader {

    public static interface Listener {
        /**
         * @param failure Null on success; the reason when the status isn't 2xx or the request failed.
         */
        public void onResponse(int what, int httpStatusCode, String contents, Bundle callbackData, Throwable failure);
    }

    /**
     * The same 10 seconds applies separately to the connect and to each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * It must be set before load, which reads it once per call.
     */
    public boolean async = false;

    private Context context;
    private String responseTag;
    /**
     * It is volatile because cancel and the delivery may run on different threads.
     */
    private volatile boolean canceled = false;

    public HttpLoader(Context context) {
        this.context = context;
    }

    public void setResponseTag(String tag) {
        responseTag = tag;
    }

    /**
     * Stops the delivery of the answer.
     */
    public void cancel() {
        canceled = true;
    }

    public void load(final URL url, final Listener listener, final int what, final Bundle callbackData) {
        if (!async) {
            fetch(url, listener, what, callbackData, null);
            return;
        }

        // The Handler is bound to the main looper, so delivery goes to the main thread whatever
        // thread calls load.
        final Handler mainThread = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, listener, what, callbackData, mainThread);
            }
        }).start();
    }

    private void fetch(URL url, final Listener listener, final int what, final Bundle callbackData, Handler deliverOn) {
        // The status stays 0 when no response arrives. A connect timeout, for example, gives
        // status 0, null contents and the timeout exception as the failure.
        int status = 0;
        String contents = null;
        Throwable failure = null;

        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", UserAgent.VALUE);

            try {
                status = connection.getResponseCode();

                if (status < 200 || status > 299) {
                    // A 404, for example, is delivered with status 404, null contents and this
                    // exception as the failure.
                    throw new IOException("HTTP status " + status + " from " + url);
                }

                contents = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = e;
        }

        final int statusCode = status;
        final String body = contents;
        final Throwable reason = failure;
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the delivery runs, so a cancel made after the request
                // was sent still stops the listener.
                if (!canceled) {
                    listener.onResponse(what, statusCode, body, callbackData, reason);
                }
            }
        };

        if (deliverOn == null) {
            delivery.run();
        } else {
            deliverOn.post(delivery);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }

            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
