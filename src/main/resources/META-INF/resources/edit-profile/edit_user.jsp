<%@ include file="/init.jsp" %>

<%@ page import="com.liferay.portal.kernel.exception.ContactBirthdayException" %><%@
page import="com.liferay.portal.kernel.exception.UserEmailAddressException" %><%@
page import="com.liferay.portal.kernel.exception.UserPasswordException" %><%@
page import="com.liferay.portal.kernel.model.Contact" %>

<%@ page import="java.io.Serializable" %><%@
page import="java.text.SimpleDateFormat" %>

<%@ page import="ru.briledex.contacts.api.util.EditUserDTO" %><%@
page import="ru.briledex.profile.edit.portlet.configuration.EditProfilePortletConfiguration" %><%@
page import="ru.briledex.profile.edit.portlet.display.context.EditProfileDisplayContext" %>

<%
UserProfileDTO displayUser = (UserProfileDTO)request.getAttribute("displayUser");
boolean impersonating = GetterUtil.getBoolean(request.getAttribute("isImpersonatingMode"));

EditProfilePortletConfiguration configuration = (EditProfilePortletConfiguration)request.getAttribute(EditProfilePortletConfiguration.class.getName());

String displayStyle = GetterUtil.getString(portletPreferences.getValue("displayStyle", (configuration != null) ? configuration.displayStyle() : null));
String displayViewType = portletPreferences.getValue("displayViewType", (configuration != null) ? configuration.displayViewType() : "popup-button-view");
%>

<liferay-ui:success key="user-profile-updated" message="user-profile-updated" />

<liferay-ui:error key="exception-update-profile-in-impersonating" message="exception-update-profile-in-impersonating" />
<liferay-ui:error exception="<%= ContactBirthdayException.class %>" message="please-enter-a-valid-birthday" />
<liferay-ui:error exception="<%= UserEmailAddressException.MustNotBeDuplicate.class %>" message="the-email-address-you-requested-is-already-taken" />
<liferay-ui:error exception="<%= UserEmailAddressException.MustValidate.class %>" message="please-enter-a-valid-email-address" />
<liferay-ui:error exception="<%= UserPasswordException.MustMatch.class %>" message="the-passwords-you-entered-do-not-match" />

<%
if (displayUser == null) {
%>

	<p class="text-muted"><liferay-ui:message key="the-user-could-not-be-found" /></p>

<%
}
else if ("popup-button-view".equals(displayViewType) && !themeDisplay.isStatePopUp()) {
%>

	<portlet:renderURL var="editUserPopupURL" windowState="<%= LiferayWindowState.POP_UP.toString() %>" />

	<a class="btn btn-primary" href="<%= editUserPopupURL %>" onclick="<%= popupOnClick %>"><liferay-ui:message key="edit-profile" /></a>

<%
}
else {
	Contact displayContact = displayUser.fetchContact();

	String birthday = ((displayContact != null) && (displayContact.getBirthday() != null)) ? new SimpleDateFormat(EditProfileDisplayContext.BIRTHDAY_FORMAT).format(displayContact.getBirthday()) : "";

	Map<String, Object> contextObjects = new HashMap<String, Object>();

	contextObjects.put("birthday", birthday);
	contextObjects.put("displayUser", displayUser);
	contextObjects.put("isImpersonatingMode", impersonating);
%>

	<portlet:actionURL name="/edit-profile/edit_user" var="editUserURL" />

	<portlet:resourceURL id="/edit-profile/edit_user" var="editUserResourceURL" />

	<%
	if (impersonating) {
	%>

		<div class="alert alert-warning"><liferay-ui:message key="exception-update-profile-in-impersonating" /></div>

	<%
	}
	%>

	<fieldset <%= impersonating ? "disabled" : "" %>>
		<form action="<%= editUserURL %>" id="<portlet:namespace />fm" method="post">
			<input name="<portlet:namespace />profileUserId" type="hidden" value="<%= displayUser.getUserId() %>" />
			<input name="<portlet:namespace />redirect" type="hidden" value="<%= HtmlUtil.escapeAttribute(themeDisplay.getURLCurrent()) %>" />
			<input name="<portlet:namespace />isShownInPopup" type="hidden" value="<%= themeDisplay.isStatePopUp() %>" />
			<input name="<portlet:namespace />field-name" type="hidden" value="edit-fields" />

			<liferay-ddm:template-renderer className="<%= EditUserDTO.class.getName() %>" contextObjects="<%= contextObjects %>" displayStyle="<%= displayStyle %>" displayStyleGroupId="<%= displayStyleGroupId %>" entries="<%= Collections.singletonList(displayUser) %>">
				<aui:input label="first-name" name="firstName" value="<%= displayUser.getFirstName() %>" />
				<aui:input label="middle-name" name="middleName" value="<%= displayUser.getMiddleName() %>" />
				<aui:input label="last-name" name="lastName" value="<%= displayUser.getLastName() %>" />
				<aui:input label="email-address" name="email" value="<%= displayUser.getEmailAddress() %>" />
				<aui:input label="birthday" name="birthday" placeholder="<%= EditProfileDisplayContext.BIRTHDAY_FORMAT %>" value="<%= birthday %>" />
				<aui:input label="job-title" name="jobTitle" value="<%= displayUser.getJobTitle() %>" />

				<%
				for (Map.Entry<String, Serializable> entry : displayUser.getValuesMapExpando().entrySet()) {
					if ((entry.getValue() == null) || (entry.getValue() instanceof String)) {
				%>

						<aui:input label="<%= entry.getKey() %>" name="<%= entry.getKey() %>" value="<%= GetterUtil.getString(entry.getValue()) %>" />

				<%
					}
				}
				%>

			</liferay-ddm:template-renderer>

			<button class="btn btn-primary" type="submit"><liferay-ui:message key="save" /></button>
		</form>

		<form action="<%= editUserURL %>" class="mt-4" method="post">
			<input name="<portlet:namespace />profileUserId" type="hidden" value="<%= displayUser.getUserId() %>" />
			<input name="<portlet:namespace />redirect" type="hidden" value="<%= HtmlUtil.escapeAttribute(themeDisplay.getURLCurrent()) %>" />
			<input name="<portlet:namespace />isShownInPopup" type="hidden" value="<%= themeDisplay.isStatePopUp() %>" />
			<input name="<portlet:namespace />field-name" type="hidden" value="edit-password" />

			<aui:input autocomplete="off" label="new-password" name="password1" type="password" />
			<aui:input autocomplete="off" label="enter-again" name="password2" type="password" />

			<button class="btn btn-secondary" type="submit"><liferay-ui:message key="change-password" /></button>
		</form>
	</fieldset>

	<script>
		(function() {
			var form = document.getElementById('<portlet:namespace />fm');

			if (!form || !<%= themeDisplay.isStatePopUp() %>) {
				return;
			}

			form.addEventListener('submit', function(event) {
				event.preventDefault();

				fetch('<%= editUserResourceURL %>', {body: new FormData(form), credentials: 'include', method: 'POST'}).then(
					function(response) {
						return response.json();
					}
				).then(
					function(json) {
						if (json.success) {
							Liferay.Util.getOpener().location.reload();
						}
						else {
							alert('<liferay-ui:message key="your-request-failed-to-complete" unicode="<%= true %>" />');
						}
					}
				);
			});
		})();
	</script>

<%
}
%>
