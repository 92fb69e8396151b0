/*
 * Stand-in for the portal's User indexer and search engine: builds each user's document with the
 * fields the portal writes, lets every User IndexerPostProcessor add its fields, filters and
 * queries, then evaluates the clause kinds the module produces (boolean queries and filters, term,
 * wildcard, terms and range filters) over the documents, sorts, pages and returns Hits.
 */
package ru.briledex.stub;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.BooleanClause;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.DocumentImpl;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.HitsImpl;
import com.liferay.portal.kernel.search.IndexerPostProcessor;
import com.liferay.portal.kernel.search.Query;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.search.filter.Filter;
import com.liferay.portal.kernel.search.filter.RangeTermFilter;
import com.liferay.portal.kernel.search.filter.TermsFilter;
import com.liferay.portal.kernel.search.generic.BooleanQueryImpl;
import com.liferay.portal.kernel.search.generic.TermQueryImpl;
import com.liferay.portal.kernel.search.generic.WildcardQueryImpl;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.registry.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UserIndexer {

	public UserIndexer(Store store, Registry registry) {
		this.store = store;
		this.registry = registry;
	}

	public String getClassName() {
		return User.class.getName();
	}

	public Document getDocument(Object object) throws Exception {
		User user = (User)object;
		Document document = new DocumentImpl();

		document.addUID(User.class.getName(), user.getUserId());
		document.addKeyword(Field.ENTRY_CLASS_NAME, User.class.getName());
		document.addKeyword(Field.USER_ID, user.getUserId());
		document.addKeyword(Field.COMPANY_ID, user.getCompanyId());
		document.addKeyword("screenName", user.getScreenName());
		document.addText("firstName", user.getFirstName());
		document.addText("middleName", user.getMiddleName());
		document.addText("lastName", user.getLastName());
		document.addText("fullName", user.getFullName());
		document.addText("jobTitle", user.getJobTitle());
		document.addText("emailAddress", user.getEmailAddress());
		document.addKeyword("organizationIds", user.getOrganizationIds());
		document.addKeyword("groupIds", user.getGroupIds());
		document.addKeyword("roleIds", user.getRoleIds());
		document.addKeyword("userGroupIds", user.getUserGroupIds());
		document.addKeyword(Field.STATUS, user.getStatus());

		for (IndexerPostProcessor indexerPostProcessor : postProcessors()) {
			indexerPostProcessor.postProcessDocument(document, user);
		}

		return document;
	}

	public Hits search(SearchContext searchContext) throws Exception {
		List<Document> documents = find(searchContext);
		int start = searchContext.getStart();
		int end = searchContext.getEnd();

		if ((start < 0) || (end < 0)) {
			start = 0;
			end = documents.size();
		}

		// Only the docs and the total length are set here, so scores and the other Hits data stay
		// at their defaults, unlike the hits a real search engine returns.
		Hits hits = new HitsImpl();

		hits.setDocs(documents.subList(Math.min(start, documents.size()), Math.min(end, documents.size())).toArray(
			new Document[0]));
		hits.setLength(documents.size());

		return hits;
	}

	/**
	 * The selected field names are ignored in this stub and every hit carries every field, whereas
	 * the portal limits the returned fields to these names.
	 */
	public Hits search(SearchContext searchContext, String... selectedFieldNames) throws Exception {
		return search(searchContext);
	}

	public long searchCount(SearchContext searchContext) throws Exception {
		return find(searchContext).size();
	}

	/** Behaviour of the UsersAdmin stand-in: the users of the hits, in their order. */
	public List<User> getUsers(Hits hits) {
		List<User> users = new ArrayList<>();

		for (Document document : hits.getDocs()) {
			users.add(store.get(User.class, Long.parseLong(document.get(Field.USER_ID))));
		}

		return users;
	}

	private List<Document> find(SearchContext searchContext) throws Exception {
		BooleanFilter filter = new BooleanFilter();

		filter.addRequiredTerm(Field.COMPANY_ID, searchContext.getCompanyId());

		Object status = searchContext.getAttribute(Field.STATUS);

		// Here a missing status attribute adds no filter, and the status any value is required as
		// a literal term; the portal's User indexer instead defaults a missing status to approved
		// and skips the filter for any.
		if (status != null) {
			filter.addRequiredTerm(Field.STATUS, String.valueOf(status));
		}

		if (ArrayUtil.isNotEmpty(searchContext.getGroupIds())) {
			TermsFilter groupIds = new TermsFilter("groupIds");

			groupIds.addValues(ArrayUtil.toStringArray(searchContext.getGroupIds()));
			filter.add(groupIds, BooleanClauseOccur.MUST);
		}

		BooleanQuery searchQuery = new BooleanQueryImpl();
		String keywords = searchContext.getKeywords();

		if ((keywords != null) && !keywords.trim().isEmpty()) {
			for (String field : new String[] {"screenName", "emailAddress", "firstName", "middleName", "lastName", "fullName"}) {
				// Each keyword becomes a case-insensitive contains match against the whole stored
				// value of six fields, with none of the text analysis a real engine applies to
				// text fields.
				searchQuery.add(new WildcardQueryImpl(field, "*" + keywords.trim() + "*"), BooleanClauseOccur.SHOULD);
			}
		}

		BooleanQuery fullQuery = new BooleanQueryImpl();

		for (IndexerPostProcessor indexerPostProcessor : postProcessors()) {
			indexerPostProcessor.postProcessContextBooleanFilter(filter, searchContext);
			indexerPostProcessor.postProcessSearchQuery(searchQuery, filter, searchContext);
		}

		if (searchQuery.hasClauses()) {
			fullQuery.add(searchQuery, BooleanClauseOccur.MUST);
		}

		fullQuery.setPreBooleanFilter(filter);

		for (IndexerPostProcessor indexerPostProcessor : postProcessors()) {
			indexerPostProcessor.postProcessFullQuery(fullQuery, searchContext);
		}

		List<Document> documents = new ArrayList<>();

		for (User user : store.rows(User.class)) {
			Document document = getDocument(user);

			if (matches(filter, document) && matches(fullQuery, document, true)) {
				documents.add(document);
			}
		}

		// With no sorts, documents keep store order, since List.sort is stable, rather than the
		// relevance order a real engine gives.
		Comparator<Document> comparator = (a, b) -> 0;

		for (Sort sort : (searchContext.getSorts() == null) ? new Sort[0] : searchContext.getSorts()) {
			if (sort == null) {
				continue;
			}

			Comparator<Document> bySort = Comparator.comparing(
				document -> document.get(sort.getFieldName()), Comparator.nullsLast(UserIndexer::compareValues));

			comparator = comparator.thenComparing(sort.isReverse() ? bySort.reversed() : bySort);
		}

		documents.sort(comparator);

		return documents;
	}

	private static int compareValues(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		catch (NumberFormatException nfe) {
			return a.compareToIgnoreCase(b);
		}
	}

	private static List<String> values(Document document, String name) {
		Field field = document.getField(name);

		return (field == null) ? new ArrayList<>() : Arrays.asList(field.getValues());
	}

	/** Elasticsearch rule: with no must clause and no filter, one should clause must match. */
	private boolean matches(BooleanQuery query, Document document, boolean filtered) {
		List<BooleanClause<Query>> clauses = query.clauses();
		boolean must = false;
		boolean should = false;
		boolean anyShould = false;

		for (BooleanClause<Query> clause : clauses) {
			boolean match = matches(clause.getClause(), document);
			BooleanClauseOccur occur = clause.getBooleanClauseOccur();

			if (occur.equals(BooleanClauseOccur.MUST)) {
				must = true;

				if (!match) {
					return false;
				}
			}
			else if (occur.equals(BooleanClauseOccur.MUST_NOT)) {
				if (match) {
					return false;
				}
			}
			else {
				anyShould = true;
				should |= match;
			}
		}

		return must || filtered || !anyShould || should;
	}

	private boolean matches(Query query, Document document) {
		if (query instanceof BooleanQuery) {
			return matches((BooleanQuery)query, document, false);
		}
		else if (query instanceof TermQueryImpl) {
			TermQueryImpl termQuery = (TermQueryImpl)query;

			return values(document, termQuery.getQueryTerm().getField()).contains(termQuery.getQueryTerm().getValue());
		}
		else if (query instanceof WildcardQueryImpl) {
			WildcardQueryImpl wildcardQuery = (WildcardQueryImpl)query;
			Pattern pattern = Pattern.compile(
				Arrays.stream(wildcardQuery.getQueryTerm().getValue().split("\\*", -1)).map(Pattern::quote).collect(
					Collectors.joining(".*")),
				Pattern.CASE_INSENSITIVE);

			return values(document, wildcardQuery.getQueryTerm().getField()).stream().anyMatch(
				value -> pattern.matcher(value).matches());
		}

		// Query kinds other than these three throw in this stub, while the real engine evaluates
		// them.
		throw new UnsupportedOperationException(query.getClass().getName());
	}

	private boolean matches(Filter filter, Document document) {
		if (filter instanceof BooleanFilter) {
			BooleanFilter booleanFilter = (BooleanFilter)filter;

			return all(booleanFilter.getMustBooleanClauses(), document) &&
				!any(booleanFilter.getMustNotBooleanClauses(), document) &&
				(booleanFilter.getShouldBooleanClauses().isEmpty() ||
				 any(booleanFilter.getShouldBooleanClauses(), document));
		}
		else if (filter instanceof TermsFilter) {
			TermsFilter termsFilter = (TermsFilter)filter;
			List<String> values = values(document, termsFilter.getField());

			return Arrays.stream(termsFilter.getValues()).anyMatch(values::contains);
		}
		else if (filter instanceof com.liferay.portal.kernel.search.filter.TermFilter) {
			com.liferay.portal.kernel.search.filter.TermFilter termFilter =
				(com.liferay.portal.kernel.search.filter.TermFilter)filter;

			return values(document, termFilter.getField()).contains(termFilter.getValue());
		}
		else if (filter instanceof RangeTermFilter) {
			RangeTermFilter rangeFilter = (RangeTermFilter)filter;

			return values(document, rangeFilter.getField()).stream().anyMatch(
				value -> inRange(value, rangeFilter.getLowerBound(), rangeFilter.isIncludesLower(), 1) &&
					inRange(value, rangeFilter.getUpperBound(), rangeFilter.isIncludesUpper(), -1));
		}

		throw new UnsupportedOperationException(filter.getClass().getName());
	}

	private static boolean inRange(String value, String bound, boolean includes, int side) {
		if (bound == null) {
			return true;
		}

		int compared = compareValues(value, bound) * side;

		return (compared > 0) || (includes && (compared == 0));
	}

	private boolean all(Collection<BooleanClause<Filter>> clauses, Document document) {
		return clauses.stream().allMatch(clause -> matches(clause.getClause(), document));
	}

	private boolean any(Collection<BooleanClause<Filter>> clauses, Document document) {
		return clauses.stream().anyMatch(clause -> matches(clause.getClause(), document));
	}

	private List<IndexerPostProcessor> postProcessors() throws Exception {
		return new ArrayList<>(
			registry.getServices(
				IndexerPostProcessor.class,
				"(&(objectClass=" + IndexerPostProcessor.class.getName() + ")(indexer.class.name=" + User.class.getName() +
					"))"));
	}

	private final Registry registry;
	private final Store store;

}
