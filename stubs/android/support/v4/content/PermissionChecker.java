/*
 * Stand-in for the support library's android.support.v4.content.PermissionChecker (the served
 * support-v4 lacks it): only checkSelfPermission, handing on to the framework.
 */
package android.support.v4.content;

import android.content.Context;

public final class PermissionChecker {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
