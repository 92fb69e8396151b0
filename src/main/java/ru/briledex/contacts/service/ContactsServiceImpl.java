/*
 * Derives an employee's manager, subordinates and colleagues from organization membership, where a
 * head is a member holding the Organization Administrator role in the organization's group.
 * getHead scans members in the order userLS returns them and takes the first head it finds. The
 * list methods collect users in a LinkedHashMap keyed by user id, so a user reached twice appears
 * once in first-found order, and the user themselves is removed at the end. A PortalException is
 * logged; the list methods then return what was collected, getManager returns null.
 */
package ru.briledex.contacts.service;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.RoleConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.UserGroupRoleLocalService;
import com.liferay.portal.kernel.service.UserLocalService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.contacts.api.ContactsService;

/**
 * Finds manager, subordinates and colleagues from the organizations and their heads.
 */
@Component(immediate = true, service = ContactsService.class)
public class ContactsServiceImpl implements ContactsService {

	@Override
	public List<User> getSubordinates(User user) {
		Map<Long, User> subordinates = new LinkedHashMap<>();

		try {
			for (Organization organization : user.getOrganizations()) {
				// Only organizations the user heads add subordinates.
				if (!isHead(user, organization)) {
					continue;
				}

				for (User member : userLS.getOrganizationUsers(organization.getOrganizationId())) {
					subordinates.put(member.getUserId(), member);
				}

				// Only the heads of direct sub-organizations are added, not their other members or
				// deeper levels.
				for (Organization suborganization : organization.getSuborganizations()) {
					User head = getHead(suborganization);

					if (head != null) {
						subordinates.put(head.getUserId(), head);
					}
				}
			}
		}
		catch (PortalException e) {
			LOG.error(e);
		}

		// Removed after collecting because the user is a member of the organizations they head.
		subordinates.remove(user.getUserId());

		return new ArrayList<>(subordinates.values());
	}

	@Override
	public User getManager(User user) {
		try {
			for (Organization organization : user.getOrganizations()) {
				// Walks each organization up its parent chain and returns the first head that is
				// not the user; e.g. a head of team T whose parent department D is headed by H
				// gets H, while a plain member of T gets T's head.
				while (organization != null) {
					User head = getHead(organization);

					if ((head != null) && (head.getUserId() != user.getUserId())) {
						return head;
					}

					organization = organization.getParentOrganization();
				}
			}
		}
		catch (PortalException e) {
			LOG.error(e);
		}

		return null;
	}

	@Override
	public List<User> getCollegues(User user) {
		Map<Long, User> collegues = new LinkedHashMap<>();

		try {
			for (Organization organization : user.getOrganizations()) {
				User head = getHead(organization);

				if (isHead(user, organization)) {
					continue;
				}

				for (User member : userLS.getOrganizationUsers(organization.getOrganizationId())) {
					// With no head, every member counts; the user is dropped later by the remove.
					if ((head == null) || (member.getUserId() != head.getUserId())) {
						collegues.put(member.getUserId(), member);
					}
				}
			}
		}
		catch (PortalException e) {
			LOG.error(e);
		}

		collegues.remove(user.getUserId());

		return new ArrayList<>(collegues.values());
	}

	/**
	 * Returns null when no member holds the role, which callers treat as an organization without a
	 * head.
	 */
	private User getHead(Organization organization) throws PortalException {
		for (User member : userLS.getOrganizationUsers(organization.getOrganizationId())) {
			if (isHead(member, organization)) {
				return member;
			}
		}

		return null;
	}

	/**
	 * Checks the role by name in the organization's own group, not a regular site role.
	 */
	private boolean isHead(User user, Organization organization) throws PortalException {
		return userGroupRoleLS.hasUserGroupRole(
			user.getUserId(), organization.getGroupId(), RoleConstants.ORGANIZATION_ADMINISTRATOR);
	}

	private static final Log LOG = LogFactoryUtil.getLog(ContactsServiceImpl.class);

	@Reference
	private UserGroupRoleLocalService userGroupRoleLS;

	@Reference
	private UserLocalService userLS;

}
