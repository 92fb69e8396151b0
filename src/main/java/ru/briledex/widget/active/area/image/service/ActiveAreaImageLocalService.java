package ru.briledex.widget.active.area.image.service;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;

import java.util.List;

/**
 * ActiveAreaImage service of the active area module.
 */
public interface ActiveAreaImageLocalService {

	public DynamicQuery dynamicQuery();

	/**
	 * Runs a query built from dynamicQuery(); T is unchecked, so the caller must match it to the
	 * query's rows.
	 */
	public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery);

}
