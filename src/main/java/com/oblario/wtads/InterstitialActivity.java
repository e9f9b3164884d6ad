/*
 * Shows a full-screen interstitial ad, either HTML in a WebView or a video, with a control bar
 * that holds a skip/close button and a countdown. launch stores the Interstitial and caller
 * Context in static fields and starts the activity. onStart reads them and builds the content
 * once, or shows a progress view while video content is still pending. A Runnable posted on the
 * countdown view runs about once a second: it counts down the skip delay and any auto-close delay,
 * reveals the close button, and closes through closeWithReason, which hands off to the
 * Interstitial. Link taps set a flag that onResume checks to decide whether to close.
 */
package com.oblario.wtads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblario.brandboost.util.Logger;
import com.oblario.brandboost.util.VideoFile;
import com.oblario.wtads.network.ControlBar;

import java.util.Objects;

public class InterstitialActivity extends Activity implements AdHost {

	/**
	 * Static so that launch can pass the ad and caller context to the new instance without intent
	 * extras. launch must set both before the activity starts, because onCreate and onStart read
	 * them without null checks.
	 */
	private static Interstitial interstitial;
	private static Context hostContext;

	private static String logTag = "com.oblario.brandboost__" + InterstitialActivity.class.getSimpleName() ;
	private ControlBar controls;
	private Button closeButton;
	private JsBridge webHelper;
	private CloseListener closeListener;
	private RelativeLayout rootLayout;
	private RelativeLayout videoContainer;
	private TextView urlTextView;
	
	private WebView webView;
	private CountdownView countdownView;
	private ProgressBar progressBar;
	private RelativeLayout progressContainer;
	private float buttonTextSize;
	private float labelTextSize;
	/**
	 * Seconds left before the close button appears. addCountdownView sets it, positionControls
	 * overrides it, and each tick decrements it, so it can end below zero.
	 */
	private int countdownSeconds;
	private int countdownThreshold;	// the seconds where countdown displays in seconds-remaining.
	/**
	 * Zero means auto-close is off. The tick counts it down, and a touch on the WebView, showVideo
	 * and closeWithReason each reset it to zero.
	 */
	private int autoCloseSeconds;
	private boolean showCountdown;
	
	/**
	 * Set when a link leaves the ad. While it is set the tick stops counting, and
	 * checkPendingClose reads it and clears it on resume.
	 */
	private boolean browserOpened;
	
	public final int REASON_COMPLETED = 0;
	public final int DELAY_FROM_VIDEO = -1;
	public final int ALIGN_BOTTOM = RelativeLayout.ALIGN_PARENT_BOTTOM; 
	public final int BUTTON_TEXT_DP = 18;		// font size
	public final int LABEL_TEXT_DP = 20;		// font size
	/**
	 * The control bar takes this id, and the ABOVE rules of the video container and the video view
	 * refer to it, so content sits above the bar.
	 */
	public final int CONTROLS_VIEW_ID = 300;
	public final int DEFAULT_HEIGHT_DP = 250;
	/**
	 * Raw pixels, not dp: addWebView subtracts it directly from the display height.
	 */
	public final int RESERVED_BOTTOM_PX = 200;
	public final int DEFAULT_WIDTH_DP = 300;
	public final int WEBVIEW_INITIAL_SCALE = 100;
	public final int WEBVIEW_ID = 200;
	public final int REASON_BACK = 0;
	
	private int savedReason = REASON_BACK;
	private boolean pendingClose = false;
	public boolean closing = false;
		
	/**
	 * Use this to launch an instance of InterstitialActivity.
	 * 
	 * @param context
	 * @param interstitial - the interstitial object that contains the ad data.
	 */
	public static void launch( Context context, Interstitial interstitial)  {
		hostContext = context;
		InterstitialActivity.interstitial = interstitial;
		
		// The intent carries no extras. The ad reaches the new instance only through the static
		// fields assigned above.
		Intent intent = new Intent( context, InterstitialActivity.class );
		try {
			context.startActivity(intent);
		}
		
		catch( ActivityNotFoundException e ) {		
			// A missing manifest entry is logged rather than thrown, and the static fields stay
			// assigned.
			Logger.error(  logTag, InterstitialActivity.class.getName() + " not found. Have you declared this activity in your AndroidManifest.xml?" );
		}
		
	}
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any setContentView. Content views are only set later, from the onStart
        // paths.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        // create the root layout
        rootLayout = new RelativeLayout( this );
        rootLayout.setLayoutParams( new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT ));
        rootLayout.setGravity( Gravity.CENTER );

        // add a background view w/color = 0		
		View background = new View( hostContext );
		RelativeLayout.LayoutParams bgLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT );

		background.setBackgroundColor( Color.TRANSPARENT );

		rootLayout.addView( background, bgLayout );

		// the videoContainer is where the video or webview is placed.
		videoContainer = new RelativeLayout( hostContext );
		RelativeLayout.LayoutParams playerLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT );
		// This rule resolves against the control bar once createControlBar attaches it to
		// rootLayout with CONTROLS_VIEW_ID.
		playerLayout.addRule( RelativeLayout.ABOVE, CONTROLS_VIEW_ID );

		rootLayout.addView( videoContainer, playerLayout );

    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Keeps onStart from rebuilding the content each time the activity restarts, for example
		// on return from the browser. closeWithReason clears it.
		if(! contentShown ) {
			
			// scaledDensity includes the user's font scale. The sizes are pixels, later applied
			// with COMPLEX_UNIT_PX. With scaledDensity 2, button text is 36px and label text 24px.
			float density = hostContext.getResources().getDisplayMetrics().scaledDensity;
			buttonTextSize = BUTTON_TEXT_DP * density;
			labelTextSize = 12 * density;
			
			
			interstitial.setInterstitialActivity( this );
			
			// notify the app that content will be displayed
			if( interstitial.isDelegate() ) 
				interstitial.getDelegate().interstitialWillDisplay();
						
			// When content is not ready, only video gets a progress view. HTML that is not ready
			// shows nothing here.
			if( interstitial.isContentReady()) {
				if(! interstitial.isVideo() ) {
					loadContent( interstitial.getUrlBase(), interstitial.getContent() );
				}
				else {
					showVideo( interstitial.getVideoFile() );
				}
			}
			
			else {
				// no content yet - show the progress view and wait.
				if( interstitial.isVideo() )
					showLoadingView();		
			}

		}
			
	}

	@Override
	public void onPause() {
		super.onPause();
		// A playing video is paused when the activity leaves the foreground, and onResume resumes
		// any video found paused.
		if( interstitial != null && interstitial.videoFile != null && interstitial.videoFile.isPlaying() )
			interstitial.videoFile.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs before the resume below, so a close on return from the browser is decided before a
		// paused video restarts.
		checkPendingClose();
		if( interstitial != null && interstitial.videoFile != null && interstitial.videoFile.isPaused() )
			interstitial.videoFile.resume();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webView = new WebView( this );
		
		webView.setId( WEBVIEW_ID );
		webView.setWebChromeClient( new WebChromeClient() );
		webView.setWebViewClient( new WebViewClient() {
        	
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Returning true keeps the WebView from navigating. The URL goes to WTAds, and the
        		// flag lets checkPendingClose react when the user comes back.
        		markNavigated();
    			WTAds.sharedInstance.androidBrowser(url);
    			return true;
        	}
        
        } );
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setVerticalScrollBarEnabled(false);
		
		// disable caching so html gets reloaded.
		webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
				
		
		// enable HTML5 datastore.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
				
		webView.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// cancel auto-close 
				autoCloseSeconds = 0;			
				// Any touch cancels auto-close. Returning false still passes the event to the
				// WebView for scrolling and clicks.
				return false;
			}
		});
	}
	
	
	/**
	 * Sizes the WebView at 300x250 dp and shrinks it proportionally when it would not fit above
	 * the reserved bottom strip, then centres it in videoContainer.
	 */
	private void addWebView(RelativeLayout rootLayout) {
		Display display = ((Activity)hostContext).getWindowManager().getDefaultDisplay();		
		float density = getDensity();

		// default size - 250h x 300w dp.  convert to pixels
		
		int height = (int)(DEFAULT_HEIGHT_DP * density);
		int width = (int)(DEFAULT_WIDTH_DP * density);
		
		// check if there's room for the view with reserved bottom area.
		int maxHeight = display.getHeight() - RESERVED_BOTTOM_PX;
		
		if( height > maxHeight ) {
		
			// calculate scale adjustments
			float adj = (float)maxHeight / height;
			height = (int)(height * adj);
			width = (int)(width * adj);
			webView.setInitialScale( (int)(WEBVIEW_INITIAL_SCALE * density * adj));

			
		}
		
		// add the web view to the container layout.
		RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(width, height);

		webViewLayout.addRule( RelativeLayout.CENTER_IN_PARENT );
		videoContainer.addView(webView, webViewLayout);		
	}
	
	/**
	 * Uses plain density from the host's display, not scaledDensity, so font scale does not change
	 * the WebView size.
	 */
	private float getDensity() {
		DisplayMetrics metrics = new DisplayMetrics();		
		((Activity)hostContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
		
		
	
	/**
	 * Marks content as not shown so that a later onStart would rebuild it, turns off auto-close,
	 * then lets the Interstitial do the actual closing.
	 */
	public void closeWithReason(int reason) {
		contentShown = false;
		autoCloseSeconds = 0;
		// Stopping the tick here keeps it from decrementing after the ad closes or from closing it
		// a second time. There is no countdown view while the ad has not arrived yet.
		if( countdownView != null )
			countdownView.removeCallbacks( countdownTick );
		interstitial.closeInterstitial(reason);
	}
	
	/**
	 * On later calls, reuses the container built on the first call and only shows it again.
	 */
	public void showLoadingView() {
		if( progressContainer != null ) {
			progressContainer.setVisibility( View.VISIBLE );
			setContentView( progressContainer );
		}

		else {
			// A 300x50 box in raw pixels; the three rules all centre it in its parent.
			RelativeLayout.LayoutParams loadingLayout = new RelativeLayout.LayoutParams(300,50);
			progressContainer = new RelativeLayout( hostContext );
			loadingLayout.addRule( RelativeLayout.CENTER_HORIZONTAL );
			loadingLayout.addRule( RelativeLayout.CENTER_VERTICAL );
			loadingLayout.addRule( RelativeLayout.CENTER_IN_PARENT );
			progressContainer.setBackgroundColor( Color.TRANSPARENT );
			progressBar = new ProgressBar( hostContext, null, android.R.attr.progressBarStyleHorizontal );

			LinearLayout layout = new LinearLayout( hostContext );
			layout.setOrientation( LinearLayout.VERTICAL );
			layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));

			TextView message = createMessageView();
			layout.addView(message);
		
			layout.addView(progressBar);

			progressContainer.addView( layout, loadingLayout );

			setContentView( progressContainer );
			
			// Only the first-build branch sets contentShown; the reuse branch leaves it as it is.
			contentShown = true;
		}
	}
	
	private TextView createMessageView() {
		TextView message = new TextView( hostContext );
		message.setTextSize( TypedValue.COMPLEX_UNIT_PX, labelTextSize );
		message.setGravity( Gravity.CENTER );
		message.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
		message.setText( interstitial.settings.getProgressText());
		return message;
	}
	
	/**
	 * Does nothing until showLoadingView has created the bar and its container.
	 */
	public void updateProgress(int value, int max) {
		if( progressBar != null && progressContainer != null ) {
			progressBar.setMax(max);
			progressBar.setProgress(value);	
		}

	}

	public void hideLoadingView() {
		if( progressContainer != null ) {
			progressContainer.setVisibility( View.INVISIBLE );
		}
	}
	
	/**
	 * Builds the video screen. The control bar must exist before the countdown and close button
	 * are added to it, and showCountdown must be set before addCountdownView reads it.
	 */
	public void showVideo( VideoFile videoFile ) {		
		RelativeLayout view = videoFile.createView(this);
		view.setId( 100 );
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ABOVE, CONTROLS_VIEW_ID);
		layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT );
		videoContainer.addView( view, layoutParams );
		
		createControlBar();
		
		setContentView( rootLayout );
		
		showCountdown = interstitial.settings.getShowSkipText();
		
		// Example: a 20 s skip delay on a 15 s video turns the countdown text off.
		if( interstitial.settings.getSkipDelay() > videoFile.getDuration() )
			showCountdown = false;
		
		addCountdownView( rootLayout, ALIGN_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT  );
		
		// Runs after addCountdownView because it may hide countdownView and it overrides
		// countdownSeconds.
		positionControls( rootLayout, ALIGN_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, interstitial.settings.getSkipDelay() );
		
		// Shows the progress text under the video until onVideoStarted hides it.
		if( interstitial.isPlayFromUrl() ) {
			urlTextView = createMessageView();
			controls.addAligned( urlTextView, RelativeLayout.CENTER_HORIZONTAL);
		}

		else 
			urlTextView = null;
		contentShown = true;
		// Videos do not auto-close; only loadContent sets autoCloseSeconds.
		autoCloseSeconds = 0;
	}
	
	/**
	 * Starts the countdown tick when skip is enabled, or hides the whole control bar otherwise.
	 * loadContent also calls it directly for HTML.
	 */
	public void onVideoStarted() {
		Logger.debug( logTag, "Video play started instruction received");
		if( urlTextView != null )
			urlTextView.setVisibility( View.GONE );
		
		if( ! interstitial.settings.getShowSkip() ) {
			controls.setVisibility(View.GONE);
		}
		
		else 
			countdownView.postDelayed( countdownTick, 10 );	

	}
	
	/**
	 * Builds the HTML screen. It creates the WebView and control bar only if they are missing,
	 * loads the markup with the given base URL for relative links, sets up the countdown and close
	 * button, and starts the tick through onVideoStarted.
	 */
	public void loadContent( String baseUrl, String content ) { 
		if( webView == null ) 
			setupWebView();
		
		if( controls == null )
			createControlBar();
		
		addWebView(rootLayout);
		
		webHelper = new JsBridge( this, webView );
		
		webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null );
		
		
		showCountdown = interstitial.settings.getShowSkipText();
		
		addCountdownView( rootLayout, ALIGN_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT  );
		if( interstitial.settings.getShowSkip() )  {
			positionControls( rootLayout, ALIGN_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT, interstitial.settings.getSkipDelay() );	
		}

		setContentView( rootLayout );
		
		int skipDelay = interstitial.settings.getSkipDelay();
		autoCloseSeconds = interstitial.settings.getAutoCloseDelay();
		
		// Keeps auto-close from firing before the close button would appear. With auto-close 5 and
		// skip delay 8, auto-close becomes 8.
		if( autoCloseSeconds != 0 && interstitial.settings.getShowSkip() && skipDelay > autoCloseSeconds )  {
			autoCloseSeconds = skipDelay;
		}

		onVideoStarted();
		
		contentShown = true;
	}

	public void markNavigated()
	{
		browserOpened = true;
	}
	
	/**
	 * On return from a link opened by the ad, closes unless the settings ask to resume that kind
	 * of content. Either way the flag is cleared.
	 */
	public void checkPendingClose()
	{
		if( browserOpened ) {
			if( interstitial.isVideo()) {
				if( ! interstitial.settings.isResumeVideo() ) {
					closeWithReason(REASON_COMPLETED);
				}
			}
			
			else {
				if( ! interstitial.settings.isResumeHtml() )
					closeWithReason( REASON_COMPLETED );
			}
		}
		
		browserOpened = false;
	}
	
	/**
	 * Adds the close button hidden; the tick reveals it once countdownSeconds drops below zero.
	 */
	private void positionControls( RelativeLayout layout, int align, int align2, int countdown ) {
		addCloseButton( layout, align, align2  );
		closeButton.setVisibility(View.INVISIBLE);
		
		switch( countdown ) {
		// A delay of 0 hides the countdown. countdownSeconds then reaches -1 on the first tick,
		// which shows the close button about 10 ms after start.
		case 0: countdownView.setVisibility( View.GONE ); break;
		// -1 means the delay is the video's duration. There is no break, so execution falls
		// through to default and stores that duration.
		case DELAY_FROM_VIDEO: countdown = interstitial.getVideoFile().getDuration();
		default: countdownSeconds = countdown;
		}
	}
	
	/**
	 * The id lets the ABOVE rules place content over this bar.
	 */
	private void createControlBar() {
		controls = new ControlBar( hostContext );
		controls.setId( CONTROLS_VIEW_ID );
		controls.attachTo(rootLayout );
	}
	
	private void addCloseButton( RelativeLayout cont, int align, int align2 ) {		
		Button button = new Button( this );
		button.setPadding( 10, 10, 10, 10 );
		// A null skip text becomes an empty label, and the whole label is bold.
		SpannableStringBuilder text = new SpannableStringBuilder( Objects.toString( interstitial.settings.getSkipText(), "" ) );
		text.setSpan(new StyleSpan( Typeface.BOLD), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		button.setText( text );
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);
		GradientBackground background = createGradient( 255, 168, 219, 56, 255, 109, 154, 0 );
		// Zero radii override GradientBackground's radius of 8, giving square corners.
		background.setCornerRadii( new float[] { 0, 0, 0, 0, 0, 0, 0, 0 } );
		button.setBackgroundDrawable( background );
		button.setShadowLayer( 1, 1, 1, Color.BLACK );
		
		controls.addAligned(button, RelativeLayout.ALIGN_PARENT_RIGHT);
		
		// A single listener is created lazily and reused by every close button this activity
		// builds.
		if( closeListener == null )
			closeListener = new CloseListener();
		
		button.setOnClickListener( closeListener );
		closeButton = button;
	}	

	/**
	 * Computes when the countdown text becomes visible. Example: skip delay 10 and countdown delay
	 * 4 give threshold 6, so the view stays hidden while 10 to 7 remain and shows "6" down to "1".
	 */
	private void addCountdownView(  RelativeLayout cont, int align, int align2 ) {
		if( showCountdown ) {
			countdownSeconds = interstitial.settings.getSkipDelay();
			int messageTime = interstitial.settings.getCountdownDelay();
			
			if( messageTime > countdownSeconds )
				messageTime = countdownSeconds;
			
			countdownThreshold = countdownSeconds - messageTime;
		}
			
			// Created even when showCountdown is false, since positionControls and the tick use
			// countdownView.
			countdownView = new CountdownView( this );
			countdownView.setPadding( 10, 10, 10, 10 );
			countdownView.setText( getCountdownText() );
			countdownView.setTextSize( TypedValue.COMPLEX_UNIT_PX, buttonTextSize );
			countdownView.setTextColor(Color.WHITE);
			countdownView.setBackgroundColor( Color.BLACK );
			countdownView.getBackground().setAlpha( 155 );
			countdownView.setGravity( Gravity.CENTER );
			
			controls.addAligned(countdownView, RelativeLayout.ALIGN_PARENT_RIGHT);
			
			countdownView.removeCallbacks( countdownTick );
			// The view starts hidden; when the countdown is shown, the tick shows it once the
			// remaining seconds reach the threshold.
			countdownView.setVisibility( View.INVISIBLE );

	}
	
	/**
	 * Replaces each "##" in the countdown text with the seconds left. "Skip in ##" with 5 gives
	 * "Skip in 5"; a null text gives "".
	 */
	private String getCountdownText() {
		String label = Objects.toString( interstitial.settings.getCountdownText(), "" );
		String seconds = Integer.toString( countdownSeconds );
		return label.replace("##", seconds);
	}
	
	
	/**
	 * Back always returns true, so default back handling never finishes the activity; closing goes
	 * through the Interstitial. The reason passed on depends on whether the close button is
	 * showing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
	    
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if( closeButton != null && closeButton.getVisibility() == View.VISIBLE )
				closeWithReason(REASON_BACK);
			
			else 
				closeWithReason(1);
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
	    
	    return result;
	}

	/**
	 * Runs about once a second on countdownView's handler. It drives both the skip countdown and
	 * auto-close, and stops reposting once neither has time left.
	 */
	private final Runnable countdownTick = new Runnable() {
		
		@Override
		public void run() {
			
			// Reposting before the browser check keeps the loop alive while a link is open, so
			// counting resumes afterwards.
			if( autoCloseSeconds > 0 || countdownSeconds > 0 )
				countdownView.postDelayed( this, 1000 );
			
			// Counting pauses while the browser is open, because nothing below runs.
			if( browserOpened ) return;
			
			if( showCountdown && countdownSeconds > 0 ) {
				countdownView.setText( getCountdownText());
				
				// hide the counter at the first and show when countdown is about to expire
				countdownView.setVisibility( countdownSeconds <= countdownThreshold ? View.VISIBLE : View.INVISIBLE );
			}
			
			countdownSeconds--;
			
			// Example: auto-close 8 closes on the eighth run, about seven seconds after the first.
			if( autoCloseSeconds > 0 ) {
				autoCloseSeconds--;
				
				if( autoCloseSeconds == 0 )
					closeWithReason( REASON_COMPLETED );
			}
			
			// note: countdownSeconds can drop below zero. Don't break when countdownSeconds runs down below zero.
			if( countdownSeconds < 0 ) {
				countdownView.setVisibility( View.GONE );
				if( interstitial.settings.getShowSkip() ) {
					closeButton.setVisibility( View.VISIBLE );
				}
			}
		}
	};
	
	
	/**
	 * Guards onStart against rebuilding content. showLoadingView's first build, showVideo and
	 * loadContent set it, and closeWithReason clears it.
	 */
	private boolean contentShown = false;	
	
	/**
	 * Countdown label that takes on the size of its first draw, so later text changes keep that
	 * size, and draws a thin outline.
	 */
	public class CountdownView extends TextView {
		int cachedWidth;
		int cachedHeight;
		
		public CountdownView( Context context ) {
			super( context );
		}
		
		public void updateLayout() {
		
			// The first non-zero measured size is kept, and later calls reuse it.
			if( cachedWidth == 0 ) {
				cachedWidth = getWidth();
			}

			if( cachedHeight == 0 ) {
				cachedHeight = getHeight();
			}

			RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams( cachedWidth, cachedHeight );
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			setLayoutParams(layoutParams);

		}
		
		@Override
		protected void onDraw( Canvas canvas ) {
			
			// Pins the size on the first draw, once width is known.
			if( cachedWidth == 0 ) {
				updateLayout();
			}
			
			Rect bounds = new Rect();
			Paint paint = new Paint();
			canvas.drawColor( Color.BLACK );
			canvas.drawRect(bounds, paint);
			super.onDraw(canvas);			
			// Outlines the visible area after the text. Right and bottom are pulled in by 1 so the
			// stroke stays inside the view.
			paint.setStyle( Paint.Style.STROKE );
			paint.setColor( Color.LTGRAY );
			paint.setStrokeWidth( 1f );
			getLocalVisibleRect( bounds );
			bounds.right -= 1;
			bounds.bottom -= 1;
			canvas.drawRect(bounds, paint );
		}
	}
	
	/**
	 * Stops any video before closing, so playback does not continue after the close.
	 */
	private class CloseListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			if( interstitial.getVideoFile() != null ) {
				interstitial.getVideoFile().stop();
			}
			
			closeWithReason( REASON_COMPLETED );
		}
		
	}

	/**
	 * Rectangle drawable with rounded corners, dithered, and filled by the shader factory's
	 * gradient.
	 */
	public class GradientBackground extends PaintDrawable {

		public GradientBackground( int[] colors) {
			GradientShaderFactory shader = new GradientShaderFactory( colors );
			this.setShape( new RectShape() );
			this.setCornerRadius(8);
			this.setShaderFactory(shader);
			setDither(true);
		}
	}
	
	public class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
		
		private int[] colors;
		private float[] positions;

		public GradientShaderFactory( int[] colors ) {
			configure( colors, null );
		}
		
		/**
		 * LinearGradient needs at least two colours. Null or empty input becomes opaque white to
		 * transparent, a single colour fades to transparent, and null positions spread the colours
		 * evenly.
		 */
		private void configure( int[] colors, float[] positions ) {
			if( colors == null || colors.length == 0 ) {
				this.colors = new int[2];
				this.colors[0] = Color.argb(255,255,255,255);
				this.colors[1] = Color.argb(0,0,0,0);
			}
			
			else if( colors.length == 1) {
				this.colors = new int[2];
				this.colors[0] = colors[0];
				this.colors[1] = Color.argb(0,0,0,0);
				
			}
			
			else 
				this.colors = colors;
			
			this.positions = positions;
		}
		
		@Override
		public Shader resize(int width, int height) {
			// Vertical gradient from top to the given height, recreated whenever the drawable is
			// resized.
			return new LinearGradient(0, 0, 0, height, this.colors, this.positions, Shader.TileMode.REPEAT );
		}
	}
	
	/**
	 * Packs two ARGB colour quadruples into the top and bottom colours of a gradient background.
	 */
	private GradientBackground createGradient( int alpha, int r, int g, int b, int alpha2, int r2, int g2, int b2 ) {
		int[] colors = new int[2];
		colors[0] = Color.argb(alpha,r,g,b);
		colors[1] = Color.argb(alpha2,r2,g2,b2);
		return new GradientBackground( colors );
	}
}
