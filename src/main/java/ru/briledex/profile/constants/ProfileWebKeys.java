/*
 * Holds a string key constant shared across the profile module.
 */
package ru.briledex.profile.constants;

public class ProfileWebKeys {

	public static final String ACTIVE_AREA_IMAGE_SHOW_LINK = "activeAreaImageShowLink";
}
