/*
 * Shows the About screen: a toolbar with a tinted back button, the version text, and three rows
 * that each open SettingLicenseAct with a display name and a page address. Taps on the app image
 * are counted in a field that persists across clicks. On the fifth tap the count resets, an empty
 * marker file named "debug" is created under the app root directory if it is absent, and the
 * version text is written again. Every click handler logs an analytics event before it acts.
 */
package com.lorsalix.petlove.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.BuildConfig;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.view.ThemedActivity;

import java.io.File;
import java.io.FileOutputStream;

public class SettingAboutAct extends ThemedActivity {
    /**
     * Passes the fully qualified class name to the ThemedActivity constructor.
     */
    public SettingAboutAct() {
        super(SettingAboutAct.class.getName());
    }

    /**
     * Counts app-image taps since the last reset; it lives only as long as this activity instance,
     * so a recreated activity starts again at zero.
     */
    private int tapCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_act);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is cleared because the R.id.title text view set below carries
        // the screen title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // `context` comes from ThemedActivity; the back arrow is tinted with the colour that the
        // theme attribute resolves to.
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context,R.drawable.vec_tbar_back,R.attr.cr_toolbar_widget));

        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.SettingAboutAct.Back");
                onBackPressed();
            }
        });

        TextView title=findViewById(R.id.title);
        title.setText(R.string.about);

        ((ImageView) findViewById(R.id.imgApp)).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.SettingAboutAct.AppImage");

                // The count is incremented before the check, so taps one to four only count, tap
                // five fires and resets to zero, and tap ten fires again.
                tapCount++;

                // Every fifth tap creates the "debug" marker file and refreshes the version text
                if(tapCount == 5) {
                    tapCount = 0;
                    // The path is built by plain concatenation, so APP_ROOT_DIR must end with a
                    // separator for the marker to land inside that directory.
                    File debugMarker = new File(PetLoveUtils.APP_ROOT_DIR + "debug");
                    if(!debugMarker.exists()) {
                        try {
                            // Opening a FileOutputStream creates a zero-length file, and closing
                            // it at once leaves the file's existence as the only signal; any
                            // exception is ignored and the version text below is still rewritten.
                            new FileOutputStream(debugMarker).close();
                        } catch(Exception e){
                        }
                    }

                    TextView tv = findViewById(R.id.versionInfo);
                    // The last number is fixed at 4, and the channel comes from
                    // PetLoveUtils.distributeChannel as in the initial text below.
                    tv.setText(String.format("V%s (d %d,r %d)", BuildConfig.VERSION_NAME, PetLoveUtils.distributeChannel, 4));
                }
            }
        });

        // For example, a distributeChannel of 12 gives "V1.0.5 (d 12, r 4)".
        String strVersion = String.format("V%s (d %d, r %d)", BuildConfig.VERSION_NAME, PetLoveUtils.distributeChannel, 4);
        TextView versionInfo = findViewById(R.id.versionInfo);
        versionInfo.setText(strVersion);

        findViewById(R.id.layoutLicenseAgreement).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.SettingAboutAct.UserAgreementLicense");

                Intent intent = new Intent(SettingAboutAct.this, SettingLicenseAct.class);
                intent.putExtra("Name", getResources().getString(R.string.license_agreement));
                // The address is the base from the "petlove.assets" system property, or a built-in
                // default when that property is unset, plus a relative page path;
                // SettingLicenseAct reads the title from "Name" and the address from "Url".
                intent.putExtra("Url", System.getProperty("petlove.assets", "http://public-assets.example/") + "product/PetLove/res/user_license_agreement_cn.html");
                startActivity(intent);
            }
        });

        findViewById(R.id.layoutDisclaimerDeclaration).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.SettingAboutAct.DisclaimerDeclaration");

                Intent intent = new Intent(SettingAboutAct.this, SettingLicenseAct.class);
                intent.putExtra("Name",getResources().getString(R.string.disclaimer_declaration));
                // Same pattern as the license row, with the disclaimer title and page path.
                intent.putExtra("Url",System.getProperty("petlove.assets", "http://public-assets.example/") + "product/PetLove/res/disclaimer.html");
                startActivity(intent);
            }
        });

        findViewById( R.id.layout_post_rule ).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.SettingAboutAct.LayoutPostRule");

                Intent intent = new Intent(SettingAboutAct.this, SettingLicenseAct.class);
                intent.putExtra("Name",getResources().getString(R.string.post_rule));
                // Same pattern again, with the posting-rules title and page path.
                intent.putExtra("Url",System.getProperty("petlove.assets", "http://public-assets.example/") + "product/PetLove/res/posting_rules.html");
                startActivity(intent);
            }
        });
    }
}
