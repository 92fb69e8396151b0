/*
 * Stand-in for the OSGi framework's bundle class loader: loads this module's classes (and the
 * stand-ins and tests beside them) from the class path folders itself, as a BundleReference whose
 * bundle is active, so FrameworkUtil.getBundle finds a bundle as in the portal.
 */
package ru.briledex.stub;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;

public class BundleLoader extends URLClassLoader implements BundleReference {

	public static final BundleLoader INSTANCE;

	static {
		System.setProperty("system.properties.quiet", "true");

		// Liferay 7.3's ReflectionUtil reads Field.modifiers, which Java 12 and later hide from
		// reflection; the launch opens java.base so the hiding list can be emptied here.

		try {
			Method getDeclaredFields0 = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);

			getDeclaredFields0.setAccessible(true);

			for (Field field : (Field[])getDeclaredFields0.invoke(Class.forName("jdk.internal.reflect.Reflection"), false)) {
				if (field.getName().equals("fieldFilterMap")) {
					field.setAccessible(true);
					field.set(null, new HashMap<>());
				}
			}
		}
		catch (ReflectiveOperationException roe) {
			throw new ExceptionInInitializerError(roe);
		}

		INSTANCE = new BundleLoader();
	}

	@Override
	public Bundle getBundle() {
		return bundle;
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> loaded = findLoadedClass(name);

		// Classes in the folders are defined here before the parent is asked, the reverse of
		// URLClassLoader's parent-first order.
		if ((loaded == null) && !name.equals(BundleLoader.class.getName()) &&
			(findResource(name.replace('.', '/') + ".class") != null)) {

			loaded = findClass(name);
		}

		return (loaded != null) ? loaded : super.loadClass(name, resolve);
	}

	private static URL[] folders() {
		List<URL> urls = new ArrayList<>();

		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			File file = new File(entry);

			if (file.isDirectory()) {
				try {
					urls.add(file.toURI().toURL());
				}
				catch (MalformedURLException murle) {
					throw new IllegalStateException(murle);
				}
			}
		}

		return urls.toArray(new URL[0]);
	}

	private BundleLoader() {
		super(folders(), BundleLoader.class.getClassLoader());
	}

	/**
	 * This bundle always reports ACTIVE and this symbolic name, whereas an OSGi bundle's state
	 * changes as it is started and stopped.
	 */
	private final Bundle bundle = Bean.service(Bundle.class, new Object() {

		public int getState() {
			return Bundle.ACTIVE;
		}

		public String getSymbolicName() {
			return "ru.briledex.contacts.web";
		}

	});

}
