package com.minonix.iportal.service.pushcmd;

/**
 * Registers, at process start, the handlers of the push commands (messages that are not chats).
 */
public class RegisterPushCmd {

    public static void init() {
    }
}
