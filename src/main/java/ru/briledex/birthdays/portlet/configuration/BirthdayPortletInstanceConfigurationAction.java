/*
 * Backs the configuration screen of both birthday portlets. When the screen is shown, include puts
 * the company's organizations, its filtered regular and site roles, and the current configuration
 * into request attributes, then lets the base class render the view from the contacts web bundle's
 * servlet context. When the form is submitted, processAction copies the id lists, flags, counts,
 * date format, pagination type and localized titles into the portlet preferences before the base
 * class finishes. activate rebuilds the configuration whenever its properties change, and
 * doDispatch exposes the display template service to the view.
 */
package ru.briledex.birthdays.portlet.configuration;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.RoleConstants;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portlet.display.template.PortletDisplayTemplate;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.util.RoleUtil;

@Component(
		configurationPid = "ru.briledex.birthdays.portlet.configuration.BirthdayPortletInstanceConfiguration",
		configurationPolicy = ConfigurationPolicy.OPTIONAL,
		immediate = true,
		property = {
				"javax.portlet.name=ru_briledex_birthdays_portlet_BirthdayPortlet",
				"javax.portlet.name=ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet"
		},
		service = ConfigurationAction.class
)
public class BirthdayPortletInstanceConfigurationAction extends DefaultConfigurationAction {

	@Override
	public void include(
			PortletConfig portletConfig, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
		throws Exception {
		// companyId scopes every lookup below, so the screen offers only organizations and roles
		// of the company serving this request.
		long companyId = PortalUtil.getCompanyId(httpServletRequest);

		// The dynamic query fetches every organization of the company in one flat list, whatever
		// its parent; a company without organizations yields an empty list.
		DynamicQuery dq = organizationLocalService.dynamicQuery()
				.add(RestrictionsFactoryUtil.eq("companyId", companyId));
		List<Organization> organizations = organizationLocalService.dynamicQuery(dq);
		// Stored under the interface's fully qualified class name as the key.
		httpServletRequest.setAttribute(BirthdayPortletInstanceConfiguration.class.getName(), _configuration);
		httpServletRequest.setAttribute("organizations", organizations);
		// Regular roles and site roles, each passed through RoleUtil's filter.
		List<Role> roles = RoleUtil.getFilterRole(roleLS.getRoles(companyId, new int[] {RoleConstants.TYPE_REGULAR}));
		List<Role> siteRoles = RoleUtil.getFilterRole(roleLS.getRoles(companyId, new int[] {RoleConstants.TYPE_SITE}));
		httpServletRequest.setAttribute("roles", roles);
		httpServletRequest.setAttribute("siteRoles", siteRoles);
		// Every attribute must be set before this call, because the base include dispatches to the
		// view that reads them.
		super.include(portletConfig, httpServletRequest, httpServletResponse);
	}

	// The target filter binds the servlet context of the ru.briledex.contacts.web bundle, so the
	// base class resolves the configuration view from that bundle; unbind "-" means there is no
	// unbind method.
	@Override
	@Reference(unbind = "-", target = "(osgi.web.symbolicname=ru.briledex.contacts.web)")
	public void setServletContext(ServletContext servletContext) {
		super.setServletContext(servletContext);
	}

	@Override
	public void processAction(
			PortletConfig portletConfig,
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws Exception {

		// getString yields an empty string when the parameter is missing, so an empty value is
		// saved in that case.
		String paginationType = ParamUtil.getString(actionRequest, "paginationType");


		//Не показывать в списке организации.
		String[] exludesOrgs = ParamUtil.getParameterValues(actionRequest, "excludeOrgIds");
		// getParameterValues gives an empty array when nothing is selected, which clears the
		// stored list; otherwise the raw strings are kept, e.g. {"101","205"}.
		setPreference(actionRequest, "excludeOrgIds", exludesOrgs);
		//Показывать в списке организации из.
		String[] orgs = ParamUtil.getParameterValues(actionRequest, "organizationIds");
		setPreference(actionRequest, "organizationIds", orgs);

		//Не показывать в списке роли.
		String[] exludesRoles = ParamUtil.getParameterValues(actionRequest, "excludeRoleIds");
		setPreference(actionRequest, "excludeRoleIds", exludesRoles);
		//Показывать в списке роли.
		String[] roles = ParamUtil.getParameterValues(actionRequest, "roleIds");
		setPreference(actionRequest, "roleIds", roles);


		//Показывать в списке роли сайтов.
		String[] siteRoles = ParamUtil.getParameterValues(actionRequest, "siteRoleIds");
		setPreference(actionRequest, "siteRoleIds", siteRoles);
		//Не показывать в списке роли сайтов.
		String[] excludeSiteRoles = ParamUtil.getParameterValues(actionRequest, "excludeSiteRoleIds");
		setPreference(actionRequest, "excludeSiteRoleIds", excludeSiteRoles);

		// An unchecked checkbox sends no parameter, so getBoolean falls back to false and "false"
		// is stored.
		boolean isInheritedSiteRoles = ParamUtil.getBoolean(actionRequest, "isInheritedSiteRoles");
		setPreference(actionRequest, "isInheritedSiteRoles", String.valueOf(isInheritedSiteRoles));


		// Missing or unparsable numbers become 0. The before-count is read from and stored under
		// deltaBeforeBirthdays, and the after-count under deltaBirthdays.
		int deltaBeforeBirthdays = ParamUtil.getInteger(actionRequest, "deltaBeforeBirthdays");
		int deltaAfterBirthdays = ParamUtil.getInteger(actionRequest, "deltaBirthdays");
		setPreference(actionRequest, "deltaBeforeBirthdays", String.valueOf(deltaBeforeBirthdays));
		setPreference(actionRequest, "deltaBirthdays", String.valueOf(deltaAfterBirthdays));


		setPreference(actionRequest, "paginationType", String.valueOf(paginationType));

		boolean showPopup = ParamUtil.getBoolean(actionRequest, "showPopup");
		setPreference(actionRequest, "showPopup", String.valueOf(showPopup));
		String dateFormat = ParamUtil.getString(actionRequest, "dateFormat");
		setPreference(actionRequest, "dateFormat", String.valueOf(dateFormat));

		// For example, an entered 23 is stored as the string "23", and an empty field as "0".
		int deltaImmediateBirthdays = ParamUtil.getInteger(actionRequest, "deltaImmediateBirthdays");
		setPreference(actionRequest, "deltaImmediateBirthdays", String.valueOf(deltaImmediateBirthdays));
		setPreference(actionRequest, "showPopup", String.valueOf(showPopup));

		PortletPreferences preferences = actionRequest.getPreferences();
		// The localized call stores one value per locale for titlePopup; the plain titlePopup key
		// is then set to the entry for the saving user's locale, so with locale ru_RU only the
		// Russian text lands under the plain key.
		LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "titlePopup");
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(actionRequest, "titlePopup");
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		preferences.setValue("titlePopup", titleMap.get(themeDisplay.getLocale()));

		// titleButton gets the same two-step storage, reusing the locale from the theme display.
		LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "titleButton");
		Map<Locale, String> titleButtonMap = LocalizationUtil.getLocalizationMap(actionRequest, "titleButton");
		preferences.setValue("titleButton", titleButtonMap.get(themeDisplay.getLocale()));
		// Runs last, so the base class handles the remaining form values after the settings above
		// are in place.
		super.processAction(portletConfig, actionRequest, actionResponse);
	}

	@Override
	protected void doDispatch(
			RenderRequest renderRequest, RenderResponse renderResponse)
		throws IOException, PortletException {

		// Set on every render of the configuration view so the dispatched view can reach the
		// display template service under the standard key.
		renderRequest.setAttribute(
				WebKeys.PORTLET_DISPLAY_TEMPLATE,
				_portletDisplayTemplate);

		super.doDispatch(renderRequest, renderResponse);
	}

	@Reference(unbind = "-")
	protected void setPortletDisplayTemplate(PortletDisplayTemplate portletDisplayTemplate) {
		// unbind "-" means the reference is never cleared through a setter.
		this._portletDisplayTemplate = portletDisplayTemplate;
	}

	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		// Runs on activation and again on every configuration change; when no configuration is
		// stored, each attribute reads its deflt or its type default.
		_configuration = ConfigurableUtil.createConfigurable(
				BirthdayPortletInstanceConfiguration.class, properties);
	}

	// volatile so request threads calling include see the instance that activate replaces, without
	// extra locking.
	private volatile BirthdayPortletInstanceConfiguration _configuration;
	private PortletDisplayTemplate _portletDisplayTemplate;

	@Reference
	private OrganizationLocalService organizationLocalService;


	@Reference
	private RoleLocalService roleLS;
}
