<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<%@ taglib uri="http://liferay.com/tld/aui" prefix="aui" %><%@
taglib uri="http://liferay.com/tld/ddm" prefix="liferay-ddm" %><%@
taglib uri="http://liferay.com/tld/portlet" prefix="liferay-portlet" %><%@
taglib uri="http://liferay.com/tld/theme" prefix="liferay-theme" %><%@
taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %><%@
taglib uri="http://liferay.com/tld/util" prefix="liferay-util" %>

<%@ page import="com.liferay.portal.kernel.dao.search.SearchContainer" %><%@
page import="com.liferay.portal.kernel.exception.PortalException" %><%@
page import="com.liferay.portal.kernel.language.LanguageUtil" %><%@
page import="com.liferay.portal.kernel.model.Organization" %><%@
page import="com.liferay.portal.kernel.model.User" %><%@
page import="com.liferay.portal.kernel.portlet.LiferayWindowState" %><%@
page import="com.liferay.portal.kernel.theme.ThemeDisplay" %><%@
page import="com.liferay.portal.kernel.util.Constants" %><%@
page import="com.liferay.portal.kernel.util.GetterUtil" %><%@
page import="com.liferay.portal.kernel.util.HtmlUtil" %><%@
page import="com.liferay.portal.kernel.util.LocalizationUtil" %><%@
page import="com.liferay.portal.kernel.util.StringUtil" %><%@
page import="com.liferay.portal.kernel.util.Validator" %>

<%@ page import="java.util.ArrayList" %><%@
page import="java.util.Collections" %><%@
page import="java.util.HashMap" %><%@
page import="java.util.List" %><%@
page import="java.util.Map" %>

<%@ page import="javax.portlet.PortletURL" %><%@
page import="javax.portlet.RenderResponse" %><%@
page import="javax.portlet.WindowStateException" %>

<%@ page import="ru.briledex.contacts.api.util.UserCardDTO" %><%@
page import="ru.briledex.contacts.api.util.UserProfileDTO" %><%@
page import="ru.briledex.contacts.util.OrganizationUtil" %>

<liferay-theme:defineObjects />

<portlet:defineObjects />

<%
long displayStyleGroupId = GetterUtil.getLong(portletPreferences.getValue("displayStyleGroupId", null), scopeGroupId);

String popupOnClick = "Liferay.Util.openWindow({dialog: {destroyOnHide: true}, title: this.getAttribute('data-title') || this.textContent.trim(), uri: this.href}); return false;";
%>

<%!
private static String _orgNames(User user, ThemeDisplay themeDisplay) {
	List<String> names = new ArrayList<String>();

	try {
		for (Organization organization : user.getOrganizations()) {
			names.add(OrganizationUtil.getExpandoOrgName(organization, themeDisplay));
		}
	}
	catch (PortalException portalException) {
	}

	return StringUtil.merge(names, ", ");
}

private static String _userURL(RenderResponse renderResponse, User user, boolean popUp) {
	PortletURL portletURL = renderResponse.createRenderURL();

	portletURL.setParameter("mvcRenderCommandName", "/user/popup");
	portletURL.setParameter("authValue", user.getScreenName());

	if (popUp) {
		try {
			portletURL.setWindowState(LiferayWindowState.POP_UP);
		}
		catch (WindowStateException windowStateException) {
		}
	}

	return portletURL.toString();
}

private static String _value(Object value) {
	if (value instanceof Object[]) {
		return StringUtil.merge((Object[])value, ", ");
	}

	return GetterUtil.getString(value);
}
%>
