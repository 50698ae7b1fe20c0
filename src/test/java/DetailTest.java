/*
 * Checks the three background detail settings by reading the emulator's screen at (100, 40). High
 * detail on stage 5 shows a fixed backdrop colour, and a full repaint leaves no pixel uncovered.
 * Low detail draws a flat colour and builds no gradient images, medium detail builds one gradient
 * image per map row, and high detail on stage 1 loads bgImageA. setDetail toggles settings entry
 * 10 until backgroundDetail matches, then leaves with POUND.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DetailTest {
    private static void setDetail(int detail) {
        Handset.choose(6);
        while (Handset.game().backgroundDetail != detail) {
            Handset.toggle(10);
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
        // High detail at first. Stages 5 and 6 have no stage image: the backdrop tile of sheet l1
        // covers their sky and the upper half of their floor cells, so a frame paints every pixel.
        Handset.playStage(5);
        Handset.walkTo(70);
        Handset.awaitSteadyView();
        assertEquals(100 << 16 | 100 << 8 | 110, Handset.pixel(100, 40));
        GameCore game = Handset.game();
        // Painting into an image first filled with magenta shows any pixel the frame leaves
        // undrawn.
        Image frame = Image.createImage(game.screenW, game.screenH);
        Graphics graphics = frame.getGraphics();
        graphics.setColor(0xff00ff);
        graphics.fillRect(0, 0, game.screenW, game.screenH);
        game.paint(graphics);
        int[] pixels = new int[game.screenW * game.screenH];
        frame.getRGB(pixels, 0, game.screenW, 0, 0, game.screenW, game.screenH);
        for (int pixel : pixels) {
            assertNotEquals(0xff00ff, pixel & 0xffffff);
        }
        backToMenu();

        setDetail(0);
        Handset.newGame();
        assertNull(Handset.game().gradientImages);
        assertEquals(0xaa00ff, Handset.pixel(100, 40));
        backToMenu();

        setDetail(1);
        Handset.newGame();
        Handset.awaitSteadyView();
        game = Handset.game();
        assertEquals(game.mapRows, game.gradientImages.length);
        int row = (40 + game.camY) / 20;
        int[] strip = new int[1];
        Image image = game.gradientImages[row];
        image.getRGB(strip, 0, 1, 0, (40 + game.camY) % 20, 1, 1);
        assertEquals(strip[0] & 0xffffff, Handset.pixel(100, 40));
        backToMenu();

        setDetail(2);
        Handset.newGame();
        assertNotNull(Handset.game().bgImageA);
        assertEquals(170 << 16 | 210 << 8 | 250, Handset.pixel(100, 40));
    }
}
