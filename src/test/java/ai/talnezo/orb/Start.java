package ai.talnezo.orb;

import org.junit.Test;

/**
 * Starts the app as the launcher would, beside the director stand-in, and prints the screen.
 * Run it with the README's start command; the normal test run leaves it out. It asserts nothing.
 */
public class Start extends Harness {
    @Test public void start() {
        System.out.println("Director stand-in pairing code: " + director.code());
        open();
        System.out.println("--- Talnezo shows ---\n" + screen() + "---");
    }
}
