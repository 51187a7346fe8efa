package com.lorvalix.track.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvalix.track.constants.TrackConstants;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CommonUtil {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};

    private static long sLastEventId = 0;

    public static void setUserId(Context context, String userId) {
        new SharePreferencesUtil(context).setValue("user_id", userId);
    }

    public static void removeUserId(Context context) {
        setUserId(context, "");
    }

    public static String getUserId(Context context) {
        return new SharePreferencesUtil(context).getValue("user_id", "");
    }

    public static void setMobile(Context context, String mobile) {
        new SharePreferencesUtil(context).setValue("mobile", mobile);
    }

    public static void removeMobile(Context context) {
        setMobile(context, "");
    }

    public static String getMobile(Context context) {
        return new SharePreferencesUtil(context).getValue("mobile", "");
    }

    /**
     * Starts a new session: a new id, kept with the time of this record.
     */
    public static String generateSession(Context context) {
        String sessionId = UUID.randomUUID().toString();
        SharePreferencesUtil sp = new SharePreferencesUtil(context);
        sp.setValue("session_id", sessionId);
        sp.setValue("session_time", String.valueOf(System.currentTimeMillis()));
        return sessionId;
    }

    public static String getSessionId(Context context) {
        return new SharePreferencesUtil(context).getValue("session_id", "");
    }

    /**
     * Called once for each record: true when the session's last record is more than
     * kContinueSessionMillis ago. The time of this record becomes the session's last.
     */
    public static boolean isNewSession(Context context) {
        SharePreferencesUtil sp = new SharePreferencesUtil(context);
        long now = System.currentTimeMillis();
        long last = Long.parseLong(sp.getValue("session_time", "0"));
        sp.setValue("session_time", String.valueOf(now));
        return now - last > TrackConstants.kContinueSessionMillis;
    }

    /**
     * A numeric id, larger than every id given before in this process.
     */
    public static synchronized long generateEventId() {
        sLastEventId = Math.max(System.currentTimeMillis(), sLastEventId + 1);
        return sLastEventId;
    }

    public static String getFormatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static String getActivityName(Activity activity) {
        return activity.getClass().getName();
    }

    /**
     * The full stack trace as text, or "" for null.
     */
    public static String getErrorInfo(Throwable e) {
        if (e == null)
            return "";
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the device is rooted: an su binary on one of the usual paths.
     */
    public static boolean getRootAuth() {
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
