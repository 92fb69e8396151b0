package ru.briledex;

import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.model.User;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;

import ru.briledex.stub.Host;
import ru.briledex.stub.PortletDriver;
import ru.briledex.stub.Store;

/**
 * One stand-in portal for all tests (the kernel's static facades keep the services they found
 * first), loaded anew for each test with the example's sample data and the test's own rows.
 */
public class Fixture {

	public static final String BIRTHDAYS = "ru_briledex_birthdays_portlet_BirthdayPortlet";
	public static final String CONTACTS = "ru_briledex_contacts_portlet_ContactsPortlet";
	public static final String EDIT_PROFILE = "ru_briledex_profile_edit_portlet_EditProfilePortlet";
	public static final String PROFILE = "ru_briledex_profile_portlet_ProfilePortlet";
	public static final String RATING = "ru_briledex_orgstructure_award_rating_portlet_RatingPortlet";

	/**
	 * Builds the Host only on the first call and keeps it static, since the kernel's static
	 * facades keep the services they found first. Later calls reset the store and reread the
	 * sample, so each test starts from the same rows, and then the test's own rows are added after
	 * the sample.
	 */
	public static Fixture load(String... rows) throws Exception {
		if (host == null) {
			host = new Host(Store.load(Paths.get("example/data/sample.txt")));
		}

		host.store.reset();
		host.store.read(Paths.get("example/data/sample.txt"));

		for (String row : rows) {
			host.store.row(row);
		}

		return new Fixture();
	}

	/** A birthday in 1990 that many days from today, as yyyy-MM-dd. */
	public static String birthday(int days) {
		Calendar calendar = Calendar.getInstance();

		calendar.add(Calendar.DAY_OF_YEAR, days);
		calendar.set(Calendar.YEAR, 1990);

		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/** Name-value pairs as request parameters; a name may repeat. */
	public static Map<String, String[]> params(String... nameValues) {
		Map<String, String[]> params = new LinkedHashMap<>();

		// Values are read in pairs, so an odd-length argument list throws
		// ArrayIndexOutOfBoundsException. params("a", "1", "a", "2") gives a -> ["1", "2"], and
		// names keep the order of their first appearance.
		for (int i = 0; i < nameValues.length; i += 2) {
			String[] values = params.getOrDefault(nameValues[i], new String[0]);
			String[] added = java.util.Arrays.copyOf(values, values.length + 1);

			added[values.length] = nameValues[i + 1];
			params.put(nameValues[i], added);
		}

		return params;
	}

	/** Screen names of the users of a list or of a search container's results, in order. */
	public static List<String> names(Object users) {
		// Any argument other than a SearchContainer or a List throws ClassCastException, and null
		// throws NullPointerException. Every element must be a User.
		List<?> list = (users instanceof SearchContainer) ? ((SearchContainer<?>)users).getResults() : (List<?>)users;

		return list.stream().map(user -> ((User)user).getScreenName()).collect(Collectors.toList());
	}

	public PortletRequest render(String portletName, String as, String... params) throws Exception {
		driver.as(as, null, null);

		return driver.render(portletName, params(params));
	}

	public Object renderAttribute(String attribute, String portletName, String as, String... params) throws Exception {
		return render(portletName, as, params).getAttribute(attribute);
	}

	public Host host() {
		return host;
	}

	public User user(String screenName) {
		// Matches on the stored screenName property, not on the User getter.
		return host.store.first(User.class, bean -> screenName.equals(bean.get("screenName")));
	}

	public final PortletDriver driver;

	private Fixture() throws Exception {
		driver = new PortletDriver(host);
	}

	private static Host host;

}
