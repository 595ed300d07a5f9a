/*
 * Routes both screen moves to the library's moveActivity; the longer overload drops its trailing
 * parameters string and calls the shorter one.
 */
package m.client.android.example;

import android.app.Activity;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractController;

/** The app's controller: every move goes through the library's moveActivity. */
public class AppController extends AbstractController {

	@Override
	public void actionMoveActivity(int iActionType, int nActivityIdx, Activity preActivity, String sLinkParam, Parameters param) {
		// Passes null as the first argument and reorders the rest, so the action type comes after
		// the activity index.
		moveActivity(null, nActivityIdx, iActionType, preActivity, sLinkParam, param);
	}

	@Override
	public void actionMoveActivity(int iActionType, int nActivityIdx, Activity preActivity, String sLinkParam, Parameters param, String parameters) {
		actionMoveActivity(iActionType, nActivityIdx, preActivity, sLinkParam, param);
	}
}
