/*
 * Plays fights, items and routes on the running game through Emulator, which starts a new game and
 * usually walks into the field. A test pauses the game thread before it changes units or the
 * player and resumes it before pressing keys, so each setup lands between two ticks. Effects that
 * take ticks, such as a counted kill or a vanished missile, are awaited with waitUntil, which
 * fails after ten seconds.
 */
package app.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FightTest {
   /**
    * Takes the first live unit of the kind and zeroes its props 4 and 6; tests then place the
    * player next to the unit's cell in attributes[0] and [1].
    */
   private static MapUnit pinned(int kind) {
      MapUnit unit = Emulator.unitOfKind(kind);
      unit.props[4] = 0;
      unit.props[6] = 0;
      return unit;
   }

   /**
    * Waits until stopwatch 17 has run over five seconds; the caster test does this before it
    * expects the player to lose health.
    */
   private static void waitForGrace() {
      Emulator.waitUntil("the new game's grace", new Emulator.Check() {
         boolean holds() {
            return MultiStopwatch.getElapsed(17) > 5000;
         }
      });
   }

   // A unit takes keys again once the animation of its cast or blow is over.
   private static void standing(final MapUnit unit) {
      Emulator.waitUntil("the end of the animation", new Emulator.Check() {
         boolean holds() {
            return unit.attributes[9] < 2;
         }
      });
   }

   /**
    * Hud.notices holds two entries per notice with the text first, so only even indices are
    * compared.
    */
   private static boolean noticed(String text) {
      for (int i = 0; i < Hud.notices.size(); i += 2) {
         if (text.equals(Hud.notices.elementAt(i))) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void blowsKillAMonsterForGoldExperienceAndTheQuestCount() {
      GameCanvas game = Emulator.newGame();
      Emulator.toField();
      SkillManager player = game.world.player;
      Emulator.pause();
      MapUnit slime = pinned(6);
      player.props[4] = 95;
      int gold = player.getStat(10);
      // One column left of the slime, facing direction 1, the slime is in front, so FIRE strikes
      // it.
      Emulator.place(slime.attributes[0] - 1, slime.attributes[1], 1);
      Emulator.resume();
      for (int i = 0; i < 10 && slime.props[0] > 0; i++) {
         Emulator.press(Emulator.FIRE);
      }
      // The kill count changes on a later tick, so the rewards are checked only after it: 5 gold,
      // stat 11 at 2 and health back at its maximum.
      Emulator.waitUntil("the kill counted", new Emulator.Check() {
         boolean holds() {
            return SkillManager.killCounts[2] == 1;
         }
      });
      assertEquals(0, slime.props[0]);
      assertEquals(gold + 5, player.getStat(10));
      assertEquals(2, player.getStat(11));
      assertEquals(player.getStat(19), player.getStat(0));
      assertTrue(noticed("金钱+5"));
   }

   @Test
   public void aBlowHitsEachMonsterInReachAlike() {
      GameCanvas game = Emulator.newGame();
      Emulator.toField();
      SkillManager player = game.world.player;
      Emulator.pause();
      player.props[13] = 0;
      player.equipped[6][0] = 0;
      Vector slimes = new Vector();
      for (int i = 0; i < game.world.actors.size() && slimes.size() < 2; i++) {
         MapUnit unit = (MapUnit) game.world.actors.elementAt(i);
         if (unit.frames != null && unit.getKind() == 6) {
            unit.props[4] = 0;
            unit.props[6] = 0;
            // Both slimes are stacked on cell (5,7) and the player stands on (4,7) facing them, so
            // a single FIRE reaches both.
            game.world.gridToScreen(5, 7, unit.stats);
            unit.attributes[0] = 5;
            unit.attributes[1] = 7;
            slimes.addElement(unit);
         }
      }
      final MapUnit first = (MapUnit) slimes.elementAt(0);
      final MapUnit second = (MapUnit) slimes.elementAt(1);
      Emulator.place(4, 7, 1);
      Emulator.resume();
      Emulator.press(Emulator.FIRE);
      Emulator.waitUntil("both hit", new Emulator.Check() {
         boolean holds() {
            return first.props[0] < 30 && second.props[0] < 30;
         }
      });
      // Equal remaining health shows the blow did the same damage to each.
      assertEquals(first.props[0], second.props[0]);
   }

   @Test
   public void aNewSetOfStopwatchesCountsFromItsStart() {
      MultiStopwatch.init(18);
      // After init, stopwatch 3 counts from its own start, not from time left over by earlier
      // tests.
      MultiStopwatch.start(3);
      assertTrue(MultiStopwatch.getElapsed(3) < 1000);
   }

   @Test
   public void theMissileCostsManaHitsTheFirstMonsterAndEndsAtAWall() {
      final GameCanvas game = Emulator.newGame();
      Emulator.toField();
      SkillManager player = game.world.player;
      Emulator.pause();
      MapUnit slime = pinned(6);
      Emulator.place(slime.attributes[0] - 3, slime.attributes[1], 1);
      Emulator.resume();
      int mana = player.getStat(1);
      // Key 49, the 1 key in MIDP, casts and takes 5 mana at once.
      Emulator.press(49);
      assertEquals(mana - 5, player.getStat(1));
      standing(player);
      // A second press while the first cast is still going makes the notice from getText(21, 2)
      // appear.
      Emulator.press(49);
      assertTrue(noticed(game.getText(21, 2)));
      Emulator.waitUntil("the hit", new Emulator.Check() {
         boolean holds() {
            return game.world.secondaryActors.size() == 0;
         }
      });
      assertTrue(slime.props[0] < 30);
      GameCanvas.sleep(2000);
      Emulator.pause();
      // Facing direction 3 from (1,3) points the cast at a wall: stopwatch 0 restarts, and 300 ms
      // later no missile is left.
      Emulator.place(1, 3, 3);
      Emulator.resume();
      Emulator.press(49);
      assertTrue(MultiStopwatch.getElapsed(0) < 1000);
      GameCanvas.sleep(300);
      assertEquals(0, game.world.secondaryActors.size());
   }

   @Test
   public void aCastersMissileHurtsThePlayer() {
      final GameCanvas game = Emulator.newGame();
      Emulator.toField();
      waitForGrace();
      final SkillManager player = game.world.player;
      Emulator.pause();
      MapUnit mage = pinned(13);
      Emulator.place(mage.attributes[0], mage.attributes[1] + 3, 2);
      final int health = player.getStat(0);
      // The missile is spawned from the mage by hand while the game is paused and given damage 30.
      Projectile missile = (Projectile) mage.spawnProjectile(1, 0, 0, false);
      missile.damage = 30;
      Emulator.resume();
      Emulator.waitUntil("the hit", new Emulator.Check() {
         boolean holds() {
            return player.getStat(0) < health;
         }
      });
      GameCanvas.sleep(200);
      assertFalse(game.world.secondaryActors.contains(missile));
   }

   @Test
   public void theBossTakesBlowsCallsForHelpAndDropsItsToken() {
      final GameCanvas game = Emulator.newGame();
      Emulator.toField();
      SkillManager player = game.world.player;
      Emulator.pause();
      MapUnit boss = pinned(50);
      // At 210 health the boss survives the first blows and speaks words containing 可恶; closing
      // them adds one actor.
      boss.props[0] = 210;
      Emulator.place(boss.attributes[0], boss.attributes[1] + 1, 2);
      Emulator.resume();
      int actors = game.world.actors.size();
      for (int i = 0; i < 5 && game.overlayLines == null; i++) {
         Emulator.press(Emulator.FIRE);
      }
      assertTrue(Emulator.text().indexOf("可恶") >= 0);
      assertTrue(boss.props[0] < 210);
      Emulator.press(Emulator.FIRE);
      assertEquals(actors + 1, game.world.actors.size());
      Emulator.pause();
      // At 1 health the next blow kills it; its words contain 回来, and closing them gives one of
      // item 19 and sets musicIndex to -1.
      boss.props[0] = 1;
      Emulator.resume();
      for (int i = 0; i < 5 && game.overlayLines == null; i++) {
         Emulator.press(Emulator.FIRE);
      }
      assertTrue(Emulator.text().indexOf("回来") >= 0);
      Emulator.press(Emulator.FIRE);
      assertEquals(1, player.itemCount(19));
      assertEquals(-1, GameCanvas.musicIndex);
   }

   @Test
   public void skillsChangeFormRefuseWhatIsNotLearnedAndTheQuickItemHeals() {
      GameCanvas game = Emulator.newGame();
      SkillManager player = game.world.player;
      Emulator.pause();
      // Item 14 is bound to hotkey 4 and health cut to 10; key 42, the star key in MIDP, uses the
      // item, lifts health above 50 and leaves none of it.
      player.addItem(14, 0);
      SkillManager.setHotkey(4, player.findSlot(14));
      player.props[0] = 10;
      Emulator.resume();
      Emulator.press(42);
      assertTrue(player.getStat(0) > 50);
      assertEquals(0, player.itemCount(14));
      // Key 48 switches to form 1; once the animation ends, key 51 brings the notice from
      // getText(21, 14).
      Emulator.press(48);
      assertEquals(1, player.getForm());
      standing(player);
      Emulator.press(51);
      assertTrue(noticed(game.getText(21, 14)));
   }

   @Test
   public void aRouteGoesAroundWallsAndNotThroughUnits() {
      GameCanvas game = Emulator.newGame();
      GameWorld world = game.world;
      Vector occupied = new Vector();
      // Each step of the route from (5,1) to (5,5) must be one orthogonal cell from the last and
      // walkable, and the last step must be the goal.
      PathFinder route = new PathFinder(world.player, occupied, 5, 1, 5, 5, GameWorld.directionOffsets, world.tileGrid);
      byte[] last = {5, 1};
      for (int i = 0; i < route.paths.size(); i++) {
         byte[] step = (byte[]) route.paths.elementAt(i);
         assertEquals(1, Math.abs(step[0] - last[0]) + Math.abs(step[1] - last[1]));
         assertTrue(world.isWalkable(step[0], step[1]));
         last = step;
      }
      assertEquals(5, last[0]);
      assertEquals(5, last[1]);
      // With a unit on (5,7) the same search finds no route.
      occupied.addElement(new byte[]{5, 7});
      assertEquals(0, new PathFinder(world.player, occupied, 5, 1, 5, 5, GameWorld.directionOffsets, world.tileGrid).paths.size());
   }

   @Test
   public void aNpcWalksItsRouteWhenTalkedTo() {
      GameCanvas game = Emulator.newGame();
      // Closing the words starts a script that walks the guard, the unit whose attributes[7] is 9,
      // to (2,14).
      Emulator.talk(3, 2, 3);
      Emulator.press(Emulator.FIRE);
      MapUnit guard = null;
      for (int i = 0; i < game.world.actors.size(); i++) {
         MapUnit unit = (MapUnit) game.world.actors.elementAt(i);
         if (unit.attributes[7] == 9 && unit.frames != null) {
            guard = unit;
         }
      }
      Emulator.waitUntil("the walk", new Emulator.Check() {
         boolean holds() {
            return !Main.game.world.inScript;
         }
      });
      assertEquals(2, guard.attributes[0]);
      assertEquals(14, guard.attributes[1]);
   }

   @Test
   public void aDropIsPickedUpOrWaitsWhenTheBagIsFull() {
      GameCanvas game = Emulator.newGame();
      GameWorld world = game.world;
      SkillManager player = world.player;
      Emulator.pause();
      // A drop of item 11 on the player's own cell is picked up at once: count 1, and stats[5]
      // turns to -1.
      ItemDrop drop = new ItemDrop(world, 0, 0, 11);
      world.gridToScreen(player.attributes[0], player.attributes[1], drop.stats);
      world.effects.addElement(drop);
      world.pickTarget(player.stats[0], player.stats[1], 8, 8, player, true);
      assertEquals(1, player.itemCount(11));
      assertEquals(-1, drop.stats[5]);
      for (int i = 0; i < SkillManager.maxSlots; i++) {
         player.slots[i][0] = 10;
         player.slots[i][1] = 9;
      }
      ItemDrop full = new ItemDrop(world, 0, 0, 11);
      world.gridToScreen(player.attributes[0], player.attributes[1], full.stats);
      world.effects.addElement(full);
      Hud.clear();
      // With every slot holding 9 of item 10, two tries leave the drop on the ground, unpickable,
      // with a single notice of two entries from getText(21, 8).
      world.pickTarget(player.stats[0], player.stats[1], 8, 8, player, true);
      world.pickTarget(player.stats[0], player.stats[1], 8, 8, player, true);
      assertFalse(full.pickable);
      assertEquals(255, full.stats[5]);
      assertEquals(2, Hud.notices.size());
      assertTrue(noticed(game.getText(21, 8)));
      full.update(-1, 0);
      assertFalse(full.pickable);
      // After 24 to the side, the box of 8 on each side of the player no longer meets the drop, so
      // update makes it pickable again.
      player.stats[0] += 24;
      full.update(-1, 0);
      assertTrue(full.pickable);
      Emulator.resume();
   }

   @Test
   public void noticesGoAfterAWhile() {
      Emulator.start();
      Hud.clear();
      // Messages leave state at 0 until a tick; after 2.6 seconds a tick clears notices and lines,
      // and the tick after it sets state to 1.
      Hud.showMessage("x");
      Hud.addMessage("y");
      assertEquals(0, Hud.state);
      Hud.tick();
      assertEquals(2, Hud.notices.size());
      GameCanvas.sleep(2600);
      Hud.tick();
      assertEquals(0, Hud.state);
      assertEquals(0, Hud.notices.size() + Hud.lines.size());
      Hud.tick();
      assertEquals(1, Hud.state);
   }
}
