/*
 * Static helpers that report device traits from android.os.Build, the screen configuration and the
 * telephony service, send an SMS with toasts for its outcome, and detect a configured HTTP proxy.
 * The methods keep no state; isTablet combines the OS-level check with the layout check, and
 * getDeviceType maps that result to a "tablet" or "phone" label.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Proxy;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

public class DeviceUtils {

	public static boolean isEmulator() {
		// True when the model name contains any of the three markers; a match anywhere in the
		// string counts, not only an exact name.
		return Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK") ? true : false;
	}

	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isTabletOSVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? true : false;
	}

	public static boolean hasTabletLayout(Context ctx) {
		// The mask keeps only the size bits of screenLayout, so the comparison below holds for the
		// large and xlarge size classes and not for small, normal or undefined.
		int nLayOut = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; 
		return nLayOut >= Configuration.SCREENLAYOUT_SIZE_LARGE ? true : false;
	}

	public static boolean isTablet(Context ctx) {
		// Both must hold: an API level at or above Honeycomb and a large-or-bigger layout, so a
		// large screen on an older OS reports false.
		return (isTabletOSVersion() && hasTabletLayout(ctx)) ? true : false;
	}

	public static boolean isTelephony(Context ctx) {
		TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// A device that has the service but reports no line-1 number, null or empty, counts as
		// having no telephony.
		if (telManager == null || TextUtils.isEmpty(telManager.getLine1Number())) {
			return false;
		} else {
			return true;
		}
	}
	
	public static String getDeviceType(Context ctx) {
		if (isTablet(ctx)) {
			return "tablet";
		} else {
			return "phone";
		} 
	}

	public static void sendSMS(Context ctx,String phoneNumber,String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both broadcasts use request code 0 and flags 0; their different actions keep the two
		// PendingIntents apart.
		PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0, new Intent(DELIVERED), 0);

		//---문자 전송시 수신 받는 부분 ---//
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each receiver unregisters itself on the first broadcast it gets, so it reports
				// one result per registration; result codes not listed in the switch show no
				// toast.
				ctx.unregisterReceiver(this);
				switch(getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "문자 메세지를 발송하였습니다.", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(context, "일반적인 오류입니다. 다시 시도해 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(context, "서비스 지역이 아닙니다.", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(context, "비행기 모드를 해제해 주시기 바랍니다.", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(context, "PDU 값이 없습니다.", Toast.LENGTH_SHORT).show();
					break;
				}                       
			}   }, new IntentFilter(SENT));

		//---문자 전송이 되었을때 수신 받는 부분 ---//
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Delivery report: only RESULT_OK and RESULT_CANCELED produce a toast, other codes
				// are ignored.
				ctx.unregisterReceiver(this);
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "문자 메세지가 발송되었습니다.",Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(context, "문자 메세지 발송에 실패 하였습니다.",Toast.LENGTH_SHORT).show();
					break;                        
				}
			}   },new IntentFilter(DELIVERED));

		//---문자 전송---//
		SmsManager sms = SmsManager.getDefault();
		// The send starts only after both receivers are registered, so the sent and delivered
		// broadcasts can reach them; a null service center address means the default one.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}
	
	public static boolean isProxySetting(Context context) {
	    boolean IS_ICS_OR_LATER =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		try {
			String proxyAddress = null;
	        int proxyPort = -1;
	        // From ICS on, the proxy is read from the http.proxyHost and http.proxyPort system
	        // properties; older versions ask android.net.Proxy.
	        if (IS_ICS_OR_LATER) {
	            proxyAddress = System.getProperty("http.proxyHost");
	            String portStr = System.getProperty("http.proxyPort");
	            // A missing port becomes -1 and so reports no proxy; a non-numeric port throws
	            // NumberFormatException, which the catch turns into false.
	            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
	        } else {
	            proxyAddress = Proxy.getHost(context);
	            proxyPort = Proxy.getPort(context);
	        }
	        // A proxy counts as set only with a non-empty host and a port of zero or more, e.g.
	        // host set with port "8080" gives true, host set with no port gives false.
	        if (proxyAddress == null || proxyAddress.equals("") || proxyPort < 0) {
	            return false;
	        }
		} catch (Exception e) {
			e.printStackTrace(); 
			return false;
		}
		return true;
	}
}
