/*
 * A canvas that paints nothing and reports a fixed 132 by 176 pixel size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
   public int getWidth() {
      return 132;
   }

   public void paint(Graphics graphics) {
   }

   public int getHeight() {
      return 176;
   }
}
