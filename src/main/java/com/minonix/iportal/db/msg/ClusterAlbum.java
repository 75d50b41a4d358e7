/*
 * Groups album pictures under one date label in memory, with no table mapping. date is a display
 * string that is neither parsed nor checked, and list stays null until set.
 */
package com.minonix.iportal.db.msg;

import com.minonix.iportal.db.msg.group.AlbumPicture;

import java.util.List;

/**
 * The photos of an album taken on one day (date as shown).
 */
public class ClusterAlbum {

    private String date;
    private List<AlbumPicture> list;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<AlbumPicture> getList() {
        return list;
    }

    public void setList(List<AlbumPicture> list) {
        this.list = list;
    }
}
