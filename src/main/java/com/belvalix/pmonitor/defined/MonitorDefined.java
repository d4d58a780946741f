/*
 * Holds the monitor's shared constants: broadcast action names, the polling and CPU limits, and
 * the package and process names that are watched.
 */
package com.belvalix.pmonitor.defined;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class MonitorDefined {
    public static final String ACTION_BOOTCOMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_BOOTCOMPLETED2 = "android.intent.action.BOOT_COMPLETED2";

    /**
     * Milliseconds between monitor passes, used as the timer period.
     */
    public static final int MONITOR_CHECK_INTERVAL = 5000;
    public static final int MONITOR_CHECK_CPU_THRESHOLD = 40;
    /**
     * A process is killed once its consecutive over-threshold count exceeds this, so on the sixth
     * high reading in a row.
     */
    public static final int MONITOR_CHECK_CPU_CNT_MAX = 5;

    /**
     * Appended to a watched package name to form its start action, e.g.
     * "com.belvalix.phone.defined.START_SERVICE".
     */
    public static final String STARTUP_ACTION_SUFFIX = ".defined.START_SERVICE";
    public static final String ACTION_STARTSERVICE = "com.belvalix.pmonitor" + STARTUP_ACTION_SUFFIX;

    public static final String ACTION_INSTALLED = "android.intent.action.PACKAGE_ADDED";
    public static final String ACTION_REMOVED = "android.intent.action.PACKAGE_REMOVED";
    public static final String ACTION_PACKAGE_RESTART = "android.intent.action.PACKAGE_RESTARTED";

    public static final String[] MONITOR_APP_RUNNING_LISTS = {"com.belvalix.phone", "com.belvalix.upgradeui"};
    public static final String[] MONITOR_APP_CPU_LISTS = {"fcgiserver.fcgi"};

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

}
