/*
 * Binds the shared user-card display-template handler to the instanceable birthdays portlet
 * through the matching javax.portlet.name property.
 */
package ru.briledex.birthdays.instansable.portlet.template;

import com.liferay.portal.kernel.template.TemplateHandler;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserCardBaseTemplateHandler;

@Component(
        immediate = true,
        property = "javax.portlet.name=ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet",
        service = TemplateHandler.class
)
public class UserCardBirthdayInstanceablePortletDisplayTemplateHandler extends UserCardBaseTemplateHandler {
    @Override
    public String getResourceName() {
        // Must equal the javax.portlet.name in the component property and in the portlet itself,
        // or templates are attached to a different resource.
        return "ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet";
    }
}
