/*
 * Stand-in portal server: one area's endpoints. Each XxxApi registers its routes (and chat
 * stanza handlers through server.chat()); PortalStub calls every Api in its list.
 */
package com.minonix.portalstub;

public interface Api {
    void register(PortalServer server, Store store);
}
