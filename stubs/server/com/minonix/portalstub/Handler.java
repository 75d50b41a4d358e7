/*
 * Stand-in portal server: one endpoint's work. Returns a fastjson JSON value (sent as
 * application/json) or a Reply (status, content type, bytes, headers).
 */
package com.minonix.portalstub;

public interface Handler {
    Object handle(Request request) throws Exception;
}
