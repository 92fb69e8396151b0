package ru.briledex.widget.active.area.image.model;

import java.util.Locale;

/**
 * An image with active areas; its title is localized.
 */
public interface ActiveAreaImage {

	public String getTitle();

	/**
	 * Title for one locale; the other two title getters take none.
	 */
	public String getTitle(Locale locale);

	public String getTitleCurrentValue();

}
