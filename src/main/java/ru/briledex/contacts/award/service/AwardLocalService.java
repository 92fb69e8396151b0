package ru.briledex.contacts.award.service;

import java.util.List;

import ru.briledex.contacts.award.model.Award;

/**
 * Award service of the award module.
 */
public interface AwardLocalService {

	public Award fetchAward(long awardId);

	/**
	 * Pages through awards by start and end; getAwardsCount gives the total to page over.
	 */
	public List<Award> getAwards(int start, int end);

	public int getAwardsCount();

}
