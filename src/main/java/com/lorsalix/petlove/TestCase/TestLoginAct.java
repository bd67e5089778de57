/*
 * Empty activity with no layout or behavior, opened by the login test button.
 */
package com.lorsalix.petlove.TestCase;

import android.app.Activity;

public class TestLoginAct extends Activity {

}
