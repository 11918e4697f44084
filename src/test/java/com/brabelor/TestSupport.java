package com.brabelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

import stubs.AdServer;

public class TestSupport {
	private static AdServer server;

	// Starts the ad server stand-in once and points the SDK at it; img.example reaches it through an HTTP proxy setting.
	public static AdServer adServer() throws Exception {
		if (server == null) {
			server = AdServer.start(0);
			System.setProperty("com.brabelor.server", "http://127.0.0.1:" + server.port());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		return server;
	}

	// Runs the main looper until the value is there (not null, not false), for 10 s at most.
	public static <T> T until(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
