/*
 * Dialog that lists image actions from AboutUsActivity's adapter and acts on the tapped position:
 * 0 starts a SaveImage download on the activity, and 1 opens the string form of ImageUtil.result
 * as a link in a viewing app. Both actions then close the dialog.
 */
package com.minonix.iportal.mine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.view.CustomDialog;

class ImageOptionDialog extends CustomDialog{

    final AboutUsActivity activity;
    ImageOptionDialog(AboutUsActivity activity, Context context, int resLayout){
        super(context,resLayout);
        this.activity = activity;
    }
    @Override
    public void initViews() {
        ListView mList = findViewById(R.id.lv_dialog);
        // Shares the activity's adapter, so an entry added later by the activity's handler appears
        // in this list too.
        mList.setAdapter(activity.adapter);
        mList.setOnItemClickListener((parent, view, position, id) -> {
            switch (position){
                case 0:
                    // SaveImage is an inner class and needs the activity instance; the toast
                    // appears right away, while the download is still running in the background.
                    activity.new SaveImage().execute();
                    ToastUtil.show("图片已保存到手机");
                    closeDialog();
                    break;
                case 1:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Position 1 exists only after the QR entry has been added; the string form of
                    // result is parsed as the URI to view.
                    Uri content_url = Uri.parse(ImageUtil.result.toString());
                    intent.setData(content_url);
                    activity.startActivity(intent);
                    closeDialog();
                    break;
            }
        });
    }
}
