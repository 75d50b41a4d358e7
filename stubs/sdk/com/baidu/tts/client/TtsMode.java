/*
 * Stand-in for Baidu TTS's TtsMode: online or mixed (online with offline fallback) synthesis.
 */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE,
    MIX
}
