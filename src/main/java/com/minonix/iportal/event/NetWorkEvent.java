/*
 * Both constructors carry a result object; only the second also sets id, so with the first, id
 * stays null.
 */
package com.minonix.iportal.event;

/**
 * Result of an album call: obj is "success", the saved GroupAlbum, "upload_success" or
 * "upload_failure" (id = the photo id).
 */
public class NetWorkEvent {

    public Object obj;
    public String id;

    public NetWorkEvent(Object obj) {
        this.obj = obj;
    }

    public NetWorkEvent(Object obj, String id) {
        this.obj = obj;
        this.id = id;
    }
}
