/*
 * Wraps android.util.Log so that nothing is logged unless TrackConstants.DebugEnabled is set. Each
 * level method then checks TrackConstants.DebugLevel explicitly, and messages are prefixed with
 * the canonical name of the passed class.
 */
package com.lorvalix.track.utils;

import android.util.Log;

import com.lorvalix.track.constants.TrackConstants;

public class TrackLog {

    /**
     * The declaration order is not a ranking; each method lists the levels that silence it.
     */
    public enum LogLevel {
        Info, Debug, Warn, Error, Verbose
    }

    public static void v(String tag, Class<?> classobj, String msg) {
        if (!TrackConstants.DebugEnabled)
            return;

        // With five values, only Verbose passes this check.
        if (TrackConstants.DebugLevel != LogLevel.Debug &&
                TrackConstants.DebugLevel != LogLevel.Info &&
                TrackConstants.DebugLevel != LogLevel.Warn &&
                TrackConstants.DebugLevel != LogLevel.Error)
            Log.v(tag, classobj.getCanonicalName() + ": " + msg);
    }

    public static void d(String tag, Class<?> classobj, String msg) {
        if (!TrackConstants.DebugEnabled)
            return;

        // Logs at Debug or Verbose.
        if (TrackConstants.DebugLevel != LogLevel.Info &&
                TrackConstants.DebugLevel != LogLevel.Warn &&
                TrackConstants.DebugLevel != LogLevel.Error)
            Log.d(tag, classobj.getCanonicalName() + ": " + msg);
    }

    public static void i(String tag, Class<?> classobj, String msg) {
        if (!TrackConstants.DebugEnabled)
            return;

        // Logs at Info, Debug or Verbose.
        if (TrackConstants.DebugLevel != LogLevel.Warn &&
                TrackConstants.DebugLevel != LogLevel.Error)
            Log.i(tag, classobj.getCanonicalName() + ": " + msg);
    }

    public static void w(String tag, Class<?> classobj, String msg) {
        if (!TrackConstants.DebugEnabled)
            return;

        // Warnings are dropped only at Error level.
        if (TrackConstants.DebugLevel == LogLevel.Error)
            return;
        Log.w(tag, classobj.getCanonicalName() + ": " + msg);
    }

    public static void e(String tag, Class<?> classobj, String msg) {
        if (!TrackConstants.DebugEnabled)
            return;

        // Errors print at every level once debugging is enabled.
        Log.e(tag, classobj.getCanonicalName() + ": " + msg);
    }

    public static void e(String tag, Exception e){
        if (!TrackConstants.DebugEnabled)
            return;

        Log.e(tag, e.toString());
        // Prints the stack trace as well, since e.toString() carries only the type and message.
        e.printStackTrace();
    }
}
