package com.daltenix;

/**
 *  Class to set which levels of logging are enabled. By default debug and verbose logs are disabled,
 *  the other levels are enabled.
 */
public class ConfCLog {
    /**
     * CLog reads these flags on every call, so changes apply to all later messages.
     */
    public static boolean showDebugLogs = false;
    public static boolean showVerboseLogs = false;
    public static boolean showWarningLogs = true;
    public static boolean showInfoLogs = true;
    public static boolean showErrorLogs = true;
    public static boolean showWTFLogs = true;
}
