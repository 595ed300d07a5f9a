package m.client.android.library.core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to the test classpath (httpclient 4.5),
 * instead of the older copies inside android-all.
 */
public class LibTestRunner extends RobolectricTestRunner {

	public LibTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Without these exclusions, Robolectric serves its own org.apache.http classes, hiding the
		// newer test-classpath ones. The package prefix is matched with its trailing dot.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.params.HttpParams")
				.build();
	}
}
