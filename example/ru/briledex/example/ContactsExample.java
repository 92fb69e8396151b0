/*
 * Command-line driver that loads a data file into a Store, builds a Host from it and runs one
 * named job against the module's registered components, printing every result to standard output.
 * main makes sure it runs under BundleLoader, then sorts the trailing arguments into plain
 * arguments, the settings as, realAs, site and pref.*, and request parameters. It hands these to
 * run, which dispatches on the job name. The print and text helpers render attributes, users,
 * collections, maps and beans recursively with growing indentation. Only the permissions job
 * changes the store before the Host is built.
 */
package ru.briledex.example;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.FriendlyURLMapper;
import com.liferay.portal.kernel.portlet.FriendlyURLMapperThreadLocal;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.template.TemplateHandler;
import com.liferay.portal.kernel.template.TemplateVariableGroup;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.upgrade.registry.UpgradeStepRegistrator;
import com.liferay.registry.ServiceReference;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import ru.briledex.contacts.award.model.Award;
import ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO;
import ru.briledex.profile.util.ActiveAreaUtil;
import ru.briledex.stub.Bean;
import ru.briledex.stub.BundleLoader;
import ru.briledex.stub.Host;
import ru.briledex.stub.PortletDriver;
import ru.briledex.stub.Store;
import ru.briledex.stub.Upgrades;

/**
 * Plays the portal's part for this module: loads a data file into the stand-in portal (stubs/),
 * starts the module's components and runs one job: {@code <data file> <job> [arguments]
 * [name=value ...]}; see the README.
 */
public class ContactsExample {

	public static void main(String[] args) throws Exception {
		// When another class loader loaded this class, main reloads it through
		// BundleLoader.INSTANCE and calls main again there, so everything below runs under the
		// bundle's loader; the cast to Object makes invoke pass the whole String[] as the one
		// parameter instead of spreading it as the varargs array.
		if (!(ContactsExample.class.getClassLoader() instanceof BundleLoader)) {
			BundleLoader.INSTANCE.loadClass(ContactsExample.class.getName()).getMethod("main", String[].class).invoke(
				null, (Object)args);

			return;
		}

		// The data file and the job name are required; everything after them is optional.
		if (args.length < 2) {
			System.out.println("usage: <data file> <job> [arguments] [name=value ...]");

			return;
		}

		Store store = Store.load(Paths.get(args[0]));

		// The permissions job prints the stored rows first, then reads args[2] as the
		// addPermissions flag (Boolean.parseBoolean is true only for "true" in any letter case)
		// and stores it as a string under PERMISSIONS_PID before the Host is built from the store.
		if (args[1].equals("permissions")) {
			printPermissions(store, "before");

			Map<String, Object> configuration = new HashMap<>();

			configuration.put("addPermissions", String.valueOf(Boolean.parseBoolean(args[2])));
			store.configurations.put(PERMISSIONS_PID, configuration);
		}

		Host host = new Host(store);

		// Unsatisfied components are reported but the job still runs.
		if (!host.components.unsatisfied().isEmpty()) {
			System.out.println("unsatisfied components: " + host.components.unsatisfied());
		}
		List<String> arguments = new ArrayList<>();
		Map<String, String[]> parameters = new LinkedHashMap<>();
		PortletDriver driver = new PortletDriver(host);
		String as = null;
		String realAs = null;
		String site = null;

		// Arguments without '=' stay in order as plain arguments; the rest split at the first '=',
		// so "q=a=b" gives name q and value "a=b".
		for (String arg : Arrays.asList(args).subList(2, args.length)) {
			int equals = arg.indexOf('=');

			if (equals < 0) {
				arguments.add(arg);

				continue;
			}

			String name = arg.substring(0, equals);
			String value = arg.substring(equals + 1);

			if (name.equals("as")) {
				as = value;
			}
			else if (name.equals("realAs")) {
				realAs = value;
			}
			else if (name.equals("site")) {
				site = value;
			}
			else if (name.startsWith("pref.")) {
				// pref.<name>=v1,v2 writes and stores a preference of the portlet named by the
				// first plain argument, so that argument must come before any pref. entry; e.g.
				// pref.delta=5,10 stores delta as {"5","10"}.
				driver.preferences(arguments.get(0)).setValues(name.substring(5), value.split(","));
				driver.preferences(arguments.get(0)).store();
			}
			else {
				String[] values = parameters.get(name);

				// Repeated names accumulate, so "id=1 id=2" yields {"1","2"}; the LinkedHashMap
				// keeps the order in which names first appear.
				parameters.put(name, (values == null) ? new String[] {value} : append(values, value));
			}
		}

		// Runs after parsing so the last as, realAs and site values are known; any not given is
		// passed as null.
		driver.as(as, realAs, site);

		try {
			new ContactsExample(host, driver).run(args[1], arguments, parameters);
		}
		catch (Exception e) {
			// Follows getCause to the innermost exception so a wrapped failure prints with its
			// root cause; when e has no cause, only e is printed.
			Throwable cause = e;

			while (cause.getCause() != null) {
				cause = cause.getCause();
			}

			System.out.println("error: " + e + ((cause == e) ? "" : " caused by " + cause));
		}
	}

	public ContactsExample(Host host, PortletDriver driver) {
		this.host = host;
		this.driver = driver;
	}

	public void run(String job, List<String> arguments, Map<String, String[]> parameters) throws Exception {
		// The first plain argument, or null when there is none, is a portlet name for most jobs
		// and a screen name for index and active-area-links.
		String portletName = arguments.isEmpty() ? null : arguments.get(0);

		switch (job) {
			case "render":
				printRequest(driver.render(portletName, parameters));

				break;
			case "action":
				printRequest(driver.action(portletName, parameters));
				// After an action or resource request, printUser shows the stored user named by
				// profileUserId, so the request's effect on that user is visible.
				printUser(parameters);

				break;
			case "resource":
				// Resource requests default to the /edit-profile/edit_user resource id unless
				// p_p_resource_id was given.
				parameters.putIfAbsent("p_p_resource_id", new String[] {"/edit-profile/edit_user"});
				printRequest(driver.resource(portletName, parameters));
				printUser(parameters);

				break;
			case "configure":
				printRequest(driver.configure(portletName, parameters));

				break;
			case "configuration-page":
				HttpServletRequest request = driver.configurationPage(portletName);

				print("view", request.getAttribute(PortletDriver.VIEW));

				for (String name : Collections_list(request.getAttributeNames())) {
					print(name, request.getAttribute(name));
				}

				break;
			case "index":
				index(portletName);

				break;
			case "permissions":
				printPermissions(host.store, "after");

				break;
			case "templates":
				templates();

				break;
			case "url":
				url(portletName, arguments.get(1));

				break;
			case "upgrade":
				upgrade();

				break;
			case "active-area-links":
				User user = host.store.first(User.class, bean -> portletName.equals(bean.get("screenName")));

				print("links", ActiveAreaUtil.getActiveAreaUserLinks(user.getUserId(), driver.themeDisplay()));

				break;
			default:
				System.out.println("unknown job: " + job);
		}
	}

	/**
	 * Returns a new array one longer with value at the end; e.g. {"1"} and "2" give {"1","2"}.
	 */
	private static String[] append(String[] values, String value) {
		String[] result = Arrays.copyOf(values, values.length + 1);

		result[values.length] = value;

		return result;
	}

	/**
	 * Drops names beginning with "stub.", "javax.portlet." or ".", and names made only of capitals
	 * and underscores such as PORTLET_DISPLAY_TEMPLATE, then sorts the rest in natural order so
	 * the output is stable.
	 */
	private static List<String> Collections_list(Enumeration<String> names) {
		List<String> list = new ArrayList<>();

		while (names.hasMoreElements()) {
			String name = names.nextElement();

			if (!name.matches("stub\\..*|javax\\.portlet\\..*|\\..*|[A-Z_]+")) {
				list.add(name);
			}
		}

		list.sort(null);

		return list;
	}

	/**
	 * Prints each field of the search document built for the first user with that screen name,
	 * ordered by field key, with several values joined by commas.
	 */
	private void index(String screenName) throws Exception {
		User user = host.store.first(User.class, bean -> screenName.equals(bean.get("screenName")));

		if (user == null) {
			System.out.println("no user with the screen name " + screenName);

			return;
		}

		Document document = host.indexer.getDocument(user);

		for (Field field : new TreeMap<>(document.getFields()).values()) {
			System.out.println(field.getName() + ": " + String.join(", ", field.getValues()));
		}
	}

	/** Role User's company-scope actions on users and organizations. */
	private static void printPermissions(Store store, String when) {
		// Permission rows are matched on the first Company row's id, the resource name, company
		// scope and the id of the role named User.
		long companyId = Bean.of(store.rows(Company.class).get(0)).id();
		Role role = store.first(Role.class, bean -> "User".equals(bean.get("name")));

		for (String name : new String[] {User.class.getName(), Organization.class.getName()}) {
			ResourcePermission permission = store.first(
				ResourcePermission.class,
				bean -> Store.has(bean, "companyId", companyId) && name.equals(bean.get("name")) &&
					Store.has(bean, "scope", ResourceConstants.SCOPE_COMPANY) &&
					Store.has(bean, "roleId", role.getRoleId()));

			System.out.println(
				when + ": role User on " + name + ": " +
					((permission == null) ? "no permission row" : "actions=[" + Bean.of(permission).get("actions") + "]"));
		}
	}

	/**
	 * For each registered TemplateHandler, prints its component name, display name, class name and
	 * resource name, the variable names of each group offered for class PK 0 and language ftl, and
	 * the key and script file of each default template.
	 */
	private void templates() throws Exception {
		for (ServiceReference<TemplateHandler> reference : host.registry.getServiceReferences(
				TemplateHandler.class, "(objectClass=" + TemplateHandler.class.getName() + ")")) {
			TemplateHandler handler = host.registry.getService(reference);

			System.out.println(reference.getProperty("component.name"));
			System.out.println("  name: " + handler.getName(LocaleUtil.getDefault()));
			System.out.println("  className: " + handler.getClassName());
			System.out.println("  resourceName: " + handler.getResourceName());

			for (TemplateVariableGroup group : handler.getTemplateVariableGroups(0, "ftl", LocaleUtil.getDefault()).values()) {
				List<String> names = new ArrayList<>();

				group.getTemplateVariableDefinitions().forEach(definition -> names.add(definition.getName()));
				System.out.println("  variables " + group.getLabel() + ": " + names);
			}

			for (Element element : handler.getDefaultTemplateElements()) {
				System.out.println(
					"  default template: " + element.elementText("template-key") + " (" +
						element.elementText("script-file") + ")");
			}
		}
	}

	private void url(String portletName, String path) throws Exception {
		// Takes the first FriendlyURLMapper registered for the portlet name; with none, next()
		// throws NoSuchElementException and main reports it as an error.
		FriendlyURLMapper mapper = host.registry.getServices(
			FriendlyURLMapper.class,
			"(&(objectClass=" + FriendlyURLMapper.class.getName() + ")(javax.portlet.name=" + portletName + "))").iterator().next();
		Map<String, String[]> params = new TreeMap<>();

		FriendlyURLMapperThreadLocal.setPRPIdentifiers(new HashMap<>());
		mapper.populateParams(path, params, new HashMap<>());

		params.forEach((key, values) -> System.out.println(key + "=" + String.join(",", values)));

		if (params.isEmpty()) {
			System.out.println("no route of " + portletName + " matches " + path);
		}
	}

	/**
	 * Prints the schema version and stored data, runs every registered UpgradeStepRegistrator
	 * against the store, printing what Upgrades.run returns for each, then prints the same state
	 * again for comparison.
	 */
	private void upgrade() throws Exception {
		System.out.println("schema version: " + host.store.schemaVersion);
		printStoredData("before");

		for (UpgradeStepRegistrator registrator : host.registry.getServices(
				UpgradeStepRegistrator.class, "(objectClass=" + UpgradeStepRegistrator.class.getName() + ")")) {
			System.out.println("ran: " + Upgrades.run(registrator, host.store));
		}

		System.out.println("schema version: " + host.store.schemaVersion);
		printStoredData("after");
	}

	private void printStoredData(String when) {
		for (PortletPreferences preferences : host.store.rows(PortletPreferences.class)) {
			System.out.println(when + ": preferences " + preferences.getPortletId() + ": " + preferences.getPreferences());
		}

		for (DDMTemplate template : host.store.rows(DDMTemplate.class)) {
			// Newlines in the script are escaped so each template prints on one line.
			System.out.println(
				when + ": template " + template.getTemplateKey() + " (group " + template.getGroupId() + "): " +
					template.getScript().replace("\n", "\\n"));
		}
	}

	/**
	 * Prints view, redirect and content first, then the remaining request attributes, the session
	 * login attribute, the stored preferences and the keys of session messages and errors; an
	 * error value that is a Throwable adds its message.
	 */
	private void printRequest(PortletRequest request) {
		print("view", request.getAttribute(PortletDriver.VIEW));
		print("redirect", request.getAttribute(PortletDriver.REDIRECT));
		print("content", request.getAttribute(PortletDriver.CONTENT));

		for (String name : Collections_list(request.getAttributeNames())) {
			print(name, request.getAttribute(name));
		}

		print("signed in again as", driver.session.getAttribute("stub.login"));
		print("stored preferences", ((PortletDriver.Preferences)request.getPreferences()).stored);
		for (String key : SessionMessages.keySet(request)) {
			print("session message", key);
		}
		for (String key : SessionErrors.keySet(request)) {
			Object error = SessionErrors.get(request, key);

			print("session error", key + ((error instanceof Throwable) ? ": " + ((Throwable)error).getMessage() : ""));
		}
	}

	private void printUser(Map<String, String[]> parameters) {
		// Uses only the first profileUserId value; without that parameter nothing is printed, and
		// a non-numeric value makes Long.parseLong throw.
		String[] userId = parameters.get("profileUserId");
		User user = (userId == null) ? null : host.store.get(User.class, Long.parseLong(userId[0]));

		if (user != null) {
			print("user after", Bean.of(user).values());
		}
	}

	private void print(String name, Object value) {
		// Null values are skipped, so attributes the request never set print nothing.
		if (value == null) {
			return;
		}

		// A view path is looked up on the class path under META-INF/resources; e.g.
		// "/contacts/view.jsp" checks "META-INF/resources/contacts/view.jsp" and prints MISSING if
		// it is absent.
		if (name.equals("view")) {
			boolean exists = getClass().getClassLoader().getResource("META-INF/resources" + value) != null;

			System.out.println("view: " + value + (exists ? " (exists)" : " (MISSING)"));

			return;
		}

		System.out.println(name + ": " + text(value, "  "));
	}

	/**
	 * Formats by type and recurses into containers, adding two spaces of indent per level; the
	 * order of checks lets the narrower type win, e.g. String[] is joined by commas before the
	 * Object[] branch could list it.
	 */
	private String text(Object value, String indent) {
		if (value instanceof SearchContainer) {
			SearchContainer<?> searchContainer = (SearchContainer<?>)value;

			return "total=" + searchContainer.getTotal() + " delta=" + searchContainer.getDelta() + " emptyResultsMessage=" +
				searchContainer.getEmptyResultsMessage() + text(searchContainer.getResults(), indent);
		}
		else if (value instanceof User) {
			User user = (User)value;
			StringBuilder sb = new StringBuilder(user.getFullName() + " (" + user.getScreenName() + ")");

			// A birthday that cannot be formatted, such as a null one, prints as "?" and the rest
			// of the output goes on.
			try {
				sb.append(" birthday=" + new SimpleDateFormat("dd.MM.yyyy").format(user.getBirthday()));
			}
			catch (Exception e) {
				sb.append(" birthday=?");
			}

			// UserDTO is tested inside the User branch, so such a user also shows its award count.
			if (value instanceof UserDTO) {
				sb.append(" awards=" + ((UserDTO)value).getAwardCount());
			}

			return sb.toString();
		}
		else if (value instanceof Award) {
			return ((Award)value).getTitle();
		}
		else if (value instanceof Collection) {
			// Starts with the size, e.g. "[2]", then puts each element on its own line at the
			// current indent.
			StringBuilder sb = new StringBuilder("[" + ((Collection<?>)value).size() + "]");

			for (Object element : (Collection<?>)value) {
				sb.append("\n" + indent + text(element, indent + "  "));
			}

			return sb.toString();
		}
		else if (value instanceof Map) {
			StringBuilder sb = new StringBuilder();

			// The TreeMap copy prints entries sorted by key; keys that are not mutually comparable
			// make it throw ClassCastException.
			for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>)value).entrySet()) {
				sb.append("\n" + indent + entry.getKey() + "=" + text(entry.getValue(), indent + "  "));
			}

			return sb.toString();
		}
		else if (value instanceof String[]) {
			return String.join(",", (String[])value);
		}
		else if (value instanceof Object[]) {
			return text(Arrays.asList((Object[])value), indent);
		}
		else if (value instanceof int[]) {
			return Arrays.toString((int[])value);
		}
		else if (value instanceof Calendar) {
			return new SimpleDateFormat("dd.MM.yyyy").format(((Calendar)value).getTime());
		}
		else if (value instanceof Date) {
			return new SimpleDateFormat("dd.MM.yyyy").format((Date)value);
		}
		else if ((Bean.of(value) != null) && (Bean.of(value).get("name") != null)) {
			return Bean.of(value).get("name") + " (" + Bean.of(value).id() + ")";
		}
		else if (java.lang.reflect.Proxy.isProxyClass(value.getClass()) ||
				 value.getClass().getName().endsWith("Snapshot")) {
			return value.getClass().getInterfaces()[0].getSimpleName();
		}

		return String.valueOf(value);
	}

	/**
	 * Configuration PID under which the permissions job stores addPermissions.
	 */
	private static final String PERMISSIONS_PID =
		"ru.briledex.contacts.portlet.configuration.ContactsCompanyConfiguration";

	private final PortletDriver driver;
	private final Host host;

}
