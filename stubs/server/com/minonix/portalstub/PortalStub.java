/*
 * Stand-in portal and chat servers for tests and for running the app against: builds the Store
 * from seed.json, starts PortalServer and ChatServer on 127.0.0.1 and registers every Api.
 * Standalone: java com.minonix.portalstub.PortalStub [httpPort [chatPort]]
 */
package com.minonix.portalstub;

import java.io.IOException;

public class PortalStub {

    /** Every area's endpoints; a new area adds its Api here. */
    static Api[] apis() {
        return new Api[]{
                new LoginApi(),
                new GroupMsgApi(),
                new MsgApi(),
                new MineApi(),
                new AppApi(),
                new NewsApi(),
                new HomeApi(),
                new AppCenterApi(),
                new SearchApi(),
                new DialogApi(),
                new GroupApi(),
                new PictureApi(),
        };
    }

    private final Store store;
    private final PortalServer server;
    private final ChatServer chat;

    private PortalStub(int httpPort, int chatPort) throws IOException {
        store = new Store();
        server = new PortalServer(store, httpPort);
        chat = new ChatServer(store, chatPort);
        server.setChat(chat);
        for (Api api : apis()) {
            api.register(server, store);
        }
    }

    /** Starts both servers on free ports with a fresh store. */
    public static PortalStub start() throws IOException {
        return start(0, 0);
    }

    public static PortalStub start(int httpPort, int chatPort) throws IOException {
        return new PortalStub(httpPort, chatPort);
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    public int getPort() {
        return server.getPort();
    }

    public int getChatPort() {
        return chat.getPort();
    }

    public Store getStore() {
        return store;
    }

    public PortalServer getServer() {
        return server;
    }

    public ChatServer getChat() {
        return chat;
    }

    public void stop() {
        server.stop();
        chat.stop();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        PortalStub stub = start(httpPort, chatPort);
        System.out.println("portal " + stub.getBaseUrl() + " chat 127.0.0.1:" + stub.getChatPort());
        System.out.flush();
        Thread.currentThread().join();
    }
}
