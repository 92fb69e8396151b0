/*
 * Declares the per-instance settings of the birthday portlets as a typed metatype interface. Each
 * method names one attribute, and a configurable built from stored properties returns the stored
 * value or else the declared default. The attributes cover organization and role id lists with
 * their exclusions, display style keys, titles, counts, popup sizes, pagination type and sort
 * order. The configuration action builds an instance on activation and on each change, and hands
 * it to the configuration view as a request attribute.
 */
package ru.briledex.birthdays.portlet.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

/**
 * PORTLET_INSTANCE scope gives each placed portlet instance its own set of values rather than one
 * company-wide or system-wide set.
 */
@ExtendedObjectClassDefinition(
		category = "orgstructure",
		scope = ExtendedObjectClassDefinition.Scope.PORTLET_INSTANCE
)
@Meta.OCD(
		id = "ru.briledex.birthdays.portlet.configuration.BirthdayPortletInstanceConfiguration",
		localization = "content/Language",
		name = "birthdayPortletInstanceConfiguration"
)
public interface BirthdayPortletInstanceConfiguration {

	/**
	 * Every attribute is optional, so any of them may be absent and the reader falls back to its
	 * deflt value, or else to the type's default value.
	 */
	@Meta.AD(
			required = false,
			name = "organizationIds"
	)
	public long[] organizationIds();

	@Meta.AD(
			required = false,
			name = "isIncludedChildOrgsForSelectOrganizations"
	)
	public boolean isIncludedChildOrgsForSelectOrganizations();

	@Meta.AD(
			required = false,
			name = "excludeOrgIds"
	)
	public long[] excludeOrgIds();


	@Meta.AD(
			required = false,
			name = "isIncludedChildOrgsForSelectExcludesOrganizations"
	)
	public boolean isIncludedChildOrgsForSelectExcludesOrganizations();

	@Meta.AD(
			required = false,
			name = "excludeRoleIds"
	)
	public long[] excludeRoleIds();

	@Meta.AD(
			required = false,
			name = "roleIds"
	)
	public long[] roleIds();

	@Meta.AD(
			required = false,
			name = "siteRoleIds"
	)
	public long[] siteRoleIds();

	@Meta.AD(
			required = false,
			name = "excludeSiteRoleIds"
	)
	public long[] excludeSiteRoleIds();

	@Meta.AD(
			required = false,
			name = "isInheritedSiteRoles"
	)
	public boolean isInheritedSiteRoles();

	@Meta.AD(
			required = false,
			name = "displayStyleUserCard"
	)
	public String displayStyleUserCard();

	@Meta.AD(
			required = false,
			name = "displayStyleUserProfile"
	)
	public String displayStyleUserProfile();

	@Meta.AD(
			required = false,
			name = "displayStyleGroupId"
	)
	public long displayStyleGroupId();

	@Meta.AD(
			required = false,
			name = "titlePopup"
	)
	public String titlePopup();

	@Meta.AD(
			required = false,
			name = "titleButton"
	)
	public String titleButton();

	/**
	 * With no stored value this reads 5, while the other int attributes that lack a deflt read 0.
	 */
	@Meta.AD(
			deflt = "5",
			required = false,
			name = "delta"
	)
	public int delta();

	/**
	 * The attribute id read here is deltaBefore, not the method name, so a value must be stored
	 * under that key to be picked up; the next attribute likewise uses deltaAfter.
	 */
	@Meta.AD(
			required = false,
			name = "deltaBefore"
	)
	public int deltaBeforeBirthdays();

	@Meta.AD(
			required = false,
			name = "deltaAfter"
	)
	public int deltaAfterBirthdays();

	@Meta.AD(
			deflt = "23",
			required = false,
			name = "deltaImmediateBirthdays"
	)
	public int deltaImmediateBirthdays();

	/**
	 * Unlike the other booleans, which read false when absent, this one reads true by default.
	 */
	@Meta.AD(
			deflt = "true",
			required = false,
			name = "useUserOrganization"
	)
	public boolean useUserOrganization();

	@Meta.AD(
			required = false,
			name = "orgLevel"
	)
	public int orgLevel();

	@Meta.AD(
			required = false,
			name = "dateFormat"
	)
	public String dateFormat();

	@Meta.AD(
			required = false,
			name = "showPopup"
	)
	public boolean showPopup();

	@Meta.AD(
			required = false,
			name = "widthCardPopup"
	)
	public int widthCardPopup();

	@Meta.AD(
			required = false,
			name = "widthImmediatePopup"
	)
	public int widthImmediatePopup();

	@Meta.AD(
			required = false,
			name = "heightCardPopup"
	)
	public int heightCardPopup();

	@Meta.AD(
			required = false,
			name = "heightImmediatePopup"
	)
	public int heightImmediatePopup();

	@Meta.AD(
			required = false,
			name = "cardImmediateNumber"
	)
	public int cardImmediateNumber();

	/**
	 * With nothing stored this reads "default"; the other String attributes have no deflt.
	 */
	@Meta.AD(
			deflt = "default",
			required = false,
			name = "paginationType"
	)
	public String paginationType();

	@Meta.AD(
			required = false,
			name = "cardNumber"
	)
	public int cardNumber();

	/**
	 * With nothing stored the order reads "asc".
	 */
	@Meta.AD(
			deflt = "asc",
			required = false,
			name = "order"
	)
	String order();

	@Meta.AD(
			required = false,
			name = "rowClasses"
	)
	String rowClasses();

}
