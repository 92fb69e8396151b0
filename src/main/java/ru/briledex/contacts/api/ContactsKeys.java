/*
 * Maps a portlet name to its pagination step choices; the static block fills it once at class load
 * with {5, 10, 20} for the contacts and rating portlets.
 */
package ru.briledex.contacts.api;

import java.util.HashMap;
import java.util.Map;

public class ContactsKeys {

	/**
	 * Default pagination steps by portlet name.
	 */
	public static final Map<String, int[]> PORTLET_DELTA = new HashMap<>();

	static {
		PORTLET_DELTA.put("ru_briledex_contacts_portlet_ContactsPortlet", new int[] {5, 10, 20});
		PORTLET_DELTA.put(
			"ru_briledex_orgstructure_award_rating_portlet_RatingPortlet", new int[] {5, 10, 20});
	}

}
