<%@ include file="/init.jsp" %>

<%@ page import="ru.briledex.orgstructure.award.rating.portlet.configuration.RatingPortletInstanceConfiguration" %><%@
page import="ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO" %>

<%
SearchContainer searchContainer = (SearchContainer)request.getAttribute("searchContainer");

RatingPortletInstanceConfiguration configuration = (RatingPortletInstanceConfiguration)request.getAttribute(RatingPortletInstanceConfiguration.class.getName());

boolean showPopup = GetterUtil.getBoolean(portletPreferences.getValue("showPopup", null), (configuration != null) && configuration.showPopup());
String displayStyle = portletPreferences.getValue("displayStyleUserCard", "");

List<UserDTO> ratingUsers = searchContainer.getResults();

int end = Math.min(searchContainer.getEnd(), ratingUsers.size());

List<UserDTO> pageUsers = ratingUsers.subList(Math.min(searchContainer.getStart(), end), end);

if (pageUsers.isEmpty()) {
	String emptyMessage = LocalizationUtil.getPreferencesValue(portletPreferences, "emptyMessage", themeDisplay.getLanguageId());
%>

	<p class="text-muted"><liferay-ui:message key="<%= Validator.isNull(emptyMessage) ? searchContainer.getEmptyResultsMessage() : emptyMessage %>" /></p>

<%
}
else {
%>

	<liferay-ddm:template-renderer className="<%= UserDTO.class.getName() %>" displayStyle="<%= displayStyle %>" displayStyleGroupId="<%= displayStyleGroupId %>" entries="<%= pageUsers %>">
		<table class="table table-striped">
			<thead>
				<tr>
					<th>#</th>
					<th><liferay-ui:message key="name" /></th>
					<th><liferay-ui:message key="awards" /></th>
				</tr>
			</thead>

			<tbody>

				<%
				int position = searchContainer.getStart();

				for (UserDTO ratingUser : pageUsers) {
				%>

					<tr>
						<td><%= ++position %></td>
						<td>
							<a href="<%= _userURL(renderResponse, ratingUser, showPopup) %>" onclick="<%= showPopup ? popupOnClick : "" %>"><%= HtmlUtil.escape(ratingUser.getFullName()) %></a>
						</td>
						<td><%= ratingUser.getAwardCount() %></td>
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
