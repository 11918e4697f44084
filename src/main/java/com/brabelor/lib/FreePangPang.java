package com.brabelor.lib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabelor.http.util.RedLog;

// The offerwall: the partner's page for one ad.
public class FreePangPang extends Activity {

	private WebView mWebView;
	private utils utils;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		utils = new utils(this, getPackageManager(), mWebView);

		mWebView.setWebViewClient(new WebViewClient() {
			// 링크를 같은 웹뷰 안에서 연다.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				if (utils.isAppCommand(message) == false)
					return super.onJsAlert(view, url, message, result);
				RedLog.i("AppCommand: " + message);
				utils.doAlert();
				result.confirm();
				return true;
			}
		});

		String ad_no = getIntent().getStringExtra("com.brabelor.ad_no");
		mWebView.loadUrl("https://partner.adsdk.example/partner/offerwall.php?ad_no=" + ad_no);
	}
}
