<%@ include file="/init.jsp" %>

<%@ page import="ru.briledex.profile.portlet.configuration.ProfilePortletInstanceConfiguration" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
ProfilePortletInstanceConfiguration configuration = (ProfilePortletInstanceConfiguration)request.getAttribute(ProfilePortletInstanceConfiguration.class.getName());

String displayStyle = GetterUtil.getString(portletPreferences.getValue("displayStyle", (configuration != null) ? configuration.displayStyle() : null));
boolean activeAreaImageShowLink = GetterUtil.getBoolean(portletPreferences.getValue("activeAreaImageShowLink", null), (configuration != null) && configuration.activeAreaImageShowLink());
%>

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

	<liferay-ddm:template-selector className="<%= UserProfileDTO.class.getName() %>" displayStyle="<%= displayStyle %>" displayStyleGroupId="<%= displayStyleGroupId %>" label="display-style" refreshURL="<%= configurationRenderURL %>" showEmptyOption="<%= true %>" />

	<aui:input checked="<%= activeAreaImageShowLink %>" label="active-area-image-show-link" name="preferences--activeAreaImageShowLink--" type="checkbox" />

	<aui:button type="submit" />
</aui:form>
