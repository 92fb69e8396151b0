/*
 * Supplies the shared setup for display templates rendered over a UserCardDTO: the model class
 * name, an empty custom-context map, a variable list rebuilt from scratch, a localized name built
 * from the contacts portlet title, and the XML file of default templates. Portlet-specific
 * subclasses override only the resource name to bind it to their portlet.
 */
package ru.briledex.contacts.base;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.portletdisplaytemplate.BasePortletDisplayTemplateHandler;
import com.liferay.portal.kernel.template.TemplateVariableGroup;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import ru.briledex.contacts.api.util.UserCardDTO;

/**
 * UserCard portlet display template handler.
 */
public class UserCardBaseTemplateHandler extends BasePortletDisplayTemplateHandler {

	@Override
	public String getClassName() {
		return UserCardDTO.class.getName();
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

		TemplateVariableGroup templateVariableGroup = templateVariableGroups.get("fields");

		// Clearing first removes the variables the parent put in the fields group, so the template
		// editor lists only the card parameters added below.
		templateVariableGroup.empty();

		// parameters

		templateVariableGroup.addVariable(
				"renderURL", String.class,
				"renderURL");
		templateVariableGroup.addVariable(
				"popupURL", String.class,
				"popupURL");
		templateVariableGroup.addVariable(
				"showPopup", Boolean.class,
				"showPopup");
		templateVariableGroup.addVariable(
				"subtitle", String.class,
				"subtitle");

		templateVariableGroup.addVariable(
				"classCard", String.class,
				"classCard");

		return templateVariableGroups;
	}

	@Override
	public String getName(Locale locale) {
		ResourceBundle resourceBundle = ResourceBundleUtil.getBundle(
				"content.Language", locale, this.getClass());
		String portletTitle = LanguageUtil.get(resourceBundle,
				"javax.portlet.title.ru_briledex_contacts_portlet_ContactsPortlet");
		// The false argument keeps the portlet title from being looked up again as a language key.
		return LanguageUtil.format(locale, "user-card-contacts-template", portletTitle, false);
	}

	/**
	 * @return путь к файлу настройки шаблонов
	 */
	@Override
	protected String getTemplatesConfigPath() {
		return "user/card/templates/portlet-display-templates.xml";
	}
}
