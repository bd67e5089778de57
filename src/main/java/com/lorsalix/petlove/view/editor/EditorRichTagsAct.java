/*
 * Lets the user pick tags for a post draft owned by an EditorRichTextAct, which is handed in
 * through an extra. Typing in the edit box schedules a delayed tag search. Its results fill a
 * popup list, and tapping a result appends it to the selected list, where each row's icon removes
 * it again. Tags are read from the draft's parallel id and name lists after the first layout pass.
 * They are written back on back press, before publishing and after a failed publish. The publish
 * menu title is dimmed while nothing is selected, and publishing is handed to the editor activity
 * through a callback.
 */
package com.lorsalix.petlove.view.editor;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.view.ThemedActivity;

import java.util.ArrayList;

public class EditorRichTagsAct extends ThemedActivity {

    /**
     * Adapter for the search-result popup; its list is the same ArrayList instance as
     * searchResults, so clearing or filling that field shows here after notifyDataSetChanged.
     */
    private class PopupTagAdapter extends BaseAdapter {

        private ArrayList<PostApi.Tag>  items;

        PopupTagAdapter( ArrayList<PostApi.Tag> items ) { this.items = items; }


        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row is inflated only when no recycled view is offered; a recycled row keeps its
            // layout and gets fresh data and a fresh listener below.
            if( convertView == null ) {
                LayoutInflater      mInflater   = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.editor_rich_tags_popup_item, null);
            }

            final PostApi.Tag   t = items.get(position);
            // The tag is stored on the row so the click handler reads the tag of the row's current
            // position, not the one it was first inflated for.
            convertView.setTag(t);

            convertView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().trackEvent("UI.Click.EditorRichTagsAct.SelectTag" );
                    PostApi.Tag tag = (PostApi.Tag)v.getTag();

                    boolean hasAdded = false;
                    // Duplicates are found by id, not by object identity, because tags loaded from
                    // the draft are new objects; a search result with id 7 is refused if a loaded
                    // tag with id 7 is already selected.
                    for( PostApi.Tag t : selectedTags ) {
                        if( t.id == tag.id ) {
                            hasAdded = true;
                            break;
                        }
                    }

                    if(  hasAdded ) {
                        AppUtils.showToast(R.string.editor_msg_richTagHasAdded);
                    } else {
                        selectedTags.add(tag);
                        publishMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_publish, R.attr.cr_foreground ));
                        selectedAdapter.notifyDataSetChanged();
                        // Clearing the text afterwards fires onTextChanged with empty text, which
                        // also drops any pending search.
                        dismissPopup();
                        // 重置搜索框
                        editText.setText("");
                    }
                }
            }); // convertView.setOnClickListener()

            TextView tv = convertView.findViewById(R.id.tv1);
            tv.setText(t.name);

            return convertView;
        }

    } // ~PopupTagAdapter

    /**
     * Adapter over selectedTags; each row's icon removes its tag and dims the publish title once
     * the list becomes empty.
     */
    private class SelectedTagAdapter extends BaseAdapter {

        private ArrayList<PostApi.Tag>  tags;

        SelectedTagAdapter( ArrayList<PostApi.Tag> tags ) {
            this.tags = tags;
        }


        @Override
        public int getCount() { return tags.size(); }

        @Override
        public Object getItem(int position) { return tags.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if( convertView == null ) {
                LayoutInflater      mInflater   = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.editor_rich_tags_item, null);
            }

            final PostApi.Tag   t = tags.get(position);
            convertView.setTag(t);

            TextView tv = convertView.findViewById(R.id.tv1);
            tv.setText(t.name);

            ImageView iv = convertView.findViewById(R.id.iv1);
            // The icon carries the tag itself, so removal uses the tag of the row that was tapped.
            iv.setTag(t);
            iv.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().trackEvent("UI.Click.EditorRichTagsAct.RemoveTag" );
                    PostApi.Tag tag = (PostApi.Tag)v.getTag();

                    // ArrayList.remove(Object) drops the first element equal to the tapped tag,
                    // which is the object this row was built from.
                    tags.remove(tag);
                    if( tags.size() == 0 ) {
                        publishMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_publish, R.attr.cr_text_light ));
                    }
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

    } // ~SelectedTagAdapter


    /**
     * Key passed to AppUtils.removeExtra in onCreate; the object stored under it is cast to
     * EditorRichTextAct, whose postData is the draft edited here.
     */
    public static final String      EXTRA_POSTDATA    = EditorRichTagsAct.class.getName()+".POSTDATA";    // Object

    /**
     * Built when the activity object is constructed, so it runs posted work on the main thread; it
     * debounces searches and delivers search results.
     */
    private Handler                 handler             = new Handler();
    private EditorRichTextAct       richTextAct;                                    //
    private RichDataCache.PostDraft postData;                                       //
    private MenuItem                publishMenuItem;                                // 发布按钮

    private ArrayList<PostApi.Tag>          searchResults   = new ArrayList<>();    // 搜索结果列表
    private EditorRichTagsAct.PopupTagAdapter popupAdapter  = new PopupTagAdapter(searchResults);  // 标签搜索结果Adapter
    /**
     * Starts at -1 and is handed to PostApi.cancelTask before every new search, then replaced by
     * the new request's id.
     */
    private long                            searchRequestId = -1;                   // 当前搜索请求

    private ArrayList<PostApi.Tag>                  selectedTags    = new ArrayList<>();    // 已选标签列表
    private EditorRichTagsAct.SelectedTagAdapter    selectedAdapter = new SelectedTagAdapter(selectedTags);  // 已选标签Adapter

    private EditText                editText;                       // 输入框
    private PopupWindow             popupWindow;                    //


    // 防止触发太快
    long                    clickIntervalMillis = 1000;
    /**
     * Starting at 0 lets the first menu click always pass the one-second throttle in
     * onOptionsItemSelected.
     */
    long                    lastClickTime       = 0;

    public EditorRichTagsAct() {
        super(EditorRichTagsAct.class.getName());
    }

    // 返回时保存已选标签
    @Override
    public void onBackPressed() {
        // The toolbar back button comes through here too, so both ways back save the selection.
        saveSelectedTags();
        super.onBackPressed();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_rich_tags_act);

        // 读取数据

        richTextAct = (EditorRichTextAct) AppUtils.removeExtra(EXTRA_POSTDATA);
        if( richTextAct == null ) {
            finish();
            return;
        }
        // postData refers to the editor's own draft object, so saveSelectedTags writes straight
        // into what the editor will publish.
        postData    = (RichDataCache.PostDraft)richTextAct.postData;

        // 标题
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable( context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget ));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.EditorRichTagsAct.Back" );
                // Goes through onBackPressed so a toolbar back tap also saves the selection.
                onBackPressed();
            }
        });

        TextView titleText  = findViewById(R.id.title);
        titleText.setText(R.string.editor_title_editorRichTags);

        // 编辑框
        editText    = findViewById(R.id.et1);
        editText.addTextChangedListener(textWatcher);

        // 用来显示已选标签列表的LisView
        ListView listView   = findViewById(R.id.listView);
        listView.setAdapter(selectedAdapter);

        // 读入已选择的标签
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                loadSelectedTags();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        getMenuInflater().inflate(R.menu.menu_1, menu);
        publishMenuItem = menu.findItem(R.id.menuItem1);
        // Sets the title colour from the current count, covering a menu created after the tags
        // were already loaded.
        if( selectedTags.size() == 0 ) {
            publishMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_publish, R.attr.cr_text_light ));
        } else {
            publishMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_publish, R.attr.cr_foreground ));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 防止过快点击，触发过多请求
        if( (System.currentTimeMillis()-lastClickTime) < clickIntervalMillis ) {
            return true;
        }
        lastClickTime   = System.currentTimeMillis();

        final MenuItem menuItem = item;
        if(menuItem.getItemId() == R.id.menuItem1 ) {
            // 标签非空检测
            if( selectedTags.size() == 0 ) {
                AppUtils.showToast(R.string.editor_msg_richNeedTag);
                return false;
            }

            // 回写标签到PostDraft
            saveSelectedTags();

            // 关闭自己
            finish();

            // 去发布
            richTextAct.publishContent(new EditorRichTextAct.PublishCallback() {
                @Override
                public void onPublishResult(boolean isSuc) {
                    if( isSuc ) {
                        // 关闭自己
                        finish();
                        // 关闭我爹
                        richTextAct.setResult(RESULT_OK);
                        richTextAct.finish();
                    } else {
                        saveSelectedTags();
                    }
                }
            });

        }

        // Every item, including the publish item after publishing starts, still reaches the
        // superclass handler.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Appends without clearing; index i of subTagIds pairs with index i of subTagNames, so the
     * names list must be at least as long as the ids list.
     */
    private void loadSelectedTags() {
        for( int i = 0; i < postData.subTagIds.size(); i ++ ) {
            PostApi.Tag tag = new PostApi.Tag();
            tag.id      = postData.subTagIds.get(i);
            tag.name    = postData.subTagNames.get(i);
            selectedTags.add(tag);
        }
        selectedAdapter.notifyDataSetChanged();
        // If the menu already exists, its title is brightened here once loaded tags are present.
        if( publishMenuItem != null && selectedTags.size() > 0 ) {
            publishMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_publish, R.attr.cr_foreground ));
        }
    }

    /**
     * Replaces the draft's lists with the current selection in the same order, keeping ids and
     * names paired by index.
     */
    private void saveSelectedTags() {
        postData.subTagIds.clear();
        postData.subTagNames.clear();
        for( PostApi.Tag t : selectedTags ) {
            postData.subTagIds.add(t.id);
            postData.subTagNames.add(t.name);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                      弹出搜索结果
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void showPopup( View target ) {

        // A window is built only when none is showing; later results just refresh popupAdapter
        // through the existing list.
        if( popupWindow == null ) {

            // 蒙版
            final View dimView = new View(context);
            // Black at alpha 100 of 255 over the whole root view; the dismiss listener removes it
            // again.
            dimView.setBackgroundColor( Color.argb(100, 0, 0, 0));

            // 低下视图
            final ViewGroup rootView     = (ViewGroup) findViewById(android.R.id.content).getRootView();
            rootView.addView(dimView);

            // 弹窗尺寸
            int contentHeight   = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Integer division rounds the width down to a multiple of 5: an anchor 1083 px wide
            // gives 216*5 = 1080.
            int contentWidth    = (target.getWidth()/5)*5;

            // 初始化弹窗并显示
            View    popupView   = getLayoutInflater().inflate(R.layout.editor_rich_tags_popup, null);

            // Created non-focusable, so keystrokes keep going to editText while the popup is open.
            popupWindow                 = new PopupWindow(popupView, contentWidth, contentHeight, false);
            // A background drawable is set so taps outside the popup can dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setOnDismissListener( new PopupWindow.OnDismissListener(){
                @Override
                public void onDismiss() {
                    // Clearing the field lets the next showPopup build a new window and dim view.
                    popupWindow = null;
                    rootView.removeView(dimView);
                }
            });

            ListView listView = popupView.findViewById(R.id.listView);

            listView.setAdapter(popupAdapter);

            // Centres the popup under the anchor: with widths 1083 and 1080 the x offset is
            // (1083-1080)/2 = 1.
            int x_off = ( target.getWidth()-popupWindow.getWidth() ) / 2;
            int y_off = 20;
            popupWindow.showAsDropDown(target, x_off, y_off);
        }
    }

    /**
     * Dismissing runs the listener above, which nulls popupWindow and removes the dim view; with
     * no window this does nothing.
     */
    private void dismissPopup() {
        if( popupWindow != null ) {
            popupWindow.dismiss();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                      搜索请求
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // 监听
    TextWatcher textWatcher  =  new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit removes the pending search and reposts it 500 ms out, so typing three
            // letters quickly yields one search for the whole word.
            if( s.length() > 0 ) {
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 500);
            } else {
                // Empty text cancels the pending search and hides the popup; old results stay in
                // searchResults until the next search clears them.
                handler.removeCallbacks(searchRunnable);
                dismissPopup();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    // 延迟搜索，避免同时发出太多请求
    Runnable    searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String keyword  = editText.getEditableText().toString();
                //进行搜索
                searchResults.clear();
                popupAdapter.notifyDataSetChanged();
                PostApi.cancelTask( searchRequestId );
                searchRequestId = PostApi.searchTag( keyword, false, false, new int[]{2}, 0, 20, searchCallback );
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
    };

    PostApi.Callback searchCallback    =  new PostApi.Callback() {
        @Override
        public boolean onResponse( CacheRequest[] reqs, int idx, HttpDispatcher.ErrorCode ec, PostApi.Response response, boolean isCache ) {
            // response.code is read only when the error code check passes, thanks to short-circuit
            // evaluation; on failure a toast is shown and false is returned.
            if( !PostApi.getStatusCode(ec) || !PostApi.isSuccessCode(response.code) ) {
                AppUtils.showToast(R.string.editor_msg_richTagSearchFailure);
                return false;
            }
            final ArrayList<PostApi.Tag>  tags    = (ArrayList<PostApi.Tag>)response.data;
            // An empty result adds nothing and opens no popup; a popup already open keeps showing
            // the list cleared by searchRunnable.
            if( tags.size() > 0 ) {
                // Posted to the handler made on the UI thread, since the list, adapter and popup
                // must be touched there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchResults.addAll(tags);
                        popupAdapter.notifyDataSetChanged();
                        // The popup is anchored to the edit box's parent view, and its width comes
                        // from that view.
                        showPopup(((View)editText.getParent()));
                    }
                });
            }
            return true;
        }
    };

}
