import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator with no window, in the tests' own class loader,
 * and waits for the game to reach a state.
 */
final class Phone {

    static ResourceLoader midlet;
    static GameScreen screen;

    /** Starts the MIDlet (or starts it again in the same emulator, record stores kept). */
    static GameScreen start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "ResourceLoader"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == midlet
                || ((ResourceLoader) MIDletBridge.getCurrentMIDlet()).screen == null); i++) {
            Thread.sleep(50);
        }
        midlet = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        return screen;
    }

    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 400 && screen.state != state; i++) {
            Thread.sleep(25);
        }
        if (screen.state != state) {
            throw new AssertionError("state " + Integer.toHexString(screen.state) + ", not " + Integer.toHexString(state));
        }
    }

    /** Skips the splash's waiting time and presses a key on it. */
    static void passSplash() throws Exception {
        waitFor(0x20001004);
        screen.elapsed = 9000L;
        screen.splashTime = 9000;
        press(-5);
    }

    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(150);
        screen.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
