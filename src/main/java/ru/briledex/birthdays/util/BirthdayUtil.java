package ru.briledex.birthdays.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.util.Validator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Birthday Util.
 */
public class BirthdayUtil {

	private static final Log log = LogFactoryUtil.getLog(BirthdayUtil.class);

	private BirthdayUtil() {}

	/**
	 * Get DayOfYear for 1972 (Leap Year) user birthday date.
	 * @param date user birthday date
	 * @return DayOfYear for 1972 (Leap Year)
	 */
	public static int getLeapDayOfYear(Date date) {
		if (Validator.isNotNull(date)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.YEAR, 1972);
			return calendar.get(Calendar.DAY_OF_YEAR);
		}
		return -1;
	}

	/**
	 * Get Leap Year calendar from date birthday.
	 * @param calendar calendar user birthday with another year.
	 * @return calendar, set Leap Year calendar from date
	 */
	public static Calendar getLeapCalendar(Calendar calendar) {
		// Changes the passed calendar in place and returns the same instance; callers that need
		// the original year must pass a copy.
		calendar.set(Calendar.YEAR, 1972);
		return calendar;
	}

	/**
	 * Получение списка пользователей, группированных
	 * по дню рождения (дата дня рождения как ключ).
	 * @param users пользователи, у которых начинаются дни рождения
	 * @param dateFormat маска даты в String
	 * @return пользователи, группированные по полю "ДАТА ДНЯ РОЖДЕНИЯ"
	 * (дата дня рождения как ключ).
	 */
	public static Map<String, List<User>> getMapUsersGroupedByDate(List<User> users, String dateFormat, Locale locale) {
		// Keys are the formatted birthdays in the order users arrive, so the list should already
		// be sorted. A repeated key is overwritten, which does no harm because every user with
		// that month and day gets the same group.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
		Map<String, List<User>> mapUsers = new LinkedHashMap<>();
		for (User user : users) {
			// If getBirthday throws, the current date is used as the key.
			Date birthday = new Date();
			try {
				birthday = user.getBirthday();
			} catch (PortalException e) {
				BirthdayUtil.log.error(e.getLocalizedMessage());
			}
			List<User> userGroupedByDate = getUserListByMonthAndDay(user, users);
			mapUsers.put(sdf.format(birthday), userGroupedByDate);
		}
		return mapUsers;
	}

	/**
	 * Получение перечня пользователей с таким-же днем и месяцем рождения.
	 *
	 * @param user пользователь
	 * @param users список пользователей
	 * @return перечень пользователей с таким-же днем и месяцем рождения.
	 */
	public static List<User>  getUserListByMonthAndDay(User user, Iterable<User> users) {
		Calendar calUser = getBirthdayCalendarUser(user);
		List<User> usersByMonthAndDay = new ArrayList<>();
		for (User u : users) {
			Calendar calUserTemp = getBirthdayCalendarUser(u);
			if ((calUser.get(Calendar.MONTH) == calUserTemp.get(Calendar.MONTH))
			&& (calUser.get(Calendar.DAY_OF_MONTH) == calUserTemp.get(Calendar.DAY_OF_MONTH))) {
				usersByMonthAndDay.add(u);
			}
		}
		return usersByMonthAndDay;
	}

	/**
	 * Получить первую дату из перечня дней рождения, идущую после выбранного диапазона.
	 * Это может быть начало следующего года.
	 *
	 * @param users Список дней рожения
	 * @param deltaBefore сколько показывать назад
	 * @param deltaAfter сколько показывать вперед
	 * @return первая дата из перечня дней рождения после выбранного диапазона
	 */
	public static Date getStartImmediateBirthdays(List<User> users, int deltaBefore, int deltaAfter) {
		Date keyStartImmediateBirthdays = new Date();
		if (!users.isEmpty()) {
			Calendar windowEnd = Calendar.getInstance();
			Calendar windowStart = BirthdayUtil.getLeapCalendar(Calendar.getInstance());
			windowStart.add(Calendar.DAY_OF_YEAR, -deltaBefore);
			windowEnd.add(Calendar.DAY_OF_YEAR, deltaAfter);
			windowEnd = BirthdayUtil.getLeapCalendar(windowEnd);
			if (BirthdayUtil.isAddYear(windowEnd, windowStart)) {
				windowEnd.set(Calendar.YEAR, windowStart.get(Calendar.YEAR)+1);
			}
			for (User u : users) {
				Calendar calBirthday = getBirthdayCalendarUser(u);
				// Birthdays are put in the year of the window start; those earlier in the year than
				// the start belong to the next year's cycle, so they are moved one year on before
				// being compared with the end.
				calBirthday.set(Calendar.YEAR, windowStart.get(Calendar.YEAR));
				if (BirthdayUtil.isAddYear(calBirthday, windowStart)) {
					calBirthday.set(Calendar.YEAR, windowStart.get(Calendar.YEAR)+1);
				}
				if (calBirthday.after(windowEnd)) {
					Date birthday = null;
					try {
						birthday = u.getBirthday();
					} catch (PortalException e) {
						BirthdayUtil.log.error(e.getLocalizedMessage());
					}
					// Holds the user's real birthday, birth year included. getBirthdays matches it
					// with equals, so only users born on that exact date count as the start.
					keyStartImmediateBirthdays = birthday;
					break;
				}
			}
		}
		return keyStartImmediateBirthdays;
	}

	/**
	 * Получение списка ближайших дней рождений.
	 *
	 * @param users Список дней рожения
	 * @param deltaBefore сколько показывать назад
	 * @param deltaAfter сколько показывать вперед
	 * @param isImmediate true - пользователи начиная с первой даты после диапазона,
	 * false - пользователи до этой даты
	 * @return список ближайших дней рождений
	 */
	public static List<User> getBirthdays(List<User> users, int deltaBefore, int deltaAfter, boolean isImmediate) {
		Date keyStartImmediateBirthdays = getStartImmediateBirthdays(users, deltaBefore, deltaAfter);
		List<User> birthdays = new ArrayList<>();
		boolean isPush = false;
		// A user whose getBirthday throws reuses the previous user's date.
		Date date = new Date();
		for (User u : users) {
			try {
				date = u.getBirthday();
			} catch (PortalException e) {
				BirthdayUtil.log.error(e.getLocalizedMessage());
			}
			if (!isImmediate) {
				if (date.equals(keyStartImmediateBirthdays)) {
					break;
				} else {
					birthdays.add(u);
				}
			} else if (!isPush && date.equals(keyStartImmediateBirthdays)) {
				birthdays.add(u);
				isPush = true;
			} else {
				if (isPush) {
					birthdays.add(u);
				}
			}
		}
		return birthdays;
	}

	/**
	 * Находится ли дата раньше текущей по дню года (год не учитывается).
	 * @param cal дата напоминания
	 * @param today текущая дата
	 * @return нужно ли перенести дату на следующий год
	 */
	protected static boolean isAddYear(Calendar cal, Calendar today) {
		boolean isAddYear = false;
		if (cal.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) {
			isAddYear = true;
		}
		return isAddYear;
	}

	/**
	 * Получение даты рождения пользователя.
	 * @param user пользователь
	 * @return дата рождения пользователя
	 */
	public static Calendar getBirthdayCalendarUser(User user) {
		// If getBirthday throws, the calendar keeps the current date, moved into 1972.
		Date birthday = new Date();
		Calendar birthdayUserCal = Calendar.getInstance();
		try {
			birthday = user.getBirthday();
			birthdayUserCal.setTime(birthday);
		} catch (PortalException e) {
			BirthdayUtil.log.error(e.getLocalizedMessage());
		}
		birthdayUserCal = getLeapCalendar(birthdayUserCal);
		return birthdayUserCal;
	}
}
