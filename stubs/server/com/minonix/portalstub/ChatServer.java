/*
 * Stand-in for the portal's chat server: a minimal XMPP subset over plain TCP on 127.0.0.1 (no
 * TLS). Stream header and features, SASL PLAIN where the password is the user's portal session
 * token (JSESSIONID), stream restart, resource bind (jid userId@host/resource), presence, ping,
 * stream close. Keeps the online sessions by user id (deliver) and hands every other stanza of a
 * bound session to the registered StanzaHandlers (messages, commands carrying JSON).
 */
package com.minonix.portalstub;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ChatServer {

    static final String STREAMS = "http://etherx.jabber.org/streams";
    static final String CLIENT = "jabber:client";
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String PING = "urn:xmpp:ping";

    /** Later work: handles a stanza of a bound session; returns true when it took it. */
    public interface StanzaHandler {
        boolean handle(Session session, Element stanza) throws Exception;
    }

    /** A parsed stanza: a small element tree. */
    public static class Element {
        public final String name;
        public final String namespace;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<Element> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        public Element(String name, String namespace) {
            this.name = name;
            this.namespace = namespace == null ? "" : namespace;
        }

        public String attr(String name) {
            return attributes.get(name);
        }

        /** The first child of that name, or null. */
        public Element child(String name) {
            for (Element c : children) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        /** The text of the first child of that name, or null. */
        public String childText(String name) {
            Element c = child(name);
            return c == null ? null : c.text();
        }

        public String text() {
            return text.toString();
        }

        public String toXml() {
            StringBuilder sb = new StringBuilder();
            write(sb, CLIENT);
            return sb.toString();
        }

        private void write(StringBuilder sb, String parentNs) {
            sb.append('<').append(name);
            if (!namespace.equals(parentNs)) {
                sb.append(" xmlns='").append(escape(namespace)).append('\'');
            }
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
            }
            if (children.isEmpty() && text.length() == 0) {
                sb.append("/>");
                return;
            }
            sb.append('>').append(escapeText(text.toString()));
            for (Element c : children) {
                c.write(sb, namespace);
            }
            sb.append("</").append(name).append('>');
        }
    }

    /** One client connection. */
    public class Session {
        final Socket socket;
        private final Writer writer;
        String domain = "127.0.0.1";
        Long userId;
        String loginName;
        String jid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** The authenticated user's id, or null before auth. */
        public Long getUserId() {
            return userId;
        }

        public String getLoginName() {
            return loginName;
        }

        /** userId@host/resource once bound, else null. */
        public String getJid() {
            return jid;
        }

        public String getDomain() {
            return domain;
        }

        /** Writes raw XML to this client. */
        public void send(String xml) {
            synchronized (writer) {
                try {
                    writer.write(xml);
                    writer.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Store store;
    private final ServerSocket serverSocket;
    private final List<StanzaHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<Session> online = new CopyOnWriteArrayList<>();
    private final List<Session> all = new CopyOnWriteArrayList<>();
    private final XMLInputFactory factory = XMLInputFactory.newInstance();

    /** Binds 127.0.0.1:port (0 = a free port) and starts accepting. */
    public ChatServer(Store store, int port) throws IOException {
        this.store = store;
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "chat-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Adds a handler for stanzas the server does not answer itself (tried in order). */
    public void addStanzaHandler(StanzaHandler handler) {
        handlers.add(handler);
    }

    /** Sends a stanza to every bound session of the user; false when the user is not online. */
    public boolean deliver(long userId, String stanza) {
        boolean sent = false;
        for (Session s : online) {
            if (s.userId != null && s.userId == userId) {
                log("to user=" + userId + " " + stanza);
                s.send(stanza);
                sent = true;
            }
        }
        return sent;
    }

    public boolean isOnline(long userId) {
        for (Session s : online) {
            if (s.userId != null && s.userId == userId) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session s : all) {
            s.close();
        }
    }

    /** Escapes text for XML content or a quoted attribute. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String escapeText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "chat-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Session s = null;
        try {
            s = new Session(socket);
            all.add(s);
            XMLStreamReader r = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    // A restart header is read as a nested element of the first stream, not as a
                    // new document, so a restart that repeats the XML declaration, which XMPP
                    // allows, ends in a parse error and closes the connection.
                    if ("stream".equals(r.getLocalName()) && STREAMS.equals(r.getNamespaceURI())) {
                        openStream(s, r.getAttributeValue(null, "to"));
                    } else if (!stanza(s, readElement(r))) {
                        break;
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    s.send("</stream:stream>");
                    break;
                }
            }
        } catch (XMLStreamException | IOException e) {
            // connection closed or broken
        } finally {
            if (s != null) {
                online.remove(s);
                all.remove(s);
                log("closed user=" + s.userId);
                s.close();
            }
        }
    }

    private static Element readElement(XMLStreamReader r) throws XMLStreamException {
        Element e = new Element(r.getLocalName(), r.getNamespaceURI());
        for (int i = 0; i < r.getAttributeCount(); i++) {
            String prefix = r.getAttributePrefix(i);
            String name = r.getAttributeLocalName(i);
            e.attributes.put(prefix == null || prefix.isEmpty() ? name : prefix + ":" + name,
                    r.getAttributeValue(i));
        }
        while (true) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                e.children.add(readElement(r));
            } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
                e.text.append(r.getText());
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                return e;
            }
        }
    }

    private void openStream(Session s, String to) {
        // Any to value is taken as the session's domain and echoed back in from; an XMPP server
        // answers a host it does not serve with a host-unknown stream error.
        if (to != null && !to.isEmpty()) {
            s.domain = to;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<stream:stream xmlns='jabber:client' xmlns:stream='").append(STREAMS)
                .append("' id='").append(UUID.randomUUID().toString().substring(0, 8))
                .append("' from='").append(escape(s.domain)).append("' version='1.0'>");
        sb.append("<stream:features>");
        if (s.userId == null) {
            sb.append("<mechanisms xmlns='").append(SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
        } else {
            sb.append("<bind xmlns='").append(BIND).append("'/>");
        }
        sb.append("</stream:features>");
        s.send(sb.toString());
    }

    /** Handles one stanza; false closes the connection. */
    private boolean stanza(Session s, Element e) throws IOException {
        log("from user=" + s.userId + " " + (e.name.equals("auth") ? "<auth .../>" : e.toXml()));
        if (s.userId == null) {
            return auth(s, e);
        }
        String type = e.attr("type");
        String id = e.attr("id");
        if (e.name.equals("iq") && e.child("bind") != null && BIND.equals(e.child("bind").namespace)) {
            String resource = e.child("bind").childText("resource");
            // A fixed resource stands in where an XMPP server would generate a unique one, so two
            // bind requests without a resource for the same user collide, and replaceSessions
            // closes the older one.
            if (resource == null || resource.isEmpty()) {
                resource = "android";
            }
            s.jid = s.userId + "@" + s.domain + "/" + resource;
            replaceSessions(s, resource);
            online.add(s);
            s.send("<iq type='result' id='" + escape(id) + "'><bind xmlns='" + BIND + "'><jid>"
                    + escape(s.jid) + "</jid></bind></iq>");
            return true;
        }
        if (e.name.equals("iq") && "get".equals(type) && e.child("ping") != null
                && PING.equals(e.child("ping").namespace)) {
            s.send("<iq type='result' id='" + escape(id) + "' to='" + escape(s.jid) + "'/>");
            return true;
        }
        // Handlers get stanzas as soon as the session is authenticated, even before a resource is
        // bound and while jid is still null, whereas XMPP servers accept stanzas only after
        // binding.
        synchronized (store) {
            for (StanzaHandler h : handlers) {
                try {
                    if (h.handle(s, e)) {
                        return true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Presence is accepted and dropped: it is not broadcast to contacts and there is no
        // roster, unlike an XMPP server.
        if (e.name.equals("presence")) {
            return true;
        }
        if (e.name.equals("iq") && ("get".equals(type) || "set".equals(type))) {
            s.send("<iq type='error' id='" + escape(id) + "'><error type='cancel'>"
                    + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
        // Any other stanza that no handler took, such as a message, is dropped without reply,
        // where an XMPP server would route a message by its to address.
        return true;
    }

    /**
     * The account logged in elsewhere: an older session of the user on the same resource gets a
     * conflict stream error (its text is the new login's resource) and is closed.
     */
    private void replaceSessions(Session s, String resource) {
        for (Session old : online) {
            if (old != s && s.userId.equals(old.userId) && old.jid != null && old.jid.endsWith("/" + resource)) {
                online.remove(old);
                log("conflict user=" + old.userId);
                old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>"
                        + "<text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>" + escape(resource)
                        + "</text></stream:error></stream:stream>");
                old.close();
            }
        }
    }

    private boolean auth(Session s, Element e) {
        if (e.name.equals("auth") && SASL.equals(e.namespace) && "PLAIN".equals(e.attr("mechanism"))) {
            try {
                String plain = new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8);
                String[] parts = plain.split("\0", -1);
                // The authorization identity in parts[0] is ignored: only the login name in
                // parts[1] and the session token in parts[2] are checked, and the token must
                // belong to that login name's user.
                if (parts.length == 3) {
                    Long id = store.sessionUserId(parts[2]);
                    com.alibaba.fastjson.JSONObject user = store.find("users", "loginName", parts[1]);
                    if (id != null && user != null && id.equals(user.getLong("id"))) {
                        s.userId = id;
                        s.loginName = parts[1];
                        s.send("<success xmlns='" + SASL + "'/>");
                        log("auth ok user=" + id);
                        return true;
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // bad base64
            }
        }
        log("auth failed");
        // A single failed attempt ends the stream, whereas XMPP servers allow a client a few SASL
        // retries.
        s.send("<failure xmlns='" + SASL + "'><not-authorized/></failure></stream:stream>");
        return false;
    }

    private static void log(String line) {
        line = line.replace('\n', ' ');
        System.err.println("[chat] " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
    }
}
