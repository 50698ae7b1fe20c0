/*
 * Changes vibration and detail, leaves a game through the main menu so that stage 1 is saved, and
 * exits. After a restart the new game must read back the settings, the reached and saved stages,
 * and a root menu that lists Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void settingsAndTheSavedStageComeBackAfterARestart() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        GameCore first = Handset.game();
        Handset.choose(6);
        // Turns vibration off and steps the detail level once, which takes it to 0, as asserted
        // below.
        Handset.toggle(9);
        Handset.toggle(10);
        assertFalse(first.soundEnabled);
        assertEquals(0, first.backgroundDetail);
        Handset.menu(Handset.POUND);
        Handset.newGame();
        Handset.pause();
        Handset.choose(11);
        Handset.awaitMainMenu();
        Handset.choose(15);
        // Entry 15 exits; the game thread has to end before the restart.
        Handset.await("the exit", () -> !first.gameThread.isAlive(), 5000);

        Handset.restart();
        Handset.toMainMenu(Handset.RIGHT);
        GameCore game = Handset.game();
        assertFalse("vibration stays off", game.soundEnabled);
        assertEquals("the detail stays low", 0, game.backgroundDetail);
        assertEquals(1, game.reachedStage);
        assertEquals(1, game.savedStage);
        // Rows 9 and 10 of the menu table show the stored settings: choice 1 for vibration off and
        // choice 0 for low detail.
        assertEquals("the menu shows them", 1, game.menuTable[9][2]);
        assertEquals(0, game.menuTable[10][2]);
        assertEquals("not the first menu: Continue is there", 7, TextMenu.menuData[0][2]);
    }
}
