/*
 * Tests the award rating portlet by rendering it as a user and reducing the searchContainer
 * results to screenName=awardCount strings, so each list fixes both ranking and counts.
 * Preferences are set per portlet on the driver. configure() replaces the OSGi instance
 * configuration, which applies only where no preference is stored and is cleared in a finally
 * block so later tests start without it.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
		// Two members tie at 3, so the expected list also fixes how the tie is ordered.
		assertEquals(Arrays.asList("ivanov=3", "kuznetsova=3", "sidorov=1"), counts(request));
	}

	@Test
	public void awardFilterAndMembersWithoutAwards() throws Exception {
		Fixture fixture = Fixture.load();

		// With awards 2 and 3 only, the member whose single award is outside that set drops out
		// and both others fall from 3 to 2.
		fixture.driver.preferences(Fixture.RATING).setValues("awardIds", new String[] {"2", "3"});
		assertEquals(Arrays.asList("ivanov=2", "kuznetsova=2"), counts(fixture.render(Fixture.RATING, "ivanov")));

		// A new fixture, so the awardIds preference above no longer filters.
		fixture = Fixture.load();
		fixture.driver.preferences(Fixture.RATING).setValue("showMembersWithoutAwards", "true");
		// Members without awards are expected after the ranked ones, each with 0.
		assertEquals(
			Arrays.asList("ivanov=3", "kuznetsova=3", "sidorov=1", "petrova=0", "admin=0", "volkova=0"),
			counts(fixture.render(Fixture.RATING, "ivanov")));

		// With isShowEmptyList also set, the list is expected empty even though members without
		// awards are shown.
		fixture.driver.preferences(Fixture.RATING).setValue("isShowEmptyList", "true");
		assertEquals(Arrays.asList(), counts(fixture.render(Fixture.RATING, "ivanov")));
	}

	@Test
	public void configurationAppliesWhereNoPreferenceIsStored() throws Exception {
		Fixture fixture = Fixture.load();

		try {
			// Award 2 alone gives counts 2 and 1, and keywordsParam makes q the keyword parameter
			// that narrows the second render.
			configure(fixture, "awardIds", "2", "keywordsParam", "q");
			assertEquals(Arrays.asList("ivanov=2", "kuznetsova=1"), counts(fixture.render(Fixture.RATING, "ivanov")));
			assertEquals(Arrays.asList("kuznetsova=1"), counts(fixture.render(Fixture.RATING, "ivanov", "q", "olga")));

			// Each call replaces the whole map, so awardIds and keywordsParam from the line above
			// no longer apply here.
			configure(fixture, "useUserOrganization", "true", "showMembers", "false");
			assertEquals(
				Arrays.asList("kuznetsova=3", "smirnov=2", "sidorov=1"), counts(fixture.render(Fixture.RATING, "sidorov")));

			configure(fixture, "isShowEmptyList", "true");
			assertEquals(Arrays.asList(), counts(fixture.render(Fixture.RATING, "ivanov")));
		}
		finally {
			// An empty map clears the configuration even if an assertion failed.
			configure(fixture);
		}
	}

	/** Replaces the rating portlets' OSGi configuration with these name-value pairs. */
	private static void configure(Fixture fixture, String... nameValues) throws Exception {
		// Names and values are read two at a time; an odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the last name.
		Map<String, Object> configuration = new HashMap<>();

		for (int i = 0; i < nameValues.length; i += 2) {
			configuration.put(nameValues[i], nameValues[i + 1]);
		}

		fixture.host().components.configure(
			"ru.briledex.orgstructure.award.rating.portlet.configuration.RatingPortletInstanceConfiguration", configuration);
	}

	private static List<String> counts(PortletRequest request) {
		// The render leaves its SearchContainer on the request; each result is cast to UserDTO.
		List<?> results = ((com.liferay.portal.kernel.dao.search.SearchContainer<?>)request.getAttribute("searchContainer")).getResults();

		return results.stream().map(
			user -> ((UserDTO)user).getScreenName() + "=" + ((UserDTO)user).getAwardCount()).collect(Collectors.toList());
	}

}
