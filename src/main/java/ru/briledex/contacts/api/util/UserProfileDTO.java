package ru.briledex.contacts.api.util;

import com.liferay.portal.kernel.model.User;

import java.io.Serializable;
import java.util.Map;

/**
 * A user shown as a profile, with the values of its custom fields.
 */
public class UserProfileDTO extends UserCardDTO {

	/**
	 * A separate class gives these templates their own class name id, which UpgradeTemplate
	 * checks.
	 */
	public UserProfileDTO(User user, Map<String, Serializable> valuesMapExpando) {
		super(user, valuesMapExpando);
	}

	private static final long serialVersionUID = 1L;

}
