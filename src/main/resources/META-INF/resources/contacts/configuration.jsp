<%@ include file="/init.jsp" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
String[] idSelectNames = {"organizationIds", "excludeOrgIds", "roleIds", "excludeRoleIds", "siteRoleIds", "excludeSiteRoleIds"};
String[] idSelectAttributes = {"organizations", "organizations", "roles", "roles", "siteRoles", "siteRoles"};
String[] displayStyleNames = {"displayStyleUserCard", "displayStyleUserProfile"};
String[] displayStyleClassNames = {UserCardDTO.class.getName(), UserProfileDTO.class.getName()};
%>

<liferay-ui:error key="invalid-pagination-steps" message="invalid-pagination-steps" />

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

	<aui:input helpMessage="paginationSteps-help" label="paginationSteps" name="paginationSteps" value='<%= portletPreferences.getValue("paginationSteps", "") %>' />

	<aui:field-wrapper label="emptyMessage">
		<liferay-ui:input-localized name="emptyMessage" xml='<%= LocalizationUtil.getLocalizationXmlFromPreferences(portletPreferences, renderRequest, "emptyMessage") %>' />
	</aui:field-wrapper>

	<aui:input label="keywordsParam" name="preferences--keywordsParam--" value='<%= portletPreferences.getValue("keywordsParam", "keywords") %>' />
	<aui:input label="orgIdParam" name="preferences--orgIdParam--" value='<%= portletPreferences.getValue("orgIdParam", "orgId") %>' />
	<aui:input helpMessage="expandoKeys-help" label="expandoKeys" name="preferences--expandoKeys--" value='<%= portletPreferences.getValue("expandoKeys", "") %>' />
	<aui:input label="startOfRegisterDate" name="preferences--startOfRegisterDate--" type="number" value='<%= portletPreferences.getValue("startOfRegisterDate", "0") %>' />
	<aui:input label="orgLevel" name="orgLevel" type="number" value='<%= portletPreferences.getValue("orgLevel", "0") %>' />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("useUserOrganization", null)) %>' label="useUserOrganization" name="useUserOrganization" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("showMembers", null), true) %>' label="showMembers" name="preferences--showMembers--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("showPopup", null)) %>' label="showPopup" name="showPopup" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isShowEmptyList", null)) %>' label="isShowEmptyList" name="preferences--isShowEmptyList--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("activeAreaImageShowLink", null)) %>' label="active-area-image-show-link" name="preferences--activeAreaImageShowLink--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isIncludedChildOrgsForSelectOrganizations", null)) %>' label="isIncludedChildOrgsForSelectOrganizations" name="preferences--isIncludedChildOrgsForSelectOrganizations--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isIncludedChildOrgsForSelectExcludesOrganizations", null)) %>' label="isIncludedChildOrgsForSelectExcludesOrganizations" name="preferences--isIncludedChildOrgsForSelectExcludesOrganizations--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isInheritedSiteRoles", null)) %>' label="isInheritedSiteRoles" name="isInheritedSiteRoles" type="checkbox" />

	<%@ include file="/configuration.jspf" %>

	<aui:button type="submit" />
</aui:form>
