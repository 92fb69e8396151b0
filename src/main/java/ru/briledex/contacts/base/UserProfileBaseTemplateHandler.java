/*
 * Supplies the shared setup for display templates rendered over a UserProfileDTO: the model class
 * name, an empty custom-context map, a localized name built from the contacts portlet title and
 * the XML file of default templates. Its main work is rebuilding the fields variable group: the
 * inherited entries are cleared, then the current user, the DTO values, the contact lists used by
 * base templates and the active-area lists are declared in turn. Subclasses override only the
 * resource name.
 */
package ru.briledex.contacts.base;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portletdisplaytemplate.BasePortletDisplayTemplateHandler;
import com.liferay.portal.kernel.template.TemplateVariableGroup;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import ru.briledex.contacts.api.util.UserProfileDTO;

/**
 * UserProfile portlet display template handler.
 */
public class UserProfileBaseTemplateHandler extends BasePortletDisplayTemplateHandler {

	/**
	 * Each of these three names serves as both the variable name and its label in the fields group
	 * further down.
	 */
	private static final String ACTIVE_AREA_USER_LINK = "activeAreaUserLinks";
	private static final String ACTIVE_AREA_USER_LINK_URL = "activeAreaUserLinkUrls";
	private static final String ACTIVE_AREA_TITLES = "activeAreaTitles";

	@Override
	public String getClassName() {
		return UserProfileDTO.class.getName();
	}

	/**
	 * @return Resource Name
	 */
	public String getResourceName() {
		// Left empty so each subclass supplies its own portlet name.
		return "";
	}

	@Override
	public Map<String, Object> getCustomContextObjects() {
		return new HashMap<>();
	}

	@Override
	public Map<String, TemplateVariableGroup> getTemplateVariableGroups(long classPK, String language, Locale locale)
			throws Exception {
		Map<String, TemplateVariableGroup> templateVariableGroups = super.getTemplateVariableGroups(
				classPK, language, locale);

		// The parent is expected to have created a fields group; if get returns null here, the
		// call below throws NullPointerException.
		TemplateVariableGroup templateVariableGroup = templateVariableGroups.get("fields");

		// Clearing first drops the inherited field variables, so the editor shows only the profile
		// variables declared below.
		templateVariableGroup.empty();

		// parameters

		templateVariableGroup.addVariable(
				"curUser", User.class,
				"curUser");

		// DTO parameters

		templateVariableGroup.addVariable(
				"avatarSrc", String.class,
				"avatarSrc");
		templateVariableGroup.addVariable(
				"expandoValue", String.class,
				"expandoValue");
		templateVariableGroup.addVariable(
				"expandoName", String.class,
				"expandoName");

		// base templates parameters

		templateVariableGroup.addVariable(
				"phones", ArrayList.class,
				"phones");
		templateVariableGroup.addVariable(
				"orgs", ArrayList.class,
				"orgs");
		templateVariableGroup.addVariable(
				"emailAddresses", ArrayList.class,
				"emailAddresses");
		templateVariableGroup.addVariable(
				"webSites", ArrayList.class,
				"webSites");
		templateVariableGroup.addVariable(
				"addresses", ArrayList.class,
				"addresses");
		templateVariableGroup.addVariable(
				"contact", Contact.class,
				"contact");
		templateVariableGroup.addVariable(
				"valuesMapExpando", HashMap.class,
				"valuesMapExpando");

		templateVariableGroup.addVariable(
				"orgNames", HashMap.class,
				"orgNames");

		templateVariableGroup.addVariable(
				"isShowFullName", Boolean.class,
				"isShowFullName");

		templateVariableGroup.addVariable(
				ACTIVE_AREA_USER_LINK, ArrayList.class,
				ACTIVE_AREA_USER_LINK);

		templateVariableGroup.addVariable(
				ACTIVE_AREA_USER_LINK_URL, ArrayList.class,
				ACTIVE_AREA_USER_LINK_URL);

		templateVariableGroup.addVariable(
				ACTIVE_AREA_TITLES, ArrayList.class,
				ACTIVE_AREA_TITLES);
		return templateVariableGroups;
	}

	@Override
	public String getName(Locale locale) {
		ResourceBundle resourceBundle = ResourceBundleUtil.getBundle(
				"content.Language", locale, this.getClass());
		String portletTitle = LanguageUtil.get(resourceBundle,
				"javax.portlet.title.ru_briledex_contacts_portlet_ContactsPortlet");
		// The false argument keeps the portlet title from being looked up again as a language key.
		return LanguageUtil.format(locale, "user-profile-contacts-template", portletTitle, false);
	}

	/**
	 * @return путь к файлу настройки шаблонов
	 */
	@Override
	protected String getTemplatesConfigPath() {
		// Differs from the card handler's path only in the profile folder, so each handler loads
		// its own default templates.
		return "user/profile/templates/portlet-display-templates.xml";
	}
}
