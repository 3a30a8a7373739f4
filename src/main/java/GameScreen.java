/*
 * Runs a puzzle game on a fixed 176 by 208 full-screen canvas: a 7 by 7 board with three layers
 * fed by a piece queue, plus menus, loading screens, cached sound players and in-memory PNG
 * assembly. A minimum-priority game thread repeats update and flushFrame about every 100 ms,
 * reading key bit masks that the key callbacks fill under keyLock. The state int packs a phase
 * nibble (0 just changed, 0x1 loading, 0x2 ready), a screen group (0x1000 startup, 0x2000 menus,
 * 0x3000 game) and a sub-state. changeState stores phase 0, the next update does that state's
 * setup, and resetState marks it ready. startNextState runs loadState on a separate loader thread
 * while the game thread draws progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    /**
     * Packed as phase << 28 | group | sub-state. changeState always stores phase 0; the next
     * update for that state does its setup and calls resetState, which sets phase 0x2. For example
     * 0x20003004 is the game group, ready, at sub-state 4.
     */
    int state;
    public ResourceLoader resources;
    private Graphics graphics;
    /**
     * Target of drawPacked and drawScaled, with bufferWidth ints per row indexed y * bufferWidth +
     * x relative to originX and originY. ensurePixelBuffer allocates it with one spare row, and
     * setBounds drops it when the size changes.
     */
    public int[] pixelBuffer;
    public int bufferWidth;
    public int bufferHeight;
    public int originX;
    public int originY;
    protected boolean running = true;
    /**
     * Game-group sub-state saved by changeState when the game group is left and put back when it
     * is re-entered, so a game interrupted by a menu resumes at the same step.
     */
    int savedSubState;
    /**
     * State before the last changeState or addStateBits; buildMenuItems checks it.
     */
    int prevState;
    private Thread gameThread;
    /**
     * Timestamp of the previous frame in gameLoop; resetLastTime moves it forward so slow work is
     * not counted as frame time.
     */
    private long lastTime;
    /**
     * Sum of frame deltas in milliseconds. The startup screens wait until it passes 8000,
     * drawCursorBlink toggles on its 250 ms steps, and handleCommand 0x10000 sets it back to 0.
     */
    protected long elapsed;
    /**
     * Set when changeState re-enters the game group from elsewhere; it makes the resume entries
     * visible in buildMenuItems and selects the continue path in handleCommand.
     */
    boolean paused;
    /**
     * Set by pause while the game group is active; the game loop then jumps to the main menu on
     * the first ready game frame.
     */
    boolean restartPending;
    /**
     * True from pause until showNotify; while set, no update runs, nothing is painted and
     * playSound returns at once.
     */
    boolean hidden;
    boolean newGameRequested;
    boolean continueRequested;
    /**
     * Load id handed to the loader thread: negative ids belong to startup, 1 to 4 to the game.
     * drawLoadingScreen uses it to pick its text, and run sets it back to 0.
     */
    private int pendingLoad;
    /**
     * Bit set in a key mask for the keyCodes entry at the same index.
     */
    private static final int[] keyBits = { 
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 
        32768, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000
    };
    /**
     * Key codes matched by keyMask, where index i yields keyBits[i]. Several codes appear twice,
     * so one key can set two bits: -5 matches indexes 20 and 21 and gives 0x100000 | 0x200000, and
     * '0' gives 1 | 0x800000.
     */
    private int keyCodes[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 
        0, -12, -7, -6, -3, -4, -1, -2, 
        -5, -5, 42, 48, 35, 0
    };
    /**
     * Extra bits for the first twelve entries, so keypad digits double as directions: '2' adds
     * 0x40000, '4' 0x10000, '5' 0x100000, '6' 0x20000 and '8' 0x80000, the same bits that codes
     * -1, -3, -5, -4 and -2 set.
     */
    private int keyExtraBits[] = {
        0, 0, 0x40000, 0, 0x10000, 0x100000, 0x20000, 0, 
        0x80000, 0, 0, 0
    };
    /**
     * Keys currently held; gameLoop removes released keys at the start of each frame.
     */
    long keysDown;
    /**
     * Keys released since the last frame start. They stay in keysDown until then, so a key pressed
     * and released within one frame still appears in keysPressed.
     */
    long keysReleased;
    /**
     * Keys pressed since the last frame; gameLoop takes and clears it once per frame, so each
     * press is seen by exactly one update.
     */
    long keysPressed;
    // Guards the three key masks: the UI thread sets them while the game thread reads and clears
    // them.
    private final Object keyLock = new Object();
    /**
     * The most recent keypad keys, four bits each, with the newest in the lowest nibble; any other
     * key resets it to 0. After '1' then '2' it holds 0x12, and only the last eight keys fit in 32
     * bits.
     */
    private int digitBuffer;
    /**
     * Sequences compared with digitBuffer after each keypress; a match at index i sets bit 1 << i
     * in pendingActions and clears digitBuffer.
     */
    private int cheatCodes[];
    private int cheatCount;
    /**
     * Action bits raised by keyPressed and consumed by update: 1 toggles timerPaused, 0x10 and
     * 0x20 raise or lower visibleLayers, 0x40 turns layer-0 pieces into type 5 and 0x80 starts the
     * preview. While playing, 2 ends the level, 4 makes the current piece type 6 and 8 sets 10
     * seconds. Each handler clears every bit.
     */
    public int pendingActions;
    /**
     * Loading progress from 0 to 100; drawFrame draws the bar only up to 100, and the loader
     * thread sets 101 when it finishes.
     */
    protected int loadPercent;
    public Image backgroundImage;
    public Image splashImage;
    /**
     * Soft key waiting to be handled at the start of the next handleKeys, or -1 for none.
     */
    int pendingSoftKey = -1;
    /**
     * Lets handleKeys map the 0x4000 and 0x8000 key bits to soft keys; handleStateBits sets it
     * from the phase whenever the phase is non-zero.
     */
    boolean softKeysEnabled;
    // PNG signature, IHDR header, IEND chunk and a one-entry tRNS chunk used to assemble images
    static final byte pngTemplate[] = { 
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 
        0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 
        0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 
        83, 0, 64, -26, -40, 102
    };
    /**
     * File extensions preparePlayer tries in this order; the index of the first one found becomes
     * the player's type id. Type 6 is played through the tone device rather than by MIME type.
     */
    static final String playerTypes[] = { 
        "mid", "wav", "amr", "mmf", "spf", "mp3", "bin"
    };
    /**
     * MIME type for type ids 0 to 5, in the order of playerTypes.
     */
    static final String mimeTypes[] = { 
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"
    };
    /**
     * Per-slot player cache: this array and the ones down to playerLooping share slot indexes and
     * are resized together by growPlayerArrays.
     */
    Player players[];
    InputStream playerStreams[];
    int playerTypeIds[];
    /**
     * Sound id held by each slot, with 0 marking a free slot.
     */
    short playerSoundIds[];
    /**
     * Start count per slot, reset to 0 when a slot is assigned to a new sound.
     */
    short playerPlayCounts[];
    /**
     * Whether playerUpdate should count down loopCount for the slot and release it when the count
     * runs out.
     */
    boolean playerLooping[];
    /**
     * Level used by the four-argument playSound.
     */
    int volume;
    int playerCapacity;
    /**
     * Slots in use, including freed slots below the highest used one; it shrinks only when the
     * last slot is released.
     */
    int playerCount;
    /**
     * Prefetched players allowed at once; prefetchCount tracks how many are prefetched or started.
     */
    int maxPrefetch;
    int prefetchCount;
    /**
     * Bytes of sound data that may stay loaded. bytesLoaded counts the streams currently held, and
     * going over the limit makes eviction close players and drop their streams.
     */
    int memoryLimit;
    int bytesLoaded;
    /**
     * Id of the sound that last reported started, or -1 once it stopped or sounds were stopped.
     */
    int currentSound;
    /**
     * When true and memory is under the limit, eviction deallocates a player and keeps it;
     * otherwise it closes and drops it.
     */
    boolean deallocatePlayers;
    /**
     * Remaining loop count, shared by all looping players; -1 loops until stopped.
     */
    int loopCount;
    /**
     * Current screen built by buildMenuItems: four header ints (title text id, behaviour flags,
     * item count, initial selection) followed by four ints per item, where element 0 is the text
     * id, 2 the visibility code and 3 the action code.
     */
    public int menuItems[];
    public int screenId;
    public int selectedItem;
    /**
     * Screen ids shown, oldest first; initMenus gives it room for eight.
     */
    public int menuStack[];
    public int menuStackSize;
    /**
     * Menu table loaded from resource 131; a screen id is the offset of its header, with its item
     * records following it.
     */
    public int menuData[];
    /**
     * Twelve ints: index 2 counts pushEvent calls, and two four-int records start at 4 and 8.
     * Element 3 of record k is the action handleSoftKey runs for soft key k.
     */
    public int eventBuffer[];
    /**
     * Entry position of the current piece: 0 to 6 enter at column 0 of rows 0 to 6, and 7 to 13
     * enter at row 6 of columns 0 to 6. It is -1 while a placed piece is resolving.
     */
    public int cursorIndex;
    /**
     * cursorIndex at the time of placement, restored by updateRound when the next piece is dealt.
     */
    public int savedCursor;
    /**
     * 0 or 1; mode 1 counts only type-1 pieces in piecesLeft and loads level resource 7 instead of
     * 6.
     */
    public int gameMode;
    public int savedMode;
    /**
     * Mode picked in the menu, copied to gameMode when a new game starts.
     */
    public int selectedMode;
    /**
     * Levels played in this game. The level record is stage % 50, the background changes every 10
     * stages, and each full 50 cuts the level time by 15 percent.
     */
    public int stage;
    public int savedStage;
    /**
     * Pieces still to remove before the level is cleared; it stops at 0.
     */
    public int piecesLeft;
    /**
     * Level time left in milliseconds; the HUD shows whole seconds.
     */
    public int timeLeft;
    /**
     * Score banked from finished levels; roundScore is added when a level's summary or the
     * time-over message is confirmed.
     */
    public int score;
    public int savedScore;
    /**
     * Points earned in the current level, including bonuses added by computeScore, which floors it
     * at 0.
     */
    public int roundScore;
    /**
     * Points from combo passes after the first within one placement, shown in the level summary.
     */
    public int chainBonus;
    public int timeBonus;
    public int clearBonus;
    /**
     * Negative score for leftover pieces, filled by computeScore: piecePenalty counts types 0 and
     * 5, targetPenalty counts type 1.
     */
    public int piecePenalty;
    public int targetPenalty;
    /**
     * Last free cell of the entry line on layer 0, counted from the entry edge, or -1 when the
     * entry cell is occupied.
     */
    public int lastFreeCell;
    /**
     * Milliseconds until the idle animation plays; reset to 5 to 15 seconds after each run.
     */
    public int idleTimer;
    /**
     * Milliseconds the combo banner stays up; while positive the round cannot advance.
     */
    public int messageTimer;
    /**
     * Scorable pieces counted in this placement; each piece's points are multiplied by it.
     */
    public int comboCount;
    /**
     * Scoring passes in this placement; chain bonus starts at the second pass.
     */
    public int comboStep;
    public int pieceCount;
    /**
     * Mode whose level data is loaded; -1 forces the first load.
     */
    public int previousMode = -1;
    /**
     * Milliseconds left in a type-6 drop; updateDropTimer clears the line when it runs out.
     */
    public int dropTimer;
    /**
     * Font id read from resource 130, used for all menu and message text.
     */
    public int font;
    /**
     * Character being edited in the three-letter name entry.
     */
    public int nameIndex;
    /**
     * Pixel offset of the name-entry underline from the start of the text; cursorWidth is the
     * width of the edited character minus one.
     */
    public int cursorX;
    public int cursorWidth;
    /**
     * High-score table shown on screen 112, 0 or 1.
     */
    public int selectedSlot;
    public int movingCount;
    public int dropCounter;
    /**
     * Text line height in pixels, 16 once startup load -2 has run; list and message box layout
     * derive from it.
     */
    public int lineHeight;
    /**
     * Preview step shown by sub-state 8; steps above 6 return to sub-state 1.
     */
    public int previewStep;
    /**
     * Milliseconds left or right has been held; beyond 400 the cursor moves every frame.
     */
    public int holdTime;
    /**
     * Milliseconds since construction, advanced by every update; the startup screens compare it
     * with 4000 and 8000.
     */
    public int splashTime = 0;
    /**
     * Fifty level records for the loaded mode, each holding the bytes after its two-byte length
     * prefix.
     */
    byte levelData[][];
    /**
     * Signed sine samples indexed 0 to 255, loaded from resource 5 and used for effect sway.
     */
    byte sineTable[];
    /**
     * Whether the current stage has been set up by startLevel; clearing it makes the game group
     * start the level again.
     */
    boolean levelStarted;
    /**
     * Makes the next resetRound start from savedScore instead of 0, and makes savedStage the
     * starting stage.
     */
    boolean restoreScore;
    /**
     * Set by checkFloatingPieces when a piece above layer 0 has nothing below it; the round waits
     * while it is set.
     */
    boolean hasFloating;
    boolean comboPending;
    boolean gameAssetsLoaded;
    boolean timerPaused;
    /**
     * True from the level intro until time runs out; paused menus show their in-level items only
     * while it is set.
     */
    boolean levelInPlay;
    /**
     * True while any listed piece is still animating; the round waits for it.
     */
    boolean animating;
    /**
     * Set by input and actions; drawMenuScreen draws only when it is set, then clears it.
     */
    boolean needsRepaint;
    /**
     * Four pieces: 0 to 2 are previews and 3 is the piece at the cursor; addPieceToQueue shifts
     * them toward 3.
     */
    public Piece pieceQueue[];
    /**
     * Board cells indexed [column][row][layer], 7 by 7 by 3; getPiece returns null outside these
     * bounds.
     */
    public Piece board[][][];
    /**
     * Head of the singly linked list of pieces on the board, joined by Piece.next; pieceCount
     * tracks its length for head changes made here.
     */
    public Piece pieceHead = null;
    /**
     * Up to seven pieces in motion, drawn with layer 0 of their cell; movingCount counts the
     * non-null entries.
     */
    public Piece movingPieces[];
    Image backgrounds[];
    Image shadowImage;
    Image digitsImage;
    Image frameImage;
    Image bottomImage;
    Image arrowImage;
    Image tableArrowImage;
    Image titleImage;
    Image buttonImage;
    Image nextBackground;
    public AnimatedSprite messageSprite;
    public AnimatedSprite cursorSprite;
    public AnimatedSprite idleSprite;
    public AnimatedSprite dropSprite;
    public AnimatedSprite effectSprite;
    public AnimatedSprite blockSprite;
    char nameChars[];
    String scoreLabels;
    String scoreValues;
    int clearColor = 0;
    /**
     * Board layers drawn, from 0 to 3; pendingActions bits 0x10 and 0x20 change it.
     */
    int visibleLayers = 3;
    /**
     * Set by performAction actions 4 and 8 so the next game-group setup goes straight to the level
     * intro.
     */
    boolean pendingNext;
    /**
     * Eight floating-effect slots: base and current position, value or animation time, remaining
     * life in milliseconds, and type (0 draws a number, 2 and up an effectSprite sequence).
     */
    public int effectBaseX[] = new int[8];
    public int effectX[] = new int[8];
    public int effectY[] = new int[8];
    public int effectTime[] = new int[8];
    public int effectLife[] = new int[8];
    public int effectType[] = new int[8];
    /**
     * Layout of the current list: bigList draws a 20-pixel button per row, textX is the text
     * anchor x, and listScroll is the first row shown.
     */
    boolean bigList;
    int textX;
    int listGap;
    int itemCount;
    int visibleItems;
    int listScroll;
    int listAlign;
    String titleText;
    String menuTexts[];
    String menuValues[];
    /**
     * Layout of the message box: boxRows 16-pixel tile rows starting at boxTop, with textScroll as
     * the first line shown.
     */
    int boxRows;
    int boxTop;
    int lineCount;
    int visibleLines;
    int textScroll;
    int messageAlign;
    String messageTitle;
    String messageLines[];
    String messageValues[];

    /**
     * Fixes the logical screen at 176 by 208 from the origin and keeps the canvas Graphics for
     * flushFrame.
     */
    public final void setResources(ResourceLoader loader) {
        resources = loader;
        setFullScreenMode(true);
        setBounds(0, 0, 176, 208);
        graphics = super.getGraphics();
    }

    /**
     * Reports the fixed 208-pixel height whatever the canvas size.
     */
    public final int getHeight() {
        return 208;
    }

    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    /**
     * Paints the current state into the off-screen buffer and shows it; if painting throws, the
     * frame is dropped and the Graphics is fetched again for the next one.
     */
    final void flushFrame() {
        try {
            paintScreen(graphics, state);
            super.flushGraphics();
            return;
        } catch (Exception ex) {
            graphics = super.getGraphics();
            return;
        }
    }

    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
    }

    /**
     * Sets the pixelBuffer's screen origin and size; a size change discards the buffer so
     * ensurePixelBuffer rebuilds it.
     */
    public final void setBounds(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        if (width != bufferWidth || height != bufferHeight) {
            pixelBuffer = null;
        }
        bufferWidth = width;
        bufferHeight = height;
    }

    protected final void ensurePixelBuffer() {
        if (pixelBuffer == null) {
            pixelBuffer = new int[bufferWidth * (bufferHeight + 1)];
        }
    }

    /**
     * Copies a palette-indexed image of width by height into pixelBuffer at dstX, dstY. It first
     * adds the Graphics translation, clips to the clip rectangle and the buffer, and optionally
     * mirrors. Palette colour 0 is skipped, which makes it transparent. In 4-bit mode the high
     * nibble is looked up as packed & 0xf0 without shifting, so the palette needs its high-nibble
     * colours at 16, 32 up to 240 and its low-nibble colours at 0 to 15.
     */
    public final void drawPacked(Graphics graphics, byte packedData[], boolean is4bpp, int width, int height, int palette[], int dstX, int dstY,
            boolean mirrorH, boolean mirrorV, int clipX1, int clipY1, int clipX2, int clipY2) {
        int srcStartY = 0;
        int srcStartX = 0;
        int copyW = width;
        int copyH = height;
        dstX += graphics.getTranslateX();
        dstY += graphics.getTranslateY();
        int bufX = dstX - originX;
        int bufY = dstY - originY;
        clipX1 -= originX;
        clipY1 -= originY;
        clipX2 -= originX;
        clipY2 -= originY;
        if (clipX1 < 0) {
            clipX1 = 0;
        }
        if (clipX2 > bufferWidth) {
            clipX2 = bufferWidth;
        }
        if (clipY1 < 0) {
            clipY1 = 0;
        }
        if (clipY2 > bufferHeight) {
            clipY2 = bufferHeight;
        }
        // Each edge that falls outside the clip shrinks the copy and moves the source start; a
        // copy with nothing left returns early.
        if (bufY < clipY1) {
            copyH += bufY - clipY1;
            if (copyH <= 0) {
                return;
            }
            srcStartY = -(bufY - clipY1);
            bufY = clipY1;
        }
        if (bufY + copyH > clipY2) {
            copyH = clipY2 - bufY;
            if (copyH <= 0) {
                return;
            }
        }
        if (bufX < clipX1) {
            copyW += bufX - clipX1;
            if (copyW <= 0) {
                return;
            }
            srcStartX = -(bufX - clipX1);
            bufX = clipX1;
        }
        if (bufX + copyW > clipX2) {
            copyW = clipX2 - bufX;
            if (copyW <= 0) {
                return;
            }
        }
        // Clipping leaves copyW by copyH pixels to copy. For example, bufY = -3 with clipY1 = 0
        // and height 10 gives copyH 7 and srcStartY 3, so the top three source rows are skipped.
        int pixel = bufY * bufferWidth + bufX;
        // skip moves pixel from the end of one copied row to the start of the next.
        int skip = bufferWidth - copyW;
        ensurePixelBuffer();
        // Mirroring starts reading from the opposite edge of the source and walks backwards.
        if (mirrorV) {
            srcStartY = height - 1 - srcStartY;
        }
        if (mirrorH) {
            srcStartX = width - 1 - srcStartX;
        }
        if (is4bpp) {
            // two pixels per byte: high nibble first, low nibble second
            int oddLeft = (srcStartX & 1) == 1 ? 1 : 0;
            int oddRight = (srcStartX + copyW & 1) == 1 ? 1 : 0;
            // Bytes per source row, rounding odd widths up: width 5 gives 3.
            int srcRowBytes = width + 1 >> 1;
            int pairsPerRow;
            int srcSkip;
            if (!mirrorH) {
                pairsPerRow = (srcStartX & 1) + copyW + 1 >> 1;
                if (!mirrorV) {
                    srcSkip = srcRowBytes - pairsPerRow;
                } else {
                    // A negative skip steps back to the previous source row for vertical
                    // mirroring.
                    srcSkip = -srcRowBytes - pairsPerRow;
                }
            } else {
                pairsPerRow = 1 - (srcStartX & 1) + copyW + 1 >> 1;
                srcSkip = srcRowBytes + pairsPerRow;
                oddLeft = 1 - oddLeft;
                oddRight = 1 - oddRight;
            }
            // pairsPerRow counts whole bytes per row. It is reduced by one for each edge handled as
            // a single nibble, so those bytes are not read twice.
            int srcStart = srcStartY * srcRowBytes + (srcStartX >> 1);
            if (oddLeft == 1) {
                pairsPerRow--;
            }
            if (oddRight == 1) {
                pairsPerRow--;
            }
            // Example without mirroring: srcStartX 3 and copyW 4 give oddLeft 1, oddRight 1 and
            // pairsPerRow (1 + 4 + 1) >> 1 = 3, less 2 = 1. The row reads the low nibble of byte
            // 1, both nibbles of byte 2 and the high nibble of byte 3, and srcSkip = srcRowBytes -
            // 3 reaches the next row.
            if (!mirrorH) {
                int rows = copyH;
                while (rows > 0) {
                    if (oddLeft == 1) {
                        int color = palette[packedData[srcStart++] & 0xf];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                    }
                    for (int pairs = pairsPerRow; pairs > 0; pairs--) {
                        int packed = packedData[srcStart++];
                        int color = palette[packed & 0xf0];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                        color = palette[packed & 0xf];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                    }
                    if (oddRight == 1) {
                        int color = palette[packedData[srcStart++] & 0xf0];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                    }
                    pixel += skip;
                    srcStart += srcSkip;
                    rows--;
                }
            } else {
                // Mirrored rows read bytes backwards, taking the low nibble before the high one.
                for (int rows = copyH; rows > 0; rows--) {
                    if (oddLeft == 1) {
                        int color = palette[packedData[srcStart--] & 0xf0];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                    }
                    for (int pairs = pairsPerRow; pairs > 0; pairs--) {
                        int packed = packedData[srcStart--];
                        int color = palette[packed & 0xf];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                        color = palette[packed & 0xf0];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                    }
                    if (oddRight == 1) {
                        int color = palette[packedData[srcStart--] & 0xf];
                        if (color != 0) {
                            pixelBuffer[pixel] = color;
                        }
                        pixel++;
                    }
                    pixel += skip;
                    srcStart += srcSkip;
                }
            }
            return;
        }
        // 8-bit path: one byte per pixel, so row strides are counted in pixels.
        int srcSkip;
        if (!mirrorH) {
            if (!mirrorV) {
                srcSkip = width - copyW;
            } else {
                srcSkip = -width - copyW;
            }
        } else {
            srcSkip = width + copyW;
        }
        int srcStart = srcStartY * width + srcStartX;
        if (!mirrorH) {
            for (int rows = copyH; rows > 0; rows--) {
                for (int cols = copyW; cols > 0; cols--) {
                    int color = palette[packedData[srcStart++] & 0xff];
                    if (color != 0) {
                        pixelBuffer[pixel] = color;
                    }
                    pixel++;
                }
                pixel += skip;
                srcStart += srcSkip;
            }
            return;
        }
        for (int rows = copyH; rows > 0; rows--) {
            for (int cols = copyW; cols > 0; cols--) {
                int color = palette[packedData[srcStart--] & 0xff];
                if (color != 0) {
                    pixelBuffer[pixel] = color;
                }
                pixel++;
            }
            pixel += skip;
            srcStart += srcSkip;
        }
    }

    /**
     * Draws a palette-indexed image stretched to destW by destH, stepping through the source in
     * 16.16 fixed point. Clipping, transparency of colour 0 and the 4-bit palette layout are the
     * same as in drawPacked. Only one mirror is applied: when both are requested, the horizontal
     * one wins.
     */
    public final void drawScaled(Graphics graphics, byte packedData[], boolean is4bpp, int width, int height,
            int palette[], int dstX, int dstY, int destW, 
            int destH, boolean mirrorH, boolean mirrorV, int clipX1, 
            int clipY1, int clipX2, int clipY2) {
        if (destW == 0 || destH == 0) {
            return;
        }
        // 16.16 fixed point source stepping
        int srcStartY = 0;
        // Example: height 8 drawn 16 high gives scaleY 0x8000, so each source row is used for two
        // destination rows.
        int scaleY = (height << 16) / destH;
        int srcStartX = 0;
        int scaleX = (width << 16) / destW;
        dstX += graphics.getTranslateX();
        dstY += graphics.getTranslateY();
        int bufX = dstX - originX;
        int bufY = dstY - originY;
        clipX1 -= originX;
        clipY1 -= originY;
        clipX2 -= originX;
        clipY2 -= originY;
        if (clipX1 < 0) {
            clipX1 = 0;
        }
        if (clipX2 > bufferWidth) {
            clipX2 = bufferWidth;
        }
        if (clipY1 < 0) {
            clipY1 = 0;
        }
        if (clipY2 > bufferHeight) {
            clipY2 = bufferHeight;
        }
        if (bufY < clipY1) {
            destH += bufY - clipY1;
            if (destH <= 0) {
                return;
            }
            // Clipped rows and columns advance the source position by one step each.
            srcStartY += (clipY1 - bufY) * scaleY;
            bufY = clipY1;
        }
        if (bufY + destH > clipY2) {
            destH = clipY2 - bufY;
            if (destH <= 0) {
                return;
            }
        }
        if (bufX < clipX1) {
            destW += bufX - clipX1;
            if (destW <= 0) {
                return;
            }
            srcStartX += (clipX1 - bufX) * scaleX;
            bufX = clipX1;
        }
        if (bufX + destW > clipX2) {
            destW = clipX2 - bufX;
            if (destW <= 0) {
                return;
            }
        }
        int pixel = bufY * bufferWidth + bufX;
        int skip = bufferWidth - destW;
        if (mirrorH) {
            // Starts just below the far edge: width 8 gives 7.99 in fixed point, walking left from
            // there.
            srcStartX = (width - 1 << 16) + 0xffff - srcStartX;
            scaleX = -scaleX;
        } else if (mirrorV) {
            srcStartY = (height - 1 << 16) + 0xffff - srcStartY;
            scaleY = -scaleY;
        }
        ensurePixelBuffer();
        if (is4bpp) {
            int srcRowBytes = width + 1 >> 1;
            for (int rows = destH; rows > 0; rows--) {
                int srcRow = (srcStartY >> 16) * srcRowBytes;
                int srcX = srcStartX;
                for (int cols = destW; cols > 0; cols--) {
                    int color;
                    // srcX >> 17 is the byte holding source pixel srcX >> 16, and bit 16 picks its
                    // nibble: even pixels use the high nibble, odd ones the low.
                    if ((srcX & 65536) == 0) {
                        color = palette[packedData[srcRow + (srcX >> 17)] & 0xf0];
                    } else {
                        color = palette[packedData[srcRow + (srcX >> 17)] & 0xf];
                    }
                    if (color != 0) {
                        pixelBuffer[pixel] = color;
                    }
                    pixel++;
                    srcX += scaleX;
                }
                srcStartY += scaleY;
                pixel += skip;
            }
            return;
        }
        for (int rows = destH; rows > 0; rows--) {
            int srcRow = (srcStartY >> 16) * width;
            int srcX = srcStartX;
            for (int cols = destW; cols > 0; cols--) {
                int color = palette[packedData[srcRow + (srcX >> 16)] & 0xff];
                if (color != 0) {
                    pixelBuffer[pixel] = color;
                }
                pixel++;
                srcX += scaleX;
            }

            srcStartY += scaleY;
            pixel += skip;
        }
    }

    /**
     * Same as encodePng.
     */
    public final Image makeImage(int w, int h, int bitDepth, byte pixelData[], int comLen, byte palette[], int alpha, int flags) {
        return encodePng(w, h, bitDepth, pixelData, comLen, palette, alpha, flags);
    }

    public final void attach(ResourceLoader loader) {
        setResources(loader);
    }

    /**
     * Sets up font 1 and fills the key-sequence table used by keyPressed.
     */
    protected final void initCheats() {
        ResourceLoader.initFonts(1);
        cheatCount = 0;
        cheatCodes = new int[10];
        // each code is a key sequence packed four bits per key
        cheatCodes[cheatCount++] = 336888869;
        cheatCodes[cheatCount++] = 1377075236;
        cheatCodes[cheatCount++] = 1445336336;
        cheatCodes[cheatCount++] = -2025770375;
        cheatCodes[cheatCount++] = -2041281447;
        cheatCodes[cheatCount++] = 1129792371;
        cheatCodes[cheatCount++] = 1984242454;
        cheatCodes[cheatCount++] = 2034374002;
    }

    /**
     * Starts the game thread once; later calls do nothing while it is set.
     */
    final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.MIN_PRIORITY);
            gameThread.start();
        }
    }

    /**
     * Clearing the field ends gameLoop at its next check; the thread is not interrupted.
     */
    public final void stopThread() {
        gameThread = null;
    }

    /**
     * Two thread kinds share this entry: the game thread runs the frame loop, and any other thread
     * is a loader from startNextState. A failed load is ignored, and the state still becomes
     * ready.
     */
    public final void run() {
        if (Thread.currentThread() == gameThread) {
            gameLoop();
            return;
        }
        // loader thread started by startNextState
        restartPending = false;
        try {
            loadState(pendingLoad);
        } catch (IOException ioexception) {
        }
        loadPercent = 101;
        pendingLoad = 0;
        resetState();
    }

    /**
     * Returns true when a soft key consumed the frame; gameLoop then skips update, painting and
     * the sleep. Bits 0x4000 and 0x8000 come from key codes -7 and -6.
     */
    public final boolean handleKeys(int currentState, long pressed) {
        if (pendingSoftKey != -1) {
            handleSoftKey(pendingSoftKey);
            pendingSoftKey = -1;
        }
        if ((pressed & 0x4000L) != 0L && softKeysEnabled) {
            return handleSoftKey(0);
        }
        if ((pressed & 0x8000L) != 0L && softKeysEnabled) {
            return handleSoftKey(1);
        }
        return false;
    }

    /**
     * Shows the main menu and always returns true, so gameLoop skips the rest of the frame.
     */
    public final boolean returnToMainMenu() {
        showMainMenu();
        return true;
    }

    /**
     * The frame loop: fold in releases, take pressed keys, update, paint, then sleep for the rest
     * of a 100 ms frame, and at least 5 ms.
     */
    private final void gameLoop() {
        lastTime = System.currentTimeMillis();
        while (gameThread != null) {
            long newTime = System.currentTimeMillis();
            long deltaTime = (int) (newTime - lastTime);
            lastTime = newTime;
            elapsed += deltaTime;
            synchronized (keyLock) {
                keysDown &= ~keysReleased;
                keysReleased = 0L;
            }
            // A game paused by pause goes to the main menu on its first ready game frame.
            if ((state & 0xfffff000) == 0x20003000 && restartPending) {
                restartPending = false;
                if (returnToMainMenu()) {
                    continue;
                }
            }
            
            // Frames with a negative delta or one of 500 ms or more skip input and update but are
            // still painted, so a clock jump or a long stall does not advance the game by a large
            // step.
            if (deltaTime >= 0L && deltaTime < 500L) {
                try {
                    // held is read without the lock; only the pressed mask needs to be taken and
                    // cleared together.
                    long held = keysDown;
                    long pressed;
                    synchronized (keyLock) {
                        pressed = keysPressed;
                        keysPressed = 0L;
                    }
                    if (handleKeys(state, pressed)) {
                        continue;
                    }
                    if (!hidden) {
                        update(deltaTime, state, held, pressed);
                    }
                } catch (Exception ex) {
                    // An exception in a frame skips painting and sleeping, and the loop starts the
                    // next frame at once.
                    continue;
                }
            }
            if (!hidden) {
                flushFrame();
            }
            // Example: a frame whose work took 30 ms sleeps 70 ms; one that took 120 ms sleeps 5.
            sleep(Math.max(5L, 100L - (System.currentTimeMillis() - newTime)));
        }
    }

    public final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores progress for the loading screen and sleeps 10 ms, giving the minimum-priority game
     * thread a chance to draw it.
     */
    public final void setLoadPercent(int percent) {
        loadPercent = percent;
        sleep(10L);
    }

    /**
     * Optionally clears the 176 by 208 screen to color, then draws sprite centred.
     */
    public final void drawCentered(Graphics graphics, int currentState, Image sprite, boolean clear,
            int color) {
        if (clear) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 176, 208);
        }
        if (sprite != null) {
            graphics.drawImage(sprite, (176 - sprite.getWidth()) / 2, (208 - sprite.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the startup screens and the loading bar. During the loading phase outside the startup
     * group, the loading screen is drawn instead. After 8 seconds, the ready splash state
     * 0x20001004 shows the splash image with a blinking marker.
     */
    public final void drawFrame(Graphics g, int state) {
        g.setClip(0, 0, 176, 208);
        if ((state & 0xf0000000) == 0x10000000 && (state & 0xf000) != 0x1000) {
            drawLoadingScreen(g, pendingLoad, loadPercent);
            return;
        }
        if ((state & 0xf000) == 4096) {
            if (state == 0x20001004 && elapsed > 8000L && splashImage != null) 
            {
                drawCentered(g, state, splashImage, true, -1);
                backgroundImage = null;
                drawCursorBlink(g);
                return;
            } 
            drawCentered(g, state, backgroundImage, true, 0);
            if (state != 0x20001004) 
            {
                if (loadPercent <= 100) 
                {
                    g.setColor(0xf3c066);
                    // The fill is 59 pixels wide at most, inside the 60-pixel outline: percent
                    // 100 gives (99 * 60) / 100 = 59.
                    g.fillRect(58, 188, (loadPercent - 1) * 60 / 100, 6);
                }
                g.setColor(0);
                g.drawRect(58, 188, 59, 5);
            }
        }
    }

    /**
     * Draws a five-line downward triangle with a one-pixel dark shadow, visible in alternate 250
     * ms periods of elapsed.
     */
    public final void drawCursorBlink(Graphics graphics) {
        if ((elapsed / 250L & 1L) == 0L) 
        {
            for (int i = 0; i < 5; i++) 
            {
                graphics.setColor(0);
                graphics.drawLine(83 + i + 1, 201 + i + 1, 92 - i, 201 + i + 1);
                graphics.setColor(0xf3c066);
                graphics.drawLine(83 + i, 201 + i, 91 - i, 201 + i);
            }
        }
    }

    public final void resetLastTime()
    {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Phase 0 leaves soft keys as they are; a non-zero phase enables them only for phase 0x2.
     */
    public final void handleStateBits(int previous, int state)
    {
        if((state & 0xf0000000) != 0)
        {
            setSoftKeysEnabled((state & 0xf0000000) == 0x20000000);
        }
    }

    /**
     * Records the previous state and stores newState with phase 0. Leaving the game group saves
     * its sub-state; entering it from elsewhere replaces the new sub-state with the saved one and
     * sets paused. Example: leaving 0x20003004 for 0x2000 saves 4, and a later changeState(0x3000)
     * becomes 0x3004.
     */
    public final void changeState(int newState) {
        resetEventBuffer();
        prevState = state;
        if ((prevState & 0xf000) == 12288) {
            savedSubState = prevState & 0xfff;
        } else if ((newState & 0xf000) == 12288) {
            newState = newState & 0xfffff000 | savedSubState;
            if (!paused) {
                paused = true;
            }
        }
        // Phase 0 tells update that this state has not been set up yet.
        state = newState & 0xfffffff;
        handleStateBits(prevState, state);
    }

    public final void setSubState(int subState) {
        changeState(state & 0xfffff000 | subState);
    }

    /**
     * Replaces the phase nibble, keeping group and sub-state.
     */
    private final void addStateBits(int bits) {
        prevState = state;
        state = state & 0xfffffff | bits;
        handleStateBits(prevState, state);
    }

    /**
     * Marks the state ready. In the game group a pending new game first resets the round, while a
     * pending continue only clears its flag. All key masks are cleared so keys from before the
     * change are not acted on.
     */
    public final void resetState() {
        if ((state & 0xf000) == 12288) 
        {
            if (newGameRequested) {
                resetRound();
                newGameRequested = false;
            } else if (continueRequested) {
                continueRequested = false;
            }
        }
        keysReleased = 0L;
        keysPressed = 0L;
        keysDown = 0L;
        addStateBits(0x20000000);
    }

    /**
     * Startup chain: sub-state 0x1000 loads id -1, and ready 0x20001000 moves to 0x1002. That
     * loads -5, and ready 0x20001002 moves to 0x1004, which loads -2 and ends waiting for a key.
     */
    public final void dispatchEvent(long delta, int currentState, long held, long pressed) {
        switch (currentState) {
            default:
                break;

            case 4096:
                startNextState(-1);
                break;

            case 4098:
                startNextState(-5);
                break;

            case 4100:
                startNextState(-2);
                break;

            case 16384:
                break;

            case 536875008:
                changeState(4098);
                break;

            case 536875010:
                changeState(4100);
                break;
        }
    }

    /**
     * ORs the bits of every table entry that matches, plus the extra direction bit for the first
     * twelve entries. Example: '5' (53) gives 32 | 0x100000, -5 gives 0x300000, and an unknown
     * code gives 0.
     */
    final int keyMask(int keyCode) {
        int mask = 0;
        int codes[] = keyCodes;
        int bits[] = keyBits;
        int extras[] = keyExtraBits;
        for (int index = codes.length - 1; index >= 0; index--) {
            if (keyCode == codes[index]) {
                mask |= index < keyExtraBits.length ? bits[index] | extras[index] : bits[index];
            }
        }
        return mask;
    }

    /**
     * Tracks keypad digits for the sequence table, then adds the key's mask to the held and
     * pressed masks and cancels any pending release of it.
     */
    public final void keyPressed(int keyCode) {
        int digit = 0;
        switch (keyCode) {
            case KEY_NUM0:
                digit = 0;
                break;

            case KEY_NUM1:
                digit = 1;
                break;

            case KEY_NUM2:
                digit = 2;
                break;

            case KEY_NUM3:
                digit = 3;
                break;

            case KEY_NUM4:
                digit = 4;
                break;

            case KEY_NUM5:
                digit = 5;
                break;

            case KEY_NUM6:
                digit = 6;
                break;

            case KEY_NUM7:
                digit = 7;
                break;

            case KEY_NUM8:
                digit = 8;
                break;

            case KEY_NUM9:
                digit = 9;
                break;

            case KEY_STAR:
                digit = 10;
                break;

            case KEY_POUND:
                digit = 11;
                break;

            // Any other key clears the buffer, and the shift below then leaves it at 0.
            default:
                digitBuffer = 0;
                break;
        }
        // Star and pound count as 10 and 11, so every keypad key fits in one nibble.
        digitBuffer = digitBuffer << 4 | digit;
        for (int i = 0; i < cheatCount; i++) {
            if (cheatCodes[i] == digitBuffer) {
                pendingActions |= 1 << i;
                digitBuffer = 0;
                break;
            }
        }
        int mask = keyMask(keyCode);
        synchronized (keyLock) {
            keysDown |= mask;
            keysPressed |= mask;
            keysReleased &= ~mask;
        }
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * Only marks the release; gameLoop removes the bits from keysDown at the next frame start.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (keyLock) {
            keysReleased |= mask;
        }
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Saves scores, ignoring write errors, then asks the loader to destroy the application.
     */
    public final void shutdown() {
        paused = false;
        setSoftKeysEnabled(false);
        try {
            resources.saveScores();
        } catch (IOException ioexception) {
        }
        resources.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * Acts once per hide: stops sound, sets hidden and, in the game group, requests a return to
     * the main menu.
     */
    public final void pause() {
        if (hidden) {
            return;
        }
        hidden = true;
        stopSounds();
        if ((state & 0xf000) == 12288) {
            restartPending = true;
        }
    }

    /**
     * Startup loads: -2 loads the splash image; -5 loads the background and resets the menu if no
     * background is set; -1 loads the menu data. Image load failures are ignored and leave the
     * field null.
     */
    public final void loadAsset(int assetId) throws IOException {
        switch(assetId) {
            case -2: 
                setLoadPercent(10);
                try {
                    splashImage = ResourceLoader.loadImage(2);
                } catch (Exception ex) {
                }
                setLoadPercent(20);
                break;

            case -5:
                if (backgroundImage == null) 
                {
                    try 
                    {
                        backgroundImage = ResourceLoader.loadImage(0);
                    } catch (Exception ex) {
                    }
                    resources.resetMenu();
                }
                break;

            case -1: 
                loadMenuData();
                break;
        }
    }

    /**
     * Sets the loading phase and starts a loader thread that runs loadState(loadId) and then
     * resetState. Meanwhile the game thread keeps drawing the loading screen.
     */
    public final void startNextState(int loadId) {
        pendingLoad = loadId;
        loadPercent = 0;
        addStateBits(0x10000000);
        Thread t = new Thread(this);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    public final String getString(int stringIndex) {
        return resources.getString(stringIndex);
    }

    public final void unpause() {
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    // builds an indexed-color PNG in memory; flag 1 = data already deflated, flag 4 = first palette entry transparent
    public static final Image encodePng(int w, int h, int bitDepth, byte pixelData[], int comLen, byte palette[], int alpha, int flags) {
        // Packed bytes per row: bit depth 4 and width 10 give (40 + 7) >> 3 = 5. Raw data adds a
        // filter byte per row, so 8 such rows give 48 bytes.
        int rowBytes = (bitDepth * w + 7) >> 3;
        int dataSize = (flags & 1) == 0 ? (rowBytes + 1) * h : comLen;
        int palColors = palette.length / 3;
        // 80 covers the signature and IHDR chunk (33 bytes), the 12 framing bytes each of PLTE,
        // IDAT and IEND, and the 11 zlib bytes of the stored form. A tRNS chunk adds 12 plus one
        // alpha per palette entry, or 13 for the single-entry template chunk.
        int totalSize = 80 + dataSize + palette.length;
        if ((flags & 4) != 0 || alpha < 255) {
            totalSize += 12;
            if (alpha < 255) {
                totalSize += palColors;
            } else {
                totalSize++;
            }
        }
        byte buf[] = new byte[totalSize];
        System.arraycopy(pngTemplate, 0, buf, 0, 29);
        // Width and height are written as 16-bit values; the upper bytes stay 0 from the template.
        buf[18] = (byte) (w >> 8);
        buf[19] = (byte) w;
        buf[22] = (byte) (h >> 8);
        buf[23] = (byte) h;
        buf[24] = (byte) bitDepth;
        // crc32 takes the end offset and a length: this covers the 17 bytes of 'IHDR' and its data
        // before offset 29.
        int off = writeInt(buf, 29, crc32(buf, 29, 17));
        off = writeInt(buf, off, palette.length);
        off = writeInt(buf, off, 0x504c5445);
        System.arraycopy(palette, 0, buf, off, palette.length);
        off += palette.length;
        // Covers 'PLTE' and the palette.
        off = writeInt(buf, off, crc32(buf, off, palette.length + 4));
        if (alpha < 255) {
            off = writeInt(buf, off, palColors);
            off = writeInt(buf, off, 0x74524e53);
            // Every palette entry gets alpha, except that flag 4 makes entry 0 fully transparent.
            buf[off++] = (flags & 4) == 0 ? (byte) alpha : 0;
            for (int entry = 1; entry < palColors; entry++) {
                buf[off++] = (byte) alpha;
            }

            off = writeInt(buf, off, crc32(buf, off, 4 + palColors));
        } else if ((flags & 4) != 0) {
            System.arraycopy(pngTemplate, 41, buf, off, 13);
            off += 13;
        }
        if ((flags & 1) == 1) {
            off = writeInt(buf, off, comLen);
            off = writeInt(buf, off, 0x49444154);
            System.arraycopy(pixelData, 0, buf, off, comLen);
            off += comLen;
            off = writeInt(buf, off, crc32(buf, off, 4 + dataSize));
        } else {
            // zlib stream with a single stored block
            off = writeInt(buf, off, dataSize + 11);
            off = writeInt(buf, off, 0x49444154);
            // zlib header, then one final stored block: byte 1, the length little-endian and its
            // one's complement. A stored block holds at most 65535 bytes, so dataSize must fit in
            // 16 bits.
            buf[off++] = 120;
            buf[off++] = -38;
            buf[off++] = 1;
            buf[off++] = (byte) dataSize;
            buf[off++] = (byte) (dataSize >> 8);
            buf[off++] = (byte) ~dataSize;
            buf[off++] = (byte) (~dataSize >> 8);
            for (int row = 0; row < h; row++) {
                // Filter type 0 before each row.
                buf[off++] = 0;
                System.arraycopy(pixelData, row * rowBytes, buf, off, rowBytes);
                off += rowBytes;
            }

            off = writeInt(buf, off, adler32(buf, off, dataSize));
            // The IDAT CRC covers 'IDAT', the two zlib header bytes, the five block header bytes,
            // the data and the four Adler bytes: 15 + dataSize.
            off = writeInt(buf, off, crc32(buf, off, 15 + dataSize));
        }
        System.arraycopy(pngTemplate, 29, buf, off, 12);
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * Adler-32 of the len bytes that end at offset; each sum is reduced modulo 65521 after every
     * byte.
     */
    private static int adler32(byte data[], int offset, int len) {
        int a = 1;
        int b = 0;
        offset -= len;
        for (int k = offset; k < offset + len; k++) {
            a = (a + (data[k] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }

        return (b << 16) + a;
    }

    /**
     * Bitwise CRC-32 with the reflected polynomial 0xedb88320, over the len bytes that end at
     * offset.
     */
    private static int crc32(byte data[], int offset, int len) {
        int crc = -1;
        offset -= len;
        for (int k = offset; k < offset + len; k++) {
            int b = (crc ^ data[k]) & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                b = (b & 1) == 1 ? 0xedb88320 ^ b >>> 1 : b >>> 1;
            }

            crc = b ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Writes value big-endian at offset and returns the offset after it.
     */
    public static final int writeInt(byte data[], int offset, int value) {
        data[offset++] = (byte) (value >> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset++] = (byte) value;
        return offset;
    }

    /**
     * Sets up the sound cache with five slots, full volume, at most six prefetched players and a
     * 27648-byte data limit.
     */
    public final void initSound(ResourceLoader loader) {
        attach(loader);
        resources = loader;
        growPlayerArrays(5);
        currentSound = -1;
        volume = 100;
        maxPrefetch = 6;
        deallocatePlayers = false;
        memoryLimit = 27648;
    }

    public final void playSound(int channel, int soundId, int loops, boolean loop) {
        playSound(channel, soundId, loops, loop, volume);
    }

    /**
     * Plays soundId on a cached player. Channel 0 obeys the music setting and channels 1 and up
     * the effects setting; nothing plays while hidden or at level 0 or below. All media errors are
     * swallowed, so a sound that cannot load stays silent.
     */
    public final void playSound(int channel, int soundId, int loops, boolean loop, int level) {
        if ((channel == 0 && !resources.musicEnabled) || (channel >= 1 && !resources.sfxEnabled) || (!resources.musicEnabled && !resources.sfxEnabled) || hidden) {
            return;
        }
        if (level <= 0) {
            return;
        }
        try {
            int slot = preparePlayer(soundId);
            playerLooping[slot] = loop;
            loopCount = loops;
            players[slot].setLoopCount(loops);
            // At 100 or above, the player's volume is left as it was set before.
            if (level < 100) {
                try {
                    ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(level);
                } catch (Exception ex) {
                }
            }
            try {
                players[slot].setMediaTime(0L);
            } catch (Exception ex) {
            }
            players[slot].start();
            // Eviction in prefetchPlayer picks the slot with the lowest play count.
            playerPlayCounts[slot]++;
        } catch (Exception ex) {
        }
    }

    /**
     * Stops every cached player without checking the channel; the players stay prefetched for
     * reuse.
     */
    public final void stopAllSounds(int channel) {
        loopCount = 0;
        for (int current = 0; current < playerCount; current++) {
            if (players[current] != null) {
                try {
                    players[current].stop();
                } catch (MediaException ex) {
                }
            }
        }
        currentSound = -1;
    }

    public final void stopSounds() {
        stopAllSounds(0);
    }

    public final void setVolume(int level) {
        volume = level;
    }

    /**
     * Called by the media system. started records the slot's sound id as current; endOfMedia,
     * stopped, deviceUnavailable and closed clear it. For a looping slot, endOfMedia with
     * loopCount -1 is ignored; otherwise loopCount is decremented and the slot is released when it
     * reaches 0.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("started")) {
            int k;
            for (k = 0; k < playerCount && players[k] != player; k++) {
            }
            if (k < playerCount) {
                currentSound = playerSoundIds[k];
            }
        }
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {

            int j;
            for (j = 0; j < playerCount && players[j] != player; j++) {
            }
            if (j < playerCount) {
                currentSound = -1;
                if (playerLooping[j]) {
                    if (event.equals("endOfMedia") && loopCount == -1) {
                        return;
                    }
                    if (--loopCount > 0) {
                        return;
                    }

                    playerLooping[j] = false;
                    releasePlayer(playerSoundIds[j]);
                }
            }
        }
    }

    public final int getCurrentSound() {
        return currentSound;
    }

    /**
     * Finds or allocates the slot for soundId, loads its bytes once, creates its player once and
     * prefetches it, then returns the slot. Throws IOException when no data is found.
     */
    public final int preparePlayer(int soundId) throws MediaException, IOException {
        byte data[] = null;
        int slot;
        int typeId;
        if ((slot = findPlayerSlot(soundId)) == -1) {
            slot = allocatePlayerSlot();
            playerSoundIds[slot] = (short) soundId;
            playerPlayCounts[slot] = 0;
        }
        if (playerStreams[slot] == null) 
        {
            // Bundled data takes precedence; otherwise each extension in playerTypes is tried
            // until a file is found.
            if ((data = ResourceLoader.loadBytes(soundId)) != null) 
            {
                typeId = resources.getSoundLimit() - 3;
            } 
            else 
            {
                for (typeId = 0; typeId < playerTypes.length; typeId++) 
                {
                    data = ResourceLoader.readFile(ResourceLoader.fileName(soundId, playerTypes[typeId]));
                    if (data != null) {
                        break;
                    }
                }

                if (data == null) {
                    throw new IOException();
                }
            }
            bytesLoaded += data.length;
            playerStreams[slot] = new ByteArrayInputStream(data);
            playerTypeIds[slot] = typeId;
        }
        // Rewinds the cached stream so a new player reads from the start.
        playerStreams[slot].reset();
        if (players[slot] == null) {
            if (playerTypeIds[slot] == 6) 
            {
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                int streamByte;
                // ToneControl needs the whole tone sequence as a byte array, so the stream is
                // copied out.
                for(; (streamByte = playerStreams[slot].read()) != -1; bytestream.write(streamByte));
                players[slot] = Manager.createPlayer("device://tone");
                players[slot].realize();
                ((ToneControl) players[slot].getControl("ToneControl")).setSequence(bytestream.toByteArray());
            } 
            else 
            {
                players[slot] = Manager.createPlayer(playerStreams[slot], mimeTypes[playerTypeIds[slot]]);
            }
            players[slot].addPlayerListener(this);
        }
        prefetchPlayer(slot);
        // Loading and creating a player can take long, and restarting the frame clock keeps that
        // time out of the next delta.
        resetLastTime();
        return slot;
    }

    /**
     * Closes the player for soundId and frees its stream and slot; an unknown id does nothing.
     * bytesLoaded drops by the whole stream length, read after a reset.
     */
    public final void releasePlayer(int soundId) {
        int j;
        if ((j = findPlayerSlot(soundId)) != -1) {
            try {
                currentSound = -1;
                // Eviction may have closed this slot's player already.
                if (players[j] != null) {
                    closePlayer(j, false);
                }
                if (playerStreams[j] != null) {
                    playerStreams[j].reset();
                    bytesLoaded -= playerStreams[j].available();
                    playerStreams[j] = null;
                }
                playerSoundIds[j] = 0;
                // Only the last slot shrinks playerCount; freed slots lower down are reused by
                // allocatePlayerSlot.
                if (j == playerCount - 1) {
                    playerCount--;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Walks every slot up to capacity and releases each occupied one by its id.
     */
    public final void releaseAllPlayers() {
        for (int current = 0; current < playerSoundIds.length; current++) {
            if (playerSoundIds[current] != 0) {
                releasePlayer(playerSoundIds[current]);
            }
        }
    }

    /**
     * Replaces all six per-slot arrays with capacity-sized ones, keeping the first playerCount
     * entries.
     */
    private void growPlayerArrays(int capacity) {

        Player oldPlayers[] = players;
        boolean oldLooping[] = playerLooping;
        short oldSoundIds[] = playerSoundIds;
        short oldPlayCounts[] = playerPlayCounts;
        InputStream oldStreams[] = playerStreams;
        int oldTypeIds[] = playerTypeIds;
        players = new Player[capacity];
        playerSoundIds = new short[capacity];
        playerLooping = new boolean[capacity];
        playerPlayCounts = new short[capacity];
        playerStreams = new InputStream[capacity];
        playerTypeIds = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldLooping, 0, playerLooping, 0, playerCount);
            System.arraycopy(oldSoundIds, 0, playerSoundIds, 0, playerCount);
            System.arraycopy(oldPlayCounts, 0, playerPlayCounts, 0, playerCount);
            System.arraycopy(oldStreams, 0, playerStreams, 0, playerCount);
            System.arraycopy(oldTypeIds, 0, playerTypeIds, 0, playerCount);
        }
        playerCapacity = capacity;
    }

    /**
     * Linear search over the used slots; returns -1 when the id is not cached.
     */
    private int findPlayerSlot(int soundId) {
        int slot;
        for (slot = 0; slot < playerCount;) {
            if (playerSoundIds[slot] == soundId) {
                break;
            }
            slot++;
        }

        return slot < playerCount ? slot : -1;
    }

    private int allocatePlayerSlot() {
        int i;
        // A slot with an id of 0 or less is free. When none is free the table takes one more slot,
        // and its arrays grow by 5 slots when full.
        for (i = 0; i < playerCount && playerSoundIds[i] > 0; i++);
        // Example: with five used slots, capacity 5 and none free, the arrays grow to 10 and slot
        // 5 is returned.
        if (i == playerCount) {
            if (playerCount == playerCapacity) {
                growPlayerArrays(playerCapacity + 5);
            }
            playerCount++;
        }
        return i;
    }

    // evicts the least used prefetched players while too many are prefetched or memory is exceeded
    private void prefetchPlayer(int i) {
        int playerState;
        // A player already PREFETCHED or STARTED needs no prefetch.
        if (((playerState = players[i].getState()) != Player.PREFETCHED) && (playerState != Player.STARTED)) {
            for (; prefetchCount >= maxPrefetch || bytesLoaded > memoryLimit;) {
                int leastPlayed = -1;
                int fewestPlays = Integer.MAX_VALUE;
                for (int k = 0; k < playerCount; k++) {
                    // Candidates are the other non-null players that are prefetched or started, or
                    // any of them while memory is over the limit; the one with the fewest starts
                    // wins. If none qualifies, the new player is left unprefetched.
                    if (i != k && players[k] != null && ((playerState = players[k].getState()) == Player.PREFETCHED || playerState == Player.STARTED || bytesLoaded > memoryLimit) && playerPlayCounts[k] < fewestPlays) {

                        leastPlayed = k;
                        fewestPlays = playerPlayCounts[k];
                    }
                }

                if (leastPlayed == -1) {
                    return;
                }
                closePlayer(leastPlayed, deallocatePlayers);
            }

            try {
                players[i].prefetch();
                // A failed prefetch is not counted.
                prefetchCount++;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Takes a prefetched or started player out of prefetchCount. Under the memory limit with
     * dealloc set, the player is stopped and deallocated but kept; otherwise it is closed and its
     * slot emptied. Over the limit the slot's stream is dropped too, so it is read again on next
     * use.
     */
    private void closePlayer(int index, boolean dealloc) {
        int playerState;
        if (((playerState = players[index].getState()) == Player.PREFETCHED) || (playerState == Player.STARTED)) {
            prefetchCount--;
        }
        if (bytesLoaded > memoryLimit) {
            dealloc = false;
        }
        if (dealloc) {
            try {
                players[index].stop();
                players[index].deallocate();
            } catch (Exception ex) {
            }
        } else {
            players[index].close();
            players[index] = null;
        }
        if (bytesLoaded > memoryLimit && playerStreams[index] != null) {
            try {
                playerStreams[index].reset();
                bytesLoaded -= playerStreams[index].available();
                playerStreams[index] = null;
            } catch (Exception ex) {
            }
        }
    }

    public final void setSoftKeysEnabled(boolean enabled) {
        softKeysEnabled = enabled;
    }

    /**
     * Initialises sound and an eight-entry menu stack.
     */
    public final void initMenus(ResourceLoader loader) {
        initSound(loader);
        menuStack = new int[8];
    }

    /**
     * Run by the loader thread for load -1: sets up the key-sequence table, loads the menu table
     * and enables soft keys.
     */
    protected final void loadMenuData()  {
        initCheats();
        menuData = ResourceLoader.loadInts(131);
        resetEventBuffer();
        setSoftKeysEnabled(true);
    }

    /**
     * Writes a four-int record into the first slot at index 4, or into the second at 8 once the
     * first record's i1 is non-zero, and counts the call in element 2.
     */
    public final void pushEvent(int eventType, int i1, int i2, int actionCode) {
        int i = 4;
        if (eventBuffer[5] != 0) {
            i += 4;
        }
        eventBuffer[i++] = eventType;
        eventBuffer[i++] = i1;
        eventBuffer[i++] = i2;
        eventBuffer[i] = actionCode;
        eventBuffer[2]++;
    }

    /**
     * Creates the buffer on first use; afterwards zeroes it so no soft-key action remains.
     */
    public final void resetEventBuffer() {
        if (eventBuffer == null) {
            eventBuffer = new int[12];
            return;
        }
        for (int i = 0; i < eventBuffer.length; i++) {
            eventBuffer[i] = 0;
        }

    }

    /**
     * Runs the action stored for soft key 0 or 1, but only in the ready phase; returns false when
     * no action is stored.
     */
    public final boolean handleSoftKey(int key) {
        if ((state & 0xf0000000) != 0x20000000) {
            return false;
        }
        int code;
        if ((code = eventBuffer[4 + key * 4 + 3]) == 0) {
            return false;
        }
        performAction(code);
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Opens menu screen id. Entering from another group clears the menu stack and changes to the
     * menu group; within the group, only stale soft-key events are cleared. Screens without
     * behaviour bit 0x1000 are pushed on the stack. Key masks are cleared so the key that opened
     * the screen does not act on it.
     */
    public final int setScreen(int id) {
        keysPressed = 0L;
        keysReleased = 0L;
        keysDown = 0L;
        if ((state & 0xf000) != 8192) {
            clearMenuStack();
            changeState(8192);
        } else {
            resetEventBuffer();
        }
        screenId = id;
        menuItems = buildMenuItems(id);
        selectedItem = menuItems[3];
        int behavior = menuItems[1];
        if ((behavior & 0x1000) == 0) {
            menuStack[menuStackSize++] = id;
        }
        // When the state is not yet ready, handleStateBits enables the soft keys later, when
        // resetState sets the ready phase.
        if ((state & 0xf0000000) == 0x20000000) 
        {
            setSoftKeysEnabled(true);
        }
        return id;
    }

    /**
     * Pops two entries because showScreen pushes the screen it opens again. Example: stack [220,
     * 24] drops to empty and showScreen(220) leaves [220]. With one entry nothing happens.
     */
    public final void popMenu()
    {
        if (menuStackSize > 1) 
        {
            menuStackSize--;
            menuStackSize--;
            showScreen(menuStack[menuStackSize]);
        }
    }

    public final void clearMenuStack() {
        menuStackSize = 0;
    }

    /**
     * Replaces the stack with the given screen ids, the last one on top.
     */
    public final void setMenuStack(int stack[], int unused[]) {
        clearMenuStack();
        System.arraycopy(stack, 0, menuStack, 0, stack.length);
        menuStackSize = stack.length;
    }

    /**
     * The high 16 bits choose the command and the low 16 bits its argument. For example, 0x40058
     * shows screen 0x58 = 88, and 0x20000 | s changes to state s.
     */
    public final void handleCommand(int code) {
        switch (code & 0xffff0000) {
            default:
                break;

            // Restarts the startup chain at 0x1002 with elapsed reset, so the 8-second wait starts
            // over.
            case 0x10000:
                elapsed = 0L;
                changeState(4098);
                break;

            case 0x20000:
                changeState(code & 0xffff);
                break;

            case 0x40000:
                {
                    int screenIndex = code & 0xffff;
                    showScreen(screenIndex);
                    break;
                }
            case 0x80000:
                popMenu();
                break;

            case 0x100000:
                // An argument above 0 selects that item first; 0 activates the current selection.
                if ((code & 0xffff) > 0) {
                    selectedItem = code & 0xffff;
                }
                activateItem(selectedItem);
                break;

            case 0x200000:
                newGameRequested = true;
                // Sub-state 0 is what the game group restores on entry, so the new game starts
                // from its first step.
                savedSubState = 0;
                changeState(12288);
                break;

            case 0x400000:
                // When paused, the game group is simply re-entered at its saved sub-state.
                if (!paused) {
                    if (isGameFinished()) {
                        continueRequested = true;
                    } else {
                        newGameRequested = true;
                    }
                }
                changeState(12288);
                break;

            case 0x800000:
                shutdown();
                break;

            case 0x1000000:
                // isGameFinished returns false, so when not paused this starts a new game, and
                // when paused it opens screen 88.
                if (!isGameFinished() && !paused) {
                    performAction(0x200000);
                    break;
                }
                performAction(0x40058);
                break;

            case 0x2000000:
                if (paused) {
                    unpause();
                }
                // Abandons the saved game and shows the main menu.
                resources.clearSavedGame();
                clearMenuStack();
                showMainMenu();
                break;

            case 0x4000000:
                {
                    // Bits 8 to 15 hold the option index; the low byte goes to nextItemValue.
                    int itemIndex = (code & 0xff00) >> 8;
                    resources.setMenuValue(itemIndex, resources.nextItemValue(itemIndex, code & 0xff));
                    break;
                }
        }
    }

    /**
     * Runs the action stored in element 3 of item index.
     */
    public final void activateItem(int index) {
        int item = index * 4;
        int action = menuItems[4 + item + 3];
        performAction(action);
    }

    /**
     * Builds the item array for a screen from menuData. Behaviour low byte 1 filters items by
     * visibility, 2 adds generated option entries before the stored items, and any other value
     * copies the stored records as they are. Bit 0x200 reserves eight extra ints.
     */
    public final int[] buildMenuItems(int screenId) {
        boolean gameFinished = false;
        int itemCount = menuData[screenId + 2];
        int behaviorFlags = menuData[screenId + 1];
        int size = itemCount * 4 + 4;
        if ((behaviorFlags & 0x200) != 0) {
            size += 8;
        }
        int dynSlots = 0;
        if ((behaviorFlags & 0xff) == 2) {
            // With mask fixed at 1, only bit 0 is counted, so dynSlots is 1.
            int setCount = 0;
            int mask = 1;
            for (int bit = 4; bit >= 0; bit--) {
                if ((mask & 1 << bit) > 0) {
                    setCount++;
                }
            }

            dynSlots = setCount;
            size += dynSlots * 4;
        }
        int result[] = new int[size];
        if ((behaviorFlags & 0xff) == 1) 
        {
            // Outside the startup group, and unless the previous state was 0x1001, isGameFinished
            // decides whether -1 items show.
            if (prevState != 0x1001 && (state & 0xf000) != 0x1000) 
            {
                gameFinished = isGameFinished();
            }
            System.arraycopy(menuData, screenId, result, 0, 4);
            int src = screenId + 4;
            int dst = 4;
            for (int item = 0; item < itemCount; item++, src += 4)
            {
                int visibility = menuData[src + 2];
                // Visibility codes: -3 always hidden; -2 shown when isMenuItemShown allows it;
                // -1 shown only with a finished game or while paused, with its text switched on
                // pause.
                if (visibility == -3) 
                {
                    // Hidden items lower the count in the copied header and are not copied.
                    result[2]--;
                    continue;
                } 
                else if (visibility == -2) 
                {
                    if (!isMenuItemShown(menuData[src + 1], state, prevState)) 
                    {
                        result[2]--;
                        continue;
                    }
                } 
                else if (visibility == -1 && !gameFinished && !paused) 
                {
                    result[2]--;
                    continue;
                }
                System.arraycopy(menuData, src, result, dst, 4);
                if (visibility == -1) 
                {
                    // Such an item's text id becomes 203 while paused and 13 otherwise.
                    result[dst + 0] = paused ? 203 : 13;
                }
                dst += 4;
            }
        } 
        else if ((behaviorFlags & 0xff) == 2) 
        {
            result[0] = menuData[screenId + 0];
            result[1] = menuData[screenId + 1];
            result[2] = dynSlots + itemCount;
            result[3] = menuData[screenId + 3];
            int out = 0;
            for (int flag = 0; flag < resources.menuFlags.length; flag++) 
            {
                // Flag 0 and flags 5 and above get entries. A flag whose bit is in 0x10 would
                // become a number entry (0x8000000); the others become toggles (0x4000000), each
                // with the flag index in bits 8 to 15.
                if (flag >= 5 || (1 & 1 << flag) != 0) 
                {
                    result[4 + out * 4 + 0] = resources.getMenuId(flag);
                    if ((0x10 & 1 << flag) > 0) 
                    {
                        result[4 + out * 4 + 3] = 0x8000000 | flag << 8;
                    } 
                    else 
                    {
                        result[4 + out * 4 + 3] = 0x4000000 | flag << 8;
                    }
                    out++;
                }
            }

            if (itemCount > 0) 
            {
                System.arraycopy(menuData, screenId + 4, result, 4 + out * 4, itemCount * 4);
            }
        } 
        else 
        {
            // Copies the header and items, stopping at the end of menuData.
            System.arraycopy(menuData, screenId, result, 0, Math.min(size, menuData.length - screenId));
        }
        return result;
    }

    public final void showMainMenu() {
        showScreen(220);
    }

    /**
     * Menu navigation outside the ready menu group. Startup state 4097 opens screen 0, and the
     * key-waiting splash state opens the main menu on any key after 8 seconds. In menu states, a
     * phase-0 state is marked ready and a loading one is ignored. A ready one handles up and down
     * with wrap-around, select and back.
     */
    public final void handleMenuInput(long delta, int currentState, long held, long pressed) {
        if (currentState == 4097) {
            showScreen(0);
            resetState();
            return;
        }
        if (currentState == 0x20001004) {
            if (elapsed > 8000L && pressed > 0L) {
                showMainMenu();
                return;
            }
        } else if ((currentState & 0xf000) == 0x2000 || currentState == 0x20001001) {
            switch (currentState & 0xf0000000) {
                default:
                    break;

                case 0:
                    resetState();
                    return;

                case 0x10000000:
                    return;

                case 0x20000000:
                    // Up wraps from the first item to the last, and down wraps from the last to
                    // the first.
                    if ((pressed & 0x40000L) != 0L) {
                        if (selectedItem > 0) {
                            selectedItem--;
                            return;
                        }
                        selectedItem = menuItems[2] - 1;
                        return;
                    }
                    if ((pressed & 0x80000L) != 0L) {
                        if (selectedItem + 1 >= menuItems[2]) {
                            selectedItem = 0;
                            return;
                        }
                        selectedItem++;
                        return;
                    }
                    // 0x120000 matches either the select bit or the 0x20000 bit, so both activate
                    // the item.
                    if ((pressed & 0x120000L) != 0L) {
                        performAction(0x100000);
                        return;
                    }
                    if ((pressed & 0x10000L) != 0L) {
                        performAction(0x80000);
                    }
                    break;
            }
            return;
        }
        // The game group in phase 0 gets a soft-key event whose action 0x400dc shows screen 220,
        // the main menu.
        if ((currentState & 0xf000f000) == 12288) {
            pushEvent(43, 2, 0, 0x400dc);
        }
        dispatchEvent(delta, currentState, held, pressed);
    }

    /**
     * Menu screens in the ready phase and state 0x20001001 use the menu renderer; everything else
     * goes through drawFrame.
     */
    public final void drawState(Graphics graphics, int state) {
        if ((state & 0xf000f000) != 0x20002000 && state != 0x20001001) {
            drawFrame(graphics, state);
            return;
        }
        drawMenuScreen(graphics, state);
    }

    public static final int textWidth(int fontId, String s) {
        return textWidth(fontId, s, 0);
    }

    /**
     * Sums glyph widths from start up to the first newline or the end. Characters missing from the
     * font's alphabet use widths[0] because indexOf returns -1, and a negative font id measures 0.
     */
    public static final int textWidth(int fontId, String s, int start) {
        if (fontId < 0) {
            return 0;
        }
        String alphabet = ResourceLoader.fontChars[fontId];
        int length = s.length();
        int widths[] = ResourceLoader.fontWidths[fontId];
        int width = 0;
        int pos = start;
        do {
            if (pos >= length) {
                break;
            }
            char c;
            if ((c = s.charAt(pos)) == '\n') {
                break;
            }
            width += widths[alphabet.indexOf(c) + 1];
            pos++;
        } while (true);
        return width;
    }

    public static final void drawText(Graphics graphics, int fontId, String s, int x, int y, int anchor) {
        drawText(graphics, fontId, s, 0, x, y, anchor);
    }

    /**
     * Draws s with a bitmap font, one image per glyph with a per-glyph y offset, after skipping
     * skipLines lines. Each line is shifted left by its full width for RIGHT or by half for
     * HCENTER; VCENTER and BOTTOM move the text up by half a line or one line. Missing glyphs are
     * not drawn but still advance by widths[0], and a null graphics draws nothing.
     */
    public static final void drawText(Graphics graphics, int fontId, String s, int skipLines, int x, int y, int anchor) {
        if (fontId < 0) {
            return;
        }
        int fontEntry = ResourceLoader.fontIndex[fontId];
        int imgIndex = ResourceLoader.fontInfo[fontEntry + 7];
        int offsets[] = ResourceLoader.fontOffsets[imgIndex];
        Image img[] = ResourceLoader.fontImages[imgIndex];
        String alphabet = ResourceLoader.fontChars[fontId];
        int curX = x;
        int length = s.length();
        int widths[] = ResourceLoader.fontWidths[fontId];
        int lineHeight = ResourceLoader.fontLineHeights[fontId];
        boolean hCenter = (anchor & Graphics.HCENTER) != 0;
        boolean shiftLeft = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        // Starts one line above y because the first character is treated as a newline, which moves
        // to y and lays out the first line.
        int curY = y - lineHeight;
        int ch = '\n';
        int endIndex = 0;
        for(int numSkipped = skipLines; numSkipped-- > 0 && endIndex < length;)
        {
            if((endIndex = s.indexOf('\n', endIndex)) == -1)
            {
                break;
            }
            endIndex++;
        }
        // When the skipped lines reach the end of s, nothing is drawn.
        if(endIndex < 0 || endIndex >= length) 
        {
            return;
        }
        do
        {
            if(ch == '\n')
            {
                curX = x;
                if (shiftLeft) 
                {
                    int lineWidth = textWidth(fontId, s, endIndex);
                    if (hCenter) 
                    {
                        curX -= lineWidth / 2;
                    } 
                    else 
                    {
                        curX -= lineWidth;
                    }
                }
                curY += lineHeight;
            }
            else
            {
                int idx = alphabet.indexOf(ch);
                if (graphics != null && idx > -1) 
                {
                    graphics.drawImage(img[idx], curX, curY + offsets[(idx << 1) + 1], Graphics.TOP | Graphics.LEFT);
                }
                curX += widths[idx + 1];
            }
            if(endIndex == length)
            {
                break;
            }

            ch = s.charAt(endIndex++);
        } 
        while(true);

    }

    public final void initAll(ResourceLoader loader) {
        initMenus(loader);
    }

    public final void open(ResourceLoader loader) throws IOException {
        initAll(loader);
    }

    /**
     * Returns false in every case.
     */
    public final boolean isGameFinished() {
        return false;
    }

    /**
     * Pushes p on the front of the list in constant time; null is ignored.
     */
    public final void addPiece(Piece p) {
        if (p == null) 
        {
            return;
        } 
        else 
        {
            p.next = pieceHead;
            pieceHead = p;
            pieceCount++;
            return;
        }
    }

    public final void checkBoard() {
        if (pieceHead != null) {
            pieceHead.checkBoard();
        }
    }

    /**
     * Unlinks p. At the head this method updates pieceCount itself; elsewhere the unlink is left
     * to Piece.removeNext.
     */
    public final void removePiece(Piece p) {
        if (pieceHead == null) 
        {
            return;
        } 
        else 
        {
            if (pieceHead == p) 
            {
                pieceHead = pieceHead.next;
                pieceCount--;
            } 
            else 
            {
                pieceHead.removeNext(p);
            }
            return;
        }
    }

    /**
     * Hands the whole list to the head piece's release, then empties it.
     */
    public final void clearPieces() {
        if (pieceHead != null) {
            pieceHead.release();
        }
        pieceHead = null;
        pieceCount = 0;
    }

    /**
     * Run on the loader thread for load 1: loads the board graphics, sprites and the sine table,
     * stepping the progress bar after each.
     */
    public final void loadGameAssets() throws IOException {
        setLoadPercent(10);
        cursorSprite = AnimatedSprite.create(this, 38);
        setLoadPercent(20);
        backgrounds = new Image[3];
        for (int i = 0; i < 3; i++) {
            backgrounds[i] = ResourceLoader.loadImage(16 + i);
        }
        setLoadPercent(30);
        shadowImage = ResourceLoader.loadImage(23);
        setLoadPercent(40);
        digitsImage = ResourceLoader.loadImage(20);
        setLoadPercent(50);
        frameImage = ResourceLoader.loadImage(22);
        setLoadPercent(60);
        bottomImage = ResourceLoader.loadImage(21);
        setLoadPercent(70);
        messageSprite = AnimatedSprite.create(this, 27);
        messageSprite.setPosition(88, 104);
        setLoadPercent(80);
        idleSprite = AnimatedSprite.create(this, 25);
        setLoadPercent(85);
        dropSprite = AnimatedSprite.create(this, 40);
        setLoadPercent(90);
        effectSprite = AnimatedSprite.create(this, 43);
        blockSprite = new AnimatedSprite(ResourceLoader.loadImage(48), 16, 16);
        sineTable = ResourceLoader.loadBytes(5);
        movingPieces = new Piece[7];
        setLoadPercent(100);
    }

    public final void loadCurrentLevel() {
        setLoadPercent(1);
        loadLevelData(gameMode);
        setLoadPercent(100);
    }

    /**
     * Level records repeat every 50 stages.
     */
    public final void startCurrentLevel() {
        setLoadPercent(1);
        startLevel(stage % 50);
    }

    /**
     * Loads for stateId on the loader thread. Negative ids are startup loads. 1 loads game assets
     * and, if needed, the level data and the level; 2 reloads level data after a mode change; 3
     * starts the level; 4 only runs the progress bar. Other ids go to loadAsset.
     */
    public final void loadState(int stateId) throws IOException {
        switch (stateId) {
            default:
                loadAsset(stateId);
                break;

            // Here -5 fills nextBackground, which paintScreen swaps in once splashTime passes 4
            // seconds.
            case -5:
                if (nextBackground == null) 
                {
                    nextBackground = ResourceLoader.loadImage(3);
                    resources.resetMenu();
                }
                break;

            // After the splash, fonts, menu images and the saved progress are loaded.
            case -2:
                loadAsset(stateId);
                ResourceLoader.drawFonts();
                font = ResourceLoader.readInt(130);
                lineHeight = 16;
                titleImage = ResourceLoader.loadImage(50);
                tableArrowImage = ResourceLoader.loadImage(52);
                buttonImage = ResourceLoader.loadImage(51);
                arrowImage = ResourceLoader.loadImage(49);
                loadProgress();
                break;

            case -1:
                if (backgroundImage == null) 
                {
                    loadAsset(stateId);
                    backgroundImage = ResourceLoader.loadImage(0);
                    splashTime = 0;
                }
                break;

            case 1:
                loadGameAssets();
                if (previousMode != gameMode) 
                {
                    previousMode = gameMode;
                    loadCurrentLevel();
                }
                if (!levelStarted) 
                {
                    levelStarted = true;
                    startCurrentLevel();
                }
                break;

            case 2:
                loadCurrentLevel();
                if (!levelStarted) 
                {
                    levelStarted = true;
                    startCurrentLevel();
                }
                break;

            case 3:
                startCurrentLevel();
                break;

            case 4:
                loadAll();
                break;
        }
    }

    /**
     * Resets per-round counters and sprites; the score starts from savedScore only once, after a
     * restore.
     */
    public final void resetRound() {
        score = restoreScore ? savedScore : 0;
        restoreScore = false;
        movingCount = 0;
        dropCounter = 0;
        comboCount = 0;
        comboStep = 0;
        hasFloating = false;
        comboPending = false;
        idleTimer = 5000 + ResourceLoader.random(10000);
        idleSprite.setSequence(0);
        messageSprite.setSequence(0);
        messageTimer = 0;
        animating = false;
    }

    /**
     * In sub-state 7 the score already includes roundScore, banked in sub-state 5, so it is shown
     * alone.
     */
    public final void drawHud(Graphics g, int state) 
    {
        drawNumber(g, (state & 0xfff) != 7 ? score + roundScore : score, 30, 8, -1, Graphics.HCENTER);
        drawNumber(g, timeLeft / 1000, 146, 8, -1, Graphics.HCENTER);
        drawNumber(g, piecesLeft, 157, 35, -1, Graphics.HCENTER);
        drawNumber(g, stage + 1, 20, 35, -1, Graphics.HCENTER);
        // drawNumber leaves its last digit's clip set, so the full-screen clip is restored.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Paints by state. It is synchronized on this like update, so painting never interleaves with
     * an update run from another thread.
     */
    public final synchronized void paintScreen(Graphics g, int state)
    {
        if ((state & 0xf000) == 4096) 
        {
            // The startup background is replaced by nextBackground after four seconds of
            // splashTime.
            if (splashTime > 4000 && nextBackground != null) 
            {
                backgroundImage = nextBackground;
                nextBackground = null;
                clearColor = 0;
            }

            if (state == 0x20001004 && splashTime > 8000 && splashImage != null) 
            {
                drawCentered(g, state, splashImage, true, 0);
                backgroundImage = null;
                drawCursorBlink(g);
            } 
            else 
            {
                drawCentered(g, state, backgroundImage, true, clearColor);
            }
        } 
        else if ((state & 0xfffff000) == 0x20003000)
        {
            g.setClip(0, 0, 176, 208);
            // Sub-states 2 and 4, resolving and placing a piece, draw no message box, while 8
            // draws only the box.
            switch (state & 0xfff) {
                case 1:
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                    drawGameBoard(g, state);
                    drawEffects(g);
                    drawMessageBox(g);
                    break;

                case 2:
                case 4:
                    drawGameBoard(g, state);
                    drawEffects(g);
                    break;

                case 7:
                    drawGameBoard(g, state);
                    drawEffects(g);
                    drawMessageBox(g);
                    g.setColor(0xffffff);
                    // Underline under the edited name character, at the bottom of the first
                    // message line.
                    g.drawLine(8 + 16 + cursorX, boxTop + 16 + 2 + 2 * lineHeight, 8 + 16 + cursorX + cursorWidth, boxTop + 16 + 2 + 2 * lineHeight);
                    break;

                case 8:
                    drawMessageBox(g);
                    break;
            }
        } 
        else 
        {
            drawState(g, state);
        }
    }

    /**
     * Draws the background (one of three, changing every ten stages), frame, HUD, cursor shadow,
     * previews and board. Cells are drawn layer by layer, with rows 0 to 6 and columns 6 down to
     * 0, so nearer cells overdraw farther ones. Moving pieces are drawn right after the layer-0
     * piece of their cell.
     */
    private final void drawGameBoard(Graphics g, int state) {
        g.drawImage(backgrounds[(stage / 10) % 3], 0, 0, 0);
        g.drawImage(frameImage, 0, 0, 0);
        g.drawImage(bottomImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        drawHud(g, state);
        drawCursorShadow(g);
        int col, row;
        for (int i = 0; i < 3; i++) 
        {
            pieceQueue[i].drawPreview(g, 13 + i * 24, 180);
        }

        // The red bar blinks in 500 ms halves of timeLeft.
        if ((timeLeft / 500) % 2 == 0) 
        {
            g.setColor(0xff0000);
            g.drawLine(61, 206, 83, 206);
            g.drawLine(61, 205, 83, 205);
        }
        for (int layer = 0; layer < visibleLayers; layer++) 
        {
            for (row = 0; row < 7; row++) 
            {
                for (col = 6; col >= 0; col--) 
                {
                    if (board[col][row][layer] == null) 
                    {
                        continue;
                    }
                    board[col][row][layer].draw(g);
                    if (layer == 0 && movingCount > 0) 
                    {
                        for (int k = 0; k < 7; k++) 
                        {
                            if (movingPieces[k] != null && movingPieces[k].col == col && movingPieces[k].row == row) 
                            {
                                movingPieces[k].draw(g);
                            }
                        }

                    }
                }
            }
        }

        // The current piece is drawn big while the cursor is active, or while a type-6 piece is
        // still dropping.
        if (cursorIndex >= 0 || pieceQueue[3].type == 6 && dropTimer > 0) 
        {
            pieceQueue[3].drawBig(g);
        }
    }

    /**
     * Cursor positions 0 to 6 enter along a row from the left edge; 7 to 13 enter along a column
     * from the far edge. The shadow covers the free cells up to lastFreeCell.
     */
    private void drawCursorShadow(Graphics g) {
        if (cursorIndex >= 0 && !hasFloating) 
        {
            for (int i = 0; i <= lastFreeCell; i++) 
            {
                if (cursorIndex < 7) 
                {
                    // Each cell along the line steps 12 pixels right and 8 up. Example: with
                    // cursorIndex 2, cell 0 is drawn at (28, 111).
                    g.drawImage(shadowImage, 4 + i * 12 + cursorIndex * 12, 85 - i * 8 + cursorIndex * 8 + 10, 0);
                } 
                else 
                {
                    g.drawImage(shadowImage, 4 + (cursorIndex - 7) * 12 + (6 - i) * 12, 85 - (cursorIndex - 7) * 8 + (6 - i) * 8 + 10, 0);
                }
            }

        }
    }

    public final void drawLabel(Graphics graphics, int font, String text, int x, int y, int flags) {
        drawText(graphics, font, text, x, y, flags);
    }

    /**
     * Digits are 8 by 11 pixel cells in one strip image. Each digit is clipped to its cell with
     * the strip shifted by digit * 8. digits -1 means use as many as the value needs; for example
     * 305 gives 3 digits and divisor 100.
     */
    public final void drawNumber(Graphics graphics, int value, int x, int y, int digits, int anchor) {
        int divisor = 1;
        if (digits == -1) {
            int count = 1;
            for (int rest = value; rest / 10 > 0; rest /= 10) {
                count += 1;
            }

            digits = count;
        }
        for (int k = 0; k < digits - 1; k++) {
            divisor *= 10;
        }

        // HCENTER shifts left by half the digits' width and RIGHT by all of it; three digits
        // centred at 30 start at 18.
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= 8 * digits / 2;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            x -= 8 * digits;
        }
        for (int i = 0; i < digits; i++) {
            graphics.setClip(x, y, 8, 11);
            // Shifting the strip left by digit * 8 puts that digit's cell under the clip; leading
            // zeros are drawn when digits is fixed.
            graphics.drawImage(digitsImage, x - value / divisor * 8, y, Graphics.TOP | Graphics.LEFT);
            value %= divisor;
            divisor /= 10;
            x += 8;
        }
    }

    /**
     * Sets lastFreeCell to the index of the last free cell before the first occupied one on layer
     * 0, or -1 if the first cell is already occupied.
     */
    private void findLastFreeCell() {
        if (cursorIndex < 0) {
            return;
        }
        lastFreeCell = cursorIndex <= 6 ? 0 : 6;
        if (cursorIndex > 6) {
            for (; lastFreeCell >= 0 && board[cursorIndex - 7][lastFreeCell][0] == null; lastFreeCell--) {
            }

            // The scan runs from row 6 toward row 0, and 5 - index turns it into a count from the
            // entry edge. Example: rows 6 and 5 empty with row 4 occupied stops at 4 and gives 1.
            lastFreeCell = 5 - lastFreeCell;
            return;
        }
        for (; lastFreeCell <= 6 && board[lastFreeCell][cursorIndex][0] == null; lastFreeCell++) {
        }

        // Example: columns 0 to 2 empty with column 3 occupied stops at 3 and gives 2.
        lastFreeCell--;
    }

    /**
     * Adds the end-of-level bonuses to roundScore: 20 per whole second left, -15 per remaining
     * type 0 or 5 piece and -350 per type 1. When pieceCount is no more than the number of type-3
     * pieces, the clear bonus equals the whole total. Example: roundScore 500, chainBonus 100 and
     * 40 seconds give timeBonus 800, clearBonus 1400 and roundScore 2800.
     */
    final void computeScore()
    {
        timeBonus = 20 * (timeLeft / 1000);
        int blocked = 0;
        Piece p = pieceHead;
        do
        {
            if (p == null) 
            {
                break;
            }

            if (p.type == 0 || p.type == 5) 
            {
                piecePenalty -= 15;
            } 
            else if (p.type == 1) 
            {
                targetPenalty -= 350;
            } 
            else if (p.type == 3) 
            {
                blocked++;
            }
            p = p.next;
        } while (true);
        clearBonus = pieceCount <= blocked ? roundScore + chainBonus + timeBonus + piecePenalty + targetPenalty : 0;
        roundScore += clearBonus + chainBonus + timeBonus + piecePenalty + targetPenalty;
        if (roundScore < 0) {
            roundScore = 0;
        }
    }

    /**
     * Advances every animation by delta. animating ends true if any listed piece is still moving,
     * and moving pieces whose animation ends are dropped from their slots.
     */
    public final void animatePieces(long delta) {

        Piece p = pieceHead;
        animating = false;
        for (; p != null; p = p.next) {
            animating |= p.animate(delta);
        }

        for (int i = 0; i < 4; i++) {
            pieceQueue[i].animate(delta);
        }

        if (movingCount > 0) 
        {
            for (int i = 0; i < 7; i++) 
            {
                if (movingPieces[i] != null && !movingPieces[i].animate(delta)) 
                {
                    movingPieces[i] = null;
                    movingCount--;
                }
            }

        }
    }

    /**
     * Stores p in the first empty moving slot; it expects fewer than seven pieces to be moving
     * already.
     */
    public final void addMovingPiece(Piece p) {
        int index = 0;
        while (movingPieces[index] != null) {
            index++;
        }

        movingPieces[index] = p;
        movingCount++;
    }

    /**
     * Runs a type-6 drop and returns true while the timer was running at entry, so sub-state 2
     * waits. When the timer ends, the piece just beyond the cleared line is set to state 2 and
     * scored: 30 for types 0, 3 and 5, 700 for type 1. The placeholder cells are emptied and the
     * current piece is marked state 3.
     */
    public final boolean updateDropTimer(long delta) {
        if (dropTimer > 0) {
            dropSprite.update(delta);
            dropTimer = (int) (dropTimer - delta);
            if (dropTimer <= 0) {
                if (lastFreeCell < 6) 
                {
                    Piece p = savedCursor < 7 ? board[lastFreeCell + 1][savedCursor][0] : board[savedCursor - 7][6 - (lastFreeCell + 1)][0];
                    // Any sound except id 0 is stopped; the hit sound plays only when nothing is
                    // playing.
                    if (getCurrentSound() != 0) {
                        stopSounds();
                    }
                    if (p != null) {
                        p.state = 2;
                        p.setAnim(1);
                        if (getCurrentSound() == -1) {
                            playSound(1, 66, 1, false);
                        }
                        int points = 0;
                        switch (p.type) {
                            case 0:
                            case 3:
                            case 5:
                                points = 30;
                                break;

                            case 1:
                                points = 700;
                                break;
                        }
                        // Screen position of the cell, lifted 10 pixels per layer, where the
                        // points float up.
                        spawnEffect(5 + p.col * 12 + p.row * 12 + 11, 86 - p.col * 8 + p.row * 8 - 10 * p.level, points, 0);

                        roundScore += points;
                    }
                }
                for (int k = 0; k < lastFreeCell + 1; k++) {
                    int col = savedCursor < 7 ? k : savedCursor - 7;
                    int row = savedCursor < 7 ? savedCursor : 6 - k;
                    board[col][row][0] = null;
                }

                pieceQueue[3].state = 3;
            }
            return true;
        }
        return false;
    }

    /**
     * Stops and releases every sound, releases the held keys so none stays down while hidden, then
     * pauses.
     */
    public final void hideNotify() {
        stopSounds();
        releaseSounds();
        releaseAllPlayers();
        releaseAllKeys();
        pause();
    }

    /**
     * Releases the cached players for sound ids 64 to 70, the effects this class plays.
     */
    public final void releaseSounds() {
        releasePlayer(64);
        releasePlayer(65);
        releasePlayer(66);
        releasePlayer(67);
        releasePlayer(68);
        releasePlayer(69);
        releasePlayer(70);
    }

    /**
     * Steps the progress bar to 100 without loading anything.
     */
    public final void loadAll() 
    {
        try 
        {
            setLoadPercent(10);
            setLoadPercent(20);
            setLoadPercent(30);
            setLoadPercent(40);
            setLoadPercent(50);
            setLoadPercent(60);
            setLoadPercent(70);
            setLoadPercent(80);
        } 
        catch (Exception ex) { }
        setLoadPercent(100);
    }

    /**
     * Feeds releases for the mapped key codes, so keysDown is cleared at the next frame.
     */
    private void releaseAllKeys() 
    {
        keyReleased(-2);
        keyReleased(-5);
        keyReleased(-1);
        keyReleased(-3);
        keyReleased(-4);
        keyReleased(50);
        keyReleased(52);
        keyReleased(53);
        keyReleased(54);
        keyReleased(56);
        keyReleased(0);
        keyReleased(-12);
        keyReleased(-7);
        keyReleased(35);
    }

    /**
     * Advances one frame. Pending action bits run first, then the state's group decides what
     * happens. Phase-0 menu and game states are set up, ready menus take navigation, and the ready
     * game state runs the level's sub-state machine. States not handled fall through to
     * handleMenuInput.
     */
    public final synchronized void update(long delta, int currentState, long held, long pressed)
    {
        splashTime = (int) (splashTime + delta);
        
        // Each action handler clears all pending bits, so only the first set bit in this order
        // takes effect in a frame.
        if ((pendingActions & 1) > 0){timerPaused = !timerPaused;pendingActions = 0;}
        if ((pendingActions & 0x10) > 0){visibleLayers++;if (visibleLayers > 3) {visibleLayers = 3;}pendingActions = 0;}
        if ((pendingActions & 0x20) > 0){visibleLayers--;if (visibleLayers < 0) {visibleLayers = 0;}pendingActions = 0;}
        if ((pendingActions & 0x40) > 0)
        {
            for (int row = 0; row < 7; row++) 
            {
                for (int col = 6; col >= 0; col--) 
                {
                    if (board[col][row][0] != null) 
                    {
                        board[col][row][0].type = 5;
                        board[col][row][0].setAnim(0);
                    }
                }
            }

            pendingActions = 0;
        }
        if ((pendingActions & 0x80) > 0){
            setSubState(8);
            previewStep = 0;
            pendingActions = 0;
        }

        // group keeps the phase nibble, so 8192 and 12288 match only phase-0 menu and game states,
        // which are set up once.
        int group = currentState & 0xf000f000;
        int subState = currentState & 0xfff;
        switch(group)
        {
            case 8192: 
                switch(subState)
                {
                    // Menu sub-state 11 opens screen 284.
                    case 11: 
                        showScreen(284);
                        handleMenuInput(delta, currentState, held, pressed);
                        return;

                    default: 
                        stopSounds();
                        splashImage = null;
                        handleMenuInput(delta, currentState, held, pressed);
                        return;
                }

            // Game-group setup runs in order. pendingNext jumps to the intro, the first entry
            // loads game assets and a mode change reloads level data. Otherwise the message for
            // the sub-state is prepared before resetState makes it ready.
            case 12288:
                handleMenuInput(delta, currentState, held, pressed);
                if (pendingNext) {
                    // Stage 50 goes to sub-state 10 instead of the intro.
                    setSubState(stage != 50 ? 1 : 10);
                    pendingNext = false;
                    return;
                }
                if (!gameAssetsLoaded) {
                    gameAssetsLoaded = true;
                    startNextState(1);
                    return;
                }
                if (previousMode != gameMode) {
                    previousMode = gameMode;
                    startNextState(2);
                    return;
                }
                switch (subState) {
                    case 1:
                        levelInPlay = true;
                        // The level is started on the loader thread, and startLevel sets the intro
                        // text itself.
                        if (!levelStarted) {
                            levelStarted = true;
                            startNextState(3);
                            return;
                        }
                        updateLevelText();
                        break;

                    case 3:
                        buildScoreText();
                        showMessage(getString(272), scoreLabels, 4, scoreValues);
                        break;

                    case 5:
                        levelInPlay = false;
                        playSound(1, 68, 1, false);
                        // A second line is shown only when the total ranks in the high-score
                        // table.
                        showMessage(getString(264),
                                resources.getRank(gameMode, score + roundScore) >= 0 ? getString(265) : null, 1, null);
                        break;

                    case 6:
                        showMessage(getString(clearBonus > 0 ? 280 : 279), null, 4, null);
                        break;

                    case 7:
                        showMessage(getString(266), (resources.getRank(gameMode, score) + 1) + ". " + (new String(nameChars)), 4, null);
                        cursorX = textWidth(font,
                                (resources.getRank(gameMode, score) + 1) + ". " + (new String(nameChars, 0, nameIndex))) - 1;
                        break;

                    case 8:
                        switch (previewStep) {
                            case 0:
                                showMessage(getString(264), null, 1, null);
                                break;

                            case 1:
                                showMessage(getString(264), getString(265), 1, null);
                                break;

                            case 2:
                                buildScoreText();
                                // Preview messages use fixed sample values.
                                showMessage(getString(272), scoreLabels, 4, "88888\n88888\n88888\n88888\n88888\n88888");
                                break;

                            case 3:
                                showMessage(getString(280), null, 4, null);
                                break;

                            case 4:
                                showMessage(getString(279), null, 4, null);
                                break;

                            case 5:
                                showMessage(getString(266), "8. WWW", 4, null);
                                break;

                            case 6:
                                {
                                    String ms = getString(gameMode != 1 ? 283 : 284);
                                    // The two characters starting at the first '8' in the text are
                                    // replaced with the number.
                                    int xIndex = ms.indexOf("8");
                                    ms = ms.substring(0, xIndex) + 88 + ms.substring(xIndex + 2);
                                    showMessage(getString(281) + " " + 88, ms, 4, null);
                                    break;
                                }

                            case 7:
                                showMessage(getString(285), null, 4, null);
                                break;

                            case 8:
                                showMessage(getString(286), null, 4, null);
                                break;
                        }
                        break;

                    case 9:
                        showMessage(getString(285), null, 4, null);
                        break;

                    case 10:
                        showMessage(getString(282), getString(286), 4, null);
                        break;

                    case 12:
                        startNextState(4);
                        return;
                }
                // Setup done; the next frame runs the ready state.
                resetState();
                return;

            case 0x20001000:
                // After 8 seconds with the splash up, a held key continues. A stored record 1,
                // which performAction writes when a language is picked, is applied and startup
                // goes on. Otherwise state 0x200B opens screen 284 through menu sub-state 11.
                if (currentState == 0x20001004 && splashTime > 8000 && splashImage != null && held != 0L) 
                {
                    byte data[];
                    if ((data = resources.loadData(1)) != null) 
                    {
                        resources.pendingLanguage = new String(data);
                        resources.applySavedLanguage(50, 25);
                        handleMenuInput(delta, currentState, held, pressed);
                        return;
                    } 
                    changeState(8203);
                    return;
                } 
                handleMenuInput(delta, currentState, held, pressed);
                break;

            case 0x20002000:
                // Screen 112 shows high scores: left and right switch between tables 0 and 1,
                // select runs the current item, and up and down scroll.
                if (screenId == 112) {
                    if ((pressed & 0x10000L) > 0L && selectedSlot > 0) {
                        selectedSlot = 0;
                        showHighScores();
                        needsRepaint = true;
                    } else if ((pressed & 0x20000L) > 0L && selectedSlot == 0) {
                        selectedSlot = 1;
                        showHighScores();
                        needsRepaint = true;
                    } else if ((pressed & 0x100000L) != 0L) {
                        performAction(0x100000);
                        needsRepaint = true;
                    }
                    scrollList(pressed);
                    return;
                }
                // Unlike in handleMenuInput, the selection here stops at the ends instead of
                // wrapping.
                if ((pressed & 0x40000L) != 0L && selectedItem > 0) {
                    selectedItem--;
                    needsRepaint = true;
                } else if ((pressed & 0x80000L) != 0L && selectedItem + 1 < menuItems[2]) {
                    selectedItem++;
                    needsRepaint = true;
                } else if ((pressed & 0x120000L) != 0L) {
                    performAction(0x100000);
                    needsRepaint = true;
                } else if ((pressed & 0x10000L) != 0L) {
                    performAction(0x80000);
                    needsRepaint = true;
                }
                // Screens 36, 44, 52 and 60 are text pages built by showList and scroll while a
                // key is held; other lists scroll only to keep the selection visible.
                if (screenId != 36 && screenId != 44 && screenId != 52 && screenId != 60) {
                    scrollListToCursor(pressed);
                    return;
                }
                scrollList(held);
                return;

            case 0x20003000:
                // The idle animation plays once idleTimer runs out and restarts the timer when it
                // finishes.
                idleTimer = (int)(idleTimer - delta);
                if(idleTimer < 0 )
                {
                    idleSprite.update(delta);
                    if(idleSprite.isFinished())
                    {
                        idleTimer = 5000 + ResourceLoader.random(10000);
                        idleSprite.setSequence(0);
                    }
                }
                switch (subState) {
                    default:
                    break;

                    // Sub-state 0 restarts the level through the intro.
                    case 0:
                        levelStarted = false;
                        setSubState(1);
                        return;

                    case 1:
                        // Intro message: select starts play in sub-state 4, and up and down
                        // scroll.
                        if ((pressed & 0x100000L) > 0L) 
                        {
                            setSubState(4);
                        } 
                        scrollMessage(pressed);
                        return;

                    // Resolving a placement: the drop timer, animations and the combo banner must
                    // finish before the board is checked and scored.
                    case 2:
                        updateEffects(delta);
                        animatePieces(delta);
                        if (messageTimer > 0) 
                        {
                            messageSprite.update(delta);
                            messageTimer = (int) (messageTimer - delta);
                        }
                        if (updateDropTimer(delta)) 
                        {
                            return;
                        } 
                        if (animating) 
                        {
                            return;
                        } 
                        checkBoard();
                        if (comboPending) 
                        {
                            // prevStep lets comboStep rise at most once per scoring pass. Each
                            // scorable piece's points are multiplied by the running comboCount, so
                            // two 10-point pieces give 10 and 20. From the second pass on, gains
                            // also count as chain bonus and show the banner for 2 seconds.
                            int prevStep = comboStep;
                            for (Piece p = pieceHead; p != null; p = p.next) 
                            {
                                int points;
                                if (p.scorable && (points = p.getScore()) != 0) 
                                {
                                    comboCount++;
                                    int gained = points * comboCount;
                                    playSound(1, 64, 1, false);
                                    if (comboStep == prevStep) 
                                    {
                                        comboStep++;
                                    }
                                    if (comboStep > 1) 
                                    {
                                        chainBonus += gained;
                                        playSound(1, 67, 1, false);
                                        messageTimer = 2000;
                                        messageSprite.setSequence(0);
                                    }
                                    roundScore += gained;
                                    spawnEffect(5 + p.col * 12 + p.row * 12 + 11, 86 - p.col * 8 + p.row * 8 - 10 * p.level, gained, 0);
                                }
                            }

                            comboPending = false;
                        }
                        updateRound();
                        return;

                    // Level summary: select banks roundScore and moves to the next stage's intro,
                    // or to the final message after stage 50.
                    case 3:
                        if ((pressed & 0x100000L) > 0L) 
                        {
                            levelStarted = false;
                            score += roundScore;
                            stage++;
                            setSubState(stage != 50 ? 1 : 10);
                        } 
                        scrollMessage(pressed);
                        return;

                    // Playing: time-out ends the game first, then pending level-end and piece
                    // actions are handled, then cursor moves and placement. Finally the timer
                    // counts down unless it is paused.
                    case 4:
                        updateEffects(delta);
                        animatePieces(delta);
                        if (timeLeft <= 0) 
                        {
                            setSubState(5);
                            return;
                        } 
                        if ((pendingActions & 2) > 0) 
                        {
                            pendingActions = 0;
                            stage++;
                            computeScore();
                            setSubState(6);
                            return;
                        } 
                        if ((pendingActions & 4) != 0) 
                        {
                            pieceQueue[3].type = 6;
                            pieceQueue[3].setAnim(0);
                            pendingActions = 0;
                        } 
                        else if ((pendingActions & 8) != 0) 
                        {
                            timeLeft = 10000;
                            pendingActions = 0;
                        }
                        // Left and right share holdTime: a press moves the cursor once, and after
                        // 400 ms of holding it moves every frame.
                        if ((held & 0x30000L) > 0L) 
                        {
                            holdTime = (int) (holdTime + delta);
                        } 
                        else 
                        {
                            holdTime = 0;
                        }
                        if ((pressed & 0x20000L) > 0L || (held & 0x20000L) > 0L && holdTime > 400) 
                        {
                            moveCursorRight();
                        } 
                        else if ((pressed & 0x10000L) > 0L || (held & 0x10000L) > 0L && holdTime > 400) 
                        {
                            moveCursorLeft();
                        } 
                        else if ((pressed & 0x100000L) > 0L && placePiece()) 
                        {
                            // The cursor is hidden while the piece resolves and restored from
                            // savedCursor by updateRound.
                            savedCursor = cursorIndex;
                            cursorIndex = -1;
                            if (pieceQueue[3].type != 6) 
                            {
                                playSound(1, 70, 1, false);
                            } 
                            else 
                            {
                                playSound(1, 69, 1, false);
                            }
                            setSubState(2);
                        }
                        if (!timerPaused) 
                        {
                            timeLeft = Math.max(0, timeLeft - (int) delta);
                            return;
                        }
                        break;

                    // Time over: select banks the round. A ranking total goes to name entry
                    // starting at 'A', otherwise the game returns to the main menu.
                    case 5:
                        if ((pressed & 0x100000L) != 0L) 
                        {
                            score += roundScore;
                            if (resources.getRank(gameMode, score) >= 0) 
                            {
                                nameChars = new char[3];
                                nameChars[0] = 'A';
                                nameIndex = 0;
                                cursorWidth = textWidth(font, "" + nameChars[nameIndex]) - 1;
                                setSubState(7);
                                return;
                            } 
                            unpause();
                            showScreen(220);
                            return;
                        }
                        break;

                    case 6:
                        if ((pressed & 0x100000L) > 0L) 
                        {
                            setSubState(3);
                            return;
                        }
                        break;

                    case 7:
                        // Up steps through A to Z, then space, then A again; down runs the other
                        // way.
                        if ((pressed & 0x40000L) > 0L) 
                        {
                            if (nameChars[nameIndex] == ' ') 
                            {
                                nameChars[nameIndex] = 'A';
                            } 
                            else if (nameChars[nameIndex] == 'Z') 
                            {
                                nameChars[nameIndex] = ' ';
                            } 
                            else 
                            {
                                nameChars[nameIndex]++;
                            }
                            showMessage(getString(266), (resources.getRank(gameMode, score) + 1) + ". " + (new String(nameChars)), 4, null);
                            cursorWidth = textWidth(font, "" + nameChars[nameIndex]) - 1;
                        } 
                        else if ((pressed & 0x80000L) > 0L) 
                        {
                            if (nameChars[nameIndex] == ' ') 
                            {
                                nameChars[nameIndex] = 'Z';
                            } else if (nameChars[nameIndex] == 'A') 
                            {
                                nameChars[nameIndex] = ' ';
                            } else 
                            {
                                nameChars[nameIndex]--;
                            }
                            showMessage(getString(266), (resources.getRank(gameMode, score) + 1) + ". " + (new String(nameChars)),
                                    4, null);
                            cursorWidth = textWidth(font, "" + nameChars[nameIndex]) - 1;
                        } 
                        else if ((pressed & 0x10000L) > 0L && nameIndex > 0) 
                        {
                            // Left and right move among the three characters, and an unset
                            // character becomes a space when reached.
                            nameIndex--;
                            if (nameChars[nameIndex] == 0) 
                            {
                                nameChars[nameIndex] = ' ';
                            }
                            cursorWidth = textWidth(font, "" + nameChars[nameIndex]) - 1;
                            cursorX = textWidth(font, "" + (resources.getRank(gameMode, score) + 1) + ". " + (new String(nameChars, 0, nameIndex)));
                        } 
                        else if ((pressed & 0x20000L) > 0L && nameIndex < 2) 
                        {
                            nameIndex++;
                            if (nameChars[nameIndex] == 0) 
                            {
                                nameChars[nameIndex] = ' ';
                            }
                            cursorWidth = textWidth(font, "" + nameChars[nameIndex]) - 1;
                            cursorX = textWidth(font, "" + (resources.getRank(gameMode, score) + 1) + ". " + (new String(nameChars, 0, nameIndex)));
                        }
                        if ((pressed & 0x100000L) > 0L) 
                        {
                            int nameLength;
                            // The name ends before the first unset character and has at least one
                            // letter.
                            for (nameLength = 1; nameLength < 3 && nameChars[nameLength] != 0; nameLength++) 
                            {
                            }
                            int scores[] = new int[1];
                            scores[0] = score;
                            resources.saveName(gameMode, new String(nameChars, 0, nameLength), scores);
                            try {
                                resources.saveScores();
                            } catch (IOException ex) {
                            }
                            unpause();
                            selectedSlot = gameMode;
                            showScreen(112);
                            // The stack [220, 112] makes back from the table return to the main
                            // menu.
                            setMenuStack(new int[]{220, 112}, null);
                            return;
                        }
                        break;

                    case 8:
                        if ((pressed & 0x100000L) > 0L) 
                        {
                            previewStep++;
                            // Preview steps 0 to 6 each show one message; after step 6 the game
                            // returns to the intro.
                            setSubState(previewStep <= 6 ? 8 : 1);
                            return;
                        } 
                        scrollMessage(pressed);
                        break;

                    case 9:
                        if ((pressed & 0x100000L) > 0L) 
                        {
                            // No move left: select goes to the time-over step.
                            setSubState(5);
                            scrollMessage(pressed);
                        } 
                        else 
                        {
                            scrollMessage(pressed);
                        }
                        return;

                    case 10:
                        if ((pressed & 0x100000L) > 0L) 
                        {
                            // Final message after stage 50: select returns to the intro.
                            setSubState(1);
                            scrollMessage(pressed);
                        } 
                        else 
                        {
                            scrollMessage(pressed);
                        }
                        return;

                    case 12:
                        levelStarted = false;
                        setSubState(1);
                        return;
                }
                return;

            default:
                break;
        }
        // Startup and loading states, and menu and game states not handled above, go to
        // handleMenuInput.
        handleMenuInput(delta, currentState, held, pressed);
    }

    /**
     * Steps the cursor back one entry position, stopping at 0, and moves the current piece just
     * outside that line: column -1 for row entries, row 7 for column entries.
     */
    public final void moveCursorLeft() {
        if (cursorIndex > 0) {
            cursorIndex--;
            findLastFreeCell();
            pieceQueue[3].onLeft = cursorIndex < 7;
            if (pieceQueue[3].type == 2) {
                pieceQueue[3].setAnim(0);
            }
        } else {
            return;
        }
        if (cursorIndex < 7) {
            pieceQueue[3].col = -1;
            pieceQueue[3].row = cursorIndex;
        } else {
            pieceQueue[3].row = 7;
            pieceQueue[3].col = cursorIndex - 7;
        }
    }

    /**
     * Same as moveCursorLeft in the other direction, stopping at 13.
     */
    public final void moveCursorRight() {
        if (cursorIndex < 13) {
            cursorIndex++;
            findLastFreeCell();
            pieceQueue[3].onLeft = cursorIndex < 7;
            if (pieceQueue[3].type == 2) {
                pieceQueue[3].setAnim(0);
            }
        } else {
            return;
        }
        if (cursorIndex < 7) {
            pieceQueue[3].col = -1;
            pieceQueue[3].row = cursorIndex;
        } else {
            pieceQueue[3].row = 7;
            pieceQueue[3].col = cursorIndex - 7;
        }
    }

    /**
     * Redraws the menu only when needsRepaint is set, relying on the off-screen buffer to keep the
     * last drawing between frames.
     */
    public final void drawMenuScreen(Graphics graphics, int state) {
        if (!needsRepaint) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        if (titleImage == null) {
            graphics.setColor(9470566);
            graphics.fillRect(0, 0, 176, 208);
        }
        if (titleImage != null) {
            graphics.drawImage(titleImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        }
        drawList(graphics);
        if (screenId == 112) {

            // The 6 by 10 clip shows the right-hand six pixels of the arrow image at x 153 for
            // table 0, and the left-hand six at x 17 for table 1.
            if (selectedSlot == 0) {

                graphics.setClip(153, 76, 6, 10);
                graphics.drawImage(tableArrowImage, 147, 76, 0);
            } else {

                graphics.setClip(17, 76, 6, 10);
                graphics.drawImage(tableArrowImage, 17, 76, 0);
            }
        }
        needsRepaint = false;
    }

    /**
     * Draws the loading screen with a progress bar and a text chosen by messageId. With 16-pixel
     * lines, two lines start at (208 - 16) >> 1 = 96 and 112, and a single line is also drawn at
     * 96.
     */
    public final void drawLoadingScreen(Graphics graphics, int messageId, int percent) {
        graphics.setClip(0, 0, 176, 208);
        if (titleImage == null) {
            graphics.setColor(9470566);
            graphics.fillRect(0, 0, 176, 208);
        }
        if (titleImage != null) {
            graphics.drawImage(titleImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (percent > 0) {
            graphics.setColor(0);
            // Percent 1 gives an empty bar and 100 a 59-pixel bar.
            graphics.fillRect(58, 188, (percent - 1) * 60 / 100, 6);
            graphics.setColor(0xffffff);
            graphics.drawLine(58, 188, 118, 188);
            graphics.drawLine(58, 188, 58, 194);
            graphics.setColor(0);
            graphics.drawLine(118, 188, 118, 194);
            graphics.drawLine(58, 194, 118, 194);
        }
        String s;

        switch (messageId) 
        {
            case 1:
                s = getString(269);
                break;

            case 2:
                s = getString(268);
                break;

            case 3:
                s = getString(270);
                break;

            case 4:
                s = getString(271);
                break;
            default:
                s = getString(267);
                break;
        }
        if (s != null) 
        {
            if (s.indexOf("\n") != -1) 
            {
                String lines[] = ResourceLoader.splitLines(s);
                for (int k = 0; k < lines.length; k++) 
                {
                    drawLabel(graphics, font, lines[k], 88,
                            (208 - (lineHeight * lines.length >> 1) >> 1) + lineHeight * k, Graphics.TOP | Graphics.HCENTER);
                }

            } 
            else 
            {
                drawLabel(graphics, font, s, 88, 208 - lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    /**
     * Reads 50 records, each with a two-byte big-endian length, from resource 6 for mode 0 or 7
     * otherwise; progress rises 2 percent per record.
     */
    private void loadLevelData(int mode) {
        byte data[] = ResourceLoader.loadBytes(mode == 0 ? 6 : 7);
        levelData = new byte[50][];
        int offset = 0;
        for (int i = 0; i < 50; i++) {
            levelData[i] = new byte[((0xff & data[offset++]) << 8) + (0xff & data[offset++])];
            System.arraycopy(data, offset, levelData[i], 0, levelData[i].length);
            offset += levelData[i].length;
            setLoadPercent((i + 1) * 100 / 50);
        }
    }

    /**
     * Record layout: pieces byte, time in seconds, schedule entry count, schedule entries, then
     * 5-byte piece entries until the end.
     */
    private void startLevel(int level) {
        dropCounter = 0;
        comboCount = 0;
        comboStep = 0;
        hasFloating = false;
        comboPending = false;
        idleTimer = 5000 + ResourceLoader.random(10000);
        idleSprite.setSequence(0);
        messageSprite.setSequence(0);
        messageTimer = 0;
        animating = false;

        // The pieces of the previous level are released before the record is read.
        clearPieces();
        setLoadPercent(10);
        byte b[] = levelData[level];
        int byteOffset = 0;
        piecesLeft = b[byteOffset++] & 0xff;
        // Level time is stored in whole seconds.
        timeLeft = (b[byteOffset++] & 0xff) * 1000;
        int entryCount = b[byteOffset++];
        // The piece schedule is static in Piece and shared by all its instances.
        Piece.scheduleOptions = new byte[entryCount][][];
        Piece.scheduleStarts = new short[entryCount];
        Piece.scheduleWeights = new short[entryCount][];
        setLoadPercent(20);
        for (int i = 0; i < entryCount; i++) 
        {
            Piece.scheduleStarts[i] = (short) (b[byteOffset++] & 0xff);

            byte optionCount = b[byteOffset++];
            Piece.scheduleOptions[i] = new byte[optionCount][];
            Piece.scheduleWeights[i] = new short[optionCount];
            for (int j = 0; j < optionCount; j++) 
            {
                // Each option is a type byte, a weight byte and a length byte followed by its
                // colours. The stored array keeps the type and the colours, not the weight or
                // length.
                int len = 1 + b[byteOffset + 2];

                byte data[] = new byte[len];
                // Example: option bytes t, w, 2, c1, c2 give weight w and data t, c1, c2,
                // consuming five bytes.
                data[0] = b[byteOffset++];
                Piece.scheduleWeights[i][j] = (short) (b[byteOffset++] & 0xff);
                System.arraycopy(b, byteOffset + 1, data, 1, len - 1);
                Piece.scheduleOptions[i][j] = data;
                byteOffset += len;
            }
        }
        setLoadPercent(30);
        // Dealing restarts from the beginning of the schedule.
        Piece.dealtCount = 0;
        Piece.scheduleEntry = -1;
        cursorIndex = 0;
        pieceQueue = new Piece[4];
        // Four deals fill the queue; the first piece dealt ends at index 3 and starts at row 0.
        for (int i = 0; i < 4; i++) 
        {
            addPieceToQueue();
        }
        pieceQueue[3].col = -1;
        pieceQueue[3].row = 0;
        pieceQueue[3].level = 0;
        pieceQueue[3].onLeft = true;
        setLoadPercent(40);
        board = new Piece[7][7][3];
        int targetCount = 0;
        setLoadPercent(50);
        for (; byteOffset < b.length;) 
        {
            // Each remaining five-byte entry becomes a board piece, and type 1 pieces are counted
            // as targets.
            Piece p = new Piece(this, b[byteOffset++], b[byteOffset++], b[byteOffset++], b[byteOffset++], b[byteOffset++]);
            if (p.type == 1) {
                targetCount++;
            }
            p.init();
            addPiece(p);
        }

        setLoadPercent(60);
        if (gameMode == 1) {
            piecesLeft = targetCount;
        }
        setLoadPercent(70);
        // Each full 50 stages cuts the time by 15 percent: 60 seconds become 51 at stage 50 and
        // 43.35 at stage 100.
        for (int i = 0; i < stage / 50; i++) 
        {
            timeLeft = (timeLeft * 85) / 100;
        }
        setLoadPercent(80);
        roundScore = 0;
        chainBonus = 0;
        timeBonus = 0;
        piecePenalty = 0;
        targetPenalty = 0;
        updateLevelText();
        setLoadPercent(90);
        findLastFreeCell();
        clearEffects();
        setLoadPercent(100);
    }

    /**
     * The two characters starting at the first '8' in the level text are replaced by the first
     * byte of the level record, its piece count.
     */
    public final void updateLevelText() {
        String ms = getString(gameMode != 1 ? 283 : 284);
        int xIndex = ms.indexOf("8");
        ms = ms.substring(0, xIndex) + levelData[stage % 50][0] + ms.substring(xIndex + 2);
        showMessage(getString(281) + " " + (stage + 1), ms, 4, null);
    }

    /**
     * Deals a new piece into index 0, shifting the others toward index 3 and dropping the old
     * index 3.
     */
    public final void addPieceToQueue() {
        System.arraycopy(pieceQueue, 0, pieceQueue, 1, 3);
        pieceQueue[0] = Piece.create(this);
    }

    /**
     * Places the current piece at the cursor. A normal piece must move onto the entry cell and
     * then joins the board list; returns false if the move fails. A type-6 piece fills the free
     * run with type-7 placeholder pieces and starts a 1039 ms drop, using sequence 0 for rows and
     * 1 for columns.
     */
    private boolean placePiece() {
        if (pieceQueue[3] == null || cursorIndex == -1) {
            return false;
        }
        if (pieceQueue[3].type != 6) 
        {
            boolean result;
            if (cursorIndex < 7) 
            {
                result = pieceQueue[3].moveTo(0, cursorIndex, 0);
            } 
            else 
            {
                result = pieceQueue[3].moveTo(cursorIndex - 7, 6, 0);
            }
            if (result) {
                addPiece(pieceQueue[3]);
            }
            return result;
        }
        for (int j = 0; j < lastFreeCell + 1; j++) 
        {
            int col = cursorIndex < 7 ? j : cursorIndex - 7;
            int row = cursorIndex < 7 ? cursorIndex : 6 - j;
            board[col][row][0] = new Piece(this, 7, -1, col, row, 0);
            board[col][row][0].state = 0;
        }

        dropTimer = 1039;
        dropSprite.setSequence(cursorIndex < 7 ? 0 : 1);
        return true;
    }

    /**
     * Removes finished pieces (state 3) and counts them off piecesLeft. Once nothing moves or
     * animates, it picks the next step. With no pieces left the level is cleared; otherwise a new
     * piece is dealt at savedCursor, leading to play, or to sub-state 9 when no move is left.
     */
    public final void updateRound() {
        int settled = 1;
        for (Piece p = pieceHead; p != null; p = p.next) 
        {
            if (p.state == 3) 
            {
                removePiece(p);
                p.leaveCell();
                if (p.type != 6) 
                {
                    if (gameMode == 1) 
                    {
                        // Mode 1 counts only type-1 pieces, and piecesLeft never goes below 0.
                        int piecesTake = p.type == 1 ? 1 : 0;
                        piecesLeft += piecesLeft == 0 ? 0 : -piecesTake;
                    } 
                    else 
                    {
                        piecesLeft += piecesLeft == 0 ? 0 : -1;
                    }
                }
            } 
            else if (p.state == 1 || p.state == 2) 
            {
                settled = 0;
            }
        }

        checkFloatingPieces();
        if (piecesLeft == 0 && !hasFloating && messageTimer <= 0 && !animating && settled != 0 && movingCount == 0) 
        {
            playSound(1, 65, 1, false);
            dropCounter = 0;
            computeScore();
            comboCount = 0;
            comboStep = 0;
            setSubState(6);
        } 
        else if (cursorIndex == -1 && !hasFloating && messageTimer <= 0 && !animating && settled != 0 && movingCount == 0) 
        {
            cursorIndex = savedCursor;
            addPieceToQueue();
            pieceQueue[3].onLeft = cursorIndex < 7;
            pieceQueue[3].setAnim(0);
            if (cursorIndex < 7) 
            {
                pieceQueue[3].col = -1;
                pieceQueue[3].row = cursorIndex;
            } 
            else 
            {
                pieceQueue[3].row = 7;
                pieceQueue[3].col = cursorIndex - 7;
            }
            pieceQueue[3].level = 0;
            dropCounter = 0;
            findLastFreeCell();
            comboCount = 0;
            comboStep = 0;
            if (noMoveLeft()) 
            {
                setSubState(9);
            } 
            else 
            {
                setSubState(4);
            }
        }
    }

    /**
     * A piece on layer 1 or 2 with an empty cell below counts as floating, except type 3.
     */
    public final void checkFloatingPieces() {
        hasFloating = false;
        for (int x = 0; x < 7; x++) 
        {
            for (int y = 0; y < 7; y++) 
            {
                for (int z = 1; z < 3; z++) 
                {
                    if (board[x][y][z] != null && board[x][y][z].type != 3 && board[x][y][z - 1] == null) 
                    {
                        hasFloating = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * No move is left only when every entry cell on layer 0 (column 0 and row 6) is occupied,
     * with extra conditions depending on the current piece's type.
     */
    final boolean noMoveLeft() {
        // A type-6 piece can always be placed.
        if (pieceQueue[3].type == 6) 
        {
            return false;
        }

        for (int i = 0; i < 7; i++) 
        {
            if (board[0][i][0] == null) 
            {
                return false;
            }
            int edgeType = board[0][i][0].type;

            // Types 2 and 4 still have a move while either layer above the edge cell is empty.
            if ((pieceQueue[3].type == 2 || pieceQueue[3].type == 4) && (board[0][i][1] == null || board[0][i][2] == null)) 
            {
                return false;
            }

            // Type 0 still has a move when the next cell inward is empty and the edge piece is not
            // type 3; an edge piece of type 5 always leaves a move.
            if ((pieceQueue[3].type == 0 && board[1][i][0] == null && edgeType != 3) || edgeType == 5) 
            {
                return false;
            }
            if (board[i][6][0] == null) 
            {
                return false;
            }
            edgeType = board[i][6][0].type;

            if ((pieceQueue[3].type == 2 || pieceQueue[3].type == 4) && (board[i][6][1] == null || board[i][6][2] == null)) 
            {
                return false;
            }
            if ((pieceQueue[3].type == 0 && board[i][5][0] == null && edgeType != 3) || edgeType == 5) 
            {
                return false;
            }
        }

        return true;
    }

    public final Piece getPiece(int i, int j, int k) {
        if (!(i < 0 || j < 0 || k < 0 || i >= 7 || j >= 7 || k >= 3)) {
            return board[i][j][k];
        } else {
            return null;
        }
    }

    /**
     * Runs an action code. Bit 0x40000000 marks game actions whose low bits are first translated
     * into commands. 1 and 2 choose the mode, 4 skips to the next stage, 8 replays the stage, 16
     * saves progress and goes back, 32 restores the saved game, and 64 and 128 store the selected
     * language. The result then passes to handleCommand.
     */
    public final void performAction(int code) {
        needsRepaint = true;
        if ((code & 0x40000000) != 0) {
            switch (code & 0xffff) {
                case 1:
                    selectedMode = 0;
                    code = 0x1000000;
                    break;

                case 2:
                    selectedMode = 1;
                    code = 0x1000000;
                    break;

                case 4:
                    levelStarted = false;
                    stage++;
                    pendingNext = true;
                    code = 0x400000;
                    break;

                case 8:
                    pendingNext = true;
                    levelStarted = false;
                    code = 0x400000;
                    break;

                case 16:
                    saveProgress();
                    code = 0x80000;
                    break;

                case 32:
                    restoreScore = true;
                    selectedMode = savedMode;
                    stage = savedStage;
                    score = savedScore;
                    code = 0x200000;
                    break;

                case 64:
                case 128:
                    // The item's element 1 holds the language string id; it is stored as data
                    // record 1 and read back at startup.
                    resources.pendingLanguage = getString(menuItems[selectedItem * 4 + 4 + 1]);
                    resources.updateText();
                    resources.saveData(1, resources.pendingLanguage.getBytes(), true);
                    clearMenuStack();
                    setSubState(0);
                    showScreen(220);
                    break;

                default:
                    break;
            }
        } else if ((code & 0x40070) != 0) {
            selectedSlot = 0;
        }
        // Options are saved on quit and when backing out of screen 24.
        if (code == 0x800000 || screenId == 24 && code == 0x80000) {
            resources.saveOptions();
        }
        if (code == 0x2000000) {
            savedScore = -1;
            savedStage = -1;
            savedMode = -1;
        }
        handleCommand(code);
        // After a new game starts, the chosen mode applies, and the stage starts at savedStage
        // when restoring or at 0 otherwise.
        if ((code & 0xffff0000) == 0x200000) {
            gameMode = selectedMode;
            levelStarted = false;
            stage = restoreScore ? savedStage : 0;
        }
        if (screenId == 24) {
            // refresh option labels with their current values
            int count = menuItems[2];
            menuTexts = new String[count];
            menuValues = null;
            int index = 0;
            for (int l = 4; index < count; l += 4) 
            {
                String tmp = "";
                boolean isToggle = (menuItems[l + 3] & 0x4000000) > 0;
                boolean isNumber = (menuItems[l + 3] & 0x8000000) > 0;
                int value = 0;
                if (isToggle || isNumber) 
                {
                    value = resources.getItemValue((menuItems[l + 3] & 0xff00) >> 8);
                }
                // A toggle shows string 8 when its value is 0 and string 7 otherwise; a number
                // option shows its value.
                if (isToggle) 
                {
                    if (value == 0) 
                    {
                        tmp = ": " + getString(8);
                    } 
                    else 
                    {
                        tmp = ": " + getString(7);
                    }
                } 
                else if (isNumber) 
                {
                    tmp = ": " + (String.valueOf(value));
                }
                menuTexts[index] = getString(menuItems[l + 0]) + tmp;
                index++;
            }
            setupList(getString(menuItems[0]), 1, true);
        }
    }

    /**
     * Fills the list with "n. name" rows and the first int of each entry as the value; an empty
     * table shows only the title.
     */
    public final void showHighScores() {
        int count;
        if ((count = resources.getEntryCount(selectedSlot)) > 0) {
            menuTexts = new String[count];
            menuValues = new String[count];
            for (int i = 0; i < count; i++) 
            {
                int[] data = resources.getEntryData(selectedSlot, i);
                menuTexts[i] = (i + 1) + ". " + (resources.getEntryName(selectedSlot, i));
                menuValues[i] = Integer.toString(data[0]);
            }
            
        } 
        else 
        {
            menuTexts = null;
            menuValues = null;
        }
        setupList(getString(selectedSlot != 0 ? 205 : 204), 4, true);
    }

    /**
     * Opens screen id and fills the list texts for it. Plain item lists, the options screen 24
     * with current values, the text pages 36, 44, 52 and 60, and the high-score screen 112 are
     * handled. Other ids keep the previous list texts.
     */
    public final int showScreen(int id)
    {
        int result = setScreen(id);
        needsRepaint = true;
        switch (id) 
        {
            case 0:
            case 12:
            case 68:
            case 88:
            case 132:
            case 144:
            case 156:
            case 168:
            case 180:
            case 208:
            case 220:
            case 276:
            case 284:
                int count = menuItems[2];
                menuTexts = new String[count];
                menuValues = null;
                int index = 0;
                for (int k = 4; index < count; k += 4) 
                {
                    menuTexts[index] = getString(menuItems[k + 0]);
                    index++;
                }

                setupList(getString(menuItems[0]), 1, true);
                break;

            case 24:
                count = menuItems[2];
                menuTexts = new String[count];
                menuValues = null;
                index = 0;
                for (int l = 4; index < count; l += 4) 
                {
                    String tmp = "";
                    boolean isToggle = (menuItems[l + 3] & 0x4000000) > 0;
                    boolean isNumber = (menuItems[l + 3] & 0x8000000) > 0;
                    int value = 0;
                    if (isToggle || isNumber) 
                    {
                        value = resources.getItemValue((menuItems[l + 3] & 0xff00) >> 8);
                    }
                    if (isToggle) 
                    {
                        if (value == 0) 
                        {
                            tmp = ": " + getString(8);
                        } 
                        else 
                        {
                            tmp = ": " + getString(7);
                        }
                    } 
                    else if (isNumber) 
                    {
                        tmp = ": " + (String.valueOf(value));
                    }
                    menuTexts[index] = getString(menuItems[l + 0]) + tmp;
                    index++;
                }

                setupList(getString(menuItems[0]), 1, true);
                break;

            case 36:
                showList(getString(10), getString(263), 4);
                break;

            case 44:
                showList(getString(213), getString(261), 4);
                break;

            case 52:
                showList(getString(214), getString(260), 4);
                break;

            case 60:
                showList(getString(215), getString(262), 4);
                break;

            case 112:
                showHighScores();
                break;
        }
        return result;
    }

    /**
     * Uses the first expired slot, or else the one with the least life left. minLife starts above
     * the 1500 ms lifetime, so a slot is always chosen.
     */
    public final void spawnEffect(int x, int y, int value, int type) {
        int slot = 0;
        int minLife = 1510;
        for (int i = 0; i < 8; i++) {
            if (effectLife[i] <= 0) {
                slot = i;
                break;
            }
            if (effectLife[i] < minLife) {
                minLife = effectLife[i];
                slot = i;
            }

        }

        effectType[slot] = type;
        effectBaseX[slot] = x;
        effectX[slot] = x;
        effectY[slot] = y;
        effectTime[slot] = value;
        effectLife[slot] = 1500;
    }

    /**
     * Steps are per update, not per millisecond. Type 0 rises 3 pixels and stays at its base x.
     * Types 2 and up rise 6 and sway up to 3 pixels by the sine table, indexed from the remaining
     * life: 1500 gives 382 % 256 = 126.
     */
    public final void updateEffects(long delta) {
        for (int i = 0; i < 8; i++) 
        {
            if (effectLife[i] > 0 && effectType[i] == 0) {
                effectY[i] -= 3;
                int sinVal = sineTable[(effectLife[i] * 255 / 1000) % 256];
                effectX[i] = effectBaseX[i] + (sinVal * 0) / 127;
                effectLife[i] = (int) (effectLife[i] - delta);
            } 
            else if (effectLife[i] > 0 && effectType[i] >= 2) {
                effectY[i] -= 6;
                int sinVal = sineTable[(effectLife[i] * 255 / 1000) % 256];
                effectX[i] = effectBaseX[i] - (sinVal * 3) / 127;
                effectTime[i] = (int) (effectTime[i] + delta);
                effectLife[i] = (int) (effectLife[i] - delta);
            }

        }

    }

    /**
     * Draws live effects, then the combo banner; type 0 shows its value as digits.
     */
    public final void drawEffects(Graphics g) {
        for (int k = 0; k < 8; k++) 
        {
            if (effectLife[k] > 0) 
            {
                if (effectType[k] == 0) 
                {
                    drawNumber(g, effectTime[k], effectX[k], effectY[k], -1, Graphics.HCENTER);
                } 
                else if (effectType[k] >= 2) 
                {
                    effectSprite.setSequence(effectType[k] - 2);
                    effectSprite.update(effectTime[k]);
                    effectSprite.drawAt(g, effectX[k], effectY[k]);
                }
            }
        }

        g.setClip(0, 0, 176, 208);
        if (messageTimer > 0) {
            // The banner starts at 0 when shown (2000 ms) and slides up to -69 as the time runs out.
            messageSprite.drawAt(g, 0, -(69 - (messageTimer * 208 / 3) / 2000));
        }
    }

    public final void clearEffects() {
        for (int i = 0; i < 8; i++) 
        {
            effectLife[i] = 0;
        }

    }

    /**
     * Lays out the list from menuTexts. With 16-pixel lines a small list shows up to (117 - 16) /
     * 16 = 6 rows and a large one up to 5. align is a Graphics anchor: HCENTER puts text at 88,
     * LEFT and RIGHT near the edges. A null list keeps the previous alignment and shows nothing.
     */
    final void setupList(String title, int align, boolean largeMode) {
        int lineH = lineHeight;
        int maxVisible = (117 - lineH) / lineH;
        titleText = title;
        bigList = largeMode;
        if (menuTexts != null) 
        {
            listAlign = align;
            itemCount = menuTexts.length;
            visibleItems = Math.min(largeMode ? 5 : maxVisible, itemCount);
            listGap = 120 / (largeMode ? 20 : lineH);
            if (visibleItems < maxVisible) 
            {
                listGap -= (largeMode ? 5 : maxVisible) - visibleItems;
            }
        } 
        else 
        {
            menuTexts = null;
            menuValues = null;
            itemCount = 0;
            visibleItems = 0;
            listGap = 3;
        }
        switch (listAlign) 
        {
            case 1:
                textX = 88;
                break;

            case 4:
                textX = largeMode ? 31 : 23;
                break;

            case 8:
                textX = largeMode ? 145 : 153;
                break;
        }
        listScroll = 0;
    }

    /**
     * Turns content into one list row per line, drawn without buttons.
     */
    final void showList(String title, String content, int align) {
        menuTexts = ResourceLoader.splitLines(content);
        menuValues = null;
        setupList(title, align, false);
    }

    /**
     * Draws a 130 by 20 button. The image stacks one 20-pixel row per style, selected by shifting
     * it up style * 20. Without the image, it draws a filled box with light top and left edges and
     * dark bottom and right edges.
     */
    final void drawButton(Graphics g, int x, int y, int style) {
        if (buttonImage != null) 
        {
            g.setClip(x, y, 23 + 107, 20);
            g.drawImage(buttonImage, x, y - style * 20, 0);
            g.setClip(0, 0, 176, 208);
            return;
        }
        g.setColor(style == 0 ? 6248534 : style == 1 ? 7555110 : 13082718);
        g.fillRect(x, y, 23 + 107 - 1, 19);
        g.setColor(0xffffff);
        g.drawLine(x, y, x + (23 + 107), y);
        g.drawLine(x, y, x, y + 20);
        g.setColor(0);
        g.drawLine(x + (23 + 107), y, x + (23 + 107), y + 20);
        g.drawLine(x, y + 20, x + (23 + 107), y + 20);
    }

    /**
     * Draws the title on a button at y 72, then the visible rows from listScroll, 20 pixels apart
     * for large lists or lineHeight apart otherwise. The selected row's button uses style 2 except
     * on screen 112. Arrows above and below show when rows are hidden.
     */
    final void drawList(Graphics graphics) {

        graphics.setClip(0, 0, 176, 208);
        drawButton(graphics, 23, 72 - (20 - lineHeight) / 2, 1);
        drawLabel(graphics, font, titleText, 88, 72, Graphics.TOP | Graphics.HCENTER);

        for (int k = 0; k < visibleItems && listScroll + k < itemCount; k++) 
        {
            if (bigList) 
            {
                drawButton(graphics, 23, 75 + (k + 1) * 20 + 0 - (20 - lineHeight) / 2, selectedItem - listScroll == k && screenId != 112 ? 2 : 0);
            }
            drawLabel(graphics, font, menuTexts[listScroll + k], textX, 75 + (k + 1) * (bigList ? 20 : lineHeight) + 0, listAlign | Graphics.TOP);

            if (menuValues != null) 
            {
                drawLabel(graphics, font, menuValues[listScroll + k], bigList ? 145 : 153, 75 + (k + 1) * (bigList ? 20 : lineHeight) + 0, Graphics.TOP | Graphics.RIGHT);
            }
        }

        if (itemCount > visibleItems) 
        {
            if (listScroll > 0) 
            {
                graphics.setClip(83, 66 - (20 - lineHeight) / 2, 10, 6);
                graphics.drawImage(arrowImage, 83, 66 - (20 - lineHeight) / 2, 0);
            }
            if (listScroll < itemCount - visibleItems) 
            {
                graphics.setClip(83, 75 + (visibleItems + 1) * (bigList ? 20 : lineHeight) + 0, 10, 6);
                // Drawn 6 pixels above its clip, so the clip shows rows 6 to 11 of the arrow
                // image.
                graphics.drawImage(arrowImage, 83, 75 + (visibleItems + 1) * (bigList ? 20 : lineHeight) + 0 - 6, 0);
            }
        }
    }

    /**
     * Scrolls one row per call; text pages call it with held keys, so they scroll every frame a
     * key is down.
     */
    final void scrollList(long keys)
    {

        if (itemCount > visibleItems) 
        {
            if ((keys & 0x40000L) > 0L && listScroll > 0) 
            {
                listScroll--;
                needsRepaint = true;
            } 
            else if ((keys & 0x80000L) > 0L && listScroll < itemCount - visibleItems) 
            {
                listScroll++;
                needsRepaint = true;
            }

        }
    }

    /**
     * Scrolls only when the selection leaves the window: with 5 visible rows at scroll 0, moving
     * to item 5 gives 5 - 0 >= 5 and scrolls to 1.
     */
    final void scrollListToCursor(long keys) 
    {
        if (itemCount > visibleItems) 
        {
            if ((keys & 0x40000L) > 0L && listScroll > 0 && selectedItem - listScroll < 0) 
            {
                listScroll--;
                needsRepaint = true;
            } 
            else if ((keys & 0x80000L) > 0L && selectedItem - listScroll >= visibleItems && listScroll < itemCount - visibleItems) 
            {
                listScroll++;
                needsRepaint = true;
            }

        }
    }

    /**
     * Sets up the message box. With 16-pixel lines up to (128 - 18) / 16 = 6 lines are visible,
     * and longer texts use 10 rows and scroll. Shorter ones use two border rows plus enough rows
     * for title and text: one title line and two text lines need 48 pixels, 3 rows, 5 in all, and
     * boxTop (208 - 80) / 2 = 64. Without text, the box has 2 rows plus one per title line.
     */
    final void showMessage(String title, String text, int align, String values) {
        int lineH = lineHeight;
        int maxVisible = (128 - lineH - 2) / lineH;
        messageTitle = title;
        int titleLines = ResourceLoader.splitLines(messageTitle).length;
        if (text != null) 
        {
            messageAlign = align;
            messageLines = ResourceLoader.splitLines(text);
            lineCount = messageLines.length;
            visibleLines = Math.min(maxVisible, lineCount);
            boxRows = 10;
            if (visibleLines < maxVisible) 
            {
                boxRows = 2 + ((visibleLines + titleLines) * lineH) / 16 + ((((visibleLines + titleLines) * lineH) % 16) != 0 ? 1 : 0);
            }
            messageValues = values != null ? ResourceLoader.splitLines(values) : null;
        } 
        else 
        {
            messageLines = null;
            messageValues = null;
            lineCount = 0;
            visibleLines = 0;
            boxRows = 2 + titleLines;
        }
        boxTop = (208 - boxRows * 16) / 2;
        textScroll = 0;
    }

    /**
     * Moves the message one line per key press within its range.
     */
    final void scrollMessage(long keys) {
        if (lineCount > visibleLines) {
            if ((keys & 0x40000L) > 0L && textScroll > 0) {
                textScroll--;
            } else if ((keys & 0x80000L) > 0L && textScroll < lineCount - visibleLines) {
                textScroll++;
            }
        }
    }

    /**
     * Tiles the box from the nine frames of blockSprite: 0 to 2 for the top row, 3 to 5 for middle
     * rows and 6 to 8 for the bottom, with the first and tenth columns as edges. Lines are
     * anchored at x 24 for LEFT, 88 for HCENTER and 152 otherwise, and values are right-aligned at
     * 152.
     */
    final void drawMessageBox(Graphics graphics) 
    {
        graphics.setClip(0, 0, 176, 208);
        for (int l = 0; l < boxRows; l++) 
        {
            for (int k = 0; k < 10; k++) 
            {
                if (l == 0) 
                {
                    if (k == 0) 
                    {
                        blockSprite.setFrame(0);
                    } 
                    else if (k == 9) 
                    {
                        blockSprite.setFrame(2);
                    } 
                    else 
                    {
                        blockSprite.setFrame(1);
                    }
                } 
                else if (l == boxRows - 1) 
                {
                    if (k == 0) 
                    {
                        blockSprite.setFrame(6);
                    } 
                    else if (k == 9) 
                    {
                        blockSprite.setFrame(8);
                    } 
                    else 
                    {
                        blockSprite.setFrame(7);
                    }
                } 
                else if (k == 0) 
                {
                    blockSprite.setFrame(3);
                } 
                else if (k == 9) 
                {
                    blockSprite.setFrame(5);
                } 
                else 
                {
                    blockSprite.setFrame(4);
                }
                blockSprite.drawAt(graphics, 8 + k * 16, boxTop + l * 16);
            }
        }
        drawLabel(graphics, font, messageTitle, 88, boxTop + 16 + 0, Graphics.TOP | Graphics.HCENTER);
        for (int k = 0; k < visibleLines && textScroll + k < lineCount; k++) 
        {
            drawLabel(graphics, font, messageLines[textScroll + k], messageAlign == 4 ? 24 : messageAlign == 1 ? 88 : 152,
                    boxTop + 16 + 2 + (k + 1) * lineHeight + 0, messageAlign | Graphics.TOP);
            if (messageValues != null) 
            {
                drawLabel(graphics, font, messageValues[textScroll + k], 152, boxTop + 16 + 2 + (k + 1) * lineHeight + 0, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (lineCount > visibleLines) 
        {
            if (textScroll > 0) 
            {
                graphics.setClip(83, boxTop + 16 + 0 - 6, 10, 6);
                graphics.drawImage(arrowImage, 83, boxTop + 16 + 0 - 6, 0);
            }
            if (textScroll < lineCount - visibleLines) 
            {
                graphics.setClip(83, boxTop + (boxRows - 1) * 16 + 0, 10, 6);
                graphics.drawImage(arrowImage, 83, boxTop + (boxRows - 1) * 16 + 0 - 6, 0);
            }
        }
    }

    /**
     * Decides visibility of -2 items by their element 1; action 5 is always shown.
     */
    public final boolean isMenuItemShown(int action, int currentState, int previousState) {
        if (action == 5) {
            return true;
        }
        // The resume item (action 4) is shown only when saved progress exists. Other conditional
        // items are shown only while paused during a level.
        if (isPaused() && levelInPlay && action != 4 || savedStage >= 0 && action == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores score, stage and mode as three big-endian ints in data record 0 and keeps them as the
     * saved values.
     */
    public final void saveProgress() {
        byte data[] = new byte[12];
        data[0] = (byte) (score >> 24 & 0xff);
        data[1] = (byte) (score >> 16 & 0xff);
        data[2] = (byte) (score >> 8 & 0xff);
        data[3] = (byte) (score & 0xff);
        data[4] = (byte) (stage >> 24 & 0xff);
        data[5] = (byte) (stage >> 16 & 0xff);
        data[6] = (byte) (stage >> 8 & 0xff);
        data[7] = (byte) (stage & 0xff);
        data[8] = (byte) (gameMode >> 24 & 0xff);
        data[9] = (byte) (gameMode >> 16 & 0xff);
        data[10] = (byte) (gameMode >> 8 & 0xff);
        data[11] = (byte) (gameMode & 0xff);
        savedScore = score;
        savedStage = stage;
        savedMode = gameMode;
        resources.saveData(0, data, true);
    }

    /**
     * Reads the record written by saveProgress. Any failure, such as a missing record, sets all
     * three to -1, which hides the resume item.
     */
    public final void loadProgress() {
        try 
        {
            byte data[] = resources.loadData(0);
            savedScore = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
            savedStage = (data[4] & 0xff) << 24 | (data[5] & 0xff) << 16 | (data[6] & 0xff) << 8 | data[7] & 0xff;
            savedMode = (data[8] & 0xff) << 24 | (data[9] & 0xff) << 16 | (data[10] & 0xff) << 8 | data[11] & 0xff;
        } 
        catch (Exception ex) 
        {
            savedScore = -1;
            savedStage = -1;
            savedMode = -1;
        }
    }

    /**
     * Builds parallel label and value texts for the summary. Each value is preceded by blank lines
     * so it sits on the last line of its label: a two-line label gives one blank value line first.
     * The order is chain bonus, time bonus, clear bonus, piece penalty, target penalty and round
     * total.
     */
    public final void buildScoreText() 
    {
        scoreLabels = "";
        scoreValues = "";
        int count;
        count = ResourceLoader.splitLines(getString(273)).length - 1;
        scoreLabels = scoreLabels + getString(273) + "\n";
        for (int k = 0; k < count; k++) 
        {
            scoreValues = scoreValues + "\n";
        }

        scoreValues = scoreValues + chainBonus + "\n";
        count = ResourceLoader.splitLines(getString(274)).length - 1;
        scoreLabels = scoreLabels + getString(274) + "\n";
        for (int k = 0; k < count; k++) 
        {
            scoreValues = scoreValues + "\n";
        }

        scoreValues = scoreValues + timeBonus + "\n";
        count = ResourceLoader.splitLines(getString(275)).length - 1;
        scoreLabels = scoreLabels + getString(275) + "\n";
        for (int k = 0; k < count; k++) 
        {
            scoreValues = scoreValues + "\n";
        }

        scoreValues = scoreValues + clearBonus + "\n";
        count = ResourceLoader.splitLines(getString(276)).length - 1;
        scoreLabels = scoreLabels + getString(276) + "\n";
        for (int k = 0; k < count; k++) 
        {
            scoreValues = scoreValues + "\n";
        }

        scoreValues = scoreValues + piecePenalty + "\n";
        count = ResourceLoader.splitLines(getString(277)).length - 1;
        scoreLabels = scoreLabels + getString(277) + "\n";
        for (int k = 0; k < count; k++) 
        {
            scoreValues = scoreValues + "\n";
        }

        scoreValues = scoreValues + targetPenalty + "\n";
        count = ResourceLoader.splitLines(getString(278)).length - 1;
        scoreLabels = scoreLabels + getString(278) + "\n";
        for (int k = 0; k < count; k++) 
        {
            scoreValues = scoreValues + "\n";
        }
        scoreValues = scoreValues + roundScore;
    }

    /**
     * GameCanvas(false) keeps key events going to keyPressed; open then sets up sound, menus and
     * the fixed-size screen.
     */
    public GameScreen(ResourceLoader loader) throws IOException {
        super(false);
        open(loader);
    }

}
