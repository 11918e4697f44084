package com.brabelor.lockscreen;

import static com.brabelor.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brabelor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.adServer();
		app = RuntimeEnvironment.getApplication();
	}

	boolean isLoaded() {
		return app.getSharedPreferences("LoadImg", Context.MODE_PRIVATE).getBoolean("isLoaded", false);
	}

	static Intent lockIntent(String img, String go, String open) {
		return new Intent(RuntimeEnvironment.getApplication(), LockScreen.class)
				.putExtra("com.brabelor.img_url", img).putExtra("com.brabelor.go_point", go)
				.putExtra("com.brabelor.open_point", open);
	}

	static void touch(LockScreen lock, int action, float x) {
		float y = lock.getResources().getDisplayMetrics().heightPixels - 10;
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void screenOffOnlineOpensLockScreenWithTheServersAd() throws Exception {
		ServiceController<ServiceClass> service = Robolectric.buildService(ServiceClass.class).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent it = until(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(LockScreen.class.getName(), it.getComponent().getClassName());
		String ad = it.getStringExtra("com.brabelor.img_url") + "|" + it.getStringExtra("com.brabelor.go_point")
				+ "|" + it.getStringExtra("com.brabelor.open_point") + "|";
		assertTrue(ad, Files.readAllLines(Path.of("stubs/ads.txt")).stream().anyMatch(line -> line.startsWith(ad)));
		service.destroy();
	}

	@Test
	public void screenOffOfflineOpensEmptyLockScreenUntilTheServiceStops() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ServiceController<ServiceClass> service = Robolectric.buildService(ServiceClass.class).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent it = until(() -> shadowOf(app).getNextStartedActivity());
		assertEquals("", it.getStringExtra("com.brabelor.img_url"));
		assertEquals("", it.getStringExtra("com.brabelor.go_point"));
		assertEquals("", it.getStringExtra("com.brabelor.open_point"));
		assertTrue(isLoaded());

		service.destroy();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void lockScreenShowsPointsAndDownloadsTheBanner() throws Exception {
		LockScreen lock = Robolectric.buildActivity(LockScreen.class, lockIntent("lock_banner_1.png", "100", "0")).setup().get();
		assertEquals("+100", ((TextView) lock.findViewById(R.id.textView1)).getText().toString());
		assertEquals(" free", ((TextView) lock.findViewById(R.id.textView3)).getText().toString());
		until(this::isLoaded);
		BitmapDrawable banner = (BitmapDrawable) lock.findViewById(R.id.banner_img).getBackground();
		assertEquals(48, banner.getBitmap().getWidth());
		lock.onBackPressed();
		assertFalse(lock.isFinishing());
	}

	@Test
	public void slideToTheRightUnlocks() {
		app.getSharedPreferences("LoadImg", Context.MODE_PRIVATE).edit().putBoolean("isLoaded", true).commit();
		LockScreen lock = Robolectric.buildActivity(LockScreen.class, lockIntent("", "", "")).setup().get();
		int width = lock.getResources().getDisplayMetrics().widthPixels;
		touch(lock, MotionEvent.ACTION_DOWN, 5);
		touch(lock, MotionEvent.ACTION_MOVE, width - 5);
		assertFalse("a drag that starts off the handle does nothing", lock.isFinishing());

		touch(lock, MotionEvent.ACTION_DOWN, width / 2);
		touch(lock, MotionEvent.ACTION_MOVE, width - 5);
		assertTrue(lock.isFinishing());
		assertFalse(isLoaded());
	}

	@Test
	public void slideToTheLeftOffersTheInstallAndOpensItsUrl() {
		LockScreen lock = Robolectric.buildActivity(LockScreen.class, lockIntent("", "30", "")).setup().get();
		touch(lock, MotionEvent.ACTION_DOWN, lock.getResources().getDisplayMetrics().widthPixels / 2);
		touch(lock, MotionEvent.ACTION_MOVE, 5);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("click.example", it.getData().getHost());
		assertTrue(lock.isFinishing());
	}
}
