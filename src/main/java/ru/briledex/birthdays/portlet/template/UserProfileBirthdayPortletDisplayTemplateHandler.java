/*
 * Registers an immediately activated OSGi TemplateHandler for the birthday portlet that inherits
 * the user profile model class, variables and template config, changing only the resource name.
 */
package ru.briledex.birthdays.portlet.template;

import com.liferay.portal.kernel.template.TemplateHandler;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserProfileBaseTemplateHandler;

/**
 * UserProfile portlet display template handler.
 */
@Component(
	immediate = true,
	property = { "javax.portlet.name=ru_briledex_birthdays_portlet_BirthdayPortlet" },
	service = TemplateHandler.class
)
public class UserProfileBirthdayPortletDisplayTemplateHandler extends UserProfileBaseTemplateHandler {

	@Override
	public String getResourceName() {
		return "ru_briledex_birthdays_portlet_BirthdayPortlet";
	}

}
