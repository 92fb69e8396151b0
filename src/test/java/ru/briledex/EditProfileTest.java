/*
 * Tests the edit-profile portlet: its render, the /edit-profile/edit_user action and the resource
 * request of the same name. action() and resource() act as a given user, optionally with a real
 * user behind an impersonation, and put the command name and profileUserId before the caller's
 * pairs. action() always targets user 102, while resource() takes the id as an argument. After
 * each call the user is read back from the fixture to see what the save changed or left alone.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;

import java.text.SimpleDateFormat;

import javax.portlet.PortletRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.stub.Bean;
import ru.briledex.stub.BundleRunner;
import ru.briledex.stub.PortletDriver;

@RunWith(BundleRunner.class)
public class EditProfileTest {

	@Test
	public void formFlagsImpersonation() throws Exception {
		Fixture fixture = Fixture.load();
		PortletRequest request = fixture.render(Fixture.EDIT_PROFILE, "petrova");

		assertEquals("/edit-profile/edit_user.jsp", request.getAttribute(PortletDriver.VIEW));
		assertEquals("petrova", ((User)request.getAttribute("displayUser")).getScreenName());
		// Without impersonation the attribute is not set at all, rather than set to false.
		assertNull(request.getAttribute("isImpersonatingMode"));

		// The second argument is the real user, so admin impersonates the profile owner.
		fixture.driver.as("petrova", "admin", null);

		assertEquals(Boolean.TRUE, fixture.driver.render(Fixture.EDIT_PROFILE, Fixture.params()).getAttribute("isImpersonatingMode"));
	}

	@Test
	public void saveUpdatesFieldsAndChangesPasswordWithReLogin() throws Exception {
		Fixture fixture = Fixture.load();
		// A single save that combines profile fields, a redirect and a password change selected by
		// field-name edit-password.
		PortletRequest request = action(
			fixture, "petrova", null, "firstName", "Anya", "email", "anya@briledex.ru", "birthday", "03/07/1991",
			"jobTitle", "Lead", "phone", "+7-1", "redirect", "/web/intranet", "field-name", "edit-password",
			"password1", "new-secret", "password2", "new-secret");
		User user = user(fixture);

		assertTrue(SessionMessages.contains(request, "user-profile-updated"));
		assertEquals("/web/intranet", request.getAttribute(PortletDriver.REDIRECT));
		assertEquals("Anya", user.getFirstName());
		assertEquals("anya@briledex.ru", user.getEmailAddress());
		// The birthday is posted as MM/dd/yyyy, so 03/07/1991 becomes 7 March 1991.
		assertEquals("07.03.1991", new SimpleDateFormat("dd.MM.yyyy").format(user.getBirthday()));
		assertEquals("Lead", user.getJobTitle());
		// phone is expected as an expando attribute rather than a user field.
		assertEquals("+7-1", user.getExpandoBridge().getAttribute("phone", false));
		assertEquals("new-secret", user.getPassword());
		// After the password change the session's login attribute is expected to hold the user's
		// email address from before this save, not the new one.
		assertEquals("anna.petrova@briledex.ru", fixture.driver.session.getAttribute("stub.login"));
	}

	@Test
	public void refusedWhileImpersonatingAndWhenPasswordsDiffer() throws Exception {
		Fixture fixture = Fixture.load();
		// While impersonating, the save is refused and nothing changes.
		PortletRequest request = action(fixture, "petrova", "admin", "firstName", "Anya");

		assertTrue(SessionErrors.contains(request, "exception-update-profile-in-impersonating"));
		assertEquals("Anna", user(fixture).getFirstName());

		// Passwords that differ stop the whole save, first name included, and no redirect is set
		// despite the redirect parameter.
		request = action(
			fixture, "petrova", null, "firstName", "Anya", "field-name", "edit-password", "password1", "a", "password2",
			"b", "isShownInPopup", "true", "redirect", "/web/intranet");

		assertTrue(SessionErrors.contains(request, UserPasswordException.MustMatch.class.getName()));
		assertEquals("secret", user(fixture).getPassword());
		assertEquals("Anna", user(fixture).getFirstName());
		assertNull(request.getAttribute(PortletDriver.REDIRECT));
	}

	@Test
	public void portraitAndCustomFieldsNeedPermissionAndPasswordPolicyErrorsKeepTheirReason() throws Exception {
		Fixture fixture = Fixture.load();

		// File entry 1001 is accepted as the portrait.
		assertTrue(SessionMessages.contains(action(fixture, "petrova", null, "fileEntryId", "1001"), "user-profile-updated"));
		assertEquals("Anna's photo", Bean.of(user(fixture)).get("portrait"));

		fixture = Fixture.load();

		// File entry 1002 fails the permission check, and the error also stops the jobTitle change
		// in the same request.
		PortletRequest request = action(fixture, "petrova", null, "fileEntryId", "1002", "jobTitle", "Lead");

		assertTrue(SessionErrors.contains(request, PrincipalException.MustHavePermission.class.getName()));
		assertNull(Bean.of(user(fixture)).get("portrait"));
		assertEquals("Developer", user(fixture).getJobTitle());

		// A priority of 99 is refused with a RuntimeException, so priority stays 5 and jobTitle is
		// left unchanged.
		request = action(fixture, "petrova", null, "priority", "99", "jobTitle", "Lead");

		assertTrue(SessionErrors.contains(request, RuntimeException.class.getName()));
		assertEquals(5, user(fixture).getExpandoBridge().getAttribute("priority", false));
		assertEquals("Developer", user(fixture).getJobTitle());
		// The resource path answers success false for the same value.
		assertEquals("200 application/json {\"success\":false}", resource(fixture, "petrova", "102", "priority", "99"));

		// A 3-character password fails the length rule, and the old password stays.
		request = action(fixture, "petrova", null, "field-name", "edit-password", "password1", "abc", "password2", "abc");

		assertTrue(SessionErrors.contains(request, UserPasswordException.MustBeLonger.class.getName()));
		assertEquals("secret", user(fixture).getPassword());
	}

	@Test
	public void ajaxSaveAnswersJsonAndFailureForAnUnknownUser() throws Exception {
		Fixture fixture = Fixture.load();

		assertEquals("200 application/json {\"success\":true}", resource(fixture, "petrova", "102", "jobTitle", "Architect"));
		assertEquals("Architect", user(fixture).getJobTitle());
		// A resource save by user 102 on user 101 fails and leaves 101 unchanged; ids 0 and 999
		// fail too, yet each answer is still a 200 JSON response.
		assertEquals("200 application/json {\"success\":false}", resource(fixture, "petrova", "101", "jobTitle", "X"));
		assertEquals("Head of IT", fixture.user("ivanov").getJobTitle());
		assertEquals("200 application/json {\"success\":false}", resource(fixture, "petrova", "0"));
		assertEquals("200 application/json {\"success\":false}", resource(fixture, "petrova", "999"));
	}

	private static PortletRequest action(Fixture fixture, String as, String realAs, String... params) throws Exception {
		fixture.driver.as(as, realAs, null);

		// Four leading slots hold the action name and profileUserId 102, and the caller's pairs
		// follow them.
		String[] all = new String[params.length + 4];

		System.arraycopy(params, 0, all, 4, params.length);
		all[0] = "javax.portlet.action";
		all[1] = "/edit-profile/edit_user";
		all[2] = "profileUserId";
		all[3] = "102";

		return fixture.driver.action(Fixture.EDIT_PROFILE, Fixture.params(all));
	}

	private static String resource(Fixture fixture, String as, String userId, String... params) throws Exception {
		fixture.driver.as(as, null, null);

		String[] all = new String[params.length + 4];

		System.arraycopy(params, 0, all, 4, params.length);
		all[0] = "p_p_resource_id";
		all[1] = "/edit-profile/edit_user";
		all[2] = "profileUserId";
		all[3] = userId;

		// CONTENT holds the status, the content type and the body as one space-separated string.
		return (String)fixture.driver.resource(Fixture.EDIT_PROFILE, Fixture.params(all)).getAttribute(PortletDriver.CONTENT);
	}

	private static User user(Fixture fixture) {
		return fixture.user("petrova");
	}

}
