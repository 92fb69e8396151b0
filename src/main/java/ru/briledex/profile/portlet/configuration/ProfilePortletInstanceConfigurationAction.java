/*
 * Supplies the configuration page of the profile portlet. Activation and every later settings
 * change rebuild a typed view of the instance settings, and include puts it on the request before
 * the page is rendered. Dispatch adds the display template service under a fixed key. Submitted
 * settings are saved by the base action unchanged, because processAction is not overridden.
 */
package ru.briledex.profile.portlet.configuration;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portlet.display.template.PortletDisplayTemplate;

import java.io.IOException;
import java.util.Map;

import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

/**
 * Binding to the profile portlet name and sharing its configurationPid lets the page edit the same
 * settings the portlet reads; OPTIONAL allows start without stored settings.
 */
@Component(immediate = true, configurationPid = "ru.briledex.profile.portlet.configuration.ProfilePortletInstanceConfiguration", configurationPolicy = ConfigurationPolicy.OPTIONAL, property = {
		"javax.portlet.name=ru_briledex_profile_portlet_ProfilePortlet" }, service = ConfigurationAction.class)
public class ProfilePortletInstanceConfigurationAction extends DefaultConfigurationAction {
	
	@Override
	public void include(PortletConfig portletConfig, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The page must read this attribute under the interface's class name.
		request.setAttribute(ProfilePortletInstanceConfiguration.class.getName(), configuration);
		super.include(portletConfig, request, response);
	}
	
	@Override
	@Reference(target = "(osgi.web.symbolicname=ru.briledex.contacts.web)", unbind = "-")
	public void setServletContext(ServletContext servletContext) {
		super.setServletContext(servletContext);
	}
	
	@Override
	protected void doDispatch(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		// Set before delegating, so the template service is on the request while the page renders.
		renderRequest.setAttribute("PORTLET_DISPLAY_TEMPLATE", portletDisplayTemplate);
		super.doDispatch(renderRequest, renderResponse);
	}
	
	// The reference is static and never unbound, so the field stays set for the component's whole
	// life.
	@Reference(unbind = "-")
	protected void setPortletDisplayTemplate(PortletDisplayTemplate portletDisplayTemplate) {
		this.portletDisplayTemplate = portletDisplayTemplate;
	}
	
	// The method runs on start and on each change; the volatile field then lets request threads
	// see the new view.
	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		configuration = ConfigurableUtil.createConfigurable(ProfilePortletInstanceConfiguration.class, properties);
	}
	
	private PortletDisplayTemplate portletDisplayTemplate;
	
	private volatile ProfilePortletInstanceConfiguration configuration;
	
}
