/*
 * Starts the MIDlet and checks what the start loads, then tests the screen's pixel routines on
 * small inputs. drawPacked and drawScaled write into pixelBuffer, whose size comes from setBounds;
 * the buffer is read back here row by row. Palette indices are taken as unsigned bytes, and index
 * 0 is left transparent. makeImage and encodePng build images from palette triples of red, green
 * and blue, which are read back as ARGB.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    static GameScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void startReachesTheSplashWithItsImages() throws Exception {
        assertNotNull(screen.backgroundImage);
        assertNotNull(screen.splashImage);
        assertNotNull(screen.titleImage);
        assertEquals(296, screen.menuData.length);
        // The game canvas is the displayable shown.
        assertSame(screen, javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent());
    }

    static Graphics graphics() {
        return Image.createImage(8, 8).getGraphics();
    }

    @Test
    public void drawPackedCopiesIndexedPixelsSkippingColourZero() {
        // The area is 4 by 3, so the buffer has rows of 4 ints: pixel (1,1) sits at 5 and (2,2) at
        // 10.
        screen.setBounds(0, 0, 4, 3);
        int palette[] = new int[256];
        palette[1] = 0xff0000;
        palette[2] = 0x00ff00;
        palette[0x10] = 0x0000ff;
        // 8 bits a pixel, 2x2 at 1, 1; index 0 stays transparent
        screen.drawPacked(graphics(), new byte[] {1, 0, 2, 1}, false, 2, 2, palette, 1, 1, false, false, 0, 0, 4, 3);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0xff0000, 0, 0, 0, 0x00ff00, 0xff0000, 0}, copy(screen.pixelBuffer, 12));
        // 4 bits a pixel, mirrored, clipped at the right edge
        screen.pixelBuffer = null;
        // Mirrored and starting at x 2, only two of its three pixels fit in the 4-wide area.
        screen.drawPacked(graphics(), new byte[] {0x12, 0x10}, true, 3, 1, palette, 2, 0, true, false, 0, 0, 4, 3);
        assertArrayEquals(new int[] {0, 0, 0x0000ff, 0x00ff00}, copy(screen.pixelBuffer, 4));
        // 8 bits a pixel, an index of 128 or more
        palette[200] = 0xffff00;
        // Byte 200 is -56 as a Java byte; the palette lookup reads it as 200.
        screen.drawPacked(graphics(), new byte[] {(byte) 200}, false, 1, 1, palette, 0, 0, false, false, 0, 0, 4, 3);
        assertEquals(0xffff00, screen.pixelBuffer[0]);
    }

    @Test
    public void drawScaledStretchesAndClips() {
        screen.setBounds(0, 0, 4, 2);
        screen.pixelBuffer = null;
        int palette[] = new int[256];
        palette[1] = 0xff0000;
        palette[200] = 0x00ff00;
        // Each of the two source pixels covers a 2 by 2 block of the 4 by 2 target.
        screen.drawScaled(graphics(), new byte[] {1, (byte) 200}, false, 2, 1, palette, 0, 0, 4, 2, false, false, 0, 0, 4, 2);
        assertArrayEquals(new int[] {0xff0000, 0xff0000, 0x00ff00, 0x00ff00, 0xff0000, 0xff0000, 0x00ff00, 0x00ff00},
                copy(screen.pixelBuffer, 8));
        screen.pixelBuffer = null;
        // A target width of 0 draws nothing, so the buffer is never allocated.
        screen.drawScaled(graphics(), new byte[] {1, 2}, false, 2, 1, palette, 0, 0, 0, 2, false, false, 0, 0, 4, 2);
        assertNull(screen.pixelBuffer);
    }

    static int[] copy(int buffer[], int length) {
        int result[] = new int[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    @Test
    public void makeImageBuildsAPngOfThePixelsGiven() {
        // Entry 0 is red and entry 1 is blue.
        byte palette[] = {(byte) 255, 0, 0, 0, 0, (byte) 255};
        Image image = screen.makeImage(3, 2, 8, new byte[] {0, 1, 1, 1, 0, 0}, 0, palette, 255, 0);
        int rgb[] = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(new int[] {0xffff0000, 0xff0000ff, 0xff0000ff, 0xff0000ff, 0xffff0000, 0xffff0000}, rgb);
        // flag 4: palette entry 0 transparent; 4 bits a pixel
        image = GameScreen.encodePng(2, 1, 4, new byte[] {0x01}, 0, palette, 255, 4);
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0, rgb[0] >>> 24);
        assertEquals(0xff0000ff, rgb[1]);
        // flag 1: the pixel data comes deflated already
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        // Each row starts with PNG filter byte 0, followed by two indices.
        deflater.setInput(new byte[] {0, 1, 0, 0, 1, 1});
        deflater.finish();
        byte deflated[] = new byte[64];
        int length = deflater.deflate(deflated);
        image = GameScreen.encodePng(2, 2, 8, deflated, length, palette, 255, 1);
        image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(new int[] {0xff0000ff, 0xffff0000, 0xff0000ff, 0xff0000ff}, copy(rgb, 4));
    }
}
