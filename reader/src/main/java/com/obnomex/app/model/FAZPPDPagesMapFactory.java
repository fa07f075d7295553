/*
 * Builds the page map for an issue folder by trying the parent PDF loader first and, when it
 * yields nothing, reading an HTML layout from content.xml. Each page element becomes an HtmlPage
 * holding its page file and the article files nested under it. A page counts as available once
 * verifyAndPreparePage finds its file, or sees a web address in its path. If the HTML layout fails
 * to load, the error is printed and the method returns null.
 */
package com.obnomex.app.model;

import com.obnomex.pdf.PdfPPDPagesMapFactory;
import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FAZPPDPagesMapFactory extends PdfPPDPagesMapFactory {

    @Override
    public PPDPagesMap loadPagesMap(File contentFolder) {
        PPDPagesMap map = super.loadPagesMap(contentFolder);
        if (map!=null) return map;
        //try load html
        try {
            return new FAZHtmlPPDPagesMap(contentFolder);
        } catch (Throwable thr) {
            thr.printStackTrace();
            return null;
        }

    }

    protected class FAZHtmlPPDPagesMap extends PPDPagesMap {

        public FAZHtmlPPDPagesMap(File mPdfDir) {
            super();
            try {
                // This must be set before any page is built, because HtmlPage resolves its path
                // against mPdfDir.
                this.mPdfDir = mPdfDir;
                File xmlFile = new File(mPdfDir,"content.xml");
                if (!xmlFile.exists()) throw new IllegalArgumentException("FAZHtmlPPDPagesMap: "+
                        "tocXmlFile("+xmlFile.getAbsolutePath()+") does not exist");
                final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities; ignored where the parser lacks the feature
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                final DocumentBuilder builder = dbf.newDocumentBuilder();
                InputStream is = new FileInputStream(xmlFile);
                final Document doc;
                try {
                    doc = builder.parse(is);
                } finally {
                    // The stream is closed whether or not parsing succeeds.
                    is.close();
                }
                final Element docElm = doc.getDocumentElement();
                //read pages (article pages)
                final NodeList pagesLst = docElm.getElementsByTagName("page");
                mPageCount = pagesLst.getLength();
                // Both arrays share the page count, so a page's raw index addresses its slot in
                // each.
                mPagesAvailable = new boolean[mPageCount];
                mPages = new PPDPagesMap.PPDPage[mPageCount];
                for (int p=0; p<pagesLst.getLength(); p++) {
                    final Element pageElm = (Element) pagesLst.item(p);
                    final String pagePath = pageElm.getAttribute("path");
                    final HtmlPage htmlPg =
                            new HtmlPage(p,pagePath);
                    mPages[p] = htmlPg;
                    //read articles
                    final NodeList artLst = pageElm.getElementsByTagName("article");
                    for (int a=0; a<artLst.getLength(); a++) {
                        Element artElm = (Element) artLst.item(a);
                        if (artElm==null) continue;
                        String artPath = artElm.getAttribute("path");
                        if (artPath!=null && artPath.length()>0)
                            htmlPg.articleFiles.add(new File(mPdfDir,artPath));
                    }
                }
            } catch (Throwable thr) {
                throw new RuntimeException(thr);
            }
        }

        final class HtmlPage extends PPDPagesMap.PPDPage {

            File pageFile;
            ArrayList articleFiles = new ArrayList();

            protected HtmlPage(int newRawIdx,String path) {
                // The page's own index p is passed together with p+1, so page 0 is given 0 and 1.
                super(newRawIdx,newRawIdx+1);
                pageFile =  new File(mPdfDir,path);
            }

            @Override
            public final boolean verifyAndPreparePage() {
                // The path is joined to the folder, so a web address shows up inside the absolute
                // path. Such pages are marked ready without a file check, while local pages must
                // exist on disk.
                if (pageFile.getAbsolutePath().contains("http:") || pageFile.getAbsolutePath().contains("https:")) {
                    mPdfDataReady = true;
                    // Readiness is written into the outer map's shared array at this page's raw
                    // index.
                    mPagesAvailable[mRawPageIdx] = mPdfDataReady;
                    return true;
                } else if (!pageFile.exists()) return false;
                mPdfDataReady = true;
                mPagesAvailable[mRawPageIdx] = mPdfDataReady;
                return true;
            }
        }



    }

}
