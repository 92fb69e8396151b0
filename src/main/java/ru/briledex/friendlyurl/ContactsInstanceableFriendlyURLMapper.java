/*
 * Registers a friendly URL mapper for the instanceable contacts portlet named in its properties,
 * with routes from contacts-instanceable-routes.xml.
 */
package ru.briledex.friendlyurl;

import com.liferay.portal.kernel.portlet.DefaultFriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;

import org.osgi.service.component.annotations.Component;

@Component(
        property = {
                "com.liferay.portlet.friendly-url-routes=META-INF/friendly-url-routes/contacts-instanceable-routes.xml",
                "javax.portlet.name=ru_briledex_contacts_instanceable_portlet_ContactsInstanceablePortlet"
        },
        service = FriendlyURLMapper.class
)
public class ContactsInstanceableFriendlyURLMapper extends DefaultFriendlyURLMapper {

    // getMapping returns this segment to mark this portlet's friendly URLs, kept apart from the
    // plain usercards mapping.
    public static final String MAPPING = "usercards-instanceable";

    @Override
    public String getMapping() {
        return ContactsInstanceableFriendlyURLMapper.MAPPING;
    }
}
