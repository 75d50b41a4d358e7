/*
 * Password-change screen that loads a page in a SeuWebView and also has three text fields and a
 * submit button. On submit, the two new-password entries are trimmed and compared. Only if they
 * match does uploadPassword post the old and new passwords to Urls.Suda_Change_Psw_URL. A response
 * whose result is "1" shows success and closes the screen; any other result shows the server's
 * reason.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SudaChangePswActivity extends SudyActivity {

    private TextView upload;

    private EditText password_old, password_new, password_new_again;

    private String changePassword = "https://auth.campus.example/sso/user#/changepass";

    @Override
    protected void setRootView() {
        super.setRootView();
        this.setContentView(R.layout.activity_suda_change_psw);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        this.setTitleName("修改密码");
        this.setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        password_old = (EditText) findViewById(R.id.password_old);
        password_new = (EditText) findViewById(R.id.password_new);
        password_new_again = (EditText) findViewById(R.id.password_new_again);
        upload = (TextView) findViewById(R.id.upload);
        upload.setOnClickListener(uploadListener);

        SeuWebView change_password_wv = findViewById(R.id.change_password_wb);
        change_password_wv.loadUrl(Urls.Jluzh_Change_Password);

    }

    private View.OnClickListener uploadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Values are trimmed, so leading and trailing spaces do not affect the match, and two
            // empty entries also count as matching.
            String old_password = password_old.getText().toString().trim();
            String new_password = password_new.getText().toString().trim();
            String new_password_again = password_new_again.getText().toString().trim();
            if (new_password.equals(new_password_again)) {
                uploadPassword();
            } else {
                ToastUtil.show("新密码输入前后不一致");
            }

        }
    };

    /**
     * Reads the fields again instead of taking values from the listener; the trimmed texts are
     * what gets posted.
     */
    private void uploadPassword() {
        String old_password = password_old.getText().toString().trim();
        String new_password = password_new.getText().toString().trim();


        RequestParams params = new RequestParams();
        params.put("password", old_password);
        params.put("newpassword", new_password);

        SeuHttpClient.getClient().post(Urls.Suda_Change_Psw_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A null response is skipped. A missing result or reason key makes getString throw
                // JSONException, which is logged together with the request address.
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            ToastUtil.show("密码修改成功");
                            SudaChangePswActivity.this.finish();

                        } else {
                            ToastUtil.show(response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(SudaChangePswActivity.this.TAG, Urls.Suda_Change_Psw_URL + "解析json数据失败" + e);
                    }
                }
                // The base handler runs after this handling in every case, including when parsing
                // fails.
                super.onSuccess(statusCode, headers, response);
            }
        });
    }
}
