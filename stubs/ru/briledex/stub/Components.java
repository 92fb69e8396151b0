/*
 * Stand-in for the OSGi Declarative Services runtime: reads the component descriptors bnd wrote to
 * OSGI-INF (as listed by the bundle manifest's Service-Component header), creates each component
 * once its mandatory references are in the registry, injects them, calls activate with the
 * component properties and its configuration, and registers its services.
 */
package ru.briledex.stub;

import com.liferay.registry.Registry;
import com.liferay.registry.ServiceReference;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Components {

	public Components(Registry registry, Map<String, Map<String, Object>> configurations) {
		this.registry = registry;
		this.configurations = configurations;
	}

	/** Reads the descriptors of the bundle and activates every component that can be. */
	public void start(ClassLoader classLoader, String symbolicName) throws Exception {
		Enumeration<URL> manifests = classLoader.getResources("META-INF/MANIFEST.MF");

		while (manifests.hasMoreElements()) {
			try (InputStream inputStream = manifests.nextElement().openStream()) {
				Manifest manifest = new Manifest(inputStream);

				if (symbolicName.equals(manifest.getMainAttributes().getValue("Bundle-SymbolicName"))) {
					for (String path : manifest.getMainAttributes().getValue("Service-Component").split(",")) {
						try (InputStream descriptor = classLoader.getResourceAsStream(path.trim())) {
							pending.add(read(classLoader, descriptor));
						}
					}

					break;
				}
			}
		}

		// A delayed component (not immediate, with a service) starts only when the portal or another
		// component asks for its service

		pending.removeIf(
			component -> !component.immediate && Collections.disjoint(component.services, CONSUMED) &&
				pending.stream().noneMatch(
					other -> other.references.stream().anyMatch(
						reference -> component.services.stream().anyMatch(
							service -> reference[0].contains("(objectClass=" + service + ")")))));

		boolean progress = true;

		while (progress) {
			progress = false;

			for (Component component : new ArrayList<>(pending)) {
				if (component.satisfied()) {
					component.activate();
					pending.remove(component);
					active.put(component.name, component);
					progress = true;
				}
			}
		}
	}

	/** Names of the components still waiting for a reference. */
	public List<String> unsatisfied() {
		List<String> names = new ArrayList<>();

		pending.forEach(component -> names.add(component.name));

		return names;
	}

	/** Replaces a configuration and calls modified on every component that has its pid. */
	public void configure(String pid, Map<String, Object> properties) throws Exception {
		configurations.put(pid, new HashMap<>(properties));

		for (Component component : active.values()) {
			// A component without a modified method is left as it is, whereas Declarative Services
			// deactivates and reactivates it when its configuration changes.
			if (pid.equals(component.pid) && (component.modified != null)) {
				component.call(component.modified);
			}
		}
	}

	private Component read(ClassLoader classLoader, InputStream descriptor) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
		Component component = new Component();

		component.name = root.getAttribute("name");
		component.activate = root.getAttribute("activate");
		component.immediate = root.getAttribute("immediate").equals("true");
		component.modified = root.getAttribute("modified").isEmpty() ? null : root.getAttribute("modified");
		component.pid = root.getAttribute("configuration-pid").isEmpty() ? component.name :
			root.getAttribute("configuration-pid");
		component.type = classLoader.loadClass(
			((Element)root.getElementsByTagName("implementation").item(0)).getAttribute("class"));

		NodeList properties = root.getElementsByTagName("property");

		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element)properties.item(i);
			String[] values = (property.hasAttribute("value") ? property.getAttribute("value") :
				property.getTextContent().trim()).split("\n");

			// Values stay strings whatever the property's type attribute says, unlike Declarative
			// Services, which converts them to the declared type.
			component.properties.put(property.getAttribute("name"), (values.length == 1) ? values[0] : values);
		}

		NodeList provides = root.getElementsByTagName("provide");

		for (int i = 0; i < provides.getLength(); i++) {
			component.services.add(((Element)provides.item(i)).getAttribute("interface"));
		}

		NodeList references = root.getElementsByTagName("reference");

		for (int i = 0; i < references.getLength(); i++) {
			Element reference = (Element)references.item(i);
			String target = reference.getAttribute("target");
			String filter = "(objectClass=" + reference.getAttribute("interface") + ")";

			component.references.add(
				new String[] {
					target.isEmpty() ? filter : "(&" + filter + target + ")", reference.getAttribute("field"),
					reference.getAttribute("bind"), reference.getAttribute("cardinality")
				});
		}

		component.immediate |= component.services.isEmpty();

		return component;
	}

	/** Services the portal itself looks up: portlets, their commands, mappers, handlers. */
	private static final List<String> CONSUMED = Arrays.asList(
		"javax.portlet.Portlet", "com.liferay.portal.kernel.portlet.ConfigurationAction",
		"com.liferay.portal.kernel.portlet.FriendlyURLMapper",
		"com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand",
		"com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand",
		"com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand",
		"com.liferay.portal.kernel.search.IndexerPostProcessor", "com.liferay.portal.kernel.template.TemplateHandler",
		"com.liferay.portal.upgrade.registry.UpgradeStepRegistrator");

	private final Map<String, Component> active = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> configurations;
	private final List<Component> pending = new ArrayList<>();
	private final Registry registry;

	private class Component {

		void activate() throws Exception {
			instance = type.newInstance();

			for (String[] reference : references) {
				Object service = service(reference[0]);

				if (service == null) {
					continue;
				}

				if (!reference[1].isEmpty()) {
					Field field = field(type, reference[1]);

					field.setAccessible(true);
					field.set(instance, service);
				}
				else {
					for (Method method : methods(type)) {
						if (method.getName().equals(reference[2]) && (method.getParameterCount() == 1)) {
							method.setAccessible(true);
							method.invoke(instance, service);

							break;
						}
					}
				}
			}

			if (!activate.isEmpty()) {
				call(activate);
			}

			if (!services.isEmpty()) {
				Map<String, Object> serviceProperties = new HashMap<>(properties);

				serviceProperties.put("component.name", name);
				registry.registerService(services.toArray(new String[0]), instance, serviceProperties);
			}
		}

		void call(String methodName) throws Exception {
			Map<String, Object> values = new HashMap<>(properties);

			values.putAll(configurations.getOrDefault(pid, new HashMap<>()));

			for (Method method : methods(type)) {
				if (method.getName().equals(methodName)) {
					method.setAccessible(true);

					try {
						// Any one-parameter method gets the property map, whatever its parameter
						// type, while Declarative Services also accepts other parameter types such
						// as ComponentContext.
						method.invoke(instance, (method.getParameterCount() == 0) ? new Object[0] : new Object[] {values});
					}
					catch (java.lang.reflect.InvocationTargetException ite) {
						if (ite.getCause() instanceof Exception) {
							throw (Exception)ite.getCause();
						}

						throw (Error)ite.getCause();
					}

					return;
				}
			}
		}

		boolean satisfied() throws Exception {
			for (String[] reference : references) {
				if (!reference[3].startsWith("0") && (service(reference[0]) == null)) {
					return false;
				}
			}

			return true;
		}

		private Field field(Class<?> clazz, String name) throws NoSuchFieldException {
			try {
				return clazz.getDeclaredField(name);
			}
			catch (NoSuchFieldException nsfe) {
				if (clazz.getSuperclass() == null) {
					throw nsfe;
				}

				return field(clazz.getSuperclass(), name);
			}
		}

		private List<Method> methods(Class<?> clazz) {
			List<Method> methods = new ArrayList<>();

			for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					methods.add(method);
				}
			}

			return methods;
		}

		private Object service(String filterString) throws Exception {
			ServiceReference<?>[] serviceReferences = registry.getServiceReferences((String)null, filterString);

			if ((serviceReferences == null) || (serviceReferences.length == 0)) {
				return null;
			}

			// Only the first matching service is bound, even for a multiple cardinality, where
			// Declarative Services binds every match.
			return registry.getService(serviceReferences[0]);
		}

		String activate;
		boolean immediate;
		Object instance;
		String modified;
		String name;
		String pid;
		final Map<String, Object> properties = new LinkedHashMap<>();
		final List<String[]> references = new ArrayList<>();
		final List<String> services = new ArrayList<>();
		Class<?> type;

	}

}
