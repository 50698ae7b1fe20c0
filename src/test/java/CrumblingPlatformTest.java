/*
 * Checks on stage 5 that a crumbling platform (sprite type 7) shakes under the player, then
 * becomes type 8, drops the player into the pit below and vanishes, all while the game keeps
 * running. crossTheWalkersPit is also used by other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrumblingPlatformTest {
    /** Stage 5 starts with the walker's pit: down into it, and out with a hop. */
    static void crossTheWalkersPit(int[] player) {
        Handset.walkTo(105);
        Handset.await("the pit", () -> player[4] == 210, 3000);
        Handset.walkTo(185);
        Handset.press(Handset.UP);
        Handset.await("the hop out", () -> player[4] == 190 && player[5] != 3, 3000);
    }

    @Test
    public void aCrumblingPlatformShakesUnderThePlayerThenFallsAndVanishes() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Invincible.on();
        Handset.playStage(5);
        GameCore game = Handset.game();
        int[] player = Handset.player();
        int[] platform = Handset.sprite(7);
        crossTheWalkersPit(player);

        Handset.walkTo(245);
        assertEquals(190, player[4]);
        // low is a one-element array so the lambda can update it. It keeps the largest player[4]
        // the platform reaches while still type 7; that value must be 202, and the fall must come
        // at least 500 ms after the start.
        int[] low = {platform[4]};
        long start = System.currentTimeMillis();
        Handset.await("the fall", () -> {
            low[0] = Math.max(low[0], platform[0] == 7 ? platform[4] : 0);
            return platform[0] == 8;
        }, 3000);
        assertTrue("it shook first", low[0] == 202 && System.currentTimeMillis() - start >= 500);
        Handset.await("the player to drop into the pit", () -> player[4] == 230, 3000);
        Handset.await("the platform to vanish", () -> Handset.sprite(8) == null, 3000);
        assertNull(Handset.sprite(7));
        assertTrue(game.running);
    }
}
