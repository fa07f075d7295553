package com.obnomex.p4p.model;

import android.content.SharedPreferences.Editor;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verwaltet die auswählbaren Regionen für eine Zeitung
 */
public class RegionModel {

	/**
	 * Keyed by "g" plus the main group id. Each value is a JSON array of deselected subgroup ids,
	 * so a subgroup counts as selected unless it is listed.
	 */
	private JSONObject mSelectedRegions;
	public static final String PREF_REGIONS = "selectedRegions";

	/**
	 * A missing, empty or unparsable stored value leaves an empty object, which means every region
	 * is selected.
	 */
	public RegionModel() {
		try {
			String sregs = App.get().getDefaultPreferences().getString(PREF_REGIONS, null);
			if (sregs != null && sregs.length() > 0) {
				mSelectedRegions = new JSONObject(sregs);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mSelectedRegions == null){
			mSelectedRegions = new JSONObject();
		}
	}
	
	private void saveSelection(){
		Editor ed = App.get().getDefaultPreferences().edit();
		ed.putString(PREF_REGIONS, mSelectedRegions.toString());
		// commit() writes synchronously before returning.
		ed.commit();
	}

	/**
	 * Returns associated Group (locationGroup) objects to this mainGroup Group application object. The
	 * returned list contains selected locations.
	 * @param mainGroup Parent (main) group of a group grp.getParentGroup().
	 * @return List of location groups.
	 */
	public List<Group> getSelectedRegions(Group mainGroup){
		
		// A missing array means nothing has been deselected for this main group.
		JSONArray geii = mSelectedRegions.optJSONArray(new StringBuilder().append("g").append(mainGroup.getParentGroupIdOrSelfId()).toString());
													
		List<Group> l = new ArrayList<Group>();

		if (mainGroup.getSubGroups() != null) {

			for (Group g : mainGroup.getSubGroups()) {
				// Only local-edition subgroups can be regions.
				if (!g.isLocalEdition()) {
					continue;
				}
				boolean include = true;

				if (geii != null) {
					for (int k = 0; k < geii.length(); k++) {
						if (geii.optInt(k) == g.getGroupId()) {
							include = false;
							break;
						}
					}
				}
				if (include) {
					l.add(g);
				}
			}
		}

		return l;
	}

	/**
	 * Returns a list of issues in selected location groups for given main group.
	 * @param main Main group object for which subgroups should be returned.
	 * @return List of issues.
	 */
	@SuppressWarnings("unchecked")
	public List<Issue> getIssuesForMainGroup(Group main, Comparator<Issue> sort) {
		// A null main group yields null, not an empty list.
		if (main == null) {
			return null;
		}
		
		List<Group> selRegs = getSelectedRegions(main);
		List<Issue> fin = new ArrayList<Issue>();

		for (Group g: selRegs) {
			List<Issue> l = g.getDocuments();
			fin.addAll(l);
		}
		
		if (sort != null) {
			Collections.sort(fin, sort);
		}
		return fin;
	}

	
	/**
	 * Returns true if the group of the given issue is a selected region.
	 * @param a Issue to be checked.
	 * @return Returns true if the issue should be displayed, if not false is returned  
	 */
	public boolean isIssueInSelectedRegion(Issue a) {
		Group l = a.getGroup();
		return isSelectedRegion(l);
	}
	
	/**
	 * Inverted check: true unless the group id is listed as deselected. A null group is false.
	 */
	public boolean isSelectedRegion(Group g) {
		if (g == null) {
			return false;
		}
		Group elp = g;

		String sn = new StringBuilder().append("g").append(elp.getParentGroupIdOrSelfId()).toString();
		
		JSONArray jarr = mSelectedRegions.optJSONArray(sn);
		if (jarr != null) {
			for (int i = 0; i < jarr.length() ; i++) {
				if (jarr.optInt(i) == elp.getGroupId()) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Selecting removes the id from the deselected list, and deselecting appends it. A missing
	 * array forces a save, so the first call always persists and posts the change event.
	 */
	public void setSelectedRegion(Group regionGroup, Group mainGroup, boolean select) {
		
		if (mainGroup == null) {
			return;
		}
		boolean saveReq = false;
		
		boolean removedMainGroup = false;
		
		try {
			// the stored array lists the deselected groups
			JSONArray ll = mSelectedRegions.optJSONArray("g" + mainGroup.getParentGroupIdOrSelfId());
			if (ll == null) {
				ll = new JSONArray();
				saveReq = true;
			}
			if (select) {
				for (int k = 0; k < ll.length(); k++) {
					if (ll.optInt(k) == regionGroup.getGroupId()) {
						saveReq = true;
						ll.remove(k);
						break;
					}
				}
			} else {
				boolean objectFound = false;
				for (int k = 0; k < ll.length(); k++) {
					if (ll.optInt(k) == regionGroup.getGroupId()) {
						objectFound = true;
						break;
					}
				}
				if (!objectFound) {
					saveReq = true;
					ll.put(regionGroup.getGroupId());
					// If every subgroup that is still selected has no documents, the main group's
					// own id is dropped from the list and an extra event is posted.
					boolean removeMainGroup = true;
					for (Group cgrp : mainGroup.getSubGroups()) {
						boolean found = false;
						for (int k = 0; k < ll.length(); k++) {
							if (ll.optInt(k) == cgrp.getGroupId()) {
								found = true;
								break;
							}
						}
						if (!found) {
							if (cgrp.getDocuments() != null) {
								if (cgrp.getDocuments().size() > 0) {
									removeMainGroup = false;
									break;
								}
							}
						}
					}
					
					if (removeMainGroup) {
						for (int k = 0; k < ll.length(); k++) {
							if (ll.optInt(k) == mainGroup.getParentGroupIdOrSelfId()) {
								ll.remove(k);
								removedMainGroup = true;
								break;
							}
						}
					}
				}
			}
			if (saveReq) {
				mSelectedRegions.put("g" + mainGroup.getParentGroupIdOrSelfId(), ll);
				saveSelection();
				EV.post("evRegionChangedForGroup", mainGroup);
				if (removedMainGroup) {
					EV.post("evRegionAddedMainGroup", mainGroup);
				}
		    }		
		} catch (Throwable e) {
		}
	}
}
