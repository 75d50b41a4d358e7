/*
 * Carries the three page-condition strings. toString turns them into JSON with fastjson, which
 * reads the getters, so a field is sent only if it has a getter.
 */
package com.minonix.iportal.remind;

import com.alibaba.fastjson.JSON;

/**
 * The page condition of an undealt-affairs request ("pagecond"): from which item, how many, and
 * whether the total is wanted ("1"). Sent as its JSON text.
 */
public class WorkCountRequest {
    private String begin;
    private String length;
    private String isCount;

    public WorkCountRequest(String begin, String length, String isCount) {
        this.begin = begin;
        this.length = length;
        this.isCount = isCount;
    }

    public String getBegin() {
        return begin;
    }

    public String getLength() {
        return length;
    }

    public String getIsCount() {
        return isCount;
    }

    @Override
    public String toString() {
        // For ("0", "30", "1") this gives an object whose begin, length and isCount are all
        // strings.
        return JSON.toJSONString(this);
    }
}
