/*
 * Binds a list of RightFunction entries into rows that each show an icon and a label and open a
 * screen when tapped. onBindViewHolder loads the icon with Glide from either a resource id or a
 * plain string. It then picks the label and click action by comparing the entry's right key with
 * fixed keys. Taps lead to the scanner, settings, feedback or my-QR-code screens, or to login when
 * SeuMobileUtil has no current user.
 */
package com.minonix.iportal.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.event.PopWindowEvent;
import com.minonix.iportal.mine.MyQRCodeActivity;
import com.minonix.iportal.mine.SettingActivity;
import com.minonix.iportal.mine.UserFeedBackActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class IndexRightFunctionAdapter extends RecyclerView.Adapter<IndexRightFunctionAdapter.FunctionHolder> {

    /**
     * Used to inflate rows, to load icons and to start activities; the contact and suggestion taps
     * cast it to Activity, so it must be one whenever those keys appear.
     */
    private Context mCtx;
    /**
     * Held as passed in; may be null, in which case getItemCount reports zero and no row is ever
     * bound.
     */
    private List<RightFunction> list;

    public IndexRightFunctionAdapter(Context mCtx, List<RightFunction> list) {
        this.mCtx = mCtx;
        this.list = list;
    }

    @NonNull
    @Override
    public FunctionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the root's layout params apply.
        View view = LayoutInflater.from(mCtx).inflate(R.layout.item_index_function, parent, false);
        return new FunctionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FunctionHolder holder, int position) {
        // Each entry's getRight() must be non-null, because the branches below call equals on it.
        RightFunction function = list.get(position);

        // 设置icon
        String strRightIcon = function.getRightIcon();
        // Null or empty icon strings still go through Glide, so the image view gets the
        // app_icon_bg placeholder instead of keeping an earlier row's icon.
        if (strRightIcon == null || strRightIcon.length() == 0) {
            Glide.with(mCtx)
                    .load("")
                    .placeholder(R.drawable.app_icon_bg)
                    .into(holder.rightIcon);
        } else {
            if (strRightIcon.startsWith("drawable://")) {
                Glide.with(mCtx)
                        .load(Integer.parseInt(strRightIcon.substring(11)))
                        .placeholder(R.drawable.app_icon_bg)
                        .into(holder.rightIcon);

            } else {
                Glide.with(mCtx)
                        .load(strRightIcon)
                        .placeholder(R.drawable.app_icon_bg)
                        .into(holder.rightIcon);
            }
        }

        // 设置右导航项
        if(function.getRight().equals("ScanVC")) {

            // Only this scanner branch posts a PopWindowEvent on the default EventBus before
            // opening the scanner; the main-key scanner branch posts nothing.
            holder.rightContent.setText("扫一扫");
            holder.linearLayout.setOnClickListener(v -> {
                Intent intent2 = new Intent(mCtx,
                        MipcaActivityCapture.class);
                PopWindowEvent popWindowEvent=new PopWindowEvent("");
                EventBus.getDefault().post(popWindowEvent);
                mCtx.startActivity(intent2);

            });

        }else if(function.getRight().equals("SetVC")){

            holder.rightContent.setText("设置");
            holder.linearLayout.setOnClickListener(v -> {
                Intent intent = new Intent(mCtx, SettingActivity.class);
                mCtx.startActivity(intent);
            });

        } else if(function.getRight().equals("contact")){

            holder.rightContent.setText("通讯录");
            holder.linearLayout.setOnClickListener(v -> {
                // The contact tap acts only when no user is logged in, starting the login flow for
                // a result from the hosting Activity.
                if(SeuMobileUtil.getCurrentUser() == null) {
                    SeuMobileUtil.startLoginActivityForResultToDialog((Activity) mCtx);
                }
            });

        } else if(function.getRight().equals("suggestion")){

            holder.rightContent.setText("意见反馈");
            holder.linearLayout.setOnClickListener(v -> {
                if(SeuMobileUtil.getCurrentUser() != null){
                    Intent intent = new Intent(mCtx, UserFeedBackActivity.class);
                    mCtx.startActivity(intent);
                }else{
                    SeuMobileUtil.startLoginActivityForResultToDialog((Activity) mCtx);
                }
            });

        } else if(function.getRight().equals("main") && Urls.TargetType == 330){
            // The main key gets a label and listener only when Urls.TargetType is 330; with any
            // other value it falls through and matches none of the later keys.
            holder.rightContent.setText("扫一扫");
            holder.linearLayout.setOnClickListener(v -> {
                Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
                mCtx.startActivity(intent);
            });

        } else if(function.getRight().equals("myqrcode")) {

            holder.rightContent.setText("我的二维码");
            holder.linearLayout.setOnClickListener(v -> {
                if (SeuMobileUtil.getCurrentUser() != null) {
                    Intent intent = new Intent(mCtx, MyQRCodeActivity.class);
                    mCtx.startActivity(intent);
                } else {
                    // Unlike contact and suggestion, this row falls back to startLoginActivity,
                    // which takes a plain Context rather than an Activity.
                    SeuMobileUtil.startLoginActivity(mCtx);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Caches the three views a row uses; the LinearLayout with id scan is the tap target for every
     * key.
     */
    class FunctionHolder extends RecyclerView.ViewHolder {

        ImageView rightIcon;
        TextView rightContent;
        LinearLayout linearLayout;


        public FunctionHolder(@NonNull View itemView) {
            super(itemView);
            rightIcon = itemView.findViewById(R.id.right_icon);
            rightContent = itemView.findViewById(R.id.right_text);
            linearLayout = itemView.findViewById(R.id.scan);
        }
    }
}
