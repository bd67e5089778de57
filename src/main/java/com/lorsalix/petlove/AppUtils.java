/*
 * Static helpers for a pet community Android app. They keep the signed-in user's token and profile
 * in the shared preferences store, and build the app's edit, choice, date, confirm, loading and
 * reply dialogs. They start other screens, handing objects over through the static extras map
 * rather than through intents. They also parse and format times, counts and file sizes, prepare
 * image variants for upload, and rewrite parsed HTML node trees. Shared state is held in static
 * fields: the extras map, the board caches behind one reentrant lock, the single loading dialog
 * and the last sign-in launch time. Callers must store extras before starting the target screen,
 * and fill the board cache before looking boards up.
 */
package com.lorsalix.petlove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.Service.CommonService;
import com.lorsalix.petlove.html.HtmlUtils;
import com.lorsalix.petlove.html.HtmlUtils.ContainerNode;
import com.lorsalix.petlove.html.HtmlUtils.Heading;
import com.lorsalix.petlove.html.HtmlUtils.Node;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.PostApi.Author2;
import com.lorsalix.petlove.post.PostApi.Board;
import com.lorsalix.petlove.post.PostApi.BoardItem;
import com.lorsalix.petlove.post.PostApi.PicInfo;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.post.RichDataCache.PostDraft;
import com.lorsalix.petlove.post.RichDataCache.ReplyDraft;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;
import com.lorsalix.petlove.view.ActivityStack;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.view.WelcomeAct;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.view.detail.DetailNewsAct;
import com.lorsalix.petlove.view.editor.EditorAsksInviteAct;
import com.lorsalix.petlove.view.editor.EditorRichTextAct;
import com.lorsalix.petlove.view.setting.SettingFeedbackAct;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every member is static. Only the two board caches are guarded by a lock; extras, loadingDialog
 * and lastSignInLaunchMs are plain static fields with no locking.
 */
public class AppUtils
{
    /**
     * Objects handed to the next screen by key. putExtra stores or replaces a value, and
     * removeExtra takes it out. An entry stays here until it is removed or overwritten under the
     * same key.
     */
    public static TreeMap<String, Object>	extras		= new TreeMap<>();
	/**
	 * Sorts nulls after every non-null string, treats two nulls as equal and otherwise uses
	 * natural String order; for example "b", null, "a" sorts to "a", "b", null.
	 */
	public static Comparator<String>		nullsLastComparator = new Comparator() {
		@Override
		public int compare(Object left, Object right) {
			return this.compareStrings((String)left, (String)right);
		}

		public int compareStrings(String left, String right) {
			return left == null && right != null?1:(left != null && right == null?-1:(left == null && right == null?0: left.compareTo(right)));
		}
	};
    /**
     * At most one loading dialog is tracked; showLoadingDialog replaces it and
     * dismissLoadingDialog clears it.
     */
    private static Dialog                   loadingDialog = null;

    /**
     * The entry at index n holds n zeros, so formatFileSize turns exponent 2 into the pattern
     * "#.00".
     */
    private static final String[] zeroPadding = {"", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000"};

	/**
	 * Both maps hold the same Board objects, one keyed by id and one by uuid; cacheItems fills
	 * both together.
	 */
	private static TreeMap<Integer, Board>  cacheById   = new TreeMap<>();
	private static TreeMap<String, Board>   cacheByKey  = new TreeMap<>();
	/**
	 * Reentrant, so cacheItems can take it again on each recursive call for child boards without
	 * deadlocking itself.
	 */
	private static ReentrantLock			cacheLock	= new ReentrantLock();

	/**
	 * Shared by launchSignIn and launchSignInFromFragment, so a launch from either one blocks the
	 * other for one second.
	 */
	public static long lastSignInLaunchMs = 0;

    /**
     * Result of prepareImageUpload, describing which size variants of one picture were written.
     */
    public static class ImageInfo
    {
        /**
         * Set only when at least one variant was written; icon.url is filled at the same time.
         */
        public boolean			ready = false;
        /**
         * The caller's original file path, kept as given.
         */
        public String			path  = null;
        /**
         * Holds the paths of the thumbnail, half HD and HD files that were written.
         */
        public PicInfo			icon  = null;
        /**
         * Bit 1 marks a thumbnail, bit 2 a half HD file and bit 4 an HD file; for example, 3 means
         * a thumbnail and a half HD file.
         */
        public int				flags = 0;
    }

	/**
	 * Each instance keeps its own timing. The first click always passes because lastClickMs starts
	 * at 0, and any click within intervalMs of the last accepted one is dropped.
	 */
	public abstract static class ThrottledViewClickListener implements View.OnClickListener {
		long intervalMs		= 1000;
		long lastClickMs	= 0;

		@Override
		public void onClick(View view) {
			// The gap is measured from the last accepted click, not the last attempt, and uses a
			// strict comparison. With 1000 ms, clicks at 0, 600 and 1000 ms fire only at 0, while
			// a click at 1001 ms would fire.
			if ((System.currentTimeMillis() - lastClickMs) > intervalMs) {
				lastClickMs = System.currentTimeMillis();
				onThrottledClick(view);
			}
		}

		public abstract void onThrottledClick(View view);

		public ThrottledViewClickListener() {
			intervalMs     = 1000;
			lastClickMs    = 0;
		}

		public ThrottledViewClickListener(long intervalMs) {
			this.intervalMs     = intervalMs;
			this.lastClickMs    = 0;
		}
	}

	/**
	 * Same throttling as ThrottledViewClickListener, for dialog button callbacks, which also get
	 * the button index.
	 */
	public abstract static class ThrottledDialogClickListener implements DialogInterface.OnClickListener {
		long intervalMs		= 1000;
		long lastClickMs	= 0;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ((System.currentTimeMillis() - lastClickMs) > intervalMs) {
				lastClickMs = System.currentTimeMillis();
				onThrottledClick(dialog, which);
			}
		}

		public abstract void onThrottledClick(DialogInterface dialog, int which);

		public ThrottledDialogClickListener() {
			intervalMs     = 1000;
			lastClickMs    = 0;
		}

		public ThrottledDialogClickListener(long intervalMs) {
			this.intervalMs     = intervalMs;
			this.lastClickMs    = 0;
		}
	}

    public static void doNothing()
    {

    }

    /**
     * Matches the default of getUserId and the value clearSession writes, so it marks "no user".
     */
    public static int defaultUserId()
    {
        return -2;
    }

    public static void setToken(String token)
    {
        // isLoggedIn treats any non-null stored token as a signed-in session.
        PrefsStore.getInstance().setString("token", token);
    }

    public static String getToken()
    {
        return PrefsStore.getInstance().getString("token", null);
    }

    public static void setUserId(int userId)
    {
        PrefsStore.getInstance().setInt("userid", userId);
    }

    public static int getUserId()
    {
        // Returns -2, the same as defaultUserId, when no id has been stored.
        return PrefsStore.getInstance().getInt("userid", -2);
    }

    public static void saveAccount(String account)
    {
        // Replaces characters 3 to 6 with "****", so the account needs at least 7 characters.
        // The unmasked value is kept under "limpidAccount".
        PrefsStore.getInstance().setString("account",account.substring(0, 3) + "****" + account.substring(7));
        setLimpidAccount(account);
    }

    public static String getAccount()
    {
        return PrefsStore.getInstance().getString("account", "");
    }

    public static void setLimpidAccount(String account)
    {
        PrefsStore.getInstance().setString("limpidAccount",account);
    }

    public static String getLimpidAccount()
    {
        return PrefsStore.getInstance().getString("limpidAccount", "");
    }

    public static void setUsername(String name)
    {
        PrefsStore.getInstance().setString("username", name);
    }

    public static String getUsername()
    {
        return PrefsStore.getInstance().getString("username", null);
    }

    /**
     * Writes the icon as JSON with the keys iconHD and iconThum, which getUserIcon reads back;
     * JSONObject(true) keeps insertion order.
     */
    public static void setUserIcon(PicInfo icon)
    {
        if (icon == null)
        {
            PrefsStore.getInstance().setString("usericon", null);
        }
        else
        {
            JSONObject data = new JSONObject(true);
            data.put("iconHD", icon.getHd());
            data.put("iconThum", icon.getThumb());
            PrefsStore.getInstance().setString("usericon", data.toString());
        }
    }

    /**
     * Never returns null: with nothing stored it returns an empty PicInfo, otherwise one rebuilt
     * from the JSON keys written by setUserIcon.
     */
    public static PicInfo getUserIcon()
    {
		String iconStr = PrefsStore.getInstance().getString("usericon", null);
		PicInfo icon;
		if (iconStr == null) {
			icon = new PicInfo();
		} else {
			JSONObject data = JSONObject.parseObject(iconStr);
			icon = new PicInfo();
			icon.setThumb(data.getString("iconThum"));
			icon.setHd(data.getString("iconHD"));
		}

        return icon;
    }

    public static void setBabyName(String name)
    {
        PrefsStore.getInstance().setString("babyname", name);
    }

    public static String getBabyName()
    {
        return PrefsStore.getInstance().getString("babyname", null);
    }

    public static void setBirthday(String birthday)
    {
        // Values are stored under this exact key spelling, and the getter reads the same key;
        // renaming it on one side only would lose the saved values.
        PrefsStore.getInstance().setString("brithday", birthday);
    }

    public static String getBirthday()
    {
        return PrefsStore.getInstance().getString("brithday", null);
    }

    public static void setSex(String sex)
    {
        PrefsStore.getInstance().setString("sex", sex);
    }

    public static String getSex()
    {
        // Falls back to "female" when nothing is stored.
        return PrefsStore.getInstance().getString("sex", "female");
    }

    public static void setBabyBirthday(String birthday)
    {
        PrefsStore.getInstance().setString("babyBrithday", birthday);
    }

    public static String getBabyBirthday()
    {
        return PrefsStore.getInstance().getString("babyBrithday", null);
    }

    public static void setBabySex(String babySex)
    {
        PrefsStore.getInstance().setString("babySex", babySex);
    }

    public static String getBabySex()
    {
        // Falls back to "male" when nothing is stored.
        return PrefsStore.getInstance().getString("babySex", "male");
    }

    public static void setAttentionCount(int attentionCount)
    {
        // saveProfile fills this from Author2.level, and loadProfile copies it back into level.
        PrefsStore.getInstance().setInt("attentioncount", attentionCount);
    }

    public static void setFollowerCount(int followerCount)
    {
        // saveProfile fills this from Author2.points, and loadProfile copies it back into points.
        PrefsStore.getInstance().setInt("followercount", followerCount);
    }

    public static int getAttentionCount()
    {
        return PrefsStore.getInstance().getInt("attentioncount", 0);
    }

    public static int getFollowerCount()
    {
        return PrefsStore.getInstance().getInt("followercount", 0);
    }

	/**
	 * Looks only at the id map; cacheItems always fills both maps together.
	 */
	public static boolean hasCache() {
		return cacheById != null && cacheById.size() != 0;
	}

    /**
     * On OK the callback receives the field text and the dialog is cancelled; Cancel just cancels.
     * Both buttons are throttled to one click per second.
     */
    public static void showEditTextDialog(Context context, String title, String text, int checkLength, TextInputCallback callback) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(context).inflate(R.layout.cmn_dlg_edit_text, null);
        dialog.setContentView(view);

        ((TextView) view.findViewById(R.id.title)).setText(title);

        final EditText editText = view.findViewById(R.id.edit_text);
        final Button cancelBtn = view.findViewById(R.id.btn_cancel);
        final Button okBtn = view.findViewById(R.id.btn_ok);
        // A null initial text shows as empty, and the caret is placed at the end.
        editText.setText(text == null ? "" : text);
        editText.setSelection(editText.length());

        okBtn.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click." + getSimpleClassName(context) + ".EditTextOK");
                String value = editText.getText().toString();
                // A positive checkLength requires non-empty input of at most 32 UTF-8 bytes
                if (checkLength > 0) {
                    try {
                        if (TextUtils.isEmpty(value) || value.getBytes("utf-8").length > 32) {
                            AppUtils.showToast(R.string.input_too_long);
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // The text is read again from the field here; it is the same value that passed the
                // length check above.
                callback.onInput(editText.getText().toString());
                dialog.cancel();
            }
        });

        cancelBtn.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click." + getSimpleClassName(context) + ".EditTextCancel");
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * The callback receives the label of the checked button, not its index.
     */
    public static void showSingleChoiceDialog(Context context, String title, int selectIdx, String[] items, TextInputCallback callback) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(context).inflate(R.layout.cmn_dlg_edit_radio, null);
        dialog.setContentView(view);

        TextView titleTv = view.findViewById(R.id.title);
        titleTv.setText(title);

        final RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        for (int i = 0; i < items.length; ++i) {
            String item = items[i];
            final RadioButton radioButton = new RadioButton(context);
            // Using the item index as the view id lets radioGroup.check(selectIdx) select that
            // item directly.
            radioButton.setId(i);
            radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewUtils.dpToPx(context, 44.0F)));
            radioButton.setText(item);
            radioButton.setTextColor(ViewUtils.getThemeColor(context, R.attr.cr_text_normal));
            radioGroup.addView(radioButton);
        }

        // A selectIdx of -1 leaves nothing checked, and so does an index with no matching button.
        radioGroup.check(selectIdx);

        final Button cancelBtn = view.findViewById(R.id.btn_cancel);
        final Button okBtn = view.findViewById(R.id.btn_ok);

        okBtn.setOnClickListener(new ThrottledViewClickListener(){
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click." + getSimpleClassName(context) + ".ChooseSingleOK");
                // Looks for the checked button among the children; if none is checked, the loop
                // finds nothing and the dialog stays open.
                for(int i = 0; i < radioGroup.getChildCount(); i++)
                {
                    RadioButton button = (RadioButton)radioGroup.getChildAt(i);
                    if(button.isChecked())
                    {
                        callback.onInput(button.getText().toString());
                        dialog.cancel();
                        break;
                    }
                }
            }
        });


        cancelBtn.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click." + getSimpleClassName(context) + ".ChooseSingleCancel");
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * time is in epoch milliseconds. The callback receives the chosen day as text in the shape
     * produced by the OK handler.
     */
    public static void showDatePickerDialog(Context context,String title, long time, TextInputCallback callback)
    {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(context).inflate(R.layout.cmn_dlg_edit_date, null);
        dialog.setContentView(view);

        final Date date = new Date(time);
        // Uses the default locale and time zone, so the picker opens on the local calendar day of
        // time.
        final DateFormat df = DateFormat.getDateInstance();
        // Formatting moves the formatter's calendar to the given time
        df.format(date);

        final DatePicker datePicker = view.findViewById(R.id.date_picker);
        // Reads year, zero-based month and day from the formatter's calendar, which the format
        // call above set to time.
        Calendar calendar = df.getCalendar();
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        final Button cancelBtn = view.findViewById(R.id.btn_cancel);
        final Button okBtn = view.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new ThrottledViewClickListener(){
            @Override
            public void onThrottledClick(View v) {
                try
                {
                    Analytics.getInstance().trackEvent("UI.Click." + getSimpleClassName(context) + ".DatePickerOK");
                    // The picker's month is zero-based, as Calendar expects. The current time of
                    // day stays in the calendar but is not printed.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    // Digits are not pattern letters in SimpleDateFormat, so the six zeros are
                    // copied literally after the eight date digits.
                    DateFormat formatter = new SimpleDateFormat("yyyyMMdd000000");
                    String dateString = formatter.format(calendar.getTime());
                    callback.onInput(dateString);
                    dialog.cancel();
                }
                catch (Exception e)
                {
                    logException(e);
                }
            }
        });


        cancelBtn.setOnClickListener(new ThrottledViewClickListener(){
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click." + getSimpleClassName(context) + ".DatePickerCancel");
                dialog.cancel();
            }
        });

        dialog.show();
    }

    public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener)
    {
        // Cancel is placed on the neutral button, so neutralListener receives that click.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.confirm, positiveListener)
                .setNeutralButton(R.string.cancel, neutralListener).show();
    }

    public static void showShareToast(Context context)
    {
        // The context argument is not used; the toast goes through CommonService.
        showToast("\u5206\u4eab");
    }

    /**
     * Collects the stored profile fields into a key-sorted map; any value may be null. The baby
     * birthday key here is lower case, unlike the preference key.
     */
    public static TreeMap<String, String> toFieldMap() {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("brithday", AppUtils.getBirthday());
        map.put("sex", AppUtils.getSex());
        map.put("babyname", AppUtils.getBabyName());
        map.put("babybrithday", AppUtils.getBabyBirthday());
        map.put("babySex", AppUtils.getBabySex());
        return map;
    }

    /**
     * name is appended straight to sdPath, so sdPath must end with a separator. The PNG quality
     * argument is ignored because PNG is lossless.
     */
    public static boolean saveBitmapPng(String sdPath, String name, Bitmap bitmap) {
        File path = new File(sdPath);
        File file = new File(sdPath + name);
        try {
            if (!path.exists()) {
                path.mkdirs();
            }
            // A failure creating the folder or file shows a toast and returns false before
            // anything is written.
            file.createNewFile();
        } catch (IOException e) {
            AppUtils.showToast(R.string.create_file_error);
            return false;
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            AppUtils.showToast(R.string.create_file_error);
            return false;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            // true only when the flush and close both succeed; an IOException here closes the
            // stream and returns false.
            fOut.flush();
            fOut.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fOut.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }


    public interface TextInputCallback{
		void onInput(String text);
	}

    /**
     * Both methods do nothing by default, so a subclass overrides only what it needs.
     * showReplyDialog calls onCancel whenever the simple popup closes, including right after
     * onReply.
     */
    public abstract static class ReplyCallback
    {
        public void onCancel() {}

        public void onReply(HtmlUtils.ParseResult content, ArrayList<String> delImgIds) {}
    }

	public static CacheRequest buildKey(String api, String base64) {
		// The key is the API name followed directly by the encoded argument, with no separator.
		return new CacheRequest(api + base64);
	}

	/**
	 * Walks the board tree depth first and indexes every board. Each board's children must be a
	 * list (it may be empty); a repeated id or uuid replaces the earlier entry.
	 */
	public static void cacheItems(ArrayList<Board> items) {
		try {
			cacheLock.lock();
			for (Board item : items) {
				cacheById.put(item.id, item);
				cacheByKey.put(item.uuid, item);
				cacheItems(item.children);
			}
		} finally {
			cacheLock.unlock();
		}
	}

	/**
	 * Returns null when no board has that uuid.
	 */
	public static Board getCachedItemByKey(String itemKey) {
		try {
			cacheLock.lock();
			return cacheByKey.get(itemKey);
		} finally {
			cacheLock.unlock();
		}
	}

	/**
	 * Returns null when no board has that id.
	 */
	public static Board getCachedItemById(int itemId) {
		try {
			cacheLock.lock();
			return cacheById.get(itemId);
		} finally {
			cacheLock.unlock();
		}
	}

	/**
	 * Null or empty text gives null. "1,2,3" gives [1, 2, 3] and "4,5," gives [4, 5], because
	 * split drops trailing empty parts; a part such as " 2" or "x" throws NumberFormatException.
	 */
	public static int[] parseIntList(String text) {
		int[] values;
		if (TextUtils.isEmpty(text)) {
			values = null;
		} else {
			String[] parts = text.split(",");
			values = new int[parts.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.valueOf(parts[i]);
			}
		}
		return values;
	}

    /**
     * Two nulls count as equal, one null counts as different, and otherwise String.equals decides.
     */
    public static boolean equalsNullSafe(String left, String right) {
        boolean result;
        if ((left == null) && (right == null))
        {
            result = true;
        }
        else if ((left == null) || (right == null))
        {
            result = false;
        }
        else
        {
            result = left.equals(right);
        }
        return result;
    }

    public static boolean isNullOrEmpty(String str) {
        return (str == null) || (str.isEmpty());
    }

    /**
     * Profile fields are always written. The counts are written only when full is true, taken from
     * level and points.
     */
    public static void saveProfile(Author2 info, boolean full) {
		setUserId(info.userId);
		setUsername(info.name);
		setUserIcon(info.icon);
        setBirthday(info.birthday);
        setSex(info.sex);
        setBabyName(info.babyName);
        setBabyBirthday(info.babyBirthday);
        setBabySex(info.babySex);
		if (full) {
            setAttentionCount(info.level);
            setFollowerCount(info.points);
		}
	}

	/**
	 * Returns null when there is no token. Otherwise every field, including the counts, comes from
	 * preferences, so counts not saved by a full save read as the last stored values or 0.
	 */
	public static Author2 loadProfile() {
		Author2 profile;
		if (!isLoggedIn()) {
			profile = null;
		} else {
			profile = new Author2();
			profile.userId = getUserId();
			profile.name = getUsername();
			profile.icon = getUserIcon();
            profile.birthday = getBirthday();
            profile.sex = getSex();
            profile.babyName = getBabyName();
            profile.babyBirthday = getBabyBirthday();
            profile.babySex = getBabySex();
            profile.level = getAttentionCount();
            profile.points = getFollowerCount();
		}
		return profile;
	}

	public static String currentDateTime() {
		// Uses the same pattern as parseDefaultDateTime in the default time zone, so its output
		// parses back with that method to the second.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}

	public static long parseDefaultDateTime(String dateTime) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.parse(dateTime).getTime();
	}

	public static long parseDate(String dateTime, String pattern) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.parse(dateTime).getTime();
	}

	/**
	 * The number's decimal digits are parsed with pattern as GMT+8 wall time, independent of the
	 * device time zone.
	 */
	public static long parseNumericDateGmt8(long dateTime, String pattern) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return df.parse(String.valueOf(dateTime)).getTime();
	}

	public static String formatTime(long dateTime, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
		// -2 is a sentinel for "now". English month and day names keep the output the same on
		// every device locale.
		Date date = dateTime == -2 ? new Date() : new Date(dateTime);
		return df.format(date);
	}

	public static String formatTimestamp(long dateTime, String srcPattern, String dstPattern) {
		String result = "";
		try {
			// Any parse or format failure yields the empty string.
			long timeStamp = AppUtils.parseNumericDateGmt8(dateTime, srcPattern);
			result = AppUtils.formatTime(timeStamp, dstPattern);
        } catch (Exception e) {
        }
		return result;
	}

	public static String relativeTimeFromPattern(long timePattern, String srcTimePattern) {
	    long time = 0;
	    try {
            // On a parse failure time stays 0, which relativeTime treats as more than a year ago
            // and formats with the previous-year pattern.
            time = parseNumericDateGmt8(timePattern, srcTimePattern);
        } catch (ParseException e) {

        }
        return relativeTime(time);
    }

	public static String relativeTime(long time) {
		String result = "";
		try {
			// A time in the future gives a negative delta, which falls through every branch to
			// "just now".
			double deltaMs = System.currentTimeMillis() - time;

            // Despite the names: an hour, a day, a week and a year, each the divisor or bound of
            // the branch below that uses it.
            long deltaQuarterOfHour = 60 * 60 * 1000;
            long deltaHour = 24 * deltaQuarterOfHour;
            long deltaDay = 7 * deltaHour;
            long deltaWeek = 365 * deltaHour;

            // More than 365 days ago uses the previous-year pattern and more than 7 days uses the
            // this-year pattern; both are format strings read from resources.
            if (deltaMs > deltaWeek) {
                String weekFormat = ViewUtils.getAppString(AppMain.getInstance(), R.string.cmn_time_prevYear);
				DateFormat df = new SimpleDateFormat(weekFormat, Locale.ENGLISH);
				result = df.format(new Date(time));
            } else if (deltaMs > deltaDay) {
                String dayFormat = ViewUtils.getAppString(AppMain.getInstance(), R.string.cmn_time_thisYear);
				DateFormat df = new SimpleDateFormat(dayFormat, Locale.ENGLISH);
				result = df.format(new Date(time));
            } else if (deltaMs > deltaHour) {
                // Whole days, rounded down: 3.5 days is 302,400,000 ms, and dividing by 86,400,000
                // gives 3.5, so the result is 3.
                int day = (int)(Math.floor(deltaMs / deltaHour));
                String yearFormat = ViewUtils.getAppString(AppMain.getInstance(), R.string.cmn_time_beforeDay);
                result = String.format(yearFormat, day);
            } else if (deltaMs > deltaQuarterOfHour) {
                // Whole hours: 90 minutes is 5,400,000 ms, and dividing by 3,600,000 gives 1.5,
                // which rounds down to 1.
                int hour = (int)(Math.floor(deltaMs / deltaQuarterOfHour));
                String yearFormat = ViewUtils.getAppString(AppMain.getInstance(), R.string.cmn_time_beforeHour);
                result = String.format(yearFormat, hour);
            } else if (deltaMs > 60 * 1000) {
                // Whole minutes: 150 seconds is 150,000 ms, and dividing by 60,000 gives 2.5,
                // which rounds down to 2; one minute or less is "just now".
                int minute = (int)(Math.floor(deltaMs / (60 * 1000)));
                String yearFormat = ViewUtils.getAppString(AppMain.getInstance(), R.string.cmn_time_beforeMin);
                result = String.format(yearFormat, minute);
            } else {
                result = ViewUtils.getAppString(AppMain.getInstance(), R.string.cmn_time_justNow);
            }
		} catch (Exception e) {

		}


		return result;
	}

	/**
	 * Skipped when the sign-in screen is already on top or a launch happened within the last 1000
	 * ms. Otherwise the stored session is cleared before the screen starts.
	 */
	public static void launchSignIn(Activity activity, int requestCode) {
        if (  !(ActivityStack.getCurrentActivity() instanceof AccSignInAct) && System.currentTimeMillis() - lastSignInLaunchMs > 1000L ) {
			clearSession();
            Intent intent = new Intent(activity, AccSignInAct.class);
            activity.startActivityForResult(intent, requestCode);
            lastSignInLaunchMs = System.currentTimeMillis();
        }
	}

	/**
	 * Same guard and session clearing as launchSignIn. The result is delivered to the fragment
	 * because the fragment starts the activity.
	 */
	public static void launchSignInFromFragment(Fragment fragment, int requestCode) {
        if (  !(ActivityStack.getCurrentActivity() instanceof AccSignInAct) && System.currentTimeMillis() - lastSignInLaunchMs > 1000L ) {
			clearSession();
			Intent intent = new Intent(fragment.getContext(), AccSignInAct.class);
			fragment.startActivityForResult(intent, requestCode);
            lastSignInLaunchMs = System.currentTimeMillis();
		}
	}

	/**
	 * The three values travel through the static extras map under SettingFeedbackAct's keys, so
	 * they are set before the activity starts; the intent itself carries none of them.
	 */
	public static void launchFeedback(Activity activity, int requestCode, SettingFeedbackAct.SubmitType submitType, SettingFeedbackAct.FeedbackType feedbackType, Object data)
    {
        Intent intent = new Intent(activity, SettingFeedbackAct.class);
        AppUtils.putExtra(SettingFeedbackAct.EXTRA_SRC_TYPE, submitType);
        AppUtils.putExtra(SettingFeedbackAct.EXTRA_REPORT_TYPE, feedbackType);
        AppUtils.putExtra(SettingFeedbackAct.EXTRA_DATA, data);
        activity.startActivityForResult(intent, requestCode);
    }

	/**
	 * The post and the author are passed through the extras map, not the intent, before the invite
	 * editor starts.
	 */
	public static void launchAskInvite(Author2 author, Activity activity, int requestCode, BoardItem item)
	{
		Intent intent = new Intent(activity, EditorAsksInviteAct.class);
		AppUtils.putExtra(EditorAsksInviteAct.EXTRA_POST_DATA, item);
		AppUtils.putExtra(EditorAsksInviteAct.EXTRA_USER_INFO, author);
		activity.startActivityForResult(intent, requestCode);
	}

	public static boolean isLoggedIn() {
		// Only the token is checked; the user id and profile fields play no part.
		return getToken() != null;
	}

	/**
	 * Resets every stored profile field, with -2 for the user id and 0 for both counts, so
	 * isLoggedIn becomes false.
	 */
	public static void clearSession() {
		setToken(null);
		setUserId(-2);
		setUsername(null);
        setBirthday(null);
        setSex(null);
        setBabyName(null);
        setBabyBirthday(null);
        setBabySex(null);
        setUserIcon(null);
        setAttentionCount(0);
        setFollowerCount(0);
	}

    /**
     * Needs a session: without one it starts sign-in with request code 101 and returns. Otherwise
     * it opens either a simple bottom popup that sends the text itself, or the rich text editor
     * with request code 100.
     */
    public static void showReplyDialog(boolean useRichEditor, final ThemedActivity activity, final ReplyDraft draft, final ReplyCallback callback) {
        if (!isLoggedIn()) {
            launchSignIn(activity, 101);
            return;
        }

        if (!useRichEditor) {
            // A translucent black view over the whole window dims the screen behind the popup;
            // onDismiss removes it again.
            final View overlay = new View(activity);
            overlay.setBackgroundColor(Color.argb(100, 0, 0, 0));
            final ViewGroup rootView = (ViewGroup)activity.findViewById(android.R.id.content).getRootView();
            rootView.addView(overlay);

            final View replyView = activity.getLayoutInflater().inflate(R.layout.cmn_reply_simple, null);
            // The focusable popup receives keyboard input, and SOFT_INPUT_ADJUST_RESIZE keeps it
            // above the soft keyboard.
            final PopupWindow window = new PopupWindow(replyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            window.setOutsideTouchable(false);
            // Runs on every dismissal, including window.dismiss() after a successful send, so
            // callback.onCancel follows onReply.
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rootView.removeView(overlay);
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });

            // Limit the text length and auto focus.
            final EditText text = replyView.findViewById(R.id.et1);
            text.setFocusableInTouchMode(true);
            text.requestFocus();

            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // When the text exceeds draft.textLengthMax, the last character is dropped and
                    // the text is set again. setText calls this listener again, so a long paste is
                    // trimmed one character per pass until it fits.
                    String raw = text.getText().toString();
                    if (raw.length() > draft.textLengthMax) {
                        raw = raw.substring(0, raw.length() - 1);
                        text.setText(raw);
                        Editable et = text.getText();
                        Selection.setSelection(et, et.length());
                        AppUtils.showToast(String.format(activity.getString(R.string.detail_reply_msg_contentLengthIsInvalid), draft.textLengthMax));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            ((ImageView) replyView.findViewById(R.id.iv1)).setOnClickListener(new ThrottledViewClickListener(){
                @Override
                public void onThrottledClick(View v) {
					Analytics.getInstance().trackEvent("UI.Click." + getSimpleClassName(activity) + ".ReplyDialogOK");
                    // Empty text is rejected with a toast before any request starts.
                    if (TextUtils.isEmpty(text.getText().toString())) {
                        AppUtils.showToast(R.string.editor_msg_richNeedContent);
                        return;
                    }
                    // The loading dialog cannot be cancelled; it is closed only by the posted
                    // callback when the send finishes.
                    AppUtils.showLoadingDialog(activity, R.string.editor_msg_richsending, false, null);

                    // The upload runs off the UI thread. response is written on this thread and
                    // read later in the callback posted to the activity.
                    final NamedThread sendReplyTask = new NamedThread("Send Reply") {
                        PostApi.Response response = null;

                        @Override
                        public void run() {
                            super.run();

                            try {
                                String value = text.getText().toString();

                                // The text is wrapped as div > h8 heading > text node, giving the
                                // same node tree that rich content uses.
                                HtmlUtils.Heading heading = new HtmlUtils.Heading();
                                heading.tagName = "h8";

                                HtmlUtils.TextNode htmlText = new HtmlUtils.TextNode();
                                htmlText.setText(value);

                                heading.children = new ArrayList<>();
                                heading.children.add(htmlText);

                                HtmlUtils.ParseResult parseResult = new HtmlUtils.ParseResult();
                                parseResult.nodes = new ArrayList<>();
                                HtmlUtils.DivTag divTag = new HtmlUtils.DivTag();
                                divTag.children = new ArrayList<>();
                                divTag.children.add(heading);
                                parseResult.nodes.add(divTag);
                                // Sends the draft's post id, reply id and reply type with the
                                // built nodes and no images. An exception leaves response null,
                                // which is handled as a failure.
                                response = PostApi.uploadPictureList(draft.subPostId, draft.subReplyId, draft.subReplyType, parseResult, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Placed in finally so the loading dialog is always dismissed on
                                // the UI side, whether the send succeeded, failed or threw.
                                activity.postCallback(new PetLoveUtils.Callback() {
                                    @Override
                                    public void execute() {
                                        dismissLoadingDialog();
                                        if ((response != null) && PostApi.isSuccessCode(response.code)) {
                                            if (callback != null) {
                                                // onReply receives an empty ParseResult and an empty
                                                // list, not the text that was sent.
                                                callback.onReply(new HtmlUtils.ParseResult(), new ArrayList<String>());
                                            }

                                            window.dismiss();
                                        } else {
                                            // Response code 4056 gets its own toast; any other
                                            // failure, or no response at all, gets the generic
                                            // reply-failure toast.
                                            if (response != null && response.code == 4056) {
                                                showToast(R.string.have_illegal_check);
                                            }
                                            else {
                                                AppUtils.showToast(R.string.editor_msg_richReplyFailure);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };

                    sendReplyTask.start();
                }
            });
        } else {
            // The draft reaches the rich editor through the extras map, and its result returns to
            // the activity under request code 100.
            AppUtils.putExtra(EditorRichTextAct.POST_DATA_KEY, draft);
            Intent intent = new Intent(activity, EditorRichTextAct.class);
            activity.startActivityForResult(intent, 100);
        }
    }


	/**
	 * Cancels any dialog that is still showing, then builds a new one, so only the newest loading
	 * dialog is tracked. The onCancelListener fires only if cancelable is true and the user
	 * cancels.
	 */
	public static void showLoadingDialog(Context context, int resourceId, boolean cancelable, DialogInterface.OnCancelListener onCancelListener)
	{
		if(loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.cancel();
		}
		loadingDialog = null;
		loadingDialog = new Dialog( context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth );

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.cmn_dlg_loading, null);
		loadingDialog.setContentView(v);
		TextView textView = v.findViewById(R.id.text_desc);
		textView.setText(resourceId);
		loadingDialog.setCancelable( cancelable );
        loadingDialog.setOnCancelListener(onCancelListener);
		loadingDialog.show();
	}

	public static void dismissLoadingDialog()
	{
		if(loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		// The reference is cleared even when the dialog was not showing, so a later call starts
		// fresh.
		loadingDialog = null;
	}

    /**
     * Returns the part of the class name from its last dot, with the dot kept: a class com.x.Foo
     * gives ".Foo". A name without a dot is returned whole, and null gives "".
     */
    public static String getSimpleClassName(Object obj) {
	    String className = "";
	    if (obj == null) {
	        className = "";
        } else {
            Class<?> rawClass = obj.getClass();
            className = rawClass.getName();
            int dot = className.contains(".") ? className.lastIndexOf(".") : 0;

            className = className.substring(dot);
        }
        return className;
    }

	public static void switchTheme(Activity activity)
	{
		// Toggle between theme 0 and theme 1
		int themeIndex = PrefsStore.getInstance().getInt("themeIndex", 1);
		// Any stored value other than 0 or 1 is written back unchanged. Because the default is 1,
		// the first switch writes 0.
		int newIndex = themeIndex != 0 ? (themeIndex == 1 ? 0 : themeIndex) : 1;
		PrefsStore.getInstance().setInt("themeIndex", newIndex);

		// Every tracked activity is finished, and the welcome screen is started fresh, so no
		// screen stays open in the old theme.
		ActivityStack.finishAll();

		activity.startActivity(new Intent(activity, WelcomeAct.class));
	}

	/** Empties the HTTP disk cache, then the other files of the cache folder. */
	public static void runMaintenanceAction()
	{
		CachedHttpDispatcher http = AppMain.getInstance().getNetworkManager();
		http.getDiskCache().clear();
		File[] files = new File(PetLoveUtils.CACHE_DIR).listFiles();
		// listFiles returns null for a missing folder, which skips the loop. Files whose names
		// start with the cache database's file name are kept, so the database survives while the
		// other files are deleted.
		for (int i = 0; files != null && i < files.length; i++)
			if (!files[i].getName().startsWith(new File(http.getConfig().dbPath).getName()))
				files[i].delete();
		showClearCacheToast();
	}

	public static void showClearCacheToast()
	{
		showToast("\u6e05\u7406\u7f13\u5b58");
	}

	public static String prefixStaticUrl(String rawUrl) {
	    // Returns the picture folder prefix followed by the relative path, with no host.
	    return PetLoveUtils.RELEASE_PICTURE_DIR + rawUrl;
    }

	public static String buildOssUrl(String rawUrl) {
	    // The host comes from the system property petlove.static, with a fixed default host when
	    // it is unset, followed by the picture folder and the relative path.
	    return System.getProperty("petlove.static", "http://static-files.example/") + PetLoveUtils.RELEASE_PICTURE_DIR + rawUrl;
    }

	/**
	 * The post is passed through the extras map inside buildDetailIntent, so it is stored before
	 * the activity starts.
	 */
	public static void launchDetailFromFragment(BoardItem item, Fragment fragment, int requestCode) {
		Context context = fragment.getContext();
		Intent intent = buildDetailIntent(item, context);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void launchDetailFromActivity(BoardItem item, ThemedActivity activity, int requestCode) {
		Intent intent = buildDetailIntent(item, activity);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Formats 65537 and 131073 open the news detail screen, with the type extra "news" or "wiki".
	 * Formats 262145, 524289 and 1048577 open the forum detail screen. Any other format returns
	 * null and stores no extra.
	 */
	private static Intent buildDetailIntent(BoardItem item, Context context) {
		Intent intent = null;
		switch (item.format) {
			case 65537:
				intent = new Intent(context, DetailNewsAct.class);
				intent.putExtra("type", "news");
				AppUtils.putExtra(DetailNewsAct.POST_DATA_EXTRA, item);
				break;
			case 131073:
				intent = new Intent(context, DetailNewsAct.class);
				intent.putExtra("type", "wiki");
				AppUtils.putExtra(DetailNewsAct.POST_DATA_EXTRA, item);
				break;
			case 262145:
			case 524289:
			case 1048577:
				intent = new Intent(context, DetailForumAct.class);
				AppUtils.putExtra(DetailForumAct.EXTRA_POST_DATA, item);
				break;
		}
		return intent;
	}

	/**
	 * A null or empty key throws NullPointerException. Null values are allowed, because TreeMap
	 * accepts them.
	 */
	public static void putExtra(String key, Object value) {
		if (TextUtils.isEmpty(key)) {
			throw new NullPointerException("key is empty");
		}
		extras.put(key, value);
	}

	/**
	 * Returns the stored value and removes it, or null when the key is absent; a second call for
	 * the same key returns null.
	 */
	public static Object removeExtra(String key) {
		if (TextUtils.isEmpty(key)) {
			throw new NullPointerException("key is empty");
		}
		return extras.remove(key);
	}

	/**
	 * Rewrites each image node's src in place. A PicInfo is built from the current src, and its HD
	 * or half HD variant path is prefixed with the static host. Container nodes are searched
	 * recursively, so nested images are rewritten too.
	 */
	public static void resolveImageUrls(ArrayList<Node> nodes, boolean hd) {
		for (Node node : nodes) {
			if (node instanceof HtmlUtils.Image) {
				HtmlUtils.Image imageNode = (HtmlUtils.Image) node;
				PicInfo pic = new PicInfo();
				pic.url = imageNode.src;
				if (hd) {
					imageNode.src = buildOssUrl(pic.getHd());
				} else {
					imageNode.src = buildOssUrl(pic.getHalfHd());
				}
			}
			if (node instanceof ContainerNode) {
				resolveImageUrls(((ContainerNode) node).children, hd);
			}
		}
	}

	public static String normalizeHtml(String html, int limit) {
		// Parses with limit -1 and headings kept, then strips h1 and h2 headings and applies limit
		// only when building the page.
		return toHtmlWithoutHeadings(parseHtml(html, -1), limit);
	}

	/**
	 * Image sources are always rewritten to HD URLs. Any exception yields an empty result instead
	 * of throwing.
	 */
	private static HtmlUtils.ParseResult parseHtmlNodes(String html, int limit, boolean keepHeadings) {
		HtmlUtils.ParseResult result;
		try {
			// Steps run in this order: parse, rewrite image URLs, optionally strip headings, and
			// summarize to limit last, so the limit sees the final tree.
			ArrayList<Node> nodes = HtmlUtils.parseHtml(html, false);
			resolveImageUrls(nodes, true);
			if (!keepHeadings) {
				removeHeadings(nodes, new String[]{"h1", "h2"});
			}
			result = HtmlUtils.summarize(nodes, limit);
		} catch (Exception e) {
			logException(e);
			result = new HtmlUtils.ParseResult();
		}
		return result;
	}

	public static HtmlUtils.ParseResult parseHtml(String html, int limit) {
		return parseHtmlNodes(html, limit, true);
	}

	public static HtmlUtils.ParseResult parseHtmlWithoutHeadings(String html, int limit) {
		return parseHtmlNodes(html, limit, false);
	}

	public static String toHtml(HtmlUtils.ParseResult result) {
		// The nodes are serialized as they stand, with no heading removal and no limit.
		return HtmlUtils.nodesToHtml(result.nodes);
	}

	/**
	 * Removes h1 and h2 headings from result.nodes in place, so the caller's ParseResult is
	 * changed too.
	 */
	public static String toHtmlWithoutHeadings(HtmlUtils.ParseResult result, int limit) {
		removeHeadings(result.nodes, new String[]{"h1", "h2"});
		return HtmlUtils.buildPage(result.nodes, limit);
	}

	/**
	 * Walks from the end so that removing index i never shifts the nodes not yet visited. A
	 * matching heading is removed whole; headings with other tags are neither removed nor searched
	 * inside. Null or empty lists are left alone.
	 */
	public static void removeHeadings(ArrayList<Node> nodes, String[] tags) {
		if (nodes != null && nodes.size() != 0) {
			for (int i = nodes.size() - 1; i >= 0; i--) {
				Node node = nodes.get(i);
				if (node instanceof Heading) {
					for (String tag : tags) {
						if (((Heading) node).tagName.equals(tag)) {
							nodes.remove(i);
							break;
						}
					}
				} else if (node instanceof ContainerNode) {
					removeHeadings(((ContainerNode) node).children, tags);
				}
			}
		}
	}

	public static void setTintedBackground(View fabView, int colorResId) {
		// mutate() gives this view its own drawable state, so the tint does not spread to other
		// views sharing the same background.
		Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(fabView.getBackground().mutate());
		android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, ColorStateList.valueOf(fabView.getResources().getColor(colorResId)));
		// setBackground exists from API 16; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			fabView.setBackground(drawable);
		} else {
			fabView.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * For a color attribute the resolved data is the ARGB color; an attribute the theme lacks
	 * leaves the TypedValue's default data.
	 */
	public static int resolveThemeColor(Context context, int attrResId) {
		TypedValue tv = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(attrResId, tv, true);
		return tv.data;
	}

	/**
	 * Sets the ListView's height to the sum of its items' heights plus the dividers between them.
	 * For example, three 100 px rows with a 2 px divider give 300 + 2 × 2 = 304. Nothing changes
	 * when there is no adapter.
	 */
	public static void setListViewHeightToContent(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int count = listAdapter.getCount();
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // MeasureSpec 0 is UNSPECIFIED, so each row reports its natural height; a fresh view
            // is inflated for every row, with no recycling.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
	}

	/**
	 * The decimal-place boundaries use <= while the division and unit below use <. Decimal places are 0 up to 1 MB,
	 * 1 for MB and 2 for GB. With the default HALF_EVEN rounding, 1536 bytes becomes "2KB" and 1.5
	 * MB becomes "1.5MB".
	 */
	public static String formatFileSize(long size, boolean withUnit, boolean skipTailZeros) {
		// 提取单位对应的数量级
        int sizeExponential = 0;
        if (size <= 1024) { // B
            sizeExponential = 0;
        } else if (size <= 1024 * 1024) { // KB
            sizeExponential = 0;
        } else if (size <= 1024 * 1024 * 1024) { // MB
            sizeExponential = 1;
        } else { // GB
            sizeExponential = 2;
        }

        // 生成十进制数格式串
		String datePattern;
		// Exponent 1 gives the pattern "#.0" and exponent 2 gives "#.00". Exponent 0 gives "#",
		// which prints whole numbers only.
		if (sizeExponential > 0) {
            datePattern = "#" + ".";
            if (sizeExponential >= zeroPadding.length) {
                for (int i = 0;i < sizeExponential; ++i) {
                    datePattern += "0";
                }
            } else {
                datePattern += zeroPadding[sizeExponential];
            }
        } else {
		    datePattern = "#";
        }

        // 对size值进行格式化
        String fileSizeString = "";
		if (size < 1024) {
			// Each branch divides by the unit chosen with strict comparisons: 1024 bytes falls in
			// the KB branch and prints "1", and 1,048,576 bytes falls in the MB branch with
			// pattern "#", giving "1".
			fileSizeString = String.valueOf(new DecimalFormat(datePattern)
					.format((double) size));
		} else if (size < 1024 * 1024) {
			fileSizeString = String.valueOf(new DecimalFormat(datePattern)
					.format((double) size / 1024));
		} else if (size < 1024 * 1024 * 1024) {
			fileSizeString = String.valueOf(new DecimalFormat(datePattern)
					.format((double) size / 1024 / 1024));
		} else {
			fileSizeString = String
					.valueOf(new DecimalFormat(datePattern)
							.format((double) size / 1024 / 1024 / 1024));
		}

		// 跳过尾部的所有0值
		if (skipTailZeros && fileSizeString.compareTo("0") != 0 && fileSizeString.contains(".")) {
			// Scans from the end. Trailing zeros, and a dot reached through them, are cut: "2.0"
			// becomes "2" and "1.50" becomes "1.5", while "1.05" is left as it is. A plain "0" is
			// skipped by the check above.
			int desFlagEnd = -1;
            int idx = fileSizeString.length() - 1;
			while (idx >= 0) {
				char c = fileSizeString.charAt(idx);
				if (c == '0') {
					desFlagEnd = idx;
				}else if(c == '.')
				{
                    desFlagEnd = idx;
                    break;
                }
                else {
					break;
				}

                --idx;
			}
			if (desFlagEnd != -1) {
                fileSizeString = fileSizeString.substring(0, desFlagEnd);
			}
		}

		// 添加单位后缀
		if(withUnit) {
		    // The unit uses the same strict boundaries as the division, so the suffix always
		    // matches the number printed.
		    if (size < 1024) { // B
                fileSizeString += "Byte";
            } else if (size < 1024 * 1024) { // KB
                fileSizeString += "KB";
            } else if (size < 1024 * 1024 * 1024) { // MB
                fileSizeString += "MB";
            } else { // GB
                fileSizeString += "GB";
            }
		}

		return fileSizeString;
	}

	/**
	 * Values up to 1000 print as they are. Up to 100,000 they print as whole thousands rounded
	 * down, so 1500 gives "1K" and 100000 gives "100K". Anything larger prints "99K+".
	 */
	public static String formatCount(int count) {
        String result = "";
        if (count <= 1000) {
            result += String.valueOf(count);
        } else if (count <= 100000) {
            result += String.valueOf(count / 1000) + "K";
        } else {
            result += "99K+";
        }

        return result;
    }

    public static String getFileName(String path)
    {
        // Returns the text after the last slash, or the whole path when it has no slash;
        // "a/b/c.jpg" gives "c.jpg".
        int index = path.lastIndexOf("/");
        if(index != -1)
        {
            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * Writes up to three size variants into the cache folder, named by the file's MD5. A file of
     * 100 KB or less is copied as its thumbnail, and since the copy's length equals the original,
     * flags stay 1 and url ends "_1". A 300 KB file gets a scaled thumbnail and a copied half HD
     * file (flags 3). A 1 MB file may also get an HD file written with an 800 KB target (flags 7).
     */
    public static ImageInfo prepareImageUpload(String rawPath) {
        final long _100K = 100 * 1024;
        final long _200K = 200 * 1024;
        final long _400K = 400 * 1024;

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.path = rawPath;
        imageInfo.flags = 0;
        imageInfo.icon = new PicInfo();


        File file = new File(rawPath);
        if (file.exists()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            // 01. 获得图片尺寸
            BitmapFactory.decodeFile(rawPath, opt);

            // Bounds-only decoding leaves -1 when the file is not a decodable image; the result is
            // then returned with ready false and flags 0.
            if (opt.outHeight == -1 || opt.outWidth == -1) {
                // 非图片.
                return imageInfo;
            }

            // 02. 获得图片名称
            long originalLength = file.length();
            // The name comes from the file content, so the same picture always maps to the same
            // variant paths.
            String imageName = md5File(rawPath);

            // Flag bits: 1 thumbnail, 2 half HD, 4 HD
            // 03. 生成缩略图
            if (originalLength > _100K) {
                int scale = 1;
                int maxSize = Math.max(opt.outHeight, opt.outWidth);
                // Example: a 3000 × 2000 picture gives 3000 / 256 = 11 as the requested sample
                // size. Pictures of 256 px or less on their longer side decode at full size.
                if (maxSize > 256) {
                    scale = maxSize / 256;
                }

                String thumbPath = PetLoveUtils.CACHE_DIR + imageName + "_thum.png";
                if (saveScaledJpeg(rawPath, (int)_100K, scale, thumbPath)) {
                    imageInfo.flags |= 1;
                    imageInfo.icon.setThumb(thumbPath);
                } else {
                    // A failed step returns at once, so the flags and paths already set are kept
                    // but ready stays false.
                    return imageInfo;
                }
            } else {
                String thumbPath = PetLoveUtils.CACHE_DIR + imageName + "_thum.png";
                if (copyFile(rawPath, thumbPath)) {
                    imageInfo.flags |= 1;
                    imageInfo.icon.setThumb(thumbPath);
                } else {
                    return imageInfo;
                }
            }

            // 04. 生成半高清图
            long thumbnailLength = new File(imageInfo.icon.getThumb()).length();
            // Equal lengths mean the thumbnail is an unchanged copy of the original, so no larger
            // variant is written.
            if (thumbnailLength != originalLength) {
                String halfHdPath = PetLoveUtils.CACHE_DIR + imageName + "_halfhd.png";

                if (originalLength > _400K) {
                    if (saveScaledJpeg(rawPath, (int)_400K, 1, halfHdPath)) {
                        imageInfo.flags |= 2;
                        imageInfo.icon.setHalfHd(halfHdPath);
                    } else {
                        return imageInfo;
                    }
                } else {
                    if (copyFile(rawPath, halfHdPath)) {
                        imageInfo.flags |= 2;
                        imageInfo.icon.setHalfHd(halfHdPath);
                    } else {
                        return imageInfo;
                    }
                }

                // 05. 生成高清图
                long halfHdLength = new File(imageInfo.icon.getHalfHd()).length();
                // An HD variant is tried only when the half HD file differs from the original and
                // is under 400 KB.
                if (halfHdLength != originalLength && halfHdLength < _400K) {
                    String hdPath = PetLoveUtils.CACHE_DIR + imageName + "_hd.png";

                    if (originalLength > _200K * 4) {
                        if (saveScaledJpeg(rawPath, (int)(_200K * 4), 1, hdPath)) {
                            imageInfo.flags |= 4;
                            imageInfo.icon.setHd(hdPath);
                        } else {
                            return imageInfo;
                        }
                    } else {
                        if (copyFile(rawPath, hdPath)) {
                            imageInfo.flags |= 4;
                            imageInfo.icon.setHd(hdPath);
                        } else {
                            return imageInfo;
                        }
                    }
                }
            }

            if (imageInfo.flags != 0){
                // The url is the content name joined to the flag bits, for example a name followed
                // by "_3" for a thumbnail plus half HD.
                imageInfo.icon.url = imageName + "_" + imageInfo.flags;
                imageInfo.ready = true;
            }
        }

        return imageInfo;
    }

    /**
     * Re-encodes the picture as JPEG at falling quality and writes the result to outPath. Returns
     * false when decoding, copying or writing fails. scale is passed to the decoder as its sample
     * size.
     */
    public static boolean saveScaledJpeg(String imgPath, int maxSize, int scale, String outPath) {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(imgPath);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = scale;
            bitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, opt);
            long originalLength = new File(imgPath).length();

            if(bitmap == null) {
                return false;
            }

            // Lower the quality step by step until the output is small enough or stops shrinking
            int prevQuality = 95;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int q = 95;
            long prevSize = originalLength;
            boolean result;
            // Example with a 500 KB original and a 400 KB target: quality 95 gives 450 KB, which
            // is not larger than the original, not under the target and more than 1% smaller, so
            // it goes on. Quality 90 gives 380 KB, which is under the target, so it stops and
            // those bytes are written.
            while (true) {
                // Quality steps by 5 from 95. Before reaching 10 the loop stops, and out still
                // holds the quality 15 output, which is written.
                if (q <= 10) {
                    q = prevQuality;
                    result = false;
                    break;
                }
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
                int size = out.toByteArray().length;
                // An encoding larger than the original file ends the search, and the code below is
                // taken.
                if(size > originalLength) {
                    result = true;
                    break;
                }

                if(size < maxSize){
                    result = false;
                    break;
                }

                // A change of under 1% from the previous size means lowering quality no longer
                // helps, so the current bytes are kept.
                if(Math.abs(size - prevSize) < prevSize * 0.01) {
                    result = false;
                    break;
                }

                prevSize = size;
                prevQuality = q;
                q -= 5;
            }

            if(result){
                out.reset();
                // Even quality 95 came out larger than the original, so the original file is
                // copied unchanged instead.
                if(q == 95) {
                    if (!copyFile(imgPath, outPath)) {
                        return false;
                    }
                    out.close();
                    return true;
                }
                // The bytes are encoded again at q, since out was reset above.
                bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
            }

            FileOutputStream fout = new FileOutputStream( new File(outPath));
            try {
                fout.write(out.toByteArray());
                fout.flush();
            } finally {
                fout.close();
            }
            out.reset();
            out.close();

            Log.e("PetLove", outPath + "file length = " + new File(outPath).length());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The decoded bitmap is recycled on every return path, including after an exception.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Returns the digest as 32 lowercase hex characters, or null if hashing throws.
	 */
	public static String md5Bytes(byte[] data) {
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(data, 0, data.length);
            return bytesToHex(messagedigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * Hashes the file in reads of up to 1024 bytes. Returns null for a missing path, a directory
	 * or any read failure.
	 */
	public static String md5File(String fileName) {
		File file = new File(fileName);
		if(file.exists() && file.isFile()) {
			byte[] buf = new byte[100 * 1024];
			try {
				MessageDigest messagedigest = MessageDigest.getInstance("MD5");
				FileInputStream fs = new FileInputStream(file);
				try {
					int len = 0;
					while((len = fs.read(buf, 0, 1024)) != -1) {
						messagedigest.update(buf, 0, len);
					}
				} finally {
					fs.close();
				}
				return bytesToHex(messagedigest.digest());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns true only when the number of bytes copied equals the source's length; a missing
	 * source returns false before the destination is opened.
	 */
	public static boolean copyFile(String srcPath, String dstPath) {
		boolean result = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			File file = new File(srcPath);
			if (!file.exists()) {
				return false;
			}
			byte[] buffer = new byte[1024 * 1024];
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(dstPath);
			int total = 0;
			int read;
			while ((read = in.read(buffer)) > 0) {
				total += read;
				out.write(buffer, 0, read);
			}
			if (total == file.length()) {
				result = true;
			}
		} catch (Exception e) {
			logException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logException(e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logException(e);
				}
			}
		}
		return result;
	}

	/**
	 * Writes each byte as a signed decimal joined by commas: {-1, 10} gives "-1,10". An empty
	 * array gives "".
	 */
	public static String bytesToCsv(byte[] data) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < data.length; ++i) {
			builder.append(data[i]);
			if (i != data.length - 1) {
				builder.append(",");
			}
		}

		return builder.toString();
	}

	/**
	 * Reverses bytesToCsv. Each part must be in -128..127, or parseByte throws
	 * NumberFormatException.
	 */
	public static byte[] csvToBytes(String dataStr) {
		String[] byteArray = dataStr.split(",");
		byte[] data = new byte[byteArray.length];

		for (int i = 0; i < byteArray.length; ++i) {
			data[i] = Byte.parseByte(byteArray[i]);
		}

		return data;
	}

	/**
	 * Each byte becomes two lowercase hex digits, with a leading 0 added for values under 16: 0x0A
	 * gives "0a" and -1 gives "ff". Null or empty input returns null.
	 */
	public static String bytesToHex(byte[] data) {
		StringBuilder builder = new StringBuilder("");
		String ret;

		if (data != null && data.length > 0) {
			for (int i = 0; i < data.length; i++) {
				int v = data[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					builder.append(0);
				}
				builder.append(hv);
			}
			ret = builder.toString();
		} else {
			ret = null;
		}

		return ret;
	}

	/**
	 * Sends one request per id with a callback that ignores the response. A failure on one id is
	 * printed and the loop goes on. The toast is shown right after the requests are sent, not when
	 * they finish.
	 */
	public static void markNotInterested(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			try {
				PostApi.markNotInterested(ids[i], new PostApi.Callback() {
					@Override
					public boolean onResponse(CacheRequest[] requests, int index, ErrorCode result,
							PostApi.Response response, boolean fromCache) {
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		showToast("\u4e0d\u611f\u5174\u8da3");
	}

	/**
	 * Returns "" when the package lookup fails or the version name is empty, so the result is
	 * never null.
	 */
	public static String getVersionName(Context context)
    {
        String versionName = "";

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

            if (TextUtils.isEmpty(versionName))
            {
                versionName = "";
            }
        }
        catch (Exception e)
        {
        }

        return versionName;
    }

    /**
     * Resolves the default home screen. When it resolves to the system package "android",
     * "unknown" is returned instead of a real launcher name.
     */
    public static String getLauncherPackage(Context context)
    {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, 0);

        if (resolveInfo.activityInfo == null) return null;

        return resolveInfo.activityInfo.packageName.equals("android") ? "unknown" : resolveInfo.activityInfo.packageName;
    }

    public static void initAnalytics()
    {
        // Every tracked activity is finished before the call that follows.
        ActivityStack.finishAll();
        com.umeng.a.c_2.c(AppMain.getInstance());
    }

    public static void logException(Exception e)
    {
    }

    /**
     * Each toast overload only delegates to the matching CommonService method and returns its
     * result.
     */
    public static boolean showToast(String text, int event, boolean traceUiEvent) {
		return CommonService.showToast(text,event,traceUiEvent);
	}

	public static boolean showToast(String text) {
		return CommonService.showToast(text);
	}

	public static boolean showToastFlag(String text, boolean traceUiEvent) {
		return CommonService.showToast(text, traceUiEvent);
	}

	public static boolean showToast(int start, int end) {
		return CommonService.showToastRes(start, end);
	}

	public static boolean showToastFlag(int start, int end, boolean traceUiEvent) {
		return CommonService.showToastRes(start, end, traceUiEvent);
	}

	public static boolean showToastFlag(int resourceId, boolean traceFlag) {
		return CommonService.showToastRes(resourceId, traceFlag);
	}

	public static boolean showToast(int resourceId) {
		return CommonService.showToastRes(resourceId);
	}

    /**
     * A cached draft for the board is reused and marked pending, keeping its own limits and
     * settings, and the arguments are not applied to it. Only a new draft gets the limits below
     * and the given board, format, type and tag setting.
     */
    public static PostDraft buildPostDraft(int boardId, boolean hasTags, int itemFormat, int itemType)
	{
	    PostDraft draft = RichDataCache.getPostDraft(boardId);
	    if (draft != null)
		{
			draft.pending = true;
		}
		else
        {
		    draft = new PostDraft();
            draft.type = 1;
            draft.mode = 1;
            draft.nameLengthMax = 40;
            draft.textLengthMax = 5000;
            draft.imageCountMax = 9;
            draft.imageDescLengthMax = 10;

            draft.subBoardId = boardId;
            draft.subType = itemType;
            draft.subFormat = itemFormat;
            draft.hasTags = hasTags;
        }

	    return draft;
	}

	/**
	 * Shares the cache key (postId, -1) with buildReplyDraftLong, so whichever draft is cached for
	 * that key is returned from either method. Name and extraInfo are always overwritten. A new
	 * draft allows 300 characters and 3 images, uses reply type 1 and is marked persistable.
	 */
	public static ReplyDraft buildReplyDraft(int postId, String name, String extraInfo) {
        ReplyDraft draft = RichDataCache.getReplyDraft(postId, -1);
        if (draft != null) {
            draft.pending = true;
        } else {
            draft = new ReplyDraft();
            draft.type = 2;
            draft.mode = 1;
            draft.textLengthMax = 300;
            draft.imageCountMax = 3;
            draft.imageDescLengthMax = 10;

            draft.subPostId = postId;
            draft.subReplyId = -1;
            draft.subReplyType = 1;
            draft.persistable = true;
        }

        draft.name = name;
        draft.extraInfo = extraInfo;

        return draft;
    }

    /**
     * Same lookup as buildReplyDraft. A new draft allows 5000 characters and 9 images, uses reply
     * type 2 and leaves persistable unset.
     */
    public static ReplyDraft buildReplyDraftLong(int postId, String name, String extraInfo) {
        ReplyDraft draft = RichDataCache.getReplyDraft(postId, -1);
        if (draft != null) {
            draft.pending = true;
        } else {
            draft = new ReplyDraft();
            draft.type = 2;
            draft.mode = 1;
            draft.textLengthMax = 5000;
            draft.imageCountMax = 9;
            draft.imageDescLengthMax = 10;

            draft.subPostId = postId;
            draft.subReplyId = -1;
            draft.subReplyType = 2;
        }

        draft.name = name;
        draft.extraInfo = extraInfo;

        return draft;
    }


    /**
     * Drafts here are keyed by both the post and its parent post. A new draft allows no images and
     * is not persistable.
     */
    public static ReplyDraft buildReplyDraftForPost(int postId, int parentPostId, String name, String extraInfo)
    {
        ReplyDraft draft = RichDataCache.getReplyDraft(postId, parentPostId);
        if (draft != null)
        {
            draft.pending = true;
        }
        else
        {
            draft = new ReplyDraft();
            draft.type = 2;
            draft.mode = 1;
            draft.textLengthMax = 300;
            draft.imageCountMax = 0;
            draft.imageDescLengthMax = 0;

            draft.subPostId = postId;
            draft.subReplyId = parentPostId;
            draft.subReplyType = 1;
            draft.persistable = false;
        }

        draft.name = name;
        draft.extraInfo = extraInfo;

        return draft;
    }



    /**
     * Searches depth first for the first h2 heading and returns its children serialized through
     * appendHtml, so inline markup stays in the text. Returns null when none is found. Other
     * headings are skipped without searching inside them.
     */
    public static String getPlainTextOfNodes(ArrayList<Node> nodes) {
	    String result = null;
	    for (Node node : nodes) {
            if (node instanceof HtmlUtils.Heading) {
                if (((Heading) node).tagName.equals("h2")) {
                    StringBuilder builder = new StringBuilder();
                    for (Node child : ((Heading) node).children) {
                        child.appendHtml(builder);
                    }
                    result = builder.toString();
                    break;
                }
            } else if (node instanceof ContainerNode) {
                if (((ContainerNode) node).children != null) {
                    result = getPlainTextOfNodes(((ContainerNode) node).children);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static boolean isValidPhone(String phone)
    {
        // matches() needs the whole string to fit, so the number is exactly 11 digits starting
        // with 1.
        String PHONE_PATTERN = "^1\\d{10}";
        return phone.matches(PHONE_PATTERN);
    }

    public static boolean isValidPassword(String password)
    {
        // Needs 8 to 24 characters, not all whitespace, with byte length equal to character
        // length. With Android's UTF-8 default charset, that allows only single-byte ASCII
        // characters, so a password containing "ä" fails.
        return !TextUtils.isEmpty(password.trim()) && password.length() >= 8  && password.length() <= 24 && password.getBytes().length == password.length();
    }

    /**
     * Mode "rw" creates an empty file when the path is missing. The whole file is read into one
     * buffer sized from its length and decoded as UTF-8.
     */
    public static String readFileText(String path) throws IOException
    {
        RandomAccessFile file = new RandomAccessFile(path,"rw");
        byte[] buffer = new byte[(int) file.length()];
        file.read(buffer);
        file.close();
        return new String(buffer,"utf-8");
    }

    /**
     * Append seeks to the end of the file; otherwise the file is truncated to zero before the
     * UTF-8 bytes are written.
     */
    public static void writeFileText(String path,String value,boolean append) throws IOException
    {
        RandomAccessFile file = new RandomAccessFile(path,"rw");
        byte[] bytes = value.getBytes("utf-8");
        if(append)
        {
            file.seek(file.length());
        }
        else
        {
            file.setLength(0);
        }
        file.write(bytes);
        file.close();
    }

	public static void configureTempDir(SQLiteDatabase db)
	{
		// 设置SQLite的临时文件目录
		String sql = String.format("PRAGMA temp_store_directory ='%s'", PetLoveUtils.APP_ROOT_DIR);
		db.execSQL(sql);
	}

	/**
	 * The caller supplies both the lock and the set; the lock is always released in finally.
	 */
	public static void removeFromLockedSet(long id, Lock lock, TreeSet<Long> set) {
		try {
			lock.lock();
			set.remove(id);
		} finally {
			lock.unlock();
		}
	}

	public static void addToLockedSet(long id, Lock lock, TreeSet<Long> set) {
		try {
			lock.lock();
			set.add(id);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Copies the set under the caller's lock. TreeSet iteration gives the ids in ascending order.
	 */
	public static long[] toLongArray(Lock lock, TreeSet<Long> saved) {
		try {
			lock.lock();
			long[] result = new long[saved.size()];

			int i = 0;
			for (long l : saved) {
				result[i] = l;
				i++;
			}

			return result;
		} finally {
			lock.unlock();
		}
	}

	public static int getScreenWidth(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenHeight;
		// Display.getSize exists from API 13; older versions use the deprecated getHeight.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			Point outSize = new Point();
			display.getSize(outSize);
			screenHeight = outSize.y;
		} else {
			screenHeight = display.getHeight();
		}
		return screenHeight;
	}

	/**
	 * Returns false for an empty source name or for any failure, including a zero target size. The
	 * picture is downsampled, rotated to match its EXIF orientation and scaled down, then saved as
	 * JPEG at quality 70.
	 */
	public static boolean scaleAndSaveImage(String srcImageFileName, String distImageFileName, int dstMaxWidth, int dstMaxHeight) {
		boolean ret = false;

		if (!TextUtils.isEmpty(srcImageFileName)) {
			ret = true;
			try {
				int degree = 0;
				Bitmap bitmap;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(srcImageFileName, options);
				int srcMaxWidth = options.outWidth;
				int srcMaxHeight = options.outHeight;
				int widthRatio = srcMaxWidth / dstMaxWidth;
				int heightRatio = srcMaxHeight / dstMaxHeight;
				int maxRatio;

				// When both ratios exceed 1, the smaller one is used so the decoded picture still
				// covers the target box; otherwise the larger one is used, with 1 as the minimum.
				if (widthRatio > 1 && heightRatio > 1) {
					maxRatio = widthRatio < heightRatio ? widthRatio : heightRatio;
				} else {
					maxRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
				}

				if (maxRatio < 1) {
					maxRatio = 1;
				}

				options.inSampleSize = maxRatio;
				// RGB_565 uses half the memory of ARGB_8888 and has no alpha channel.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(srcImageFileName, options);

				degree = readExifRotation(srcImageFileName);
				if (degree != 0) {
					bitmap = rotateBitmap(bitmap, degree);
				}

				// Scales by the smaller overshoot, so one side meets its target and the other
				// stays at or above it. Example: 1300 × 1050 against 1000 × 1000 gives ratios 1.3
				// and 1.05; dividing by 1.05 gives 1238 × 1000.
				if (bitmap.getWidth() > dstMaxWidth && bitmap.getHeight() > dstMaxHeight) {
					float widthRatio1 = (float) (bitmap.getWidth()) / dstMaxWidth;
					float heightRatio1 = (float) (bitmap.getHeight()) / dstMaxHeight;

					float ratio = widthRatio1;
					if ((widthRatio1 - heightRatio1) > 0) {
						ratio = heightRatio1;
					}
					int sizedWidth = (int) (bitmap.getWidth() / ratio);
					int sizedHeight = (int) (bitmap.getHeight() / ratio);
					bitmap = scaleBitmap(bitmap, sizedWidth, sizedHeight);
				}

				try {
					File distFile = new File(distImageFileName);
					if (distFile.exists()) {
						distFile.delete();
					}
					distFile.createNewFile();

					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(distFile));
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
						bos.flush();
					} finally {
						bos.close();
					}
					bitmap.recycle();
				} catch (IOException e) {
					ret = false;
					e.printStackTrace();
				}
			} catch (Throwable e) {
				ret = false;
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Maps only the EXIF 90°, 180° and 270° rotations to degrees. Any other orientation value, or
	 * an unreadable file, gives 0.
	 */
	private static int readExifRotation(String filePath) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(filePath);
			// 读取图片中相机方向信息
			int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int sizedWidth, int sizedHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Scale factors come from the bitmap's real size, so a bitmap of 200 × 100 asked for 100 ×
		// 100 is squeezed to half its width.
		matrix.postScale((float) sizedWidth / width, (float) sizedHeight / height);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientationDegree);
		Bitmap resizedBitmap = null;
		try {
			// Returns null if createBitmap throws.
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (Exception e) {
		}

		return resizedBitmap;
	}

	/**
	 * Returns {width, height} from a bounds-only decode, or null when the file is not a decodable
	 * image.
	 */
	public static int[] getImageSize(String imgPath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		// 获得图片尺寸
		BitmapFactory.decodeFile(imgPath, opt);

		if (opt.outHeight == -1 || opt.outWidth == -1) {
			// 非图片.
			return null;
		}

		int[] imageSize = new int[2];
		imageSize[0] = opt.outWidth;
		imageSize[1] = opt.outHeight;
		return imageSize;
    }

    public static Uri getUriForFile(File file, Context context) {
	    boolean hasFile = true;
	    if (!file.exists()) {
	        try {
                hasFile = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Uri uri = null;
		if (hasFile) {
			if (Build.VERSION.SDK_INT < 24) {
				uri = Uri.fromFile(file);
			} else {
				uri = FileProvider.getUriForFile(context, "com.lorsalix.petlove.provider", file);
			}
		}
        return uri;
    }

    public static String getPathFromUri(Uri uri, Activity activity) {
	    String path = null;
        // Before API 19 the path is read from the media DATA column through a managed query.
        if (Build.VERSION.SDK_INT < 19) {
            Cursor cursor = activity.managedQuery(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // 获得用户选择的图片的索引值
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // 将光标移至开头 ，这个很重要，不小心很容易引起越界
            cursor.moveToFirst();
            // 最后根据索引值获取图片路径
            path = cursor.getString(column_index);
        } else {
            if (uri == null) {
                return path;
            }

            // A null or file scheme uses the Uri's own path. A content scheme first tries the
            // media DATA column. Any other scheme returns null.
            final String scheme = uri.getScheme();
            if (null == scheme) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index > -1) {
                            path = cursor.getString(column_index);
                        }
                    }
                    cursor.close();
                }

                // When no column value was found, the external storage root is joined to the Uri
                // path with "external_files" removed, so "/external_files/Pictures/a.jpg" becomes
                // the external root followed by "/Pictures/a.jpg".
                if (path == null) {
                    path = Environment.getExternalStorageDirectory().getPath()
                            + uri.getPath().replace("external_files", "");
                }
            }
        }
        return path;
    }
}
