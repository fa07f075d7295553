package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class GroupSearch {
	
	/**
	 * Matches a run of characters other than ASCII letters, digits and whitespace, together with
	 * the whitespace around it, so "hello - world" collapses into one separator.
	 */
	public static final String IGNORED_CHARS_PATTERN = "\\s*[^a-zA-Z0-9\\s]+\\s*";
	
	public static class GroupSearchResult {
		protected List<Item> mItems = new ArrayList<GroupSearch.Item>();
		
		public GroupSearchResult() {}
		
		/**
		 * Sorts mItems in place, so the stored order also changes for later calls.
		 */
		public List<Group> getSorted_alg_iKiosk(){
			Collections.sort(mItems, new ItemSortComparator());
			Vector<Group> ret = new Vector<Group>();
			for(int i = 0; i < mItems.size(); i++){
				ret.add(mItems.get(i).group);
			}
			return ret;
		}
	}
	
	protected static class Item {
		Group group;
		String name;
		String tags;
		String publisher;
		int score = 0;
		
		Item(Group group){
			this.group = group;
			// Fields are normalized to ASCII and lower-cased once here so that the matching in
			// searchGroups_alg_iKiosk compares like with like.
			name = TextUtils.normalizeStringToAscii(group.getName()).toLowerCase();
			publisher = TextUtils.normalizeStringToAscii(group.getProperties().getPublisher()).toLowerCase();
			tags = TextUtils.normalizeStringToAscii(group.getProperties().getTags()).toLowerCase();
			if(tags == null){
				tags = "";
			}
		}
	}

	public static GroupSearchResult searchGroups_alg_iKiosk(List<Group> groups, String search){
		
		GroupSearchResult res = new GroupSearchResult();
		search = TextUtils.normalizeStringToAscii(search);
		search = search.toLowerCase();

		for(int i = 0; i < groups.size(); i++){
			Item item = new Item(groups.get(i));
			// Only groups matching name, tags or publisher are kept. A name equal to the search
			// scores at least 500 + 60 + 40 = 600.
			if(strContains(item.name, search) || strContains(item.tags, search) || strContains(item.publisher, search)){
				res.mItems.add(item);
				/* SCORES */
				
				if(item.name.equals(search))
					item.score += 500;
				
				/* search quoted literally for the regex checks below */
				String pattern = Pattern.quote(search);
				
				if(item.name.matches(pattern + " .*"))
					item.score += 80;
				
				if(item.name.matches(" " + pattern + ".*"))
					item.score += 80;
				
				if(item.name.matches(pattern + ".*"))
					item.score += 60;
				
				if(item.name.contains(search))
					item.score += 40;
				
				// Both tag checks need the search to be followed by a comma, so a match in the
				// last tag scores only the 10 below.
				if(item.tags.matches(".*" + pattern + ",.*"))
					item.score += 60;
				
				if(item.tags.matches(pattern + ",.*"))
					item.score += 80;
				
				if(item.tags.contains(search))
					item.score += 10;
			}
		}
	
		return res;
	}
	
	/**
	 * We try to detect the string (case-insensitive).
	 * 
	 * a) first, let's search for just the plain string. If it's manually written in the tags this should be detected.
	 * b) canonical: the user writes "Hello World" (or "hello world" or "hello   world") (or "hElLo WoRlD")
	 * c) other: the user separates the words with other signs "Hello-World", "Hello.World-"
	 */
	public static boolean strContains(String input, String search){
		
		input = input.toLowerCase();
		search = search.toLowerCase();
	
		/* a) strconnains */
		if(input.contains(search)){
			return true;
		}
		
		/* b) canonical */
		String inp = input.replaceAll(IGNORED_CHARS_PATTERN, "\t");
		
		if(inp.replace('\t', ' ').contains(search)){
			return true;
		}
		
		/* c) other */
		if(inp.replace("\t", "").contains(search)){
			return true;
		}
		
		return false;
	}
}
