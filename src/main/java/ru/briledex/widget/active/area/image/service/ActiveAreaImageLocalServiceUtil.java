/*
 * Static access that forwards both dynamic-query calls to the ActiveAreaImageLocalService in the
 * OSGi registry: dynamicQuery() builds a query and dynamicQuery(query) runs it, giving callers
 * outside a component the same service.
 */
package ru.briledex.widget.active.area.image.service;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.util.ServiceProxyFactory;

import java.util.List;

/**
 * Static access to the ActiveAreaImage service the active area module registers.
 */
public class ActiveAreaImageLocalServiceUtil {

	public static DynamicQuery dynamicQuery() {
		return getService().dynamicQuery();
	}

	public static <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
		return getService().dynamicQuery(dynamicQuery);
	}

	public static ActiveAreaImageLocalService getService() {
		return _service;
	}

	/**
	 * ServiceProxyFactory sets this field by the name given as its third argument, so that string
	 * must match the field name; volatile makes the new reference visible to every thread.
	 */
	private static volatile ActiveAreaImageLocalService _service =
		ServiceProxyFactory.newServiceTrackedInstance(
			ActiveAreaImageLocalService.class, ActiveAreaImageLocalServiceUtil.class, "_service", false);

}
