/*
 * Stand-in for the portal's Hibernate dynamic queries: a query over one Store table whose
 * restrictions (eq, ilike, like, in) are evaluated in memory on the rows' properties.
 */
package ru.briledex.stub;

import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.Projection;
import com.liferay.portal.kernel.dao.orm.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class StubDynamicQuery implements DynamicQuery {

	public StubDynamicQuery(Store store, Class<?> modelClass) {
		this.store = store;
		this.modelClass = modelClass;
	}

	@Override
	public DynamicQuery add(Criterion criterion) {
		// Criteria not made by this stub's Restrictions fail this cast with ClassCastException,
		// whereas Liferay's dynamic queries accept any Criterion.
		restrictions.add((Restriction)criterion);

		return this;
	}

	/**
	 * Ordering, setLimit and both setProjection forms throw UnsupportedOperationException in this
	 * stub, while Liferay's dynamic queries support them.
	 */
	@Override
	public DynamicQuery addOrder(Order order) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void compile(Session session) {
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List list() {
		return store.rows(modelClass, bean -> restrictions.stream().allMatch(restriction -> restriction.test(bean)));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List list(boolean unmodifiable) {
		return list();
	}

	@Override
	public void setLimit(int start, int end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DynamicQuery setProjection(Projection projection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DynamicQuery setProjection(Projection projection, boolean useColumnAlias) {
		throw new UnsupportedOperationException();
	}

	/** A condition on one property of a row. */
	public static class Restriction implements Criterion, Predicate<Bean> {

		public Restriction(String property, Predicate<Object> predicate) {
			this.property = property;
			this.predicate = predicate;
		}

		@Override
		public boolean test(Bean bean) {
			return predicate.test(bean.get(property));
		}

		private final Predicate<Object> predicate;
		private final String property;

	}

	/** Behaviour of the RestrictionsFactory stand-in. */
	public static class Restrictions {

		public Criterion eq(String property, Object value) {
			return new Restriction(property, v -> Objects.equals(Bean.convert(v, value.getClass()), value));
		}

		public Criterion ilike(String property, Object value) {
			return like(property, value, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		private Criterion like(String property, Object value, int flags) {
			StringBuilder regex = new StringBuilder();

			for (char c : String.valueOf(value).toCharArray()) {
				regex.append((c == '%') ? ".*" : (c == '_') ? "." : Pattern.quote(String.valueOf(c)));
			}

			Pattern pattern = Pattern.compile(regex.toString(), flags);

			return new Restriction(property, v -> (v != null) && pattern.matcher(String.valueOf(v)).matches());
		}

	}

	private final Class<?> modelClass;
	private final List<Restriction> restrictions = new ArrayList<>();
	private final Store store;

}
