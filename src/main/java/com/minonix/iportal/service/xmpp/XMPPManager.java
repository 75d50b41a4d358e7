/*
 * start spawns a reader thread that runs connect. connect opens TCP, sends the stream header, logs
 * in with SASL, restarts the stream, binds a resource and sends presence, then parses each
 * top-level stanza into an Element and hands it to every StanzaListener. There are two built-in
 * listeners. One handles message stanzas: chats are saved, announced and noticed, and headlines go
 * to MessageExplainer. The other is added on the first send and matches iq answers to the handlers
 * in pending by id. socket, writer and authenticated are shared by the caller, reader and sender
 * threads and change only under the instance lock.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.event.RefreshMainActivityEvent;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The connection to the portal's chat server (XMPP over plain TCP, host and port from Urls).
 * Logs in with SASL PLAIN as the current user, the portal session token being the password,
 * binds and sends presence; then a reader thread hands every incoming stanza to the listeners.
 * Writes go through one worker thread, so callers may send from the main thread.
 */
public class XMPPManager {
    private static final String TAG = "XMPPManager";
    /**
     * The stream element's namespace. nextStanza uses it to skip stream headers, and connect uses
     * it to recognise a stream error.
     */
    private static final String STREAMS = "http://etherx.jabber.org/streams";
    private static XMPPManager instance;

    /** Gets each incoming stanza, on the reader thread. */
    public interface StanzaListener {
        /**
         * Runs on the reader thread, so a slow listener delays every later stanza. An exception
         * thrown here reaches connect's catch and ends the connection.
         */
        void processStanza(Element stanza);
    }

    /** An incoming stanza: a small element tree. */
    public static class Element {
        public final String name;
        public final String namespace;
        /**
         * Keys are attribute names with any prefix, e.g. "xml:lang". Insertion order is kept, so
         * toXml writes the attributes in the order they were read.
         */
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<Element> children = new ArrayList<>();
        /**
         * All text read directly inside this element, joined into one string, including whitespace
         * between children.
         */
        private final StringBuilder text = new StringBuilder();

        Element(String name, String namespace) {
            this.name = name;
            // A missing namespace becomes "", so write can compare namespaces without a null
            // check.
            this.namespace = namespace == null ? "" : namespace;
        }

        public String getAttribute(String name) {
            return attributes.get(name);
        }

        /** The first child of that name, or null. */
        public Element getChild(String name) {
            for (Element child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
            return null;
        }

        /** The text of the first child of that name, or null. */
        public String getChildText(String name) {
            Element child = getChild(name);
            return child == null ? null : child.getText();
        }

        public String getText() {
            return text.toString();
        }

        /**
         * Starts with jabber:client as the parent namespace, so a stanza in the client namespace
         * is written without an xmlns, as it appeared inside the stream.
         */
        public String toXml() {
            StringBuilder sb = new StringBuilder();
            write(sb, "jabber:client");
            return sb.toString();
        }

        /**
         * Declares xmlns only where it differs from the parent's: an iq in jabber:client with an
         * error child in another namespace gives <iq ...><error xmlns='...'>. All text is written
         * before all children, because Element keeps the text as one string.
         */
        private void write(StringBuilder sb, String parentNamespace) {
            sb.append('<').append(name);
            if (!namespace.equals(parentNamespace)) {
                sb.append(" xmlns='").append(escape(namespace)).append('\'');
            }
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
            }
            // An element with no children and no text is written self-closing, e.g. <presence/>.
            if (children.isEmpty() && text.length() == 0) {
                sb.append("/>");
                return;
            }
            sb.append('>').append(escape(text.toString()));
            for (Element child : children) {
                child.write(sb, namespace);
            }
            sb.append("</").append(name).append('>');
        }
    }

    /**
     * Application context set by init. If init has not run, receiveMessage falls back to
     * SeuMobileUtil.getContext, while onConflict does nothing.
     */
    private Context context;
    /**
     * Copy-on-write, so the reader thread can iterate over the listeners while other threads add
     * or remove them, without locking.
     */
    private final List<StanzaListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One daemon thread runs every write from sendStanza and disconnect, so writes leave in
     * submission order and never block the caller. The handshake writes in connect go directly
     * from the reader thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xmpp-sender");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Set by start before the reader runs, and cleared by disconnect or by connect's finally.
     * Non-null means a connection is starting or live. Guarded by the instance lock.
     */
    private Socket socket;
    /**
     * Set only once the TCP connection is up; null before that and after close.
     */
    private Writer writer;
    /**
     * True only after bind succeeds. It is volatile so isAuthenticated can read it without the
     * lock.
     */
    private volatile boolean authenticated;

    public static synchronized XMPPManager getInstance() {
        if (instance == null) {
            instance = new XMPPManager();
        }
        return instance;
    }

    /**
     * The constructor is private, so the only instance comes from getInstance, and this message
     * listener is always first in the list.
     */
    private XMPPManager() {
        addStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Element stanza) {
                // Only message stanzas are handled here; iq answers go to the listener that send
                // adds.
                if ("message".equals(stanza.name)) {
                    receiveMessage(stanza);
                }
            }
        });
    }

    /*
     * Messages between the app and the chat server. A chat message is a <message> stanza whose
     * body is the Message JSON (db.msg.Message.toJson / fromJson; "from"/"to" are addresses
     * "u:<userId>" or "b:<boxId>"):
     *   sent:     <message type='chat' id='{id}'><body>{json}</body></message>
     *   received: <message type='chat' id='{id}' from='{senderId}@{host}/{resource}'
     *                      to='{myId}@{host}'><body>{json}</body></message>
     * The server sets from, fromName and timeStamp (and id if empty), keeps the message for the
     * conversation list and the history, and delivers it to each online receiver (for "b:<boxId>"
     * every member but the sender); "attributes" then holds im_mute=1 for a receiver who muted
     * that conversation. Other kinds (commands, xmppType != 0) come as
     *   <message type='headline' id='{id}'><body>{json}</body><xmppType>{n}</xmppType></message>
     * and go to MessageExplainer. A received chat is saved (MessageSaveUtil), announced
     * (ReceiveChatMsgEvent, RefreshMainActivityEvent) and, unless its conversation is on screen,
     * noticed (MNotification; silently when muted).
     */
    private void receiveMessage(Element stanza) {
        // A stanza without a body is ignored, and so is one that arrives when no context is
        // available.
        String body = stanza.getChildText("body");
        Context ctx = context != null ? context : SeuMobileUtil.getContext();
        if (body == null || ctx == null) {
            return;
        }
        try {
            Message message = Message.fromJson(body);
            // Headlines are commands. Their xmppType comes from the stanza's own element, not the
            // JSON, and is set before dispatch. A missing or non-numeric value throws, and the
            // catch below logs it.
            if ("headline".equals(stanza.getAttribute("type"))) {
                message.setXmppType(Integer.parseInt(stanza.getChildText("xmppType").trim()));
                MessageExplainer.getInstance().explainMessage(message, ctx);
                return;
            }
            // Any other stanza type, such as normal or error, is dropped.
            if (!"chat".equals(stanza.getAttribute("type"))) {
                return;
            }
            ReceiveChatMsgEvent event = MessageSaveUtil.saveReceivedMessage(ctx, message);
            // With a null event, nothing is posted or shown.
            if (event == null) {
                return;
            }
            EventBus.getDefault().post(event);
            EventBus.getDefault().post(new RefreshMainActivityEvent());
            // No notice is shown while that conversation is on screen. One text,
            // "fromName:content", serves as both ticker and body.
            if (!MessageSaveUtil.isCurrentConversation(event.chat.getMyId(), event.chat.getChatterId())) {
                String text = message.getFromName() + ":" + ChatOperationUtil.getContentFromChat(ctx, event.chat);
                // optInt gives 0 when im_mute is absent, so only an explicit 1 mutes the notice.
                boolean isMute = message.getAttributes().optInt("im_mute") == 1;
                MNotification.getInstance().notice(ctx, text, "消息提醒", text, isMute, event.chat.getImLinkUrl());
            }
        } catch (Exception e) {
            Log.w(TAG, "bad chat message: " + e);
        }
    }

    // the user the connection is for
    private long userId;

    /**
     * Keeps the application context when there is one, so this long-lived singleton does not hold
     * on to an activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Connects and logs in as the current user on a worker thread; nothing if already connected as
     * that user (a connection of another user is closed first).
     */
    public synchronized void start() {
        // With a socket for the same user, even one still connecting, start returns at once.
        final User user = SeuMobileUtil.getCurrentUser();
        if (socket != null) {
            if (user != null && user.getId() == userId) {
                return;
            }
            // A different or logged-out user closes the old connection first.
            disconnect();
        }
        // With no current user, nothing starts once any old connection is closed.
        if (user == null) {
            return;
        }
        // socket is set before the thread starts, so a second start sees it. connect compares
        // against s to notice when it has been replaced.
        userId = user.getId();
        final Socket s = new Socket();
        socket = s;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                connect(s, user);
            }
        }, "xmpp-reader");
        // A daemon thread, so it never keeps the process alive. It ends when the stream ends or
        // the socket is closed.
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the stream and the socket. */
    public synchronized void disconnect() {
        // The fields are cleared at once under the lock, so sendStanza refuses new writes
        // immediately and a running connect sees socket != s. The closing tag and the close go
        // through sender, after any writes already queued.
        final Socket s = socket;
        final Writer w = writer;
        socket = null;
        writer = null;
        authenticated = false;
        if (s == null) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                if (w != null) {
                    write(w, "</stream:stream>");
                }
                close(s);
            }
        });
    }

    /**
     * Also true while the handshake is still running. isAuthenticated tells whether stanzas can be
     * sent.
     */
    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void addStanzaListener(StanzaListener listener) {
        listeners.add(listener);
    }

    public void removeStanzaListener(StanzaListener listener) {
        listeners.remove(listener);
    }

    /** Sends raw XML once logged in; false when not connected. */
    public synchronized boolean sendStanza(final String xml) {
        // writer is captured under the lock, so the queued task writes to this connection's writer
        // even if a reconnect replaces it later.
        final Writer w = writer;
        if (!authenticated || w == null) {
            return false;
        }
        // Writes are queued, so true means queued, not delivered. A write error is only logged by
        // write.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                write(w, xml);
            }
        });
        return true;
    }

    /*
     * Sending. A chat message goes as <message type='chat' id='{id}'><body>{Message JSON}</body>
     * </message>, a command as <iq type='set' id='{id}'><command xmlns='iportal:im'>{Command JSON}
     * </command></iq>. The server answers each with <iq type='result' id='{same id}'><answer
     * xmlns='iportal:im'>{JSON}</answer></iq>: {"result":"1","timeStamp","messageid"} or
     * {"result":"0","code","reason"} (an iq of type 'error' for a command it does not know).
     * The handler is told on the main thread; without an answer in ANSWER_TIMEOUT, or when not
     * logged in, it gets failure.
     */
    static final String IM = "iportal:im";
    /**
     * Milliseconds until send's delayed failure. The timer also fires after a success, but it then
     * finds no handler in pending and does nothing.
     */
    static final long ANSWER_TIMEOUT = 30000L;
    /**
     * Handlers by stanza id, kept from send until answer or fail removes them. Putting an id that
     * is already there overwrites the earlier entry.
     */
    private final Map<String, IQResponseHandler> pending = new ConcurrentHashMap<>();
    /**
     * All handler calls run on the main looper. This also serialises answer and timeout, so only
     * the first of them to run finds the handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keeps command ids unique within the process even when two commands share a millisecond, e.g.
     * cmd_<millis>_7.
     */
    private final AtomicLong commandIds = new AtomicLong();
    /**
     * Guarded by the instance lock; it makes send add the iq listener once, on the first send.
     */
    private boolean answerListening;

    /** Sends a chat message; the handler (may be null) gets the server's answer. */
    public void sendMessage(Message message, IQResponseHandler handler) {
        // The message's own id is the stanza id. pending keys on the raw id while the attribute is
        // escaped; the parser unescapes the id in the answer, so the two match.
        String id = message.getId();
        send(id, "<message type='chat' id='" + escape(id) + "'><body>" + escape(message.toJson())
                + "</body></message>", handler);
    }

    /** Sends a command; the handler (may be null) gets the server's answer. */
    public void sendCommand(Command command, IQResponseHandler handler) {
        // Built only from the clock and the counter, so the id contains no characters that need
        // escaping.
        String id = "cmd_" + System.currentTimeMillis() + "_" + commandIds.incrementAndGet();
        send(id, "<iq type='set' id='" + id + "'><command xmlns='" + IM + "'>" + escape(command.toJson())
                + "</command></iq>", handler);
    }

    private void send(final String id, String xml, IQResponseHandler handler) {
        synchronized (this) {
            // Adds the iq listener once, under the lock, so concurrent first sends cannot add it
            // twice.
            if (!answerListening) {
                answerListening = true;
                addStanzaListener(new StanzaListener() {
                    @Override
                    public void processStanza(Element stanza) {
                        if ("iq".equals(stanza.name)) {
                            answer(stanza);
                        }
                    }
                });
            }
        }
        // A null handler is never stored, so both its answer and its timeout are ignored.
        if (handler != null) {
            pending.put(id, handler);
        }
        // The handler is stored before sending, so an answer that arrives quickly finds it. When
        // not logged in, the failure (code 0) is still posted to the main thread rather than
        // called inline.
        if (!sendStanza(xml)) {
            main.post(() -> fail(id, 0, "没有连接到消息服务器"));
            return;
        }
        // The timeout is posted even if an answer comes first; fail then finds nothing to remove.
        main.postDelayed(() -> fail(id, 408, "消息服务器没有回应"), ANSWER_TIMEOUT);
    }

    // an answer of the server, on the reader thread
    private void answer(Element iq) {
        final String id = iq.getAttribute("id");
        // Unknown or already-settled ids, such as an answer that arrives after the timeout, are
        // ignored.
        if (id == null || !pending.containsKey(id)) {
            return;
        }
        if ("result".equals(iq.getAttribute("type"))) {
            // A result without an answer element hands "{}" to the handler.
            final String json = iq.getChildText("answer") == null ? "{}" : iq.getChildText("answer");
            main.post(() -> {
                // The handler is removed on the main thread, so if the timeout has already run
                // there, this does nothing.
                IQResponseHandler handler = pending.remove(id);
                if (handler != null) {
                    handler.onRecieveResponse(json);
                    handler.success(json);
                }
            });
        } else if ("error".equals(iq.getAttribute("type"))) {
            // An error iq gives failure 500 with the whole stanza as XML text. For any other type
            // the handler is left to time out.
            main.post(() -> fail(id, 500, iq.toXml()));
        }
    }

    private void fail(String id, int code, String text) {
        IQResponseHandler handler = pending.remove(id);
        if (handler != null) {
            handler.failure(code, text);
        }
    }

    /** Escapes text for XML content or a quoted attribute. */
    public static String escape(String s) {
        // null becomes "". & is replaced first, so the entities produced by the later replacements
        // are not escaped a second time.
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // handshake, then the reader loop; runs on its own thread
    private void connect(Socket s, User user) {
        try {
            // Without a session token there is no password, so no connection is attempted. finally
            // still clears socket, so a later start can try again.
            String token = LoginService.getInstance().getSessionToken();
            if (token == null) {
                Log.w(TAG, "no session token, not connecting");
                return;
            }
            // Ten-second connect timeout. The socket has no read timeout, so the reader waits on
            // the stream indefinitely.
            s.connect(new InetSocketAddress(Urls.CHAT_HOST, Urls.CHAT_PORT), 10000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            // writer is published only if this socket is still current. A disconnect during the
            // connect makes this thread quit instead.
            synchronized (this) {
                if (socket != s) {
                    return;
                }
                writer = w;
            }
            write(w, streamHeader());
            // set the input only now: the parser reads the first bytes at once
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing supplies the namespaces and attribute prefixes that nextStanza
            // and readElement rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(s.getInputStream(), "UTF-8");
            // The features are read but not checked; PLAIN is assumed.
            nextStanza(parser); // features
            // SASL PLAIN: an empty authorization id, NUL, the login name, NUL, the token, sent as
            // base64 without line breaks.
            String plain = "\0" + user.getLoginName() + "\0" + token;
            write(w, "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "</auth>");
            Element answer = nextStanza(parser);
            // Anything but <success>, such as <failure> or the end of the stream, ends the
            // connection through finally.
            if (answer == null || !"success".equals(answer.name)) {
                Log.w(TAG, "chat login refused for " + user.getLoginName());
                return;
            }
            // After SASL success the stream restarts with a new header, and the server sends new
            // features.
            write(w, streamHeader());
            nextStanza(parser); // features
            write(w, "<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                    + "<resource>android</resource></bind></iq>");
            // The bind answer is read here directly, before the listener loop, so pending never
            // sees bind_1.
            Element bound = nextStanza(parser);
            if (bound == null || !"result".equals(bound.getAttribute("type"))) {
                Log.w(TAG, "chat bind refused");
                return;
            }
            // authenticated is set only if this socket is still current, so a replaced connection
            // cannot enable sending.
            synchronized (this) {
                if (socket != s) {
                    return;
                }
                authenticated = true;
            }
            // Initial presence after bind announces the session as available.
            write(w, "<presence/>");

            Element stanza;
            // Loops until the stream closes. A conflict stream error is acted on and is still
            // passed to the listeners.
            while ((stanza = nextStanza(parser)) != null) {
                if ("error".equals(stanza.name) && STREAMS.equals(stanza.namespace) && stanza.getChild("conflict") != null) {
                    onConflict(stanza.getChildText("text"));
                }
                for (StanzaListener listener : listeners) {
                    listener.processStanza(stanza);
                }
            }
        } catch (Exception e) {
            // Any error ends the loop and is only logged. This includes EOFException from
            // readElement and the exception raised when disconnect closes the socket.
            Log.w(TAG, "chat connection ended: " + e);
        } finally {
            // Clears the shared fields only if no newer connection has replaced them, then always
            // closes this socket.
            synchronized (this) {
                if (socket == s) {
                    socket = null;
                    writer = null;
                    authenticated = false;
                }
            }
            close(s);
        }
    }

    /** The server ended the stream because the account logged in elsewhere (device: its resource). */
    private void onConflict(final String device) {
        // Needs init's context. The time of the kick-out is taken in local time and passed to the
        // offline screen.
        final Context ctx = context;
        if (ctx == null) {
            return;
        }
        final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        AsyncUtil.runOnMainThread(() -> {
            MainActivity.isKick = true;
            ForceOfflineActivity.startSelfActivity(ctx, date, device == null || device.length() == 0 ? "" : device);
        });
    }

    /**
     * Opening tag for both the first stream and the restart after SASL. It is never closed here;
     * disconnect sends the closing tag.
     */
    private static String streamHeader() {
        return "<stream:stream xmlns='jabber:client' xmlns:stream='" + STREAMS + "' to='"
                + escape(Urls.CHAT_HOST) + "' version='1.0'>";
    }

    /** The next top-level stanza; stream headers are skipped; null when the stream ends. */
    private static Element nextStanza(XmlPullParser parser) throws Exception {
        // The outer stream element is skipped, not read, because its end tag comes only when the
        // stream closes. An END_TAG at this level is that end and gives null. Whitespace between
        // stanzas falls through the loop.
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("stream".equals(parser.getName()) && STREAMS.equals(parser.getNamespace())) {
                    continue;
                }
                return readElement(parser);
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        }
    }

    private static Element readElement(XmlPullParser parser) throws Exception {
        // Reads from the current START_TAG to its matching END_TAG, recursing for children, and
        // leaves the parser on that END_TAG.
        Element element = new Element(parser.getName(), parser.getNamespace());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String prefix = parser.getAttributePrefix(i);
            String name = parser.getAttributeName(i);
            // Prefixed attributes keep their prefix, so xml:lang stays distinct from lang.
            element.attributes.put(prefix == null ? name : prefix + ":" + name, parser.getAttributeValue(i));
        }
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.children.add(readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                element.text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                return element;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A stream that ends mid-element throws, unlike nextStanza, which returns null.
                throw new EOFException();
            }
        }
    }

    private static void write(Writer w, String xml) {
        // Locks on the writer, so the handshake writes from the reader thread and the writes from
        // the sender thread never interleave. A failed write is only logged; the caller is not
        // told.
        synchronized (w) {
            try {
                w.write(xml);
                w.flush();
            } catch (IOException e) {
                Log.w(TAG, "chat write failed: " + e);
            }
        }
    }

    /**
     * Closing also unblocks the reader thread waiting in the parser, which then leaves its loop
     * through an exception.
     */
    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
