package ai.talnezo.orb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import director.Director;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Opens MainActivity against the director stand-in and reads and works its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    Director director;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startDirector() throws Exception { director = new Director(0); }

    @After public void stopAll() {
        close();
        director.stop();
    }

    /** Leaves and destroys the open activity, if one is open. */
    private void close() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    MainActivity open() {
        close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Pairs by pasting the director's code and waits for the stream to connect. */
    MainActivity openPaired() {
        open();
        click("No camera? Paste the code instead");
        type("Pairing code", director.code());
        click("Connect");
        until(() -> screen().contains("Connected to 127.0.0.1:"));
        return activity;
    }

    /** Runs the main thread's work until the condition holds, for up to ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The shown view whose content description, or else whose text, is the given words. */
    View find(String words) {
        List<View> views = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), views);
        for (View view : views) if (words.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        for (View view : views) if (view instanceof TextView && words.contentEquals(((TextView) view).getText())) return view;
        return null;
    }

    boolean shows(String words) { return find(words) != null; }

    void click(String words) {
        View view = find(words);
        if (view == null) throw new AssertionError("not shown: " + words + "\n" + screen());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String description, String text) { ((TextView) find(description)).setText(text); }

    /** Every shown text, one a line, as a person reads the screen. */
    String screen() {
        List<View> views = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), views);
        StringBuilder text = new StringBuilder();
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
            else if (view.getContentDescription() != null && view.getContentDescription().length() > 0) text.append('[').append(view.getContentDescription()).append("]\n");
        }
        return text.toString();
    }

    private static void shown(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), into);
    }
}
