/*
 * Registers an instanceable birthdays portlet as an OSGi component, so several copies can sit on
 * one page, and renders it through the birthdays view and configuration JSPs. On each render it
 * puts the injected display-template service into the request and then hands control to the base
 * portlet's dispatch. It shares its configuration PID and JSPs with the non-instanceable birthdays
 * portlet, and its portlet name is the key that the template handlers and the render command
 * register against.
 */
package ru.briledex.birthdays.instansable.portlet;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portlet.display.template.PortletDisplayTemplate;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portlet.base.BasePortlet;

@Component(
	configurationPid = "ru.briledex.birthdays.portlet.configuration.BirthdayPortletInstanceConfiguration",
	immediate = true,
	property = {
		"com.liferay.portlet.css-class-wrapper=birthdays-portlet",
		"com.liferay.portlet.display-category=category.briledex",
		"com.liferay.portlet.instanceable=true",
		"com.liferay.portlet.header-portlet-css=/birthdays/css/custom.css",
		"javax.portlet.name=ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet",
		"javax.portlet.display-name=Birthdays Instanceable Portlet",
		"javax.portlet.init-param.config-template=/birthdays/configuration.jsp",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/birthdays/view.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class BirthdayInstancablePortlet extends BasePortlet {
	private static Log log = LogFactoryUtil.getLog(BirthdayInstancablePortlet.class);

	// Injected by declarative services as a mandatory reference, so the component does not
	// activate until a PortletDisplayTemplate service is available.
	@Reference
	private PortletDisplayTemplate portletDisplayTemplate;

	@Override
	protected void doDispatch(
		RenderRequest renderRequest, RenderResponse renderResponse)
		throws IOException, PortletException {

		// Set before calling the parent dispatch so that whichever JSP is dispatched to can read
		// the service under this key.
		renderRequest.setAttribute("PORTLET_DISPLAY_TEMPLATE", portletDisplayTemplate);

		super.doDispatch(renderRequest, renderResponse);

	}
}
