/*
 * Shows one web page in a WebView, with toolbar handlers for back, forward, refresh, home and
 * opening the page in another app. onCreate inflates the layout only when setContentView is true.
 * If the framework app is initialised, it then reads the "url" and optional "user_agent" extras
 * and configures the WebView; otherwise it finishes. onStart loads currentWebsiteURL unless the
 * view already shows it. The inner client keeps links starting with "http" in the view and hands
 * other schemes to URIManager as activities started for result. The navigation handlers show the
 * progress bar, and the chrome client hides it again at progress 100, which is also when the
 * WebView first becomes visible.
 */
package com.renvolia.framework.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.URIManager;

public class WebPageActivity extends FrameworkActivity {
	protected String currentWebsiteURL;
	
	private final static String TAG = "WebPageActivity";
	
	protected WebView webView = null;
	protected TextView textHeader = null;
	/**
	 * When false, onCreate skips both the progress window feature and the webpage layout. The
	 * content already set must then still hold a view with id R.id.webPage, because onCreate uses
	 * it without a null check.
	 */
	protected boolean setContentView = true;
	
	// Result when finishing to decide on exit
	public static final int RESULT_EXIT = 1234;
	
	// Used to hold the activity instance
	protected Activity activity;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		if (setContentView) {
			// Android requires window features to be requested before content is added, so this
			// call has to stay ahead of setContentView.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	        setContentView(R.layout.webpage);
		}
		
		super.onCreate(savedInstanceState);
       	if (app != null && app.frameworkInitialised) {
			Bundle extras = getIntent().getExtras();
	        // The field is replaced only when the extra is present; otherwise it keeps its prior
	        // value, which may be null.
	        if (extras != null && extras.getString("url") != null) {
	        	currentWebsiteURL = extras.getString("url");
	        }
			
			setProgressBarVisibility(true);
			this.webView = (WebView) this.findViewById(R.id.webPage);
			webView.setVerticalScrollbarOverlay(true);
			// The view stays hidden until the chrome client reports progress of at least 100, so
			// the first page appears only once it is fully loaded.
			webView.setVisibility(View.INVISIBLE);
		    webView.setWebChromeClient(new WebChromeClient() {
		    	  @Override
		          public void onProgressChanged(WebView view, int progress) {
		            if (progress >= 100) {
		            	// The view changes are posted through runOnUiThread, and each view is
		            	// null-checked because the layout may lack the progress bar.
		            	runOnUiThread(new Runnable() {
		            		public void run() {
		            			ProgressBar progBar = ((ProgressBar) findViewById(android.R.id.progress));
			           			if (progBar != null) {
			           				progBar.setVisibility(View.INVISIBLE);
			           			}
			           			if (webView != null) {
			           				webView.setVisibility(View.VISIBLE);
			           			}
		            		}
		                });
		            }
		          }
		    });
		    // Down and up events give the WebView focus if it lacks it. Returning false leaves the
		    // touch to the WebView's own handling, so scrolling and link clicks still work.
		    webView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            switch (event.getAction()) {
		            	case MotionEvent.ACTION_DOWN:
		                case MotionEvent.ACTION_UP:
		                    if (!v.hasFocus()) {
		                        v.requestFocus();
		                    }
		            }
		            return false;
		        }
		    });
		    WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			if (extras != null && extras.getString("user_agent") != null) {
				webSettings.setUserAgentString(extras.getString("user_agent"));
	        }
			webView.setWebViewClient(new MyWebViewClient());
       	}
       	else {
       		finish();
       	}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Load the intended website
		if (webView.getUrl() == null || !currentWebsiteURL.equalsIgnoreCase(webView.getUrl())) {
			// The URL is loaded only when the view shows nothing yet or a different address,
			// compared ignoring case. Returning to this activity therefore keeps the page as it
			// was.
			webView.loadUrl(currentWebsiteURL);
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history and finishes the activity only once no back entry remains;
        // returning true consumes the key either way.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	if (webView.canGoBack()) {
                webView.goBack();
            }
        	else {
        		finish();
        	}
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * After goBack, canGoBack is read again to choose the enabled or disabled back icon.
     * onPageFinished sets the same icon once the page loads.
     */
    public void onWebBackButtonListener(View v) {
    	if (webView.canGoBack()) {
    		ProgressBar progBar = ((ProgressBar) findViewById(android.R.id.progress));
   			if (progBar != null) {
   				progBar.setVisibility(View.VISIBLE);
   			}
   			webView.goBack();
   			ImageButton imgBtnBack = (ImageButton) this.findViewById(R.id.btnWebBack);
    		if (webView.canGoBack()) {
    			imgBtnBack.setImageResource(R.drawable.tab_prev);
    		}
    		else {
    			imgBtnBack.setImageResource(R.drawable.tab_prev_disabled);
    		}
        }
    }
    
    public void onWebForwardButtonListener(View v) {
    	if (webView.canGoForward()) {
    		ProgressBar progBar = ((ProgressBar) findViewById(android.R.id.progress));
   			if (progBar != null) {
   				progBar.setVisibility(View.VISIBLE);
   			}
            webView.goForward();
        }
    }
    
    public void onWebRefreshButtonListener(View v) {
    	ProgressBar progBar = ((ProgressBar) findViewById(android.R.id.progress));
		if (progBar != null) {
			progBar.setVisibility(View.VISIBLE);
		}
        webView.reload();
    }
    
    /**
     * The back/forward list is cleared before the start URL is loaded again.
     */
    public void onWebHomeButtonListener(View v) {
    	ProgressBar progBar = ((ProgressBar) findViewById(android.R.id.progress));
		if (progBar != null) {
			progBar.setVisibility(View.VISIBLE);
		}
        webView.clearHistory();
        webView.loadUrl(currentWebsiteURL);
    }

    public void onWebExternalButtonListener(View v) {
		// "%20" is turned into spaces before URIManager builds the intent. The intent uses the
		// same request code, 2, as the client, and any failure to start it is ignored.
		Intent intent = URIManager.actionURI(webView.getUrl().replace("%20", " "), null, null);
		if (intent != null) {
			try {
				startActivityForResult(intent, 2);
			}
			catch (Exception exc) {
			}
		}
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A null original URL means the WebView never loaded a page, so coming back from the other
    	// app closes this activity instead of leaving an empty view.
    	if (webView.getOriginalUrl() == null) {
    		finish();
    	}
    }
    
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Web links stay in the view, other schemes are handed to URIManager
			if (url.startsWith("http")) {
				view.loadUrl(url);
			}
			else {
				Intent intent = URIManager.actionURI(url.replace("%20", " "), null, null);
				if (intent != null) {
					try {
						startActivityForResult(intent, 2);
					}
					catch (Exception exc) {
					}
				}
			}
	        // Returning true tells the WebView the client handled every URL itself: web links
	        // through loadUrl, others through URIManager.
	        return true;
	    }
	    @Override
    	public void onPageFinished(WebView view, String url) {
    		// Runs after each page load, so the back icon tracks the history; the button is
    		// null-checked because the layout may not have it.
    		ImageButton imgBtnBack = (ImageButton) WebPageActivity.this.findViewById(R.id.btnWebBack);
    		if (imgBtnBack != null) {
	    		if (view.canGoBack()) {
	    			imgBtnBack.setImageResource(R.drawable.tab_prev);
	    		}
	    		else {
	    			imgBtnBack.setImageResource(R.drawable.tab_prev_disabled);
	    		}
    		}
    	}
	}
}
