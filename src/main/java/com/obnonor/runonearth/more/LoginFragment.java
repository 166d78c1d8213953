/*
 * Shows a web page with a progress bar that appears while a page loads and hides when it finishes.
 * A url passed to loadUrl before onCreateView has built the web view is kept in pendingUrl and
 * loaded once the view exists, so callers may call loadUrl right after constructing the fragment.
 */
package com.obnonor.runonearth.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pafers.runonearth3.R;

public class LoginFragment extends Fragment {
	
	private ProgressBar progressBar;
	
	private WebView webView;
	
	// url requested before the web view was created
	private String pendingUrl;
	
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		
		webView = (WebView) view.findViewById(R.id.login_webview);
		progressBar = (ProgressBar) view.findViewById(R.id.login_progress);
		webView.setWebViewClient(new LoginWebViewClient());
		
		// Replays a url requested before the view existed; loadUrl now finds webView set and
		// clears pendingUrl.
		if (pendingUrl != null) {
			loadUrl(pendingUrl);
		}
		
		return view;
	}
	
	public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
			pendingUrl = null;
		} else {
			pendingUrl = url;
		}
	}
	
	/**
	 * Shows the progress bar when each page starts loading and hides it when that page finishes.
	 */
	private class LoginWebViewClient extends WebViewClient {
		@Override
	    public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			super.onPageStarted(view, url, favicon);
		}
 	}
}
