/*
 * Stand-in for the portal kernel's ContextResourcePathsUtil, which MVCPortlet calls to find the
 * JSPs its portlet may include and which the served API jar leaves out: walks the portlet
 * context's resource paths (the bundle's META-INF/resources) and hands the matching files to the
 * function as URLs whose paths are relative to the bundle, as bundle entries are.
 */
package com.liferay.portal.kernel.internal.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.portlet.PortletContext;

public class ContextResourcePathsUtil {

	public static <T> T visitResources(
		PortletContext portletContext, String path, String filePattern, Function<Enumeration<URL>, T> function) {

		List<URL> urls = new ArrayList<>();
		String folder = path.startsWith(_RESOURCES) ? path.substring(_RESOURCES.length()) : path;

		collect(portletContext, folder.endsWith("/") ? folder : folder + "/", filePattern.replace("*", ""), urls);

		return function.apply(Collections.enumeration(urls));
	}

	private static void collect(PortletContext portletContext, String folder, String suffix, List<URL> urls) {
		Set<String> resourcePaths = portletContext.getResourcePaths(folder);

		if (resourcePaths == null) {
			return;
		}

		for (String resourcePath : resourcePaths) {
			if (resourcePath.endsWith(suffix)) {
				try {
					urls.add(new URL("file", "", _RESOURCES + resourcePath));
				}
				catch (MalformedURLException murle) {
					throw new IllegalArgumentException(murle);
				}
			}
			else if (isFolder(portletContext, resourcePath)) {
				collect(portletContext, resourcePath.endsWith("/") ? resourcePath : resourcePath + "/", suffix, urls);
			}
		}
	}

	private static boolean isFolder(PortletContext portletContext, String path) {
		try {
			return new File(portletContext.getResource(path).toURI()).isDirectory();
		}
		catch (MalformedURLException | URISyntaxException e) {
			return false;
		}
	}

	private static final String _RESOURCES = "/META-INF/resources";

}
