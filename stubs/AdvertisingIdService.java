// A plain stand-in for Google Play services' advertising ID service, for tests; not Play services.
// It answers IAdvertisingIdService's first two calls: the ID (a random UUID made once), then the
// limit-ad-tracking flag. A test registers it with Robolectric for the intent
// com.google.android.gms.ads.identifier.service.START (package com.google.android.gms) and
// installs the packages com.android.vending and com.google.android.gms.
package stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.UUID;

public class AdvertisingIdService extends Binder {
	static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	public final String id = UUID.randomUUID().toString();
	public final boolean limitAdTracking = false;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(DESCRIPTOR);
		reply.writeNoException();
		if (code == IBinder.FIRST_CALL_TRANSACTION)
			reply.writeString(id);
		else if (code == IBinder.FIRST_CALL_TRANSACTION + 1)
			reply.writeInt(limitAdTracking ? 1 : 0);
		else
			return false;
		return true;
	}
}
