package app.timing;

final class Boss extends MapUnit {
   Boss(GameWorld owner, int stateSize, int attrSize) {
      super(owner, stateSize, attrSize);
   }

   // Kinds 50 and up are no target of the common blows (isTargetable): a boss takes the player's blows itself,
   // when the hit box of the player's attack frame meets its body box.
   boolean update(int event, int key) {
      SkillManager player = world.player;
      // Only negative events check the hit. The player's hit box is bits 13-25 of its current
      // frame's info, this boss's body box bits 0-12 of frame 0's.
      if (event < 0 && props != null && stats[5] >= 0 && attributes[9] != 2 && attributes[9] != 3 && player.attributes[9] == 3
            && player.hitRight != 0 && player.hitBottom != 0
            && GameCanvas.rectsOverlap(box(player, world.mainCanvas.frameInfo(player.frames[player.stats[5]][player.stats[9]]) >> 13 & 8191),
                  box(this, world.mainCanvas.frameInfo(frames[0][0]) & 8191))) {
         takeDamage(player.calcDamage(true, player.getStat(2), this, -1), player);
      }
      return super.update(event, key);
   }

   /**
    * Edges are stored plus 128, so a byte of 120 puts an edge 8 pixels left of or above the unit.
    * An unknown box has zero size and never overlaps.
    */
   private short[] box(MapUnit unit, int index) {
      int size = world.mainCanvas.boxEdges(index);
      return new short[]{(short) (unit.stats[0] + (size >>> 24) - 128), (short) (unit.stats[1] + (size >> 16 & 255) - 128),
            (short) (unit.stats[0] + (size >> 8 & 255) - 128), (short) (unit.stats[1] + (size & 255) - 128)};
   }
}
