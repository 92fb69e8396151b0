/*
 * Serves the AJAX form of the profile save: it applies the submitted fields through
 * ProfileUpdateHelper and answers with a JSON object whose success key is true or false. The save
 * runs only when profileUserId is positive, names an existing user, and that user is the real
 * signed-in user. Every other path writes success false. Unlike the action command it never
 * changes the password, and it always answers with status 200.
 */
package ru.briledex.profile.edit.portlet.action;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, property = {"javax.portlet.name=ru_briledex_profile_edit_portlet_EditProfilePortlet",
		"mvc.command.name=/edit-profile/edit_user"}, service = MVCResourceCommand.class)
public class EditProfilePortletMVCResourceCommand implements MVCResourceCommand {

	private Log log = LogFactoryUtil.getLog(EditProfilePortletMVCResourceCommand.class);

	@Reference
	private Portal portal;
	@Reference
	private UserLocalService userLS;
	@Reference
	private ProfileUpdateHelper profileUpdateHelper;

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {

		long userId = ParamUtil.getLong(resourceRequest, "profileUserId", 0);
		// Fetched before the id is checked, so the lookup also runs for an id of 0.
		User user = userLS.fetchUser(userId);
		// Sets JSON content type, UTF-8 and status 200 up front, so every failure is reported in
		// the body rather than in the status.
		JSONObject jsonObject = prepareJsonObject(resourceResponse);

		if (userId > 0) {
			if (user != null) {
				ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
				User realUser = themeDisplay.getRealUser();
				if (user.equals(realUser)) {
					try {
						HttpServletRequest httpServletRequest = portal.getHttpServletRequest(resourceRequest);
						profileUpdateHelper.updateUser(user, httpServletRequest);
						jsonObject.put(ProfileUpdateHelper.SUCCESS_JSON_KEY, true);
					} catch (PortalException | IOException | RuntimeException e) {
						log.error("Can't update user with id=" + userId, e);
						jsonObject.put(ProfileUpdateHelper.SUCCESS_JSON_KEY, false);
					}
				} else {
					log.error("Can't update user with id=" + userId);
					jsonObject.put(ProfileUpdateHelper.SUCCESS_JSON_KEY, false);
				}
			} else {
				// No user exists for the id: success false, with nothing logged.
				jsonObject.put(ProfileUpdateHelper.SUCCESS_JSON_KEY, false);
			}
			sendResponse(resourceResponse, jsonObject);

			return true;
		} else {
			log.error("Can't update user with id=" + userId);
			jsonObject.put(ProfileUpdateHelper.SUCCESS_JSON_KEY, false);
			sendResponse(resourceResponse, jsonObject);
		}

		return true;
	}

	private void sendResponse(ResourceResponse resourceResponse, JSONObject object) {
		// The writer is closed after the single JSON write.
		try(PrintWriter writer = resourceResponse.getWriter()) {
			writer.print(object.toString());
			writer.flush();
		} catch (IOException e) {
			log.error(e);
		}
	}

	// Runs at the start, before sendResponse obtains the writer, since in servlet responses an
	// encoding set after getWriter has no effect.
	private JSONObject prepareJsonObject(ResourceResponse resourceResponse) {
		resourceResponse.setContentType("application/json");
		resourceResponse.setCharacterEncoding("UTF-8");
		resourceResponse.setStatus(HttpServletResponse.SC_OK);
		return JSONFactoryUtil.createJSONObject();
	}
}
