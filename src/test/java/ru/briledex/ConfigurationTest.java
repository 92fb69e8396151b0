/*
 * Tests the configuration side of the portlets: the configuration pages that the driver opens as
 * admin, and the configuration actions that store posted parameters as portlet preferences, read
 * back through the preferences' stored map. A last test checks the built OSGi descriptors.
 * configure() always acts as admin and turns flat name-value arguments into request parameters
 * with Fixture.params.
 */
package ru.briledex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.servlet.SessionErrors;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.stub.BundleRunner;
import ru.briledex.stub.PortletDriver;

@RunWith(BundleRunner.class)
public class ConfigurationTest {

	@Test
	public void configurationPagesGetTheirViewAndChoices() throws Exception {
		Fixture fixture = Fixture.load();
		// Each row pairs a portlet name with the JSP its configuration page is expected to set.
		String[][] pages = {
			{Fixture.BIRTHDAYS, "/birthdays/configuration.jsp"}, {Fixture.CONTACTS, "/contacts/configuration.jsp"},
			{Fixture.RATING, "/rating/configuration.jsp"}, {Fixture.PROFILE, "/profile/configuration.jsp"},
			{Fixture.EDIT_PROFILE, "/edit-profile/configuration.jsp"}
		};

		fixture.driver.as("admin", null, null);

		for (String[] page : pages) {
			HttpServletRequest request = fixture.driver.configurationPage(page[0]);

			assertEquals(page[1], request.getAttribute(PortletDriver.VIEW));

			// Portlets whose names start with ru_briledex_profile are not checked for roles and
			// organizations.
			if (!page[0].startsWith("ru_briledex_profile")) {
				// Roles are compared by name, in list order.
				assertEquals("[Administrator, Power User]", names(request.getAttribute("roles")).toString());
				assertEquals(3, ((List<?>)request.getAttribute("organizations")).size());
			}
		}

		// Site roles are checked on the contacts page only, and awards on the rating page only.
		assertEquals("[Site Member, Site Content Reviewer]", names(fixture.driver.configurationPage(Fixture.CONTACTS).getAttribute("siteRoles")).toString());
		assertEquals(3, ((List<?>)fixture.driver.configurationPage(Fixture.RATING).getAttribute("awards")).size());
	}

	@Test
	public void paginationStepsAreStoredOnlyWhenValid() throws Exception {
		for (String portletName : new String[] {Fixture.CONTACTS, Fixture.RATING}) {
			Fixture fixture = Fixture.load();

			// A non-numeric step rejects the whole form: the error is flagged and nothing is
			// stored, not even roleIds.
			PortletRequest request = configure(fixture, portletName, "paginationSteps", "5 10 x", "roleIds", "4");

			assertTrue(SessionErrors.contains(request, "invalid-pagination-steps"));
			assertTrue(stored(fixture, portletName).isEmpty());

			// A zero step is rejected as well; the fixture is kept because nothing was stored
			// above.
			request = configure(fixture, portletName, "paginationSteps", "0 10", "roleIds", "4");
			assertTrue(SessionErrors.contains(request, "invalid-pagination-steps"));

			fixture = Fixture.load();
			// The roleIds parameter is repeated, and both values are expected in order.
			request = configure(fixture, portletName, "paginationSteps", "15 30", "roleIds", "4", "roleIds", "8");

			assertFalse(SessionErrors.contains(request, "invalid-pagination-steps"));
			assertArrayEquals(new String[] {"15 30"}, stored(fixture, portletName).get("paginationSteps"));
			assertArrayEquals(new String[] {"4", "8"}, stored(fixture, portletName).get("roleIds"));
			// The stored string "15 30" is expected to reach the view parsed as the page sizes 15
			// and 30.
			assertArrayEquals(
				new int[] {15, 30}, (int[])fixture.renderAttribute("pageDeltaValues", portletName, "ivanov"));
		}
	}

	@Test
	public void eachActionStoresWhatItsFormPosts() throws Exception {
		Fixture fixture = Fixture.load();

		// titlePopup_en_US is expected to be stored under titlePopup.
		configure(
			fixture, Fixture.BIRTHDAYS, "deltaBirthdays", "7", "paginationType", "arrows", "titlePopup_en_US", "Soon",
			"showPopup", "true", "organizationIds", "201");

		Map<String, String[]> stored = stored(fixture, Fixture.BIRTHDAYS);

		assertArrayEquals(new String[] {"7"}, stored.get("deltaBirthdays"));
		assertArrayEquals(new String[] {"Soon"}, stored.get("titlePopup"));
		assertArrayEquals(new String[] {"true"}, stored.get("showPopup"));
		assertArrayEquals(new String[] {"201"}, stored.get("organizationIds"));

		// A parameter wrapped as preferences--name-- is stored under the bare name, and a repeated
		// awardIds keeps both values.
		configure(fixture, Fixture.RATING, "awardIds", "1", "awardIds", "3", "preferences--showMembersWithoutAwards--", "true");
		assertArrayEquals(new String[] {"1", "3"}, stored(fixture, Fixture.RATING).get("awardIds"));
		assertArrayEquals(new String[] {"true"}, stored(fixture, Fixture.RATING).get("showMembersWithoutAwards"));

		configure(fixture, Fixture.EDIT_PROFILE, "displayViewType", "form-view", "preferences--displayStyle--", "ddmTemplate_X");
		assertArrayEquals(new String[] {"form-view"}, stored(fixture, Fixture.EDIT_PROFILE).get("displayViewType"));
		assertArrayEquals(new String[] {"ddmTemplate_X"}, stored(fixture, Fixture.EDIT_PROFILE).get("displayStyle"));

		configure(fixture, Fixture.PROFILE, "preferences--activeAreaImageShowLink--", "true");
		assertArrayEquals(new String[] {"true"}, stored(fixture, Fixture.PROFILE).get("activeAreaImageShowLink"));
	}

	@Test
	public void systemSettingsAreStoredUnderThePidTheirComponentsRead() throws Exception {
		// All component descriptors are joined into one text so that each pid can be searched for.
		StringBuilder descriptors = new StringBuilder();

		// Reads the build output under target/classes, so the classes must be built before this
		// test runs.
		for (Path path : Files.newDirectoryStream(Paths.get("target/classes/OSGI-INF"), "*.xml")) {
			descriptors.append(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
		}

		for (Path path : Files.newDirectoryStream(Paths.get("target/classes/OSGI-INF/metatype"), "*.xml")) {
			// Takes the id of the first OCD element in each metatype file.
			Matcher matcher = Pattern.compile("<OCD [^>]*id=\"([^\"]+)\"").matcher(
				new String(Files.readAllBytes(path), StandardCharsets.UTF_8));

			assertTrue(matcher.find());
			// Some component descriptor must declare that id as its configuration-pid; the id is
			// used as the failure message.
			assertTrue(matcher.group(1), descriptors.indexOf("configuration-pid=\"" + matcher.group(1) + "\"") >= 0);
		}
	}

	private static PortletRequest configure(Fixture fixture, String portletName, String... params) throws Exception {
		fixture.driver.as("admin", null, null);

		return fixture.driver.configure(portletName, Fixture.params(params));
	}

	private static List<String> names(Object roles) {
		return ((List<?>)roles).stream().map(role -> ((Role)role).getName()).collect(Collectors.toList());
	}

	private static Map<String, String[]> stored(Fixture fixture, String portletName) {
		// The map of what was written to the portlet's preferences, keyed by preference name.
		return fixture.driver.preferences(portletName).stored;
	}

}
