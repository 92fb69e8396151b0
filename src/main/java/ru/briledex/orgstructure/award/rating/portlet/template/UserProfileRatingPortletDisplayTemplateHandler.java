/*
 * Registers a second display template handler for the same rating portlet, this one for the user
 * profile view. It fixes the portlet resource name and builds a localized display name from the
 * portlet title. All other template behaviour is left to its base class.
 */
package ru.briledex.orgstructure.award.rating.portlet.template;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.template.TemplateHandler;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserProfileBaseTemplateHandler;

@Component(immediate = true, property = {
        "javax.portlet.name=ru_briledex_orgstructure_award_rating_portlet_RatingPortlet" }, service = TemplateHandler.class)
public class UserProfileRatingPortletDisplayTemplateHandler extends UserProfileBaseTemplateHandler {

    @Override
    public String getResourceName() {
        return "ru_briledex_orgstructure_award_rating_portlet_RatingPortlet";
    }

    @Override
    public String getName(final Locale locale) {
        // Loading through this class makes the title key come from this module's language file;
        // the title is then passed untranslated into the profile template pattern.
        final ResourceBundle resourceBundle = ResourceBundleUtil.getBundle("content.Language", locale, this.getClass());
        final String portletTitle = LanguageUtil.get(resourceBundle,
                "javax.portlet.title.ru_briledex_orgstructure_award_rating_portlet_RatingPortlet");
        return LanguageUtil.format(locale, "user-profile-contacts-template", portletTitle, false);
    }
}
