/*
 * Registers a friendly URL mapper for the rating portlet named in its properties, with routes read
 * from rating-routes.xml.
 */
package ru.briledex.friendlyurl;

import com.liferay.portal.kernel.portlet.DefaultFriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;

import org.osgi.service.component.annotations.Component;

@Component(
        property = {
                "com.liferay.portlet.friendly-url-routes=META-INF/friendly-url-routes/rating-routes.xml",
                "javax.portlet.name=ru_briledex_orgstructure_award_rating_portlet_RatingPortlet"
        },
        service = FriendlyURLMapper.class
)
public class RatingFriendlyURLMapper extends DefaultFriendlyURLMapper {

    // getMapping returns this segment, the part of a friendly URL that routes a request to this
    // portlet.
    public static final String MAPPING = "ratings";

    @Override
    public String getMapping() {
        return RatingFriendlyURLMapper.MAPPING;
    }
}
