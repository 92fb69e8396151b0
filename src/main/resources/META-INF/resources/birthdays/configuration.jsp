<%@ include file="/init.jsp" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
String[] idSelectNames = {"organizationIds", "excludeOrgIds", "roleIds", "excludeRoleIds", "siteRoleIds", "excludeSiteRoleIds"};
String[] idSelectAttributes = {"organizations", "organizations", "roles", "roles", "siteRoles", "siteRoles"};
String[] displayStyleNames = {"displayStyleUserCard", "displayStyleUserProfile"};
String[] displayStyleClassNames = {UserCardDTO.class.getName(), UserProfileDTO.class.getName()};
%>

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

	<aui:input label="deltaBefore" name="deltaBeforeBirthdays" type="number" value='<%= portletPreferences.getValue("deltaBeforeBirthdays", "0") %>' />
	<aui:input label="deltaAfter" name="deltaBirthdays" type="number" value='<%= portletPreferences.getValue("deltaBirthdays", "0") %>' />
	<aui:input label="deltaImmediateBirthdays" name="deltaImmediateBirthdays" type="number" value='<%= portletPreferences.getValue("deltaImmediateBirthdays", "23") %>' />
	<aui:input label="delta" name="preferences--delta--" type="number" value='<%= portletPreferences.getValue("delta", "5") %>' />

	<aui:select label="paginationType" name="paginationType" value='<%= portletPreferences.getValue("paginationType", "default") %>'>
		<aui:option label="default" value="default" />
		<aui:option label="arrows" value="arrows" />
	</aui:select>

	<aui:select label="order" name="preferences--order--" value='<%= portletPreferences.getValue("order", "asc") %>'>
		<aui:option label="ascending" value="asc" />
		<aui:option label="descending" value="desc" />
	</aui:select>

	<aui:input label="dateFormat" name="dateFormat" value='<%= portletPreferences.getValue("dateFormat", "dd MMMM") %>' />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("showPopup", null)) %>' label="showPopup" name="showPopup" type="checkbox" />

	<aui:field-wrapper label="titleButton">
		<liferay-ui:input-localized name="titleButton" xml='<%= LocalizationUtil.getLocalizationXmlFromPreferences(portletPreferences, renderRequest, "titleButton") %>' />
	</aui:field-wrapper>

	<aui:field-wrapper label="titlePopup">
		<liferay-ui:input-localized name="titlePopup" xml='<%= LocalizationUtil.getLocalizationXmlFromPreferences(portletPreferences, renderRequest, "titlePopup") %>' />
	</aui:field-wrapper>

	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("useUserOrganization", null), true) %>' label="useUserOrganization" name="preferences--useUserOrganization--" type="checkbox" />
	<aui:input label="orgLevel" name="preferences--orgLevel--" type="number" value='<%= portletPreferences.getValue("orgLevel", "0") %>' />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isIncludedChildOrgsForSelectOrganizations", null)) %>' label="isIncludedChildOrgsForSelectOrganizations" name="preferences--isIncludedChildOrgsForSelectOrganizations--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isIncludedChildOrgsForSelectExcludesOrganizations", null)) %>' label="isIncludedChildOrgsForSelectExcludesOrganizations" name="preferences--isIncludedChildOrgsForSelectExcludesOrganizations--" type="checkbox" />
	<aui:input checked='<%= GetterUtil.getBoolean(portletPreferences.getValue("isInheritedSiteRoles", null)) %>' label="isInheritedSiteRoles" name="isInheritedSiteRoles" type="checkbox" />

	<%@ include file="/configuration.jspf" %>

	<aui:button type="submit" />
</aui:form>
