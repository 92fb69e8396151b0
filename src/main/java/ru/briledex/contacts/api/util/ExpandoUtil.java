package ru.briledex.contacts.api.util;

import com.liferay.expando.kernel.model.ExpandoBridge;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExpandoUtil {

	/**
	 * Returns the custom field values by name; a localized value is taken for the given locale.
	 */
	public static Map<String, Serializable> getExpandoValueMap(ExpandoBridge expandoBridge, Locale locale) {
		Map<String, Serializable> values = new HashMap<>();

		for (Map.Entry<String, Serializable> entry : expandoBridge.getAttributes().entrySet()) {
			Serializable value = entry.getValue();

			// A localized attribute arrives as a map by locale. If the locale has no value, null
			// is stored under the attribute name.
			if (value instanceof Map) {
				value = (Serializable)((Map<?, ?>)value).get(locale);
			}

			values.put(entry.getKey(), value);
		}

		return values;
	}

	private ExpandoUtil() {
	}

}
