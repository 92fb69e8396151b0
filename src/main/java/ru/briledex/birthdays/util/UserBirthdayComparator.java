package ru.briledex.birthdays.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;

import java.util.Comparator;

/**
 * Сортировщик дней рождений пользователей.
 */
public class UserBirthdayComparator implements Comparator<User> {

	/**
	 * Direction is fixed when the comparator is built; false reverses the order.
	 */
	private static final Log LOG = LogFactoryUtil.getLog(UserBirthdayComparator.class);
	private boolean orderAsc = true;

	public UserBirthdayComparator(boolean orderAsc) {
		this.orderAsc = orderAsc;
	}

	/**
	 * Compares two users birthdays.
	 */
	@Override
	public int compare(User user1, User user2) {
		Integer birthdayDayOfYear1 = -1;
		Integer birthdayDayOfYear2 = -1;
		// If either getBirthday throws, the values stay at -1, or only the first is set, and the
		// pair is compared as such.
		try {
			birthdayDayOfYear1 = BirthdayUtil.getLeapDayOfYear(user1.getBirthday());
			birthdayDayOfYear2 = BirthdayUtil.getLeapDayOfYear(user2.getBirthday());
		} catch (PortalException e) {
			UserBirthdayComparator.LOG.trace(e);
		}
		return orderAsc ? birthdayDayOfYear1.compareTo(birthdayDayOfYear2)
				: birthdayDayOfYear2.compareTo(birthdayDayOfYear1);
	}

}
