/*
 * Keeps the app's settings and session data (login details, permissions, language, location,
 * survey and voucher ids, categories) in one private SharedPreferences file named "preferences".
 * Each value has its own key, and typed getters and setters read and write it. Single values go
 * through the write overloads. The category list is stored as one JSON string made with Gson. The
 * five specific permission getters first check the all-permissions flag. The store handle is
 * static and is set only by the constructor, so getInstance or the constructor must run with a
 * Context before any other instance method touches it.
 */
package com.health.creen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.health.creen.ui.models.Categories;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppPreferenceManager {
    private static final String preferencesName = "preferences";
    public static final String PREF_KEY_FIRST_ACTIVATION = "FIRST_ACTIVATION";
    private static final String LOGIN_USERNAME = "LOGIN_USERNAME";
    private static final String LOGIN_PASSWORD = "LOGIN_PASSWORD";
    private static final String CATEGORIES = "CATEGORIES";
    private static final String LOCATION_STEP = "LOCATION_STEP";
    private static final String LOGIN_ISLOGGEDIN = "LOGIN_ISLOGGEDIN";
    private static final String ALL_PERMISSIONS = "ALL_PERMISSIONS";
    private static final String ADD_POS = "ADD_POS";
    private static final String EDIT_ORDER = "EDIT_ORDER";
    private static final String SURVEY = "SURVEY";
    private static final String TAKE_ORDER = "TAKE_ORDER";
    private static final String SHOW_ALL_ORDERS_HISTORY = "SHOW_ALL_ORDERS_HISTORY";
    private static final String CHANNEL = "CHANNEL";
    private static final String VOUCHER = "VOUCHER";
    private static final String SURVEY_ID = "SURVEY_ID";
    private static final String LAST_TIME_STARTED = "LAST_TIME_STARTED";
    private static final String USER_PROFILE_INFO_KEY = "userinfo";
    private static final String LONGITUDE="LONGITUDE";
    private static final String LATITUDE="LATITUDE";
    private static final String SELECTED_LANGUAGE="SELECTED_LANGUAGE";
    private static final String VOUCHER_ID="VOUCHER_ID";


    /**
     * Returned by readInt(key) and getLastTimeStarted when the key is absent, so a missing value
     * can be told apart from a stored 0.
     */
    private static final int DEFAULT_INT_VALUE = -1;
    /**
     * Default for most string getters, so an unset permission reads as "" and never matches "1".
     */
    private static final String DEFAULT_STRING_VALUE = "";
    private static final boolean DEFAULT_BOOLEAN_VALUE = false;
    private static AppPreferenceManager instance = null;
    /**
     * Static, so every instance shares the one SharedPreferences opened by whichever constructor
     * call ran first.
     */
    private static SharedPreferences sharedPreferences = null;
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_ARABIC = "ar";

    /**
     * Only the first construction opens the file. Later instances reuse that store whatever
     * Context they pass.
     */
    public AppPreferenceManager(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Lazily creates the single shared instance and returns that same object on every later call.
     */
    public static AppPreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferenceManager(context);
        }
        return instance;
    }

    public String read(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void write(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void write(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }


    public void write(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public int readInt(String key) {
        return sharedPreferences.getInt(key, DEFAULT_INT_VALUE);
    }

    /**
     * Unlike readInt(key), the caller picks the default. getLocationStep uses this to start
     * counting from 0 instead of -1.
     */
    public int readInt(String key, int defaultVal) {
        return sharedPreferences.getInt(key, defaultVal);
    }

    public boolean readBoolean(String key) {
        return sharedPreferences.getBoolean(key, DEFAULT_BOOLEAN_VALUE);
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * Removes every key this class uses, including login status, permissions, categories and the
     * selected language.
     */
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }


    /**
     * Defaults to true, so an install that has never stored the flag counts as a first activation
     * until false is saved.
     */
    public boolean isFirstTimeActivation() {
        return sharedPreferences.getBoolean(PREF_KEY_FIRST_ACTIVATION, true);
    }

    public void setFirstTimeActivation(boolean isFirstTimeActivation) {
        sharedPreferences.edit().putBoolean(PREF_KEY_FIRST_ACTIVATION, isFirstTimeActivation).apply();
        sharedPreferences.edit().commit();
    }

    public void setVoucher(String voucher){
        write(VOUCHER,voucher);
    }
    public String getVoucher(){
        return sharedPreferences.getString(VOUCHER, DEFAULT_STRING_VALUE);

    }
    public void saveChannel(String channel){
        write(CHANNEL,channel);
    }
    public String getChannel(){
        return sharedPreferences.getString(CHANNEL, DEFAULT_STRING_VALUE);
    }
    public void setLast_time_started(int last_time_started){
        write(LAST_TIME_STARTED,last_time_started);
    }
    public int getLastTimeStarted(){
        return sharedPreferences.getInt(LAST_TIME_STARTED, DEFAULT_INT_VALUE);
    }

    public String getSurveyId(){
        return sharedPreferences.getString(SURVEY_ID,DEFAULT_STRING_VALUE);
    }
    public void setSurveyId(String surveyId){
        write(SURVEY_ID,surveyId);
    }

    public String getUserInfo(){
        return sharedPreferences.getString(USER_PROFILE_INFO_KEY, DEFAULT_STRING_VALUE);
    }
    public void saveUserInfo(String info){
        write(USER_PROFILE_INFO_KEY,info);
    }


    /**
     * Each permission is a separate edit with its own apply, stored as the string given, with no
     * checks on its value.
     */
    public void savePermissions(
            String allPermission
            ,String addPos
            ,String showAllOrdersHistory
            ,String editOrder
            ,String survey
            ,String takeOrder){

        write(ALL_PERMISSIONS,allPermission);
        write(ADD_POS,addPos);
        write(SHOW_ALL_ORDERS_HISTORY,showAllOrdersHistory);
        write(EDIT_ORDER,editOrder);
        write(SURVEY,survey);
        write(TAKE_ORDER,takeOrder);

    }
    public String getAllPermission(){
        return sharedPreferences.getString(ALL_PERMISSIONS,DEFAULT_STRING_VALUE);
    }
    /**
     * A stored ALL_PERMISSIONS of "1" overrides the specific key. For example, ALL_PERMISSIONS "1"
     * with SHOW_ALL_ORDERS_HISTORY "0" returns "1", while ALL_PERMISSIONS "0" returns the stored
     * "0". The four getters below follow the same rule.
     */
    public String getShowAllOrdersHistoryPermission(){
        if (getAllPermission().equals("1"))
            return "1";
        else
            return sharedPreferences.getString(SHOW_ALL_ORDERS_HISTORY,DEFAULT_STRING_VALUE);
    }
    public String getTakeORderPermission(){
        if (getAllPermission().equals("1"))
            return "1";
        else
            return sharedPreferences.getString(TAKE_ORDER,DEFAULT_STRING_VALUE);
    }
    public String getSurveyPermission(){
        if (getAllPermission().equals("1"))
            return "1";
        else
            return sharedPreferences.getString(SURVEY,DEFAULT_STRING_VALUE);
    }
    public String getAddPosPermission(){
        if (getAllPermission().equals("1"))
            return "1";
        else
            return sharedPreferences.getString(ADD_POS,DEFAULT_STRING_VALUE);
    }
    public String getEditOrderPermission(){
        if (getAllPermission().equals("1"))
            return "1";
        else
            return sharedPreferences.getString(EDIT_ORDER,DEFAULT_STRING_VALUE);
    }

    public String getLanguage(){
        // With nothing saved, this falls back to LANGUAGE_ENGLISH ("en").
        return  sharedPreferences.getString(SELECTED_LANGUAGE,LANGUAGE_ENGLISH);

    }
    public void saveLanguage(String language){
        write(SELECTED_LANGUAGE,language);
    }

    /**
     * Both coordinates are kept as strings under separate keys and read back unchanged by
     * getLongitude and getLatitude.
     */
    public void saveLoc(String longitude,String latitude){
        write(LONGITUDE,longitude);
        write(LATITUDE,latitude);
    }
    public String getLongitude(){
        return sharedPreferences.getString(LONGITUDE, DEFAULT_STRING_VALUE);
    }
    public String getLatitude(){
        return sharedPreferences.getString(LATITUDE, DEFAULT_STRING_VALUE);
    }

    public void saveUserName(String userName) {
        write(LOGIN_USERNAME, userName);
    }

    public void saveUserPassword(String password) {
        write(LOGIN_PASSWORD, password);
    }

    public void saveLoginStatus(boolean isLoggedIn) {
        write(LOGIN_ISLOGGEDIN, isLoggedIn);
    }

    public void increaseLocationStep(){
        // The read defaults to 0, so the first call stores 1, the next 2, and so on.
        int step = getLocationStep() + 1;
        write(LOCATION_STEP, step);
    }
    public int getLocationStep(){
        return readInt(LOCATION_STEP,0);
    }

    public String getUserName() {
        return sharedPreferences.getString(LOGIN_USERNAME, DEFAULT_STRING_VALUE);
    }

    public String getUserPassword() {
        return sharedPreferences.getString(LOGIN_PASSWORD, DEFAULT_STRING_VALUE);
    }

    public boolean getLoginStatus() {
        return sharedPreferences.getBoolean(LOGIN_ISLOGGEDIN, DEFAULT_BOOLEAN_VALUE);
    }


    /**
     * Overwrites any previously stored list with a list holding just this one item.
     */
    public void saveCatg(Categories categories) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        Gson gson = new Gson();
        // stored as a list of one, the form that getCat reads
        String json = gson.toJson(Collections.singletonList(categories));
        prefsEditor.putString(CATEGORIES, json);
        prefsEditor.commit();
    }


    /**
     * Replaces the whole stored list. commit() writes to disk on the calling thread before
     * returning, unlike the apply() used by write.
     */
    public void saveCatg(List<Categories> categoriesList) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(categoriesList);
        prefsEditor.putString(CATEGORIES, json);
        prefsEditor.commit();
    }

    /**
     * Both saveCatg overloads store a JSON array, so either one reads back here as an ArrayList,
     * the type fixed by the TypeToken.
     */
    public List<Categories> getCat() {
        Gson gson = new Gson();
        List<Categories> catList;

        String json = sharedPreferences.getString(CATEGORIES, DEFAULT_STRING_VALUE);
        Type type = new TypeToken<ArrayList<Categories>>() {
        }.getType();
        // nothing stored yet reads as no categories
        catList = gson.fromJson(json.isEmpty() ? "[]" : json, type);

        return catList;
    }


    // Returns the difference in minutes; 0 if either date cannot be parsed.
    public static long getDaysBetweenDates(String start_date, String end_date,
                                           String pattern,
                                           Locale locale) {
        // A new formatter is built on each call from the caller's pattern and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        Date d1 = null;
        Date d2 = null;
        long daysBetween = 0;
        try {
            d1 = sdf.parse(start_date);
            d2 = sdf.parse(end_date);
            // For example, with pattern "HH:mm", start "10:00" and end "11:30" parse 90 minutes
            // apart, so 90 is returned. If start_date fails to parse, end_date is never parsed.
            daysBetween = getUnitBetweenDates(d1, d2, TimeUnit.MINUTES);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return daysBetween;
    }
    private static long getUnitBetweenDates(Date startDate, Date endDate, TimeUnit unit) {
        // The difference is end minus start, so an end before the start gives a negative result.
        // convert truncates toward zero, so 90,000 ms becomes 1 minute and -90,000 ms becomes -1.
        long timeDiff = endDate.getTime() - startDate.getTime();
        return unit.convert(timeDiff, TimeUnit.MILLISECONDS);
    }

}
