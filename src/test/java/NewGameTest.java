/*
 * Starts a new game from the main menu and checks the loading screen, the state of stage 1, and
 * the save written for the fresh stage. The player is an int array: indices 0 to 2 are compared
 * with fixed values, 3 is x and 11 is health. The test ends by walking 20 pixels to the right to
 * show that play goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsStageOneBehindTheLoadingScreen() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.choose(4);
        Handset.choose(12);
        // The loading screen is screen 2 and is drawn with the outlined font.
        Handset.await("the loading screen in the outlined font", () -> Handset.screen() == 2 && TextMenu.fontImage == Handset.game().outlinedFont, 5000);
        Handset.awaitPlay();
        assertNull("the loading screen is released", Handset.game().loadingBackdrop);
        assertEquals(Handset.VERSION, Handset.game().version);

        GameCore game = Handset.game();
        assertEquals(1, game.stage);
        assertEquals(0, game.tileSet);
        assertEquals(62, game.mapCols);
        assertEquals(13, game.mapRows);
        int[] player = Handset.player();
        assertEquals(0, player[0]);
        assertEquals(2, player[1]);
        assertEquals(9, player[2]);
        assertEquals(game.maxHealth, player[11]);
        assertEquals("play starts with spare lives", 3, game.lives);
        assertEquals(0, game.score);
        assertEquals(1, game.bonusTotal);

        // The fresh stage was autosaved: sprites, occupancy and lives, lives last.
        byte[] saved = Handset.record("GAME");
        assertEquals(game.saveSize, saved.length);
        // Lives are stored as a short 4 bytes before the end of the record, so the 3 spare lives
        // can be read from there.
        assertEquals(3, Handset.shortAt(saved, saved.length - 4));
        assertEquals(2, Handset.shortAt(saved, 2));

        int x = player[3];
        // A short walk right shows the loop is still running after the load and the autosave.
        Handset.walkTo(x + 20);
        assertTrue(game.running);
    }
}
