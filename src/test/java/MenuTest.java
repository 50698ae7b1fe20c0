/*
 * Drives the menus of one running game through Handset and checks the static TextMenu state after
 * each key: the menu level, the selected row, the title, and the text and line tables that dialogs
 * build. The game is started once for the class, so every test first calls toRoot() and finishes
 * back on the root menu for the next test. Menu rows are byte arrays: byte 2 holds the item count
 * and the item ids start at byte 4. The About codes (# and then one key) toggle invincibility, all
 * stages and the UI scale, and each is checked by applying it twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu, options, Help and About, and the codes; every test starts and ends on the root menu. */
public class MenuTest {
    /**
     * Runs once for the whole class; the sound prompt is answered with RIGHT, which leaves sound
     * off, as keysMoveEnterAndGoBack asserts.
     */
    @BeforeClass
    public static void start() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
    }

    /**
     * Waits up to 5 s for a ready menu on screen 0, then presses # and waits once per level until
     * menuLevel reaches 0; at the root it presses nothing.
     */
    private static void toRoot() {
        Handset.await("the main menu", () -> Handset.game().inMenu && Handset.screen() == 0 && Handset.menuReady(), 5000);
        while (TextMenu.menuLevel != 0) {
            Handset.menu(Handset.POUND);
            Handset.awaitMenu();
        }
    }

    /**
     * Reads the label of the highlighted item from the same tables the menu draws from.
     */
    private static String selectedLabel() {
        // The current menu's row lists item ids from byte 4, so byte selectedIndex + 4 is the id
        // of the selected item, and that id indexes that item's own row.
        byte[] row = TextMenu.menuData[TextMenu.menuData[TextMenu.menuLevel][TextMenu.selectedIndex + 4]];
        // A row of type 2 holds its current choice in byte 2 and that choice's label at byte
        // choice + 4, so choice 1 reads byte 5; any other row keeps its label id in byte 1.
        return TextMenu.labels[row[0] == 2 ? row[row[2] + 4] : row[1]];
    }

    @Test
    public void keysMoveEnterAndGoBack() {
        toRoot();
        assertFalse("6 answered the prompt without sound", GameCore.soundOn);
        // Starts from the first item so that the checks below do not depend on what an earlier
        // test left highlighted.
        while (TextMenu.selectedIndex != 0) {
            Handset.menu(Handset.UP);
        }
        Handset.menu(Handset.DOWN);
        assertEquals("SELECT STAGE", selectedLabel());
        Handset.menu(Handset.UP);
        assertEquals("PLAY", selectedLabel());
        // LEFT steps backwards and wraps from PLAY to the last item, and RIGHT steps forwards from
        // there back to PLAY.
        Handset.menu(Handset.LEFT);
        assertEquals("the list wraps to its end", "EXIT", selectedLabel());
        Handset.menu(Handset.RIGHT);
        assertEquals("PLAY", selectedLabel());

        // Select and back keys change the menu after they are taken, so reads wait for the next pass.
        Handset.menu(Handset.FIRE);
        Handset.awaitMenu();
        assertEquals(1, TextMenu.menuLevel);
        assertEquals("PLAY", TextMenu.labels[TextMenu.titleIndex]);
        assertEquals("NEW GAME", selectedLabel());
        Handset.menu(Handset.DOWN);
        assertEquals("BACK", selectedLabel());
        Handset.menu(Handset.FIRE);
        Handset.awaitMenu();
        assertEquals("Back returns to the root", 0, TextMenu.menuLevel);

        // Entry 6 opens the options menu; ZERO acts as a back key there, just as # does.
        Handset.choose(6);
        Handset.awaitMenu();
        assertEquals("OPTIONS", TextMenu.labels[TextMenu.titleIndex]);
        Handset.menu(Handset.ZERO);
        Handset.awaitMenu();
        assertEquals("0 goes back", 0, TextMenu.menuLevel);
        Handset.choose(7);
        // Menu row 3 is the stage list; a count of 2 means only stage 1 and Back, because no
        // further stage has been reached.
        assertEquals("Stage 1 and Back", 2, TextMenu.menuData[3][2]);
        Handset.menu(Handset.POUND);
        Handset.awaitMenu();
        assertEquals("# goes back", 0, TextMenu.menuLevel);
        assertTrue(Handset.game().inMenu);
    }

    /**
     * The sound flag is static on GameCore, while the vibration flag (soundEnabled) and the detail
     * level are fields of the game and are written to the "NLOPTI" record: vibration as byte 0,
     * detail as a short at offset 3.
     */
    @Test
    public void optionsToggleSoundVibrationAndDetailAndSaveTheLastTwo() throws Exception {
        toRoot();
        Handset.choose(6);
        boolean sound = GameCore.soundOn;
        Handset.toggle(8);
        assertEquals(!sound, GameCore.soundOn);
        // When sound has just come on, the test waits up to 20 s for the sound thread to exist and
        // take the queued track before turning sound off again.
        if (GameCore.soundOn) {
            Handset.await("the menu music", () -> SoundManager.thread != null && SoundManager.pendingTrack == -1, 20000);
        }
        Handset.toggle(8);
        assertEquals(sound, GameCore.soundOn);

        boolean vibration = Handset.game().soundEnabled;
        Handset.toggle(9);
        assertEquals(!vibration, Handset.game().soundEnabled);
        // Byte 0 follows the flag: switching vibration off from on stores 0.
        assertEquals(vibration ? 0 : 1, Handset.record("NLOPTI")[0]);
        Handset.toggle(9);
        assertEquals(vibration ? 1 : 0, Handset.record("NLOPTI")[0]);

        int detail = Handset.game().backgroundDetail;
        // Detail cycles through 0, 1 and 2; starting at 2, the three toggles give 0, 1 and 2
        // again, so the test ends on the level it started with.
        for (int i = 1; i <= 3; i++) {
            Handset.toggle(10);
            assertEquals((detail + i) % 3, Handset.game().backgroundDetail);
            assertEquals((detail + i) % 3, Handset.shortAt(Handset.record("NLOPTI"), 3));
        }
        toRoot();
    }

    @Test
    public void helpAndAboutScrollAndClose() {
        toRoot();
        Handset.choose(13);
        Handset.awaitDialog("the Help dialog");
        // atEnd is false only if the help text does not fit, so the scroll keys below have room to
        // move.
        assertFalse("the help text is longer than the dialog", TextMenu.atEnd);
        Handset.dialog(Handset.DOWN);
        // The first line index starts at 1, so two DOWN presses give 3 and one UP gives 2 again.
        Handset.await("a scroll down", () -> TextMenu.currentIndex == 2, 3000);
        Handset.dialog(Handset.DOWN);
        Handset.await("a scroll down", () -> TextMenu.currentIndex == 3, 3000);
        Handset.dialog(Handset.UP);
        Handset.await("a scroll up", () -> TextMenu.currentIndex == 2, 3000);
        Handset.dialog(Handset.FIRE);
        // FIRE closes the dialog; the menu is back when creditsMode is false and screen 0 is
        // showing.
        Handset.await("the menu", () -> !Handset.game().creditsMode && Handset.screen() == 0, 3000);

        Handset.choose(14);
        Handset.awaitDialog("the About dialog");
        assertTrue(new String(TextMenu.textChars).startsWith("|ABOUT{"));
        Handset.dialog(Handset.FIRE);
        Handset.await("the menu", () -> !Handset.game().creditsMode && Handset.screen() == 0, 3000);
        toRoot();
    }

    /**
     * Opens About, enters # and then the code key, and closes the dialog with FIRE, waiting up to
     * 3 s for the menu.
     */
    private static void code(int key) {
        Handset.choose(14);
        Handset.awaitDialog("the About dialog");
        Handset.dialog(Handset.POUND);
        Handset.dialog(key);
        Handset.dialog(Handset.FIRE);
        Handset.await("the menu", () -> !Handset.game().creditsMode && Handset.screen() == 0, 3000);
    }

    /**
     * Each code is applied twice, so the flags, the stage menu and the scale end as they began.
     */
    @Test
    public void aboutCodesToggleInvincibilityEveryStageAndScale() {
        toRoot();
        boolean invincible = Handset.game().invincible;
        code(Handset.DOWN);
        assertEquals(!invincible, Handset.game().invincible);
        code(Handset.DOWN);
        assertEquals(invincible, Handset.game().invincible);

        boolean open = Handset.game().allStagesOpen;
        code(Handset.UP);
        assertEquals(!open, Handset.game().allStagesOpen);
        // Row 3 is the stage menu: 2 items (stage 1 and Back) when closed, 9 (eight stages and
        // Back) when all stages are open.
        assertEquals(open ? 2 : 9, Handset.game().menuTable[3][2]);
        code(Handset.UP);
        assertEquals(open ? 9 : 2, Handset.game().menuTable[3][2]);

        int scale = GameCore.uiScale;
        code(Handset.ONE);
        // The scale flips between 1 and 2 as 3 - scale, and the row height follows at 20 pixels
        // per step, e.g. scale 2 gives rowPixelH 40.
        assertEquals(3 - scale, GameCore.uiScale);
        assertEquals(20 * GameCore.uiScale, Handset.game().rowPixelH);
        code(Handset.ONE);
        assertEquals(scale, GameCore.uiScale);

        // # followed at once by 5 is no code.
        Handset.choose(14);
        Handset.awaitDialog("the About dialog");
        Handset.dialog(Handset.POUND);
        Handset.dialog(Handset.FIRE);
        Handset.await("the menu", () -> !Handset.game().creditsMode && Handset.screen() == 0, 3000);
        // FIRE straight after # closes the dialog without toggling invincibility.
        assertEquals(invincible, Handset.game().invincible);
        toRoot();
    }

    @Test
    public void aOneLineTextSetsUpAScrollBarAndEndsItsAutoScroll() throws Exception {
        toRoot();
        GameCore game = Handset.game();
        // Plain text, as for the site dialog.
        game.showingSite = true;
        // Sets up the one-line plain text directly, bypassing the menu; with nothing to scroll,
        // the thumb is as long as the track.
        TextMenu.setupDialog("ONE LINE", 400, 0, 0, game.screenW, game.screenH, true, false, 15473, 5271224, 8176383, null, null);
        assertEquals("the text fits: the thumb fills the track", TextMenu.scrollTrack, TextMenu.scrollThumb);

        // The same line in dialog markup, then the dialog loop is run with auto-scroll on a
        // separate thread under screen state 5.
        TextMenu.setupDialog("|END{|ONE LINE}", 400, 0, 0, game.screenW, game.screenH, false, false, 15473, 5271224, 8176383, null, null);
        game.screenState = 5;
        Thread scroll = new Thread(() -> TextMenu.runLoop(true));
        scroll.start();
        // Waits at most 10 s; a loop that is still running fails the isAlive check below.
        scroll.join(10000);
        // The screen state and site flag are reset before asserting, so the menu is usable even if
        // the assert fails.
        game.screenState = 0;
        game.showingSite = false;
        assertFalse("the auto-scroll ends", scroll.isAlive());
        // Frees the dialog text that setupDialog built before the test returns to the menu.
        TextMenu.releaseText();
        toRoot();
    }

    @Test
    public void textRowsAndDialogMarkupAreParsed() {
        toRoot();
        String[][] texts = Handset.game().textTable;
        assertEquals(5, texts.length);
        assertEquals(28, texts[1].length);
        assertEquals("NEW GAME", texts[1][9]);
        assertEquals("DETAIL MEDIUM", texts[1][27]);
        assertEquals("RESTART STAGE", texts[2][5]);
        assertEquals("PRESS ANY KEY", texts[3][0]);

        Handset.choose(13);
        Handset.awaitDialog("the Help dialog");
        char[] text = TextMenu.textChars;
        int[][] lines = TextMenu.menuItems;
        assertTrue("'}' ends the text", new String(text).endsWith("THE GOAL.\0"));
        assertEquals("'|' centres the title line", 1, lines[0][3]);
        assertEquals("HELP", new String(text, lines[0][1], lines[0][2] - lines[0][1] + 1));
        // A '{' right after the title gives an empty line, marked by a start of -1.
        assertEquals("'{' starts a line", -1, lines[1][1]);
        assertEquals("'[' aligns left", 0, lines[2][3]);
        assertEquals('2', text[lines[2][1]]);
        int wrapped = 0;
        // Goes through the lines up to pageRanges[0][1], checking that each one fits the text
        // width.
        for (int i = 1; i <= TextMenu.pageRanges[0][1]; i++) {
            assertTrue("line " + i + " fits", lines[i][4] <= TextMenu.textWidth);
            // A line whose preceding character is not '{', '[' or '|' was broken by wrapping, so
            // that character must be a space, comma or period.
            if (lines[i][1] > 0 && text[lines[i][1] - 1] != '{' && text[lines[i][1] - 1] != '[' && text[lines[i][1] - 1] != '|') {
                wrapped++;
                assertTrue("a long line breaks after a space", " ,.".indexOf(text[lines[i][1] - 1]) >= 0);
            }
        }
        // More than three wrapped lines shows that the help text really was wrapped.
        assertTrue(wrapped > 3);
        Handset.dialog(Handset.FIRE);
        Handset.await("the menu", () -> !Handset.game().creditsMode && Handset.screen() == 0, 3000);
    }
}
