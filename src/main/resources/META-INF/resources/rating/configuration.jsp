<%@ include file="/init.jsp" %>

<%@ page import="ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
String[] idSelectNames = {"awardIds", "organizationIds", "excludeOrgIds", "roleIds", "excludeRoleIds"};
String[] idSelectAttributes = {"awards", "organizations", "organizations", "roles", "roles"};
String[] displayStyleNames = {"displayStyleUserCard", "displayStyleUserProfile"};
String[] displayStyleClassNames = {UserDTO.class.getName(), UserProfileDTO.class.getName()};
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
	<aui:input label="startOfRegisterDate" name="preferences--startOfRegisterDate--" type="number" value='<%= portletPreferences.getValue("startOfRegisterDate", "0") %>' />
	<aui:input label="orgLevel" name="preferences--orgLevel--" type="number" value='<%= portletPreferences.getValue("orgLevel", "0") %>' />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("useUserOrganization", null)) %>' label="useUserOrganization" name="preferences--useUserOrganization--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("showMembers", null), true) %>' label="showMembers" name="preferences--showMembers--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("showMembersWithoutAwards", null)) %>' label="showMembersWithoutAwards" name="preferences--showMembersWithoutAwards--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("showPopup", null)) %>' label="showPopup" name="showPopup" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isShowEmptyList", null)) %>' label="isShowEmptyList" name="preferences--isShowEmptyList--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isIncludedChildOrgs", null)) %>' label="isIncludedChildOrgs" name="preferences--isIncludedChildOrgs--" type="checkbox" />

	<%@ include file="/configuration.jspf" %>

	<aui:button type="submit" />
</aui:form>
