/*
 * Backs the configuration screen of both contacts portlets. When the screen is shown, include
 * loads the company's regular roles, site roles and organizations into request attributes next to
 * the current instance configuration, then lets the superclass render the page. On save,
 * processAction reads the submitted fields, checks the pagination steps, queues the values as
 * portlet preferences and hands over to the superclass. The configuration object is rebuilt
 * whenever the component is activated or its configuration changes.
 */
package ru.briledex.contacts.portlet.configuration;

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
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.util.RoleUtil;
import ru.briledex.util.PaginationStepsUtil;

@Component(
	configurationPid = "ru.briledex.contacts.portlet.configuration.ContactsPortletInstanceConfiguration",
	configurationPolicy = ConfigurationPolicy.OPTIONAL,
	immediate = true, service = ConfigurationAction.class,
	property = {
		"javax.portlet.name=ru_briledex_contacts_portlet_ContactsPortlet",
		"javax.portlet.name=ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet"
		}
)

public class ContactsPortletInstanceConfigurationAction
	extends DefaultConfigurationAction {
	// Replaced as a whole by activate on each activation or modification; volatile so request
	// threads see the newest instance without locking.
	private volatile ContactsPortletInstanceConfiguration configuration;

	@Override
	public void include(
		PortletConfig portletConfig, HttpServletRequest httpServletRequest,
		HttpServletResponse httpServletResponse)
		throws Exception {

		long companyId = PortalUtil.getCompanyId(httpServletRequest);

		// Regular and site roles are queried separately by type so the page can list them apart;
		// each list passes through RoleUtil.getFilterRole first.
		List<Role> roles = RoleUtil.getFilterRole(roleLS.getRoles(companyId, new int[]{RoleConstants.TYPE_REGULAR}));
		List<Role> siteRoles = RoleUtil.getFilterRole(roleLS.getRoles(companyId, new int[]{RoleConstants.TYPE_SITE}));

		// Only organizations of the current company are loaded, with no paging, so the company's
		// whole list reaches the page.
		DynamicQuery dq = organizationLS.dynamicQuery().add(RestrictionsFactoryUtil.eq("companyId", companyId));
		List<Organization> organizations = organizationLS.dynamicQuery(dq);

		httpServletRequest.setAttribute("roles", roles);
		httpServletRequest.setAttribute("siteRoles", siteRoles);
		httpServletRequest.setAttribute("organizations", organizations);

		// Keyed by the interface's class name so the configuration page can look the object up
		// under that name.
		httpServletRequest.setAttribute(ContactsPortletInstanceConfiguration.class.getName(), configuration);

		super.include(
			portletConfig, httpServletRequest, httpServletResponse);
	}

	@Override
	public void processAction(
		PortletConfig portletConfig, ActionRequest actionRequest,
		ActionResponse actionResponse) throws Exception {
		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// Saves emptyMessage per locale, since its value can be entered in several languages.
		LocalizationUtil.setLocalizedPreferencesValues(
			actionRequest, portletPreferences, "emptyMessage");

		String paginationSteps = ParamUtil.getString(actionRequest, "paginationSteps");

		// When validation fails an error is recorded and no pagination steps value is queued here;
		// an empty value passes and is queued.
		if (validatePaginationSteps(actionRequest)) {
			setPreference(actionRequest, "paginationSteps", String.valueOf(paginationSteps));
		}

		// Flags come from ParamUtil.getBoolean, so a missing field is saved as false; likewise a
		// missing orgLevel is saved as 0.
		Boolean useUserOrganization = ParamUtil.getBoolean(actionRequest, "useUserOrganization");
		setPreference(actionRequest, "useUserOrganization", String.valueOf(useUserOrganization));
		int orgLevel = ParamUtil.getInteger(actionRequest, "orgLevel");
		setPreference(actionRequest, "orgLevel", String.valueOf(orgLevel));

		// Multi-select ID lists are stored as string arrays; the configuration interface reads
		// them back as long arrays.
		String[] excludesRoles = ParamUtil.getParameterValues(actionRequest, "excludeRoleIds");
		setPreference(actionRequest, "excludeRoleIds", excludesRoles);

		String[] roles = ParamUtil.getParameterValues(actionRequest, "roleIds");
		setPreference(actionRequest, "roleIds", roles);

		String[] siteRoles = ParamUtil.getParameterValues(actionRequest, "siteRoleIds");
		setPreference(actionRequest, "siteRoleIds", siteRoles);

		String[] excludeSiteRoles = ParamUtil.getParameterValues(actionRequest, "excludeSiteRoleIds");
		setPreference(actionRequest, "excludeSiteRoleIds", excludeSiteRoles);

		String[] exludesOrgs = ParamUtil.getParameterValues(actionRequest, "excludeOrgIds");
		setPreference(actionRequest, "excludeOrgIds", exludesOrgs);

		String[] orgs = ParamUtil.getParameterValues(actionRequest, "organizationIds");
		setPreference(actionRequest, "organizationIds", orgs);

		boolean showPopup = ParamUtil.getBoolean(actionRequest, "showPopup");
		setPreference(actionRequest, "showPopup", String.valueOf(showPopup));

		boolean isInheritedSiteRoles = ParamUtil.getBoolean(actionRequest, "isInheritedSiteRoles");
		setPreference(actionRequest, "isInheritedSiteRoles", String.valueOf(isInheritedSiteRoles));

		// Must stay after every setPreference call, since the superclass is where the queued
		// values are applied and stored.
		super.processAction(portletConfig, actionRequest, actionResponse);
	}

	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		configuration =
			ConfigurableUtil.createConfigurable(
					ContactsPortletInstanceConfiguration.class, properties);

	}

	@Reference
	private RoleLocalService roleLS;

	@Reference
	private OrganizationLocalService organizationLS;

	// Returns true when paginationSteps is empty or accepted by PaginationStepsUtil; otherwise
	// adds the invalid-pagination-steps session error and returns false. The list holds a single
	// field, so the loop runs once.
	private boolean validatePaginationSteps(ActionRequest actionRequest) {

		ArrayList<String> fields = new ArrayList<String>();
		fields.add(ParamUtil.getString(actionRequest, "paginationSteps"));

		for (String field: fields) {
			if (Validator.isNotNull(field) &&
				!PaginationStepsUtil.isCorrectPaginationSteps(field, "ru_briledex_contacts_portlet_ContactsPortlet")) {
				SessionErrors.add(actionRequest, "invalid-pagination-steps");
				return false;
			}
		}
		return true;
	}
}
