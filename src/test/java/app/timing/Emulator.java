package app.timing;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

// Starts the MIDlet once per test JVM in MicroEmulator's headless mode on a 240x320 device, as the emulator
// starts it, and plays keys on its canvas.
final class Emulator {
   /**
    * Negative codes are the keys the canvas gets from the emulated device. Number keys come as
    * their character codes, 48 to 57.
    */
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;

   static abstract class Check {
      abstract boolean holds();
   }

   static GameCanvas start() {
      // A game already running and away from the title is sent back by unloading the world's
      // assets between two ticks.
      if (Main.game == null) {
         Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "app.timing.Main"});
      } else if (Main.game.state != GameCanvas.TITLE) {
         pause();
         Main.game.world.unloadAssets();
         resume();
      }
      waitUntil("the title screen", new Check() {
         boolean holds() {
            // The title counts as reached only once progress is below zero.
            return Main.game != null && Main.game.state == GameCanvas.TITLE && Main.game.progress < 0;
         }
      });
      return Main.game;
   }

   // From the title: a new game, past the first map's opening words, in free play.
   static GameCanvas newGame() {
      final GameCanvas game = start();
      press(FIRE);
      waitForText();
      // Each FIRE turns a page of the opening words until none are left.
      while (game.overlayLines != null) {
         press(FIRE);
      }
      waitUntil("free play", new Check() {
         boolean holds() {
            return worldState() == 6 && game.overlayLines == null;
         }
      });
      return game;
   }

   static void waitUntil(String what, Check check) {
      // Polls every 20 ms and fails the test after 10 seconds.
      long end = System.currentTimeMillis() + 10000;
      while (!check.holds()) {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         GameCanvas.sleep(20);
      }
   }

   static void waitForText() {
      waitUntil("words on screen", new Check() {
         boolean holds() {
            return Main.game.overlayLines != null;
         }
      });
   }

   static void waitForQuestion() {
      waitUntil("a question", new Check() {
         boolean holds() {
            return Main.game.overlayChoice == 0;
         }
      });
   }

   // Stands on the cell, turned as told, and presses FIRE at whoever is in front.
   static void talk(int col, int row, int direction) {
      pause();
      place(col, row, direction);
      resume();
      press(FIRE);
      waitForText();
   }

   static String text() {
      StringBuffer all = new StringBuffer();
      for (int i = 0; Main.game.overlayLines != null && i < Main.game.overlayLines.length; i++) {
         all.append(Main.game.overlayLines[i]);
      }
      return all.toString();
   }

   static void press(int key) {
      hold(key, 100);
   }

   static void hold(int key, int millis) {
      Main.game.keyPressed(key);
      GameCanvas.sleep(millis);
      Main.game.keyReleased(key);
      // The pause after release lets the game thread see the key go up before the next press.
      GameCanvas.sleep(150);
   }

   // Stops the game thread between two ticks, so that a test may set the world up.
   static void pause() {
      Main.game.paused = true;
      // The sleep gives a tick already running time to end before the test writes to the world.
      GameCanvas.sleep(150);
   }

   static void resume() {
      Main.game.paused = false;
   }

   static void place(int col, int row, int direction) {
      SkillManager player = Main.game.world.player;
      // Both the pixel position in stats and the grid cell in attributes are set, so the two
      // agree.
      Main.game.world.gridToScreen(col, row, player.stats);
      player.attributes[0] = (byte) col;
      player.attributes[1] = (byte) row;
      player.setAction(direction, 0);
      Main.game.world.scrollTo(player.stats[0], player.stats[1], false, true);
      Main.game.world.redrawFlags = 127;
   }

   // Walks through the door of the village into the field.
   static void toField() {
      pause();
      place(18, 8, 1);
      resume();
      // Walking right from 18,8 reaches the door. Its words need one FIRE before the map changes.
      hold(RIGHT, 400);
      waitForText();
      press(FIRE);
      waitUntil("the field", new Check() {
         boolean holds() {
            return GameWorld.packedValue(2, 0, false) == 1 && worldState() == 6 && Main.game.overlayLines == null;
         }
      });
   }

   static MapUnit unitOfKind(int kind) {
      for (int i = 0; i < Main.game.world.actors.size(); i++) {
         MapUnit unit = (MapUnit) Main.game.world.actors.elementAt(i);
         // Skips units with a negative stats[5], as a picked-up drop's is.
         if (unit.frames != null && unit.getKind() == kind && unit.stats[5] >= 0) {
            return unit;
         }
      }
      return null;
   }

   static int worldState() {
      return GameWorld.packedValue(0, 0, false);
   }
}
