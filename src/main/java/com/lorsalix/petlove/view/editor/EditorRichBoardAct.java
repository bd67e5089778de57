/*
 * Shows the child boards of a board handed over through AppUtils' extra store as tappable labels,
 * lets the user pick one, and passes a post draft for that board to EditorRichTextAct. onCreate
 * takes the board and format out of the store, starts the selection at the parent board and fills
 * keyWords with its children for KeywordAdapter. The labels and the submit button share
 * selectedKeyWord: a tap toggles it, redraws the list and restyles the button. Submit builds the
 * draft from the selected id, stores it under EditorRichTextAct.POST_DATA_KEY, starts the editor
 * and closes this screen.
 */
package com.lorsalix.petlove.view.editor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.ThemedActivity;

import java.util.ArrayList;

public class EditorRichBoardAct extends ThemedActivity
{
	/**
	 * Keys for AppUtils.putExtra/removeExtra rather than Intent extras; prefixing them with the
	 * class name keeps them apart from other screens' keys.
	 */
	public static final String EXTRA_DATA = EditorRichBoardAct.class.getName() + ".DATA";
	public static final String EXTRA_FORMAT = EditorRichBoardAct.class.getName() + ".FORMAT";

	private int format;
	private PostApi.Board data;

	private Button submitButton;
	private ListView listView;

	private PostApi.Board selectedKeyWord;
	private ArrayList<PostApi.Board> keyWords = new ArrayList<PostApi.Board>();
	private KeywordAdapter adapter = new KeywordAdapter();

	public EditorRichBoardAct()
	{
		super( EditorRichBoardAct.class.getName() );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// The extras are read after super.onCreate, the format only when a board came. When no
		// board arrives, the screen closes without building its layout.
		super.onCreate( savedInstanceState );
		data = (PostApi.Board) AppUtils.removeExtra( EXTRA_DATA );
		if( data == null )
		{
			AppUtils.showToast( R.string.editor_msg_richNeedPreData );
			finish();
		}
		else
		{
			// The format must have been stored as an Integer next to the board; the unboxing cast
			// throws if nothing was stored.
			format = ( Integer ) AppUtils.removeExtra( EXTRA_FORMAT );
			setContentView( R.layout.editor_rich_board_act );

			Toolbar toolbar = findViewById( R.id.toolbar );
			toolbar.setTitle( "" );
			setSupportActionBar( toolbar );
			toolbar.setNavigationIcon( ViewUtils.tintDrawable( context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget ) );
			toolbar.setNavigationOnClickListener( new AppUtils.ThrottledViewClickListener()
			{
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent( "UI.Click.EditorRichBoardAct.Back" );
					finish();
				}
			} );

			TextView titleTextView = findViewById( R.id.title );
			titleTextView.setText( R.string.editor_title_board );

			// The selection starts at the parent board, so a draft can be built before any child
			// is tapped.
			selectedKeyWord = data;
			// getView compares boards by identity, so the list must hold the very objects from
			// data.children.
			keyWords.addAll( data.children );

			listView = findViewById( R.id.list_view );
			listView.setAdapter( adapter );

			submitButton = findViewById( R.id.submit );
			ViewUtils.applyButtonStyle( submitButton, false, false, false );
			submitButton.setOnClickListener( new AppUtils.ThrottledViewClickListener()
			{
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent( "UI.Click.EditorRichBoardAct.Submit" );
					// The draft carries the chosen board's id and the format read in onCreate.
					RichDataCache.PostDraft draft = AppUtils.buildPostDraft( selectedKeyWord.id, false, format, 1 );
					AppUtils.putExtra( EditorRichTextAct.POST_DATA_KEY, draft );
					startActivityForResult( new Intent( EditorRichBoardAct.this, EditorRichTextAct.class ), 107 );
					// finish() right after starting the editor takes this screen off the back
					// stack, so leaving the editor returns to the screen before it.
					finish();
				}
			} );
		}
	}

	private class KeywordAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return keyWords.size();
		}

		@Override
		public Object getItem( int i )
		{
			return keyWords.get( i );
		}

		@Override
		public long getItemId( int i )
		{
			return i;
		}

		/**
		 * Rows are disabled as list items; taps are handled by each label's own listener instead.
		 */
		@Override
		public boolean isEnabled( int i )
		{
			return false;
		}

		@Override
		public View getView( int i, View view, ViewGroup viewGroup )
		{
			final PostApi.Board keyword = keyWords.get( i );
			// Recycled rows are reused, so text, tag, listener and style are all set again below
			// to drop the previous board's state.
			if( view == null )
				view = LayoutInflater.from( context ).inflate( R.layout.editor_rich_board_item, null );

			TextView tv1 = view.findViewById( R.id.tv1 );
			tv1.setText( keyword.name );
			// The tag lets the click listener find the tapped board without relying on the
			// position i.
			tv1.setTag( keyword );
			tv1.setOnClickListener( new AppUtils.ThrottledViewClickListener()
			{
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent( "UI.Click.EditorRichBoardAct.KeyWord" );
					PostApi.Board val = ( PostApi.Board ) v.getTag();
					// Tapping the selected label clears the selection, and tapping any other label
					// selects it. Example: with A selected, tapping A gives null and the button is
					// styled off, while tapping B gives B.
					selectedKeyWord = selectedKeyWord == val ? null : val;
					adapter.notifyDataSetChanged();
					ViewUtils.applyButtonStyle( submitButton, selectedKeyWord != null, selectedKeyWord != null, false );
				}
			} );

			// Unselected rows get their colour and background reset because a recycled row may
			// still carry the highlight style.
			if( keyword == selectedKeyWord )
				ViewUtils.applyButtonStyle( tv1, true, true, true );
			else
			{
				tv1.setTextColor( ViewUtils.getThemeColor( context, R.attr.cr_text_normal ) );
				tv1.setBackgroundDrawable( null );
			}

			return view;
		}
	}
}
