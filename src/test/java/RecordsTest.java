/*
 * Checks that saved data survives restarts of the MIDlet in the same emulator. The tests run in
 * fixed name order since each begins where the last ended: a ends in a level intro, b ends on the
 * main menu without a game, c plays on to the high-score table, and d starts from that table.
 * restartToMainMenu() relaunches the MIDlet and passes the splash straight to the main menu,
 * because a language is already stored. Item 102 shows on the main menu only while a saved game
 * exists.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Record stores through the running game: save and resume, quit, the Sound option, high scores;
 * each kept across a restart of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.newGame(0);
    }

    static void restartToMainMenu() throws Exception {
        Phone.start();
        Phone.passSplash();
        Phone.waitFor(0x20002000);
    }

    @Test
    public void a_savedGameResumesAfterARestart() throws Exception {
        GameScreen screen = Phone.screen;
        // The game loop runs on its own thread, so the fields are set while holding the screen's
        // lock.
        synchronized (screen) {
            screen.score = 123;
            screen.stage = 4;
        }
        Phone.press(-7);
        Phone.waitFor(0x20002000);
        // There is no save yet, so 102 is missing.
        assertEquals(-1, Phone.indexOf(102));
        assertTrue(Phone.choose(105));
        assertEquals(156, Phone.screen.screenId);
        assertTrue(Phone.choose(112));
        assertEquals(220, Phone.screen.screenId);
        assertTrue(Phone.indexOf(102) >= 0);

        restartToMainMenu();
        // savedStage holds the saved stage right after the restart, before 102 is chosen.
        assertEquals(4, Phone.screen.savedStage);
        assertTrue(Phone.choose(102));
        Phone.waitFor(0x20003001);
        assertEquals(4, Phone.screen.stage);
        assertEquals(123, Phone.screen.score);
        assertEquals(0, Phone.screen.gameMode);
        // Stage 4 counts from 0, hence Level 5.
        assertEquals("Level 5", Phone.screen.messageTitle);
    }

    @Test
    public void b_quitGameDropsTheSave() throws Exception {
        // -7 leaves the level intro for the main menu.
        Phone.press(-7);
        Phone.waitFor(0x20002000);
        assertTrue(Phone.choose(106));
        assertTrue(Phone.choose(112));
        Phone.waitFor(0x20002000);
        // Quitting deletes record 0, so neither 102 nor the continue item 203 remains.
        assertNull(Phone.midlet.loadData(0));
        assertEquals(-1, Phone.indexOf(102));
        assertEquals(-1, Phone.indexOf(203));
    }

    @Test
    public void c_aRankingScoreEntersItsName() throws Exception {
        Phone.playFromMainMenu(0);
        // Running the clock out ends the level; the score then ranks in the empty table 0 and
        // leads to name entry.
        Phone.screen.timeLeft = 0;
        Phone.waitFor(0x20003005);
        Phone.press(-5);
        Phone.waitFor(0x20003007);
        // This key sequence enters the name BA, which -5 confirms, landing on high-score screen
        // 112.
        Phone.press(-1);
        Phone.press(-4);
        Phone.press(-1);
        Phone.press(-5);
        Phone.waitFor(0x20002000);
        assertEquals(112, Phone.screen.screenId);
        assertEquals("BA", Phone.midlet.getEntryName(0, 0));
        assertEquals("1. BA", Phone.screen.menuTexts[0]);
        assertEquals(1, Phone.midlet.getEntryCount(0));
        assertEquals(0, Phone.midlet.getEntryCount(1));
    }

    @Test
    public void d_theSoundOptionIsKeptAndSilencesThePlayer() throws Exception {
        // -5 leaves the high-score screen.
        Phone.press(-5);
        Phone.waitFor(0x20002000);
        assertEquals(220, Phone.screen.screenId);
        assertTrue(Phone.choose(107));
        assertEquals("Sound: On", Phone.screen.menuTexts[0]);
        // Item 118 toggles the sound item, and with it sfxEnabled.
        assertTrue(Phone.choose(118));
        assertEquals("Sound: Off", Phone.screen.menuTexts[0]);
        assertFalse(Phone.midlet.sfxEnabled);
        assertTrue(Phone.choose(111));
        assertEquals(220, Phone.screen.screenId);

        restartToMainMenu();
        assertFalse(Phone.midlet.sfxEnabled);
        assertEquals(0, Phone.midlet.getItemValue(0));
        // With sound off, playSound makes no player; setting menu value 0 to 1 turns sound on, and
        // one player is made.
        Phone.screen.playSound(1, 64, 1, false);
        assertEquals(0, Phone.screen.playerCount);
        Phone.midlet.setMenuValue(0, 1);
        Phone.screen.playSound(1, 64, 1, false);
        assertEquals(1, Phone.screen.playerCount);
    }

    @Test
    public void e_tablesRankBestFirstAndAreKept() throws Exception {
        ResourceLoader scores = Phone.midlet;
        assertEquals("BA", scores.getEntryName(0, 0));
        for (int i = 0; i < 10; i++) {
            // Table 1 fills with P0 to P9, scoring 100 down to 10 in steps of 10.
            scores.saveName(1, "P" + i, new int[] {100 - i * 10});
        }
        // getRank gives -1 for a score not above the lowest, 10. A score of 11 would take the last
        // place, 9, and 50 ranks after the 50 already there, at 6.
        assertEquals(-1, scores.getRank(1, 10));
        assertEquals(-1, scores.getRank(1, 5));
        assertEquals(9, scores.getRank(1, 11));
        assertEquals(6, scores.getRank(1, 50));
        // TIE enters at 6, then TOP enters at 0 and pushes TIE to 7, and LOW does not rank. The
        // table stays at ten entries, ending 40, 30, as 20 and 10 drop off.
        scores.saveName(1, "TIE", new int[] {50});
        scores.saveName(1, "TOP", new int[] {500});
        scores.saveName(1, "LOW", new int[] {1});
        assertEquals(10, scores.getEntryCount(1));
        assertEquals("TOP", scores.getEntryName(1, 0));
        assertEquals("TIE", scores.getEntryName(1, 7));
        assertEquals(30, scores.getEntryData(1, 9)[0]);
        // saveScores writes the tables, so the restart below can read them.
        scores.saveScores();

        restartToMainMenu();
        assertEquals("TOP", Phone.midlet.getEntryName(1, 0));
        assertEquals("TIE", Phone.midlet.getEntryName(1, 7));
        assertEquals(10, Phone.midlet.getEntryCount(1));
        assertEquals("BA", Phone.midlet.getEntryName(0, 0));
    }
}
