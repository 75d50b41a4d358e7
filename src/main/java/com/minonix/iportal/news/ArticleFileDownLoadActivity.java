/*
 * Downloads an attached file and opens it. The file name is the URL's last path segment,
 * percent-decoded, and the format is the text after its last dot. The target path is the directory
 * FileUtil picks for that format plus the name. If that file exists and no download of the URL is
 * running, it is shown as downloaded; otherwise FileDownMngr downloads it under the URL as key.
 * Progress and failures arrive through a listener registered only between onResume and onPause,
 * and the completion callback shows the size and opens the file.
 */
package com.minonix.iportal.news;

import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.FileUtil;

import java.io.File;

/**
 * An article that is an office or PDF file (extra articleUrl): downloads it, showing the
 * progress, and opens it with an app for its format. A file downloaded before is opened from the
 * phone.
 */
public class ArticleFileDownLoadActivity extends SudyActivity {

    private String articleUrl;
    private String format;
    private File file;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView actionView;
    private boolean downloaded = false;

    /**
     * Each callback compares the key with articleUrl, the key this screen passes to downLoadTask,
     * and ignores every other key.
     */
    private final FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
        @Override
        public void onSuccess(String key) {
        }

        @Override
        public void onFailure(String key) {
            if (key.equals(articleUrl)) {
                progressText.setText("下载失败");
                actionView.setText(R.string.msg_download_file);
                actionView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProgressChange(String key, int percent) {
            if (key.equals(articleUrl)) {
                progressBar.setProgress(percent);
                progressText.setText("正在下载  " + percent + "%");
            }
        }
    };

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_article_file_download);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("附件");
        articleUrl = getIntent().getStringExtra("articleUrl");
        // For example, ".../a%20b.pdf" gives the name "a b.pdf" and the format "pdf"; a name
        // without a dot gives the whole name as format, because lastIndexOf returns -1.
        String name = Uri.decode(articleUrl.substring(articleUrl.lastIndexOf('/') + 1));
        format = name.substring(name.lastIndexOf('.') + 1);
        file = new File(FileUtil.getFilePathByFormat(this, format) + name);
        ((TextView) findViewById(R.id.file_name_tv)).setText(name);
        progressBar = findViewById(R.id.file_download_pb);
        progressText = findViewById(R.id.file_progress_tv);
        actionView = findViewById(R.id.file_action_tv);
        // The same button retries after a failure and opens the file once it is downloaded, chosen
        // by the downloaded flag.
        actionView.setOnClickListener(v -> {
            if (downloaded) {
                FileUtil.openFile(this, file.getPath(), format);
            } else {
                download();
            }
        });
        // A file that exists while its download is still running is not treated as complete, so
        // the download branch runs instead.
        if (file.exists() && !FileDownMngr.getInstance().isDownloading(articleUrl)) {
            showDownloaded();
        } else {
            download();
        }
    }

    private void download() {
        downloaded = false;
        actionView.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressText.setText("正在下载  0%");
        FileDownMngr.getInstance().downLoadTask(articleUrl, articleUrl, file, (key, url, f) -> {
            // The completion callback may arrive after the user has left, so it does nothing while
            // the activity is finishing.
            if (!isFinishing()) {
                showDownloaded();
                FileUtil.openFile(this, f.getPath(), format);
            }
        });
    }

    private void showDownloaded() {
        downloaded = true;
        progressBar.setProgress(100);
        progressText.setText("已下载  " + FileUtil.changeBtoKb(file.length()));
        actionView.setText(R.string.msg_file_open_bt);
        actionView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileDownMngr.getInstance().addListenner(progressChange);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileDownMngr.getInstance().removeListenner(progressChange);
    }
}
