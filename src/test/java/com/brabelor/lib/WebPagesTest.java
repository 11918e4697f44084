package com.brabelor.lib;

import static com.brabelor.TestSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.URLDecoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.AdvertisingIdService;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	Application app;
	boolean confirmed;
	final JsResult result = new JsResult(r -> confirmed = true);
	static final String[] EXTRAS = {"partner_id", "phone_number", "device_id", "advertising_id", "cust_id", "market"};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	static WebView webView(Activity activity) throws Exception {
		Field field = activity.getClass().getDeclaredField("mWebView");
		field.setAccessible(true);
		return (WebView) field.get(activity);
	}

	// The page shows an alert with the message.
	void alert(Activity activity, String message) throws Exception {
		WebView view = webView(activity);
		shadowOf(view).getWebChromeClient().onJsAlert(view, "http://partner.adsdk.example/", message, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void install(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	String lastUrl(Activity activity) throws Exception {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	FreePangPang offerwall() {
		Intent intent = new Intent(app, FreePangPang.class).putExtra("com.brabelor.ad_no", "7");
		return Robolectric.buildActivity(FreePangPang.class, intent).setup().get();
	}

	// The JavaScript call's argument, URL-decoded and decrypted with AES_Util's key.
	String decrypted(String url, String function) throws Exception {
		assertTrue(url, url.startsWith("javascript:" + function + "('"));
		String value = URLDecoder.decode(url.substring(function.length() + 13, url.length() - 3), "UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_Util.KEY, "AES"), new IvParameterSpec(AES_Util.IV));
		return new String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)), "UTF-8");
	}

	@Test
	public void popupLoadsWithTheExtrasAndSizesThePage() throws Exception {
		Intent intent = new Intent(app, WebDialog.class);
		for (String extra : EXTRAS)
			intent.putExtra("com.brabelor." + extra, extra + "-value");
		ActivityController<WebDialog> controller = Robolectric.buildActivity(WebDialog.class, intent).setup();
		WebDialog dialog = controller.get();
		String url = lastUrl(dialog);
		assertTrue(url, url.startsWith("https://partner.adsdk.example/partner/popup.php?"));
		for (String extra : EXTRAS)
			assertTrue(url, url.contains(extra + "=" + extra + "-value&"));
		assertTrue(BrabelorSession.popup);

		WebView view = webView(dialog);
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		float density = dialog.getResources().getDisplayMetrics().density;
		assertEquals((int) (300 * density), view.getLayoutParams().width);
		assertEquals((int) (280 * density), view.getLayoutParams().height);
		assertSame(view, ((android.view.ViewGroup) view.getParent()).getChildAt(0));

		alert(dialog, "hello");
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("hello", shadowOf(shown).getMessage().toString());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed);

		alert(dialog, "app_cmd>action=popclose");
		assertTrue(dialog.isFinishing());
		controller.destroy();
		assertFalse(BrabelorSession.popup);
	}

	@Test
	public void popupCommandOpensTheOfferwall() throws Exception {
		WebDialog dialog = Robolectric.buildActivity(WebDialog.class).setup().get();
		alert(dialog, "app_cmd>action=popup&ad_no=7");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(FreePangPang.class.getName(), next.getComponent().getClassName());
		assertTrue(dialog.isFinishing());
		assertTrue(confirmed);

		FreePangPang page = Robolectric.buildActivity(FreePangPang.class, next).setup().get();
		assertEquals("https://partner.adsdk.example/partner/offerwall.php?ad_no=7", lastUrl(page));
	}

	@Test
	public void offerwallCommands() throws Exception {
		FreePangPang page = offerwall();
		install("com.example.installed");
		alert(page, "app_cmd>action=installed&package_name=com.example.installed");
		assertEquals("javascript:confirm_coupon(true);", lastUrl(page));
		alert(page, "app_cmd>action=installed&package_name=com.example.absent");
		assertEquals("javascript:confirm_coupon(false);", lastUrl(page));

		String web = Base64.encodeToString("http://shop.example/item".getBytes(), Base64.NO_WRAP);
		alert(page, "app_cmd>action=browse&url=" + web);
		assertEquals("http://shop.example/item", shadowOf(app).getNextStartedActivity().getDataString());
		alert(page, "app_cmd>action=market&url=" + web);
		assertNull("market opens only a market:// URL", shadowOf(app).getNextStartedActivity());
		alert(page, "app_cmd>action=market&url=" + Base64.encodeToString("market://details?id=a.b".getBytes(), Base64.NO_WRAP));
		assertEquals("market://details?id=a.b", shadowOf(app).getNextStartedActivity().getDataString());

		alert(page, "app_cmd>action=popopen&pno=5");
		assertEquals("5", app.getSharedPreferences("PopupData", 0).getString("PopupNo", null));
		alert(page, "app_cmd>action=packadd&package_name=com.example.game");
		assertEquals("com.example.game", app.getSharedPreferences("PackageList", 0).getString("PN_0", null));

		alert(page, "app_cmd>action=close");
		assertTrue(page.isFinishing());
	}

	@Test
	public void advertisingIdComesFromPlayServices() throws Exception {
		FreePangPang page = offerwall();
		WebView view = webView(page);
		alert(page, "app_cmd>action=advertising_id");
		assertEquals("javascript:setAdvertisingID('null');",
				until(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:") ? shadowOf(view).getLastLoadedUrl() : null));

		AdvertisingIdService service = new AdvertisingIdService();
		install("com.android.vending");
		install("com.google.android.gms");
		Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
		alert(page, "app_cmd>action=advertising_id");
		String url = until(() -> shadowOf(view).getLastLoadedUrl().contains("null") ? null : shadowOf(view).getLastLoadedUrl());
		assertEquals(service.id, decrypted(url, "setAdvertisingID"));
	}

	@Test
	public void phoneNumberAndDeviceIdAreSentEncrypted() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		FreePangPang page = offerwall();
		String start = lastUrl(page);
		alert(page, "app_cmd>action=phone_number");
		assertEquals("no line number, no call", start, lastUrl(page));
		shadowOf(phone).setLine1Number("01012345678");
		alert(page, "app_cmd>action=phone_number");
		assertEquals("01012345678", decrypted(lastUrl(page), "setPhoneNumber"));

		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		alert(page, "app_cmd>action=device_id");
		assertEquals("356938035643809", decrypted(lastUrl(page), "setDeviceID"));

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:12:34:56");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		alert(page, "app_cmd>action=device_id");
		assertEquals("02:00:00:12:34:56", decrypted(lastUrl(page), "setDeviceID"));
	}
}
