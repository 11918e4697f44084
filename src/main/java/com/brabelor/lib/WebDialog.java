/*
 * Shows a popup activity holding one JavaScript-enabled WebView, which loads a partner popup page
 * built from identifiers passed in the launching Intent. The page talks back through JavaScript
 * alerts. Alerts carrying the command prefix are parsed by the utils helper and then open the
 * offerwall activity, close this popup, or go to utils.doAlert. Other alerts and confirms become
 * native dialogs. The WebView client shows a progress dialog while a page loads, and attaches the
 * WebView to the layout, sized and centered, when a page finishes. A session popup flag is set on
 * create and cleared on destroy.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.brabelor.http.util.RedLog;

public class WebDialog extends Activity implements View.OnClickListener {

	/**
	 * Its constructor also stores this activity and the WebView in static fields of utils, so the
	 * most recently created instance is the one every utils callback acts on.
	 */
	private utils utils;
	private WebView mWebView;
	/**
	 * Created in onPageStarted and reused; a new dialog replaces it whenever the previous one is
	 * no longer showing.
	 */
	private ProgressDialog progress = null;
	private Context ctx;
	RelativeLayout relative = null; 
	
	
	/** ON CREATE */
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 타이틀바 삭제
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 뒤쪽 배경 흐리게
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        relative = new RelativeLayout(this);
        // The WebView is not added to relative here; onPageFinished attaches it once a page has
        // loaded.
        mWebView = new WebView(this);

		setContentView(relative);
		
		//원터치 실행 방지를 위해 세션을 생성해준다.
		BrabelorSession.setPopup(true);
		
        utils = new utils(this, getPackageManager(), mWebView);
		
		WebSettings mWebSettings = mWebView.getSettings();
		// The page's command channel runs through alert(), so without JavaScript onJsAlert would
		// never see a command.
		mWebSettings.setJavaScriptEnabled(true);

		ctx = this;

		 mWebView.setWebChromeClient(new WebChromeClient() {

	            @Override
	            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                    // isAppCommand both tests for the prefix and, on a match, refills
                    // utils.mParams, so the lookups below read this message's params; for example
                    // "app_cmd>action=popup&ad_no=7" gives action popup and ad_no 7.
                    if (utils.isAppCommand(message) == true)
                    {
                    	RedLog.i("AppCommand: "+message);
                    	String action = utils.mParams.get("action");
                    	RedLog.i("action: "+action);
                    	if(action != null)
                		{ 
                			if(action.equals("popup"))
                			{        
                				String ad_no = utils.mParams.get("ad_no");
                				// Replaces this dialog with the offerwall activity, passing ad_no
                				// as an extra (null when the message had none).
                				Intent offerwall = new Intent(ctx, FreePangPang.class);
								offerwall.putExtra("com.brabelor.ad_no", ad_no);
								ctx.startActivity(offerwall);
								finish();   
               				
                			}
                			else if(action.equals("close"))
                			{
                				finish();   
                			} 
                			else
                			{
                				// Any other action, such as browse or installed, goes to
                				// utils.doAlert, which reads the same mParams.
                				utils.doAlert();
                			}
                		} 
                        
                        // The JsResult must be resolved or the page's alert call stays blocked;
                        // returning true tells the WebView this handler dealt with the alert, so
                        // it shows no dialog of its own.
                        result.confirm();
                        
                        return true;
                    }
                    
					// A non-command alert becomes a non-cancelable native dialog whose OK confirms
					// the result, so the page's script resumes only after the user taps it.
					final AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());

	                b.setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which)
	                            {
	                                    result.confirm();
	                            }
	                    }
	                    ).setCancelable(false);
	
	                    b.create();
	                    b.show();
	
	                    return true;
	            }
	
	            @Override
	            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
	            {
	                    // OK maps to confirm (the JavaScript confirm returns true) and Cancel to
	                    // cancel (false); being non-cancelable, the dialog can only close through
	                    // one of these buttons.
	                    final AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
	                    b.setTitle("알림").setMessage(message)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
	                                            result.confirm();
	                                    }
	                    })
	                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
	                                            result.cancel();
	                                    }
	                    }).setCancelable(false);
	                    b.create();
	                    b.show();
	
	                    return true;
	            }

				
	    });
		 
		 

		mWebView.setWebViewClient(new myWebViewClient());

		mWebView.requestFocus(View.FOCUS_DOWN);

		String phone_number="";
		String device_id="";
		String advertising_id="";
		String cust_id="";
		String fpp_url="";
		String partner_id = "";
		String market = "";
		
		// Any extra that is absent comes back as null, which param turns into an empty query
		// value.
		partner_id = this.getIntent().getStringExtra("com.brabelor.partner_id");
		phone_number = this.getIntent().getStringExtra("com.brabelor.phone_number");
		device_id = this.getIntent().getStringExtra("com.brabelor.device_id");
		advertising_id = this.getIntent().getStringExtra("com.brabelor.advertising_id");
		cust_id = this.getIntent().getStringExtra("com.brabelor.cust_id"); // 고객사 회원 ID
		market = this.getIntent().getStringExtra("com.brabelor.market");
		
		// Every value is passed through param, so a partner_id of "a b" is sent as a%20b and
		// cannot break the query.
		fpp_url = "https://partner.adsdk.example/partner/popup.php?partner_id="+param(partner_id)+"&phone_number="+param(phone_number)+"&device_id="+param(device_id)+"&advertising_id="+param(advertising_id)+"&cust_id="+param(cust_id)+"&market="+param(market)+"&sdk_ver=3.0" ;
		
		mWebView.loadUrl(fpp_url);
	}

	// 쿼리 값: 빠진 값은 빈 값으로, 나머지는 URL 인코딩한다.
	private static String param(String value) {
		return value == null ? "" : Uri.encode(value);
	}

	/**
	 * Keeps navigation inside this WebView and drives the progress dialog and the delayed
	 * attachment of the WebView.
	 */
	class myWebViewClient extends WebViewClient {

		// 링크를 같은 웹뷰 안에서 연다.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true tells the WebView this load was already started here.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(view == null) return;
			
			// A redirect that starts while the dialog is still showing reuses it instead of
			// stacking a second one.
			if (progress == null) 
			{
				progress = ProgressDialog.show(view.getContext(), "", "잠시만 기다려주세요.");
			}
			else if (progress.isShowing() == false ) 
			{
				progress = ProgressDialog.show(view.getContext(), "", "잠시만 기다려주세요.");
			}
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (progress.isShowing()) {
				progress.dismiss();
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progress.isShowing()) {
				progress.dismiss();
			}

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				     RelativeLayout.LayoutParams.FILL_PARENT,
				     RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Combined with the fixed size set below, centering places the page as a box in the
			// middle of the screen; the width and height assigned next override FILL_PARENT and
			// WRAP_CONTENT.
			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			// 디스플레이 해상도에 따라 구분하여 layout 적용하기
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Density converts dp to pixels: 300 by 280 dp becomes 600 by 560 pixels at density
			// 2.0 and 450 by 420 at 1.5.
			float fDencity = dm.density;

			param.width = (int)(fDencity*300);
			param.height = (int)(fDencity*280);
			
			mWebView.setLayoutParams(param);
			
			// 이미 붙어 있는 웹뷰를 다시 추가하지 않는다.
			if (mWebView.getParent() == null) {
				relative.addView(mWebView);
			}


			super.onPageFinished(view, url);
		}

	}
	
	protected void onDestroy() {
		// Pairs with setPopup(true) in onCreate, so the flag is only set while this popup exists.
		BrabelorSession.setPopup(false);
		
		if( progress != null )
 		{
			progress.dismiss();
 			progress = null;
 		}
		
		// The WebView is detached from the layout before destroy releases its resources.
		relative.removeView(mWebView);
		if( relative != null )
 		{
			relative = null;
 		}
		
		if( mWebView != null )
 		{
			mWebView.removeAllViews();
			mWebView.destroy();
 		}
		
		super.onDestroy();
	}
	

	public void onClick(View v) 
	{
		RedLog.d("onClick: =====>>>>>");
		
	}
	
}
