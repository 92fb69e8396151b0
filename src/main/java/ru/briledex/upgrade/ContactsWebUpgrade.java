/*
 * Registers this bundle's template and preference upgrade steps, giving them the DDM template and
 * portlet preferences services injected by reference. Each step covers one schema version range.
 */
package ru.briledex.upgrade;

import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.portal.kernel.service.PortletPreferencesLocalService;
import com.liferay.portal.kernel.upgrade.DummyUpgradeStep;
import com.liferay.portal.upgrade.registry.UpgradeStepRegistrator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.upgrade.v1_2_0.UpgradeTemplate;
import ru.briledex.upgrade.v2_0_0.UpgradePreferences;
import ru.briledex.upgrade.v2_1_0.UpgradeEditProfilePortletTemplate;
import ru.briledex.upgrade.v2_1_1.UpdatePortletPreferencesUpgradeProcess;

/**
 * Upgrade steps of this bundle; a fresh install goes straight to the latest schema.
 */
@Component(immediate = true, service = UpgradeStepRegistrator.class)
public class ContactsWebUpgrade implements UpgradeStepRegistrator {

	@Override
	public void register(Registry registry) {
		// A schema at 0.0.0 is moved to 2.1.1 without running any real step.
		registry.register("0.0.0", "2.1.1", new DummyUpgradeStep());

		// A bundle recorded at 1.0.0 chains through each step in turn: 1.2.0, 2.0.0, 2.1.0, then
		// 2.1.1.
		registry.register("1.0.0", "1.2.0", new UpgradeTemplate(ddmTemplateLocalService));
		registry.register("1.2.0", "2.0.0", new UpgradePreferences(portletPreferencesLocalService));
		registry.register("2.0.0", "2.1.0", new UpgradeEditProfilePortletTemplate(ddmTemplateLocalService));
		registry.register(
			"2.1.0", "2.1.1", new UpdatePortletPreferencesUpgradeProcess(portletPreferencesLocalService));
	}

	@Reference
	private DDMTemplateLocalService ddmTemplateLocalService;

	@Reference
	private PortletPreferencesLocalService portletPreferencesLocalService;

}
