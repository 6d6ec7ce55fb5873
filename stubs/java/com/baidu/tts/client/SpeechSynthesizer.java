// Stand-in for the Baidu TTS SDK (com.baidu.tts.client.SpeechSynthesizer): hands the text on to the platform android.speech.tts.TextToSpeech.
package com.baidu.tts.client;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide speech synthesizer. After {@link #setContext}, {@link #speak} queues the text on a platform
 * {@link TextToSpeech} (made on first use) on the stream set by {@link #setAudioStreamType}. Texts the
 * engine refuses before it has reported its start-up are kept and spoken once it starts successfully.
 * Methods answer 0 when the request was accepted and -1 otherwise.
 */
public class SpeechSynthesizer {

    private static final int OK = 0;
    private static final int ERROR = -1;
    private static SpeechSynthesizer instance;

    private final List<String> pending = new ArrayList<>();
    private Context context;
    private TextToSpeech tts;
    private boolean initReported;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int utteranceCount;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    /** The context the engine is made from (its application context is kept). */
    public synchronized void setContext(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** The {@link AudioManager} stream later texts are spoken on (default STREAM_MUSIC). */
    public synchronized int setAudioStreamType(int streamType) {
        this.streamType = streamType;
        return OK;
    }

    /** Queues {@code text} behind what is being spoken; -1 if there is no text or no context yet. */
    public synchronized int speak(String text) {
        if (text == null || text.isEmpty() || context == null) {
            return ERROR;
        }
        if (tts == null) {
            tts = new TextToSpeech(context, this::onInit);
        }
        if (say(text) == TextToSpeech.SUCCESS) {
            return OK;
        }
        if (!initReported) {
            pending.add(text);
            return OK;
        }
        return ERROR;
    }

    /** Stops what is being spoken and drops the queue. */
    public synchronized int stop() {
        pending.clear();
        if (tts != null) {
            tts.stop();
        }
        return OK;
    }

    private int say(String text) {
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
        return tts.speak(text, TextToSpeech.QUEUE_ADD, params, "utterance-" + (++utteranceCount));
    }

    private synchronized void onInit(int status) {
        initReported = true;
        if (status == TextToSpeech.SUCCESS) {
            for (String text : pending) {
                say(text);
            }
        }
        pending.clear();
    }
}
