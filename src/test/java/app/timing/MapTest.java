/*
 * Checks map loading and script execution against map 0: loadMap packs several layers into each
 * int of tileGrid and reads the map's scripts and texts, an absent map is refused, and runScript
 * applies words built with word(). One game and world are shared by every test, and the tests that
 * use map 0 load it again first.
 */
package app.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
   static GameCanvas game;
   static GameWorld world;

   @BeforeClass
   public static void start() {
      game = Emulator.start();
      world = game.world;
   }

   /**
    * Reads one layer of a cell. The shift binds tighter than the mask, so layer(10, 14, 9, 31) is
    * the five bits starting at bit 9 of tileGrid[14][10].
    */
   private static int layer(int col, int row, int shift, int mask) {
      return world.tileGrid[row][col] >> shift & mask;
   }

   @Test
   public void aMapPacksItsLayersIntoCells() {
      assertTrue(game.loadMap(0, world, true));
      assertEquals(18, world.tileGrid.length);
      assertEquals(20, world.viewState[10]);
      assertEquals(18 * 24, world.viewState[9]);
      assertEquals(2, layer(0, 0, 0, 31));
      assertEquals(15, world.tileFlags[2 * 2 - 1]);
      assertFalse(world.isWalkable(0, 0));
      assertTrue(world.isWalkable(2, 2));
      assertEquals(3, layer(10, 14, 9, 31));
      assertEquals(3, layer(10, 14, 14, 63));
      assertEquals(0, layer(19, 8, 9, 31));
      assertEquals(10, layer(19, 8, 14, 63));
      assertEquals(1, layer(8, 7, 5, 15));
      assertEquals(0, world.indexTables[1][0]);
      assertEquals(5, world.indexTables[1][2]);
   }

   @Test
   public void aMapReadsItsScriptsAndTheirTexts() {
      game.loadMap(0, world, true);
      assertEquals(12, world.mapScripts.length);
      // readMapLength must agree with the number of scripts that loadMap stored.
      assertEquals(game.readMapLength(0, world), world.mapScripts.length);
      int door = world.mapScripts[10][0];
      // The unsigned shift keeps a trigger of 8 or more from reading as negative when the top four
      // bits are taken.
      assertEquals(4, door >>> 28);
      assertEquals(1, door >> 20 & 15);
      assertEquals(1, door >> 14 & 63);
      assertEquals(4, world.scriptTexts[2].length);
      assertTrue(world.scriptTexts[2][0].indexOf('\n') > 0);
   }

   @Test
   public void aMissingMapIsRefused() {
      assertFalse(game.loadMap(7, world, true));
      assertEquals(0, game.readMapLength(7, world));
   }

   /**
    * Packs a script word: trigger in the top four bits, state in bits 24 to 27, opcode in bits 20
    * to 23. Arguments are not masked, so they must stay below bit 20; for example, word(4, 1, 6,
    * 0) is 0x41600000.
    */
   private static int word(int trigger, int state, int opcode, int arguments) {
      return trigger << 28 | state << 24 | opcode << 20 | arguments;
   }

   @Test
   public void aScriptChangesTheWorldAsItsWordsSay() {
      game.loadMap(0, world, true);
      int gold = world.player.getStat(10);
      int[] script = {
            word(4, 0, 14, 2 << 14 | 2 << 8 | 0 << 6 | 2),
            word(4, 1, 6, 0 << 16 | (1 + 63) << 9 | 25),
            word(4, 2, 6, 0 << 16 | (1 + 63) << 9 | 100),
            word(9, 0, 6, 0 << 16 | (1 + 63) << 9 | 100),
            word(4, 0, 6, 1 << 16 | (2 + 63) << 9 | 14)};
      int potions = world.player.itemCount(14);
      // With trigger 4 and state 1, gold rises by 25, not 125, so the state 2 word and the trigger
      // 9 word take no effect.
      world.runScript(script, 4, 1, 1, new String[0], null);
      assertFalse(world.isWalkable(2, 2));
      assertEquals(gold + 25, world.player.getStat(10));
      assertEquals(potions + 2, world.player.itemCount(14));
      // With state 8, runScript reports false and gold stays where the first run left it.
      assertFalse(world.runScript(script, 4, 8, 1, new String[0], null));
      assertEquals(gold + 25, world.player.getStat(10));
      // Stats go to the unit of the kind even when it stands first; a kind that is not there is passed over.
      MapUnit unit = new MapUnit(world, 0, 0);
      unit.spawnAt(3, 3, world.indexTables[1][1], 0, 2);
      world.actors.insertElementAt(unit, 0);
      // The kind is bits 4 to 9 of the sprite's flags, the same field SpriteTest reads.
      int kind = game.actorFlags[world.indexTables[1][1]] >> 4 & 63;
      world.runScript(new int[]{word(4, 0, 13, kind << 14 | 1 << 12 | 2 << 6 | 3), word(4, 0, 13, 7 << 14 | 1 << 12 | 3 << 6)}, 4, 1, 1, new String[0], null);
      world.actors.removeElement(unit);
      assertEquals(30, unit.props[0]);
   }
}
