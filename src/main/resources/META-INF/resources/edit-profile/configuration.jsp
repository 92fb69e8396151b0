<%@ include file="/init.jsp" %>

<%@ page import="ru.briledex.contacts.api.util.EditUserDTO" %><%@
page import="ru.briledex.profile.edit.portlet.configuration.EditProfilePortletConfiguration" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
EditProfilePortletConfiguration configuration = (EditProfilePortletConfiguration)request.getAttribute(EditProfilePortletConfiguration.class.getName());

String displayStyle = GetterUtil.getString(portletPreferences.getValue("displayStyle", (configuration != null) ? configuration.displayStyle() : null));
String displayViewType = portletPreferences.getValue("displayViewType", (configuration != null) ? configuration.displayViewType() : "popup-button-view");
%>

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

	<aui:select label="displayViewType" name="displayViewType" value="<%= displayViewType %>">
		<aui:option label="popup-button-view" value="popup-button-view" />
		<aui:option label="form-view" value="form-view" />
	</aui:select>

	<liferay-ddm:template-selector className="<%= EditUserDTO.class.getName() %>" displayStyle="<%= displayStyle %>" displayStyleGroupId="<%= displayStyleGroupId %>" label="display-style" refreshURL="<%= configurationRenderURL %>" showEmptyOption="<%= true %>" />

	<aui:button type="submit" />
</aui:form>
