/*
 * Points Robolectric at one app's merged manifest and packaged resources, chosen by the test
 * class's package.
 */
package com.rw.utils;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * Runs a test class as the app of its own package (com.<app>), or, for a class of com.rw.utils,
 * as the app named by the system property "app": its manifest and the resources aapt packaged.
 */
public class AppRunner extends RobolectricTestRunner {
	private final String app;

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		String pkg = testClass.getPackage().getName();
		// For example, com.PrisaRia gives PrisaRia, as substring(4) drops com.; shared cases
		// default to synenix.
		app = pkg.equals("com.rw.utils") ? System.getProperty("app", "synenix") : pkg.substring(4);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties p = new Properties();
		p.setProperty("android_merged_manifest", "src/main/apps/" + app + "/AndroidManifest.xml");
		// apps.dir defaults to target/apps, giving target/apps/<app>/resources.ap_.
		p.setProperty("android_resource_apk", System.getProperty("apps.dir", "target/apps") + "/" + app + "/resources.ap_");
		p.setProperty("android_custom_package", "com." + app);
		return p;
	}
}
