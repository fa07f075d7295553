package com.obnomex.p4p.policies.localization;

import java.util.Iterator;
import java.util.Locale;

/**
 * This class handles localization, language choosing etc In addition to language tag (IETF), we may also want to store
 * country (still in accord with ISO 3166) in order to choose right product and regulations. Instances are fully Thread-safe
 */
public class LocalizationPolicy {
    /**
     * This method provides iterator over languages available in some system. The policy should transform this into best
     * matching language for texts presentation
     */
    public String chooseLanguageFrom(Iterator<String> textLangsIterator) {
        // The order of preference is: the device language, then the default language if it is
        // listed, then the first listed entry. An empty iterator gives null.
        String currentLang = getCurrentDeviceLangCode();
        String defaultLang = getDefaultLangCode();
        String first = null;
        boolean defaultFound = false;
        while (textLangsIterator.hasNext()) {
            String textLang = textLangsIterator.next();
            if (first == null) {
                first = textLang;
            }
            // Matching ignores case, so "EN" counts as "en".
            if (textLang.equalsIgnoreCase(defaultLang)) {
                defaultFound = true;
            }
            if (currentLang.equalsIgnoreCase(textLang)) {
                // Returns the spelling as listed, not the device code.
                return textLang;
            }
        }
        if (defaultFound) {
            // Returns getDefaultLangCode() as written, e.g. "en" even when it was listed as "EN".
            return defaultLang;
        } else {
            return first;
        }
    }

    public String getCurrentDeviceCountryCode() {
        Locale textLocale = getTextsLocale();
        // Locale.getCountry() gives an empty string when the locale has no country.
        return textLocale.getCountry();
    }

    public String getCurrentDeviceLangCode() {
        Locale textLocale = getTextsLocale();
        return textLocale.getLanguage();
    }

    /**
     * This method provides simple texts locale. If given type is not possible to be resolved and/or processed, policy
     * may provide default language.
     */
    public Locale getTextsLocale() {
        // Overriding this changes both the language code and the country code above.
        return Locale.getDefault();
    }

    /**
     * This method provides iterator over languages available in some system. The policy should transform this into best
     * matching language for texts presentation
     */
    public String chooseLanguageFrom(Iterator<String> textLangsIterator, String fallbackLanguageId) {
        // Unlike the one-argument overload, there is no default-language step. When nothing
        // matches, fallbackLanguageId is returned as given, even if null.
        String currentLang = getCurrentDeviceLangCode();
        while (textLangsIterator.hasNext()) {
            String textLang = textLangsIterator.next();
            if (currentLang.equalsIgnoreCase(textLang)) {
                return textLang;
            }
        }
        return fallbackLanguageId; //return fallback as default
    }

    /**
     * This method provides the last fallback language code in order to ensure that some languages are ALWAYS available
     * on boot or when error occur. It should be pointing to the most 'default' language, typically English in Western
     * markets. Implementations should ensure that such language is always included in Apps and provide necessary texts
     * there!!!
     */
    public String getDefaultLangCode() {
        return "en";
    }
}
