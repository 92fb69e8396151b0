/*
 * Exercises the two birthday portlets over small teams built by team(), with birthdays given
 * either through Fixture.birthday with a day offset or as fixed yyyy-MM-dd dates. Each test then
 * checks which users the searchContainer lists and in which order. Preferences go through the
 * driver per portlet, while instance configuration set via components is cleared in a finally
 * block. BirthdayUtil is also called directly for grouping by date and for the start of immediate
 * birthdays.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.birthdays.util.BirthdayUtil;
import ru.briledex.stub.BundleRunner;
import ru.briledex.stub.PortletDriver;

@RunWith(BundleRunner.class)
public class BirthdaysTest {

	@Test
	public void listsBirthdaysAroundTodaySortedByDayInBothPortlets() throws Exception {
		// The same check runs against the plain and the instanceable portlet, each with a new
		// team.
		for (String portletName : new String[] {Fixture.BIRTHDAYS, "ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet"}) {
			Fixture fixture = team(Fixture.birthday(3), Fixture.birthday(-2), Fixture.birthday(10), Fixture.birthday(1));

			// With 2 days before and 3 after, offsets -2, 1 and 3 are in range and 10 is not, so
			// by day the list is t2, t4, t1.
			preferences(fixture, portletName, "deltaBeforeBirthdays", "2", "deltaBirthdays", "3");

			PortletRequest request = fixture.render(portletName, "t1");

			assertEquals("/birthdays/view.jsp", request.getAttribute(PortletDriver.VIEW));
			assertEquals(
				java.util.Arrays.asList("t2", "t4", "t1"), Fixture.names(request.getAttribute("searchContainer")));
		}
	}

	@Test
	public void rangeCrossesNewYearAndPopupFollowsTheList() throws Exception {
		Calendar today = Calendar.getInstance();
		Calendar newYear = Calendar.getInstance();

		// The target is January 5 of the following year, so the window must cross New Year.
		newYear.set(today.get(Calendar.YEAR) + 1, Calendar.JANUARY, 5);

		// Whole days from now to January 5 plus one, so that day itself is inside the window;
		// 86400000 is the number of milliseconds in a day.
		long toJanuary5 = (newYear.getTimeInMillis() - today.getTimeInMillis()) / 86400000L + 1;
		// Dec 31 and Jan 2 fall inside the window and Jan 20 after it, giving t4 for today, then
		// t2 on Dec 31, then t1 on Jan 2.
		Fixture fixture = team("1990-01-02", "1985-12-31", "1990-01-20", Fixture.birthday(0));

		preferences(fixture, Fixture.BIRTHDAYS, "deltaBirthdays", String.valueOf(toJanuary5));

		assertEquals(
			java.util.Arrays.asList("t4", "t2", "t1"),
			Fixture.names(fixture.renderAttribute("searchContainer", Fixture.BIRTHDAYS, "t1")));

		fixture = team(Fixture.birthday(1), Fixture.birthday(3), Fixture.birthday(7), Fixture.birthday(8));
		// The list covers offset 1 only; the popup is expected to show offsets 3 and 7, which come
		// after the list, and not offset 8.
		preferences(fixture, Fixture.BIRTHDAYS, "deltaBirthdays", "1", "deltaImmediateBirthdays", "5");

		// mvcRenderCommandName selects the popup render command, which sets its own JSP.
		PortletRequest popup = fixture.render(Fixture.BIRTHDAYS, "t1", "mvcRenderCommandName", "/birthdays/popup");

		assertEquals("/birthdays/birthdays.jsp", popup.getAttribute(PortletDriver.VIEW));
		assertEquals(java.util.Arrays.asList("t2", "t3"), Fixture.names(popup.getAttribute("searchContainer")));
	}

	@Test
	public void arrowsShowOneDayWithItsNeighboursAndTheLeapDay() throws Exception {
		// Birthdays on Feb 29 and on the days around it in various years; only t1 is expected for
		// 29.02.2024.
		Fixture fixture = team("1988-02-29", "1990-02-28", "1990-03-01", "1991-02-29");

		preferences(fixture, Fixture.BIRTHDAYS, "paginationType", "arrows");

		// In arrows mode curDate, in dd.MM.yyyy form, picks the single day shown, and prevDate and
		// nextDate are expected as the day before and the day after.
		PortletRequest request = fixture.render(Fixture.BIRTHDAYS, "t1", "curDate", "29.02.2024");
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

		assertEquals(java.util.Arrays.asList("t1"), Fixture.names(request.getAttribute("searchContainer")));
		assertEquals("28.02.2024", format.format(((Calendar)request.getAttribute("prevDate")).getTime()));
		assertEquals("01.03.2024", format.format(((Calendar)request.getAttribute("nextDate")).getTime()));
	}

	@Test
	public void descendingOrderEmptyMessageAndGroupingByDate() throws Exception {
		// Offsets 1, 2, 2 and 30; a 3-day window keeps the first three.
		Fixture fixture = team(Fixture.birthday(1), Fixture.birthday(2), Fixture.birthday(2), Fixture.birthday(30));

		preferences(fixture, Fixture.BIRTHDAYS, "deltaBirthdays", "3", "order", "desc");

		SearchContainer<?> searchContainer = (SearchContainer<?>)fixture.renderAttribute(
			"searchContainer", Fixture.BIRTHDAYS, "t1");

		// In descending order the two users sharing offset 2 come before offset 1.
		assertEquals(java.util.Arrays.asList("t2", "t3", "t1"), Fixture.names(searchContainer));

		// Grouping by dd.MM gives two keys, and the first group met in iteration is the shared
		// day, so the map is expected to follow the order of the list.
		Map<String, java.util.List<User>> groups = BirthdayUtil.getMapUsersGroupedByDate(
			new ArrayList<>((java.util.List<User>)searchContainer.getResults()), "dd.MM", Locale.US);

		assertEquals(2, groups.size());
		assertEquals(2, groups.values().iterator().next().size());

		// No team member has a birthday today, so the list is empty and the message for a 0-day
		// window is checked.
		preferences(fixture, Fixture.BIRTHDAYS, "deltaBirthdays", "0", "order", "asc");
		searchContainer = (SearchContainer<?>)fixture.renderAttribute("searchContainer", Fixture.BIRTHDAYS, "t4");
		assertEquals("No birthdays today.", searchContainer.getEmptyResultsMessage());
	}

	@Test
	public void defaultPaginationGivesThePageAndConfigurationAppliesWhereNoPreferenceIsStored() throws Exception {
		// Six users at offsets 0 to 5 all fit the 6-day window.
		Fixture fixture = team(
			Fixture.birthday(0), Fixture.birthday(1), Fixture.birthday(2), Fixture.birthday(3), Fixture.birthday(4),
			Fixture.birthday(5));

		preferences(fixture, Fixture.BIRTHDAYS, "deltaBirthdays", "6");

		// Page 2 holds only t6 out of a total of 6, which means the default page size is 5.
		SearchContainer<?> searchContainer = (SearchContainer<?>)fixture.renderAttribute(
			"searchContainer", Fixture.BIRTHDAYS, "t1", "cur", "2");

		assertEquals(java.util.Arrays.asList("t6"), Fixture.names(searchContainer));
		assertEquals(6, searchContainer.getTotal());

		fixture = team(Fixture.birthday(3), Fixture.birthday(-2), Fixture.birthday(10), Fixture.birthday(1));
		// This user has a birthday today but belongs only to organization 201, outside the team's
		// organization 209.
		fixture.host().store.row(
			"user userId=990 companyId=1 screenName=outsider emailAddress=o@briledex.ru firstName=O lastName=Utsider " +
				"birthday=" + Fixture.birthday(0) + " organizationIds=201 groupIds=301 roleIds=1");

		// The configuration uses the 2-before and 3-after window and organization 209 instead of
		// the viewer's own, so admin is expected to see t2, t4, t1 and not the outsider.
		Map<String, Object> configuration = new HashMap<>();

		configuration.put("deltaBeforeBirthdays", "2");
		configuration.put("deltaAfterBirthdays", "3");
		configuration.put("useUserOrganization", "false");
		configuration.put("organizationIds", "209");
		fixture.host().components.configure(PID, configuration);

		try {
			assertEquals(
				java.util.Arrays.asList("t2", "t4", "t1"),
				Fixture.names(fixture.renderAttribute("searchContainer", Fixture.BIRTHDAYS, "admin")));
		}
		finally {
			// Clears the configuration even if the assertion failed.
			fixture.host().components.configure(PID, new HashMap<>());
		}
	}

	@Test
	public void nextBirthdayAfterAWindowStartingLastYearSkipsLateDecemberInsideIt() throws Exception {
		User lastDay = team("1990-12-31").user("t1");

		// Given today's leap day-of-year and 0, getStartImmediateBirthdays must not return the Dec
		// 31 birthday itself.
		assertNotEquals(
			lastDay.getBirthday(),
			BirthdayUtil.getStartImmediateBirthdays(
				java.util.Arrays.asList(lastDay), BirthdayUtil.getLeapDayOfYear(new Date()), 0));
	}

	/**
	 * Must equal the configuration pid that the birthday component reads.
	 */
	private static final String PID = "ru.briledex.birthdays.portlet.configuration.BirthdayPortletInstanceConfiguration";

	/** Users t1... with these birthdays, alone in organization 209, so t1 sees only them. */
	private static Fixture team(String... birthdays) throws Exception {
		// One extra slot for the organization row.
		String[] rows = new String[birthdays.length + 1];

		rows[0] = "organization organizationId=209 companyId=1 name=Team groupId=2209";

		for (int i = 0; i < birthdays.length; i++) {
			// User ids start at 901 and screen names at t1, so birthdays[i] belongs to t(i+1) and
			// every user is in organization 209 only.
			rows[i + 1] = String.format(
				"user userId=%d companyId=1 screenName=t%d emailAddress=t%d@briledex.ru firstName=T%d lastName=Team " +
					"birthday=%s organizationIds=209 groupIds=301 roleIds=1",
				901 + i, i + 1, i + 1, i + 1, birthdays[i]);
		}

		return Fixture.load(rows);
	}

	private static void preferences(Fixture fixture, String portletName, String... nameValues) throws Exception {
		// Name-value pairs are set one at a time on the given portlet's preferences.
		for (int i = 0; i < nameValues.length; i += 2) {
			fixture.driver.preferences(portletName).setValue(nameValues[i], nameValues[i + 1]);
		}
	}

}
