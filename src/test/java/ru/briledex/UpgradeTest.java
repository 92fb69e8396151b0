/*
 * Runs the bundle's registered upgrade steps over the sample data plus each test's own rows, then
 * checks the stored templates and preferences. The first test covers a full run: template keys are
 * renamed, display style preferences are pointed at the new keys, a form script is stripped, and
 * child organization flags are added. The second test covers templates already renamed once,
 * preferences that hold default values, and a fresh install at schema 0.0.0. The upgrade helper
 * takes the first UpgradeStepRegistrator in the registry and hands it, with the store, to
 * Upgrades.run, which returns a list describing the steps it ran.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.upgrade.registry.UpgradeStepRegistrator;
import com.liferay.registry.Registry;
import com.liferay.registry.ServiceReference;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.stub.BundleRunner;
import ru.briledex.stub.Store;
import ru.briledex.stub.Upgrades;

@RunWith(BundleRunner.class)
public class UpgradeTest {

	@Test
	public void stepsRenameTemplatesRepointPreferencesStripTheFormAndAddChildFlags() throws Exception {
		// Preference rows 990, 992 and 993 are added here. Rows 911 to 913 and template 503 come
		// from the sample file.
		Fixture fixture = Fixture.load(
			"preferences portletPreferencesId=990 companyId=1 plid=601 portletId=ru_briledex_contacts_portlet_ContactsPortlet " +
				"preferences=\"<portlet-preferences><preference><name>isIncludedChildOrgs</name><value>false</value></preference></portlet-preferences>\"",
			"preferences portletPreferencesId=992 companyId=1 plid=601 portletId=ru_briledex_birthdays_portlet_BirthdayPortlet " +
				"preferences=\"<portlet-preferences>" + CARD + "CARD-1</value></preference></portlet-preferences>\"",
			"preferences portletPreferencesId=993 companyId=1 plid=601 portletId=ru_briledex_birthdays_portlet_BirthdayPortlet " +
				"preferences=\"<portlet-preferences>" + CARD + "CARD-1</value></preference>" + PROFILE +
					"CARD-12</value></preference></portlet-preferences>\"");

		// Four steps run, and the store ends at schema 2.1.1.
		assertEquals(4, upgrade(fixture).size());
		assertEquals("2.1.1", fixture.host().store.schemaVersion);
		// Each template key gains -OLD-V1. Profile keys also end with the portlet they belong to,
		// so they differ for the contacts portlet and the profile portlet.
		assertEquals(
			"[CARD-1-OLD-V1, PROFILE-1-OLD-V1-CONTACTS-PORTLET, EDIT-1-OLD-V1, PROFILE-1-OLD-V1-PROFILE-PORTLET]",
			keys(fixture).toString());
		// In row 911, both display styles point at the new keys, and all three child organization
		// flags are set to true.
		assertEquals(
			"<portlet-preferences><preference><name>displayStyleUserCard</name><value>ddmTemplate_CARD-1-OLD-V1</value></preference>" +
				"<preference><name>displayStyleUserProfile</name><value>ddmTemplate_PROFILE-1-OLD-V1-CONTACTS-PORTLET</value></preference>" +
				"<preference><name>isIncludedChildOrgs</name><value>true</value></preference>" +
				"<preference><name>isIncludedChildOrgsForSelectOrganizations</name><value>true</value></preference>" +
				"<preference><name>isIncludedChildOrgsForSelectExcludesOrganizations</name><value>true</value></preference></portlet-preferences>",
			preferences(fixture, 911));
		assertEquals(
			"<portlet-preferences><preference><name>displayStyle</name><value>ddmTemplate_PROFILE-1-OLD-V1-PROFILE-PORTLET</value></preference></portlet-preferences>",
			preferences(fixture, 912));
		assertEquals(
			"<portlet-preferences><preference><name>displayStyle</name><value>ddmTemplate_EDIT-1-OLD-V1</value></preference></portlet-preferences>",
			preferences(fixture, 913));
		// An existing false value for isIncludedChildOrgs is kept, and no other flags are added to
		// this row.
		assertEquals(
			"<portlet-preferences><preference><name>isIncludedChildOrgs</name><value>false</value></preference></portlet-preferences>",
			preferences(fixture, 990));
		assertEquals(
			"<portlet-preferences>" + CARD + "CARD-1-OLD-V1</value></preference></portlet-preferences>", preferences(fixture, 992));
		// In row 993 the user profile style names CARD-12. It gets the contacts portlet suffix, so
		// the rename follows the preference name, not the kind of template. CARD-1 is also not
		// matched as a prefix of CARD-12.
		assertEquals(
			"<portlet-preferences>" + CARD + "CARD-1-OLD-V1</value></preference>" + PROFILE +
				"CARD-12-OLD-V1-CONTACTS-PORTLET</value></preference></portlet-preferences>",
			preferences(fixture, 993));
		// Template 503's script is reduced to a hidden field-name input followed by the firstName
		// input.
		assertEquals(
			"<@aui.input autocomplete=\"off\" name=\"field-name\" type=\"hidden\" value=\"edit-fields\" />\n<@aui.input name=\"firstName\" />\n",
			fixture.host().store.get(DDMTemplate.class, 503).getScript());
	}

	@Test
	public void secondGenerationAndDefaultStylesAndFreshInstall() throws Exception {
		// Template 504 already carries an -OLD-V1 key. Row 991 holds displayStyle "default" and a
		// preference whose name, not its value, looks like a template reference.
		Fixture fixture = Fixture.load(
			"template templateId=504 groupId=301 className=ru.briledex.contacts.api.util.UserCardDTO templateKey=OLD-OLD-V1 script=x",
			"preferences portletPreferencesId=991 companyId=1 plid=601 portletId=ru_briledex_profile_edit_portlet_EditProfilePortlet " +
				"preferences=\"<portlet-preferences><preference><name>displayStyle</name><value>default</value></preference>" +
					"<preference><name>ddmTemplate_EDIT-1</name><value>x</value></preference></portlet-preferences>\"");

		upgrade(fixture);

		// With an -OLD-V1 key already present, the sample templates get -OLD-V2, and template 504
		// keeps its key unchanged.
		assertEquals(
			"[CARD-1-OLD-V2, PROFILE-1-OLD-V2-CONTACTS-PORTLET, EDIT-1-OLD-V2, OLD-OLD-V1]", keys(fixture).toString());
		assertEquals(
			"<portlet-preferences><preference><name>displayStyle</name><value>ddmTemplate_PROFILE-1-OLD-V2-CONTACTS-PORTLET</value></preference></portlet-preferences>",
			preferences(fixture, 912));
		// Both the default style and the preference named ddmTemplate_EDIT-1 are left exactly as
		// they were.
		assertEquals(
			"<portlet-preferences><preference><name>displayStyle</name><value>default</value></preference>" +
				"<preference><name>ddmTemplate_EDIT-1</name><value>x</value></preference></portlet-preferences>",
			preferences(fixture, 991));

		// Reloading resets the store to the sample data. The release row then puts the schema at
		// 0.0.0.
		fixture = Fixture.load("release schemaVersion=0.0.0");

		// From 0.0.0 a single dummy step jumps straight to 2.1.1, and no template key is renamed.
		assertEquals("[0.0.0 -> 2.1.1: DummyUpgradeStep]", upgrade(fixture).toString());
		assertEquals("[CARD-1, PROFILE-1, EDIT-1]", keys(fixture).toString());
	}

	private static final String CARD = "<preference><name>displayStyleUserCard</name><value>ddmTemplate_";

	private static final String PROFILE = "<preference><name>displayStyleUserProfile</name><value>ddmTemplate_";

	/**
	 * Keys come back in the store's row order, which the list assertions depend on.
	 */
	private static List<String> keys(Fixture fixture) {
		return fixture.host().store.rows(DDMTemplate.class).stream().map(DDMTemplate::getTemplateKey).collect(
			Collectors.toList());
	}

	private static String preferences(Fixture fixture, long id) {
		return fixture.host().store.get(PortletPreferences.class, id).getPreferences();
	}

	private static List<String> upgrade(Fixture fixture) throws Exception {
		Registry registry = fixture.host().registry;
		ServiceReference<UpgradeStepRegistrator> reference = registry.getServiceReferences(
			UpgradeStepRegistrator.class, "(objectClass=" + UpgradeStepRegistrator.class.getName() + ")").iterator().next();

		return Upgrades.run(registry.getService(reference), fixture.host().store);
	}

}
