import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator with no window, in the tests' own class loader,
 * presses its keys and waits for its states. After takeOver() the test runs the frames itself.
 */
final class Phone {

    static ResourceLoader midlet;
    static GameScreen screen;
    static Image canvas;

    /**
     * Starts the MIDlet, or starts it again in the same emulator with its record stores kept, and
     * waits for the splash.
     */
    static GameScreen start() throws Exception {
        if (midlet == null) {
            // The system class loader lets the tests and the MIDlet share the same classes and
            // static fields.
            Headless.main(new String[] {"--appclassloader", "system", "ResourceLoader"});
        } else {
            // A restart ends the old MIDlet first. initMIDlet reuses the emulator and its record
            // stores.
            midlet.destroyApp(true);
            Thread.sleep(300);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waits up to 10 s (200 x 50 ms) for a new MIDlet whose screen exists.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == midlet
                || ((ResourceLoader) MIDletBridge.getCurrentMIDlet()).screen == null); i++) {
            Thread.sleep(50);
        }
        midlet = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        // 0x20001004 is the splash.
        waitFor(0x20001004);
        return screen;
    }

    static void waitFor(int state) throws Exception {
        // Waits up to 10 s (400 x 25 ms). check then fails with both states in hex.
        for (int i = 0; i < 400 && screen.state != state; i++) {
            Thread.sleep(25);
        }
        check(state);
    }

    static void check(int state) {
        if (screen.state != state) {
            throw new AssertionError("state 0x" + Integer.toHexString(screen.state) + ", not 0x" + Integer.toHexString(state));
        }
    }

    /** Skips the splash's eight seconds and holds a key on it. */
    static void passSplash() throws Exception {
        // Both clocks are set past the eight seconds so that the held key ends the splash.
        screen.elapsed = 9000L;
        screen.splashTime = 9000;
        press(-5);
    }

    /** Holds a key for more than one frame of the game loop. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(150);
        // The pause after release keeps the next press apart from this one.
        screen.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Selects the item with that text on the menu shown, with the keys; false where none. */
    static boolean choose(int textId) throws Exception {
        int index = indexOf(textId);
        if (index < 0) {
            return false;
        }
        for (int i = 0; i < 20 && screen.selectedItem != index; i++) {
            // -1 moves up and -2 moves down, and 20 presses bound the walk.
            press(index < screen.selectedItem ? -1 : -2);
        }
        if (screen.selectedItem != index) {
            throw new AssertionError("item " + screen.selectedItem + " of screen " + screen.screenId + ", not " + index);
        }
        int shown = screen.screenId;
        press(-5);
        // Waits up to 1 s for the screen to change while the state stays in the 0x2000 group. true
        // is returned even when the screen doesn't change.
        for (int i = 0; i < 40 && screen.screenId == shown && (screen.state & 0xf000) == 0x2000; i++) {
            Thread.sleep(25);
        }
        return true;
    }

    static int indexOf(int textId) {
        for (int i = 0; i < screen.menuItems[2]; i++) {
            if (screen.menuItems[4 + i * 4] == textId) {
                return i;
            }
        }
        return -1;
    }

    /** From a first start to play in level 1 of a mode, the language English. */
    static GameScreen newGame(int mode) throws Exception {
        start();
        passSplash();
        waitFor(0x2000200b);
        // Select on the language screen keeps the first language, English.
        press(-5);
        waitFor(0x20002000);
        playFromMainMenu(mode);
        return screen;
    }

    /** New game on the main menu, the mode chosen, past the level intro into play. */
    static void playFromMainMenu(int mode) throws Exception {
        choose(101);
        choose(mode == 0 ? 115 : 116);
        waitFor(0x20003001);
        press(-5);
        waitFor(0x20003004);
    }

    /** Stops the game loop: from here on the test runs the frames. */
    static void takeOver() throws Exception {
        screen.stopThread();
        Thread.sleep(300);
    }

    /** One 100 ms frame with a key pressed (0 for none), then any loading it starts. */
    static void frame(int keyCode) throws Exception {
        // The same mask goes in both as held and as newly pressed.
        long mask = keyCode == 0 ? 0L : screen.keyMask(keyCode);
        screen.update(100L, screen.state, mask, mask);
        // States whose top four bits are 1 are loading, and the frame waits them out.
        while ((screen.state & 0xf0000000) == 0x10000000) {
            Thread.sleep(5);
        }
        if (canvas == null) {
            // One 176x208 image is reused for every frame's paint.
            canvas = Image.createImage(176, 208);
        }
        screen.paintScreen(canvas.getGraphics(), screen.state);
    }

    static void runUntil(int state) throws Exception {
        // At most 300 frames, which is 30 s of game time.
        for (int i = 0; i < 300 && screen.state != state; i++) {
            frame(0);
        }
        check(state);
    }
}
