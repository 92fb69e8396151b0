<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.portal.kernel.model.Contact" %>

<%@ page import="java.io.Serializable" %><%@
page import="java.text.SimpleDateFormat" %>

<%@ page import="ru.briledex.contacts.award.model.Award" %><%@
page import="ru.briledex.profile.constants.ProfileWebKeys" %><%@
page import="ru.briledex.profile.portlet.configuration.ProfilePortletInstanceConfiguration" %><%@
page import="ru.briledex.profile.util.ActiveAreaUtil" %>

<%
UserProfileDTO displayUser = (UserProfileDTO)request.getAttribute("displayUser");

if (displayUser == null) {
%>

	<p class="text-muted"><liferay-ui:message key="the-user-could-not-be-found" /></p>

<%
}
else {
	User manager = (User)request.getAttribute("manager");
	List<Award> awardsList = (List<Award>)request.getAttribute("awardsList");

	Contact displayContact = (Contact)request.getAttribute("displayContact");

	if (displayContact == null) {
		displayContact = displayUser.fetchContact();
	}

	ProfilePortletInstanceConfiguration profileConfiguration = (ProfilePortletInstanceConfiguration)request.getAttribute(ProfilePortletInstanceConfiguration.class.getName());

	String displayStyle = portletPreferences.getValue("displayStyleUserProfile", null);

	if (Validator.isNull(displayStyle)) {
		displayStyle = GetterUtil.getString(portletPreferences.getValue("displayStyle", (profileConfiguration != null) ? profileConfiguration.displayStyle() : null));
	}

	boolean activeAreaImageShowLink = GetterUtil.getBoolean(portletPreferences.getValue(ProfileWebKeys.ACTIVE_AREA_IMAGE_SHOW_LINK, null), (profileConfiguration != null) && profileConfiguration.activeAreaImageShowLink());

	Map<String, List<String>> activeAreaUserLinks = Collections.emptyMap();

	if (activeAreaImageShowLink) {
		activeAreaUserLinks = ActiveAreaUtil.getActiveAreaUserLinks(displayUser.getUserId(), themeDisplay);
	}

	List<String> activeAreaUrls = activeAreaUserLinks.get("userLinkUrls");

	Map<String, Object> contextObjects = new HashMap<String, Object>();

	contextObjects.put("activeAreaTitles", activeAreaUserLinks.get("titles"));
	contextObjects.put("activeAreaUserLinks", activeAreaUserLinks.get("userLinkCurrentValues"));
	contextObjects.put("activeAreaUserLinkUrls", activeAreaUrls);
	contextObjects.put("awardsList", awardsList);
	contextObjects.put("collegs", request.getAttribute("collegs"));
	contextObjects.put("contact", displayContact);
	contextObjects.put("curUser", displayUser);
	contextObjects.put("manager", manager);
	contextObjects.put("subordinates", request.getAttribute("subordinates"));
	contextObjects.put("valuesMapExpando", displayUser.getValuesMapExpando());

	contextObjects.values().removeAll(Collections.singleton(null));

	boolean popUp = themeDisplay.isStatePopUp();
%>

	<liferay-ddm:template-renderer className="<%= UserProfileDTO.class.getName() %>" contextObjects="<%= contextObjects %>" displayStyle="<%= displayStyle %>" displayStyleGroupId="<%= displayStyleGroupId %>" entries="<%= Collections.singletonList(displayUser) %>">
		<div class="user-card">
			<h3><%= HtmlUtil.escape(displayUser.getFullName()) %></h3>

			<p class="text-muted"><%= HtmlUtil.escape(displayUser.getJobTitle()) %></p>

			<dl>
				<dt><liferay-ui:message key="email-address" /></dt>
				<dd>
					<a href="mailto:<%= HtmlUtil.escapeAttribute(displayUser.getEmailAddress()) %>"><%= HtmlUtil.escape(displayUser.getEmailAddress()) %></a>
				</dd>

				<%
				if ((displayContact != null) && (displayContact.getBirthday() != null)) {
				%>

					<dt><liferay-ui:message key="birthday" /></dt>
					<dd><%= HtmlUtil.escape(new SimpleDateFormat("dd MMMM", locale).format(displayContact.getBirthday())) %></dd>

				<%
				}
				%>

				<dt><liferay-ui:message key="organizations" /></dt>
				<dd><%= HtmlUtil.escape(_orgNames(displayUser, themeDisplay)) %></dd>

				<%
				for (Map.Entry<String, Serializable> entry : displayUser.getValuesMapExpando().entrySet()) {
					String value = _value(entry.getValue());

					if (Validator.isNotNull(value)) {
				%>

						<dt><liferay-ui:message key="<%= entry.getKey() %>" /></dt>
						<dd><%= HtmlUtil.escape(value) %></dd>

				<%
					}
				}
				%>

			</dl>

			<%
			if (manager != null) {
			%>

				<h4><liferay-ui:message key="manager" /></h4>

				<p>
					<a href="<%= _userURL(renderResponse, manager, popUp) %>"><%= HtmlUtil.escape(manager.getFullName()) %></a>
				</p>

			<%
			}

			for (String key : new String[] {"subordinates", "collegs"}) {
				List<User> relatedUsers = (List<User>)request.getAttribute(key);

				if ((relatedUsers != null) && !relatedUsers.isEmpty()) {
			%>

					<h4><liferay-ui:message key="<%= key %>" /></h4>

					<ul>

						<%
						for (User relatedUser : relatedUsers) {
						%>

							<li>
								<a href="<%= _userURL(renderResponse, relatedUser, popUp) %>"><%= HtmlUtil.escape(relatedUser.getFullName()) %></a>
							</li>

						<%
						}
						%>

					</ul>

			<%
				}
			}

			if ((awardsList != null) && !awardsList.isEmpty()) {
			%>

				<h4><liferay-ui:message key="awards" /></h4>

				<ul>

					<%
					for (Award award : awardsList) {
					%>

						<li><%= HtmlUtil.escape(award.getTitle()) %></li>

					<%
					}
					%>

				</ul>

			<%
			}

			if ((activeAreaUrls != null) && !activeAreaUrls.isEmpty()) {
				List<String> activeAreaTitles = activeAreaUserLinks.get("titles");
				List<String> activeAreaValues = activeAreaUserLinks.get("userLinkCurrentValues");
			%>

				<h4><liferay-ui:message key="activearea-user-link" /></h4>

				<ul>

					<%
					for (int i = 0; i < activeAreaUrls.size(); i++) {
					%>

						<li>
							<a href="<%= HtmlUtil.escapeHREF(activeAreaUrls.get(i)) %>" target="_top"><%= HtmlUtil.escape(activeAreaTitles.get(i) + ": " + activeAreaValues.get(i)) %></a>
						</li>

					<%
					}
					%>

				</ul>

			<%
			}
			%>

		</div>
	</liferay-ddm:template-renderer>

<%
}
%>
