/*
 * Exercises DeviceUtils and PermissionUtil under Robolectric. It covers the device type by
 * screen-size qualifier, telephony and proxy detection, SMS sending with its result receivers, and
 * permission lists and requests. The ActivityHistoryManager singleton outlives each test, so
 * tearDown clears its activities. The JVM-wide proxy properties are set and cleared inside the
 * single test that needs them.
 */
package m.client.android.library.core.utils;

import static m.client.android.library.core.managers.ActivityHistoryManagerTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

@RunWith(LibTestRunner.class)
public class DeviceUtilsTest {

	@After
	public void tearDown() {
		// The permission test opens a MainActivity through open(), and the manager keeps it.
		// Clearing the list keeps later tests from seeing a leftover activity.
		ActivityHistoryManager.getInstance().removeAllActivities();
	}

	/**
	 * The xlarge qualifier makes getDeviceType return "tablet". Without it the same call returns
	 * "phone", as phoneByDefault checks.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void tabletTelephonyProxyAndSms() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("tablet", DeviceUtils.getDeviceType(app));
		// On this tablet configuration isTelephony is false until the shadow TelephonyManager is
		// given a line-1 number; that alone flips it to true.
		assertFalse(DeviceUtils.isTelephony(app));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
		assertTrue(DeviceUtils.isTelephony(app));

		assertFalse(DeviceUtils.isProxySetting(app));
		// isProxySetting reads the http.proxyHost and http.proxyPort system properties. The
		// finally block clears them even if the assertion fails, so no other test starts with a
		// proxy.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "3128");
		try {
			assertTrue(DeviceUtils.isProxySetting(app));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}

		// The receiver count is taken before sendSMS, so the end of the test can check that the
		// sent and delivery receivers are unregistered again.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		DeviceUtils.sendSMS(app, "01012345678", "hello");
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("01012345678", sms.getDestinationAddress());
		assertEquals("hello", sms.getText());
		// Firing both PendingIntents and then idling the main looper delivers the two results to
		// their receivers.
		sms.getSentIntent().send();
		sms.getDeliveryIntent().send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());	// 결과를 받으면 해제
	}

	@Test
	public void phoneByDefault() {
		assertEquals("phone", DeviceUtils.getDeviceType(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void permissionsAreRequestedUnlessGranted() {
		// getNecessaryPermissions maps a function name to a fixed permission array, and to null
		// for a name it does not know, such as "wnOther".
		MainActivity act = open("index.html").get();
		String[] media = PermissionUtil.getNecessaryPermissions("wnMediaRecord");
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, media);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionUtil.getNecessaryPermissions("wnMediaPicker"));
		assertNull(PermissionUtil.getNecessaryPermissions("wnOther"));

		// A one-element array lets the lambda count callback runs, because a captured local cannot
		// be reassigned.
		final int[] granted = new int[1];
		// With only RECORD_AUDIO granted, checkPermissions skips the callback and requests just
		// the two storage permissions still missing, with request code 3.
		shadowOf(act).grantPermissions(Manifest.permission.RECORD_AUDIO);
		PermissionUtil.checkPermissions(act, media, 3, () -> granted[0]++);
		assertEquals(0, granted[0]);
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(act).getLastRequestedPermission().requestedPermissions);

		// Once all three permissions are granted, the callback runs exactly once, raising the
		// count to 1.
		shadowOf(act).grantPermissions(media);
		PermissionUtil.checkPermissions(act, media, 3, () -> granted[0]++);
		assertEquals(1, granted[0]);
		// verifyPermissions is true only when every result is 0. A -1 fails it, and an empty
		// result array also fails.
		assertTrue(PermissionUtil.verifyPermissions(new int[] { 0, 0 }));
		assertFalse(PermissionUtil.verifyPermissions(new int[] { 0, -1 }));
		assertFalse(PermissionUtil.verifyPermissions(new int[0]));
	}
}
