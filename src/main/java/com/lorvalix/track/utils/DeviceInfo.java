/*
 * Reads device, network and location facts for the tracking records from Android services and
 * Build fields. init must run first: it keeps a context in a static field that every getter
 * without a context parameter reads through the services. The getters wrapped in try turn any
 * failure, including a missing init (sContext still null), into "" and a log line instead of an
 * exception. getScreenSize takes its own context, and the Build getters and getDeviceTime need
 * none.
 */
package com.lorvalix.track.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lorvalix.track.constants.TrackConstants;

/**
 * Device facts for the records. A getter that Android refuses (no permission, no service, init
 * not called yet) returns "" rather than throwing.
 */
public class DeviceInfo {

    /**
     * Holds the application context, not the caller's, so keeping it in a static field does not
     * keep an Activity alive.
     */
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getDeviceTime() {
        return CommonUtil.getFormatTime(System.currentTimeMillis());
    }

    public static String getLatitude() {
        Location location = getLastLocation();
        return location == null ? "" : String.valueOf(location.getLatitude());
    }

    public static String getLongitude() {
        Location location = getLastLocation();
        return location == null ? "" : String.valueOf(location.getLongitude());
    }

    /**
     * Tries the GPS fix first and falls back to the network fix. Returns null when neither has one
     * or when the lookup throws, for example for a missing location permission. The latitude and
     * longitude getters turn that null into "".
     */
    private static Location getLastLocation() {
        try {
            LocationManager manager = (LocationManager) sContext
                    .getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location;
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, DeviceInfo.class, e.toString());
            return null;
        }
    }

    public static String getDeviceIMEI() {
        try {
            // A null from the service becomes "". So does any thrown exception, such as a missing
            // phone permission or a null sContext.
            String imei = getTelephonyManager().getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, DeviceInfo.class, e.toString());
            return "";
        }
    }

    public static String getDeviceId() {
        try {
            // Reads ANDROID_ID from secure settings. null becomes "", as for the IMEI.
            String id = Settings.Secure.getString(sContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, DeviceInfo.class, e.toString());
            return "";
        }
    }

    public static String getMobileOperator() {
        try {
            // The name is returned as the service gives it; only exceptions are turned into "".
            return getTelephonyManager().getNetworkOperatorName();
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, DeviceInfo.class, e.toString());
            return "";
        }
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * WIFI, 2G, 3G, 4G or 5G; another connection type by its name, "" when not connected.
     */
    public static String getNetworkTypeWIFI2G3G() {
        try {
            ConnectivityManager manager = (ConnectivityManager) sContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, gives "" before any type is
            // checked.
            if (info == null || !info.isConnected())
                return "";
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                return "WIFI";
            // A connection that is neither WiFi nor mobile, such as ethernet, is reported by the
            // platform's type name.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE)
                return info.getTypeName();
            // Mobile subtypes are grouped by generation, with IWLAN counted as 4G. A subtype not
            // listed here, such as NETWORK_TYPE_UNKNOWN, falls to default and gives the type name.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return info.getTypeName();
            }
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, DeviceInfo.class, e.toString());
            return "";
        }
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    public static String getScreenSize(Context context) {
        // Uses the given context's resources, not sContext, so it works without init. The figures
        // are the current display metrics.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * The Build getters read static fields, so they need no init and never return "" through a
     * catch.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }
}
