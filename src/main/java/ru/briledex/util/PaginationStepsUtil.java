package ru.briledex.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Arrays;

import javax.portlet.RenderRequest;

import ru.briledex.contacts.api.ContactsKeys;

/**
 * Utility for managing pagination steps (delta values).
 * Retrieves steps from portlet preferences or uses defaults defined in ContactsKeys.
 */
public class PaginationStepsUtil {

    private static final Log LOG = LogFactoryUtil.getLog(PaginationStepsUtil.class);

    public static int[] getPaginationStepsArray(RenderRequest renderRequest, String displayStyle) {
        return parseStringToIntArray(getPaginationStepsString(renderRequest, displayStyle), displayStyle);
    }

    /**
     * Retrieves the pagination steps as a raw String.
     * @param renderRequest The current request object.
     * @param displayStyle The key in {@link ContactsKeys#PORTLET_DELTA} identifying the portlet type.
     * @return The space-separated pagination steps from preferences, or the defaults.
     */
    public static String getPaginationStepsString(RenderRequest renderRequest, String displayStyle) {
        String defaultPaginationSteps = paginationStepsDefaultString(displayStyle);
        return renderRequest.getPreferences().getValue("paginationSteps", defaultPaginationSteps);
    }

    public static boolean isCorrectPaginationSteps(String steps, String portletName) {
        try {
            int[] stepsArray = parseStringToIntArray(steps, portletName);

            for (int step : stepsArray) {
                // Zero or negative steps are rejected, while blank input passes as long as the
                // defaults are positive.
                if (step <= 0) {
                    return false;
                }
            }

            return true;
        } catch (NumberFormatException numberFormatException) {
            LOG.error("Invalid pagination steps input! Values must be numbers and separated by a sign: \" \"");
            return false;
        }
    }

    /**
     * Builds the default pagination steps for the portlet as a space-separated string.
     */
    public static String paginationStepsDefaultString(String portletName) {
        StringBuilder builder = new StringBuilder();
        int[] steps = ContactsKeys.PORTLET_DELTA.get(portletName);

        // The key must exist in PORTLET_DELTA, or steps is null and this loop throws. The trailing
        // space this leaves, e.g. "5 10 20 ", is dropped again by split when parsing.
        for (int step : steps) {
            builder.append(step).append(" ");
        }

        return builder.toString();
    }

    /**
     * Parses space-separated steps; falls back to the portlet defaults when the string is empty.
     */
    public static int[] parseStringToIntArray(String splittedPaginationSteps, String portletName) {
        // Blank input returns the array held in PORTLET_DELTA itself, so a caller that changes its
        // elements also changes the defaults for every later request.
        if (Validator.isNull(splittedPaginationSteps)) return ContactsKeys.PORTLET_DELTA.get(portletName);

        // A single space is the only separator: "10 20 " parses to [10, 20], since split drops
        // trailing empty strings, but "10  20" yields an empty token and throws
        // NumberFormatException.
        return Arrays.stream(splittedPaginationSteps.split(" ")).mapToInt(Integer::parseInt).toArray();
    }

}
