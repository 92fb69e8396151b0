/*
 * Stand-in for the portal's local services (UserLocalService, OrganizationLocalService,
 * GroupLocalService, RoleLocalService...): only the members this module's jobs reach, over the
 * Store's tables.
 */
package ru.briledex.stub;

import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.UserPasswordException;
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
import com.liferay.portal.kernel.model.UserGroupRoleModel;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionThreadLocal;
import com.liferay.portal.kernel.service.ServiceContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Services {

	/** Base of the services: dynamic queries over one table. */
	public static class Base {

		public DynamicQuery dynamicQuery() {
			return new StubDynamicQuery(store, modelClass);
		}

		@SuppressWarnings("unchecked")
		public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
			return dynamicQuery.list();
		}

		public Base(Store store, Class<?> modelClass) {
			this.store = store;
			this.modelClass = modelClass;
		}

		protected final Class<?> modelClass;
		protected final Store store;

	}

	public static class Users extends Base {

		public User fetchUser(long userId) {
			return store.get(User.class, userId);
		}

		public User fetchUserByScreenName(long companyId, String screenName) {
			return store.first(
				User.class, bean -> Store.has(bean, "companyId", companyId) && Store.has(bean, "screenName", screenName));
		}

		public User getUser(long userId) throws PortalException {
			return found(fetchUser(userId), "{userId=" + userId + "}");
		}

		public User getUserByEmailAddress(long companyId, String emailAddress) throws PortalException {
			return found(
				store.first(
					User.class,
					bean -> Store.has(bean, "companyId", companyId) &&
						String.valueOf(bean.get("emailAddress")).equalsIgnoreCase(emailAddress)),
				"{emailAddress=" + emailAddress + "}");
		}

		public List<User> getOrganizationUsers(long organizationId) {
			return store.rows(User.class, bean -> Store.has(bean, "organizationIds", organizationId));
		}

		/**
		 * passwordReset is ignored and the password is kept as given, whereas the portal also sets
		 * the user's password-reset flag and stores the password encrypted.
		 */
		public User updatePassword(long userId, String password1, String password2, boolean passwordReset)
			throws PortalException {

			if (!Objects.equals(password1, password2)) {
				throw new UserPasswordException.MustMatch(userId);
			}

			// The password policy: at least six characters

			if (password1.length() < 6) {
				throw new UserPasswordException.MustBeLonger(userId, 6);
			}

			User user = getUser(userId);

			user.setPassword(password1);

			return user;
		}

		/**
		 * Only the screen name, email address, comments, names, job title, portrait and birthday
		 * are applied. The other arguments, such as the passwords, groupIds, organizationIds,
		 * roleIds and userGroupIds, are ignored here, while the portal's updateUser applies them
		 * as well.
		 */
		public User updateUser(
				long userId, String oldPassword, String newPassword1, String newPassword2, boolean passwordReset,
				String reminderQueryQuestion, String reminderQueryAnswer, String screenName, String emailAddress,
				long facebookId, String openId, boolean hasPortrait, byte[] portraitBytes, String languageId,
				String timeZoneId, String greeting, String comments, String firstName, String middleName,
				String lastName, long prefixId, long suffixId, boolean male, int birthdayMonth, int birthdayDay,
				int birthdayYear, String smsSn, String facebookSn, String jabberSn, String skypeSn, String twitterSn,
				String jobTitle, long[] groupIds, long[] organizationIds, long[] roleIds,
				List<UserGroupRole> userGroupRoles, long[] userGroupIds, ServiceContext serviceContext)
			throws PortalException {

			User user = getUser(userId);

			user.setScreenName(screenName);
			user.setEmailAddress(emailAddress);
			user.setComments(comments);
			user.setFirstName(firstName);
			user.setMiddleName(middleName);
			user.setLastName(lastName);
			user.setJobTitle(jobTitle);

			if (portraitBytes != null) {
				Bean.of(user).values().put("portrait", new String(portraitBytes, StandardCharsets.UTF_8));
			}

			Bean.of(user).values().put(
				"birthday", String.format("%04d-%02d-%02d", birthdayYear, birthdayMonth + 1, birthdayDay));

			return user;
		}

		protected Users(Store store) {
			super(store, User.class);
		}

		private User found(User user, String key) throws NoSuchUserException {
			if (user == null) {
				throw new NoSuchUserException("No User exists with the key " + key);
			}

			return user;
		}

	}

	/** The DLAppService: a document is read by its owner or by a role with VIEW on it. */
	public static class Documents extends Base {

		public FileEntry getFileEntry(long fileEntryId) throws PortalException {
			FileEntry fileEntry = store.get(FileEntry.class, fileEntryId);
			PermissionChecker permissionChecker = PermissionThreadLocal.getPermissionChecker();

			if (fileEntry == null) {
				throw new NoSuchFileEntryException("No FileEntry exists with the primary key " + fileEntryId);
			}

			if ((fileEntry.getUserId() != permissionChecker.getUserId()) &&
				!permissionChecker.hasPermission(
					fileEntry.getGroupId(), DLFileEntry.class.getName(), String.valueOf(fileEntryId), ActionKeys.VIEW)) {

				throw new PrincipalException.MustHavePermission(
					permissionChecker, DLFileEntry.class.getName(), fileEntryId, ActionKeys.VIEW);
			}

			return fileEntry;
		}

		protected Documents(Store store) {
			super(store, FileEntry.class);
		}

	}

	public static class Organizations extends Base {

		public Organization fetchOrganization(long organizationId) {
			return store.get(Organization.class, organizationId);
		}

		protected Organizations(Store store) {
			super(store, Organization.class);
		}

	}

	public static class Groups extends Base {

		public Group fetchGroup(long groupId) {
			return store.get(Group.class, groupId);
		}

		/**
		 * Unlike GroupLocalService, which throws NoSuchGroupException for an unknown id, this stub
		 * returns null, just as fetchGroup does.
		 */
		public Group getGroup(long groupId) {
			return fetchGroup(groupId);
		}

		/**
		 * start and end are ignored here, so every group of the company comes back, whereas the
		 * portal returns only that range.
		 */
		public List<Group> getCompanyGroups(long companyId, int start, int end) {
			return store.rows(Group.class, bean -> Store.has(bean, "companyId", companyId));
		}

		public List<Group> getOrganizationsGroups(List<Organization> organizations) {
			return organizations.stream().map(organization -> store.get(Group.class, organization.getGroupId())).collect(
				Collectors.toList());
		}

		public List<Group> getOrganizationsRelatedGroups(List<Organization> organizations) {
			return related(organizations.stream().map(Organization::getOrganizationId).collect(Collectors.toList()),
				"relatedOrganizationIds");
		}

		public List<Group> getUserGroupsGroups(List<UserGroup> userGroups) {
			return userGroups.stream().map(
				userGroup -> store.get(Group.class, (Long)Bean.convert(Bean.of(userGroup).get("groupId"), long.class))).collect(
				Collectors.toList());
		}

		public List<Group> getUserGroupsRelatedGroups(List<UserGroup> userGroups) {
			return related(userGroups.stream().map(UserGroup::getUserGroupId).collect(Collectors.toList()),
				"relatedUserGroupIds");
		}

		protected Groups(Store store) {
			super(store, Group.class);
		}

		private List<Group> related(List<Long> ids, String property) {
			return store.rows(Group.class, bean -> ids.stream().anyMatch(id -> Store.has(bean, property, id)));
		}

	}

	public static class Roles extends Base {

		public Role fetchRole(long companyId, String name) {
			return store.first(Role.class, bean -> Store.has(bean, "companyId", companyId) && name.equals(bean.get("name")));
		}

		/**
		 * An unknown id gives null in this stub, while the portal's RoleLocalService throws
		 * NoSuchRoleException.
		 */
		public Role getRole(long roleId) {
			return store.get(Role.class, roleId);
		}

		public List<Role> getRoles(long companyId, int[] types) {
			return store.rows(
				Role.class,
				bean -> Store.has(bean, "companyId", companyId) &&
					Arrays.stream(types).anyMatch(type -> Store.has(bean, "type", type)));
		}

		public List<Role> getGroupRoles(long groupId) {
			return Arrays.stream(Store.ids(Bean.of(store.get(Group.class, groupId)).get("roleIds"))).mapToObj(
				this::getRole).collect(Collectors.toList());
		}

		public boolean hasGroupRoles(long groupId) {
			return !getGroupRoles(groupId).isEmpty();
		}

		protected Roles(Store store) {
			super(store, Role.class);
		}

	}

	public static class UserGroupRoles extends Base {

		public List<UserGroupRole> getUserGroupRoles(long userId, long groupId) {
			return store.rows(
				UserGroupRole.class, bean -> Store.has(bean, "userId", userId) && Store.has(bean, "groupId", groupId));
		}

		public boolean hasUserGroupRole(long userId, long groupId, String roleName) {
			return getUserGroupRoles(userId, groupId).stream().map(UserGroupRoleModel::getRoleId).map(
				roleId -> store.get(Role.class, roleId)).anyMatch(role -> roleName.equals(role.getName()));
		}

		public List<UserGroupGroupRole> getUserGroupGroupRolesByUser(long userId, long groupId) {
			long[] userGroupIds = store.get(User.class, userId).getUserGroupIds();

			return store.rows(
				UserGroupGroupRole.class,
				bean -> Store.has(bean, "groupId", groupId) &&
					Arrays.stream(userGroupIds).anyMatch(id -> Store.has(bean, "userGroupId", id)));
		}

		protected UserGroupRoles(Store store) {
			super(store, UserGroupRole.class);
		}

	}

	public static class ResourcePermissions extends Base {

		public ResourcePermission fetchResourcePermission(
			long companyId, String name, int scope, String primKey, long roleId) {

			return store.first(
				ResourcePermission.class,
				bean -> Store.has(bean, "companyId", companyId) && name.equals(bean.get("name")) &&
					Store.has(bean, "scope", scope) && primKey.equals(bean.get("primKey")) &&
					Store.has(bean, "roleId", roleId));
		}

		/**
		 * Each call adds a new row, even when a row for the same company, name, scope, primKey and
		 * role already exists. The portal instead adds the action to that existing permission, and
		 * fetchResourcePermission here finds only the first such row.
		 */
		public void addResourcePermission(
			long companyId, String name, int scope, String primKey, long roleId, String actionId) {

			Map<String, Object> values = new HashMap<>();

			values.put("companyId", String.valueOf(companyId));
			values.put("name", name);
			values.put("scope", String.valueOf(scope));
			values.put("primKey", primKey);
			values.put("roleId", String.valueOf(roleId));
			values.put("actions", actionId);
			store.add(ResourcePermission.class, "resourcePermissionId", values);
		}

		public void removeResourcePermission(
				long companyId, String name, int scope, String primKey, long roleId, String actionId)
			throws PortalException {

			ResourcePermission resourcePermission = fetchResourcePermission(companyId, name, scope, primKey, roleId);

			if (resourcePermission != null) {
				resourcePermission.removeResourceAction(actionId);
			}
		}

		public ResourcePermission updateResourcePermission(ResourcePermission resourcePermission) {
			store.put(resourcePermission);

			return resourcePermission;
		}

		protected ResourcePermissions(Store store) {
			super(store, ResourcePermission.class);
		}

	}

	public static class Preferences extends Base {

		public PortletPreferences updatePortletPreferences(PortletPreferences portletPreferences) {
			store.put(portletPreferences);

			return portletPreferences;
		}

		protected Preferences(Store store) {
			super(store, PortletPreferences.class);
		}

	}

	public static class Templates extends Base {

		public DDMTemplate addDDMTemplate(DDMTemplate template) {
			store.put(template);

			return template;
		}

		public List<DDMTemplate> getTemplates(long groupId, long classNameId) {
			return store.rows(
				DDMTemplate.class,
				bean -> Store.has(bean, "groupId", groupId) && Store.has(bean, "classNameId", classNameId));
		}

		public DDMTemplate updateDDMTemplate(DDMTemplate template) {
			store.put(template);

			return template;
		}

		protected Templates(Store store) {
			super(store, DDMTemplate.class);
		}

	}

	/** Companies, class names, layouts and the counter. */
	public static class Portal extends Base {

		public List<Company> getCompanies() {
			return store.rows(Company.class);
		}

		public long getClassNameId(String className) {
			return store.classNameId(className);
		}

		public Layout getLayout(long plid) throws PortalException {
			Layout layout = store.get(Layout.class, plid);

			if (layout == null) {
				// The portal's LayoutLocalService throws NoSuchLayoutException here, but this stub
				// throws a plain PortalException, so catch blocks written for that subclass miss
				// it.
				throw new PortalException("No Layout exists with the primary key " + plid);
			}

			return layout;
		}

		public long increment() {
			return store.nextId();
		}

		protected Portal(Store store) {
			super(store, Company.class);
		}

	}

	private Services() {
	}

}
