/*
 * Binds a chat's link content to the inflated link layout, falling back field by field. With no
 * link content it shows the raw chat text. An empty title or summary shows the address, and a
 * missing picture shows the default link icon.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatLink;

/**
 * A link message: the page's title (else its address), summary and first picture.
 */
public class ItemDialogLinkLayout extends LinearLayout {

    private final TextView title;
    private final TextView summary;
    private final ImageView icon;

    public ItemDialogLinkLayout(Context context) {
        this(context, null);
    }

    public ItemDialogLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_link, this, true);
        title = findViewById(R.id.dialog_link_title);
        summary = findViewById(R.id.dialog_link_summary);
        icon = findViewById(R.id.dialog_link_icon);
    }

    public void setChatData(Chat chat) {
        ChatLink link = chat.getChatLink();
        // Without link content the raw chat content stands in as title and the other fields are
        // cleared, so a reused view keeps nothing from its last chat.
        if (link == null) {
            title.setText(chat.getContent());
            summary.setText("");
            icon.setImageResource(R.drawable.dialog_more_link);
            return;
        }
        // A missing address becomes "" so neither fallback ends up showing null.
        String href = link.getHref() == null ? "" : link.getHref();
        title.setText(link.getTitle() != null && link.getTitle().length() > 0 ? link.getTitle() : href);
        summary.setText(link.getSummary() != null && link.getSummary().length() > 0 ? link.getSummary() : href);
        String src = link.getThumb() == null ? null : link.getThumb().getSrc();
        if (src != null && src.length() > 0) {
            // Glide shows the placeholder while loading and the default link icon if the load
            // fails.
            Glide.with(getContext().getApplicationContext()).load(src).placeholder(R.drawable.app_icon_bg)
                    .error(R.drawable.dialog_more_link).into(icon);
        } else {
            icon.setImageResource(R.drawable.dialog_more_link);
        }
    }
}
