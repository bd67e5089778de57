package com.lorsalix.petlove.util;

import android.util.Log;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.BuildConfig;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.post.PostApi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a dump file for every uncaught exception and sends pending dumps to the server.
 * Creating one installs it as the default uncaught-exception handler; after writing the dump it
 * hands the exception on to the handler that was installed before.
 *
 * Dumps are text files "crash_yyyyMMdd_HHmmss_SSS.txt" in APP_ROOT_DIR + "crash/" holding the
 * time, app version, device details, thread and stack trace.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "PetLove.Crash";
    private static final String DUMP_PREFIX = "crash_";
    private static final String DUMP_SUFFIX = ".txt";

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A CrashHandler already installed is replaced, not chained, so one crash gives one dump.
        if (current instanceof CrashHandler)
            current = ((CrashHandler) current).previous;
        previous = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** The folder of the dump files (APP_ROOT_DIR + "crash/"). */
    private static String getDumpDir() {
        return PetLoveUtils.APP_ROOT_DIR + "crash/";
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            writeDump(thread, ex);
        } catch (Throwable t) {
            Log.e(TAG, "writing the crash dump failed: " + t);
        }
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }

    private static void writeDump(Thread thread, Throwable ex) throws IOException {
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        sb.append("Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now)).append('\n');
        sb.append("App: ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
        try {
            long[] storage = DeviceInfo.getStorageStats();
            sb.append("Device: ").append(DeviceInfo.getManufacturer()).append(' ').append(DeviceInfo.getModel()).append('\n');
            sb.append("OS: Android ").append(DeviceInfo.getOsVersion()).append('\n');
            sb.append("CPU: ").append(DeviceInfo.getCpuInfo()[0]).append(", ").append(DeviceInfo.getCpuCoreCount())
                    .append(" cores, ").append(DeviceInfo.getMaxCpuFreq()).append(" MHz\n");
            sb.append("Storage: ").append(DeviceInfo.formatSize(storage[1])).append(" GB free of ")
                    .append(DeviceInfo.formatSize(storage[0])).append(" GB\n");
            sb.append("Screen: ").append(DeviceInfo.getShortSide()).append('x').append(DeviceInfo.getLongSide()).append('\n');
        } catch (RuntimeException e) {
            sb.append("Device: ").append(e).append('\n');
        }
        sb.append("Thread: ").append(thread == null ? "?" : thread.getName()).append('\n');
        sb.append('\n');
        StringWriter trace = new StringWriter();
        PrintWriter pw = new PrintWriter(trace);
        ex.printStackTrace(pw);
        pw.flush();
        sb.append(trace);

        PetLoveUtils.ensureDirectory(getDumpDir());
        String name = DUMP_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now) + DUMP_SUFFIX;
        AppUtils.writeFileText(new File(getDumpDir(), name).getPath(), sb.toString(), false);
    }

    /**
     * Sends each dump file through PostApi.uploadCrashDump (synchronous: call it off the UI
     * thread), oldest first, and deletes each one the server accepts.
     * @return the number of dumps uploaded
     */
    public static int uploadPendingDumps() {
        File[] files = new File(getDumpDir()).listFiles();
        if (files == null)
            return 0;
        Arrays.sort(files);
        int uploaded = 0;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.startsWith(DUMP_PREFIX) || !name.endsWith(DUMP_SUFFIX))
                continue;
            try {
                String text = AppUtils.readFileText(file.getPath());
                PostApi.Response res = PostApi.uploadCrashDump(name, text);
                if (res != null && PostApi.isSuccessCode(res.code)) {
                    file.delete();
                    uploaded++;
                }
            } catch (Exception e) {
                Log.e(TAG, "upload " + name + ": " + e);
            }
        }
        return uploaded;
    }
}
