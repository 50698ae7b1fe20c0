import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void walkTurnStepUpAndStopAtTheWall() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.newGame();
        int[] player = Handset.player();
        assertEquals(50, player[3]);
        assertEquals(190, player[4]);

        // Over the slope and the step the feet rise onto the higher ground and come down again.
        int[] lowest = {190};
        Handset.hold(Handset.RIGHT, "x 120", () -> {
            lowest[0] = Math.min(lowest[0], Handset.player()[4]);
            return Handset.player()[3] >= 120;
        }, 10000);
        assertEquals(1, player[6]);
        assertTrue("stepped up, y " + lowest[0], lowest[0] <= 181);
        Handset.walkTo(185);
        Handset.await("the step down", () -> player[4] == 190, 2000);

        // Turning only changes the facing; the camera eases round.
        int x = player[3];
        int camera = Handset.game().camX;
        Handset.press(Handset.LEFT);
        Handset.await("the turn", () -> player[6] == 0, 2000);
        assertEquals(x, player[3]);
        Handset.frames(1);
        assertTrue(Handset.game().viewDirty);
        assertTrue(Handset.game().camX < camera && Handset.game().camX > x - 106);
        Handset.await("the camera to arrive", () -> !Handset.game().viewDirty, 3000);
        assertEquals(x - 106, Handset.game().camX);

        // The wall in column 0 stops the player at the edge of column 1.
        Handset.game().keyPressed(Handset.LEFT);
        Handset.await("the wall", () -> player[3] <= 20, 15000);
        Handset.frames(5);
        Handset.game().keyReleased(Handset.LEFT);
        // Each step into the wall is taken back within the same pass; two passes after the release
        // no step is under way.
        Handset.frames(2);
        assertEquals(20, player[3]);
        assertEquals(190, player[4]);
    }
}
