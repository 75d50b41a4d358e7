/*
 * Binds SearchSimpleUser rows to a name line and a department line, colouring the keyword set
 * through setKeyWord in both. It also holds the highlight helper that the app and article adapters
 * call.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;

import java.util.List;

/**
 * All contacts found by a search within contacts: name and department, the keyword in red.
 */
public class SingleSearchContactAdapter extends RecyclerView.Adapter<SingleSearchContactAdapter.ContactHolder> {
    private final Context context;
    /**
     * The list is kept by reference, so the caller changes it and then notifies the adapter.
     */
    private final List<SearchSimpleUser> users;
    private String keyWord;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SingleSearchContactAdapter(Context context, List<SearchSimpleUser> users) {
        this.context = context;
        this.users = users;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactHolder(LayoutInflater.from(context).inflate(R.layout.search_contacts_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
        SearchSimpleUser user = users.get(position);
        // A null keyword or a null field leaves the text uncoloured, and a null field shows as
        // empty.
        holder.name.setText(highlight(user.userName, keyWord));
        holder.dept.setText(highlight(user.deptName, keyWord));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return users == null ? 0 : users.size();
    }

    /** The first occurrence of the keyword in red; no keyword, no colour. */
    static SpannableStringBuilder highlight(String text, String keyWord) {
        // Null text becomes an empty string. The search is case-sensitive and colours only the
        // first match: in "abcabc" the keyword "bc" starts at 1, so indices 1 to 3 turn red and
        // the second "bc" does not.
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        if (text != null && keyWord != null && keyWord.length() > 0) {
            int start = text.indexOf(keyWord);
            if (start >= 0) {
                // SPAN_EXCLUSIVE_INCLUSIVE means text inserted right after the match would take
                // the red colour too, while text inserted before it would not.
                builder.setSpan(new ForegroundColorSpan(Color.RED), start, start + keyWord.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        return builder;
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView dept;

        ContactHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.contact_name);
            dept = itemView.findViewById(R.id.mark);
        }
    }
}
