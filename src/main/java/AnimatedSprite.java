import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A Sprite that plays timed frame sequences. A definition lists per sequence: loop flag, frame
 * count, then frame and milliseconds pairs.
 */
public final class AnimatedSprite extends Sprite {

    int sequenceFrames[][];
    int sequenceTimes[][];
    boolean sequenceLoops[];
    int sequence;
    long sequenceTime;

    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    /**
     * The sprite of image /id.png with the definition /id.txt: frame width, frame height, then
     * its sequences.
     */
    public static final AnimatedSprite create(GameScreen screen, int id) throws IOException {
        int definition[] = ResourceLoader.loadInts(id);
        AnimatedSprite sprite = new AnimatedSprite(ResourceLoader.loadImage(id), definition[0], definition[1]);
        int count = 0;
        // Each sequence takes two header values plus two per frame, so a 3-frame sequence spans 8
        // values. The definition must end exactly on a sequence boundary, or the reads below run
        // past its end.
        for (int pos = 2; pos < definition.length; pos += 2 + definition[pos + 1] * 2) {
            count++;
        }
        sprite.sequenceFrames = new int[count][];
        sprite.sequenceTimes = new int[count][];
        sprite.sequenceLoops = new boolean[count];
        int pos = 2;
        for (int i = 0; i < count; i++) {
            sprite.sequenceLoops[i] = definition[pos++] != 0;
            int frames = definition[pos++];
            sprite.sequenceFrames[i] = new int[frames];
            sprite.sequenceTimes[i] = new int[frames];
            for (int k = 0; k < frames; k++) {
                sprite.sequenceFrames[i][k] = definition[pos++];
                sprite.sequenceTimes[i][k] = definition[pos++];
            }
        }
        return sprite;
    }

    public final void setSequence(int n) {
        sequence = n;
        sequenceTime = 0L;
        // Shows the new sequence's first frame at once, without waiting for the next update.
        update(0L);
    }

    /**
     * Advances the sequence by ms milliseconds: a looping one wraps round, another stops on its
     * last frame.
     */
    public final void update(long ms) {
        sequenceTime += ms;
        int times[] = sequenceTimes[sequence];
        long time = sequenceTime;
        if (sequenceLoops[sequence]) {
            // A looping sequence must have a non-zero total time, since a long remainder by zero
            // throws ArithmeticException.
            time %= totalTime();
        }
        int k = 0;
        // The last frame is never subtracted, so once time runs past the end the sequence holds
        // its last frame.
        while (k < times.length - 1 && time >= times[k]) {
            time -= times[k];
            k++;
        }
        setFrame(sequenceFrames[sequence][k]);
    }

    public final boolean isFinished() {
        // A looping sequence never reports finished.
        return !sequenceLoops[sequence] && sequenceTime >= totalTime();
    }

    private long totalTime() {
        long total = 0L;
        for (int k = 0; k < sequenceTimes[sequence].length; k++) {
            total += sequenceTimes[sequence][k];
        }
        return total;
    }

    public final void drawAt(Graphics g, int x, int y) {
        setPosition(x, y);
        paint(g);
    }
}
