/*
 * Registers, as an OSGi TemplateHandler bound to the instanceable contacts portlet, the card
 * display template behaviour inherited from UserCardBaseTemplateHandler, changing only the
 * resource name.
 */
package ru.briledex.contacts.instanceable.portlet.template;

import com.liferay.portal.kernel.template.TemplateHandler;

import org.osgi.service.component.annotations.Component;

import ru.briledex.contacts.base.UserCardBaseTemplateHandler;

/**
 * Класс для шаблона "Карточки" множественного для редактора для "Виджет контактов (множественный)".
 * */
@Component(immediate = true,
        property = {
                "javax.portlet.name=ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet" },
        service = TemplateHandler.class)
public class UserCardContactsInstanceablePortletDisplayTemplateHandler extends UserCardBaseTemplateHandler {

    // Returns the same id as the javax.portlet.name property, so templates belong to the
    // instanceable contacts portlet.
    @Override
    public String getResourceName() {
        return "ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet";
    }
}
