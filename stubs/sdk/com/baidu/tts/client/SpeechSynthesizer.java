/*
 * Stand-in for Baidu TTS's SpeechSynthesizer. Speech synthesis is a host service this build does
 * not have: auth answers "no TTS service in this build"; the other calls return 0 and do nothing
 * (speak says nothing).
 */
package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.auth.AuthInfo;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "MIX_MODE_DEFAULT";

    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setParam(String key, String value) {
        return 0;
    }

    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo(new TtsError("no TTS service in this build"));
    }

    public int initTts(TtsMode mode) {
        return 0;
    }

    public int speak(String text) {
        return 0;
    }

    public int release() {
        return 0;
    }
}
