/*
 * Renders the award rating list: it merges portlet preferences over the instance configuration,
 * runs a user index search scoped by organizations, roles and keywords, then counts each user's
 * awards and sorts users by that count for the JSP. The configuration field is rebuilt by activate
 * whenever the component is activated or modified, and render reads it on every request. Search
 * scoping flows from render through getSearchContext and setOrgsAndRolesIdsInSearchContext. Award
 * totals come from the two getCountUserAwards overloads via getUsersDTO. Organization subtrees are
 * expanded by getOrgsIds and getOrgIdsWithSubOrganizations.
 */
package ru.briledex.orgstructure.award.rating.portlet;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.SortFactoryUtil;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.util.ExpandoUtil;
import ru.briledex.contacts.award.service.AwardLinkLocalService;
import ru.briledex.orgstructure.award.rating.portlet.configuration.RatingPortletInstanceConfiguration;
import ru.briledex.orgstructure.award.rating.portlet.display.search.UserSearchDTO;
import ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO;
import ru.briledex.portlet.base.BaseMVCRenderCommand;
import ru.briledex.util.PaginationStepsUtil;

@Component(
		property = {
				"javax.portlet.name=ru_briledex_orgstructure_award_rating_portlet_RatingPortlet",
				"mvc.command.name=/", "mvc.command.name=/contacts/list"
		},
		immediate = true,
		configurationPid = "ru.briledex.orgstructure.award.rating.portlet.configuration.RatingPortletInstanceConfiguration"
)
public class RatingPortletMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {

	@Reference
	private AwardLinkLocalService awardLinkLocalService;

	@Reference
	private OrganizationLocalService organizationLS;

	// Volatile so a render running while the configuration is modified sees either the old or the
	// new configurable, never a half-set reference.
	private volatile RatingPortletInstanceConfiguration configuration;

	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		configuration = ConfigurableUtil.createConfigurable(RatingPortletInstanceConfiguration.class, properties);
	}

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);

		PortletPreferences portletPreferences = renderRequest.getPreferences();

		// Page size is stored per user under "delta_" plus the user id. When that preference is
		// absent, the first configured pagination step is used, matching the default that
		// setPaginationSteps publishes.
		int delta = GetterUtil.getInteger(
				portletPreferences.getValue("delta_" + PortalUtil.getUserId(renderRequest), null),
				PaginationStepsUtil.getPaginationStepsArray(renderRequest,
						"ru_briledex_orgstructure_award_rating_portlet_RatingPortlet")[0]
		);

		// Each setting below follows one rule: a portlet preference, when present, overrides the
		// instance configuration value. A missing preference falls back to the configuration.
		long[] orgIds = GetterUtil
				.getLongValues(portletPreferences.getValues("organizationIds", null),
						configuration.organizationIds());

		long[] excludeOrgIds = GetterUtil
				.getLongValues(portletPreferences.getValues("excludeOrgIds", null),
						configuration.excludeOrgIds());
		long[] roleIds = GetterUtil
				.getLongValues(portletPreferences.getValues("roleIds", null),
						configuration.roleIds());
		long[] excludeRoleIds = GetterUtil
				.getLongValues(portletPreferences.getValues("excludeRoleIds", null),
						configuration.excludeRoleIds());

		long[] awardIds = GetterUtil
				.getLongValues(portletPreferences.getValues("awardIds", null),
						GetterUtil.getLongValues(configuration.awardIds()));

		String keywordsParam = GetterUtil
				.getString(portletPreferences.getValue("keywordsParam", null), configuration.keywordsParam());

		String orgIdParam = GetterUtil
				.getString(portletPreferences.getValue("orgIdParam", null), configuration.orgIdParam());

		boolean useUserOrganization = GetterUtil
				.getBoolean(portletPreferences.getValue("useUserOrganization", null),
						configuration.useUserOrganization());
		boolean isIncludeChildOrgs = GetterUtil
				.getBoolean(portletPreferences.getValue("isIncludedChildOrgs", null),
						configuration.isIncludedChildOrgs());
		boolean showMembers = GetterUtil
				.getBoolean(portletPreferences.getValue("showMembers", null),
						configuration.showMembers());
		boolean showMembersWithoutAwards = GetterUtil
				.getBoolean(portletPreferences.getValue("showMembersWithoutAwards", null),
						configuration.showMembersWithoutAwards());

		int orgLevel = GetterUtil
				.getInteger(portletPreferences.getValue("orgLevel", null), configuration.orgLevel());

		int startOfRegisterDate = GetterUtil
				.getInteger(portletPreferences.getValue("startOfRegisterDate", null),
						configuration.startOfRegisterDate());

		// The request parameter names for keywords and organization id are themselves
		// configurable, so the same portlet can read differently named parameters.
		String keywords = ParamUtil.getString(renderRequest, keywordsParam, "");
		long orgId = ParamUtil.getLong(renderRequest, orgIdParam);

		PortletURL iteratorURL = renderResponse.createRenderURL();
		List<User> userList = new ArrayList<>();

		// Called before the search so that a new page size chosen by the user is persisted on this
		// render.
		String paramDelta = this.getParamDelta(renderRequest, delta);

		boolean showEmptyList = GetterUtil
				.getBoolean(portletPreferences.getValue("isShowEmptyList", null),
						configuration.isShowEmptyList());

		// The search is skipped only when empty lists are allowed and the user gave no keywords
		// and no organization. For example, with isShowEmptyList true, empty keywords and orgId 0,
		// userList stays empty and the page renders with no rows.
		if (!showEmptyList || Validator.isNotNull(keywords) || orgId > 0) {
			SearchContext searchContext = this.getSearchContext(themeDisplay, isIncludeChildOrgs, orgLevel, orgId,
					startOfRegisterDate, orgIds, useUserOrganization, showMembers);

			// Exclusions are widened to whole subtrees so that, when child organizations are
			// included, a child of an excluded organization cannot come back in through the
			// inclusion list.
			if (isIncludeChildOrgs) {
				excludeOrgIds = this.getOrgIdsWithSubOrganizations(excludeOrgIds);
			}
			// Keywords are URL-decoded before they reach the search, since they may arrive
			// path-encoded from the request.
			this.setOrgsAndRolesIdsInSearchContext(searchContext, excludeOrgIds, roleIds, excludeRoleIds,
					HttpUtil.decodePath(keywords));

			userList = this.getResultIndexerSearch(searchContext);
		}

		// An empty award list is meaningful: getUsersDTO then counts every award instead of only
		// the configured ones.
		List<Long> listAwardIds = new ArrayList<>();
		for (long awardId : awardIds) {
			listAwardIds.add(awardId);
		}

		List<UserDTO> resultsDTO = this.getUsersDTO(userList, listAwardIds, showMembersWithoutAwards, themeDisplay.getLocale());

		UserSearchDTO userSearchDTO = new UserSearchDTO(renderRequest, iteratorURL);
		userSearchDTO.setResults(resultsDTO);
		// The total is the size of the filtered and sorted list, not the raw search hit count, so
		// users dropped for having no awards do not inflate pagination.
		userSearchDTO.setTotal(resultsDTO.size());
		// parseInt cannot fail here because getParamDelta returns String.valueOf of an int.
		userSearchDTO.setDelta(Integer.parseInt(paramDelta));

		renderRequest.setAttribute("orgId", orgId);
		renderRequest.setAttribute("keywords", keywords);
		renderRequest.setAttribute(RatingPortletInstanceConfiguration.class.getName(), configuration);
		renderRequest.setAttribute("searchContainer", userSearchDTO);

		this.setPaginationSteps(renderRequest);

		return "/rating/rating_view.jsp";
	}

	private void setPaginationSteps(RenderRequest renderRequest) {
		int[] paginationSteps = PaginationStepsUtil.getPaginationStepsArray(renderRequest,
				"ru_briledex_orgstructure_award_rating_portlet_RatingPortlet");
		renderRequest.setAttribute("pageDeltaValues", paginationSteps);
		renderRequest.setAttribute("pageDefaultDeltaValue", paginationSteps[0]);
	}
	// Returns the page size to apply. A nonzero request "delta" that differs from the stored value
	// is saved to the user's preference and returned. For example, stored 20 and request 50 stores
	// "50" and returns "50"; a request of 0 or 20 returns "20" without writing. Storage failures
	// surface as PortletException.
	private String getParamDelta(RenderRequest renderRequest, int delta) throws PortletException {
		int paramDelta = ParamUtil.getInteger(renderRequest, "delta");
		if (paramDelta != 0 && paramDelta != delta) {
			try {
				PortletPreferences preferences = renderRequest.getPreferences();
				preferences.setValue("delta_" + PortalUtil.getUserId(renderRequest), String.valueOf(paramDelta));
				PortalUtil.storePreferences(preferences);
			} catch (Exception e) {
				throw new PortletException(e);
			}
			return String.valueOf(paramDelta);
		} else {
			return String.valueOf(delta);
		}
	}

	// Without configured awards, every award is counted and showMembersWithoutAwards decides
	// whether zero-count users stay. With configured awards that flag is ignored, and only users
	// holding at least one listed award are kept.
	private List<UserDTO> getUsersDTO(List<User> userList, List<Long> listAwardIds, boolean showMembersWithoutAwards, Locale locale) throws PortletException {
		List<UserDTO> resultsDTO = new ArrayList<>();

		try {
			if (listAwardIds.isEmpty()) {
				for (User user : userList) {
					int count = this.getCountUserAwards(user);

					if (showMembersWithoutAwards) {
						resultsDTO.add(new UserDTO(user, count, ExpandoUtil.getExpandoValueMap(user.getExpandoBridge(), locale)));
					} else {
						if (count != 0) {
							resultsDTO.add(new UserDTO(user, count, ExpandoUtil.getExpandoValueMap(user.getExpandoBridge(), locale)));
						}
					}
				}
			} else {
				for (User user : userList) {
					int count = this.getCountUserAwards(user, listAwardIds);
					if (count != 0) {
						resultsDTO.add(new UserDTO(user, count, ExpandoUtil.getExpandoValueMap(user.getExpandoBridge(), locale)));
					}
				}
			}

			// List.sort is stable, so users with equal counts keep the search order of priority,
			// then last, first and middle name.
			resultsDTO.sort(Comparator.comparing(UserDTO::getAwardCount, Comparator.reverseOrder()));
			return resultsDTO;
		} catch (PortalException e) {
			throw new PortletException(e);
		}
	}

	// Sums award counts over every membership path: each organization, each group, each user
	// group, plus awards linked to the user directly. For example, two organizations with one
	// award each, no groups or user groups, and three direct awards give 5.
	private int getCountUserAwards(User user) throws PortalException {
		int count = 0;

		for (Organization organization : user.getOrganizations()) {
			count += awardLinkLocalService.countAwardsByOrganizationId(organization.getGroupId());
		}
		for (Group group : user.getGroups()) {
			count += awardLinkLocalService.countAwardsByGroupId(group.getGroupId());
		}
		for (UserGroup userGroup : user.getUserGroups()) {
			count += awardLinkLocalService.countAwardsByUserGroupId(userGroup.getGroupId());
		}

		count += awardLinkLocalService.countAwardsByUserId(user.getUserId());

		return count;
	}

	private int getCountUserAwards(User user, List<Long> listAwardIds) throws PortalException {
		int count = 0;

		// Membership lists are loaded once, outside the award loop, rather than once per award id.
		List<Organization> organizations = user.getOrganizations();
		List<Group> groups = user.getGroups();
		List<UserGroup> userGroups = user.getUserGroups();

		// The per-award sums are added together. With 2 award ids and 1 organization, 1 group, 0
		// user groups, this makes 2 × (1 + 1 + 0 + 1) = 6 count calls.
		for (long awardId : listAwardIds) {
			for (Organization organization : organizations) {
				count += awardLinkLocalService.countAwardsByOrganizationIdAndAwardId(organization.getGroupId(), awardId);
			}
			for (Group group : groups) {
				count += awardLinkLocalService.countAwardsByGroupIdAndAwardId(group.getGroupId(), awardId);
			}
			for (UserGroup userGroup : userGroups) {
				count += awardLinkLocalService.countAwardsByUserGroupIdAndAwardId(userGroup.getGroupId(), awardId);
			}
			count += awardLinkLocalService.countAwardsByUserIdAndAwardId(user.getUserId(), awardId);
		}

		return count;
	}
	// Each attribute is set only when it has content, so empty arrays or blank keywords leave the
	// search unconstrained on that dimension.
	private void setOrgsAndRolesIdsInSearchContext(SearchContext searchContext, long[] excludeOrgIds, long[] roleIds, long[] excludeRoleIds, String keywords) {
		if (ArrayUtil.isNotEmpty(excludeOrgIds)) {
			searchContext.setAttribute("excludeOrgIds", excludeOrgIds);
		}
		if (ArrayUtil.isNotEmpty(roleIds)) {
			searchContext.setAttribute("roleIds", roleIds);
		}
		if (ArrayUtil.isNotEmpty(excludeRoleIds)) {
			searchContext.setAttribute("excludeRoleIds", excludeRoleIds);
		}
		if (Validator.isNotNull(keywords)) {
			searchContext.setKeywords(keywords);
		}
	}

	private SearchContext getSearchContext(ThemeDisplay themeDisplay, boolean isIncludeChildOrgs, int orgLevel,
			long orgId, int startOfRegisterDate, long[] orgIds, boolean useUserOrganization, boolean showMembers) {
		SearchContext searchContext = new SearchContext();
		searchContext.setCompanyId(themeDisplay.getCompanyId());
		searchContext.setAttribute("startOfRegisterDate", startOfRegisterDate);

		// When the current user's organizations drive the scope and members are not shown, the
		// configured orgIds and request orgId are ignored. orgLevel is used only in this branch.
		if (useUserOrganization && !showMembers) {
			this.addUserOrganizations(themeDisplay.getUser(), orgLevel, searchContext);
		} else {
			// A request orgId naming an existing organization replaces the configured orgIds with
			// it and its subtree. An unknown id leaves the configured ids in place.
			if (orgId > 0) {
				Organization organization = organizationLS.fetchOrganization(orgId);
				if (Validator.isNotNull(organization)) {
					orgIds = this.getOrgsIds(organization, orgId);
				}
			} else {
				// With no organization chosen, showing members narrows the search to the current
				// scope group unless that group is the guest site. The configured orgIds still
				// apply on top.
				if (showMembers && !themeDisplay.getScopeGroup().isGuest()) {
					searchContext.setGroupIds(new long[] {themeDisplay.getScopeGroupId()});
				}
			}
			// This may re-expand ids that getOrgsIds already expanded;
			// getOrgIdsWithSubOrganizations removes the duplicates.
			if (isIncludeChildOrgs) {
				orgIds = this.getOrgIdsWithSubOrganizations(orgIds);
			}

			if (ArrayUtil.isNotEmpty(orgIds)) {
				searchContext.setAttribute("organizationIds", orgIds);
			}
		}

		// The true flag reverses the integer priority sort, so higher priorities come first. Name
		// sorts are ascending tie-breakers.
		Sort prioritySort = SortFactoryUtil.create("priority", Sort.INT_TYPE, true);
		searchContext.setSorts(prioritySort,
				new Sort("lastName", false),
				new Sort("firstName", false),
				new Sort("middleName", false)
		);

		searchContext.setAttribute("status", WorkflowConstants.STATUS_APPROVED);

		return searchContext;
	}

	// Returns the organization plus all its sub-organizations, or just orgId when it has none. The
	// caller passes orgId equal to this organization's id.
	private long[] getOrgsIds(Organization organization, long orgId) {
		if (organization.hasSuborganizations()) {
			List<Organization> allOrganizations = this.getAllSubOrganization(organization);
			allOrganizations.add(organization);
			long[] newOrgIds = new long[allOrganizations.size()];
			for (int i = 0; i < allOrganizations.size(); i++) {
				newOrgIds[i] = allOrganizations.get(i).getOrganizationId();
			}
			return newOrgIds;
		} else {
			return new long[] {orgId};
		}
	}

	// Expands each id to itself plus all its sub-organizations, keeping first-seen order without
	// duplicates. Ids with no matching organization are dropped. For example, [1, 2] where 2 is a
	// child of 1 yields 1 followed by 1's subtree, and 2 is skipped because it is already present.
	private long[] getOrgIdsWithSubOrganizations(long[] orgIds) {
		List<Long> orgIdsList = ListUtil.toList(orgIds);
		List<Long> orgIdsListResults = new ArrayList<>();

		for (Long orgId : orgIdsList) {
			if (!orgIdsListResults.contains(orgId)) {
				Organization org = organizationLS.fetchOrganization(orgId);
				if (Validator.isNotNull(org)) {
					orgIdsListResults.add(org.getOrganizationId());
					List<Organization> subOrgs = this.getAllSubOrganization(org);
					for (Organization subOrg : subOrgs) {
						if (!orgIdsListResults.contains(subOrg.getOrganizationId())) {
							orgIdsListResults.add(subOrg.getOrganizationId());
						}
					}
				}
			}
		}

		return ArrayUtil.toArray(orgIdsListResults.toArray(new Long[orgIdsListResults.size()]));
	}
}
