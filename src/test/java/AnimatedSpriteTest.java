/*
 * Checks AnimatedSprite timing and drawing against resources loaded through a started phone
 * screen. Sprite 25's frames change exactly when a frame's duration has run out, its first
 * sequence finishes on its last frame and starts over after setSequence, and sprite 40's second
 * sequence is still running after a long update.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimatedSpriteTest {

    static GameScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void framesChangeAtTheirDurations() throws Exception {
        AnimatedSprite idle = AnimatedSprite.create(screen, 25);
        assertEquals(0, idle.getFrame());
        // 149 ms stays on frame 0; one more reaches 150, where update steps past the first frame
        // because the time is no longer below its duration.
        idle.update(149L);
        assertEquals(0, idle.getFrame());
        idle.update(1L);
        assertEquals(1, idle.getFrame());
        assertFalse(idle.isFinished());
        idle.update(1000L);
        assertEquals(2, idle.getFrame());
        assertTrue(idle.isFinished());
        idle.setSequence(0);
        assertEquals(0, idle.getFrame());
        assertFalse(idle.isFinished());
        idle.update(320L);
        assertEquals(2, idle.getFrame());
        assertFalse(idle.isFinished());

        AnimatedSprite drill = AnimatedSprite.create(screen, 40);
        drill.setSequence(1);
        assertEquals(2, drill.getFrame());
        drill.update(10150L);
        assertEquals(3, drill.getFrame());
        assertFalse(drill.isFinished());
    }

    @Test
    public void drawAtPaintsWithItsTopLeftAtThePlace() throws Exception {
        AnimatedSprite cursor = AnimatedSprite.create(screen, 38);
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        // drawAt sets the position before painting, so the frame's top-left lands on 10, 20; the
        // checked pixels bound it from 10, 20 to 27, 37.
        cursor.drawAt(g, 10, 20);
        assertEquals(0xffffff, pixel(image, 10, 20));
        assertEquals(0xffffff, pixel(image, 27, 37));
        assertEquals(0, pixel(image, 9, 20));
        assertEquals(0, pixel(image, 28, 37));
        assertEquals(0, pixel(image, 10, 19));
    }

    static int pixel(Image image, int x, int y) {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
