/*
 * Declares the per-instance settings of the profile portlet: a display style and whether to show a
 * link on the active area image, which the portlet and its configuration action read as a typed
 * view.
 */
package ru.briledex.profile.portlet.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

/**
 * Per-instance scope; the OCD id is the configurationPid of the portlet and action components.
 */
@ExtendedObjectClassDefinition(category = "orgstructure", scope = ExtendedObjectClassDefinition.Scope.PORTLET_INSTANCE)
@Meta.OCD(id = "ru.briledex.profile.portlet.configuration.ProfilePortletInstanceConfiguration", localization = "content/Language", name = "ru-briledex-orgstructure-contacts-web-profile-portlet-instance-configuration-name")
public interface ProfilePortletInstanceConfiguration {
	@Meta.AD(required = false, name = "display-style")
	public String displayStyle();

	/**
	 * Defaults to false, so the link stays hidden until an instance enables it.
	 */
	@Meta.AD(required = false, name = "active-area-image-show-link", deflt = "false")
	public boolean activeAreaImageShowLink();

}
