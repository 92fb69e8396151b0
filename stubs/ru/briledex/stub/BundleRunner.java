/*
 * JUnit side of the stand-in OSGi framework: runs a test class loaded through the BundleLoader, so
 * tests drive the module's classes as the bundle class loader holds them in the portal.
 */
package ru.briledex.stub;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

public class BundleRunner extends BlockJUnit4ClassRunner {

	public BundleRunner(Class<?> testClass) throws ClassNotFoundException, InitializationError {
		// Runs the reloaded class, not testClass.
		super(BundleLoader.INSTANCE.loadClass(testClass.getName()));
	}

}
