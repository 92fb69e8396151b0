/*
 * Defines the per-portlet-instance settings of the rating portlet as a typed interface over the
 * OSGi metatype configuration. Because the scope is PORTLET_INSTANCE, each placed copy of the
 * portlet reads its own values. The configuration action builds this interface from its component
 * properties and puts it on the request for the settings page, and its processAction writes
 * several of these keys back as portlet preferences.
 */
package ru.briledex.orgstructure.award.rating.portlet.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

/**
 * The category groups these settings under "orgstructure" in the system settings, and the labels
 * are looked up in content/Language.
 */
@ExtendedObjectClassDefinition(category = "orgstructure", scope = ExtendedObjectClassDefinition.Scope.PORTLET_INSTANCE)
@Meta.OCD(id = "ru.briledex.orgstructure.award.rating.portlet.configuration.RatingPortletInstanceConfiguration", localization = "content/Language", name = "ratingPortletInstanceConfiguration")
public interface RatingPortletInstanceConfiguration {

    /**
     * Every attribute is optional, so an unset setting comes back as its deflt value or else the
     * type's default: false, zero or null.
     */
    @Meta.AD(deflt = "true", name = "showMembers", required = false)
    public boolean showMembers();

    @Meta.AD(name = "showMembersWithoutAwards", required = false)
    public boolean showMembersWithoutAwards();

    @Meta.AD(name = "showPopup", required = false)
    public boolean showPopup();

    @Meta.AD(name = "widthCardPopup", required = false)
    public int widthCardPopup();

    @Meta.AD(name = "heightCardPopup", required = false)
    public int heightCardPopup();

    @Meta.AD(name = "useUserOrganization", required = false)
    public boolean useUserOrganization();

    /**
     * Stored as a plain int with no lower or upper bound, so an unset level comes back as zero.
     */
    @Meta.AD(name = "orgLevel", required = false)
    public int orgLevel();

    /**
     * The deflt values here and on orgIdParam mean the names "keywords" and "orgId" are used
     * unless an admin sets others.
     */
    @Meta.AD(deflt = "keywords", name = "keywordsParam", required = false)
    public String keywordsParam();

    @Meta.AD(deflt = "orgId", name = "orgIdParam", required = false)
    public String orgIdParam();

    @Meta.AD(name = "displayStyleUserProfile", required = false)
    public String displayStyleUserProfile();

    @Meta.AD(name = "displayStyleUserCard", required = false)
    public String displayStyleUserCard();

    @Meta.AD(name = "displayStyleGroupId", required = false)
    public long displayStyleGroupId();

    /**
     * The configuration action fills this key and the four other id arrays below from multi-valued
     * request parameters, so each may hold several ids or none.
     */
    @Meta.AD(name = "excludeRoleIds", required = false)
    public long[] excludeRoleIds();

    @Meta.AD(name = "roleIds", required = false)
    public long[] roleIds();

    @Meta.AD(name = "awardIds", required = false)
    public long[] awardIds();

    @Meta.AD(name = "organizationIds", required = false)
    public long[] organizationIds();

    @Meta.AD(name = "excludeOrgIds", required = false)
    public long[] excludeOrgIds();

    /**
     * Saved by the configuration action only after PaginationStepsUtil accepts it; a rejected
     * value leaves the earlier one in place.
     */
    @Meta.AD(name = "paginationSteps", required = false)
    public String paginationSteps();

    @Meta.AD(name = "expandoKeys", required = false)
    public String[] expandoKeys();

    @Meta.AD(name = "cardNumber", required = false)
    public int cardNumber();

    @Meta.AD(name = "isIncludedChildOrgs", required = false)
    public boolean isIncludedChildOrgs();

    @Meta.AD(name = "isShowEmptyList", required = false)
    public boolean isShowEmptyList();

    /**
     * Saved as a localized preference, so each locale can hold its own message.
     */
    @Meta.AD(name = "emptyMessage", required = false)
    public String emptyMessage();

    @Meta.AD(name = "startOfRegisterDate", required = false)
    public int startOfRegisterDate();

    @Meta.AD(name = "rowClasses", required = false)
    public String rowClasses();
}
