/*
 * Serves the /user/popup render command for both contacts portlets by handing the request, with
 * the injected user and contacts services, to a shared user-detail routine in the base class,
 * whose returned string is the view to render.
 */
package ru.briledex.contacts.portlet.action;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.service.UserLocalService;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.ContactsService;
import ru.briledex.portlet.base.BaseMVCRenderCommand;

@Component(immediate = true, service = MVCRenderCommand.class, property = {
	"javax.portlet.name=ru_briledex_contacts_portlet_ContactsPortlet",
	"javax.portlet.name=ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet",
	"mvc.command.name=/user/popup"}
)
public class UserDetailMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {

	@Reference
	private UserLocalService userLS;

	@Reference
	private ContactsService contactsService;


	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// The base routine receives both services as arguments because they are injected here
		// through OSGi references rather than in the base class.
		return super.renderUserDetail(renderRequest, userLS, contactsService);
	}
}
