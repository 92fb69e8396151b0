/*
 * Checks that ActiveAreaUtil.getActiveAreaUserLinks returns a map of lists under userLinkUrls,
 * userLinkCurrentValues and titles for three active areas, on a fixture that adds layout 601 with
 * localized names.
 */
package ru.briledex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.briledex.profile.util.ActiveAreaUtil;
import ru.briledex.stub.BundleRunner;

@RunWith(BundleRunner.class)
public class ActiveAreaLinksTest {

	@Test
	public void linksPointToVisiblePagesWithGeneratedOrStoredLabels() throws Exception {
		Fixture fixture = Fixture.load(
			"layout plid=601 groupId=301 friendlyURL=/office name=\"<?xml version='1.0'?><root default-locale='en_US'>" +
				"<Name language-id='en_US'>Office</Name><Name language-id='ru_RU'>Офис</Name></root>\"");

		// Sets the acting user before the theme display is taken for each lookup below.
		fixture.driver.as("petrova", null, null);

		Map<String, List<String>> links = ActiveAreaUtil.getActiveAreaUserLinks(101, fixture.driver.themeDisplay());

		// Area 101 is expected to link to layout 601's friendly URL under /web/intranet, with the
		// area's front id as the fragment.
		assertEquals(Arrays.asList("/web/intranet/office#desk-12"), links.get("userLinkUrls"));
		// Area 101's value is expected as a generated label that names the area, the scheme and
		// the page.
		assertEquals(
			Arrays.asList("Area ID: 801, Scheme: Office plan, Page: Office"), links.get("userLinkCurrentValues"));
		assertEquals(Arrays.asList("Interactive Schema Area"), links.get("titles"));
		// Area 102 is expected to keep its stored value unchanged.
		assertEquals(
			Arrays.asList("Desk 14"),
			ActiveAreaUtil.getActiveAreaUserLinks(102, fixture.driver.themeDisplay()).get("userLinkCurrentValues"));
		// Area 103 is expected to give no titles.
		assertEquals(Arrays.asList(), ActiveAreaUtil.getActiveAreaUserLinks(103, fixture.driver.themeDisplay()).get("titles"));
	}

}
