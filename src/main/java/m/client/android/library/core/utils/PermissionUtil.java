/*
 * Works out which Android runtime permissions a named bridge method needs and requests the ones
 * not yet held. getNecessaryPermissions maps a method name to a permission array by substring
 * matching. checkPermissions filters that array down to what is missing and either asks the system
 * for it or calls the listener straight away. verifyPermissions reads a grant-result array such as
 * the one that comes back for such a request, and the request code given to checkPermissions is
 * what ties that result to its request.
 */
package m.client.android.library.core.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;

public class PermissionUtil {
    /**
     * Shared request code constant for permission requests; checkPermissions itself uses whichever
     * code it is given.
     */
    public static final int REQUEST_PERMISSION_STATE = 999;

    /**
     * 전달 받은 권한들이 모두 허용되었는지 체크합니다.
     * @param grantResults 권한 처리 결과 배열
     * @return 모두 허용했으면 true
     *           하나라도 거부했으면 false
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // 권한 처리 결과 배열의 길이가 0   이면 모두 허용 되지 않았다고 판단
        if (grantResults.length < 1) {
            // An empty array counts as not granted, so a request with no results is never treated
            // as success.
            return false;
        }

        // 모든 권한을 체크함
        for (int result : grantResults) {
            // 하나라도 허용 되지 않은 권한이 있으면 false
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Reached only when every entry equals PERMISSION_GRANTED, e.g. {0, 0} gives true while
        // {0, -1} gives false.
        return true;
    }

    /**
     * Collects each permission the activity does not hold yet. If any are missing, it asks the
     * system for exactly those under requestCode and does not call the listener, leaving the
     * outcome to the activity's permission-result callback; otherwise it calls permissionGranted
     * at once. Returns true in every case, so the result says nothing about whether access was
     * granted.
     */
    public static boolean checkPermissions(AbstractActivity activty, String[] necessaryPermissions, int requestCode, IRequestPermissionsListener permissionsListener) {
        ArrayList<String> requestPermissionList = new ArrayList<String>();
        for (String permission : necessaryPermissions) {
            if (PermissionChecker.checkSelfPermission(activty, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionList.add(permission);
            }
        }

        if (requestPermissionList.size() > 0) {
            String[] requestPermissionArray = new String[requestPermissionList.size()];
            requestPermissionArray = requestPermissionList.toArray(requestPermissionArray);

            ActivityCompat.requestPermissions(activty, requestPermissionArray, requestCode);
        } else {
            permissionsListener.permissionGranted();
        }

        return true;
    }

    /**
     * Tests the upper-cased name against substrings in a fixed order; the first matching branch
     * wins, later branches are not checked, and null comes back when nothing matches. The name
     * must not be null.
     */
    public static String[] getNecessaryPermissions(String method) {
        String[] necessaryPermissions = null;

        String uppercaseName = method.toUpperCase();
        if (uppercaseName.contains("SPEECH") || uppercaseName.contains("STT")) {
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("MEDIA") && (uppercaseName.contains("RECORD") || uppercaseName.contains("AUDIO"))) {
            String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("MEDIA")) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("SYS.CALL") || uppercaseName.contains("WNDIRECTTEL")) {
            String[] permissions = {Manifest.permission.CALL_PHONE};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("SMS")) {
            String[] permissions = {Manifest.permission.SEND_SMS};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("DB") || uppercaseName.contains("ZIP") || uppercaseName.contains("FILE")) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("QR") || uppercaseName.contains("WNCONTROLFLASH")) {
            String[] permissions = {Manifest.permission.CAMERA};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("LOCATION")) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("PKI.RAON")) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("XECUREPASS") || uppercaseName.contains("HANCOM")) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_FINGERPRINT};
            necessaryPermissions = permissions;
        } else if (uppercaseName.contains("FINGERPRINT.BASIC") || uppercaseName.contains("FINGERPRINT")) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_FINGERPRINT};
            necessaryPermissions = permissions;
        }

        return necessaryPermissions;
    }
}
