/*
 * Reads each updatable profile field from the HTTP request and writes them all in one
 * UserLocalService.updateUser call. When a parameter is absent, it falls back to the stored user
 * or contact value. Portrait bytes come from a document library file entry when fileEntryId is
 * given, and the birthday is parsed with the display context's format. Custom expando attributes
 * whose request value differs are saved before the main update. Facebook id, OpenID, time zone and
 * greeting are copied unchanged from the user. Both the action and resource commands use this
 * path.
 */
package ru.briledex.profile.edit.portlet.action;

import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.portal.kernel.bean.BeanParamUtil;
import com.liferay.portal.kernel.exception.ContactBirthdayException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portlet.admin.util.AdminUtil;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.profile.edit.portlet.display.context.EditProfileDisplayContext;

/**
 * Обновляет данные профиля пользователя по параметрам запроса.
 */

@Component(immediate = true, service = ProfileUpdateHelper.class)
public class ProfileUpdateHelper {

	private Log log = LogFactoryUtil.getLog(ProfileUpdateHelper.class);

	/**
	 * Key that the resource command writes into its JSON reply.
	 */
	public static final String SUCCESS_JSON_KEY = "success";

	@Reference
	private UserLocalService userLS;
	@Reference
	private DLAppService dlAppService;

	/**
	 * Throws ContactBirthdayException for an unparsable birthday before anything is saved. Expando
	 * attributes are written before updateUser, so if updateUser then fails they stay changed.
	 */
	public void updateUser(User user, HttpServletRequest request) throws PortalException, IOException {

		Contact contact = user.getContact();

		ServiceContext serviceContext = ServiceContextFactory.getInstance(User.class.getName(), request);

		String oldPassword = AdminUtil.getUpdateUserPassword(request, user.getUserId());

		String screenName = BeanParamUtil.getString(user, request, "screenName");
		// The email parameter wins; if it is empty, the emailAddress parameter is used, and then
		// the user's current address.
		String emailAddress = ParamUtil.getString(request, "email");
		if(Validator.isNull(emailAddress))
			emailAddress = BeanParamUtil.getString(user, request, "emailAddress");
		long facebookId = user.getFacebookId();
		String openId = user.getOpenId();

		// Passed inverted as updateUser's portrait flag, so deleteLogo true turns the portrait
		// off.
		boolean deleteLogo = ParamUtil.getBoolean(request, "deleteLogo");
		byte[] portraitBytes = null;

		long fileEntryId = ParamUtil.getLong(request, "fileEntryId");
		// Zero or a missing parameter leaves portraitBytes null.
		if (fileEntryId > 0) {
			FileEntry fileEntry = dlAppService.getFileEntry(fileEntryId);
			portraitBytes = FileUtil.getBytes(fileEntry.getContentStream());
		}

		String languageId = BeanParamUtil.getString(user, request, "languageId");
		String firstName = BeanParamUtil.getString(user, request, "firstName");
		String middleName = BeanParamUtil.getString(user, request, "middleName");
		String lastName = BeanParamUtil.getString(user, request, "lastName");

		// The getInteger results are widened to long for updateUser.
		long prefixId = BeanParamUtil.getInteger(contact, request, "prefixId");
		long suffixId = BeanParamUtil.getInteger(contact, request, "suffixId");
		boolean male = BeanParamUtil.getBoolean(user, request, "male", true);
		// Starts from the stored birthday, so an absent birthday parameter keeps it unchanged.
		Calendar birthdayCal = CalendarFactoryUtil.getCalendar();
		birthdayCal.setTime(contact.getBirthday());
		String birthdayFromRequest = ParamUtil.getString(request, "birthday");
		if (Validator.isNotNull(birthdayFromRequest)) {
			try {
				// SimpleDateFormat is lenient by default, so an out-of-range day rolls into the
				// next month instead of failing.
				Date birthday = new SimpleDateFormat(EditProfileDisplayContext.BIRTHDAY_FORMAT).parse(birthdayFromRequest);
				birthdayCal.setTime(birthday);
			} catch (ParseException e) {
				throw new ContactBirthdayException(e);
			}
		}
		// Calendar.MONTH is zero-based, so March gives 2, and it is passed on as is.
		int birthdayMonth = birthdayCal.get(Calendar.MONTH);
		int birthdayDay = birthdayCal.get(Calendar.DATE);
		int birthdayYear = birthdayCal.get(Calendar.YEAR);
		String comments = BeanParamUtil.getString(user, request, "comments");

		String jobTitle = BeanParamUtil.getString(user, request, "jobTitle");

		updateUserExpandoProperties(user, request);

		// The nulls fill the parameters this form does not submit; oldPassword is the value
		// derived above from the request.
		userLS.updateUser(
				user.getUserId(), oldPassword, null, null, user.isPasswordReset(), null, null, screenName, emailAddress,
				facebookId, openId, !deleteLogo, portraitBytes, languageId, user.getTimeZoneId(), user.getGreeting(),
				comments, firstName, middleName, lastName, prefixId, suffixId, male, birthdayMonth, birthdayDay,
						birthdayYear, null, null, null, null, null, jobTitle, null, null, null, null, null,
				serviceContext);
	}

	/**
	 * Only attributes already present on the user are considered. A value is written only when its
	 * parameter is present and differs from the stored value. The comparison is made as a string
	 * against the stored Serializable. The true flag requests a permission-checked write.
	 */
	private void updateUserExpandoProperties(User user, HttpServletRequest request) {
		Map<String, Serializable> attributes = user.getExpandoBridge().getAttributes();

		for (Map.Entry<String, Serializable> attribute : attributes.entrySet()) {
			// The null default tells a missing parameter apart from an empty one, so an empty
			// field is still written.
			String valueFromRequest = ParamUtil.getString(request, attribute.getKey(), null);
			if (valueFromRequest != null && !Objects.equals(valueFromRequest, attribute.getValue())) {
				user.getExpandoBridge().setAttribute(attribute.getKey(), valueFromRequest, true);
			}
		}
	}
}
