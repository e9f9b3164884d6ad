package com.oblario.wtads.network;

import android.content.Context;
import android.os.Bundle;

import com.oblario.brandboost.HttpLoader;
import com.oblario.brandboost.util.Logger;
import com.oblario.brandboost.util.NetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkRequest implements Runnable {
    // NetworkRequest::Callback
    //
    // This interface defines the callback for the NetworkRequest class.  A listener
    // must implement this interface if the task of the caller is to receive and
    // process a network response.
    public static interface Callback {

        // NetworkRequest::Callback::onData
        //
        // This method is invoked by the NetworkRequest.onData method with the
        // data returned by a request.
        public abstract void onData(Object data);

        // NetworkRequest::Callback::onError
        //
        // This method is invoked by the NetworkRequest.onError method when a request
        // fails and no retry is scheduled.
        public abstract void onError(Throwable e, String src);

    }

    public URL url;
    
    public Error error;
    
    public String failureUrl;

    protected Context context;

    // Constants
    final int connectTimeout     = 10;
    final int readTimeout        = 10;
    private String responseTag   = null;

    // Object attributes
    private Bundle              requestBundle  = null;
    private String              contentType;                 // Content type of the request
    
    private HttpLoader          loader;             // Network loader object for the current request

    public  RequestStatus       status         = RequestStatus.NetStatusNone;    // Status of this request
    public  RequestStatus       lastStatus     = RequestStatus.NetStatusNone;    // Most recent state of this request
    public  boolean             autoStart      = true;
    public  boolean             testMode       = false;
    public  boolean             retryEnabled   = false; // Determines whether retries are allowed in the case of a network error
    public  int                 retryDelaySeconds = 10; // Optional number of seconds to wait before retrying the request

    private ScheduledThreadPoolExecutor retryExecutor = null;
    private Callback                    listener;
    private HttpLoader.Listener         handler;              // Response handler for inbound network calls

    private class ResponseHandler implements HttpLoader.Listener {
    	
    	private NetworkRequest owner = null;
    	
    	public ResponseHandler(NetworkRequest owner) {
    		this.owner = owner;    		
    	}

		@Override
		public void onResponse(int what, int httpStatusCode, String contents, Bundle callbackData, Throwable failureReason) {
		    Logger.debug("ADSDK -- NETWORK REQUEST: Received callback message (URL: " + url.toString());

		    if ( failureReason != null ) {
			    Logger.error("ADSDK -- NETWORK REQUEST: Processing error to " + url.toString());

				owner.onError(failureReason, url.toString());
		    } else {
		    	Logger.debug("ADSDK -- NETWORK REQUEST: Success message received for call to " + url.toString());
			    onData(contents);
		    }
		}    	
    }

    //
    // NetworkRequest(Context, String, Callback)
    //
    // Initializes the network request
    public NetworkRequest(Context context, String url, Callback callback) {
        this(context, url, callback, "TEXT", true);
    }

    //
    // NetworkRequest(Context, String, Callback, String, boolean)
    //
    // Initializes the network request
    public NetworkRequest(Context context, String url, Callback callback, String type, boolean autoStart) {
    	this(context, url, callback, type, autoStart, false);
    }
    
    public NetworkRequest(Context context, String urlString, Callback callback, String type, boolean autoStart, boolean testMode) {

        this.context   = context;
        this.testMode  = testMode;
        
        if ( urlString.indexOf("://") < 0 )
        	urlString = "http://" + urlString;
        
        try {
			init(new URL(urlString), callback, type, autoStart);
        } catch (MalformedURLException e) {
        	this.listener     = callback;
        	this.contentType  = type;
        	onError(e, urlString);
		}
    }

    //
    // init(URL, Callback, String, boolean)
    //
    // Initializes members and ivars specific to this object
    private void init(URL url, Callback callback, String type, boolean autoStart) {

        this.url           = url;
        this.loader        = null;
        this.error         = null;
        this.failureUrl    = null;
        this.requestBundle = null;
        this.contentType   = type;
        this.listener      = callback;

        Logger.debug("ADSDK -- NETWORK REQUEST: Request initialized to " + url.toString() + ", type " + type + ".");
        
        if ( autoStart )
        	start();
    }

    //
    // start()
    //
    // Starts the request.  In test mode, test data is delivered instead; otherwise
    // connectivity is checked and the content is loaded.
    protected void start() {
        
        Logger.debug("ADSDK -- NETWORK REQUEST: Initiating request to " + url.toString() + ".");
        
        status          = RequestStatus.NetStatusNone;
        lastStatus      = RequestStatus.NetStatusInitiated;

        if ( testMode ) {
        	onData(createTestData());
        	return;
        }
        
        if ( !NetworkUtil.isConnected(context)) {
		    onError(new Throwable("No connectivity"), url.toString());
		    return;
        }
        
		loadContent(contentType, url);
    }
    
    protected void loadContent(String type, URL url) {
    	handler         = new ResponseHandler(this);

        if ( !"HTML".equals(type) && !"TEXT".equals(type) ) {
		    onError(new Throwable("Unsupported content type"), url.toString());
		    return;
        }
        
        loader = new HttpLoader(context);
        loader.async = true;
        loader.setResponseTag(getResponseTag());        
        loader.load(url, handler, 0, requestBundle);    	
    }

    //
    // onError(Throwable, String)
    //
    // This handler notifies the object that the attempt to retrieve data from the
    // endpoint has failed.  If retries are enabled, the request is scheduled again;
    // otherwise the failure is recorded and, if the listener attribute has been set,
    // that object's onError method is called with the same original parameters.
    public void onError(Throwable e, String src) {

        Logger.error("ADSDK -- NETWORK REQUEST: Error encountered with connection to " + src + ":" + e.getLocalizedMessage());

        if ( retryEnabled ) {
            Logger.error("                          Retrying request in " + retryDelaySeconds + " seconds.");

            if ( retryExecutor == null )
                retryExecutor = new ScheduledThreadPoolExecutor(5);

            retryExecutor.schedule(this, retryDelaySeconds, TimeUnit.SECONDS);
            
            status     = RequestStatus.NetStatusError;
            lastStatus = RequestStatus.NetStatusWaitingForRetry;
        } else {
        	failureUrl = src;
        	error      = new Error(e.getMessage());
            lastStatus = status = RequestStatus.NetStatusError;
            
            if ( listener != null ) {
                listener.onError(e, src);
            }
        }
    }

    //
    // cancel()
    //
    // Cancels a request and any pending retries.
    public void cancel() {
    	
    	if ( loader != null ) {
    		loader.cancel();
    	}

    	retryEnabled = false;

    	if ( retryExecutor != null ) {
    		retryExecutor.shutdownNow();
    	}
    }
    
    //
    // void onData(Object)
    //
    // Receives the responseData returned from a particular HTTP endpoint.  If the
    // listener attribute has been set, this method will pass the responseData
    // data to the listener's onData callback method.
    public void onData(Object data) {

    	loader = null;
    	
    	// A retry's executor is done once the data is in; its thread would stay alive otherwise.
    	if ( retryExecutor != null ) {
    		retryExecutor.shutdown();
    		retryExecutor = null;
    	}
    	
    	if ( listener != null ) {
    		listener.onData(data);
    	}
    	
    }
    
    //
    // Object createTestData()
    //
    // Generates dummy test data for a particular request.
    protected Object createTestData() {
    	
    	Object result;
    	
    	String typeString;
    	
    	typeString = contentType.toUpperCase();
    	
    	Logger.debug("ADSDK -- NETWORK REQUEST: Test response data returned for type " + contentType);
    	
    	if ( "HTML".equals(typeString) || "TEXT".equals(typeString) ) {
    		result = "<html><body><h2><center>Sample Data</center></h2></body></html>";
    	} else {
    		result = "Sample Data";
    	}
    	
    	return result;
    }

    //
    // run()
    //
    // Runnable interface, used to initiate automated retries of requests
    @Override
    public void run() {
        start();
    }

    protected String getResponseTag() {
    	return responseTag;
    }

}
