package ru.briledex.contacts.api.util;

import com.liferay.portal.kernel.model.Role;

import java.util.List;
import java.util.stream.Collectors;

public class RoleUtil {

	/**
	 * Leaves out the roles every user holds: User, Guest and Owner.
	 */
	public static List<Role> getFilterRole(List<Role> roles) {
		// Names match exactly and case-sensitively, so a custom role named "user" stays in the
		// list.
		return roles.stream().filter(
			role -> !role.getName().equals("User") && !role.getName().equals("Guest") &&
				!role.getName().equals("Owner")
		).collect(Collectors.toList());
	}

	private RoleUtil() {
	}

}
