/*
 * Static front for AwardLinkLocalService: the field holds a proxy from ServiceProxyFactory that
 * tracks the registered service, and findByClassPK forwards through getService.
 */
package ru.briledex.contacts.award.service;

import com.liferay.portal.kernel.util.ServiceProxyFactory;

import java.util.List;

import ru.briledex.contacts.award.model.AwardLink;

/**
 * Static access to the award link service the award module registers.
 */
public class AwardLinkLocalServiceUtil {

	public static List<AwardLink> findByClassPK(long classPK) {
		return getService().findByClassPK(classPK);
	}

	public static AwardLinkLocalService getService() {
		return _service;
	}

	/**
	 * Volatile because the factory updates this field, found by the name "_service", when the
	 * tracked service changes.
	 */
	private static volatile AwardLinkLocalService _service =
		ServiceProxyFactory.newServiceTrackedInstance(
			AwardLinkLocalService.class, AwardLinkLocalServiceUtil.class, "_service", false);

}
