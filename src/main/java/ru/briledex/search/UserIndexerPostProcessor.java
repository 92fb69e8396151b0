/*
 * Extends user search indexing and user searches. At index time postProcessDocument adds the role
 * ids of groups the user is related to, one role field per site, a birthday day-of-year when the
 * birthday is not the epoch default, the creation date and a priority value. At search time
 * postProcessContextBooleanFilter turns search context attributes into terms and date filters on
 * those fields. postProcessFullQuery adds a birthday day range, and postProcessSearchQuery adds
 * wildcard job title clauses. The field names written at index time must match those read by the
 * filters, above all the per-site prefix.
 */
package ru.briledex.search;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupGroupRole;
import com.liferay.portal.kernel.model.UserGroupRoleModel;
import com.liferay.portal.kernel.search.BaseIndexerPostProcessor;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.IndexerPostProcessor;
import com.liferay.portal.kernel.search.ParseException;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.search.filter.DateRangeTermFilter;
import com.liferay.portal.kernel.search.filter.TermsFilter;
import com.liferay.portal.kernel.search.generic.BooleanQueryImpl;
import com.liferay.portal.kernel.search.generic.WildcardQueryImpl;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;

import ru.briledex.birthdays.util.BirthdayUtil;

@Component(immediate = true, property = "indexer.class.name=com.liferay.portal.kernel.model.User", service = IndexerPostProcessor.class)
public class UserIndexerPostProcessor extends BaseIndexerPostProcessor {

    private static final Log LOG = LogFactoryUtil.getLog(UserIndexerPostProcessor.class);
    /**
     * Joined with a site group id to form one index field per site, e.g.
     * siteGroupIdToSiteRoleIds_20121; written in addSiteRolesFields and read in
     * postProcessContextBooleanFilter.
     */
    private static final String SITE_GROUP_ID_TO_SITE_ROLE_IDS_PREFIX = "siteGroupIdToSiteRoleIds_";

    @SuppressWarnings("deprecation")
    @Override
    public void postProcessDocument(Document document, Object obj) throws Exception {
        // The cast holds because the component is bound to the User indexer through its
        // indexer.class.name property.
        User user = (User) obj;

        final List<Group> allGroup = getRoleGroups(user);
        // A set collapses roles reached through more than one group, so each role id is indexed
        // once.
        final Set<Role> roleGroupsSet = new HashSet<>();

        for (Group group : allGroup) {
            roleGroupsSet.addAll(RoleLocalServiceUtil.getGroupRoles(group.getGroupId()));
        }

        // The array is sized from the set, and its order follows set iteration, which does not
        // matter for a multi-valued field.
        final long[] roleGroups = new long[roleGroupsSet.size()];
        int i = 0;
        for (Role role : roleGroupsSet) {
            roleGroups[i] = role.getRoleId();
            i++;
        }
        document.addNumber("roleGroups", roleGroups);

        addSiteRolesFields(document, user);

        Date birthday = user.getBirthday();

        Calendar birthdayCal = Calendar.getInstance();
        birthdayCal.setTime(birthday);

        document.addDate("createDate", user.getCreateDate());

        // These time parts are never negative, so their sum is zero only when the time is exactly
        // midnight.
        int hour = birthdayCal.get(Calendar.HOUR_OF_DAY);
        int minutes = birthdayCal.get(Calendar.MINUTE);
        int seconds = birthdayCal.get(Calendar.SECOND);
        int milliseconds = birthdayCal.get(Calendar.MILLISECOND);

        // Together with the year, month and day checks below, this skips only 1970-01-01
        // 00:00:00.000 in the JVM time zone; a birthday of 1985-03-15 is indexed.
        int sum = hour + minutes + seconds + milliseconds;
        // if birthday not default value - index field "birthdayDayOfYear"
        if ((sum > 0) || (birthdayCal.get(Calendar.YEAR) != 1970) || (birthdayCal.get(Calendar.MONTH) != Calendar.JANUARY)
            || (birthdayCal.get(Calendar.DATE) != 1)) {
            // The range queries in addBooleanQuery compare against this value using 1 and 366 as
            // the bounds of the year.
            int leapDayOfYear = BirthdayUtil.getLeapDayOfYear(birthday);
            document.addNumber("birthdayDayOfYear", leapDayOfYear);

            LOG.debug(user.getFullName() + " " + leapDayOfYear);
        }

        // The false argument reads the expando attribute without a permission check; the stored
        // value must be an Integer for the cast to succeed.
        document.addNumber("priority", (Integer) user.getExpandoBridge().getAttribute("priority", false));
    }

    /**
     * Для каждого сайта, в который входит конкретный пользователь, добавить в индекс поле
     * siteGroupIdToSiteRoleIds_<group_id> со значением в виде массива id ролей сайта,
     * принадлежащих пользователю. Поиск по такому полю можно делать с помощью TermsFilter для
     * конкретной группы
     *
     * @param document the indexes user document
     * @param user the indexed user
     */
    private void addSiteRolesFields(Document document, User user) throws PortalException {
        // Only sites the user is a direct member of get a field; sites reached through
        // organizations or user groups do not.
        List<Group> siteGroups = user.getSiteGroups();
        for (Group site : siteGroups) {
            // Starts with the roles assigned to the user directly on this site.
            List<Long> siteRoleIds = UserGroupRoleLocalServiceUtil.getUserGroupRoles(user.getUserId(), site.getGroupId()).stream()
                .map(UserGroupRoleModel::getRoleId).collect(Collectors.toList());

            // Site Member is looked up by name in the user's company and added for every site; if
            // no such role exists it is left out.
            Role siteMemberRole = RoleLocalServiceUtil.fetchRole(user.getCompanyId(), "Site Member");
            if (siteMemberRole != null) {
                siteRoleIds.add(siteMemberRole.getRoleId());
            }

            // Roles the user's user groups hold on this site; duplicates are possible in the array.
            List<UserGroupGroupRole> userGroupGroupRoles =
                UserGroupGroupRoleLocalServiceUtil.getUserGroupGroupRolesByUser(user.getUserId(), site.getGroupId());
            for (UserGroupGroupRole userGroupGroupRole : userGroupGroupRoles) {
                siteRoleIds.add(userGroupGroupRole.getRoleId());
            }

            // Yields one numeric field per site holding every role id collected above.
            long[] siteRoleIdsArr = ArrayUtil.toLongArray(siteRoleIds);
            document.addNumber(SITE_GROUP_ID_TO_SITE_ROLE_IDS_PREFIX + site.getGroupId(), siteRoleIdsArr);
        }
    }

    /**
     * Keeps only groups that have at least one group role, so roleGroups is built from those
     * alone.
     */
    private List<Group> getRoleGroups(User user) throws PortalException {
        return ListUtil.filter(getAllGroups(user), group -> RoleLocalServiceUtil.hasGroupRoles(group.getGroupId()));
    }

    /**
     * The same group can appear more than once here; that is harmless because its roles are
     * gathered into a set.
     */
    private List<Group> getAllGroups(final User user) throws PortalException {
        final List<Group> allGroups = new ArrayList<>();

        allGroups.addAll(user.getGroups());
        allGroups.addAll(getInheritedSites(user));
        allGroups.addAll(GroupLocalServiceUtil.getOrganizationsGroups(user.getOrganizations()));
        allGroups.addAll(GroupLocalServiceUtil.getUserGroupsGroups(user.getUserGroups()));

        return allGroups;
    }

    private List<Group> getInheritedSites(final User user) throws PortalException {
        // The TreeSet uses Group's natural ordering to sort and to drop groups reached through
        // both user groups and organizations.
        final SortedSet<Group> inheritedSitesSet = new TreeSet<>();

        inheritedSitesSet.addAll(GroupLocalServiceUtil.getUserGroupsRelatedGroups(user.getUserGroups()));
        inheritedSitesSet.addAll(getOrganizationRelatedGroups(user));

        return ListUtil.fromCollection(inheritedSitesSet);
    }

    private List<Group> getOrganizationRelatedGroups(final User user) throws PortalException {
        List<Group> organizationsRelatedGroups = Collections.emptyList();

        List<Organization> organizations = user.getOrganizations();

        // Skips the service call for a user with no organizations and returns an empty list, which
        // callers only read.
        if (!organizations.isEmpty()) {
            organizationsRelatedGroups = GroupLocalServiceUtil.getOrganizationsRelatedGroups(organizations);
        }

        return organizationsRelatedGroups;
    }

    @Override
    public void postProcessContextBooleanFilter(BooleanFilter booleanFilter, SearchContext searchContext) {
        // Each filter below adds nothing when its context attribute is missing or empty.
        addFilterStartOfRegisterDate(booleanFilter, searchContext, BooleanClauseOccur.MUST);

        addFilterIds(booleanFilter, searchContext, "organizationIds", "organizationIds", BooleanClauseOccur.MUST);
        addFilterIds(booleanFilter, searchContext, "excludeOrgIds", "organizationIds", BooleanClauseOccur.MUST_NOT);
        addFilterIds(booleanFilter, searchContext, "roleIds", "roleIds", BooleanClauseOccur.MUST);
        addFilterIds(booleanFilter, searchContext, "excludeRoleIds", "roleIds", BooleanClauseOccur.MUST_NOT);
        // excludeRoleIds is applied to both regular roles and group roles, so a user holding the
        // role either way is excluded.
        addFilterIds(booleanFilter, searchContext, "excludeRoleIds", "roleGroups", BooleanClauseOccur.MUST_NOT);

        // Site role filters need a concrete site to build the field name, so they apply only when
        // a Group is passed as siteGroup.
        Group siteGroup = (Group) searchContext.getAttribute("siteGroup");
        if (siteGroup != null) {
            String documentFieldName = SITE_GROUP_ID_TO_SITE_ROLE_IDS_PREFIX + siteGroup.getGroupId();
            addFilterIds(booleanFilter, searchContext, "siteRoleIds", documentFieldName, BooleanClauseOccur.MUST);
            addFilterIds(booleanFilter, searchContext, "excludeSiteRoleIds", documentFieldName, BooleanClauseOccur.MUST_NOT);
        }

    }

    private void addFilterIds(
        BooleanFilter booleanFilter, SearchContext searchContext, String searchContextAttributeName, String documentFieldName,
        BooleanClauseOccur occur) {
        // Converts the attribute to long values, with an empty array when it is missing.
        long[] ids = GetterUtil.getLongValues(searchContext.getAttribute(searchContextAttributeName), new long[0]);

        if (ArrayUtil.isEmpty(ids)) {
            return;
        }

        TermsFilter termsFilter = new TermsFilter(documentFieldName);
        // The filter matches a document whose field holds any listed id; with ids 5 and 7 and
        // MUST_NOT, a user holding either role is dropped.
        termsFilter.addValues(ArrayUtil.toStringArray(ids));

        booleanFilter.add(termsFilter, occur);
    }

    /**
     * Добавить условие фильтра, которое проверяет, что пользователь зарегистрировался в период,
     * определяемый параметром startOfRegisterDate
     *
     * @param booleanFilter
     * @param searchContext
     */
    private void addFilterStartOfRegisterDate(BooleanFilter booleanFilter, SearchContext searchContext, BooleanClauseOccur occur) {
        // Number of days back from now; a value of 0 or a missing attribute turns the filter off.
        int startOfRegisterDate = GetterUtil.getInteger(searchContext.getAttribute("startOfRegisterDate"), 0);

        if (startOfRegisterDate != 0) {
            Calendar startOfRegisterCal = Calendar.getInstance();
            // For 30 the range runs from 30 days ago to now, both ends included, with dates
            // formatted as yyyyMMddHHmmss to compare with createDate.
            startOfRegisterCal.add(Calendar.DAY_OF_YEAR, -startOfRegisterDate);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            DateRangeTermFilter dateRangeTermFilter =
                new DateRangeTermFilter("createDate", true, true, sdf.format(startOfRegisterCal.getTime()),
                    sdf.format(new Date()));
            booleanFilter.add(dateRangeTermFilter, occur);

        }
    }

    @Override
    public void postProcessFullQuery(BooleanQuery fullQuery, SearchContext searchContext) throws Exception {

        // All three delta attributes must be present, though only birthdayStart and birthdayEnd
        // are read; if those are missing both become 0 and the exact-term branch searches day 0.
        if (Validator.isNotNull(searchContext.getAttribute("deltaBeforeBirthdays"))
            && Validator.isNotNull(searchContext.getAttribute("deltaBirthdays"))
            && Validator.isNotNull(searchContext.getAttribute("deltaImmediateBirthdays"))) {
            int start = GetterUtil.getInteger(searchContext.getAttribute("birthdayStart"), 0);
            int end = GetterUtil.getInteger(searchContext.getAttribute("birthdayEnd"), 0);

            addBooleanQuery(fullQuery, start, end);
        }
    }

    private void addBooleanQuery(BooleanQuery fullQuery, int start, int end) throws ParseException {
        // A normal window within one year, e.g. 100 to 130, is a single range on
        // birthdayDayOfYear.
        if (start < end) {
            BooleanQuery booleanQuery = new BooleanQueryImpl();
            booleanQuery.addNumericRangeTerm("birthdayDayOfYear", start, end);
            fullQuery.add(booleanQuery, BooleanClauseOccur.MUST);

            LOG.debug(" from " + start + " to " + end);
        }
        // exact search on a single day of year
        else if (start == end) {
            BooleanQuery booleanQuery = new BooleanQueryImpl();
            booleanQuery.addExactTerm("birthdayDayOfYear", start);
            fullQuery.add(booleanQuery, BooleanClauseOccur.MUST);

            LOG.debug("start = end = " + end);
        }
        // birthdays start and end in different years
        else {
            // first part (start - end_of_year)
            BooleanQuery booleanQueryStart = new BooleanQueryImpl();
            // The upper bound is 366 so that day numbers of leap years are covered.
            int endOfYear = 366;
            booleanQueryStart.addNumericRangeTerm("birthdayDayOfYear", start, endOfYear);
            // The second part is a SHOULD clause beside the first inside one required query, so a
            // user matches if either range holds; for example start 360 and end 5 gives 360–366 or
            // 1–5.
            fullQuery.add(booleanQueryStart, BooleanClauseOccur.MUST);

            LOG.debug("from " + start + " to " + endOfYear);

            // second part (beginning of the next year - end)
            BooleanQuery booleanQueryEnd = new BooleanQueryImpl();
            int startOfYear = 1;
            booleanQueryEnd.addNumericRangeTerm("birthdayDayOfYear", startOfYear, end);
            booleanQueryStart.add(booleanQueryEnd, BooleanClauseOccur.SHOULD);

            LOG.debug("from " + startOfYear + " to " + end);

        }

    }

    @Override
    public void postProcessSearchQuery(BooleanQuery booleanQuery, BooleanFilter booleanFilter, SearchContext searchContext)
        throws Exception {

        // Keywords are trimmed, lower-cased and split on single spaces, so "Senior  Dev" gives
        // senior, an empty word and dev; the empty word is skipped in addSearchFieldToQuery.
        String keywords = searchContext.getKeywords();

        if (Validator.isNotNull(keywords)) {
            keywords = keywords.trim();
            keywords = keywords.toLowerCase();

            String[] preparedKeywords = keywords.split(" ");

            for (String keyword : preparedKeywords) {
                addSearchFieldToQuery(booleanQuery, "jobTitle", keyword, true);
            }
        }
    }

    private void addSearchFieldToQuery(BooleanQuery booleanQuery, String fieldName, String keyword, boolean should)
        throws ParseException {

        if (!"".equals(keyword)) {
            // добавляем к ключевому слову обрамляющие символы '*'
            keyword = '*' + keyword + '*';

            // Both levels use SHOULD, so the job title match is an optional clause beside the rest
            // of the search query, not a required one.
            BooleanQuery fieldBooleanQuery = new BooleanQueryImpl();
            fieldBooleanQuery.add(new WildcardQueryImpl(fieldName, keyword), BooleanClauseOccur.SHOULD);

            booleanQuery.add(fieldBooleanQuery, BooleanClauseOccur.SHOULD);
        }

    }
}
