/*
 * Handles the user popup view of the profile portlet by rendering the user detail with the user
 * and contacts services, without first adding the current user.
 */
package ru.briledex.profile.portlet;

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
 * Invoked when a request names the render command "/user/popup" for the profile portlet.
 */
@Component(immediate = true, property = { "javax.portlet.name=ru_briledex_profile_portlet_ProfilePortlet", "mvc.command.name=/user/popup" }, service = MVCRenderCommand.class)
public class UserDetailMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		
		// Unlike the default command, no current user is added, so the detail relies only on what
		// the request carries.
		return renderUserDetail(renderRequest, userLS, contactsService);
	}

	@Reference
	private UserLocalService userLS;
	
	@Reference
	private ContactsService contactsService;

}
