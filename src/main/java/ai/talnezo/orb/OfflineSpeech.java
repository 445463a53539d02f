/*
 * Wraps Android's on-device SpeechRecognizer in a continuous listening loop. start() checks for
 * API level 31 or later and on-device support, creates one recognizer on first use with an inner
 * Recognition listener, cancels any session in progress and begins listening. Recognition passes
 * ready, partial and final text to the Listener only while the listening flag is set. It starts
 * listening again after each final result and after no-match or speech-timeout errors, and on any
 * other error it clears the flag and reports a readable message. stop() clears the flag and
 * cancels; close() also destroys the recognizer so the next start() builds a new one.
 */
package ai.talnezo.orb;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;

/**
 * Listens through the phone's on-device recogniser, so speech stays on the phone. After each final
 * utterance it listens again, until stop(). Callbacks arrive on the main thread.
 */
final class OfflineSpeech {
    interface Listener {
        void ready();
        void partial(String value);
        void utterance(String value);
        void error(String value);
    }

    private final Context context;
    private SpeechRecognizer recognizer;
    private Listener listener;
    /**
     * Gates every Recognition callback: start() sets it, and stop() or a reportable error clears
     * it, so callbacks that arrive late are dropped.
     */
    private boolean listening = false;

    OfflineSpeech(Context context) {
        this.context = context;
    }

    void start(Listener listener) {
        this.listener = listener;
        // The SDK check runs first because isOnDeviceRecognitionAvailable needs API 31. The
        // listener is already stored, so it receives the error, and no recognizer is created.
        if (Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            listener.error("This phone has no offline speech recognition.");
            return;
        }
        // The recognizer is reused across start() calls; only close() discards it.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            recognizer.setRecognitionListener(new Recognition());
        }
        // Cancelling first makes a repeated start() begin a fresh session instead of overlapping
        // one that is running.
        recognizer.cancel();
        listening = true;
        listen();
    }

    /**
     * Needs a recognizer, so it is reached only after start() has made one. The partial-results
     * extra is what makes onPartialResults fire.
     */
    private void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        recognizer.startListening(intent);
    }

    void stop() {
        // The flag is cleared before cancel, so any callback that cancel provokes is ignored.
        listening = false;
        if (recognizer != null) recognizer.cancel();
    }

    void close() {
        stop();
        if (recognizer != null) recognizer.destroy();
        recognizer = null;
    }

    /**
     * Gives "" for a null bundle, a missing or empty list, or a null first entry; otherwise the
     * trimmed top candidate, e.g. [" hello ", "hollow"] gives "hello". Callers treat "" as nothing
     * heard.
     */
    private static String first(Bundle results) {
        List<String> values = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0).trim();
    }

    private final class Recognition implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle params) { if (listening) listener.ready(); }
        @Override public void onPartialResults(Bundle results) {
            String value = first(results);
            if (listening && !value.isEmpty()) listener.partial(value);
        }
        @Override public void onResults(Bundle results) {
            // A result after stop() is neither reported nor followed by a new listen().
            if (!listening) return;
            String value = first(results);
            if (!value.isEmpty()) listener.utterance(value);
            // The listener may have stopped listening, for example by ending the call.
            if (listening) listen();
        }
        @Override public void onError(int code) {
            if (!listening) return;
            // Silence is not a fault: listening starts again quietly.
            if (code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) { listen(); return; }
            // Clearing the flag ends the loop, so listening resumes only on a later start(); e.g.
            // ERROR_AUDIO reports "The microphone could not be read."
            listening = false;
            listener.error(message(code));
        }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rms) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int type, Bundle params) {}
    }

    /**
     * Both language codes share one message; any unlisted code shows its number, as in "Speech
     * recognition stopped (error N).".
     */
    private static String message(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_AUDIO: return "The microphone could not be read.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Microphone permission is needed for a call.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Speech recognition is busy. Try again.";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "Offline speech is not available for this language.";
            default: return "Speech recognition stopped (error " + code + ").";
        }
    }
}
