/*
 * Turns a stored locale string into a Locale. "pt_BR" has two parts and becomes language plus
 * country, while "en", or any string with three or more parts, uses only its first part as the
 * language.
 */
package com.facebook.oxygen.appmanager.common.locale;

import java.util.Locale;

public class LocaleParser {

    public static Locale parseLocale(String localeStringValue) {
        String[] locales = localeStringValue.split("_");
        if(!isLocaleWithCountry(localeStringValue)){
            return new Locale(locales[0]);
        } else {
            return new Locale(locales[0], locales[1]);
        }
    }

    protected static boolean isLocaleWithCountry(String localeStringValue) {
        return localeStringValue.split("_").length == 2;
    }

}
