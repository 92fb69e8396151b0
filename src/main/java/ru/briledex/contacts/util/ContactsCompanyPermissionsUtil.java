/*
 * Grants or revokes the VIEW action on users and organizations for the role named "User" in the
 * default company, at company scope, as the contacts configuration says. On activation and on
 * every configuration change, activate builds the typed configuration, stores it, then calls
 * activatePermissions, which picks the add or the delete path from the addPermissions flag. Both
 * paths look up the existing company-scope resource permission for each class name, then update,
 * create or remove it, using the same key tuple each time.
 */
package ru.briledex.contacts.util;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ResourcePermissionLocalService;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.Validator;

import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.portlet.configuration.ContactsCompanyConfiguration;

/**
 * Выдача или отзыв у роли User права просмотра пользователей и организаций
 * в зависимости от конфигурации.
 *
 * @see #activatePermissions(long)
 */
@Component(
	configurationPid = "ru.briledex.contacts.portlet.configuration.ContactsCompanyConfiguration",
	immediate = true, service = ContactsCompanyPermissionsUtil.class
)
public class ContactsCompanyPermissionsUtil {
    /**
     * Replaced as a whole on each activate or modify; volatile so the newest configuration object
     * is seen across threads. It must be set before activatePermissions reads it.
     */
    private volatile ContactsCompanyConfiguration configuration;

    @Activate
    @Modified
    protected void activate(Map<Object, Object> properties) throws PortalException {
        // Must come before activatePermissions, which reads configuration.addPermissions() from
        // this field.
        configuration = ConfigurableUtil.createConfigurable(ContactsCompanyConfiguration.class, properties);

        // Only the default company's id is passed, so the permissions are applied to that company
        // alone.
        activatePermissions(_portal.getDefaultCompanyId());
    }

    private void activatePermissions(long companyId) throws PortalException {
        // The role is found by its name "User" within the given company.
        final Role role = _roleLocalService.fetchRole(companyId, "User");

        // Saving the configuration with a changed flag fires @Modified, so the permission follows
        // the flag: true adds VIEW on both classes, false removes it from both.
        if (configuration.addPermissions()) {
            addActionViewForRoleUser(companyId, role.getRoleId());
        } else {
            deleteActionViewForRoleUser(companyId, role.getRoleId());
        }
    }

    /**
     * User is handled before Organization; if the first call throws, the second is not reached.
     */
    private void addActionViewForRoleUser(long companyId, long roleId) throws PortalException {
        addResourceViewPermission(companyId, roleId, User.class.getName());
        addResourceViewPermission(companyId, roleId, Organization.class.getName());
    }

    /**
     * Same order as the add path; a failure on User leaves the Organization permission unchanged.
     */
    private void deleteActionViewForRoleUser(long companyId, long roleId) throws PortalException {
        deleteResourceViewPermission(companyId, roleId, User.class.getName());
        deleteResourceViewPermission(companyId, roleId, Organization.class.getName());
    }

    /**
     * If a company-scope record already exists, VIEW is added to its actions and the record is
     * saved; otherwise a new record is created that holds VIEW.
     */
    private void addResourceViewPermission(
            long companyId, long roleId, String className
    ) throws PortalException {
        final ResourcePermission resourcePermission = fetchResourcePermission(
                companyId, roleId, className
        );

        if (Validator.isNotNull(resourcePermission)) {
            resourcePermission.addResourceAction(ActionKeys.VIEW);

            _resourcePermissionLocalService.updateResourcePermission(resourcePermission);
        } else {
            // For company scope the primary key is the company id as text, e.g. 20097 becomes
            // "20097". It matches the key used in fetchResourcePermission, so later lookups find
            // this record.
            _resourcePermissionLocalService.addResourcePermission(
                    companyId,
                    className,
                    ResourceConstants.SCOPE_COMPANY,
                    Long.toString(companyId),
                    roleId,
                    ActionKeys.VIEW
            );
        }
    }

    private void deleteResourceViewPermission(
            long companyId, long roleId, String className
    ) throws PortalException {
        final ResourcePermission resourcePermission = fetchResourcePermission(
                companyId, roleId, className
        );

        // With no existing record there is nothing to revoke, so the delete path does nothing.
        if (Validator.isNotNull(resourcePermission)) {
            _resourcePermissionLocalService.removeResourcePermission(
                    companyId,
                    className,
                    ResourceConstants.SCOPE_COMPANY,
                    Long.toString(companyId),
                    roleId, ActionKeys.VIEW
            );
        }

    }

    /**
     * Returns null when no record matches; both callers branch on that result.
     */
    private ResourcePermission fetchResourcePermission(long companyId, long roleId, String className) {
        return _resourcePermissionLocalService.fetchResourcePermission(
                companyId,
                className,
                ResourceConstants.SCOPE_COMPANY,
                Long.toString(companyId),
                roleId
        );
    }

    /**
     * OSGi injects these references before activate runs, which needs all three.
     */
    @Reference
    private ResourcePermissionLocalService _resourcePermissionLocalService;

    @Reference
    private RoleLocalService _roleLocalService;

    @Reference
    private Portal _portal;
}
