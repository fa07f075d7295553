package com.obnomex.p4p.model;

/**
 * Interface for filtering groups + subgroups for display by the client/UI.
 * Filtering the displaying of documents is a complete different story, 
 * this is only valid for groups and subgroups!
 * 
 * <p>
 * It is important that <code>isGroupsVisible()</code> and <code>isSubGroupVisible()</code> behave 
 * consistent, i.e. isSubGroupVisible() == false can only occur for at least one group if
 * there is at least one group where isSubGroupVisible(),
 * A direct group (not a sub-group) of isSubGroupVisible()==true can be shown, but this visible sub-group
 * is no longer shown in the overview (where all groups are listed), but under one of this 
 * group's parent group.
 * 
 * </p>
 *
 */
public interface GroupVisibilityFilter {
	/**
	 * Decides whether g appears in the overview of all groups.
	 */
	public boolean isGroupVisible(Group g);
	/**
	 * Decides whether g appears beneath its parent group; see the class note on keeping both
	 * methods consistent.
	 */
	public boolean isSubGroupVisible(Group g);
}
