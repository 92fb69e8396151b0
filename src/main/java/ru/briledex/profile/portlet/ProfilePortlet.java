/*
 * Shows a user's profile as a portlet whose default view is /user/user_detail.jsp. The actual data
 * loading is done by render commands registered under this portlet's name. Before each render, the
 * portlet places its typed instance configuration on the request. During dispatch it also adds the
 * display template service, so both are available to the JSP. The configuration view is rebuilt
 * whenever its settings change.
 */
package ru.briledex.profile.portlet;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portlet.display.template.PortletDisplayTemplate;

import java.io.IOException;
import java.util.Map;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.profile.portlet.configuration.ProfilePortletInstanceConfiguration;

/**
 * The portlet is not instanceable, so a page holds at most one; its configurationPid matches the
 * one used by its configuration action, so both read the same settings.
 */
@Component(immediate = true, configurationPid = "ru.briledex.profile.portlet.configuration.ProfilePortletInstanceConfiguration", property = {
		"com.liferay.portlet.css-class-wrapper=profile-portlet",
		"com.liferay.portlet.display-category=category.briledex",
		"com.liferay.portlet.instanceable=false",
		"javax.portlet.name=ru_briledex_profile_portlet_ProfilePortlet",
		"javax.portlet.display-name=Profile Portlet",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/user/user_detail.jsp",
		"javax.portlet.init-param.config-template=/profile/configuration.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class ProfilePortlet extends MVCPortlet {

	@Override
	protected void doDispatch(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		renderRequest.setAttribute("PORTLET_DISPLAY_TEMPLATE", portletDisplayTemplate);
		super.doDispatch(renderRequest, renderResponse);
	}

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		// The attribute is keyed by the interface's class name; JSPs must use that exact key.
		renderRequest.setAttribute(ProfilePortletInstanceConfiguration.class.getName(), configuration);
		super.render(renderRequest, renderResponse);
	}

	// A mandatory static reference, so the portlet does not start until this service is available.
	@Reference
	private PortletDisplayTemplate portletDisplayTemplate;

	// The field is volatile because activate may replace it while render threads read it.
	private volatile ProfilePortletInstanceConfiguration configuration;

	// The method runs on start and on each settings change, replacing the typed view with one
	// built from the new properties.
	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		configuration = ConfigurableUtil.createConfigurable(ProfilePortletInstanceConfiguration.class, properties);
	}

}
