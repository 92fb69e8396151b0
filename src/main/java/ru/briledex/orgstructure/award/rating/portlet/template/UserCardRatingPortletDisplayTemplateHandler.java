/*
 * Registers a display template handler for the rating portlet whose templates render UserDTO
 * items. It names itself in the viewer's language and points its base class at a template
 * configuration file in this module.
 */
package ru.briledex.orgstructure.award.rating.portlet.template;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.template.TemplateHandler;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserCardBaseTemplateHandler;
import ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO;

@Component(immediate = true, property = {
        "javax.portlet.name=ru_briledex_orgstructure_award_rating_portlet_RatingPortlet" }, service = TemplateHandler.class)
public class UserCardRatingPortletDisplayTemplateHandler extends UserCardBaseTemplateHandler {

    @Override
    public String getClassName() {
        // Templates chosen through this handler receive UserDTO objects, so they can read the
        // award count and the expando values.
        return UserDTO.class.getName();
    }

    @Override
    public String getResourceName() {
        return "ru_briledex_orgstructure_award_rating_portlet_RatingPortlet";
    }

    @Override
    public String getName(final Locale locale) {
        // The bundle is looked up through this class so the portlet title key resolves from this
        // module's own language file.
        final ResourceBundle resourceBundle = ResourceBundleUtil.getBundle("content.Language", locale, this.getClass());
        final String portletTitle = LanguageUtil.get(resourceBundle,
                "javax.portlet.title.ru_briledex_orgstructure_award_rating_portlet_RatingPortlet");
        // The localized title fills the pattern's single argument, and false stops LanguageUtil
        // from translating that argument again.
        return LanguageUtil.format(locale, "award-rating-user-card-template", portletTitle, false);
    }

    @Override
    protected String getTemplatesConfigPath() {
        return "award/rating/templates/portlet-display-templates.xml";
    }
}
