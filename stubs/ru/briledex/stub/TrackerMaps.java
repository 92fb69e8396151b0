/*
 * Stand-in for the portal's service tracker maps (ServiceTrackerMapFactory): maps over the
 * registry's current services, keyed by a ServiceReferenceMapper or a service property, the
 * highest ranking service first.
 */
package ru.briledex.stub;

import com.liferay.registry.Registry;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.util.StringPlus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackerMaps {

	public TrackerMaps(Registry registry) {
		this.registry = registry;
	}

	public ServiceTrackerMap<Object, Object> openSingleValueMap(
		Class<Object> clazz, String filter, ServiceReferenceMapper<Object, Object> mapper) {

		return map(clazz, filter, mapper);
	}

	public ServiceTrackerMap<Object, Object> openSingleValueMap(
		Class<Object> clazz, String filter, ServiceReferenceMapper<Object, Object> mapper,
		Comparator<ServiceReference<Object>> comparator) {

		// The comparator is ignored here: services under a key keep the descending compareTo order
		// of their references, while Liferay's map ranks them with the given comparator.
		return map(clazz, filter, mapper);
	}

	public ServiceTrackerMap<Object, Object> openSingleValueMap(Class<Object> clazz, String propertyKey) {
		return map(clazz, "(" + propertyKey + "=*)", byProperty(propertyKey));
	}

	private static ServiceReferenceMapper<Object, Object> byProperty(String propertyKey) {
		return (serviceReference, emitter) -> {
			for (String key : StringPlus.asList(serviceReference.getProperty(propertyKey))) {
				emitter.emit(key);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private ServiceTrackerMap<Object, Object> map(
		Class<Object> clazz, String filter, ServiceReferenceMapper<Object, Object> mapper) {

		return Bean.service(ServiceTrackerMap.class, new Object() {

			public void close() {
			}

			public Object getService(Object key) {
				List<Object> services = entries().get(key);

				return (services == null) ? null : services.get(0);
			}

			private Map<Object, List<Object>> entries() {
				Map<Object, List<Object>> entries = new LinkedHashMap<>();

				try {
					Collection<ServiceReference<Object>> serviceReferences = registry.getServiceReferences(
						clazz, "(&(objectClass=" + clazz.getName() + ")" + ((filter == null) ? "" : filter) + ")");
					List<ServiceReference<Object>> sorted = new ArrayList<>(serviceReferences);

					sorted.sort((a, b) -> b.compareTo(a));

					for (ServiceReference<Object> serviceReference : sorted) {
						mapper.map(
							serviceReference,
							key -> entries.computeIfAbsent(key, k -> new ArrayList<>()).add(
								registry.getService(serviceReference)));
					}
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}

				return entries;
			}

		});
	}

	private final Registry registry;

}
