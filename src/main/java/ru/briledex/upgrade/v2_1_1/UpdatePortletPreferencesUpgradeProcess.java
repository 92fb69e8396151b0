/*
 * For each contacts-portlet preference record whose isIncludedChildOrgs preference is exactly
 * true, adds two new preferences set to true, one for selected organizations and one for excluded
 * organizations. They are placed just before the closing portlet-preferences tag, and the record
 * is saved. Records without that exact preference text are neither changed nor saved.
 */
package ru.briledex.upgrade.v2_1_1;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.PortletPreferencesLocalService;
import com.liferay.portal.kernel.upgrade.UpgradeProcess;

import java.util.List;

public class UpdatePortletPreferencesUpgradeProcess extends UpgradeProcess {

    private PortletPreferencesLocalService portletPreferencesLocalService;

    public UpdatePortletPreferencesUpgradeProcess(PortletPreferencesLocalService portletPreferencesLocalService) {
        this.portletPreferencesLocalService = portletPreferencesLocalService;
    }

    @Override
    protected void doUpgrade() {

        DynamicQuery dynamicQuery = portletPreferencesLocalService.dynamicQuery();
        // eq is an exact match, unlike the ilike patterns used elsewhere, so instanceable variants
        // with suffixed ids are not included.
        dynamicQuery.add(RestrictionsFactoryUtil.eq("portletId", "ru_briledex_contacts_portlet_ContactsPortlet"));

        List<PortletPreferences> portletPreferencesList = portletPreferencesLocalService.dynamicQuery(dynamicQuery);

        for(PortletPreferences portletPreferences : portletPreferencesList) {
            String preferences = portletPreferences.getPreferences();

            // Only this exact contiguous text counts, so a value of false, or a preference split
            // across lines, leaves the record untouched.
            if (preferences.contains("<preference><name>isIncludedChildOrgs</name><value>true</value></preference>")) {
                // replaceFirst takes a regular expression, but the closing tag has no special
                // characters, so it matches as literal text.
                preferences = preferences.replaceFirst(
                        "</portlet-preferences>",
                "<preference><name>isIncludedChildOrgsForSelectOrganizations</name><value>true</value></preference>" +
                         "<preference><name>isIncludedChildOrgsForSelectExcludesOrganizations</name><value>true</value></preference>" +
                        "</portlet-preferences>"
                        );

                portletPreferences.setPreferences(preferences);
                portletPreferencesLocalService.updatePortletPreferences(portletPreferences);
            }
        }

    }

}
