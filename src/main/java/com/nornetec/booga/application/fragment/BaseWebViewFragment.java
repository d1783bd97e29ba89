/*
 * A support-library fragment whose view is a WebView built in code, with JavaScript on, no cache,
 * no zoom and file access, exposing the application's JavaScript bridge as "bridge". Links to the
 * app's packaged pages load in place, and any other URL is handed to an outside activity. The
 * fragment implements the gesture listeners only to track whether the current touch is a double
 * tap, and its touch listener consumes the event exactly then. The WebView is paused and resumed
 * with the fragment and destroyed in onDestroy.
 */
package com.nornetec.booga.application.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornetec.booga.application.Booga;

public class BaseWebViewFragment extends Fragment implements GestureDetector.OnGestureListener, View.OnTouchListener,
	GestureDetector.OnDoubleTapListener {
	protected static final String TAG = "webviewfragment";
	
	/**
	 * Set in onCreateView and nulled in onDestroy. Methods such as loadLocalFile use it directly,
	 * so the view must have been created first.
	 */
	protected WebView mWebView;
	/**
	 * True from onCreateView until onDestroyView; getWebView returns null outside that span even
	 * while mWebView still exists.
	 */
	protected boolean mIsWebViewAvailable;

	// Double taps are detected manually; a detected double tap consumes the touch event
	protected GestureDetector gestureDetector;
	protected Handler handler = new Handler();
	protected Runnable delayedCall;
	/**
	 * Set by the double-tap callbacks and cleared by every other gesture callback; onTouch returns
	 * it to decide whether the WebView still gets the event.
	 */
	protected boolean doubleTap = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This GestureDetector constructor also registers the listener for double taps when it
		// implements OnDoubleTapListener, as this fragment does.
		gestureDetector = new GestureDetector(this);
		// initialization of the WebView
		mWebView = new WebView(getActivity());
		mIsWebViewAvailable = true;
		
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The key is consumed only when the WebView has history to go back to; otherwise
				// back falls through to the activity.
				boolean goBack = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			    	mWebView.goBack();
			    	goBack = true;
				}
				return goBack;
			}
		});

		// InnerWebViewClient sends every link the page follows through openOutside.
		mWebView.setWebViewClient(new InnerWebViewClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// nothing is cached on local
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// wide view port with one time scale sticks
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setEnableSmoothTransition(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
				
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// The log level is chosen by substring, case-insensitively: a message such as "no
				// error found" is logged as an error.
				String message = cm.message() + " - " + cm.sourceId() + ":" + cm.lineNumber();
				if(message.toLowerCase().contains("error")) {
					Log.e(TAG, message);
				} else if(message.toLowerCase().contains("warning")) {
					Log.w(TAG, message);
				} else {
					Log.d(TAG, message);
				}
		        // Returning true marks the console message as handled, so the WebView does not log
		        // it itself.
		        return true;
		   }
		});

		// The fragment's onTouch sees every touch first and decides, through doubleTap, whether
		// the WebView receives it.
		mWebView.setOnTouchListener(this);
		
		// the page talks to the application through the bridge, as the overlay pages do
		mWebView.addJavascriptInterface(Booga.getJavaScriptBridge(), "bridge");
		return mWebView;
	}
	
	protected class InnerWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// the app's own pages stay inside this WebView
			if (!openOutside(view, url)) {
				// Loads the page in place and still returns true, so the WebView does not load the
				// URL a second time itself.
				view.loadUrl(url);
			}
			return true;
		}
	}

	/**
	 * A page that is not one of the app's own opens outside the WebView, away from the bridge and
	 * file access; true when it did.
	 */
	public static boolean openOutside(WebView view, String url) {
		// Only these two file prefixes count as the app's own; every other URL, including other
		// file: paths, goes to an ACTION_VIEW activity.
		if (url.startsWith("file:///android_res/") || url.startsWith("file:///android_asset/")) {
			return false;
		}
		// If no installed app handles the URL, startActivity throws ActivityNotFoundException,
		// which reaches the caller.
		view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The WebView's own pause and resume follow the fragment's lifecycle.
		mWebView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Only the flag is cleared; the WebView object lives until onDestroy, but getWebView
		// already returns null.
		mIsWebViewAvailable = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mWebView != null) {
			// destroy must be the last call on the WebView; nulling the field makes a repeated
			// onDestroy skip it.
			mWebView.destroy();
			mWebView = null;
			Log.d(TAG, "destory webview");
		}
	}
	
	public void loadLocalFile(String localHtmlFile) {
		String url = "file:///android_res/raw/"+localHtmlFile +".html";

		Log.d(TAG, url + ", " + mWebView);
		mWebView.loadUrl(url);
	}

	public WebView getWebView() {
		return mIsWebViewAvailable ? mWebView : null;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		doubleTap = true;
		// Returning false lets the detector keep handling the event; onTouch uses the flag, not
		// this return value.
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Also called for the moves and the lift of the second tap, so the flag stays set through
		// them.
		doubleTap = true;
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Called once the double-tap timeout has passed without a second tap, so the flag is
		// cleared.
		doubleTap = false;
		return false;
	}

	public boolean onTouchEvent (MotionEvent me) {

        // Nudge the scroll position on touch down and restore it
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            // The position is saved before the nudge so the restore returns exactly to where the
            // touch began.
            int scrollY = mWebView.getScrollY();
            mWebView.scrollTo(mWebView.getScrollX(), mWebView.getScrollY() + 1);
            mWebView.scrollTo(mWebView.getScrollX(), scrollY);
        }

        // The gesture callbacks above run inside this call, so doubleTap is up to date before
        // onTouch reads it.
        return gestureDetector.onTouchEvent(me);
    }

	@Override
	public boolean onDown(MotionEvent e) {
		// Cleared at each down, so a new touch starts as not a double tap.
		doubleTap = false;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		doubleTap = false;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		doubleTap = false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		doubleTap = false;
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		doubleTap = false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		doubleTap = false;
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The event reaches the detector first, so doubleTap reflects this event. Returning true
		// consumes the event, and the WebView's own touch handling does not see it.
		onTouchEvent(event);
		return doubleTap;
	}
}
