/*
 * Checks that the contacts company configuration's addPermissions flag grants and then withdraws
 * VIEW for one role on users and organizations. The test switches the flag through the host's
 * component registry and, after each switch, reads the matching stored ResourcePermission row to
 * get its actions.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;

import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.User;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.stub.Bean;
import ru.briledex.stub.BundleRunner;

@RunWith(BundleRunner.class)
public class PermissionsTest {

	private static final String PID = "ru.briledex.contacts.portlet.configuration.ContactsCompanyConfiguration";

	@Test
	public void roleUserGetsViewOnUsersAndOrganizationsAndLosesItAgain() throws Exception {
		Fixture fixture = Fixture.load();

		// Setting the flag to false first fixes the starting state: the user resource then has no
		// row at all, and organizations keep only their control panel action.
		fixture.host().components.configure(PID, Collections.singletonMap("addPermissions", "false"));

		assertEquals("none", actions(fixture, User.class));
		assertEquals("ACCESS_IN_CONTROL_PANEL", actions(fixture, Organization.class));

		fixture.host().components.configure(PID, Collections.singletonMap("addPermissions", "true"));

		assertEquals("VIEW", actions(fixture, User.class));
		assertEquals("ACCESS_IN_CONTROL_PANEL,VIEW", actions(fixture, Organization.class));
	}

	private static String actions(Fixture fixture, Class<?> modelClass) {
		// The row must match the model class name, with role, primary key and scope all equal to
		// 1. Values go through String.valueOf, so a value stored as text and one stored as a
		// number both match.
		ResourcePermission permission = fixture.host().store.first(
			ResourcePermission.class,
			bean -> modelClass.getName().equals(bean.get("name")) && "1".equals(String.valueOf(bean.get("roleId"))) &&
				"1".equals(String.valueOf(bean.get("primKey"))) && "1".equals(String.valueOf(bean.get("scope"))));

		// A missing row reads as "none", so the assertions can tell no permission apart from an
		// empty action list.
		return (permission == null) ? "none" : String.valueOf(Bean.of(permission).get("actions"));
	}

}
