package com.lorsalix.petlove;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * App-wide constants and small shared types: the app's directories, the distribution channel, the
 * device id file, the theme styles, the UI-thread callback type and the content types.
 */
public class PetLoveUtils {

    /** Root folder of the app on external storage; ends with '/'. */
    public static String APP_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PetLove/";
    /** Disk cache (http cache db, scaled upload images); ends with '/'. */
    public static String CACHE_DIR = APP_ROOT_DIR + "cache/";
    /** Saved pictures; ends with '/'. */
    public static String PICTURE_DIR = APP_ROOT_DIR + "picture/";
    /** Relative URL prefix of uploaded pictures on the static host. */
    public static String RELEASE_PICTURE_DIR = "release/pictures/";

    /** The distribution channel (pref "App.DistributeChannel" or manifest meta-data DISTRIBUTE_CHANNEL). */
    public static int distributeChannel = 0;

    /** Theme styles by pref "themeIndex": 0 = dark, 1 = light. */
    public static int[] THEME_STYLES = { R.style.AppTheme_Dark, R.style.AppTheme_Light };

    /** Name of the file under APP_ROOT_DIR that keeps the device UUID. */
    private static final String DEVICE_UUID_FILE = "device.uuid";

    private PetLoveUtils() {
    }

    /**
     * Creates the directory and its parents when missing.
     * @return true when the directory exists afterwards
     */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir.isDirectory();
    }

    /**
     * The style of a theme index; an index outside THEME_STYLES gives the light theme.
     */
    public static int themeStyleOf(int themeIndex) {
        if (themeIndex >= 0 && themeIndex < THEME_STYLES.length)
            return THEME_STYLES[themeIndex];
        return R.style.AppTheme_Light;
    }

    /**
     * Reads the device UUID saved by saveDeviceUuid (APP_ROOT_DIR + "device.uuid").
     * @return the UUID, or null when none was saved
     * @throws IOException when the file cannot be read
     * @throws IllegalArgumentException when the file does not hold a UUID
     */
    public static UUID loadDeviceUuid() throws IOException {
        File file = new File(APP_ROOT_DIR + DEVICE_UUID_FILE);
        if (!file.isFile())
            return null;
        String text = AppUtils.readFileText(file.getPath()).trim();
        if (text.isEmpty())
            return null;
        return UUID.fromString(text);
    }

    /**
     * Writes the device UUID to APP_ROOT_DIR + "device.uuid", so it outlives a reinstall.
     * A failure is only logged.
     */
    public static void saveDeviceUuid(UUID uuid) {
        try {
            ensureDirectory(APP_ROOT_DIR);
            AppUtils.writeFileText(APP_ROOT_DIR + DEVICE_UUID_FILE, uuid.toString(), false);
        } catch (IOException e) {
            Log.e("PetLove.Exception", "saveDeviceUuid: " + e);
        }
    }

    /**
     * A piece of work handed to a handler (ActivityStack.MessageHandler, CommonService,
     * ThemedActivity.postCallback) to run on its thread; run() calls execute().
     */
    public static abstract class Callback implements Runnable {

        public abstract void execute();

        @Override
        public void run() {
            execute();
        }
    }

    /**
     * A Callback posted by a card to its host (CardBase.postEvent).
     */
    public static abstract class EventBusMessage extends Callback {
    }

    /**
     * Content types; each listed one carries its type code (the item format / board id).
     */
    public enum ContentType {
        INVALID(0),
        HEADLINE(0),
        NEWS(0x10001),
        WIKI(0x20001),
        ADOPT(0x40001),
        DYNAMIC(0x80001),
        FOUNDPET(0x100001);

        public final int typeCode;

        ContentType(int typeCode) {
            this.typeCode = typeCode;
        }

        /**
         * The type of an item format: 65537 news, 131073 wiki, 262145 adopt, 524289 dynamic,
         * 1048577 found pet; any other code gives INVALID.
         */
        public static ContentType fromTypeCode(int typeCode) {
            if (typeCode != 0) {
                for (ContentType type : values()) {
                    if (type.typeCode == typeCode)
                        return type;
                }
            }
            return INVALID;
        }
    }
}
