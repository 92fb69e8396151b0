/*
 * Declares award-link queries: counts of award links for a user, group, organization or user
 * group, each optionally narrowed to one award id, and the list of links stored under one class
 * primary key.
 */
package ru.briledex.contacts.award.service;

import java.util.List;

import ru.briledex.contacts.award.model.AwardLink;

/**
 * Award link service of the award module.
 */
public interface AwardLinkLocalService {

	public int countAwardsByGroupId(long groupId);

	public int countAwardsByGroupIdAndAwardId(long groupId, long awardId);

	public int countAwardsByOrganizationId(long groupId);

	public int countAwardsByOrganizationIdAndAwardId(long groupId, long awardId);

	public int countAwardsByUserGroupId(long groupId);

	public int countAwardsByUserGroupIdAndAwardId(long groupId, long awardId);

	public int countAwardsByUserId(long userId);

	public int countAwardsByUserIdAndAwardId(long userId, long awardId);

	public List<AwardLink> findByClassPK(long classPK);

}
