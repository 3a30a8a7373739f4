/*
 * Checks the language choice from start to end, along with two shared helpers. Picking the second
 * entry on the language screen switches string 101 and the main menu title to German and writes
 * "de" to record 1. A restart reads that record, so the language screen is skipped. Text drawing
 * is checked by scanning rendered pixels against textWidth, and missing resources or records must
 * come back as null.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LanguageTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    @Test
    public void theChosenLanguageSwitchesTheTextsAndIsKept() throws Exception {
        // Strings are English until a language is picked, and again right after a restart.
        assertEquals("New game", Phone.midlet.getString(101));
        Phone.passSplash();
        Phone.waitFor(0x2000200b);
        assertEquals(284, Phone.screen.screenId);
        // -2 moves the selection down one item, to the second language, and -5 chooses it.
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(0x20002000);
        assertEquals(220, Phone.screen.screenId);
        assertEquals("Neues Spiel", Phone.midlet.getString(101));
        assertEquals("Hauptmenü", Phone.screen.titleText);
        assertEquals("de", new String(Phone.midlet.loadData(1)));

        // The restart keeps the record stores, so after the splash the game goes straight to the
        // main menu and loads German again.
        Phone.start();
        assertEquals("New game", Phone.midlet.getString(101));
        Phone.passSplash();
        Phone.waitFor(0x20002000);
        assertEquals(220, Phone.screen.screenId);
        assertEquals("Neues Spiel", Phone.midlet.getString(101));
    }

    @Test
    public void drawTextPutsGlyphsWhereTextWidthSays() {
        int font = Phone.screen.font;
        String text = "Wg8";
        int width = GameScreen.textWidth(font, text);
        assertTrue(width > 10);
        Image image = Image.createImage(100, 40);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 40);
        // The image is black and the text is drawn at x 20, so every non-black pixel belongs to
        // the glyphs; the scan below finds their leftmost and rightmost columns.
        GameScreen.drawText(g, font, text, 20, 10, 0);
        int rgb[] = new int[100 * 40];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 40);
        int left = 100;
        int right = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                left = Math.min(left, i % 100);
                right = Math.max(right, i % 100);
            }
        }
        // Glyph edges may sit a few pixels inside the measured box, hence the small tolerance on
        // each side.
        assertTrue(left >= 20 && left < 23);
        assertTrue(right < 20 + width && right > 20 + width - 4);
        // A newline and a second line leave the width at that of the first line.
        assertEquals(width, GameScreen.textWidth(font, "Wg8\nmore"));
    }

    @Test
    public void missingResourcesGiveNull() {
        assertNull(ResourceLoader.loadBytes(64));
        assertNull(ResourceLoader.loadInts(999));
        // Sound 64 exists only as a WAV, so asking for its MIDI file gives null.
        assertNull(ResourceLoader.readFile(ResourceLoader.fileName(64, "mid")));
        assertNotNull(ResourceLoader.readFile(ResourceLoader.fileName(64, "wav")));
        assertNull(Phone.midlet.loadData(7));
        assertEquals(256, ResourceLoader.loadBytes(5).length);
        assertEquals(-127, ResourceLoader.loadBytes(5)[192]);
    }
}
