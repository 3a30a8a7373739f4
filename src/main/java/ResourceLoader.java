/*
 * Runs the game as a MIDlet and gives it static helpers for JAR resources named "/" + id + "." +
 * extension. startApp builds one GameScreen on its first call, and later calls only bring it back
 * to the display; pauseApp and destroyApp pass through to it. Numbers, bytes and texts are parsed
 * from plain-text resources, and fonts are rendered once from the device font into per-glyph alpha
 * images. Each saved item lives in its own record store holding a single record, and the
 * high-score tables are written by saveScores and read back by loadScores when the MIDlet starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the GameScreen and serves it resources, texts, fonts, record stores, options
 * and high scores.
 */
public final class ResourceLoader extends MIDlet {

    /**
     * Per-font tables indexed by font number: initFonts sizes them and drawFonts fills them, with
     * one inner array per font in fontWidths and fontOffsets.
     */
    public static String fontChars[];
    public static int fontWidths[][];
    public static int fontLineHeights[];
    public static int fontIndex[];
    public static int fontInfo[];
    public static int fontOffsets[][];
    public static Image fontImages[][];
    /**
     * One generator serves every random(n) call, so all dealt values come from a single stream.
     */
    static final Random randomizer = new Random();
    GameScreen screen;
    /**
     * Text per id from the current language file in 400 slots; ids the file does not set stay
     * null.
     */
    String texts[];
    /**
     * Language code that updateText reads to pick "/code.txt"; startApp sets it to "en" before the
     * first load.
     */
    public String pendingLanguage;
    // Option 0 is Sound, on by default.
    public int menuFlags[] = { 1 };
    /**
     * setMenuValue(0, v) sets this flag and sfxEnabled together from v.
     */
    public boolean musicEnabled = true;
    public boolean sfxEnabled = true;
    // One high-score table per mode, best first.
    String entryNames[][] = new String[2][10];
    /**
     * Each entry's int array holds its score at index 0, the value getRank compares; saveName
     * stores the array it is given.
     */
    int entryData[][][] = new int[2][10][];
    /**
     * How many of the ten slots per mode hold entries; only slots below this count are ranked or
     * saved.
     */
    int entryCounts[] = new int[2];

    /**
     * The first call, while screen is still null, loads the English texts and saved scores, builds
     * the screen and shows it before changing its state and starting its thread. An IOException
     * from the constructor is rethrown as MIDletStateChangeException with its message, and screen
     * stays null, so a later call builds it again.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (screen == null) {
            pendingLanguage = "en";
            updateText();
            loadScores();
            try {
                screen = new GameScreen(this);
            } catch (IOException ex) {
                throw new MIDletStateChangeException(ex.getMessage());
            }
            Display.getDisplay(this).setCurrent(screen);
            screen.changeState(4096);
            screen.startThread();
            return;
        }
        // Back from a pause: the screen is shown again (setCurrent of the current screen would
        // hide it in this host).
        if (Display.getDisplay(this).getCurrent() == screen) {
            screen.showNotify();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    /**
     * screen is null until startApp has built it, so a pause before that does nothing.
     */
    public final void pauseApp() {
        if (screen != null) {
            screen.pause();
        }
    }

    /**
     * Stops the screen's thread, when there is a screen, before notifyDestroyed reports the MIDlet
     * as destroyed.
     */
    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopThread();
        }
        notifyDestroyed();
    }

    /**
     * id 32 gives "/32.png"; Image.createImage throws IOException when the resource is absent or
     * cannot be decoded.
     */
    public static final Image loadImage(int id) throws IOException {
        return Image.createImage(fileName(id, "png"));
    }

    /**
     * Names are absolute JAR paths: fileName(25, "txt") is "/25.txt".
     */
    public static final String fileName(int id, String ext) {
        return "/" + id + "." + ext;
    }

    /**
     * The bytes of a resource in the MIDlet JAR, or null where there is none.
     */
    public static final byte[] readFile(String name) {
        // The leading slash starts the lookup at the JAR root; a null stream means there is no
        // such resource.
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            // Copies chunks of up to 1024 bytes until read reports the end of the stream with -1.
            for (int count; (count = in.read(buffer)) != -1;) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The numbers kept as plain text in /id.txt, separated by anything that is not a digit or a
     * minus sign; null where there is no such resource.
     */
    public static final int[] loadInts(int id) {
        byte text[] = readFile(fileName(id, "txt"));
        if (text == null) {
            return null;
        }
        // Each stored number needs at least one digit or minus byte followed by a separator, the
        // end of the text acting as one, so n bytes yield at most n / 2 + 1 numbers; the array is
        // trimmed to count afterwards.
        int values[] = new int[text.length / 2 + 1];
        int count = 0;
        int value = 0;
        int sign = 0;
        for (int i = 0; i <= text.length; i++) {
            // Bytes are signed, so the bytes of multibyte UTF-8 characters are negative and act as
            // separators. The extra pass at i == text.length feeds a space so a number at the very
            // end is stored.
            int c = i < text.length ? text[i] : ' ';
            if (c >= '0' && c <= '9') {
                // sign 0 means no number is being built; the first digit makes it positive unless
                // a minus already set -1. For "12 -3": '1' and '2' build 12, the space stores 12,
                // '-' sets -1, '3' builds 3 and the final space stores -3.
                value = value * 10 + c - '0';
                if (sign == 0) {
                    sign = 1;
                }
            } else if (c == '-') {
                sign = -1;
            } else if (sign != 0) {
                // A separator seen while sign is 0 stores nothing, so runs of separators produce
                // no extra values.
                values[count++] = sign * value;
                value = 0;
                sign = 0;
            }
        }
        int result[] = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * The first number of "/id.txt"; the resource must exist and hold at least one number.
     */
    public static final int readInt(int id) {
        return loadInts(id)[0];
    }

    /**
     * Each number keeps only its low 8 bits: 200 becomes -56 and 256 becomes 0. Null when the
     * resource is missing.
     */
    public static final byte[] loadBytes(int id) {
        int values[] = loadInts(id);
        if (values == null) {
            return null;
        }
        byte result[] = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * A value from 0 to n - 1; Random.nextInt throws IllegalArgumentException when n is zero or
     * negative, as Piece.create's random(total) would get if an entry's weights summed to 0.
     */
    public static final int random(int n) {
        return randomizer.nextInt(n);
    }

    /**
     * The first pass counts newlines, giving one more line than newlines, so "a\nb\n" yields "a",
     * "b" and an empty last line; carriage returns stay inside the lines.
     */
    public static final String[] splitLines(String s) {
        int count = 1;
        for (int i = s.indexOf('\n'); i != -1; i = s.indexOf('\n', i + 1)) {
            count++;
        }
        String lines[] = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf('\n', start);
            if (end == -1) {
                end = s.length();
            }
            lines[i] = s.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    /**
     * Makes the tables of count fonts; drawFonts() draws their glyphs.
     */
    public static final void initFonts(int count) {
        // Each font owns a block of 8 ints in fontInfo, starting at fontIndex[f], whose last slot
        // holds the font number: for count 2, fontIndex is {0, 8}, fontInfo[7] is 0 and
        // fontInfo[15] is 1. This must run before drawFonts, which loops over fontChars.length.
        fontChars = new String[count];
        fontWidths = new int[count][];
        fontLineHeights = new int[count];
        fontIndex = new int[count];
        fontInfo = new int[count * 8];
        fontOffsets = new int[count][];
        fontImages = new Image[count][];
        for (int f = 0; f < count; f++) {
            fontIndex[f] = f * 8;
            fontInfo[f * 8 + 7] = f;
        }
    }

    /**
     * Draws every font's glyphs afresh from the device's own font, white on transparent.
     */
    public static final void drawFonts() {
        // The alphabet is the 95 printable ASCII characters from space to tilde plus seven Latin-1
        // letters, 102 in all; a character's place in it indexes fontImages and, shifted by one,
        // fontWidths.
        StringBuffer chars = new StringBuffer();
        for (char c = ' '; c < 127; c++) {
            chars.append(c);
        }
        chars.append("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df");
        String alphabet = chars.toString();
        // Every font gets the same bold, medium, proportional device font, so all fonts share
        // glyphs and widths.
        Font device = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int height = device.getHeight();
        for (int f = 0; f < fontChars.length; f++) {
            fontChars[f] = alphabet;
            fontLineHeights[f] = height;
            // Slot 0 holds the width of a space and slot k + 1 the width of alphabet character k;
            // fontOffsets gets two ints per character.
            fontWidths[f] = new int[alphabet.length() + 1];
            fontWidths[f][0] = device.charWidth(' ');
            fontOffsets[f] = new int[alphabet.length() * 2];
            fontImages[f] = new Image[alphabet.length()];
            for (int k = 0; k < alphabet.length(); k++) {
                char c = alphabet.charAt(k);
                // Image.createImage rejects a zero width, so each glyph image is at least 1 pixel
                // wide, while fontWidths keeps the device's own width, which may be 0.
                int width = Math.max(1, device.charWidth(c));
                Image glyph = Image.createImage(width, height);
                Graphics g = glyph.getGraphics();
                // Drawing white on black makes each pixel's channels carry its coverage, so the
                // background turns fully transparent and the body of the glyph opaque.
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(0xffffff);
                g.setFont(device);
                g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
                int rgb[] = new int[width * height];
                glyph.getRGB(rgb, 0, width, 0, 0, width, height);
                // A pixel 0xff808080 becomes 0x80ffffff, white at half opacity; the blue channel
                // stands for all three because the drawing is grey.
                for (int i = 0; i < rgb.length; i++) {
                    // the grey level of the drawn glyph becomes its opacity
                    rgb[i] = (rgb[i] & 0xff) << 24 | 0xffffff;
                }
                // processAlpha true keeps the per-pixel alpha built above.
                fontImages[f][k] = Image.createRGBImage(rgb, width, height, true);
                fontWidths[f][k + 1] = device.charWidth(c);
            }
        }
    }

    /**
     * Sounds kept as numbers (loadBytes) are tone sequences: playerTypes index 6.
     */
    public final int getSoundLimit() {
        return 3 + 6;
    }

    /**
     * Null for ids outside the array and for ids the language file never set.
     */
    public final String getString(int id) {
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    /**
     * Makes pendingLanguage, a language code, the current language: its texts come from
     * /code.txt, lines of id=text with \n for a line break.
     */
    public final void updateText() {
        // For a missing file readFile returns null and the String constructor throws, so the
        // method returns and the previous texts stay in place.
        String lines[];
        try {
            lines = splitLines(new String(readFile("/" + pendingLanguage + ".txt"), "UTF-8"));
        } catch (Exception ex) {
            return;
        }
        // The old texts are replaced only once the file has been read. Ids must lie in 0 to 399; a
        // key that is not a number or is out of range throws out of this method, leaving texts
        // partly filled.
        texts = new String[400];
        for (int i = 0; i < lines.length; i++) {
            int split = lines[i].indexOf('=');
            // Lines without '=' or starting with it are skipped; the text is everything after the
            // first '=', so later '=' signs stay in it.
            if (split > 0) {
                String text = lines[i].substring(split + 1);
                // Each backslash followed by n becomes a line break, so a file text written as
                // Go\nOn becomes Go, a line break, On.
                for (int k; (k = text.indexOf("\\n")) != -1;) {
                    text = text.substring(0, k) + "\n" + text.substring(k + 2);
                }
                texts[Integer.parseInt(lines[i].substring(0, split).trim())] = text;
            }
        }
    }

    /**
     * Makes the saved language, put in pendingLanguage at start, the current one.
     */
    public final void applySavedLanguage(int x, int y) {
        // Reloads the texts for whatever pendingLanguage holds, through updateText.
        updateText();
    }

    /**
     * Record stores, one per id: 0 the saved game, 1 the language, 2 the options, 3 the high
     * scores.
     */
    public final void saveData(int id, byte data[], boolean create) {
        // Store names are "record" plus id, so the scores go to "record3". Each store holds one
        // record: the first save adds record 1 and later saves overwrite it. With create false and
        // no store, or on any store error, nothing is saved and no error is reported.
        try {
            RecordStore store = RecordStore.openRecordStore("record" + id, create);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Record 1 of the store, or null when the store does not exist, is empty or cannot be read.
     */
    public final byte[] loadData(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("record" + id, false);
            byte data[] = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Deleting the whole store makes a later loadData(0) return null; a store that is already
     * absent is ignored.
     */
    public final void clearSavedGame() {
        try {
            RecordStore.deleteRecordStore("record0");
        } catch (Exception ex) {
        }
    }

    /**
     * One byte per option, in menuFlags order.
     */
    public final void saveOptions() {
        byte data[] = new byte[menuFlags.length];
        for (int i = 0; i < menuFlags.length; i++) {
            data[i] = (byte) menuFlags[i];
        }
        saveData(2, data, true);
    }

    /**
     * Saved bytes overwrite flags only up to the shorter of the two lengths, so a missing or short
     * store keeps the defaults. Each flag is then applied through setMenuValue, so the sound flags
     * follow option 0.
     */
    public final void resetMenu() {
        byte data[] = loadData(2);
        for (int i = 0; data != null && i < data.length && i < menuFlags.length; i++) {
            menuFlags[i] = data[i];
        }
        for (int i = 0; i < menuFlags.length; i++) {
            setMenuValue(i, menuFlags[i]);
        }
    }

    /**
     * Text id of option i's label: 118 for option 0.
     */
    public final int getMenuId(int i) {
        return 118 + i;
    }

    public final int getItemValue(int i) {
        return menuFlags[i];
    }

    /**
     * Toggles: 0 gives 1 and any other value gives 0.
     */
    public final int nextItemValue(int i, int arg) {
        return menuFlags[i] == 0 ? 1 : 0;
    }

    /**
     * Option 0 drives both sound flags; any other option only stores its value.
     */
    public final void setMenuValue(int i, int value) {
        menuFlags[i] = value;
        if (i == 0) {
            musicEnabled = value != 0;
            sfxEnabled = value != 0;
        }
    }

    /**
     * The 0-based place score would take in the mode's table (after equal scores), -1 if none.
     */
    public final int getRank(int mode, int score) {
        // The loop passes every entry whose score is at least as high, so an equal score goes
        // after the existing ones: against 500, 300, 300 a new 300 ranks 3. When all ten slots
        // hold higher or equal scores, the loop stops at 10 and the result is -1.
        int rank = 0;
        while (rank < entryCounts[mode] && entryData[mode][rank][0] >= score) {
            rank++;
        }
        return rank < 10 ? rank : -1;
    }

    /**
     * The rank is found before the count grows, then entries shift down. In a full table with rank
     * 4, entries 4 to 8 move to 5 to 9 and the old entry 9 drops out; below ten entries the count
     * grows by one and nothing is lost.
     */
    public final void saveName(int mode, String name, int scores[]) {
        int rank = getRank(mode, scores[0]);
        if (rank < 0) {
            return;
        }
        if (entryCounts[mode] < 10) {
            entryCounts[mode]++;
        }
        for (int i = entryCounts[mode] - 1; i > rank; i--) {
            entryNames[mode][i] = entryNames[mode][i - 1];
            entryData[mode][i] = entryData[mode][i - 1];
        }
        entryNames[mode][rank] = name;
        entryData[mode][rank] = scores;
    }

    public final int getEntryCount(int slot) {
        return entryCounts[slot];
    }

    public final String getEntryName(int slot, int i) {
        return entryNames[slot][i];
    }

    public final int[] getEntryData(int slot, int i) {
        return entryData[slot][i];
    }

    /**
     * For each of the two modes this writes the entry count, then for each entry its name with
     * writeUTF, the length of its data array and the ints themselves; loadScores reads the same
     * layout in the same order.
     */
    public final void saveScores() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int mode = 0; mode < 2; mode++) {
            out.writeInt(entryCounts[mode]);
            for (int i = 0; i < entryCounts[mode]; i++) {
                out.writeUTF(entryNames[mode][i]);
                out.writeInt(entryData[mode][i].length);
                for (int k = 0; k < entryData[mode][i].length; k++) {
                    out.writeInt(entryData[mode][i][k]);
                }
            }
        }
        saveData(3, bytes.toByteArray(), true);
    }

    /**
     * Runs once from startApp; a missing store leaves both tables empty.
     */
    private void loadScores() {
        byte data[] = loadData(3);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int mode = 0; mode < 2; mode++) {
                entryCounts[mode] = in.readInt();
                for (int i = 0; i < entryCounts[mode]; i++) {
                    entryNames[mode][i] = in.readUTF();
                    entryData[mode][i] = new int[in.readInt()];
                    for (int k = 0; k < entryData[mode][i].length; k++) {
                        entryData[mode][i][k] = in.readInt();
                    }
                }
            }
        } catch (IOException ex) {
            // Truncated data ends in an EOFException, which is an IOException, and both counts
            // return to zero so no half-read entry is shown.
            entryCounts = new int[2];
        }
    }
}
