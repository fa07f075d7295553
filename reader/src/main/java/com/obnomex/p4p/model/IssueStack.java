/*
 * Groups issues under one cover issue, identified by a unique id that follows the cover's group
 * id, or 0 without a cover, unless setUniqueId overrides it.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.FF;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains several issues that are to be shown as a single entry in the document list
 */
public class IssueStack
{
	protected long mUniqueId = 0;
	protected List<Issue> mIssues;
	protected Issue mCoverIssue;

	public IssueStack(IssueStack other)
	{
		// Copies the list itself so that appends do not affect the other stack; the Issue objects
		// are shared.
		mIssues = new ArrayList<>(other.mIssues);
		mCoverIssue = other.mCoverIssue;
		mUniqueId = other.mUniqueId;
	}

	public IssueStack(List<Issue> issues)
	{
		// The first issue becomes the cover; a null or empty list gives a null cover.
		this(issues,
				(issues != null && issues.size() > 0) ? issues.get(0) : null);
	}

	public IssueStack(Issue singleIssue)
	{
		this(new ArrayList<>(), singleIssue);
		mIssues.add(singleIssue);
	}

	public IssueStack(List<Issue> issues, Issue coverIssue)
	{
		mIssues = issues;
		mCoverIssue = coverIssue;
		FF.assertNotNull(mCoverIssue);
		mUniqueId = (mCoverIssue != null) ? mCoverIssue.getGroupId() : 0;
	}

	/**
	 * Deduplicates by issue id: a match is swapped in place when replace is true and kept
	 * otherwise, and only an unseen id is added at the end.
	 */
	public void appendIssue(Issue issue, boolean replace)
	{
		for (int i = 0; i < mIssues.size(); i++)
		{
			if (mIssues.get(i).getId() == issue.getId())
			{
				if (replace == true)
				{
					mIssues.set(i, issue);
				}
				return;
			}
		}
		mIssues.add(issue);
	}

	public void appendIssues(List<Issue> issues, boolean replace)
	{
		for (Issue iss : issues)
		{
			appendIssue(iss, replace);
		}
	}

	public Issue getCoverIssue()
	{
		return mCoverIssue;
	}

	public List<Issue> getIssues()
	{
		return mIssues;
	}

	public List<Object> getIssuesAsObjects()
	{
		List<Object> ret = new ArrayList<>(mIssues.size());
		for (Object o : mIssues)
		{
			ret.add(o);
		}
		return ret;
	}

	public long getUniqueId()
	{
		return mUniqueId;
	}

	public void setCoverIssue(Issue issue)
	{
		mCoverIssue = issue;
		mUniqueId = (mCoverIssue == null) ? 0 : mCoverIssue.getGroupId();
	}

	/**
	 * Overrides the group-derived id until setCoverIssue recomputes it.
	 */
	public void setUniqueId(long id)
	{
		mUniqueId = id;
	}
}
