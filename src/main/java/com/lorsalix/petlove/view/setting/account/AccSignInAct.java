/*
 * Shows a phone-and-password login screen, checks the fields and sends a sign-in request through
 * PostApi. On success it stores the returned token, user id and account, then closes with
 * RESULT_OK. The reset-password and register links open AccSignUpAct for a result; when it returns
 * OK with an account and password, the same signIn path runs at once. An auto-login flag left in
 * the AppUtils extra store fills the fields and clicks OK during onCreate. Each request id is kept
 * in a lock-guarded set from when signIn gets it until its onComplete, so onDestroy can cancel
 * whatever is still pending.
 */
package com.lorsalix.petlove.view.setting.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.view.ThemedActivity;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class AccSignInAct extends ThemedActivity {
    /**
     * Keys for values that onCreate reads from the AppUtils extra store, not from the Intent; the
     * phone and password entries are read only when the autologin entry is true.
     */
    public static final String EXTRA_AUTOLOGIN = AccSignInAct.class.getName() + "autologin";
    public static final String EXTRA_PHONE = AccSignInAct.class.getName() + "phone";
    public static final String EXTRA_PWD = AccSignInAct.class.getName() + "pwd";

    private Button btnOk;
    private EditText editPwd;
    private EditText editPhone;

    /**
     * Ids of sign-in requests that have not completed yet. Every access goes through an AppUtils
     * helper that is given lock along with the set, and onDestroy cancels whatever remains.
     */
    private TreeSet<Long> requestIds = new TreeSet<Long>();
    private ReentrantLock lock = new ReentrantLock();

    public AccSignInAct() {
        super(AccSignInAct.class.getName());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acc_sign_in_act);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.AccSignInAct.Back");
                onBackPressed();
            }
        });

        ((TextView)findViewById(R.id.title)).setText(R.string.login);

        btnOk   = findViewById(R.id.btn_ok);
        ViewUtils.applyButtonStyle(btnOk);
        editPwd   = findViewById(R.id.edit_pwd);
        editPhone = findViewById(R.id.edit_phoneno);

        btnOk.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.AccSignInAct.OK");
                // Both fields are trimmed, so input of only spaces counts as empty. The phone is
                // checked first, so with both fields empty only the username toast shows.
                String phone = editPhone.getText().toString().trim();
                String pass = editPwd.getText().toString().trim();
                if(phone.length() == 0) {
                    AppUtils.showToast(R.string.username_is_empty);
                } else if(TextUtils.isEmpty(pass)) {
                    AppUtils.showToast(R.string.pwd_input_error);
                } else {
                    signIn(phone, pass, 1);
                }
            }
        });

        btnOk.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return false;
            }
        });

        // The password field's input type as set by the layout. The eye toggle compares against it
        // to tell hidden from visible, and restores exactly this value when hiding again.
        int inputType = editPwd.getInputType();
        ImageView imageVisible = findViewById(R.id.image_visiable);
        imageVisible.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // 若为隐藏，切换为可见
                if(editPwd.getInputType() == inputType) {
                    Analytics.getInstance().logEvent("UI.Click.AccSignInAct.ImgVisiable");
                    editPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imageVisible.setImageResource(R.drawable.vec_acc_eye_open);
                } else {
                    Analytics.getInstance().logEvent("UI.Click.AccSignInAct.ImgUnVisiable");
                    editPwd.setInputType(inputType);
                    imageVisible.setImageResource(R.drawable.vec_acc_eye_close);
                }
                // Puts the caret back at the end of the text after the input type change.
                editPwd.setSelection(editPwd.length());
            }
        });

        findViewById(R.id.text_resetPwd).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.AccSignInAct.ResetPwd");
                Intent intent = new Intent(AccSignInAct.this, AccSignUpAct.class);
                // The mode travels through the AppUtils extra store, not the Intent, so it has to
                // be set before each start of AccSignUpAct.
                AppUtils.putExtra(AccSignUpAct.EXTRA_SRC_TYPE, AccSignUpAct.MODE_RESET);
                startActivityForResult(intent, 114);
            }
        });

        findViewById(R.id.text_register).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.AccSignInAct.Register");
                Intent intent = new Intent(AccSignInAct.this, AccSignUpAct.class);
                AppUtils.putExtra(AccSignUpAct.EXTRA_SRC_TYPE, AccSignUpAct.MODE_REGISTER);
                startActivityForResult(intent, 115);
            }
        });

        // removeExtra consumes each value, so a recreated activity does not log in again, and a
        // missing flag counts as false. When the flag is true, the phone and password extras must
        // both be present, and performClick sends them through the same checks as a real tap.
        Object obj = AppUtils.removeExtra(EXTRA_AUTOLOGIN);
        if((obj != null ? (boolean)obj : false)) {
            editPhone.setText(AppUtils.removeExtra(EXTRA_PHONE).toString());
            editPwd.setText(AppUtils.removeExtra(EXTRA_PWD).toString());
            btnOk.performClick();
        }
    }

    private void signIn(final String phone, String pwd, int action) {
        Analytics.getInstance().logEvent("Account.Signin");
        // The loading dialog and the disabled OK button block a second sign-in until onComplete
        // dismisses and re-enables them.
        AppUtils.showLoadingDialog(this, R.string.logining, false, null);
        btnOk.setEnabled(false);

        // The callback is created before PostApi.signIn returns the id, so the id reaches onComplete
        // through this holder.
        final AtomicLong requestIdHolder = new AtomicLong();
        PostApi.Callback callback = new PostApi.Callback() {
            @Override
            public boolean onResponse(CacheRequest[] request, int nSrc, HttpDispatcher.ErrorCode err, PostApi.Response resOrg, boolean bULCache) {
                // There are three outcomes: a transport failure shows the network-error toast, a
                // non-success code shows the server's message, and success stores the session.
                if(PostApi.getStatusCode(err)) {
                    if(PostApi.isSuccessCode(resOrg.code)) {
                        // On success the response data is a KeyValue whose key is saved as the
                        // token and whose avatar field is parsed as the integer user id; the
                        // trimmed phone is saved as the account.
                        final PostApi.KeyValue res = (PostApi.KeyValue)resOrg.data;
                        AppUtils.setToken(res.key);
                        AppUtils.setUserId(Integer.valueOf(res.avatar));
                        AppUtils.saveAccount(phone);
                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                AppUtils.showToast(R.string.login_success);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        AppUtils.showToast(resOrg.getErrorMessage(getResources()));
                    }
                } else {
                    AppUtils.showToast(R.string.network_error);
                }
                return true;
            }
            @Override
            public void onComplete(CacheRequest[] request) {
                // This cleanup does not depend on the response: the id leaves the tracked set, the
                // dialog is dismissed and OK is enabled again.
                super.onComplete(request);
                AppUtils.removeFromLockedSet(requestIdHolder.get(), lock, requestIds);
                postCallback(new PetLoveUtils.Callback() {
                    @Override
                    public void execute() {
                        AppUtils.dismissLoadingDialog();
                        btnOk.setEnabled(true);
                    }
                });
            }
        };
        try {
            // If PostApi.signIn throws, the exception is only logged, and no id is set or tracked.
            long requestId = PostApi.signIn(phone, pwd, action, callback);
            requestIdHolder.set(requestId);
            AppUtils.addToLockedSet(requestId, lock, requestIds);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // AccSignUpAct returns the new account and password under the account and pwd extras. They
        // fill the fields and go straight to signIn, without the OK button's empty-field checks.
        if(resultCode == RESULT_OK && requestCode != 116 && requestCode != 117) {
            // 115: register, 114: reset password
            if(requestCode == 115 || requestCode == 114) {
                String account = data.getStringExtra("account");
                String pwd = data.getStringExtra("pwd");
                editPhone.setText(account);
                editPwd.setText(pwd);
                signIn(account, pwd, 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the sign-in requests whose ids are still in the set, taken as an array under
        // lock.
        PostApi.cancelTasks(AppUtils.toLongArray(lock, requestIds));
    }

}
