/*
 * Removes the built-in form wrapper and the AJAX submit script from DDM templates tied to
 * EditUserDTO, across every group of every company. For each group it loads the templates by
 * EditUserDTO's class name id and compares each script with fixed text fragments. A script changes
 * only when both the exact form-opening and form-closing fragments are present. In that case the
 * opening becomes a hidden "field-name" input, the closing and the submit script are deleted, and
 * the template is saved.
 */
package ru.briledex.upgrade.v2_1_0;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.upgrade.UpgradeProcess;

import java.util.List;

import ru.briledex.contacts.api.util.EditUserDTO;

public class UpgradeEditProfilePortletTemplate extends UpgradeProcess {

    private DDMTemplateLocalService ddmTemplateLocalService;

    public UpgradeEditProfilePortletTemplate(DDMTemplateLocalService ddmTemplateLocalService) {
        this.ddmTemplateLocalService = ddmTemplateLocalService;
    }

    @Override
    protected void doUpgrade() {

        List<Company> companies = CompanyLocalServiceUtil.getCompanies();

        for (Company company : companies) {
            doUpgradeForCompany(company);
        }

    }

    private void doUpgradeForCompany(Company company) {
        // All groups, without paging.
        List<Group> groupList = GroupLocalServiceUtil.getCompanyGroups(company.getCompanyId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS);

        // Looked up once for each company, even though the class name does not depend on the
        // company.
        long editUserDTOClassNameId = ClassNameLocalServiceUtil.getClassNameId(EditUserDTO.class.getName());

        for (Group group : groupList) {
            List<DDMTemplate> editUserTemplates = ddmTemplateLocalService.getTemplates(group.getGroupId(), editUserDTOClassNameId);

            // These fragments are matched character for character, including the newline and the
            // four-space indent, so any difference in whitespace stops the match.
            String templateFormStart = "<form action=\"${actionURL}\" method=\"post\" class=\"portlet-users-admin-edit-user\" name=\"profileEditForm\">\n" +
                    "    <input name=\"${namespace}profileUserId\" type=\"hidden\" value=\"${displayUser.userId}\">";
            String templateFormEnd = "<@aui.button type=\"submit\" />\n" +
                    "</form>";
            // Removal of this script is attempted only after the form check passes, and if the
            // stored script differs even slightly, it stays in the template.
            String templateScript = "<script>\n" +
                    "    jQuery('form[name=\"profileEditForm\"]').submit(function(e) {\n" +
                    "        e.preventDefault(); // avoid to execute the actual submit of the form.\n" +
                    "\n" +
                    "        var form = $(this);\n" +
                    "        var url = form.attr('action');\n" +
                    "\n" +
                    "        $.ajax({\n" +
                    "            type: \"POST\",\n" +
                    "            url: url,\n" +
                    "            data: form.serialize(), // serializes the form's elements.\n" +
                    "            success: function(response)\n" +
                    "            {\n" +
                    "\n" +
                    "                if (response.success) {\n" +
                    "                    $('#alert-msg').attr(\"hidden\",true);\n" +
                    "                    var modalWindow = Liferay.Util.getWindow();\n" +
                    "                    if (modalWindow) {\n" +
                    "                        modalWindow.hide();\n" +
                    "                    }\n" +
                    "                    window.location.reload();\n" +
                    "                } else {\n" +
                    "                    $('#alert-msg').removeAttr('hidden')\n" +
                    "                }\n" +
                    "            },\n" +
                    "            error:function (response) {\n" +
                    "\n" +
                    "                $('#alert-msg').removeAttr('hidden')\n" +
                    "            }\n" +
                    "\n" +
                    "        });\n" +
                    "    });\n" +
                    "</script>";
            // Takes the place of the form opening, so the template still posts a field-name of
            // "edit-fields".
            String templateDescriptionInput = "<@aui.input autocomplete=\"off\" name=\"field-name\" type=\"hidden\" value=\"edit-fields\" />";

            for (DDMTemplate oldTemplate : editUserTemplates) {
                String script = oldTemplate.getScript();

                // Both ends must be present, so that a template is never left with the form open
                // but not closed, or closed but not open.
                if (script.contains(templateFormStart) && script.contains(templateFormEnd)) {
                    script = script.replace(templateFormStart, templateDescriptionInput);
                    script = script.replace(templateFormEnd, "");
                    script = script.replace(templateScript, "");
                    oldTemplate.setScript(script);
                    // Only templates that changed are written, and the rest are never saved.
                    ddmTemplateLocalService.updateDDMTemplate(oldTemplate);
                }

            }

        }
    }

}
