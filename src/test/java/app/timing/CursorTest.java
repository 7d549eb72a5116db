/*
 * Checks the cursor and text helpers of GameCanvas on a running game: list scrolling, grid moves
 * with edges and pages, rows of uneven length, and wrapping, splitting and formatting of text.
 */
package app.timing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CursorTest {
   static GameCanvas game;

   @BeforeClass
   public static void start() {
      game = Emulator.start();
   }

   @Test
   public void aListWrapsOnlyWithTheWrapBit() {
      // With 28 the list wraps: UP from the first of four items lands on the last, and key 56, the
      // 8 key in MIDP, goes from the last back to the first.
      assertEquals(3, game.calcScroll(0, 4, Emulator.UP, 28));
      assertEquals(0, game.calcScroll(3, 4, 56, 28));
      // With 12 the same moves stop at the ends.
      assertEquals(0, game.calcScroll(0, 4, 50, 12));
      assertEquals(3, game.calcScroll(3, 4, Emulator.DOWN, 12));
      assertEquals(1, game.calcScroll(1, 4, Emulator.LEFT, 28));
      // With 4, DOWN from item 1 stays put while UP still reaches item 0.
      assertEquals(1, game.calcScroll(1, 4, Emulator.DOWN, 4));
      assertEquals(0, game.calcScroll(1, 4, Emulator.UP, 4));
   }

   @Test
   public void aGridStopsAtItsEdgesAndTurnsPages() {
      assertEquals(1, GameCanvas.gridMove(0, Emulator.RIGHT, 15, 5, 5));
      assertEquals(5, GameCanvas.gridMove(0, 56, 15, 5, 5));
      assertEquals(4, GameCanvas.gridMove(4, 54, 15, 5, 5));
      assertEquals(20, GameCanvas.gridMove(20, Emulator.DOWN, 15, 5, 5));
      assertEquals(4, GameCanvas.gridMove(0, Emulator.LEFT, 31, 5, 5));
      assertEquals(5, GameCanvas.gridMove(5, Emulator.UP, 3, 2, 6));
      // Pages hold 12 cells in 6 columns of 2 rows: RIGHT from 5, the end of the first row, stays
      // when only 12 items exist but turns to 12 when there are 24.
      assertEquals(6, GameCanvas.gridMovePaged(0, 12, Emulator.DOWN, 15, 6, 2));
      assertEquals(5, GameCanvas.gridMovePaged(5, 12, Emulator.RIGHT, 15, 6, 2));
      assertEquals(12, GameCanvas.gridMovePaged(5, 24, Emulator.RIGHT, 15, 6, 2));
      assertEquals(5, GameCanvas.gridMovePaged(12, 24, Emulator.LEFT, 15, 6, 2));
   }

   @Test
   public void bagRowsKeepTheColumnCutToTheirLength() {
      int[][] rows = {{0, 1}, {2, 3}, {4, 5}, {6, 7, 8, 9, 10, 11, 12}, {13, 14, 15, 16, 17, 18, 19}};
      // From 11, column 5 of the seven-cell row, UP lands on 5, because the row above holds only
      // two cells.
      assertEquals(5, GameCanvas.gridMoveRanges(11, 5, Emulator.UP, 15, rows));
      assertEquals(7, GameCanvas.gridMoveRanges(5, 5, Emulator.DOWN, 15, rows));
      assertEquals(12, GameCanvas.gridMoveRanges(12, 5, Emulator.RIGHT, 15, rows));
      assertEquals(19, GameCanvas.gridMoveRanges(19, 5, Emulator.DOWN, 15, rows));
      assertEquals(12, GameCanvas.gridMoveRanges(12, 4, Emulator.DOWN, 15, rows));
   }

   @Test
   public void textWrapsAtTheWidthAndAtItsMarks() {
      String text = "山大王躲在野外东边的山洞里。守门人会替你打开铁门。|第二行\n第三行";
      String[] lines = game.wrapWithMarkup(text, '|', 100);
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         // Each line must fit 100 pixels of the game font; the last two lines come from the '|'
         // mark and the newline.
         assertTrue(lines[i], game.font.stringWidth(lines[i]) <= 100);
         joined.append(lines[i]);
      }
      assertEquals("第三行", lines[lines.length - 1]);
      assertEquals("第二行", lines[lines.length - 2]);
      assertEquals(text.replace("|", "").replace("\n", ""), joined.toString());
      int[] widths = new int[lines.length];
      assertTrue(game.measureLines(lines, widths, false) <= 100);
      assertArrayEquals(new String[]{""}, GameCanvas.splitBy("", '^'));
      assertEquals("", GameCanvas.lineAt("a\nb", 2));
      assertEquals("地图 3 不见了", GameCanvas.formatString("地图 %0 不见了", new String[]{"3"}));
   }
}
