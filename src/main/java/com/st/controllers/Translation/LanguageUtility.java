package com.st.controllers.Translation;

/**
 * Translates the program's texts. The texts are their own English keys, and English is the only
 * language shipped.
 */
public class LanguageUtility {

    /**
     * Get the translation of a text
     *
     * @param sText the English text
     * @return the text in the current language
     */
    public static String getTranslatedMessage(String sText) {
        // The text is returned unchanged, so callers must pass the exact English text that is
        // shown.
        return sText;
    }
}
