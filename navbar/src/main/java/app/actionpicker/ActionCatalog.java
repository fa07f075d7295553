/*
 * Maps integer action ids to a pair of label and icon resources, and groups those ids into ordered
 * picker categories. initActions fills a static map that is built lazily: every getter and
 * addIfSupported builds it on first use, so callers need no setup call. buildCategories passes
 * each id through addIfSupported, so an id the map lacks on the running SDK drops out of its
 * category. findCategoryIndex searches those same lists to turn an action back into a category
 * position. A separate static set, installed through setExemptIds, marks ids that the picker
 * reports as unsupported instead of storing them.
 */
package app.actionpicker;

import android.content.Context;
import android.os.Build;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.List;
import java.util.Objects;

import appsupport.IconRes;
import appsupport.StringIds;

/** Action labels, icons and categories shown by {@link ActionSelectFragment}. */
public abstract class ActionCatalog
{
	// Action IDs that are not supported. Populated by {@link #setExemptIds}. null = none.
	private static Set<Integer> exemptIds = null;

	/**
	 * Returns false while no set has been installed, so with a null set every action counts as
	 * supported.
	 */
	public static boolean isExempt(int action) {
		return exemptIds != null && exemptIds.contains(action);
	}

	/**
	 * Replaces the whole set rather than merging, and passing null clears every exemption. The set
	 * is kept by reference, so later changes the caller makes to it show up in isExempt.
	 */
	public static void setExemptIds(Set<Integer> ids) {
		exemptIds = ids;
	}

	/**
	 * Rebuilds the map from scratch on each call, mapping each id to a Pair whose first value is
	 * the label resource and whose second is the icon resource. Some ids share resources: 41
	 * repeats the label and icon of 1, 43 repeats those of 33, ids 37 to 39 reuse the icon of 30,
	 * and 34, 35 and 40 reuse the icon of 31.
	 */
	public static void initActions()
	{
		actionInfo = new HashMap<>();
		actionInfo.put(-3, new Pair<>(StringIds.actionLabelMinus3, IconRes.actionIconMinus3));
		actionInfo.put(-2, new Pair<>(StringIds.actionLabelMinus2, IconRes.actionIconMinus2));
		actionInfo.put(-1, new Pair<>(StringIds.actionLabelMinus1, IconRes.actionIconMinus1));
		actionInfo.put(1, new Pair<>(StringIds.actionLabel1, IconRes.actionIcon1));
		actionInfo.put(2, new Pair<>(StringIds.actionLabel2, IconRes.actionIcon2));
		actionInfo.put(3, new Pair<>(StringIds.actionLabel3, IconRes.actionIcon3));
		actionInfo.put(5, new Pair<>(StringIds.actionLabel5, IconRes.actionIcon5));
		// Action 4 is registered only on Android N or newer. Below that it stays out of the map,
		// so the Actions category omits it and getActionLabel or getActionIcon throw for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) actionInfo.put(4, new Pair<>(StringIds.actionLabel4, IconRes.actionIcon4));
		actionInfo.put(6, new Pair<>(StringIds.actionLabel6, IconRes.actionIcon6));
		actionInfo.put(7, new Pair<>(StringIds.actionLabel7, IconRes.actionIcon7));
		actionInfo.put(8, new Pair<>(StringIds.actionLabel8, IconRes.actionIcon8));
		actionInfo.put(9, new Pair<>(StringIds.actionLabel9, IconRes.actionIcon9));
		actionInfo.put(10, new Pair<>(StringIds.actionLabel10, IconRes.actionIcon10));
		actionInfo.put(11, new Pair<>(StringIds.actionLabel11, IconRes.actionIcon11));
		actionInfo.put(12, new Pair<>(StringIds.actionLabel12, IconRes.actionIcon12));
		actionInfo.put(13, new Pair<>(StringIds.actionLabel13, IconRes.actionIcon13));
		actionInfo.put(14, new Pair<>(StringIds.actionLabel14, IconRes.actionIcon14));
		actionInfo.put(15, new Pair<>(StringIds.actionLabel15, IconRes.actionIcon15));
		actionInfo.put(16, new Pair<>(StringIds.actionLabel16, IconRes.actionIcon16));
		actionInfo.put(17, new Pair<>(StringIds.actionLabel17, IconRes.actionIcon17));
		actionInfo.put(18, new Pair<>(StringIds.actionLabel18, IconRes.actionIcon18));
		actionInfo.put(19, new Pair<>(StringIds.actionLabel19, IconRes.actionIcon19));
		actionInfo.put(20, new Pair<>(StringIds.actionLabel20, IconRes.actionIcon20));
		actionInfo.put(21, new Pair<>(StringIds.actionLabel21, IconRes.actionIcon21));
		actionInfo.put(22, new Pair<>(StringIds.actionLabel22, IconRes.actionIcon22));
		actionInfo.put(23, new Pair<>(StringIds.actionLabel23, IconRes.actionIcon23));
		actionInfo.put(24, new Pair<>(StringIds.actionLabel24, IconRes.actionIcon24));
		actionInfo.put(25, new Pair<>(StringIds.actionLabel25, IconRes.actionIcon25));
		actionInfo.put(26, new Pair<>(StringIds.actionLabel26, IconRes.actionIcon26));
		actionInfo.put(27, new Pair<>(StringIds.actionLabel27, IconRes.actionIcon27));
		actionInfo.put(28, new Pair<>(StringIds.actionLabel28, IconRes.actionIcon28));
		actionInfo.put(29, new Pair<>(StringIds.actionLabel29, IconRes.actionIcon29));
		actionInfo.put(30, new Pair<>(StringIds.actionLabel30, IconRes.actionIcon30));
		actionInfo.put(31, new Pair<>(StringIds.actionLabel31, IconRes.actionIcon31));
		// Likewise, 32 exists only on Android M or newer, so the System category omits it on older
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) actionInfo.put(32, new Pair<>(StringIds.actionLabel32, IconRes.actionIcon32));
		actionInfo.put(33, new Pair<>(StringIds.actionLabel33, IconRes.actionIcon33));
		actionInfo.put(34, new Pair<>(StringIds.actionLabel34, IconRes.actionIcon31));
		actionInfo.put(35, new Pair<>(StringIds.actionLabel35, IconRes.actionIcon31));
		actionInfo.put(36, new Pair<>(StringIds.actionLabel36, IconRes.actionIcon36));
		actionInfo.put(37, new Pair<>(StringIds.actionLabel37, IconRes.actionIcon30));
		actionInfo.put(38, new Pair<>(StringIds.actionLabel38, IconRes.actionIcon30));
		actionInfo.put(39, new Pair<>(StringIds.actionLabel39, IconRes.actionIcon30));
		actionInfo.put(40, new Pair<>(StringIds.actionLabel40, IconRes.actionIcon31));
		actionInfo.put(41, new Pair<>(StringIds.actionLabel1, IconRes.actionIcon1));
		actionInfo.put(42, new Pair<>(StringIds.actionLabel42, IconRes.actionIcon42));
		actionInfo.put(43, new Pair<>(StringIds.actionLabel33, IconRes.actionIcon33));
	}
	/**
	 * Null until the first initActions call; keyed by action id.
	 */
	private static HashMap<Integer, Pair<Integer, Integer>> actionInfo;

	/**
	 * Builds the map if needed, then returns the label resource. An id with no entry makes
	 * Objects.requireNonNull throw a NullPointerException rather than return null.
	 */
	public static Integer getActionLabel(int action) {
		if (ActionCatalog.actionInfo == null) ActionCatalog.initActions();
		return Objects.requireNonNull(ActionCatalog.actionInfo.get(action)).first;
	}

	/**
	 * Same lookup as getActionLabel but returns the Pair's second value, the icon resource;
	 * unknown ids throw in the same way.
	 */
	public static Integer getActionIcon(int action) {
		if (ActionCatalog.actionInfo == null) ActionCatalog.initActions();
		return Objects.requireNonNull(ActionCatalog.actionInfo.get(action)).second;
	}

	/**
	 * Appends the id only when the map has an entry for it, which is how SDK-gated ids are
	 * filtered out of categories. It does not consult the exempt set, so exempt ids still appear
	 * in the lists.
	 */
	private static void addIfSupported(List<Integer> list, int action) {
		if (ActionCatalog.actionInfo == null) ActionCatalog.initActions();
		if (ActionCatalog.actionInfo.containsKey(action)) list.add(action);
	}

	/**
	 * The picker passes a category position from buildCategories here: 0 Actions, 1 System, 2
	 * Media, 3 Application (shown with action 17's icon) and 4 Screen Off. Any other value is
	 * looked up as an action id, which throws if the id is unknown.
	 */
	public static Integer getActionIconRes(int action) {
		switch (action)
		{
			case 0:
				return IconRes.categoryIconActions;
			case 1:
				return IconRes.categoryIconSystem;
			case 2:
				return IconRes.categoryIconMedia;
			case 3:
				return IconRes.actionIcon17;
			case 4:
				return IconRes.categoryIconScreenOff;
			default:
				if (ActionCatalog.actionInfo == null) ActionCatalog.initActions();
				return Objects.requireNonNull(ActionCatalog.actionInfo.get(action)).second;
		}
	}

	/**
	 * Builds fresh lists on every call in a fixed order: Actions, System, Media, Application, and
	 * Screen Off last only when incl_screen_off is true. These positions are what
	 * findCategoryIndex returns and what getActionIconRes expects. A null context yields an empty
	 * list. Ids keep the listed order minus any the map lacks; for example, below Android N the
	 * Actions list holds 13 ids instead of 14.
	 */
	public static List<Pair<CharSequence, List<Integer>>> buildCategories(Context context, final boolean incl_screen_off) {
		List<Pair<CharSequence, List<Integer>>> list = new ArrayList<>();
		if (context == null) return list;
		{
			// Actions
			ArrayList<Integer> core = new ArrayList<>();
			addIfSupported(core, 1);
			addIfSupported(core, -3);
			addIfSupported(core, -2);
			addIfSupported(core, -1);
			addIfSupported(core, 6);
			addIfSupported(core, 2);
			addIfSupported(core, 5);
			addIfSupported(core, 15);
			addIfSupported(core, 4);
			addIfSupported(core, 9);
			addIfSupported(core, 3);
			addIfSupported(core, 10);
			addIfSupported(core, 13);
			addIfSupported(core, 14);
			// Media
			ArrayList<Integer> media_playback = new ArrayList<>();
			addIfSupported(media_playback, 7);
			addIfSupported(media_playback, 19);
			addIfSupported(media_playback, 20);
			addIfSupported(media_playback, 21);
			addIfSupported(media_playback, 22);
			addIfSupported(media_playback, 23);
			// System
			ArrayList<Integer> system = new ArrayList<>();
			addIfSupported(system, 8);
			addIfSupported(system, 28);
			addIfSupported(system, 32);
			addIfSupported(system, 33);
			addIfSupported(system, 25);
			addIfSupported(system, 26);
			addIfSupported(system, 27);
			addIfSupported(system, 29);
			addIfSupported(system, 30);
			addIfSupported(system, 39);
			addIfSupported(system, 31);
			addIfSupported(system, 40);
			addIfSupported(system, 34);
			addIfSupported(system, 35);
			addIfSupported(system, 36);
			addIfSupported(system, 37);
			addIfSupported(system, 38);
			addIfSupported(system, 11);
			addIfSupported(system, 12);

			// Application
			ArrayList<Integer> app = new ArrayList<>();
			addIfSupported(app, 16);
			addIfSupported(app, 17);
			addIfSupported(app, 24);
			addIfSupported(app, 18);

			// Media is filled before System but added after it, so System sits at position 1 and
			// Media at position 2.
			list.add(new Pair<>("Actions", core));
			list.add(new Pair<>("System", system));
			list.add(new Pair<>("Media", media_playback));
			list.add(new Pair<>("Application", app));

			// Screen Off Actions: only when requested
			if (incl_screen_off) {
				ArrayList<Integer> screen_off = new ArrayList<>();
				// Ids 41 to 43 are in no other category, so they can be picked only when this
				// group is included.
				addIfSupported(screen_off, 41);
				addIfSupported(screen_off, 42);
				addIfSupported(screen_off, 43);
				list.add(new Pair<>("Screen Off Actions", screen_off));
			}
		}
		return list;
	}

	/**
	 * Always searches the list that includes Screen Off, so ids 41 to 43 resolve to position 4.
	 * The first category containing the id wins. For example, action 7 is found in Media and gives
	 * 2, while an id in no list, or a null context, gives 1.
	 */
	public static int findCategoryIndex(Context context, int action) {
		if (context == null) return 1; // default to the System category
		List<Pair<CharSequence, List<Integer>>> list = buildCategories(context, true);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).second.contains(action)) return i;
		}
		return 1; // default to the System category
	}

}
