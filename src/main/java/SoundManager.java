/*
 * Plays MIDI tracks from bundled resources and triggers rate-limited vibration, all through static
 * state. init must run first to create the shared instance that the background thread runs. With
 * useThread set, play only records a pending track, and a low-priority loop picks it up about
 * every 20 ms and loads it; otherwise play loads it at once on the caller's thread. Loading first
 * stops and closes the current player before opening a new one. shutdown stops the loop, waits for
 * it, and releases the player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
   // earliest time at which the next vibration may start
   static long nextVibrateTime = 0L;
   static GameCore game;
   // when set, tracks are started from the background thread
   static boolean useThread = true;
   static boolean running = true;
   static SoundManager instance;
   static Thread thread;
   // track waiting to be started by the background thread, -1 for none
   static int pendingTrack;
   static Player player;

   public final void run() {
      while(running) {
         try {
            Thread.sleep(3L);
         } catch (Exception e) {
         }

         // Copying the field once means the same track is checked and played even if play writes a
         // new one meanwhile.
         int track = pendingTrack;
         if (track >= 0) {
            pendingTrack = -1;
            playNow(track);
         }

         try {
            Thread.sleep(17L);
         } catch (Exception e) {
         }
      }

   }

   public static final void play(int track) {
      // A null player starts the thread, so the first call, or one after shutdown, sets running
      // again and creates a new loop.
      if (player == null) {
         startThread();
      }

      if (useThread) {
         pendingTrack = track;
      } else {
         playNow(track);
      }
   }

   public static void shutdown() {
      pendingTrack = -1;
      if (useThread) {
         running = false;

         try {
            thread.join();
         } catch (Exception e) {
         }

         thread = null;
      }

      try {
         if (player.getState() == Player.STARTED) {
            player.stop();
         }

         player.close();
      } catch (Exception e) {
      }

      player = null;
   }

   private static void load(int track) {
      stopPlayer();
      // Track 3 resolves to "/3.mid"; the menu track is replaced by a fixed file name.
      String path = new StringBuffer().append("/").append(track).append(".mid").toString();
      if (track == GameCore.menuTrack) {
         path = "/mm.mid";
      }

      InputStream stream = MainMidlet.instance.getClass().getResourceAsStream(path);

      try {
         player = Manager.createPlayer(stream, "audio/midi");
         player.realize();
         player.prefetch();
         player.start();
      } catch (Exception e) {
      }
   }

   private static void playNow(int track) {
      if (player == null) {
         startThread();
      }

      load(track);
   }

   private static void startThread() {
      if (useThread) {
         running = true;
         if (thread == null) {
            thread = new Thread(instance);
            thread.start();
         }

         if (thread.getPriority() != Thread.MIN_PRIORITY) {
            thread.setPriority(Thread.MIN_PRIORITY);
         }
      }

   }

   public static final void init(GameCore core) {
      instance = new SoundManager(core);
   }

   private SoundManager(GameCore core) {
      game = core;
   }

   public static void stopPlayer() {
      try {
         if (player != null) {
            player.stop();
            player.close();
            player = null;
         }
      } catch (Exception e) {
      }

   }

   private static void vibrate(int duration) {
      long now = System.currentTimeMillis();
      if (now < nextVibrateTime) {
         return;
      }

      try {
         Display.getDisplay(MainMidlet.instance).vibrate(duration);
      } catch (Exception e) {
      }

      // With a 110 ms vibration started at time t, further calls are ignored until t + 117.
      nextVibrateTime = now + duration + 7L;
   }

   public static void vibrateShort() {
      vibrate(110);
   }
}
