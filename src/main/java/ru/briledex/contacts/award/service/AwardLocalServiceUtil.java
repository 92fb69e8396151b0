/*
 * Static front for AwardLocalService; fetchAward forwards through getService to the proxy
 * ServiceProxyFactory keeps in the field.
 */
package ru.briledex.contacts.award.service;

import com.liferay.portal.kernel.util.ServiceProxyFactory;

import ru.briledex.contacts.award.model.Award;

/**
 * Static access to the award service the award module registers.
 */
public class AwardLocalServiceUtil {

	public static Award fetchAward(long awardId) {
		return getService().fetchAward(awardId);
	}

	public static AwardLocalService getService() {
		return _service;
	}

	/**
	 * The field name passed to the factory must match this declaration.
	 */
	private static volatile AwardLocalService _service =
		ServiceProxyFactory.newServiceTrackedInstance(
			AwardLocalService.class, AwardLocalServiceUtil.class, "_service", false);

}
