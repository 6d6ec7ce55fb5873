package com.jaltatix.util;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizer;

// the voice prompts, spoken through the Baidu engine
public class MySpeechSynthesizer {

    private SpeechSynthesizer speechSynthesizer;

    public MySpeechSynthesizer(Context context) {
        speechSynthesizer = SpeechSynthesizer.getInstance();
        speechSynthesizer.setContext(context);
    }

    /** canInterrupt: what is being spoken stops first; else the text is queued */
    public void speak(String text, boolean canInterrupt) {
        if (canInterrupt) {
            speechSynthesizer.stop();
        }
        speechSynthesizer.speak(text);
    }

    public void stop() {
        speechSynthesizer.stop();
    }
}
