/*
 * Checks that four MIDI resources are present, that with sound on the menu music and the attack
 * effect are handed to SoundManager's background thread, and that once sound is turned off in the
 * pause menu a FIRE press queues nothing. SoundManager.pendingTrack is -1 when no track is
 * waiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class SoundTest {
    @Test
    public void menuMusicAndEffectsGoToTheBackgroundPlayerAndPlayGoesOnWithoutADevice() throws Exception {
        // Each of these resources must open and start with the four header bytes of a standard
        // MIDI file, "MThd".
        for (String name : new String[] {"mm", "0", "5", "10"}) {
            try (InputStream in = MainMidlet.class.getResourceAsStream("/" + name + ".mid")) {
                assertNotNull(name, in);
                byte[] head = new byte[4];
                assertEquals(4, in.read(head));
                assertEquals("MThd", new String(head, "US-ASCII"));
            }
        }
        // LEFT answers the prompt with sound on, as the next line asserts.
        Handset.startToMenu(Handset.LEFT);
        assertTrue(GameCore.soundOn);
        // The menu music went to the background thread, which took it off the queue.
        Handset.await("the sound thread", () -> SoundManager.thread != null && SoundManager.thread.isAlive(), 5000);
        Handset.await("the menu track to be taken", () -> SoundManager.pendingTrack == -1, 20000);

        Handset.newGame();
        int x = Handset.player()[3];
        Handset.press(Handset.FIRE);
        // Values 5 to 7 in the player's byte 5 mark the attack.
        Handset.await("the attack", () -> Handset.player()[5] >= 5 && Handset.player()[5] <= 7, 3000);
        Handset.await("the effect to be taken", () -> SoundManager.pendingTrack == -1, 20000);
        Handset.walkTo(x + 30);
        assertTrue(Handset.game().running);

        // Sound off in the pause menu stops the player and no effect is queued any more.
        Handset.pause();
        // In the pause menu entry 6 is the sound toggle, and entry 7 resumes play.
        Handset.choose(6);
        assertFalse(GameCore.soundOn);
        Handset.choose(7);
        Handset.awaitPlay();
        // Turning sound off queues one more sound; this waits until it has been taken so that the
        // final check begins from an empty queue.
        Handset.await("the pause sound to be taken", () -> SoundManager.pendingTrack == -1, 20000);
        Handset.press(Handset.FIRE);
        Handset.frames(3);
        // Three frames after FIRE, still no track is pending.
        assertEquals(-1, SoundManager.pendingTrack);
    }
}
