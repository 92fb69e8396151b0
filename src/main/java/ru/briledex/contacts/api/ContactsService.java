package ru.briledex.contacts.api;

import com.liferay.portal.kernel.model.User;

import java.util.List;

/**
 * Related users of an employee, taken from the organization structure: the head of an
 * organization is its member holding the Organization Administrator role in it.
 */
public interface ContactsService {

	/**
	 * Other members of the organizations the user heads and the heads of their direct
	 * sub-organizations.
	 */
	public List<User> getSubordinates(User user);

	/**
	 * Head of the user's organization, or of the nearest parent organization that has a head
	 * other than the user; null when there is none.
	 */
	public User getManager(User user);

	/**
	 * Other members, except the head, of the organizations the user belongs to but does not head.
	 */
	public List<User> getCollegues(User user);

}
