/*
 * Runs in the background, watching for screen-off and screen-on broadcasts, and on screen-off
 * decides whether to launch the lock page. When Wi-Fi or mobile data is connected and the stored
 * "isLoaded" flag is false, it requests ad data through BrabelorSession and starts LockScreen with
 * the parsed image name and point values. When offline, it starts LockScreen at once with empty
 * values and the flag set to true. The flag lives in the "LoadImg" preferences shared with
 * LockScreen, which clears it when the page closes.
 */
package com.brabelor.lockscreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.brabelor.http.util.RedLog;
import com.brabelor.lib.BrabelorSession;
import com.brabelor.lib.SessionCallback;

public class ServiceClass extends Service {

	/**
	 * Holds the receiver's context for the ad request; it is written only just before that
	 * request.
	 */
	private Context mCtx;
	public IBinder onBind(Intent intent) {
		// Returning null means binding is refused; the service is used only by starting it.
		return null;
	}


	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		RedLog.d("onStart  lockscreen service");
		RedLog.d("intent : " + intent );
		
		// Add a screen off receiver
		IntentFilter offfilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Both receivers are registered on each start command and unregistered in onDestroy;
		// START_STICKY asks the system to recreate the service after it is killed.
		registerReceiver(screenoff, offfilter);
		
		// Add a screen on receiver
		IntentFilter onfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenon, onfilter);
		
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		RedLog.d("onDestroy  lockscreen service");
		if(screenoff != null) unregisterReceiver( screenoff );
		if(screenon != null) unregisterReceiver( screenon );
		super.onDestroy();
	}
	
	BroadcastReceiver screenoff = new BroadcastReceiver(){

		public static final String Screenoff = "android.intent.action.SCREEN_OFF"; 
		
		@Override
		public void onReceive(Context context, Intent intent) {
			RedLog.e("ServiceClass BroadcastReceiver screenoff onReceive: " + intent.getAction());
			if(!intent.getAction().equals(Screenoff)){ return;}
			
			boolean isOnline = false;
			ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
            // Wi-Fi is checked first, and mobile data only when Wi-Fi is absent or not connected;
            // isConnectedOrConnecting also counts a network that is still connecting.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.isConnectedOrConnecting()){
				RedLog.d("isOnline : TYPE_WIFI"); 
				isOnline = true; 
			}else{
	            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            if (netInfo != null && netInfo.isConnectedOrConnecting()){
					RedLog.d("isOnline : TYPE_MOBILE");
					isOnline = true; 
				}}
            
            if(isOnline == true)
			{
            	
            	SharedPreferences prefs = getSharedPreferences("LoadImg", MODE_PRIVATE);
        		boolean isLoaded = prefs.getBoolean("isLoaded", false);
        		RedLog.e("ServiceClass BroadcastReceiver screenoff onReceive isLoaded: " + isLoaded);
        		// A stored true means the last page loaded its banner and has not yet finished,
        		// since finishing resets the flag, so no new page is started.
        		if(isLoaded == false)
				{
        			// Get a context instance.
        			mCtx = context;
        		
        			BrabelorSession.getAdsyncLockAd(mCtx,	new SessionCallback() {
								public void onResult(Context ctx, Object result)
								{
									String ad_info = (String) result;
									RedLog.d("getAdsyncLockAd onResult >> ad_info : " + ad_info);
				
									String imgUrl="",goPoint="",openPoint="";
				
									// Set a result data.
									String[] splitStr = ad_info.split("[|]");
									// The ad data is split on a literal pipe: "a.png|10|0" gives
									// image "a.png", go "10" and open "0"; any other part count
									// leaves all three empty, which means no banner and "free"
									// labels.
									if (splitStr.length == 3)
									{
										imgUrl = splitStr[0];
										goPoint = splitStr[1];
										openPoint = splitStr[2];
									}
									
									SharedPreferences prefs = getSharedPreferences("LoadImg", MODE_PRIVATE);
									SharedPreferences.Editor editor = prefs.edit();
									// The flag is reset before launching, so the new page counts
									// as unloaded until its banner downloads.
									editor.putBoolean("isLoaded", false);
							    	editor.commit();
				
									// Starts a lock activity with passing the result data.
									Intent it = new Intent(ctx, LockScreen.class);
									it.putExtra("com.brabelor.img_url", imgUrl);
									it.putExtra("com.brabelor.go_point", goPoint);
									it.putExtra("com.brabelor.open_point", openPoint);
									// Needed because the activity is started from a non-activity
									// context.
									it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(it);
								}
					});
				}
			}else{
				if(isOnline == false)
				{
					RedLog.e("is not Online");
					String imgUrl="",goPoint="",openPoint="";
				
					SharedPreferences prefs = getSharedPreferences("LoadImg", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// Set to true up front because no banner can be fetched offline; this path
					// never reads the flag, so every screen-off while offline launches a page.
					editor.putBoolean("isLoaded", true);
			    	editor.commit();
					
					// Starts a lock activity with passing the result data.
					Intent it = new Intent(context, LockScreen.class);
					it.putExtra("com.brabelor.img_url", imgUrl);
					it.putExtra("com.brabelor.go_point", goPoint);
					it.putExtra("com.brabelor.open_point", openPoint);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				}
			}
		}
		
	};
	
	BroadcastReceiver screenon = new BroadcastReceiver(){

		public static final String Screenon = "android.intent.action.SCREEN_ON"; 
		
		@Override
		public void onReceive(Context context, Intent intent) {	
			RedLog.e("ServiceClass BroadcastReceiver screenon onReceive: " + intent.getAction());
			if(!intent.getAction().equals(Screenon)){ return;}
			// Only reads and logs the flag; screen-on launches nothing.
			SharedPreferences prefs = getSharedPreferences("LoadImg", MODE_PRIVATE);
    		boolean isLoaded = prefs.getBoolean("isLoaded", false);
    		RedLog.e("ServiceClass BroadcastReceiver screenon onReceive isLoaded: " + isLoaded);
		}
		
	};
}
