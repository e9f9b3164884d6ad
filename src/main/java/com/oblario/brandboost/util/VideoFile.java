package com.oblario.brandboost.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.oblario.wtads.network.NetworkRequest;
import com.oblario.wtads.network.VideoRequest;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A VAST video ad: parses the VAST answer, downloads its media file (or plays it from its URL), calls its impression
 * URL once the video can play, and makes the view that plays it.
 */
public class VideoFile {

    public static interface Listener {
        public void onDownloadStart(String url);

        public void onDownloadError(Throwable exception);

        public void onDownloadComplete(String localPath);

        public void onProgress(int num, int denom);

        public void onPhoneHome(String phoneHomeURL);

        public void onStart();

        public void onComplete();

        public void onClickthrough(String url);
    }

    private Context context;
    private Listener listener;
    private String mediaUrl;
    private String mediaType;
    private String impressionUrl;
    private String clickThroughUrl;
    private int duration;
    private boolean playFromUrl = false;
    private VideoRequest request;
    private String localPath;
    private VideoView videoView;
    private boolean paused = false;

    /**
     * Parses the VAST answer. Throws when it has no playable media file or no duration.
     */
    public VideoFile(Context context, String content, Listener listener) throws Exception {
        this.context = context;
        this.listener = listener;

        Document vast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(content.getBytes("UTF-8")));
        NodeList mediaFiles = vast.getElementsByTagName("MediaFile");

        for (int x = 0; x < mediaFiles.getLength() && mediaUrl == null; x++) {
            Element mediaFile = (Element) mediaFiles.item(x);
            String type = mediaFile.getAttribute("type");

            if (type.equalsIgnoreCase("video/mp4") || type.equalsIgnoreCase("video/3gpp")) {
                mediaType = type;
                mediaUrl = mediaFile.getTextContent().trim();
            }
        }

        if (StringUtil.isEmpty(mediaUrl)) {
            throw new IllegalArgumentException("The VAST answer has no playable media file");
        }

        // HH:MM:SS or HH:MM:SS.mmm
        String[] time = text(vast, "Duration").split(":");
        duration = Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + (int) Double.parseDouble(time[2]);

        impressionUrl = text(vast, "Impression");
        clickThroughUrl = text(vast, "ClickThrough");
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * True when the content is a VAST document.
     */
    public static boolean isVideo(String content) {
        return content.contains("<VAST");
    }

    /**
     * True when the VAST answer may no longer be played: its Expires element (the seconds for which it may be played,
     * as of VAST 4.1) is zero or less, or not a number.
     */
    public static boolean isExpired(String content) {
        int start = content.indexOf("<Expires>");
        int end = content.indexOf("</Expires>");

        if (start < 0 || end < start) {
            return false;
        }

        try {
            return Integer.parseInt(content.substring(start + "<Expires>".length(), end).trim()) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public void setPlayFromUrl(boolean playFromUrl) {
        this.playFromUrl = playFromUrl;
    }

    public void process() {
        listener.onDownloadStart(mediaUrl);
    }

    /**
     * Downloads the media file into the app's cache, or, when playing from the URL, lets the video play at once.
     */
    public void beginDownload() {
        if (playFromUrl) {
            phoneHome();
            return;
        }

        request = new VideoRequest(context, mediaUrl, new NetworkRequest.Callback() {
            @Override
            public void onData(Object data) {
                localPath = data.toString();
                phoneHome();
                listener.onDownloadComplete(localPath);
            }

            @Override
            public void onError(Throwable e, String src) {
                listener.onDownloadError(e);
            }
        }, new VideoRequest.ProgressListener() {
            @Override
            public void onProgress(int progress, int max, int secondsLeft) {
                listener.onProgress(progress, max);
            }
        }, mediaType, null, true, false);
    }

    // The video can play: call the impression URL.
    private void phoneHome() {
        if (impressionUrl.length() > 0) {
            new NetworkRequest(context, impressionUrl, null);
        }

        listener.onPhoneHome(impressionUrl);
    }

    /**
     * Makes the view that plays the video, from the downloaded file or from its URL, and starts it.
     */
    public RelativeLayout createView(Activity activity) {
        RelativeLayout layout = new RelativeLayout(activity);
        Player player = new Player();

        videoView = new VideoView(activity);

        if (localPath != null) {
            videoView.setVideoPath(localPath);
        } else {
            videoView.setVideoURI(Uri.parse(mediaUrl));
        }

        videoView.setOnPreparedListener(player);
        videoView.setOnCompletionListener(player);
        videoView.setOnTouchListener(player);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(videoView, params);

        videoView.start();
        return layout;
    }

    /**
     * The video's length in seconds.
     */
    public int getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        videoView.pause();
        paused = true;
    }

    public void resume() {
        videoView.start();
        paused = false;
    }

    public void stop() {
        if (videoView != null) {
            videoView.stopPlayback();
        }

        paused = false;
    }

    /**
     * Stops the download.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

    public void release() {
        stop();
        videoView = null;
    }

    public void deleteDownload() {
        if (localPath != null) {
            new File(localPath).delete();
            localPath = null;
        }
    }

    private class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnTouchListener {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            listener.onStart();
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            listener.onComplete();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && clickThroughUrl.length() > 0) {
                listener.onClickthrough(clickThroughUrl);
            }

            return true;
        }
    }
}
