/*
 * Stand-in for the award module's AwardLocalService and AwardLinkLocalService: awards and their
 * links to users, organizations, sites and user groups, counted over the Store's rows.
 */
package ru.briledex.stub.award;

import java.util.List;

import ru.briledex.contacts.award.model.Award;
import ru.briledex.contacts.award.model.AwardLink;
import ru.briledex.stub.Store;

public class AwardServices {

	public AwardServices(Store store) {
		this.store = store;
	}

	public Award fetchAward(long awardId) {
		return store.get(Award.class, awardId);
	}

	public List<Award> getAwards(int start, int end) {
		List<Award> awards = store.rows(Award.class);

		// A negative start is clamped to 0 here, but an end of -1 is not read as all rows the way
		// service builder's ALL_POS is, so subList then throws.
		return awards.subList(Math.max(start, 0), Math.min(end, awards.size()));
	}

	public int getAwardsCount() {
		return store.rows(Award.class).size();
	}

	public List<AwardLink> findByClassPK(long classPK) {
		return store.rows(AwardLink.class, bean -> Store.has(bean, "classPK", classPK));
	}

	public int countAwardsByGroupId(long groupId) {
		return count("site", groupId, 0);
	}

	public int countAwardsByGroupIdAndAwardId(long groupId, long awardId) {
		return count("site", groupId, awardId);
	}

	public int countAwardsByOrganizationId(long groupId) {
		return count("organization", groupId, 0);
	}

	public int countAwardsByOrganizationIdAndAwardId(long groupId, long awardId) {
		return count("organization", groupId, awardId);
	}

	public int countAwardsByUserGroupId(long groupId) {
		return count("usergroup", groupId, 0);
	}

	public int countAwardsByUserGroupIdAndAwardId(long groupId, long awardId) {
		return count("usergroup", groupId, awardId);
	}

	public int countAwardsByUserId(long userId) {
		return count("user", userId, 0);
	}

	public int countAwardsByUserIdAndAwardId(long userId, long awardId) {
		return count("user", userId, awardId);
	}

	/** Links of the type ("user", "organization", "site", "usergroup") to the class PK. */
	private int count(String type, long classPK, long awardId) {
		return store.rows(
			AwardLink.class,
			bean -> Store.has(bean, "type", type) && Store.has(bean, "classPK", classPK) &&
				((awardId == 0) || Store.has(bean, "awardId", awardId))).size();
	}

	private final Store store;

}
