/*
 * Plays stage 7 to its end, loads the next stage with a key press, and plays that last stage
 * through the credits back to the menu. Reaching stage 8 is saved in "NLOPTI" and an autosave is
 * written to "GAME"; the final stage sets gameOver instead of levelDone, and the credits scroll on
 * their own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NextStageTest {
    @Test
    public void aKeyAfterAStageLoadsTheNextAndTheLastEndsWithTheCredits() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.playStage(7);
        GameCore game = Handset.game();
        Handset.hold(Handset.RIGHT, "the end of stage 7", () -> game.levelDone, 20000);
        assertEquals(7, game.stage);
        Handset.frames(3);
        Handset.press(Handset.RIGHT);
        Handset.await("stage 8", () -> game.stage == 8 && !game.levelDone && Handset.screen() == 1, 10000);
        assertEquals(8, game.reachedStage);
        // The reached stage is a short at offset 1 of the options record.
        assertEquals("the reached stage is saved", 8, Handset.shortAt(Handset.record("NLOPTI"), 1));
        assertEquals(game.saveSize, Handset.record("GAME").length);
        assertEquals(16, game.mapCols);

        // On the last stage, holding RIGHT ends with gameOver rather than levelDone.
        Handset.hold(Handset.RIGHT, "the end of the last stage", () -> game.gameOver, 20000);
        assertTrue(!game.levelDone);
        Handset.frames(3);
        Handset.press(Handset.FIRE);
        Handset.await("the credits", () -> game.creditsMode && Handset.screen() == 5 && TextMenu.autoScroll, 5000);
        Handset.await("the credits to end by themselves", () -> !game.creditsMode, 60000);
        Handset.awaitMainMenu();
        // A root count of 6 means Continue is not listed after the credits.
        assertEquals("no stage was saved: no Continue", 6, TextMenu.menuData[0][2]);
    }
}
