/*
 * Registers an instanceable contacts portlet that shares the configuration PID, view and
 * configuration JSPs of the non-instanceable contacts portlet. Before each render dispatch it
 * stores the injected PortletDisplayTemplate under the request attribute PORTLET_DISPLAY_TEMPLATE,
 * then defers to BasePortlet's doDispatch.
 */
package ru.briledex.contacts.instanceable.portlet;

import com.liferay.portlet.display.template.PortletDisplayTemplate;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portlet.base.BasePortlet;

/**
 * Instanceable twin of ContactsPortlet, so several copies can sit on one page.
 */
@Component(
	configurationPid = "ru.briledex.contacts.portlet.configuration.ContactsPortletInstanceConfiguration",
	immediate = true,
	property = {
		"com.liferay.portlet.css-class-wrapper=contacts-portlet",
		"com.liferay.portlet.display-category=category.briledex",
		"com.liferay.portlet.instanceable=true",
		"javax.portlet.name=ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet",
		"javax.portlet.display-name=Contacts Instanceable Portlet",
		"javax.portlet.init-param.config-template=/contacts/configuration.jsp",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/contacts/view.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class ContactsInstanceablePortlet extends BasePortlet {
	// A mandatory static reference, so the component does not activate until a
	// PortletDisplayTemplate service is available.
	@Reference
	private PortletDisplayTemplate portletDisplayTemplate;

	@Override
	protected void doDispatch(
		RenderRequest renderRequest, RenderResponse renderResponse)
		throws IOException, PortletException {

		// Set before calling super so the attribute is in place when the view is dispatched.
		renderRequest.setAttribute("PORTLET_DISPLAY_TEMPLATE", portletDisplayTemplate);

		super.doDispatch(renderRequest, renderResponse);

	}
}
