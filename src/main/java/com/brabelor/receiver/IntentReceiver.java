/*
 * Handles a broadcast whose data URI names a package, and checks it against a package list kept in
 * the "PackageList" preferences as a count under PL_size plus entries PN_0 to PN_(n-1). A listed
 * package is reported through BrabelorSession.putCPI. Any nonzero status from the callback removes
 * the package from the stored list, and status 1 also shows a toast with the app's label.
 */
package com.brabelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.brabelor.http.util.RedLog;
import com.brabelor.lib.BrabelorSession;
import com.brabelor.lib.SessionCallback;

import java.util.ArrayList;
import java.util.List;

public class IntentReceiver extends BroadcastReceiver{
	SharedPreferences prefs;
	ArrayList<String> packageList = new ArrayList<String>();
	String packageName;
	Context mContext;
	PackageManager mPm;
	
	public void onReceive(Context context, Intent intent) 
	{
	 	RedLog.d("IntentReceiver>> PACKAGE_OBSERVER_Intent action = " + intent.getAction());
	 	RedLog.d("IntentReceiver>> PACKAGE_OBSERVER_Intent data = " + intent.getData());
	 	
	 	Uri uri = intent.getData();
	 	
		if(uri != null)
		{
			RedLog.d("IntentReceiver>> Uri: "+ uri.toString());
			// For a package: URI the scheme-specific part is the bare package name, e.g.
			// package:com.example.app gives com.example.app.
			packageName  = uri.getSchemeSpecificPart();
			RedLog.d("IntentReceiver>> packageName: "+ packageName);
			
			prefs = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
			int size = prefs.getInt("PL_size", 0);
			// Rebuilds the in-memory list from the indexed keys; a missing entry is added as null.
			for(int i=0; i< size; i++)
			{
				packageList.add(prefs.getString("PN_"+i, null));
			}
			
			RedLog.d("IntentReceiver>> PackageList: "+ packageList.toString());
			
			if(packageList.contains(packageName))
			{
				mContext = context;
				mPm = mContext.getPackageManager();
				
				BrabelorSession.putCPI(mContext, packageName, new SessionCallback() {
					@Override
					public void onResult(Context context, Object obj) {
						if(obj != null)
						{
							int status = (Integer)obj;
							RedLog.d("IntentReceiver>> putCPI onResult>> status : " + status);
							// A null result only logs, and status 0 leaves the list untouched.
							if(status != 0)
							{
								// Drop the handled package and rewrite the stored list
								if(packageList.remove(packageName))
								{
									SharedPreferences.Editor editor = prefs.edit();
									// Clearing first matters because removal shifts later entries
									// down one index, so the old last PN_ key would otherwise
									// remain.
									editor.clear();
									editor.putInt("PL_size", packageList.size());
									for(int i= 0; i<packageList.size(); i++)
									{
										editor.remove("PN_"+i);
										editor.putString("PN_"+i, packageList.get(i));
									}
									editor.commit();
								}
								if(status == 1)
								{	
									// Scans installed applications for a matching package name; if
									// none matches, appName stays null.
									List<ApplicationInfo> packs = mPm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
									String appName = null;
									
									for (ApplicationInfo app : packs) 
									{
										if (app.packageName.equals(packageName))
										{
											appName = app.loadLabel(mPm).toString();
											break;
										}
									}
									
									Toast.makeText(mContext, "[" + appName +"] 설치확인/적립되었습니다.", Toast.LENGTH_SHORT).show();
								}
							}
						}
						else
						{
							RedLog.d("IntentReceiver>> putCPI 조회  결과 없음.");
						}
					}
				});
			}
		}
	}
}
