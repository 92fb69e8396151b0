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
		// A user whose getBirthday throws counts as day -1, whichever side of the comparison he is on.
		try {
			birthdayDayOfYear1 = BirthdayUtil.getLeapDayOfYear(user1.getBirthday());
		} catch (PortalException e) {
			UserBirthdayComparator.LOG.trace(e);
		}
		try {
			birthdayDayOfYear2 = BirthdayUtil.getLeapDayOfYear(user2.getBirthday());
		} catch (PortalException e) {
			UserBirthdayComparator.LOG.trace(e);
		}
		return orderAsc ? birthdayDayOfYear1.compareTo(birthdayDayOfYear2)
				: birthdayDayOfYear2.compareTo(birthdayDayOfYear1);
	}

}
