/*
 * Holds a named picture gallery of an HTML page, keeps its pictures ordered by numeric position
 * and converts the gallery to and from JSON. Each GalleryPicture keeps all its fields in its own
 * JSONObject, so the gallery's toJson just collects those objects and fromJson wraps them again in
 * the same order. Galleries rebuilt from JSON have no page: addPicture refuses them, and their
 * pictures take their file from the stored absolute path rather than from the page's root
 * directory.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.util.Parse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A picture gallery within a html page.
 * 
 * A galleries are referenced from the html page via the mGalleryId
  */
public class FAZHtmlPictureGallery {
	
	protected String mName;
	protected String mGalleryId;
	
	protected FAZHtmlPage mPage;
	
	protected List<GalleryPicture> mPictures = new ArrayList<GalleryPicture>();

	public FAZHtmlPictureGallery(String name, 
			String galleryId,
			FAZHtmlPage page) {
		mName = name;
		mGalleryId = galleryId;
		mPage = page;
	}
	
	public static FAZHtmlPictureGallery fromJson(String json) {
		try {
			JSONObject o = new JSONObject(json);
			// Any parse failure, including a malformed string, yields null rather than an
			// exception.
			return fromJson(o);
		} catch (Throwable t) {return null;}
	}
	
	public boolean addPicture(String id, String position, String filename, String path, String credits, String description) {
		// The picture constructor needs the page's root directory, so galleries without a page
		// take no new pictures.
		if(mPage == null) return false;
		
		GalleryPicture p  = new GalleryPicture(id,position,filename, path,credits,description);
		
		// keep sorted arrays by postion Int
		for(int i = 0; i < mPictures.size(); i++) {
			// Insertion goes before the first picture with a strictly greater position, so equal
			// positions keep add order; with positions 1 and 3, adding 2 lands at index 1 and
			// another 3 goes after the existing 3.
			if(mPictures.get(i).getPositionInt() > p.getPositionInt()) {
				mPictures.add(i,p);
				return true;
			} 
		}
		
		
		mPictures.add(p); // add to end
		return true;
	}
	
	public String getId() {
		return mGalleryId;
	}
	
	public List<GalleryPicture> getPictures() {
		return mPictures;
	}
	
	public String getTitle() {
		return mName;
	}
	
	public JSONObject toJson() {
		try {
			JSONObject o = new JSONObject();
			o.put("name",mName);
			o.put("galleryId", mGalleryId);

			JSONArray ppics = new JSONArray();
			for(int i = 0; i < this.mPictures.size(); i++) {
				ppics.put(mPictures.get(i).toJson());
			}
			o.put("pictures", ppics);
			return o;
		} catch (Throwable t) {return null;}
	}
	
	public static FAZHtmlPictureGallery fromJson(JSONObject o) {
		try {
			 // A missing name, galleryId or pictures key, or any bad entry, makes the whole
			 // gallery null.
			 FAZHtmlPictureGallery gallery = new FAZHtmlPictureGallery(
					
					o.getString("name"),
					o.getString("galleryId"), null // no page
					);
			
			 JSONArray pictures = o.getJSONArray("pictures");
			 for(int i = 0; i < pictures.length(); i++) {
				 JSONObject json2 = pictures.getJSONObject(i);
				 GalleryPicture p = gallery.new GalleryPicture(json2);
				 // Pictures are appended without re-sorting, relying on toJson having written them
				 // in sorted order.
				 gallery.mPictures.add(p);
			 }
			 
			 
			 return gallery;
			
		} catch (Throwable t) {return null;}
	}
	
	public class GalleryPicture {
		
		protected JSONObject mJson = new JSONObject();
		
		protected File mPictureFile;
		
		public GalleryPicture(String id, String position, String filename, String path, String credits, String description) {
			
			mPictureFile = new File(mPage.getEditionHtmlRootDir(), path);
			try {
				mJson.put("id", id);
				mJson.put("position", position);
				mJson.put("positionInt", Parse.integer(position, Integer.MAX_VALUE)); // big int moves this to the end
				mJson.put("filename", filename);
				mJson.put("path", path);
				mJson.put("credit", credits);
				mJson.put("description", description);
				mJson.put("fileAbsolutePath", mPictureFile.getAbsolutePath());
			} catch (Throwable t) {}
		}
		
		public String getCredit() {return mJson.optString("credit");}
		
		public String getDescription() {return mJson.optString("description");}
		public String getFilename() {return mJson.optString("filename");}
		public String getId() {return mJson.optString("id");}
		
		public String getPath() {return mJson.optString("path");}
		
		public File getPictureFile() {
			// Pictures built from JSON have no file yet, so it is recreated on first use from the
			// stored absolute path.
			if(mPictureFile == null) mPictureFile = new File(mJson.optString("fileAbsolutePath"));
			return mPictureFile;
		}
		
		public String getPictureFileUri() {
			// The URI is built from the stored path even when mPictureFile is set.
			return new StringBuilder("file://").append(mJson.optString("fileAbsolutePath")).toString();
		}
		
		public String getPosition() {return mJson.optString("position");}
		/**
		 * A picture without a stored positionInt sorts after any picture that has one.
		 */
		public int getPositionInt() {return mJson.optInt("positionInt", Integer.MAX_VALUE);}
		
		protected JSONObject toJson() { return mJson;}
		
		protected GalleryPicture(JSONObject o) {
			// The given object itself is kept, so later changes to it show up in this picture and
			// in the gallery's toJson.
			mJson = o;
		}
		
	}

}
