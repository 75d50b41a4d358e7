/*
 * Stand-in for Baidu TTS's AuthInfo: the answer of SpeechSynthesizer.auth.
 */
package com.baidu.tts.auth;

import com.baidu.tts.client.TtsError;

public class AuthInfo {
    private final TtsError ttsError;

    public AuthInfo(TtsError ttsError) {
        this.ttsError = ttsError;
    }

    public boolean isSuccess() {
        return ttsError == null;
    }

    public TtsError getTtsError() {
        return ttsError;
    }
}
