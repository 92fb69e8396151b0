package ru.briledex.contacts.portlet.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

/**
 * Конфигурационный класс для экземпляра портлета.
 */
@ExtendedObjectClassDefinition(
	category = "orgstructure", scope = ExtendedObjectClassDefinition.Scope.PORTLET_INSTANCE
)
@Meta.OCD(
	id = "ru.briledex.contacts.portlet.configuration.ContactsPortletInstanceConfiguration",
	localization = "content/Language",
	name = "contactsPortletInstanceConfiguration"
)
public interface ContactsPortletInstanceConfiguration {

	/**
	 * Отображать ли блок с участниками сайта.
	 */
	@Meta.AD(deflt = "true", required = false, name = "showMembers")
	public boolean showMembers();


	/**
	 * Отображать ли сотрудников во всплывающем окне.
	 */
	@Meta.AD(required = false, name = "showPopup")
	public boolean showPopup();


	/**
	 * Ширина всплывающей карточки.
	 */
	@Meta.AD(required = false, name = "widthCardPopup")
	public int widthCardPopup();

	/**
	 * Высота всплывающей карточки.
	 */
	@Meta.AD(required = false, name = "heightCardPopup")
	public int heightCardPopup();
	/**
	 * Использовать организацию пользователя.
	 */
	@Meta.AD(required = false, name = "useUserOrganization")
	public boolean useUserOrganization();

	/**
	 * Not required; an unset value reads as 0.
	 */
	@Meta.AD(required = false, name = "orgLevel")
	public int orgLevel();

	@Meta.AD(deflt = "keywords", required = false, name = "keywordsParam")
	public String  keywordsParam();

	@Meta.AD(deflt = "orgId", required = false, name = "orgIdParam")
	public String  orgIdParam();

	/**
	 * Шаблон отображения профиля сотрудника.
	 */
	@Meta.AD(required = false, name = "displayStyleUserProfile")
	public String displayStyleUserProfile();

	/**
	 * Шаблон отображения карточки сотрудника.
	 */
	@Meta.AD(required = false, name = "displayStyleUserCard")
	public String displayStyleUserCard();

	/**
	 * Группа, в которой распологаеться шаблоны отображения.
	 */
	@Meta.AD(required = false, name = "displayStyleGroupId")
	public long displayStyleGroupId();

	/**
	 * Не показывать пользователей с указанными в настройках ролями.
	 */
	@Meta.AD(required = false, name = "excludeRoleIds")
	public long[] excludeRoleIds();

	/**
	 * Отображать пользователей с указанными в настройках ролями.
	 */
	@Meta.AD(required = false, name = "roleIds")
	public long[] roleIds();

	/**
	 * Отображать сотрудны с указанными в настройках ролями на сайте.
	 */
	@Meta.AD(required = false, name = "siteRoleIds")
	public long[] siteRoleIds();

	/**
	 * Не показывать сотрудников с указанными в настройках ролями на сайте.
	 */
	@Meta.AD(required = false, name = "excludeSiteRoleIds")
	public long[] excludeSiteRoleIds();

	/**
	 * Отображать сотрудников из указанных в настройках организаций.
	 */
	@Meta.AD(required = false, name = "organizationIds")
	public long[] organizationIds();

	/**
	 * Не показывать сотрудников из указанных в настройках организаций.
	 */
	@Meta.AD(required = false, name = "excludeOrgIds")
	public long[] excludeOrgIds();

	/**
	 * Варианты количества данных на странице.
	 */
	@Meta.AD(required = false, name = "paginationSteps")
	public String paginationSteps();


	/**
	 * Список полей Expando для отображения на карточке пользователя.
	 */
	@Meta.AD(required = false, name = "expandoKeys")
	public String[] expandoKeys();

	/**
	 * Not required; an unset value reads as 0.
	 */
	@Meta.AD(required = false, name = "cardNumber")
	public int cardNumber();

	/**
	 * The three child-organization flags default to false when unset.
	 */
	@Meta.AD(required = false, name = "isIncludedChildOrgs")
	public boolean isIncludedChildOrgs();

	@Meta.AD(required = false, name = "isIncludedChildOrgsForSelectOrganizations")
	public boolean isIncludedChildOrgsForSelectOrganizations();

	@Meta.AD(required = false, name = "isIncludedChildOrgsForSelectExcludesOrganizations")
	public boolean isIncludedChildOrgsForSelectExcludesOrganizations();

	@Meta.AD(required = false, name = "isShowEmptyList")
	public boolean isShowEmptyList();

	@Meta.AD(required = false, name = "emptyMessage")
	public String emptyMessage();

	/**
	 * Not required; an unset value reads as 0.
	 */
	@Meta.AD(required = false, name = "startOfRegisterDate")
	public int startOfRegisterDate();

	/**
	 * Дополнительные классы для строк таблицы результатова поиска.
	 */
	@Meta.AD(required = false, name = "rowClasses")
	public String rowClasses();

	/**
	 * Unlike most attributes here, an explicit default of false is declared.
	 */
	@Meta.AD(deflt = "false", name = "active-area-image-show-link", required = false)
	public boolean activeAreaImageShowLink();

	/**
	 * Показывать пользователей с ролями, унаследованных от сайта.
	 */
	@Meta.AD(required = false, name = "isInheritedSiteRoles")
	public boolean isInheritedSiteRoles();

}
