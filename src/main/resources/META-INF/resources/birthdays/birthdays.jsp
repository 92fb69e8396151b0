<%@ include file="/init.jsp" %>

<%@ page import="ru.briledex.birthdays.util.BirthdayUtil" %>

<%
SearchContainer searchContainer = (SearchContainer)request.getAttribute("searchContainer");

List<User> users = searchContainer.getResults();
boolean cardPopUp = !themeDisplay.isStatePopUp();
String displayStyle = portletPreferences.getValue("displayStyleUserCard", "");
String dateFormat = GetterUtil.getString(portletPreferences.getValue("dateFormat", null), "dd MMMM");

if (users.isEmpty()) {
%>

	<p class="birthdays-empty text-muted"><liferay-ui:message key="<%= searchContainer.getEmptyResultsMessage() %>" /></p>

<%
}
else {
%>

	<liferay-ddm:template-renderer className="<%= UserCardDTO.class.getName() %>" displayStyle="<%= displayStyle %>" displayStyleGroupId="<%= displayStyleGroupId %>" entries="<%= users %>">

		<%
		Map<String, List<User>> usersByDate = BirthdayUtil.getMapUsersGroupedByDate(users, dateFormat, locale);

		for (Map.Entry<String, List<User>> entry : usersByDate.entrySet()) {
		%>

			<h4 class="birthdays-date"><%= HtmlUtil.escape(entry.getKey()) %></h4>

			<ul class="birthdays-users">

				<%
				for (User birthdayUser : entry.getValue()) {
				%>

					<li>
						<a href="<%= _userURL(renderResponse, birthdayUser, cardPopUp) %>" onclick="<%= cardPopUp ? popupOnClick : "" %>"><%= HtmlUtil.escape(birthdayUser.getFullName()) %></a>

						<span class="text-muted"><%= HtmlUtil.escape(birthdayUser.getJobTitle()) %></span>
					</li>

				<%
				}
				%>

			</ul>

		<%
		}
		%>

	</liferay-ddm:template-renderer>

	<%
	if (searchContainer.getTotal() > searchContainer.getDelta()) {
	%>

		<%@ include file="/pagination.jspf" %>

	<%
	}
	%>

<%
}
%>
