/*
 * Inspects services that the bundles register: every TemplateHandler, and the FriendlyURLMapper of
 * several portlets. The first test gives each handler a key made of its resource name and short
 * class name, and a value made of its display name, first field variable and default template key.
 * It checks the count of handlers, then spot-checks four of them. The second test feeds friendly
 * URL paths to mappers and compares the request parameters they fill in, flattened into a sorted
 * string.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.portlet.FriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapperThreadLocal;
import com.liferay.portal.kernel.template.TemplateHandler;
import com.liferay.portal.kernel.template.TemplateVariableGroup;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.registry.Registry;
import com.liferay.registry.ServiceReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.stub.BundleRunner;

@RunWith(BundleRunner.class)
public class TemplatesAndUrlsTest {

	@Test
	public void everyTemplateHandlerNamesItsClassVariablesAndDefaultTemplate() throws Exception {
		Registry registry = Fixture.load().host().registry;
		// A TreeMap keeps keys sorted and lets a repeated key overwrite the earlier one, so the
		// size check of 12 also proves that twelve handler keys are distinct.
		Map<String, String> handlers = new TreeMap<>();

		for (ServiceReference<TemplateHandler> reference : registry.getServiceReferences(
				TemplateHandler.class, "(objectClass=" + TemplateHandler.class.getName() + ")")) {

			TemplateHandler handler = registry.getService(reference);
			// Each handler is asked for its variable groups with class PK 0 and the ftl language.
			// A handler with no "fields" group would fail on the next line with a
			// NullPointerException.
			TemplateVariableGroup fields = handler.getTemplateVariableGroups(0, "ftl", LocaleUtil.US).get("fields");
			List<String> variables = new ArrayList<>();

			fields.getTemplateVariableDefinitions().forEach(definition -> variables.add(definition.getName()));

			// replaceAll strips the package, so ru.briledex.contacts.api.util.UserCardDTO becomes
			// UserCardDTO in the key.
			handlers.put(
				handler.getResourceName() + " " + handler.getClassName().replaceAll(".*\\.", ""),
				handler.getName(LocaleUtil.US) + " | " + variables.get(0) + " | " +
					handler.getDefaultTemplateElements().get(0).elementText("template-key"));
		}

		assertEquals(12, handlers.size());
		assertEquals(
			"Contacts User Card | renderURL | USER-CARD-TEMPLATE",
			handlers.get("ru_briledex_birthdays_portlet_BirthdayPortlet UserCardDTO"));
		assertEquals(
			"Contacts User Profile | curUser | USER-PROFILE-TEMPLATE",
			handlers.get("ru_briledex_profile_portlet_ProfilePortlet UserProfileDTO"));
		assertEquals(
			"Award Rating User Card | renderURL | AWARD-RATING-USER-CARD-TEMPLATE",
			handlers.get("ru_briledex_orgstructure_award_rating_portlet_RatingPortlet UserDTO"));
		// For the edit profile handler only the template key suffix is checked, so its name and
		// first variable stay unconstrained.
		assertTrue(handlers.get("ru_briledex_profile_edit_portlet_EditProfilePortlet EditUserDTO").endsWith("| EDIT-USER-TEMPLATE"));
	}

	@Test
	public void friendlyUrlsMapUserCardsPopupsAndDays() throws Exception {
		Registry registry = Fixture.load().host().registry;

		// The encoded at sign in the path comes back decoded in authValue. Portlet parameter names
		// carry the namespace: an underscore, the portlet name, then another underscore.
		assertEquals(
			"{_ru_briledex_birthdays_portlet_BirthdayPortlet_authValue=ivan@briledex.ru, " +
				"_ru_briledex_birthdays_portlet_BirthdayPortlet_mvcRenderCommandName=/user/popup, " +
				"p_p_id=ru_briledex_birthdays_portlet_BirthdayPortlet, p_p_lifecycle=0, p_p_mode=view, p_p_state=normal}",
			url(registry, Fixture.BIRTHDAYS, "/birthdays/user/ivan%40briledex.ru"));
		// A trailing popup segment switches the window state from normal to pop_up.
		assertTrue(url(registry, Fixture.CONTACTS, "/usercards/user/petrova/popup").contains("p_p_state=pop_up"));
		assertTrue(url(registry, Fixture.BIRTHDAYS, "/birthdays/date/29.02.2024").contains("curDate=29.02.2024"));
		assertTrue(url(registry, Fixture.BIRTHDAYS, "/birthdays/popup").contains("mvcRenderCommandName=/birthdays/popup"));

		// These four mappers are only checked for routing a user path to the /user/popup render
		// command.
		for (String[] mapper : new String[][] {
				{Fixture.PROFILE, "/profile/user/ivanov"}, {Fixture.RATING, "/ratings/user/101"},
				{"ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet", "/usercards-instanceable/user/101"},
				{"ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet", "/birthdays-instanceable/user/101"}}) {

			assertTrue(url(registry, mapper[0], mapper[1]).contains("mvcRenderCommandName=/user/popup"));
		}
	}

	private static String url(Registry registry, String portletName, String path) throws Exception {
		// Takes the first mapper registered under the portlet name. If none is registered, next()
		// throws NoSuchElementException.
		FriendlyURLMapper mapper = registry.getServices(
			FriendlyURLMapper.class,
			"(&(objectClass=" + FriendlyURLMapper.class.getName() + ")(javax.portlet.name=" + portletName + "))").iterator().next();
		Map<String, String[]> params = new HashMap<>();
		Map<String, String> result = new TreeMap<>();

		// The portal's mapper code reads public render parameter identifiers from this
		// thread-local, so an empty map is installed before each call.
		FriendlyURLMapperThreadLocal.setPRPIdentifiers(new HashMap<>());
		mapper.populateParams(path, params, new HashMap<>());
		// Repeated values of one parameter are joined with commas, and the TreeMap orders the
		// keys, so toString yields a stable string to compare.
		params.forEach((key, values) -> result.put(key, String.join(",", values)));

		return result.toString();
	}

}
