/*
 * Follows startup from a fresh start: the splash on screen 3, the title on screen 4 while loading,
 * its footer once loading allows a key, the sound prompt and its fade, and then the main menu.
 * Answering with LEFT turns sound on, and the first root menu lists six entries with no Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashTitleAndSoundPromptLeadToTheMainMenu() throws Exception {
        Handset.start();
        Handset.await("the splash", () -> Handset.game() != null && Handset.screen() == 3 && Handset.game().splashImage != null, 5000);
        Handset.await("the title", () -> Handset.screen() == 4 && Handset.game().loading && Handset.game().menuImage != null, 5000);
        Handset.await("the title footer", () -> Handset.game().menuImageOver != null && !Handset.game().awaitingKey, 10000);
        // The first row of the text table holds the prompt, so the texts are loaded before the
        // prompt is shown.
        assertEquals("ENABLE SOUND?", Handset.game().textTable[0][0]);

        Handset.sleep(50);
        // FIRE on the title leads to the prompt; the 50 ms sleep comes first.
        Handset.press(Handset.FIRE);
        Handset.await("the sound prompt", () -> Handset.game().awaitingKey && !Handset.game().loading, 5000);
        // The test answers only after the fade has gone through all of its steps.
        Handset.await("the prompt's fade", () -> TextMenu.fadeFrame >= TextMenu.fadeSteps, 5000);
        assertFalse(Handset.game().inMenu);
        Handset.press(Handset.LEFT);
        Handset.awaitMainMenu();
        assertTrue("4 plays with sound", GameCore.soundOn);
        assertEquals(Handset.VERSION, Handset.game().version);
        assertNotNull(Handset.game().pauseBgB);

        // The very first menu hides Continue: Play, Select stage, Options, Help, About, Exit.
        byte[] root = TextMenu.menuData[0];
        assertEquals(6, root[2]);
        assertArrayEquals(new byte[] {4, 7, 6, 13, 14, 15}, java.util.Arrays.copyOfRange(root, 4, 10));
        // Menu item 4 is the first root entry, and its label is PLAY.
        assertEquals("PLAY", TextMenu.labels[TextMenu.menuData[4][1]]);
    }
}
