/*
 * Prepares the edit-profile view. The base class puts the current user and its detail parameters
 * on the request. The method then flags impersonation when the displayed user differs from the
 * real signed-in user, and returns the JSP path. The flag is only ever set to TRUE; when it is
 * absent the view sees no attribute.
 */
package ru.briledex.profile.edit.portlet.action;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.ContactsService;
import ru.briledex.portlet.base.BaseMVCRenderCommand;

@Component(immediate = true, property = { "javax.portlet.name=ru_briledex_profile_edit_portlet_EditProfilePortlet",
		"mvc.command.name=/" })
public class EditProfilePortletMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {

	@Reference
	private UserLocalService userLS;
	@Reference
	private ContactsService contactsService;

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {

		super.addCurrentUser(renderRequest, userLS);
		super.addUserDetailRenderParameters(renderRequest, userLS, contactsService);
		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
		User realUser = themeDisplay.getRealUser();
		User user = themeDisplay.getUser();
		// During impersonation getUser is the impersonated user and getRealUser the person behind
		// it.
		if (!user.equals(realUser)) {
			renderRequest.setAttribute("isImpersonatingMode", Boolean.TRUE);
		}
		return "/edit-profile/edit_user.jsp";
	}

}
