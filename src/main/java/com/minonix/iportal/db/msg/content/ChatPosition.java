/*
 * Holds one place: its coordinates, zoom, name and address, a row type and a selection flag, plus
 * a map thumbnail as its only sub part. Every setter rewrites the bound chat's content, so even
 * toggling select on a bound part rewrites the chat.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatThumb;

/**
 * Content of a location message (content type 13), also a row of the place picker:
 * x longitude, y latitude; type 0 a place found nearby, 1 the map centre, 2 a searched place.
 */
public class ChatPosition extends ChatPart {

    private static final long serialVersionUID = 1L;

    private double x;
    private double y;
    private float scale;
    private String name;
    private String address;
    private int type;
    private boolean select;
    private ChatThumb thumb;

    public double getX() {
        return x;
    }

    /**
     * Takes a boxed Double so a missing coordinate can be passed straight in; null is stored as 0.
     */
    public void setX(Double x) {
        this.x = x == null ? 0 : x;
        changed();
    }

    public double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y == null ? 0 : y;
        changed();
    }

    public float getScale() {
        return scale;
    }

    /**
     * No range is enforced on scale or type; any value is stored and written back.
     */
    public void setScale(float scale) {
        this.scale = scale;
        changed();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changed();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        changed();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        changed();
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
        changed();
    }

    public ChatThumb getThumb() {
        return thumb;
    }

    public void setThumb(ChatThumb thumb) {
        this.thumb = thumb;
        adopt(thumb);
        changed();
    }

    @Override
    protected ChatPart[] parts() {
        return new ChatPart[]{thumb};
    }
}
