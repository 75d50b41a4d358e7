/*
 * Builds the message-notification settings screen, with four on/off switches. initView reads the
 * locally stored strings snsConfig and receScope to decide which rows to show. It then asks the
 * server for the saved values and sets the switches with setCheckedNoEvent, so loading them posts
 * nothing back. When the user flips a switch, its listener posts a 0/1 value to one endpoint. If
 * the reply's result is "1", the value is stored locally and "设置成功" is toasted. The field
 * receiverScope is read once in initView and then used both by the message switch's listener and
 * by getMsgConfig, where it flips what that switch means.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.SwitchButton;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgSettingActivity extends SudyActivity {

    private SwitchButton receiverMsgBtn;        //接收消息开关
    private SwitchButton receiverEmailBtn;      //接收邮件开关
    private SwitchButton msgExitBtn;            //推送是否在应用程序内接收
    private SwitchButton msgVoiceBtn;           //语音提醒开关

    /**
     * TYPE_ON and TYPE_OFF are the only values the switch listeners send; String.valueOf turns
     * them into the form values "1" and "0".
     */
    private final int TYPE_ON = 1;
    private final int TYPE_OFF = 0;

    /**
     * A value of 1 gives the scope row the text 仅接收好友消息, and any other value gives 接收陌生人消息. The
     * same value decides whether the message switch being on means "friends only" or "strangers
     * allowed".
     */
    private int receiverScope = 0;              //用户接收到其他用户消息的范围

    @Override
    protected void setRootView() {
        super.setRootView();
        // initView finds views by id, so this layout has to be set before onCreate calls initView.
        setContentView(R.layout.activity_msg_setting);
    }

    @Override
    protected void initWidght() {
        super.initWidght();

        setTitleName("消息提醒设置");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends an analytics event with the id msgSet through MobclickAgent before the views are
        // set up.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("className", "MsgSettingActivity");
        map.put("eventId", "msgSet"); // 消息设置
        map.put("value", "消息设置");
        MobclickAgent.onEventObject(activity, "msgSet", map);
        initView();

    }

    //初始化个人信息
    private void initView() {
        // snsConfig is searched for feature codes wrapped in commas. For example, ",1,3," shows
        // the message and voice rows and hides the email and in-app rows. A code with no comma
        // before and after it is not found.
        String snsConfig = PreferenceUtil.getInstance(MsgSettingActivity.this).queryPersistSysString(
                "snsConfig");
        String receScope = PreferenceUtil.getInstance(MsgSettingActivity.this).queryPersistSysString(
                "receScope");

        // A missing or empty scope falls back to "0", which selects the 接收陌生人消息 wording.
        if (receScope == null || receScope.equals("")) {
            receScope = "0";
        }

        // receScope has to hold only digits at this point; parseInt throws NumberFormatException
        // for anything else.
        receiverScope = Integer.parseInt(receScope);

        //初始化Views
        LinearLayout receiveMsgLayout = (LinearLayout) findViewById(R.id.rece_msg_layout);     //接收消息父布局
        TextView settingMsgView = (TextView) findViewById(R.id.setting_msg);        //接收消息范围
        receiverMsgBtn = (SwitchButton) findViewById(R.id.slipBtn_msg);            //接收消息设置按钮

        LinearLayout receiveEmailLayout = (LinearLayout) findViewById(R.id.rece_email_layout);   //接收邮件父布局
        receiverEmailBtn = (SwitchButton) findViewById(R.id.slipBtn_email);        //接收邮件设置按钮

        LinearLayout msgExitLayout = (LinearLayout) findViewById(R.id.msg_exit_layout);   //在应用内消息设置父布局
        msgExitBtn = (SwitchButton) findViewById(R.id.msg_exit_slipBtn);   //在应用内消息按钮

        LinearLayout msgVoiceLayout = (LinearLayout) findViewById(R.id.msg_voice_layout);   //语音设置父布局
        msgVoiceBtn = (SwitchButton) findViewById(R.id.msg_voice_slipBtn);   //语音的设置按钮

        //根据支持的功能给设置，
        if (Urls.NeedMsg == 0) {
            receiveMsgLayout.setVisibility(View.GONE);
        } else {
            receiveMsgLayout.setVisibility(View.VISIBLE);
        }

        // Feature code 1 sets the message row's visibility here, and the Urls.SendMsg check
        // further down runs after this one.
        if (snsConfig.indexOf(",1,") != -1) {
            receiveMsgLayout.setVisibility(View.VISIBLE);
        } else {
            receiveMsgLayout.setVisibility(View.GONE);
        }

        if (snsConfig.indexOf(",2,") != -1) {
            receiveEmailLayout.setVisibility(View.VISIBLE);
            // The email setting is fetched only when feature code 2 is present. The fetch is
            // asynchronous, so the email switch is set some time after this method returns.
            getEmailWarn();
        } else {
            receiveEmailLayout.setVisibility(View.GONE);
        }

        if (snsConfig.indexOf(",3,") != -1) {
            msgVoiceLayout.setVisibility(View.VISIBLE);
        } else {
            msgVoiceLayout.setVisibility(View.GONE);
        }

        if (snsConfig.indexOf(",4,") != -1) {
            msgExitLayout.setVisibility(View.VISIBLE);
        } else {
            msgExitLayout.setVisibility(View.GONE);
        }

        if (receiverScope == 1) {
            settingMsgView.setText("仅接收好友消息");
        } else {
            settingMsgView.setText("接收陌生人消息");
        }

        /** 从服务器获取之前设置的状态 **/
        getMsgConfig();

        //如果不需要聊天功能或者接收消息功能，则去除对应的设置选项
        if (Urls.SendMsg == 0) {
            // This runs after the snsConfig checks, so when SendMsg is 0 the message row stays
            // hidden even if code 1 is present.
            receiveMsgLayout.setVisibility(View.GONE);
        }
        if (Urls.SendMsg == 0 && Urls.TargetType != 201) {
            // The email row is forced hidden only when SendMsg is 0 and TargetType is not 201.
            // With TargetType 201, the feature-code-2 decision stands.
            receiveEmailLayout.setVisibility(View.GONE);
        }

        // The value sent depends on receiverScope. With scope 1, switching on sends 1 (friends
        // only). With scope 0, switching on sends 0, and switching off sends TYPE_ON, which is 1.
        // Server replies set the switch with setCheckedNoEvent, so the initial load does not reach
        // this listener.
        receiverMsgBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setOnlyReceiveFriendMsg(isChecked ? (
                    receiverScope == 1 ? TYPE_ON : TYPE_OFF)
                    : (receiverScope == 1 ? TYPE_OFF : TYPE_ON));
        });

        receiverEmailBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Sends the email-notification value, where 1 means on.
            saveEmailWarn(isChecked ? TYPE_ON : TYPE_OFF);
        });

        msgExitBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Sends whether push messages are received in the app, where 1 means on.
            setIsReceivePushMsg(isChecked ? TYPE_ON : TYPE_OFF);
        });

        msgVoiceBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Sends the voice-alert value, where 1 means on.
            setPushIsVoiceAlert(isChecked ? TYPE_ON : TYPE_OFF);
        });
    }

    //保存语音提醒
    private void setPushIsVoiceAlert(final int type) {
        // Posts the voice-alert choice under the pushIsVoiceAlert parameter. Whatever the reply,
        // the switch keeps the position the user gave it.
        RequestParams params = new RequestParams();
        params.add("pushIsVoiceAlert", String.valueOf(type));
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.SET_PUSH_IS_VOICE_ALERT_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request shows the shared network-error string. The saved preference is
                // left as it was.
                toast(getString(R.string.networkerror));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String message = null;
                if (response != null) {
                    try {
                        // A result of "1" means the server took the value. msgVoiceConfig is then
                        // saved as "1" or "0"; getMsgConfig writes the same key.
                        if (response.getString("result").equals("1")) {
                            message = "设置成功";
                            //设置语音消息提醒设置
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig",
                                    type + "");
                        } else {
                            // For any other result, the server's reason text is logged and shown
                            // as the toast.
                            message = response.getString("reason");
                            SeuLogUtil.error(getApplicationContext().getClass().getName(), message);
                        }

                        toast(message);
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }
        });
    }


    //保存是否在应用程序内提醒设置
    private void setIsReceivePushMsg(final int type) {
        // Posts the in-app receive choice under isReceivePushMsg. The reply is handled the same
        // way as in setPushIsVoiceAlert.
        RequestParams params = new RequestParams();
        params.add("isReceivePushMsg", String.valueOf(type));
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.SET_IS_RECEIVE_PUSH_MSG_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toast(getString(R.string.networkerror));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String message = null;
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            message = "设置成功";
                            //设置应用程序内的消息提醒设置
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg",
                                    type + "");
                        } else {
                            message = response.getString("reason");
                            SeuLogUtil.error(getApplicationContext().getClass().getName(), message);
                        }

                        toast(message);
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    //设置接收邮件
    private void saveEmailWarn(final int type) {
        // Sends the email choice as type, together with the fixed action act=emailWarn. Unlike the
        // voice and push requests, a network failure here shows no toast.
        RequestParams params = new RequestParams();
        params.add("type", String.valueOf(type));
        params.add("act", "emailWarn");
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.SAVE_EMAIL_WARN_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String message = null;
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            message = "设置成功";

                            //设置接收邮件的配置信息
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("receiveEmailConfig",
                                    type + "");
                        } else {
                            message = response.getString("reason");
                            SeuLogUtil.error(getApplicationContext().getClass().getName(), message);
                        }

                        toast(message);
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    //设置是否只接受好友消息
    private void setOnlyReceiveFriendMsg(final int type) {
        // Posts the friends-only flag, which the switch listener has already adjusted for
        // receiverScope. A network failure shows no toast.
        RequestParams params = new RequestParams();
        params.add("isOnlyReceiveFriendMsg", String.valueOf(type));
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.SET_ONLY_RECEIVE_FRIEND_MSG_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String message = null;
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            message = "设置成功";

                            //设置接收消息的范围
                            SeuMobileUtil.updateUser("receiveConfig", Integer.valueOf(type));
                        } else {
                            message = response.getString("reason");
                            SeuLogUtil.error(getApplicationContext().getClass().getName(), message);
                        }

                        toast(message);
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /** 获取是否接收邮件配置 **/
    private void getEmailWarn() {
        // The request carries no parameters besides the login flag. Only a result of "1" changes
        // anything.
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.GET_EMAIL_WARN_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // The raw emailWarn string is saved before the switch is set. The switch
                        // is turned on only when the value is exactly "1".
                        String emailWarn = jsonObject.getString("emailWarn");

                        //设置接收邮件的配置信息
                        PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("receiveEmailConfig",
                                emailWarn);

                        if (emailWarn != null && emailWarn.equals("1")) {
                            // setCheckedNoEvent keeps this update from reaching the listener, so
                            // loading the value does not call saveEmailWarn.
                            receiverEmailBtn.setCheckedNoEvent(true);
                        } else {
                            receiverEmailBtn.setCheckedNoEvent(false);
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }

                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Loads the saved message, in-app and voice settings and applies each one to its switch
     * without firing listeners.
     */
    private void getMsgConfig() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // 只接收好友消息的情况
                            String isOnlyReceiveFriendMsg = jsonObject.getString("isOnlyReceiveFriendMsg");

                            // This reverses the mapping in the switch listener. With scope 1, a
                            // server value of "1" turns the switch on. With scope 0, a server
                            // value of "0" turns it on. Any value other than "0" or "1" leaves the
                            // switch unchanged.
                            if (receiverScope == 1) {
                                //仅接收好友消息
                                if (isOnlyReceiveFriendMsg == null || isOnlyReceiveFriendMsg.equals("0")) {
                                    //此处是不只接收好友消息的情况，故设置为false
                                    receiverMsgBtn.setCheckedNoEvent(false);
                                } else if (isOnlyReceiveFriendMsg.equals("1")) {
                                    //此处是只接收好友消息的情况，故设置为true
                                    receiverMsgBtn.setCheckedNoEvent(true);
                                }
                            } else {
                                //接收所有消息的情况
                                if (isOnlyReceiveFriendMsg == null || isOnlyReceiveFriendMsg.equals("0")) {
                                    //此处接收陌生人消息的情况，故设置为true
                                    receiverMsgBtn.setCheckedNoEvent(true);
                                } else if (isOnlyReceiveFriendMsg.equals("1")) {
                                    //此处不接收陌生人消息的情况，故设置为false
                                    receiverMsgBtn.setCheckedNoEvent(false);
                                }
                            }

                            //是否需要在应用程序内接收
                            String isReceivePushMsg = jsonObject.getString("isReceivePushMsg");
                            // The raw server value is stored first. The switch is then turned on
                            // only for "1".
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg",
                                    isReceivePushMsg);

                            if (isReceivePushMsg != null && isReceivePushMsg.equals("1")) {
                                msgExitBtn.setCheckedNoEvent(true);
                            } else {
                                msgExitBtn.setCheckedNoEvent(false);
                            }

                            //语音设置
                            String isVoiceAlert = jsonObject.getString("isVoiceAlert");
                            // Voice works the same way: the raw value is saved under
                            // msgVoiceConfig, and "1" turns the switch on.
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig",
                                    isVoiceAlert);

                            if (isVoiceAlert != null && isVoiceAlert.equals("1")) {
                                msgVoiceBtn.setCheckedNoEvent(true);
                            } else {
                                msgVoiceBtn.setCheckedNoEvent(false);
                            }
                        } else {
                            // When the server refuses, its reason is only logged. No switch is
                            // touched and no toast is shown.
                            String message = response.getString("reason");
                            SeuLogUtil.error(getApplicationContext().getClass().getName(), message);
                        }
                    } catch (JSONException e) {
                        // A missing key stops the remaining fields. For example, if
                        // isReceivePushMsg is absent, the message switch has already been set but
                        // the in-app and voice switches are not.
                        SeuLogUtil.error(e);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }
        });

    }
}
