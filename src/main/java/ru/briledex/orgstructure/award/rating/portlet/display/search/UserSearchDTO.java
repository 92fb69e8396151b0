/*
 * Builds a search container of user DTOs for the rating list, paged by the "cur" parameter with
 * the default page size. The constructor takes the sort column and direction from the request when
 * both are given and remembers them in portal preferences; otherwise it reuses the stored pair, or
 * "title" ascending if none is stored. The direction then chooses how the award-count comparator
 * sorts.
 */
package ru.briledex.orgstructure.award.rating.portlet.display.search;

import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.portlet.PortalPreferences;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletProvider;
import com.liferay.portal.kernel.portlet.PortletProviderUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portlet.usersadmin.search.UserDisplayTerms;
import com.liferay.portlet.usersadmin.search.UserSearchTerms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;

import ru.briledex.contacts.award.model.Award;
import ru.briledex.orgstructure.award.rating.portlet.display.comparator.UserDTOComparator;
import ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO;

public class UserSearchDTO extends SearchContainer<UserDTO> {

    public static final String EMPTY_RESULTS_MESSAGE = "no-users-found";
    protected static final Map<String, String> orderableHeaders = new HashMap<>();
    protected static final List<String> headerNames = new ArrayList<>();
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String DEFAULT_ORDER_BY_COL = "awards-order-by-col";
    private static final String DEFAULT_ORDER_BY_TYPE = "awards-order-by-type";
    private static final String ASC = "asc";

    static {
        headerNames.add(TITLE);
        headerNames.add(TYPE);
        orderableHeaders.put(TITLE, TITLE);
        orderableHeaders.put(TYPE, TYPE);
    }

    public UserSearchDTO(PortletRequest portletRequest, PortletURL iteratorURL) {

        super(portletRequest, new UserDisplayTerms(portletRequest), new UserSearchTerms(portletRequest), "cur",
                SearchContainer.DEFAULT_DELTA, iteratorURL, headerNames, EMPTY_RESULTS_MESSAGE);

        PortalPreferences preferences = PortletPreferencesFactoryUtil.getPortalPreferences(portletRequest);
        // Preferences are stored under the portlet id resolved for browsing awards, not under the
        // id of the current portlet.
        String portletId = PortletProviderUtil.getPortletId(Award.class.getName(), PortletProvider.Action.BROWSE);

        String orderByCol = ParamUtil.getString(portletRequest, "orderByCol");
        String orderByType = ParamUtil.getString(portletRequest, "orderByType");

        // remember the requested sort order, otherwise fall back to the stored one
        if (Validator.isNotNull(orderByCol) && Validator.isNotNull(orderByType)) {
            // Only a complete pair is stored; a request with just one of the two parameters falls
            // back to the stored values for both.
            preferences.setValue(portletId, DEFAULT_ORDER_BY_COL, orderByCol);

            preferences.setValue(portletId, DEFAULT_ORDER_BY_TYPE, orderByType);
        } else {
            orderByCol = preferences.getValue(portletId, DEFAULT_ORDER_BY_COL, TITLE);
            orderByType = preferences.getValue(portletId, DEFAULT_ORDER_BY_TYPE, ASC);
        }

        setOrderableHeaders(orderableHeaders);

        setOrderByCol(orderByCol);

        setOrderByType(orderByType);

        // Only the exact lowercase "asc" gives ascending order; "desc", "ASC" or anything else
        // sorts descending, and the comparator always sorts by award count whatever orderByCol
        // holds.
        UserDTOComparator userDTOComparator = new UserDTOComparator(ASC.equals(orderByType));

        setOrderByComparator(userDTOComparator);
    }
}
