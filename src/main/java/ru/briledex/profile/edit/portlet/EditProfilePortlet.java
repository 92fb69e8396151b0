/*
 * Registers the edit-profile portlet as an OSGi component and puts its collaborators on each
 * render request for the views. The platform calls activate on start, and again whenever the
 * configuration under the component's configuration PID changes, replacing the held configuration
 * object. render exposes that object under the configuration interface's class name, and
 * doDispatch adds the injected display-template service. Both attributes are set before the MVC
 * base class is called, so the view JSP can read them.
 */
package ru.briledex.profile.edit.portlet;

import aQute.bnd.annotation.metatype.Configurable;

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

import ru.briledex.profile.edit.portlet.configuration.EditProfilePortletConfiguration;

@Component(configurationPid = "ru.briledex.profile.edit.portlet.configuration.EditProfilePortletConfiguration", immediate = true, property = {
		"com.liferay.portlet.css-class-wrapper=edit-profile-portlet",
		"com.liferay.portlet.display-category=category.briledex", "com.liferay.portlet.instanceable=false",
		"javax.portlet.name=ru_briledex_profile_edit_portlet_EditProfilePortlet",
		"javax.portlet.display-name=Edit Profile Portlet", "javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/edit-profile/edit_user.jsp",
		"javax.portlet.init-param.config-template=/edit-profile/configuration.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class EditProfilePortlet extends MVCPortlet {

	@Reference
	private PortletDisplayTemplate portletDisplayTemplate;

	@Override
	protected void doDispatch(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		// Set before super.doDispatch so the dispatched view can read the service under this key.
		renderRequest.setAttribute(
				"PORTLET_DISPLAY_TEMPLATE",
				portletDisplayTemplate);

		super.doDispatch(renderRequest, renderResponse);
	}

	// Volatile because activate may replace it on a configuration change while render threads are
	// reading it.
	private volatile EditProfilePortletConfiguration configuration;

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		renderRequest
				.setAttribute(EditProfilePortletConfiguration.class.getName(),
						configuration);

		super.render(renderRequest, renderResponse);
	}

	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		// Builds a typed view of the raw properties map, rebuilt on every modification.
		configuration = Configurable.createConfigurable(
				EditProfilePortletConfiguration.class, properties);
	}

}
