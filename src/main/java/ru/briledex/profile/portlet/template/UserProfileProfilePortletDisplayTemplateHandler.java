/*
 * Publishes an immediately activated OSGi TemplateHandler service for the profile portlet; it
 * takes its behaviour from the base handler and overrides only the resource name, which equals the
 * portlet name in the component property.
 */
package ru.briledex.profile.portlet.template;

import com.liferay.portal.kernel.template.TemplateHandler;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserProfileBaseTemplateHandler;

@Component(
    immediate = true,
    property = "javax.portlet.name=ru_briledex_profile_portlet_ProfilePortlet",
    service = TemplateHandler.class
)
public class UserProfileProfilePortletDisplayTemplateHandler extends UserProfileBaseTemplateHandler {

    @Override
    public String getResourceName() {
        return "ru_briledex_profile_portlet_ProfilePortlet";
    }
}
