/*
 * Reads the user's language choice from the default shared preferences and builds a context whose
 * configuration carries that locale, parsed by LocaleParser.
 */
package com.facebook.oxygen.appmanager.common.locale;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

public class LocaleSettings {

    /** Returns the selected language, or the given default if none has been set. */
    public static String getLanguage(Context context, String defaultLanguage) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("/appmanager/localeselector/language", defaultLanguage);
    }

    public static ContextWrapper createLocalizedContext(Context context) {
        // A null default lets a missing preference be told apart, so the context is then wrapped
        // unchanged.
        String selectedLanguage = getLanguage(context, null);
        if(selectedLanguage == null){
            return new ContextWrapper(context);
        } else {
            Configuration conf = context.getResources().getConfiguration();
            conf.setLocale(LocaleParser.parseLocale(selectedLanguage));
            // createConfigurationContext yields a context whose resources resolve against the
            // chosen locale. Wrapping it keeps the return type ContextWrapper in both branches.
            Context configurationContext = context.createConfigurationContext(conf);
            return new ContextWrapper(configurationContext);
        }
    }
}
