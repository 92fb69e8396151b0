package ru.briledex.contacts.award.model;

/**
 * An award of the award module.
 */
public interface Award {

	/**
	 * Id that AwardLocalService.fetchAward takes and AwardLink.getAwardId refers to.
	 */
	public long getAwardId();

	public String getTitle();

}
