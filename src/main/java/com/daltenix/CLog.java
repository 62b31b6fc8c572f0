package com.daltenix;

import android.util.Log;

/**
 * Immediately sends application logs to the system log. The tag CraftARSDK (3.0) shows the logs.
 */
class CLog {

    /**
     * Default tag for the one-argument overloads. It differs from ConfCRSConnect.TAG, so messages
     * from CRSConnect can appear under either tag depending on the overload used.
     */
    private static String TAG = "CraftARSDK (3.0)";

    /**
     * Logs a message using default TAG
     * @param message the message to be logged.
     */
    static void v(String message) {
        // Each one-argument overload delegates to its two-argument form, so the level flag in
        // ConfCLog is checked on both paths.
        v(TAG, message);
    }


    /**
     * Logs a message using default TAG
     * @param message the message to be logged.
     */
    static void d(String message) {
        d(TAG, message);
    }


    /**
     * Logs a message using default TAG
     * @param message the message to be logged.
     */
    static void i(String message) {
        i(TAG, message);
    }


    /**
     * Logs a message using default TAG
     * @param message the message to be logged.
     */
    static void e(String message) {
        e(TAG, message);
    }


    /**
     * Logs a message using default TAG
     * @param message the message to be logged.
     */
    static void w(String message) {
        w(TAG, message);
    }


    /**
     * Logs a message using default TAG
     * @param message the message to be logged.
     */
    static void wtf(String message) {
        wtf(TAG, message);
    }


    /**
     * Logs a message using a custom TAG
     * @param TAG an externally set TAG.
     * @param message the message to be logged.
     */
    static void v(String TAG, String message){
        // The ConfCLog flag is read on every call, so changing it at runtime affects the next
        // message. Verbose and debug are off by default.
        if(ConfCLog.showVerboseLogs) {
            Log.v(TAG, message);
        }
    }


    /**
     * Logs a message using a custom TAG
     * @param TAG an externally set TAG.
     * @param message the message to be logged.
     */
    static void d(String TAG, String message){
        if(ConfCLog.showDebugLogs){
            Log.d(TAG, message);
        }
    }


    /**
     * Logs a message using a custom TAG
     * @param TAG an externally set TAG.
     * @param message the message to be logged.
     */
    static void i(String TAG, String message){
        if(ConfCLog.showInfoLogs) {
            Log.i(TAG, message);
        }
    }


    /**
     * Logs a message using a custom TAG
     * @param TAG an externally set TAG.
     * @param message the message to be logged.
     */
    static void e(String TAG, String message){
        if(ConfCLog.showErrorLogs) {
            Log.e(TAG, message);
        }
    }


    /**
     * Logs a message using a custom TAG
     * @param TAG an externally set TAG.
     * @param message the message to be logged.
     */
    static void w(String TAG, String message){
        if(ConfCLog.showWarningLogs) {
            Log.w(TAG, message);
        }
    }


    /**
     * Logs a message using a custom TAG
     * @param TAG an externally set TAG.
     * @param message the message to be logged.
     */
    static void wtf(String TAG, String message){
        if(ConfCLog.showWTFLogs) {
            Log.wtf(TAG, message);
        }
    }

}
