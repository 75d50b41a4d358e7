/*
 * Stand-in for JPush's CustomMessage: a pass-through (custom) message, its text and its extras
 * (a JSON object string).
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;
}
