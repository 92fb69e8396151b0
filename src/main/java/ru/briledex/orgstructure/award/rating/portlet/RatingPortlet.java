package ru.briledex.orgstructure.award.rating.portlet;

import com.liferay.portlet.display.template.PortletDisplayTemplate;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portlet.base.BasePortlet;

/**
 * Ranks users by the number of their awards.
 */
@Component(
	configurationPid = "ru.briledex.orgstructure.award.rating.portlet.configuration.RatingPortletInstanceConfiguration",
	immediate = true,
	property = {
		"com.liferay.portlet.css-class-wrapper=rating-portlet",
		"com.liferay.portlet.display-category=category.briledex",
		"com.liferay.portlet.instanceable=false",
		"javax.portlet.name=ru_briledex_orgstructure_award_rating_portlet_RatingPortlet",
		"javax.portlet.display-name=Award Rating Portlet",
		"javax.portlet.init-param.config-template=/rating/configuration.jsp",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/rating/rating_view.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class RatingPortlet extends BasePortlet {
	// Its view is /rating/rating_view.jsp. ContactsKeys.PORTLET_DELTA has page sizes for this
	// portlet name.
	@Reference
	private PortletDisplayTemplate portletDisplayTemplate;

	@Override
	protected void doDispatch(
		RenderRequest renderRequest, RenderResponse renderResponse)
		throws IOException, PortletException {

		// Set before super.doDispatch so the view template can already read it.
		renderRequest.setAttribute("PORTLET_DISPLAY_TEMPLATE", portletDisplayTemplate);

		super.doDispatch(renderRequest, renderResponse);

	}
}
