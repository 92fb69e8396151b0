/*
 * Holds shared helpers for render commands that show users. One path resolves a user from a
 * request parameter, or takes the signed-in or site-owning user, and puts a UserProfileDTO,
 * relatives from ContactsService and linked awards on the render request. Another path fills a
 * SearchContext with organization and role filters, runs the portal's User indexer, and pages the
 * results into a SearchContainer as UserCardDTOs. Many steps share state through request or
 * SearchContext attributes, so a later step reads what an earlier one set.
 */
package ru.briledex.portlet.base;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.CompanyConstants;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.SearchException;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.users.admin.kernel.util.UsersAdminUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import ru.briledex.contacts.api.ContactsService;
import ru.briledex.contacts.api.util.ExpandoUtil;
import ru.briledex.contacts.api.util.UserCardDTO;
import ru.briledex.contacts.api.util.UserProfileDTO;
import ru.briledex.contacts.award.model.Award;
import ru.briledex.contacts.award.model.AwardLink;
import ru.briledex.contacts.award.service.AwardLinkLocalServiceUtil;
import ru.briledex.contacts.award.service.AwardLocalServiceUtil;

public class BaseMVCRenderCommand {
    private static final Log LOG = LogFactoryUtil.getLog(BaseMVCRenderCommand.class);

    /**
     * Reads "authValue" as an email address, a screen name or a numeric user id, tried in that
     * order. An existing "displayUser" request attribute wins over the parameter. Only an active
     * user gets the profile DTO, subordinates, manager, colleagues, user id and awards set as
     * request attributes. Lookup failures surface as PortletException.
     */
    protected void addUserDetailRenderParameters(final RenderRequest renderRequest, final UserLocalService userLS,
            final ContactsService contactsService)
            throws PortletException {
        final ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
        String authType = themeDisplay.getCompany().getAuthType();
        String authValue = ParamUtil.getString(renderRequest, "authValue", "0");
        User displayUser = (User) renderRequest.getAttribute("displayUser");
        LOG.debug("authValue: " + authValue);
        LOG.debug("authType: " + authType);

        // The value may arrive URL-encoded, so "%40" is turned back into "@" before the email
        // check; "ann%40corp.org" counts as an email address.
        if (Validator.isEmailAddress(authValue.replace("%40", "@"))) {
            authType = CompanyConstants.AUTH_TYPE_EA;

        } else if ((userLS.fetchUserByScreenName(themeDisplay.getCompanyId(), authValue)) != null) {
            authType = CompanyConstants.AUTH_TYPE_SN;

        } else {
            authType = CompanyConstants.AUTH_TYPE_ID;
        }

        // The parameter is used only when no earlier step put a "displayUser" on the request.
        if (Validator.isNull(displayUser)) {
            try {
                switch (authType) {
                    case CompanyConstants.AUTH_TYPE_SN:
                        final DynamicQuery dq = userLS.dynamicQuery();
                        dq.add(RestrictionsFactoryUtil.eq("companyId", themeDisplay.getCompanyId()));
                        dq.add(RestrictionsFactoryUtil.eq("screenName", authValue));

                        final List<User> userList = userLS.dynamicQuery(dq);
                        displayUser = userList.get(0);

                        break;
                    case CompanyConstants.AUTH_TYPE_EA:
                        authValue = authValue.replace("%40", "@");
                        displayUser = userLS.getUserByEmailAddress(themeDisplay.getCompanyId(), authValue);

                        break;
                    case CompanyConstants.AUTH_TYPE_ID:
                        // The default "0" or any non-numeric value reads as user 0, which no user
                        // has, so getUser throws a PortalException.
                        displayUser = userLS.getUser(GetterUtil.getLong(authValue));

                        break;
                    default:
                        throw new PortletException("Unknown AUTH_TYPE");
                }
            } catch (final PortalException e) {
                throw new PortletException(e);
            }
        }
        final UserProfileDTO userProfileDTO = new UserProfileDTO(displayUser,
                ExpandoUtil.getExpandoValueMap(displayUser.getExpandoBridge(), themeDisplay.getLocale()));
        // An inactive user gets no attributes at all, so the page receives nothing for them.
        if ((Validator.isNotNull(displayUser)) && displayUser.isActive()) {
            // Replaces any plain User in "displayUser" with the profile DTO that carries expando
            // values.
            renderRequest.setAttribute("displayUser", userProfileDTO);

            final List<User> subordinates = contactsService.getSubordinates(displayUser);
            renderRequest.setAttribute("subordinates", subordinates);
            final User manager = contactsService.getManager(displayUser);
            renderRequest.setAttribute("manager", manager);
            final List<User> collegs = contactsService.getCollegues(displayUser);
            renderRequest.setAttribute("collegs", collegs);
            renderRequest.setAttribute("displayUserId", displayUser.getUserId());
            addAwards(renderRequest, displayUser);
        }
    }

    /**
     * Fills the detail attributes, then names the JSP that reads them.
     */
    protected String renderUserDetail(final RenderRequest renderRequest, final UserLocalService userLS,
            final ContactsService contactsService)
            throws PortletException {
        addUserDetailRenderParameters(renderRequest, userLS, contactsService);
        return "/user/user_detail.jsp";
    }

    /**
     * For signed-in visitors only, puts a profile DTO and the user's Contact on the request. On a
     * personal site, whose group class PK is a user id, that user is the site owner; otherwise it
     * is the signed-in user. A PortalException is only logged, and no attributes are set.
     */
    protected void addCurrentUser(final RenderRequest renderRequest, final UserLocalService userLS) {
        final ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
        if (themeDisplay.isSignedIn()) {
            try {
                final Group group = themeDisplay.getScopeGroup();
                User user = null;
                Contact contact = null;
                if (group.isUser()) {
                    user = userLS.getUser(group.getClassPK());
                } else {
                    user = themeDisplay.getUser();
                }
                final UserProfileDTO userProfileDTO = new UserProfileDTO(user,
                        ExpandoUtil.getExpandoValueMap(user.getExpandoBridge(), themeDisplay.getLocale()));
                renderRequest.setAttribute("displayUser", userProfileDTO);
                if (user != null) {
                    contact = user.getContact();
                }
                renderRequest.setAttribute("displayContact", contact);
            } catch (final PortalException e) {
                LOG.error(e);
            }
        }
    }

    /**
     * Awards are shown only when the bundle holding the Award model can be found and is active. If
     * that class cannot be loaded, the error is swallowed and no "awardsList" attribute is set at
     * all. If loading fails with a PortalException, an empty list is set instead.
     */
    private void addAwards(final RenderRequest renderRequest, final User displayUser) {

        Bundle bundle = null;
        try {
            bundle = FrameworkUtil.getBundle(Award.class);
        } catch (NoClassDefFoundError e) {

        }
        if ((bundle != null) && (bundle.getState() == Bundle.ACTIVE)) {

            List<Award> awardsList = new ArrayList<>();
            try {
                awardsList = getAwardList(displayUser);

            } catch (final PortalException pe) {
                LOG.error(pe.getLocalizedMessage());
            }
            renderRequest.setAttribute("awardsList", awardsList);
        }
    }

    /**
     * Collects awards linked to the user's id, then to the groups of the user's user groups,
     * organizations and sites, keeping link targets that still exist. The same award reached
     * several ways is kept once, at its first position, by comparing award ids.
     */
    private List<Award> getAwardList(final User user) throws PortalException {
        final List<Award> awards = new ArrayList<>();
        // Получаем список AwardLink, связанных с текущим пользователем
        final List<AwardLink> awardLinks = AwardLinkLocalServiceUtil.findByClassPK(user.getUserId());
        for (final AwardLink awardLink : awardLinks) {
            // В каждом AwardLink есть ID Award'а -> получаем его
            final Award award = AwardLocalServiceUtil.fetchAward(awardLink.getAwardId());
            if (Validator.isNotNull(award)) {
                awards.add(award);
            }
        }

        // Получаем список UserGroup, в которые входит текущий пользователь
        final List<UserGroup> userGroups = user.getUserGroups();
        for (final UserGroup group : userGroups) {
            // Получаем реальные Group'ы
            final Group userGroupGroup = group.getGroup();

            // Получаем все AwardLink для данной группы
            getAwardsByGroup(awards, userGroupGroup);
        }

        // Получаем список организаций, в которых состоит пользователь
        final List<Organization> orgs = user.getOrganizations();
        for (final Organization org : orgs) {
            // Получаем группу организации
            final Group orgGroup = org.getGroup();

            // Получаем все AwardLink для каждой организации
            getAwardsByGroup(awards, orgGroup);
        }
        // Получаем сайты, к которым относится данный пользователь
        final List<Group> groupsSites = user.getSiteGroups();
        for (final Group group : groupsSites) {
            getAwardsByGroup(awards, group);
        }

        // Pairwise de-duplication: list [A, B, A] yields [A, B].
        final List<Award> resultAwards = new ArrayList<>();
        for (final Award award : awards) {
            boolean isConstains = false;
            for (final Award resultAward : resultAwards) {
                if (award.getAwardId() == resultAward.getAwardId()) {
                    isConstains = true;
                }
            }
            if (!isConstains) {
                resultAwards.add(award);
            }
        }

        return resultAwards;
    }

    // Получаем AwardLink'и для каждой переданной группы
    private void getAwardsByGroup(final List<Award> awards, final Group group) {
        final List<AwardLink> awardLinksByGroup = AwardLinkLocalServiceUtil.findByClassPK(group.getGroupId());
        for (final AwardLink awardLink : awardLinksByGroup) {
            final Award award = AwardLocalServiceUtil.fetchAward(awardLink.getAwardId());
            if (Validator.isNotNull(award)) {
                awards.add(award);
            }
        }
    }

    /**
     * Walks orgLevel steps up the organization tree from the given organizations and returns every
     * organization reached on each step; a root stays in place. At level 0 the input list itself
     * comes back. Example: user in C, parent B, root A, orgLevel 3 gives [B, A, A]. The starting
     * organizations appear only at level 0. The input list is cleared and refilled on every step.
     */
    private List<Organization> getAllOrganizations(final List<Organization> stepOrg, final int orgLevel)
            throws PortalException {
        if (orgLevel == 0) {
            return stepOrg;
        } else {
            final List<Organization> allOrganizations = new ArrayList<>();
            final List<Organization> savedStepOrg = new ArrayList<>();
// получение организаций на заданную величину orgLevel начиная с текущей
            for (int i = 0; i < orgLevel; i++) {
                for (final Organization organization : stepOrg) {
                    if (organization.isRoot()) {
                        allOrganizations.add(organization);
                        savedStepOrg.add(organization);
                    } else {
                        allOrganizations.add(organization.getParentOrganization());
                        savedStepOrg.add(organization.getParentOrganization());
                    }
                }
                stepOrg.clear();
                stepOrg.addAll(savedStepOrg);
                savedStepOrg.clear();
            }
            return allOrganizations;
        }
    }

    /**
     * Returns the given organizations followed by each one's full subtree. Each subtree already
     * ends with its own root, so every given organization is listed at least twice.
     */
    private List<Organization> getSearchOrg(final List<Organization> allOrganizations) {
        final List<Organization> searchOrg = new ArrayList<>(allOrganizations);
        for (final Organization organization : allOrganizations) {
            final List<Organization> allSubOrg = getAllSubOrganization(organization);
            if (!allSubOrg.isEmpty()) {
                searchOrg.addAll(allSubOrg);
            }
        }
        return searchOrg;
    }

    /**
     * Copies organization ids in list order; an empty list gives an empty array.
     */
    private long[] getLongArrayFromListOrganizations(final List<Organization> searchOrg) {
        final long[] orgIds = new long[searchOrg.size()];
        for (int i = 0; i < searchOrg.size(); i++) {
            orgIds[i] = searchOrg.get(i).getOrganizationId();
        }
        return orgIds;
    }

    /**
     * Sets "organizationIds" on the search context to the user's organizations, orgLevel steps up,
     * plus all their descendants. Users without organizations, or an empty result, leave the
     * attribute unset, and a PortalException is only logged.
     */
    protected void addUserOrganizations(final User currentUser, final int orgLevel,
            final SearchContext searchContext) {
        // Проверяем, если ли у пользователя организация
        if (currentUser.hasOrganization()) {
            try {
                // Получаем все организации и суборганизации в которых состоит
                // пользователь
                final List<Organization> stepOrg = currentUser.getOrganizations();
                // Copied because getAllOrganizations may return the very list it changes in place.
                final List<Organization> allOrganizations = new ArrayList<>(getAllOrganizations(stepOrg, orgLevel));
                if (!allOrganizations.isEmpty()) {
                    final List<Organization> searchOrg = getSearchOrg(allOrganizations);
                    final long[] orgIds = getLongArrayFromListOrganizations(searchOrg);
                    // Устанавливаем ID на поиск
                    searchContext.setAttribute("organizationIds", orgIds);

                }
            } catch (final PortalException e) {
                LOG.error(e);
            }
        }
    }

    /**
     * Returns the organization and every descendant in post-order, children before parents.
     * Example: A with children B (which has child D) and C gives [D, B, C, A]. A leaf returns just
     * itself.
     */
    protected List<Organization> getAllSubOrganization(final Organization org) {
        final List<Organization> allSubOrg = new ArrayList<>();
        final List<Organization> currentLevelSubOrg = org.getSuborganizations();
// Проверяем наличие листа(конечной организации) в ветке, если лист найден прерываем текущий шаг рекурсии и возвращаем список с организацией
        if (!currentLevelSubOrg.isEmpty()) {
// передаем в рекурсию список суборганизаций с текущего уровня вложенности
            for (final Organization organization : currentLevelSubOrg) {
                allSubOrg.addAll(getAllSubOrganization(organization));
            }
            allSubOrg.add(org);
            return allSubOrg;
        } else {
            allSubOrg.add(org);
            return allSubOrg;
        }
    }

    /**
     * Pages a user search into the container. Start and end are copied from the container first,
     * so the indexer returns only the current page. With inherited site roles and at least one
     * site role id, the search may climb to parent sites. Each hit becomes a UserCardDTO with its
     * expando values.
     */
    protected SearchContainer searchUsers(final SearchContext searchContext, final SearchContainer searchContainer,
            final Locale locale) {
        searchContext.setStart(searchContainer.getStart());
        searchContext.setEnd(searchContainer.getEnd());
        final boolean isInheritedSiteRoles = GetterUtil.getBoolean(searchContext.getAttribute("isInheritedSiteRoles"));
        final long[] siteRoleIds = GetterUtil.getLongValues(searchContext.getAttribute("siteRoleIds"));
        List<User> users;
        if (isInheritedSiteRoles && siteRoleIds.length > 0) {
            users = getResultIndexerSearchRecursiveByParentSite(searchContext);
        } else {
            users = getResultIndexerSearch(searchContext);
        }
        final List<UserCardDTO> userCardDTOS = users.stream().map(user -> new UserCardDTO(user,
                ExpandoUtil.getExpandoValueMap(user.getExpandoBridge(), locale))).collect(Collectors.toList());

        searchContainer.setResults(userCardDTOS);
        // Counted after the search because the recursive path can replace "siteGroup" on the
        // context, so the total matches the site actually searched.
        setSearchTotal(searchContext, searchContainer);
        return searchContainer;
    }

    private void setSearchTotal(final SearchContext searchContext, final SearchContainer searchContainer) {
        searchContainer.setTotal(getTotal(searchContext));
    }

    /**
     * Counts matching users with the same context used for the search; a SearchException is logged
     * and gives 0. Math.toIntExact throws ArithmeticException for counts beyond int range.
     */
    protected int getTotal(final SearchContext searchContext) {
        final Indexer indexer = IndexerRegistryUtil.getIndexer(User.class);
        int total = 0;
        try {
            total = Math.toIntExact(indexer.searchCount(searchContext));
        } catch (final SearchException e) {
            LOG.error(e);
        }
        return total;
    }

    /**
     * Starting at the "siteGroup" attribute, moves up to the parent site while the count is 0,
     * then searches the first site with hits. An empty list comes back once a site with no parent
     * (parent id 0 or less) also has no hits. The attribute is left pointing at the last site
     * tried.
     */
    protected List<User> getResultIndexerSearchRecursiveByParentSite(final SearchContext searchContext) {
        final int total = getTotal(searchContext);
        final Group siteGroup = (Group) searchContext.getAttribute("siteGroup");
        final List<User> users;
        if (total == 0) {
            if (siteGroup.getParentGroupId() <= 0) {
                return Collections.emptyList();
            } else {
                searchContext.setAttribute("siteGroup", siteGroup.getParentGroup());
                users = getResultIndexerSearchRecursiveByParentSite(searchContext);
            }
        } else {
            users = getResultIndexerSearch(searchContext);
        }
        return users;
    }

    /**
     * A SearchException gives an empty list; a PortalException while loading users from the hits
     * is logged and also gives an empty list.
     */
    protected List<User> getResultIndexerSearch(final SearchContext searchContext) {
        final Indexer indexer = IndexerRegistryUtil.getIndexer(User.class);
        Hits usersHits = null;
        try {
            usersHits = indexer.search(searchContext);

        } catch (final SearchException e) {
            LOG.error(e.getLocalizedMessage());
            // A failed search finds no users.
            return new ArrayList<>();
        }
        List<User> users = new ArrayList<>();

        try {
            users = UsersAdminUtil.getUsers(usersHits);

        } catch (final PortalException e) {
            LOG.error(e.getLocalizedMessage());
        }
        return users;
    }

    /**
     * Returns the given ids plus the ids of all descendants of each organization found. Ids with
     * no organization are kept, duplicates collapse, and the order of the returned array is not
     * fixed.
     */
    protected long[] addSubOrganizations(final long[] orgIds) {
        final Set<Long> result = Arrays.stream(orgIds).boxed().collect(Collectors.toSet());
        for (int i = 0; i < orgIds.length; i++) {
            final Organization organization = OrganizationLocalServiceUtil.fetchOrganization(orgIds[i]);
            if (Validator.isNotNull(organization)) {
                addSubOrganizations(result, organization);
            }
        }
        return result.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Depth-first; adds each suborganization id before going into its own children, so the whole
     * subtree ends up in the set.
     */
    protected void addSubOrganizations(final Set<Long> result, final Organization organization) {
        final List<Organization> subOrganizations = organization.getSuborganizations();
        for (final Organization suborganization : subOrganizations) {
            result.add(suborganization.getOrganizationId());
            addSubOrganizations(result, suborganization);
        }
    }

    /**
     * Sets each role filter only when it has real ids. A null or empty array, or exactly {0}, is
     * treated as "no filter"; {0, 5} is still set. The inheritance flag is always set, and
     * searchUsers reads it together with "siteRoleIds".
     */
    protected void setRolesIdsInSearchContext(final SearchContext searchContext, final long[] roleIds,
            final long[] excludeRoleIds, final long[] siteRoleIds, final long[] excludeSiteRoleIds,
            final boolean isInheritedSiteRoles) {

        if (ArrayUtil.isNotEmpty(roleIds) && ((roleIds.length != 1) || (roleIds[0] != 0))) {
            searchContext.setAttribute("roleIds", roleIds);
        }
        if (ArrayUtil.isNotEmpty(excludeRoleIds)
                && ((excludeRoleIds.length != 1) || (excludeRoleIds[0] != 0))) {
            searchContext.setAttribute("excludeRoleIds", excludeRoleIds);
        }
        if (ArrayUtil.isNotEmpty(siteRoleIds) && ((siteRoleIds.length != 1) || (siteRoleIds[0] != 0))) {
            searchContext.setAttribute("siteRoleIds", siteRoleIds);
        }
        if (ArrayUtil.isNotEmpty(excludeSiteRoleIds)
                && ((excludeSiteRoleIds.length != 1) || (excludeSiteRoleIds[0] != 0))) {
            searchContext.setAttribute("excludeSiteRoleIds", excludeSiteRoleIds);
        }

        searchContext.setAttribute("isInheritedSiteRoles", isInheritedSiteRoles);
    }
}
