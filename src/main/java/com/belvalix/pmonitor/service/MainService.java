/*
 * Runs a service that checks watched apps and processes every five seconds on a timer thread. For
 * each name in the running list, it broadcasts that app's start action when no process with that
 * name appears in the activity manager's list. For each name in the CPU list, it reads usage from
 * top and kills the process by pid after repeated high readings. A file /tmp/kill_<name> makes
 * either check skip that name. onCreate builds the timer and task and starts them; onDestroy
 * cancels both and broadcasts the start-service action.
 */
package com.belvalix.pmonitor.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvalix.pmonitor.defined.MonitorDefined;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainService extends BaseService {
    private static final String TAG = "PMonitor";

    /**
     * Created in init and cancelled and cleared in deInit; the timer runs each pass of the task on
     * its own single thread.
     */
    private Timer mTimer = null;
    private MonitorTask mMonitorTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.init();

        Log.i(TAG, MonitorDefined.DATE_FORMAT.format(new Date()) + ": PMonitor service is started");

        // Schedules the first pass immediately, then one per interval; a TimerTask can be
        // scheduled only once, which is why deInit drops it and init makes a new one.
        if ((this.mTimer != null) && (this.mMonitorTask != null)) {
            //start task
            this.mTimer.schedule(this.mMonitorTask, 0, MonitorDefined.MONITOR_CHECK_INTERVAL);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.deInit();

        //restart service
        Intent startServiceIntent = new Intent(MonitorDefined.ACTION_STARTSERVICE);
        this.sendBroadcast(startServiceIntent);
    }

    private int init() {
        if (this.mTimer == null) {
            this.mTimer = new Timer();
        }

        if (this.mMonitorTask == null) {
            this.mMonitorTask = new MonitorTask();
        }

        return 0;
    }

    private int deInit() {
        if (this.mMonitorTask != null) {
            this.mMonitorTask.cancel();
            this.mMonitorTask = null;
        }

        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }

        return 0;
    }

    private class MonitorTask extends TimerTask {
        /**
         * Counts consecutive passes with usage above the threshold; it is shared by every name in
         * the CPU list, which holds one name.
         */
        private int mFcgiSrvCpuHighCnt = 0;

        public MonitorTask() {

        }

        @Override
        public void run() {
            // Both checks run on each pass; a non-zero result is only logged.
            if (this.checkRunning() != 0) {
                Log.w(TAG, "checkRunning failed");
            }

            if (this.checkCpuUsage() != 0)  {
                Log.w(TAG, "checkCpuUsage failed");
            }
        }

        private int checkRunning() {
            for (String curApp : MonitorDefined.MONITOR_APP_RUNNING_LISTS) {
                if (curApp != null) {
                    // A file named /tmp/kill_<app> suppresses the restart, e.g.
                    // /tmp/kill_com.belvalix.phone skips the phone app.
                    if (this.isFileExists("/tmp/kill_" + curApp)) {
                        Log.i(TAG, "The kill flag in tmp of [" + curApp + "] is existed");
                        continue;
                    }

                    if (false == this.isProcessRunning(MainService.this, curApp)) {
                        //start application
                        Log.d(TAG, MonitorDefined.DATE_FORMAT.format(new Date())
                                + ": Start app [" + curApp + "]");
                        Intent startAppIntent = new Intent(curApp + MonitorDefined.STARTUP_ACTION_SUFFIX);
                        MainService.this.sendBroadcast(startAppIntent);
                    }
                }
            }

            return 0;
        }

        private int checkCpuUsage() {

            for (String curApp : MonitorDefined.MONITOR_APP_CPU_LISTS) {
                if (curApp != null) {
                    if (this.isFileExists("/tmp/kill_" + curApp)) {
                        Log.i(TAG, "The kill flag in tmp of [" + curApp + "] is existed");
                        continue;
                    }

                    int curCpuUsage = this.getCpuUsage(curApp);
                    // Worked example: with threshold 40, a reading of 41 raises the count and 40
                    // resets it to 0. At five seconds per pass, six high readings in a row (about
                    // thirty seconds) pass the maximum of 5 and trigger the kill.
                    if (MonitorDefined.MONITOR_CHECK_CPU_THRESHOLD < curCpuUsage) {
                        Log.w(TAG, MonitorDefined.DATE_FORMAT.format(new Date())
                                + ": cpu usage of " + curApp + " is " + curCpuUsage);
                        this.mFcgiSrvCpuHighCnt++;
                    } else {
                        this.mFcgiSrvCpuHighCnt = 0;
                    }

                    if (MonitorDefined.MONITOR_CHECK_CPU_CNT_MAX < this.mFcgiSrvCpuHighCnt) {
                        Log.w(TAG, "Bad process " + curApp + "; kill it now");
                        this.killProcess(curApp);
                        // Reset after the kill so the next process instance starts counting from
                        // zero.
                        this.mFcgiSrvCpuHighCnt = 0;
                    }
                }
            }

            return 0;
        }

        private boolean isFileExists(String filePath) {
            boolean isExists = false;
            if (filePath != null) {
                // Any exception while checking is treated as the file not existing.
                try {
                    File curFile = new File(filePath);
                    if ((curFile != null) && (curFile.exists())) {
                        isExists = true;
                    }
                } catch (Exception e) {
                }
            }

            return isExists;
        }

        private boolean isProcessRunning(Context context, String processName) {
            if ((context != null) && (processName != null)) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Matches the exact process name; a null list from the manager counts as not
                // running.
                List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();

                if (processList != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processList) {
                        if (processName.equals(process.processName)) {
                            return true;
                        }
                    }

                    return false;
                }
            }

            return false;
        }

        private int getCpuUsage(String processName) {
            if (processName == null) {
                return 0;
            } else {
                // Keeps only the first, after sorting, of top's lines that end in /app/bin/<name>.
                String output_psTop = execCommand("top -n1 -b | grep '/app/bin/" + processName + "$' | sort | head -n 1");

                if ((output_psTop == null) || (output_psTop.isEmpty())) {
                    return 0;
                }

                try {
                    // Guards against output that does not name the process; execCommand joins
                    // lines without separators, so head -n 1 keeps this to one line.
                    if (!output_psTop.contains("/app/bin/" + processName)) {
                        return 0;
                    }

                    // Splits on single spaces and parses the second-to-last token, so "... 45.7
                    // /app/bin/fcgiserver.fcgi" yields 45 after the float is truncated; an
                    // unparsable token falls into the catch and gives 0.
                    String[] fields = output_psTop.split(" ");
                    if (fields != null) {
                        return (int)Float.parseFloat(fields[fields.length - 2]);
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Catch an exception in get cpu usage: " + e);
                    return 0;
                }
            }
        }

        private int killProcess(String processName) {
            if (processName != null) {
                String output_ps = execCommand("ps | grep '/app/bin/" + processName + "$'");

                try {
                    //find pid, the first field of the process's line
                    String regex = "^\\s*(\\d+)";
                    Pattern pattern = Pattern.compile(regex);
                    if (pattern == null) {
                        return 0;
                    }

                    // Null output from execCommand makes matcher throw, which the catch turns into
                    // -1.
                    Matcher matcher = pattern.matcher(output_ps);
                    if (matcher == null) {
                        return 0;
                    }
                    if (!matcher.find())
                        return 0;

                    //kill process
                    int pid = Integer.parseInt(matcher.group(1));
                    // The kill's output and exit status are not checked, so 0 is returned whenever
                    // a pid was found.
                    execCommand("sudo kill -9 " + pid);
                    return 0;
                } catch (Exception e) {
                    Log.e(TAG, "catch an exception in kill process: " + e);
                    return -1;
                }
            }

            return -1;
        }

        private String execCommand(String command) {
            if (command == null) {
                return null;
            }

            String ret = null;
            String line = null;
            Process pc = null;

            try {
                Runtime rt = Runtime.getRuntime();
                pc = rt.exec(new String[] { "/bin/sh", "-c", command });
                InputStreamReader ir = new InputStreamReader(pc.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);

                while ((line = input.readLine()) != null) {
                    // Lines are joined with no separator, so "a" and "b" become "ab"; with no
                    // output at all the result stays null.
                    ret = (ret == null) ? line : ret + line;
                }
                // Waits for the shell to exit only after its output is drained, so a full pipe
                // cannot block the child.
                pc.waitFor();
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "Catch an exception: " + e);
                ret = null;
            } finally {
                // Closes the child's streams, so the reader's too.
                if (pc != null) {
                    pc.destroy();
                }
            }

            return ret;
        }
    }

    //end of class MonitorTask
}//end of class MainService
