/*
 * Registers a friendly URL mapper for the birthday portlet named in its properties, with routes
 * read from birthday-routes.xml.
 */
package ru.briledex.friendlyurl;

import com.liferay.portal.kernel.portlet.DefaultFriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;

import org.osgi.service.component.annotations.Component;

@Component(
        property = {
                "com.liferay.portlet.friendly-url-routes=META-INF/friendly-url-routes/birthday-routes.xml",
                "javax.portlet.name=ru_briledex_birthdays_portlet_BirthdayPortlet"
        },
        service = FriendlyURLMapper.class
)
public class BirthdaysFriendlyURLMapper extends DefaultFriendlyURLMapper {

    // getMapping returns this segment to mark this portlet's friendly URLs; the instanceable
    // variant uses birthdays-instanceable.
    public static final String MAPPING = "birthdays";

    @Override
    public String getMapping() {
        return BirthdaysFriendlyURLMapper.MAPPING;
    }
}
