/*
 * Dialog that shows ShareAppActivity's adapter in a list and acts on the tapped row. Row 0 starts
 * SaveImage and shows a toast; row 1 opens the text of ImageUtil.result as a URI with ACTION_VIEW.
 * Both rows close the dialog.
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

class ShareImageDialog extends CustomDialog {

    final ShareAppActivity shareActivity;

    /**
     * Takes the activity separately from the context because it needs that activity's adapter
     * field and its inner SaveImage class.
     */
    ShareImageDialog(ShareAppActivity shareActivity,Context context, int resLayout){
        super(context,resLayout);
        this.shareActivity = shareActivity;
    }

    @Override
    public void initViews() {
        ListView lv_dialog = (ListView) findViewById(R.id.lv_dialog);
        lv_dialog.setAdapter(shareActivity.adapter);
        lv_dialog.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0://保存图片
                    // execute returns at once, and the download runs in the background after the
                    // dialog closes.
                    shareActivity.new SaveImage().execute();
                    ToastUtil.show("图片已保存到手机");
                    closeDialog();
                    break;

                case 1://识别二维码
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ImageUtil.result.toString()));
                    shareActivity.startActivity(intent);
                    closeDialog();
                    break;

            }
        });

    }
}
