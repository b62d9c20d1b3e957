package com.health.creen.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies a language ("en", "ar") to the default locale and to the resources of a context. The
 * choice itself is kept by AppPreferenceManager.
 */
public class LocaleHelper {

    /**
     * Applies the language stored by AppPreferenceManager.
     */
    public static Context onAttach(Context context) {
        return setLocale(context, AppPreferenceManager.getInstance(context).getLanguage());
    }

    public static Context onAttach(Context context, String language) {
        return setLocale(context, language);
    }

    /**
     * Updates the given context's resources in place and returns a context built on the new
     * configuration, for attachBaseContext.
     */
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context.createConfigurationContext(configuration);
    }
}
