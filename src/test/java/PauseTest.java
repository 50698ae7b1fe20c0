/*
 * Checks the pause menu in one new game: Resume keeps the player where they were, the sound entry
 * toggles GameCore.soundOn, Restart puts the player back at the stage start, and Main menu saves
 * the paused state. The root menu then offers Resume (24) in place of Select stage (7), and
 * choosing it restores position, health, the health bar, lives and score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuResumesTogglesSoundRestartsAndGoesToTheMainMenu() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.newGame();
        GameCore game = Handset.game();
        Handset.walkTo(150);

        Handset.pause();
        assertFalse(game.running);
        // Pausing dims the scene once; needsDim is cleared once that is done.
        Handset.await("the scene to be dimmed once", () -> !TextMenu.needsDim, 2000);
        Handset.choose(7);
        Handset.awaitPlay();
        // Resume (entry 7) returns to x 150, where the player stood when paused.
        assertEquals(150, Handset.player()[3]);

        Handset.pause();
        boolean sound = GameCore.soundOn;
        Handset.toggle(6);
        assertEquals(!sound, GameCore.soundOn);
        Handset.toggle(6);
        assertEquals(sound, GameCore.soundOn);
        Handset.choose(10);
        Handset.awaitPlay();
        // After Restart (entry 10) the player is back at the start x of 50.
        assertEquals("the stage restarted", 50, Handset.player()[3]);

        // Hurt by the trap, then off it.
        Handset.walkTo(245);
        Handset.await("a hurt", () -> Handset.player()[11] < game.maxHealth, 5000);
        Handset.walkTo(200);
        Handset.pause();
        int[] paused = Handset.player().clone();
        int lives = game.lives;
        int score = game.score;
        // Going to the main menu from the pause menu writes the paused state to "CONT" (saveSize +
        // 2 bytes) and a 1 as a short at offset 5 of "NLOPTI".
        Handset.choose(11);
        Handset.awaitMainMenu();
        byte[] root = TextMenu.menuData[0];
        assertEquals(6, root[2]);
        assertArrayEquals("Resume stands for Select stage", new byte[] {4, 24, 6, 13, 14, 15}, Arrays.copyOfRange(root, 4, 10));
        assertEquals(1, Handset.shortAt(Handset.record("NLOPTI"), 5));
        assertEquals(game.saveSize + 2, Handset.record("CONT").length);

        Handset.choose(24);
        Handset.awaitPlay();
        assertEquals(paused[3], Handset.player()[3]);
        assertEquals(paused[11], Handset.player()[11]);
        // The bar width is healthBarFull scaled by the restored health over maxHealth.
        assertEquals(game.healthBarFull * paused[11] / game.maxHealth, game.healthBarWidth);
        assertEquals(lives, game.lives);
        assertEquals(score, game.score);
        assertTrue(game.running);
        Handset.awaitSteadyView();
        // Once the view is steady, the pixel at (100, 40) is the packed RGB colour 170, 210, 250
        // again.
        assertEquals("the scene is painted again", 170 << 16 | 210 << 8 | 250, Handset.pixel(100, 40));
    }
}
