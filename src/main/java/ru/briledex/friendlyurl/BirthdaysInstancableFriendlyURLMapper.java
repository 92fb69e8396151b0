/*
 * Registers a friendly URL mapper for the instanceable birthday portlet named in its properties,
 * with routes from birthday-instanceable-routes.xml.
 */
package ru.briledex.friendlyurl;

import com.liferay.portal.kernel.portlet.DefaultFriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;

import org.osgi.service.component.annotations.Component;

@Component(
        property = {
                "com.liferay.portlet.friendly-url-routes=META-INF/friendly-url-routes/birthday-instanceable-routes.xml",
                "javax.portlet.name=ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet"
        },
        service = FriendlyURLMapper.class
)
public class BirthdaysInstancableFriendlyURLMapper extends DefaultFriendlyURLMapper {

    // getMapping returns this segment to mark this portlet's friendly URLs, kept apart from the
    // plain birthdays mapping.
    public static final String MAPPING = "birthdays-instanceable";

    @Override
    public String getMapping() {
        return BirthdaysInstancableFriendlyURLMapper.MAPPING;
    }
}
