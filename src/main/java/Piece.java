import javax.microedition.lcdui.Graphics;

/**
 * One game piece and the rules of the board. Types: 0 plain (pushes), 1 target, 2 and 4 climb
 * onto a stack, 3 fixed, 5 fragile, 6 drill, 7 the drill's trail. States: 0 at rest, 1 moving,
 * 2 clearing, 3 cleared.
 */
public final class Piece {

    // The level's schedule: scheduleOptions[i][j] is option j of entry i (type, then its colours),
    // scheduleWeights[i][j] its weight, scheduleStarts[i] the pieces dealt before entry i applies.
    public static byte scheduleOptions[][][];
    public static short scheduleStarts[];
    public static short scheduleWeights[][];
    public static int dealtCount;
    public static int scheduleEntry;
    // Image 32: a row of frames per type, a column per colour -1 to 3; row 7 is type 2 facing the
    // far edge and frame 40 the clearing look.
    static AnimatedSprite sprite;
    public Piece next;
    public int type;
    public int state;
    public int col;
    public int row;
    public int level;
    public boolean scorable;
    public boolean onLeft = true;
    int colour;
    GameScreen screen;
    int x;
    int y;
    int startX;
    int startY;
    int moveTime;
    int moveDuration;
    int animTime;
    int frame;

    public Piece(GameScreen screen, int type, int colour, int col, int row, int level) {
        this.screen = screen;
        this.type = type;
        this.colour = colour;
        this.col = col;
        this.row = row;
        this.level = level;
        x = placeX(col, row);
        y = placeY(col, row, level);
        if (sprite == null) {
            try {
                sprite = new AnimatedSprite(ResourceLoader.loadImage(32), 14, 14);
            } catch (Exception ex) {
            }
        }
        setAnim(0);
    }

    static int placeX(int col, int row) {
        // One step along a column or a row moves 12 pixels right. For example, column 1, row 2
        // gives 5 + 12 + 24 = 41.
        return 5 + 12 * col + 12 * row;
    }

    static int placeY(int col, int row, int level) {
        // Each level raises the piece 10 pixels. For example, column 1, row 2, level 1 gives 86 -
        // 8 + 16 - 10 = 84.
        return 86 - 8 * col + 8 * row - 10 * level;
    }

    static boolean inside(int col, int row) {
        return col >= 0 && col < 7 && row >= 0 && row < 7;
    }

    /**
     * Deals the next queue piece from the entry of the schedule in force, an option picked by
     * weight and a colour among the option's.
     */
    public static final Piece create(GameScreen screen) {
        // Steps past every entry whose start count has been reached. An entry of -1 moves to entry
        // 0 on the first deal when scheduleStarts[0] is 0.
        while (scheduleEntry + 1 < scheduleStarts.length && scheduleStarts[scheduleEntry + 1] <= dealtCount) {
            scheduleEntry++;
        }
        short weights[] = scheduleWeights[scheduleEntry];
        int total = 0;
        for (int j = 0; j < weights.length; j++) {
            total += weights[j];
        }
        // The weights of the entry must sum to more than 0, since nextInt rejects 0.
        int pick = ResourceLoader.random(total);
        int option = 0;
        // An option of weight 0 is never picked. With weights {1, 0}, pick is always 0 and option
        // 0 is chosen.
        while (pick >= weights[option]) {
            pick -= weights[option++];
        }
        byte data[] = scheduleOptions[scheduleEntry][option];
        dealtCount++;
        // An option with no colours gives colour -1, which never matches. Column -1 is the waiting
        // place off the board.
        return new Piece(screen, data[0], data.length > 1 ? data[1 + ResourceLoader.random(data.length - 1)] : -1, -1, 0, 0);
    }

    public final void init() {
        screen.board[col][row][level] = this;
    }

    /**
     * Enters the board at the entry cell, from the place where the piece waits: onto a free or
     * fragile cell, sliding on; a plain piece pushes the piece there; a climber lands on its
     * stack. False where it can't enter.
     */
    public final boolean moveTo(int c, int r, int l) {
        // From the left edge the piece moves up the columns; from the other edge it moves down the
        // rows.
        int dc = onLeft ? 1 : 0;
        int dr = onLeft ? 0 : -1;
        // The move starts from the waiting place, not from wherever the piece was drawn last.
        x = placeX(col, row);
        y = placeY(col, row, level);
        Piece other = screen.getPiece(c, r, l);
        // A fragile piece in the entry cell is smashed and the cell counts as free.
        if (other != null && other.type == 5) {
            other.smash();
            other = null;
        }
        if (other == null) {
            slide(c, r, dc, dr);
            return true;
        }
        // Only a plain piece pushes, never a fixed one. The cell beyond must be on the board and
        // free on the same level; the pushed piece then slides on from there.
        if (type == 0 && other.type != 3 && inside(c + dc, r + dr) && screen.getPiece(c + dc, r + dr, l) == null) {
            other.slide(c + dc, r + dr, dc, dr);
            travel(c, r, l);
            return true;
        }
        if (type == 2 || type == 4) {
            // A climber takes the lowest free level above the ground, 1 then 2. A full stack
            // refuses it.
            for (int k = 1; k < 3; k++) {
                if (screen.board[c][r][k] == null) {
                    travel(c, r, k);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves along the line from cell c, r while the next cell is free, smashing fragile pieces on
     * the way.
     */
    private void slide(int c, int r, int dc, int dr) {
        // Only level 0 is checked, so the slide passes under pieces stacked above.
        for (Piece other; inside(c + dc, r + dr) && ((other = screen.board[c + dc][r + dr][0]) == null || other.type == 5);) {
            if (other != null) {
                other.smash();
            }
            c += dc;
            r += dr;
        }
        travel(c, r, 0);
    }

    private void travel(int c, int r, int l) {
        // The old cell is freed before col, row and level change, as leaveCell looks at them.
        leaveCell();
        // Takes 60 ms per cell of distance, e.g. 3 columns and 1 level take 240 ms. A distance of
        // 0 gives 0, which ends the move on the next animate without dividing.
        moveDuration = 60 * (Math.abs(c - col) + Math.abs(r - row) + Math.abs(l - level));
        moveTime = 0;
        startX = x;
        startY = y;
        col = c;
        row = r;
        level = l;
        screen.board[c][r][l] = this;
        state = 1;
    }

    private void smash() {
        leaveCell();
        screen.removePiece(this);
        // The piece is still animated from the moving list after it leaves the board list.
        screen.addMovingPiece(this);
        state = 2;
        setAnim(1);
        screen.spawnEffect(x + 11, y, 0, 2);
    }

    /**
     * Moves, falls and clears; true while it does.
     */
    public final boolean animate(long ms) {
        if (state == 1) {
            moveTime += ms;
            int targetX = placeX(col, row);
            int targetY = placeY(col, row, level);
            if (moveTime < moveDuration) {
                // Integer interpolation, with moveTime always below moveDuration here.
                x = startX + (targetX - startX) * moveTime / moveDuration;
                y = startY + (targetY - startY) * moveTime / moveDuration;
                return true;
            }
            x = targetX;
            y = targetY;
            state = 0;
        } else if (state == 2) {
            animTime += ms;
            // Clearing lasts 450 ms, then state 3 marks the piece as cleared.
            if (animTime < 450) {
                return true;
            }
            state = 3;
        }
        return false;
    }

    public final void setAnim(int anim) {
        animTime = 0;
        // Five frames per type row, one per colour -1 to 3. For example, type 1 colour 2 gives 5 +
        // 3 = 8, and type 2 facing the far edge with colour 0 gives 36.
        frame = anim == 1 ? 40 : (type == 2 && !onLeft ? 7 : type) * 5 + colour + 1;
    }

    public final int getScore() {
        return type == 1 ? 100 : 10;
    }

    /**
     * Called on the head of the list while all is at rest: clears the scorable flags, starts the
     * falls and starts clearing every line of three or more of one colour.
     */
    public final void checkBoard() {
        Piece board[][][] = screen.board;
        for (Piece p = this; p != null; p = p.next) {
            p.scorable = false;
        }
        // Ascending levels let a whole stack drop in one pass. A level-1 piece moves to 0 first,
        // then the level-2 piece above it sees a free cell. Fixed and moving pieces stay put.
        for (int l = 1; l < 3; l++) {
            for (int c = 0; c < 7; c++) {
                for (int r = 0; r < 7; r++) {
                    Piece p = board[c][r][l];
                    if (p != null && p.state == 0 && p.type != 3 && board[c][r][l - 1] == null) {
                        int k = l - 1;
                        while (k > 0 && board[c][r][k - 1] == null) {
                            k--;
                        }
                        p.travel(c, r, k);
                    }
                }
            }
        }
        // Lines are scanned on each level in both directions, then each cell's three-level stack.
        Piece line[] = new Piece[7];
        Piece stack[] = new Piece[3];
        for (int l = 0; l < 3; l++) {
            for (int i = 0; i < 7; i++) {
                for (int k = 0; k < 7; k++) {
                    line[k] = board[k][i][l];
                }
                markLine(line);
                for (int k = 0; k < 7; k++) {
                    line[k] = board[i][k][l];
                }
                markLine(line);
            }
        }
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < 7; r++) {
                System.arraycopy(board[c][r], 0, stack, 0, 3);
                markLine(stack);
            }
        }
        // Marks are applied only after every line is scanned, so a piece in two lines is cleared
        // once.
        for (Piece p = this; p != null; p = p.next) {
            if (p.scorable) {
                p.state = 2;
                p.setAnim(1);
                screen.spawnEffect(p.x + 11, p.y, 0, 2);
                screen.comboPending = true;
            }
        }
    }

    private static boolean matches(Piece a, Piece b) {
        // Colour -1, fixed pieces and pieces still moving never match.
        return a != null && b != null && a.state == 0 && b.state == 0 && a.type != 3 && b.type != 3
                && a.colour >= 0 && a.colour == b.colour;
    }

    private static void markLine(Piece line[]) {
        int start = 0;
        // i equal to line.length closes the last run. A run of colours 1, 1, 1, 2 marks the first
        // three; an empty cell starts a run of 1.
        for (int i = 1; i <= line.length; i++) {
            if (i == line.length || !matches(line[start], line[i])) {
                for (int k = start; i - start >= 3 && k < i; k++) {
                    line[k].scorable = true;
                }
                start = i;
            }
        }
    }

    /**
     * Empties the piece's cell if it still holds it.
     */
    public final void leaveCell() {
        // Another piece may already have moved into the cell, which must not be emptied.
        if (screen.getPiece(col, row, level) == this) {
            screen.board[col][row][level] = null;
        }
    }

    public final void removeNext(Piece p) {
        // The head itself is never removed. Nothing changes when p is not in the list.
        for (Piece q = this; q.next != null; q = q.next) {
            if (q.next == p) {
                q.next = p.next;
                screen.pieceCount--;
                return;
            }
        }
    }

    public final void release() {
        // Unlinks every piece so no chain stays reachable from one held piece.
        for (Piece p = this; p != null;) {
            Piece following = p.next;
            p.next = null;
            p = following;
        }
    }

    public final void draw(Graphics g) {
        // The drill's trail has no frame in image 32.
        if (type == 7) {
            screen.dropSprite.drawAt(g, x, y);
            return;
        }
        drawPreview(g, x, y);
    }

    public final void drawPreview(Graphics g, int px, int py) {
        sprite.setFrame(frame);
        sprite.drawAt(g, px, py);
    }

    /**
     * The current piece at its entry place, on the cursor, with the idle animation above it while
     * it plays.
     */
    public final void drawBig(Graphics g) {
        int px = placeX(col, row);
        int py = placeY(col, row, level);
        screen.cursorSprite.drawAt(g, px - 2, py - 2);
        drawPreview(g, px, py);
        // The idle animation plays while idleTimer is negative.
        if (screen.idleTimer < 0) {
            screen.idleSprite.drawAt(g, px + 3, py - 10);
        }
    }
}
