/*
 * Shows a fixed grid of fifteen built-in profile pictures and hands the tapped one back to the
 * calling screen as an activity result. onCreate fills the faces list, then binds a FaceAdapter
 * that reads that same list by position. Each grid cell's click listener holds its own FaceItem,
 * puts its two names into an Intent as "thum" and "hd" extras, sets RESULT_OK and finishes. The
 * toolbar back arrow finishes without setting a result.
 */
package com.lorsalix.petlove.view.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.view.ThemedActivity;

import java.util.ArrayList;

public class ProfileFacesAct extends ThemedActivity
{
    /**
     * Pairs the drawable shown in the grid with the two file names returned to the caller when it
     * is tapped.
     */
    static class FaceItem
    {
        int         iconRes;
        String      thumbName;
        String      hdName;

        public FaceItem( int iconRes, String thumbName, String hdName )
        {
            this.iconRes    = iconRes;
            this.thumbName  = thumbName;
            this.hdName     = hdName;
        }
    }

    /**
     * Filled once in onCreate before the adapter is attached; the adapter indexes it directly, so
     * list order is grid order.
     */
    private ArrayList<FaceItem> faces = new ArrayList<FaceItem>();
    private GridView gridView;
    private FaceAdapter faceAdapter;

    public ProfileFacesAct()
    {
        // Passes this class's full name to the ThemedActivity constructor.
        super( ProfileFacesAct.class.getName() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.profile_faces_act );

        Toolbar toolbar = findViewById( R.id.toolbar );
        // The toolbar's own title is blanked because the screen title is shown in the separate
        // title view set just below.
        toolbar.setTitle( "" );
        setSupportActionBar( toolbar );
        toolbar.setNavigationIcon( ViewUtils.tintDrawable( context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget ) );
        // Finishing here without setResult gives the caller RESULT_CANCELED and no extras.
        toolbar.setNavigationOnClickListener( new AppUtils.ThrottledViewClickListener()
                                                            {
                                                                @Override
                                                                public void onThrottledClick( View view )
                                                                {
                                                                    finish( );
                                                                }
                                                            } );
        TextView title = findViewById( R.id.title );
        title.setText( R.string.default_photo );


        // Every entry passes the same string as thumbnail and hd name, so the caller receives two
        // identical extras.
        faces.add( new FaceItem( R.mipmap.ic_user_1,    "1e52072691013deadef1b9c542acf403_thum.png", "1e52072691013deadef1b9c542acf403_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_2,    "e2edfd33540053708f3f0f209b7c23f9_thum.png", "e2edfd33540053708f3f0f209b7c23f9_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_3,    "87e9772accb4499815b35644703436b1_thum.png", "87e9772accb4499815b35644703436b1_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_4,    "414ef2e709fdabfacb58db89c7f88846_thum.png", "414ef2e709fdabfacb58db89c7f88846_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_5,    "49a0666a6131bc8502a599891cc1e85e_thum.png", "49a0666a6131bc8502a599891cc1e85e_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_6,    "c5dd2d5543f55a633da43c165d2fe3b7_thum.png", "c5dd2d5543f55a633da43c165d2fe3b7_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_7,    "e6e09661e4d4db39e43d2fc0b01494b9_thum.png", "e6e09661e4d4db39e43d2fc0b01494b9_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_8,    "8c4534b8d396a900634d230433e39fd6_thum.png", "8c4534b8d396a900634d230433e39fd6_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_9,    "d8f5489b4a16bddc863a290bc9a8b3ad_thum.png", "d8f5489b4a16bddc863a290bc9a8b3ad_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_10,   "4919e30e48ecd146086956423fe8fd5a_thum.png", "4919e30e48ecd146086956423fe8fd5a_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_11,   "e44057c9c647e63037c6233f95a4e54a_thum.png", "e44057c9c647e63037c6233f95a4e54a_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_12,   "9d200cadce9d9583280a1a15a63dd4f1_thum.png", "9d200cadce9d9583280a1a15a63dd4f1_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_13,   "c10a2b5a0d90cefda302f956f50f82cc_thum.png", "c10a2b5a0d90cefda302f956f50f82cc_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_14,   "4db4845304b7dbae2dfc016797592976_thum.png", "4db4845304b7dbae2dfc016797592976_thum.png" ) );
        faces.add( new FaceItem( R.mipmap.ic_user_15,   "ad5e6bbdddb60b72345e3d00d9a4f29e_thum.png", "ad5e6bbdddb60b72345e3d00d9a4f29e_thum.png" ) );

        // Created only after all fifteen items are added, so getCount returns 15 from the first
        // layout pass.
        faceAdapter = new FaceAdapter();

        gridView = findViewById( R.id.grid_view );
        gridView.setAdapter( faceAdapter );
    }

    private class FaceAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return faces.size();
        }

        @Override
        public Object getItem( int i )
        {
            return faces.get( i );
        }

        @Override
        public long getItemId( int i )
        {
            // Positions double as ids because the list never changes after onCreate.
            return i;
        }

        @Override
        public View getView( int i, View convertView, ViewGroup viewGroup )
        {
            ImageView imageView;
            // A null convertView means the grid has no view to recycle, so a new ImageView is
            // built; otherwise the recycled view is one this adapter made earlier, which makes the
            // cast below hold.
            if( convertView == null )
            {
                imageView = new ImageView( context );
                // Fills the cell width and wraps its height; with adjustViewBounds the height then
                // follows the image's aspect ratio.
                imageView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );
                imageView.setAdjustViewBounds( true );
                convertView = imageView;
            }
            else
            {
                imageView = (ImageView) convertView;
            }

            // Final so the click listener can capture it; because the listener is replaced on
            // every bind, a recycled view returns the item it shows now, not the one it first
            // showed.
            final FaceItem item = faces.get( i );

            imageView.setImageResource( item.iconRes );
            imageView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // For example, tapping the third cell returns both extras set to the third
                    // entry's file name.
                    Intent data = new Intent();
                    data.putExtra( "thum", item.thumbName );
                    data.putExtra( "hd", item.hdName );
                    setResult( RESULT_OK, data );
                    finish();
                }
            } );

            return convertView;
        }
    }
}
