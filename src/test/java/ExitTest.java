/*
 * Checks that choosing action 15 in the main menu stops the game thread and clears
 * MainMidlet.active.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitInTheMainMenuEndsTheMidlet() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        GameCore game = Handset.game();
        Handset.choose(15);
        Handset.await("the game thread to end", () -> !game.gameThread.isAlive(), 5000);
        assertNull("the MIDlet has quit", MainMidlet.active);
    }
}
