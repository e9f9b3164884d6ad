/*
 * Network request that fetches a bitmap with an ImageDownloadTask instead of the base class's
 * HttpLoader, passing the first bitmap of the result to onData or reporting a failure through
 * onError; test mode yields a 1x1 bitmap.
 */
package com.oblario.wtads.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.oblario.brandboost.util.ImageDownloadTask;

import java.net.URL;

public class ImageRequest extends NetworkRequest {

	ImageDownloadTask imageTask;

    public ImageRequest(Context context, String url, Callback callback, boolean autoStart, boolean testMode) {
        super(context, url, callback, "IMAGE", autoStart, testMode);
	}
	
	@Override
	protected void loadContent(String type, final URL url) {
		imageTask = new ImageDownloadTask(new ImageDownloadTask.Listener() {
			
			@Override
			public void onComplete(Bitmap[] result) {
		        // Marked complete before the check; when the image fails, onError then sets status
		        // to NetStatusError.
		        lastStatus = status = RequestStatus.NetStatusComplete;
	        	
		        if ( result[0] == null ) {
				    onError(new Throwable("Image failed to load"), url.toString());
		        } else {
		        	onData(result[0]);
		        }				
			}

		});
		
		imageTask.execute(url);
	}

	@Override
	protected Object createTestData() {
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}
	
}
