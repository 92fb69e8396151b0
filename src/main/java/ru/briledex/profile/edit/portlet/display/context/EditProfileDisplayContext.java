/*
 * Holds the date pattern used for birthdays, month/day/four-digit year, as a constant; the class
 * cannot be instantiated.
 */
package ru.briledex.profile.edit.portlet.display.context;

public class EditProfileDisplayContext {
    public static final String BIRTHDAY_FORMAT = "MM/dd/yyyy";

	private EditProfileDisplayContext() {
        throw new IllegalStateException("This is ..DisplayContext class created as constants handler");
	}
}
