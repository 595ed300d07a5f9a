package m.client.android.library.core.control;

import android.content.Intent;

/**
 * 화면의 onActivityResult 결과를 받는 플러그인
 */
public interface PluginInterface {
	/**
	 * The arguments are the ones the screen received in onActivityResult.
	 */
	public void onPluginActivityResult(int requestCode, int resultCode, Intent data);
}
