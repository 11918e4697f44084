/*
 * Parses command messages that the web page sends through JavaScript alerts, written as a prefix
 * followed by key=value pairs joined by &, and acts on the action parameter. Depending on the
 * action it finishes an activity, opens a browser or the store, saves values in SharedPreferences,
 * or reads device data and hands it back to the page by loading a javascript: URL. Context and
 * WebView live in static fields set by the latest constructor call, so instance methods, the
 * static handler and nextAdvertisingId all act on that activity. isAppCommand must run before
 * doAlert, which reads the params it fills.
 */
package com.brabelor.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.WebView;

import com.brabelor.http.util.RedLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class utils {
	/**
	 * Holds the params of the last accepted message; keys and values are stored as received
	 * without URL-decoding, and a later duplicate key overwrites an earlier one.
	 */
	public Hashtable<String,String> mParams = new Hashtable<String,String>();
    public static final String CMD_PREFIX = "app_cmd>";
    private PackageManager pm;
    /**
     * Static so that the static handler and nextAdvertisingId can reach the WebView.
     */
    private static WebView mWebView;
    private static Context context;
    private static AdvertisingIdClient.AdInfo adInfo = null;
    private static String advertising_id = null;
    
    public utils(Context context, PackageManager pm, WebView mWebView) {
       utils.context   = context;
       this.pm         = pm;
       utils.mWebView   = mWebView;
    }
   
    /**
     * Non-prefixed messages return false and leave mParams untouched; message must not be null.
     * Parts with no = or an empty value are dropped, so "app_cmd>action=close&x&y=" keeps only
     * action=close. A value containing = keeps only its part up to the next =, so "k=a=b" stores
     * k=a.
     */
    public boolean isAppCommand(String message){
        if(message.startsWith(CMD_PREFIX) == false) 
        	return false;
        message = message.substring(CMD_PREFIX.length());
        mParams.clear();
        
        String sParams[] = message.split("\\&");
        for(int i=0;i < sParams.length;i++)
        {
        	String arg[] = sParams[i].split("\\=");
        	if(arg.length >= 2)
        	{
        		mParams.put(arg[0], arg[1]);
        	}
        }


        return true;
    }
   
    public Hashtable<String,String> getParam(){ return mParams; }
   
    public void InstalledAppCheck(String package_name){
       boolean is_installed = isPackageInstalled(package_name);


       RedLog.d("javascript:confirm_coupon(" + is_installed + ");");
       // Calls the page's confirm_coupon function with true or false.
       mWebView.loadUrl("javascript:confirm_coupon(" + is_installed + ");");
    }
   
    private boolean isPackageInstalled(String package_name) {
        List<PackageInfo> appinfo;
        boolean Is_Installed = false;
       
        RedLog.d("isPackageInstalled");
        
        // Scans installed packages, including uninstalled ones whose data was kept, and compares
        // names exactly; a null name matches nothing.
        appinfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        RedLog.i("appinfo: "+appinfo);
       
        for(int i=0; i < appinfo.size(); i++){
            PackageInfo pi = appinfo.get(i);
            if (pi.packageName.equals(package_name))
            {
               Is_Installed = true;
               break;
            }
        }
       
        return Is_Installed;
    }
   
    public String base64toString(String base64){
       // Null or empty input returns an empty string without decoding. Decoded bytes become text
       // in the platform default charset, and malformed Base64 makes Base64.decode throw
       // IllegalArgumentException, which nothing here catches.
       if(base64 == null ||  base64.length() < 1) return "";
      
       byte[] data = Base64.decode(base64.getBytes(), Base64.DEFAULT);
     
       return new String(data);
    }

   // 웹에서 받은 앱 명령(action) 처리하기
   public void doAlert(){

      // Each branch matches one action name exactly; WebDialog only calls this after checking that
      // action is present.
      String action = mParams.get("action");
      RedLog.e("action=["+ action +"]");

      if(action.equals("close") == true){
         ((FreePangPang)context).finish();
      }
      else if(action.equals("popopen") == true){
         String pop_no = mParams.get("pno");
         RedLog.d("doAlert>> popopen.pno: "+pop_no);
            
        // 입력받은 광고 번호를 preference 에 저장하여 둔다.
         SharedPreferences prefs = context.getSharedPreferences("PopupData", Context.MODE_PRIVATE);
   	     String PopupNo = prefs.getString("PopupNo", null);
   	  			
   	  	RedLog.d("doAlert>> PopupData.PopupNo: "+PopupNo);
   	  			
   	  	// PopupData.PopupNo 에 입력된걸 삭제
   	  	SharedPreferences.Editor editor = prefs.edit();

   	  	// Because clear wipes every key, PopupNo ends up as the only entry in the PopupData file.
   	  	editor.clear();
   	    editor.remove("PopupNo");
   	   					
   	  	editor.putString("PopupNo", pop_no);
   	  	editor.commit();

       }
      else if(action.equals("popclose") == true){
         ((WebDialog)context).finish();
      }
      else if(action.equals("browse") == true){            // 자신이 원하는 link를 담아줍니다.
         // A missing url decodes to an empty string and parses to an empty Uri.
         String toUrl = base64toString(mParams.get("url"));
        
         Uri uriUrl = Uri.parse(toUrl);
         Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
         context.startActivity(launchBrowser);
      }
      else if (action.equals("installed") == true){
         String package_name = mParams.get("package_name");
         InstalledAppCheck(package_name);
      }
      else if(action.equals("market") == true){         // 자신이 원하는 link를 담아줍니다. 구글스토어 경로
         Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
         String marketUrl = base64toString(mParams.get("url"));

         RedLog.d("WebCommand "+String.format("market=> %s", marketUrl));
                    
         if(marketUrl.startsWith("market://")){
             marketLaunch.setData(Uri.parse(marketUrl));
             marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             context.startActivity(marketLaunch);
         }

    }
      else if (action.equals("packadd") == true) {
      	
			String package_name = mParams.get("package_name");
			
			// 입력받은 패키지명을 preference 에 저장하여 둔다.
	        SharedPreferences prefs = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
	        
	        // Packages are kept as a count under PL_size plus one entry per index, PN_0, PN_1 and
	        // so on. The list is rebuilt from those keys, the new name appended, and the file
	        // rewritten, so with PL_size 2 holding a and b, adding c writes PL_size 3 and PN_0 to
	        // PN_2 as a, b, c. A repeated name is appended again.
	        ArrayList<String> PackageList = new ArrayList<String>();
	        
	        // 저장된 package_name 갖고 오기.
	        int size = prefs.getInt("PL_size", 0);
	         
	        for(int i=0;i<size;i++)
	        {
	        	PackageList.add(prefs.getString("PN_"+i, null));
	        }
				
			RedLog.d("doAlert>> PackageList: "+PackageList.toString() );
				   	  			
			PackageList.add(package_name);
			RedLog.d("doAlert>> PackageList + package_name: "+PackageList.toString() );
   	  			
   	  		// PackageList 에 입력된걸 삭제
		    SharedPreferences.Editor editor = prefs.edit();

   	  		editor.clear();
   	  		
   	  		editor.putInt("PL_size", PackageList.size());
   	  		for(int i=0; i < PackageList.size(); i++) // 사이즈 만큼 셋팅을 한다.
			{
	   	   		editor.remove("PN_"+i);
	   	   		editor.putString("PN_"+i, PackageList.get(i));
			}
   	  		editor.commit();
		}
      else if (action.equals("advertising_id") == true)
      {
    	  // The application context is captured so the worker thread keeps no activity reference.
    	  Context adctx = context.getApplicationContext();
    	  
    	  new Thread() 
    	  {
    	      public void run() 
    	      {
   		 		try {
   		            // Cannot invoke this method from the main application thread
   		 			utils.adInfo = new AdvertisingIdClient.AdInfo(null, false);
   		            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(adctx);
   		        } 
   		        catch (IllegalStateException e) { e.printStackTrace();
   		        } 
   		        catch (Exception e) { e.printStackTrace(); }
   		  
   		        String adver_id = utils.adInfo.getId();
   		        utils.adInfo.isLimitAdTrackingEnabled();
    	    		  
            	 Bundle bd = new Bundle();
            	 // A null id leaves the bundle empty, so the handler reads null for adver_id.
            	 if (adver_id != null)
     	    		bd.putString("adver_id", adver_id);
     	    		  
     	    	 // m_hd was created with no explicit Looper, so it delivers on the looper of the
     	    	 // thread that first loaded this class rather than on this worker.
     	    	 Message msg = utils.m_hd.obtainMessage();
     	    	 msg.setData(bd);
     	    	 utils.m_hd.sendMessage(msg);
     	    	          
			}
    	  }.start();
      }
      else if (action.equals("phone_number") == true) 
      {
         Context ctx = context.getApplicationContext();
    	  
         TelephonyManager manager = (TelephonyManager)ctx.getSystemService(ctx.TELEPHONY_SERVICE);   
         String phoneNumber = manager.getLine1Number();         
         // An empty or whitespace-only number becomes an empty string, and nothing is sent to the
         // page in that case.
         if (phoneNumber == null || phoneNumber.trim().length() == 0) {
                    phoneNumber = "";
         }
         else {
            try{
               phoneNumber = AES_Util.encrypt(phoneNumber);
               // URL-encoding turns quote characters into percent escapes, so the value cannot end
               // the single-quoted JavaScript argument early.
               phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");	// URLencoding

  			      mWebView.loadUrl("javascript:setPhoneNumber('"+phoneNumber+"');" );
            } catch(Exception e){
        	    e.printStackTrace();
            }
         }
      }
      else if (action.equals("device_id") == true) {
       
        Context ctx = context.getApplicationContext();
        
        TelephonyManager mTelephonyMgr = (TelephonyManager)ctx.getSystemService(ctx.TELEPHONY_SERVICE);

		String device_id = mTelephonyMgr.getDeviceId();

		// The id is cleared when it is null or when no SIM is present. An empty id is then
		// replaced by the Wi-Fi MAC address, and unlike the phone number, the result is always
		// sent to setDeviceID.
		if (device_id == null) {
			device_id = "";
		} else if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			device_id = "";
		} else {
			device_id = mTelephonyMgr.getDeviceId();
		}

		if (device_id.equals("")) {
			WifiManager wm = (WifiManager)ctx.getSystemService(ctx.WIFI_SERVICE);
			device_id = wm.getConnectionInfo().getMacAddress();
		}
		RedLog.d("device_id: "+String.format("origin => %s", device_id));
		try{
			device_id = AES_Util.encrypt(device_id);
            device_id = URLEncoder.encode(device_id, "UTF-8");		// URLencoding
            
			mWebView.loadUrl("javascript:setDeviceID('"+device_id+"');" );
		}
		catch(Exception e){
			e.printStackTrace();
		}
      }
   }
   
 	/**
 	 * Receives the worker thread's result on the handler's thread, stores it in the static
 	 * advertising_id, then forwards it.
 	 */
 	static Handler m_hd = new Handler(){

 	    @Override
          public void handleMessage(Message msg)
    	  {
          	  Bundle bd = msg.getData();

       	      String adver_id = bd.getString("adver_id");
              utils.advertising_id = adver_id;
              
              utils.nextAdvertisingId(utils.advertising_id);
            		  
    	  }
    };

   static void nextAdvertisingId(String ad_id)
   {				
		String advertising_id = ad_id;
			 
		// 광고 아이디를 얻을 수 없는 경우 적용.
		if (advertising_id == null) 
		{
			mWebView.loadUrl("javascript:setAdvertisingID('"+advertising_id+"');" );
			return;
		}
		
		try{
			advertising_id = AES_Util.encrypt(advertising_id);
	        advertising_id = URLEncoder.encode(advertising_id, "UTF-8");	// URLencoding
			mWebView.loadUrl("javascript:setAdvertisingID('"+advertising_id+"');" );				
		}
		catch(Exception e){
			e.printStackTrace();
		}
  }
}
