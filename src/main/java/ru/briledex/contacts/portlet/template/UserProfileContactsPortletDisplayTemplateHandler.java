/*
 * Registers the shared user profile display template handler for the ContactsPortlet, supplying
 * its resource name and a localized display name built from the portlet's title.
 */
package ru.briledex.contacts.portlet.template;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.template.TemplateHandler;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserProfileBaseTemplateHandler;

@Component(
	immediate = true,
	property = {"javax.portlet.name=ru_briledex_contacts_portlet_ContactsPortlet"},
	service = TemplateHandler.class
)
public class UserProfileContactsPortletDisplayTemplateHandler extends UserProfileBaseTemplateHandler {

	@Override
	public String getResourceName() {
		return "ru_briledex_contacts_portlet_ContactsPortlet";
	}

	@Override
	public String getName(Locale locale) {
		// The title is looked up in this module's content.Language bundle for the given locale,
		// then inserted into the user-profile-contacts-template pattern; the false argument tells
		// LanguageUtil.format not to translate the title again.
		ResourceBundle resourceBundle = ResourceBundleUtil.getBundle("content.Language", locale, this.getClass());
		String portletTitle = LanguageUtil.get(resourceBundle, "javax.portlet.title.ru_briledex_contacts_portlet_ContactsPortlet");

		return LanguageUtil.format(locale, "user-profile-contacts-template", portletTitle, false);
	}
}
