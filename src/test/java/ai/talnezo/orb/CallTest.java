/*
 * Robolectric tests that drive the activity's voice call against a fake director, checking the
 * screen text, what the director received (turns, played, interrupts) and the voice-metrics log.
 * Each test pairs, brings up text to speech through onInit, clicks "Call director", then feeds
 * recognizer callbacks through the shadow recognizer by hand. The setup gives every test an
 * offline voice, on-device recognition and the microphone permission, so a test removes only the
 * precondition it exercises. The field recognizer is set only by call(), so heldTurn and any
 * trigger need a call started first.
 */
package ai.talnezo.orb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

public class CallTest extends Harness {
    /**
     * Reassigned by every call() to the latest recognizer, so after a later call the earlier
     * recognizer is no longer driven.
     */
    private ShadowSpeechRecognizer recognizer;

    /**
     * Runs before each test; the false argument to Voice marks the voice as not needing a network
     * connection, which is what makes it offline.
     */
    @Before public void phone() {
        ShadowTextToSpeech.addVoice(new Voice("offline", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Wraps one hypothesis in the RESULTS_RECOGNITION list, the shape both final and partial
     * results take here; putStringArrayList needs an ArrayList, hence the copy.
     */
    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return results;
    }

    private ShadowAudioManager audio() { return shadowOf(activity.getSystemService(AudioManager.class)); }

    /** Starts a call once the text-to-speech engine is up, and waits until it listens. */
    private void call() {
        click("Call director");
        // Fetched only after the click, so it is the recognizer the activity uses for this call.
        recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The shadow recognizer calls no listener method unless the test triggers it, so readiness
        // is fired by hand.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        until(() -> shows("Speech stays on this phone"));
        assertTrue(shows("Listening"));
    }

    /** Pairs, brings up the offline voice, and starts a call. */
    private void openInCall() {
        openPaired();
        activity.onInit(TextToSpeech.SUCCESS);
        call();
    }

    /** Says something the director holds without a reply, and gives the turn's id. */
    private String heldTurn(String text) throws Exception {
        // With replies off the director records the turn but answers nothing, leaving the test to
        // send events with the returned id.
        director.replies = false;
        recognizer.triggerOnResults(heard(text));
        // Index 0 holds only while this is the first turn of the test.
        until(() -> director.turns.size() == 1);
        return director.turns.get(0).getString("id");
    }

    private String metrics() throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "voice-metrics.jsonl").toPath()));
    }

    @Test public void callStartsOnlyWhenConnectedWithAVoiceMicrophoneAndFocus() {
        openPaired();
        click("Call director");
        // Before onInit(SUCCESS) no voice counts as ready, so the click is refused.
        assertTrue(shows("An offline speech voice must be available before calling."));
        activity.onInit(TextToSpeech.SUCCESS);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click("Call director");
        // Request code 1 is what the activity asked with, and the result below must carry the same
        // code.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows("Microphone permission is needed for a call. Messages still work."));
        // No End button means no call began.
        assertFalse(shows("End"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The shadow answers only the next focus request with failure.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        click("Call director");
        assertTrue(shows("Audio is in use by another app."));

        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        call();
        assertTrue(shows("End"));
        assertTrue(shows("00:00"));
        // The status shows the director's address; the port varies per run, so only the prefix is
        // matched.
        assertTrue(screen().contains("On a call · 127.0.0.1:"));
        click("End");

        // Dropping the connection removes the last precondition.
        director.stop();
        until(() -> shows("Reconnecting… your work stays on the director."));
        click("Call director");
        assertTrue(shows("Connect to the director first."));
    }

    @Test public void utteranceIsSentAndTheReplySpokenPhraseByPhrase() throws Exception {
        openInCall();
        recognizer.triggerOnPartialResults(heard("what time"));
        until(() -> shows("what time"));
        recognizer.triggerOnResults(heard("what time is it"));
        // Two played reports for the two phrases of the echo reply.
        until(() -> director.played.size() == 2);
        assertEquals("what time is it", director.turns.get(0).getString("text"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Arrays.asList("You said: what time is it.", "Mode: ask."), tts.getSpokenTextList());
        // Played reports are cumulative: the second carries the turn id and all text spoken so
        // far, not just its own phrase.
        assertEquals(director.turns.get(0).getString("id"), director.played.get(1).getString("turnId"));
        assertEquals("You said: what time is it.", director.played.get(0).getString("text"));
        assertEquals("You said: what time is it. Mode: ask.", director.played.get(1).getString("text"));
        assertTrue(metrics().contains("\"event\":\"first_audio\""));
    }

    @Test public void speechThatIsNotAnEchoInterruptsPlayback() throws Exception {
        openInCall();
        String id = heldTurn("tell me a story");
        // The engine starts the phrase and is still speaking it.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        UtteranceProgressListener app = shadowOf(engine).getUtteranceProgressListener();
        // Forwards start and error to the app's listener but swallows onDone, so the phrase never
        // finishes and the app stays in Speaking.
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String utterance) { app.onStart(utterance); }
            @Override public void onDone(String utterance) {}
            @Override public void onError(String utterance) { app.onError(utterance); }
        });
        director.send("speech_delta", new JSONObject().put("turnId", id).put("text", "Once upon a time, a fox."));
        until(() -> shows("Speaking"));

        // A partial that matches the phrase being spoken is treated as the phone's own echo: the
        // engine keeps going and the state stays Speaking.
        recognizer.triggerOnPartialResults(heard("once upon a time"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows("Speaking"));
        assertFalse(shadowOf(engine).isStopped());

        // Different words count as barge-in: the engine stops, an interrupt for the held turn goes
        // to the director and listening resumes.
        recognizer.triggerOnPartialResults(heard("wait, stop"));
        until(() -> director.interrupts.size() == 1);
        assertEquals(id, director.interrupts.get(0).getString("turnId"));
        assertTrue(shadowOf(engine).isStopped());
        assertTrue(shows("Listening"));
        assertTrue(metrics().contains("\"event\":\"barge_in\""));
    }

    @Test public void lookupAnnouncementAndFollowUpAreSpokenInACall() throws Exception {
        openInCall();
        String id = heldTurn("is the build green");
        // lookup_started makes the app speak a fixed announcement before the follow_up text, both
        // through the same engine.
        director.send("lookup_started", new JSONObject().put("turnId", id));
        director.send("follow_up", new JSONObject().put("turnId", id).put("text", "It is green."));
        until(() -> shows("It is green."));
        assertEquals(Arrays.asList("I’ll check that and follow up.", "It is green."),
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    @Test public void muteKeyboardAndModeWorkInACallAndEachEndingEndsIt() {
        openInCall();
        click("Mute");
        assertTrue(shows("Muted"));
        // While muted, final results are dropped and never reach the screen.
        recognizer.triggerOnResults(heard("not for the director"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows("not for the director"));
        click("Unmute");
        // After unmuting, readiness is fired again, since Listening appears only after it.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        until(() -> shows("Listening"));
        click("Keyboard");
        assertTrue(shows("Message to director"));
        // Clicking Ask only leaves Can act on screen.
        click("Ask only");
        assertTrue(shows("Can act"));
        // NO_MATCH does not end the call.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows("End"));

        click("End");
        assertTrue(shows("Call ended. Work keeps running on the Mac."));
        assertFalse(shows("End"));
        // Ending returns the audio mode to normal.
        assertEquals(AudioManager.MODE_NORMAL, activity.getSystemService(AudioManager.class).getMode());

        call();
        // Unlike NO_MATCH, ERROR_AUDIO ends the call.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        until(() -> shows("The microphone could not be read."));
        assertFalse(shows("End"));

        call();
        // A transient focus loss also ends the call, with its own message.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> shows("Paused for another app."));
        assertFalse(shows("End"));

        call();
        // Pausing the activity ends the call and abandons the very focus request the call made.
        controller.pause();
        assertTrue(shows("Call paused while the app was in the background."));
        assertEquals(audio().getLastAudioFocusRequest().audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
    }

    @Test public void phoneWithoutOfflineRecognitionEndsTheCall() {
        // Overrides the setup value; voice and permission are present, so the call starts and then
        // ends once the recognizer turns out not to be offline.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        openPaired();
        activity.onInit(TextToSpeech.SUCCESS);
        click("Call director");
        until(() -> shows("This phone has no offline speech recognition."));
        assertFalse(shows("End"));
    }
}
