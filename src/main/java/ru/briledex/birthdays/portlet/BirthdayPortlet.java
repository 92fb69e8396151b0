/*
 * Registers the single-instance birthdays portlet as an OSGi component, rendered through the
 * birthdays view and configuration JSPs. Before each render it places the injected
 * display-template service into the request and then delegates to the base portlet's dispatch.
 * Apart from being non-instanceable and having its own portlet name, its setup matches the
 * instanceable variant, with which it shares the configuration PID and JSPs.
 */
package ru.briledex.birthdays.portlet;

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
		"com.liferay.portlet.instanceable=false",
		"com.liferay.portlet.header-portlet-css=/birthdays/css/custom.css",
		"javax.portlet.name=ru_briledex_birthdays_portlet_BirthdayPortlet",
		"javax.portlet.display-name=Birthdays Portlet",
		"javax.portlet.init-param.config-template=/birthdays/configuration.jsp",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/birthdays/view.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class BirthdayPortlet extends BasePortlet {
	private static Log log = LogFactoryUtil.getLog(BirthdayPortlet.class);

	// Mandatory reference injected by declarative services; the portlet stays inactive until this
	// service is present.
	@Reference
	private PortletDisplayTemplate portletDisplayTemplate;

	@Override
	protected void doDispatch(
		RenderRequest renderRequest, RenderResponse renderResponse)
		throws IOException, PortletException {

		// Placed on the request before the parent dispatch so the rendered JSP can fetch the
		// template service under this attribute name.
		renderRequest.setAttribute("PORTLET_DISPLAY_TEMPLATE", portletDisplayTemplate);

		super.doDispatch(renderRequest, renderResponse);

	}
}
