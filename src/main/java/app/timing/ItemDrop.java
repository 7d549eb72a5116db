package app.timing;

import javax.microedition.lcdui.Graphics;

/**
 * A drop sits in the world's effects list. Once picked up its stats[5] becomes -1, so it is no
 * longer drawn.
 */
final class ItemDrop extends MapUnit {
   boolean pickable = true;

   // A drop on the ground: stats[5] 255 marks it, attributes[5] holds its item id.
   ItemDrop(GameWorld owner, int stateSize, int attrSize, int itemId) {
      super(owner, stateSize, attrSize);
      frames = new short[0][];
      stats[5] = 255;
      attributes[5] = (byte) itemId;
   }

   // A drop that a full bag left on the ground waits until the player has stepped off it.
   boolean overlapsRect(short[] rect) {
      return pickable && super.overlapsRect(rect);
   }

   boolean update(int event, int key) {
      if (!pickable) {
         short[] at = world.screenToGrid(world.player.stats[0], world.player.stats[1], null, false);
         // Stays unpickable while a 16-by-16 box around the player's grid point still touches it.
         // A 24-pixel step to the side frees it.
         pickable = !super.overlapsRect(new short[]{(short) (at[0] - 8), (short) (at[1] - 8), (short) (at[0] + 8), (short) (at[1] + 8)});
      }
      return false;
   }

   void draw(Graphics g, short[] clip) {
      // Only an unpicked drop, still marked 255, is drawn.
      if (stats[5] == 255) {
         world.mainCanvas.drawVectorSprite(g, world.mainCanvas.uiSprites, stats[0] + world.viewState[6], stats[1] + world.viewState[7], 11,
               world.player.readField(attributes[5] & 0xff, 2, null) - 1);
      }
   }
}
