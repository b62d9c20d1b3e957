/*
 * Switches the app language: change saves the code through AppPreferenceManager, applies it with
 * LocaleHelper, then restarts the given activity so it is rebuilt under the new locale;
 * setCheckedRadioBasedOnLanguage shows the saved choice on two radio buttons.
 */
package com.health.creen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import com.health.creen.utils.AppPreferenceManager;
import com.health.creen.utils.LocaleHelper;

public class LanguageHelper {
    private Context context;

    public LanguageHelper (Context ctx){
        this.context = ctx;
    }

    public void change(String language, Class activityName){
        AppPreferenceManager.getInstance(context).saveLanguage(language);
        LocaleHelper.setLocale(context, language);
        restartActivity(activityName);
    }

    public void setCheckedRadioBasedOnLanguage(RadioButton arRadio,RadioButton enRadio){
        // Any saved value other than "ar", ignoring case, checks the English button.
        if(AppPreferenceManager.getInstance(context).getLanguage().equalsIgnoreCase("ar")) {
            arRadio.setChecked(true);
            enRadio.setChecked(false);
        }else{
            enRadio.setChecked(true);
            arRadio.setChecked(false);
        }
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public void restartActivity(Class activityName){
        context.startActivity(new Intent(context, activityName));
        ((Activity) context).finish();
    }
}
