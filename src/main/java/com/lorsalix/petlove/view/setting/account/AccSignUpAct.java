/*
 * Serves both account registration and password reset on one screen. The mode comes from the
 * AppUtils extra store on first creation and from saved state after that. The OK button checks the
 * password, code and phone, then calls register or resetPassword. The get-code link checks the
 * phone and calls sendCode, whose success starts a 60-second countdown that keeps the link
 * disabled. Each of the three request methods builds a PostApi callback, keeps the returned id in
 * a lock-guarded set until onComplete, and hands view updates to postCallback. On success,
 * register and resetPassword return the account and password to the caller as result extras, and
 * onDestroy cancels the countdown and any pending requests.
 */
package com.lorsalix.petlove.view.setting.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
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

public class AccSignUpAct extends ThemedActivity {

    /**
     * Mode values. onCreate interns the incoming text so that mode can be compared to these
     * constants with ==.
     */
    public static final String MODE_RESET    = "RESET";
    public static final String MODE_BIND     = "BIND";
    public static final String MODE_REGISTER = "REGISTER";
    /**
     * Keys into the AppUtils extra store, not Intent extras. EXTRA_SRC_TYPE also names the mode
     * entry in the saved instance state.
     */
    public static final String EXTRA_SRC_TYPE = AccSignUpAct.class.getName() + "SRC_TYPE";
    public static final String EXTRA_PHONE    = AccSignUpAct.class.getName() + "PHONE";

    /**
     * Ids of requests that have not completed, changed only through the AppUtils locked-set
     * helpers that are given lock; onDestroy cancels the ids that remain.
     */
    private TreeSet<Long> requestIds = new TreeSet<Long>();
    private ReentrantLock lock = new ReentrantLock();

    private String mode = MODE_REGISTER;

    /**
     * Countdown for the get-code link. It is set only once a code has been sent, so it may be null
     * when onDestroy runs.
     */
    private CountDownTimer timer;

    public AccSignUpAct() {
        super(AccSignUpAct.class.getName());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.acc_sign_up_act);

        // The mode is taken from the AppUtils extra store and removed there. The caller must set
        // it before starting this activity. On recreation it is read back from the saved state.
        Object srcType = savedInstanceState != null ? savedInstanceState.getString(EXTRA_SRC_TYPE) : AppUtils.removeExtra(EXTRA_SRC_TYPE);
        // intern returns the canonical String for the text, which for a known mode is the constant
        // literal. For example, a REGISTER read back from the Bundle is a separate object, and
        // without intern mode == MODE_REGISTER would be false.
        mode = srcType.toString().intern();
        // Every mode other than register, bind included, gets the reset-password title and button
        // text.
        final boolean bReg  = mode == MODE_REGISTER;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.AccSignUpAct.Back");
                onBackPressed();
            }
        });

        ((TextView)findViewById(R.id.title)).setText(bReg ? R.string.register : R.string.reset_pwd);

        Button btnOk   = findViewById(R.id.btn_ok);
        ViewUtils.applyButtonStyle(btnOk);
        btnOk.setText(bReg ? R.string.register : R.string.reset_pwd);
        btnOk.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.AccSignUpAct.OK");
                // Fields are looked up by id on each click rather than cached, and only the code
                // is trimmed before its empty check.
                String code = ((EditText)findViewById(R.id.edit_code)).getText().toString();
                String mobile = ((EditText)findViewById(R.id.edit_phoneno)).getText().toString();
                String fristPwd = ((EditText)findViewById(R.id.edit_pwd)).getText().toString();

                // 验证手机号与密码
                if(!AppUtils.isValidPassword(fristPwd)) {
                    AppUtils.showToast(R.string.pwd_input_error);
                } else if(TextUtils.isEmpty(code.trim())) {
                        AppUtils.showToast(R.string.code_input_error);
                } else if(!AppUtils.isValidPhone(mobile)) {
                    AppUtils.showToast(R.string.phoneno_format_invalid);
                } else {
                    // One branch runs for register and one for reset; any other mode passes the
                    // checks and then sends nothing.
                    if(mode.equals(MODE_REGISTER)) {
                        register(mobile, fristPwd, code);
                    }
                    if(mode.equals(MODE_RESET)) {
                        resetPassword(mobile, fristPwd, code);
                    }
                }
            }
        });

        findViewById(R.id.text_getcode).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.AccSignUpAct.GetCode");
                String mobile = ((EditText)findViewById(R.id.edit_phoneno)).getText().toString();

                if(!AppUtils.isValidPhone(mobile)) {
                    AppUtils.showToast(R.string.phoneno_format_invalid);
                } else {
                    sendCode(mobile);
                }
            }
        });

        // inputType holds the layout's password input type. The eye toggle treats that value as
        // hidden and restores it when hiding again, then moves the caret to the end.
        final EditText pwdEdit = findViewById(R.id.edit_pwd);
        int inputType = pwdEdit.getInputType();
        final ImageView imageVisible = findViewById(R.id.image_visiable);
        imageVisible.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // 若为隐藏，切换为可见
                if(pwdEdit.getInputType() == inputType) {
                    Analytics.getInstance().logEvent("UI.Click.AccSignUpAct.ImgVisiable");
                    pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imageVisible.setImageResource(R.drawable.vec_acc_eye_open);
                } else {
                    Analytics.getInstance().logEvent("UI.Click.AccSignUpAct.ImgUnVisiable");
                    pwdEdit.setInputType(inputType);
                    imageVisible.setImageResource(R.drawable.vec_acc_eye_close);
                }
                pwdEdit.setSelection(pwdEdit.length());
            }
        });

        // The phone extra is removed whatever the mode. Only in reset mode with a non-empty value
        // is it filled in, locked and greyed with the pressed colour.
        String phone = (String)AppUtils.removeExtra(EXTRA_PHONE);
        if(!TextUtils.isEmpty(phone) && mode == MODE_RESET) {
            ((EditText)findViewById(R.id.edit_phoneno)).setText(phone);
            ((EditText)findViewById(R.id.edit_phoneno)).setEnabled(false);
            ((EditText)findViewById(R.id.edit_phoneno)).setTextColor(AppUtils.resolveThemeColor(this, R.attr.cr_btn_pressed));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the mode across recreation, because the extra-store entry was removed on first
        // creation.
        outState.putString(EXTRA_SRC_TYPE, mode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running countdown is cancelled so its ticks stop updating this screen's views after
        // destruction.
        if (timer != null) {
            timer.cancel();
        }

        PostApi.cancelTasks(AppUtils.toLongArray(lock, requestIds));
    }

    public void sendCode(String mobile) {
        // The id arrives only when PostApi.sendIdentifyingCode returns, so the holder carries it
        // into onComplete, where the id leaves the tracked set.
        final AtomicLong requestIdHolder = new AtomicLong();
        PostApi.Callback callback = new PostApi.Callback() {
            @Override
            public boolean onResponse(CacheRequest[] request, int nSrc, HttpDispatcher.ErrorCode err, PostApi.Response resOrg, boolean bULCache) {
                // Success disables and greys the link and starts the countdown. A server error or
                // a transport failure re-enables the link and shows the server message or the
                // network-error toast.
                if(PostApi.getStatusCode(err)) {
                    if(PostApi.isSuccessCode(resOrg.code)) {
                        AppUtils.showToast(R.string.send_identifying_code_success);
                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                // The link stays disabled while the countdown runs, so no second
                                // code can be requested before onFinish.
                                findViewById(R.id.text_getcode).setEnabled(false);
                                // 设置不可点击颜色
                                TypedValue value = new TypedValue();
                                getTheme().resolveAttribute(R.attr.cr_btn_pressed, value, true);
                                ((TextView)findViewById(R.id.text_getcode)).setTextColor(AppUtils.resolveThemeColor(AccSignUpAct.this, R.attr.cr_btn_pressed));

                                // 开始倒计时 60秒
                                timer = new CountDownTimer(60 * 1000, 1000) {
                                    @Override
                                    public void onTick(long time) {
                                        // The remaining milliseconds are cast to int before
                                        // dividing, so 59,990 ms shows as 59. The value fits in an
                                        // int because it never exceeds the 60,000 ms total.
                                        int seconds = (int)time / 1000;
                                        ((TextView)findViewById(R.id.text_getcode)).setText(getString(R.string.get_code_remain_time, seconds));
                                    }
                                    @Override
                                    public void onFinish() {
                                        TypedValue value = new TypedValue();
                                        getTheme().resolveAttribute(R.attr.cr_text_clickable, value, true);
                                        ((TextView)findViewById(R.id.text_getcode)).setTextColor(value.data);
                                        ((TextView)findViewById(R.id.text_getcode)).setText(getString(R.string.get_identifying_code));
                                        findViewById(R.id.text_getcode).setEnabled(true);
                                    }
                                };
                                timer.start();
                            }
                        });
                    } else {
                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                findViewById(R.id.text_getcode).setEnabled(true);
                            }
                        });
                        AppUtils.showToast(resOrg.getErrorMessage(getResources()));
                    }
                } else {
                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            findViewById(R.id.text_getcode).setEnabled(true);
                        }
                    });
                    AppUtils.showToast(R.string.network_error);
                }
                return true;
            }
            @Override
            public void onComplete(CacheRequest[] request) {
                // No loading dialog is shown for a code request, so completion only drops the id
                // from the set.
                super.onComplete(request);
                AppUtils.removeFromLockedSet(requestIdHolder.get(), lock, requestIds);
            }
        };
        try {
            long requestId = PostApi.sendIdentifyingCode(mobile, callback);
            requestIdHolder.set(requestId);
            AppUtils.addToLockedSet(requestId, lock, requestIds);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void register(final String account, final String pwd, String code) {
        // The loading dialog stays up until onComplete dismisses it through postCallback.
        Analytics.getInstance().logEvent("Account.Signup");
        AppUtils.showLoadingDialog(this, R.string.registing, false, null);

        final AtomicLong requestIdHolder = new AtomicLong();
        PostApi.Callback callback = new PostApi.Callback() {
            @Override
            public boolean onResponse(CacheRequest[] request, int nSrc, HttpDispatcher.ErrorCode err, PostApi.Response resOrg, boolean bULCache) {
                if(PostApi.getStatusCode(err)) {
                    // On success the Intent returns account and pwd, which AccSignInAct's
                    // onActivityResult uses to fill its fields and sign in straight away.
                    if(PostApi.isSuccessCode(resOrg.code)) {
                        Analytics.getInstance().logEvent("Account.New");
                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                AppUtils.showToast(R.string.registe_success);
                                Intent intent = new Intent();
                                intent.putExtra("account", account);
                                intent.putExtra("pwd", pwd);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else {
                        AppUtils.showToast(resOrg.getErrorMessage(getResources()));
                    }
                } else {
                    // A transport failure also re-enables the get-code link, so a new code can be
                    // requested.
                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            findViewById(R.id.text_getcode).setEnabled(true);
                        }
                    });
                    AppUtils.showToast(R.string.network_error);
                }
                return true;
            }
            @Override
            public void onComplete(CacheRequest[] request) {
                // This cleanup does not depend on the response: the id leaves the tracked set and
                // the dialog is dismissed.
                super.onComplete(request);
                AppUtils.removeFromLockedSet(requestIdHolder.get(), lock, requestIds);
                postCallback(new PetLoveUtils.Callback() {
                    @Override
                    public void execute() {
                        AppUtils.dismissLoadingDialog();
                    }
                });
            }
        };
        try {
            // registerAccount takes its arguments as account, code, pwd, while resetPassword takes
            // account, pwd, code.
            long requestId = PostApi.registerAccount(account, code, pwd, callback);
            requestIdHolder.set(requestId);
            AppUtils.addToLockedSet(requestId, lock, requestIds);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void resetPassword(final String account, final String pwd, String code) {
        Analytics.getInstance().logEvent("Account.ChangePassword");
        AppUtils.showLoadingDialog(this, R.string.reset_pwd, false, null);

        final AtomicLong requestIdHolder = new AtomicLong();
        PostApi.Callback callback = new PostApi.Callback() {
            @Override
            public boolean onResponse(CacheRequest[] request, int nSrc, HttpDispatcher.ErrorCode err, PostApi.Response resOrg, boolean bULCache) {
                if(PostApi.getStatusCode(err)) {
                    // Success returns the same account and pwd result extras as register, so the
                    // sign-in screen logs in with the new password.
                    if(PostApi.isSuccessCode(resOrg.code)) {
                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                AppUtils.showToast(R.string.reset_success);
                                Intent intent = new Intent();
                                intent.putExtra("account", account);
                                intent.putExtra("pwd", pwd);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else {
                        AppUtils.showToast(resOrg.getErrorMessage(getResources()));
                    }
                } else {
                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            findViewById(R.id.text_getcode).setEnabled(true);
                        }
                    });
                    AppUtils.showToast(R.string.network_error);
                }
                return true;
            }
            @Override
            public void onComplete(CacheRequest[] request) {
                super.onComplete(request);
                AppUtils.removeFromLockedSet(requestIdHolder.get(), lock, requestIds);
                postCallback(new PetLoveUtils.Callback() {
                    @Override
                    public void execute() {
                        AppUtils.dismissLoadingDialog();
                    }
                });
            }
        };
        try {
            // A throw here is only logged, and no id is tracked for it.
            long requestId = PostApi.resetPassword(account, pwd, code, callback);
            requestIdHolder.set(requestId);
            AppUtils.addToLockedSet(requestId, lock, requestIds);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }
}
