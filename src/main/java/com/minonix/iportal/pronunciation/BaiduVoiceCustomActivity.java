/*
 * Takes the recognised words from the result box and, on the done button, opens the global search
 * screen with them, then closes itself.
 */
package com.minonix.iportal.pronunciation;

import android.content.Intent;
import android.widget.EditText;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.search.IndexSearchActivity;
import com.minonix.iportal.search.NewIndexSearchActivity;
import com.minonix.iportal.util.Urls;

/**
 * Voice search. Speech recognition (the Baidu recogniser) is a service of the device, so this is
 * a plain stand-in: the recognised words are the text in the box. "完成" hands them on to the
 * global search screen the home search box opens (IndexSearchType), under its "key" extra, which
 * that screen reads and searches for; callers start this screen without waiting for a result.
 */
public class BaiduVoiceCustomActivity extends SudyActivity {
    private EditText resultEt;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_baidu_voice);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, 0);
        setTitleName("语音搜索");
        resultEt = getView(R.id.voice_result_et);
        getView(R.id.voice_done_btn).setOnClickListener(v -> done());
    }

    private void done() {
        // Trimmed, so a box holding only spaces counts as empty and shows the retry toast instead
        // of opening a search.
        String words = resultEt.getText().toString().trim();
        if (words.length() == 0) {
            toast("没有听清，请再说一遍");
            return;
        }
        // Picks the search screen the home box uses, by Urls.IndexSearchType: 0 gives
        // IndexSearchActivity, and any other value gives NewIndexSearchActivity.
        Intent intent = new Intent(this, Urls.IndexSearchType == 0 ? IndexSearchActivity.class
                : NewIndexSearchActivity.class);
        intent.putExtra("key", words);
        startActivity(intent);
        // Finishing here means back from the search returns to the caller, not to this screen.
        finish();
    }
}
