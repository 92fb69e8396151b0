/*
 * Supplies the configuration page of the rating portlet and saves what the admin submits there. On
 * display, include loads the regular roles minus three built-in ones, every award, and the current
 * company's organizations, puts them and the current configuration on the request, then lets the
 * parent class render the page. On submit, processAction stages the localized empty message, the
 * checked pagination steps, the id lists and two flags as preferences before the parent class
 * stores them. The configuration object is rebuilt whenever the OSGi configuration is activated or
 * changed.
 */
package ru.briledex.orgstructure.award.rating.portlet.configuration;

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
import java.util.stream.Collectors;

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

import ru.briledex.contacts.award.model.Award;
import ru.briledex.contacts.award.service.AwardLocalService;
import ru.briledex.util.PaginationStepsUtil;

@Component(configurationPid = "ru.briledex.orgstructure.award.rating.portlet.configuration.RatingPortletInstanceConfiguration", configurationPolicy = ConfigurationPolicy.OPTIONAL, immediate = true, property = {
        "javax.portlet.name=ru_briledex_orgstructure_award_rating_portlet_RatingPortlet" }, service = ConfigurationAction.class)
public class RatingPortletInstanceConfigurationAction extends DefaultConfigurationAction {

    @Reference
    private AwardLocalService awardLocalService;
    @Reference
    private RoleLocalService roleLS;
    @Reference
    private OrganizationLocalService organizationLS;

    // Volatile because activate may replace it on a configuration change while include is reading
    // it on a request thread.
    private volatile RatingPortletInstanceConfiguration configuration;

    // Runs on activation and on every later change; with the OPTIONAL policy it can run with no
    // stored configuration, so every setting then falls back to its default.
    @Activate
    @Modified
    protected void activate(Map<Object, Object> properties) {
        configuration = ConfigurableUtil.createConfigurable(RatingPortletInstanceConfiguration.class, properties);
    }

    @Override
    public void include(PortletConfig portletConfig, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws Exception {
        long companyId = PortalUtil.getCompanyId(httpServletRequest);

        // regular roles only
        List<Role> roles = getFilterRole(roleLS.getRoles(companyId, new int[] { RoleConstants.TYPE_REGULAR }));
        // Asking for the range 0 to the current count fetches every award in one list; with no
        // awards the list is empty.
        List<Award> awards = awardLocalService.getAwards(0, awardLocalService.getAwardsCount());

        // Restricting on companyId limits the lists to the company of the current request, not
        // every organization in the portal.
        DynamicQuery dq = organizationLS.dynamicQuery().add(RestrictionsFactoryUtil.eq("companyId", companyId));
        List<Organization> organizations = organizationLS.dynamicQuery(dq);

        httpServletRequest.setAttribute("roles", roles);
        httpServletRequest.setAttribute("awards", awards);
        httpServletRequest.setAttribute("organizations", organizations);
        // Keyed by the interface's class name so the page can fetch the configuration under that
        // well-known name.
        httpServletRequest.setAttribute(RatingPortletInstanceConfiguration.class.getName(), configuration);

        // Called last because the parent renders the page, and the attributes must be on the
        // request before that.
        super.include(portletConfig, httpServletRequest, httpServletResponse);
    }

    @Override
    public void processAction(PortletConfig portletConfig, ActionRequest actionRequest, ActionResponse actionResponse)
            throws Exception {

        PortletPreferences portletPreferences = actionRequest.getPreferences();

        // Collects every per-locale value of emptyMessage from the request into the preferences.
        LocalizationUtil.setLocalizedPreferencesValues(actionRequest, portletPreferences, "emptyMessage");

        String paginationSteps = ParamUtil.getString(actionRequest, "paginationSteps");
        // When the steps are rejected the preference is left unchanged and the error is shown to
        // the user; the rest of the form is still saved.
        if (validatePaginationSteps(actionRequest)) {
            setPreference(actionRequest, "paginationSteps", String.valueOf(paginationSteps));
        }

        String[] exludesRoles = ParamUtil.getParameterValues(actionRequest, "excludeRoleIds");
        setPreference(actionRequest, "excludeRoleIds", exludesRoles);

        String[] roles = ParamUtil.getParameterValues(actionRequest, "roleIds");
        setPreference(actionRequest, "roleIds", roles);

        String[] awards = ParamUtil.getParameterValues(actionRequest, "awardIds");
        setPreference(actionRequest, "awardIds", awards);

        String[] exludesOrgs = ParamUtil.getParameterValues(actionRequest, "excludeOrgIds");
        setPreference(actionRequest, "excludeOrgIds", exludesOrgs);

        String[] orgs = ParamUtil.getParameterValues(actionRequest, "organizationIds");
        setPreference(actionRequest, "organizationIds", orgs);

        // ParamUtil.getBoolean yields false when the parameter is absent, so an unchecked box
        // saves "false".
        boolean showPopup = ParamUtil.getBoolean(actionRequest, "showPopup");
        setPreference(actionRequest, "showPopup", String.valueOf(showPopup));

        // Read through the inherited getParameter helper, not ParamUtil, unlike the other fields.
        String showMembersWithoutAwards = getParameter(actionRequest, "showMembersWithoutAwards");
        setPreference(actionRequest, "showMembersWithoutAwards", String.valueOf(showMembersWithoutAwards));

        // The parent's processAction stores the preferences, including those staged by
        // setPreference above, so it must run after them.
        super.processAction(portletConfig, actionRequest, actionResponse);
    }

    // Drops roles whose name is exactly "User", "Guest" or "Owner"; the match is case-sensitive
    // and all other roles keep their order.
    protected List<Role> getFilterRole(List<Role> roles) {
        return roles.stream()
                .filter(role -> !role.getName().equals("User") && !role.getName().equals("Guest")
                        && !role.getName().equals("Owner"))
                .collect(Collectors.toList());

    }

    // Returns true for an empty value, so clearing the field passes; a non-empty value must pass
    // PaginationStepsUtil for this portlet, otherwise the "invalid-pagination-steps" session error
    // is added and false is returned.
    private boolean validatePaginationSteps(ActionRequest actionRequest) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add(ParamUtil.getString(actionRequest, "paginationSteps"));

        for (String field : fields) {
            if (Validator.isNotNull(field) && !PaginationStepsUtil.isCorrectPaginationSteps(field,
                    "ru_briledex_orgstructure_award_rating_portlet_RatingPortlet")) {
                SessionErrors.add(actionRequest, "invalid-pagination-steps");
                return false;
            }
        }
        return true;
    }

}
