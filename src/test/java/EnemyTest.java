import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EnemyTest {
    @Test
    public void shootersFireEveryThreeSecondsAndWalkersStrikeUntilThePlayerDies() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.playStage(3);
        GameCore game = Handset.game();
        int[] player = Handset.player();
        assertEquals("a chosen stage starts without spare lives", 0, game.lives);

        // In range of the shooter: shots at least three seconds apart, each hit costs its damage.
        // Facing away keeps the view, and so the shots, on the shooter's side.
        Handset.walkTo(75);
        Handset.press(Handset.LEFT);
        int[] shooter = Handset.sprite(3);
        List<Long> shots = new ArrayList<>();
        long end = System.currentTimeMillis() + 8000;
        int before = game.effectCount;
        while (System.currentTimeMillis() < end && shots.size() < 2) {
            if (game.effectCount > before) {
                shots.add(System.currentTimeMillis());
            }
            before = game.effectCount;
            Handset.sleep(3);
        }
        assertEquals("shots " + shots, 2, shots.size());
        for (int i = 1; i < shots.size(); i++) {
            assertTrue("apart " + shots, shots.get(i) - shots.get(i - 1) >= 2900);
        }
        assertEquals("the shooter faces the player", 0, shooter[6]);
        assertTrue("hit by a shot", player[11] < game.maxHealth && (game.maxHealth - player[11]) % shooter[12] == 0);

        // Across the shooter's pit into the walker's: it chases and strikes.
        Handset.walkTo(125);
        Handset.await("the shooter's pit", () -> player[4] == 210, 3000);
        Handset.walkTo(145);
        Handset.press(Handset.UP);
        Handset.await("the hop out", () -> player[5] != 3 && player[4] == 190, 3000);
        int[] walker = Handset.sprite(1);
        int health = player[11];
        Handset.walkTo(230);
        Handset.await("the walker's strike", () -> player[11] < health && walker[5] == 5 && walker[13] >= 2, 10000);
        assertEquals("it chased the player", walker[3] < player[3] ? 1 : 0, walker[6]);

        // With no life left, health below zero kills; the player rises and the stage reloads.
        Handset.await("the death", () -> player[5] == 8, 20000);
        assertEquals(0, game.lives);
        assertTrue(game.levelEnd);
        Handset.await("the rise", () -> player[4] < 200, 10000);
        Handset.await("the reload", () -> Handset.player() != player, 15000);
        assertEquals(50, Handset.player()[3]);
        assertEquals(game.maxHealth, Handset.player()[11]);
    }
}
