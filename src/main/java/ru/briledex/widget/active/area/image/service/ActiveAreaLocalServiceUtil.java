/*
 * Static access that forwards both dynamic-query calls to the ActiveAreaLocalService in the OSGi
 * registry, so code outside a component can first build a query and then run it.
 */
package ru.briledex.widget.active.area.image.service;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.util.ServiceProxyFactory;

import java.util.List;

/**
 * Static access to the ActiveArea service the active area module registers.
 */
public class ActiveAreaLocalServiceUtil {

	public static DynamicQuery dynamicQuery() {
		return getService().dynamicQuery();
	}

	public static <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
		return getService().dynamicQuery(dynamicQuery);
	}

	public static ActiveAreaLocalService getService() {
		return _service;
	}

	/**
	 * ServiceProxyFactory sets this field by the name passed as "_service", so renaming it breaks
	 * the lookup; volatile makes the replacement visible to all threads.
	 */
	private static volatile ActiveAreaLocalService _service =
		ServiceProxyFactory.newServiceTrackedInstance(
			ActiveAreaLocalService.class, ActiveAreaLocalServiceUtil.class, "_service", false);

}
