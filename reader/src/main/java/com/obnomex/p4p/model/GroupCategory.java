/*
 * Holds one category parsed from JSON: its id, parent id, name, per-language names and info texts,
 * image, slug, bundle flag, and ordered lists of group ids and related category ids. Groups are
 * not stored as objects; getGroups and getPdfMainGroups look the ids up in a PdfPlaces on every
 * call and drop ids that find nothing. The no-argument variants take that PdfPlaces from the app's
 * current state. getAllDocs builds on getGroups to gather documents, optionally including those of
 * each group's direct subgroups. Subcategories are found by scanning the state's category list for
 * entries whose parentId equals this categoryId.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCategory implements P4PCache.P4PCacheable{
	private static final int P4P_CACHE_VERSION=2;
	
	/**
	 * Filled from the JSON "pdfPlaces" array in array order; duplicates are kept, so a repeated id
	 * makes the resolved group appear twice in getGroups.
	 */
	private List<Integer> groupIds=new ArrayList<Integer>();
	private JSONObject localNames;
	/**
	 * Equality between categories rests on this id alone.
	 */
	private int categoryId;
    /**
     * 1 marks a bundle; any other value, including the default 0 used when "bundle" is absent,
     * does not.
     */
    private int mBundle = 0;
	/**
	 * -1, the fromJSON default when "parentId" is absent, marks a main category.
	 */
	private int parentId;
	private String name;
    private List<Integer> related = new ArrayList<Integer>();
    private String mImgUrl;
    private String mSlug;
	private JSONObject localInfoTexts=null;
    private long mModifiedTSec = 0;
	
	
	/**
	 * 
	 * BEWARE: Accessing this GroupCategory inbetween two fully loaded states makes no sense. If during such a
	 * process this method returns null don't bother and return, as this will lead consistent to an empty screen (no space holders or similar!)
	 * 
	 * */
	public List<Group> getGroups(){
		// Without a loaded state this returns null rather than an empty list, so callers can tell
		// "not loaded" apart from "no groups".
		if(App.get().getState()==null){
			return null;
		}else{
			return getGroups(App.get().getState().getPdfPlaces());
		}
	}
	

	public List<Group> getGroups(PdfPlaces places){
		if(places==null){
			return null;
		}
		
		ArrayList<Group> groups=new ArrayList<Group>();
		// Ids with no match are skipped, so the result can be shorter than groupIds; e.g. ids [3,
		// 7] where only 7 resolves give a one-element list.
		for(int cur : groupIds){
			Group f=places.findGroupById(cur);
			if(f!=null){
				groups.add(f);
			}
		}
		return groups;
	}

    public List<Issue> getAllDocs(boolean subdocs) {
        // Unlike getGroups, a missing state gives an empty list here, never null.
        if(App.get().getState()==null){
            return new ArrayList<Issue>();
        }else{
            return getAllDocs(subdocs, App.get().getState().getPdfPlaces());
        }
    }

    public List<Issue> getAllDocs(boolean subdocs, PdfPlaces places){
        ArrayList<Issue> res = new ArrayList<Issue>();

        // Needed because getGroups(null) returns null and the loop below would throw on it.
        if(places == null) {
            return res;
        }
        for(Group group : getGroups(places)){
            res.addAll(group.getDocuments());
            List<Group> subgroups = group.getSubGroups();
            // Only direct subgroups are visited, and only when subdocs is true; documents found in
            // several groups are not de-duplicated.
            if(subdocs && subgroups!=null) {
                for(Group subgroup : subgroups) {
                    res.addAll(subgroup.getDocuments());
                }
            }
        }
        return res;
    }

    public boolean containsGroup(Group group){
		if(group!=null){
			return containsGroupById(group.getGroupId());
		}else{
			return false;
		}
	}
	
	public boolean containsGroupById(int groupId) {
		// The int is boxed, and List.contains then matches by Integer equality.
		return groupIds.contains(groupId);
	}
	
	/**
	 * BEWARE: Accessing this GroupCategory inbetween two fully loaded states makes no sense. If during such a
	 * process this method returns null don't bother and return, as this will lead consistent to an empty screen (no space holders or similar!)*/ 
	public List<Group> getPdfMainGroups() {
		if(App.get().getState()==null){
			return null;
		}else{
			return getPdfMainGroups(App.get().getState().getPdfPlaces());
		}
	}
	
	public List<Group> getPdfMainGroups(PdfPlaces places) {
		if(places==null){
			return null;
		}
		
		ArrayList<Group> groups=new ArrayList<Group>();
		for(int cur : groupIds){
			// Same as getGroups but resolved with findMainGroupById, so ids that are not main
			// groups are dropped.
			Group f=places.findMainGroupById(cur);
			if(f!=null){
				groups.add(f);
			}
		}
		return groups;
	}

	/**
	 * BEWARE: Accessing this GroupCategory inbetween two fully loaded states makes no sense. If during such a
	 * process this method returns null don't bother and return, as this will lead consistent to an empty screen (no space holders or similar!)
	 * */
	public List<GroupCategory> getSubCategories(){
		if(App.get().getState()==null){
			return null;
		}
		
		Categories categories=App.get().getState().getCategories();
		if(categories==null){
			return null;
		}

		ArrayList<GroupCategory> res=new ArrayList<GroupCategory>();
		for(GroupCategory cat : categories.getCategories()){
			// Main categories have parentId -1, so they are never returned as subcategories of
			// another category.
			if(cat.parentId==this.categoryId){
				res.add(cat);
			}
		}
		return res;
	}


    public List<Integer> getRelatedIds() {
        return related;
    }
	
	@Override
	public boolean equals(Object o) {
		if(	o!=null &&
			o instanceof GroupCategory &&
			((GroupCategory)o).categoryId==this.categoryId) {
		
			return true;
		}else {
			return false;
		}
	}

    public boolean isMainCategory() {
        return parentId == -1;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public List<Integer> getGroupsId() {
        return groupIds;
    }

    public int getParentId() {
        return parentId;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public long getModifiedTSec() {
        return mModifiedTSec;
    }

    public String getSlug() {
        return mSlug;
    }

    public boolean isBundle() {
        return mBundle == 1;
    }

    public String getLocalizedName() {
		if(localNames==null){
			return name;
		}
		
		// The localization policy picks one of the keys present in localNames; the plain name is
		// used only when no "names" object was parsed.
		String lang= App.get().getLocalizationPolicy().chooseLanguageFrom(localNames.keys());
		
		return localNames.optString(lang);
	}

    public String getLocalizedName(String lang, final String def) {
        if(localNames==null){
            return def;
        }

        // Exact key match only; there is no fallback to another language.
        if(localNames.has(lang)){
            return localNames.optString(lang);
        }
        return def;
    }
	
	public String getName() {
		return name;
	}

	public String getLocalizedInfoText() {
		if(localInfoTexts==null){
			// Returns an empty string, not null, when no info texts were parsed.
			return "";
		}
		
		String lang= App.get().getLocalizationPolicy().chooseLanguageFrom(localInfoTexts.keys());
		return localInfoTexts.optString(lang);
		
	}

    public String getLocalizedInfoText(final String def) {
        if(localInfoTexts==null){
            return def;
        }

        // With a null default, a null result means the policy chose no key, and the caller's
        // default is returned instead.
        String lang= App.get().getLocalizationPolicy().chooseLanguageFrom(localInfoTexts.keys(), null);
        if(lang == null) {
            return def;
        }
        return localInfoTexts.optString(lang);
    }

	
	public static GroupCategory fromJSON(JSONObject jGC) throws JSONException{
		GroupCategory gc=new GroupCategory();
		
		// "id" and "name" are read with getInt and getString and throw JSONException when missing;
		// every other key is optional.
		gc.categoryId=jGC.getInt("id");
        gc.mBundle = jGC.optInt("bundle",0);
        gc.parentId =jGC.optInt("parentId", -1);
		gc.name=jGC.getString("name");
        // The explicit null default leaves the field null when the key is absent, instead of an
        // empty string.
        gc.mImgUrl = jGC.optString("image", null);
        gc.mSlug = jGC.optString("slug", null);
		
		JSONObject names=jGC.optJSONObject("names");
		if(names!=null){
			gc.localNames=names;
		}
		JSONObject infoTexts=jGC.optJSONObject("appInfoTexts");
		if(infoTexts!=null){
			gc.localInfoTexts=infoTexts;
		}
		
        /* groups */
		JSONArray jgroups =jGC.optJSONArray("pdfPlaces");
		if(jgroups!=null){
			// getInt throws JSONException for entries that are not integers, which aborts the
			// whole parse.
			for(int i=0; i<jgroups.length(); i++){
				gc.groupIds.add(jgroups.getInt(i));
			}
		}

        /* related categories */
        JSONArray jrelated = jGC.optJSONArray("related");
        if(jrelated != null) {
            for(int i = 0; i < jrelated.length(); i++){
                gc.related.add(jrelated.getInt(i));
            }
        }

		return gc;
	}

	@Override
	public void p4pCacheSerialize(DataOutput o){ }

	@Override
	public void p4pCacheDeserialize(DataInput i){ }
}
