package ru.briledex.contacts.api.util;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserWrapper;

import java.io.Serializable;
import java.util.Map;

/**
 * A user shown as a card, with the values of its custom fields.
 */
public class UserCardDTO extends UserWrapper {

	/**
	 * User getters go to the wrapped user. The map is kept as given, not copied.
	 */
	public UserCardDTO(User user, Map<String, Serializable> valuesMapExpando) {
		super(user);

		this.valuesMapExpando = valuesMapExpando;
	}

	public Map<String, Serializable> getValuesMapExpando() {
		return valuesMapExpando;
	}

	private static final long serialVersionUID = 1L;

	private final Map<String, Serializable> valuesMapExpando;

}
