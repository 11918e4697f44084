// A plain stand-in for Google Play services' advertising ID service, for tests; not Play services.
// It answers IAdvertisingIdService's two calls: 1, the ID (a random UUID made once), and 2, the
// limit-ad-tracking flag. A test registers it with Robolectric for the intent
// com.google.android.gms.ads.identifier.service.START (package com.google.android.gms) and
// installs the packages com.android.vending and com.google.android.gms.
package stubs;

import android.os.Binder;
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
		if (code == 1)
			reply.writeString(id);
		else if (code == 2)
			reply.writeInt(limitAdTracking ? 1 : 0);
		else
			return false;
		return true;
	}
}
