/*
 * An MVCPortlet that can run a user search through the portal's User indexer and put one page of
 * raw User results, plus the total count, into a SearchContainer. Paging comes from whatever start
 * and end the caller already set on the SearchContext.
 */
package ru.briledex.portlet.base;

import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.SearchException;
import com.liferay.users.admin.kernel.util.UsersAdminUtil;

import java.util.ArrayList;
import java.util.List;

public class BasePortlet extends MVCPortlet {
    private Log log = LogFactoryUtil.getLog(BasePortlet.class);

    /**
     * Results are plain User objects, with no expando values attached.
     */
    public SearchContainer searchUsers(final SearchContext searchContext, final SearchContainer searchContainer) {
        final List<User> users = getResultIndexerSearch(searchContext);
        searchContainer.setResults(users);
        setSearchTotal(searchContext, searchContainer);
        return searchContainer;
    }

    private void setSearchTotal(final SearchContext searchContext,
        final SearchContainer searchContainer) {
        // Counted separately with the same context; a SearchException is logged and leaves the
        // total at 0, and a count beyond int range makes Math.toIntExact throw.
        final Indexer indexer = IndexerRegistryUtil.getIndexer(User.class);
        int total = 0;
        try {
            total = Math.toIntExact(indexer.searchCount(searchContext));
        } catch (final SearchException e) {
            log.error(e);
        }
        searchContainer.setTotal(total);
    }

    /**
     * Either failure step, searching or loading users from the hits, logs its message and yields
     * an empty list.
     */
    private List<User> getResultIndexerSearch(final SearchContext searchContext) {
        final Indexer indexer = IndexerRegistryUtil.getIndexer(User.class);
        Hits usersHits = null;
        try {
            usersHits = indexer.search(searchContext);

        } catch (final SearchException e) {
            log.error(e.getLocalizedMessage());
            // A failed search finds no users.
            return new ArrayList<>();
        }
        List<User> users = new ArrayList<>();

        try {
            users = UsersAdminUtil.getUsers(usersHits);

        } catch (final PortalException e) {
            log.error(e.getLocalizedMessage());
        }
        return users;
    }
}
