<%@ include file="/init.jsp" %>

<%@ page import="java.text.SimpleDateFormat" %><%@
page import="java.util.Calendar" %><%@
page import="java.util.Date" %>

<%@ page import="ru.briledex.birthdays.portlet.configuration.BirthdayPortletInstanceConfiguration" %>

<%
BirthdayPortletInstanceConfiguration configuration = (BirthdayPortletInstanceConfiguration)request.getAttribute(BirthdayPortletInstanceConfiguration.class.getName());

String dateFormat = GetterUtil.getString(portletPreferences.getValue("dateFormat", null), "dd MMMM");
boolean arrows = "arrows".equals(portletPreferences.getValue("paginationType", configuration.paginationType()));

if (arrows) {
	SimpleDateFormat paramDateFormat = new SimpleDateFormat("dd.MM.yyyy");

	Calendar prevDate = (Calendar)request.getAttribute("prevDate");
	Calendar nextDate = (Calendar)request.getAttribute("nextDate");
%>

	<portlet:renderURL var="prevDateURL">
		<portlet:param name="curDate" value="<%= paramDateFormat.format(prevDate.getTime()) %>" />
	</portlet:renderURL>

	<portlet:renderURL var="nextDateURL">
		<portlet:param name="curDate" value="<%= paramDateFormat.format(nextDate.getTime()) %>" />
	</portlet:renderURL>

	<div class="birthdays-arrows">
		<a href="<%= prevDateURL %>" title="<liferay-ui:message key="previous" />">&larr;</a>

		<strong><%= HtmlUtil.escape(new SimpleDateFormat(dateFormat, locale).format((Date)request.getAttribute("curDate"))) %></strong>

		<a href="<%= nextDateURL %>" title="<liferay-ui:message key="next" />">&rarr;</a>
	</div>

<%
}
%>

<liferay-util:include page="/birthdays/birthdays.jsp" servletContext="<%= application %>" />

<%
if (!arrows && GetterUtil.getBoolean(portletPreferences.getValue("showPopup", null))) {
	String titleButton = LocalizationUtil.getPreferencesValue(portletPreferences, "titleButton", themeDisplay.getLanguageId());
%>

	<portlet:renderURL var="immediateBirthdaysURL" windowState="<%= LiferayWindowState.POP_UP.toString() %>">
		<portlet:param name="mvcRenderCommandName" value="/birthdays/popup" />
	</portlet:renderURL>

	<a class="btn btn-secondary btn-sm" data-title="<%= HtmlUtil.escapeAttribute(LocalizationUtil.getPreferencesValue(portletPreferences, "titlePopup", themeDisplay.getLanguageId())) %>" href="<%= immediateBirthdaysURL %>" onclick="<%= popupOnClick %>">
		<%= HtmlUtil.escape(Validator.isNull(titleButton) ? LanguageUtil.get(request, "immediate-birthdays") : titleButton) %>
	</a>

<%
}
%>
