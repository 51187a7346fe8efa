/*
 * Reads and writes the app name and channel id, and reads an app key, through SharePreferencesUtil
 * under fixed keys, returning an empty string when a key is unset. The app version comes instead
 * from PackageManager and is cached in a static field.
 */
package com.lorvalix.track.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorvalix.track.constants.TrackConstants;

public class AppInfo {

    /**
     * An empty value means the version has not been loaded yet; getAppVersion fills it on the
     * first successful lookup.
     */
    private static String versionName = "";

    /**
     * get app key
     */
    public static String getAppKey(Context context) {
        // Each accessor builds a fresh SharePreferencesUtil and keeps none between calls.
        SharePreferencesUtil sp = new SharePreferencesUtil(context);
        return sp.getValue("app_key", "");
    }

    /**
     * get current android application name
     */
    public static String getAppName(Context context) {
        SharePreferencesUtil sp = new SharePreferencesUtil(context);
        return sp.getValue("app_name", "");
    }

    /**
     * set current android application name
     */
    public static void setAppName(Context context, String appName) {
        SharePreferencesUtil sp = new SharePreferencesUtil(context);
        sp.setValue("app_name", appName);
    }

    /**
     * get channel id
     */
    public static String getChannelId(Context context) {
        SharePreferencesUtil sp = new SharePreferencesUtil(context);
        return sp.getValue("app_channel", "");
    }

    /**
     * set channel id
     */
    public static void setChannelId(Context context, String channelId) {
        SharePreferencesUtil sp = new SharePreferencesUtil(context);
        sp.setValue("app_channel", channelId);
    }

    public static String getAppVersion(Context context) {
        // If the lookup throws or gives a null versionName, the field stays empty and the next
        // call tries again.
        if (versionName.equals("")) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                if (info != null && info.versionName != null) {
                    versionName = info.versionName;
                }
            } catch (Exception e) {
                TrackLog.e(TrackConstants.LOG_TAG, AppInfo.class,
                        e.toString());
            }
        }
        return versionName;
    }
}
