package m.client.android.library.core;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
