/*
 * Handles the edit-user form submission. It loads the user named by profileUserId and allows the
 * change only when that user is the real signed-in user. It may change the password first, then
 * applies the remaining profile fields through ProfileUpdateHelper. A successful password change
 * stores the new password in the HTTP session and logs the user in again with it. Outcomes go to
 * SessionMessages and SessionErrors, and doRedirect decides whether to follow the redirect
 * parameter from the popup flag and the success flag.
 */
package ru.briledex.profile.edit.portlet.action;

import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.security.auth.session.AuthenticatedSessionManager;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, property = { "javax.portlet.name=ru_briledex_profile_edit_portlet_EditProfilePortlet",
		"mvc.command.name=/edit-profile/edit_user" }, service = MVCActionCommand.class)
public class EditProfilePortletMVCActionCommand implements MVCActionCommand {

	private static final Log LOG = LogFactoryUtil.getLog(EditProfilePortletMVCActionCommand.class);

	@Reference
	private Portal portal;
	@Reference
	private UserLocalService userLS;
	@Reference
	private ProfileUpdateHelper profileUpdateHelper;
	@Reference
	private AuthenticatedSessionManager authenticatedSessionManager;

	@Override
	public boolean processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException {

		// A missing or unparsable id yields 0, which takes the last else branch and only logs.
		long userId = ParamUtil.getLong(actionRequest, "profileUserId", 0);
		String redirect = ParamUtil.getString(actionRequest, "redirect");
		boolean isShownInPopup = ParamUtil.getBoolean(actionRequest, "isShownInPopup");
		if (userId > 0) {
			// An unknown id gives null here, and realUser.equals(null) is false, so that case ends
			// in the impersonation branch below.
			User user = userLS.fetchUser(userId);
			ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
			User realUser = themeDisplay.getRealUser();
			// в случае impersonate не будет возможно редактировать профиль
			if (realUser.equals(user)) {
				try {
					HttpServletRequest httpServletRequest = portal.getHttpServletRequest(actionRequest);
					final String formName = ParamUtil.getString(actionRequest, "field-name");
					final String newPassword = ParamUtil.getString(actionRequest, "password1");
					// The password changes only when the password form was submitted with a
					// non-empty first field; if that step throws, the profile update below is
					// skipped.
					if ("edit-password".equals(formName) && Validator.isNotNull(newPassword)) {
						updateUserPassword(actionRequest, actionResponse);
					}
					profileUpdateHelper.updateUser(user, httpServletRequest);

					SessionMessages.add(actionRequest, "user-profile-updated");
				} catch (Exception e) {
					LOG.error("Can't update user with id=" + userId);
					SessionErrors.add(actionRequest, e.getClass(), e);
					doRedirect(redirect, isShownInPopup, actionResponse, false);
					return true;
				}
			} else {
				// Reached when the id names someone other than the real user, including an id with
				// no user.
				SessionErrors.add(actionRequest, "exception-update-profile-in-impersonating");
				LOG.error("You can't change the user " + userId + " profile in impersonating mode");
			}
		} else {
			LOG.error("Can't update user with id=" + userId);
		}

		// The impersonation and bad-id branches also arrive here with isSuccess true, so a popup
		// redirects in those cases too.
		doRedirect(redirect, isShownInPopup,actionResponse, true);

		return false;
	}

	// Checks that the two password fields match and updates the password of the theme display's
	// user, not the user from profileUserId. It then logs in again with the new password, using
	// the login value that the company's auth type selects.
	public void updateUserPassword(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {

		long userId = ParamUtil.getLong(actionRequest, "profileUserId", 0);

		try {
			ThemeDisplay themeDisplay =(ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

			HttpServletRequest request = PortalUtil.getOriginalServletRequest(PortalUtil.getHttpServletRequest(actionRequest));
			HttpSession session = request.getSession();

			String newPassword = ParamUtil.getString(actionRequest, "password1");
			String confirmPassword = ParamUtil.getString(actionRequest, "password2");

			// A mismatch throws MustMatch before anything is changed.
			if(!newPassword.equals(confirmPassword)){
				throw new UserPasswordException.MustMatch(userId);
			}

			// The false argument is passwordReset, so the user is not forced to reset the new
			// password.
			userLS.updatePassword(themeDisplay.getUserId(), newPassword, confirmPassword, false);
			session.setAttribute("USER_PASSWORD", newPassword);
			SessionMessages.add(actionRequest, "request_processed", "Password updated successfully.");
			actionRequest.setAttribute("passwordUpdated", "updated");

			User user = userLS.fetchUser(userId);

			// Stays null when the company auth type is none of the three handled values, and that
			// null is then passed to login.
			String login = null;

			Company company = themeDisplay.getCompany();

			String authType = company.getAuthType();

			if ("emailAddress".equals(authType)) {
				login = user.getEmailAddress();
			}
			else if ("screenName".equals(authType))
			{
				login = user.getScreenName();
			}
			else if ("userId".equals(authType))
			{
				login = String.valueOf(user.getUserId());
			}

			// Logs in on the original servlet request and response, with rememberMe false.
			authenticatedSessionManager.login(
					portal.getOriginalServletRequest(portal.getHttpServletRequest(actionRequest)),
					portal.getHttpServletResponse(actionResponse), login, newPassword, false, null);

		} catch (UserPasswordException e) {
			throw e;
		}
	}

	private void doRedirect(
		String redirect, boolean isShownInPopup, ActionResponse actionResponse, boolean isSuccess) {
		// во всплывающем окне редирект выполняется только при успешном сохранении
		if (Validator.isNotNull(redirect) && (!isShownInPopup || (isShownInPopup && isSuccess))) {
			try {
				actionResponse.sendRedirect(redirect);
			} catch (IOException e) {
				// A failed redirect is only logged; the caller's return value does not change.
				LOG.error(e.getLocalizedMessage());
			}
		}
	}
}
