/*
 * Holds a link message's thumbnail, title, summary and href, and each setter rewrites the chat
 * content at once. The thumbnail is the only sub part, so it alone is rebound when this part is
 * bound or when a new thumbnail is set; the text fields need no binding.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatThumb;

/**
 * Content of a link message (content type 14): the page's first picture, title and summary.
 */
public class ChatLink extends ChatPart {

    private static final long serialVersionUID = 1L;

    private ChatThumb thumb;
    private String title;
    private String summary;
    private String href;

    public ChatThumb getThumb() {
        return thumb;
    }

    public void setThumb(ChatThumb thumb) {
        this.thumb = thumb;
        adopt(thumb);
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
        changed();
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
        changed();
    }

    @Override
    protected ChatPart[] parts() {
        return new ChatPart[]{thumb};
    }
}
