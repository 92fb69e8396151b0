/*
 * Registers a friendly URL mapper for the profile portlet named in its properties, with routes
 * read from profile-routes.xml.
 */
package ru.briledex.friendlyurl;

import com.liferay.portal.kernel.portlet.DefaultFriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;

import org.osgi.service.component.annotations.Component;

@Component(
        property = {
                "com.liferay.portlet.friendly-url-routes=META-INF/friendly-url-routes/profile-routes.xml",
                "javax.portlet.name=ru_briledex_profile_portlet_ProfilePortlet"
        },
        service = FriendlyURLMapper.class
)
public class ProfileFriendlyURLMapper extends DefaultFriendlyURLMapper {

    // getMapping returns this segment, the part of a friendly URL that routes a request to this
    // portlet.
    public static final String MAPPING = "profile";

    @Override
    public String getMapping() {
        return ProfileFriendlyURLMapper.MAPPING;
    }
}
