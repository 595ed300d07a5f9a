package m.client.android.library.core.view;

/**
 * 요청한 권한이 모두 허용되었을 때 호출된다.
 */
public interface IRequestPermissionsListener {
	/**
	 * No method here reports a denied permission.
	 */
	public void permissionGranted();
}
