/*
 * Checks how GameCanvas reads its data tables and how units and the new player take their values
 * from them, then round-trips arrays through writeArray and readArray. Values are read from the
 * game started by Emulator.start, so they come from the tables the game itself loads.
 */
package app.timing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest {
   static GameCanvas game;

   @BeforeClass
   public static void start() {
      game = Emulator.start();
   }

   @Test
   public void tableCellsAreNumbersOrTextsWithLineBreaks() {
      String[] cell = {""};
      // Column 0 of the item table is text and column 9 a number; tableCell returns a number
      // cell's value and also writes it as text into cell[0], while a text cell returns 0 and
      // writes its string.
      assertTrue(GameCanvas.isTextColumn(game.itemTable, 0));
      assertFalse(GameCanvas.isTextColumn(game.itemTable, 9));
      assertEquals(120, GameCanvas.tableCell(game.itemTable, 2, 9, 0, cell, false));
      assertEquals("120", cell[0]);
      assertEquals(0, GameCanvas.tableCell(game.itemTable, 2, 0, 0, cell, false));
      assertEquals("铁剑", cell[0]);
      // The shop stock cell holds line breaks, which splitLines turns into three entries.
      GameCanvas.tableCell(game.shopStock, 0, 2, 0, cell, false);
      assertArrayEquals(new String[]{"14", "15", "16"}, game.splitLines(cell[0]));
      // Row -1 yields 0 and an empty string; with a null buffer, column 1 of row 0 returns -1.
      assertEquals(0, GameCanvas.tableCell(game.mainQuestTable, -1, 0, 0, cell, false));
      assertEquals("", cell[0]);
      assertEquals(-1, GameCanvas.tableCell(game.mainQuestTable, 0, 1, 0, null, false));
   }

   @Test
   public void skillsReadTheirCaretAndAtLists() {
      SkillManager player = game.world.player;
      assertEquals(14, player.params.length);
      assertEquals(-1, player.params[0][0]);
      assertEquals(2, player.params[3][0]);
      assertEquals(2, player.params[3][1]);
      assertArrayEquals(new short[]{2000, 3000}, player.levelValues[4 * 5]);
      assertArrayEquals(new short[]{4000, 5000}, player.levelValues[4 * 5 + 4]);
      assertEquals("火球术", player.names[0][0]);
   }

   @Test
   public void loadStatsSkipsTheTextColumn() {
      MapUnit slime = new MapUnit(game.world, 0, 0);
      // The expected props show that row 2 is read with its text column skipped rather than taken
      // as a number.
      slime.loadStats(2);
      assertEquals(30, slime.props[0]);
      assertEquals(6, slime.props[1]);
      assertEquals(0, slime.props[2]);
      assertEquals(4, slime.props[4]);
      assertEquals(10, slime.props[7]);
      assertEquals(12, slime.props[12]);
      assertEquals(5, slime.props[13]);
      assertEquals(10, slime.props[15]);
      assertEquals(30, slime.props[17]);
      assertEquals(2, slime.attributes[18]);
   }

   @Test
   public void theNewPlayerComesFromThePlayerTableWithItsEquipmentAndSkills() {
      SkillManager player = game.world.player;
      // Expected totals are written as sums so that each part added to the stat stays visible;
      // stat 19 exceeds stat 0 by 20.
      assertEquals(100 + 5 * 5 + 20, player.getStat(19));
      assertEquals(100 + 5 * 5, player.getStat(0));
      assertEquals(8 + 5 + 5, player.getStat(2));
      assertEquals(3 + 4, player.getStat(3));
      assertEquals(5, player.equipped[1][0]);
      assertEquals(1, player.equipped[6][0]);
      assertEquals(1, player.params[0][2]);
      assertEquals(0, player.params[1][2]);
      // hotkeys is static, so this checks what the new player's setup left there.
      assertArrayEquals(new int[]{0, 4, 5, 2, -1}, SkillManager.hotkeys);
      assertEquals(100, player.getStat(21));
   }

   @Test
   public void savedArraysComeBackAndNullStaysNull() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The last argument picks the element type, 1 int, 2 short, 3 byte and 4 boolean, and
      // readArray takes the same code.
      GameCanvas.writeArray(out, new int[]{-7, 100000}, 1);
      GameCanvas.writeArray(out, new short[]{3, -2}, 2);
      GameCanvas.writeArray(out, new byte[]{1, -1, 5}, 3);
      GameCanvas.writeArray(out, new boolean[]{true, false}, 4);
      GameCanvas.writeArray(out, null, 2);
      GameCanvas.writeArray(out, new int[0], 1);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      assertArrayEquals(new int[]{-7, 100000}, (int[]) GameCanvas.readArray(in, 0, 1));
      assertArrayEquals(new short[]{3, -2}, (short[]) GameCanvas.readArray(in, 0, 2));
      assertArrayEquals(new byte[]{1, -1, 5}, (byte[]) GameCanvas.readArray(in, 0, 3));
      boolean[] flags = (boolean[]) GameCanvas.readArray(in, 0, 4);
      assertTrue(flags[0] && !flags[1]);
      // A written null reads back as null, not as an empty array, while the empty int array comes
      // back with length 0.
      assertNull(GameCanvas.readArray(in, 0, 2));
      assertEquals(0, ((int[]) GameCanvas.readArray(in, 0, 1)).length);
      // End of stream here shows readArray consumed exactly the bytes writeArray produced.
      assertEquals(-1, in.read());
   }
}
