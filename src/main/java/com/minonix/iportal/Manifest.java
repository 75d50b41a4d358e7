/*
 * Holds five custom permission names for push messages and push provider access as string
 * constants, grouped under a nested permission class like android.Manifest.permission.
 */
package com.minonix.iportal;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "cn.edu.byau.iportal.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "cn.edu.byau.iportal.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "cn.edu.byau.iportal.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "cn.edu.byau.iportal.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "cn.edu.byau.iportal.permission.PUSH_WRITE_PROVIDER";
    }
}
