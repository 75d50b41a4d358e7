/*
 * Stand-in for Baidu TTS's TtsError: why synthesis cannot be used.
 */
package com.baidu.tts.client;

public class TtsError {
    private final String detailMessage;

    public TtsError(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
