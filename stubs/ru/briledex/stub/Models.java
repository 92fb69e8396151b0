/*
 * Stand-in for the portal's model implementations (UserImpl, OrganizationImpl, GroupImpl...):
 * the behaviour of the model proxies beyond plain properties, read from the Store.
 */
package ru.briledex.stub;

import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.model.ExpandoColumn;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroup;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.briledex.widget.active.area.image.model.ActiveAreaImage;

/**
 * Picks, by model interface, an object whose methods give a model's behaviour beyond its plain
 * stored values. Each object reads the same values map, and the related models also read the
 * Store. Any other model class gets null.
 */
public class Models {

	public static Object behaviour(Store store, Class<?> modelClass, Map<String, Object> values) {
		if (modelClass == User.class) {
			return new UserModel(store, values);
		}
		else if (modelClass == Organization.class) {
			return new OrganizationModel(store, values);
		}
		else if (modelClass == Group.class) {
			return new GroupModel(store, values);
		}
		else if (modelClass == UserGroup.class) {
			return new Related(store, values);
		}
		else if (modelClass == Layout.class) {
			return new LayoutModel(store, values);
		}
		else if (modelClass == FileEntry.class) {
			return new FileEntryModel(values);
		}
		else if (modelClass == ResourcePermission.class) {
			return new ResourcePermissionModel(values);
		}
		else if (modelClass == ActiveAreaImage.class) {
			return new ActiveAreaImageModel(values);
		}

		return null;
	}

	public static class Related {

		public Group getGroup() {
			return store.get(Group.class, (Long)Bean.convert(values.get("groupId"), long.class));
		}

		public ExpandoBridge getExpandoBridge() {
			return Bean.service(ExpandoBridge.class, new Expando(store, values));
		}

		protected Related(Store store, Map<String, Object> values) {
			this.store = store;
			this.values = values;
		}

		protected final Store store;
		protected final Map<String, Object> values;

	}

	public static class LayoutModel extends Related {

		public String getName(Locale locale) {
			return LocalizationUtil.getLocalization((String)values.get("name"), LocaleUtil.toLanguageId(locale));
		}

		protected LayoutModel(Store store, Map<String, Object> values) {
			super(store, values);
		}

	}

	public static class FileEntryModel {

		public InputStream getContentStream() {
			return new ByteArrayInputStream(String.valueOf(values.get("content")).getBytes(StandardCharsets.UTF_8));
		}

		protected FileEntryModel(Map<String, Object> values) {
			this.values = values;
		}

		private final Map<String, Object> values;

	}

	public static class UserModel extends Related {

		public Date getBirthday() {
			return (Date)Bean.convert(values.getOrDefault("birthday", "1970-01-01 00:00"), Date.class);
		}

		public Contact getContact() {
			return Bean.of(Contact.class, "userId", values, this);
		}

		public String getFullName() {
			return String.join(
				" ",
				Arrays.asList(values.get("firstName"), values.get("middleName"), values.get("lastName")).stream().filter(
					s -> (s != null) && !String.valueOf(s).isEmpty()).map(String::valueOf).collect(Collectors.toList()));
		}

		public long[] getGroupIds() {
			return ids("groupIds");
		}

		public List<Group> getGroups() {
			return groups(ids("groupIds"));
		}

		public List<Group> getSiteGroups() {
			// Returns every group in groupIds without keeping only the sites, unlike the portal's
			// User.
			return getGroups();
		}

		public long[] getOrganizationIds() {
			return ids("organizationIds");
		}

		public List<Organization> getOrganizations() {
			return Arrays.stream(ids("organizationIds")).mapToObj(id -> store.get(Organization.class, id)).collect(
				Collectors.toList());
		}

		public boolean hasOrganization() {
			return ids("organizationIds").length > 0;
		}

		public long[] getRoleIds() {
			return ids("roleIds");
		}

		public List<Role> getRoles() {
			return Arrays.stream(ids("roleIds")).mapToObj(id -> store.get(Role.class, id)).collect(Collectors.toList());
		}

		public long[] getUserGroupIds() {
			return ids("userGroupIds");
		}

		public List<UserGroup> getUserGroups() {
			return Arrays.stream(ids("userGroupIds")).mapToObj(id -> store.get(UserGroup.class, id)).collect(
				Collectors.toList());
		}

		public int getStatus() {
			return (Integer)Bean.convert(values.getOrDefault("status", "0"), int.class);
		}

		public boolean isActive() {
			return getStatus() == 0;
		}

		public String getLanguageId() {
			// Always the portal's default locale, unlike the portal's User, which gives the user's
			// own language.
			return LocaleUtil.toLanguageId(LocaleUtil.getDefault());
		}

		public String getTimeZoneId() {
			// Fixed to UTC for every user, unlike the portal's User, which gives the time zone
			// stored on the user.
			return "UTC";
		}

		public boolean isMale() {
			return !"false".equals(values.get("male"));
		}

		protected UserModel(Store store, Map<String, Object> values) {
			super(store, values);
		}

		protected List<Group> groups(long[] groupIds) {
			return Arrays.stream(groupIds).mapToObj(id -> store.get(Group.class, id)).collect(Collectors.toList());
		}

		protected long[] ids(String name) {
			return Store.ids(values.get(name));
		}

	}

	public static class OrganizationModel extends UserModel {

		public Organization getParentOrganization() {
			return store.get(Organization.class, parentId());
		}

		public List<Organization> getSuborganizations() {
			return store.rows(
				Organization.class, bean -> Store.has(bean, "parentOrganizationId", values.get("organizationId")));
		}

		public boolean hasSuborganizations() {
			return !getSuborganizations().isEmpty();
		}

		public boolean isRoot() {
			return parentId() == 0;
		}

		protected OrganizationModel(Store store, Map<String, Object> values) {
			super(store, values);
		}

		private long parentId() {
			return (Long)Bean.convert(values.getOrDefault("parentOrganizationId", "0"), long.class);
		}

	}

	public static class GroupModel extends UserModel {

		public Group getParentGroup() {
			return store.get(Group.class, getParentGroupId());
		}

		public long getParentGroupId() {
			return (Long)Bean.convert(values.getOrDefault("parentGroupId", "0"), long.class);
		}

		public boolean isGuest() {
			return "true".equals(values.get("guest"));
		}

		public boolean isUser() {
			return User.class.getName().equals(values.get("className"));
		}

		protected GroupModel(Store store, Map<String, Object> values) {
			super(store, values);
		}

	}

	public static class ResourcePermissionModel {

		public void addResourceAction(String actionId) {
			Set<String> actions = actions();

			actions.add(actionId);
			values.put("actions", String.join(",", actions));
		}

		public void removeResourceAction(String actionId) {
			Set<String> actions = actions();

			actions.remove(actionId);
			values.put("actions", String.join(",", actions));
		}

		/**
		 * Actions are kept as a comma-joined list of action ids under "actions", not as the
		 * portal's bitmask in actionIds. Duplicates and empty items drop out each time the set is
		 * rebuilt.
		 */
		public Set<String> actions() {
			Set<String> actions = new LinkedHashSet<>();

			for (String action : String.valueOf(values.getOrDefault("actions", "")).split(",")) {
				if (!action.isEmpty()) {
					actions.add(action);
				}
			}

			return actions;
		}

		protected ResourcePermissionModel(Map<String, Object> values) {
			this.values = values;
		}

		private final Map<String, Object> values;

	}

	public static class ActiveAreaImageModel {

		public String getTitle(Locale locale) {
			String title = (String)values.get("title");

			return (title == null) ? null : LocalizationUtil.getLocalization(title, LocaleUtil.toLanguageId(locale), false);
		}

		protected ActiveAreaImageModel(Map<String, Object> values) {
			this.values = values;
		}

		private final Map<String, Object> values;

	}

	/** The custom fields of a model, typed by the data file's "expando" rows. */
	public static class Expando {

		public Serializable getAttribute(String name, boolean secure) {
			// The secure flag is ignored, so no view permission is checked, unlike the portal's
			// ExpandoBridge.
			return getAttributes().get(name);
		}

		public Map<String, Serializable> getAttributes() {
			Map<String, Serializable> attributes = new LinkedHashMap<>();

			for (String name : columns().keySet()) {
				Serializable value = expando().get(name);

				attributes.put(name, (value != null) ? value : store.expandoValue(className, name, null));
			}

			return attributes;
		}

		public Map<String, Serializable> getAttributes(boolean secure) {
			// The secure flag is ignored here too, so every column comes back whatever the caller
			// may view.
			return getAttributes();
		}

		public void setAttribute(String name, Serializable value, boolean secure) {
			PermissionChecker permissionChecker = PermissionThreadLocal.getPermissionChecker();

			if (secure && !permissionChecker.hasPermission(0, ExpandoColumn.class.getName(), name, ActionKeys.UPDATE)) {
				throw new RuntimeException(
					new PrincipalException.MustHavePermission(
						permissionChecker, ExpandoColumn.class.getName(), 0, ActionKeys.UPDATE));
			}

			expando().put(name, (value instanceof String) ? store.expandoValue(className, name, (String)value) : value);
		}

		public Expando(Store store, Map<String, Object> values) {
			this.store = store;
			this.values = values;
			this.className = String.valueOf(values.get("modelClassName"));
		}

		private Map<String, String> columns() {
			return store.expandoTypes.getOrDefault(className, new LinkedHashMap<>());
		}

		@SuppressWarnings("unchecked")
		private Map<String, Serializable> expando() {
			return (Map<String, Serializable>)values.get("expando");
		}

		private final String className;
		private final Store store;
		private final Map<String, Object> values;

	}

}
