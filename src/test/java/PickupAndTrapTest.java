import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupAndTrapTest {
    @Test
    public void pickupsGiveALifeOrHealthAndTheTrapHurtsOnItsFrameTwo() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.newGame();
        GameCore game = Handset.game();
        int[] player = Handset.player();
        int[] firstPickup = Handset.sprite(4);
        int[] trap = Handset.sprite(5);

        // At full health the pickup gives a life and 500 x stage.
        Handset.walkTo(205);
        Handset.await("the pickup", () -> game.lives == 4, 3000);
        assertEquals(500, game.score);
        assertEquals(game.maxHealth, player[11]);
        assertTrue(Handset.sprite(4) != firstPickup);

        // Near the player the trap switches on, then off after two seconds.
        assertEquals(1, trap[5]);
        Handset.await("the trap to switch off", () -> trap[5] == 0, 4000);
        Handset.await("the trap to switch on", () -> trap[5] == 1, 4000);

        // On it, it hurts on its frame 2 only.
        Handset.walkTo(245);
        int health = player[11];
        Handset.await("a hurt", () -> player[11] < health, 5000);
        assertEquals(2, trap[13]);
        assertEquals(health - trap[12], player[11]);
        int hurt = player[11];

        // Below full health the next pickup refills it and gives no life.
        Handset.walkTo(290);
        Handset.await("the second pickup", () -> game.score == 1000, 3000);
        assertEquals(game.maxHealth, player[11]);
        assertTrue(hurt < game.maxHealth);
        assertEquals(4, game.lives);
        assertNull(Handset.sprite(4));

        // Far away the trap rests.
        Handset.hold(Handset.LEFT, "the start", () -> player[3] <= 60, 10000);
        Handset.frames(2);
        assertEquals(0, trap[5]);
        assertEquals(0L, game.trapTimes[trap[15]]);
    }
}
