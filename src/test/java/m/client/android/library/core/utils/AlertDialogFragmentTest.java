/*
 * Tests AlertDialogFragment.Builder inside a MainActivity opened by
 * ActivityHistoryManagerTest.open. The first test shows a dialog with a title, a single-choice
 * list and two buttons, then checks the order in which the item, button and dismiss listeners
 * fire. The second shows two tagged dialogs at once, recreates the activity, and checks that the
 * dialogs found again by tag still run their own listeners. The main looper is idled after each
 * show or click so that fragment transactions and dismissal complete; tearDown clears the activity
 * history.
 */
package m.client.android.library.core.utils;

import static m.client.android.library.core.managers.ActivityHistoryManagerTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

@RunWith(LibTestRunner.class)
public class AlertDialogFragmentTest {

	@After
	public void tearDown() {
		ActivityHistoryManager.getInstance().removeAllActivities();
	}

	@Test
	public void builderShowsADialogWhoseButtonsFire() {
		MainActivity act = open("index.html").get();
		final StringBuilder clicks = new StringBuilder();
		new AlertDialogFragment.Builder(act)
				.setTitle("제목")
				.setSingleChoiceItems(new CharSequence[] { "A", "B" }, 0, (d, which) -> clicks.append("item" + which + ","))
				.setPositiveButton("확인", (d, which) -> clicks.append("ok"))
				.setNegativeButton("취소", (d, which) -> clicks.append("cancel"))
				.setOnDismissListener(d -> clicks.append(",dismissed"))
				.show(act.getFragmentManager(), "alert");
		// show commits a fragment transaction, and the dialog exists only after the looper runs
		// it.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("제목", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(1);
		// Clicking the positive button also dismisses the dialog, so the dismiss listener runs
		// after "ok".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("item1,ok,dismissed", clicks.toString());
	}

	@Test
	public void eachDialogKeepsItsListenersWhenRecreated() {
		ActivityController<MainActivity> screen = open("index.html");
		final StringBuilder clicks = new StringBuilder();
		// Each lambda captures its own name, so the two dialogs append different labels.
		for (String name : new String[] { "one", "two" })		// 두 대화상자를 한 번에 띄운다
			new AlertDialogFragment.Builder(screen.get())
					.setPositiveButton(name, (d, which) -> clicks.append(name + ","))
					.setOnDismissListener(d -> clicks.append("dismissed,"))
					.show(screen.get().getFragmentManager(), name);
		shadowOf(Looper.getMainLooper()).idle();
		screen.recreate();		// 회전
		shadowOf(Looper.getMainLooper()).idle();

		for (String name : new String[] { "one", "two" }) {
			// After recreate the dialog objects are new, so they are found again through their
			// fragment tags.
			AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.get().getFragmentManager().findFragmentByTag(name)).getDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Each click fires that dialog's own button listener and then its dismiss listener.
		assertEquals("one,dismissed,two,dismissed,", clicks.toString());
	}
}
