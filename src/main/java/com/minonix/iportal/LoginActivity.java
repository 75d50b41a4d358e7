/*
 * Signs a user in with name and password through LoginService, showing a progress dialog until its
 * callback arrives. On success it sets MainActivity's static login flags, flags a change of user,
 * and picks the next screen from the extras, in a fixed order. A waiting caller comes first, then
 * the gesture screen, then toClass, then the main screen. The activity always ends with RESULT_OK
 * and finishes. Back after a forced log-out may reopen the main screen.
 */
package com.minonix.iportal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.minonix.iportal.db.user.User;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

/**
 * Login with login name and password. Extras: "toClass" (class name to open after login),
 * "isGestureLock" (set a new gesture after login), "logBeforeUserId" (the user before, to tell
 * a change of user), "fromOffline" (after a forced log-out). A caller waiting for a result gets
 * RESULT_OK.
 */
public class LoginActivity extends SudyActivity {
    private EditText loginNameEt;
    private EditText passwordEt;
    private ProgressDialog progressDialog;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initWidght() {
        loginNameEt = getView(R.id.login_name_et);
        passwordEt = getView(R.id.password_et);
        getView(R.id.login_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.login_btn) {
            login();
        }
    }

    private void login() {
        // The name is trimmed but the password is not, so spaces in a password are kept as typed.
        String loginName = loginNameEt.getText().toString().trim();
        String password = passwordEt.getText().toString();
        if (loginName.length() == 0 || password.length() == 0) {
            toast("请输入用户名和密码");
            return;
        }
        // Kept in a field so that either callback can dismiss it before it goes on.
        progressDialog = ProgressDialog.show(this, null, "正在登录...");
        LoginService.getInstance().login(loginName, password, new LoginService.LoginCallback() {
            @Override
            public void onSuccess(User user) {
                progressDialog.dismiss();
                onLoginSuccess(user);
            }

            @Override
            public void onFailure(String reason) {
                progressDialog.dismiss();
                toast(reason);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // after a forced log-out nothing is left below: back goes on as a visitor where the site allows
        if (getIntent().getBooleanExtra("fromOffline", false) && Urls.MustLogin != 1) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }

    private void onLoginSuccess(User user) {
        Intent from = getIntent();
        // Both static flags are read elsewhere through MainActivity; they are set before any next
        // screen starts, so that screen sees the user as logged in.
        MainActivity.isLogin = true;
        MainActivity.isKick = false;
        // 0 means no earlier user was passed; the flag is set only for a different, known earlier
        // user, e.g. 12 before and 15 now.
        long before = from.getLongExtra("logBeforeUserId", 0);
        if (before != 0 && before != user.getId()) {
            PreferenceUtil.getInstance(this).saveCacheSys(SeuMobileUtil.isChangeUser, true);
        }
        String toClass = from.getStringExtra("toClass");
        // This check comes first, so a waiting caller wins over isGestureLock and toClass and
        // nothing is started here.
        if (getCallingActivity() != null) {
            // the caller waits for the result and goes on by itself
        } else if (from.getBooleanExtra("isGestureLock", false)) {
            // the gesture screen sent the user here and is gone: a new gesture is set, then the
            // main screen opens (LockRegisterActivity)
            Intent lock = new Intent(this, LockRegisterActivity.class);
            lock.putExtra("isGestureLock", true);
            startActivity(lock);
        } else if (toClass != null) {
            try {
                startActivity(new Intent(this, Class.forName(toClass)));
            } catch (ClassNotFoundException e) {
                // An unknown class name is only logged, and nothing opens; the activity still sets
                // its result and finishes below.
                SeuLogUtil.error(e);
            }
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }
}
