/*
 * Checks the player's vertical moves on stage 1: a pull-up onto a ledge two rows up, a climb and
 * hang three rows up, a climb down at the far edge released with a direction key, a pull-up
 * started mid-stride, and a look-down that moves the camera and takes the place of climbing down
 * on tile 22. One game is started for the whole class. Each test first restarts the stage through
 * HopAndFallTest.restartStage, so no test depends on where another left the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClimbTest {
    @BeforeClass
    public static void start() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.newGame();
    }

    @Test
    public void pullUpClimbAndClimbDown() {
        HopAndFallTest.restartStage();
        int[] player = Handset.player();
        HopAndFallTest.crossTheHole();

        // Two rows up: a direct pull-up onto the ledge.
        Handset.walkTo(435);
        Handset.press(Handset.UP);
        Handset.await("the pull-up", () -> player[5] == 10, 2000);
        Handset.await("the ledge", () -> player[5] == 0 && player[4] == 170, 3000);
        assertEquals(22, player[1]);

        // Three rows up: climb, hang, then 2 pulls up.
        Handset.walkTo(515);
        Handset.press(Handset.UP);
        Handset.await("the climb", () -> player[5] == 9, 2000);
        Handset.await("the hang", () -> Handset.game().hanging, 3000);
        assertEquals(Handset.game().landingY + 50, player[4]);
        Handset.press(Handset.UP);
        Handset.await("the top", () -> player[5] == 0 && player[4] == 110, 3000);
        assertEquals(26, player[1]);

        // At the far edge, facing back, 8 climbs down; a direction key lets go.
        Handset.walkTo(630);
        Handset.press(Handset.LEFT);
        Handset.await("the turn", () -> player[6] == 0, 2000);
        int health = player[11];
        Handset.press(Handset.DOWN);
        Handset.await("the climb down", () -> player[5] == 11, 2000);
        Handset.await("the hang", () -> Handset.game().hanging, 3000);
        assertEquals(32, player[1]);
        Handset.press(Handset.RIGHT);
        Handset.await("the landing", () -> player[4] == 230 && player[5] == 0, 3000);
        assertEquals("a short drop does not hurt", health, player[11]);
    }

    @Test
    public void upInMidStrideStartsThePullUpAtItsFirstFrame() {
        HopAndFallTest.restartStage();
        int[] player = Handset.player();
        HopAndFallTest.crossTheHole();
        Handset.walkTo(420);
        // keyPressed is called directly instead of press, so RIGHT stays held and a stride is
        // under way when UP arrives; the wait takes player[13] != 0 as a stride in progress.
        Handset.game().keyPressed(Handset.RIGHT);
        Handset.await("a stride at the ledge", () -> player[3] >= 430 && player[13] != 0, 3000);
        Handset.press(Handset.UP);
        // RIGHT is released only after UP has been taken, so the pull-up has to start from the
        // stride and not from a standstill.
        Handset.game().keyReleased(Handset.RIGHT);
        Handset.await("the ledge", () -> player[5] == 0 && player[4] == 170, 3000);
    }

    @Test
    public void downOnFlatGroundLooksDownAndTile22ForbidsClimbingDown() {
        HopAndFallTest.restartStage();
        int[] player = Handset.player();
        int camera = Handset.game().camY;
        Handset.game().keyPressed(Handset.DOWN);
        Handset.await("the look down", () -> player[5] == 2, 2000);
        // Three frames give the camera time to begin moving while DOWN is still held.
        Handset.frames(3);
        assertTrue("the view moves down", Handset.game().camY > camera);
        Handset.game().keyReleased(Handset.DOWN);
        // On release, camY has to return exactly to its starting value, not just move back up.
        Handset.await("the view back", () -> Handset.game().camY == camera, 3000);

        // The edge of column 15 is tile 22: 8 there looks down instead of climbing down.
        Handset.walkTo(310);
        // mapGrid is indexed by row, then column.
        assertEquals(22, Handset.game().mapGrid[9][15]);
        Handset.press(Handset.LEFT);
        Handset.await("the turn", () -> player[6] == 0, 2000);
        Handset.game().keyPressed(Handset.DOWN);
        Handset.frames(3);
        Handset.game().keyReleased(Handset.DOWN);
        // State 2 is the look-down seen above, and the height still at 190 shows the player has
        // not started down.
        assertEquals(2, player[5]);
        assertEquals(190, player[4]);
    }
}
