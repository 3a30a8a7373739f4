/*
 * Drives the board rules through real frames of a mode 0 game. Each test lays out pieces with put,
 * sends the queued piece with send and runs frames until the screen returns to state 0x20003004,
 * then checks cells, the piece list, counters and which sounds started. All tests share one
 * screen: clearBoard resets the board, the piece list and the counters before each test, but
 * static state such as Piece's schedule and the stage carries over.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board rules, through GameScreen's own frames: level 1 of mode 0, the board laid out by
 * each test.
 */
public class BoardTest {

    static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Phone.newGame(0);
        Phone.takeOver();
    }

    @Before
    public void clearBoard() throws Exception {
        if (screen.state != 0x20003004) {
            screen.changeState(0x20003004);
        }
        screen.gameMode = 0;
        screen.clearPieces();
        screen.board = new Piece[7][7][3];
        screen.piecesLeft = 20;
        screen.timeLeft = 60000;
        screen.roundScore = 0;
        screen.chainBonus = 0;
    }

    static Piece put(int type, int colour, int col, int row, int level) {
        // init puts the piece in its cell and addPiece links it into the screen's list, which the
        // clears and pieceCount rely on.
        Piece p = new Piece(screen, type, colour, col, row, level);
        p.init();
        screen.addPiece(p);
        return p;
    }

    /** Moves the cursor to a place with the keys, and sends a piece of that type and colour. */
    static Piece send(int type, int colour, int cursor) throws Exception {
        Phone.frame(cursor < 13 ? -4 : -3);
        while (screen.cursorIndex < cursor) {
            Phone.frame(-4);
        }
        while (screen.cursorIndex > cursor) {
            Phone.frame(-3);
        }
        // The piece at queue index 3 is the one that gets sent; its type and colour are
        // overwritten, and setAnim(0) recomputes its frame from them.
        Piece p = screen.pieceQueue[3];
        p.type = type;
        p.colour = colour;
        p.setAnim(0);
        Phone.frame(-5);
        return p;
    }

    static Piece sendAndSettle(int type, int colour, int cursor) throws Exception {
        Piece p = send(type, colour, cursor);
        Phone.runUntil(0x20003004);
        return p;
    }

    /** Whether the sound's player was started. */
    static boolean played(int id) {
        // Any player with that sound id and a play count above zero counts as played.
        for (int i = 0; i < screen.playerCount; i++) {
            if (screen.playerSoundIds[i] == id && screen.playerPlayCounts[i] > 0) {
                return true;
            }
        }
        return false;
    }

    static boolean listed(Piece p) {
        for (Piece q = screen.pieceHead; q != null; q = q.next) {
            if (q == p) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPieceSlidesToTheFirstBlockedCell() throws Exception {
        put(3, -1, 4, 2, 0);
        // The fixed piece in column 4 stops the slide from column 0, so p lands in column 3.
        Piece p = sendAndSettle(0, 0, 2);
        assertSame(p, screen.board[3][2][0]);
        // Cursor 7 + 3 enters column 3 from the other edge and moves toward row 0 until p in row 2
        // stops it.
        Piece q = sendAndSettle(0, 1, 7 + 3);
        assertSame(q, screen.board[3][3][0]);
        assertEquals(3, screen.pieceCount);
    }

    @Test
    public void aPlainPiecePushesButNoOtherDoes() throws Exception {
        Piece pushed = put(0, 1, 0, 3, 0);
        // p enters row 3 where pushed stands; a plain piece pushes, so pushed slides to column 6
        // and p takes the entry cell.
        Piece p = sendAndSettle(0, 0, 3);
        assertSame(p, screen.board[0][3][0]);
        assertSame(pushed, screen.board[6][3][0]);
        // a target can't push, and nothing pushes a fixed piece or into a taken cell
        Piece target = send(1, 2, 3);
        // Each refused send leaves the state unchanged and the piece in queue slot 3, because
        // moveTo returned false.
        Phone.check(0x20003004);
        assertSame(target, screen.pieceQueue[3]);
        put(3, -1, 0, 4, 0);
        send(0, 2, 4);
        Phone.check(0x20003004);
        put(0, 2, 0, 5, 0);
        put(0, 3, 1, 5, 0);
        send(0, 0, 5);
        Phone.check(0x20003004);
        assertSame(target, screen.pieceQueue[3]);
    }

    @Test
    public void climbersLandOnTheEntryStackUntilItIsFull() throws Exception {
        put(3, -1, 0, 4, 0);
        // The fixed piece fills level 0 of the entry cell, so climbers take level 1 and then level
        // 2; a third finds both full.
        Piece first = sendAndSettle(2, 0, 4);
        Piece second = sendAndSettle(4, 1, 4);
        assertSame(first, screen.board[0][4][1]);
        assertSame(second, screen.board[0][4][2]);
        Piece third = send(2, 0, 4);
        Phone.check(0x20003004);
        assertSame(third, screen.pieceQueue[3]);
    }

    @Test
    public void aFragilePieceIsSmashedOnTheWay() throws Exception {
        Piece fragile = put(5, 1, 2, 5, 0);
        // The slide smashes the fragile piece and carries on to column 6; smashing leaves
        // piecesLeft unchanged, and once its clearing ends the piece is on neither list.
        Piece p = sendAndSettle(0, 0, 5);
        assertSame(p, screen.board[6][5][0]);
        assertNull(screen.board[2][5][0]);
        assertFalse(listed(fragile));
        assertEquals(0, screen.movingCount);
        assertEquals(20, screen.piecesLeft);
    }

    @Test
    public void threeOfAColourClearAndScore() throws Exception {
        put(0, 1, 6, 1, 0);
        put(0, 1, 5, 1, 0);
        put(0, 2, 6, 2, 0);
        // The sent piece slides from column 0 to column 4, against the pieces in columns 5 and 6,
        // making three of colour 1 in row 1; the colour 2 piece is the only one left.
        sendAndSettle(0, 1, 1);
        for (int col = 0; col < 7; col++) {
            assertNull(screen.board[col][1][0]);
        }
        assertNotNull(screen.board[6][2][0]);
        assertEquals(10 + 20 + 30, screen.roundScore);
        assertEquals(17, screen.piecesLeft);
        assertEquals(1, screen.pieceCount);
        assertTrue(played(70));
        assertTrue(played(64));
    }

    @Test
    public void piecesFallingIntoAMatchGiveTheChainBonus() throws Exception {
        put(0, 0, 6, 0, 0);
        put(0, 0, 5, 0, 0);
        put(0, 2, 5, 0, 1);
        put(0, 2, 5, 1, 0);
        put(0, 2, 5, 2, 0);
        // Row 0 clears three of colour 0 in columns 4 to 6. The colour 2 piece on level 1 of
        // column 5 then falls to level 0 and completes rows 0 to 2 of that column, a second clear
        // that earns the chain bonus. Six cleared pieces take piecesLeft from 20 to 14.
        sendAndSettle(0, 0, 0);
        assertEquals(40 + 50 + 60, screen.chainBonus);
        assertEquals(10 + 20 + 30 + 40 + 50 + 60, screen.roundScore);
        assertEquals(14, screen.piecesLeft);
        assertEquals(0, screen.pieceCount);
    }

    @Test
    public void aFloatingPieceFalls() throws Exception {
        Piece floating = put(0, 3, 3, 3, 2);
        put(3, -1, 2, 2, 1);
        // checkBoard drops the level 2 piece through both empty levels to level 0; the fixed piece
        // on level 1 stays, since type 3 never falls.
        sendAndSettle(0, 0, 0);
        assertSame(floating, screen.board[3][3][0]);
        assertNotNull(screen.board[2][2][1]);
    }

    @Test
    public void theDrillClearsItsLineAndHitsThePieceBehind() throws Exception {
        Piece hit = put(0, 2, 5, 2, 0);
        put(0, 3, 6, 2, 0);
        // Right after the send, the drill's trail of type 7 pieces already fills the row from
        // column 0 through 4.
        send(6, -1, 2);
        assertEquals(7, screen.board[0][2][0].type);
        assertEquals(7, screen.board[4][2][0].type);
        Phone.runUntil(0x20003004);
        for (int col = 0; col < 6; col++) {
            assertNull(screen.board[col][2][0]);
        }
        assertFalse(listed(hit));
        assertEquals(30, screen.roundScore);
        assertEquals(19, screen.piecesLeft);
        assertTrue(played(69));
        assertTrue(played(66));
    }

    @Test
    public void theQueueIsDealtFromTheSchedule() {
        // Entry 0 applies from the first deal and entry 1 from the third. Entry 1's weights of 1
        // and 0 mean option 0 is always picked, with colour 1 or 3. scheduleEntry -1 lets create
        // advance to entry 0 on the first deal.
        Piece.scheduleOptions = new byte[][][] {{{0, 2}}, {{5, 1, 3}, {4, 0}}};
        Piece.scheduleWeights = new short[][] {{1}, {1, 0}};
        Piece.scheduleStarts = new short[] {0, 2};
        Piece.dealtCount = 0;
        Piece.scheduleEntry = -1;
        for (int i = 0; i < 6; i++) {
            screen.addPieceToQueue();
            // The newest piece is read from slot 0.
            Piece p = screen.pieceQueue[0];
            assertEquals(i < 2 ? 0 : 5, p.type);
            if (i < 2) {
                assertEquals(2, p.colour);
            } else {
                assertTrue(p.colour == 1 || p.colour == 3);
            }
        }
        assertEquals(1, Piece.scheduleEntry);
        assertEquals(6, Piece.dealtCount);
    }

    /** Clears the round's last three pieces: its end shows. */
    static void clearTheLastThree() throws Exception {
        // The two colour 1 pieces in columns 5 and 6 plus the sent one clear the last three
        // pieces, which ends the round.
        screen.piecesLeft = 3;
        put(0, 1, 6, 1, 0);
        put(0, 1, 5, 1, 0);
        send(0, 1, 1);
        Phone.runUntil(0x20003006);
    }

    @Test
    public void theRoundEndsWhenNothingIsLeftToClear() throws Exception {
        clearTheLastThree();
        assertTrue(screen.clearBonus > 0);
        assertTrue(played(65));
        assertEquals(screen.getString(280), screen.messageTitle);
        // Each -5 frame confirms the message shown; the states are awaited in order until play
        // returns to 0x20003004, with stage 1 and the round score carried into score.
        Phone.frame(-5);
        Phone.runUntil(0x20003003);
        int total = screen.roundScore;
        Phone.frame(-5);
        Phone.runUntil(0x20003001);
        assertEquals(1, screen.stage);
        assertEquals(total, screen.score);
        Phone.frame(-5);
        Phone.runUntil(0x20003004);
    }

    @Test
    public void theFiftiethStageShowsTheGameCompleteMessage() throws Exception {
        // The shared screen keeps the stage for later tests, so it is set back to 0 before this
        // test ends.
        screen.stage = 49;
        clearTheLastThree();
        Phone.frame(-5);
        Phone.runUntil(0x20003003);
        Phone.frame(-5);
        Phone.runUntil(0x2000300a);
        assertEquals(screen.getString(282), screen.messageTitle);
        Phone.frame(-5);
        Phone.runUntil(0x20003001);
        assertEquals("Level 51", screen.messageTitle);
        screen.stage = 0;
        Phone.frame(-5);
        Phone.runUntil(0x20003004);
    }

    @Test
    public void timeUpEndsTheGame() throws Exception {
        // With 150 ms left the time runs out within a few frames.
        screen.timeLeft = 150;
        Phone.runUntil(0x20003005);
        assertEquals(screen.getString(264), screen.messageTitle);
    }

    @Test
    public void aFullEdgeLeavesNoMove() throws Exception {
        // Fixed pieces fill column 1, column 0 except row 0, and row 6, so once the sent piece
        // takes cell 0, 0 no entry cell is left; the one-option schedule makes every refill a
        // plain piece of colour 1.
        for (int i = 0; i < 7; i++) {
            put(3, -1, 1, i, 0);
            if (i > 0) {
                put(3, -1, 0, i, 0);
            }
            put(3, -1, i, 6, 0);
        }
        Piece.scheduleOptions = new byte[][][] {{{0, 1}}};
        Piece.scheduleWeights = new short[][] {{1}};
        Piece.scheduleStarts = new short[] {0};
        Piece.scheduleEntry = -1;
        send(0, 0, 0);
        Phone.runUntil(0x20003009);
        assertEquals(screen.getString(285), screen.messageTitle);
        Phone.frame(-5);
        Phone.runUntil(0x20003005);
    }

    @Test
    public void inMode1OnlyTargetsCountDown() throws Exception {
        screen.gameMode = 1;
        screen.piecesLeft = 2;
        // Three pieces of colour 2 clear in row 3, but only the target counts down piecesLeft; the
        // asserted score is 10 + 20 + 100 * 3.
        put(1, 2, 6, 3, 0);
        put(0, 2, 5, 3, 0);
        sendAndSettle(0, 2, 3);
        assertNull(screen.board[6][3][0]);
        assertEquals(1, screen.piecesLeft);
        assertEquals(10 + 20 + 100 * 3, screen.roundScore);
    }

    @Test
    public void theCheatsReachTheirEffects() throws Exception {
        Piece p = put(0, 1, 3, 3, 0);
        // Each pendingActions value takes effect on the next frame. 0x40 made the plain piece
        // fragile, 4 put a drill in slot 3, 1 held timeLeft still until a second 1, 8 left 10000 -
        // 100, 0x20 and 0x10 set visibleLayers to 2 and 3, 2 ended the round with the stage
        // raised, and 0x80 led to state 0x20003008.
        screen.pendingActions = 0x40;
        Phone.frame(0);
        assertEquals(5, p.type);
        screen.pendingActions = 4;
        Phone.frame(0);
        assertEquals(6, screen.pieceQueue[3].type);
        screen.pendingActions = 1;
        Phone.frame(0);
        int time = screen.timeLeft;
        Phone.frame(0);
        assertEquals(time, screen.timeLeft);
        screen.pendingActions = 1;
        Phone.frame(0);
        screen.pendingActions = 8;
        Phone.frame(0);
        assertEquals(10000 - 100, screen.timeLeft);
        screen.pendingActions = 0x20;
        Phone.frame(0);
        assertEquals(2, screen.visibleLayers);
        screen.pendingActions = 0x10;
        Phone.frame(0);
        assertEquals(3, screen.visibleLayers);
        int stage = screen.stage;
        screen.pendingActions = 2;
        Phone.frame(0);
        Phone.runUntil(0x20003006);
        assertEquals(stage + 1, screen.stage);
        screen.pendingActions = 0x80;
        Phone.frame(0);
        Phone.runUntil(0x20003008);
        for (int i = 0; i < 7; i++) {
            Phone.frame(-5);
            Phone.frame(0);
        }
        Phone.runUntil(0x20003001);
    }
}
