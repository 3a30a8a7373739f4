/*
 * Plays all 50 levels of both game modes with the game loop stopped, stepping the frames by hand.
 * A fixed random seed keeps the piece queue the same on each run. Each level is started through
 * state 0x20003001 and its intro is dismissed, then play() drops pieces until the state leaves
 * 0x20003004; the test demands 0x20003006. choose() rates each of the 14 entry cursors with
 * value(), which follows the piece's path over the 7 by 7 board of three layers; run() measures
 * the colour line the piece would join.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every level of both modes, played through GameScreen's own frames by a simple player that
 * sends each piece where it makes the longest line of its colour, is cleared in its time.
 */
public class LevelsTest {

    static GameScreen screen;

    @Test
    public void everyLevelCanBeClearedInItsTime() throws Exception {
        screen = Phone.newGame(0);
        Phone.takeOver();
        ResourceLoader.randomizer.setSeed(2L);
        for (int mode = 0; mode < 2; mode++) {
            for (int level = 0; level < 50; level++) {
                screen.gameMode = mode;
                screen.stage = level;
                screen.levelStarted = false;
                screen.changeState(0x20003001);
                Phone.runUntil(0x20003001);
                Phone.frame(-5);
                Phone.runUntil(0x20003004);
                int end = play();
                assertTrue("mode " + mode + " level " + (level + 1) + " ends in state 0x" + Integer.toHexString(end), end == 0x20003006);
            }
        }
    }

    static int play() throws Exception {
        // Allows at most 300 drops a level, and ends as soon as the state leaves 0x20003004.
        for (int moves = 0; moves < 300 && screen.state == 0x20003004; moves++) {
            int cursor = choose();
            while (screen.cursorIndex < cursor) {
                Phone.frame(-4);
            }
            while (screen.cursorIndex > cursor) {
                Phone.frame(-3);
            }
            Phone.frame(-5);
            // && binds before ||, so frames run while the top four bits are zero, capped at 300,
            // and go on past the cap while the low 12 bits equal 2.
            for (int i = 0; i < 300 && (screen.state & 0xf0000000) == 0 || (screen.state & 0xfff) == 2; i++) {
                Phone.frame(0);
            }
        }
        return screen.state;
    }

    static int choose() {
        int best = -1;
        int bestValue = Integer.MIN_VALUE;
        // Ties keep the lowest cursor, since only a strictly higher value replaces the best.
        for (int cursor = 0; cursor < 14; cursor++) {
            int value = value(screen.pieceQueue[3], cursor);
            if (value > bestValue) {
                bestValue = value;
                best = cursor;
            }
        }
        return best;
    }

    static boolean inside(int c, int r) {
        return c >= 0 && c < 7 && r >= 0 && r < 7;
    }

    static int value(Piece p, int cursor) {
        Piece b[][][] = screen.board;
        // Cursors 0 to 6 enter row cursor at column 0 and travel right; cursors 7 to 13 enter
        // column cursor - 7 at row 6 and travel up. Cursor 9, for example, starts at column 2, row
        // 6 with dr -1.
        int dc = cursor < 7 ? 1 : 0;
        int dr = cursor < 7 ? 0 : -1;
        int c = cursor < 7 ? 0 : cursor - 7;
        int r = cursor < 7 ? cursor : 6;
        int l = 0;
        // A type 6 piece travels to the first occupied cell. Hitting a type 1 piece scores 2000,
        // any other piece 20, and leaving the board -100.
        if (p.type == 6) {
            while (inside(c, r) && b[c][r][0] == null) {
                c += dc;
                r += dr;
            }
            return !inside(c, r) ? -100 : b[c][r][0].type == 1 ? 2000 : 20;
        }
        Piece entry = b[c][r][0];
        // An occupied entry that is not type 5 takes a type 2 or 4 piece on its first free upper
        // layer. It takes a type 0 piece only when the cell beyond is free and the entry is not
        // type 3. Any other case is rejected with the lowest value.
        if (entry != null && entry.type != 5) {
            if (p.type == 2 || p.type == 4) {
                l = b[c][r][1] == null ? 1 : b[c][r][2] == null ? 2 : -1;
            } else if (p.type != 0 || entry.type == 3 || !inside(c + dc, r + dr) || b[c + dc][r + dr][0] != null) {
                l = -1;
            }
            if (l < 0) {
                return Integer.MIN_VALUE;
            }
        } else {
            // Otherwise the piece slides while the next cell is empty or type 5, stopping before
            // the first other piece or the edge.
            while (inside(c + dc, r + dr) && (b[c + dc][r + dr][0] == null || b[c + dc][r + dr][0].type == 5)) {
                c += dc;
                r += dr;
            }
        }
        int run = Math.max(run(p.colour, c, r, l, 1, 0, 0), Math.max(run(p.colour, c, r, l, 0, 1, 0), run(p.colour, c, r, l, 0, 0, 1)));
        // A line of 3 or more scores 1000 per piece. A shorter line scores ten per piece plus the
        // distance slid, so a run of 2 after sliding 4 columns gives 24.
        int value = run >= 3 ? 1000 * run : run * 10 + Math.abs(c - (cursor < 7 ? 0 : c)) + Math.abs(r - (cursor < 7 ? r : 6));
        // A short line on layer 0 left at the entry edge costs 500.
        if (run < 3 && l == 0 && (c == 0 || r == 6)) {
            value -= 500;
        }
        return value;
    }

    /** The line of one colour the piece would make along one direction, with its targets counted twice. */
    static int run(int colour, int c, int r, int l, int dc, int dr, int dl) {
        int length = 1;
        // Steps out both ways up to six cells. It stops at the board edge, at a layer outside 0 to
        // 2, or at an empty cell, a type 3 piece or another colour; a negative colour stops at
        // once. Two same-colour neighbours, one of them type 1, give 1 + 1 + 2 = 4.
        for (int side = -1; side <= 1; side += 2) {
            for (int k = 1; k < 7; k++) {
                int cc = c + side * k * dc;
                int rr = r + side * k * dr;
                int ll = l + side * k * dl;
                Piece q = inside(cc, rr) && ll >= 0 && ll < 3 ? screen.board[cc][rr][ll] : null;
                if (q == null || q.type == 3 || colour < 0 || q.colour != colour) {
                    break;
                }
                length += q.type == 1 ? 2 : 1;
            }
        }
        return length;
    }
}
