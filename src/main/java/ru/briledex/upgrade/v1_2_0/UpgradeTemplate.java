/*
 * Collects the display templates of the UserCardDTO, UserProfileDTO and EditUserDTO class names
 * from every group of every company, then scans their keys for "-OLD-V<n>" to pick the next
 * version, the highest n plus one and at least 1. It renames each template whose key has no
 * "-OLD-V" yet. The static version records the number used and is read through getVersion after
 * the upgrade. Example: keys "CARD" and "CARD-OLD-V2" give nextVersion 3, so "CARD" becomes
 * "CARD-OLD-V3".
 */
package ru.briledex.upgrade.v1_2_0;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.upgrade.UpgradeProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.briledex.contacts.api.util.EditUserDTO;
import ru.briledex.contacts.api.util.UserCardDTO;
import ru.briledex.contacts.api.util.UserProfileDTO;

/**
 * Renames this module's display templates to "KEY-OLD-V" plus the next free version, so new
 * default templates can take the plain keys; UserProfileDTO templates get "-CONTACTS-PORTLET" and,
 * at version 1, a copy for the profile portlet ending in "-PROFILE-PORTLET". The version stays 0
 * when nothing was renamed.
 */
public class UpgradeTemplate extends UpgradeProcess {

    public UpgradeTemplate(DDMTemplateLocalService ddmTemplateLocalService) {
        this.ddmTemplateLocalService = ddmTemplateLocalService;
    }

    public static int getVersion() {
        return version;
    }

    @Override
    protected void doUpgrade() {
        // Resolved once so each template's class name id can be compared to pick the profile
        // branch.
        long userProfileClassNameId = ClassNameLocalServiceUtil.getClassNameId(UserProfileDTO.class.getName());
        List<DDMTemplate> templates = new ArrayList<>();

        for (Company company : CompanyLocalServiceUtil.getCompanies()) {
            for (Group group : GroupLocalServiceUtil.getCompanyGroups(company.getCompanyId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS)) {
                for (String className : new String[] {UserCardDTO.class.getName(), UserProfileDTO.class.getName(),
                        EditUserDTO.class.getName()}) {
                    templates.addAll(ddmTemplateLocalService.getTemplates(
                            group.getGroupId(), ClassNameLocalServiceUtil.getClassNameId(className)));
                }
            }
        }

        int nextVersion = 1;

        // Reset on each run so that a run which renames nothing leaves 0.
        version = 0;

        for (DDMTemplate template : templates) {
            Matcher matcher = OLD_VERSION.matcher(template.getTemplateKey());

            // find rather than matches, since the number may be followed by a suffix; e.g.
            // "X-OLD-V2-CONTACTS-PORTLET" yields 2 and raises nextVersion to 3.
            if (matcher.find()) {
                nextVersion = Math.max(nextVersion, Integer.parseInt(matcher.group(1)) + 1);
            }
        }

        for (DDMTemplate template : templates) {
            String key = template.getTemplateKey();

            // Already renamed templates are skipped, so running again does not stack postfixes.
            if (key.contains(OLD_POSTFIX)) {
                continue;
            }

            // Set only when a template is actually renamed; every renamed template gets the same
            // version.
            version = nextVersion;

            // Card and edit-profile templates get just the versioned postfix.
            if (template.getClassNameId() != userProfileClassNameId) {
                rename(template, key + OLD_POSTFIX + version);
                continue;
            }

            // The profile-portlet copy is made only when no earlier old version exists, i.e. on
            // the first rename.
            if (version == 1) {
                DDMTemplate copy = (DDMTemplate) template.clone();

                // A new counter id and a cleared uuid make the copy a separate row instead of the
                // cloned original's identity.
                copy.setTemplateId(CounterLocalServiceUtil.increment());
                copy.setUuid(null);
                copy.setTemplateKey(key + OLD_POSTFIX + version + "-PROFILE-PORTLET");
                ddmTemplateLocalService.addDDMTemplate(copy);
            }

            rename(template, key + OLD_POSTFIX + version + "-CONTACTS-PORTLET");
        }
    }

    /**
     * Changes the key on the object and persists it through updateDDMTemplate.
     */
    private void rename(DDMTemplate template, String templateKey) {
        template.setTemplateKey(templateKey);
        ddmTemplateLocalService.updateDDMTemplate(template);
    }

    private static final String OLD_POSTFIX = "-OLD-V";

    private static final Pattern OLD_VERSION = Pattern.compile(OLD_POSTFIX + "(\\d+)");

    /**
     * Static and volatile so getVersion sees the last run's value from other threads.
     */
    private static volatile int version;

    private final DDMTemplateLocalService ddmTemplateLocalService;

}
