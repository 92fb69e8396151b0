package ru.briledex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.portlet.PortletRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO;
import ru.briledex.stub.BundleRunner;
import ru.briledex.stub.PortletDriver;

@RunWith(BundleRunner.class)
public class AwardRatingTest {

	@Test
	public void ranksSiteMembersByAwardsOverUserOrganizationSiteAndUserGroupLinks() throws Exception {
		PortletRequest request = Fixture.load().render(Fixture.RATING, "ivanov");

		assertEquals("/rating/rating_view.jsp", request.getAttribute(PortletDriver.VIEW));
		assertEquals(Arrays.asList("ivanov=3", "kuznetsova=3", "sidorov=1"), counts(request));
	}

	@Test
	public void awardFilterAndMembersWithoutAwards() throws Exception {
		Fixture fixture = Fixture.load();

		fixture.driver.preferences(Fixture.RATING).setValues("awardIds", new String[] {"2", "3"});
		assertEquals(Arrays.asList("ivanov=2", "kuznetsova=2"), counts(fixture.render(Fixture.RATING, "ivanov")));

		fixture = Fixture.load();
		fixture.driver.preferences(Fixture.RATING).setValue("showMembersWithoutAwards", "true");
		assertEquals(
			Arrays.asList("ivanov=3", "kuznetsova=3", "sidorov=1", "petrova=0", "admin=0", "volkova=0"),
			counts(fixture.render(Fixture.RATING, "ivanov")));

		fixture.driver.preferences(Fixture.RATING).setValue("isShowEmptyList", "true");
		assertEquals(Arrays.asList(), counts(fixture.render(Fixture.RATING, "ivanov")));
	}

	private static List<String> counts(PortletRequest request) {
		List<?> results = ((com.liferay.portal.kernel.dao.search.SearchContainer<?>)request.getAttribute("searchContainer")).getResults();

		return results.stream().map(
			user -> ((UserDTO)user).getScreenName() + "=" + ((UserDTO)user).getAwardCount()).collect(Collectors.toList());
	}

}
