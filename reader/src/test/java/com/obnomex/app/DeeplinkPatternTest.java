/*
 * Checks DeeplinkHelper.parseDeeplink, which matches a list of path segments against a pattern
 * string and returns a map of the named parameters. Segments beginning with a colon bind values,
 * parenthesised parts are optional, and a link that does not fit gives null rather than an empty
 * map.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.app.model.DeeplinkHelper;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The deeplink patterns of FAZDeeplinkPolicy: fixed segments, parameters and optional parts. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkPatternTest {

    @Test
    public void patternsMatchWithTheirParameters() {
        // Fixed segments must equal the pattern's, while :group and :type take the third and
        // fourth segments.
        Map<String, String> p = DeeplinkHelper.parseDeeplink(Arrays.asList("profile", "format", "faz", "epaper"), "profile/format/:group/:type");
        assertEquals("faz", p.get("group"));
        assertEquals("epaper", p.get("type"));
        // An absent optional part still matches but binds nothing, so the map is empty and not
        // null.
        assertTrue(DeeplinkHelper.parseDeeplink(Arrays.asList("meineausgaben"), "meineausgaben(/:group)").isEmpty());
        assertEquals("fas", DeeplinkHelper.parseDeeplink(Arrays.asList("meineausgaben", "fas"), "meineausgaben(/:group)").get("group"));
        assertEquals("7", DeeplinkHelper.parseDeeplink(Arrays.asList("open", "issue", "7", "article", "9"), "open/issue/:issueId/article/:articleId").get("issueId"));
        // Too few segments, or a different fixed segment, give null.
        assertNull(DeeplinkHelper.parseDeeplink(Arrays.asList("open", "issue"), "open/issue/:issueId"));
        assertNull(DeeplinkHelper.parseDeeplink(Arrays.asList("bookmarks"), "search"));
    }
}
