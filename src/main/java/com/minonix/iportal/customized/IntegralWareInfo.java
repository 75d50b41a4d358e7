/*
 * Plain data holder for one ware, with a getter and setter per field and no logic of its own; the
 * adapter reads img, name, score and enable from it.
 */
package com.minonix.iportal.customized;

/**
 * A ware of the points centre: what it costs (score) and whether it can be had (enable 1).
 */
public class IntegralWareInfo {

    /**
     * 1 means the ware can be exchanged and enables its button; any other value disables it.
     */
    private int enable;
    private int id;
    private String img;
    private String name;
    private int score;
    private int sort;
    private int typeId;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
