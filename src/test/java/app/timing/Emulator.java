package app.timing;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

// Starts the MIDlet once per test JVM in MicroEmulator's headless mode, as the emulator starts it, and plays keys.
final class Emulator {
   static abstract class Check {
      abstract boolean holds();
   }

   static GameCanvas start() {
      if (Main.game == null) {
         Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "app.timing.Main"});
      }
      waitUntil("the title screen", new Check() {
         boolean holds() {
            return Main.game != null && Main.game.state == GameCanvas.TITLE && Main.game.progress < 0;
         }
      });
      return Main.game;
   }

   static void waitUntil(String what, Check check) {
      long end = System.currentTimeMillis() + 15000;
      while (!check.holds()) {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         GameCanvas.sleep(20);
      }
   }

   static void press(int key) {
      Main.game.keyPressed(key);
      GameCanvas.sleep(120);
      Main.game.keyReleased(key);
      GameCanvas.sleep(120);
   }

   static int worldState() {
      return GameWorld.packedValue(0, 0, false);
   }
}
