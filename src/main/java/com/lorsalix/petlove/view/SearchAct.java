/*
 * Runs a search screen with three layers over one text box: a history list, a suggestion overlay
 * and a paged result list, switched by setMode. Typing is debounced by 500 ms before
 * searchRunnable asks PostApi for matching tags, and a reply only fills the suggestion overlay
 * when the suggestList tag still equals keyword. Submitting clears the results, records the query
 * in history and calls refreshListener.onRefresh. That starts a SearchTask, whose background
 * request collects one page and posts onPostExecute to mainHandler to merge it into resultItems.
 * Every PostApi request id is kept in pendingIds under taskLock, so onDestroy can cancel what is
 * still running.
 */
package com.lorsalix.petlove.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.view.detail.DetailNewsAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SearchAct extends ThemedActivity {
    private EditText searchEdit;
    private ViewGroup historyLayout;
    private ListView  historyList;
    private ListView  suggestList;
    private ViewGroup resultLayout;
    private RefreshListView resultList;
    private ImageViewLoader imageLoader;
    private ImageView clearButton;
    private MenuItem  searchMenuItem;
    private ResultAdapter resultAdapter;

    /**
     * Current query text, read by suggestion highlighting, by searchRunnable and by SearchTask's
     * worker thread. It is set on every text change, reset on back and overwritten on submit.
     */
    private String keyword;

    /**
     * The only page task allowed to feed resultItems: each refresh or load-more cancels it before
     * replacing it, so a superseded task's onPostExecute returns early.
     */
    private SearchTask searchTask;
    /**
     * Number of items requested per page. A page shorter than this marks the end of the data in
     * onPostExecute.
     */
    private final int pageSize = 10;

    /**
     * Ids of outstanding PostApi requests, added once a request has started and removed on
     * completion or cancel, always through taskLock. onDestroy cancels whatever is left.
     */
    private TreeSet<Long> pendingIds = new TreeSet<>();
    private ReentrantLock taskLock    = new ReentrantLock();
    /**
     * Guards the clear-and-append of resultItems in onPostExecute.
     */
    private ReentrantLock resultLock  = new ReentrantLock();

    /**
     * True from the moment the suggestion overlay fades in until 300 ms after a fade-out starts,
     * when the delayed runnable in setMode clears it.
     */
    private boolean suggestShown = false;

    /**
     * Backs the history adapter with the most recent query at index 0, and is kept in step with
     * the history stored through PostApi.
     */
    private ArrayList<String>            historyItems   = new ArrayList<>();
    private ArrayList<String>            suggestItems   = new ArrayList<>();
    /**
     * Loaded result pages in load order. Its size is the offset for the next page and its last
     * item's id is the cursor.
     */
    private ArrayList<PostApi.BoardItem> resultItems    = new ArrayList<>();
    private ViewGroup suggestLayout;

    public SearchAct() {
        super( SearchAct.class.getName() );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.search_act );
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle( "" );
        setSupportActionBar( toolbar );

        Drawable back = ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget );
        toolbar.setNavigationIcon( back );

        toolbar.setNavigationOnClickListener( new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick( View v ) {
                Analytics.getInstance().logEvent( "UI.Click.SearchAct.Back" );
                onBackPressed();
            }
        } );

        imageLoader = AppMain.getInstance().getImageLoader();

        View searchBar = findViewById( R.id.search_bar );
        // The search bar background is recoloured in place from the theme. This cast requires the
        // drawable to be a GradientDrawable, and any other type throws ClassCastException here.
        GradientDrawable background = (GradientDrawable)searchBar.getBackground();
        background.setColor( ViewUtils.getThemeColor( context, R.attr.cr_foreground_light ) );

        searchEdit = findViewById( R.id.searchEdit );
        searchEdit.setHint( R.string.search_hint );

        searchEdit.addTextChangedListener( searchWatcher );
        // 在输入框失去焦点时退出
        searchEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                // Losing focus is handled like back: a non-empty box is cleared and history is
                // shown, while an empty box closes the screen.
                if( !hasFocus )
                    onBackPressed();
            }
        } );
        searchEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                boolean ret = false;
                // The Send IME action or a hardware Enter submits. The event is null for plain IME
                // actions, hence the null check, and && binds tighter than ||, so the key test
                // applies only to a non-null event.
                if( actionId == EditorInfo.IME_ACTION_SEND || event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER ) {
                    // onThrottledClick in searchClickListener never reads its view argument, so
                    // null is passed.
                    searchClickListener.onClick( null );
                    ret = true;
                }

                return ret;
            }
        } );

        clearButton = findViewById( R.id.searchClear );
        clearButton.setVisibility( View.GONE );

        clearButton.setOnClickListener( new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick( View v ) {
                Analytics.getInstance().logEvent( "UI.Click.SearchAct.SearchClear" );
                // The keyboard is hidden before the text is cleared. The cleared text then reaches
                // searchWatcher with length 0, which switches to HISTORY mode without a lookup.
                InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
                if (imm.isActive())
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                searchEdit.setText("");
            }
        } );

        historyLayout = findViewById( R.id.layoutHistory );
        historyList   = findViewById( R.id.listHistory );

        // 历史记录列表
        historyList.setEmptyView( findViewById( R.id.emptyHistory ) );
        // The stored history is loaded once. After that, removals, clears and additions update
        // both this list and the PostApi store.
        historyItems.addAll( PostApi.getSearchHistory() );
        historyList.setAdapter(new ArrayAdapter<String>( context, R.layout.search_item_history , R.id.tv1, historyItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                View removeButton = view.findViewById( R.id.iv1 );
                // The row position is stored on the remove button each time the row is bound, so a
                // recycled row always removes the entry it currently shows.
                removeButton.setTag( position );
                removeButton.setOnClickListener( new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick( View v ) {
                        Analytics.getInstance().logEvent( "UI.Click.SearchAct.Remove" );
                        // The cast to int selects remove(int index). Without it the Integer tag
                        // would call remove(Object) and search for an Integer in a list of
                        // strings.
                        String item = historyItems.remove( (int)v.getTag() );
                        ((BaseAdapter)historyList.getAdapter()).notifyDataSetChanged();
                        PostApi.removeSearchHistory(item);
                    }
                } );
                return view;
            }
        } );

        // 历史记录列表
        historyList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the text fires searchWatcher, so picking a history entry schedules a
                // suggestion lookup for it 500 ms later rather than running a search.
                searchEdit.setText(historyItems.get(position));
                searchEdit.setSelection(historyItems.get(position).length());
            }
        } );

        ((ImageView)findViewById( R.id.clearHistory )).setOnClickListener( new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick( View v ) {
                Analytics.getInstance().logEvent( "UI.Click.SearchAct.ClearHistory" );
                PostApi.clearSearchHistory();
                historyItems.clear();
                ((BaseAdapter)historyList.getAdapter()).notifyDataSetChanged();
            }
        } );

        suggestLayout = findViewById( R.id.layoutSuggest );
        suggestList = findViewById( R.id.listSuggest );
        suggestList.setAdapter( new ArrayAdapter<String>( context, R.layout.search_item_suggest, R.id.tv1, suggestItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // The last row hides its divider so the list does not end with a line.
                if( position == suggestItems.size() - 1 )
                    view.findViewById( R.id.divider ).setVisibility( View.INVISIBLE );
                else
                    view.findViewById( R.id.divider ).setVisibility( View.VISIBLE );

                TextView textView = view.findViewById( R.id.tv1 );

                String text = suggestItems.get( position );
                SpannableString sp = new SpannableString( text );

                // The keyword is read at draw time, so rows redrawn after more typing highlight
                // the newer text.
                String keyword = SearchAct.this.keyword;

                // The empty check keeps the loop below from spinning: String.indexOf with an empty
                // string never returns -1, so that loop would not end.
                if( !TextUtils.isEmpty( keyword ) ) {
                    int color = ViewUtils.getThemeColor( context, R.attr.cr_foreground );

                    // 高亮每一处匹配的关键字
                    for( int s = 0, p = text.indexOf( keyword, s ); p!=-1; p = text.indexOf( keyword, s ) ) {
                        sp.setSpan( new ForegroundColorSpan( color ), p, p+keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                        s = p + 1;
                    }
                }

                textView.setText( sp );

                return view;
            }
        } );

        suggestList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // The watcher is detached while the text is replaced so that picking a suggestion
                // does not schedule another lookup. keyword and the suggestList tag therefore keep
                // the typed text.
                searchEdit.removeTextChangedListener( searchWatcher );
                searchEdit.setText(suggestItems.get(position));
                searchEdit.setSelection(suggestItems.get(position).length());
                searchEdit.addTextChangedListener( searchWatcher );
                // currentMode is never SUGGEST, so this call fades the overlay out and restores
                // the history or result layer underneath.
                setMode( currentMode );
            }
        } );

        findViewById( R.id.hideSuggest ).setOnClickListener( new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick( View v ) {
                Analytics.getInstance().logEvent( "UI.Click.SearchAct.HideSuggest" );
                setMode( currentMode );
            }
        } );

        resultAdapter = new ResultAdapter();

        resultLayout = findViewById( R.id.layoutResult );
        resultList   = findViewById( R.id.listResult );

        resultList.setOnRefreshListener( refreshListener );
        resultList.setAdapter( resultAdapter );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels every request id still in pendingIds, read with taskLock, so callbacks for this
        // screen stop once it is gone.
        PostApi.cancelTasks( AppUtils.toLongArray( taskLock, pendingIds ) );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_1, menu );

        // Kept so searchWatcher can recolour the search title as the box becomes empty or
        // non-empty.
        searchMenuItem = menu.findItem( R.id.menuItem1 );
        searchMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_search, R.attr.cr_text_light ) );
        return true;
    }

    /**
     * A menu tap within clickIntervalMs of the last accepted tap is consumed without searching.
     */
    long lastClickTime = 0;
    long clickIntervalMs = 1000;

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // For example, a tap 400 ms after an accepted one returns true and does nothing, while a
        // tap 1200 ms after it is accepted and resets lastClickTime.
        if( System.currentTimeMillis()-lastClickTime < clickIntervalMs )
            return true;
        else lastClickTime = System.currentTimeMillis();

        // The selected item is not checked: any accepted menu tap submits the current text.
        searchClickListener.onClick( null );

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed() {
        // A non-empty box is cleared with the watcher detached and any pending lookup is dropped.
        // keyword and the suggestList tag are reset together, because they are the pair the
        // suggestion callback compares. Only a back press on an empty box closes the screen.
        if( searchEdit.length() > 0 ) {
            searchEdit.removeTextChangedListener( searchWatcher );
            searchEdit.setText( "" );
            searchEdit.addTextChangedListener( searchWatcher );
            messageHandler.removeCallbacks( searchRunnable );
            keyword = "";
            suggestList.setTag( keyword );

            // Returns to history, fading out the suggestion overlay if it is showing.
            setMode( SearchMode.HISTORY );

            InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
            if (imm.isActive())
                imm.hideSoftInputFromWindow(findViewById( android.R.id.content ).getWindowToken(),0);

        } else {
            finish();
        }
    }

    /**
     * HISTORY and RESULT are base layers recorded in currentMode. SUGGEST is an overlay that
     * setMode shows without changing currentMode.
     */
    enum SearchMode {
        HISTORY, SUGGEST, RESULT
    }
    private SearchMode currentMode = SearchMode.HISTORY;

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
            // The search title takes a light colour while the box is empty and the foreground
            // colour once it has text.
            if( s.length() == 0 ) {
                searchMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_search, R.attr.cr_text_light ) );
                clearButton.setVisibility( View.GONE );
            } else {
                searchMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_search, R.attr.cr_foreground ) );
                clearButton.setVisibility( View.VISIBLE );
            }

            // Debounce: each change cancels the pending lookup and reschedules it 500 ms later.
            // Typing "cat" quickly therefore yields one lookup, for "cat". Empty text skips the
            // lookup and returns straight to history.
            messageHandler.removeCallbacks( searchRunnable );
            keyword = s.toString();
            // The suggestList tag mirrors keyword. The suggestion callback shows results only
            // while the two are equal.
            suggestList.setTag( keyword );

            if( s.length() > 0 )
                messageHandler.postDelayed( searchRunnable, 500 );
            else
                setMode( SearchMode.HISTORY );
        }

        @Override
        public void afterTextChanged( Editable s ) {}
    };

    View.OnClickListener searchClickListener = new AppUtils.ThrottledViewClickListener() {
        @Override
        public void onThrottledClick( View v ) {
            Analytics.getInstance().logEvent( "UI.Click.SearchAct.Search" );

            // Reads the box itself, so the submitted query is exactly the displayed text.
            String keyword = searchEdit.getText().toString();

            // Empty input only shows a toast. Nothing is cleared and no request is made.
            if( TextUtils.isEmpty( keyword ) ) {
                AppUtils.showToast( R.string.search_msg_queryEmpty );
            }
            else {
                // The pending lookup is cancelled so suggestions do not pop up over the new
                // results.
                messageHandler.removeCallbacks( searchRunnable );
                ViewUtils.showLoading( messageHandler, activity );

                // Hides the suggestion overlay, if shown, over the current base layer.
                setMode( currentMode );

                // Clearing before onRefresh makes the new SearchTask see hadItems false. It then
                // shows the loading overlay and switches to RESULT once results arrive.
                resultItems.clear();
                resultAdapter.notifyDataSetChanged();
                resultLayout.setVisibility( View.GONE );

                // Set before the task starts: its worker thread reads keyword, which still holds
                // the typed text when a suggestion was picked.
                SearchAct.this.keyword = keyword;

                // Cancels any running task and fetches the first page, at offset 0 with no cursor.
                refreshListener.onRefresh();

                // History is updated unless the query is already at the top. The string returned
                // by addSearchHistory, when non-null, is removed from the visible list before the
                // query is inserted at index 0.
                if( historyItems.indexOf( SearchAct.this.keyword ) != 0 ) {
                    String item = PostApi.addSearchHistory(SearchAct.this.keyword);
                    if (item != null)
                        historyItems.remove(item);
                    historyItems.add(0, SearchAct.this.keyword);
                    ((BaseAdapter) historyList.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    };

    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Cancelling releases the previous request id, and the old task's onPostExecute then
            // returns early instead of merging a stale page.
            if( searchTask != null )
                searchTask.onCancel();

            searchTask = new SearchTask();
            // Offset 0 and cursor 0 request the first page, and cursor 0 sends no cursor string.
            searchTask.execute( 0, 0 );
        }

        @Override
        public void onLoadMore() {
            if( searchTask != null )
                searchTask.onCancel();

            searchTask = new SearchTask();
            // The item count is passed as the offset, e.g. after two full pages of 10 it is
            // 20. The second argument is the id of the last loaded item, or 0 when the list is
            // empty.
            int offset = resultItems.size();
            searchTask.execute(offset, offset==0?0:resultItems.get(offset-1).id);
        }
    };

    /**
     * Leaving the overlay fades the list out and hides its layout after 300 ms. The SUGGEST case
     * hides the base layers without touching currentMode, so a later setMode(currentMode) restores
     * what was underneath.
     */
    private void setMode( SearchMode mode ) {
        if( suggestShown && mode != SearchMode.SUGGEST ) {
            suggestList.startAnimation( AnimationUtils.loadAnimation( context, R.anim.fade_out_top ) );
            // The hide is deferred 300 ms so the fade-out animation can play. suggestShown stays
            // true until then, so a second call in that window starts the fade again.
            messageHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    suggestLayout.setVisibility( ViewGroup.INVISIBLE );
                    suggestShown = false;
                }
            }, 300 );
        }

        switch( mode ) {
        case HISTORY:
            historyLayout.setVisibility( View.VISIBLE );
            resultLayout.setVisibility( View.INVISIBLE );
            currentMode = SearchMode.HISTORY;

            break;

        case SUGGEST:
            historyLayout.setVisibility( View.INVISIBLE );
            suggestLayout.setVisibility( View.VISIBLE );
            resultLayout.setVisibility( View.INVISIBLE );

            // The fade-in runs only on the first show. While the overlay stays up, new suggestions
            // just refresh the rows.
            if( !suggestShown ) {
                suggestShown = true;
                ((ViewGroup)findViewById( R.id.layoutSuggest )).setVisibility( ViewGroup.VISIBLE );
                suggestList.startAnimation( AnimationUtils.loadAnimation(context, R.anim.fade_in_top));
            }

            break;

        case RESULT:
            historyLayout.setVisibility( View.INVISIBLE );
            resultLayout.setVisibility( View.VISIBLE );
            currentMode = SearchMode.RESULT;
            break;
        }
    }

    /**
     * Runs on messageHandler after the 500 ms debounce. It requests tags for the current keyword,
     * and a non-empty reply brings up the suggestion overlay.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                final AtomicLong id = new AtomicLong();    // 用于放后台线程读到的值
                // onComplete reads the request id from the AtomicLong, because the id is only
                // known after searchTag has returned and the callback already exists.
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int idx, HttpDispatcher.ErrorCode err, final PostApi.Response response, boolean bCache ) {
                        // A failed status or code shows a network toast. A success is applied
                        // through postCallback.
                        if( PostApi.getStatusCode( err ) && PostApi.isSuccessCode( response.code ) ) {
                            postCallback( new PetLoveUtils.Callback() {
                                @Override
                                public void execute() {
                                    // When the tag no longer equals keyword, the reply is treated
                                    // as stale: the old rows stay and the overlay is simply
                                    // hidden.
                                    if( suggestList.getTag().equals( keyword ) ) {
                                        suggestItems.clear();
                                        for (PostApi.Tag tag : ( ArrayList<PostApi.Tag> )response.data )
                                            suggestItems.add(tag.name);
                                        ((BaseAdapter) suggestList.getAdapter()).notifyDataSetChanged();

                                        // An empty reply hides the overlay instead of showing an
                                        // empty list.
                                        if( suggestItems.size() == 0 )
                                            setMode(currentMode );
                                        else
                                            setMode( SearchMode.SUGGEST );
                                    } else {
                                        setMode( currentMode );
                                    }
                                }
                            } );
                        } else {
                            AppUtils.showToast( R.string.network_error );
                        }
                        return true;
                    }

                    @Override
                    public void onComplete( CachedHttpDispatcher.CacheRequest[] requests ) {
                        super.onComplete(requests);
                        AppUtils.removeFromLockedSet( id.get(), taskLock, pendingIds );
                    }
                };

                // The keyword is sent together with fixed arguments that are passed as they stand.
                long requestId = PostApi.searchTag( keyword, false, true, new int[]{ 2 }, 0, 30, callback );

                id.set( requestId );
                // Registering the id lets onDestroy cancel the lookup. onComplete removes it
                // again.
                AppUtils.addToLockedSet( requestId, taskLock, pendingIds );
            } catch( Exception e ) {
                AppUtils.logException( e );
            }
        }
    };

    /**
     * Chooses one of two row layouts by whether an item has covers. Each row keeps its holder and
     * type in view tags so recycled rows can be rebound.
     */
    private class ResultAdapter extends BaseAdapter {
        /**
         * getItemViewType returns only TYPE_TEXT or TYPE_PIC, matching getViewTypeCount of 2.
         */
        final int TYPE_TEXT  = 0;
        final int TYPE_PIC   = 1;
        final int TYPE_OTHER = 2;

        private abstract class ItemHolder {
            protected View itemView;
            public abstract View createView( View convertView, ViewGroup parent );

            /**
             * The click opens a detail screen chosen by item.format. NEWS and WIKI go to
             * DetailNewsAct with a "type" extra, while ADOPT, DYNAMIC and FOUNDPET go to
             * DetailForumAct. The item is handed over through AppUtils.putExtra rather than on the
             * intent. Any other format shows a type-error toast.
             */
            public void bind( final PostApi.BoardItem item, int position ) {
                itemView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent( "UI.Click.SearchAct.DetailPost" );
                        int type = item.format;
                        Intent intent = null;

                        if( type==PetLoveUtils.ContentType.NEWS.typeCode || type==PetLoveUtils.ContentType.WIKI.typeCode ) {
                            intent = new Intent( context, DetailNewsAct.class );
                            if( type==PetLoveUtils.ContentType.NEWS.typeCode )
                                intent.putExtra( "type", "news" );
                            else
                                intent.putExtra( "type", "wiki" );

                            AppUtils.putExtra( DetailNewsAct.POST_DATA_EXTRA, item );

                        } else if( type==PetLoveUtils.ContentType.ADOPT.typeCode || type==PetLoveUtils.ContentType.DYNAMIC.typeCode || type == PetLoveUtils.ContentType.FOUNDPET.typeCode ) {
                            intent = new Intent( context, DetailForumAct.class );
                            AppUtils.putExtra( DetailForumAct.EXTRA_POST_DATA, item );
                        }

                        if( intent != null )
                            startActivity( intent );
                        else
                            AppUtils.showToast( R.string.search_msg_postTypeError );
                    }
                } );
            }
        }

        private class TextItemHolder extends ItemHolder {
            @Override
            public View createView( View convertView, ViewGroup parent ) {
                // Each holder inflates its own view once and ignores convertView. getView only
                // reuses a holder through the view's tag.
                if( itemView == null )
                    itemView = LayoutInflater.from( context ).inflate( R.layout.search_item_0pic, parent, false );

                return itemView;
            }

            @Override
            public void bind(final PostApi.BoardItem item, int position) {
                super.bind(item, position);

                ((TextView)itemView.findViewById( R.id.post_title  ) ).setText( item.name );
                ((TextView)itemView.findViewById( R.id.post_source ) ).setText( item.board.name );
                ((TextView)itemView.findViewById( R.id.post_time   ) ).setText( AppUtils.relativeTimeFromPattern( item.buildTime, "yyyyMMddHHmmss" ) );
            }
        }

        private class PicItemHolder extends ItemHolder {
            @Override
            public View createView( View convertView, ViewGroup parent ) {
                if( itemView == null )
                    itemView = LayoutInflater.from( context ).inflate( R.layout.search_item_1pic, parent, false);

                return itemView;
            }

            @Override
            public void bind(final PostApi.BoardItem item, int position) {
                super.bind(item, position);

                ((TextView)itemView.findViewById( R.id.post_title  ) ).setText( item.name );
                ImageView imgView = itemView.findViewById( R.id.post_img1 );
                // This holder is used only when covers is non-empty, so get(0) has an element. The
                // load is keyed by the item's id, with default and mask drawables.
                imageLoader.submit( item.id, new View[]{ imgView }, item.covers.get(0).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect );
                ((TextView)itemView.findViewById( R.id.post_source ) ).setText( item.board.name );
                ((TextView)itemView.findViewById( R.id.post_time   ) ).setText( AppUtils.relativeTimeFromPattern( item.buildTime, "yyyyMMddHHmmss" ) );
            }
        }

        @Override
        public int getCount() {
            return resultItems.size();
        }

        @Override
        public Object getItem(int position) {
            return resultItems.get( position );
        }

        @Override
        public long getItemId(int position) {
            return resultItems.get( position ).id;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            ItemHolder  holder;
            int type = getItemViewType( position );

            // A recycled view is reused only when its type tag matches. Otherwise a new holder and
            // view are made and both tags are stored on the view.
            if( convertView==null || (int)convertView.getTag( R.id.tag_item_type ) != type ) {
                switch( type ) {
                case TYPE_TEXT:
                    holder = new TextItemHolder();
                    break;

                case TYPE_PIC:
                    holder = new PicItemHolder();
                    break;
                case TYPE_OTHER:
                default:
                    holder = null;
                    break;
                }
                convertView = holder.createView( convertView, parent );

                convertView.setTag( R.id.tag_item_holder, holder );
                convertView.setTag( R.id.tag_item_type, type );

            } else {
                holder = ( ItemHolder )convertView.getTag( R.id.tag_item_holder );
            }

            // The holder is rebound on every call, because a recycled view may have shown a
            // different item.
            holder.bind( resultItems.get( position ), position );
            View divider = convertView.findViewById( R.id.divider );

            if( divider != null ) {
                // The last row hides its divider. Layouts without a divider skip this step.
                if( position == resultItems.size() - 1 )
                    divider.setVisibility( View.INVISIBLE );
                else
                    divider.setVisibility( View.VISIBLE );
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if( resultItems.get(position).covers.size() > 0 )
                return TYPE_PIC;
            else
                return TYPE_TEXT;
        }
    }

    /**
     * Fetches one page. execute runs onPreExecute and then doInBackground, which only starts the
     * request. The request's onComplete posts onPostExecute to mainHandler, which reads hasResult
     * and pageItems as filled by onResponse.
     */
    private class SearchTask extends BackgroundTask<Object> {
        int offset;
        int cursor;
        boolean hasResult = false;
        /**
         * Captured when the task is built. It is false for a fresh search, because resultItems was
         * just cleared, and in that case the task drives the loading overlay and the switch to
         * RESULT.
         */
        boolean hadItems  = resultItems.size() != 0;
        /**
         * -2 means no request is registered. onCancel uses it to skip the cancel and to avoid
         * cancelling twice.
         */
        long requestId   = -2;

        ArrayList<PostApi.BoardItem> pageItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            if( !hadItems )
                ViewUtils.showLoading( mainHandler, activity );
        }

        @Override
        protected void onCancel() {
            super.onCancel();

            // Cancels the network request, drops its id from pendingIds and resets it so a later
            // call does nothing.
            if( requestId != -2 ) {
                PostApi.cancelTask( requestId );
                AppUtils.removeFromLockedSet( requestId, taskLock, pendingIds );
                requestId = -2;
            }

            if( !hadItems )
                ViewUtils.hideLoading( mainHandler, activity );
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task drops its page, so a superseded request never reaches resultItems.
            if( isCancelled() )
                return;
            if( !hadItems )
                ViewUtils.hideLoading( mainHandler, activity );

            // Both indicators are finished, whichever of refresh or load-more started this task.
            resultList.finishRefresh();
            resultList.finishLoadMore();

            if( hasResult ) {
                try {
                    resultLock.lock();
                    // Offset 0 replaces the list, as for a new search or a refresh. Any other
                    // offset appends the page.
                    if( offset == 0 )
                        resultItems.clear();
                    resultItems.addAll( pageItems );
                } finally {
                    resultLock.unlock();
                }

                resultAdapter.notifyDataSetChanged();
            }

            // With an empty list, refresh and load-more are disabled, and hasResult tells an empty
            // result apart from a failed load in the toast.
            if( resultItems.size() == 0 ) {
                resultList.setRefreshEnable( false );
                resultList.setLoadMoreEnable( false );
                if( hasResult )
                    AppUtils.showToast( R.string.search_msg_resultEmpty );
                else
                    AppUtils.showToast( R.string.search_msg_resultLoadFailure );
            } else {
                resultList.setRefreshEnable( true );
                resultList.setLoadMoreEnable(true);
                // A short page ends paging. For example, 7 items with pageSize 10 means there is
                // no more data.
                if( hasResult && pageItems.size() < pageSize )
                    resultList.finishLoadMoreWithNoData();
                // Only the first load of a fresh search switches the base layer to RESULT.
                if( !hadItems )
                    setMode( SearchMode.RESULT );
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            if( isCancelled() )
                return;

            // The params arrive as (offset, cursor) from refreshListener.
            offset = ( int )params[0];
            cursor = ( int )params[1];

            try {
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int idx, HttpDispatcher.ErrorCode err, PostApi.Response response, boolean bCache ) {
                        // A page is taken only when the task is still live, both arguments are
                        // non-null and both status checks pass. Returning false reports the
                        // response as not handled.
                        if( !SearchTask.this.isCancelled() && err!=null && response!=null && PostApi.getStatusCode( err ) && PostApi.isSuccessCode( response.code ) ) {
                            hasResult = true;
                            pageItems.addAll( (ArrayList<PostApi.BoardItem>)response.data );
                            return true;
                        } else
                            return false;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                        super.onComplete(requests);

                        // The id is dropped here. onPostExecute is then posted to mainHandler so
                        // resultItems and the views are changed on that handler's thread.
                        AppUtils.removeFromLockedSet( requestId, taskLock, pendingIds );

                        mainHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        } );
                    }
                };

                // Sends the keyword, offset and pageSize. The cursor goes as a decimal string only
                // when it is non-zero, and the other constants are passed as they stand.
                requestId = PostApi.fetchPostList(
                        0,
                        keyword,                        // keyword
                        null,
                        offset,                         // offset
                        new int[]{ 1 },
                        2031617,
                        15,
                        pageSize,
                        cursor==0 ? null : cursor+"",
                        callback );

                // Registered after the call returns so that onDestroy and onCancel can reach this
                // request.
                AppUtils.addToLockedSet( requestId, taskLock, pendingIds );
            } catch( Exception e ) {
                AppUtils.logException( e );

                // When the request cannot start, onPostExecute still runs with hasResult false, so
                // the indicators finish and an empty list shows the load-failure toast.
                mainHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                } );
            }
        }
    }
}
