<%@ include file="/init.jsp" %>

<%@ page import="ru.briledex.contacts.portlet.configuration.ContactsPortletInstanceConfiguration" %>

<%
SearchContainer searchContainer = (SearchContainer)request.getAttribute("searchContainer");

ContactsPortletInstanceConfiguration configuration = (ContactsPortletInstanceConfiguration)request.getAttribute(ContactsPortletInstanceConfiguration.class.getName());

String keywordsParam = GetterUtil.getString(portletPreferences.getValue("keywordsParam", null), configuration.keywordsParam());
String orgIdParam = GetterUtil.getString(portletPreferences.getValue("orgIdParam", null), configuration.orgIdParam());
long orgId = GetterUtil.getLong(request.getAttribute("orgId"));
boolean showPopup = GetterUtil.getBoolean(portletPreferences.getValue("showPopup", null), (configuration != null) && configuration.showPopup());
String displayStyle = portletPreferences.getValue("displayStyleUserCard", "");

String defaultExpandoKeys = ((configuration != null) && (configuration.expandoKeys() != null)) ? StringUtil.merge(configuration.expandoKeys()) : "";

String[] expandoKeys = StringUtil.split(portletPreferences.getValue("expandoKeys", defaultExpandoKeys));

List<UserCardDTO> users = searchContainer.getResults();
%>

<portlet:renderURL var="searchURL" />

<form action="<%= searchURL %>" class="contacts-search form-inline mb-3" method="post">

	<%
	if (orgId > 0) {
	%>

		<input name="<portlet:namespace /><%= HtmlUtil.escapeAttribute(orgIdParam) %>" type="hidden" value="<%= orgId %>" />

	<%
	}
	%>

	<input class="form-control" name="<portlet:namespace /><%= HtmlUtil.escapeAttribute(keywordsParam) %>" placeholder="<liferay-ui:message key="search" />" type="text" value="<%= HtmlUtil.escapeAttribute(GetterUtil.getString(request.getAttribute("keywords"))) %>" />

	<button class="btn btn-primary" type="submit"><liferay-ui:message key="search" /></button>
</form>

<%
if (users.isEmpty()) {
%>

	<p class="text-muted"><liferay-ui:message key="<%= searchContainer.getEmptyResultsMessage() %>" /></p>

<%
}
else {
%>

	<liferay-ddm:template-renderer className="<%= UserCardDTO.class.getName() %>" displayStyle="<%= displayStyle %>" displayStyleGroupId="<%= displayStyleGroupId %>" entries="<%= users %>">
		<table class="table table-striped">
			<thead>
				<tr>
					<th><liferay-ui:message key="name" /></th>
					<th><liferay-ui:message key="job-title" /></th>
					<th><liferay-ui:message key="email-address" /></th>
					<th><liferay-ui:message key="organizations" /></th>

					<%
					for (String expandoKey : expandoKeys) {
					%>

						<th><liferay-ui:message key="<%= expandoKey %>" /></th>

					<%
					}
					%>

				</tr>
			</thead>

			<tbody>

				<%
				for (UserCardDTO cardUser : users) {
				%>

					<tr>
						<td>
							<a href="<%= _userURL(renderResponse, cardUser, showPopup) %>" onclick="<%= showPopup ? popupOnClick : "" %>"><%= HtmlUtil.escape(cardUser.getFullName()) %></a>
						</td>
						<td><%= HtmlUtil.escape(cardUser.getJobTitle()) %></td>
						<td>
							<a href="mailto:<%= HtmlUtil.escapeAttribute(cardUser.getEmailAddress()) %>"><%= HtmlUtil.escape(cardUser.getEmailAddress()) %></a>
						</td>
						<td><%= HtmlUtil.escape(_orgNames(cardUser, themeDisplay)) %></td>

						<%
						for (String expandoKey : expandoKeys) {
						%>

							<td><%= HtmlUtil.escape(_value(cardUser.getValuesMapExpando().get(expandoKey))) %></td>

						<%
						}
						%>

					</tr>

				<%
				}
				%>

			</tbody>
		</table>
	</liferay-ddm:template-renderer>

	<%@ include file="/pagination.jspf" %>

<%
}
%>
