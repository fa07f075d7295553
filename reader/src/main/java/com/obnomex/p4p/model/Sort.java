/*
 * Holds comparators grouped by the type they sort: issues, groups, mixed issue and stack lists,
 * and subscription products. Several reuse others, for example the date-then-names issue order
 * calls three other issue comparators in turn. Name comparisons use the TextUtils default
 * collator, except the group full-name order, which uses Collator.getInstance().
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.text.Collator;
import java.util.Comparator;

public class Sort {
	
	public static class Issues {
		
		/**
		 * Returns the first non-zero result in argument order. For example, chain(BY_GROUP_NAME,
		 * BY_RELEASE_DATE) sorts by group name and, within equal names, newest first. At least one
		 * comparator is needed because index 0 is read directly.
		 */
		public static Comparator<Issue> chain(final Comparator<Issue>... comparators) {
			return new Comparator<Issue>() {
				@Override
				public int compare(Issue lhs, Issue rhs) {
					int res = comparators[0].compare(lhs, rhs);
					if (res != 0) {
						return res;
					}

					for (int i = 1; i < comparators.length; i++) {
						if (res != 0) {
							return res;
						}

						res = comparators[i].compare(lhs, rhs);
					}

					return res;
				}
			};
		}
	
		public static Comparator<Issue> BY_RELEASE_DATE = new Comparator<Issue>() {
			@Override
			public int compare(Issue lhs, Issue rhs) {
				// Newest first, since rhs is compared against lhs.
				return rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
			}
		};
	
		public static Comparator<Issue> BY_GROUP_NAME_THEN_DATE = new Comparator<Issue>() {
			// The collator is fetched once when the comparator is created and then reused for each
			// comparison.
			Collator collator = TextUtils.getDefaultCollator();
			@Override
			public int compare(Issue lhs, Issue rhs) {
				int res = collator.compare(lhs.getGroup().getName(), rhs.getGroup().getName());
				if (res != 0) {
					return res;
				} else {
					return BY_RELEASE_DATE.compare(lhs, rhs);
				}
			}
		};
		
		public static Comparator<Issue> BY_GROUP_NAME = new Comparator<Issue>() {
			@Override
			public int compare(Issue lhs, Issue rhs) {
				return TextUtils.getDefaultCollator().compare(lhs.getGroup().getName(), rhs.getGroup().getName());
			}
		};
		
		public static Comparator<Issue> BY_MAIN_GROUP_NAME = new Comparator<Issue>() {
			@Override
			public int compare(Issue lhs, Issue rhs) {
				return TextUtils.getDefaultCollator().compare(lhs.getGroup().getParentGroupOrSelf().getName(), rhs.getGroup().getParentGroupOrSelf().getName());
			}
		};
		
		public static Comparator<Issue> BY_GROUP_NAME_WITH_MAIN_GROUP_ON_TOP = new Comparator<Issue>() {
			@Override
			public int compare(Issue lhs, Issue rhs) {
				// A group with a negative parent id, a top-level group, sorts before one with a
				// parent. Two groups of the same kind are ordered by name.
				if (lhs.getGroup().getParentGroupId() >= 0 && rhs.getGroup().getParentGroupId() < 0){
					return 1;
				}
				else if (rhs.getGroup().getParentGroupId() >= 0 && lhs.getGroup().getParentGroupId() < 0) {
					return -1;
				}else {
					return TextUtils.getDefaultCollator().compare(lhs.getGroup().getName(), rhs.getGroup().getName());
				}
			}
		};
		
		/**
		 * Newest date first. On the same date issues sort by main group name, then with the main
		 * group ahead of its subgroups, then by subgroup name.
		 */
		public final static Comparator<Issue> BY_DATE_THEN_MAIN_GROUP_NAME_THEN_SUBGROUP_NAME = new Comparator<Issue>() {
			@Override
			public int compare(Issue lhs, Issue rhs) {
				int res = BY_RELEASE_DATE.compare(lhs, rhs);
				if (res != 0) {
					return res;
				} else {
					res = BY_MAIN_GROUP_NAME.compare(lhs, rhs);
					if (res != 0) {
						return res;
					} else {
						res = BY_GROUP_NAME_WITH_MAIN_GROUP_ON_TOP.compare(lhs, rhs);
						return res;
					}
				}
			}
		};
		
		public static Comparator<Issue> BY_ISSUE_ID = new Comparator<Issue>() {
			@Override
			public int compare(Issue lhs, Issue rhs) {
				// Ascending by id, using subtraction.
				return lhs.mId - rhs.mId;
			}
		};
			
			
		public static Comparator<Issue> BY_ISSUE_NAME = new Comparator<Issue>() {
			@Override
			public int compare(Issue lhs, Issue rhs) {
				return TextUtils.getDefaultCollator().compare(lhs.getName(), rhs.getName());
			}
		};
		
	}
	
	public static class Groups {
		public static Comparator<Group> BY_NAME = new Comparator<Group>() {
			@Override
			public int compare(Group lhs, Group rhs) {
				return TextUtils.getDefaultCollator().compare(lhs.getName(), rhs.getName());
			}
		};
		
		public static Comparator<Group> BY_LATEST_DOC_DATE = new Comparator<Group>() {
			@Override
			public int compare(Group lhs, Group rhs) {
				// A null group or a group without a latest document goes last. Otherwise the group
				// with the newest latest document comes first, and equal dates fall back to name
				// order.
				if (lhs == null || lhs.getLatestDoc() == null) {
					return (rhs == null || rhs.getLatestDoc() == null) ? 0 : 1;
				}
				if (rhs == null || rhs.getLatestDoc() == null) {
					return -1;
				}
				int res = rhs.getLatestDoc().getReleaseDateFull().compareTo(lhs.getLatestDoc().getReleaseDateFull());
				if (res == 0) {
					return BY_NAME.compare(lhs, rhs);
				}
				return res;
			}
		};
		
		public static Comparator<Group> BY_ORDER_PROPERTY = new Comparator<Group>() {
			@Override
			public int compare(Group lhs, Group rhs) {
				// Ascending order value, with ties broken by name.
				int res = lhs.getOrder() - rhs.getOrder();
				if (res == 0) {
					return BY_NAME.compare(lhs, rhs);
				} else {
					return res;
				}
			}
		};
		
		public static Comparator<Group> BY_FULLNAME = new Comparator<Group>() {
			@Override
			public int compare(Group lhs, Group rhs) {
				return Collator.getInstance().compare(lhs.getFullName(), rhs.getFullName());
			}
		};
		
	}
	
	public static class IssuesAndStacks {
		public static final Comparator<Object> BY_COVER_ISSUE_GROUP_NAME = new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				// An element that is not an Issue is cast to IssueStack and compared through its
				// cover issue's group name.
				Issue lhsIssue = lhs instanceof Issue ? (Issue)lhs : ((IssueStack)lhs).getCoverIssue();
				Issue rhsIssue = rhs instanceof Issue ? (Issue)rhs : ((IssueStack)rhs).getCoverIssue();
				return Sort.Groups.BY_NAME.compare(lhsIssue.getGroup(), rhsIssue.getGroup());
			}
		};
	}

	public static class AboProducts {
		public static Comparator<AboProduct> BY_SUBSCRIPTION_PERIOD_LATEST_ON_TOP = new Comparator<AboProduct>() {
			@Override
			public int compare(AboProduct lhs, AboProduct rhs) {
				// Shorter period first, for example 30 before 365 days. Equal periods order
				// product ids descending, ignoring case.
				int res = lhs.getSubscribtionPeriod() - rhs.getSubscribtionPeriod();
				if (res == 0) {
					return rhs.getProductId().compareToIgnoreCase(lhs.getProductId());
				} else {
					return res;
				}
			}
		};
	}
	
}
