/*
 * Splits a chat address at its first colon and joins it back in toString, so a path may itself
 * contain colons.
 */
package com.minonix.iportal.service.xmpp;

/**
 * A chat address "protocol:path": "u:<userId>" for a user, "b:<boxId>" for a message box or
 * group ("b:0" is the system box).
 */
public class Address {

    private String protocol;
    private String path;

    public Address(String protocol, String path) {
        this.protocol = protocol;
        this.path = path;
    }

    /** Parses "protocol:path"; a string without ':' is taken as a bare path. */
    public Address(String address) {
        // Only the first ':' splits: "b:1:2" gives protocol "b" and path "1:2", and toString joins
        // them back unchanged.
        int i = address.indexOf(':');
        if (i < 0) {
            // With an empty protocol, toString gives ":path", not the string that was parsed.
            protocol = "";
            path = address;
        } else {
            protocol = address.substring(0, i);
            path = address.substring(i + 1);
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return protocol + ":" + path;
    }
}
