/*
 * Tests the contacts portlet's user search through the searchContainer that each render sets:
 * ordering, keyword and organization filters, page size per user, role and site-role filters and a
 * registration date window. preferences() writes contacts preferences on the driver. names()
 * switches the acting user and optional site, then renders with delta 20 so a whole result fits on
 * one page. Instance configuration set via components is cleared in a finally block.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.dao.search.SearchContainer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.stub.BundleRunner;

@RunWith(BundleRunner.class)
public class ContactsSearchTest {

	@Test
	public void searchesActiveUsersByPriorityThenNameWithKeywordsAndOrganization() throws Exception {
		Fixture fixture = Fixture.load();
		// A delta of 20 exceeds the seven users, so the whole ordered list is on one page.
		PortletRequest request = fixture.render(Fixture.CONTACTS, "ivanov", "delta", "20");
		SearchContainer<?> searchContainer = (SearchContainer<?>)request.getAttribute("searchContainer");

		assertEquals(
			Arrays.asList("ivanov", "petrova", "admin", "kuznetsova", "sidorov", "smirnov", "volkova"),
			Fixture.names(searchContainer));
		assertEquals(7, searchContainer.getTotal());
		// Keywords and orgId combine: "develop" within organization 201 leaves two users.
		assertEquals(
			Arrays.asList("petrova", "sidorov"),
			Fixture.names(fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "ivanov", "keywords", "develop", "orgId", "201")));
		assertEquals(
			Arrays.asList("kuznetsova", "sidorov", "smirnov"),
			Fixture.names(fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "ivanov", "orgId", "202")));
	}

	@Test
	public void pageSizeIsSavedPerUserAndEmptyListWaitsForASearch() throws Exception {
		Fixture fixture = Fixture.load();

		fixture.render(Fixture.CONTACTS, "ivanov", "delta", "10");

		// The delta chosen by user 101 is stored under delta_101, so another user still gets the
		// default of 5.
		assertEquals("10", fixture.driver.preferences(Fixture.CONTACTS).stored.get("delta_101")[0]);
		assertEquals(10, ((SearchContainer<?>)fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "ivanov")).getDelta());
		assertEquals(5, ((SearchContainer<?>)fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "petrova")).getDelta());
		// With no pagination steps stored, the page sizes on offer are expected as 5, 10 and 20.
		assertEquals(Arrays.asList(5, 10, 20), box((int[])fixture.renderAttribute("pageDeltaValues", Fixture.CONTACTS, "ivanov")));

		// With isShowEmptyList set, a render without keywords lists nobody, but a keyword search
		// still finds matches.
		fixture.driver.preferences(Fixture.CONTACTS).setValue("isShowEmptyList", "true");

		assertEquals(0, ((SearchContainer<?>)fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "ivanov")).getTotal());
		assertEquals(
			Arrays.asList("kuznetsova"),
			Fixture.names(fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "ivanov", "keywords", "support")));
	}

	@Test
	public void configurationAppliesWhereNoPreferenceIsStored() throws Exception {
		Fixture fixture = Fixture.load();
		Map<String, Object> configuration = new HashMap<>();

		// keywordsParam makes q carry the keywords, and isShowEmptyList empties the list until q
		// is given.
		configuration.put("keywordsParam", "q");
		configuration.put("isShowEmptyList", "true");
		fixture.host().components.configure(PID, configuration);

		try {
			assertEquals(0, ((SearchContainer<?>)fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "ivanov")).getTotal());
			assertEquals(
				Arrays.asList("kuznetsova"),
				Fixture.names(fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "ivanov", "q", "support")));
		}
		finally {
			fixture.host().components.configure(PID, new HashMap<>());
		}
	}

	private static final String PID = "ru.briledex.contacts.portlet.configuration.ContactsPortletInstanceConfiguration";

	@Test
	public void organizationFiltersClimbLevelsExpandChildrenAndTreatZeroAsNone() throws Exception {
		Fixture fixture = Fixture.load();

		// The organization is taken from the acting user and raised by orgLevel 1, which is
		// expected to cover five users.
		preferences(fixture, "useUserOrganization", "true", "showMembers", "false", "orgLevel", "1");
		assertEquals(
			Arrays.asList("ivanov", "petrova", "kuznetsova", "sidorov", "smirnov"),
			Fixture.names(fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "sidorov", "delta", "20")));

		fixture = Fixture.load();
		// Organization 201 with its children but without 203 gives the same five users.
		preferences(fixture, "organizationIds", "201", "isIncludedChildOrgsForSelectOrganizations", "true", "excludeOrgIds", "203");
		assertEquals(
			Arrays.asList("ivanov", "petrova", "kuznetsova", "sidorov", "smirnov"),
			Fixture.names(fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "sidorov", "delta", "20")));

		// A 0 in either list is treated as no filter, so all 7 users count.
		preferences(fixture, "organizationIds", "0", "excludeOrgIds", "0");
		assertEquals(
			7, ((SearchContainer<?>)fixture.renderAttribute("searchContainer", Fixture.CONTACTS, "sidorov")).getTotal());
	}

	@Test
	public void roleAndSiteRoleFiltersWithInheritedSiteRolesFromTheParentSite() throws Exception {
		Fixture fixture = Fixture.load();

		// Role 8 is expected to match two users, the viewer among them.
		preferences(fixture, "roleIds", "8");
		assertEquals(Arrays.asList("ivanov", "kuznetsova"), names(fixture, "ivanov", null));
		// roleIds 0 clears the include filter while role 8 is excluded, so the viewer, who holds
		// it, drops out.
		preferences(fixture, "roleIds", "0", "excludeRoleIds", "8");
		assertFalse(names(fixture, "ivanov", null).contains("ivanov"));

		// Adds site role 10 (type 2), held by user 102 in group 301.
		fixture = Fixture.load(
			"role roleId=10 companyId=1 name=Editor type=2", "usergrouprole userId=102 groupId=301 roleId=10");
		preferences(fixture, "siteRoleIds", "10");
		assertEquals(Arrays.asList("petrova"), names(fixture, "ivanov", "301"));
		// Viewed from site 302, where the role is not held, nobody matches.
		assertEquals(Arrays.asList(), names(fixture, "ivanov", "302"));
		preferences(fixture, "isInheritedSiteRoles", "true");
		// With inheritance on, the role held in 301 also matches when viewing from site 302.
		assertEquals(Arrays.asList("petrova"), names(fixture, "ivanov", "302"));
	}

	@Test
	public void registrationDateWindowKeepsRecentUsersOnly() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// One new user created 2 days ago and one created 40 days ago.
		Fixture fixture = Fixture.load(
			"user userId=910 companyId=1 screenName=fresh firstName=Fresh lastName=New createDate=" +
				format.format(new Date(System.currentTimeMillis() - 2 * 86400000L)),
			"user userId=911 companyId=1 screenName=stale firstName=Stale lastName=Old createDate=" +
				format.format(new Date(System.currentTimeMillis() - 40 * 86400000L)));

		// A 30-day window keeps only recent registrations, so the fixture's older users, the
		// viewer included, drop out.
		preferences(fixture, "startOfRegisterDate", "30");

		List<String> names = names(fixture, "ivanov", null);

		assertTrue(names.contains("fresh"));
		assertFalse(names.contains("stale"));
		assertFalse(names.contains("ivanov"));
	}

	private static List<Integer> box(int[] values) {
		return Arrays.asList(Arrays.stream(values).boxed().toArray(Integer[]::new));
	}

	private static List<String> names(Fixture fixture, String as, String site) throws Exception {
		// The third argument selects the site; null leaves the driver's default.
		fixture.driver.as(as, null, site);

		return Fixture.names(fixture.driver.render(Fixture.CONTACTS, Fixture.params("delta", "20")).getAttribute("searchContainer"));
	}

	private static void preferences(Fixture fixture, String... nameValues) throws Exception {
		for (int i = 0; i < nameValues.length; i += 2) {
			fixture.driver.preferences(Fixture.CONTACTS).setValue(nameValues[i], nameValues[i + 1]);
		}
	}

}
