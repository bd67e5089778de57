/*
 * Shows one license text in a WebView: the name and source URL come from the intent's Name and Url
 * extras, the name becomes the title (a default string when missing or empty), and a background
 * thread looks for a cached HTML copy under APP_ROOT_DIR named after the license. A missing copy
 * is downloaded first, but only if its path stays inside that directory; the page is then loaded
 * from the file, and any failure leaves a blank page.
 */
package com.lorsalix.petlove.view.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.util.OssTransfer;
import com.lorsalix.petlove.view.ThemedActivity;

import java.io.File;
import java.io.IOException;

public class SettingLicenseAct extends ThemedActivity {
    private String licenseName;
    private String licenseUrl;

    public SettingLicenseAct() {
        super(SettingLicenseAct.class.getName());
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved before the check. The
     * separator added to the base keeps a sibling such as base2 from matching base, and the base
     * directory itself does not count as inside. Example: a name of ../x resolves outside the base
     * and returns false.
     */
    private static boolean isInsideDir(File base, File f) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return f.getCanonicalPath().startsWith(prefix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_license_act);
        licenseName = getIntent().getStringExtra("Name");
        licenseUrl = getIntent().getStringExtra("Url");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().trackEvent("UI.Click.SettingLicenseAct.Back");
                finish();
            }
        });

        TextView titleView = findViewById(R.id.title);
        if(licenseName == null || licenseName.isEmpty())
            titleView.setText(R.string.license);
        else
            titleView.setText(licenseName);

        new NamedThread("LicenseDownloadThread")
        {
            @Override
            public void run()
            {
                try
                {
                    // The file name is built from the license name, which is why isInsideDir
                    // checks it before anything is read or written.
                    final String path = PetLoveUtils.APP_ROOT_DIR + licenseName + ".html";
                    File f = new File(path);
                    boolean inRoot = isInsideDir(new File(PetLoveUtils.APP_ROOT_DIR), f);
                    boolean success = inRoot && f.exists();

                    // Downloads only when the cached copy is missing and the path is allowed;
                    // download errors are ignored and success is judged solely by whether the file
                    // now exists.
                    if(!success && inRoot)
                    {
                        try {
                            OssTransfer.downloadUrlToFile("", "", "", "", licenseUrl, false, path, null);
                            success = f.exists();
                        } catch (Exception ex) { }
                    }

                    // Both outcomes reach the WebView through postCallback; a failed check, a
                    // missing file or an exception, including an IOException from isInsideDir,
                    // shows an empty page.
                    if(success)
                    {
                        postCallback(new PetLoveUtils.Callback()
                        {
                            @Override
                            public void execute()
                            {
                                WebView webView = findViewById(R.id.wvContent);
                                try {
                                    webView.loadUrl("file:///" + path);
                                }
                                catch(Exception e)
                                {
                                    webView.loadData("", "text/html", "UTF-8");
                                }
                            }
                        });
                    }
                    else
                    {
                        postCallback(new PetLoveUtils.Callback()
                        {
                            @Override
                            public void execute()
                            {
                                WebView webView = findViewById(R.id.wvContent);
                                webView.loadData("", "text/html", "UTF-8");
                            }
                        });
                    }
                }
                catch(Exception e)
                {
                    postCallback(new PetLoveUtils.Callback()
                    {
                        @Override
                        public void execute()
                        {
                            WebView webView = findViewById(R.id.wvContent);
                            webView.loadData("", "text/html", "UTF-8");
                        }
                    });
                }
            }
        }.start();
    }
}
