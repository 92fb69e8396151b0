package ru.briledex.widget.active.area.image.service;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;

import java.util.List;

/**
 * ActiveArea service of the active area module.
 */
public interface ActiveAreaLocalService {

	public DynamicQuery dynamicQuery();

	public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery);

}
