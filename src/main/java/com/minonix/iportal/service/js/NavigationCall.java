/*
 * Handles "setTitle": it answers the page with success first, then posts an HtmlTitleEvent
 * carrying the given title on the default EventBus for whoever shows the title.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.event.HtmlTitleEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class NavigationCall implements JsCall {

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		if ("setTitle".equals(action)) {
			String title = params.get("title");
			final Result result = new Result(1,"title获取成功", null);
			callback.sendResult(result);
			HtmlTitleEvent event = new HtmlTitleEvent(title);
			EventBus.getDefault().post(event);
		}
		
		return null;
	}

}
