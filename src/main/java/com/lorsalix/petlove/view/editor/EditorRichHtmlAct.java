/*
 * Previews HTML passed in the Intent inside a WebView, with an optional title above it. onCreate
 * reads the "title", "baseUrl" and "html" extras and loads the markup against a file base URL. The
 * lifecycle methods pause and resume WebView timers and destroy the view on exit.
 */
package com.lorsalix.petlove.view.editor;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.ThemedActivity;

public class EditorRichHtmlAct extends ThemedActivity
{
	public EditorRichHtmlAct()
	{
		super( EditorRichHtmlAct.class.getName() );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.editor_rich_html_act );

		Toolbar toolbar = findViewById( R.id.toolbar );
		toolbar.setTitle( "" );
		setSupportActionBar( toolbar );
		toolbar.setNavigationIcon( ViewUtils.tintDrawable( context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget ) );
		toolbar.setNavigationOnClickListener( new AppUtils.ThrottledViewClickListener()
		{
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent( "UI.Click.EditorRichHtmlAct.Back" );
				// Back navigation goes through onBackPressed, so the toolbar arrow and the system
				// back key leave the same way.
				onBackPressed();
			}
		} );

		TextView titleTextView = findViewById( R.id.title );
		titleTextView.setText( R.string.editor_title_richPreview );

		String title = getIntent().getStringExtra( "title" );
		TextView titleView = findViewById( R.id.postTitle );
		// Without a "title" extra the title view is hidden, not left blank.
		if( title != null )
			titleView.setText( title );
		else
			titleView.setVisibility( View.GONE );

		WebView webView = findViewById( R.id.web_view );
		webView.setBackgroundColor( ViewUtils.getThemeColor( context, R.attr.cr_background ) );

		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled( true );
		// LOAD_CACHE_ONLY serves resources from the cache and never from the network; relative
		// paths in the markup resolve against the file base URL.
		settings.setCacheMode( WebSettings.LOAD_CACHE_ONLY );
		// Plugin support is turned on only for API levels below 18.
		if( Build.VERSION.SDK_INT < 18 )
			settings.setPluginState( WebSettings.PluginState.ON );
		// Returning true consumes long presses, so the WebView's own long-press handling, such as
		// text selection, does not start.
		webView.setOnLongClickListener( new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick( View v )
			{
				return true;
			}
		} );

		String baseUrl = getIntent().getStringExtra( "baseUrl" );
		String data = getIntent().getStringExtra( "html" );

		webView.loadDataWithBaseURL( "file://" + baseUrl, data, null, null, null );
	}

	@Override
	protected void onPause()
	{
		// pauseTimers stops layout, parsing and JavaScript timers for every WebView in the
		// process, not only this one; onResume restarts them.
		super.onPause();
		( ( WebView ) findViewById( R.id.web_view ) ).pauseTimers();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		( ( WebView ) findViewById( R.id.web_view ) ).resumeTimers();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		WebView webView = findViewById( R.id.web_view );
		// The view is hidden before destroy() so it is not drawn while being torn down.
		webView.setVisibility( View.GONE );
		webView.destroy();
	}
}
