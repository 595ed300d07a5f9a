package m.client.android.example;

import m.client.android.library.core.view.MainActivity;

/** The app's web screen: AbstractController finds it by this name. */
public class BaseActivity extends MainActivity {
}
