/*
 * Registers display templates for the edit-profile portlet. Templates are tied to the EditUserDTO
 * class name. Their default definitions come from an XML file on the bundle's classpath. The label
 * of the template type is built from the portlet's localized title.
 */
package ru.briledex.profile.edit.portlet.template;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.portletdisplaytemplate.BasePortletDisplayTemplateHandler;
import com.liferay.portal.kernel.template.TemplateHandler;
import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.api.util.EditUserDTO;

@Component(immediate = true,
	configurationPid = "ru.briledex.profile.edit.portlet.configuration.EditProfilePortletConfiguration",
	property = {
		"javax.portlet.name=ru_briledex_profile_edit_portlet_EditProfilePortlet"
	}, service = TemplateHandler.class
)
public class EditProfilePortletDisplayTemplateHandler extends BasePortletDisplayTemplateHandler {

	// Display templates of this handler are stored and looked up under the EditUserDTO class name.
	@Override
	public String getClassName() {
		return EditUserDTO.class.getName();
	}

	@Override
	public String getName(Locale locale) {
		// The bundle is loaded through this class, so the lookup uses this module's
		// content.Language files.
		ResourceBundle resourceBundle = ResourceBundleUtil.getBundle(
			"content.Language", locale, getClass());

		// The key is "javax.portlet.title." followed by the portlet name returned by
		// getResourceName, so changing that name changes which title is found.
		String portletTitle = LanguageUtil.get(resourceBundle,
			"javax.portlet.title." + getResourceName());

		// The title is inserted into the localized "x-template" pattern; false means the title is
		// used as is and not translated again.
		return LanguageUtil.format(
			locale, "x-template", portletTitle, false);
	}

	@Override
	public String getResourceName() {
		return "ru_briledex_profile_edit_portlet_EditProfilePortlet";
	}

	@Override
	public Map<String, Object> getCustomContextObjects() {
		return  new HashMap<>();
	}

	@Override
	protected String getTemplatesConfigPath() {
		return "edit/portlet/templates/portlet-display-templates.xml";
	}
}
