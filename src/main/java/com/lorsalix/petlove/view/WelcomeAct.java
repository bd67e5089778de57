/*
 * Shows a timed splash screen, optionally with a stored ad image and click-through link, then
 * opens MainAct and finishes. onCreate picks the ad or default look and starts the countdown.
 * Clicking the ad opens the link and sets adState to CLICKED; the timer's onFinish then marks DONE
 * instead of switching, and onResume opens MainAct when the user comes back. Coming back before
 * the timer ends resets the state to IDLE, so the timer switches normally.
 */
package com.lorsalix.petlove.view;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.PrefsStore;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class WelcomeAct extends ThemedActivity
{
    private final int           STATE_IDLE = 0;
    private final int           STATE_CLICKED = 1;
    private final int           STATE_DONE = 2;

    /**
     * Shared by the ad click listener, the timer's onFinish and onResume, and read and set from
     * each.
     */
    private AtomicInteger       adState = new AtomicInteger( STATE_IDLE );
    private CountDownTimer      welcomeTimer;
    public WelcomeAct()
    {
        super( WelcomeAct.class.getName() );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( adState.get() == STATE_DONE )
        {
            Intent swithIntent = new Intent( this, MainAct.class );
            startActivity( swithIntent );
            finish();
        }
        else if( adState.get() == STATE_CLICKED )
        {
            adState.set( STATE_IDLE );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Default display time in ms when no ad is shown.
        long duration = 1000;

        setContentView( R.layout.welcome_act );

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );


        final PrefsStore prefs = PrefsStore.getInstance();
        final String adId = prefs.getString( "AD.Welcome.ID", "" );
        File file = new File( PetLoveUtils.APP_ROOT_DIR + "AD/welcome.png" );

        // The ad is used only when a non-empty ad id is stored and the image file exists;
        // otherwise the default layout shows for 1000 ms.
        if( !adId.isEmpty() && file.exists() )
        {
            try
            {
                duration = prefs.getLong( "AD.Welcome.Duration", 1000 );

                findViewById( R.id.layoutBottom ).setBackgroundColor(0x95000000);

                ImageView vAD = findViewById( R.id.vAD );
                vAD.setVisibility( View.VISIBLE );
                findViewById( R.id.vDefault ).setVisibility( View.INVISIBLE );
                findViewById( R.id.layoutRemainTime ).setVisibility( View.VISIBLE );

                Analytics.getInstance().logEvent( "AD.Welcome.Show." + adId );

                Bitmap bmp = BitmapFactory.decodeFile( PetLoveUtils.APP_ROOT_DIR + "AD/welcome.png" );
                // An undecodable file is turned into an exception so the catch below falls back to
                // the default look.
                if( bmp == null )
                {
                    throw new IllegalStateException( "Ad image could not be decoded" );
                }

                // setBackground needs API 16, so older devices set the bitmap as the image
                // instead.
                if( Build.VERSION.SDK_INT < 16 )
                {
                    vAD.setImageBitmap( bmp );
                }
                else
                {
                    vAD.setBackground( new BitmapDrawable( getResources(), bmp ) );
                }

                final String clickURL = prefs.getString( "AD.Welcome.ClickURL", "" );

                if( !TextUtils.isEmpty( clickURL ) )
                {
                    vAD.setOnClickListener( new AppUtils.ThrottledViewClickListener()
                    {
                        @Override
                        public void onThrottledClick( View v2 )
                        {
                            // Clicks count only while IDLE. The state becomes CLICKED only after
                            // startActivity returns; if it throws, for example when no app handles
                            // the URL, the error is ignored and the state stays IDLE.
                            if( adState.get() == STATE_IDLE )
                            {
                                Analytics.getInstance().logEvent( "AD.Welcome.Click." + adId );

                                try
                                {
                                    Intent intent = new Intent();
                                    intent.setAction( Intent.ACTION_VIEW );
                                    intent.addCategory( Intent.CATEGORY_BROWSABLE );
                                    Uri content_url = Uri.parse( clickURL );
                                    intent.setData( content_url );
                                    startActivity( intent );
                                    adState.set( STATE_CLICKED );
                                }
                                catch( Exception ex ){}
                            }
                        }
                    } );
                }

            }
            catch( Exception ex )
            {
                // Any failure in the ad setup switches to the default view for 1500 ms, colouring
                // the bottom bar from palette index 4 with a fixed fallback colour.
                duration = 1500;

                findViewById( R.id.vAD ).setVisibility( View.GONE );
                findViewById( R.id.vDefault ).setVisibility( View.VISIBLE );

                TypedArray a = obtainStyledAttributes( R.styleable.palette );
                findViewById( R.id.layoutBottom ).setBackgroundColor( a.getColor( 4, 0xFFFF8080 ) );
                a.recycle();
            }
        }

        // Counts down the chosen duration with a 2000 ms tick interval.
        welcomeTimer = new CountDownTimer( duration, 2000)
        {
            private TextView remainTimeView = findViewById( R.id.tvRemainTime );

            @Override
            public void onTick( long l )
            {
                // Rounds remaining time up to whole seconds: 1500 ms shows "2s" and 1000 ms shows
                // "1s".
                int remainTime = (int)(Math.ceil( l / 1000.0 ));
                remainTimeView.setText( String.format( "%ds", remainTime ) );
            }

            @Override
            public void onFinish()
            {
                // If the user is in the clicked link, the switch is deferred to onResume by
                // marking DONE.
                if( adState.get() == STATE_CLICKED )
                {
                    adState.set( STATE_DONE );
                }
                else
                {
                    Intent swithIntent = new Intent( WelcomeAct.this, MainAct.class );
                    startActivity( swithIntent );
                    finish();
                }
            }
        }.start();
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancelled so onFinish cannot start MainAct after this activity is destroyed.
        if( welcomeTimer != null )
        {
            welcomeTimer.cancel();
        }
        super.onDestroy();
    }
}
