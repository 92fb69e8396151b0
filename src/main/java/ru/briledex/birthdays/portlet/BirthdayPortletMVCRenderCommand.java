/*
 * Serves render requests for both birthdays portlets and builds a paged list of users whose
 * birthdays fall in a day-of-year window. Each setting is read from portlet preferences, with the
 * OSGi configuration as the default, and is turned into search-context attributes covering
 * organizations, roles, status and birthday bounds. The search and filter step then sorts the
 * hits, ordering a window that crosses year end as its December part followed by its January part.
 * The users are then checked against the window again, wrapped as user-card DTOs and paged into
 * the search container. The configuration is replaced on activation and on every modification.
 */
package ru.briledex.birthdays.portlet;

import aQute.bnd.annotation.metatype.Configurable;

import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.service.OrganizationLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.birthdays.portlet.configuration.BirthdayPortletInstanceConfiguration;
import ru.briledex.birthdays.util.BirthdayUtil;
import ru.briledex.birthdays.util.UserBirthdayComparator;
import ru.briledex.contacts.api.util.UserCardDTO;
import ru.briledex.portlet.base.BaseMVCRenderCommand;

/**
 * Класс для обработки запросов отображения портлетов дней рождения.
 */

@Component(
	configurationPid = "ru.briledex.birthdays.portlet.configuration.BirthdayPortletInstanceConfiguration",
	configurationPolicy = ConfigurationPolicy.OPTIONAL,
	immediate = true,
	property = {
		"javax.portlet.name=ru_briledex_birthdays_portlet_BirthdayPortlet",
		"javax.portlet.name=ru_briledex_birthdays_instanceable_portlet_BirthdayInstancablePortlet",
		"mvc.command.name=/",
		"mvc.command.name=/birthdays/list",
		"mvc.command.name=/birthdays/popup"
	}
)
public class BirthdayPortletMVCRenderCommand extends BaseMVCRenderCommand implements MVCRenderCommand {
	private static final Log LOG = LogFactoryUtil.getLog(BirthdayPortletMVCRenderCommand.class);

	// Volatile because activate replaces it on configuration changes while render threads read it.
	private volatile BirthdayPortletInstanceConfiguration configuration;

	@Reference
	private OrganizationLocalService organizationLocalService;

	/**
	 * Формирует выборку пользователей с днями рождения в заданном диапазоне и возвращает путь к JSP
	 * (birthdays.jsp для popup, иначе view.jsp).
	 */

	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		// render relies on the theme display being in the request; it is dereferenced below
		// without a check.
		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);

		// получение параметров из настроек портлета со значениями конфигурации по умолчанию
		PortletPreferences portletPreferences = renderRequest.getPreferences();
		// For this and each later setting, a stored preference value wins, and the configuration
		// value is used only when the preference is absent.
		long[] orgIds = GetterUtil.getLongValues(portletPreferences.getValues("organizationIds", null),
				configuration.organizationIds());
		long[] excludeOrgIds = GetterUtil.getLongValues(portletPreferences.getValues("excludeOrgIds", null),
				configuration.excludeOrgIds());
		long[] roleIds = GetterUtil.getLongValues(portletPreferences.getValues("roleIds", null),
				configuration.roleIds());
		long[] excludeRoleIds = GetterUtil.getLongValues(portletPreferences.getValues("excludeRoleIds", null),
				configuration.excludeRoleIds());
		long[] siteRoleIds = GetterUtil.getLongValues(portletPreferences.getValues("siteRoleIds", null),
			configuration.siteRoleIds());
		long[] excludeSiteRoleIds = GetterUtil.getLongValues(portletPreferences.getValues("excludeSiteRoleIds", null),
			configuration.excludeSiteRoleIds());

		boolean isInheritedSiteRoles = GetterUtil.getBoolean(portletPreferences.getValue("isInheritedSiteRoles",
			null), configuration.isInheritedSiteRoles());
		int deltaImmediateBirthdays = GetterUtil.getInteger(portletPreferences.getValue("deltaImmediateBirthdays",
				null), configuration.deltaImmediateBirthdays());
		int orgLevel = GetterUtil.getInteger(portletPreferences.getValue("orgLevel", null),
				configuration.orgLevel());
		int deltaBeforeBirthdays = GetterUtil.getInteger(portletPreferences.getValue("deltaBeforeBirthdays",
				null), configuration.deltaBeforeBirthdays());
		// The preference key here is deltaBirthdays, not the configuration's name, and the same
		// key is written back into the search context further down.
		int deltaAfterBirthdays = GetterUtil.getInteger(portletPreferences.getValue("deltaBirthdays",
				null), configuration.deltaAfterBirthdays());
		String paginationType = GetterUtil.getString(portletPreferences.getValue("paginationType",
				null), configuration.paginationType());
		String order = GetterUtil.getString(portletPreferences.getValue("order",
				null), configuration.order());
		String emptyMessageKey = "no-birthdays-found";

		//обработчик для вывода сообщения "Нет дней рождений сегодня"
		if ((!themeDisplay.isStatePopUp() && (deltaBeforeBirthdays + deltaAfterBirthdays < 2))
				||(themeDisplay.isStatePopUp() && (deltaImmediateBirthdays < 2))) {
			emptyMessageKey ="no-birthdays-today";
		}

		SearchContext searchContext = new SearchContext();

		// работа с организациями (текущая или выбранные)
		boolean useUserOrganization = GetterUtil.getBoolean(portletPreferences.getValue("useUserOrganization",
			null), configuration.useUserOrganization());

		boolean isIncludedChildOrgsForSelectOrganizations = GetterUtil.getBoolean(
			portletPreferences.getValue("isIncludedChildOrgsForSelectOrganizations",
			null), configuration.isIncludedChildOrgsForSelectOrganizations());

		boolean isIncludedChildOrgsForSelectExcludesOrganizations = GetterUtil.getBoolean(
			portletPreferences.getValue("isIncludedChildOrgsForSelectExcludesOrganizations",
			null), configuration.isIncludedChildOrgsForSelectExcludesOrganizations());

		// In user-organization mode the selected include and exclude organization lists are
		// ignored entirely.
		if (useUserOrganization) {
			addUserOrganizations(themeDisplay.getUser(), orgLevel, searchContext);
		} else {
			if (ArrayUtil.isNotEmpty(orgIds)) {
				if (isIncludedChildOrgsForSelectOrganizations) {
					orgIds = addSubOrganizations(orgIds);
				}
				// A list holding only the id 0 means nothing was selected, so no organization
				// filter is added; e.g. {0} is skipped, while {0, 5} is kept.
				if (orgIds.length != 1 || orgIds[0] != 0) {
					searchContext.setAttribute("organizationIds", orgIds);
				}
			}
			if (ArrayUtil.isNotEmpty(excludeOrgIds)) {
				if (isIncludedChildOrgsForSelectExcludesOrganizations) {
					excludeOrgIds = addSubOrganizations(excludeOrgIds);
				}
				if (excludeOrgIds.length != 1 || excludeOrgIds[0] != 0L) {
					searchContext.setAttribute("excludeOrgIds", excludeOrgIds);
				}
			}
		}

		// определяем вызывается ли страница пользователем ил всплывающим окном
		String mvcRenderCommandName = ParamUtil.getString(renderRequest, "mvcRenderCommandName");
		// Only the popup command counts as popup; "/", "/birthdays/list" and a missing parameter
		// all render the list view.
		boolean isPopup = mvcRenderCommandName.equals("/birthdays/popup");

		searchContext.setCompanyId(themeDisplay.getCompanyId());
		searchContext.setAttribute("siteGroup", themeDisplay.getSiteGroup());
		searchContext.setAttribute("status", WorkflowConstants.STATUS_APPROVED);
		int delta = GetterUtil.getInteger(portletPreferences.getValue("delta", null),
				configuration.delta());
		// Arrows mode shows one day at a time with previous and next links instead of a window
		// around today.
		if (paginationType.equals("arrows")) {

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

			// получаем текущую дату из параметров запроса в sdf формате "dd.MM.yyyy", по умолчанию - сегодня
			Date curDate = ParamUtil.getDate(renderRequest, "curDate", sdf, new Date());

			renderRequest.setAttribute("curDate", curDate);
			LOG.debug("curDate: " + sdf.format(curDate));
			// записываем текущую дату в календарь
			Calendar curDateCalendar = Calendar.getInstance();
			curDateCalendar.setTime(curDate);
			// получаем предыдущую дату
			Calendar prevDateCalendar = Calendar.getInstance();
			prevDateCalendar.setTime(curDate);
			// Calendar.add carries into the year, so 01.01 steps back to 31.12 of the previous
			// year instead of wrapping within the same year.
			prevDateCalendar.add(Calendar.DAY_OF_YEAR, -1);
			renderRequest.setAttribute("prevDate", prevDateCalendar);
			LOG.debug("prevDateCalendar: " + sdf.format(prevDateCalendar.getTime()));
			// получаем следующую дату
			Calendar nextDayCalendar = Calendar.getInstance();
			nextDayCalendar.setTime(curDate);
			nextDayCalendar.add(Calendar.DAY_OF_YEAR, 1);
			renderRequest.setAttribute("nextDate", nextDayCalendar);
			LOG.debug("nextDayCalendar: " + sdf.format(nextDayCalendar.getTime()));
			// устанавливаем границы поиска
			int curLeapDay = BirthdayUtil.getLeapDayOfYear(curDateCalendar.getTime());
			searchContext.setAttribute("birthdayStart", curLeapDay);
			// Equal start and end select the single-day case of isInBirthdayRange.
			searchContext.setAttribute("birthdayEnd", curLeapDay);
			// Counting runs on a separate context that carries the attributes and company id but
			// none of the sorts set later.
			SearchContext searchContextTotal = copySearchContext(searchContext);
			int total = getTotal(searchContextTotal);
			LOG.debug("total: " + total);
			// The page size becomes the day's total, so all of that day's birthdays fit on one
			// page.
			delta = total;
		} else {
			//расчитываем интервал границ поиска по дням рождения
			setStartEndBirthday(searchContext, deltaBeforeBirthdays, deltaAfterBirthdays, deltaImmediateBirthdays, isPopup);
			searchContext.setAttribute("deltaBeforeBirthdays", deltaBeforeBirthdays);
			searchContext.setAttribute("deltaBirthdays", deltaAfterBirthdays);
			searchContext.setAttribute("deltaImmediateBirthdays", deltaImmediateBirthdays);

		}
		// сортировка
		searchContext.setSorts(new Sort("birthdayDayOfYear", false));

		// генерируем URL для пейджинга
		PortletURL iteratorURL = renderResponse.createRenderURL();
		//для popup добавляем в URL параметры, чтобы View.jsp понял, что ему нужно отобразить
		if (isPopup) {
			// Keeps pagination links in popup mode; without these parameters, paging a popup would
			// fall back to the list view.
			iteratorURL.setParameter("mvcRenderCommandName", "/birthdays/popup");
			iteratorURL.setParameter("immediateBirthdays", Boolean.TRUE.toString());
		}
		// Pages are addressed by the "cur" parameter, and the empty message is resolved for the
		// user's locale.
		SearchContainer<UserCardDTO> searchContainer = new SearchContainer(renderRequest, null, null,
				"cur", delta, iteratorURL, null, LanguageUtil.get(themeDisplay.getLocale(), emptyMessageKey));

		// добавляем роли в поиск.
		setRolesIdsInSearchContext(searchContext, roleIds, excludeRoleIds, siteRoleIds, excludeSiteRoleIds, isInheritedSiteRoles);
		// поиск и передача результатов и конфигурации в атрибуты запроса
		searchContainer = searchUsers(renderRequest, searchContext, searchContainer, order);
		renderRequest.setAttribute("searchContainer", searchContainer);
		// Exposes the active configuration to the JSP under the configuration interface's class
		// name.
		renderRequest.setAttribute(BirthdayPortletInstanceConfiguration.class.getName(), configuration);

		if (isPopup) {
			return "/birthdays/birthdays.jsp";
		}
		return "/birthdays/view.jsp";
	}

	// Builds a context for counting that holds only the attribute map and company id of the
	// source.
	private SearchContext copySearchContext(SearchContext searchContext) {
		SearchContext newSearchContext = new SearchContext();
		newSearchContext.setAttributes(searchContext.getAttributes());
		newSearchContext.setCompanyId(searchContext.getCompanyId());
		return newSearchContext;
	}

	/**
	 * Записывает в searchContext рассчитанные границы диапазона дней рождения относительно текущего дня.
	 *
	 * @param searchContext поисковый запрос для записи параметров дней рождения
	 * @param deltaBefore дни, которые отобразятся до текущего дня
	 * @param deltaAfter дни, которые отобразятся после текущего дня
	 * @param deltaImmediate дни, которые отобразятся в popup
	 * @param isPopup признак для определения popup или портлет
	 */
	private void setStartEndBirthday(SearchContext searchContext, int deltaBefore, int deltaAfter, int deltaImmediate, boolean isPopup) {
		// Both bounds start from the same calendar for today, as returned by
		// BirthdayUtil.getLeapCalendar, and are shifted independently.
		Calendar startCalendar = BirthdayUtil.getLeapCalendar(Calendar.getInstance());
		Calendar endCalendar = BirthdayUtil.getLeapCalendar(Calendar.getInstance());
		if (isPopup) {
			// The popup window begins the day after the list window ends; e.g. deltaAfter 3 and
			// deltaImmediate 5 give today+4 to today+9.
			startCalendar.add(Calendar.DAY_OF_YEAR, deltaAfter + 1);
			endCalendar.add(Calendar.DAY_OF_YEAR, deltaAfter + deltaImmediate + 1);
		} else {
			// The list window runs from deltaBefore days back to deltaAfter days ahead, e.g. 2 and
			// 3 give today-2 to today+3.
			startCalendar.add(Calendar.DAY_OF_YEAR, -deltaBefore);
			endCalendar.add(Calendar.DAY_OF_YEAR, deltaAfter);
		}
		// Near the new year the end day-of-year can be smaller than the start, e.g. a start in
		// late December and an end in early January; searchUsers and isInBirthdayRange treat start
		// > end as a window that wraps.
		searchContext.setAttribute("birthdayStart", startCalendar.get(Calendar.DAY_OF_YEAR));
		searchContext.setAttribute("birthdayEnd", endCalendar.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Выполняем поиск пользователей по SearchContext и фильтруем результаты поиска для таблицы.
	 *
	 * @return {@link SearchContainer} с заполненным массивом {@link UserCardDTO}, с учетом переданных фильтров
	 */
	public SearchContainer searchUsers(RenderRequest renderRequest, SearchContext searchContext, SearchContainer searchContainer, String order) {
		// Only the exact string "asc" gives ascending order; any other value gives descending.
		UserBirthdayComparator comparator = new UserBirthdayComparator(order.equals("asc"));
		boolean isInheritedSiteRoles = GetterUtil.getBoolean(searchContext.getAttribute("isInheritedSiteRoles"));
		long[] siteRoleIds = GetterUtil.getLongValues(searchContext.getAttribute("siteRoleIds"));
		List<User> users;
		// в зависимости от признака наследования ролей идет поиск пользователей
		if (isInheritedSiteRoles && siteRoleIds.length > 0) {
			users = getResultIndexerSearchRecursiveByParentSite(searchContext);
		} else {
			users = getResultIndexerSearch(searchContext);
		}
		// Missing bounds read as 0.
		int start = GetterUtil.getInteger(searchContext.getAttribute("birthdayStart"), 0);
		int end = GetterUtil.getInteger(searchContext.getAttribute("birthdayEnd"), 0);
		LOG.debug("start " + start);
		LOG.debug("end " + end);
		// при переходе диапазона через конец года сортируем обе части отдельно: сначала конец года, затем начало
		if (start > end) {
			List<User> usersToYearEnd = new ArrayList();
			List<User> usersFromYearStart = new ArrayList();
			for (User user : users) {
				try {
					if (BirthdayUtil.getLeapDayOfYear(user.getBirthday()) >= start) {
						usersToYearEnd.add(user);
					}
					if (BirthdayUtil.getLeapDayOfYear(user.getBirthday()) <= end) {
						usersFromYearStart.add(user);
					}
				} catch (PortalException e) {
				}
			}
			usersToYearEnd.sort(comparator);
			usersFromYearStart.sort(comparator);
			// Clearing and refilling the search result assumes the returned list can be modified;
			// users in neither part are dropped here.
			users.clear();
			users.addAll(usersToYearEnd);
			users.addAll(usersFromYearStart);
		} else {
			users.sort(comparator);
		}
		// Re-checks each user against the window and drops null birthdays; the stream keeps the
		// order set above.
		users = users.stream().filter(user -> isInBirthdayRange(user, start, end)).collect(Collectors.toList());
		// Each card is built from the user together with that user's expando attributes.
		List<UserCardDTO> userCardDTOList = users.stream()
				.map(user -> new UserCardDTO(user, user.getExpandoBridge().getAttributes()))
				.collect(Collectors.toList());
		// The complete filtered list, not just the current page, is also exposed as userList.
		renderRequest.setAttribute("userList", userCardDTOList);
		// The total is the filtered list size; the container gets the current page of that list.
		searchContainer.setTotal(userCardDTOList.size());
		// The container's page bounds select the slice; e.g. delta 10 on page 2 takes items 10 to
		// 19.
		searchContainer.setResults(ListUtil.subList(userCardDTOList, searchContainer.getStart(), searchContainer.getEnd()));
		return searchContainer;
	}

	/**
	 * Проверяет на принадлежность пользователя диапазону дней
	 * @param user проверяемый пользователь
	 * @param start день начала периода в формате LeapDayOfYear
	 * @param end день окончания периода в формате LeapDayOfYear
	 * @return true, если день рождения пользователя попадает в диапазон
	 */
	private boolean isInBirthdayRange(User user, int start, int end) {
		int userBirthdayDay;
		try {
			Date birthDate = user.getBirthday();
			// Users without a birthday never match.
			if (!Validator.isNotNull(birthDate)) {
				return false;
			}
			userBirthdayDay = BirthdayUtil.getLeapDayOfYear(user.getBirthday());
			// start == end matches one day; start > end wraps, e.g. start 365 and end 2 accept
			// days 365, 366, 1 and 2.
			if (start >= end) {
				if (start == end) {
					return userBirthdayDay == start;
				}
				return (userBirthdayDay >= start && userBirthdayDay <= 366) ||
						(userBirthdayDay >= 1 && userBirthdayDay <= end);
			}
		} catch (PortalException e) {
			// A failure to read the birthday is logged and the user is treated as outside the
			// window.
			LOG.error(e);
			return false;
		}
		// Ordinary inclusive window, e.g. start 100 and end 110 accept days 100 to 110.
		return userBirthdayDay >= start && userBirthdayDay <= end;
	}

	@Activate
	@Modified
	protected void activate(Map<Object, Object> properties) {
		// Runs on activation and on every configuration change, rebuilding the typed configuration
		// from the component properties; the optional policy lets the component start without
		// stored configuration.
		configuration = Configurable.createConfigurable(BirthdayPortletInstanceConfiguration.class, properties);
	}
}
