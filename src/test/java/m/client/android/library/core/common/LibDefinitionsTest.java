/*
 * Checks that setLibDefinitionsMessage fills the network error messages from the app's Korean
 * string resources.
 */
package m.client.android.library.core.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import m.client.android.library.core.LibTestRunner;

@RunWith(LibTestRunner.class)
public class LibDefinitionsTest {

	@Test
	public void networkMessagesComeFromStringResources() {
		Application app = RuntimeEnvironment.getApplication();
		// The field is overwritten first, so the matching assert proves the value was written by
		// setLibDefinitionsMessage and not left over from an earlier set.
		LibDefinitions.messages.ERROR_MSG_URL_ERROR = "";
		LibDefinitions.setLibDefinitionsMessage(app);

		assertEquals("네트워크에 연결할 수 없습니다.", LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK);
		assertEquals("네트워크 응답 시간이 초과되었습니다.", LibDefinitions.messages.ERROR_MSG_WAITING_TIMEOUT);
		assertEquals("네트워크 통신 중 오류가 발생했습니다.", LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK);
		assertEquals("잘못된 URL입니다.", LibDefinitions.messages.ERROR_MSG_URL_ERROR);
		assertEquals("내부 네트워크 오류가 발생했습니다.", LibDefinitions.messages.ERROR_MSG_INTERNAL_NETWORK);
	}
}
