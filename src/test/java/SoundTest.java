/*
 * Exercises the screen's player table directly. preparePlayer loads a sound resource into a slot
 * and returns the slot, releasePlayer frees it, and playerUpdate reacts to player events. Sounds
 * are stopped first, so the table starts empty.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameScreen's player table over the sound resources, in MicroEmulator's MMAPI.
 */
public class SoundTest {

    static GameScreen screen;
    /**
     * Byte size of each sound resource, the amount bytesLoaded is expected to grow by per sound.
     */
    static final int WAV_LENGTH = 844;

    @BeforeClass
    public static void startMidlet() throws Exception {
        screen = Phone.start();
        screen.stopSounds();
    }

    @Test
    public void eachSoundIsFoundAsWavAndTheTableGrowsAndReusesSlots() throws Exception {
        int before = screen.bytesLoaded;
        for (int id = 64; id <= 70; id++) {
            int slot = screen.preparePlayer(id);
            assertEquals(1, screen.playerTypeIds[slot]);
            assertNotNull(screen.players[slot]);
            // Preparing a loaded sound again returns its slot without loading more.
            assertEquals(slot, screen.preparePlayer(id));
        }
        assertEquals(10, screen.playerCapacity);
        assertEquals(7, screen.playerCount);
        assertEquals(before + 7 * WAV_LENGTH, screen.bytesLoaded);
        // Freeing a middle slot returns its bytes but keeps playerCount at 7. Freeing the last
        // slot lowers the count to 6, and 70 then reuses slot 1, the one 65 held.
        screen.releasePlayer(65);
        assertEquals(before + 6 * WAV_LENGTH, screen.bytesLoaded);
        assertEquals(7, screen.playerCount);
        screen.releasePlayer(70);
        assertEquals(6, screen.playerCount);
        assertEquals(1, screen.preparePlayer(70));
        try {
            // There is no resource for 99, so an IOException is thrown.
            screen.preparePlayer(99);
            fail();
        } catch (IOException expected) {
        }
        screen.releaseAllPlayers();
        assertEquals(before, screen.bytesLoaded);
    }

    @Test
    public void aLoopingPlayerStaysAtItsEndAndIsReleasedWhenItsLoopsRunOut() throws Exception {
        int slot = screen.preparePlayer(64);
        screen.playerUpdate(screen.players[slot], "started", null);
        assertEquals(64, screen.getCurrentSound());
        screen.playerLooping[slot] = true;
        // With loopCount -1, the end of media keeps the player in its slot. With 1, the player is
        // released and the current sound is reset to -1.
        screen.loopCount = -1;
        screen.playerUpdate(screen.players[slot], "endOfMedia", null);
        assertEquals(slot, screen.preparePlayer(64));
        assertTrue(screen.playerLooping[slot]);
        screen.loopCount = 1;
        screen.playerUpdate(screen.players[slot], "endOfMedia", null);
        assertFalse(screen.playerLooping[slot]);
        assertNull(screen.players[slot]);
        assertEquals(-1, screen.getCurrentSound());
    }
}
