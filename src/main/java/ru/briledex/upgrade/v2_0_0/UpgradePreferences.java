/*
 * Appends a version suffix to the template references stored in the portlet preferences of five
 * portlets, so that each stored value changes from, for example, "ddmTemplate_X" to
 * "ddmTemplate_X-OLD-V2". doUpgrade runs five queries on the portletId column and loads all five
 * result lists before it updates anything. It then sends each record to one of three rewrite
 * methods, and two of the five lists share the contacts method. Each method strips line breaks and
 * tabs, finds the template token by position in the string, renames it and saves the record
 * through the service. The version comes from UpgradeTemplate, and a value of 0 turns off every
 * rename.
 */
package ru.briledex.upgrade.v2_0_0;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.PortletPreferencesLocalService;
import com.liferay.portal.kernel.upgrade.UpgradeProcess;

import java.util.List;

import ru.briledex.upgrade.v1_2_0.UpgradeTemplate;

public class UpgradePreferences extends UpgradeProcess {

    private final PortletPreferencesLocalService portletPreferencesLocalService;

    /**
     * Name of the column that the dynamic queries filter on.
     */
    private static final String PORTLET_ID = "portletId";

    /**
     * A record whose trimmed text equals this has no preferences set and is saved without a
     * rename.
     */
    private static final String DEFAULT_PORTLET_PREFERENCES = "<portlet-preferences />";

    /**
     * Always followed by the version number, and for some preferences by a portlet marker as well.
     */
    private static final String OLD_POSTFIX = "-OLD-V";

    /**
     * Both the marker that a preference holds a template reference and the start of the substring
     * that gets renamed.
     */
    private static final String DDM_TEMPLATE_ATTRIBUTE = "ddmTemplate";

    public UpgradePreferences(PortletPreferencesLocalService portletPreferencesLocalService) {
        this.portletPreferencesLocalService = portletPreferencesLocalService;
    }

    @Override
    protected void doUpgrade() {

        // ilike with no wildcard is a case-insensitive exact match on the portlet id.
        DynamicQuery editProfilePortletDynamicQuery = portletPreferencesLocalService.dynamicQuery()
                .add(RestrictionsFactoryUtil.ilike(PORTLET_ID, "ru_briledex_profile_edit_portlet_EditProfilePortlet"));
        DynamicQuery contactsPortletDynamicQuery = portletPreferencesLocalService.dynamicQuery()
                .add(RestrictionsFactoryUtil.ilike(PORTLET_ID, "ru_briledex_contacts_portlet_ContactsPortlet"));

        // The trailing % also matches the ids of instanceable copies, which carry a suffix after
        // the base id.
        DynamicQuery contactsInstanceablePortletDynamicQuery = portletPreferencesLocalService.dynamicQuery()
                .add(RestrictionsFactoryUtil.ilike(PORTLET_ID, "ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet%"));
        DynamicQuery profilePortletDynamicQuery = portletPreferencesLocalService.dynamicQuery()
                .add(RestrictionsFactoryUtil.ilike(PORTLET_ID, "ru_briledex_profile_portlet_ProfilePortlet"));
        DynamicQuery birthdayPortletDynamicQuery = portletPreferencesLocalService.dynamicQuery()
                .add(RestrictionsFactoryUtil.ilike(PORTLET_ID, "ru_briledex_birthdays_portlet_BirthdayPortlet"));

        // All five lists are loaded first, so the updates below do not change what the later
        // queries return.
        List<PortletPreferences> editProfilePortletPreferences = portletPreferencesLocalService.dynamicQuery(editProfilePortletDynamicQuery);
        List<PortletPreferences> contactsInstanceablePortletPreferences = portletPreferencesLocalService.dynamicQuery(contactsInstanceablePortletDynamicQuery);
        List<PortletPreferences> contactsPortletPreferences = portletPreferencesLocalService.dynamicQuery(contactsPortletDynamicQuery);
        List<PortletPreferences> profilePortletPreferences = portletPreferencesLocalService.dynamicQuery(profilePortletDynamicQuery);
        List<PortletPreferences> birthdayPortletPreferences = portletPreferencesLocalService.dynamicQuery(birthdayPortletDynamicQuery);

        for (PortletPreferences portletPreferences : contactsPortletPreferences) {
            // The version is read again for each record rather than once for the whole run.
            setTemplatePreferencesForContactsPortlet(portletPreferences, getVersion());
        }

        for (PortletPreferences portletPreferences : contactsInstanceablePortletPreferences) {
            setTemplatePreferencesForContactsPortlet(portletPreferences, getVersion());
        }

        for (PortletPreferences portletPreferences : profilePortletPreferences) {
            setTemplatePreferencesForProfilePortlet(portletPreferences, getVersion());
        }

        for (PortletPreferences portletPreferences : editProfilePortletPreferences) {
            setTemplatePreferencesForEditPortlet(portletPreferences, getVersion());
        }

        // Birthday records go through the contacts method, so they are expected to use the
        // displayStyleUserCard and displayStyleUserProfile names.
        for (PortletPreferences portletPreferences : birthdayPortletPreferences) {
            setTemplatePreferencesForContactsPortlet(portletPreferences, getVersion());
        }
    }

    /**
     * Handles preferences with two template references: the card reference, taken from the first
     * "ddmTemplate" token in the string, and the profile reference, taken from the last one.
     */
    private void setTemplatePreferencesForContactsPortlet(PortletPreferences portletPreferences, int version) {
        String preferencesString = trimPreferencesString(portletPreferences.getPreferences());
        String userCardTemplatePreferences = null;
        String userProfileTemplatePreferences = null;

        // The equals check only works after trimming, because pretty-printed default preferences
        // contain line breaks.
        boolean isDefaultPreferences = preferencesString.equals(DEFAULT_PORTLET_PREFERENCES);
        // A card value of "default" names no custom template, so it is left as it is.
        if (!isDefaultPreferences
                && !isOtherPortletPreferences(preferencesString)
                && !preferencesString.contains("displayStyleUserCard</name><value>default")
                && version != 0) {
            // This expects the card preference to come before the profile preference in the
            // string, and expects a '<' somewhere after the token.
            userCardTemplatePreferences = getTemplatePreferenceString(preferencesString);
        }

        if (!isDefaultPreferences
                && !isOtherPortletPreferences(preferencesString)
                && !preferencesString.contains("displayStyleUserProfile</name><value>default")
                && version != 0) {
            // Uses lastIndexOf to pick the second template reference. If there is only one, this
            // matches the same token as the card reference; each rename below only touches the
            // value of its own preference.
            userProfileTemplatePreferences = preferencesString.substring(
                    preferencesString.lastIndexOf(DDM_TEMPLATE_ATTRIBUTE),
                    preferencesString.indexOf('<', preferencesString.lastIndexOf(DDM_TEMPLATE_ATTRIBUTE)));
        }

        if (userCardTemplatePreferences != null) {
            // The whole value of the card preference is replaced, so a token that is the profile
            // value, or a prefix of it, is left alone.
            preferencesString = preferencesString
                    .replace("displayStyleUserCard</name><value>" + userCardTemplatePreferences + "<",
                            "displayStyleUserCard</name><value>" + userCardTemplatePreferences + OLD_POSTFIX + version + "<");
        }
        // Profile values also get a marker, for example "ddmTemplate_X" with version 2 becomes
        // "ddmTemplate_X-OLD-V2-CONTACTS-PORTLET".
        if (userProfileTemplatePreferences != null) {
            preferencesString = preferencesString
                    .replace("displayStyleUserProfile</name><value>" + userProfileTemplatePreferences + "<",
                            "displayStyleUserProfile</name><value>" + userProfileTemplatePreferences + OLD_POSTFIX + version + "-CONTACTS-PORTLET<");
        }

        // The record is saved even when nothing was renamed, so every matched record ends up
        // stored without line breaks or tabs.
        portletPreferences.setPreferences(preferencesString);
        portletPreferencesLocalService.updatePortletPreferences(portletPreferences);
    }

    /**
     * Handles preferences with a single displayStyle template reference, and the marker it adds
     * depends on the version.
     */
    private void setTemplatePreferencesForProfilePortlet(PortletPreferences portletPreferences, int version) {
        String preferencesString = trimPreferencesString(portletPreferences.getPreferences());
        String userProfileTemplatePreferences = null;

        boolean isDefaultPreferences = preferencesString.equals(DEFAULT_PORTLET_PREFERENCES);
        if (!isDefaultPreferences
                && !isOtherPortletPreferences(preferencesString)
                && !preferencesString.contains("displayStyle</name><value>default")
                && version != 0) {
            userProfileTemplatePreferences = getTemplatePreferenceString(preferencesString);
        }

        if (userProfileTemplatePreferences != null) {
            // String.replace changes every occurrence of the token, including occurrences inside
            // longer text, and not only the displayStyle value.
            if (version == 1) {
                preferencesString = preferencesString
                        .replace(userProfileTemplatePreferences, userProfileTemplatePreferences + OLD_POSTFIX + version + "-PROFILE-PORTLET");
            }
            // A nonzero version other than 1 or 2 finds the token but renames nothing, although
            // the trimmed text is still saved.
            if (version == 2) {
                preferencesString = preferencesString
                        .replace(userProfileTemplatePreferences, userProfileTemplatePreferences + OLD_POSTFIX + version + "-CONTACTS-PORTLET");
            }
        }

        portletPreferences.setPreferences(preferencesString);
        portletPreferencesLocalService.updatePortletPreferences(portletPreferences);
    }

    /**
     * Like the profile rewrite, but the suffix has no portlet marker, so with version 1
     * "ddmTemplate_X" becomes "ddmTemplate_X-OLD-V1".
     */
    private void setTemplatePreferencesForEditPortlet(PortletPreferences portletPreferences, int version) {
        String preferencesString = trimPreferencesString(portletPreferences.getPreferences());
        String userEditTemplatePreferences = null;

        boolean isDefaultPreferences = preferencesString.equals(DEFAULT_PORTLET_PREFERENCES);
        if (!isDefaultPreferences
                && !isOtherPortletPreferences(preferencesString)
                && !preferencesString.contains("displayStyle</name><value>default")
                && version != 0) {
            userEditTemplatePreferences = getTemplatePreferenceString(preferencesString);
        }
        if (userEditTemplatePreferences != null) {
            preferencesString = preferencesString
                    .replace(userEditTemplatePreferences, userEditTemplatePreferences + OLD_POSTFIX + version);
        }

        portletPreferences.setPreferences(preferencesString);
        portletPreferencesLocalService.updatePortletPreferences(portletPreferences);
    }

    /**
     * Takes the text from the first "ddmTemplate" up to the next '<'; for
     * "<value>ddmTemplate_X</value>" this gives "ddmTemplate_X".
     */
    private String getTemplatePreferenceString(String preferences) {
        return preferences.substring(
                preferences.indexOf(DDM_TEMPLATE_ATTRIBUTE),
                preferences.indexOf('<', preferences.indexOf(DDM_TEMPLATE_ATTRIBUTE)));
    }

    /**
     * True when no template token appears anywhere, and callers then skip renaming.
     */
    private boolean isOtherPortletPreferences(String preferencesString) {
        return !preferencesString.contains(DDM_TEMPLATE_ATTRIBUTE);
    }

    /**
     * Reads the static version held by UpgradeTemplate.
     */
    private int getVersion() {
        return UpgradeTemplate.getVersion();
    }

    /**
     * Line breaks and tabs are removed so that the contiguous tag patterns searched above also
     * match pretty-printed XML, while spaces are kept.
     */
    private String trimPreferencesString(String preferences) {
        return preferences.replace("\n", "").replace("\t", "").replace("\r", "");
    }

}
