/*
 * Serves the default view of the profile portlet. It first adds the current user to the request,
 * then renders the user detail, using the user and contacts services. Both steps are inherited
 * helpers.
 */
package ru.briledex.profile.portlet;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.service.UserLocalService;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.ContactsService;
import ru.briledex.portlet.base.BaseMVCRenderCommand;

/**
 * The command name "/" makes this the command used when no other render command is requested.
 */
@Component(immediate = true, property = { "javax.portlet.name=ru_briledex_profile_portlet_ProfilePortlet", "mvc.command.name=/" })
public class ProfilePortletMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {

		// The current user is added before the detail is built, so the detail step and the JSP can
		// use it.
		addCurrentUser(renderRequest, userLS);
		// The returned value is the view path the portlet dispatches to.
		return renderUserDetail(renderRequest, userLS, contactsService);
	}

	private Log log = LogFactoryUtil.getLog(ProfilePortletMVCRenderCommand.class);
	
	@Reference
	private UserLocalService userLS;

	@Reference
	private ContactsService contactsService;

}
