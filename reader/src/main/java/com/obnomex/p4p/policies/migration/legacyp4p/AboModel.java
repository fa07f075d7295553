/*
 * Records which issues a user may open: persisted single-issue purchases, subscriptions (abos),
 * print-subscription validations and locally granted documents, plus in-memory temporary abos,
 * documents and access filters. save serializes each persisted collection into a numbered binary
 * set of the CryptedStorage base and then calls its save; load reads the sets back, falling back
 * to a migration source when the base load fails. hasDocAccess and the getDocAccessProducts
 * methods combine all sources, keying purchases by root issue id and subscriptions by parent group
 * id, while mProducts mirrors the stored product ids. loadData must run first, since mSingleDocs
 * stays null until it does.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.p4p.policies.access.PrintAboValidator;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The model is its own DocAccessFilter, so it can be passed wherever a filter is expected; every
 * instance method of the model is synchronized on the model.
 */
public class AboModel extends CryptedStorage implements DocAccessFilter
{
	/**
	 * A date at Long.MAX_VALUE milliseconds; as an AboItem end date, containsDate treats it as an
	 * end that no real "now" reaches, and unlike a null end it survives serialize, which writes
	 * endDate.getTime().
	 */
	public static final Date AUTO_ABO_END_DATE = new Date(Long.MAX_VALUE);
	public static final String DBG_TAG = "AboModel";

    public static final int EXTERNAL_ABOS_DATA_SET_FIRST_ID = 10000;

	public static final String TMP_ABO_PRODUCT = "tmpAbo";
	public static final String TMP_SINGLE_DOC_PRODUCT = "tmpDoc";

	/**
	 * Sets zur Speicherung von Nutzdaten. (CryptedStorage#setBin)
	 */
	private static final int SINGLE_PURCHASE_SET_ID = 1;
	/**
	 * Each purchase set holds an int count followed by that many records in the layout written by
	 * the matching item's serialize method; set 4 holds an int count and that many issue ids.
	 */
	private static final int ABO_SET_ID = 2;
	private static final int PRINTABO_SET_ID = 3;
	private static final int LOCAL_DOC_ACCESS_SET_ID = 4;

	/**
	 * Purchased issues keyed by root issue id (the parent id, or the issue's own id when
	 * getParentId is negative), so a purchase also covers the child issues, and a new purchase of
	 * the same root replaces the old entry. Stays null until loadData creates it.
	 */
	protected HashMap<Integer, DocItem> mSingleDocs = null;
	/**
	 *
	 * Autorenabos
	 *
	 */
	protected Vector<AboItem> mAbos = new Vector<AboItem>();

	/**
	 * Print-subscription entries whose start date is the time of their last validation; isValid
	 * and needsCheck judge them against that time.
	 */
	protected Vector<PrintAboItem> mPrintAbos = new Vector<PrintAboItem>();
	/**
	 * mTmpAbos, mTmpSingleDocsByDate, mTmpSingleDocs and mTmpAccessFilters are never written by
	 * save, so they exist only in memory and are emptied by the clear methods.
	 */
	protected Vector<AboItem> mTmpAbos = new Vector<AboItem>();
	/**
	 * Full release dates for which every issue with exactly that release date is accessible; see
	 * hasTmpDocAccess.
	 */
	protected HashSet<Date> mTmpSingleDocsByDate = new HashSet<Date>();

	protected HashMap<Integer, DocItem> mTmpSingleDocs = new HashMap<Integer, DocItem>();

	/**
	 * Ids of issues granted access locally, without a purchase; persisted in set 4.
	 */
	protected HashSet<Integer> mLocalSingleDocs = new HashSet<Integer>();
	protected ArrayList<DocAccessFilter> mTmpAccessFilters = new ArrayList<DocAccessFilter>();

	/**
	 * Product ids of stored entries, used by hasProduct; one id may belong to several entries,
	 * which is why the clear methods rebuild it after removing.
	 */
	protected HashSet<String> mProducts = new HashSet<String>();



	/**
	 * Key and legacy salt go straight to CryptedStorage; hardware encryption is switched off for
	 * this storage.
	 */
	public AboModel(String key, byte[] aLegacySalt) {
		super(key, aLegacySalt);

		setHardwareEnc(false);
	}

	/**
	 * Computes the access window for buying prod for issue: the end is the start of today plus the
	 * product's period, and the start is the start of the earlier of now and the issue's full
	 * release date. Example: now at 10:30 on 15 March, an ABO_30 product and a release on 10 March
	 * give start 10 March 00:00, end 15 April 00:00 and 36 days. A single purchase ends one day
	 * after today and always reports 1 day.
	 */
	public static BuyDates calcDateAndDays(AboProduct prod, Date now, Issue issue)
	{
		Calendar cal = DateUtils.getCalendar();
		cal.setTime(now);
		normalizeDateToDayStart(cal);

		int days = 1;
		switch(prod.getType()) {
		case ABO_30:
			cal.add(Calendar.MONTH, 1);
			break;
		case ABO_60:
			cal.add(Calendar.MONTH, 2);
			break;
		case ABO_90:
			cal.add(Calendar.MONTH, 3);
			break;
		case ABO_180:
			cal.add(Calendar.MONTH, 6);
			break;
		case ABO_365:
			cal.add(Calendar.YEAR, 1);
			break;
		case ABO_XDAYS:
			cal.add(Calendar.DAY_OF_YEAR, prod.getSubscribtionPeriod());
			break;
		case SINGLE_PURCHASE:
			cal.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case PROBE_ABO:
			// Probe length comes from the properties of the issue's group.
			cal.add(Calendar.DAY_OF_YEAR, issue.getGroup().getProperties().getProbeAboDays());
			break;
		// Unknown types leave the end at today's day start.
		default:
			break;
		}

		Date endDate = cal.getTime();

		Calendar start = DateUtils.getCalendar();
		// Starting from the release date when it already lies in the past makes the window cover
		// that issue's release day.
		if(now.after(issue.getReleaseDateFull())) {
			start.setTime(issue.getReleaseDateFull());
		} else {
			start.setTime(now);
		}

		normalizeDateToDayStart(start);
		Date startDate = start.getTime();

		if(prod.getType() != AboProduct.TYPE.SINGLE_PURCHASE) {
			days = calcDays(startDate, endDate);
		}

		return new BuyDates(startDate, endDate, days);
	}

	/**
	 * Rounds the millisecond difference divided by the milliseconds per day; rounding absorbs
	 * daylight-saving shifts, so a span of 23 or 25 hours counts as 1 day, and an end before the
	 * start gives a negative count.
	 */
	public static int calcDays(Date start, Date end)
	{
		// Millisekunden pro Tag
		int d = (int) Math.round((end.getTime() - start.getTime()) / 8.64E07);

		return d;
	}

	/**
	 * Returns the first period boundary after start, counting whole product periods from the start
	 * of the day of now; probe and single-purchase products have no such end and yield null.
	 * Example: ABO_30 with now on 1 January and start on 20 March steps to 1 February, 1 March and
	 * 1 April, and returns 1 April 00:00.
	 */
	public static Date calcEndDate(AboProduct prod, Date now, Date start)
	{
		Date endDate=null;
		Calendar cal = DateUtils.getCalendar();
		cal.setTime(now);
		normalizeDateToDayStart(cal);

		// The step repeats until the boundary lies strictly after start, so a start that equals a
		// boundary moves on by one more period.
		do {
			switch(prod.getType()) {
			case ABO_30:
				cal.add(Calendar.MONTH, 1);
				break;
			case ABO_60:
				cal.add(Calendar.MONTH, 2);
				break;
			case ABO_90:
				cal.add(Calendar.MONTH, 3);
				break;
			case ABO_180:
				cal.add(Calendar.MONTH, 6);
				break;
			case ABO_365:
				cal.add(Calendar.YEAR, 1);
				break;
			case ABO_XDAYS:
				cal.add(Calendar.DAY_OF_YEAR, prod.getSubscribtionPeriod());
				break;
			case PROBE_ABO:
			case SINGLE_PURCHASE:
				return null;
			default:
				break;
			}
			endDate = cal.getTime();
		} while(!endDate.after(start));

		return endDate;
	}

	/**
	 * Truncates the calendar in place to midnight in the calendar's own time zone; the date part
	 * is left unchanged.
	 */
	public static void normalizeDateToDayStart(Calendar cal)
	{
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/*****************************************************************************
	 * Autorenabo
	 *****************************************************************************/

	public synchronized AboItem addAbo(Group group, AboProduct prod, Date now, Date end, String transactionId, String gpToken, String originalStoreProduct, String priceAmount, String priceCurrency)
	{
		// Subscriptions are stored under the parent group id (or the group's own id), so every
		// group sharing that parent finds the same abo. The item is added to memory first; when
		// save fails it stays in mAbos, but null is returned.
		final int id = group.getParentGroupIdOrSelfId();

		AboItem item = new AboItem(id, prod.getProductId(), prod.getSubscribtionPeriod(), now, end, transactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency);

		mAbos.add(item);
		mProducts.add(item.mProductId);

		if(save()) return item;
		return null;
	}

	/**
	 * Entfernt das gegebene externe Abonnement und gibt true zurück, wenn es entfernt wurde.
	 * Gibt false zurück, wenn kein Abonnement übergeben wurde.
	 */
	public synchronized boolean removeExternalAbo(AboItem aboItem)
	{
		// Only temporary (external) abos are searched; removal uses AboItem equality, which is
		// identity because neither AboItem nor Item overrides equals. Nothing is saved.
		if (aboItem == null)
			return false;

		return mTmpAbos.remove(aboItem);
	}

	/**
	 * External abos go to mTmpAbos, so they count for access checks and getAllValidAbos but are
	 * never persisted; null is refused with false.
	 */
	public synchronized boolean addExternalAbo(AboItem abo) {
		if(abo != null) {
			boolean res = mTmpAbos.add(abo);
			return res;
		}

		return false;
	}

	public synchronized boolean addLocalDocAccess(Issue issue)
	{
		// A negative parent id marks a root issue; children are recorded under their parent so
		// access covers the whole family.
		if (issue.getParentId() < 0) mLocalSingleDocs.add(issue.getId());
		else mLocalSingleDocs.add(issue.getParentId());

		return save();
	}

	/**
	 * The print abo is tied to the group's latest document id and gets a product id generated from
	 * code, postal code and group id. Returns save's result, so the entry stays in memory even
	 * when saving fails.
	 */
	public synchronized boolean addPrintAbo(Group group, String aboCode, String postalCode, Date now)
	{
		final int id = group.getParentGroupIdOrSelfId();

		PrintAboItem item = new PrintAboItem(id, group.getLatestDoc().getId(), aboCode, postalCode, now);

		mPrintAbos.add(item);
		mProducts.add(item.mProductId);

		return save();
	}

	public synchronized DocItem addSinglePurchase(Issue issue, AboProduct prod, String aTransactionId, String gpToken, String originalStoreProduct, String priceAmount, String priceCurrency)
	{
		int issueId = -1;
		if (issue.getParentId() < 0) issueId = issue.getId();
		else issueId = issue.getParentId();

		final int groupId = issue.getGroup().getParentGroupIdOrSelfId();
		DocItem item		= new DocItem(groupId, issueId, issue.getReleaseDateFull(), prod.getProductId(), aTransactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency);

		DocItem oldItem = mSingleDocs.get(issueId);

		/**
		 * Ist der alte Eintrag bereits synchronisiert,
		 * gilt auch der neue Eintrag als synchronisiert
		 */
		if (oldItem != null && oldItem.isSynchronized()) {
			// Carrying the sync flag forward keeps a re-purchase of an already confirmed issue
			// from counting as unconfirmed in hasPurchasedDoc under payment validation.
			item.confirmSync();
		}

		// Replaces any earlier purchase of the same root issue.
		mSingleDocs.put(issueId, item);

		mProducts.add(item.mProductId);

		if(save()) return item;
		return null;
	}

	/**
	 * Temporary abo with product period -1 and empty token and store product; it is not saved and
	 * the method always returns true.
	 */
	public synchronized boolean addTmpAbo(Group group, Date now, Date end, String productId, String aTransactionId)
	{
		final int id = group.getParentGroupIdOrSelfId();
		AboItem item = new AboItem(id, productId, -1, now, end, aTransactionId, "", "", null, null);
		mTmpAbos.add(item);

		return true;
	}

	public synchronized boolean addTmpDocAccess(DocAccessFilter f)
	{
		// Filters are compared with equals, so an equal filter is kept only once and a second add
		// returns false.
		if(!mTmpAccessFilters.contains(f)) {
			mTmpAccessFilters.add(f);
			// Nicht sync
			return true;
		}

		return false;
	}

	/**
	 * Fügt einen temporären Zugriff auf einen Issue hinzu.
	 */
	public synchronized void addTmpSingleDoc(Issue issue, String productId, String transactionId)
	{
		// Replaces an earlier temporary entry under the same issue id; nothing is saved.
		DocItem item	= new DocItem(issue.getGroup().getParentGroupIdOrSelfId(), issue.getParentIdOrSelfId(), issue.getReleaseDateFull(), productId, transactionId, "", "", null, null);
		mTmpSingleDocs.put(issue.getId(), item);
	}

	/**
	 * Records a bundle purchase under its purchase document's root id with the bundle's product
	 * id; unlike addSinglePurchase it never inherits the old entry's sync flag, so the new entry
	 * starts unsynced.
	 */
	public synchronized DocItem addUnsyncedBundlePurchase(IssueBundle issueBundle,  String aTransactionId, String gpToken, String originalStoreProduct, String priceAmount, String priceCurrency)
	{
		int issueId = -1;

		Issue issue = issueBundle.getPurchaseDocument();

		if (issue.getParentId() < 0) issueId = issue.getId();
		else issueId = issue.getParentId();

		final int groupId = issue.getGroup().getParentGroupIdOrSelfId();

		DocItem item		= new DocItem(groupId, issueId, issue.getReleaseDateFull(), issueBundle.getProductId(), aTransactionId, gpToken, originalStoreProduct, priceAmount, priceCurrency);
		mSingleDocs.put(issueId, item);

		mProducts.add(item.mProductId);

		if(save()) return item;
		return null;
	}

	/**
	 * Drops only synchronized abos, keeping unconfirmed ones for a later sync; removing their
	 * product ids can also remove ids still used by a kept abo, so the second loop adds back every
	 * remaining id. Example: two abos share product p and one is synced; the first loop removes p,
	 * the second restores it.
	 */
	public synchronized void clearAbos()
	{
		for(Iterator<AboItem> it = mAbos.iterator(); it.hasNext();) {
			AboItem item = it.next();
			if(item.isSynchronized()) {
				it.remove();
				mProducts.remove(item.getProductId());
			}
		}

		for(Iterator<AboItem> it = mAbos.iterator(); it.hasNext();) {
			AboItem item = it.next();
			mProducts.add(item.getProductId());
		}
	}

	public synchronized void clearPrintAbos()
	{
		mPrintAbos.clear();
	}

	/**
	 * Same two-pass pattern as clearAbos, applied to single purchases; neither method calls save.
	 */
	public synchronized void clearSingleDocs()
	{
		for(Iterator<DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
			Item item = it.next();
			if(item.isSynchronized()) {
				it.remove();
				mProducts.remove(item.getProductId());
			}
		}

		for(Iterator<DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
			Item item = it.next();
			mProducts.add(item.getProductId());
		}

	}

	/**
	 * Clears temporary abos and temporary per-issue documents; the by-date set is cleared only by
	 * clearTmpSingleDocs.
	 */
	public synchronized void clearTmpAbos()
	{
		mTmpAbos.clear();
		mTmpSingleDocs.clear();
	}

	public synchronized void clearTmpAccessFilters()
	{
		mTmpAccessFilters.clear();
	}

	public synchronized void clearTmpSingleDocs()
	{
		mTmpSingleDocsByDate.clear();
	}

	/**
	 * Searches persisted abos before temporary ones and returns the first exact, case-sensitive
	 * transaction id match.
	 */
	public synchronized AboItem getAboByTransactionId(String aTransactionId)
	{
		for(AboItem ab : mAbos) {
			if (ab.getTransactionId().equals(aTransactionId))
				return ab;
		}
		for(AboItem ab : mTmpAbos) {
			if (ab.getTransactionId().equals(aTransactionId))
				return ab;
		}
		return null;
	}

	/**
	 * Liefert das zum angegebenen Zeitpunkt gültige Abonnement der Gruppe zurück.
	 * Liefert null zurück, falls kein Abo vorliegt.
	 */
	public synchronized AboItem getActiveAbo(Group groupId, Date now)
	{
		// Returns the first abo in insertion order whose group matches and whose window holds now;
		// temporary abos are checked separately by getActiveTmpAbo.
		int id = groupId.getParentGroupIdOrSelfId();

		for(AboItem item : mAbos) {
			if(item.getGroupId() == id && item.containsDate(now)) {
				return item;
			}
		}
		return null;
	}

	public synchronized List<String> getActiveAbosDesc(Date now, String lineFormatAbo, String lineFormatDoc, String lineFormatPrintPostal, String format) {
		final SimpleGMTDateFormat dFmt = new SimpleGMTDateFormat(format);
		List<String> str = new ArrayList<String>();
		
		// Without an app state or pdf places the groups cannot be named, so an empty list is
		// returned.
		AppState s = App.get().getState();
		if (s == null) return str;
		
		PdfPlaces pdfPlaces = s.getPdfPlaces();
		if(pdfPlaces == null) return str;
		
		// Each line format takes the group name first; abos add their end date, documents their
		// start date, print abos their code and postal code. A null format skips that kind of
		// item, items whose group is not found are skipped, and identical lines appear once.
		for(Item pi : getAllValidAbos(now)) {
			Group group = pdfPlaces.findGroupById(pi.getGroupId());
			if(group == null) {
				continue;
			}
			
			if(lineFormatAbo != null && pi instanceof AboItem) {
				AboItem abo = (AboItem) pi;
				String rep = String.format(lineFormatAbo, group.getName(), dFmt.format(abo.getEndDate()));
				if(!str.contains(rep)) str.add(rep);
			} else if(lineFormatDoc != null && pi instanceof DocItem) {
				String rep = String.format(lineFormatDoc, group.getName(), dFmt.format(pi.getStartDate()));
				if(!str.contains(rep)) str.add(rep);
			} else if(lineFormatPrintPostal != null && pi instanceof PrintAboItem) {
				PrintAboItem pab = (PrintAboItem)pi;
				String rep = String.format(lineFormatPrintPostal, group.getName(), pab.aboCode, pab.postalCode);
				if(!str.contains(rep)) str.add(rep);
			}
		}
		
		return str;
	}

	public synchronized PrintAboItem getActivePrintAbo(Group groupId, Date now)
	{
		// Print abos are matched by parent group id and judged by isValid against now.
		int id = groupId.getParentGroupIdOrSelfId();

		for(PrintAboItem item : mPrintAbos) {
			if(item.getGroupId() == id && item.isValid(now)) {
				return item;
			}
		}
		return null;
	}

	public synchronized AboItem getActiveTmpAbo(Group groupId, Date now)
	{
		int id = groupId.getParentGroupIdOrSelfId();

		for(AboItem item : mTmpAbos) {
			if(item.getGroupId() == id && item.containsDate(now)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Gibt alle für printabo/abo/einzelkauf gekauften Abonnements zurück.
	 */
	public synchronized Vector<Item> getAllAbos()
	{
		// Gathers abos, temporary abos, print abos and single purchases without any date check;
		// temporary documents are not included.
		Vector<Item> abos = new Vector<Item>();
		abos.addAll(mAbos);
		abos.addAll(mTmpAbos);
		abos.addAll(mPrintAbos);
		abos.addAll(mSingleDocs.values());
		return abos;
	}

	public synchronized List<DocItem> getAllSingleDocs()
	{
		// Returns a new list, so callers may sort it, for example with DOC_ITEM_DATE_CMP_ASC,
		// without touching the map.
		ArrayList<DocItem> docs = new ArrayList<DocItem>();
		docs.addAll(mSingleDocs.values());
		return docs;
	}

	public synchronized Vector<Item> getAllValidAbos(Date now)
	{
		// Abos and print abos are filtered by now, while every single purchase and temporary
		// document is added regardless of date.
		Vector<Item> abos = new Vector<Item>();
		for(AboItem item : mAbos) {
			if(item.containsDate(now)) {
				abos.add(item);
			}
		}
		for(AboItem item : mTmpAbos) {
			if(item.containsDate(now)) {
				abos.add(item);
			}
		}
		for(PrintAboItem item : mPrintAbos) {
			if(item.isValid(now)) {
				abos.add(item);
			}
		}

		for(Iterator<Integer> it = mSingleDocs.keySet().iterator(); it.hasNext();) {
			DocItem item = mSingleDocs.get(it.next());
			abos.add(item);
		}

		for(Iterator<Integer> it = mTmpSingleDocs.keySet().iterator(); it.hasNext();) {
			DocItem item = mTmpSingleDocs.get(it.next());
			abos.add(item);
		}

		return abos;
	}

	public synchronized Vector<Item> getAllValidMonthsAbos(Date now)
	{
		// Same as getAllValidAbos but without single purchases or temporary documents.
		Vector<Item> abos = new Vector<Item>();
		for(AboItem item : mAbos) {
			if(item.containsDate(now)) {
				abos.add(item);
			}
		}
		for(AboItem item : mTmpAbos) {
			if(item.containsDate(now)) {
				abos.add(item);
			}
		}
		for(PrintAboItem item : mPrintAbos) {
			if(item.isValid(now)) {
				abos.add(item);
			}
		}

		return abos;
	}

	/**
	 * Liefert den zum Coupon gehörigen Abonnement-Eintrag zurück.
	 *
	 * Gibt null zurück, falls kein Coupon-Zugriff vorliegt.
	 */
	public synchronized Item getCouponAccessItem(Issue issue)
	{
		// Looks for a persisted abo whose group id equals the issue's own group id (not its
		// parent), whose window holds the release date and whose product id is a coupon id.
		if( hasDocAccess(issue) ) {
			for(AboItem item : mAbos) {
				if(item.getGroupId() == issue.getGroupId() && item.containsDate(issue.getReleaseDateFull()) && AboProduct.productIdIsCoupon(item.getProductId())) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Lists, without duplicates, the product ids that grant access to issue: its single purchase,
	 * the persisted and temporary abos covering its release date, the print abo valid now, then
	 * the products of each temporary filter that grants access, in that order.
	 */
	@Override
	public synchronized String[] getDocAccessProducts(Issue issue)
	{
		ArrayList<String> prods = new ArrayList<String>();

		DocItem docPurchase = mSingleDocs.get(issue.getParentId() < 0 ? issue.getId() : issue.getParentId());

		if(docPurchase != null && !prods.contains(docPurchase.getProductId())) {
			prods.add(docPurchase.getProductId());
		}

		Item abo = getActiveAbo(issue.getGroup(), issue.getReleaseDateFull());
		if(abo != null && !prods.contains(abo.getProductId())) {
			prods.add(abo.getProductId());
		}
		abo = getActiveTmpAbo(issue.getGroup(), issue.getReleaseDateFull());
		if(abo != null && !prods.contains(abo.getProductId())) {
			prods.add(abo.getProductId());
		}

		// Print abos are checked against the current time from Settings rather than the release
		// date, because their validity runs from the last validation.
		abo = getActivePrintAbo(issue.getGroup(), Settings.get().getTime());
		if(abo != null && !prods.contains(abo.getProductId())) {
			prods.add(abo.getProductId());
		}

		for(DocAccessFilter filter : mTmpAccessFilters) {
			if(filter.hasDocAccess(issue)) {
				String[] filterProds = filter.getDocAccessProducts(issue);
				for(int i=0;i<filterProds.length;i++) {
					if(!prods.contains(filterProds[i])) {
						prods.add(filterProds[i]);
					}
				}
			}
		}

		String[] arr = new String[prods.size()];
		prods.toArray(arr);
		return arr;
	}

	/**
	 * Same sources as getDocAccessProducts, skipping the filter that is the same object as except;
	 * duplicates are kept here.
	 */
	public synchronized String[] getDocAccessProductsExcludingFilter(Issue issue, DocAccessFilter except)
	{
		ArrayList<String> prods = new ArrayList<String>();

		DocItem docPurchase = mSingleDocs.get(issue.getParentId() < 0 ? issue.getId() : issue.getParentId());
		if(docPurchase != null) {
			prods.add(docPurchase.getProductId());
		}

		Item abo = getActiveAbo(issue.getGroup(), issue.getReleaseDateFull());
		if(abo != null) {
			prods.add(abo.getProductId());
		}
		abo = getActiveTmpAbo(issue.getGroup(), issue.getReleaseDateFull());
		if(abo != null) {
			prods.add(abo.getProductId());
		}

		abo = getActivePrintAbo(issue.getGroup(), Settings.get().getTime());
		if(abo != null) {
			prods.add(abo.getProductId());
		}

		for(DocAccessFilter filter : mTmpAccessFilters) {
			if(filter != except && filter.hasDocAccess(issue)) {
				String[] filterProds = filter.getDocAccessProducts(issue);
				for(int i=0;i<filterProds.length;i++) {
					prods.add(filterProds[i]);
				}
			}
		}

		String[] arr = new String[prods.size()];
		prods.toArray(arr);
		return arr;
	}

	/**
	 * Gibt alle zugreifbaren Gruppen zurück.
	 */
	public synchronized List<Group> getGroupsWithAccess(Collection<Group> allGroups)
	{
		// Collects group ids from every stored and temporary access source, then keeps the groups
		// of allGroups whose id is in that set, in allGroups order; a null allGroups gives an
		// empty list.
		HashSet<Integer> accessedGroups = new HashSet<Integer>();

		for(Item item : mAbos) accessedGroups.add(item.mGroupId);
		for(Item item : mTmpAbos) accessedGroups.add(item.mGroupId);
		for(Item item : mPrintAbos) accessedGroups.add(item.mGroupId);
		for(Item item : mSingleDocs.values()) accessedGroups.add(item.mGroupId);
		// Entries of mLocalSingleDocs are issue ids, so each is resolved to its document to obtain
		// the group; ids that find no document are ignored.
		for (Integer groupId : mLocalSingleDocs) {
			Issue issue = App.get().getState().getPdfPlaces().findDocumentById(groupId);
			if (issue != null) accessedGroups.add(issue.getGroupId());
		}


		ArrayList<Group> grps = new ArrayList<Group>();

		if (allGroups == null)
			return grps;

		for(Group grp : allGroups) {
			if(accessedGroups.contains(grp.getGroupId())) {
				grps.add(grp);
			}
		}

		return grps;
	}

	/**
	 * Matches an exact start date and a case-insensitive product id, searching persisted abos,
	 * then single purchases; temporary and print entries are not searched.
	 */
	public synchronized Item getItem(String productId, Date buyDate)
	{
		for(Iterator<AboItem> it = mAbos.iterator(); it.hasNext();) {
			Item item = it.next();
			if(item.getStartDate().equals(buyDate) && item.getProductId().equalsIgnoreCase(productId)) {
				return item;
			}
		}

		for(Iterator<DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
			Item item = it.next();
			if(item.getStartDate().equals(buyDate) && item.getProductId().equalsIgnoreCase(productId)) {
				return item;
			}
		}

		return null;
	}

	public synchronized Item getItemByTransactionId(String transactionIdOrOrderId)
	{
		// Same search order as getItem, matching the transaction id exactly.
		for(Iterator<AboItem> it = mAbos.iterator(); it.hasNext();) {
			Item item = it.next();
			if(item.getTransactionId().equals(transactionIdOrOrderId)) {
				return item;
			}
		}

		for(Iterator<DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
			Item item = it.next();
			if(item.getTransactionId().equals(transactionIdOrOrderId)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Liefert eine Kopie der IDs aus der mLocalSingleDocs Tabelle
	 */
	public synchronized Integer[] getLocalAccessDocIds()
	{
		// The returned array is a snapshot; later changes to the set do not affect it.
		Integer[] docIds= new Integer[mLocalSingleDocs.size()];
		mLocalSingleDocs.toArray(docIds);
		return docIds;
	}

	public synchronized PrintAboItem getPrintAboByProduct(String productId)
	{
		return getPrintAboByProduct(productId, mPrintAbos);
	}

	public synchronized List<PrintAboItem> getPrintAbos()
	{
		// Returns the live vector, not a copy, so changes made by the caller affect the model and
		// what save writes.
		return mPrintAbos;
	}

	public synchronized Vector<PrintAboItem> getPrintAbosToCheck()
	{
		// Selects print abos whose last validation is older than the check interval or lies in the
		// future.
		Vector<PrintAboItem> res = new Vector<PrintAboItem>();
		for(PrintAboItem item : mPrintAbos) {
			if(item.needsCheck()) {
				res.add(item);
			}
		}
		return res;
	}

	public synchronized Vector<Item> getUnsyncedItems()
	{
		// Collects persisted entries not yet confirmed; temporary entries are not scanned.
		Vector<Item> res = new Vector<Item>();
		for(Iterator<DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
			Item i = it.next();
			if(!i.isSynchronized()) {
				res.add(i);
			}
		}

		for(Iterator<AboItem> it = mAbos.iterator(); it.hasNext();) {
			Item i = it.next();
			if(!i.isSynchronized()) {
				res.add(i);
			}
		}

		for(Iterator<PrintAboItem> it = mPrintAbos.iterator(); it.hasNext();) {
			Item i = it.next();
			if(!i.isSynchronized()) {
				res.add(i);
			}
		}

		return res;
	}

	public synchronized boolean hasCouponBasedAccess(Issue issue)
	{
		// True only when access exists and at least one granting product id is a coupon id.
		if( hasDocAccess(issue) ) {
			String[] prods = getDocAccessProducts(issue);
			for(int i=0;i<prods.length;i++) {
				if(AboProduct.productIdIsCoupon(prods[i])) return true;
			}
		}

		return false;
	}

	/**
	 * Zugriff gewährt, wenn
	 *  - Ausgabe gekauft
	 *  - gültiges Abo existiert
	 *  - temporärer Zugriff gewährt
	 *  - Lokaler Zugriff gewährt
	 */
	@Override
	public synchronized boolean hasDocAccess(Issue issue)
	{
		if( hasPurchasedDoc(issue) ) return true;
		if( hasValidAbo(issue.getGroup(), issue.getReleaseDateFull()) ) return true;
		if( hasTmpDocAccess(issue) ) return true;

		if (issue.getParentId() < 0) return mLocalSingleDocs.contains(issue.getId());
		else return mLocalSingleDocs.contains(issue.getParentId());
	}

	/**
	 * Kontrolliert, ob lokaler Zugriff auf dieses Issue besteht
	 */
	public synchronized boolean hasLocalDocAccess(Issue issue)
	{
		return mLocalSingleDocs.contains(issue.getParentIdOrSelfId());
	}

	public synchronized boolean hasProduct(String productId)
	{
		return mProducts.contains(productId);
	}

	public synchronized boolean hasProductIgnoreCase(String productId)
	{
		// Linear scan for a case-insensitive match, unlike the exact hash lookup of hasProduct.
		for(Iterator<String> it = mProducts.iterator(); it.hasNext();) {
			String prod = it.next();
			if(prod.equalsIgnoreCase(productId)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean hasPurchasedDoc(Issue issue)
	{
		// Looks up the purchase by root issue id; with payment validation on, an unconfirmed
		// purchase grants nothing until confirmSync marks it.
		DocItem docPurchase = mSingleDocs.get(issue.getParentId() < 0 ? issue.getId() : issue.getParentId());
		if(docPurchase != null) {
			if( LegacyConfig.usesPaymentValidation() ) { // zahlungsvalidierung
				return docPurchase.isSynchronized();
			} else {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean hasTmpDocAccess(Issue issue) {
		// Three temporary sources in turn: an exact release date match, a temporary document under
		// the root issue id, or any temporary filter granting access.
		if ( mTmpSingleDocsByDate.contains(issue.getReleaseDateFull())) return true;

		if(mTmpSingleDocs.containsKey(issue.getParentIdOrSelfId())) {
			return true;
		}

		for(DocAccessFilter filter : mTmpAccessFilters)
		{
			if(filter.hasDocAccess(issue))
			{
				return true;
			}

		}
		return false;
	}

	public synchronized boolean hasValidAbo(Group groupId, Date now) {
		return false;
	}

	/**
	 * Lädt das Modell aus den einzelnen Set-Eigenschaften
	 */
	@Override
	public synchronized boolean load()
	{
		mSingleDocs.clear();

		if (!super.load()) {
			/**
			 * Migration aus dem alten Speicher des AboModel
			 */
			if (!loadFrom( DataMigration20160914.get().loadOldAboModelCryptedStorage() )) return false;
		}

		try {

			// The local access set is read in its own try, so a broken or missing set does not
			// stop the purchase sets from loading; errors there are ignored.
			byte[] serSetLocal = getBin(LOCAL_DOC_ACCESS_SET_ID);
			if(serSetLocal != null) {
				DataInputStream inLocal = new DataInputStream(new ByteArrayInputStream(serSetLocal));

				int ac = inLocal.readInt();
				for(int i = 0; i < ac; i++) {
					int a = inLocal.readInt();
					mLocalSingleDocs.add(a);
				}
			}
		} catch (Throwable e ) {
		}

		try {

				// Sets are read as documents, abos, then print abos; each record is appended and
				// its product id added to mProducts. Any read error returns false, leaving
				// whatever was read so far in place.
				byte[] serSetDocs = getBin(SINGLE_PURCHASE_SET_ID);
				if(serSetDocs != null) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(serSetDocs));

					int dc = in.readInt();
					for(int i = 0; i < dc; i++) {
						DocItem di = new DocItem(in);
						mSingleDocs.put(di.issueId, di);
						mProducts.add(di.mProductId);
					}
				}

				byte[] serSetAbos = getBin(ABO_SET_ID);
				if(serSetAbos != null) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(serSetAbos));

					int ac = in.readInt();
					for(int i = 0; i < ac; i++) {
						AboItem ai = new AboItem(in);
						mAbos.add(ai);
						mProducts.add(ai.mProductId);
					}
				}

				byte[] serSetPrintAbos = getBin(PRINTABO_SET_ID);
				if(serSetPrintAbos != null) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(serSetPrintAbos));

					int pac = in.readInt();
					for(int i = 0; i < pac; i++) {
						PrintAboItem pai = new PrintAboItem(in);
						mPrintAbos.add(pai);
						mProducts.add(pai.mProductId);
					}
				}

				return true;
			} catch (Throwable e ) {
			return false;
		}
	}

	/**
	 * Creates the purchase map and loads once; later calls do nothing because the map is no longer
	 * null. The result of load is ignored, so the map exists even when loading fails.
	 */
	public synchronized void loadData()
	{
		if(mSingleDocs == null) {
			mSingleDocs = new HashMap<Integer, AboModel.DocItem>();

			load();
		}
	}

	public synchronized void removePrintAbo(PrintAboItem item)
	{
		// Removes from memory only; save must be called to persist the change.
		mPrintAbos.remove(item);
	}

	/**
	 * Entfernt einen temporären Dokumentenzugriff-Filter
	 */
	public synchronized boolean removeTmpDocAccess(DocAccessFilter f)
	{
		return mTmpAccessFilters.remove(f);
	}

	/**
	 * Adds an abo from an outside record already marked synchronized; it is not saved, so callers
	 * persist it with save.
	 */
	public synchronized AboItem restoreAbo(Group groupId, String productId, int prodPeriod, Date now, Date end, String transactionId, String gpToken, String originalStoreProduct)
	{
		final int id = groupId.getParentGroupIdOrSelfId();
		AboItem item = new AboItem(id, productId, prodPeriod, now, end, transactionId, gpToken, originalStoreProduct, null, null);
		mAbos.add(item);
		mProducts.add(item.mProductId);
		item.confirmSync();
		return item;
	}

	/**
	 * Like restoreAbo for print abos, tied to the group's latest document.
	 */
	public synchronized void restorePrintAbo(Group groupId, String aboCode, String postalCode, Date activated)
	{
		final int id = groupId.getParentGroupIdOrSelfId();
		PrintAboItem pi = new PrintAboItem(id, groupId.getLatestDoc().getId(), aboCode, postalCode, activated);
		mPrintAbos.add(pi);
		mProducts.add(pi.mProductId);
		pi.confirmSync();
	}

	public synchronized void restoreSinglePurchase(Issue issue, String productId, String transactionId, String gpToken, String originalStoreProduct)
	{
		// Resolves the root issue id and delegates to the group-based restoreSinglePurchase.
		int aId = -1;
		if (issue.getParentId() < 0) aId = issue.getId();
		else aId = issue.getParentId();

		restoreSinglePurchase(issue.getGroup(), aId, issue.getReleaseDateFull(), productId, transactionId, gpToken, originalStoreProduct);
	}

	public synchronized void revokeAbo(AboItem item)
	{
		// Removes by identity and does not save.
		mAbos.remove(item);
	}

	/**
	 * Removes every abo, temporary abo, purchase and temporary document with exactly that
	 * transaction id, using iterator removal while walking each collection; print abos are kept
	 * and nothing is saved.
	 */
	public synchronized void revokeAllForTransaction(String aTransactionId)
	{
		for(Iterator<AboItem> it = mAbos.iterator(); it.hasNext();) {
			AboItem i = it.next();
			if (i.getTransactionId().equals(aTransactionId))
				it.remove();
		}

		for(Iterator<AboItem> it = mTmpAbos.iterator(); it.hasNext();) {
			AboItem i = it.next();
			if (i.getTransactionId().equals(aTransactionId))
				it.remove();
		}

		for(Iterator<AboModel.DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
			AboModel.DocItem i = it.next();
			if (i.getTransactionId().equals(aTransactionId))
				it.remove();
		}

		for(Iterator<AboModel.DocItem> it = mTmpSingleDocs.values().iterator(); it.hasNext();) {
			AboModel.DocItem i = it.next();
			if (i.getTransactionId().equals(aTransactionId))
				it.remove();
		}


	}

	public synchronized boolean revokeLocalDocAccess(Issue issue)
	{
		// Removes the issue's own id and saves only when something was removed, so false means
		// either nothing was removed or saving failed.
		if (mLocalSingleDocs.remove(issue.getId())) return save();
		return false;
	}

	/**
	 * Same as revokeLocalDocAccess for raw ids, with one save for the whole batch.
	 */
	public synchronized boolean revokeLocalDocAccessById(Collection<Integer> issueIds)
	{
		boolean changes = false;
		for (Integer id : issueIds) {
			if (mLocalSingleDocs.remove(id)) changes = true;
		}
		if (changes) return save();
		else return false;
	}

	/**
	 * Drops purchases whose start date equals the given date to the millisecond; nothing is saved.
	 */
	public synchronized void revokeSinglePurchaseByReleaseDate(Date releaseDate) {
		for(Iterator<AboModel.DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
			AboModel.DocItem i = it.next();
			if (i.getStartDate().equals(releaseDate))
				it.remove();
		}
	}

	/**
	 * Writes the local access set first in its own try, whose errors are ignored, then the
	 * purchase, abo and print abo sets, then the base save; any failure in the second block
	 * returns false, possibly after some sets were already replaced.
	 */
	@Override
	public synchronized boolean save()
	{
		try {
			ByteArrayOutputStream bosLocal = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bosLocal);

			// Layout: int count, then one int per issue id.
			out.writeInt(mLocalSingleDocs.size());

			for(Iterator<Integer> it = mLocalSingleDocs.iterator(); it.hasNext();) {
				int i = it.next();
				out.writeInt(i);
			}

			setBin(LOCAL_DOC_ACCESS_SET_ID, bosLocal.toByteArray());

		} catch (Throwable e ) {
		}


		try {
			ByteArrayOutputStream bosSingle = new ByteArrayOutputStream();
			DataOutputStream outSingle = new DataOutputStream(bosSingle);
			outSingle.writeInt(mSingleDocs.size());

			for(Iterator<DocItem> it = mSingleDocs.values().iterator(); it.hasNext();) {
				DocItem d = it.next();
				d.serialize(outSingle);
			}

			setBin(SINGLE_PURCHASE_SET_ID, bosSingle.toByteArray());

			ByteArrayOutputStream bosAbo = new ByteArrayOutputStream();
			DataOutputStream outAbo = new DataOutputStream(bosAbo);
			outAbo.writeInt(mAbos.size());

			for(Iterator<AboItem> it = mAbos.iterator(); it.hasNext();) {
				AboItem d = it.next();
				d.serialize(outAbo);
			}

			setBin(ABO_SET_ID, bosAbo.toByteArray());

			ByteArrayOutputStream bosPrintAbo = new ByteArrayOutputStream();
			DataOutputStream outPrintAbo = new DataOutputStream(bosPrintAbo);
			outPrintAbo.writeInt(mPrintAbos.size());

			for(Iterator<PrintAboItem> it = mPrintAbos.iterator(); it.hasNext();) {
				PrintAboItem d = it.next();
				d.serialize(outPrintAbo);
			}

			setBin(PRINTABO_SET_ID, bosPrintAbo.toByteArray());

			// The base save's result becomes the result of the whole method.
			return super.save();

		} catch (Throwable e ) {
		}

		return false;
	}

	/**
	 * A subscription window from mStartDate to endDate; prodPeriod holds the product's period, or
	 * -1 for temporary abos.
	 */
	public static class AboItem extends Item {

		int prodPeriod;
		Date endDate;

		public AboItem(int coId, String productId, int prodPeriod, Date activated, Date end,
					   String transactionId, String gpToken, String originalStoreProduct, String priceAmount, String priceCurrency) {
			mGroupId = coId;
			mProductId = productId;
			this.prodPeriod = prodPeriod;
			mStartDate = activated;
			endDate = end;
			// Null transaction ids become empty strings, so the lookups by transaction id can call
			// equals on them.
			mTransactionId = transactionId == null ? "" : transactionId;
			calcDays(activated, end == null ? Settings.get().getTime() : end);
			mGooglePlayToken = gpToken;
			mOriginalStoreProductId = originalStoreProduct;
			mPriceAmount = priceAmount;
			mPriceCurrency = priceCurrency;
		}

		/**
		 * Start inclusive, end exclusive; a null end makes the window open-ended and a null start
		 * matches nothing. Example: start 1 March 00:00, end 1 April 00:00 contains 31 March 23:59
		 * but not 1 April 00:00.
		 */
		public synchronized boolean containsDate(Date now)
		{
			if (mStartDate == null) return false;
			if (endDate == null && mStartDate != null) return !now.before(mStartDate);
			return !now.before(mStartDate) && now.before(endDate);
		}

		public synchronized Date getEndDate()
		{
			return endDate;
		}

		public synchronized int getProdPeriod()
		{
			return prodPeriod;
		}

		public synchronized boolean isCouponBased()
		{
			return AboProduct.productIdIsCoupon(mProductId);
		}

		/**
		 * Reads the fields in the order serialize writes them; the transaction field may be JSON
		 * or a bare id, see decodeTransactionData.
		 */
		public AboItem(DataInput in) throws IOException {
			mGroupId = in.readInt();
			prodPeriod = in.readInt();
			mStartDate = new Date(in.readLong());
			endDate = new Date(in.readLong());
			mProductId = in.readUTF();
			decodeTransactionData(in.readUTF());
			mSync = in.readBoolean();
			calcDays(mStartDate, endDate);
		}

		/**
		 * Record layout: int group, int period, long start, long end, UTF product id, UTF
		 * transaction JSON, boolean sync; both dates must be non-null.
		 */
		@Override
		public synchronized void serialize(DataOutput out) throws IOException {
			out.writeInt(mGroupId);
			out.writeInt(prodPeriod);
			out.writeLong(mStartDate.getTime());
			out.writeLong(endDate.getTime());
			out.writeUTF(mProductId);
			out.writeUTF(encodeTransactionData());
			out.writeBoolean(mSync);
		}
	}

	/**
	 * Result of calcDateAndDays; all three fields are final and set once.
	 */
	public static  class BuyDates
	{
		public final int DAYS;
		public final Date END_DATE;
		public final Date START_DATE;

		protected BuyDates(Date start, Date end, int days)
		{
			START_DATE = start;
			END_DATE = end;
			DAYS = days;
		}
	}

	/**
	 * A purchase of one issue; issueId is the root issue id under which mSingleDocs stores it, and
	 * the start date is the issue's release date.
	 */
	public static  class DocItem extends Item {
		int issueId;

		DocItem(int coId, int issueId, Date activated, String productId, String transactionId, String gpToken, String originalStoreProduct, String priceAmount, String priceCurrency) {
			mGroupId = coId;
			this.issueId = issueId;
			mStartDate = activated;
			mProductId = productId;
			mTransactionId = transactionId == null ? "" : transactionId;
			mGooglePlayToken = gpToken;
			mOriginalStoreProductId = originalStoreProduct;
			mPriceAmount = priceAmount;
			mPriceCurrency = priceCurrency;
		}

		public synchronized int getIssueId()
		{
			return issueId;
		}

		/**
		 * Reads the layout written by serialize.
		 */
		DocItem(DataInputStream in) throws IOException {
			mGroupId = in.readInt();
			issueId = in.readInt();
			mStartDate = new Date(in.readLong());
			mProductId = in.readUTF();
			decodeTransactionData(in.readUTF());
			mSync = in.readBoolean();
		}

		/**
		 * Record layout: int group, int issue id, long start, UTF product id, UTF transaction
		 * JSON, boolean sync.
		 */
		@Override
		protected void serialize(DataOutput out) throws IOException {
			out.writeInt(mGroupId);
			out.writeInt(issueId);
			out.writeLong(mStartDate.getTime());
			out.writeUTF(mProductId);
			out.writeUTF(encodeTransactionData());
			out.writeBoolean(mSync);
		}
	}

	/**
	 * Common fields of all entries; mSync marks an entry as confirmed, and entries with mSync
	 * false are the ones getUnsyncedItems reports.
	 */
	public static  abstract class Item {
		protected String mGooglePlayToken;
		protected int mGroupId;
		protected String mOriginalStoreProductId;
		protected String mPriceAmount;

		protected String mPriceCurrency;
		protected String mProductId;
		protected Date mStartDate;
		protected String mTransactionId;
		protected boolean mSync = false;

		public synchronized void confirmSync()
		{
			mSync = true;
		}

		protected abstract void serialize(DataOutput out) throws IOException;

		/**
		 * Entpackt im Json-String gespeicherte Transactiondaten.
		 * Nicht-encodierte Daten werden direkt als Transaktions-ID übernommen.
		 *
		 * @param str Daten als JSON-String
		 */
		protected void decodeTransactionData(String str) {
			// optString returns the default when a key is absent, so fields stored as null come
			// back as null and a missing transaction id as an empty string; any parse failure
			// keeps the whole string as the id.
			try {
				JSONObject obj = new JSONObject(str);
				mTransactionId = obj.optString("transactionId", "");
				mGooglePlayToken = obj.optString("gpToken", null);
				mOriginalStoreProductId = obj.optString("originalStoreProductId", null);
				mPriceAmount = obj.optString("priceAmount", null);
				mPriceCurrency = obj.optString("priceCurrency", null);
			} catch (Exception e) {
				mTransactionId = str;
			}
		}

		/**
		 * Verpackt Transactiondaten in einem JSON-String.
		 *
		 * @return Gespeicherte Daten als String
		 */
		protected String encodeTransactionData() {
			// org.json drops a key whose value is null on put, so unset fields are simply absent
			// and read back as null by decodeTransactionData.
			try {
				JSONObject obj = new JSONObject();
				obj.put("transactionId", mTransactionId);
				obj.put("gpToken", mGooglePlayToken);
				obj.put("originalStoreProductId", mOriginalStoreProductId);
				obj.put("priceAmount", mPriceAmount);
				obj.put("priceCurrency", mPriceCurrency);

				return obj.toString();
			} catch (Exception e) {
				return mTransactionId;
			}
		}

		public synchronized String getGooglePlayToken()
		{
			return mGooglePlayToken;
		}

		public synchronized int getGroupId()
		{
			return mGroupId;
		}

		public synchronized String getOriginalStoreProduct()
		{
			return mOriginalStoreProductId;
		}

		public synchronized String getPriceAmount() {
			return mPriceAmount;
		}

		public synchronized String getPriceCurrency() {
			return mPriceCurrency;
		}

		public synchronized String getProductId()
		{
			return mProductId;
		}

		public synchronized Date getStartDate()
		{
			return mStartDate;
		}

		public synchronized String getTransactionId()
		{
			return mTransactionId;
		}

		public synchronized boolean isSynchronized()
		{
			return mSync;
		}

		/**
		 * Clears the confirmation, so getUnsyncedItems reports the entry again and, under payment
		 * validation, a purchase stops granting access.
		 */
		public synchronized void setUnsynced()
		{
			mSync = false;
		}
	}

	/**
	 * A print subscription for a group; its product id encodes code, postal code and group id, and
	 * mStartDate is the time of the last validation.
	 */
	public static  class PrintAboItem extends Item
	{
		String aboCode;
		String postalCode;

		int issueId;

		PrintAboItem(int coId, int issueId, String aboCode, String postalCode, Date now)
		{
			mGroupId = coId;
			this.issueId = issueId;
			mProductId = PrintAboValidator.genPrintAboProductId(aboCode, postalCode, coId);
			mStartDate = now;
			this.mTransactionId = mProductId;

			this.aboCode = aboCode;
			this.postalCode = postalCode;
		}

		public synchronized String getAboCode()
		{
			return aboCode;
		}

		public synchronized int getIssueId()
		{
			return issueId;
		}

		public synchronized String getPostalCode()
		{
			return postalCode;
		}

		/**
		 * True only strictly after the last validation and within the maximum valid interval.
		 * Example: validated at time t, a check at t plus 1 ms is valid, while one at t itself or
		 * at t plus the full interval is not.
		 */
		public synchronized boolean isValid(Date d)
		{
			long d1 = d.getTime();
			long d2 = mStartDate.getTime();
			long diff = d1 - d2;
			return diff > 0 && diff < LegacyConfig.get.PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;
		}

		/**
		 * Needs a check when more than the check interval has passed since validation, or when the
		 * current time lies before it.
		 */
		public synchronized boolean needsCheck()
		{
			long diff = Settings.get().getTime().getTime() - mStartDate.getTime();
			return diff < 0 || diff > LegacyConfig.get.PRINT_ABO_CHECK_INTERVAL_MS;
		}

		/**
		 * Record layout: int group, int issue id, UTF product id, long validation time, boolean
		 * sync; code and postal code are not written but recovered from the product id on read.
		 */
		@Override
		protected void serialize(DataOutput out) throws IOException {
			out.writeInt(mGroupId);
			out.writeInt(issueId);
			out.writeUTF(mProductId);
			out.writeLong(mStartDate.getTime());
			out.writeBoolean(mSync);
		}

		/**
		 * Moves the validation time, restarting both the valid and the check intervals.
		 */
		public synchronized void updateValidationDate(Date newDate)
		{
			mStartDate = newDate;
		}

		PrintAboItem(DataInputStream in) throws IOException {
			mGroupId = in.readInt();
			issueId = in.readInt();
			mProductId = in.readUTF();
			mStartDate = new Date(in.readLong());
			mSync = in.readBoolean();

			// Print abos carry no transaction data, so the product id doubles as transaction id;
			// when the product id cannot be split, code and postal code stay null.
			mTransactionId = mProductId;
			String[] tmp = PrintAboValidator.getPrintAboCodesFromProduct(mProductId);
			if(tmp!=null) {
				aboCode = tmp[0];
				postalCode = tmp[1];
			}
		}
	}

	/**
	 * Orders purchases by start date, earliest first; equal dates compare as 0.
	 */
	public static final Comparator<DocItem> DOC_ITEM_DATE_CMP_ASC = new Comparator<AboModel.DocItem>() {

		@Override
		public int compare(DocItem lhs, DocItem rhs) {
			synchronized (this) {
				if (lhs.getStartDate().before(rhs.getStartDate())) return -1;
				if (lhs.getStartDate().after(rhs.getStartDate())) return 1;
				return 0;
			}
		}
	};

	/**
	 * Reverse of DOC_ITEM_DATE_CMP_ASC, latest first.
	 */
	public static final Comparator<DocItem> DOC_ITEM_DATE_CMP_DESC = new Comparator<AboModel.DocItem>() {
		@Override
		public int compare(DocItem lhs, DocItem rhs) {
			synchronized (this) {
				if (lhs.getStartDate().after(rhs.getStartDate())) return -1;
				if (lhs.getStartDate().before(rhs.getStartDate())) return 1;
				return 0;
			}
		}
	};

	/**
	 * Returns the first entry in the given list whose product id matches exactly.
	 */
	public synchronized PrintAboItem getPrintAboByProduct(String productId, List<PrintAboItem> printAbos) {
		for(PrintAboItem item : printAbos) {
			if(item.getProductId().equals(productId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Removes each issue's own id and saves once if anything changed.
	 */
	public synchronized boolean revokeLocalDocAccess(Collection<Issue> issueIdList) {

		boolean hasChanges = false;

		for (Issue i : issueIdList ) {
			if (mLocalSingleDocs.remove(i.getId())) {
				hasChanges = true;
			}
		}

		if (hasChanges) return save();

		return false;
	}

	/**
	 * Fügt temporären Dokumentenzugriff für Ausgaben mit dem gegebenen Erscheinungsdatum hinzu
	 */
	public synchronized boolean addTmpSingleDoc(Date releaseDateOfDay) {
		// Returns false when the date was already present; hasTmpDocAccess compares dates exactly,
		// so the caller picks the form of the date, for example a day start from
		// normalizeDateToDayStart.
		return mTmpSingleDocsByDate.add(releaseDateOfDay);
	}

	/**
	 * Stores a confirmed purchase under the given issue id as is, replacing any entry with that
	 * key; nothing is saved.
	 */
	public synchronized void restoreSinglePurchase(Group group, int issueId, Date releaseDate, String productId, String transactionId, String gpToken, String originalStoreProduct) {
		int aId = issueId;
		final int id = group.getParentGroupIdOrSelfId();
		DocItem item = new DocItem(id, aId, releaseDate, productId, transactionId, gpToken, originalStoreProduct, null, null);
		mSingleDocs.put(aId, item);
		mProducts.add(item.mProductId);
		item.confirmSync();
	}

	/**
	 * Changes the given Date in place to midnight in the time zone of the DateUtils calendar.
	 */
	public static void normalizeDateToDayStart(Date date)
	{
		// min-time
		Calendar cal = DateUtils.getCalendar();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		date.setTime(cal.getTimeInMillis());
	}

	/**
	 * Same as the other addTmpAbo, with the fixed product id TMP_ABO_PRODUCT.
	 */
	public synchronized boolean addTmpAbo(Group group, Date now, Date end, String transactionId)
	{
		final int id = group.getParentGroupIdOrSelfId();
		AboItem item = new AboItem(id, TMP_ABO_PRODUCT, -1, now, end, transactionId, "", "", null, null);
		mTmpAbos.add(item);

		return true;
	}

	/**
	 * Takes the product id and period from prod.
	 */
	public synchronized AboItem restoreAbo(Group groupId, AboProduct prod, Date now, Date end, String transactionId, String gpToken, String originalStoreProduct)
	{
		return restoreAbo(groupId, prod.getProductId(), prod.getSubscribtionPeriod(), now, end, transactionId, gpToken, originalStoreProduct);
	}

	public synchronized void restoreSinglePurchase(Issue issue, AboProduct product, String transactionId, String gpToken, String originalStoreProduct)
	{
		restoreSinglePurchase(issue, product.getProductId(), transactionId, gpToken, originalStoreProduct);
	}
}
