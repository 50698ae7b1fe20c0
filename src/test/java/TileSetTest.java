/*
 * Plays stage 7, which uses tile set 1, and checks its tables, its images, the black backdrop and
 * a floor tile's colour. It then checks the stage's own objects: a lift that moves, a trap that
 * switches on near the player, and a crumbling platform that falls and drops the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TileSetTest {
    @Test
    public void stageSevenUsesTileSetOneOnBlackWithItsOwnObjects() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        Handset.playStage(7);
        GameCore game = Handset.game();
        assertEquals(1, game.tileSet);
        // Tile set 1 has its own collision table of 71 entries and 54 tile bit entries; the first
        // tile image is null while images 2 and 3 are loaded.
        assertEquals(71, game.collisionTable[0].length);
        assertEquals(54, game.tileBits.length);
        assertNull(game.tileImages[0]);
        assertNotNull(game.tileImages[2]);
        assertNotNull(game.tileImages[3]);
        Handset.awaitSteadyView();
        assertEquals("black behind the tiles", 0, Handset.pixel(100, 60));
        // The sample is at x 30 in map row 9 (y 9 * 20 + 15), minus camY to turn it into a screen
        // row; the colour is packed as RGB.
        assertEquals("a floor tile drawn from sheet l2", 110 << 16 | 60 << 8 | 150, Handset.pixel(30, 9 * 20 + 15 - game.camY));

        int[] trap = Handset.sprite(16);
        int[] lift = Handset.sprite(17);
        int y = lift[4];
        Handset.await("the lift to move", () -> lift[4] != y, 2000);
        Handset.walkTo(110);
        Handset.await("the trap to switch on", () -> trap[5] == 1, 3000);

        int[] platform = Handset.sprite(18);
        int[] player = Handset.player();
        Handset.walkTo(205);
        // Standing on sprite 18 turns its type byte to 19, and the player then lands at y 230.
        Handset.await("the crumbling platform to fall", () -> platform[0] == 19, 3000);
        Handset.await("the player to drop", () -> player[4] == 230, 3000);
    }
}
