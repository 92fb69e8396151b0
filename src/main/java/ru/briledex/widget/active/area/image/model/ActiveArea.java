package ru.briledex.widget.active.area.image.model;

/**
 * An area of an active area image that links to a user.
 */
public interface ActiveArea {

	/**
	 * Own id of the area; getActiveareaimageId names the image that holds it.
	 */
	public long getActiveareaId();

	public long getActiveareaimageId();

	public long getCompanyId();

	public String getFrontActiveAreaId();

	public String getUserLinkCurrentValue();

}
