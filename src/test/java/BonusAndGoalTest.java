/*
 * Plays stage 5 while invincible, crosses the first pit and checks the goal at each step: it does
 * nothing before the bonus item, taking the item scores 5000 per stage, lists it and pans the
 * view, and after a return to the main menu, choosing entry 24 resumes play with the item still
 * counted until the goal ends the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusAndGoalTest {
    @Test
    public void theGoalEndsTheStageOnceEveryBonusItemIsCollected() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Invincible.on();
        Handset.playStage(5);
        GameCore game = Handset.game();
        int[] player = Handset.player();
        CrumblingPlatformTest.crossTheWalkersPit(player);

        // The goal does nothing before the bonus item.
        Handset.walkTo(340);
        assertFalse(game.levelDone);
        Handset.walkTo(400);
        Handset.await("the bonus item", () -> game.bonusFlash, 3000);
        assertEquals("5000 x stage", 5000 * 5, game.score);
        assertEquals(13, game.bonusType);
        Handset.await("the bonus list", () -> game.bonusCount == 1, 5000);
        assertEquals(13, game.bonusList[0]);

        // The last one pans the view to the goal.
        int camera = game.camX;
        // bonusDone is true only while the pan runs, so waiting for it to rise and fall covers the
        // whole pan; a camX below its earlier value shows the view moved left.
        Handset.await("the pan", () -> game.bonusDone, 2000);
        Handset.await("the pan to end", () -> !game.bonusDone, 5000);
        assertTrue(game.camX < camera);

        // Resume from the main menu keeps the collected item.
        Handset.pause();
        Handset.choose(11);
        Handset.awaitMainMenu();
        Handset.choose(24);
        Handset.awaitPlay();
        assertEquals(1, game.bonusCount);

        Handset.hold(Handset.LEFT, "the goal", () -> game.levelDone, 10000);
        assertEquals(Handset.game().outlinedFont, TextMenu.fontImage);
        assertFalse(game.gameOver);
    }
}
