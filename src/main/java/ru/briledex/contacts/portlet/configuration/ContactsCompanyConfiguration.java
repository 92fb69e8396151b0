/*
 * Declares a company-scoped setting, grouped under the orgstructure category, that controls adding
 * permissions to view users and organizations.
 */
package ru.briledex.contacts.portlet.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

@ExtendedObjectClassDefinition(
	category = "orgstructure", scope = ExtendedObjectClassDefinition.Scope.COMPANY
)
@Meta.OCD(
	id = "ru.briledex.contacts.portlet.configuration.ContactsCompanyConfiguration",
	localization = "content/Language",
	name = "contacts-company-configuration-name"
)
public interface ContactsCompanyConfiguration {

    /**
     * Optional; when no value is configured the declared default of true applies.
     */
    @Meta.AD(required = false, deflt = "true", name = "add-permissions-to-view-users-and-organizations")
    public boolean addPermissions();

}
