/*
 * Plays stage 4 and follows lift sprite 6: it climbs to y 115, turns (byte 6 becomes 1), comes
 * back down, and carries the player up to a shelf at y 110.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformTest {
    @Test
    public void theLiftTravelsUpAndDownAndCarriesThePlayer() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.playStage(4);
        GameCore game = Handset.game();
        int[] player = Handset.player();
        int[] lift = Handset.sprite(6);
        Handset.walkTo(155);
        // Walking to x 155 places the player where the lift will later carry them.
        Handset.await("the lift at the top", () -> lift[4] == 115, 15000);
        Handset.frames(2);
        assertEquals("it turns below the ceiling", 1, lift[6]);
        Handset.await("the lift near the bottom", () -> lift[4] >= 195, 15000);

        // The hold condition runs on every check, so it also records whether the player was ever
        // seen riding the lift: flagged onLift, feet 10 above the lift's y, and above y 180.
        boolean[] carried = {false};
        Handset.hold(Handset.RIGHT, "the shelf", () -> {
            carried[0] |= game.onLift && player[4] == lift[4] - 10 && player[4] < 180;
            // The hold ends once the player stands on the shelf at y 110 with x of at least 195.
            return player[4] == 110 && player[3] >= 195;
        }, 15000);
        assertTrue("carried up", carried[0]);
        Handset.await("the lift back down", () -> lift[4] == 200, 10000);
        // When the lift is back at y 200, the player is still at y 110, left on the shelf.
        assertEquals(110, player[4]);
    }
}
