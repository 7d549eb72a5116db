/*
 * MapUnit is one actor on the tile map: the player, a monster, a projectile or a dropped item. It
 * keeps a screen position in stats[0..1], its grid tile in attributes[0..1], the animation index
 * in stats[5], the frame in stats[9], the facing in attributes[8] and the action in attributes[9].
 * update is the per-tick driver: it advances animations, acts on the current action, calls think
 * for AI movement, and sends events to map scripts through world.runScript. Combat runs from
 * applyAttack through calcDamage to takeDamage, with per-frame hit boxes from loadHitBox compared
 * in canAttack. readState and writeState must read and write the same fields in the same order.
 */
package app.timing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Directions are coded 0 for +y, 1 for +x, 2 for -y and 3 for -x, as getDirectionTo,
 * fillDirectionOrder and moveAlongRoute all show. Actions are 0 idle, 1 walk, 2 hurt, 3 dying, 4
 * melee attack, 5 cast and 6 wait. An animation index of -1 means the unit is hidden and is not
 * drawn or hit.
 */
public class MapUnit {
    static int[] levelTable = null;

    /**
     * Holds -1 while no aim effect is shown. It is set to 0 when the hurt action starts and
     * recomputed each tick in update. draw uses it as the frame of the flashing effect sprite.
     */
    byte aimDirection = -1;
    private byte questState = -1;
    /**
     * Only active units can be targeted by isTargetable, and a walking monster attacks only while
     * it is active.
     */
    boolean active = true;

    /**
     * Slots as used here: 0 and 1 hold the screen position, 2 the respawn countdown, 3 and 4 the
     * tick counters for the main animation and the overlay, 5 the animation index, 6 the sprite
     * id, 7 the last damage number, 8 the critical-hit flag, 9 the frame within the animation, and
     * 10 the ticks since a boost.
     */
    protected short[] stats;
    /**
     * Slots as used here: 0 and 1 hold the current tile, 2 and 3 the home tile, 4 a wait
     * countdown, 7 the script index, 8 the facing, 9 the action, 10 the think delay, 11 the spawn
     * direction, 12 the health-bar timer, 14 and 15 the route goal, 16 the health-percent script
     * threshold, 17 the overlay frame, and 18 the stat row.
     */
    protected byte[] attributes;

    /**
     * Filled from a monster table row by loadStats. props[0] is the current health and props[17]
     * the maximum. [1] is attack, [3] the damageTable column, [4] the chase radius in tiles, [5]
     * the wait after an attack, [6] the step distance, [7..11] the drop item ids, and [12] and
     * [13] the kill rewards.
     */
    protected int[] props = null;
    protected GameWorld world;

    /**
     * Holds the last result of isVisibleIn, so a change in visibility can be flagged for redraw.
     */
    private boolean visible;
    /**
     * Animation table indexed by stats[5]; each entry lists frame ids. Units with a null table
     * never block movement, and their visibility is tested by tile instead of by sprite bounds.
     */
    protected short[][] frames;
    /**
     * From actorFlags: the low four bits are the animation tick divisor, and bits 4 to 9 are the
     * kind returned by getKind.
     */
    protected int flags;

    /**
     * An extra looping animation drawn by drawOverlay, such as the mark chosen in setQuestMark.
     * Its frame is attributes[17].
     */
    protected short[] overlay;
    /**
     * The low four bits, multiplied by animSpeed, set how many ticks pass between overlay frames.
     */
    protected int overlayTimer;
    
    protected byte animSpeed;
    /**
     * Overwritten from frame info by loadHitBox and loadAttackBox. It multiplies the flag divisor,
     * so a larger value slows the main animation.
     */
    protected byte moveSpeed;

    /**
     * Hit box of the current frame, as offsets from the unit's position; canAttack uses it as this
     * unit's striking area.
     */
    private short hitLeft;
    protected short hitRight;
    private short hitTop;
    protected short hitBottom;
    /**
     * Box of the first frame, used by canAttack as the area where this unit can be struck. Its
     * left and right edges also set the width of the damage-number area in draw.
     */
    private short attackLeft;
    private short attackRight;
    private short attackTop;
    private short attackBottom;

    /**
     * Set when a cast of type 2 boosts the unit. While set, this unit's attacks deal 150%. For
     * kinds other than 0 it is cleared once stats[10] reaches 100 ticks.
     */
    boolean boosted = false;
    /**
     * Set by the player's skill 1. setAction clears it for every action except wait (6), and draw
     * shows an icon while it is set.
     */
    private boolean stunned = false;
    /**
     * Percent chance for each of the five drop slots props[7..11]; slot 0 drops on a roll below 20
     * out of 100.
     */
    private static final int[] dropChances = {20, 10, 8, 4, 2};

    /**
     * Two rows of five percent multipliers, indexed by (weaponKind - 1) * 5 + target.props[3]. For
     * example, weapon kind 2 against a target with props[3] = 1 reads index 6, which is 150, so
     * the damage is multiplied by 1.5.
     */
    private static int[] damageTable = {
        0x96, 0x82, 100, 60, 50, 
        0x32, 150, 100, 70, 50
    };

    /**
     * Sizes of zero or below fall back to 11 stats and 20 attributes. The code reads stats up to
     * index 10 and attributes up to index 18, so smaller sizes fail on use. The unit starts
     * hidden, with an animation index of -1, until setAction picks an animation.
     */
    public MapUnit(GameWorld owner, int stateSize, int attrSize) {
        this.world = owner;
        if (stateSize <= 0) stateSize = 11;
        if (attrSize <= 0) attrSize = 20;
        this.stats = new short[stateSize];
        this.attributes = new byte[attrSize];
        this.stats[5] = -1;
        this.moveSpeed = 1;
        this.animSpeed = 1;
    }

    /**
     * True when the unit has no animation showing or is in the dying action.
     */
    boolean isDormant(boolean measureRange) {
        if (this.stats[5] < 0) return true;
        if (this.attributes[9] == 3) return true;
        return false;
    }

    /**
     * Animated units that are dormant never overlap. Frameless units are always tested. The test
     * box is 16 by 16, centred on the point returned by screenToGrid for the unit's screen
     * position, and is compared with rect.
     */
    boolean overlapsRect(short[] rect) {
        if (this.frames != null && this.isDormant(false)) return false;
        short[] tile = this.world.screenToGrid(this.stats[0], this.stats[1], null, false);
        
        short[] thisRect = new short[4];
        thisRect[0] = (short) (tile[0] - 8);
        thisRect[1] = (short) (tile[1] - 8);
        thisRect[2] = (short) (tile[0] + 8);
        thisRect[3] = (short) (tile[1] + 8);
        
        return GameCanvas.rectsOverlap(rect, thisRect);
    }

    /**
     * A direction above 3 is replaced by a random one. The animation index is direction + action *
     * 4, so facing 1 with action 4 gives 17. Wait (6) reuses the idle animations 0 to 3. Frameless
     * units only store the direction and action and stay hidden. The frame and tick counters
     * restart, and the hit box is reloaded for the first frame.
     */
    void setAction(int direction, int action) {
        if (direction > 3) {
            direction = this.world.randomInt(4);
        }
        this.stats[3] = 0;
        this.attributes[8] = (byte) direction;
        this.attributes[9] = (byte) action;
        if (this.frames == null) {
            this.stats[5] = -1;
            return;
        }
        this.stats[9] = 0;
        if (this.attributes[9] == 6) {
            this.stats[5] = (short) this.attributes[8];
        } else {
            this.stunned = false;
            this.stats[5] = (short) (this.attributes[8] + (this.attributes[9] << 2));
        }
        this.loadHitBox(this.stats[5], this.stats[9]);
        // Hurt and dying start the floating damage number and health bar: 10 draws, or 20 after a
        // critical hit (stats[8] is 1).
        if (this.attributes[9] == 2 || this.attributes[9] == 3) {
            this.attributes[12] = (byte) (10 * (this.stats[8] == 0 ? 1 : 2));
        }
        if (action == 2) {
            this.aimDirection = 0;
            return;
        }
        this.aimDirection = -1;
    }

    void setSpeed(int speed) {
        this.attributes[5] = (byte) speed;
    }

    /**
     * The current and home tiles are set together, so reset and setPosition can later return the
     * unit here. The unit stays hidden until setAction is called. With a sprite id, its flags,
     * animations and strike box are loaded, and the think delay starts at 2.
     */
    final void spawnAt(int gridX, int gridY, int spriteId, int monsterLevel, int spawnDir) {
        this.attributes[0] = this.attributes[2] = (byte) gridX;
        this.attributes[1] = this.attributes[3] = (byte) gridY;
        this.visible = false;
        this.overlay = null;
        this.world.gridToScreen(this.attributes[2], this.attributes[3], this.stats);
        this.attributes[7] = (byte) monsterLevel;
        this.stats[5] = -1;
        this.attributes[11] = (byte) spawnDir;
        this.stats[6] = (short) spriteId;
        if (spriteId != -1) {
            this.flags = this.world.mainCanvas.actorFlags[spriteId];
            this.frames = this.world.mainCanvas.actorAnimations[spriteId];
            this.attributes[10] = 2;
            this.loadAttackBox();
        }
        // Clears the respawn countdown so update does not fire event 8 for a fresh spawn.
        this.stats[2] = 0;
    }

    /**
     * Moves both the current and home tiles to the given tile and recomputes the screen position
     * from the grid.
     */
    private void setPosition(int gridX, int gridY, boolean onlyAtDispatch) {
        this.attributes[0] = this.attributes[2] = (byte) gridX;
        this.attributes[1] = this.attributes[3] = (byte) gridY;
        this.world.gridToScreen(this.attributes[2], this.attributes[3], this.stats);
    }

    /**
     * Reads row statIdx of the monster table into a fresh props array. Non-text columns 2 up to
     * length - 2 go to props[column - 2]. If column 1 has more than two characters, its first
     * three characters are parsed as single digits into props[14..16]; Integer.parseInt throws on
     * a non-digit. For example, "372ab" gives 3, 70 and 2, because props[15] is then multiplied by
     * 10.
     */
    final void loadStats(int statIdx) {
        if (statIdx < 0) return;
        this.attributes[18] = (byte) statIdx;
        int monsterCount = ((int[]) Main.game.monsterTable.elementAt(1)).length;
        this.props = new int[18];
        int row = statIdx;
        
        for (int seg = 2; seg < monsterCount - 1; seg++) {
            if (GameCanvas.isTextColumn(Main.game.monsterTable, seg)) continue;
            this.props[seg - 2] = GameCanvas.tableCell(Main.game.monsterTable, row, seg, 0, null, false);
        }
        
        String[] nameArr = new String[]{""};
        GameCanvas.tableCell(Main.game.monsterTable, row, 1, 0, nameArr, false);
        if (nameArr[0].length() > 2) {
            for (int i = 0; i < 3; i++) {
                this.props[14 + i] = Integer.parseInt(nameArr[0].substring(i, i + 1));
            }
        }
        
        this.props[15] *= 10;
        // Keeps the loaded health as the maximum that reset, draw and update divide by.
        this.props[17] = this.props[0];
    }

    /**
     * Axis below 2 sorts by screen y. Otherwise the key is row * 100 + 100 - column, so later rows
     * sort higher and, within a row, lower columns sort higher: tile (3,5) gives 597.
     */
    final int getSortKey(int axis) {
        if (axis < 2) {
            return this.stats[1];
        }
        return this.attributes[1] * 100 + 100 - this.attributes[0];
    }

    /**
     * Hidden animated units are never visible. Frameless units are visible when their tile is
     * within viewState[2..5], widened by one tile on each side. Animation 255 takes its bounds
     * from ui sprite frame 11. Other units use the bounds of their current frame, clamped to the
     * last frame, offset by the view scroll in viewState[6..7].
     */
    final boolean isVisibleIn(short[] rect) {
        boolean visibleHere = this.stats[5] >= 0 || this.frames == null;
        if (visibleHere) {
            if (this.frames == null) {
                visibleHere = this.attributes[0] >= this.world.viewState[2] - 1 
                           && this.attributes[0] < this.world.viewState[4] + 1 
                           && this.attributes[1] >= this.world.viewState[3] - 1 
                           && this.attributes[1] < this.world.viewState[5] + 1;
            } else if (this.stats[5] == 255) {
                short[] altRect = new short[4];
                int screenX = this.stats[0] + this.world.viewState[6];
                int screenY = this.stats[1] + this.world.viewState[7];
                this.world.mainCanvas.drawVectorFrame(screenX, screenY, 
                    this.world.mainCanvas.uiSprites, 11, altRect, 0);
                visibleHere = GameCanvas.rectsOverlap(rect, altRect);
            } else {
                short[] spriteRect = new short[]{0, 0, 0, 0};
                int offX = this.stats[0] + this.world.viewState[6];
                int offY = this.stats[1] + this.world.viewState[7];
                short[] thisFrame = this.frames[this.stats[5]];
                int safeFrame = Math.min(this.stats[9], thisFrame.length - 1);
                this.world.mainCanvas.computeUnionBounds(offX, offY, thisFrame[safeFrame], spriteRect, -1);
                visibleHere = GameCanvas.rectsOverlap(rect, spriteRect);
            }
        }
        // A change in visibility either way sets redraw bit 4.
        if (this.visible != visibleHere) {
            this.world.redrawFlags |= 4;
            this.visible = visibleHere;
        }
        return visibleHere;
    }

    /**
     * Draws the current frame, clamped so a stale frame index past the end shows the last frame.
     * While the unit is hurt and an aim frame is set, each call also draws the effect from one of
     * two sprite sets chosen at random, so it flickers.
     */
    void draw(Graphics g, short[] clip) {
        if (this.stats[5] < 0) return;
        int screenX = this.stats[0] + this.world.viewState[6];
        int screenY = this.stats[1] + this.world.viewState[7];
        this.world.mainCanvas.drawAnimation(g, this.frames[this.stats[5]], 
            screenX, screenY, 
            Math.min(this.stats[9], this.frames[this.stats[5]].length - 1), -1, clip);
        
        if (this.aimDirection != -1 && this.attributes[9] == 2) {
            this.world.mainCanvas.drawVectorSprite(g, this.world.randomInt(2) == 0 
                ? this.world.mainCanvas.effectSprites 
                : this.world.mainCanvas.soundSprites, screenX, screenY, 
                this.aimDirection, -1);
        }
        
        g.setColor(0xff, 0, 0);
        short[] rect = new short[]{0, 0, 0, 0};
        // The bar and number are placed from the first idle frame's bounds, and the width comes
        // from the strike box when both of its side edges are nonzero.
        this.world.mainCanvas.computeUnionBounds(0, 0, this.frames[0][0], rect, -1);
        
        if (this.attackLeft != 0 && this.attackRight != 0) {
            rect[0] = this.attackLeft;
            rect[2] = this.attackRight;
        }
        
        // health bar and floating damage number
        if (this.getKind() != 0 && this.attributes[12] > 0) {
            // The timer counts down per draw, and the number's y includes it, so the number rises
            // one pixel per draw until the timer reaches 0.
            this.attributes[12]--;
            try {
                // The bar is 20 pixels wide; with 30 of 120 health it fills 5. An exception here,
                // such as a zero maximum, is printed, and the number is still drawn.
                int barWidth = this.props[0] * 20 / this.props[17];
                int centerX = this.stats[0] + this.world.viewState[6];
                int centerY = this.stats[1] + this.world.viewState[7];
                int barY = -rect[1];
                int barX = centerX - 10;
                int barYReal = centerY - (barY + 2);
                // Resets the clip to the whole screen so the bar is not cut by the caller's clip;
                // later drawing is unclipped too.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(barX, barYReal, 20, 4);
                g.setColor(0xff, 0, 0);
                g.fillRect(barX, barYReal, barWidth, 4);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // The critical flag in stats[8] picks one of two number styles, both for the label
            // offset and for the number drawn.
            short labelOffset = this.world.mainCanvas.getFrameY(this.world.mainCanvas.uiSprites, 
                10, this.stats[8] == 0 ? 0x24 : 0x1a);
            this.world.mainCanvas.drawNumberWithOffset(g, new short[]{
                (short) (screenX - (rect[2] - rect[0])), 
                (short) (screenY + this.attributes[12] - (rect[3] - rect[1]) - 10 - labelOffset), 
                (short) (screenX + (rect[2] - rect[0])), 
                (short) (screenY + this.attributes[12] - 10 - labelOffset)
            }, this.stats[7], 1, this.stats[8] == 0 ? 0x24 : 0x1a);
        }
        
        // The boost icon is drawn above the head, lifted by the height of the first idle frame.
        if (this.boosted) {
            short[] zone = new short[]{0, 0, 0, 0};
            this.world.mainCanvas.computeUnionBounds(0, 0, this.frames[0][0], zone, -1);
            this.world.mainCanvas.drawVectorSprite(g, this.world.mainCanvas.uiSprites, 
                screenX, screenY - (zone[3] - zone[1]), 11, 0x47);
        }
        
        if (this.stunned) {
            this.world.mainCanvas.computeUnionBounds(0, 0, this.frames[0][0], rect, -1);
            this.world.mainCanvas.drawVectorSprite(g, this.world.mainCanvas.uiSprites, 
                screenX, screenY - (rect[3] - rect[1]), 11, 0x48);
        }
    }

    /**
     * Draws the overlay frame attributes[17], clamped to the overlay's last frame, at the unit's
     * screen position.
     */
    void drawOverlay(Graphics g, short[] clip) {
        if (this.overlay != null) {
            this.world.mainCanvas.drawAnimation(g, this.overlay, 
                this.stats[0] + this.world.viewState[6], 
                this.stats[1] + this.world.viewState[7], 
                Math.min(this.attributes[17], this.overlay.length - 1), -1, clip);
        }
    }

    /**
     * Empty here. update calls it each tick while the action is idle or walk, passing the key and
     * whether a frame advanced this tick.
     */
    void handleInput(int key, boolean frameAdvanced) {}

    /**
     * Ends a death. For a visible unit with a script index inside mapScripts, it hides the unit
     * first, then runs script event 13 twice and event 2. After this, the unit is hidden, dying,
     * and has no damage display, so update's respawn countdowns apply to it.
     */
    void die() {
        this.overlayTimer = 0;
        this.overlay = null;
        this.attributes[9] = 3;
        
        if (this.stats[5] >= 0 && this.attributes[7] != 0 
            && this.attributes[7] < this.world.mapScripts.length) {
            this.stats[5] = -1;
            
            for (int i = 0; i < 2; i++) {
                this.world.runScript(this.world.mapScripts[this.attributes[7]], 13, 
                    this.world.scriptState(-1, this.attributes[7], 0, false), 
                    this.world.scriptState(-1, 0, 0, false), 
                    this.world.scriptTexts[this.attributes[7]], this);
            }
            
            this.world.runScript(this.world.mapScripts[this.attributes[7]], 2, 
                this.world.scriptState(-1, this.attributes[7], 0, false), 
                this.world.scriptState(-1, 0, 0, false), 
                this.world.scriptTexts[this.attributes[7]], this);
        }
        
        // Sets all three redraw bits, because the unit vanishes from the map.
        this.world.redrawFlags = 7;
        this.attributes[9] = 3;
        this.attributes[12] = 0;
        this.stats[5] = -1;
    }

    /**
     * Must match writeState field for field. Attributes are read into the existing array, so its
     * length must equal the saved one.
     */
    void readState(DataInputStream stream) throws IOException {
        this.stats = (short[]) GameCanvas.readArray(stream, 0, 2);
        stream.read(this.attributes);
        this.props = (int[]) GameCanvas.readArray(stream, 0, 1);
        this.overlay = (short[]) GameCanvas.readArray(stream, 0, 2);
        this.overlayTimer = stream.readInt();
    }

    void writeState(DataOutputStream stream) throws IOException {
        GameCanvas.writeArray(stream, this.stats, 2);
        stream.write(this.attributes);
        GameCanvas.writeArray(stream, this.props, 1);
        GameCanvas.writeArray(stream, this.overlay, 2);
        stream.writeInt(this.overlayTimer);
    }

    /**
     * Reorders the directions 0 to 3 so that those pointing toward the goal come first, then
     * shuffles at random within the preferred group and within the rest. For dx = 20 and dy = 5,
     * only +x (1) is preferred: [1,0,2,3], with the tail possibly swapped to [1,3,2,0]. For dx =
     * dy = 10, both 0 and 1 lead, in random order.
     */
    final void fillDirectionOrder(byte[] order, int goalX, int goalY) {
        byte index = 0;
        while (index < order.length) {
            order[index] = index;
            index++;
        }
        
        int filled = 0;
        int extra = 0;
        byte tmp;
        
        // A swap happens only when that axis dominates or ties. filled counts the preferred
        // directions placed at the front.
        if (goalX - this.stats[0] > 0 
            && goalX - this.stats[0] >= Math.abs(goalY - this.stats[1])) {
            tmp = order[0];
            order[0] = order[1];
            order[1] = tmp;
            filled++;
        }
        
        if (goalX - this.stats[0] < 0 
            && goalX - this.stats[0] <= -Math.abs(goalY - this.stats[1])) {
            tmp = order[filled];
            order[filled] = order[3];
            order[3] = tmp;
            filled++;
        }
        
        if (goalY - this.stats[1] > 0 
            && goalY - this.stats[1] >= Math.abs(goalX - this.stats[0])) {
            // Looks for direction 0, which may have been swapped to slot 3 by the -x case, so the
            // swap places direction 0 itself.
            int down = order[3] == 0 ? 3 : 0;
            tmp = order[filled];
            order[filled] = order[down];
            order[down] = tmp;
            filled++;
        }
        
        if (goalY - this.stats[1] < 0 
            && goalY - this.stats[1] <= -Math.abs(goalX - this.stats[0])) {
            tmp = order[filled];
            order[filled] = order[2];
            order[2] = tmp;
            filled++;
        }
        
        // Randomly mirrors pairs within the first filled slots, then within the remaining slots,
        // so equal choices do not always come out in the same order.
        int i = 0;
        while (i < filled / 2) {
            if (this.world.randomInt(2) > 0) {
                tmp = order[i];
                order[i] = order[filled - 1 - i];
                order[filled - 1 - i] = tmp;
            }
            i++;
        }
        
        i = 0;
        while (i < (4 - filled) / 2) {
            if (this.world.randomInt(2) > 0) {
                tmp = order[i + filled];
                order[i + filled] = order[3 - i];
                order[3 - i] = tmp;
            }
            i++;
        }
    }

    /**
     * Damage is clamped to between 1 and the current health, so health never goes below 0. A
     * survivor turns to face the reverse of the source's facing and enters hurt. For example, a
     * source facing 1 leaves this unit facing 3. source must be non-null on that path.
     */
    void takeDamage(int damage, MapUnit source) {
        if (damage <= 0) damage = 1;
        if (damage > this.props[0]) damage = this.props[0];
        this.props[0] -= damage;
        
        if (this.props[0] <= 0) {
            this.setAction(this.attributes[8], 3);
            // Experience is scaled by the player's bonus[2] percent: a bonus of 20 and props[12]
            // of 50 give 60.
            int expGain = (100 + this.world.player.bonus[2]) 
                * this.props[12] / 100;
            this.world.player.addValue(this.props[13], 10);
            this.world.player.addValue(expGain, 4);
            // Shows two messages, each a fixed label followed by the amount added.
            Hud.showMessage(new StringBuffer().append("\u91d1\u94b1+").append(this.props[13]).toString());
            Hud.showMessage(new StringBuffer().append("\u7ecf\u9a8c+").append(expGain).toString());
            // setAction has just stored the dying action, so the kill is counted for this stat row
            // and drops are rolled.
            if (this.attributes[9] == 3) {
                SkillManager.incrementCount(this.attributes[18]);
                this.spawnDrops();
            }
            return;
        }
        
        this.attributes[8] = (byte) ((source.attributes[8] + 2) % 4);
        this.setAction(this.attributes[8], 2);
    }

    /**
     * Frameless units never act, and AI type 0 just idles. Other types wait out the delay in
     * attributes[10], return to idle with a delay of 2 after being hurt, and otherwise pick a
     * walking direction.
     */
    public final void think(int aiType) {
        if (this.frames == null) return;
        
        switch (aiType) {
            case 0:
                this.setAction(this.attributes[8], 0);
                return;
            default:
                if (this.attributes[10] > 0) {
                    this.attributes[10]--;
                    return;
                }
                
                if (this.attributes[9] == 2) {
                    this.setAction(this.attributes[8], 0);
                    this.attributes[10] = 2;
                    return;
                }
                
                byte[] dirOrder = new byte[]{0, 1, 2, 3};
                MapUnit playerRef = this.world.player;
                MapUnit monsterRef = this;
                // Chases when the player is within props[4] tiles on both axes. Out of range, it
                // walks in a random direction half the time and otherwise idles with a delay of 4.
                boolean shouldChase = 
                    Math.abs(monsterRef.attributes[0] - playerRef.attributes[0]) <= monsterRef.props[4] 
                    && Math.abs(monsterRef.attributes[1] - playerRef.attributes[1]) <= monsterRef.props[4];
                boolean shouldMove = true;
                
                if (shouldChase) {
                    this.fillDirectionOrder(dirOrder, 
                        this.world.player.stats[0], this.world.player.stats[1]);
                } else if (this.world.randomInt(100) < 50) {
                    int randIdx = this.world.randomInt(dirOrder.length);
                    byte tmp = dirOrder[randIdx];
                    dirOrder[randIdx] = dirOrder[0];
                    dirOrder[0] = tmp;
                } else {
                    shouldMove = false;
                }
                
                if (shouldMove) {
                    int range = this.getRange();
                    // Takes the first direction whose step lands on nothing, on the player or on a
                    // hidden unit. If every direction is blocked, the action is left as it was.
                    for (int i = 0; i < dirOrder.length; i++) {
                        short[] nextPos = this.world.stepPosition(
                            this.stats[0], this.stats[1], range, dirOrder[i]);
                        short nextX = nextPos[0];
                        short nextY = nextPos[1];
                        MapUnit blocker = this.world.pickTarget(nextX, nextY, 8, 8, this, true);
                        
                        if (blocker == null || blocker == this.world.player 
                            || blocker.stats[5] < 0) {
                            this.setAction(dirOrder[i], 1);
                            return;
                        }
                    }
                    return;
                }
                
                this.setAction(this.attributes[8], 0);
                this.attributes[10] = 4;
                return;
        }
    }

    /**
     * Kind 0 never drops. Each slot with a positive item id rolls its own chance in dropChances,
     * so a single death can drop several items. Each drop is placed on the unit's current tile and
     * added to world.effects.
     */
    private void spawnDrops() {
        if (this.getKind() == 0) return;
        for (int i = 0; i < 5; i++) {
            if (this.props[i + 7] <= 0) continue;
            if (this.world.randomInt(100) >= dropChances[i]) continue;
            String[] buf = new String[]{""};
            this.world.player.readField(this.props[i + 7], 0, buf);
            ItemDrop drop = new ItemDrop(this.world, 0, 0, this.props[i + 7]);
            ((MapUnit) drop).setPosition(this.attributes[0], this.attributes[1], true);
            this.world.effects.addElement(drop);
        }
    }

    /**
     * Bits 4 to 9 of flags; flags 0x153 give kind 0x15, while the low nibble 3 is the tick
     * divisor.
     */
    final int getKind() {
        return this.flags >> 4 & 0x3f;
    }

    /**
     * Step distance passed to stepPosition: props[6], or 4 before stats are loaded.
     */
    int getRange() {
        if (this.props == null) return 4;
        return this.props[6];
    }

    /**
     * Runs one tick, or delivers a script event when event is 0 or above. It returns the script's
     * result, or true when a walking kind-0 unit bumps into something that handles it, and false
     * otherwise. The tick order matters: animation, then action logic, then input, then counters,
     * then respawn timers.
     */
    boolean update(int event, int key) {
        boolean frameAdvanced;
        boolean animationEnded;
        int kind = this.getKind();
        if (kind != 0 && this.boosted && this.stats[10] >= 100) {
            this.boosted = false;
        }
        
        // When health falls to or below the percent in attributes[16], script event 13 runs and
        // the rest of the tick is skipped, on every tick that this holds. With a threshold of 30
        // and 25 of 100 health, it fires.
        if (this.attributes[16] > 0 
            && this.attributes[16] >= this.props[0] * 100 / this.props[17]) {
            this.world.runScript(this.world.mapScripts[this.attributes[7]], 13, 
                this.world.scriptState(-1, this.attributes[7], 0, false), 
                this.world.scriptState(-1, 0, 0, false), 
                this.world.scriptTexts[this.attributes[7]], this);
            return false;
        }
        
        if (event >= 0) {
            // A dying unit accepts only event 8, the event the respawn countdowns send. Units
            // without a script index go to the default handler, with 1 in place of the script
            // state.
            if (kind <= 0 && this.frames != null) return false;
            if (this.attributes[9] == 3 && event != 8) return false;
            if (this.attributes[7] > 0) {
                return this.world.runScript(this.world.mapScripts[this.attributes[7]], 
                    event, 
                    this.world.scriptState(-1, this.attributes[7], 0, false), 
                    this.world.scriptState(-1, 0, 0, false), 
                    this.world.scriptTexts[this.attributes[7]], this);
            }
            return this.world.runScript(null, event, 
                1, 
                this.world.scriptState(-1, 0, 0, false), 
                this.world.scriptTexts[0], this);
        }
        
        frameAdvanced = false;
        animationEnded = false;
        
        if (this.stats[5] >= 0 && this.frames != null) {
            // The divisor is the flag nibble times moveSpeed: a nibble of 3 with a moveSpeed of 2
            // advances a frame every 6 ticks. Below 2, it advances every tick. Because stats[3] is
            // reset here and incremented at the end of update, the count restarts on each frame.
            int animSpeed = (this.flags & 15) * this.moveSpeed;
            if (animSpeed < 2 || this.stats[3] % animSpeed == 0) {
                // A hurt unit is pushed one pixel away from its facing on each frame step.
                if (this.attributes[9] == 2) {
                    this.move((this.attributes[8] + 2) % 4, 1);
                }
                this.stats[3] = 0;
                int frameLength = this.frames[this.stats[5]].length;
                if (this.stats[9] + 1 < frameLength) {
                    this.stats[9]++;
                } else {
                    this.stats[9] = 0;
                    animationEnded = true;
                }
                // The hit box follows the frame, so attacks test the pose now shown.
                this.loadHitBox(this.stats[5], this.stats[9]);
                this.world.redrawFlags |= 5;
                frameAdvanced = true;
            }
            
            if (!animationEnded && this.attributes[9] == 2) {
                // Combines the frame, moveSpeed and the global counter, modulo the flag nibble, to
                // pick the aim effect frame.
                this.aimDirection = (byte) (this.stats[9] * this.moveSpeed 
                    + GameWorld.counters[0] / this.moveSpeed 
                    % (this.flags & 15));
            }
            
            // The overlay loops with its own divisor and counter, and only advances while the unit
            // is shown with an animation.
            animSpeed = (this.overlayTimer & 15) * this.animSpeed;
            if (this.overlay != null && (animSpeed < 2 || this.stats[4] % animSpeed == 0)) {
                this.stats[4] = 0;
                int frameLength = this.overlay.length;
                if (this.attributes[17] + 1 < frameLength) {
                    this.attributes[17]++;
                } else {
                    this.attributes[17] = 0;
                }
                this.world.redrawFlags |= 5;
            }
        }
        
        switch (this.attributes[9]) {
            case 0:
                // Idle counts down any wait. When the loop ends, remaining wait switches to the
                // wait action; otherwise AI kinds think again.
                if (this.attributes[4] > 0) this.attributes[4]--;
                if (animationEnded) {
                    if (this.attributes[4] > 0) {
                        this.setAction(this.attributes[8], 6);
                    } else if (kind > 0) {
                        this.think(kind);
                    }
                }
                break;
                
            case 1:
                if (this.frames != null) {
                    // Before stepping, the attack animation (facing + 16) is probed frame by frame
                    // against the player. Then the animation, frame, facing and hit box are
                    // restored. For the player itself, isTargetable rejects self, so no attack
                    // starts. A positive attributes[13] on the player skips the probe.
                    int targetDir = this.getDirectionTo(this.world.player);
                    int facingDir = targetDir;
                    MapUnit target = this.world.player;
                    MapUnit attacker = this;
                    short savedFrame = attacker.stats[5];
                    short savedInner = attacker.stats[9];
                    byte savedDir = attacker.attributes[8];
                    attacker.attributes[8] = (byte) facingDir;
                    attacker.stats[5] = (short) (facingDir + 16);
                    attacker.stats[9] = 0;
                    
                    // probe the attack animation frames for a hit on the player
                    boolean hitTarget = false;
                    boolean shouldAttack;
                    if (target.attributes[13] <= 0) {
                        int frameIdx = 0;
                        while (frameIdx < attacker.frames[attacker.stats[5]].length) {
                            attacker.loadHitBox(attacker.stats[5], frameIdx);
                            hitTarget = attacker.canAttack(attacker.world.player);
                            if (hitTarget) break;
                            frameIdx++;
                        }
                        attacker.stats[5] = savedFrame;
                        attacker.stats[9] = savedInner;
                        attacker.attributes[8] = savedDir;
                        attacker.loadHitBox(attacker.stats[5], attacker.stats[9]);
                        shouldAttack = attacker.active && hitTarget;
                    } else {
                        attacker.stats[5] = savedFrame;
                        attacker.stats[9] = savedInner;
                        attacker.attributes[8] = savedDir;
                        shouldAttack = false;
                    }
                    
                    if (shouldAttack) {
                        this.chooseAction(this.getDirectionTo(this.world.player));
                        break;
                    }
                    
                    // A step along the facing is tried. A kind-0 unit stops when it meets a
                    // frameless unit, or sends it event 4 and stops when that returns true. Other
                    // kinds instead turn toward the player with chooseAction. Frameless colliders
                    // never block the move itself.
                    int range = this.getRange();
                    short[] nextPos = this.world.stepPosition(
                        this.stats[0], this.stats[1], range, this.attributes[8]);
                    short nextX = nextPos[0];
                    short nextY = nextPos[1];
                    MapUnit collider = this.world.pickTarget(nextX, nextY, 8, 8, this, true);
                    
                    if (collider != null && collider != this) {
                        if (kind == 0) {
                            if (collider.frames == null) {
                                return true;
                            }
                            if (collider.update(4, 0)) {
                                return true;
                            }
                        } else {
                            byte[] dirPrefs = new byte[]{0, 0, 0, 0};
                            this.fillDirectionOrder(dirPrefs, 
                                this.world.player.stats[0], this.world.player.stats[1]);
                            this.chooseAction(dirPrefs[0]);
                        }
                        if (collider.frames == null) collider = null;
                    }
                    
                    if (collider == null) {
                        this.stats[0] = nextX;
                        this.stats[1] = nextY;
                        short[] tile = this.world.screenToGrid(this.stats[0], this.stats[1], null, true);
                        this.attributes[0] = (byte) tile[0];
                        this.attributes[1] = (byte) tile[1];
                        // Only kind 0 scrolls the view to follow its movement.
                        if (kind == 0) {
                            this.world.scrollTo(this.stats[0], this.stats[1], false, false);
                        }
                        this.world.redrawFlags |= 6;
                    }
                }
                if (animationEnded && kind != 0) {
                    this.think(kind);
                }
                break;
                
            case 2:
                if (animationEnded) this.think(kind);
                break;
                
            case 3:
                if (animationEnded) this.die();
                break;
                
            case 4:
                // Attacks every tick of the animation. Targets hit by the player enter hurt, which
                // isTargetable rejects, so each target is hit once until it recovers. When the
                // animation ends, the unit waits props[5] ticks.
                this.applyAttack(this == this.world.player, this.props[1], -1);
                if (animationEnded) {
                    this.setAction(this.attributes[8], 6);
                    this.attributes[4] = (byte) this.props[5];
                }
                break;
                
            case 5:
                if (animationEnded) this.think(kind);
                break;
                
            case 6:
                // Wait counts down attributes[4], then returns to idle.
                if (this.attributes[4] > 0) {
                    this.attributes[4]--;
                } else {
                    this.setAction(this.attributes[8], 0);
                }
                break;
        }
        
        if (this.attributes[9] < 2) this.handleInput(key, frameAdvanced);
        
        this.stats[3]++;
        this.stats[4]++;
        this.stats[10]++;
        
        // A hidden animated unit counts down stats[2]; reaching 0 delivers event 8 through update.
        // Otherwise, a unit with a script index counts down its slot in GameWorld.countdowns, with
        // the same result at 0.
        if (this.stats[5] < 0 && this.frames != null) {
            if (this.stats[2] > 0) {
                this.stats[2]--;
                if (this.stats[2] <= 0) return this.update(8, 0);
            }
        } else if (this.attributes[7] != 0 
            && GameWorld.countdowns[GameWorld.packedValue(2, 0, false)][this.attributes[7]] > 0) {
            GameWorld.countdowns[GameWorld.packedValue(2, 0, false)][this.attributes[7]]--;
            if (GameWorld.countdowns[GameWorld.packedValue(2, 0, false)][this.attributes[7]] <= 0) {
                return this.update(8, 0);
            }
        }
        return false;
    }

    /**
     * Kinds not listed get a roll of 100 and always start melee (action 4). Listed kinds cast
     * (action 5) on a roll below 20. Kinds 0x0d to 0x0f and 0x13 always cast type 1. Kinds 0x15 to
     * 0x19 and 0x1e pick type 1 or type 2 at even odds, but use type 1 while boosted.
     */
    private void chooseAction(int direction) {
        int roll = this.world.randomInt(100);
        int castType = 0;
        
        switch (this.getKind()) {
            case 0x0d:
            case 0x0e:
            case 0x0f:
                castType = 1;
                break;
            case 0x13:
                castType = 1;
                break;
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1e:
                castType = this.world.randomInt(2) == 0 ? 1 
                    : (this.boosted ? 1 : 2);
                break;
            default:
                roll = 100;
        }
        
        if (roll < 20) {
            this.setAction(direction, 5);
            if (castType == 1) {
                Projectile proj = (Projectile) this.spawnProjectile(castType, 0, this.attributes[8], false);
                // Projectile damage is 150% of attack: props[1] = 40 gives 60.
                proj.damage = this.props[1] * 150 / 100;
            } else {
                // A type-2 cast boosts this unit and restarts the boost timer, which update ends
                // after 100 ticks. It also spawns a type-2 unit with sprite level 4.
                this.boosted = true;
                this.stats[10] = 0;
                this.spawnProjectile(castType, 4, 0, false);
            }
            return;
        }
        
        this.setAction(direction, 4);
    }

    /**
     * Vertical is the default: 2 when the target is above, else 0. The horizontal direction wins
     * only when |dx| is strictly larger, so dx = -30, dy = 10 gives 3, and a tie stays vertical. A
     * null target keeps the current facing.
     */
    private int getDirectionTo(MapUnit target) {
        if (target == null) return this.attributes[8];
        int dir = 0;
        short targetX = target.stats[0];
        short targetY = target.stats[1];
        
        if (targetY < this.stats[1]) {
            dir = 2;
        } else {
            dir = 0;
        }
        
        if (Math.abs(targetX - this.stats[0]) > Math.abs(targetY - this.stats[1])) {
            if (targetX > this.stats[0]) {
                dir = 1;
            } else {
                dir = 3;
            }
        }
        
        return dir;
    }

    /**
     * For the player, most skills scale (base - spread) by the damageTable percent, then by level
     * rows in levelValues, with integer truncation after each step. Skill ids not listed leave 0.
     * A roll below the player's stat 13 out of 1000 is a critical hit. Base 50, spread 10 and
     * table 150 give 60; a critical with no bonus gives 120, and a nonzero form gives 240.
     */
    public final int calcDamage(boolean isPlayerAttacker, int baseDamage, MapUnit target, int skillId) {
        int result = 0;
        if (isPlayerAttacker) {
            switch (skillId) {
                case -1:
                    result = (baseDamage - this.world.player.rollWeaponSpread()) 
                        * damageTable[(this.world.player.weaponKind() - 1) * 5 + target.props[3]] / 100;
                    break;
                case 0:
                    // Skill 0 ignores the base and uses stats 6 and 7, times the level row chosen
                    // by the skill's level, divided by 10000.
                    result = (this.world.player.getStat(7) + this.world.player.getStat(6)) 
                        * this.world.player.levelValues[0 + this.world.player.params[0][2] - 1][0] / 10000;
                    break;
                case 2:
                    result = (baseDamage - this.world.player.rollWeaponSpread()) 
                        * damageTable[(this.world.player.weaponKind() - 1) * 5 + target.props[3]] / 100 
                        * this.world.player.levelValues[10 + this.world.player.params[2][2] - 1][0] / 10000;
                    break;
                case 3:
                    result = (baseDamage - this.world.player.rollWeaponSpread()) 
                        * damageTable[(this.world.player.weaponKind() - 1) * 5 + target.props[3]] / 100 
                        * this.world.player.levelValues[15 + this.world.player.params[3][2] - 1][0] / 10000;
                    break;
                case 5:
                    result = (baseDamage - this.world.player.rollWeaponSpread()) 
                        * damageTable[(this.world.player.weaponKind() - 1) * 5 + target.props[3]] / 100 
                        * this.world.player.levelValues[10 + this.world.player.params[2][2] - 1][0] / 10000 
                        * this.world.player.levelValues[25 + this.world.player.params[5][2] - 1][0] / 100;
                    break;
            }
            // The critical flag is stored on the target, so draw and setAction can show the
            // critical style and longer timer. bonus[4] replaces doubling with a percent increase.
            int critRoll = this.world.randomInt(1000);
            if (critRoll < this.world.player.getStat(13)) {
                target.stats[8] = 1;
                if (this.world.player.bonus[4] > 0) {
                    result = result * (100 + this.world.player.bonus[4]) / 100;
                } else {
                    result <<= 1;
                }
            } else {
                target.stats[8] = 0;
            }
            if (this.world.player.getForm() != 0) {
                result <<= 1;
            }
            // The target keeps the final number so draw can show it.
            target.stats[7] = (short) result;
        } else {
            switch (skillId) {
                case 0:
                    // Monster damage is the base minus the player's stat 3. It can be zero or
                    // negative; takeDamage in this class raises it to 1.
                    result = baseDamage - this.world.player.getStat(3);
                    break;
                default:
                    result = baseDamage - this.world.player.getStat(3);
                    break;
            }
            if (this.boosted) {
                result = result * 150 / 100;
            }
            if (this.world.player.getForm() != 0) {
                result /= 2;
            }
        }
        return result;
    }

    /**
     * For the player, every sorted sprite it can hit, other than itself, is struck. When damage is
     * -1, it becomes the player's stat 2 at the first target and is kept for the rest. Skill 1
     * stuns instead of dealing damage. Monsters strike the player only when stopwatch 17 shows
     * more than 5000 elapsed and the boxes overlap.
     */
    final void applyAttack(boolean isPlayer, int damage, int skillId) {
        if (isPlayer) {
            for (int i = 0; i < this.world.sortedSprites.size(); i++) {
                MapUnit target = (MapUnit) this.world.sortedSprites.elementAt(i);
                if (target == this.world.player || target == this) continue;
                if (!this.canAttack(target)) continue;
                if (damage == -1) damage = this.world.player.getStat(2);
                int dealt = this.calcDamage(isPlayer, damage, target, skillId);
                if (skillId == 1) {
                    target.stunned = true;
                    target.setAction(target.attributes[8], 6);
                    // The stun lasts 20 ticks per skill level, through the wait action.
                    target.attributes[4] = (byte) (20 * this.world.player.params[1][2]);
                } else {
                    // takeDamage turns a surviving target to face opposite the player's facing, so
                    // the knock-back pushes it 2 pixels in the player's facing. For example, a
                    // player facing 1 turns the target to 3, and the target moves in direction
                    // (3+2)%4 = 1.
                    target.takeDamage(dealt, this.world.player);
                    target.move((target.attributes[8] + 2) % 4, 2);
                }
            }
        } else if (MultiStopwatch.getElapsed(17) > 5000L && this.canAttack(this.world.player)) {
            damage = this.calcDamage(isPlayer, damage, this.world.player, skillId);
            this.world.player.takeDamage(damage, this);
        }
    }

    /**
     * Moves distance pixels along a direction. Only an animated unit at the destination, tested
     * with an 8 by 8 probe, blocks the whole move. Moving updates the tile, scrolls the view for
     * kind 0, and sets redraw bit 2.
     */
    protected final void move(int direction, int distance) {
        int targetX = this.stats[0] + GameWorld.directionOffsets[direction][0] * distance;
        int targetY = this.stats[1] + GameWorld.directionOffsets[direction][1] * distance;
        int checkX = targetX;
        int checkY = targetY;
        MapUnit collider = this.world.pickTarget(checkX, checkY, 8, 8, this, true);
        
        if (collider != null && collider != this && collider.frames == null) {
            collider = null;
        }
        
        if (collider == null) {
            this.stats[0] += GameWorld.directionOffsets[direction][0] * distance;
            this.stats[1] += GameWorld.directionOffsets[direction][1] * distance;
            short[] tile = this.world.screenToGrid(this.stats[0], this.stats[1], null, true);
            this.attributes[0] = (byte) tile[0];
            this.attributes[1] = (byte) tile[1];
            
            if (this.getKind() == 0) {
                this.world.scrollTo(this.stats[0], this.stats[1], false, false);
            }
            
            this.world.redrawFlags |= 2;
        }
    }

    /**
     * Compares this unit's current-frame hit box with the target's first-frame box. Both are
     * converted to screen space with the same view offset.
     */
    private boolean canAttack(MapUnit target) {
        int centerX = this.stats[0] + this.world.viewState[6];
        int centerY = this.stats[1] + this.world.viewState[7];
        
        if (!this.isTargetable(target)) return false;
        
        short[] hitRect = new short[]{
            (short) (this.hitLeft + centerX), 
            (short) (this.hitTop + centerY), 
            (short) (this.hitRight + centerX), 
            (short) (this.hitBottom + centerY)
        };
        
        short[] targetRect = new short[]{
            (short) (target.attackLeft + target.stats[0] + this.world.viewState[6]), 
            (short) (target.attackTop + target.stats[1] + this.world.viewState[7]), 
            (short) (target.attackRight + target.stats[0] + this.world.viewState[6]), 
            (short) (target.attackBottom + target.stats[1] + this.world.viewState[7])
        };
        
        return GameCanvas.rectsOverlap(hitRect, targetRect);
    }

    /**
     * Accepts only other animated units that are shown (not -1 or 255) and of kind below 50. The
     * player is rejected in action 16 and others while dying. Hurt or inactive units and
     * projectiles are also refused.
     */
    public final boolean isTargetable(MapUnit obj) {
        if (obj != this 
            && obj.frames != null 
            && obj.stats[5] != -1 
            && obj.stats[5] != 255 
            && obj.getKind() < 50) {
            if (obj == this.world.player ? obj.attributes[9] != 16 : obj.attributes[9] != 3) {
                return obj.attributes[9] != 2 && obj.active && !(obj instanceof Projectile);
            }
        }
        return false;
    }

    /**
     * Walks a PathFinder route from the current tile to attributes[14..15], treating the other
     * animated units' tiles as occupied. It redraws and sleeps between steps, so it blocks until
     * the walk is done.
     */
    final void moveAlongRoute() {
        Vector<byte[]> occupiedPositions = new Vector<byte[]>();
        
        for (int i = 0; i < this.world.sortedSprites.size(); i++) {
            MapUnit unit = (MapUnit) this.world.sortedSprites.elementAt(i);
            if (unit == this || unit.frames == null) continue;
            byte[] pos = new byte[2];
            pos[0] = unit.attributes[0];
            pos[1] = unit.attributes[1];
            occupiedPositions.addElement(pos);
        }
        
        this.setPosition(this.attributes[0], this.attributes[1], true);
        
        byte[] dirPref = new byte[]{0, 0, 0, 0};
        PathFinder pf = new PathFinder(this, occupiedPositions, 
            this.attributes[0], this.attributes[1], 
            this.attributes[14], this.attributes[15], 
            GameWorld.directionOffsets, this.world.tileGrid);
        
        byte lastDir = -1;
        
        for (int i = 0; i < pf.paths.size(); i++) {
            byte[] segment = (byte[]) pf.paths.elementAt(i);
            short[] targetPt = new short[]{(short) (segment[0] << 4), (short) (segment[1] << 4)};
            this.world.gridToScreen(segment[0], segment[1], targetPt);
            
            short targetX = targetPt[0];
            short targetY = targetPt[1];
            byte[] dirResult = dirPref;
            MapUnit actor = this;
            
            // The screen offset to the waypoint is scaled by 10 before the grid lookup, so a
            // waypoint only a few pixels away still gives a nonzero tile difference. The dominant
            // axis becomes dirPref[0].
            int nextScreenX = actor.stats[0] + (targetX - actor.stats[0]) * 10;
            int nextScreenY = actor.stats[1] + (targetY - actor.stats[1]) * 10;
            short[] nextGrid = actor.world.screenToGrid(nextScreenX, nextScreenY, null, true);
            
            int gridDiffX = nextGrid[0] - actor.attributes[0];
            int gridDiffY = nextGrid[1] - actor.attributes[1];
            
            if (Math.abs(gridDiffY) > Math.abs(gridDiffX)) {
                if (gridDiffY > 0) {
                    dirResult[0] = 0;
                    dirResult[3] = 2;
                } else {
                    dirResult[0] = 2;
                    dirResult[3] = 0;
                }
                if (gridDiffX > 0) {
                    dirResult[1] = 1;
                    dirResult[2] = 3;
                } else {
                    dirResult[1] = 3;
                    dirResult[2] = 1;
                }
            } else {
                if (gridDiffX > 0) {
                    dirResult[0] = 1;
                    dirResult[3] = 3;
                } else {
                    dirResult[0] = 3;
                    dirResult[3] = 1;
                }
                if (gridDiffY > 0) {
                    dirResult[1] = 0;
                    dirResult[2] = 2;
                } else {
                    dirResult[1] = 2;
                    dirResult[2] = 0;
                }
            }
            
            // The facing and walk animation restart only when the direction changes between
            // waypoints.
            if (lastDir != dirPref[0]) {
                this.setAction(dirPref[0], 1);
            }
            
            // step towards the waypoint, redrawing after each step
            int moveCount = 0;
            // Each waypoint gets at most 5 steps of 6 pixels along the main axis, clamped at the
            // target. From x = 100 to a waypoint at 116, the unit moves to 106, 112 and 116.
            while (moveCount < 5 && (this.stats[0] != targetPt[0] || this.stats[1] != targetPt[1])) {
                moveCount++;
                
                int animSpeed = (this.flags & 15) * this.moveSpeed;
                if (animSpeed < 2 || this.stats[3] % animSpeed == 0) {
                    this.stats[9]++;
                    this.stats[9] %= this.frames[this.stats[5]].length;
                }
                
                switch (dirPref[0]) {
                    case 0:
                        if (this.stats[1] < targetPt[1]) {
                            this.stats[1] += 6;
                            if (this.stats[1] > targetPt[1]) this.stats[1] = targetPt[1];
                        }
                        break;
                    case 1:
                        if (this.stats[0] < targetPt[0]) {
                            this.stats[0] += 6;
                            if (this.stats[0] > targetPt[0]) this.stats[0] = targetPt[0];
                        }
                        break;
                    case 2:
                        if (this.stats[1] > targetPt[1]) {
                            this.stats[1] -= 6;
                            if (this.stats[1] < targetPt[1]) this.stats[1] = targetPt[1];
                        }
                        break;
                    case 3:
                        if (this.stats[0] > targetPt[0]) {
                            this.stats[0] -= 6;
                            if (this.stats[0] < targetPt[0]) this.stats[0] = targetPt[0];
                        }
                        break;
                }
                
                short[] pos = this.world.screenToGrid(this.stats[0], this.stats[1], null, true);
                this.attributes[0] = (byte) pos[0];
                this.attributes[1] = (byte) pos[1];
                this.world.scrollTo(this.stats[0], this.stats[1], false, true);
                
                // The sprite list is rebuilt from the player, actors and secondaryActors before
                // each redraw, so the draw order follows the new position.
                this.world.sortedSprites.removeAllElements();
                this.world.addSprite(this.world.player);
                
                for (int j = 0; j < this.world.actors.size(); j++) {
                    this.world.addSprite((MapUnit) this.world.actors.elementAt(j));
                }
                for (int j = 0; j < this.world.secondaryActors.size(); j++) {
                    this.world.addSprite((MapUnit) this.world.secondaryActors.elementAt(j));
                }
                
                this.world.redrawFlags = 1;
                this.world.mainCanvas.refresh();
                GameCanvas.sleep(50);
            }
            
            lastDir = this.attributes[8];
        }
    }

    /**
     * Reads the strike box from the first frame of the first animation. Without frame info, or
     * with a packed value of 0, the box stays all zero. moveSpeed comes from bits 26 to 29, and
     * the box index from the low 13 bits.
     */
    final void loadAttackBox() {
        this.attackBottom = 0;
        this.attackTop = 0;
        this.attackRight = 0;
        this.attackLeft = 0;
        int token = this.world.mainCanvas.frameInfo(this.frames[0][0]);
        if (token != -1) {
            this.moveSpeed = (byte) (token >> 26 & 15);
            short boxIdx = (byte) (token & 8191);
            if (boxIdx != -1) {
                boxIdx = (short) (token & 8191);
            }
            // box edges are packed as four bytes offset by 128
            int attackBox = this.world.mainCanvas.boxEdges(boxIdx);
            if (attackBox != 0) {
                // Each byte minus 128, wrapped to a byte: a stored 0x78 gives -8, and 0x88 gives
                // 8.
                this.attackLeft = (byte) ((byte) (attackBox >>> 24) - 128);
                this.attackTop = (byte) ((byte) (attackBox >> 16) - 128);
                this.attackRight = (byte) ((byte) (attackBox >> 8) - 128);
                this.attackBottom = (byte) ((byte) attackBox - 128);
            }
        }
    }

    /**
     * Loads the hit box for one frame and returns whether the frame carries box info. A hidden
     * unit (index -1) gets an empty box. moveSpeed falls back to 1 when there is no info. The box
     * index comes from bits 13 to 25 of the frame info.
     */
    final boolean loadHitBox(int aniIdx, int frameIdx) {
        this.hitBottom = 0;
        this.hitTop = 0;
        this.hitRight = 0;
        this.hitLeft = 0;
        if (aniIdx == -1) {
            return false;
        }
        this.moveSpeed = 1;
        int bbTrigger = this.world.mainCanvas.frameInfo(this.frames[aniIdx][frameIdx]);
        if (bbTrigger != -1) {
            this.moveSpeed = (byte) (bbTrigger >> 26 & 15);
            short bbIdx = (byte) (bbTrigger >> 13 & 511);
            if (bbIdx != -1) {
                bbIdx = (short) (bbTrigger >> 13 & 8191);
            }
            int bbPack = this.world.mainCanvas.boxEdges(bbIdx);
            if (bbPack != 0) {
                this.hitLeft = (byte) ((byte) (bbPack >>> 24) - 128);
                this.hitTop = (byte) ((byte) (bbPack >> 16) - 128);
                this.hitRight = (byte) ((byte) (bbPack >> 8) - 128);
                this.hitBottom = (byte) ((byte) bbPack - 128);
                // edges at the byte limits are extended by the box size
                if (this.hitLeft == -128) {
                    this.hitLeft -= this.hitRight - this.hitLeft;
                }
                if (this.hitTop == -128) {
                    this.hitTop -= this.hitBottom - this.hitTop;
                }
                if (this.hitRight == 127) {
                    this.hitRight += this.hitRight - this.hitLeft;
                }
                if (this.hitBottom == 127) {
                    this.hitBottom += this.hitBottom - this.hitTop;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Restores full health, returns the unit to its home tile and sets it idle with its current
     * facing. Stats must already be loaded.
     */
    public final void reset() {
        this.props[0] = this.props[17];
        this.setPosition(this.attributes[2], this.attributes[3], true);
        this.setAction(this.attributes[8], 0);
    }

    /**
     * Uses the first sprite in indexTables[1] whose kind equals projectileType. If none matches,
     * projectileType itself is used as the sprite id. The projectile starts on the caster's tile,
     * idles in the given direction, and is added to both secondaryActors and the sorted sprite
     * list.
     */
    final MapUnit spawnProjectile(int projectileType, int spriteLevel, int direction, boolean fromPlayer) {
        int spriteId = projectileType;
        for (int i = 0; i < this.world.indexTables[1].length; i++) {
            if ((this.world.mainCanvas.actorFlags[this.world.indexTables[1][i]] >> 4 & 63) == projectileType) {
                spriteId = this.world.indexTables[1][i];
                break;
            }
        }
        Projectile proj = new Projectile(this.world, 0, 0, fromPlayer);
        proj.setAnimation(spriteLevel);
        proj.spawnAt(this.attributes[0], this.attributes[1], spriteId, 0, 2);
        proj.setAction(direction, 0);
        this.world.secondaryActors.addElement(proj);
        this.world.addSprite(proj);
        return proj;
    }

    /**
     * Slots 0, 1 and 2 to 6 show element 1 of three different sprite sets as the overlay; -1 and 7
     * clear it. Any other slot is stored but leaves the overlay as it was.
     */
    public final void setQuestMark(int slot) {
        this.questState = (byte) slot;
        switch (this.questState) {
            case 0:
                this.overlay = (short[]) this.world.mainCanvas.hudSprites.elementAt(1);
                break;
            case 1:
                this.overlay = (short[]) this.world.mainCanvas.cursorSprites.elementAt(1);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                this.overlay = (short[]) this.world.mainCanvas.iconSprites.elementAt(1);
                break;
            case -1:
            case 7:
                this.overlay = null;
                break;
        }
    }
}
