/*
 * Builds, for one user, links to interactive image areas tied to that user on pages that are not
 * hidden. getActiveAreaUserLinks loads the areas whose dataUserId is the user. For each area it
 * finds image-portlet preferences that select the area's image and resolves each preference to its
 * page. It then appends a URL, a label and a title to three parallel lists. getPortletPreferences
 * runs the preference lookup, and getImageIdTitle supplies the scheme title used in generated
 * labels; the only shared state is the logger.
 */
package ru.briledex.profile.util;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.briledex.widget.active.area.image.model.ActiveArea;
import ru.briledex.widget.active.area.image.model.ActiveAreaImage;
import ru.briledex.widget.active.area.image.service.ActiveAreaImageLocalServiceUtil;
import ru.briledex.widget.active.area.image.service.ActiveAreaLocalServiceUtil;

public class ActiveAreaUtil {

    /**
     * Throws so the class cannot be instantiated even through reflection.
     */
    private ActiveAreaUtil() {
        throw new IllegalStateException();
    }

    private static final Log LOG = LogFactoryUtil.getLog(ActiveAreaUtil.class.getName());

    /**
     * method getActiveAreaUserLinks. Try to find Active Areas linked to the User on visible pages.
     *
     * @param userId {long}
     * @param themeDisplay Liferay {ThemeDisplay}
     * @return map with the lists "userLinkUrls", "userLinkCurrentValues" and "titles"
     */
    public static Map<String, List<String>> getActiveAreaUserLinks(long userId, ThemeDisplay themeDisplay) {
        // Only areas whose dataUserId equals the given user are returned, across all images and
        // companies.
        DynamicQuery activeAreaDynamicQuery =
            ActiveAreaLocalServiceUtil.dynamicQuery().add(RestrictionsFactoryUtil.eq("dataUserId", userId));

        List<ActiveArea> userActiveAreas = ActiveAreaLocalServiceUtil.dynamicQuery(activeAreaDynamicQuery);

        List<String> userLinkUrls = new ArrayList<String>();
        List<String> userLinkCurrentValues = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        for (ActiveArea activeArea : userActiveAreas) {
            long activeAreaImageId = activeArea.getActiveareaimageId();

            // Matches the image id inside the stored preferences XML, with % wildcards around it;
            // for id 42 the pattern is %<name>selectedAreaImageId</name><value>42</value>%, and
            // the closing tag keeps it from matching 420.
            String matcher = "%<name>selectedAreaImageId</name><value>" + activeAreaImageId + "</value>%";
            List<PortletPreferences> portletPreferences = getPortletPreferences(activeArea.getCompanyId(), matcher);
            // One image can be placed on several pages, so the same area may yield one link per
            // visible page.
            for (PortletPreferences preferences : portletPreferences) {
                try {
                    // An unknown plid throws PortalException, which is caught below and only skips
                    // this preference.
                    Layout selectedLayout = LayoutLocalServiceUtil.getLayout(preferences.getPlid());
                    if (!selectedLayout.isHidden()) {
                        String userLinkUrl = PortalUtil.getLayoutFriendlyURL(selectedLayout, themeDisplay);
                        // The fragment is the area's front-end id, so the link points at that area
                        // within the page.
                        userLinkUrl += ("#" + activeArea.getFrontActiveAreaId());
                        String userLinkCurrentValue = activeArea.getUserLinkCurrentValue();
                        String title = LanguageUtil.get(themeDisplay.getLocale(), "interactive-schema-area");

                        // A stored "-" or empty value counts as no label and is replaced by a
                        // generated one such as "Area id: 7, Scheme: Plan, Page: Home", built from
                        // localized keys, the image title and the page name.
                        if ("-".equals(userLinkCurrentValue) || Validator.isNull(userLinkCurrentValue)) {
                            userLinkCurrentValue =
                                LanguageUtil.get(themeDisplay.getLocale(), "area-id") + ":" + " "
                                    + activeArea.getActiveareaId() + ", "
                                    + LanguageUtil.get(themeDisplay.getLocale(), "scheme") + ":" + " "
                                    + getImageIdTitle(activeArea.getActiveareaimageId(), themeDisplay.getLocale())
                                    + ", " + LanguageUtil.get(themeDisplay.getLocale(), "page") + ":" + " "
                                    + selectedLayout.getName(themeDisplay.getLocale());
                        }

                        // The three lists grow together, so index i in each describes the same
                        // link; callers rely on that alignment.
                        userLinkUrls.add(userLinkUrl);
                        userLinkCurrentValues.add(userLinkCurrentValue);
                        titles.add(title);
                    }
                } catch (PortalException pe) {
                    // A failed page lookup is logged only at debug level and does not stop the
                    // other preferences.
                    LOG.debug("Can't get Portlet PlId");
                }
            }
        }

        // Each key is always present; when nothing is found its list is empty rather than null.
        Map<String, List<String>> activeAreaUserLinks = new HashMap<String, List<String>>();
        activeAreaUserLinks.put("userLinkUrls", userLinkUrls);
        activeAreaUserLinks.put("userLinkCurrentValues", userLinkCurrentValues);
        activeAreaUserLinks.put("titles", titles);

        return activeAreaUserLinks;
    }

    /**
     * Restricts to the active area image portlet, to the area's company, and to a case-insensitive
     * LIKE on the serialized preferences.
     */
    private static List<PortletPreferences> getPortletPreferences(long companyId, String matcher) {
        DynamicQuery portletPreferencesDynamicQuery =
            PortletPreferencesLocalServiceUtil.dynamicQuery()
                .add(RestrictionsFactoryUtil.eq("portletId", "ru_briledex_widget_active_area_image_web_ActiveAreaImagePortlet"))
                .add(RestrictionsFactoryUtil.eq("companyId", companyId))
                .add(RestrictionsFactoryUtil.ilike("preferences", matcher));

        return PortletPreferencesLocalServiceUtil.dynamicQuery(portletPreferencesDynamicQuery);
    }

    /*
     * Title of the active area image: current value, default locale value, first non-empty
     * localization or a fallback language key.
     */
    private static String getImageIdTitle(long activeareaimageId, Locale locale) {

        // Stays empty when no image row matches the id.
        String title = "";
        DynamicQuery activeAreaImageDynamicQuery =
            ActiveAreaImageLocalServiceUtil.dynamicQuery()
                .add(RestrictionsFactoryUtil.eq("activeareaimageId", activeareaimageId));

        List<ActiveAreaImage> activeAreaImages = ActiveAreaLocalServiceUtil.dynamicQuery(activeAreaImageDynamicQuery);

        // If several rows match, the title of the last one is kept.
        for (ActiveAreaImage image : activeAreaImages) {
            title = image.getTitleCurrentValue();
            if (Validator.isNull(title)) {
                title = image.getTitle(LocaleUtil.getDefault());
                if (Validator.isNull(title)) {
                    // Parses the raw localized title into a locale map and takes the first
                    // non-empty value in the map's iteration order, falling back to a language key
                    // in the requested locale.
                    Map<Locale, String> localizationMap = LocalizationUtil.getLocalizationMap(image.getTitle());
                    title = localizationMap.values().stream().filter(Validator::isNotNull).findFirst()
                        .orElse(LanguageUtil.get(locale, "activearea-user-link"));
                }
            }
        }
        return title;
    }

}
