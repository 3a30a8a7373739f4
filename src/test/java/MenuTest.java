/*
 * Walks the menus with key presses on the live game loop. The tests run in fixed name order
 * because each one starts where the one before left the MIDlet: b leaves play running, c starts
 * from it, and d starts from the level intro that c ends in. texts() reads the text ids of the
 * menu shown from menuItems. There the third int is the item count, and the items take four ints
 * each from index 4, the first being the text id. Screen ids are checked after each choice to
 * follow the menu table.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu table walked with the keys: visibility, back, the confirmations, pause and continue,
 * the high-score and help screens, and Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        screen = Phone.start();
        Phone.passSplash();
        Phone.waitFor(0x2000200b);
        Phone.press(-5);
        Phone.waitFor(0x20002000);
    }

    static int[] texts() {
        int texts[] = new int[screen.menuItems[2]];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = screen.menuItems[4 + i * 4];
        }
        return texts;
    }

    @Test
    public void a_withoutAGameOnlyTheMenuJobsShowAndBackReturns() throws Exception {
        assertArrayEquals(new int[] {101, 107, 108, 109, 110}, texts());
        // Up on the first item leaves the selection at 0, so the list does not wrap.
        Phone.press(-1);
        assertEquals(0, screen.selectedItem);
        assertTrue(Phone.choose(109));
        assertEquals(180, screen.screenId);
        // Text 214 opens a list longer than its visible rows, so one step down scrolls it.
        assertTrue(Phone.choose(214));
        assertEquals(52, screen.screenId);
        assertEquals("Help", screen.getString(109));
        assertEquals(screen.getString(214), screen.titleText);
        assertTrue(screen.itemCount > screen.visibleItems);
        Phone.press(-2);
        assertTrue(screen.listScroll > 0);
        // -3 steps back one screen at a time, here to 180 and then to the main menu, 220.
        Phone.press(-3);
        assertEquals(180, screen.screenId);
        Phone.press(-3);
        assertEquals(220, screen.screenId);
        assertTrue(Phone.choose(107));
        // Item 119 leads to screen 284, the language screen; going back passes through screen 24.
        assertTrue(Phone.choose(119));
        assertEquals(284, screen.screenId);
        Phone.press(-3);
        assertEquals(24, screen.screenId);
        Phone.press(-3);
        assertEquals(220, screen.screenId);
        assertTrue(Phone.choose(108));
        assertEquals(112, screen.screenId);
        assertEquals(screen.getString(204), screen.titleText);
        // Right and left switch the high-score title between texts 204 and 205, and -5 returns to
        // the main menu.
        Phone.press(-4);
        assertEquals(screen.getString(205), screen.titleText);
        Phone.press(-3);
        assertEquals(screen.getString(204), screen.titleText);
        Phone.press(-5);
        assertEquals(220, screen.screenId);
    }

    static void toMenuFromPlay() throws Exception {
        Phone.waitFor(0x20003004);
        Phone.press(-7);
        Phone.waitFor(0x20002000);
        assertEquals(220, screen.screenId);
    }

    @Test
    public void b_theRightSoftKeyKeepsTheGameAndContinueResumesIt() throws Exception {
        Phone.playFromMainMenu(0);
        toMenuFromPlay();
        // With a game under way the menu grows to ten items, led by 203.
        assertArrayEquals(new int[] {203, 101, 103, 104, 105, 106, 107, 108, 109, 110}, texts());
        Piece current = screen.pieceQueue[3];
        assertTrue(Phone.choose(203));
        Phone.waitFor(0x20003004);
        // Continuing keeps the same current piece, so the game was resumed, not restarted.
        assertSame(current, screen.pieceQueue[3]);
        // Pausing and then starting the MIDlet again comes back to the main menu, not to play; the
        // sleep gives the game thread time between the two calls.
        Phone.midlet.pauseApp();
        Thread.sleep(300);
        Phone.midlet.startApp();
        Phone.waitFor(0x20002000);
        assertEquals(220, screen.screenId);
        assertTrue(Phone.choose(203));
        Phone.waitFor(0x20003004);
    }

    @Test
    public void c_confirmationsGoBackOrReachTheirAction() throws Exception {
        toMenuFromPlay();
        assertTrue(Phone.choose(103));
        // Text 113 on confirmation screen 132 backs out; 112 confirms and restarts at stage 0.
        assertEquals(132, screen.screenId);
        assertTrue(Phone.choose(113));
        assertEquals(220, screen.screenId);
        assertTrue(Phone.choose(103));
        assertTrue(Phone.choose(112));
        Phone.waitFor(0x20003001);
        assertEquals(0, screen.stage);
        Phone.press(-5);
        toMenuFromPlay();
        assertTrue(Phone.choose(104));
        assertEquals(144, screen.screenId);
        assertTrue(Phone.choose(112));
        Phone.waitFor(0x20003001);
        // stage counts from 0, so stage 1 is titled Level 2.
        assertEquals(1, screen.stage);
        assertEquals("Level 2", screen.messageTitle);
        Phone.press(-5);
        toMenuFromPlay();
        assertTrue(Phone.choose(105));
        assertTrue(Phone.choose(112));
        assertEquals(220, screen.screenId);
        // Saving writes record 0.
        assertNotNull(Phone.midlet.loadData(0));
        assertTrue(Phone.choose(101));
        assertTrue(Phone.choose(116));
        // A new game while a game is kept asks for confirmation on screen 88 first.
        assertEquals(88, screen.screenId);
        assertTrue(Phone.choose(112));
        Phone.waitFor(0x20003001);
        assertEquals(0, screen.stage);
        assertEquals(1, screen.gameMode);
        assertEquals("Clear 1 targets", screen.messageLines[0]);
    }

    @Test
    public void d_exitSavesAndEndsTheMidlet() throws Exception {
        // Leaves the level intro that c ended in.
        Phone.press(-5);
        toMenuFromPlay();
        assertTrue(Phone.choose(110));
        assertEquals(208, screen.screenId);
        // Menu item 0 is set to 0 before Exit, so the check on the first byte of record 2 has a
        // known value.
        Phone.midlet.setMenuValue(0, 0);
        assertTrue(Phone.choose(112));
        Thread.sleep(300);
        assertEquals(0, Phone.midlet.loadData(2)[0]);
        assertNotNull(Phone.midlet.loadData(3));
        // Once the MIDlet has ended, MicroEmulator's current MIDlet is no longer this one.
        assertNotSame(Phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
