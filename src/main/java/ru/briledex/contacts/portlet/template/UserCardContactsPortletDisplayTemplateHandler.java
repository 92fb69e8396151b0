/*
 * Registers the shared user card display template handler for the ContactsPortlet; the only thing
 * it adds is the resource name, which equals that portlet's name.
 */
package ru.briledex.contacts.portlet.template;

import com.liferay.portal.kernel.template.TemplateHandler;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserCardBaseTemplateHandler;

@Component(
	immediate = true,
	property = {"javax.portlet.name=ru_briledex_contacts_portlet_ContactsPortlet"},
	service = TemplateHandler.class
)
public class UserCardContactsPortletDisplayTemplateHandler extends UserCardBaseTemplateHandler {

	@Override
	public String getResourceName() {
		return "ru_briledex_contacts_portlet_ContactsPortlet";
	}
}
