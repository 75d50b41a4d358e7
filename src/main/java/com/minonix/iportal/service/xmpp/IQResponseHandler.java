/*
 * The callbacks default to doing nothing, so a subclass overrides only the ones it needs.
 * XMPPManager removes the handler from its table before calling it, so for one send either the
 * response-and-success pair runs or failure runs, once.
 */
package com.minonix.iportal.service.xmpp;

/**
 * The answer to a message or command sent through XMPPManager, on the main thread: first
 * onRecieveResponse with the JSON the chat server answered ({"result":"1","timeStamp",
 * "messageid"} or {"result":"0","code","reason"}), then success with it; failure when no answer
 * came (not connected, or none in time).
 */
public abstract class IQResponseHandler {

    protected void onRecieveResponse(String response) {
    }

    protected void success(String response) {
    }

    protected void failure(int statusCode, String response) {
    }
}
