/*
 * Declares the settings of one edit-profile portlet instance, which the platform turns into a
 * typed view with defaults; the matching configuration action builds that view from its properties
 * and places it on the request for the configuration page.
 */
package ru.briledex.profile.edit.portlet.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

@ExtendedObjectClassDefinition(category = "orgstructure", scope = ExtendedObjectClassDefinition.Scope.PORTLET_INSTANCE)
@Meta.OCD(id = "ru.briledex.profile.edit.portlet.configuration.EditProfilePortletConfiguration", localization = "content/Language", name = "editProfilePortletConfiguration")
public interface EditProfilePortletConfiguration {

	@Meta.AD(required = false, name = "displayStyle")
	public String displayStyle();

	/**
	 * Falls back to "popup-button-view" when no value has been stored.
	 */
	@Meta.AD(deflt = "popup-button-view", required = false, name = "displayViewType")
	public String displayViewType();

}
