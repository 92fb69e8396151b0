/*
 * Exercises the User indexer that the bundles register: the fields it adds to a user's document,
 * and how search context attributes narrow a search. Documents are built for sample users through
 * IndexerRegistryUtil. Searches run through the indexer, and UsersAdminUtil.getUsers turns the
 * hits into users in hit order.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchContext;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.stub.BundleRunner;

@RunWith(BundleRunner.class)
public class UserIndexTest {

	@Test
	public void documentGetsBirthdayRoleSiteRoleDateAndPriorityFields() throws Exception {
		Fixture fixture = Fixture.load();
		Document document = IndexerRegistryUtil.getIndexer(User.class).getDocument(fixture.user("kuznetsova"));

		// birthdayDayOfYear counts from 1, so 2 is the second day of the year, just as 1970-01-01
		// in the next test gives 1.
		assertEquals("2", document.get("birthdayDayOfYear"));
		assertEquals(Arrays.asList("8"), Arrays.asList(document.getValues("roleGroups")));
		// Site roles go into one field per site group, named with the group ID, such as
		// siteGroupIdToSiteRoleIds_301.
		assertEquals(Arrays.asList("6", "7"), Arrays.asList(document.getValues("siteGroupIdToSiteRoleIds_301")));
		assertEquals(Arrays.asList("6"), Arrays.asList(document.getValues("siteGroupIdToSiteRoleIds_302")));
		// createDate is stored as yyyyMMddHHmmss, so midnight on that day ends in six zeros.
		assertEquals("20220505000000", document.get("createDate"));
		assertEquals("0", document.get("priority"));
		assertEquals("10", IndexerRegistryUtil.getIndexer(User.class).getDocument(fixture.user("ivanov")).get("priority"));
	}

	@Test
	public void defaultBirthdayIsNotIndexedButThatDayWithATimeIs() throws Exception {
		// User 920 has a birthday of 1970-01-01 with a time of 10:00. That is indexed as day 1,
		// while volkova's birthday from the sample file gets no field at all.
		Fixture fixture = Fixture.load(
			"user userId=920 companyId=1 screenName=early firstName=E lastName=Arly birthday=\"1970-01-01 10:00\"");

		assertFalse(IndexerRegistryUtil.getIndexer(User.class).getDocument(fixture.user("volkova")).hasField("birthdayDayOfYear"));
		assertEquals("1", IndexerRegistryUtil.getIndexer(User.class).getDocument(fixture.user("early")).get("birthdayDayOfYear"));
	}

	@Test
	public void birthdayRangeAcrossNewYearRestrictsTheHits() throws Exception {
		Fixture.load();

		SearchContext searchContext = new SearchContext();

		searchContext.setCompanyId(1);
		// A start of 360 and an end of 5 wrap the year end. The range covers day 360 to the last
		// day of the year, then days 1 to 5.
		searchContext.setAttribute("birthdayStart", 360);
		searchContext.setAttribute("birthdayEnd", 5);
		searchContext.setAttribute("deltaBeforeBirthdays", 0);
		searchContext.setAttribute("deltaBirthdays", 10);
		searchContext.setAttribute("deltaImmediateBirthdays", 0);

		assertEquals(
			Arrays.asList("sidorov", "kuznetsova"),
			Fixture.names(com.liferay.users.admin.kernel.util.UsersAdminUtil.getUsers(
				IndexerRegistryUtil.getIndexer(User.class).search(searchContext))));
	}

	@Test
	public void excludedRolesAlsoExcludeRolesHeldThroughGroups() throws Exception {
		Fixture.load("user userId=921 companyId=1 screenName=grouped firstName=G lastName=Rouped userGroupIds=401 roleIds=1");

		SearchContext searchContext = new SearchContext();

		searchContext.setCompanyId(1);
		// Per the test name, user 921 holds role 8 only through user group 401. It is dropped
		// along with direct holders such as kuznetsova, whose roleGroups field is 8.
		searchContext.setAttribute("excludeRoleIds", new long[] {8});

		assertEquals(
			Arrays.asList("petrova", "sidorov", "smirnov", "volkova", "orlov", "admin"),
			Fixture.names(com.liferay.users.admin.kernel.util.UsersAdminUtil.getUsers(
				IndexerRegistryUtil.getIndexer(User.class).search(searchContext))));
	}

}
