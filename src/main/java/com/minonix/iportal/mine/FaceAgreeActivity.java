/*
 * Shows an agreement page in a web view with agree and disagree buttons. Agreeing opens
 * FaceCollectionActivity, and both choices finish this screen, so backing out of collection does
 * not return here.
 */
package com.minonix.iportal.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

public class FaceAgreeActivity extends SudyActivity {
    private SeuWebView webView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_face_agree);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.setColor(this,Color.WHITE , 0);
        StatusBarUtil.setLightMode(this);

        // Both buttons use this activity as their listener, so their clicks arrive in onClick
        // below.
        findViewById(R.id.agree_btn).setOnClickListener(this);
        findViewById(R.id.disagree_btn).setOnClickListener(this);
        webView = (SeuWebView)findViewById(R.id.html_servce);
        webView.loadUrl(Urls.URL_PUB_SERVER + "/_s2/07/eb/c29a2027/pagem.psp ");
    }

    @Override
    public void onClick(View v) {
        // The base class handles its shared clicks first; this screen then dispatches on the two
        // button ids.
        super.onClick(v);
        switch (v.getId()){
            case  R.id.agree_btn:
                startActivity(new Intent(activity, FaceCollectionActivity.class));
                // Finishing right after starting collection removes the agreement page from the
                // back stack.
                finish();
                break;
            case R.id.disagree_btn:
                finish();
                break;
        }
    }

}
