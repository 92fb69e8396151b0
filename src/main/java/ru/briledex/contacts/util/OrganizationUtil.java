/*
 * Resolves an organization's display name, preferring a localized "name" custom field over the
 * stored organization name.
 */
package ru.briledex.contacts.util;

import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.model.ExpandoColumnConstants;
import com.liferay.portal.kernel.model.OrganizationModel;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;

import java.util.Locale;
import java.util.Map;

public class OrganizationUtil {

    private OrganizationUtil() {}

    /**
     * Получение локализованного названия организации
     * @param organization {@link OrganizationModel} Организация
     * @param themeDisplay {@link ThemeDisplay} Локаль портала
     * @return String
     */
    public static String getExpandoOrgName(OrganizationModel organization, ThemeDisplay themeDisplay) {
        String orgName = organization.getName();

        final ExpandoBridge expandoBridge = organization.getExpandoBridge();

        // Without a "name" attribute of localized string type, the result stays getName().
        if (expandoBridge.hasAttribute("name")) {
            if (expandoBridge.getAttributeType("name") == ExpandoColumnConstants.STRING_LOCALIZED) {
                final Map<Locale, String> localeMap = (Map) expandoBridge.getAttribute("name", false);

                // Tries the viewer's locale first, then the site default; e.g. with an empty ru_RU
                // entry and a filled en_US default, the en_US value is used, and if both are null
                // or blank, getName() is kept.
                if (Validator.isNotNull(localeMap.get(themeDisplay.getLocale()))) {
                    orgName = localeMap.get(themeDisplay.getLocale());
                } else if (Validator.isNotNull(localeMap.get(themeDisplay.getSiteDefaultLocale()))) {
                    orgName = localeMap.get(themeDisplay.getSiteDefaultLocale());
                }
            }
        }

        return orgName;
    }
}
