/*
 * A plain serializable bean whose public fields the caller fills in. The fixed serialVersionUID
 * lets a list of these, sent in an intent extra, be read back into this class.
 */
package com.minonix.iportal.search;

import java.io.Serializable;

/**
 * A person found by the remote contact search (uid, uname, oname of the reply); the lists of
 * them travel to SingleSearchActivity in the "data" extra.
 */
public class SearchSimpleUser implements Serializable {
    private static final long serialVersionUID = 1L;

    public String userId;// 人员id
    public String userName;// 人员名称
    public String deptName;// 部门名称

    public SearchSimpleUser() {
    }
}
