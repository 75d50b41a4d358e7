/*
 * Shows contact search results as a short RecyclerView section: a header row, up to three
 * SearchSimpleUser rows and, when more than two users exist, a footer row. keyWord comes only from
 * setKeyWord and must be set before binding, because changeTextColor reads it to colour the match
 * in both the user name and the department name. getItemCount and getItemViewType apply the same
 * three-row cap. A footer click passes the keyword and the whole searchUsers list to
 * SingleSearchActivity with category "1".
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SkxDrawableHelper;

import java.io.Serializable;
import java.util.List;

import skin.support.content.res.SkinCompatResources;

public class SearchContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SearchSimpleUser> searchUsers;
    private LayoutInflater inflater;
    /**
     * Position 0 is the header, so a content row's list index is its position minus one.
     */
    private int mHeaderCount = 1;//头部View个数
    private int mBottomCount = 1;//底部View个数
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    public static final int ITEM_TYPE_BOTTOM = 2;
    private Context context;
    public OnItemClickListener mOnItemClickListener;
    /**
     * Set only through setKeyWord; read by changeTextColor during binding and by the footer click.
     */
    private String keyWord;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public SearchContactAdapter(Context context, List<SearchSimpleUser> searchUsers) {
        this.context = context;
        this.searchUsers = searchUsers;
        inflater = LayoutInflater.from(context);
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    @Override
    public int getItemViewType(int position) {
        int itemCount;
        // Caps content rows at three, so with four users position 4 (1 + 3) becomes the footer.
        if (searchUsers.size() > 2) {
            itemCount = 3;
        }else {
            itemCount = searchUsers.size();
        }

        if (mHeaderCount != 0 && position < mHeaderCount) {
            return ITEM_TYPE_HEADER;
        } else if (mBottomCount != 0 && position >= (mHeaderCount + itemCount)) {
            return ITEM_TYPE_BOTTOM;
        }
        return ITEM_TYPE_CONTENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            return new ContactHeaderHolder(inflater.inflate(R.layout.index_search_header, parent, false));
        }

        if (viewType == ITEM_TYPE_BOTTOM) {
            return new ContactFooterHolder(inflater.inflate(R.layout.index_search_footer, parent, false));
        }

        return new ContactHolder(inflater.inflate(R.layout.search_contacts_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ContactHolder) {
            // The header at position 0 means position 1 reads searchUsers index 0.
            SearchSimpleUser searchUser = searchUsers.get(position - mHeaderCount);

            ((ContactHolder) holder).contactNameTv.setText(changeTextColor(searchUser.userName));
            ((ContactHolder) holder).markTv.setText(changeTextColor(searchUser.deptName));
            ((ContactHolder) holder).itemView.setOnClickListener(v -> mOnItemClickListener.onItemClick(position - mHeaderCount));
        } else if (holder instanceof ContactHeaderHolder) {
            ((ContactHeaderHolder) holder).categoryTv.setText("联系人");
        } else if (holder instanceof ContactFooterHolder) {
            ((ContactFooterHolder) holder).footerCategoryTv.setText("查看更多联系人");
        }

    }

    @Override
    public int getItemCount() {
        int len;
        // A null or empty list shows nothing, not even the header.
        if (searchUsers != null && searchUsers.size() != 0) {
            if (searchUsers.size() > 2) {
                // Four or more users still give five rows: the header, three contacts and the
                // footer.
                len = 3 + mHeaderCount + mBottomCount;
            } else {
                // One or two users give the header plus those rows, with no footer.
                len = searchUsers.size() + mHeaderCount;
            }
        } else {
            len = 0;
        }
        return len;
    }

    /**
     * 联系人holder
     */
    class ContactHolder extends RecyclerView.ViewHolder {
        private final ImageView contactHeadIv;
        private final TextView contactNameTv;
        private final TextView markTv;

        public ContactHolder(@NonNull View itemView) {
            super(itemView);
            contactHeadIv = itemView.findViewById(R.id.contanct_iv);
            contactNameTv = itemView.findViewById(R.id.contact_name);
            markTv = itemView.findViewById(R.id.mark);
        }
    }

    /**
     * 头部标题view
     */
    class ContactHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView categoryTv;

        public ContactHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = itemView.findViewById(R.id.title_text);
        }
    }

    /**
     * 底部view
     */
    class ContactFooterHolder extends RecyclerView.ViewHolder {
        private ImageView searchIv;
        private TextView footerCategoryTv;

        /**
         * The icon is tinted with the skin's primary colour each time a footer holder is built.
         */
        private Drawable search = SkxDrawableHelper.tintDrawable(ContextCompat.getDrawable(context, R.drawable.search_gray), SkinCompatResources.getColor(context, R.color.primaryColor));

        public ContactFooterHolder(View itemView) {
            super(itemView);
            searchIv = itemView.findViewById(R.id.tag);
            searchIv.setImageDrawable(search);
            footerCategoryTv = itemView.findViewById(R.id.title_footer);

            // The list is cast to Serializable for the extra, so its runtime type must implement
            // that interface.
            itemView.setOnClickListener(view -> {
                Intent intent = new Intent(context, SingleSearchActivity.class);
                intent.putExtra("key", keyWord);
                intent.putExtra("data", (Serializable) searchUsers);
                intent.putExtra("category", "1");
                context.startActivity(intent);
            });
        }
    }

    /**
     * 变色处理
     **/
    private SpannableStringBuilder changeTextColor(String content) {
        //记录关键词的开始下标
        int start = content.indexOf(keyWord);
        int end;
        // No match gives a zero-length span at 0, leaving the text uncoloured; a match of "ab" in
        // "xabc" colours indices 1 to 3.
        if (start == -1) {
            start = 0;
            end = 0;
        } else {
            end = start + keyWord.length();
        }

        // SPAN_EXCLUSIVE_INCLUSIVE, applied next, extends the red to text inserted right after the
        // match.
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        //红色字体
        style.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }
}
