/*
 * Handles the /user/popup render command for both birthday portlets by handing the request,
 * together with the injected user and contacts services, to the base class's renderUserDetail and
 * returning the view path it gives back.
 */
package ru.briledex.birthdays.portlet.action;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.service.UserLocalService;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.ContactsService;
import ru.briledex.portlet.base.BaseMVCRenderCommand;

@Component(
        immediate = true,
        property = {
                "javax.portlet.name=ru_briledex_birthdays_portlet_BirthdayPortlet",
                "javax.portlet.name=ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet",
                "mvc.command.name=/user/popup"
        },
        service = MVCRenderCommand.class
)
public class UserDetailMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {

    @Reference
    private UserLocalService userLS;

    @Reference
    private ContactsService contactsService;

    @Override
    public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
        // Both services are field references that OSGi injects before the component activates, so
        // they are set by the time any render runs.
        return super.renderUserDetail(renderRequest, userLS, contactsService);
    }
}
