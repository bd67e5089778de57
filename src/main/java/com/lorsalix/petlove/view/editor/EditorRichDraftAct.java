/*
 * Lists the rich-text drafts saved in RichDataCache and lets the user reopen one in
 * EditorRichTextAct, open the post it replies to, delete it, or clear every draft from the menu.
 * The activity and DraftAdapter share one list object, so a clear or remove on either side shows
 * after a notify. When the editor returns with request code 1, the list is rebuilt from the cache.
 * The empty-state view and the colour of the menu's clear item both follow whether drafts is
 * empty, and invalidateOptionsMenu reruns onCreateOptionsMenu to recolour the item.
 */
package com.lorsalix.petlove.view.editor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.view.detail.DetailNewsAct;

import java.util.ArrayList;

public class EditorRichDraftAct extends ThemedActivity
{
	private ViewGroup contentView;
	/**
	 * Request code for opening a draft in the editor; onActivityResult matches the literal 1, so
	 * the two must stay equal.
	 */
	private final int requestCode = 1;
	private ArrayList<RichDataCache.Draft> drafts = new ArrayList<RichDataCache.Draft>();
	/**
	 * The adapter holds this same list, so changes made through drafts are what it shows.
	 */
	private DraftAdapter adapter = new DraftAdapter( drafts );

	/**
	 * Used only by the debounce in onOptionsItemSelected; row buttons use
	 * ThrottledViewClickListener instead.
	 */
	long clickIntervalMs = 1000L;
	long lastClickTime = 0;

	public EditorRichDraftAct()
	{
		super( EditorRichDraftAct.class.getName() );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.editor_rich_draft_act );

		Toolbar toolbar = findViewById( R.id.toolbar );
		toolbar.setTitle( "" );
		setSupportActionBar( toolbar );
		toolbar.setNavigationIcon( ViewUtils.tintDrawable( context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget ) );
		toolbar.setNavigationOnClickListener( new AppUtils.ThrottledViewClickListener()
		{
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent( "UI.Click.EditorRichDraftAct.Back" );
				finish();
			}
		} );

		TextView titleTextView = findViewById( R.id.title );
		titleTextView.setText( R.string.editor_title_richDraft );

		ListView listView = findViewById( R.id.listView );
		listView.setAdapter( adapter );

		// The list is filled after the adapter is attached, so the notify is needed to draw it.
		drafts.addAll( RichDataCache.getDrafts() );
		adapter.notifyDataSetChanged();

		contentView = findViewById( R.id.content );
		if( drafts.size() == 0 )
			ViewUtils.showDataState( messageHandler, ViewUtils.DataState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu_1, menu );

		MenuItem clearMenuItem = menu.findItem( R.id.menuItem1 );
		// With nothing to clear, the item is drawn in the light text colour and otherwise in the
		// foreground colour; it stays selectable either way, and onOptionsItemSelected does
		// nothing for it on an empty list.
		if( drafts.size() == 0 )
			clearMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_clear, R.attr.cr_text_light ) );
		else
			clearMenuItem.setTitle( ViewUtils.formatColoredText( context, R.string.cmn_menu_clear, R.attr.cr_foreground ) );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// 防抖动
		if( System.currentTimeMillis() - lastClickTime < clickIntervalMs )
			return true;
		// Only accepted taps update the time. Example: accepted at 5000 ms, a tap at 5600 ms is
		// swallowed and one at 6000 ms goes through.
		lastClickTime = System.currentTimeMillis();

		if( item.getItemId() == R.id.menuItem1 )
		{
			if( drafts.size() > 0 )
			{
				// The screen's list and the stored drafts are both cleared, so a later reload from
				// the cache stays empty.
				drafts.clear();
				adapter.notifyDataSetChanged();
				RichDataCache.clearDrafts();
				AppUtils.showToast( R.string.editor_msg_richDraftClearSuccess );
				if( drafts.size() == 0 )
					ViewUtils.showDataState( messageHandler, ViewUtils.DataState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null );
				// Reruns onCreateOptionsMenu so the clear item switches to the light colour.
				invalidateOptionsMenu();
			}
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The requestCode parameter hides the field of the same name; the case uses the literal
		// value 1 for drafts opened from this screen.
		switch( requestCode )
		{
			case 1:
				// The list is rebuilt from the cache whatever the result code, so it reflects what
				// the cache holds after editing.
				drafts.clear();
				drafts.addAll( RichDataCache.getDrafts() );
				adapter.notifyDataSetChanged();
				if( drafts.size() == 0 )
				{
					ViewUtils.showDataState( messageHandler, ViewUtils.DataState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null );
					invalidateOptionsMenu();
				}
				break;
		}
	}

	private class DraftAdapter extends BaseAdapter
	{
		private ArrayList<RichDataCache.Draft> items;

		public DraftAdapter( ArrayList<RichDataCache.Draft> items )
		{
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem( int i )
		{
			return items.get( i );
		}

		@Override
		public long getItemId( int i )
		{
			return i;
		}

		@Override
		public View getView( final int i, View inputView, ViewGroup viewGroup )
		{
			if( inputView == null )
				inputView = LayoutInflater.from( context ).inflate( R.layout.editor_rich_draft_item, null );

			// Captured as final so the click listeners below act on this row's draft even after
			// the row is rebound.
			final RichDataCache.Draft draft = items.get( i );
			inputView.setTag( draft );
			inputView.setOnClickListener( new AppUtils.ThrottledViewClickListener()
			{
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent( "UI.Click.EditorRichDraftAct.Edit" );
					// pending is set on the cached draft object itself before it is handed to the
					// editor through the extra store.
					draft.pending = true;
					AppUtils.putExtra( EditorRichTextAct.POST_DATA_KEY, draft );
					Intent intent = new Intent( context, EditorRichTextAct.class );
					startActivityForResult( intent, requestCode );
				}
			} );

			TextView tv1 = inputView.findViewById( R.id.tv1 );
			TextView tv2 = inputView.findViewById( R.id.tv2 );
			TextView tv3 = inputView.findViewById( R.id.tv3 );
			TextView btn1 = inputView.findViewById( R.id.btn1 );
			TextView btn2 = inputView.findViewById( R.id.btn2 );

			// Both buttons are restyled on every bind, since a recycled row arrives with unknown
			// state.
			ViewUtils.applyButtonStyle( btn1, true, false, true, R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed );
			ViewUtils.applyButtonStyle( btn2, true, false, true, R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed );

			// 1: post draft, 2: reply draft
			if( draft.type == 1 )
			{
				tv1.setText( draft.name );
				// btn1 opens the replied-to post, which a post draft does not have, so it is
				// hidden here.
				btn1.setVisibility( View.GONE );
				// The subtitle's category label depends on whether the draft's sub-board id equals
				// the id for ContentType.DYNAMIC; the relative save time follows it.
				if( ( ( RichDataCache.PostDraft ) draft ).subBoardId == PostApi.getTypeInfo( PetLoveUtils.ContentType.DYNAMIC ) )
					tv3.setText( "问答 · " + AppUtils.relativeTime( draft.recTime ) );
				else
					tv3.setText( "论坛 · " + AppUtils.relativeTime( draft.recTime ) );
			}

			else if( draft.type == 2 )
			{
				tv1.setText( draft.name );
				btn1.setVisibility( View.VISIBLE );
				// subReplyType 2 selects the first category label and the asks button text, any
				// other value the comment label and the post button text.
				if( ( ( RichDataCache.ReplyDraft ) draft ).subReplyType == 2 )
				{
					tv3.setText( "问答 · " + AppUtils.relativeTime( draft.recTime ) );
					btn1.setText( R.string.editor_widget_richDraftAsks );
				}
				else
				{
					tv3.setText( "评论 · " + AppUtils.relativeTime( draft.recTime ) );
					btn1.setText( R.string.editor_widget_richDraftPost );
				}
			}

			// Text parts are joined with no separator and their line breaks become spaces, while
			// each part starting with "<img>" becomes the placeholder, spaced from earlier text
			// and, unless it is the last part, from later text. Example: ["Hi", "<img>…", "there"]
			// gives "Hi P there", and ["a", "b"] gives "ab".
			String summary = "";
			for( String content : draft.contents )
			{
				if( content.startsWith( "<img>" ) )
				{
					if( summary.length() > 0 )
						summary += " ";
					summary += getString( R.string.editor_widget_richDraftImgPlaceholder );
					if( draft.contents.indexOf( content ) < draft.contents.size() - 1 )
						summary += " ";
				}
				else
					summary += content.replaceAll( "\n", " " );
			}
			tv2.setText( summary );

			btn1.setOnClickListener( new AppUtils.ThrottledViewClickListener()
			{
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent( "UI.Click.EditorRichDraftAct.Detail" );
					// Only reply drafts reach this code because btn1 is hidden for post drafts, so
					// the cast below holds. extraInfo is JSON text parsed into the post being
					// replied to.
					PostApi.PostInfo post = PostApi.parsePost( JSONObject.parseObject( draft.extraInfo ) );
					// Replies of sub-type 2 always open the forum detail screen, whatever board
					// the post is on.
					if( ( ( RichDataCache.ReplyDraft ) draft ).subReplyType == 2 )
					{
						Intent intent = new Intent( context, DetailForumAct.class );
						AppUtils.putExtra( DetailForumAct.EXTRA_POST_DATA, post );
						startActivity( intent );
					}
					else
					{
						int boardId = post.board.id;
						int newsId = PostApi.getTypeInfo( PetLoveUtils.ContentType.NEWS );
						int wikiId = PostApi.getTypeInfo( PetLoveUtils.ContentType.WIKI );
						// Replies on the news or wiki board open the news detail screen with a "type"
						// extra. Replies on other boards open the forum detail screen.
						if( boardId == newsId || boardId == wikiId )
						{
							Intent intent = new Intent( context, DetailNewsAct.class );
							if( boardId == newsId )
								intent.putExtra( "type", "news" );
							else
								intent.putExtra( "type", "wiki" );
							AppUtils.putExtra( DetailNewsAct.POST_DATA_EXTRA, post );
							startActivity( intent );
						}
						else
						{
							Intent intent = new Intent( context, DetailForumAct.class );
							AppUtils.putExtra( DetailForumAct.EXTRA_POST_DATA, post );
							startActivity( intent );
						}
					}
				}
			} );

			btn2.setOnClickListener( new AppUtils.ThrottledViewClickListener()
			{
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent( "UI.Click.EditorRichDraftAct.Remove" );
					// The row leaves the list only when the cache reports a removal, which keeps
					// the list and the cache in step.
					if( RichDataCache.removeDraft( draft ) )
					{
						// items is the same list as drafts, so the size check below already sees
						// this removal.
						DraftAdapter.this.items.remove( draft );
						DraftAdapter.this.notifyDataSetInvalidated();
						AppUtils.showToast( R.string.editor_msg_richDraftDeleteSuccess );
						if( drafts.size() == 0 )
						{
							ViewUtils.showDataState( messageHandler, ViewUtils.DataState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null );
							invalidateOptionsMenu();
						}
					}
				}
			} );

			return inputView;
		}
	}
}
