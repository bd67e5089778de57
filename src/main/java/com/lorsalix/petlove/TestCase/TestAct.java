/*
 * Test menu screen whose two buttons open the login test activity and the HTTP test activity.
 */
package com.lorsalix.petlove.TestCase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;

public class TestAct extends Activity {

    /**
     * Both launches pass this same request code, so a returned result cannot tell which test
     * screen it came from.
     */
    private final int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_test);

        Button btn = findViewById(R.id.btn_login);
        // The work goes in onThrottledClick of the project's listener rather than in onClick.
        btn.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(TestAct.this, TestLoginAct.class);
                TestAct.this.startActivityForResult(intent,requestCode);
            }
        });

        btn = findViewById(R.id.btn_http);
        btn.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(TestAct.this, TestHttpAct.class);
                TestAct.this.startActivityForResult(intent,requestCode);
            }
        });
    }
}
