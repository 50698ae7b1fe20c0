/*
 * Checks the stage menu before and after all stages are opened, starts stage 2 from it without
 * spare lives, and checks the map, sprites and goal of that stage, and then that the player stops
 * at the map's left edge.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SelectStageTest {
    @Test
    public void theStageMenuListsReachedStagesAndTheChosenOneStartsWithoutSpareLives() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        GameCore game = Handset.game();
        assertEquals("every block of ll is a stage", 8, game.stageCount);
        Handset.choose(7);
        assertEquals("Stage 1 and Back", 2, TextMenu.menuData[3][2]);
        // Before stages are opened, menu row 3 lists item 16 (stage 1) and item 5 (Back).
        assertEquals(16, TextMenu.menuData[3][4]);
        assertEquals(5, TextMenu.menuData[3][5]);
        Handset.menu(Handset.POUND);

        Handset.openAllStages();
        Handset.choose(7);
        assertEquals(9, TextMenu.menuData[3][2]);
        // With all stages open, byte 11 is the eighth item id, and its label is STAGE 8.
        assertEquals("STAGE 8", TextMenu.labels[TextMenu.menuData[TextMenu.menuData[3][11]][1]]);
        // Item 17 is stage 2; a stage started from this menu gives 0 spare lives.
        Handset.choose(17);
        Handset.awaitPlay();
        assertEquals(2, game.stage);
        assertEquals(0, game.lives);

        // The byte-wise scan of ll found stage 2: 24 x 12, the player, a pickup, a walker, a bonus item and the goal.
        assertEquals(24, game.mapCols);
        assertEquals(12, game.mapRows);
        assertEquals(5, game.spriteArray.length);
        assertEquals(2, game.spriteCount);
        assertEquals(1, game.spriteArray[1][0]);
        assertEquals(10, game.spriteArray[1][1]);
        assertEquals(1, game.bonusTotal);
        // The goal is at the centre of column 21 with 20-pixel tiles: 21 * 20 + 10 = 430.
        assertEquals(21 * 20 + 10, game.goalX);
        assertEquals(1, game.mapGrid[9][0]);
        assertEquals("the ledge block", 1, game.mapGrid[7][17]);
        assertEquals(0, game.mapGrid[8][2]);

        // Stage 2 has no wall at its left end: the map edge stops the player.
        game.keyPressed(Handset.LEFT);
        Handset.await("the edge", () -> Handset.player()[3] <= 10, 10000);
        Handset.frames(4);
        game.keyReleased(Handset.LEFT);
        // After four more frames the player is still at x 10, so the edge holds.
        assertEquals(10, Handset.player()[3]);
    }
}
