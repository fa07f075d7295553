/*
 * Builds a pages map for an issue directory: the parent factory is tried first, and only when it
 * returns null is content.xml in that directory parsed with DOM. Each page element becomes a
 * PageEntry holding its page file and the files named by its article children, all resolved
 * against the directory. The root's version, date and id attributes are written onto the enclosing
 * factory instance. A page becomes available only when verifyAndPreparePage finds its page file
 * and all its article files on disk, or when its path contains "http:"; it then sets its slot in
 * the shared availability array.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.pdf.PdfPPDPagesMapFactory;
import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This Factory takes html pages as images and adds the article files
 */
public class FAZHtmlPPDPagesMapFactory extends PdfPPDPagesMapFactory {
	/**
	 * Overwritten by each successful XML load; DOM getAttribute gives an empty string, not null,
	 * for a missing attribute.
	 */
	protected String mVersion, mDate, mId;

	@Override
	public PPDPagesMap loadPagesMap(File PdfDir) {
		PPDPagesMap map = super.loadPagesMap(PdfDir);
		// A non-null map from the parent always wins, so content.xml is read only as a fallback.
		if (map != null) return map;
		try {
			return new FAZPLUSHtmlPPDPagesMap(PdfDir);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	// html - inject article information
	protected class FAZPLUSHtmlPPDPagesMap extends PPDPagesMap {

		public FAZPLUSHtmlPPDPagesMap(File PdfDir) throws Exception {
			File tocXmlFile =	null;

			mPdfDir = PdfDir;
			String XmlFileName = PdfDir.getName();

			tocXmlFile = new File(PdfDir, "content.xml");
			// Failing here keeps the map from being built with zero pages when the file is absent.
			if (!tocXmlFile.exists()) {
				throw new IllegalArgumentException("FAZPLUSHtmlPPDPagesMap: tocXmlFile(" + tocXmlFile.getAbsolutePath() + ") does not exist");
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities of the issue xml
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = new FileInputStream(tocXmlFile);
			Element root;
			try {
				root = db.parse(is).getDocumentElement();
			} finally {
				is.close();
			}

			FAZHtmlPPDPagesMapFactory.this.mVersion = root.getAttribute("version");
			FAZHtmlPPDPagesMapFactory.this.mDate = root.getAttribute("date");
			FAZHtmlPPDPagesMapFactory.this.mId = root.getAttribute("id");


			// getElementsByTagName searches all descendants in document order, so the array sizes
			// follow every page element found at any depth.
			NodeList pages = root.getElementsByTagName("page");
			mPageCount = pages.getLength();

			mPagesAvailable = new boolean[mPageCount];
			mPages = new PPDPage[mPageCount];

			for (int i = 0; i < pages.getLength(); i++) {
				Element page = (Element)pages.item(i);
				String nr = page.getAttribute("nr");
				String title = page.getAttribute("title");
				String type = page.getAttribute("type");
				String path = page.getAttribute("path");

				// Element i gets raw index i and i+1 as the second base value, so the first page
				// element is 0 and 1.
				PageEntry newPageEntry = new PageEntry(i, path);
				mPages[i] = newPageEntry;

				NodeList articles = page.getElementsByTagName("article");
				for (int j = 0; j < articles.getLength(); j++) {
					Element article = (Element) articles.item(j);
					if (article == null)
						continue;

					String artPath = article.getAttribute("path");
					// Articles without a path are dropped here, so they never hold back readiness
					// in verifyAndPreparePage.
					if (artPath == null || artPath.length() <= 0)
						continue;

					newPageEntry.articleFiles.add(new File(mPdfDir, artPath));
				}
			}

		} // ctor


		final class PageEntry extends PPDPage {

			File pageFile;
			ArrayList<File> articleFiles = new ArrayList<File>();

				protected PageEntry(int rawIdx, String path) {
				super(rawIdx, rawIdx+1);
				pageFile = new File(mPdfDir, path);
			}

			@Override
			public final boolean verifyAndPreparePage() {
				// A path containing "http:" is treated as ready with no file checks at all.
				if (pageFile.getAbsolutePath().contains("http:")) {
					mPdfDataReady = true;
					mPagesAvailable[mRawPageIdx] = mPdfDataReady;
					return true;
				}

				// On a missing page or article file the method returns false without touching
				// mPdfDataReady or the availability slot, so an earlier value stays.
				if (!pageFile.exists())
					return false;

				for (File articleFile : articleFiles) {
					if (!articleFile.exists())
						return false;
				}

				mPdfDataReady = true;
				mPagesAvailable[mRawPageIdx] = mPdfDataReady;
				return true;
			}
		}

	} // map

}
