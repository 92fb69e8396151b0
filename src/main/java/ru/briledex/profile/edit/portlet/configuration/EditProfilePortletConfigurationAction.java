/*
 * Supplies the configuration page of the edit-profile portlet and saves its settings. On each
 * configuration change, activate rebuilds a typed view of the properties, and include places that
 * view on the request before the page is rendered. Rendering goes through doDispatch, which adds
 * the display template service. On submit, processAction records the chosen view type as a
 * preference and then lets the base action save the rest.
 */
package ru.briledex.profile.edit.portlet.configuration;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portlet.display.template.PortletDisplayTemplate;

import java.io.IOException;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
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
 * The component is bound to the edit-profile portlet by name, and the configurationPid ties it to
 * the same settings declared by the configuration interface; OPTIONAL lets it start before any
 * configuration is stored.
 */
@Component(immediate = true, configurationPid = "ru.briledex.profile.edit.portlet.configuration.EditProfilePortletConfiguration", configurationPolicy = ConfigurationPolicy.OPTIONAL, property = {
		"javax.portlet.name=ru_briledex_profile_edit_portlet_EditProfilePortlet" }, service = ConfigurationAction.class)
public class EditProfilePortletConfigurationAction extends DefaultConfigurationAction {
	@Override
	public void include(PortletConfig portletConfig, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The attribute key is the interface's class name, so the configuration page must read it
		// under that exact key.
		request.setAttribute(EditProfilePortletConfiguration.class.getName(), configuration);
		super.include(portletConfig, request, response);
	}

	// The target filter selects the servlet context of the bundle whose symbolic name is
	// ru.briledex.contacts.web, so the configuration page is looked up in that bundle.
	@Override
	@Reference(target="(osgi.web.symbolicname=ru.briledex.contacts.web)", unbind = "-")
	public void setServletContext(ServletContext servletContext) {
		super.setServletContext(servletContext);
	}

	@Override
	protected void doDispatch(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		// Templates read the service under the literal key "PORTLET_DISPLAY_TEMPLATE"; it is set
		// before delegating so it is present while the page renders.
		renderRequest.setAttribute("PORTLET_DISPLAY_TEMPLATE", portletDisplayTemplate );
		super.doDispatch(renderRequest, renderResponse);
	}

	@Override
	public void processAction(PortletConfig portletConfig, ActionRequest actionRequest, ActionResponse actionResponse)
			throws Exception {

		// The view type is read from the plain request parameter "displayViewType" rather than
		// from a prefixed preference field.
		String displayViewType = ParamUtil.getString( actionRequest, "displayViewType");
		setPreference(actionRequest, "displayViewType", displayViewType);

		// The preference is recorded first, so the base action's save includes it together with
		// the other submitted settings.
		super.processAction(portletConfig, actionRequest, actionResponse);
	}

	@Reference(unbind = "-")
	protected void setPortletDisplayTemplate(PortletDisplayTemplate portletDisplayTemplate) {
		this.portletDisplayTemplate = portletDisplayTemplate;
	}

	// The method runs on start and on every change, so the typed view always reflects the latest
	// properties.
	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		configuration = ConfigurableUtil.createConfigurable(EditProfilePortletConfiguration.class, properties);
	}
	// The field is volatile because activate replaces it while request threads may be reading it
	// in include.
	private volatile EditProfilePortletConfiguration configuration;

	private PortletDisplayTemplate portletDisplayTemplate;

}
