package m.client.android.library.core.view;

import m.client.android.library.core.common.Parameters;

/**
 * 화면 파라미터(PARAMS)를 가진 화면
 */
public interface IParameterManageable {
	/**
	 * For AbstractActivity this is null until onCreate runs.
	 */
	public Parameters getParameters();
}
