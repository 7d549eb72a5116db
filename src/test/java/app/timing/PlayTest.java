/*
 * Plays the game end to end through Emulator. Each test starts a fresh game with Emulator.newGame,
 * sends key presses and holds, and waits for text, a question or a world state before checking the
 * player and world. Every direct write to game objects is made between Emulator.pause and
 * Emulator.resume. worldState 6 is free play and 7 is the shop, as the waits name them, and
 * systemOption drives the game menu for the shop and save tests.
 */
package app.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
   @Test
   public void aNewGameEntersTheVillageWithItsPeopleAndMusic() {
      GameCanvas game = Emulator.newGame();
      assertEquals(0, GameWorld.packedValue(2, 0, false));
      assertEquals(9, game.world.player.attributes[0]);
      assertEquals(9, game.world.player.attributes[1]);
      assertTrue(Emulator.unitOfKind(5) != null);
      assertEquals(29, GameCanvas.getFrameCount(game.uiSprites));
      assertEquals(0, GameCanvas.musicIndex);
      // With half the life the right half of the life bar is dark, and the mana bar stays full.
      SkillManager player = game.world.player;
      Emulator.pause();
      int life = player.props[0];
      // Life is set to half of props[19] for one drawing and restored before resuming, so play
      // goes on unchanged.
      player.props[0] = player.props[19] / 2;
      Image hud = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
      player.draw(hud.getGraphics());
      player.props[0] = life;
      Emulator.resume();
      int[] pixels = new int[3];
      // Image.getRGB takes the array, offset, scan length, x, y, width and height, so each call
      // copies one pixel: (28, 7), (119, 7) and then (119, 22).
      hud.getRGB(pixels, 0, 1, 28, 7, 1, 1);
      hud.getRGB(pixels, 1, 1, 119, 7, 1, 1);
      hud.getRGB(pixels, 2, 1, 119, 22, 1, 1);
      // The mask drops the alpha byte that getRGB returns.
      assertEquals(0xd02020, pixels[0] & 0xffffff);
      assertEquals(0x383838, pixels[1] & 0xffffff);
      assertEquals(0x2040e0, pixels[2] & 0xffffff);
   }

   @Test
   public void walkingScrollsTheViewAndStopsAtWalls() {
      GameCanvas game = Emulator.newGame();
      SkillManager player = game.world.player;
      Emulator.pause();
      Emulator.place(5, 9, 1);
      Emulator.resume();
      int view = game.world.viewState[6];
      int x = player.stats[0];
      // Holding right raises the player's x and lowers the offset in viewState[6], so the view
      // follows the player.
      Emulator.hold(Emulator.RIGHT, 400);
      assertTrue(player.stats[0] > x);
      assertTrue(game.world.viewState[6] < view);
      Emulator.pause();
      Emulator.place(3, 14, 3);
      Emulator.resume();
      Emulator.hold(52, 600);
      assertEquals(1, player.attributes[0]);
      assertTrue(player.stats[0] >= 24 + 8);
   }

   @Test
   public void talkingRunsTheScriptAndTheAnswerPicksTheBranch() {
      final GameCanvas game = Emulator.newGame();
      Emulator.talk(9, 3, 2);
      assertTrue(Emulator.text().indexOf("欢迎") >= 0);
      // Three presses page through the greeting until the question appears; RIGHT then moves the
      // choice and FIRE confirms it.
      Emulator.press(Emulator.FIRE);
      Emulator.press(Emulator.FIRE);
      Emulator.press(Emulator.FIRE);
      Emulator.waitForQuestion();
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.FIRE);
      Emulator.waitForText();
      assertTrue(Emulator.text().indexOf("怕麻烦") >= 0);
      Emulator.press(Emulator.FIRE);
      // Closing the answer's text returns the world to free play.
      assertEquals(6, Emulator.worldState());
   }

   @Test
   public void theShopSellsForGold() {
      GameCanvas game = Emulator.newGame();
      SkillManager player = game.world.player;
      int gold = player.getStat(10);
      // The game menu, left from its system page, leaves the shop on its first tab, as in a fresh game.
      systemOption(3);
      Emulator.talk(5, 5, 2);
      Emulator.press(Emulator.FIRE);
      Emulator.waitUntil("the shop", new Emulator.Check() {
         boolean holds() {
            return Emulator.worldState() == 7;
         }
      });
      // RIGHT and two FIREs buy one of item 1 for 20 gold; the two SOFT_RIGHT presses then leave
      // the shop.
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.FIRE);
      Emulator.press(Emulator.FIRE);
      assertEquals(gold - 20, player.getStat(10));
      assertEquals(1, player.itemCount(1));
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitUntil("free play", new Emulator.Check() {
         boolean holds() {
            return Emulator.worldState() == 6;
         }
      });
   }

   @Test
   public void theMenuOpensAndItsPagesTakeKeys() {
      GameCanvas game = Emulator.newGame();
      SkillManager player = game.world.player;
      Emulator.press(Emulator.SOFT_LEFT);
      assertTrue(game.menuOpen);
      Emulator.press(Emulator.DOWN);
      // DOWN on the freshly opened menu leaves the selection at 0.
      assertEquals(0, game.world.selection);
      Emulator.press(Emulator.FIRE);
      assertEquals(1, player.getStat(9));
      assertEquals(6, player.getStat(5));
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.press(Emulator.SOFT_RIGHT);
      assertFalse(game.menuOpen);
   }

   /**
    * Opens the game menu, moves LEFT, then presses DOWN option + 1 times before FIRE, so option 0
    * takes a single DOWN.
    */
   private static void systemOption(int option) {
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.press(Emulator.LEFT);
      Emulator.press(Emulator.DOWN);
      for (int i = 0; i < option; i++) {
         Emulator.press(Emulator.DOWN);
      }
      Emulator.press(Emulator.FIRE);
   }

   @Test
   public void aSaveIsContinuedFromTheTitle() {
      final GameCanvas game = Emulator.newGame();
      SkillManager player = game.world.player;
      // The countdown brings the merchant; he waits off his cell's centre.
      Emulator.pause();
      GameWorld.packedValue(5, 1, true);
      Emulator.resume();
      Emulator.waitForText();
      Emulator.press(Emulator.FIRE);
      Emulator.pause();
      MapUnit merchant = Emulator.unitOfKind(8);
      merchant.attributes[10] = 127;
      merchant.stats[0] -= 9;
      int x = merchant.stats[0];
      int y = merchant.stats[1];
      Emulator.place(3, 2, 0);
      player.addValue(77, 10);
      player.addItem(16, 0);
      GameWorld.packedValue(5, 900, true);
      Emulator.resume();
      // Gold is read after the setup and before systemOption(0). The 50 gold spent and the move to
      // 9, 9 after that must be gone once the game is continued, which shows the state as it stood
      // at option 0.
      int gold = player.getStat(10);
      systemOption(0);
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.pause();
      Emulator.place(9, 9, 0);
      player.addValue(-50, 10);
      Emulator.resume();
      // Option 4 asks a question; FIRE accepts it, and the game returns to the title with progress
      // below zero.
      systemOption(4);
      Emulator.waitForQuestion();
      Emulator.press(Emulator.FIRE);
      Emulator.waitUntil("the title", new Emulator.Check() {
         boolean holds() {
            return game.state == GameCanvas.TITLE && game.progress < 0;
         }
      });
      Emulator.press(Emulator.FIRE);
      Emulator.waitForQuestion();
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.FIRE);
      // This answer keeps the title up; DOWN and FIRE then continue the saved game.
      assertEquals(GameCanvas.TITLE, game.state);
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.FIRE);
      Emulator.waitUntil("free play", new Emulator.Check() {
         boolean holds() {
            return game.state == GameCanvas.PLAY && Emulator.worldState() == 6;
         }
      });
      Emulator.pause();
      merchant = Emulator.unitOfKind(8);
      assertEquals(x, merchant.stats[0]);
      assertEquals(y, merchant.stats[1]);
      Emulator.resume();
      // Taken again from game.world, so the checks see the player of the continued game.
      player = game.world.player;
      assertEquals(0, GameWorld.packedValue(2, 0, false));
      assertTrue(GameWorld.packedValue(5, 0, false) > 0);
      // 3 and 2 are the values given to place before the save, not the 9, 9 given after it.
      assertEquals(3, player.attributes[0]);
      assertEquals(2, player.attributes[1]);
      assertEquals(gold, player.getStat(10));
      assertEquals(1, player.itemCount(16));
      assertEquals(5, player.equipped[1][0]);
   }

   @Test
   public void deathShowsTheEndAndGoesBackToTheTitle() {
      final GameCanvas game = Emulator.newGame();
      Emulator.pause();
      game.world.player.props[0] = 0;
      Emulator.resume();
      Emulator.waitForText();
      assertTrue(Emulator.text().indexOf("倒下") >= 0);
      Emulator.press(Emulator.FIRE);
      Emulator.waitUntil("the title", new Emulator.Check() {
         boolean holds() {
            return game.state == GameCanvas.TITLE;
         }
      });
   }
}
