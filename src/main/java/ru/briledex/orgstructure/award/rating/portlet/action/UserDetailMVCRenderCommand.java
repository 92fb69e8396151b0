/*
 * Registers a render command that answers the "/user/popup" command of the rating portlet. It
 * hands its two injected services to the inherited renderUserDetail helper and returns that
 * helper's result, so the user and contact lookups and the choice of view happen there.
 */
package ru.briledex.orgstructure.award.rating.portlet.action;

import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.service.UserLocalService;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.ContactsService;
import ru.briledex.portlet.base.BaseMVCRenderCommand;

@Component(immediate = true, property = { "javax.portlet.name=ru_briledex_orgstructure_award_rating_portlet_RatingPortlet",
        "mvc.command.name=/user/popup" }, service = MVCRenderCommand.class)
public class UserDetailMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {

    // Injected by the OSGi runtime before render can run, so it is not null by the time a request
    // arrives.
    @Reference
    private UserLocalService userLS;

    @Reference
    private ContactsService contactsService;

    @Override
    public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
        // Both services are passed on each call instead of being held by the base class.
        return super.renderUserDetail(renderRequest, userLS, contactsService);
    }
}
