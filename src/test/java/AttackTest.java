import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {
    private static int[] player;

    private static void attack() {
        Handset.press(Handset.FIRE);
        Handset.await("an attack", () -> player[5] >= 5 && player[5] <= 7, 2000);
        Handset.await("the attack to end", () -> player[5] < 5 || player[5] > 7, 3000);
    }

    private static void face(int[] walker, boolean towards) {
        boolean right = walker[3] > player[3] == towards;
        Handset.press(right ? Handset.RIGHT : Handset.LEFT);
        Handset.await("the turn", () -> player[6] == (right ? 1 : 0), 2000);
    }

    @Test
    public void anAttackHurtsTheEnemyInFrontUntilItDiesAndScores() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        // Invincible, so that the walker's own strikes do not end the test.
        Invincible.on();
        Handset.playStage(5);

        GameCore game = Handset.game();
        player = Handset.player();
        int[] walker = Handset.sprite(2);
        Handset.walkTo(105);
        Handset.await("the pit", () -> player[4] == 210, 3000);
        Handset.await("the walker at the player", () -> Math.abs(walker[3] - player[3]) <= 16 && walker[3] != player[3], 10000);

        // With the player's back to it the walker takes nothing.
        face(walker, false);
        attack();
        assertEquals(30, walker[11]);

        // In front it loses the player's damage and shows its hit; the next blow kills it.
        face(walker, true);
        attack();
        assertEquals(30 - player[12], walker[11]);
        assertEquals(0, game.score);
        for (int i = 0; walker[5] != 8; i++) {
            assertTrue("the walker dies", i < 5);
            face(walker, true);
            attack();
        }
        assertEquals("1000 x stage x type", 1000 * 5 * 2, game.score);
        Handset.await("the dead walker to rise away", () -> Handset.sprite(2) == null, 10000);
    }
}
