/*
 * Stand-in for another user's chat client (for tests and trying the app): logs in to the
 * ChatServer as a seeded user with a fresh portal session, sends chat messages in the format
 * MsgApi routes, and keeps what it receives.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class ChatClient {
    private final Socket socket;
    private final Writer writer;
    private final StringBuilder received = new StringBuilder();

    /** Connects and logs in as that user; returns once bound. */
    public ChatClient(PortalStub stub, String loginName) throws IOException {
        JSONObject user = stub.getStore().find("users", "loginName", loginName);
        String token = stub.getStore().login(user.getLongValue("id"));
        socket = new Socket("127.0.0.1", stub.getChatPort());
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "chat-client-" + loginName);
        reader.setDaemon(true);
        reader.start();
        String header = "<stream:stream xmlns='jabber:client' xmlns:stream='" + ChatServer.STREAMS
                + "' to='127.0.0.1' version='1.0'>";
        send(header);
        await("</stream:features>", 1);
        String plain = "\0" + loginName + "\0" + token;
        send("<auth xmlns='" + ChatServer.SASL + "' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>");
        await("<success", 1);
        send(header);
        await("</stream:features>", 2);
        send("<iq type='set' id='bind_1'><bind xmlns='" + ChatServer.BIND + "'><resource>test</resource></bind></iq>");
        await("</jid>", 1);
    }

    /** Sends a text chat message to an address ("u:<id>" or "b:<boxId>"); returns its id. */
    public String sendText(String to, String text) {
        JSONObject msg = new JSONObject(true);
        msg.put("id", UUID.randomUUID().toString());
        msg.put("to", to);
        msg.put("messageType", 1);
        msg.put("contentType", 0);
        msg.put("content", text);
        msg.put("attributes", new JSONObject());
        // Unlike a usual XMPP chat message, the stanza carries no to attribute: the address
        // travels only inside the JSON body.
        send("<message type='chat' id='" + msg.getString("id") + "'><body>"
                + ChatServer.escape(msg.toJSONString()) + "</body></message>");
        return msg.getString("id");
    }

    /** All text received so far. */
    public String received() {
        synchronized (received) {
            return received.toString();
        }
    }

    public void close() {
        send("</stream:stream>");
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void send(String xml) {
        try {
            synchronized (writer) {
                writer.write(xml);
                writer.flush();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void await(String part, int times) throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (count(received(), part) >= times) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("chat login: no " + part + " in " + received());
    }

    private static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    private void read() {
        char[] buf = new char[4096];
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (received) {
                    received.append(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
            // closed
        }
    }
}
