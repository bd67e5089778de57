/*
 * Entry activity that opens the stored preferences, reads optional "type", "id" and "format"
 * integers from the launch URI's query, and makes sure storage write permission is granted before
 * going on. Once permission is held, either at once in onCreate or after the request result,
 * openNextScreen initialises the app, starts the crash dump upload, and forwards to the detail,
 * welcome or test screen before finishing itself.
 */
package com.lorsalix.petlove.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.Service.CommonService;
import com.lorsalix.petlove.TestCase.TestAct;
import com.lorsalix.petlove.view.detail.DetailEntranceAct;

public class EntranceAct extends ThemedActivity
{

    /**
     * -2 marks a value that was not supplied; openNextScreen opens the detail screen only when
     * typeId and detailId both differ from it.
     */
    private int         typeId = -2;
    private int         detailId = -2;
    private int         format = -2;

    /**
     * Kept so that openNextScreen can read it later, when it runs from the permission callback; on
     * a fresh launch it is null, so no "action" is found.
     */
    private Bundle      savedState;

    public EntranceAct()
    {
        super( EntranceAct.class.getName() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Preferences are opened before super.onCreate, so everything below can already read
        // them.
        AppMain.getInstance().openPreferences();

        super.onCreate( savedInstanceState );

        setContentView( R.layout.entrance_act );

        savedState = savedInstanceState;

        // 获取参数
        if( getIntent().getData() != null )
        {
            String typeIdStr = getIntent().getData().getQueryParameter( "type" );
            String detailIdStr = getIntent().getData().getQueryParameter( "id" );
            String formatStr = getIntent().getData().getQueryParameter( "format" );

            // The fields are parsed in order, and a failure stops at that field while earlier ones
            // keep their values: "type=3&id=x" leaves typeId 3 and detailId -2.
            try
            {
                if( !TextUtils.isEmpty( typeIdStr ) )
                    typeId = Integer.parseInt( typeIdStr );

                if( !TextUtils.isEmpty( detailIdStr ) )
                    detailId = Integer.parseInt( detailIdStr );

                if( !TextUtils.isEmpty( formatStr ) )
                    format = Integer.parseInt( formatStr );
            }
            catch( NumberFormatException e )
            {
                // A value that is not a number stays "not supplied".
            }
        }

        // Without the permission the next screen waits for onRequestPermissionsResult; the
        // rationale toast appears only when the system reports that one should be shown.
        if( checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                CommonService.showToastRes( R.string.give_storage_permission );

            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    1 );
        }
        else
        {
            openNextScreen();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return false;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults )
    {
        // The permission is queried again rather than read from grantResults, so the request code
        // is not checked; if it is still denied, the activity shows a toast and finishes without
        // opening any screen.
        if( checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            CommonService.showToastRes( R.string.give_storage_permission );
            finish();
        }
        else
        {
            openNextScreen();
        }
    }


    public void openNextScreen()
    {
        Intent nextIntent = null;

        // initialize first: the dump upload goes through the network manager it creates.
        AppMain.getInstance().initialize();
        AppMain.getInstance().startCrashDumpUpload();

        String action = null;
        // An "action" comes only from the saved instance state, never from the launch URI.
        if( savedState != null ) action = savedState.getString( "action" );
        if( action == null || action.isEmpty() )
        {
            // With both values given, for example type=3&id=42, the detail screen gets id 42 and
            // type 3; if only one of them is given, the welcome screen opens.
            if( detailId != -2 && typeId != -2 )
            {
                nextIntent = new Intent( this, DetailEntranceAct.class );
                nextIntent.putExtra( "id", detailId );
                nextIntent.putExtra( "type", typeId );
            }
            else
                nextIntent = new Intent( this, WelcomeAct.class );
        }
        else
        {
            if( action.equals( "test" ) ) nextIntent = new Intent( this, TestAct.class );
        }

        startActivity( nextIntent );
        finish();

    }

}
