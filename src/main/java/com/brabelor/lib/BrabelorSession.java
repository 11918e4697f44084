package com.brabelor.lib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brabelor.http.util.RedLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// The SDK's client of the ad server.
public class BrabelorSession {

	static boolean popup = false;

	// Whether the popup (WebDialog) is open.
	public static void setPopup(boolean open) {
		popup = open;
	}

	// Asks for the lock-screen ad; calls back with "image|go_point|open_point", and not at all without an answer.
	public static void getAdsyncLockAd(final Context context, final SessionCallback callback) {
		request(context, "/partner/lock_ad.php", new SessionCallback() {
			public void onResult(Context ctx, Object result) {
				if (result == null)
					RedLog.e("getAdsyncLockAd: no answer");
				else
					callback.onResult(ctx, result);
			}
		});
	}

	// Reports an installed package; calls back with the server's Integer status, or null without an answer.
	public static void putCPI(Context context, String packageName, final SessionCallback callback) {
		request(context, "/partner/put_cpi.php?package_name=" + Uri.encode(packageName), new SessionCallback() {
			public void onResult(Context ctx, Object result) {
				Integer status = null;
				try {
					if (result != null) status = Integer.valueOf(((String) result).trim());
				} catch (NumberFormatException e) {
					RedLog.e("putCPI: " + result);
				}
				callback.onResult(ctx, status);
			}
		});
	}

	// GETs <server><path> in the background, then calls back on the main thread with the body, or null.
	private static void request(final Context context, final String path, final SessionCallback callback) {
		final String url = System.getProperty("com.brabelor.server", "https://partner.adsdk.example") + path;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				String body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream in = conn.getInputStream()) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] buf = new byte[4096];
							for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
							body = out.toString("UTF-8");
						}
					}
					conn.disconnect();
				} catch (Exception e) {
					RedLog.e("BrabelorSession " + url + ": " + e);
				}
				final String result = body;
				main.post(new Runnable() {
					public void run() {
						callback.onResult(context, result);
					}
				});
			}
		}.start();
	}
}
