package com.brabelor.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Reads the advertising ID from Google Play services' advertising ID service.
public class AdvertisingIdClient {

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		public AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() { return advertisingId; }

		public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
	}

	static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");
		context.getPackageManager().getPackageInfo("com.android.vending", 0);

		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) { binders.offer(service); }
			public void onServiceDisconnected(ComponentName name) { }
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IOException("Google Play services not available");
		try {
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) throw new IOException("Google Play services did not connect");
			Parcel id = call(binder, IBinder.FIRST_CALL_TRANSACTION, false);
			Parcel limit = call(binder, IBinder.FIRST_CALL_TRANSACTION + 1, true);
			AdInfo info = new AdInfo(id.readString(), limit.readInt() != 0);
			id.recycle();
			limit.recycle();
			return info;
		} finally {
			context.unbindService(connection);
		}
	}

	private static Parcel call(IBinder binder, int code, boolean withFlag) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			if (withFlag) data.writeInt(1);
			binder.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} finally {
			data.recycle();
		}
	}
}
