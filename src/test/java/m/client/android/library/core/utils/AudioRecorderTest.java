/*
 * Tests AudioRecorder on a screen that inflates the library's audio_recorder layout, with external
 * storage shadowed as mounted. A file a.m4a is created in the "memo" folder under the recording
 * directory first, so the recorder must choose the numbered name a_1.m4a, both in its name view
 * and in the path start() returns; the time view reads 00:00:00 while recording and after stop.
 */
package m.client.android.library.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import m.client.android.library.core.LibTestRunner;
import m.client.android.library.core.common.CommonLibHandler;

@RunWith(LibTestRunner.class)
public class AudioRecorderTest {
	/** the app's recording screen, with the library's layout */
	public static class RecordActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The layout is looked up by name at run time rather than through a generated R
			// constant.
			setContentView(getResources().getIdentifier("audio_recorder", "layout", getPackageName()));
		}
	}

	private static String text(Activity act, String id) {
		// Finds the TextView by its id name and returns its text; it fails with a cast or null
		// error if the layout lacks that id.
		return ((TextView) act.findViewById(act.getResources().getIdentifier(id, "id", act.getPackageName()))).getText().toString();
	}

	@Test
	public void recordsToANumberedFileAndResetsOnStop() throws Exception {
		Activity act = Robolectric.buildActivity(RecordActivity.class).setup().get();
		// The activity is also the library's context, so the recorder's file paths resolve under
		// it.
		CommonLibHandler.getInstance().setApplicationContext(act);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File existing = new File(CommonLibHandler.getInstance().g_strRecForNative + "memo/a.m4a");
		existing.getParentFile().mkdirs();
		// This existing a.m4a is what forces the numbered name.
		existing.createNewFile();

		// With "N" an existing file is not overwritten, so a_1.m4a is chosen, as CommonLibUtilTest
		// shows for getNameWithNumber.
		AudioRecorder recorder = new AudioRecorder(act, "memo", "a.m4a", "N");
		assertEquals("a_1.m4a", text(act, "name"));
		assertEquals(existing.getParent() + "/a_1.m4a", recorder.start());
		assertTrue(recorder.isRecording());
		shadowOf(Looper.getMainLooper()).idle();
		// Checked right after start, once the looper has run.
		assertEquals("00:00:00", text(act, "time"));

		recorder.stop();
		assertFalse(recorder.isRecording());
		assertEquals("00:00:00", text(act, "time"));
	}
}
