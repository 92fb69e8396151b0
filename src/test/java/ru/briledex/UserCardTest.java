/*
 * Renders the user card and profile portlets through the fixture, with petrova signed in, and
 * checks the request attributes each render leaves behind. The card helper asks for the
 * /user/popup render command with an authValue that identifies the shown user. The tests cover the
 * same card on four portlets, the accepted forms of authValue, the head of the hierarchy, an
 * inactive user, and which user the profile portlet chooses to show.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.liferay.portal.kernel.model.User;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.contacts.award.model.Award;
import ru.briledex.stub.BundleRunner;
import ru.briledex.stub.PortletDriver;

@RunWith(BundleRunner.class)
public class UserCardTest {

	@Test
	public void cardShowsUserManagerSubordinatesColleaguesAndAwardsOnEveryPortlet() throws Exception {
		Fixture fixture = Fixture.load();

		// The same sample user must produce the same view, relations and awards on each of these
		// portlets.
		for (String portletName : new String[] {Fixture.BIRTHDAYS, Fixture.CONTACTS, Fixture.RATING, Fixture.PROFILE}) {
			PortletRequest request = card(fixture, portletName, "kuznetsova");

			assertEquals("/user/user_detail.jsp", request.getAttribute(PortletDriver.VIEW));
			assertEquals("kuznetsova", ((User)request.getAttribute("displayUser")).getScreenName());
			assertEquals("ivanov", ((User)request.getAttribute("manager")).getScreenName());
			assertEquals(Arrays.asList("sidorov", "smirnov"), Fixture.names(request.getAttribute("subordinates")));
			// kuznetsova has no colleagues, but the attribute must still be a list. Fixture.names
			// would throw on null, so an empty list is required rather than a missing attribute.
			assertEquals(Arrays.asList(), Fixture.names(request.getAttribute("collegs")));
			assertEquals(Arrays.asList("Best Mentor", "Employee of the Year", "Ten Years"), titles(request));
		}
	}

	@Test
	public void authValueIsAnEmailWithEncodedAtSignAScreenNameOrAnId() throws Exception {
		Fixture fixture = Fixture.load();

		// The same user is found by e-mail with its at sign percent-encoded or plain, by screen
		// name, and by user ID 103.
		for (String authValue : new String[] {"petr.sidorov%40briledex.ru", "petr.sidorov@briledex.ru", "sidorov", "103"}) {
			PortletRequest request = card(fixture, Fixture.CONTACTS, authValue);

			assertEquals("sidorov", ((User)request.getAttribute("displayUser")).getScreenName());
			assertEquals("kuznetsova", ((User)request.getAttribute("manager")).getScreenName());
			// sidorov and smirnov are both subordinates of kuznetsova, and sidorov's colleagues
			// leave out sidorov himself, giving only smirnov.
			assertEquals(Arrays.asList("smirnov"), Fixture.names(request.getAttribute("collegs")));
		}
	}

	@Test
	public void headOfTopOrganizationHasNoManagerAndInactiveUsersGetNoRelations() throws Exception {
		Fixture fixture = Fixture.load();
		PortletRequest request = card(fixture, Fixture.CONTACTS, "ivanov");

		assertNull(request.getAttribute("manager"));
		assertEquals(Arrays.asList("petrova", "orlov", "kuznetsova"), Fixture.names(request.getAttribute("subordinates")));
		// ivanov's award titles are not in alphabetical order, so the check fixes the exact order
		// that the portlet puts in the request.
		assertEquals(Arrays.asList("Employee of the Year", "Best Mentor"), titles(request));

		request = card(fixture, Fixture.CONTACTS, "orlov");

		// For orlov the render sets neither displayUser nor subordinates, although orlov does
		// appear among ivanov's subordinates above.
		assertNull(request.getAttribute("displayUser"));
		assertNull(request.getAttribute("subordinates"));
	}

	@Test
	public void profileShowsTheSignedInUserOrThePersonalSiteOwner() throws Exception {
		Fixture fixture = Fixture.load();

		assertEquals("petrova", ((User)fixture.renderAttribute("displayUser", Fixture.PROFILE, "petrova")).getScreenName());

		// With 2101 passed as the third argument of as, the profile shows ivanov instead of the
		// signed-in petrova.
		fixture.driver.as("petrova", null, "2101");

		PortletRequest request = fixture.driver.render(Fixture.PROFILE, Fixture.params());

		assertEquals("ivanov", ((User)request.getAttribute("displayUser")).getScreenName());
		assertEquals("/user/user_detail.jsp", request.getAttribute(PortletDriver.VIEW));
	}

	private static PortletRequest card(Fixture fixture, String portletName, String authValue) throws Exception {
		// Every card is rendered as petrova; only the portlet and the authValue vary between
		// calls.
		return fixture.render(portletName, "petrova", "mvcRenderCommandName", "/user/popup", "authValue", authValue);
	}

	@SuppressWarnings("unchecked")
	private static List<String> titles(PortletRequest request) {
		// A missing awardsList attribute would throw a NullPointerException here rather than give
		// an empty list.
		return ((List<Award>)request.getAttribute("awardsList")).stream().map(Award::getTitle).collect(Collectors.toList());
	}

}
