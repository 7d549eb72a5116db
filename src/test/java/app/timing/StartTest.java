/*
 * Starts the midlet with Emulator.start and checks that the world exists, the first text splits
 * into three lines and the canvas spans screenWidth.
 */
package app.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
   @Test
   public void theEmulatorStartsTheMidletOnTheTitleScreen() {
      GameCanvas game = Emulator.start();
      assertNotNull(game.world);
      assertEquals(3, game.splitLines(game.texts[0]).length);
      assertEquals(GameCanvas.screenWidth, game.getWidth());
   }
}
