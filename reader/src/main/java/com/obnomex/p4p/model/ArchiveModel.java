/*
 * Keeps the archive of downloaded issues in encrypted storage: a vector of Issue objects, an id
 * set for fast membership tests, and id sets marking hidden documents and groups. load and save
 * turn this state into numbered binary slots of the storage base class and back. loadData must be
 * called first, because it creates the document vector that most methods read. The
 * getDocumentsMerged family pairs online issues with archived ones of the same id into
 * PdfDocumentArchived objects, filtered by group, visibility and an access filter, and caches
 * results per group id until the document set changes.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.p4p.policies.migration.legacyp4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchiveModel extends CryptedStorage implements GroupVisibilityFilter {

	/**
	 * Slot ids in the encrypted storage; each slot holds one length-prefixed binary blob that save
	 * writes and load reads.
	 */
	private static final int	DOC_SET_ID = 1;
	private static final int	INVISIBLE_PDFGROUPS_SET_ID = 2;
	private static final int	INVISIBLE_PDFDOCUMENTS_SET_ID = 3;
	private static final int	DOWNLOAD_REPORTS_SET_ID = 4;

	/**
	 * Cache key that getDocumentsMerged(List, ...) uses for its merged list across all groups.
	 */
	private static final int	ALL_GROUPS_GID		= -1;

	/**
	 * Archived issues, kept newest release first by addDocument; null until loadData creates it.
	 */
	private Vector<Issue>		mDocs				= null;

	//speed up - for .contains
	private HashSet<Integer>	mDocsIdSet			= new HashSet<Integer>();
	/**
	 * Ids of hidden groups; subgroup entries are stored as the negated group id, so group 5 hidden
	 * as a subgroup appears as -5.
	 */
	private HashSet<Integer>	mInvisibleGroupIdsSet = new HashSet<Integer>();
	private HashSet<Integer>	mInvisibleDocIdsSet = new HashSet<Integer>();

	/**
	 * Merged lists keyed by group id or ALL_GROUPS_GID; cleared whenever documents are added or
	 * removed.
	 */
	private Hashtable<Integer, List<PdfDocumentArchived>> mMergedCache = new Hashtable<Integer, List<PdfDocumentArchived>>();

	public ArchiveModel(String name, byte [] cryptKey) {
		super(name, cryptKey);
	}

	/**
	 * Returns the document's index, whether it was newly inserted or already present; nothing is
	 * saved here.
	 */
	public synchronized int addDocument(Issue doc, boolean replaceIfSameIsInList) {

		// Cached merges are dropped up front, even when the document turns out to be present
		// already and nothing is inserted.
		destroyAllCache();

		int idx = 0;
		// For an existing id the stored object is replaced in place only when requested; either
		// way the position stays the same.
		if(mDocsIdSet.contains(doc.getId())) {
			for(; idx < mDocs.size(); ++idx) {
				if(mDocs.get(idx).getId() == doc.getId()) {
					if(replaceIfSameIsInList) {
						mDocs.setElementAt(doc, idx);
					}
					return idx;
				}
			}
		}

		// Skips entries released later than the new one, so the vector stays sorted newest first.
		// E.g. dates [Mar, Jan] with a new Feb stop at index 1, giving [Mar, Feb, Jan]; an equal
		// date is inserted before its twin.
		for(; idx < mDocs.size(); ++idx) {
			if(doc.getReleaseDateFull().before(mDocs.get(idx).getReleaseDateFull())) {
				continue; //<-- OBSERVE continue!!!
			}
			break;
		}
		mDocs.insertElementAt(doc, idx);
		mDocsIdSet.add(doc.getId());

		// A newly added document is always made visible, clearing any earlier hidden mark for its
		// id.
		setDocVisibility(doc, true);

		return idx;
	}

	public synchronized void destroyAllCache() {
		mMergedCache.clear();
	}

	/**
	 * Returns the internal set itself, so changes made by callers alter the model.
	 */
	public HashSet<Integer> getAllInvisibleDocs() {
		return mInvisibleDocIdsSet;
	}

	public HashSet<Integer> getAllInvisibleGroups() {
		return mInvisibleGroupIdsSet;
	}

	/**
	 * Hidden groups are skipped, and groups whose archived view is empty are dropped; this model
	 * is passed in as the source of visibility and archive data.
	 */
	public List<PdfGroupArchived> getAllPdfGroupsArchived(Collection<Group> groups, DocAccessFilter f) {

		List<PdfGroupArchived> gArchList = new ArrayList<PdfGroupArchived>();

		for(Group g:groups) {
			if(!isGroupVisible(g)) {
				continue;
			}
			PdfGroupArchived gArch = PdfGroupArchived.makeFrom(g, this, f);
			if(gArch.isEmpty() == false) {
				gArchList.add(gArch);
			}
		}

		return gArchList;
	}

	/**
	 * Wraps the online issue alone when it is not archived, otherwise pairs it with the archived
	 * copy; a null input gives null.
	 */
	public synchronized PdfDocumentArchived getArchivedDoc(Issue docOnline) {
		if(docOnline == null) {
			return null;
		}

		Issue docArchived = getDocument(docOnline.getId());
		if(docArchived == null) {
			return new PdfDocumentArchived(docOnline);
		} else {
			return new PdfDocumentArchived(docOnline, docArchived);
		}
	}

	/**
	 * Passes the online issue to the merge only when an archived copy with its id exists, so the
	 * two can be paired; if no entry with its id comes back, the online object itself is returned.
	 */
	public Issue getArchivedDocument(Issue docOnline, DocAccessFilter daf) {

		List<Issue> onlineDocs = new ArrayList<Issue>();
		if(hasDocument(docOnline)) {
			onlineDocs.add(docOnline);
		}
		List<PdfDocumentArchived> archivedDocs = getDocumentsMerged(onlineDocs, false, daf);

		for(PdfDocumentArchived doc:archivedDocs) {
			if(doc.getId() == docOnline.getId()) {
				return doc;
			}
		}

		return docOnline; //use online object!

	}

	/**
	 * The id set answers absence quickly; the linear scan runs only for ids known to be present.
	 */
	public synchronized Issue getDocument(int id) {
		if(mDocsIdSet.contains(id)) {
			for(int i = 0; i < mDocs.size(); ++i) {
				if(mDocs.get(i).getId() == id) {
					return mDocs.get(i);
				}
			}
		}
		return null;
	}

	public synchronized int getDocumentIdx(Issue doc) {
		return getDocumentIdx(doc.getId());
	}

	/**
	 * Returns the internal vector, which is null before loadData.
	 */
	public List<Issue> getDocuments() {
		return mDocs;
	}

	/**
	 * Merges all archived and online issues regardless of group or visibility; a refresh drops the
	 * all-groups entry so that it is rebuilt.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(List<Issue> onlineDocs, boolean refreshCache, DocAccessFilter daf) {

		if(refreshCache) {
			mMergedCache.remove(ArchiveModel.ALL_GROUPS_GID);
		} else if(mMergedCache.contains(ArchiveModel.ALL_GROUPS_GID)) {
			return mMergedCache.get(ArchiveModel.ALL_GROUPS_GID);
		}

		Vector<Issue> docList = new Vector<Issue>();

		// Without a filter every issue from both lists is taken; with one, only the issues it
		// grants access to.
		if(daf == null) {
			docList.addAll(mDocs);
			docList.addAll(onlineDocs);
		} else {
			for(Issue doc:mDocs) {
				if(daf.hasDocAccess(doc)) {
					docList.add(doc);
				}
			}

			for(Issue doc:onlineDocs) {

				if(daf.hasDocAccess(doc)) {
					docList.add(doc);
				}
			}
		}

		// Issues sharing an id are paired here, and the result is cached under ALL_GROUPS_GID.
		List<PdfDocumentArchived> docListMerged = mergeDocs(docList);

		mMergedCache.put(ArchiveModel.ALL_GROUPS_GID, docListMerged);

		return docListMerged;
	}

	/**
	 * Like the per-group merge, but hidden documents are also dropped. A null group means all
	 * groups, and its result is neither read from nor written to the cache.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibility(Group group, List<Issue> onlineDocs, boolean refreshCache, DocAccessFilter daf) {

		if(group != null) {
			if(refreshCache) {
				mMergedCache.remove(group.getGroupId());
			} else if(mMergedCache.contains(group.getGroupId())) {
				return mMergedCache.get(group.getGroupId());
			}
		}

		ArrayList<Issue> docList = new ArrayList<Issue>();

		// Both branches apply the same group and visibility checks to archived and online issues;
		// the filtered branch also requires access.
		if(daf == null) {
			for(Issue doc:mDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				docList.add(doc);
			}

			for(Issue doc:onlineDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				docList.add(doc);
			}

		} else {
			for(Issue doc:mDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				if(daf.hasDocAccess(doc)) {
					docList.add(doc);
				}
			}

			for(Issue doc:onlineDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				if(daf.hasDocAccess(doc)) {
					docList.add(doc);
				}
			}

		}

		// The result is ordered by issue id, because mergeDocs sorts before pairing.
		List<PdfDocumentArchived> docListMerged = mergeDocs(docList);

		if(group != null) {
			mMergedCache.put(group.getGroupId(), docListMerged);
		}

		return docListMerged;
	}

	/**
	 * Same filtering as the method above, but it keeps the order of onlineDocs instead of sorting
	 * by id; archived issues go into a map by id, so each online issue can pick up its archived
	 * twin.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibilityAndJsonOrder(Group group, List<Issue> onlineDocs, boolean refreshCache, DocAccessFilter daf) {

		if(group != null) {
			if(refreshCache) {
				mMergedCache.remove(group.getGroupId());
			} else if(mMergedCache.contains(group.getGroupId())) {
				return mMergedCache.get(group.getGroupId());
			}
		}

		// Archived issues keyed by id; matched entries are removed during the merge, so the
		// entries left over are archived-only issues.
		SparseArray<Issue> mDocsCopy = new SparseArray<Issue>();
		ArrayList<Issue> docList = new ArrayList<Issue>();

		if(daf == null) {
			for(Issue doc:mDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				// A second archived issue with the same id replaces the first one in the map.
				mDocsCopy.put(doc.getId(), doc);
			}

			for(Issue doc:onlineDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				docList.add(doc);
			}

		} else {
			for(Issue doc:mDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				if(daf.hasDocAccess(doc)) {
					mDocsCopy.put(doc.getId(), doc);
				}
			}

			for(Issue doc:onlineDocs) {
				if(group != null) {
					if(doc.getGroupId() != group.getGroupId()) {
						continue; //<-- not in this group; supposed not visible either
					}
				}

				if(isDocumentVisible(doc) == false) {
					continue; //<-- only add visible ones!
				}

				if(daf.hasDocAccess(doc)) {
					docList.add(doc);
				}
			}

		}

		List<PdfDocumentArchived> docListMerged = mergeDocs(docList, mDocsCopy);

		if(group != null) {
			mMergedCache.put(group.getGroupId(), docListMerged);
		}

		return docListMerged;
	}



	/**
	 * Returns false for null; otherwise checks the id set.
	 */
	public synchronized boolean hasDocument(Issue doc) {
		if(doc == null) return false;
		return hasDocumentById(doc.getId());
	}

	public synchronized boolean hasDocumentById(int id) {
		return mDocsIdSet.contains(id);
	}

	public boolean isDocumentVisible(Issue doc) {
		return !mInvisibleDocIdsSet.contains(doc.getId());
	}

	public boolean isGroupVisible(Group group) {
		return !mInvisibleGroupIdsSet.contains(group.getGroupId());
	}

	/**
	 * Groups and subgroups share one set through negated ids, so hiding group 7 as a subgroup
	 * stores -7 and leaves group 7 itself visible.
	 */
	public boolean isSubGroupVisible(Group group) {
		return !mInvisibleGroupIdsSet.contains(-group.getGroupId());
	}

	@Override
	public synchronized boolean load() {
		boolean success = super.load();
		if(success==false) {
			success = loadFrom(DataMigration20160914.get().loadOldArchiveModelCryptedStorage());
			if(success==false) {
				return false;
			}
		}

		// Cached merges reflect the previous state and are dropped before reloading.
		destroyAllCache();

		// mDocs must already exist; loadData creates it before calling load.
		mDocs.clear();
		mInvisibleGroupIdsSet.clear(); //<-- HashSet

		try {
			// Each visibility slot holds an int count followed by that many int ids. A missing or
			// truncated blob is swallowed, and the ids read before the failure are kept.
			byte [] groupsVisibiltyInfoBIN = getBin(ArchiveModel.INVISIBLE_PDFGROUPS_SET_ID);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(groupsVisibiltyInfoBIN));
			int countInvisibleDocGroups = in.readInt();
			for(int i = 0; i < countInvisibleDocGroups; ++i) {
				int gid = in.readInt();
				mInvisibleGroupIdsSet.add(gid);
			}
		} catch (Throwable t) {
		}

		try {
			byte [] docsVisibiltyInfoBIN = getBin(ArchiveModel.INVISIBLE_PDFDOCUMENTS_SET_ID);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(docsVisibiltyInfoBIN));
			int countInvisibleDocs = in.readInt();
			for(int i = 0; i < countInvisibleDocs; ++i) {
				int did = in.readInt();
				mInvisibleDocIdsSet.add(did);
			}
		} catch (Throwable t) {
		}

		// No document slot means an empty archive, which still counts as a successful load.
		byte [] docsInfoBIN = getBin(ArchiveModel.DOC_SET_ID);
		if(docsInfoBIN == null) {
			return true;
		}

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(docsInfoBIN));
		try {
			// The document slot holds an int count followed by each serialized Issue. Any read
			// failure makes load return false, and the documents read so far stay in the list.
			int docCount = in.readInt();
			for(int i = 0; i < docCount; ++i) {
				Issue doc = Issue.deserialize(in);
				mDocs.add(doc);
				mDocsIdSet.add(doc.getId());
			}
		} catch (Throwable t) {
			return false;
		}

		return true;
	}

	/**
	 * Creates the vector and loads only once; later calls do nothing because mDocs is no longer
	 * null, even if load returned false.
	 */
	public synchronized void loadData() {

		if(mDocs == null) {
			mDocs = new Vector<Issue>();
			load();
		}
	}

	/**
	 * Sorts the given list in place, then walks it once: two adjacent entries with equal id become
	 * one paired object, and any other entry stands alone. E.g. ids [3,5,5,8] give [3], [5+5],
	 * [8]. The pairing relies on the sort placing equal ids next to each other.
	 */
	public List<PdfDocumentArchived> mergeDocs(List<Issue> docs) {

		Collections.sort(docs, Sort.Issues.BY_ISSUE_ID);

		Vector<PdfDocumentArchived> docListMerged = new Vector<PdfDocumentArchived>();

		Iterator<Issue> docListIter = docs.iterator();
		if(docListIter.hasNext() == false) {
			return docListMerged;
		}

		Issue doc1 = docListIter.next();
		while(docListIter.hasNext()) {
			Issue doc2 = docListIter.next();
			if(doc1.getId() == doc2.getId()) {
				//the same document!
				PdfDocumentArchived docArchived = new PdfDocumentArchived(doc1, doc2);
				docListMerged.add(docArchived);

				// After a pair the walk restarts with the next element; if none is left, null
				// prevents the trailing add below.
				if(docListIter.hasNext()) {
					doc1 = docListIter.next();
				} else {
					doc1 = null;
					break;
				}
			} else {
				docListMerged.add(new PdfDocumentArchived(doc1));
				doc1 = doc2;
			}
		}

		if(doc1 != null) {
			docListMerged.add(new PdfDocumentArchived(doc1));
		}

		return docListMerged;
	}

	/**
	 * Returns false when the id is not archived; on success it saves immediately.
	 */
	public synchronized boolean removeDocument(Issue doc) {
		if(hasDocument(doc) == false) {
			return false;
		}

		destroyAllCache();

		int id = doc.getId();
		mDocsIdSet.remove(id);
		for(int i = 0; i < mDocs.size(); ++i) {
			if(mDocs.get(i).getId() == id) {
				mDocs.removeElementAt(i);
				save();
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes the first match for each id and saves once at the end. Ids not in the archive are
	 * skipped silently, and the result is the value returned by save; an empty collection returns
	 * false without saving.
	 */
	public synchronized boolean removeDocuments(Collection<Issue> docsToRemove) {
		if(docsToRemove.isEmpty()) {
			return false;
		}

		destroyAllCache();

		for(Issue docToRemove : docsToRemove) {
			int id = docToRemove.getId();

			mDocsIdSet.remove(id);
			Iterator<Issue> docsIter = mDocs.iterator();
			while(docsIter.hasNext()) {
				if(docsIter.next().getId() == id) {
					docsIter.remove();
					break;
				}
			}
		}

		return save();
	}

	@Override
	public synchronized boolean save() {
		boolean b = true;

		// The download reports slot is cleared on every save.
		if(isSetBin(ArchiveModel.DOWNLOAD_REPORTS_SET_ID)) {
			unsetBin(ArchiveModel.DOWNLOAD_REPORTS_SET_ID);
		}

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(mInvisibleGroupIdsSet.size());
			for(int i:mInvisibleGroupIdsSet) {
				out.writeInt(i);
			}
			setBin(ArchiveModel.INVISIBLE_PDFGROUPS_SET_ID, bos.toByteArray());
		} catch (Throwable t) {
			//ignore it!
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(mInvisibleDocIdsSet.size());
			for(int i:mInvisibleDocIdsSet) {
				out.writeInt(i);
			}
			setBin(ArchiveModel.INVISIBLE_PDFDOCUMENTS_SET_ID, bos.toByteArray());
		} catch (Throwable t) {
			//ignore it!
		}

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(mDocs.size());
			for(int i = 0; i < mDocs.size(); ++i) {
				mDocs.get(i).serialize(out);
			}
			setBin(ArchiveModel.DOC_SET_ID, bos.toByteArray());
		} catch (Throwable t) {
			b = false;
		}

		return b && super.save();
	}

	/**
	 * Saves only when some document was hidden before and saving is requested.
	 */
	public void setAllDocsVisible(boolean save) {
		boolean changed = !mInvisibleDocIdsSet.isEmpty();
		mInvisibleDocIdsSet.clear();

		if(changed&&save) {
			save();
		}
	}

	public void setAllGroupsVisible(boolean save) {

		boolean changed = !mInvisibleGroupIdsSet.isEmpty();
		mInvisibleGroupIdsSet.clear();

		if(changed&&save) {
			save();
		}
	}

	/**
	 * Changes memory only; save must be called to persist the change.
	 */
	public void setDocVisibility(Issue doc, boolean visibility) {

		if(visibility) {
			mInvisibleDocIdsSet.remove(doc.getId());
		} else {
			mInvisibleDocIdsSet.add(doc.getId());
		}
	}

	public void setDocsVisibility(Collection<Issue> docs, boolean visibility) {

		for(Issue doc:docs) {
			if(visibility) {
				mInvisibleDocIdsSet.remove(doc.getId());
			} else {
				mInvisibleDocIdsSet.add(doc.getId());
			}
		}
	}

	public void setGroupVisibility(Group group, boolean visibility) {

		if(visibility) {
			mInvisibleGroupIdsSet.remove(group.getGroupId());
		} else {
			mInvisibleGroupIdsSet.add(group.getGroupId());
		}

	}

	/**
	 * Returns early if the group was not hidden. Otherwise it also removes the group's own
	 * subgroup entry. When save is true and the group has a non-null subgroup list, it clears the
	 * subgroup entries of those subgroups and then saves.
	 */
	public void setGroupVisible(Group g, boolean save) {

		boolean changed = mInvisibleGroupIdsSet.remove(g.getGroupId());

		if(changed == false) {
			return; // object not changed -> ignore it
		}

		mInvisibleGroupIdsSet.remove(-g.getGroupId());

		List<Group> subGroups = g.getSubGroups();
		if(subGroups != null) {
			if(save) {
				for(Group g2:subGroups) {
					mInvisibleGroupIdsSet.remove(-g2.getGroupId());
				}
				save();
			}
		}
	}

	public void setSubGroupVisibility(Group group, boolean visibility) {

		if(visibility) {
			mInvisibleGroupIdsSet.remove(-group.getGroupId());
		} else {
			mInvisibleGroupIdsSet.add(-group.getGroupId());
		}

	}

	/**
	 * Index in the newest-first vector, or -1 when the id is absent.
	 */
	public synchronized int getDocumentIdx(int id) {
		if(mDocsIdSet.contains(id)) {
			for(int i = 0; i < mDocs.size(); ++i) {
				if(mDocs.get(i).getId() == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Per-group merge without visibility checks. It is cached under the group's id, the same key
	 * the visibility-aware variants use for that group.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(Group group, List<Issue> onlineDocs, boolean refreshCache, DocAccessFilter daf) {

		if(refreshCache) {
			mMergedCache.remove(group.getGroupId());
		} else if(mMergedCache.contains(group.getGroupId())) {
			return mMergedCache.get(group.getGroupId());
		}

		ArrayList<Issue> docList = new ArrayList<Issue>();

		if(daf == null) {
			for(Issue doc:mDocs) {
				if(doc.getGroupId() == group.getGroupId()) {
					docList.add(doc);
				}
			}

			for(Issue doc:onlineDocs) {
				if(doc.getGroupId() == group.getGroupId()) {
					docList.add(doc);
				}
			}

		} else {
			for(Issue doc:mDocs) {
				if(doc.getGroupId() == group.getGroupId()) {
					if(daf.hasDocAccess(doc)) {
						docList.add(doc);
					}
				}
			}

			for(Issue doc:onlineDocs) {
				if(doc.getGroupId() == group.getGroupId()) {
					if(daf.hasDocAccess(doc)) {
						docList.add(doc);
					}
				}
			}

		}

		List<PdfDocumentArchived> docListMerged = mergeDocs(docList);
		mMergedCache.put(group.getGroupId(), docListMerged);
		return docListMerged;
	}

	/**
	 * Keeps the order of docs, pairing each one with the archived issue of the same id taken out
	 * of mDocsCopy, or leaving it alone. Leftover archived issues are appended afterwards, sorted
	 * by issue id. E.g. online [9,4] with archived {4,7} gives [9], [4+4], [7]. Matched entries
	 * are removed from the map passed in.
	 */
	public List<PdfDocumentArchived> mergeDocs(List<Issue> docs, SparseArray<Issue> mDocsCopy) {

		List<PdfDocumentArchived> docListMerged = new ArrayList<PdfDocumentArchived>(docs.size());
		for(int i = 0; i < docs.size(); ++i) {
			Issue doc1 = docs.get(i);
			Issue doc2 = mDocsCopy.get(doc1.getId());

			PdfDocumentArchived docArchived;
			if(doc2 == null) {
				docArchived = new PdfDocumentArchived(doc1);
			} else {
				docArchived = new PdfDocumentArchived(doc1, doc2);
				mDocsCopy.remove(doc2.getId());
			}

			docListMerged.add(docArchived);
		}

		if(mDocsCopy.size() > 0) {
			// A single leftover needs no sort.
			if(mDocsCopy.size() > 1) {
				ArrayList<PdfDocumentArchived> tmpSortList = new ArrayList<PdfDocumentArchived>(mDocsCopy.size());
				for(int i = 0; i < mDocsCopy.size(); ++i) {
					Issue doc = mDocsCopy.valueAt(i);
					tmpSortList.add(new PdfDocumentArchived(doc));
				}

				Collections.sort(tmpSortList, Sort.Issues.BY_ISSUE_ID);
				docListMerged.addAll(tmpSortList);

			} else {
				docListMerged.add(new PdfDocumentArchived(mDocsCopy.valueAt(0)));
			}
		}

		return docListMerged;
	}

	/**
	 * Concatenates the per-group merges in the collection's iteration order; each merge reads and
	 * updates that group's cache entry.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(Collection<Group> groups, List<Issue> onlineDocs, boolean refreshCache, DocAccessFilter daf) {

		ArrayList<PdfDocumentArchived> docList = new ArrayList<PdfDocumentArchived>();
		for(Group g:groups) {
			docList.addAll(getDocumentsMerged(g, onlineDocs, refreshCache, daf));
		}

		return docList;
	}
}
