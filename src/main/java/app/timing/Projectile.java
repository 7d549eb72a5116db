/*
 * A shot or effect on the map, driven by update only for negative events and only while its
 * animation index stats[5] is not -1. Each call may advance its frame and reload its hit box,
 * steps a missile through stepPosition with speed 8, then attacks whatever the hit box covers. end
 * marks it finished and removes it from the world's lists.
 */
package app.timing;

final class Projectile extends MapUnit {
   private static final int SPEED = 8;
   int damage;
   private boolean fromPlayer;
   private int skill;

   Projectile(GameWorld owner, int stateSize, int attrSize, boolean fromPlayer) {
      super(owner, stateSize, attrSize);
      this.fromPlayer = fromPlayer;
   }

   final void setAnimation(int skill) {
      this.skill = skill;
   }

   // A missile (kind 1) flies until it hits or meets a wall or the map's edge; effects play their animation once.
   // Both strike with the hit box of their frame.
   boolean update(int event, int key) {
      if (event >= 0 || stats[5] < 0) {
         return false;
      }
      // The low four bits of flags times moveSpeed. For 3 and 2 the delay is 6, so the frame
      // advances on every sixth call counted in stats[3]; below 2 it advances on every call.
      int delay = (flags & 15) * moveSpeed;
      if (delay < 2 || ++stats[3] % delay == 0) {
         if (++stats[9] >= frames[stats[5]].length) {
            if (getKind() != 1) {
               end();
               return false;
            }
            stats[9] = 0;
         }
         loadHitBox(stats[5], stats[9]);
      }
      if (getKind() == 1) {
         short[] next = world.stepPosition(stats[0], stats[1], SPEED, attributes[8]);
         short x = next[0];
         short y = next[1];
         if (world.pickTarget(x, y, 8, 8, this, true) == this) {
            end();
            return false;
         }
         stats[0] = x;
         stats[1] = y;
         short[] tile = world.screenToGrid(x, y, null, true);
         attributes[0] = (byte) tile[0];
         attributes[1] = (byte) tile[1];
      }
      if (hitRight != 0 && hitBottom != 0) {
         int before = health();
         applyAttack(fromPlayer, fromPlayer ? -1 : damage, skill);
         // health sums props[0] over every sorted sprite, so a drop means the attack landed.
         if (getKind() == 1 && health() < before) {
            end();
            return false;
         }
      }
      world.redrawFlags |= 7;
      return false;
   }

   private int health() {
      int sum = 0;
      for (int i = 0; i < world.sortedSprites.size(); i++) {
         MapUnit unit = (MapUnit) world.sortedSprites.elementAt(i);
         if (unit.props != null) {
            sum += unit.props[0];
         }
      }
      return sum;
   }

   private void end() {
      stats[5] = -1;
      world.secondaryActors.removeElement(this);
      world.sortedSprites.removeElement(this);
      world.redrawFlags |= 7;
   }
}
