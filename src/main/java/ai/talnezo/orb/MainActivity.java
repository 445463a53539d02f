/*
 * Runs a voice and text front end for a remote director: it first pairs through a scanned or
 * pasted code, then shows a conversation screen. onCreate builds the network client, offline
 * recognizer, text-to-speech engine and a transient audio-focus request, then picks the pairing or
 * conversation screen from client.paired(). Director events arrive through client.startEvents, are
 * posted to the main thread and routed by handle; it grows the answer bubble and feeds
 * flushSpeech, which cuts phrases for say. toggleCall takes audio focus, switches to communication
 * mode and starts listen, whose recognized utterances go to send, which interrupts playback and
 * opens a new turn. Turn ids, utterance maps and speaking flags are shared by these paths and are
 * touched from main-thread code, because each callback posts to the ui handler.
 */
package ai.talnezo.orb;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity implements TextToSpeech.OnInitListener {
    /**
     * Main-thread handler; recognizer, speech engine, network and focus callbacks all post here
     * before reading or changing the fields below.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private OrbView orb;
    private BrainClient client;
    private OfflineSpeech speech;
    private TextToSpeech tts;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private TextView status;
    private TextView stateLabel;
    private TextView subtitle;
    private TextView partial;
    private TextView timer;
    private TextView modeChip;
    private LinearLayout transcript;
    private LinearLayout banner;
    private TextView bannerText;
    private LinearLayout idleDock;
    private LinearLayout callDock;
    private Ui.RoundButton callButton;
    private Ui.RoundButton muteButton;
    private Ui.RoundButton keyboardButton;
    private Ui.RoundButton actButton;
    private Ui.RoundButton endButton;
    private EditText input;
    private View dot;
    private TextView emptyHint;
    private ScrollView transcriptScroll;
    /**
     * Call, mute, keyboard and mode flags drive render, which derives every dock, chip and button
     * state from them.
     */
    private boolean call = false;
    private boolean ttsReady = false;
    private boolean connected = false;
    private boolean muted = false;
    private boolean speaking = false;
    private boolean actMode = false;
    private boolean keyboardOpen = false;
    /**
     * Generated once per activity instance and sent with every /turn, so a recreated activity
     * starts a new conversation id.
     */
    private String conversation = UUID.randomUUID().toString();
    /**
     * Id of the turn in flight; handle drops streamed events for any other id, and interrupt
     * clears it after posting /interrupt.
     */
    private String turnId = null;
    private TextView answerView;
    /**
     * Streamed reply text for the current turn, shown in answerView; send resets it to empty.
     */
    private String answer = "";
    private String played = "";
    /**
     * Text of the phrase now playing, compared against recognizer output to tell echo of our own
     * voice from real speech.
     */
    private String speakingText = "";
    /**
     * Streamed text not yet handed to the speech engine; flushSpeech removes phrases from its
     * front.
     */
    private StringBuilder pendingSpeech = new StringBuilder();
    /**
     * Utterance key to phrase text for every queued or playing phrase; an empty map means playback
     * has finished.
     */
    private final Map<String, String> utterances = new HashMap<>();
    /**
     * Utterance key to the turn id it belongs to, which may be null for notices.
     */
    private final Map<String, String> utteranceTurns = new HashMap<>();
    /**
     * Per turn, the phrases that finished playing joined with spaces; sent to /played as playback
     * progresses.
     */
    private final Map<String, String> playedTurns = new HashMap<>();
    /**
     * Counter appended to utterance keys so repeated phrases of one turn still get distinct ids,
     * for example "abc:7".
     */
    private long phraseNo = 0;
    /**
     * Timestamps from elapsedRealtime; firstAudioAt of zero means no audio has started for the
     * current turn yet.
     */
    private long speechStartedAt = 0;
    private long userEndedAt = 0;
    private long firstAudioAt = 0;
    private long callStartedAt = 0;
    /**
     * Set once anything has been spoken or announced for the turn, so a later lookup announcement
     * is not added on top.
     */
    private boolean announced = false;
    private Ui u;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        u = new Ui(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        getWindow().getDecorView().setSystemUiVisibility(0);

        client = new BrainClient(this);
        speech = new OfflineSpeech(this);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Passing this as the init listener means onInit runs later; until it succeeds ttsReady
        // stays false and calls are refused.
        tts = new TextToSpeech(this, this);
        // Transient focus with voice-communication attributes; the listener ends any call as soon
        // as focus is lost.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(change -> {
                // Every loss code is negative, so transient and duckable losses end the call just
                // like a permanent one.
                if (change < 0) ui.post(() -> endCall("Paused for another app."));
            }).build();

        // The client's stored pairing decides which screen appears first.
        if (client.paired()) showConversation(); else showPairing();
    }

    private int dp(float v) { return u.dp(v); }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }
    private LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }
    private LinearLayout.LayoutParams lp(int w, int h, int top) {
        LinearLayout.LayoutParams p = lp(w, h); p.topMargin = top; return p;
    }

    /**
     * Replaces the whole content view, so fields such as status and subtitle must be reassigned by
     * whichever screen is built next.
     */
    private FrameLayout screen(View child) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Ui.BG);
        frame.addView(child, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        return frame;
    }

    private void showPairing() {
        LinearLayout root = column();
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(28), dp(72), dp(28), dp(28));

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.mipmap.ic_launcher);
        mark.setBackground(Ui.shape(0xFFFFFFFF, dp(24)));
        mark.setPadding(dp(14), dp(14), dp(14), dp(14));
        root.addView(mark, lp(dp(96), dp(96)));

        TextView title = u.text("Talnezo", 30, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, lp(-2, -2, dp(22)));
        TextView subtitle = u.text("Your director, within reach.", 16, Ui.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle, lp(-2, -2, dp(6)));

        LinearLayout card = column();
        card.setBackground(Ui.shape(Ui.SURFACE, dp(24)));
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.addView(card, lp(-1, -2, dp(40)));

        TextView instruction = u.text(
            "On your Mac, open Talnezo → Setup… → Connect your phone, then scan the code it shows.",
            15, Ui.TEXT, false);
        instruction.setLineSpacing(0, 1.25f);
        card.addView(instruction);

        // The scanner is limited to QR codes.
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this,
            new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        // Module installation is requested up front so the scanner can be fetched before the first
        // tap; any exception is ignored and scanning is still offered.
        try {
            ModuleInstall.getClient(this).installModules(ModuleInstallRequest.newBuilder()
                .addApi(scanner).build());
        } catch (Exception ignored) {}
        status = u.text("Your Claude sign-in stays on your Mac.", 13, Ui.MUTED, false);
        card.addView(u.pill("Scan QR code", Ui.ACCENT, Ui.TEXT, () -> {
            status.setTextColor(Ui.MUTED); status.setText("Point the camera at the code on your Mac.");
            scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    // A null raw value is rejected here; any other string goes to pair unchanged,
                    // leaving validation to client.pair.
                    String value = barcode.getRawValue();
                    if (value == null) {
                        fail("That code is not from Talnezo. Try again.");
                    } else {
                        pair(value);
                    }
                })
                .addOnCanceledListener(() -> status.setText("Scan cancelled."))
                .addOnFailureListener(error -> fail("The scanner is unavailable on this phone. Paste the code instead."));
        }), lp(-1, -2, dp(18)));

        // The paste box starts hidden and the link below toggles it on each tap.
        LinearLayout manual = column(); manual.setVisibility(View.GONE); this.pasteBox = manual;
        EditText code = u.field("Paste pairing code");
        code.setContentDescription("Pairing code");
        manual.addView(code, lp(-1, -2, dp(12)));
        manual.addView(u.pill("Connect", Ui.SURFACE2, Ui.TEXT,
            () -> pair(code.getText().toString().trim())), lp(-1, -2, dp(10)));
        card.addView(manual);
        TextView alternate = u.text("No camera? Paste the code instead", 14, Ui.ACCENT, true);
        alternate.setGravity(Gravity.CENTER);
        alternate.setPadding(0, dp(14), 0, dp(4));
        alternate.setOnClickListener(v -> manual.setVisibility(manual.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
        card.addView(alternate);

        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(18), 0, 0);
        root.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root);
        screen(scroll);
    }
    private LinearLayout pasteBox;

    private void fail(String message) { status.setTextColor(Ui.AMBER); status.setText(message); }

    /**
     * Success is judged only by a null error; the ok flag is not read. The callback is posted
     * because client.pair may answer off the main thread.
     */
    private void pair(String code) {
        status.setTextColor(Ui.MUTED); status.setText("Connecting securely…");
        client.pair(code.trim(), (ok, error) -> ui.post(() -> {
            if (error != null) fail(error.getMessage()); else showConversation();
        }));
    }

    /**
     * Builds header, banner, orb, transcript, composer and both docks, then renders and only then
     * subscribes to events, so handle and render find every view in place.
     */
    private void showConversation() {
        LinearLayout root = column();
        root.setPadding(dp(20), dp(16), dp(20), dp(16));

        // Header: title and a quiet settings affordance.
        LinearLayout header = row();
        root.addView(header, lp(-1, -2));
        LinearLayout titles = column();
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        titles.addView(u.label("Director"));
        timer = u.text("", 13, Ui.MUTED, false);
        timer.setVisibility(View.GONE);
        titles.addView(timer);
        // Leaving for pairing ends any call and stops the event stream before the pairing screen
        // replaces this one.
        Ui.RoundButton gear = u.round("gear", "", Ui.SURFACE, Ui.MUTED, 40, () -> {
            endCall("Disconnected"); client.stopEvents(); showPairing();
        });
        gear.caption.setVisibility(View.GONE);
        gear.disc.setContentDescription("Connection settings");
        header.addView(gear);

        // Dismissible banner for director errors.
        banner = row(); banner.setBackground(Ui.shape(0x33F59E0B, dp(14)));
        banner.setPadding(dp(14), dp(10), dp(6), dp(10)); banner.setVisibility(View.GONE);
        root.addView(banner, lp(-1, -2, dp(10)));
        bannerText = u.text("", 13, Ui.TEXT, false); bannerText.setLineSpacing(0, 1.2f);
        banner.addView(bannerText, new LinearLayout.LayoutParams(0, -2, 1));
        Ui.RoundButton dismiss = u.round("close", "", 0, Ui.MUTED, 36,
            () -> banner.setVisibility(View.GONE));
        dismiss.caption.setVisibility(View.GONE);
        dismiss.disc.setContentDescription("Dismiss");
        banner.addView(dismiss);

        // Presence: a living orb with state, connection as plain words.
        LinearLayout center = column(); center.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(center, lp(-1, -2, dp(4)));
        orb = new OrbView(this); center.addView(orb, lp(dp(168), dp(168)));
        TextView name = u.text("Director", 28, Ui.TEXT, true); name.setGravity(Gravity.CENTER);
        center.addView(name, lp(-2, -2, dp(4)));
        LinearLayout plainLine = row(); plainLine.setGravity(Gravity.CENTER);
        center.addView(plainLine, lp(-2, -2, dp(6)));
        // The dot starts amber and turns green when render sees a connected event.
        dot = new View(this); dot.setBackground(Ui.circle(Ui.AMBER)); plainLine.addView(dot, lp(dp(8), dp(8)));
        subtitle = u.text("Connecting to " + client.host() + "…", 14, Ui.MUTED, false);
        subtitle.setPadding(dp(8), 0, 0, 0); plainLine.addView(subtitle);
        // A single state word, shown during calls.
        stateLabel = u.text("", 15, Ui.TEXT, true); stateLabel.setGravity(Gravity.CENTER);
        stateLabel.setVisibility(View.GONE);
        center.addView(stateLabel, lp(-2, -2, dp(10)));
        status = u.text("", 13, Ui.MUTED, false); status.setGravity(Gravity.CENTER);
        // A polite live region lets screen readers announce status changes without moving focus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        center.addView(status, lp(-2, -2, dp(6)));

        partial = u.text("", 15, Ui.MUTED, false); partial.setGravity(Gravity.CENTER);
        partial.setTypeface(Typeface.create("sans-serif", Typeface.ITALIC));
        partial.setPadding(dp(8), dp(10), dp(8), dp(4)); root.addView(partial, lp(-1, -2));

        // Transcript: the primary surface, quiet until work is happening.
        transcriptScroll = new ScrollView(this); transcriptScroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 gives the transcript whatever height the other rows leave.
        root.addView(transcriptScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        transcript = column(); transcript.setPadding(0, dp(6), 0, dp(6));
        transcriptScroll.addView(transcript, new FrameLayout.LayoutParams(-1, -2));
        emptyHint = u.text("Call to talk, or send a message. Follow-ups arrive here while work runs.",
            14, Ui.MUTED, false);
        emptyHint.setGravity(Gravity.CENTER); emptyHint.setPadding(dp(24), dp(28), dp(24), dp(28));
        transcript.addView(emptyHint);

        // Keyboard composer opens only on demand, so it never crowds the call.
        messageBar = row(); messageBar.setVisibility(View.GONE);
        root.addView(messageBar, lp(-1, -2, dp(8)));
        input = u.field("Message the director");
        input.setContentDescription("Message to director");
        messageBar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        // Blank or whitespace-only input is ignored; otherwise the field is cleared before send
        // runs.
        Ui.RoundButton send = u.round("send", "", Ui.ACCENT, Ui.TEXT, 48, () -> {
            String message = input.getText().toString().trim();
            if (!message.isEmpty()) { input.setText(""); send(message); }
        });
        send.caption.setVisibility(View.GONE);
        send.disc.setContentDescription("Send message");
        send.setPadding(dp(10), 0, 0, 0);
        messageBar.addView(send);

        // Idle dock: the ask/act switch, then the message and call buttons.
        idleDock = column(); idleDock.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(idleDock, lp(-1, -2, dp(10)));
        LinearLayout mode = row(); mode.setGravity(Gravity.CENTER);
        idleDock.addView(mode);
        // The mode flag is read by send, which tags each turn as "act" or "ask".
        modeChip = u.chip("Ask only", false); modeChip.setOnClickListener(v -> { actMode = !actMode; render(); });
        mode.addView(modeChip);
        TextView modeHint = u.text("", 12, Ui.MUTED, false);
        modeHint.setPadding(dp(10), 0, 0, 0); mode.addView(modeHint);

        LinearLayout idleRow = row(); idleRow.setGravity(Gravity.CENTER);
        idleRow.setPadding(0, dp(16), 0, 0);
        idleDock.addView(idleRow);
        Ui.RoundButton messageButton = u.round("keyboard", "Message", Ui.SURFACE, Ui.TEXT, 58,
            this::toggleKeyboard);
        idleRow.addView(messageButton);
        callButton = u.round("call", "Call director", Ui.GREEN, Ui.TEXT, 76, this::toggleCall);
        callButton.setPadding(dp(36), 0, dp(36), 0);
        idleRow.addView(callButton);
        // An inert button the same size as the message button keeps the call button centred in the
        // row.
        Ui.RoundButton spacer = u.round("", "", 0, 0, 58, () -> {});
        spacer.caption.setText("");
        spacer.disc.setClickable(false);
        idleRow.addView(spacer);

        // Call dock: mute, keyboard, mode and end controls.
        callDock = column(); callDock.setGravity(Gravity.CENTER_HORIZONTAL);
        callDock.setVisibility(View.GONE);
        root.addView(callDock, lp(-1, -2, dp(10)));
        LinearLayout controls = row(); controls.setGravity(Gravity.CENTER);
        callDock.addView(controls);
        // Muting stops the recognizer and clears partial text; unmuting restarts listening only
        // while a call is active.
        muteButton = u.round("mic", "Mute", Ui.SURFACE, Ui.TEXT, 60, () -> {
            muted = !muted;
            if (muted) { speech.stop(); state("Muted"); partial.setText(""); }
            else if (call) listen();
            render();
        });
        controls.addView(muteButton);
        keyboardButton = u.round("keyboard", "Keyboard", Ui.SURFACE, Ui.TEXT, 60,
            this::toggleKeyboard);
        keyboardButton.setPadding(dp(26), 0, dp(26), 0);
        controls.addView(keyboardButton);
        actButton = u.round("bolt", "Ask only", Ui.SURFACE, Ui.TEXT, 60,
            () -> { actMode = !actMode; render(); });
        controls.addView(actButton);
        // During a call toggleCall takes its ending branch, so the end button and the idle call
        // button share one handler.
        endButton = u.round("end", "End", Ui.RED, Ui.TEXT, 72, this::toggleCall);
        endButton.setPadding(0, dp(16), 0, 0);
        callDock.addView(endButton);

        screen(root);
        render();
        // Both callbacks post to the main thread because the event stream delivers from elsewhere.
        client.startEvents(new BrainClient.Events() {
            @Override public void connection(boolean value) { ui.post(() -> { connected = value; render(); }); }
            @Override public void event(JSONObject value) { ui.post(() -> handle(value)); }
        });
    }

    private LinearLayout messageBar;

    /**
     * Returns early until the conversation screen exists; otherwise recomputes all visible state
     * from the flags, so it can follow any flag change.
     */
    private void render() {
        if (subtitle == null) return;
        dot.setBackground(Ui.circle(connected ? Ui.GREEN : Ui.AMBER));
        subtitle.setText(connected
            ? (call ? "On a call · " : "Connected to ") + client.host()
            : "Reconnecting… your work stays on the director.");
        idleDock.setVisibility(call ? View.GONE : View.VISIBLE);
        callDock.setVisibility(call ? View.VISIBLE : View.GONE);
        timer.setVisibility(call ? View.VISIBLE : View.GONE);
        // The state word is shown only during a call.
        stateLabel.setVisibility(call ? View.VISIBLE : View.GONE);
        messageBar.setVisibility(keyboardOpen ? View.VISIBLE : View.GONE);
        modeChip.setText(actMode ? "Can make requested changes" : "Ask only");
        modeChip.setTextColor(actMode ? Ui.TEXT : Ui.MUTED);
        GradientDrawable chip = Ui.shape(actMode ? Ui.ACCENT : Ui.SURFACE2, dp(18));
        if (!actMode) chip.setStroke(dp(1), Ui.LINE);
        modeChip.setBackground(Ui.ripple(chip));
        actButton.set("bolt", actMode ? "Can act" : "Ask only", actMode ? Ui.ACCENT : Ui.SURFACE, Ui.TEXT);
        muteButton.set(muted ? "mic_off" : "mic", muted ? "Unmute" : "Mute",
            muted ? Ui.TEXT : Ui.SURFACE, muted ? Ui.BG : Ui.TEXT);
        keyboardButton.set("keyboard", "Keyboard",
            keyboardOpen ? Ui.TEXT : Ui.SURFACE, keyboardOpen ? Ui.BG : Ui.TEXT);
        // Outside a call the orb returns to Ready unless a typed turn left it Thinking.
        if (!call && !muted && orb != null && !orb.state.equals("Thinking")) orb.state("Ready");
    }

    /**
     * Opening focuses the field and asks for the soft keyboard; closing hides it using the field's
     * window token.
     */
    private void toggleKeyboard() {
        keyboardOpen = !keyboardOpen;
        render();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboardOpen) {
            input.requestFocus();
            keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } else {
            keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Maps orb states to label words; any other value, such as "Ready", leaves the label empty.
     */
    private void state(String value) {
        if (orb != null) orb.state(value);
        if (stateLabel != null) {
            stateLabel.setText(value.equals("Preparing speech") ? "Getting ready…" :
                value.equals("Listening") ? "Listening" : value.equals("Speaking") ? "Speaking" :
                value.equals("Thinking") ? "Thinking…" : value.equals("Muted") ? "Muted" : "");
        }
    }

    /**
     * Adds a right-aligned user bubble or left-aligned reply bubble with an optional label and
     * hides the empty hint; the scroll is posted so it runs after layout measures the new bubble.
     */
    private TextView bubble(String value, boolean user, String tag) {
        LinearLayout group = column(); group.setGravity(user ? Gravity.END : Gravity.START);
        if (tag != null) {
            TextView label = u.label(tag); label.setPadding(dp(10), 0, dp(10), dp(4));
            group.addView(label);
        }
        TextView text = u.text(value, 16, Ui.TEXT, false); text.setLineSpacing(0, 1.22f);
        text.setPadding(dp(16), dp(11), dp(16), dp(11));
        text.setBackground(Ui.shape(user ? 0xFF2A3D7A : Ui.SURFACE2, dp(20)));
        text.setMaxWidth(dp(300)); group.addView(text);
        transcript.addView(group, lp(-1, -2, dp(8))); emptyHint.setVisibility(View.GONE);
        transcriptScroll.post(() -> transcriptScroll.fullScroll(View.FOCUS_DOWN));
        return text;
    }

    private void problem(String value) {
        bannerText.setText(value); banner.setVisibility(View.VISIBLE);
    }

    /**
     * Marks speech ready only if the engine started and ends up with an offline voice; it then
     * sets call audio attributes and a progress listener that posts every callback to the main
     * thread.
     */
    @Override public void onInit(int code) {
        ttsReady = code == TextToSpeech.SUCCESS; if (!ttsReady) return;
        // US English is set first; the loop then picks the first offline voice matching the device
        // language, and if none matches the voice chosen by setLanguage stays.
        tts.setLanguage(Locale.US);
        String language = Locale.getDefault().getLanguage();
        for (Voice voice : tts.getVoices())
            if (!voice.isNetworkConnectionRequired() && voice.getLocale().getLanguage().equals(language)) { tts.setVoice(voice); break; }
        // Voice replies require an offline voice; otherwise fall back to on-screen answers only.
        Voice selected = tts.getVoice();
        if (selected == null || selected.isNetworkConnectionRequired()) { ttsReady = false; if (status != null) status.setText("Install an offline text-to-speech voice in Android settings to use voice replies."); return; }
        tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { ui.post(() -> startedPlayback(id)); }
            // Reports partial progress as the turn's finished text plus the current phrase up to
            // the range start; with played text "Hello." and phrase "It is done" at start 6, it
            // sends " Hello. It is " without storing it.
            @Override public void onRangeStart(String id, int start, int end, int frame) {
                ui.post(() -> { String value = utterances.get(id); if (value != null && start <= value.length()) { String turn = utteranceTurns.get(id); reportPlayed(turn, playedTurns.getOrDefault(turn, "") + " " + value.substring(0, start)); } });
            }
            @Override public void onDone(String id) { ui.post(() -> finishedPlayback(id)); }
            // A failed phrase is removed; if it was the last one, speaking state is cleared and
            // the orb returns to Listening or Ready.
            @Override public void onError(String id) { ui.post(() -> { if (utterances.remove(id) != null && utterances.isEmpty()) { speaking = false; speakingText = ""; state(call && !muted ? "Listening" : "Ready"); } utteranceTurns.remove(id); status.setText("Speech playback failed; the answer is on screen."); }); }
        });
    }

    /**
     * On API 31 and later the built-in speaker is chosen as communication device, or the choice is
     * cleared; older releases toggle speakerphone. Routing errors are ignored.
     */
    private void routeToSpeaker(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                if (enabled) { for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { audio.setCommunicationDevice(device); break; } }
                else audio.clearCommunicationDevice();
            } else audio.setSpeakerphoneOn(enabled);
        } catch (Exception ignored) {}
    }

    /**
     * Checks run in order: active call, connection, speech readiness, microphone permission, audio
     * focus; a permission request returns here through onRequestPermissionsResult once granted.
     */
    private void toggleCall() {
        if (call) { endCall("Call ended. Work keeps running on the Mac."); return; }
        if (!client.paired() || !connected) { status.setText("Connect to the director first."); return; }
        if (!ttsReady) { status.setText("An offline speech voice must be available before calling."); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1); return;
        }
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { status.setText("Audio is in use by another app."); return; }
        // Posting tick starts the call timer; keeping the screen on stops it sleeping mid-call.
        call = true; muted = false; keyboardOpen = false; callStartedAt = SystemClock.elapsedRealtime(); ui.post(tick);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION); routeToSpeaker(true); render(); listen();
    }

    /**
     * Reschedules itself every second while a call lasts; 125 elapsed seconds show as "02:05".
     * endCall removes it.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!call || timer == null) return;
        long seconds = (SystemClock.elapsedRealtime() - callStartedAt) / 1000;
        timer.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
        ui.postDelayed(this, 1000);
    }};

    /**
     * Each recognizer callback posts to the main thread and is ignored once the call ends or the
     * mic is muted.
     */
    private void listen() {
        state("Preparing speech"); status.setText("Preparing offline speech…");
        speech.start(new OfflineSpeech.Listener() {
            @Override public void ready() { ui.post(() -> { status.setText("Speech stays on this phone"); state("Listening"); }); }
            @Override public void partial(String value) {
                ui.post(() -> {
                    if (!call || muted) return; partial.setText(value);
                    // Speech that isn't an echo of our own playback interrupts it.
                    if (speaking && !normal(speakingText).contains(normal(value))) {
                        trace("barge_in", 0); interrupt();
                    }
                });
            }
            // Final utterances matching the playing phrase are dropped as echo; anything else
            // starts a new turn.
            @Override public void utterance(String value) { ui.post(() -> { if (!call || muted) return; if (speaking && normal(speakingText).contains(normal(value))) return; send(value); }); }
            // Any recognizer error ends the call with its message.
            @Override public void error(String value) { ui.post(() -> endCall(value)); }
        });
    }

    private String normal(String value) { return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", "").trim(); }

    private void endCall(String message) {
        // changed records whether a call was active, so focus, routing and audio mode are undone
        // once; later calls only reset the views.
        boolean changed = call; call = false; muted = false; speech.stop(); stopAudio();
        if (changed) { audio.abandonAudioFocusRequest(focus); routeToSpeaker(false); audio.setMode(AudioManager.MODE_NORMAL); }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); ui.removeCallbacks(tick);
        if (orb != null) { state("Ready"); } if (status != null) status.setText(message); if (partial != null) partial.setText(""); render();
    }

    /**
     * Stopping the engine drops its queue, and clearing the maps makes late onDone callbacks find
     * no entry and return early.
     */
    private void stopAudio() { if (tts != null) tts.stop(); utterances.clear(); utteranceTurns.clear(); pendingSpeech.setLength(0); speaking = false; speakingText = ""; }
    /**
     * Stops playback and tells the director to abandon the current turn; the reply to /interrupt
     * is ignored.
     */
    private void interrupt() {
        stopAudio();
        if (turnId != null) { client.request("/interrupt", object("turnId", turnId), (a, e) -> {}); turnId = null; }
        if (orb != null) state(call ? "Listening" : "Ready");
    }

    /**
     * Builds a one-key JSON object; a put failure leaves it empty.
     */
    private JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject(); try { object.put(key, value); } catch (Exception ignored) {} return object;
    }
    /**
     * A new turn interrupts the previous one, resets per-turn text, flags and timing, and adds the
     * user and placeholder reply bubbles before posting /turn.
     */
    private void send(String value) {
        if (!client.paired() || !connected) { status.setText("The director is disconnected. Your message was not sent."); return; }
        interrupt(); turnId = UUID.randomUUID().toString(); answer = ""; played = ""; announced = false; firstAudioAt = 0; userEndedAt = SystemClock.elapsedRealtime();
        bubble(value, true, null); answerView = bubble("…", false, null); partial.setText(""); status.setText(call ? "You can keep talking." : "Sent to your director."); state(call ? "Listening" : "Thinking");
        try {
            JSONObject body = new JSONObject().put("id", turnId).put("conversation", conversation).put("text", value).put("mode", actMode ? "act" : "ask");
            // The captured id makes a late delivery error show only while its turn is still
            // current.
            String expected = turnId;
            client.request("/turn", body, (accepted, error) -> ui.post(() -> { if (error != null && expected.equals(turnId)) status.setText("Delivery uncertain: " + error.getMessage()); }));
        } catch (Exception exception) { status.setText(exception.getMessage()); }
    }

    /**
     * Envelopes without a data object are ignored.
     */
    private void handle(JSONObject envelope) {
        String kind = envelope.optString("kind"); JSONObject data = envelope.optJSONObject("data"); if (data == null) return;
        String id = data.optString("turnId");
        // Follow-ups and director results are shown and spoken whatever their turn, keeping the
        // event's own turn id for played reports.
        if (kind.equals("director_result") || kind.equals("follow_up")) { String text = data.optString("text"); bubble(text, false, "Follow-up"); say(text, id); return; }
        // Every other kind applies only to the current turn.
        if (!id.equals(turnId)) return;
        if (kind.equals("speech_delta")) { String delta = data.optString("text"); answer += delta; answerView.setText(answer); pendingSpeech.append(delta); flushSpeech(false); transcriptScroll.post(() -> transcriptScroll.fullScroll(View.FOCUS_DOWN)); }
        if (kind.equals("lookup_started")) {
            // The announcement is added only before any reply text has streamed, and at most once
            // per turn.
            if (!announced && answer.trim().isEmpty()) { String announcement = data.optString("announcement", "I’ll check that and follow up."); answer += announcement + " "; answerView.setText(answer); say(announcement); announced = true; }
            status.setText("Director is checking · you can keep talking."); if (!call) state("Thinking");
        }
        // Forced flushing speaks any trailing text that lacked a sentence end.
        if (kind.equals("speech_done")) { flushSpeech(true); if (answer.trim().isEmpty()) answerView.setText("(no reply)"); state(call && !muted ? "Listening" : "Ready"); if (!call) status.setText(""); }
        if (kind.equals("turn_error") || kind.equals("director_error")) {
            // With a detail, the banner shows the detail followed by the error code; without one
            // it shows a generic line with the code.
            String error = data.optString("error"); String detail = data.optString("detail"); String visible = detail.isEmpty() ? "Director needs attention: " + error : detail;
            problem(visible + (detail.isEmpty() ? "" : "  (" + error + ")")); answerView.setText(visible); state(call && !muted ? "Listening" : "Ready"); say(detail.isEmpty() ? "I couldn’t finish that. The details are on screen." : detail);
        }
    }

    // Speaks pending text phrase by phrase, at sentence ends or a space near 160 characters.
    private void flushSpeech(boolean force) {
        // With pending "Hi there. How", the first pass speaks "Hi there." and keeps " How"; the
        // next pass finds no end and returns unless forced, which speaks "How".
        while (pendingSpeech.length() > 0) {
            String value = pendingSpeech.toString(); int end = -1;
            for (int i = 0; i < value.length(); i++) if (".!?\n".indexOf(value.charAt(i)) >= 0 && (i == value.length() - 1 || Character.isWhitespace(value.charAt(i + 1)))) { end = i + 1; break; }
            // Long text without a sentence end breaks at the last space at or before index 160;
            // with no such space lastIndexOf gives -1 and the text waits for more input or a
            // forced flush.
            if (end < 0 && value.length() > 160) end = value.lastIndexOf(' ', 160);
            // An end of zero, from a space at index 0, also returns and waits.
            if (end < 0 && force) end = value.length(); if (end <= 0) return;
            String phrase = value.substring(0, end).trim(); pendingSpeech.delete(0, end); if (!phrase.isEmpty()) { say(phrase); announced = true; }
        }
    }

    /**
     * Ties the phrase to whichever turn is current.
     */
    private void say(String value) { say(value, turnId); }

    private void say(String value, String id) {
        // Outside a call, when muted or without an offline voice nothing is queued; the text stays
        // only on screen.
        if (!call || muted || !ttsReady) return;
        // Notices without a turn id get keys like "notice:12".
        String key = (id == null ? "notice" : id) + ":" + (++phraseNo); utterances.put(key, value); utteranceTurns.put(key, id);
        Bundle params = new Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        // QUEUE_ADD keeps phrases in arrival order behind any phrase already playing.
        tts.speak(value, TextToSpeech.QUEUE_ADD, params, key);
    }

    private void startedPlayback(String id) {
        // Unknown ids, such as utterances cleared by stopAudio, are ignored.
        String value = utterances.get(id); if (value == null) return; speaking = true; speakingText = value;
        speechStartedAt = SystemClock.elapsedRealtime();
        // Logs latency from the end of the user's input to the first audio of the turn, once per
        // turn.
        if (firstAudioAt == 0) { firstAudioAt = speechStartedAt; trace("first_audio", firstAudioAt - userEndedAt); }
        state("Speaking");
    }
    private void finishedPlayback(String id) {
        String phrase = utterances.remove(id); if (phrase == null) return; String turn = utteranceTurns.remove(id);
        // Appends the finished phrase to the turn's played text and reports the whole joined text.
        String combined = playedTurns.getOrDefault(turn, ""); combined += (combined.isEmpty() ? "" : " ") + phrase; playedTurns.put(turn, combined); reportPlayed(turn, combined);
        // Speaking stays true while other queued phrases remain in the map.
        speaking = !utterances.isEmpty(); if (!speaking) { speakingText = ""; state(call && !muted ? "Listening" : "Ready"); }
    }
    private void reportPlayed(String id, String value) {
        // Phrases without a turn id are not reported; the reply is ignored.
        if (id == null) return; try { client.request("/played", new JSONObject().put("turnId", id).put("text", value), (ok, error) -> {}); } catch (Exception ignored) {}
    }
    private void trace(String name, long ms) {
        // Appends one JSON line per event to a file in app storage; write failures are ignored.
        try (FileWriter writer = new FileWriter(new File(getFilesDir(), "voice-metrics.jsonl"), true)) { writer.write(new JSONObject().put("event", name).put("milliseconds", ms).put("at", System.currentTimeMillis()).toString() + "\n"); } catch (Exception ignored) {}
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // Request code 1 is the microphone request from toggleCall, which runs again when the
        // first result is granted.
        if (code == 1 && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) toggleCall();
        else status.setText("Microphone permission is needed for a call. Messages still work.");
    }
    /**
     * Going to the background ends a call, releasing focus and stopping the recognizer.
     */
    @Override protected void onPause() { super.onPause(); if (call) endCall("Call paused while the app was in the background."); }
    /**
     * Releases the client, recognizer and speech engine when the activity is destroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); client.close(); speech.close(); if (tts != null) tts.shutdown(); }
}
