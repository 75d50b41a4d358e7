/*
 * A clickable, underlined text span that holds an address. When the message has a link of its own,
 * a tap is forwarded as a click on the widget's parent view. Otherwise WebAppActivity is started
 * with the address as both the URL extra and the name extra.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minonix.iportal.WebAppActivity;

/**
 * An address in a chat text. A tap opens it in the app's web container; in a message that
 * carries its own link (an app's message) the tap goes to the message, which opens that link.
 */
public class MyURLSpan extends ClickableSpan {

    private final Context context;
    private final String url;
    private final boolean hasMsgLink;

    public MyURLSpan(Context context, String url, boolean hasMsgLink) {
        this.context = context;
        this.url = url;
        this.hasMsgLink = hasMsgLink;
    }

    public String getURL() {
        return url;
    }

    @Override
    public void onClick(View widget) {
        // Forwarding needs a parent that is a View; without one the span falls back to opening its
        // own address.
        if (hasMsgLink && widget.getParent() instanceof View) {
            ((View) widget.getParent()).performClick();
            return;
        }
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra(WebAppActivity.AppUrl, url);
        intent.putExtra(WebAppActivity.AppName, url);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The superclass applies the link colour; underlining is then set explicitly here.
        ds.setUnderlineText(true);
    }
}
