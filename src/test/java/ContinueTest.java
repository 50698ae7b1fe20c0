/*
 * Checks that leaving from the pause menu saves the game, and that after the MIDlet starts again
 * in the same emulator, the main menu's continue entry restores the saved state. The restored
 * state covers stage, position, lives, score, health and taken pickups, and on stage 5 the
 * collected bonus list. The first test also exits once from the main menu before any play, so the
 * later start is one with settings saved but no saved stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresTheSavedStageWithPositionsLivesAndScore() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        // A start after settings were saved, with no saved stage, offers nothing to continue.
        GameCore fresh = Handset.game();
        Handset.choose(15);
        Handset.await("the exit", () -> !fresh.gameThread.isAlive(), 5000);
        Handset.restart();
        Handset.toMainMenu(Handset.RIGHT);
        // A menu row holds its entry count at index 2 and its entry actions from index 4, so six
        // entries with action 7 second means there is no continue entry yet.
        assertEquals(6, TextMenu.menuData[0][2]);
        assertEquals(7, TextMenu.menuData[0][5]);

        Handset.newGame();
        Handset.walkTo(245);
        // Walking to 245 on stage 1 has to cost health. Stepping back to 230 gives a known
        // position to compare against after the restore.
        Handset.await("a hurt", () -> Handset.player()[11] < Handset.game().maxHealth, 5000);
        Handset.walkTo(230);
        GameCore first = Handset.game();
        assertEquals(4, first.lives);
        assertEquals(500, first.score);

        // Exit from the pause menu saves, then the MIDlet ends; the phone starts it again.
        Handset.pause();
        int health = Handset.player()[11];
        Handset.choose(12);
        Handset.await("the exit", () -> !first.gameThread.isAlive(), 5000);
        assertNull(MainMidlet.active);
        Handset.restart();
        Handset.toMainMenu(Handset.RIGHT);
        GameCore game = Handset.game();
        // With a saved stage the menu gains a seventh entry, and action 11 is now second; choosing
        // it below continues the game.
        assertEquals(7, TextMenu.menuData[0][2]);
        assertEquals(11, TextMenu.menuData[0][5]);

        Handset.choose(11);
        Handset.awaitPlay();
        assertEquals(1, game.stage);
        assertEquals(230, Handset.player()[3]);
        assertEquals(4, game.lives);
        assertEquals(500, game.score);
        assertEquals("the pickup stays taken", 1, count(game, 4));
        assertEquals(health, Handset.player()[11]);
        // The bar width is recomputed from the restored health: the full width scaled by health
        // over maxHealth, using integer division.
        assertEquals(game.healthBarFull * health / game.maxHealth, game.healthBarWidth);
    }

    @Test
    public void continueCountsTheBonusItemsCollectedBeforeTheSave() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Invincible.on();
        Handset.playStage(5);
        GameCore first = Handset.game();
        CrumblingPlatformTest.crossTheWalkersPit(Handset.player());
        Handset.walkTo(400);
        Handset.await("the bonus list", () -> first.bonusCount == 1, 5000);
        Handset.pause();
        Handset.choose(12);
        Handset.await("the exit", () -> !first.gameThread.isAlive(), 5000);
        Handset.restart();
        Handset.toMainMenu(Handset.RIGHT);
        GameCore game = Handset.game();

        Handset.choose(11);
        Handset.awaitPlay();
        assertEquals(5, game.stage);
        assertEquals(1, game.bonusCount);
        assertEquals(13, game.bonusList[0]);
        Handset.hold(Handset.LEFT, "the goal", () -> game.levelDone, 10000);
    }

    /**
     * Counts the sprites of a type in spriteArray, skipping empty slots.
     */
    private static int count(GameCore game, int type) {
        int n = 0;
        for (int[] sprite : game.spriteArray) {
            if (sprite != null && sprite[0] == type) {
                n++;
            }
        }
        return n;
    }
}
