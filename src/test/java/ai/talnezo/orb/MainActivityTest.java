/*
 * Robolectric tests of pairing, connection and typed messages in MainActivity, using Harness to
 * open the screen and to talk to a live director. The tests cover the first screen chosen by a
 * saved pairing, checks on pasted and scanned codes, reconnecting after a drop, and typed turns
 * with their mode. They also cover refusing to send while disconnected, events such as lookups,
 * follow-ups and errors, an answer with no speech, and the settings gear. The scanner is scripted
 * with GmsBarcodeScanning.cancelNext and scanNext before each click.
 */
package ai.talnezo.orb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends Harness {
    /**
     * Waits for the message to appear, then checks that its text colour is the AMBER constant used
     * for warnings.
     */
    private void statusIsAmber(String message) {
        until(() -> shows(message));
        assertEquals(Ui.AMBER, ((TextView) find(message)).getCurrentTextColor());
    }

    /**
     * The second open() builds a new activity. It opens on the conversation because the saved
     * token is still in the shared preferences.
     */
    @Test public void opensOnPairingUntilPairedThenOnConversationAfterRestart() {
        open();
        assertTrue(shows("Scan QR code"));
        assertFalse(shows("Connection settings"));
        openPaired();
        open();
        assertTrue(shows("Connection settings"));
        assertFalse(shows("Scan QR code"));
    }

    /**
     * The Connect button appears only after choosing to paste. An empty code has no talnezo
     * scheme, and "hello there" contains a space, so it does not parse as a URI; both fail before
     * any request. A well-formed code with a wrong secret reaches the director, is answered with a
     * non-2xx status, and shows the refusal message.
     */
    @Test public void pastedCodeIsCheckedBeforePairing() {
        open();
        assertFalse(shows("Connect"));
        click("No camera? Paste the code instead");
        click("Connect");
        statusIsAmber("That code is not from Talnezo. Try again.");
        type("Pairing code", "hello there");
        click("Connect");
        statusIsAmber("That code is not from Talnezo. Try again.");
        type("Pairing code", director.code().replaceAll("/[^/]+$", "/wrong"));
        click("Connect");
        statusIsAmber("The director refused this code. Show a new code on your Mac.");
        type("Pairing code", director.code());
        click("Connect");
        until(() -> shows("Connection settings"));
    }

    @Test public void scannedCodePairsAndScanProblemsAreShown() {
        open();
        GmsBarcodeScanning.cancelNext();
        click("Scan QR code");
        assertTrue(shows("Scan cancelled."));
        // Nothing is queued for this click, so the scanner reports itself unavailable.
        click("Scan QR code");
        statusIsAmber("The scanner is unavailable on this phone. Paste the code instead.");
        // A barcode with no value fails the same code check as a bad pasted code.
        GmsBarcodeScanning.scanNext(new Barcode(null));
        click("Scan QR code");
        statusIsAmber("That code is not from Talnezo. Try again.");
        GmsBarcodeScanning.scanNext(new Barcode(director.code()));
        click("Scan QR code");
        until(() -> screen().contains("Connected to 127.0.0.1:"));
    }

    @Test public void streamReconnectsAfterTheDirectorDropsIt() {
        openPaired();
        // BrainClient reports the dropped stream, waits one second and reconnects, well within
        // until's ten seconds.
        director.drop();
        until(() -> shows("Reconnecting… your work stays on the director."));
        until(() -> screen().contains("Connected to 127.0.0.1:"));
    }

    private void message(String text) {
        // Opens the composer only when its send button is not already shown.
        if (!shows("Send message")) click("Message");
        type("Message to director", text);
        click("Send message");
    }

    @Test public void typedMessageIsSentWithItsModeAndTheReplyFillsIn() throws Exception {
        openPaired();
        message("hello there");
        // The director's reply echoes the text and the mode, e.g. "You said: hello there. Mode:
        // ask.", so the reply shows which mode was sent.
        until(() -> shows("You said: hello there. Mode: ask."));
        JSONObject turn = director.turns.get(0);
        assertEquals("hello there", turn.getString("text"));
        assertEquals("ask", turn.getString("mode"));
        assertTrue(shows("hello there"));

        // The mode toggle switches to act. The second turn keeps the first turn's conversation id.
        click("Ask only");
        assertTrue(shows("Can make requested changes"));
        message("fix it");
        until(() -> shows("You said: fix it. Mode: act."));
        assertEquals("act", director.turns.get(1).getString("mode"));
        assertEquals(turn.getString("conversation"), director.turns.get(1).getString("conversation"));
    }

    @Test public void messageIsNotSentWhileDisconnected() {
        openPaired();
        director.stop();
        until(() -> shows("Reconnecting… your work stays on the director."));
        // While disconnected, the message is neither posted nor added to the conversation.
        message("anyone there?");
        assertTrue(shows("The director is disconnected. Your message was not sent."));
        assertFalse(shows("anyone there?"));
        assertTrue(director.turns.isEmpty());
    }

    @Test public void directorEventsBesideTheReplyShow() throws Exception {
        openPaired();
        director.replies = false;
        message("check the build");
        until(() -> director.turns.size() == 1);
        String id = director.turns.get(0).getString("id");

        // Two lookups for one turn show only the first announcement, so "Again." never appears.
        // The shown text keeps a trailing space.
        director.send("lookup_started", new JSONObject().put("turnId", id).put("announcement", "Checking the build."));
        director.send("lookup_started", new JSONObject().put("turnId", id).put("announcement", "Again."));
        until(() -> shows("Director is checking · you can keep talking."));
        assertTrue(shows("Checking the build. "));

        // A follow-up for an unknown turn id is still shown, under a Follow-up label.
        director.send("follow_up", new JSONObject().put("turnId", "earlier").put("text", "The build passed."));
        until(() -> shows("The build passed."));
        assertTrue(shows("Follow-up"));
        assertFalse(screen().contains("Again."));

        director.send("turn_error", new JSONObject().put("turnId", id).put("error", "timeout"));
        until(() -> shows("Dismiss"));
        // screen() writes the Dismiss button's content description in brackets on the line after
        // the error text.
        assertTrue(screen().contains("Director needs attention: timeout\n[Dismiss]"));
        click("Dismiss");
        assertFalse(shows("Dismiss"));
    }

    @Test public void answerWithNothingSaidShowsNoReply() throws Exception {
        openPaired();
        director.replies = false;
        message("quiet please");
        until(() -> director.turns.size() == 1);
        // Ending speech on a turn that received no text shows the placeholder "(no reply)".
        director.send("speech_done", new JSONObject().put("turnId", director.turns.get(0).getString("id")));
        until(() -> shows("(no reply)"));
    }

    @Test public void gearReturnsToPairing() {
        openPaired();
        click("Connection settings");
        assertTrue(shows("Scan QR code"));
    }
}
