/*
 * Matches the path segments of a deeplink against a pattern such as "a/:id(/:page)" and returns
 * the values captured by its named parts. buildPatternComponents turns the pattern into a flat
 * list of PatternComponent and marks parts inside "(/...)" as optional. parseDeeplink then walks
 * that list and the segments side by side. A part starting with ':' captures its segment under its
 * name, and any other required part must equal the segment, ignoring case.
 */
package com.obnomex.app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeeplinkHelper {

    /**
     * Trace for "a/:id(/:page)": the group holds ":page", and the prefix "a/:id" recurses into
     * required a and :id. The group then recurses into optional :page, and the remainder is empty,
     * giving [a, :id, :page]. A group ends at the first ')' after its "(/", so a group can't
     * contain another group.
     */
    private static List<PatternComponent> buildPatternComponents(String uri, boolean optional) {
        if(uri == null || uri.length() == 0) return null;

        List<PatternComponent> components = new ArrayList<DeeplinkHelper.PatternComponent>();;

        while(uri.contains("(/") && uri.contains(")")) {
            final int partStart = uri.indexOf("(/");
            final int partEnd = uri.indexOf(")", partStart);
            String p = uri.substring(partStart + 2, partEnd);
            {
                List<PatternComponent> c = buildPatternComponents(uri.substring(0, partStart), optional);
                if(c != null) components.addAll(c);
            }

            {
                List<PatternComponent> c = buildPatternComponents(p, true);
                if(c != null) components.addAll(c);
            }
            
            uri = uri.substring(partEnd + 1); // chope the first part :(
        }

        if(uri.length() > 0) {
            String[] arr = TextUtils.split(uri, "/");
            if(arr == null || arr.length == 0) return null;
            for(String part : arr) {
                PatternComponent pc = new PatternComponent(part, optional);
                components.add(pc);
            }
        }
        return components;
    }

    
    
    public static Map<String, String> parseDeeplink(List<String> uriSegments, String uri) {
        if(uriSegments == null || uri == null) return null;
        List<PatternComponent> components = buildPatternComponents(uri, false);
        int requiredCount = 0;
        for(PatternComponent pc : components) {
            if(!pc.isOptional()) {
                requiredCount++;
            }
        }
        if(components.size() == 0) return null;
        // Fewer segments than required parts means no match; extra segments are ignored because
        // the loop below stops at the shorter list.
        if(requiredCount > uriSegments.size()) return null;

        Map<String, String> attrs = new HashMap<String, String>();

        int compIdx = 0;
        int currPosInUriSegments = 0;

        // An optional part left without a segment adds nothing to the map.
        while(compIdx < components.size() && currPosInUriSegments < uriSegments.size()) {
            PatternComponent pc = components.get(compIdx);
            if(pc == null) return null;
            final String part = uriSegments.get(currPosInUriSegments);
            if(!pc.matches(part)) return null; 
            if(pc.isNamed()) {
                attrs.put(pc.getName(), part);
            }
            // Every component, optional or not, consumes the current segment, so the next
            // component sees the following segment. With a/:id(/:page) and segments a, 42, 3 the result
            // is id=42, page=3.
            currPosInUriSegments++;
            compIdx++;
        }
            
        return attrs;
    }

    /*********************************************************
     * represents the single element in a deeplink pattern
     * ********************************************************/
    private static final class PatternComponent {

        private String name;
        private boolean optional;
        private boolean named = false;

        public PatternComponent(String name, boolean optional) {
            this.optional = optional;

            // A leading ':' makes the part a named capture and is stripped, so ":id" stores its
            // value under "id".
            if(name != null && name.length() > 0 && name.startsWith(":")) {
                this.named = true;
                name = name.substring(1);
            }

            this.name = name;
        }

        public final String getName() { return name; }
        public final boolean isOptional() { return optional; }
        public final boolean isNamed() { return named; }

        public final boolean matches(String str) {
            if(str == null) return false;
            // Optional and named parts accept any non-null segment, so an optional literal does
            // not check its text.
            if(optional || named) return true;
            return str.equalsIgnoreCase(name);
        }

    }
}
