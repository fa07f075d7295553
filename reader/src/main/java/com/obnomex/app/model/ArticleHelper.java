/*
 * Reads article text fields from a PdfArticleJson, which can carry each field under a newer
 * English key or an older German key. Each getter asks getContent for the newer key first and uses
 * the older key only when that result is null or empty. getMainCategory adds a third step through
 * getCategory, and getTeaser reads the older key alone. A result can still be null or empty when
 * neither key holds text.
 */
package com.obnomex.app.model;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;

public class ArticleHelper {
    
    /**
     * Keys of the older dictionary layout, read only as fallbacks by the getters below.
     */
    private static final String kMediaOriginalDictionaryAuthorId 		= "autorzeile";
    private static final String kMediaOriginalDictionaryBodyId 			= "text";
    private static final String kMediaOriginalDictionaryDachzeileId 	= "dachzeile";
    private static final String kMediaOriginalDictionaryRessortId 		= "rubrik";
    private static final String kMediaOriginalDictionaryTeaserId 		= "teaser";
    private static final String kMediaOriginalDictionaryTitleId 		= "hauptzeile";
    private static final String kMediaOriginalDictionarySubtitleId 		= "unterzeile";
    private static final String kMediaOriginalDictionaryVorspannId 		= "vorspann";
    
    private static final String kMediaOriginalDictionaryMainRessortId 	= "buch";
    
    /**
     * Keys of the newer layout, tried first by each getter.
     */
    private static final String kMediaNewDictionaryAuthorId 			= "author";
    private static final String kMediaNewDictionaryBodyId 				= "body";
    private static final String kMediaNewDictionarySubjectId 			= "subject";
    private static final String kMediaNewDictionarySubtitleId 			= "subtitle";
    private static final String kMediaNewDictionaryTitleId 				= "title";
    private static final String kMediaNewDictionaryIntroId 				= "intro";
    private static final String kMediaNewDictionaryCategoryId 			= "category";
    private static final String kMediaNewDictionaryMainCategoryId 		= "mainCategory";
    
    
    
    public static String getAuthor(PdfArticleJson articleJson){
        // Example: with "author" empty and "autorzeile" holding a name, the name is returned; if
        // both are empty, the second lookup's result is returned as it is.
        String result = articleJson.getContent(kMediaNewDictionaryAuthorId);
        
        if(result == null || result.length() == 0){
            result = articleJson.getContent(kMediaOriginalDictionaryAuthorId);
        }
        
        return result;
    }
    
    public static String getBody(PdfArticleJson articleJson){
        String result = articleJson.getContent(kMediaNewDictionaryBodyId);
        
        if(result == null || result.length() == 0){
            result = articleJson.getContent(kMediaOriginalDictionaryBodyId);
        }
        
        return result;
    }
    
    public static String getCategory(PdfArticleJson articleJson){
        String result = articleJson.getContent(kMediaNewDictionaryCategoryId);
        
        if(result == null || result.length() == 0){
            // The fallback for category is "rubrik", not a key of the same name.
            result = articleJson.getContent(kMediaOriginalDictionaryRessortId);
        }
        
        return result;
    }
    
    public static String getIntro(PdfArticleJson articleJson){
        String result = articleJson.getContent(kMediaNewDictionaryIntroId);
        
        if(result == null || result.length() == 0){
            result = articleJson.getContent(kMediaOriginalDictionaryVorspannId);
        }
        
        return result;
    }
    
    /**
     * Tries "mainCategory", then "buch", then the whole getCategory chain ("category", then
     * "rubrik"), so an article with no main-category key still gets its section.
     */
    public static String getMainCategory(PdfArticleJson articleJson){
        String result = articleJson.getContent(kMediaNewDictionaryMainCategoryId);
        if(result == null || result.length() == 0){
            result = articleJson.getContent(kMediaOriginalDictionaryMainRessortId);
        }
        
        if(result == null || result.length() == 0){
            result = getCategory(articleJson);
        }
        
        return result;
    }
    
    public static String getSubject(PdfArticleJson articleJson){
        String result = articleJson.getContent(kMediaNewDictionarySubjectId);
        
        if(result == null || result.length() == 0){
            result = articleJson.getContent(kMediaOriginalDictionaryDachzeileId);
        }
        
        return result;
    }
    
    public static String getSubtitle(PdfArticleJson articleJson){
        String result = articleJson.getContent(kMediaNewDictionarySubtitleId);
        
        if(result == null || result.length() == 0){
            result = articleJson.getContent(kMediaOriginalDictionarySubtitleId);
        }
        
        return result;
    }
    
    public static String getTeaser(PdfArticleJson articleJson){
        // Only the older "teaser" key is read, since no newer teaser key is among the constants
        // above.
        String result = articleJson.getContent(kMediaOriginalDictionaryTeaserId);
        
        return result;
    }
    
    public static String getTitle(PdfArticleJson articleJson){
        String result = articleJson.getContent(kMediaNewDictionaryTitleId);
        
        if(result == null || result.length() == 0){
            result = articleJson.getContent(kMediaOriginalDictionaryTitleId);
        }
        
        return result;
    }
}
