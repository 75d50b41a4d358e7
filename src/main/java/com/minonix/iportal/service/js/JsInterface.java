/*
 * Exposes two methods to page JavaScript. exec takes a JSON command of service, action, callback
 * and params, picks the JsCall registered under the service name and runs it. The synchronous
 * Result goes back as the return string; an asynchronous one is pushed back by loading a
 * javascript: URL that calls the named callback. sendReuslt delivers a value from the page to the
 * JsReceiver registered under an id.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsInterface {
	/**
	 * Service names are the "service" values the page sends; all are registered when the bridge is
	 * built.
	 */
	private Map<String, JsCall> callService = new HashMap<String, JsCall>();

	private WebView webView;

	/**
	 * Receivers waiting for one answer each from the page, keyed by id.
	 */
	private Map<String, JsReceiver> receivers;

	public JsInterface(WebView webView) {
		this.callService.put("Ajax", new AjaxCall());
		this.callService.put("WindowService", new WindowServiceCall());
		this.callService.put("PhotoService", new PhotoServiceCall());
		this.callService.put("LocationService", new CurrentPositionServiceCall());
		this.callService.put("NewsService", new WidgetGetNewsCall());
		this.callService.put("LogService", new ErrorLogCall());
		this.callService.put("PhoneService", new PhoneCall());
		this.callService.put("MessageService", new MessageSendCall());
		this.callService.put("UserService", new OpenUserInfoCall());
		this.callService.put("ScanService", new ScanServiceCall());
		this.callService.put("SystemService", new SystemCall());
		this.callService.put("IMService", new IMCall());
		this.callService.put("CryptorService", new EncryptorCall());
		this.callService.put("AppService", new AppCall());
		this.callService.put("PayService", new PayCall());
		this.callService.put("EventListenerService", new EventListenerCall());
		this.callService.put("NavigationService", new NavigationCall());
		this.callService.put("ShareService", new ShareCall());
		this.callService.put("ColorService", new ColorCall());
		this.callService.put("VersionService", new VersionCall());
		this.callService.put("DownloadService", new DownloadServiceCall());
		this.callService.put("BiometricsService", new BiometricsServiceCall());

		this.receivers = new HashMap<String, JsInterface.JsReceiver>();
		this.webView = webView;
	}

	/**
	 * A second receiver under the same id replaces the first.
	 */
	public void addReceiver(String id, JsReceiver jsReceiver) {
		this.receivers.put(id, jsReceiver);
	}

	@JavascriptInterface
	public String sendReuslt(final String receiverId, final String result) {
		AsyncUtil.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				JsReceiver jsReceiver = receivers.get(receiverId);
				if (jsReceiver != null) {
					// Removed before notifying, so a receiver is answered at most once and a
					// repeated id is ignored.
					receivers.remove(receiverId);
					jsReceiver.onResult(result);
				}
			}
		});

		return "";
	}

	@JavascriptInterface
	public String exec(String cmdString) {
		final Cmd cmd = new Cmd(cmdString);

		// An unknown service makes the map return null; the call then throws, and the catch turns
		// it into a code-0 Result carrying the exception message.
		JsCall call = getJsCall(cmd.service);
		JsCall.Result result[] = new JsCall.Result[1];
		try {
			result[0] = call.call(webView, cmd.action, cmd.params, new JsCall.Callback(){
				private static final long serialVersionUID = 1L;

				@Override
				public void sendResult(final JsCall.Result result) {
					// Assumes the WebView was created with an Activity context, so that the script
					// can be loaded on that Activity's UI thread.
					Activity activity = (Activity) webView.getContext();
					activity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// With callback "cb" the page runs "javascript:cb(" + result + ");"; a
							// null result is written as the text null.
							webView.loadUrl(MessageFormat.format("javascript:{0}({1});",
									cmd.callback, String.valueOf(result)));
						}
					});
				}
			});

		} catch (Exception e) {
			SeuLogUtil.error(e);
			result[0] = new JsCall.Result(0, e.getMessage(), null);
		}
		// A JsCall that answers only through the callback returns null here, and the page receives
		// an empty string.
		return result[0] == null ? "" : result[0].toString();
	}

	private JsCall getJsCall(String service) {
		return this.callService.get(service);
	}

	class Cmd {
		private String service;
		private String action;
		private String callback;
		private Map<String, String> params;

		Cmd(String cmdString) {
			parse(cmdString);
		}

		/**
		 * service, action and callback are required; if any is missing the exception is logged and
		 * fields not yet set stay null, which makes exec fail.
		 */
		private void parse(String cmdString) {
			try {
				JSONObject cmdJo = new JSONObject(cmdString);
				this.service = cmdJo.getString("service");
				this.action = cmdJo.getString("action");
				this.callback = cmdJo.getString("callback");
				this.params = new HashMap<String, String>();
				if (cmdJo.has("params")) {
					JSONObject paramsJo = cmdJo.getJSONObject("params");
					Iterator<String> it = paramsJo.keys();
					while (it.hasNext()) {
						String key = it.next();
						// Every value is read as a string, so {"n":5} gives the map entry "n" ->
						// "5".
						String value = paramsJo.getString(key);
						this.params.put(key, value);
					}
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
	}

	public interface JsReceiver {
		void onResult(String result);
	}

	/**
	 * Lets a thread wait until another calls wakeUp.
	 */
	class Sync {
		private boolean waiting;
		private Thread waitingThread;
		private volatile boolean end;

		public void block() {
			waiting = true;
			waitingThread = Thread.currentThread();
			// Polls every 50 ms; the volatile end flag makes the wake-up visible to the waiting
			// thread.
			while (waiting && !end) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					SeuLogUtil.error(e);
				}
			}
		}

		public void wakeUp() {
			end = true;
			waiting = false;
			if (waitingThread != null) {
				// Interrupting cuts the current sleep short; the interruption is logged, and the
				// loop then sees the changed flags and exits.
				waitingThread.interrupt();
			}
		}
	}
}
