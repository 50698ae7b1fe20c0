/*
 * Checks on stage 1 that STAR enters a free camera mode, where direction keys move camX and camY
 * in steps of camStep while the player stays put. FIRE, or STAR pressed again, leaves the mode,
 * and walking works as before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeCameraTest {
    @Test
    public void starFreezesPlayAndTheNumberKeysMoveTheView() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.newGame();
        GameCore game = Handset.game();
        int[] player = Handset.player();
        Handset.press(Handset.STAR);
        Handset.await("free camera", () -> game.freeCamera, 2000);
        int camX = game.camX;
        int camY = game.camY;
        Handset.game().keyPressed(Handset.RIGHT);
        Handset.frames(3);
        game.keyReleased(Handset.RIGHT);
        Handset.frames(2);
        // Holding RIGHT for three frames has to move the view by at least two steps. UP moves it
        // by one step, but never above 0.
        assertTrue(game.camX >= camX + 2 * game.camStep);
        assertEquals("the player stays", 50, player[3]);
        Handset.press(Handset.UP);
        Handset.frames(2);
        assertEquals(Math.max(0, camY - game.camStep), game.camY);

        Handset.press(Handset.FIRE);
        Handset.await("5 to leave", () -> !game.freeCamera, 2000);
        assertEquals(0, player[5]);
        Handset.press(Handset.STAR);
        Handset.await("free camera", () -> game.freeCamera, 2000);
        Handset.press(Handset.STAR);
        Handset.await("* to leave", () -> !game.freeCamera, 2000);
        Handset.walkTo(70);
        assertFalse(game.freeCamera);
    }
}
