/*
 * Lets the user choose which wiki keywords, grouped by category, filter the encyclopedia, and
 * saves that choice to preferences. onCreate restores the saved filter as selected keywords.
 * loadKeywords then merges the server's sections into the same categories list, which
 * FilterAdapter draws as rows of tappable chips. Each selection change (chip tap, reset, options
 * item) rebuilds selectedCategories and selectedIds and reschedules searchRunnable 500 ms later;
 * searchRunnable asks the server how many posts match and shows the count. onCommit writes the
 * selection back under the same preference key only when it differs from the loaded set, then
 * finishes with RESULT_OK.
 */
package com.lorsalix.petlove.view.editor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.AppUtils.ThrottledViewClickListener;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;
import com.lorsalix.petlove.view.ThemedActivity;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

// 百科过滤器
public class EditorWikiFilterAct extends ThemedActivity {

    /**
     * Created with the activity, so posted runnables run on the UI thread; it debounces
     * searchRunnable and drives the loading indicator, and onBackPressed drops pending searches
     * from it.
     */
    private Handler handler = new Handler();

    private FilterAdapter adapter;
    private ListView listView;
    private Button resetButton;
    private Button commitButton;
    private TextView postNumberView;

    /**
     * Categories in display order, read by FilterAdapter; each keyword's selected flag decides its
     * chip style. Filled first from the saved filter, then merged with server sections.
     */
    private ArrayList<Category> categories = new ArrayList<>();

    /**
     * Per-category copies holding the keywords currently in the filter; searchRunnable queries
     * them and onCommit saves them. Copies share Keyword objects with categories but own their
     * lists, so a removal from one list leaves the other intact.
     */
    private ArrayList<Category> selectedCategories = new ArrayList<>();
    private TreeSet<Integer> selectedIds = new TreeSet<>();
    /**
     * Ids from the saved filter, filled only in onCreate; onCommit compares selectedIds against
     * this baseline to detect a change.
     */
    private TreeSet<Integer> allIds = new TreeSet<>();
    /**
     * Decides what the options item does next: false means select everything, true means clear
     * everything. The server merge also sets it.
     */
    private boolean allSelected = false;

    /**
     * Options item clicks closer together than this are ignored; lastClickTime holds the time of
     * the last accepted click.
     */
    long clickIntervalMs = 1000;
    long lastClickTime  = 0;

    //region ================== 构造 ==================

    public EditorWikiFilterAct( ) {
        super(EditorWikiFilterAct.class.getName());
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editor_wiki_filter_act);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        // The toolbar's own title is blanked because the screen title goes into the separate title
        // view set below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(ViewUtils.tintDrawable(
            context,
            R.drawable.vec_tbar_back,
            R.attr.cr_toolbar_widget
        ));
        // Back goes through onBackPressed so a pending search is cancelled before leaving.
        toolbar.setNavigationOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick( View v ) {
                Analytics.getInstance().trackEvent("UI.Click.EditorWikiFilterAct.Back");
                onBackPressed();
            }
        });

        TextView title = findViewById(R.id.title);
        title.setText(R.string.editor_title_wikiFilter);

        adapter = new FilterAdapter();
        listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // Rows are disabled through isEnabled, so only each chip's own listener reacts to taps.
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);

        resetButton = findViewById(R.id.btn1);
        commitButton = findViewById(R.id.btn2);
        postNumberView = findViewById(R.id.post_number);

        resetButton.setOnClickListener(new ThrottledViewClickListener() {
            @Override
            public void onThrottledClick( View view ) {
                Analytics.getInstance().trackEvent("UI.Click.EditorWikiFilterAct.Reset");

                // Clears both selection sets and every keyword flag; allIds and allSelected are
                // left as they are.
                selectedIds.clear();
                selectedCategories.clear();
                for( Category category : categories ) {
                    for( Keyword keyword : category.keywords ) {
                        keyword.selected = false;
                    }
                }
                adapter.notifyDataSetChanged();

                // Removing before posting coalesces taps within 500 ms into a single count
                // request.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 500);

                // selectedIds is empty here, so the reset button gets its no-selection style.
                ViewUtils.applyButtonStyle(resetButton, selectedIds.size() != 0, false, false);
            }
        });

        // The saved value maps category title to an array of {id, name}, the same shape onCommit
        // writes. The "{}" default yields no categories, and OrderedField keeps categories in
        // their saved order.
        String preData = "{}";
        preData = PrefsStore.getInstance().getString("Logic.Encyclopedia.Filter", preData);
        try {
            JSONObject jsonObject = JSON.parseObject(preData, Feature.OrderedField);
            Set<String> titles = jsonObject.keySet();
            for( String title2 : titles ) {
                JSONArray keywordsJson = jsonObject.getJSONArray(title2);
                ArrayList<Keyword> keywords = new ArrayList<>();
                for( int i=0;i<keywordsJson.size();i++ ) {
                    JSONObject kwJson = keywordsJson.getJSONObject(i);
                    Keyword kw = new Keyword();
                    // An entry without an id makes the Integer unboxing throw, which lands in the
                    // catch below.
                    kw.id = kwJson.getInteger("id");
                    kw.name = kwJson.getString("name");
                    // Every saved keyword starts selected, and allIds records the saved set as the
                    // baseline.
                    kw.selected = true;
                    keywords.add(kw);
                    allIds.add(kw.id);
                }
                Category category = new Category();
                category.title = title2;
                category.keywords.addAll(keywords);
                categories.add(category);

                // The copy shares these Keyword objects, so later flag changes are visible through
                // both lists.
                Category sCategory = new Category(category);
                selectedCategories.add(sCategory);
            }

            selectedIds.addAll(allIds);
            ViewUtils.applyButtonStyle(resetButton, selectedIds.size() != 0, false, false);
        } catch( Exception e ) {
            AppUtils.showToast(R.string.editor_msg_wikiFilterPreDataError);
            onBackPressed();
            return;
        }

        adapter.notifyDataSetChanged();

        // The first count request uses the saved selection and is posted 500 ms out whether or not
        // the async merge has finished.
        loadKeywords();
        handler.postDelayed(searchRunnable, 500);
    }
    //endregion

    //region ================== 响应菜单项目 ==================
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Nothing is added to the menu here; returning true still lets it be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean res = true;

        // Example: a click accepted at t=5000 ms makes a click at 5600 return without effect,
        // while one at 6000 is handled.
        if (System.currentTimeMillis() - lastClickTime < clickIntervalMs) {
            return true;
        }
        lastClickTime = System.currentTimeMillis();

        // When allSelected is false, every keyword is flagged, its id collected and each category
        // copied into selectedCategories. When it is true, all flags clear and both sets stay
        // empty. The flag flips afterwards.
        selectedIds.clear();
        selectedCategories.clear();
        for( Category category : categories ) {
            for( Keyword keyword : category.keywords ) {
                if ( allSelected ) {
                    keyword.selected = false;
                } else {
                    keyword.selected = true;
                    selectedIds.add(keyword.id);
                }
            }
            if( !allSelected ) {
                Category sCategory = new Category(category);
                selectedCategories.add(sCategory);
            }
        }

        adapter.notifyDataSetChanged();
        allSelected = !allSelected;

        // Makes the system rebuild the menu through onCreateOptionsMenu.
        invalidateOptionsMenu();

        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);

        res = super.onOptionsItemSelected(item);

        return res;
    }

    @Override
    public void onBackPressed() {
        // Cancelling the queued search keeps a count request from starting while the activity
        // finishes.
        handler.removeCallbacks(searchRunnable);
        super.onBackPressed();
    }

    //endregion

    //region ================== 功能 ==================
    private void loadKeywords() {

        // 更新列表
        new AsyncTask() {
            @Override protected void onPreExecute( ) {
                // Commit stays inactive until the merge result arrives.
                ViewUtils.applyButtonStyle(commitButton, false, false, false);
                ViewUtils.showLoading(handler, activity);
            }

            @Override
            protected Object doInBackground( Object [] params ) {
                // Runs off the UI thread; a null config means there is nothing to merge.
                PostApi.PostList postList = AppMain.getInstance().getThemeConfig();

                if( postList == null ) {
                    AppUtils.showToast(R.string.editor_msg_wikiFilterLoadFailure);
                    return null;
                }

                return postList;
            }

            @Override
            protected void onPostExecute( Object obj ) {
                ViewUtils.hideLoading(handler, activity);
                ViewUtils.applyButtonStyle(commitButton, true, false, false);
                // On failure the categories restored from preferences stay as they are.
                if( obj == null ) {
                    return;
                }
                PostApi.PostList postList = (PostApi.PostList) obj;

                // Set once for all sections and cleared when a server keyword has no saved counterpart.
                allSelected = true;
                // For each server section, a saved category with the same title is looked up. Its
                // keywords are matched by name: a match keeps its Keyword object and is flagged
                // selected, while an unmatched tag gets a fresh unselected Keyword and clears
                // allSelected. Name and id are always taken from the server. Example: saved
                // Cats=[Food], server Cats=[Food, Toys] gives Food selected and Toys unselected,
                // and allSelected becomes false.
                for( int i=0;i<postList.posts.size();i++ ) {
                    PostApi.Section section = postList.posts.get(i);

                    Category curCategory = null;
                    for( Category category : categories ) {
                        if( TextUtils.equals(section.name, category.title) ) {
                            curCategory = category;
                            break;
                        }
                    }

                    ArrayList<Keyword> keywords = new ArrayList<>();
                    for( PostApi.Tag keyword : section.items ) {
                        Keyword kw = null;
                        if( curCategory != null ) {
                            for( Keyword kw2 : curCategory.keywords ) {
                                if( kw2.name.equals(keyword.name) ) {
                                    kw = kw2;
                                    kw2.selected = true;
                                    break;
                                }
                            }
                        }

                        if( kw == null ) {
                            kw = new Keyword();
                            allSelected = false;
                        }

                        kw.name = keyword.name;
                        kw.id = keyword.id;
                        keywords.add(kw);
                    }

                    // Refreshes the menu after each section as long as no unmatched keyword has
                    // been seen yet.
                    if( allSelected ) {
                        invalidateOptionsMenu();
                    }

                    Category newCategory = new Category();
                    newCategory.title = section.name;
                    newCategory.keywords.addAll(keywords);
                    // New sections are inserted at the server's index, so they follow server
                    // order. An existing category keeps its position and its list is replaced by
                    // the merged one. The copies in selectedCategories keep their own lists and
                    // are not touched.
                    if( curCategory == null ) {
                        categories.add(i, newCategory);
                    } else {
                        curCategory.keywords.clear();
                        curCategory.keywords.addAll(keywords);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Each selected category becomes one inner list of ids, e.g. Cats{3,7} and Dogs{9}
            // give [[3,7],[9]]; this grouping is what fetchPostCount receives.
            ArrayList<ArrayList<Integer>> selected = new ArrayList<>();
            for( Category category : selectedCategories ) {
                ArrayList<Integer> cate = new ArrayList<>();
                for( Keyword keyword : category.keywords ) {
                    cate.add(Integer.valueOf(keyword.id));
                }
                selected.add(cate);
            }

            // Runs on the handler's UI thread, so views are updated directly here; callback
            // results are applied through postCallback.
            ViewUtils.applyButtonStyle(commitButton, false, false, false);
            ViewUtils.showLoading(handler, activity);
            postNumberView.setText(R.string.editor_widget_wikiFilterPostLoading);
            try {
                PostApi.fetchPostCount(
                    PostApi.getTypeInfo(PetLoveUtils.ContentType.WIKI),
                    null,
                    selected,
                    PetLoveUtils.ContentType.WIKI.typeCode,
                    15,
                    new PostApi.Callback() {
                        // Records whether any response carried a count, so onComplete can show the
                        // empty text otherwise.
                        boolean hasResults = false;
                        @Override
                        public boolean onResponse(
                            CacheRequest[] cacheRequests, int index, ErrorCode err, final PostApi.Response response, boolean cached
                        ) {
                            // Only a good transport status together with a success code counts,
                            // and response.data is then read as the Integer post count.
                            if( PostApi.getStatusCode(err) && PostApi.isSuccessCode(response.code) ) {
                                hasResults = true;
                                postCallback(new PetLoveUtils.Callback(){
                                    @Override
                                    public void execute() {
                                        String str = getString(R.string.editor_widget_wikiFilterPostNumber);
                                        str = String.format(str, ((Integer)response.data).intValue());
                                        postNumberView.setText(str);
                                    }
                                });
                            }

                            return true;
                        }

                        @Override
                        public void onComplete(CacheRequest[] cacheRequests) {
                            // Always re-enables commit and hides the loading started above, even
                            // when no response succeeded.
                            postCallback(new PetLoveUtils.Callback() {
                                @Override
                                public void execute() {
                                    if (!hasResults) {
                                        postNumberView.setText(R.string.editor_widget_wikiFilterPostEmpty);
                                    }

                                    ViewUtils.applyButtonStyle(commitButton, true, false, false);
                                    ViewUtils.hideLoading(handler, activity);
                                }
                            });
                        }
                    }
                );
            } catch (Exception e) {
                // If starting the request throws, the loading state is undone here, but the number
                // view keeps its loading text.
                AppUtils.logException(e);
                ViewUtils.applyButtonStyle(commitButton, true, false, false);
                ViewUtils.hideLoading(handler, activity);
            }
        }
    };

    public void onCommit(View view) {
        boolean needsSave = true;
        // Saving is skipped only when the selection equals the loaded set. Example: with loaded
        // {3,7}, a selection of {7,3} shows the no-change toast, while {3} or {3,9} is saved.
        if (selectedIds.size() == allIds.size()) {
            needsSave = false;
            for (Integer i : selectedIds) {
                if (!allIds.contains(i)) {
                    needsSave = true;
                    break;
                }
            }
        }

        if ( needsSave ) {
            try {
                // The ordered JSONObject keeps categories in selection order, which onCreate reads
                // back with OrderedField.
                JSONObject jsonObject = new JSONObject(true);
                for (Category category : selectedCategories) {
                    JSONArray keywordsJson = new JSONArray();
                    for (Keyword keyword : category.keywords) {
                        // Only keywords still flagged are written, and categories left with none
                        // are omitted, so an empty selection saves "{}".
                        if (!keyword.selected)
                            continue;

                        JSONObject keywordJson = new JSONObject(true);
                        keywordJson.put("id", Integer.valueOf(keyword.id));
                        keywordJson.put("name", keyword.name);
                        keywordsJson.add(keywordJson);
                    }

                    if (keywordsJson.size() == 0) {
                        continue;
                    }

                    jsonObject.put(category.title, keywordsJson);
                }

                PrefsStore store = PrefsStore.getInstance();
                store.setString("Logic.Encyclopedia.Filter", jsonObject.toString());
                // The stored last-read post id is reset to 0 together with the new filter.
                store.setInt("Logic.Encyclopedia.LastReadPostID", 0);

                // RESULT_OK is set only after a save; the no-change and exception paths leave the
                // result untouched.
                setResult(Activity.RESULT_OK);
                onBackPressed();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        } else {
            AppUtils.showToast(R.string.editor_msg_wikiFilterNoChange);
        }
    }

    //endregion

    private class Category {
        /**
         * Section title. Saved filters use it as the JSON key, and the server merge matches
         * sections against it.
         */
        private String title;
        private ArrayList<Keyword> keywords = new ArrayList<>();

        public Category() {

        }

        /**
         * Gives the copy a new list of the same Keyword objects: flag changes show in both, list
         * removals do not.
         */
        public Category( Category other ) {
            this.title = other.title;
            this.keywords.addAll(other.keywords);
        }

        @Override
        public boolean equals( Object o ) {
            // Equality compares titles only, and a Category with a null title equals nothing, not
            // even itself.
            Category other = (Category)o;
            if( title == null || other.title == null ) return false;
            return title.equals(other.title);
        }
    }

    /**
     * Keyword has no equals, so list removal in the chip listener matches by identity. Its name is
     * matched against server tags, and its id is used in searches and in the saved filter.
     */
    private class Keyword {
        private String name;
        private boolean selected;
        private int id;
    }

    /**
     * Produces one row per category, and the row's chips are rebuilt on every getView call.
     */
    private class FilterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem( int position ) {
            return categories.get(position);
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public boolean isEnabled( int position ) {
            return false;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            final Category category = categories.get(position);
            if( convertView == null ) {
                convertView = LayoutInflater.from(context).inflate(R.layout.editor_wiki_filter_item, null);
            }

            TextView tv1 = convertView.findViewById(R.id.tv1);
            tv1.setText(category.title);

            LinearLayout flowLayout = convertView.findViewById(R.id.flowLayout);
            // The chip listener reads this tag through the chip's parent to find which category
            // was tapped.
            flowLayout.setTag(category);
            // A recycled row still holds another category's chips, so they are cleared before
            // re-adding.
            flowLayout.removeAllViews();

            for( Keyword keyword : category.keywords ) {
                final TextView chip = new TextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Margins are 3 dp left and right, 5 dp top and bottom; the padding below is 20 dp
                // horizontal and 1 dp vertical.
                layoutParams.setMargins(
                    ViewUtils.dpToPx(context, 3), ViewUtils.dpToPx(context, 5),
                    ViewUtils.dpToPx(context, 3), ViewUtils.dpToPx(context, 5)
                );
                chip.setLayoutParams(layoutParams);
                chip.setTextSize(15);
                chip.setPadding(
                    ViewUtils.dpToPx(context, 20), ViewUtils.dpToPx(context, 1),
                    ViewUtils.dpToPx(context, 20), ViewUtils.dpToPx(context, 1)
                );
                chip.setText(keyword.name);
                chip.setTag(keyword);
                chip.setGravity(Gravity.CENTER);
                flowLayout.addView(chip);

                if( keyword.selected ) {
                    // The selected style is applied from a runnable posted to the chip, so it
                    // takes effect on a later UI pass after the chip is added.
                    chip.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.applyButtonStyle(chip, true, true, true);
                        }
                    });
                } else {
                    chip.setTextColor(ViewUtils.getThemeColor(context, R.attr.cr_text_normal));
                    chip.setBackgroundDrawable(null);
                }

                chip.setOnClickListener(new ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick( View v ) {
                        Analytics.getInstance().trackEvent("UI.Click.EditorWikiFilterAct.KeyWord");

                        // The chip's parent is the flowLayout tagged with its category in getView.
                        Category category = (Category) ((View)(v.getParent())).getTag();
                        Keyword keyword = (Keyword) v.getTag();
                        keyword.selected = !keyword.selected;

                        // Selecting a chip makes its keyword the only selected one across all
                        // categories, and the list is redrawn to restyle the other chips.
                        // Deselecting restyles just this chip.
                        if (keyword.selected) {
                            for (Category other : categories) {
                                for (Keyword keyword2 : other.keywords) {
                                    if (keyword2 == keyword)
                                        continue;
                                    keyword2.selected = false;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            chip.setTextColor(ViewUtils.getThemeColor(context, R.attr.cr_text_normal));
                            v.setBackgroundDrawable(null);
                        }


                        // Selecting rebuilds the selection sets to hold only this keyword;
                        // deselecting removes just this keyword from them.
                        if( keyword.selected ) {
                            // Selecting rebuilds both sets to hold just this keyword, in a new
                            // Category that carries the tapped category's title.
                            selectedCategories.clear();
                            selectedIds.clear();
                            Category sCategory = new Category();
                            sCategory.keywords.add(keyword);
                            sCategory.title = category.title;
                            selectedCategories.add(sCategory);
                            selectedIds.add(keyword.id);
                        } else {
                            // The backward loop lets removal at index i skip nothing. A selected
                            // category left empty is dropped, so it is not sent or saved.
                            selectedIds.remove(keyword.id);
                            for( int i = selectedCategories.size() - 1; i >= 0; i-- ) {
                                Category sCategory = selectedCategories.get(i);
                                sCategory.keywords.remove(keyword);
                                if( sCategory.keywords.isEmpty() ) {
                                    selectedCategories.remove(i);
                                }
                            }
                        }

                        ViewUtils.applyButtonStyle(resetButton, selectedIds.size() != 0, false, false);

                        // Debounced like the reset button, so rapid chip taps produce one count
                        // request.
                        handler.removeCallbacks(searchRunnable);
                        handler.postDelayed(searchRunnable, 500);
                    }
                });
            }

            return convertView;
        }
    }
}
