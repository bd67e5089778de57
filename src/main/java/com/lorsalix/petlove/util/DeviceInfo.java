package com.lorsalix.petlove.util;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Facts about the device, read from the system: CPU (/proc/cpuinfo, /sys), storage (StatFs),
 * build properties and the screen size.
 */
public class DeviceInfo {

    private static final String UNKNOWN = "unknown";

    private DeviceInfo() {
    }

    /**
     * The CPU as /proc/cpuinfo names it: [0] the processor model ("model name" or "Processor",
     * else the "Hardware" line, else Build.HARDWARE), [1] the hardware ("Hardware", else
     * Build.HARDWARE). Missing values are "unknown".
     */
    public static String[] getCpuInfo() {
        String model = null;
        String hardware = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0)
                    continue;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (value.isEmpty())
                    continue;
                if (model == null && (key.equalsIgnoreCase("model name") || key.equals("Processor")))
                    model = value;
                else if (hardware == null && key.equals("Hardware"))
                    hardware = value;
            }
        } catch (IOException e) {
        } finally {
            closeQuietly(reader);
        }
        if (hardware == null)
            hardware = isEmpty(Build.HARDWARE) ? UNKNOWN : Build.HARDWARE;
        if (model == null)
            model = hardware;
        return new String[] { model, hardware };
    }

    /**
     * The number of CPU cores: the cpuN folders under /sys/devices/system/cpu, else the
     * processors available to the VM.
     */
    public static int getCpuCoreCount() {
        final Pattern cpuDir = Pattern.compile("cpu[0-9]+");
        File[] cores = new File("/sys/devices/system/cpu/").listFiles();
        int count = 0;
        if (cores != null) {
            for (File core : cores) {
                if (cpuDir.matcher(core.getName()).matches())
                    count++;
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest maximum frequency over all cores in MHz, from
     * /sys/devices/system/cpu/cpuN/cpufreq/cpuinfo_max_freq (kHz); 0 when not readable.
     */
    public static int getMaxCpuFreq() {
        long maxKHz = 0;
        int cores = getCpuCoreCount();
        for (int i = 0; i < cores; i++) {
            String text = readFirstLine("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (text == null)
                continue;
            try {
                maxKHz = Math.max(maxKHz, Long.parseLong(text.trim()));
            } catch (NumberFormatException e) {
            }
        }
        return (int) (maxKHz / 1000);
    }

    /**
     * Storage of the external storage folder in bytes: [0] total, [1] available. Both are 0 when
     * it cannot be read.
     */
    public static long[] getStorageStats() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return new long[] { stat.getBlockCountLong() * stat.getBlockSizeLong(),
                    stat.getAvailableBlocksLong() * stat.getBlockSizeLong() };
        } catch (RuntimeException e) {
            return new long[] { 0, 0 };
        }
    }

    /**
     * A byte count in GB with one decimal, e.g. 32212254720 gives "30.0".
     */
    public static String formatSize(long bytes) {
        return String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** The Android release, e.g. "15". */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The shorter side of the screen in pixels (system DisplayMetrics). */
    public static int getShortSide() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /** The longer side of the screen in pixels (system DisplayMetrics). */
    public static int getLongSide() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    private static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }
}
