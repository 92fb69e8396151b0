/*
 * Stand-in for the portal database: in-memory tables of model proxies (see Bean), loaded from the
 * plain data file the README documents, one row a line: "<kind> name=value ...".
 */
package ru.briledex.stub;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.model.UserGroupGroupRole;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.repository.model.FileEntry;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.briledex.contacts.award.model.Award;
import ru.briledex.contacts.award.model.AwardLink;
import ru.briledex.widget.active.area.image.model.ActiveArea;
import ru.briledex.widget.active.area.image.model.ActiveAreaImage;

public class Store {

	/** Data file kinds: model interface and primary key property. */
	public static final Map<String, Object[]> KINDS = new LinkedHashMap<>();

	static {
		KINDS.put("company", new Object[] {Company.class, "companyId"});
		KINDS.put("user", new Object[] {User.class, "userId"});
		KINDS.put("organization", new Object[] {Organization.class, "organizationId"});
		KINDS.put("site", new Object[] {Group.class, "groupId"});
		KINDS.put("usergroup", new Object[] {UserGroup.class, "userGroupId"});
		KINDS.put("role", new Object[] {Role.class, "roleId"});
		KINDS.put("usergrouprole", new Object[] {UserGroupRole.class, "id"});
		KINDS.put("usergroupgrouprole", new Object[] {UserGroupGroupRole.class, "id"});
		KINDS.put("permission", new Object[] {ResourcePermission.class, "resourcePermissionId"});
		KINDS.put("preferences", new Object[] {PortletPreferences.class, "portletPreferencesId"});
		KINDS.put("template", new Object[] {DDMTemplate.class, "templateId"});
		KINDS.put("layout", new Object[] {Layout.class, "plid"});
		KINDS.put("fileentry", new Object[] {FileEntry.class, "fileEntryId"});
		KINDS.put("award", new Object[] {Award.class, "awardId"});
		KINDS.put("awardlink", new Object[] {AwardLink.class, "awardLinkId"});
		KINDS.put("activearea", new Object[] {ActiveArea.class, "activeareaId"});
		KINDS.put("activeareaimage", new Object[] {ActiveAreaImage.class, "activeareaimageId"});
	}

	public static Store load(Path path) throws IOException {
		Store store = new Store();

		store.read(path);

		return store;
	}

	public void read(Path path) throws IOException {
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
			line = line.trim();

			if (!line.isEmpty() && !line.startsWith("#")) {
				row(line);
			}
		}
	}

	/** Empties the tables, as a new database, keeping class name ids and configurations. */
	public void reset() {
		tables.clear();
		expandoTypes.clear();
		schemaVersion = "0.0.0";
	}

	/** Adds one data file line; returns the model proxy it made, if any. */
	public Object row(String line) {
		String kind = line.split("\\s+", 2)[0];
		Map<String, Object> values = new LinkedHashMap<>();
		Matcher matcher = FIELD.matcher(line.substring(kind.length()));

		while (matcher.find()) {
			String value = (matcher.group(2) != null) ? matcher.group(2) : matcher.group(3);

			values.put(matcher.group(1), value.replace("\\n", "\n").replace("\\\"", "\""));
		}

		if (kind.equals("expando")) {
			expandoTypes.computeIfAbsent((String)values.get("className"), k -> new LinkedHashMap<>()).put(
				(String)values.get("name"), (String)values.get("type"));

			return null;
		}
		else if (kind.equals("config")) {
			configurations.computeIfAbsent((String)values.remove("pid"), k -> new HashMap<>()).putAll(values);

			return null;
		}
		else if (kind.equals("release")) {
			schemaVersion = (String)values.get("schemaVersion");

			return null;
		}

		Object[] type = KINDS.get(kind);

		if (type == null) {
			throw new IllegalArgumentException("Unknown kind: " + line);
		}

		return add((Class<?>)type[0], (String)type[1], values);
	}

	public <T> T add(Class<T> modelClass, String idName, Map<String, Object> values) {
		if (!values.containsKey(idName)) {
			values.put(idName, String.valueOf(++counter));
		}

		if (values.containsKey("className")) {
			values.put("classNameId", classNameId((String)values.get("className")));
		}

		Map<String, Serializable> expando = new LinkedHashMap<>();

		for (String key : new ArrayList<>(values.keySet())) {
			if (key.startsWith("expando.")) {
				String name = key.substring(8);

				expando.put(name, expandoValue(modelClass.getName(), name, (String)values.remove(key)));
			}
		}

		values.put("expando", expando);
		values.put("modelClassName", modelClass.getName());

		T model = Bean.of(modelClass, idName, values, Models.behaviour(this, modelClass, values));

		put(model);

		// A User gets a group only when its line carries groupId, whereas the portal makes a
		// personal group for every user. An Organization or UserGroup always gets one, as in the
		// portal.
		if ((modelClass == Organization.class) || (modelClass == UserGroup.class) ||
			((modelClass == User.class) && values.containsKey("groupId"))) {

			Map<String, Object> groupValues = new LinkedHashMap<>();

			values.putIfAbsent("groupId", String.valueOf(++counter));
			groupValues.put("groupId", values.get("groupId"));
			groupValues.put("companyId", values.get("companyId"));
			groupValues.put("name", values.get("name"));
			groupValues.put("className", modelClass.getName());
			groupValues.put("classPK", String.valueOf(Bean.of(model).id()));
			groupValues.put("site", "false");
			groupValues.put("roleIds", values.get("groupRoleIds"));

			add(Group.class, "groupId", groupValues);
		}

		return model;
	}

	public long nextId() {
		return ++counter;
	}

	public long classNameId(String className) {
		return classNameIds.computeIfAbsent(className, k -> (long)(classNameIds.size() + 1));
	}

	public Serializable expandoValue(String className, String name, String text) {
		String type = expandoTypes.getOrDefault(className, new HashMap<>()).getOrDefault(name, "string");

		if (type.equals("integer")) {
			return (text == null) ? 0 : Integer.valueOf(text);
		}
		else if (type.equals("localized")) {
			HashMap<Locale, String> map = new HashMap<>();

			for (String part : (text == null) ? new String[0] : text.split("\\|")) {
				String[] pair = part.split(":", 2);

				map.put((Locale)Bean.convert(pair[0], Locale.class), pair[1]);
			}

			return map;
		}

		return (text == null) ? "" : text;
	}

	public <T> T get(Class<T> modelClass, long id) {
		return modelClass.cast(tables.getOrDefault(modelClass, new LinkedHashMap<>()).get(id));
	}

	public void put(Object model) {
		Class<?> modelClass = model.getClass().getInterfaces()[0];

		tables.computeIfAbsent(modelClass, k -> new LinkedHashMap<>()).put(Bean.of(model).id(), model);
	}

	public <T> List<T> rows(Class<T> modelClass) {
		return tables.getOrDefault(modelClass, new LinkedHashMap<>()).values().stream().map(
			modelClass::cast).collect(Collectors.toList());
	}

	public <T> List<T> rows(Class<T> modelClass, Predicate<Bean> predicate) {
		return rows(modelClass).stream().filter(row -> predicate.test(Bean.of(row))).collect(Collectors.toList());
	}

	public <T> T first(Class<T> modelClass, Predicate<Bean> predicate) {
		List<T> rows = rows(modelClass, predicate);

		return rows.isEmpty() ? null : rows.get(0);
	}

	/** True when the bean's property, as text, equals the value or one of a comma list. */
	public static boolean has(Bean bean, String name, Object value) {
		Object property = bean.get(name);

		if (property == null) {
			return false;
		}

		for (String part : String.valueOf(property).split(",")) {
			if (part.trim().equals(String.valueOf(value))) {
				return true;
			}
		}

		return false;
	}

	public static long[] ids(Object property) {
		if ((property == null) || String.valueOf(property).isEmpty()) {
			return new long[0];
		}

		return Pattern.compile(",").splitAsStream(String.valueOf(property)).mapToLong(
			s -> Long.parseLong(s.trim())).toArray();
	}

	public final Map<String, Map<String, Object>> configurations = new HashMap<>();
	public final Map<String, Map<String, String>> expandoTypes = new HashMap<>();
	public String schemaVersion = "0.0.0";

	private static final Pattern FIELD = Pattern.compile("([\\w.]+)=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S*))");

	private final Map<String, Long> classNameIds = new LinkedHashMap<>();
	private long counter = 100000;
	private final Map<Class<?>, Map<Long, Object>> tables = new HashMap<>();

}
