/*
 * Runs the game as a MIDlet: the first start builds the canvas, shows it and starts its thread,
 * later starts only show it again, and pause and destroy set the canvas's flags.
 */
package app.timing;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
   static GameCanvas game;

   protected final void startApp() {
      if (game == null) {
         game = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(game);
         new Thread(game).start();
      } else {
         Display.getDisplay(this).setCurrent(game);
      }
      game.paused = false;
   }

   protected final void pauseApp() {
      game.paused = true;
   }

   protected final void destroyApp(boolean unconditional) {
      GameCanvas.stopMusic();
      game.running = false;
   }

   final void exit() {
      destroyApp(true);
      notifyDestroyed();
   }
}
