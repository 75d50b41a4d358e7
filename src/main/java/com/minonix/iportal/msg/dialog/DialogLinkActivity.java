package com.minonix.iportal.msg.dialog;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.SeuUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 会话链接
 *
 */
public class DialogLinkActivity extends SudyActivity {

    private TextView effectPreview;
    private TextView msgLinkContent;
    private LinearLayout msgLinkLayout;
    private TextView msgLinkTitle;
    private TextView msgLinkSummary;
    private ImageView msgLinkIcon;
    private EditText linkEditText;
    /**
     * Result of the last preview; only the preview listener reads it, and sending returns the
     * typed text, not this data.
     */
    private ChatLink cl;
    private ImageView clearImgView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_link_select);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("发链接");
        setTitleNameColor(ContextCompat.getColor(this,R.color.white));
        setToolBarColor(R.color.primaryColor);
        setTitleRightText("发送");
        setTitleRightTextColor(ContextCompat.getColor(this,R.color.white));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only the title-bar right text acts here; every other view goes to the base class handler
        // alone.
        if (view.getId() == R.id.title_rightTv) {
            Intent intent = new Intent();
            String link = linkEditText
                    .getText().toString().trim();
            if (SeuUtil.isUrl(link)) {
                intent.putExtra("linkUrl", link);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                toast("请输入正确的URL");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //统计事件
        Map<String,Object> map=new HashMap<String,Object>();
        map.put("className", "DialogLinkActivity");
        map.put("eventId", "linkA");
        map.put("value", "会话链接详情");
        MobclickAgent.onEventObject(activity, "linkA", map);
        // initView must run first because initEvent attaches listeners to views that initView
        // finds.
        initView();
        initEvent();
    }

    private void initView() {
        msgLinkContent = (TextView) this.findViewById(R.id.msg_link_content);
        linkEditText = (EditText) this.findViewById(R.id.link_edittext);
        clearImgView = (ImageView) this.findViewById(R.id.clear_sc);
        effectPreview = (TextView) this.findViewById(R.id.effect_preview);
        msgLinkLayout = (LinearLayout) this.findViewById(R.id.msg_link_layout);
        msgLinkTitle = (TextView) this.findViewById(R.id.msg_link_title);
        msgLinkSummary = (TextView) this.findViewById(R.id.msg_link_summary);
        msgLinkIcon = (ImageView) this.findViewById(R.id.msg__link_icon);
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The description is null when the clipboard is empty, and only the first item of a
        // plain-text clip is used.
        if (cmb.getPrimaryClipDescription()!=null) {
            if (cmb.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData clipData = cmb.getPrimaryClip();
                ClipData.Item item = clipData.getItemAt(0);
                if(item.getText()!=null) {
                    if (!item.getText().toString().equals("")) {
                        if(SeuUtil.isUrl(item.getText().toString())) {
                            linkEditText.setText(item.getText().toString());
                        }
                    }
                }
            }
        }
        if(linkEditText.getText().toString().length()==0){
            String test = "http://";
            linkEditText.setText(test);
            linkEditText.setSelection(test.length());
        }
    }

    /**
     * 清空输入框
     */
    private View.OnClickListener clearListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Besides emptying the field, it hides both preview areas and shows the preview button
            // again.
            linkEditText.setText("");
            effectPreview.setVisibility(View.VISIBLE);
            msgLinkContent.setVisibility(View.GONE);
            msgLinkLayout.setVisibility(View.GONE);
        }
    };

    private void initEvent() {
        clearImgView.setOnClickListener(clearListener);
        effectPreview.setOnClickListener(effectPreviewListener);
    }


    /**
     * 预览
     */
    private View.OnClickListener effectPreviewListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            String url = linkEditText
                    .getText().toString().trim();
            // Invalid text leaves the preview area as it was and only shows a toast.
            if (SeuUtil.isUrl(url)) {

                HtmlUtil sl = new HtmlUtil(url);
                cl = sl.grabLink();
                //1.预览 显示内容
                if (cl.getThumb().getSrc()!=null) {//如果页面包含icon，显示链接，简介
                    //进行隐藏  显示
                    effectPreview.setVisibility(View.GONE);
                    msgLinkContent.setVisibility(View.GONE);
                    // The card is used only when the grabbed link has a thumbnail source; summary,
                    // like title, falls back to the link's href.
                    msgLinkLayout.setVisibility(View.VISIBLE);
                    //标题不为空时显示标题，否则显示url
                    if (cl.getTitle() != null && cl.getTitle().length() > 0) {
                        msgLinkTitle.setText(cl.getTitle());
                    } else {
                        msgLinkTitle.setText(cl.getHref());
                    }
                    if (cl.getSummary() != null && cl.getSummary().length() > 0) {
                        msgLinkSummary.setText(cl.getSummary());
                    } else {
                        msgLinkSummary.setText(cl.getHref());
                    }
                    // The placeholder icon is shown until the thumbnail loads.
                    Glide.with(activity).load(cl.getThumb().getSrc())
                            .placeholder(R.drawable.app_icon_bg)
                            .into(msgLinkIcon);
                } else {
                    effectPreview.setVisibility(View.GONE);
                    msgLinkLayout.setVisibility(View.GONE);
                    // Text fallback order is title, then summary, then the typed URL; e.g. no
                    // title and summary "News" shows "News".
                    msgLinkContent.setVisibility(View.VISIBLE);
                    if (cl.getTitle() != null && cl.getTitle().length() > 0) {
                        msgLinkContent.setText(cl.getTitle());
                    } else if (cl.getSummary() != null && cl.getSummary().length() > 0) {
                        msgLinkContent.setText(cl.getSummary());
                    } else {
                        msgLinkContent.setText(url);
                    }
                    //下划线
                    msgLinkContent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                }
            } else {
                toast("请输入正确的URL");
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
