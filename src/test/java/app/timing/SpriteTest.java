/*
 * Checks the sprite data of a game started once. It covers frame bounds from computeUnionBounds,
 * the bit fields of frameInfo and boxEdges and the hit box built from them, and the loading and
 * releasing of sprite sets. It also checks that every animation a unit can pick is complete.
 */
package app.timing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
   static GameCanvas game;

   @BeforeClass
   public static void start() {
      game = Emulator.start();
   }

   @Test
   public void aFrameIsBoundedByItsCellsAndTheFramesItNests() {
      short[] rect = new short[4];
      // rect holds left, top, right and bottom around the point 100, 50. Frame 50 reaches 10
      // pixels each way, while frame 1 has no extent, so its rect collapses onto the point.
      game.computeUnionBounds(100, 50, 50, rect, -1);
      assertArrayEquals(new short[]{90, 40, 110, 60}, rect);
      game.computeUnionBounds(100, 50, 11, rect, 0);
      assertArrayEquals(new short[]{90, 40, 110, 60}, rect);
      game.computeUnionBounds(100, 50, 1, rect, -1);
      assertArrayEquals(new short[]{100, 50, 100, 50}, rect);
   }

   @Test
   public void triggersAndBoxesDecodeIntoHitBoxes() {
      int trigger = game.frameInfo(100 + 12);
      // The word holds a four-bit speed from bit 26, thirteen bits from bit 13 and thirteen low
      // bits. The middle value 2 matches the boxEdges(2) checked next.
      assertEquals(1, trigger >> 26 & 15);
      assertEquals(2, trigger >> 13 & 8191);
      assertEquals(1, trigger & 8191);
      assertEquals(-1, game.frameInfo(320));
      // Each byte is one edge plus 128, so negative edges fit in a byte: -10, 6, 10 and 26.
      assertEquals((-10 + 128) << 24 | (6 + 128) << 16 | (10 + 128) << 8 | (26 + 128), game.boxEdges(2));
      assertEquals(0, game.boxEdges(0));
      MapUnit unit = new MapUnit(game.world, 0, 0);
      unit.frames = game.actorAnimations[0];
      // loadHitBox(12, 1) reports a box and yields the right and bottom edges that boxEdges(2)
      // encodes.
      assertTrue(unit.loadHitBox(12, 1));
      assertEquals(10, unit.hitRight);
      assertEquals(26, unit.hitBottom);
      unit.loadHitBox(0, 0);
      assertEquals(0, unit.hitRight);
   }

   @Test
   public void setsLoadTheirFramesAndReleaseThem() {
      Vector set = new Vector();
      game.loadSpriteSet(19, set, false);
      assertEquals(4, GameCanvas.getFrameCount(set));
      // releaseVector empties the set, and set 10 then loads no frames into it.
      game.releaseVector(set);
      assertEquals(0, GameCanvas.getFrameCount(set));
      game.loadSpriteSet(10, set, false);
      assertEquals(0, GameCanvas.getFrameCount(set));
      game.loadSpriteSet(2, set, true);
      short[] point = new short[2];
      game.drawFrameItem(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, set, 27, point, 4);
      assertArrayEquals(new short[]{(short) (GameCanvas.screenWidth / 2 - 118), (short) (GameCanvas.screenHeight / 2 - 6)}, point);
   }

   // MapUnit.update divides by the frame delay and by the speed of a unit's frames: neither may be 0, and every
   // animation the code picks must exist (the player's up to 181, a monster's up to 27).
   @Test
   public void everyUnitAnimationExistsWithADelayAndASpeed() {
      for (int sprite = 0; sprite < game.actorAnimations.length; sprite++) {
         short[][] animations = game.actorAnimations[sprite];
         // Sprites without animations are skipped, and so are those with a kind of 0 in bits 4 to
         // 9, except sprite 0.
         if (animations == null || (game.actorFlags[sprite] >> 4 & 63) == 0 && sprite != 0) {
            continue;
         }
         assertTrue("delay of " + sprite, (game.actorFlags[sprite] & 15) > 0);
         int kind = game.actorFlags[sprite] >> 4 & 63;
         assertTrue("animations of " + sprite, animations.length >= (sprite == 0 ? 182 : kind > 3 ? 28 : 1));
         for (int a = 0; a < animations.length; a++) {
            for (int f = 0; f < animations[a].length; f++) {
               assertNotNull("frame " + animations[a][f], game.spriteCells[animations[a][f]]);
               assertTrue("speed of frame " + animations[a][f], (game.frameInfo(animations[a][f]) >> 26 & 15) > 0);
            }
         }
      }
   }
}
