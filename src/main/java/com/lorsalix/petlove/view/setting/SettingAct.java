/*
 * Builds the main settings screen. onCreate fills `items` in display order with section labels,
 * navigation rows and checkbox rows, and SettingAdapter renders them in a ListView, choosing a
 * layout from each row's ItemType. Navigation rows decide what to do by their title string
 * resource, opening other screens or calling AppUtils and UpdateChecker actions. Checkbox rows
 * read their initial state from PrefsStore and write every change back under a fixed key. The
 * title resource id doubles as the row's identity in click and preference handling, so clickable
 * rows must have distinct titles.
 */
package com.lorsalix.petlove.view.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.util.UpdateChecker;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.view.setting.account.AccSignInAct;
import com.lorsalix.petlove.view.setting.account.AccSignUpAct;

import java.util.ArrayList;

public class SettingAct extends ThemedActivity
{

    /**
     * Describes one list row. title is a string resource id and is also the key that getView
     * switches on. A null subtitle hides the secondary text, and showDivider toggles the row's
     * divider view when the layout has one.
     */
    public static class SettingItem {
        int          title;
        String       subtitle;
        ItemType     type;
        boolean      showDivider;

        public SettingItem(ItemType type, int title, String subtitle, boolean showDivider) {
            this.title        = title;
            this.subtitle     = subtitle;
            this.type         = type;
            this.showDivider  = showDivider;
        }
    }

    /**
     * Codes start at 1 and are what the adapter reports as view types. COUNT is never used as a
     * row type; its code serves as the view-type count.
     */
    enum ItemType {
        DIVIDER  (1),
        LABEL    (2),
        TEXT     (3),
        NEXT     (4),
        IMAGE    (5),
        CHECKBOX (6),
        COUNT    (7);

        private int code = -1;
        ItemType(int code) {
            this.code = code;
        }
        /**
         * Any code outside 1 to 7 maps to DIVIDER instead of throwing.
         */
        public static ItemType fromCode(int code) {
            switch (code) {
                case 1: return DIVIDER;
                case 2: return LABEL;
                case 3: return TEXT;
                case 4: return NEXT;
                case 5: return IMAGE;
                case 6: return CHECKBOX;
                case 7: return COUNT;
            }
            // Reached only for codes with no case above.
            return DIVIDER;
        }
        public int getCode() {
            return code;
        }
    }



    public SettingAct() {
        super(SettingAct.class.getName());
    }

    /**
     * Filled once in onCreate and read directly by the adapter, so any later change needs
     * notifyDataSetChanged on the adapter.
     */
    private ArrayList<SettingItem>  items = new ArrayList<SettingItem>();
    private SettingAdapter          adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_act);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context,R.drawable.vec_tbar_back,R.attr.cr_toolbar_widget));

        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.SettingAct.Back");
                onBackPressed();
            }
        });

        TextView title=findViewById(R.id.title);
        title.setText(R.string.setting);


        // showDivider is false on labels and on the last row of each section (clean_cache,
        // check_update), so no divider is drawn below a group's final row.
        items.add(new SettingItem(ItemType.LABEL   , R.string.base_setting    , null ,                                       false));
        // The account row is the only one built with a subtitle; it is resolved once here from the
        // string resource.
        items.add(new SettingItem(ItemType.NEXT    , R.string.account_setting , getString(R.string.account_setting_desc),    true));
        items.add(new SettingItem(ItemType.CHECKBOX, R.string.push_onoff,      null ,  true));
        items.add(new SettingItem(ItemType.CHECKBOX, R.string.wifi_display_pic, null , true));
        items.add(new SettingItem(ItemType.NEXT    , R.string.change_theme,    null ,  true));
        items.add(new SettingItem(ItemType.NEXT    , R.string.clean_cache,     null ,  false));
        items.add(new SettingItem(ItemType.LABEL   , R.string.about_and_help,  null ,                                  false));
        items.add(new SettingItem(ItemType.NEXT    , R.string.share,           null ,  true));
        items.add(new SettingItem(ItemType.NEXT    , R.string.about,           null ,  true));
        items.add(new SettingItem(ItemType.NEXT    , R.string.feedback,        null ,  true));
        items.add(new SettingItem(ItemType.NEXT    , R.string.check_update ,   null ,                                         false));


        // The adapter is created after `items` is filled, so the ListView sees every row on its
        // first layout.
        adapter = new SettingAdapter();
        ListView listView= findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    class SettingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // SettingItem does not override hashCode, so the id is the object's identity hash; it
            // is distinct per row object but is not kept when the activity is recreated.
            return items.get(i).hashCode();
        }

        @Override
        public View getView(final int position,View convertView,ViewGroup parent) {
            final SettingItem item = items.get( position );
            // The round trip through getItemViewType turns the row's code back into its ItemType,
            // for example code 4 into NEXT.
            ItemType type    = ItemType.fromCode( getItemViewType(position) );
            // A layout is inflated only when there is no recycled view. ListView recycles views
            // only among rows of the same view type, so a recycled convertView already has the
            // matching layout. Only LABEL, NEXT and CHECKBOX are handled, and these are the only
            // types placed in `items`.
            if( convertView == null ) {
                LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch( type ) {
                    case LABEL: {
                        convertView = li.inflate(R.layout.cmn_item_label, parent, false);
                        break;
                    }
                    case NEXT: {
                        convertView = li.inflate(R.layout.cmn_item_next_larger, parent, false);
                        break;
                    }
                    case CHECKBOX: {
                        convertView = li.inflate(R.layout.cmn_item_checkbox_larger, parent, false);
                        break;
                    }
                }
            }

            // Layouts without an R.id.divider view skip this step.
            View divider = convertView.findViewById(R.id.divider);
            if(divider != null) {
                // Visibility is set in both branches because a recycled view can still carry the
                // previous row's setting.
                if(item.showDivider) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }
            }

            switch( type ) {
                case LABEL: {
                    TextView item_name = convertView.findViewById(R.id.item_name);
                    item_name.setText(item.title);
                    item_name.setTypeface(Typeface.DEFAULT_BOLD);
                    break;
                }
                case NEXT: {
                    TextView item_name = convertView.findViewById(R.id.item_name);
                    TextView item_text = convertView.findViewById(R.id.item_text);
                    item_name.setText(item.title);
                    // Both branches set visibility so a recycled view that once showed a subtitle
                    // hides it again.
                    if (item.subtitle == null) {
                        item_text.setVisibility(View.GONE);
                    } else {
                        item_text.setVisibility(View.VISIBLE);
                        item_text.setText(item.subtitle);
                    }

                    // A new listener is attached on every bind, capturing this row's item and
                    // replacing whatever a recycled view held.
                    convertView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            // Every NEXT row in `items` has a case here; a NEXT row without one
                            // would neither log nor act when clicked.
                            switch (item.title) {
                                case R.string.account_setting: {
                                    Analytics.getInstance().logEvent("UI.Click.SettingAct.AccountSetting");

                                    // A signed-out user goes to sign-in. A signed-in user goes to
                                    // AccSignUpAct, and the "RESET" source type is handed over
                                    // through AppUtils.putExtra rather than through the Intent.
                                    if ( !AppUtils.isLoggedIn()) {
                                        Intent intent = new Intent(SettingAct.this, AccSignInAct.class);
                                        startActivityForResult(intent, 0);
                                    } else {
                                        Intent intent = new Intent(SettingAct.this, AccSignUpAct.class);
                                        AppUtils.putExtra(AccSignUpAct.EXTRA_SRC_TYPE, (Object) "RESET");
                                        startActivityForResult(intent, 0);
                                    }
                                    break;
                                }
                                case R.string.share: {
                                    Analytics.getInstance().logEvent("UI.Click.SettingAct.Share");

                                    // The explicit Context cast selects the overload that takes a
                                    // Context.
                                    AppUtils.showShareToast((Context) SettingAct.this);
                                    break;
                                }
                                case R.string.about: {
                                    Analytics.getInstance().logEvent("UI.Click.SettingAct.About");

                                    Intent intent = new Intent(SettingAct.this, SettingAboutAct.class);
                                    startActivityForResult(intent, 0);

                                    break;
                                }
                                case R.string.feedback: {
                                    Analytics.getInstance().logEvent("UI.Click.SettingAct.Feedback");
                                    AppUtils.launchFeedback(SettingAct.this,105,SettingFeedbackAct.SubmitType.NORMAL,SettingFeedbackAct.FeedbackType.NORMAL,null);
                                    break;
                                }
                                case R.string.check_update: {
                                    Analytics.getInstance().logEvent("UI.Click.SettingAct.Update");
                                    new UpdateChecker().check(SettingAct.this,true);
                                    break;
                                }
                                case R.string.clean_cache: {
                                    Analytics.getInstance().logEvent("UI.Click.SettingAct.CleanCache");
                                    AppUtils.runMaintenanceAction();
                                    break;
                                }
                                case R.string.change_theme: {
                                    Analytics.getInstance().logEvent("UI.Click.SettingAct.AlterTheme");
                                    AppUtils.switchTheme(SettingAct.this);
                                    break;
                                }
                            }
                        }
                    });

                    break;
                }
                case CHECKBOX: {
                    TextView item_name = convertView.findViewById(R.id.item_name);
                    TextView item_text = convertView.findViewById(R.id.item_text);
                    item_name.setText(item.title);
                    if( item.subtitle == null ) {
                        item_text.setVisibility(View.GONE);
                    } else {
                        item_text.setVisibility(View.VISIBLE);
                        item_text.setText(item.subtitle);
                    }

                    final CheckBox box = convertView.findViewById(R.id.check_box);
                    // The old listener is removed before setChecked; otherwise restoring state on
                    // a recycled box would fire the previous row's listener and store the value
                    // under that row's key.
                    box.setOnCheckedChangeListener(null);
                    // Stores the checkbox state under the given preference key
                    class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {
                        /**
                         * The preference key this listener writes; it is fixed for each row when
                         * the row is bound.
                         */
                        String prefKey;
                        public PrefCheckListener(String prefKey) {
                            this.prefKey = prefKey;
                        }
                        @Override
                        public void onCheckedChanged(CompoundButton et, boolean b) {
                            PrefsStore.getInstance().setBoolean(prefKey, b);
                        }
                    }
                    switch ( item.title ) {
                        case R.string.push_onoff: {
                            // This event is logged whenever the row is bound in getView, not when
                            // the box is toggled.
                            Analytics.getInstance().logEvent("UI.Click.SettingAct.PushState");
                            // An unset key reads as true, so on first launch the box shows checked
                            // without anything being stored.
                            box.setChecked( PrefsStore.getInstance().getBoolean("push_state", true) );
                            box.setOnCheckedChangeListener( new PrefCheckListener("push_state") );
                            break;
                        }
                        case R.string.wifi_display_pic: {
                            Analytics.getInstance().logEvent("UI.Click.SettingAct.OnlyWifi");
                            // Same pattern as push_state under its own key, also defaulting to
                            // true.
                            box.setChecked( PrefsStore.getInstance().getBoolean("only_wifi_display_large_pic", true) );
                            box.setOnCheckedChangeListener( new PrefCheckListener("only_wifi_display_large_pic") );
                            break;
                        }
                    }
                    // A tap anywhere on the row flips the box, which fires the PrefCheckListener
                    // attached above and saves the new value.
                    convertView.setOnClickListener( new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            // The box is captured as a final local so that each row's listener
                            // toggles its own checkbox.
                            box.setChecked(!box.isChecked());
                        }
                    });
                    break;
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int i) {
            // Returns the raw ItemType code; the rows in use give 2, 4 and 6.
            return items.get(i).type.getCode();
        }

        @Override
        public int getViewTypeCount() {
            // COUNT's code, 7, is reported as the number of view types.
            return ItemType.COUNT.getCode();
        }
    }


}
