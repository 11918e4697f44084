package com.brabelor.receiver;

import static com.brabelor.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.brabelor.TestSupport;
import com.brabelor.lib.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {
	Application app;
	SharedPreferences list;

	@Before
	public void setUp() throws Exception {
		TestSupport.adServer();
		app = RuntimeEnvironment.getApplication();
		list = app.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
	}

	void packadd(String name) {
		utils u = new utils(app, app.getPackageManager(), null);
		u.isAppCommand("app_cmd>action=packadd&package_name=" + name);
		u.doAlert();
	}

	void installed(String name, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		added(name);
	}

	// Robolectric drops the data scheme of a manifest receiver's filter, so the broadcast goes to the
	// receivers that the manifest registers for its action.
	void added(String name) {
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name));
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent))
			receiver.onReceive(app, intent);
	}

	@Test
	public void listedPackageIsRewardedAndDropped() throws Exception {
		packadd("com.example.coupon");
		packadd("com.example.other");
		installed("com.example.coupon", "Coupon");
		assertEquals("[Coupon] 설치확인/적립되었습니다.", until(ShadowToast::getTextOfLatestToast));
		assertEquals(1, list.getInt("PL_size", 0));
		assertEquals("com.example.other", list.getString("PN_0", null));
	}

	@Test
	public void unlistedPackageIsNotReported() throws Exception {
		installed("com.example.mypeople", "MyPeople");
		Thread.sleep(300);
		packadd("com.example.mypeople");
		added("com.example.mypeople");
		// The stand-in answers 1 only the first time it hears of the package.
		assertEquals("[MyPeople] 설치확인/적립되었습니다.", until(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void statusZeroKeepsTheList() throws Exception {
		packadd("com.example.unknown");
		installed("com.example.unknown", "Unknown");
		until(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("status : 0")));
		assertEquals(1, list.getInt("PL_size", 0));
		assertEquals("com.example.unknown", list.getString("PN_0", null));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
