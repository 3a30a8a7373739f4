import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesSplashAndLanguageMenu() throws Exception {
        GameScreen screen = Phone.start();
        Phone.waitFor(0x20001004);
        assertNotNull(screen.splashImage);
        assertNotNull(screen.backgroundImage);
        Phone.passSplash();
        Phone.waitFor(0x2000200b);
        assertEquals(284, screen.screenId);
    }
}
