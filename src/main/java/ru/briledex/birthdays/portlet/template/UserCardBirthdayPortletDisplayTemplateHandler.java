/*
 * Registers an immediately activated OSGi TemplateHandler for the birthday portlet that inherits
 * the user card model class, variables and template config, changing only the resource name.
 */
package ru.briledex.birthdays.portlet.template;

import com.liferay.portal.kernel.template.TemplateHandler;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserCardBaseTemplateHandler;

/**
 * UserCard portlet display template handler.
 */
@Component(
	immediate = true,
	property = { "javax.portlet.name=ru_briledex_birthdays_portlet_BirthdayPortlet" },
	service = TemplateHandler.class
)
public class UserCardBirthdayPortletDisplayTemplateHandler extends UserCardBaseTemplateHandler {

	@Override
	public String getResourceName() {
		return "ru_briledex_birthdays_portlet_BirthdayPortlet";
	}

}
