/*
 * Entry point that publishes itself through static fields, builds the game in its constructor and
 * starts it when the platform calls startApp.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
   static GameCore game;
   static MainMidlet instance;
   // cleared once the application has quit
   static MainMidlet active;

   public MainMidlet() {
      active = this;
      instance = active;
      game = new GameCore();
   }

   public final void startApp() {
      game.start();
   }

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public final void pauseApp() {
      this.notifyPaused();
   }

   public static void quit() {
      active.destroyApp(true);
      active.notifyDestroyed();
      // After this, a second quit call finds no active instance.
      active = null;
   }
}
