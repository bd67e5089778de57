/*
 * Concrete ThemedActivity with no extra behaviour; passing its own class name gives it the page
 * name DefaultActivity.
 */
package com.lorsalix.petlove.view;

import android.os.Bundle;

public class DefaultActivity extends ThemedActivity {

    public DefaultActivity() {
        super(DefaultActivity.class.getName());
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

}
