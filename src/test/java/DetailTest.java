import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DetailTest {
    private static void setDetail(int detail) {
        Handset.choose(6);
        while (Handset.game().difficulty != detail) {
            Handset.choose(10);
        }
        Handset.menu(Handset.POUND);
    }

    private static void backToMenu() {
        Handset.pause();
        Handset.choose(11);
        Handset.awaitMainMenu();
    }

    @Test
    public void lowMediumAndHighDetailDrawAFlatColourGradientStripsOrTheStageImage() throws Exception {
        Handset.startToMenu(Handset.RIGHT);
        setDetail(0);
        Handset.newGame();
        assertNull(Handset.game().levelImages);
        assertEquals(0xaa00ff, Handset.pixel(100, 40));
        backToMenu();

        setDetail(1);
        Handset.newGame();
        GameCore game = Handset.game();
        assertEquals(game.mapRows, game.levelImages.length);
        int row = (40 + game.camY) / 20;
        int[] strip = new int[1];
        Image image = game.levelImages[row];
        image.getRGB(strip, 0, 1, 0, (40 + game.camY) % 20, 1, 1);
        assertEquals(strip[0] & 0xffffff, Handset.pixel(100, 40));
        backToMenu();

        setDetail(2);
        Handset.newGame();
        assertNotNull(Handset.game().bgImageA);
        assertEquals(170 << 16 | 210 << 8 | 250, Handset.pixel(100, 40));
    }
}
