/*
 * Registers a friendly URL mapper for the contacts portlet named in its properties, with routes
 * read from contacts-routes.xml.
 */
package ru.briledex.friendlyurl;

import com.liferay.portal.kernel.portlet.DefaultFriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;

import org.osgi.service.component.annotations.Component;

@Component(
        property = {
                "com.liferay.portlet.friendly-url-routes=META-INF/friendly-url-routes/contacts-routes.xml",
                "javax.portlet.name=ru_briledex_contacts_portlet_ContactsPortlet"
        },
        service = FriendlyURLMapper.class
)
public class ContactsFriendlyURLMapper extends DefaultFriendlyURLMapper {

    // getMapping returns this segment to mark this portlet's friendly URLs; the instanceable
    // variant uses usercards-instanceable.
    public static final String MAPPING = "usercards";

    @Override
    public String getMapping() {
        return ContactsFriendlyURLMapper.MAPPING;
    }
}
