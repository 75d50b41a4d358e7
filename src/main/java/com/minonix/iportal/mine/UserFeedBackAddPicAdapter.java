/*
 * A grid adapter that shows the chosen feedback pictures and adds one more cell at the end, a tile
 * for adding pictures. The item count is the list size plus one, and the last position is reported
 * as the add type. Every cell is a square whose side is computed once in the constructor from the
 * screen width. Taps on the add tile and long presses on a picture are passed to the two listeners
 * the owning screen sets.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

/**
 * 意见反馈界面的，图片上传
 */
public class UserFeedBackAddPicAdapter extends RecyclerView.Adapter<UserFeedBackAddPicAdapter.ItemHolder> {

    private LayoutInflater inflater;

    private Activity mCtx;
    /**
     * 数据
     */
    private List<LocalMedia> dataList;

    /**
     * addItem 类型
     */
    public static final int TYPE_ADD_ITEM = 0x0001;

    /**
     * 其它item类型
     */
    public static final int TYPE_OTHER_ITEM = 0x0002;

    /**
     * 单元格宽度
     */
    private int cellWidth;
    /**
     * Both listeners are called without a null check, so each must be set before its cell can be
     * tapped or long-pressed.
     */
    private onAddPicClickListener mOnAddPicClickListener;

    private onPicLongClickListener monPicLongClickListener;
    public void setList(List<LocalMedia> dataList) {
        // Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
        this.dataList=dataList;
    }

    public void setOnPicLongClickListener(onPicLongClickListener onPicLongClickListener){
        this.monPicLongClickListener=onPicLongClickListener;
    }

    public void setOnAddPicClickListener(onAddPicClickListener onAddPicClickListener) {
        this.mOnAddPicClickListener = onAddPicClickListener;
    }


    /**
     * 构造
     *
     * @param mCtx
     * @param dataList
     */
    public UserFeedBackAddPicAdapter(Activity mCtx, List<LocalMedia> dataList) {
        inflater = LayoutInflater.from(mCtx);
        this.mCtx = mCtx;

        this.dataList = dataList;
        //计算宽度
        DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
        //计算padding
        int padding = UICommonUtil.dp2px(mCtx, 64);
        // The width is the screen width minus 64 dp, split four ways. For example, on a 1080 px
        // screen where 64 dp comes to 192 px, each cell is (1080 - 192) / 4 = 222 px.
        cellWidth = (dm.widthPixels - padding) / 4;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Both view types inflate the same layout; only the content bound to it differs.
        return new ItemHolder(inflater.inflate(R.layout.item_app_feedback_add_pic, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int i) {
        if (getItemViewType(i)==TYPE_ADD_ITEM) {
            // For the add tile the position passed on equals dataList.size().
            holder.imageView.setImageResource(R.drawable.feedback_photo_add);
            holder.imageView.setOnClickListener(v -> {
                mOnAddPicClickListener.onAddPicClick(i);
            });
        }else{
            if (dataList.size() > 0) {
                LocalMedia media = dataList.get(i);
                // On Android Q, a picture that was neither cropped nor compressed is loaded by
                // parsing its path as a Uri; otherwise the path string is given to Glide directly.
                if (SdkVersionUtils.checkedAndroid_Q()
                        && !media.isCut() && !media.isCompressed()) {
                    Glide.with(mCtx).load(Uri.parse(media.getPath())).into(holder.imageView);
                } else {
                    Glide.with(mCtx).load(media.getPath()).into(holder.imageView);
                }
                holder.itemView.setOnLongClickListener(v -> {
                    monPicLongClickListener.onPicLongClick(i);
                    // Returning false leaves the long press unconsumed.
                    return false;
                });
            }
        }
    }
    @Override
    public int getItemViewType(int position) {
        int type;
        if (isShowAddItem(position)) {
            // 最后一个item，加按钮type
            type = TYPE_ADD_ITEM;
        } else {
            type = TYPE_OTHER_ITEM;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        //这里要加一，因为有add按钮，所以数量额外加一
        return dataList.size() + 1;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {


        ImageView imageView;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_icon_app_feedback_add_pic);
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // Width and height are both set to cellWidth, so every cell is square.
            lp.height = cellWidth;
            lp.width = cellWidth;
            imageView.setLayoutParams(lp);
        }
    }

    /**
     * 是否为最后一个位置，最后一个item展示add按钮
     *
     * @param position
     * @return
     */
    private boolean isShowAddItem(int position) {
        //dataList为空时，position为0也要显示add按钮，所以加这个判断
        int size = dataList.size() == 0 ? 0 : dataList.size();
        // The add tile sits at position size. With three pictures, positions 0 to 2 show pictures
        // and position 3 shows the add tile; with none, position 0 is the add tile.
        return position == size;
    }

    /**
     * 点击添加图片
     */
    public interface onAddPicClickListener {
        void onAddPicClick(int position);
    }

    /**
     * 长按删除图片
     */
    public interface onPicLongClickListener {
        void onPicLongClick(int position);
    }
}
