package ru.briledex.contacts.award.model;

/**
 * Link of an award to a user or a group.
 */
public interface AwardLink {

	/**
	 * Id of the linked award, the same value Award.getAwardId returns.
	 */
	public long getAwardId();

}
