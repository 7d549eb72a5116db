/*
 * Finds a shortest path for a unit by breadth-first search over the tile grid, skipping cells the
 * world marks unwalkable and cells listed as occupied. The result is left in paths as (column,
 * row) byte pairs from the first step to the goal, not including the start. It stays empty when
 * the goal cannot be reached or equals the start.
 */
package app.timing;

import java.util.Vector;

final class PathFinder {
   Vector paths = new Vector();

   // A breadth-first search over the cells that the map lets walk on and no other unit holds.
   PathFinder(MapUnit unit, Vector occupied, int fromCol, int fromRow, int toCol, int toRow, byte[][] directions, int[][] tileGrid) {
      int rows = tileGrid.length;
      int cols = tileGrid[0].length;
      int[] from = new int[rows * cols];
      int[] queue = new int[rows * cols];
      int goal = toRow * cols + toCol;
      int head = 0;
      int tail = 0;
      queue[tail++] = fromRow * cols + fromCol;
      // from holds each cell's predecessor index plus one, so 0 means unvisited; the start points
      // to itself.
      from[queue[0]] = queue[0] + 1;
      while (head < tail && from[goal] == 0) {
         int cell = queue[head++];
         for (int d = 0; d < directions.length; d++) {
            int col = cell % cols + directions[d][0];
            int row = cell / cols + directions[d][1];
            if (col >= 0 && row >= 0 && col < cols && row < rows && from[row * cols + col] == 0 && unit.world.isWalkable(col, row)
                  && !isOccupied(occupied, col, row)) {
               from[row * cols + col] = cell + 1;
               queue[tail++] = row * cols + col;
            }
         }
      }
      if (from[goal] == 0) {
         return;
      }
      for (int cell = goal; cell != queue[0]; cell = from[cell] - 1) {
         paths.insertElementAt(new byte[]{(byte) (cell % cols), (byte) (cell / cols)}, 0);
      }
   }

   private static boolean isOccupied(Vector occupied, int col, int row) {
      for (int i = 0; i < occupied.size(); i++) {
         byte[] cell = (byte[]) occupied.elementAt(i);
         if (cell[0] == col && cell[1] == row) {
            return true;
         }
      }
      return false;
   }
}
