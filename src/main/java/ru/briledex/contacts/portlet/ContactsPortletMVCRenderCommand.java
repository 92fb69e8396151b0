/*
 * Renders the contacts user list for both contact portlets on the default and /contacts/list
 * commands. Each setting is read from portlet preferences, with the OSGi configuration as the
 * fallback. That configuration is held in a volatile field that is replaced on activate and on
 * modify. Request parameters supply keywords, an organization id, a collapsed flag and a page
 * size, which getParamDelta may persist per user. A SearchContext built by getSearchContext is
 * filled with organization and role filters and handed to the inherited searchUsers. The resulting
 * SearchContainer, the filter values and the pagination steps are set as request attributes for
 * view.jsp.
 */
package ru.briledex.contacts.portlet;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.dao.search.DisplayTerms;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.SortFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

import ru.briledex.contacts.api.util.UserCardDTO;
import ru.briledex.contacts.portlet.configuration.ContactsPortletInstanceConfiguration;
import ru.briledex.portlet.base.BaseMVCRenderCommand;
import ru.briledex.util.PaginationStepsUtil;

/**
 * Команда отрисовки списка пользователей портлета "Контакты".
 * 
 * */
@Component(configurationPid = "ru.briledex.contacts.portlet.configuration.ContactsPortletInstanceConfiguration",
        immediate = true,
        property = {
                "javax.portlet.name=ru_briledex_contacts_portlet_ContactsPortlet",
                "javax.portlet.name=ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet",
                "mvc.command.name=/", "mvc.command.name=/contacts/list" })
public class ContactsPortletMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {
    // Replaced as a whole by activate on each configuration change; volatile so render threads see
    // the newest instance without locking. Every fallback used when a preference is absent comes
    // from here.
    private volatile ContactsPortletInstanceConfiguration configuration;

    @Override
    public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
        ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);

        PortletPreferences portletPreferences = renderRequest.getPreferences();

        // The page size is stored per user under delta_<userId>, e.g. delta_42 for user 42; with
        // no stored value the first configured pagination step is the default.
        int delta = GetterUtil.getInteger(
                portletPreferences.getValue("delta_" + PortalUtil.getUserId(renderRequest), null),
                PaginationStepsUtil.getPaginationStepsArray(renderRequest,
                        "ru_briledex_contacts_portlet_ContactsPortlet")[0]);

        // Each id list falls back to the configuration array only when the preference is absent,
        // because getValues is given null as its default.
        long[] orgIds = GetterUtil.getLongValues(
                portletPreferences.getValues("organizationIds", null),
                configuration.organizationIds());

        long[] excludeOrgIds = GetterUtil.getLongValues(
                portletPreferences.getValues("excludeOrgIds", null),
                configuration.excludeOrgIds());

        long[] roleIds = GetterUtil.getLongValues(
                portletPreferences.getValues("roleIds", null),
                configuration.roleIds());

        long[] excludeRoleIds = GetterUtil.getLongValues(
                portletPreferences.getValues("excludeRoleIds", null),
                configuration.excludeRoleIds());

        long[] siteRoleIds = GetterUtil.getLongValues(
                portletPreferences.getValues("siteRoleIds", null),
                configuration.siteRoleIds());

        long[] excludeSiteRoleIds = GetterUtil.getLongValues(
                portletPreferences.getValues("excludeSiteRoleIds", null),
                configuration.excludeSiteRoleIds());

        // With no stored preference, the configuration value is used.
        String keywordsParam = GetterUtil.getString(
                portletPreferences.getValue("keywordsParam", null),
                configuration.keywordsParam());

        String orgIdParam = GetterUtil.getString(
                portletPreferences.getValue("orgIdParam", null),
                configuration.orgIdParam());

        boolean useUserOrganization = GetterUtil.getBoolean(
                portletPreferences.getValue("useUserOrganization", null),
                configuration.useUserOrganization());

        boolean isIncludedChildOrgsForSelectOrganizations = GetterUtil.getBoolean(
                portletPreferences.getValue(
                        "isIncludedChildOrgsForSelectOrganizations",
                        null),
                configuration.isIncludedChildOrgsForSelectOrganizations());

        boolean isIncludedChildOrgsForSelectExcludesOrganizations = GetterUtil.getBoolean(
                portletPreferences.getValue(
                        "isIncludedChildOrgsForSelectExcludesOrganizations",
                        null),
                configuration.isIncludedChildOrgsForSelectExcludesOrganizations());

        boolean showMembers = GetterUtil.getBoolean(
                portletPreferences.getValue("showMembers", null),
                configuration.showMembers());

        int orgLevel = GetterUtil.getInteger(
                portletPreferences.getValue("orgLevel", null),
                configuration.orgLevel());

        boolean isInheritedSiteRoles = GetterUtil.getBoolean(
                portletPreferences.getValue("isInheritedSiteRoles",
                        null),
                configuration.isInheritedSiteRoles());

        int startOfRegisterDate = GetterUtil.getInteger(
                portletPreferences.getValue("startOfRegisterDate", null),
                configuration.startOfRegisterDate());

        // collapsed, keywords and orgId are each looked up in two places: keywords first in the
        // original servlet request and then in the portlet request, while collapsed and orgId
        // check the portlet request first and the original request second.
        String collapsed = ParamUtil.getString(renderRequest, "collapsed", "");

        HttpServletRequest request = PortalUtil.getHttpServletRequest(renderRequest);
        HttpServletRequest originRequest = PortalUtil.getOriginalServletRequest(request);

        String keywords = ParamUtil.getString(originRequest, keywordsParam);

        // orgIdParam and keywordsParam are parameter names taken from preferences or
        // configuration, so each instance can read its filters under its own names.
        long orgId = ParamUtil.getLong(renderRequest, orgIdParam);

        // Called before the search so that a changed page size is saved and also used for this
        // render.
        String paramDelta = getParamDelta(renderRequest, delta);

        if (Validator.isNull(keywords)) {
            keywords = ParamUtil.getString(renderRequest, keywordsParam);
        }

        if (Validator.isNull(collapsed)) {
            collapsed = ParamUtil.getString(originRequest, "collapsed");
        }

        if (orgId == 0) {
            orgId = ParamUtil.getLong(originRequest, orgIdParam);
        }

        // A non-blank localized emptyMessage preference for the current locale overrides the
        // default key; whichever is chosen goes through LanguageUtil.get.
        String emptyMessage = "no-users-found";
        Map<Locale, String> emptyMap = LocalizationUtil.getLocalizationMap(portletPreferences,
                "emptyMessage");
        if (emptyMap.containsKey(themeDisplay.getLocale())
                && Validator.isNotNull(emptyMap.get(themeDisplay.getLocale()))) {
            emptyMessage = emptyMap.get(themeDisplay.getLocale());
        }

        // The iterator URL carries the current filters so that page links repeat the same search.
        PortletURL iteratorURL = renderResponse.createRenderURL();
        iteratorURL.setParameter(orgIdParam, String.valueOf(orgId));
        iteratorURL.setParameter("collapsed", collapsed);
        iteratorURL.setParameter(keywordsParam, keywords);

        DisplayTerms displayTerms = new DisplayTerms(renderRequest);
        // cur is the page-number parameter; this container stays empty unless a search below
        // replaces it with the result of searchUsers.
        SearchContainer<UserCardDTO> searchContainer = new SearchContainer<>(renderRequest,
                displayTerms, displayTerms, "cur", Integer.parseInt(paramDelta), iteratorURL,
                null, LanguageUtil.get((themeDisplay.getLocale()), emptyMessage));

        boolean showEmptyList = GetterUtil.getBoolean(
                portletPreferences.getValue("isShowEmptyList", null),
                configuration.isShowEmptyList());

        // The search is skipped only when showEmptyList is on and neither keywords nor an orgId
        // were given. Example: showEmptyList true, keywords blank and orgId 0 means no search;
        // adding keywords=abc runs it.
        if (!showEmptyList || Validator.isNotNull(keywords) || orgId > 0) {

            SearchContext searchContext = getSearchContext(themeDisplay, startOfRegisterDate,
                    themeDisplay.getSiteGroup());

            // Filters are chosen by priority: an orgId from the request, then the user's own
            // organizations, then the configured include and exclude lists.
            if (orgId > 0) {
                orgIds = new long[] { orgId };
                // A requested organization is always expanded with its sub-organizations, whatever
                // isIncludedChildOrgsForSelectOrganizations says.
                orgIds = addSubOrganizations(orgIds);
                // The filter is set unless the result is exactly the single id 0; e.g. {0} leaves
                // the attribute unset while {5, 7} sets it.
                if (orgIds.length != 1 || orgIds[0] != 0) {
                    searchContext.setAttribute("organizationIds", orgIds);
                }
            } else if (useUserOrganization && !showMembers) {
                // The configured include and exclude organization lists are not used in this
                // branch.
                addUserOrganizations(themeDisplay.getUser(), orgLevel, searchContext);
            } else {
                if (ArrayUtil.isNotEmpty(orgIds)) {
                    if (isIncludedChildOrgsForSelectOrganizations) {
                        orgIds = addSubOrganizations(orgIds);
                    }
                    if (orgIds.length != 1 || orgIds[0] != 0) {
                        searchContext.setAttribute("organizationIds", orgIds);
                    }
                }

                if (ArrayUtil.isNotEmpty(excludeOrgIds)) {
                    if (isIncludedChildOrgsForSelectExcludesOrganizations) {
                        excludeOrgIds = addSubOrganizations(excludeOrgIds);
                    }

                    // Applies the same single-zero rule as for included organizations.
                    if (excludeOrgIds.length != 1 || excludeOrgIds[0] != 0) {
                        searchContext.setAttribute("excludeOrgIds", excludeOrgIds);
                    }
                }
            }
            // Role filters apply in every branch, including when an orgId was requested.
            setRolesIdsInSearchContext(searchContext, roleIds, excludeRoleIds, siteRoleIds,
                    excludeSiteRoleIds, isInheritedSiteRoles);

            if (Validator.isNotNull(keywords)) {
                searchContext.setKeywords(keywords);
            }

            searchContainer = searchUsers(searchContext, searchContainer, themeDisplay.getLocale());
        }

        // view.jsp reads these attributes, including the configuration stored under its class
        // name.
        renderRequest.setAttribute("orgId", orgId);
        renderRequest.setAttribute("keywords", keywords);
        renderRequest.setAttribute("collapsed", collapsed);
        renderRequest.setAttribute(ContactsPortletInstanceConfiguration.class.getName(),
                configuration);
        renderRequest.setAttribute("searchContainer", searchContainer);
        setPaginationSteps(renderRequest);

        return "/contacts/view.jsp";
    }

    /**
     * Метод устанавливает набор значений для постраничной навигации, из значений указанных в
     * конфигурации
     * 
     * @param renderRequest
     *            - RenderRequest
     * */
    private void setPaginationSteps(RenderRequest renderRequest) {
        // The first step serves as the default page size, matching the fallback used in render.
        int[] paginationSteps = PaginationStepsUtil.getPaginationStepsArray(renderRequest,
                "ru_briledex_contacts_portlet_ContactsPortlet");
        renderRequest.setAttribute("pageDeltaValues", paginationSteps);
        renderRequest.setAttribute("pageDefaultDeltaValue", paginationSteps[0]);
    }

    /**
     * Метод создает конфигурацию для поиска пользователей: указывает id компании, время старта
     * регистрации, сортировку пользователей, статус пользователей и группу сайта.
     * 
     * @param themeDisplay
     *            - ThemeDisplay запроса
     * @param startOfRegisterDate
     *            - количество дней в прошлое(от текущей даты)
     * @param siteGroup
     *            - группа сайта
     * 
     * @return searchContext - SearchContext
     * */
    private SearchContext getSearchContext(ThemeDisplay themeDisplay, int startOfRegisterDate, Group siteGroup) {
        SearchContext searchContext = new SearchContext();
        searchContext.setCompanyId(themeDisplay.getCompanyId());
        searchContext.setAttribute("startOfRegisterDate", startOfRegisterDate);

        // Priority sorted as an integer, in reverse order.
        Sort prioritySort = SortFactoryUtil.create("priority", Sort.INT_TYPE, true);
        // Users of equal priority are ordered by last, first and then middle name, each ascending.
        searchContext.setSorts(new Sort[] { prioritySort, new Sort("lastName", false),
                new Sort("firstName", false), new Sort("middleName", false) });

        // Only users with the approved status are found.
        searchContext.setAttribute("status", WorkflowConstants.STATUS_APPROVED);
        // The site Group object itself is stored as the attribute, not its id.
        searchContext.setAttribute("siteGroup", siteGroup);

        return searchContext;
    }

    /**
     * Метод возвращает количество элементов для отображения на странице или из параметра (сохраняя
     * его в настройках портлета) или из настроек портлета.
     * 
     * @param renderRequest
     *            - RenderRequest
     * @param delta
     *            - количество элементов для отображения
     * @return значение количества элементов для отображения на странице - String
     * @throws PortletException
     *             - срабатывает, когда возникает ошибка
     * */
    private String getParamDelta(RenderRequest renderRequest, int delta) throws PortletException {
        // ParamUtil returns 0 when delta is absent or not a number, and 0 keeps the stored value.
        int paramDelta = ParamUtil.getInteger(renderRequest, "delta");

        // Example: with a stored delta of 20 and delta=50 in the request, 50 is written under
        // delta_<userId> and returned, then read back as the stored value on later renders;
        // delta=20 or no delta returns 20 with no write.
        if ((paramDelta != 0) && (paramDelta != delta)) {
            try {
                PortletPreferences portletPreferences = renderRequest.getPreferences();

                portletPreferences.setValue(
                        "delta_" + PortalUtil.getUserId(renderRequest),
                        String.valueOf(paramDelta));

                PortalUtil.storePreferences(portletPreferences);
            } catch (Exception e) {
                // Any failure while storing preferences aborts the render as a PortletException.
                throw new PortletException(e);
            }

            return String.valueOf(paramDelta);
        }

        return String.valueOf(delta);
    }

    @Activate
    @Modified
    protected void activate(Map<Object, Object> properties) {
        // Runs on activation and on each configuration update, building a typed view of the raw
        // properties.
        configuration = ConfigurableUtil.createConfigurable(
                ContactsPortletInstanceConfiguration.class, properties);
    }

}
