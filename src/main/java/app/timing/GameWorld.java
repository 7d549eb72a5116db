/*
 * Runs the map side of the game: it loads a map and spawns its units from packed tile bits, runs
 * the packed int script commands that drive text, map changes, spawns and shops, and handles
 * per-frame state, collision, camera scrolling, tile and unit drawing, menu panels and saving to a
 * RecordStore. tick dispatches on a small state kept in byte slot 0 of counters[1], read through
 * packedValue. A map is entered at state 2 or 1, passes through 3 and 4, and ends in free play at
 * 6; states 7 to 10 run blocking shop, training, forge and alchemy loops that return to 6.
 * runScript, the camera code and the key handlers write shared fields (viewState, redrawFlags,
 * selection, pageIndex, counters[3], tipLines), and render, renderMenu and the draw methods only
 * read them. loadAssets must run before any panel is drawn, because it fills the panel rect arrays
 * that unloadAssets clears.
 */
package app.timing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld {
   protected GameCanvas mainCanvas;
   /**
    * Written as the first value of every save and read back first by loadGame.
    */
   private boolean saveValid = true;
   /**
    * Name of the RecordStore that holds the single save record; saveGame deletes and recreates it,
    * and loadGame reads only its first non-empty record.
    */
   private String recordStoreName = "game";
   protected Vector sortedSprites;
   protected short[] spareShorts;
   protected byte[] viewParams;
   /**
    * Tile width and height in pixels. enterMap overwrites both from viewParams each time a map
    * loads, so this starting pair only matters before the first map.
    */
   protected byte[] tileSize = {24, 24};
   protected int[] bitMasks;
   protected short[] tileFlags;
   protected short[][] indexTables;
   protected String[][] scriptTexts;
   protected int[][] mapScripts;
   protected int[][] tileGrid;
   /**
    * Shared scratch and camera state. [0] and [1] receive the result of gridToScreen, screenToGrid
    * and stepPosition when no other array is given, [2] to [5] the visible tile range, [6] and [7]
    * the scroll offset, [8] and [9] the extent the scroll is clamped to, [10] and [11] the map
    * size in tiles, and [12] and [13] the camera centre. A caller that needs a converted point
    * must copy it before the next conversion.
    */
   protected short[] viewState;
   /**
    * Set of pending redraws. Bits 1 and 2 make render repaint the world, bit 2 also makes tick
    * rebuild sortedSprites, and bit 4 lets render draw the player panel and HUD. The value 127
    * sets every bit, and render resets the field to 0 at the end of each frame.
    */
   protected byte redrawFlags = 127;
   /**
    * Viewport as {left, top, right, bottom, translateX, translateY}. scrollTo clamps against the
    * first four, addSprite keeps only units visible in it, and render translates the graphics by
    * the last two.
    */
   short[] screenOffset;
   private short[] clipRect;
   /**
    * True until a game is started or loaded; while set, tick returns true and does nothing else.
    */
   private boolean paused = true;
   /**
    * Per-map script state bytes indexed by script id. A fresh entry is 1. A value of 8 or more,
    * which is also what scriptState returns for an id outside the array, stops runScript from
    * running that script and makes enterMap kill its trigger unit.
    */
   private static byte[][] scriptStates;
   /**
    * Per-map shorts indexed by unit id, written by script opcode 2 and stored in the save.
    */
   static short[][] countdowns;
   /**
    * Per-map bytes created together with scriptStates in enterMap, cleared by startNewGame, and
    * saved and loaded with the other per-map arrays.
    */
   private byte[][] tileAux;
   /**
    * Marks maps entered at least once; enterMap uses it to choose entry state 2 (first visit) or 1
    * (revisit).
    */
   private boolean[] mapVisited;
   /**
    * [0] counts ticks and drives decoration animation, [1] packs four byte slots and [2] two
    * 16-bit slots read through packedValue, and [3] counts frames inside modal screens for
    * blinking, tooltip timeouts and scrolling text.
    */
   protected static int[] counters = new int[4];
   protected SkillManager player;
   protected Vector actors;
   protected Vector secondaryActors;
   protected Vector effects;
   private Random random = new Random();
   /**
    * Set by a map change or a load; the next tick clears it and drops held keys, and render draws
    * nothing while it is set.
    */
   private boolean needsReset = false;
   /**
    * Grid step {dCol, dRow} per direction for stepPosition: 0 is +row, 1 is +col, 2 is -row, 3 is
    * -col.
    */
   static byte[][] directionOffsets = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
   /**
    * Toggled by script opcode 4 sub-op 2; while true, tick returns at once without counting the
    * frame or changing state.
    */
   private boolean movementLocked = false;
   /**
    * Per-map number lists parsed from mapTable in the constructor, indexed by the id in column 0
    * of each table row.
    */
   short[][] itemData = new short[0][];
   /**
    * When set, the remaining lines of a text command are not shown. runScript clears it before
    * each command that has a nonzero opcode, and for text mode 1.
    */
   boolean skipRest = false;
   boolean ready;
   /**
    * Units given an action by script opcode 9 sub-op 4, which sub-op 5 then waits on. runScript
    * empties it after every command of any other opcode.
    */
   private Vector moveQueue = new Vector();
   /**
    * True while runScript is working through commands; render uses it to keep drawing the map even
    * while autoAttack is set.
    */
   boolean inScript = false;
   /**
    * Number of actors that enterMap placed from the tile grid. saveGame writes these without a
    * kind byte, because loadGame gets them back from the same tile scan.
    */
   private int staticCount = 0;
   private Image offscreen;
   private Graphics offscreenGraphics;
   /**
    * False forces render to redraw the whole tile buffer; map loads and tile edits by script clear
    * it.
    */
   private boolean offscreenValid;
   private int lastStartCol;
   private int lastEndCol;
   private int lastStartRow;
   private int lastEndRow;
   /**
    * Size of the wrapping tile buffer and of one cell in it; render sets them from tileSize when
    * it creates the buffer.
    */
   private short bufferWidth = 0;
   private short bufferHeight = 0;
   private short cellWidth = 16;
   private short cellHeight = 16;
   private short cellHalfW = (short) (cellWidth / 2);
   private short cellHalfH = (short) (cellHeight / 2);
   private int viewStartCol = 0;
   private int viewStartRow = 0;
   private int viewEndCol = 0;
   private int viewEndRow = 0;
   private int repaintFrom = 0;
   private int repaintTo = 0;
   private int offsetX;
   private int endOffsetX;
   private int offsetY;
   private int endOffsetY;
   private int colCount;
   private int rowCount;
   private int drawnCount = 0;
   /**
    * Animation started by script opcode 9 sub-op 6. render draws it at the screen centre and shows
    * frame animIndex / 2, so each frame lasts two refreshes.
    */
   private short[] animFrame = null;
   private int animIndex = 0;
   int subMode = 0;
   int pageIndex = 0;
   int dialogState = -1;
   private String[] dialogOptions;
   int selection = -1;
   private short[] mainPanelRects;
   private short[] listPanelRects;
   private short[] menuPanelRects;
   short[] battlePanelRects;
   short[] shopPanelRects;
   private short[] upgradePanelRects;
   private short[] trainPanelRects;
   private short[] refinePanelRects;
   private short[] alchemyPanelRects;
   private short[] forgePanelRects;
   short[] dialogRects;
   short[] extraRects;
   /**
    * RGB values passed to Graphics.setColor. The palette fields below are indexes into this array,
    * and selection outlines add an item's level to paletteSelect to step through the entries after
    * it.
    */
   private int[] palette = {2365449, 4995879, 10713856, 2365449, 4995879, 10713856, 8610561, 16511232, 16777215, 3908095,
         65322, 14287098, 16499456, 11901510, 16167484, 5389824, 12386317, 16711680};
   private int paletteBackgroundIndex = 0;
   private int paletteFill = 1;
   private int paletteEdge = 2;
   private int paletteAccent = 3;
   private int paletteSlot = 4;
   private int paletteSlotSelected = 5;
   private int paletteGrid = 6;
   private int paletteSelect = 8;
   private int paletteTitle = 13;
   private int paletteText = 14;
   private int paletteDim = 5;
   private int paletteTextDim = 4;
   private int paletteTextLight = 15;
   private int paletteFrame = 7;
   private int paletteTipFill = 5;
   private int paletteLocked = 16;
   private int paletteCursor = 17;
   private String[] hintLines = null;
   int[] hintScroll = {-1};
   /**
    * Selection indexes for each row of the bag screen. Rows 0 to 2 hold the six equipment slots in
    * pairs, and each row from 3 on holds seven bag slots starting at selection 6, which is bag
    * slot 0.
    */
   private int[][] bagSlotRanges = {{0, 1}, {2, 3}, {4, 5}, {6, 7, 8, 9, 10, 11, 12}, {13, 14, 15, 16, 17, 18, 19},
         {20, 21, 22, 23, 24, 25, 26}, {27, 28, 29, 30, 31, 32, 33}, {34, 35, 36, 37, 38, 39, 40},
         {41, 42, 43, 44, 45, 46, 47}, {48, 49, 50, 51, 52, 53, 54}, {55, 56, 57, 58, 59, 60, 61}};
   static String[] tipLines = null;
   /**
    * Number of bag rows that handleBagKey moves through; renderMenu draws a scrollbar only when
    * there are more than six.
    */
   static int slotCount = 6;
   private int selectedRow = 0;
   private int scrollRow = 0;
   private int[] statDelta = null;
   /**
    * Values of the statIds stats before a trial equip in computeStatDelta; the stat ids are also
    * the ones shown in the bag screen's comparison column.
    */
   private int[] statBefore = new int[6];
   private int[] statIds = {19, 20, 2, 3, 12, 13};
   private static int[] barColors = {12560009, 10059874, 14339001, 16711680};
   private int selectedItem = 0;
   /**
    * Item ids shown in the open shop or training grid. tick sets this to null when the screen
    * closes, so the next loadItemSlots allocates a new array.
    */
   private static int[] slotItems = null;
   /**
    * Which alchemy recipes and forge stages the player can afford, recomputed by refreshCraftable
    * and refreshForgeable; loadAssets allocates 12 and 4 entries.
    */
   private static boolean[] enabledItems;
   private static boolean[] enabledStages;
   /**
    * Percent chance of success for forge stages 0 to 3, compared against randomInt(100).
    */
   private int[] successRates = {80, 60, 40, 10};
   /**
    * Equipment slot being chosen inside the forge screen, or -1 when none is; drawRefine outlines
    * it.
    */
   int selectedSlot = -1;

   public GameWorld(GameCanvas canvas, int mapCount) {
      mainCanvas = canvas;
      // Per-map arrays are sized to mapCount here; scriptStates and countdowns are static, so a
      // second world built with a new count replaces them for every user.
      viewState = new short[14];
      indexTables = new short[2][];
      screenOffset = new short[6];
      screenOffset[0] = 0;
      screenOffset[1] = 0;
      screenOffset[2] = GameCanvas.screenWidth;
      screenOffset[3] = GameCanvas.screenHeight;
      screenOffset[4] = 0;
      screenOffset[5] = 0;
      scriptStates = new byte[mapCount][];
      countdowns = new short[mapCount][];
      tileAux = new byte[mapCount][];
      mapVisited = new boolean[mapCount];
      itemData = new short[mapCount][];
      int rows = (mainCanvas.mapTable.size() - 2) / 2;
      for (int row = 0; row < rows; row++) {
         // Called without a cell array, tableCell returns the cell as a number; with one, it fills
         // cell[0] with the text, as for column 1 below.
         int itemId = GameCanvas.tableCell(mainCanvas.mapTable, row, 0, 0, null, false);
         String[] cell = {""};
         GameCanvas.tableCell(mainCanvas.mapTable, row, 1, 0, cell, false);
         String[] values = mainCanvas.splitLines(cell[0]);
         itemData[itemId] = new short[values.length];
         for (int k = 0; k < values.length; k++) {
            itemData[itemId][k] = Integer.valueOf(values[k]).shortValue();
         }
      }
      actors = new Vector();
      secondaryActors = new Vector();
      sortedSprites = new Vector();
      effects = new Vector();
      player = new SkillManager(this);
      // Seeding from the clock gives a different randomInt sequence, and so different forge rolls,
      // on each run.
      random.setSeed(System.currentTimeMillis());
      MultiStopwatch.init(18);
   }

   /**
    * Loads the world sprite sets and caches the corner points of every panel layout. Must run
    * before renderMenu or any draw method, since they index the rect arrays filled here.
    */
   private void loadAssets() {
      try {
         mainCanvas.loadSpriteSet(4, mainCanvas.hudSprites, false);
         mainCanvas.loadSpriteSet(5, mainCanvas.iconSprites, false);
         mainCanvas.loadSpriteSet(6, mainCanvas.cursorSprites, false);
         mainCanvas.loadSpriteSet(20, mainCanvas.soundSprites, false);
         mainCanvas.loadSpriteSet(19, mainCanvas.effectSprites, false);
         // Only the last portrait set is loaded with the flag set to true.
         for (int i = 0; i < mainCanvas.portraitSprites.length; i++) {
            mainCanvas.portraitSprites[i] = new Vector();
            if (i == mainCanvas.portraitSprites.length - 1) {
               mainCanvas.loadSpriteSet(i + 16, mainCanvas.portraitSprites[i], true);
            } else {
               mainCanvas.loadSpriteSet(i + 16, mainCanvas.portraitSprites[i], false);
            }
         }
         mainCanvas.loadSpriteSet(15, mainCanvas.charSprites, false);
         mainCanvas.loadSpriteSet(7, mainCanvas.panelSprites, false);
         mainCanvas.loadSpriteSet(9, mainCanvas.buttonSprites, false);
         mainCanvas.loadSpriteSet(2, mainCanvas.uiSprites, true);
         // Element 1 of uiSprites is the layout table: layout[n] with its top bit masked off
         // indexes spriteCells, and the length of that entry is how many items frame n has.
         // drawFrameItem, placed at the screen centre, reports one point per item, so each array
         // holds x, y pairs, and two pairs in a row form box k as {x1, y1, x2, y2} at index 4 * k.
         short[] point = {0, 0, 0, 0};
         short[] layout = (short[]) mainCanvas.uiSprites.elementAt(1);
         int length = mainCanvas.spriteCells[layout[1] & 0x7fffffff].length;
         mainPanelRects = new short[length << 1];
         for (int i = 0; i < length; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 1, point, i);
            mainPanelRects[i << 1] = point[0];
            mainPanelRects[(i << 1) + 1] = point[1];
         }
         int length1 = mainCanvas.spriteCells[layout[9] & 0x7fffffff].length;
         listPanelRects = new short[length1 << 1];
         for (int i = 0; i < length1; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 9, point, i);
            listPanelRects[i << 1] = point[0];
            listPanelRects[(i << 1) + 1] = point[1];
         }
         int length2 = mainCanvas.spriteCells[layout[7] & 0x7fffffff].length;
         menuPanelRects = new short[length2 << 1];
         for (int i = 0; i < length2; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 7, point, i);
            menuPanelRects[i << 1] = point[0];
            menuPanelRects[(i << 1) + 1] = point[1];
         }
         int length3 = mainCanvas.spriteCells[layout[5] & 0x7fffffff].length;
         battlePanelRects = new short[length3 << 1];
         for (int i = 0; i < length3; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 5, point, i);
            battlePanelRects[i << 1] = point[0];
            battlePanelRects[(i << 1) + 1] = point[1];
         }
         int length4 = mainCanvas.spriteCells[layout[14] & 0x7fffffff].length;
         upgradePanelRects = new short[length4 << 1];
         for (int i = 0; i < length4; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 14, point, i);
            upgradePanelRects[i << 1] = point[0];
            upgradePanelRects[(i << 1) + 1] = point[1];
         }
         int length5 = mainCanvas.spriteCells[layout[17] & 0x7fffffff].length;
         trainPanelRects = new short[length5 << 1];
         for (int i = 0; i < length5; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 17, point, i);
            trainPanelRects[i << 1] = point[0];
            trainPanelRects[(i << 1) + 1] = point[1];
         }
         int length6 = mainCanvas.spriteCells[layout[19] & 0x7fffffff].length;
         refinePanelRects = new short[length6 << 1];
         for (int i = 0; i < length6; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 19, point, i);
            refinePanelRects[i << 1] = point[0];
            refinePanelRects[(i << 1) + 1] = point[1];
         }
         int length7 = mainCanvas.spriteCells[layout[3] & 0x7fffffff].length;
         shopPanelRects = new short[length7 << 1];
         for (int i = 0; i < length7; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 3, point, i);
            shopPanelRects[i << 1] = point[0];
            shopPanelRects[(i << 1) + 1] = point[1];
         }
         int length8 = mainCanvas.spriteCells[layout[21] & 0x7fffffff].length;
         alchemyPanelRects = new short[length8 << 1];
         for (int i = 0; i < length8; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 21, point, i);
            alchemyPanelRects[i << 1] = point[0];
            alchemyPanelRects[(i << 1) + 1] = point[1];
         }
         int length9 = mainCanvas.spriteCells[layout[25] & 0x7fffffff].length;
         // The forge and alchemy affordability flags are created here next to their panels, so
         // refreshForgeable and refreshCraftable need loadAssets to have run first.
         enabledStages = new boolean[4];
         forgePanelRects = new short[length9 << 1];
         for (int i = 0; i < length9; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 25, point, i);
            forgePanelRects[i << 1] = point[0];
            forgePanelRects[(i << 1) + 1] = point[1];
         }
         enabledItems = new boolean[12];
         int length10 = mainCanvas.spriteCells[layout[27] & 0x7fffffff].length;
         dialogRects = new short[length10 << 1];
         for (int i = 0; i < length10; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 27, point, i);
            dialogRects[i << 1] = point[0];
            dialogRects[(i << 1) + 1] = point[1];
         }
         int length11 = mainCanvas.spriteCells[layout[28] & 0x7fffffff].length;
         extraRects = new short[length11 << 1];
         for (int i = 0; i < length11; i++) {
            mainCanvas.drawFrameItem(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, mainCanvas.uiSprites, 28, point, i);
            extraRects[i << 1] = point[0];
            extraRects[(i << 1) + 1] = point[1];
         }
      } catch (Exception ex) {
         // A failure only prints the trace, so every array after the failing set keeps its old
         // value.
         ex.printStackTrace();
      }
   }

   // Each script command is packed into one int: bits 28-31 trigger, 24-26 condition, 27 condition source, 20-23 opcode.
   final boolean runScript(int[] script, int trigger, int localState, int globalState, String[] texts, MapUnit unit) {
      // A local state above 7, such as the 8 that scriptState returns for an unknown id, disables
      // the whole script.
      if (script != null && localState <= 7) {
         boolean handled = false;
         // Each run starts from an empty move queue and a full world redraw.
         redrawFlags = 3;
         moveQueue.removeAllElements();
         inScript = true;
         skipRest = false;
         for (int index = 0; index < script.length; index++) {
            int condition;
            if ((script[index] >> 28 & 0xf) == trigger && ((condition = script[index] >> 24 & 7) == 0
                  || ((script[index] >> 27 & 1) == 0 ? condition == localState : condition == globalState))) {
               player.pauseTimers();
               // Trigger 4 puts the player back into its stored idle action and drops held keys,
               // and marks the run as handled for the caller.
               if (trigger == 4) {
                  player.setAction(player.attributes[8], 0);
                  mainCanvas.clearKeys();
                  handled = true;
               }
               int opcode;
               if ((opcode = script[index] >> 20 & 0xf) != 0) {
                  skipRest = false;
               }
               // Under trigger 14, while state slot 0 is below 4, the first matching command that
               // is not opcode 10 ends the whole script.
               if (trigger == 14 && packedValue(0, 0, false) < 4 && opcode != 10) {
                  break;
               }
               switch (opcode) {
               case 0: {
                  // Text command: textIndex picks the text from texts and mode is passed to
                  // showText; each line of the text is shown in turn.
                  int textIndex = script[index] >> 14 & 0x3f;
                  int mode;
                  if ((mode = script[index] >> 10 & 0xf) == 1) {
                     skipRest = false;
                  }
                  String[] lines = mainCanvas.splitLines(texts[textIndex]);
                  for (int line = 0; line < lines.length; line++) {
                     short[] portrait = null;
                     // A line may begin with @id@ to choose portrait set id (id 0 also sets
                     // leftAligned), followed by ^id^ to pan the camera to actor id first, where 0
                     // means the player. Both markers are removed before the text is shown.
                     char first = lines[line].charAt(0);
                     boolean hasPortrait = false;
                     int focusId = -1;
                     if (first == '@') {
                        hasPortrait = true;
                        lines[line] = lines[line].substring(1);
                        int end = lines[line].indexOf("@");
                        int portraitId = Integer.parseInt(lines[line].substring(0, end));
                        mainCanvas.leftAligned = portraitId == 0;
                        lines[line] = lines[line].substring(end + 1);
                        // A missing portrait set leaves portrait null, and the line is shown
                        // without one.
                        try {
                           portrait = (short[]) mainCanvas.portraitSprites[portraitId].elementAt(1);
                        } catch (Exception ex) {
                        }
                     }
                     if (!hasPortrait && first == '^') {
                        lines[line] = lines[line].substring(1);
                        int end = lines[line].indexOf("^");
                        focusId = Integer.parseInt(lines[line].substring(0, end));
                        lines[line] = lines[line].substring(end + 1);
                     } else if (hasPortrait && lines[line].charAt(0) == '^') {
                        lines[line] = lines[line].substring(1);
                        int end = lines[line].indexOf("^");
                        focusId = Integer.parseInt(lines[line].substring(0, end));
                        lines[line] = lines[line].substring(end + 1);
                     }
                     if (focusId != -1) {
                        short focusX = -1;
                        short focusY = -1;
                        if (focusId != 0) {
                           for (int k = 0; k < actors.size(); k++) {
                              MapUnit actor;
                              if ((actor = (MapUnit) actors.elementAt(k)).attributes[7] == focusId) {
                                 focusX = actor.stats[0];
                                 focusY = actor.stats[1];
                                 break;
                              }
                           }
                        } else {
                           focusX = player.stats[0];
                           focusY = player.stats[1];
                        }
                        // If no actor carries focusId, focusX and focusY stay -1, and -1 / 16 is 0
                        // in Java, so scrollCamera receives (0, 0) and pans to the player instead.
                        scrollCamera(16, focusX / 16, focusY / 16);
                     }
                     // skipRest can be set while a line is shown, which ends the text before its
                     // next line.
                     if (skipRest) {
                        break;
                     }
                     // Only the first line is flagged as the start of the text.
                     mainCanvas.showText(lines[line], portrait, mode, line == 0);
                  }
                  mainCanvas.refresh();
                  break;
               }
               case 1: {
                  // Map change with map bits 14-19, column 8-13, row 2-7 and facing 0-1. Trigger 3
                  // of the current map's script runs before leaving, and needsReset makes the next
                  // tick drop held keys. The early return means no later command of this script
                  // runs on the new map.
                  ready = false;
                  int mapId = script[index] >> 14 & 0x3f;
                  int col = script[index] >> 8 & 0x3f;
                  int row = script[index] >> 2 & 0x3f;
                  int dir = script[index] & 3;
                  System.out.println("iMap--------" + mapId);
                  showMessage(3, true);
                  needsReset = true;
                  inScript = false;
                  SkillManager.autoAttack = false;
                  enterMap(mapId, col, row, dir);
                  scrollTo(col, row, true, true);
                  sortedSprites.removeAllElements();
                  addSprite(player);
                  redrawFlags = 3;
                  player.resumeTimers();
                  return true;
               }
               case 2: {
                  // Sets a 20-bit value. With a unit that has an id, trigger 2 writes it to the
                  // unit's stats[2], and any other trigger writes it to this map's countdowns
                  // entry for that id. Without a unit it starts countdown slot 5 (map script 0) or
                  // slot 4 (any other script), which tick counts down.
                  int value = script[index] & 0xfffff;
                  if (unit != null) {
                     if (unit.attributes[7] != 0) {
                        if (trigger == 2) {
                           unit.stats[2] = (short) value;
                           break;
                        }
                        countdowns[packedValue(2, 0, false)][unit.attributes[7]] = (short) value;
                     }
                     break;
                  }
                  if (script == mapScripts[0]) {
                     packedValue(5, value, true);
                     break;
                  }
                  packedValue(4, value, true);
                  break;
               }
               case 3: {
                  // Map and index are stored plus one, so 0 means default: map -1 lets scriptState
                  // use the current map, and index -1 takes the unit's id, or 1 under trigger 12.
                  // E.g. a map field of 3 and an index field of 0 with a unit of id 5 write state
                  // 5 of map 2.
                  int mapId = (script[index] >> 12 & 0xff) - 1;
                  int stateIndex = (script[index] >> 4 & 0xff) - 1;
                  int value = script[index] & 0xf;
                  if (stateIndex == -1) {
                     if (unit != null) {
                        stateIndex = unit.attributes[7];
                     } else if (trigger == 12) {
                        stateIndex = 1;
                     }
                  }
                  scriptState(mapId, stateIndex, value, true);
                  break;
               }
               case 4: {
                  // Sub-op in bits 17-19 with three argument fields. Sub-op 0 fills the item grid
                  // for row arg1 and sets state slot 0 to 7, 8, 9 or 10, so the next tick opens
                  // the shop, training, forge or alchemy loop.
                  int op = script[index] >> 17 & 7;
                  int arg1 = script[index] >> 12 & 0x1f;
                  int arg2 = script[index] >> 6 & 0x3f;
                  int arg3 = script[index] & 0x3f;
                  switch (op) {
                  case 0:
                     selectedItem = arg1;
                     switch (arg2) {
                     case 0:
                        loadItemSlots(0, 25, mainCanvas.shopStock);
                        packedValue(0, 7, true);
                        break;
                     case 1:
                        loadItemSlots(0, 20, mainCanvas.trainingStock);
                        packedValue(0, 8, true);
                        break;
                     case 2:
                        refreshForgeable();
                        packedValue(0, 9, true);
                        break;
                     case 3:
                        refreshCraftable();
                        packedValue(0, 10, true);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 1:
                     scrollCamera(arg1, arg2, arg3);
                     break;
                  case 2:
                     switch (arg1) {
                     case 0:
                        movementLocked = false;
                        break;
                     case 1:
                        movementLocked = true;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 4: {
                     MapUnit target = null;
                     // The loop stops on the first actor with id arg1 that has frames. When none
                     // does, the loop's update step has already set target to null, so the called
                     // script runs without a unit.
                     for (int k = 0; k < actors.size()
                           && ((target = (MapUnit) actors.elementAt(k)).attributes[7] != arg1 || target.frames == null); target = null, k++) {
                     }
                     // Runs trigger 1 of script arg1 with that script's own local state and state
                     // 0 of the map as the global one.
                     runScript(mapScripts[arg1], 1, scriptState(-1, arg1, 0, false), scriptState(-1, 0, 0, false), scriptTexts[arg1], target);
                     break;
                  }
                  case 5:
                     // arg1 0 stops the music. Otherwise track arg3 is started only when it
                     // differs from the current track, so repeating the command does not restart
                     // it.
                     if (arg1 == 0) {
                        GameCanvas.musicIndex = -1;
                        GameCanvas.stopMusic();
                        break;
                     }
                     if (GameCanvas.musicIndex != arg3) {
                        GameCanvas.musicIndex = (byte) arg3;
                        mainCanvas.updateMusic();
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }
               case 5: {
                  // Moves the unit: action bits 0-1, speed bits 2-7 and the stats entry in bits
                  // 8-13. Frameless units such as trigger units are left alone.
                  int target = script[index] >> 8 & 0x3f;
                  int speed = script[index] >> 2 & 0x3f;
                  int action = script[index] & 3;
                  if (unit != null && unit.frames != null) {
                     unit.setAction(action, 0);
                     unit.setSpeed(speed);
                     unit.loadStats(target);
                     addSprite(unit);
                     redrawFlags = 3;
                  }
                  break;
               }
               case 6: {
                  // amount is stored with a bias of 63, so its 7 bits cover -63 to 64: a field of
                  // 65 gives 2, which under sub-ops 1 to 3 adds item value twice, while a zero or
                  // negative amount adds none.
                  int op = script[index] >> 16 & 0xf;
                  int amount = (script[index] >> 9 & 0x7f) - 63;
                  int value = script[index] & 0x1ff;
                  switch (op) {
                  case 0:
                     // Sub-op 0 changes stat 10, the value the shops compare prices against, by
                     // amount times value.
                     player.addValue(amount * value, 10);
                     break;
                  case 1:
                  case 2:
                  case 3:
                     for (int k = 0; k < amount; k++) {
                        player.addItem(value, 0);
                     }
                     break;
                  case 4:
                     player.addValue(amount * value, 4);
                     break;
                  case 6:
                     player.addValue(amount, value + 5);
                     break;
                  case 7:
                     player.addValue(amount, 11);
                     break;
                  case 8:
                     player.setForm(value);
                     break;
                  case 9:
                     player.equip(6, player.findSlot(value));
                     break;
                  case 10:
                     player.setFormFlag(amount, value != 0);
                     break;
                  case 11:
                     player.loadCharacter(amount);
                     break;
                  default:
                     break;
                  }
                  break;
               }
               case 7: {
                  // Kind is stored plus one, so a field of 0 skips the command. The unit itself is
                  // changed if its kind matches, otherwise the first actor of that kind; mode 1
                  // writes value to attributes[16] and any other mode clears it.
                  int kind = (script[index] >> 10 & 0x7f) - 1;
                  int mode = script[index] >> 7 & 7;
                  int value = script[index] & 0x7f;
                  if (kind != -1 && unit != null) {
                     if (unit.getKind() == kind) {
                        if (mode == 1) {
                           unit.attributes[16] = (byte) value;
                           break;
                        }
                        unit.attributes[16] = 0;
                        break;
                     }
                     MapUnit target = null;
                     for (int k = 0; k < actors.size() && (target = (MapUnit) actors.elementAt(k)).getKind() != kind; target = null, k++) {
                     }
                     if (target != null) {
                        if (mode == 1) {
                           target.attributes[16] = (byte) value;
                           break;
                        }
                        target.attributes[16] = 0;
                     }
                  }
                  break;
               }
               case 8: {
                  // A positive value is written as the new state of that entry, and on the current
                  // map every actor holding that id dies. Nothing happens on a map whose states
                  // were never created.
                  int currentMap = packedValue(2, 0, false);
                  int mapId = (script[index] >> 12 & 0xff) - 1;
                  int stateIndex = (script[index] >> 5 & 0x7f) - 1;
                  int value = script[index] & 0x1f;
                  if (mapId == -1) {
                     mapId = currentMap;
                  }
                  if (stateIndex == -1) {
                     stateIndex = unit.attributes[7];
                  }
                  if (scriptStates[mapId] != null) {
                     if (value > 0) {
                        scriptStates[mapId][stateIndex] = (byte) value;
                     }
                     if (mapId == currentMap) {
                        for (int k = 0; k < actors.size(); k++) {
                           MapUnit actor;
                           if ((actor = (MapUnit) actors.elementAt(k)).attributes[7] == stateIndex) {
                              actor.die();
                           }
                        }
                     }
                  }
                  break;
               }
               case 9: {
                  // Actor 0 is the player, and other ids are looked up among actors. Sub-op 6
                  // plays an animation and needs no unit; every other sub-op is dropped when the
                  // actor is missing.
                  int actorId = script[index] >> 15 & 0x1f;
                  int op = script[index] >> 12 & 7;
                  int arg1 = script[index] >> 6 & 0x3f;
                  int arg2 = script[index] & 0x3f;
                  MapUnit target = null;
                  if (actorId == 0) {
                     target = player;
                  } else {
                     for (int k = 0; k < actors.size() && (target = (MapUnit) actors.elementAt(k)).attributes[7] != actorId; target = null, k++) {
                     }
                  }
                  if (op != 6 && target == null) {
                     break;
                  }
                  switch (op) {
                  case 0:
                     target.attributes[14] = (byte) arg1;
                     target.attributes[15] = (byte) arg2;
                     break;
                  case 1:
                     target.moveAlongRoute();
                     break;
                  // Queued units are waited on by sub-op 5. Only opcode 9 commands may stand
                  // between the two, because runScript empties the queue after every other opcode.
                  case 4:
                     target.setAction(arg1, arg2);
                     moveQueue.addElement(target);
                     break;
                  case 5: {
                     // Blocks with a 50 ms refresh per step, advancing each queued unit's frame
                     // counter stats[9], until as many units as were queued have reached the last
                     // frame of their action. The break counts at most one finisher per step.
                     int size = moveQueue.size();
                     int finished = 0;
                     while (finished < size) {
                        redrawFlags = 3;
                        mainCanvas.refresh();
                        GameCanvas.sleep(50);
                        for (int k = 0; k < size; k++) {
                           MapUnit mover;
                           (mover = (MapUnit) moveQueue.elementAt(k)).stats[9]++;
                           if (mover.stats[9] == mover.frames[mover.stats[5]].length - 1) {
                              mover.setAction(mover.attributes[8], 0);
                              finished++;
                              break;
                           }
                        }
                     }
                     moveQueue.removeAllElements();
                     redrawFlags = 3;
                     mainCanvas.refresh();
                     GameCanvas.sleep(50);
                     break;
                  }
                  case 6: {
                     // Plays animation arg1 of actor slot actorId's frame set arg2 times. Each
                     // frame stays for two 50 ms refreshes, because render shows animIndex / 2.
                     short frameSet = indexTables[1][actorId];
                     short[][] frames = mainCanvas.actorAnimations[frameSet];
                     for (int k = 0; k < arg2; k++) {
                        while (animIndex / 2 < frames[arg1].length) {
                           animFrame = frames[arg1];
                           animIndex++;
                           redrawFlags = 3;
                           mainCanvas.refresh();
                           GameCanvas.sleep(50);
                        }
                        animIndex = 0;
                        animFrame = null;
                        redrawFlags = 3;
                        mainCanvas.refresh();
                        GameCanvas.sleep(50);
                     }
                     break;
                  }
                  case 7:
                     player.clearAll();
                     break;
                  default:
                     break;
                  }
                  break;
               }
               case 10: {
                  // Sub-op in bits 16-19. Sub-op 0 finds the frame set whose flag bits 4-9 equal
                  // arg2 (set 0 when none does) and gives its animation arg1 to the unit as an
                  // overlay, or clears the overlay when arg1 is out of range. Sub-ops 1 to 3 set a
                  // quest flag in set op - 1.
                  int op = script[index] >> 16 & 0xf;
                  int arg1 = script[index] >> 11 & 0x1f;
                  int arg2 = script[index] >> 5 & 0x3f;
                  int arg3 = script[index] & 0x1f;
                  switch (op) {
                  case 0: {
                     short frameSet = 0;
                     for (int k = 0; k < indexTables[1].length; k++) {
                        if ((mainCanvas.actorFlags[indexTables[1][k]] >> 4 & 0x3f) == arg2) {
                           frameSet = indexTables[1][k];
                           break;
                        }
                     }
                     int speed = mainCanvas.actorFlags[frameSet];
                     if (unit != null) {
                        if (arg1 < mainCanvas.actorAnimations[frameSet].length) {
                           unit.overlay = mainCanvas.actorAnimations[frameSet][arg1];
                           unit.overlayTimer = speed;
                        } else {
                           unit.overlay = null;
                           unit.overlayTimer = 0;
                        }
                     }
                     break;
                  }
                  case 1:
                     player.setFlag(arg1, op - 1, arg2, arg3);
                     if (arg2 == 1) {
                        player.resetCounter(arg1, op - 1);
                     }
                     break;
                  case 2:
                     player.setFlag(arg1, op - 1, arg2, arg3);
                     break;
                  case 3:
                     player.setFlag(arg1, op - 1, arg2, arg3);
                     player.setQuestPlace(arg1, -1, -1, arg3);
                     break;
                  case 4:
                     player.setQuestPlace(arg1, arg2, arg3, 0);
                     break;
                  case 5:
                     player.setQuestPlace(arg1, arg2, arg3, 1);
                     break;
                  default:
                     break;
                  }
                  break;
               }
               case 11: {
                  // Branches by running this same script again for trigger 9 on yes or trigger 10
                  // on no, with the same states and unit, and then carries on here with the next
                  // command. Mode 0 asks the question in text textIndex; mode 1 tests quest flag
                  // in set flagSet and does nothing when that quest is not taken.
                  int textIndex = script[index] >> 15 & 0x1f;
                  int mode = script[index] >> 12 & 7;
                  int flag = script[index] >> 5 & 0x7f;
                  int flagSet = script[index] & 0x1f;
                  if (mode == 0) {
                     if (mainCanvas.checkText(texts[textIndex], 4)) {
                        runScript(script, 9, localState, globalState, texts, unit);
                        break;
                     }
                     runScript(script, 10, localState, globalState, texts, unit);
                     break;
                  }
                  if (mode == 1 && SkillManager.isQuestTaken(flag, flagSet == 0 ? player.primaryFlags : player.secondaryFlags)) {
                     if (SkillManager.isQuestDone(flag, flagSet == 0 ? player.primaryFlags : player.secondaryFlags)) {
                        runScript(script, 9, localState, globalState, texts, unit);
                        break;
                     }
                     runScript(script, 10, localState, globalState, texts, unit);
                  }
                  break;
               }
               case 12: {
                  // If the player declines text textIndex, the rest of the script is skipped and
                  // runScript returns false.
                  int textIndex = script[index] >> 14 & 0x3f;
                  if (!mainCanvas.checkText(texts[textIndex], 0)) {
                     player.resumeTimers();
                     return false;
                  }
                  break;
               }
               case 13: {
                  // Sub-op 0 spawns a unit of this type at grid (arg1, arg2), using Boss for type
                  // codes of 50 or more. Sub-ops 1 and 2 change the last actor spawned as kind 2
                  // whose flags equal that frame set's flags.
                  int type = script[index] >> 14 & 0x3f;
                  int op = script[index] >> 12 & 3;
                  int arg1 = script[index] >> 6 & 0x3f;
                  int arg2 = script[index] & 0x3f;
                  switch (op) {
                  case 0: {
                     short frameSet = 0;
                     for (int k = 0; k < indexTables[1].length; k++) {
                        if ((mainCanvas.actorFlags[indexTables[1][k]] >> 4 & 0x3f) == type) {
                           frameSet = indexTables[1][k];
                           break;
                        }
                     }
                     int info = mainCanvas.actorFlags[frameSet];
                     MapUnit spawned;
                     if ((info >> 4 & 0x3f) < 50) {
                        spawned = new MapUnit(this, 0, 0);
                     } else {
                        spawned = new Boss(this, 0, 0);
                     }
                     packedValue(2, 0, false);
                     spawned.spawnAt(arg1, arg2, frameSet, 0, 2);
                     actors.addElement(spawned);
                     addSprite(spawned);
                     break;
                  }
                  case 1: {
                     MapUnit target = null;
                     short frameSet = 0;
                     for (int k = 0; k < indexTables[1].length; k++) {
                        if ((mainCanvas.actorFlags[indexTables[1][k]] >> 4 & 0x3f) == type) {
                           frameSet = indexTables[1][k];
                           break;
                        }
                     }
                     for (int k = actors.size() - 1; k >= 0
                           && ((target = (MapUnit) actors.elementAt(k)).attributes[11] != 2 || target.flags != mainCanvas.actorFlags[frameSet]); target = null, k--) {
                     }
                     if (target != null) {
                        target.setSpeed(arg2);
                        target.loadStats(arg1);
                     }
                     break;
                  }
                  case 2: {
                     MapUnit target = null;
                     short frameSet = 0;
                     for (int k = 0; k < indexTables[1].length; k++) {
                        if ((mainCanvas.actorFlags[indexTables[1][k]] >> 4 & 0x3f) == type) {
                           frameSet = indexTables[1][k];
                           break;
                        }
                     }
                     for (int k = actors.size() - 1; k >= 0
                           && ((target = (MapUnit) actors.elementAt(k)).attributes[11] != 2 || target.flags != mainCanvas.actorFlags[frameSet]); target = null, k--) {
                     }
                     if (target != null) {
                        target.attributes[7] = (byte) arg2;
                        target.setAction(arg1, 0);
                        addSprite(target);
                     }
                     redrawFlags = 3;
                     break;
                  }
                  case 3:
                     unit.reset();
                     break;
                  default:
                     break;
                  }
                  break;
               }
               case 14: {
                  // Writes value into one bit field of tile (col, row): layer selects mask
                  // bitMasks[layer] and shift viewParams[layer + 1]. E.g. mask 0x3f, shift 6 and
                  // value 5 clear bits 6-11 and OR in 5 << 6 = 320. offscreenValid is cleared, so
                  // render redraws the tile buffer.
                  int col = script[index] >> 14 & 0x3f;
                  int row = script[index] >> 8 & 0x3f;
                  int layer = script[index] >> 6 & 3;
                  int value = script[index] & 0x3f;
                  int mask;
                  if (layer >= 0 && layer <= 4 && (mask = bitMasks[layer]) != 0) {
                     byte shift = viewParams[layer + 1];
                     if (col >= 0 && row >= 0 && row < tileGrid.length && col < tileGrid[row].length) {
                        int bits = value & mask;
                        tileGrid[row][col] &= ~(mask << shift);
                        tileGrid[row][col] |= bits << shift;
                        offscreenValid = false;
                     }
                  }
                  break;
               }
               default:
                  break;
               }
               // The move queue survives only across opcode 9 commands, so an action queued by
               // sub-op 4 can still be waited on by a following sub-op 5.
               if (opcode != 9) {
                  moveQueue.removeAllElements();
               }
               // Timers resume after every executed command, pairing with the pause at the start
               // of it.
               player.resumeTimers();
            }
         }
         inScript = false;
         moveQueue.removeAllElements();
         return handled;
      }
      return false;
   }

   /**
    * Loads map mapId and builds its runtime state. A col below 0 keeps the player where it is,
    * which loadGame relies on. If loading fails it shows an error text with the map id, pauses the
    * game and returns false.
    */
   private boolean enterMap(int mapId, int col, int row, int dir) {
      if (!mainCanvas.loadMap(mapId, this, true)) {
         String[] args = {"" + mapId};
         mainCanvas.showTextSimple(GameCanvas.formatString(mainCanvas.texts[9], args), null, 1);
         paused = true;
         return false;
      }
      // Mode viewParams[0] scales the cell width into tile units: in mode 2 a cell of 44 pixels
      // gives 44 * 24 / 44 = 24. Other modes below 2 use width and height as stored.
      switch (viewParams[0]) {
      case 2:
         tileSize[0] = tileSize[1] = (byte) (viewParams[10] * 24 / 44);
         break;
      case 3:
         tileSize[0] = tileSize[1] = (byte) (viewParams[10] * 24 / 42);
         break;
      case 4:
         tileSize[0] = tileSize[1] = (byte) (viewParams[10] * 24 / 33);
         break;
      case 5:
         tileSize[0] = tileSize[1] = viewParams[10];
         break;
      default:
         tileSize[0] = viewParams[10];
         tileSize[1] = viewParams[11];
         break;
      }
      // Records the map in slot 2. Clearing counters[2] stops both countdown slots, since slots 4
      // and 5 live there.
      packedValue(2, mapId, true);
      counters[2] = 0;
      if (indexTables[1].length > 0) {
         short frameSet = indexTables[1][0];
         if (col >= 0) {
            player.spawnAt(col, row, frameSet, 0, 2);
         } else {
            player.frames = mainCanvas.actorAnimations[frameSet];
            player.flags = mainCanvas.actorFlags[frameSet];
            player.loadAttackBox();
         }
         player.setAction(dir, 0);
      }
      // Cached map files are dropped, and all units and HUD messages from the previous map are
      // cleared before the new ones are spawned.
      for (int i = 0; i < mainCanvas.mapFiles.length; i++) {
         mainCanvas.mapFiles[i] = null;
      }
      actors.removeAllElements();
      secondaryActors.removeAllElements();
      effects.removeAllElements();
      Hud.clear();
      // First visit only: state arrays are created with one entry per map script, all set to 1;
      // the countdown array is kept if a save already provided one.
      if (!mapVisited[mapId]) {
         mapVisited[mapId] = true;
         if (scriptStates[mapId] == null) {
            scriptStates[mapId] = new byte[mapScripts.length];
            tileAux[mapId] = new byte[mapScripts.length];
            if (countdowns[mapId] == null) {
               countdowns[mapId] = new short[mapScripts.length];
            }
            for (int i = 0; i < scriptStates[mapId].length; i++) {
               scriptStates[mapId][i] = 1;
            }
         }
         // State 2 makes the next tick run the map's trigger 0 commands before trigger 1; a
         // revisit starts at state 1 and skips trigger 0.
         packedValue(0, 2, true);
      } else {
         packedValue(0, 1, true);
      }
      // Each tile packs an actor type (shift viewParams[3], mask bitMasks[2]) and a script id
      // (shift viewParams[4], mask bitMasks[3]). A type t above 0 uses frame set indexTables[1][t
      // - 1], and its flag bits 4-9 choose MapUnit below 50 or Boss otherwise.
      for (int y = 0; y < tileGrid.length; y++) {
         for (int x = 0; x < tileGrid[y].length; x++) {
            int actorType = tileGrid[y][x] >> viewParams[3] & bitMasks[2];
            int scriptId = tileGrid[y][x] >> viewParams[4] & bitMasks[3];
            if (actorType > 0 || scriptId > 0) {
               MapUnit spawned = null;
               if (actorType > 0) {
                  short frameSet = indexTables[1][actorType - 1];
                  if ((mainCanvas.actorFlags[frameSet] >> 4 & 0x3f) < 50) {
                     spawned = new MapUnit(this, 0, 0);
                  } else {
                     spawned = new Boss(this, 0, 0);
                  }
                  spawned.spawnAt(x, y, frameSet, scriptId, 2);
                  actors.addElement(spawned);
                  addSprite(spawned);
               }
               if (scriptId > 0) {
                  // A script id also gets an invisible trigger unit, with no frame set and kind 3.
                  // It dies at once when a visible actor on the same tile already carries the id,
                  // or when the script's state is 8 or more.
                  MapUnit trigger = new MapUnit(this, 0, 0);
                  trigger.spawnAt(x, y, -1, scriptId, 3);
                  actors.addElement(trigger);
                  if (spawned != null || scriptStates[mapId][scriptId] >= 8) {
                     trigger.die();
                  }
               }
            }
         }
      }
      // Everything spawned so far came from the tile scan; units added later sit after staticCount
      // in actors.
      staticCount = actors.size();
      offscreenValid = false;
      return true;
   }

   /**
    * Tests a 16 by 16 box centred on screen point (x, y) for what blocks mover there. Returns
    * mover itself when the box leaves the map or hits a solid part of a tile, another unit it
    * touches, or null when the spot is free. When mover is the player, overlapping item drops are
    * picked up on the way.
    */
   final MapUnit pickTarget(int x, int y, int direction, int step, MapUnit mover, boolean checkOnly) {
      // screenToGrid writes into viewState, so the point is copied before later conversions
      // overwrite it. With toTile false the result is in tile-scaled units, so dividing by
      // tileSize gives the cell.
      short[] pos = screenToGrid(x, y, null, false);
      short px = pos[0];
      short py = pos[1];
      int col = pos[0] / tileSize[0];
      int row = pos[1] / tileSize[1];
      short[] box = {(short) (pos[0] - 8), (short) (pos[1] - 8), (short) (pos[0] + 8), (short) (pos[1] + 8)};
      if (box[0] >= 0 && box[1] >= 0 && box[2] < viewState[10] * tileSize[0] && box[3] < viewState[11] * tileSize[1]) {
         if (mover == player) {
            for (int k = 0; k < effects.size(); k++) {
               MapUnit item;
               // Drops are effects whose stats[5] is 255. attributes[5] is a signed byte, so ids
               // above 127 are read back by adding 256, e.g. -56 becomes 200.
               if ((item = (MapUnit) effects.elementAt(k)) != mover && item.frames != null && item.stats[5] == 255 && item.overlapsRect(box)) {
                  int itemId = item.attributes[5];
                  if (item.attributes[5] < 0) {
                     itemId = item.attributes[5] + 256;
                  }
                  // A successful pickup shows the item name and removes the drop; when the bag is
                  // full the drop is marked not pickable and a full-bag message is shown.
                  if (player.addItem(itemId, 0)) {
                     String[] name = {""};
                     player.readField(itemId, 0, name);
                     Hud.addMessage("\u83b7\u5f97" + name[0]);
                     item.die();
                  } else {
                     ((ItemDrop) item).pickable = false;
                     Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 8));
                  }
               }
            }
            for (int k = 0; k < actors.size(); k++) {
               MapUnit other;
               if ((other = (MapUnit) actors.elementAt(k)) != mover && other.overlapsRect(box)) {
                  // A unit with frames blocks; a frameless trigger unit blocks only when its
                  // update for event 4 returns true.
                  if (other.frames != null) {
                     return other;
                  }
                  if (other.update(4, 0)) {
                     return other;
                  }
               }
            }
         } else if (player.overlapsRect(box)) {
            return player;
         }
         // Only the 2 by 2 cells nearest the point are tested, starting one column or row back
         // when the point is before its cell centre. E.g. with 24-pixel tiles and x 30: col 1, dx
         // = 30 - 36 = -6, so columns 0 and 1 are tested from cellX 0; x 40 gives dx 4 and columns
         // 1 and 2 from cellX 24.
         byte halfW = (byte) (tileSize[0] >> 1);
         byte halfH = (byte) (tileSize[1] >> 1);
         int dx = px - (col * tileSize[0] + halfW);
         int dy = py - (row * tileSize[1] + halfH);
         int colStep = -1;
         int rowStep = -1;
         int cellX = (col - 1) * tileSize[0];
         int cellY = (row - 1) * tileSize[1];
         if (dx > 0) {
            colStep++;
            cellX += tileSize[0];
         }
         if (dy > 0) {
            rowStep++;
            cellY += tileSize[1];
         }
         byte[][] corners = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
         for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
               int tx;
               int ty;
               if ((tx = col + colStep + c) >= 0 && tx < viewState[10] && (ty = row + rowStep + r) >= 0 && ty < viewState[11]) {
                  short[] cell = {(short) (cellX + c * tileSize[0]), (short) cellY, 0, 0};
                  cell[2] = (short) (cell[0] + tileSize[0]);
                  cell[3] = (short) (cell[1] + tileSize[1]);
                  if (GameCanvas.rectsOverlap(box, cell)) {
                     int tile;
                     // The tile field is doubled into an index into tileFlags, which holds a pair
                     // per tile: [tile - 2] is the sprite and [tile - 1] the collision bits. Field
                     // 0 is empty and blocks, flags of 15 block the whole cell, and other flags
                     // block only the quarters whose bits are set, each shrunk by 2 pixels on
                     // every side.
                     if ((tile = (tileGrid[ty][tx] >> viewParams[1] & bitMasks[0]) << 1) < 2) {
                        return mover;
                     }
                     if (tileFlags[tile - 1] == 15) {
                        return mover;
                     }
                     if (tileFlags[tile - 1] != 0) {
                        for (int corner = 0; corner < 4; corner++) {
                           if ((tileFlags[tile - 1] >> corner & 1) != 0) {
                              short[] part = {(short) (cellX + c * tileSize[0] + corners[corner][0] + 2),
                                    (short) (cellY + corners[corner][1] + 2), 0, 0};
                              part[2] = (short) (part[0] + halfW - 4);
                              part[3] = (short) (part[1] + halfH - 4);
                              if (GameCanvas.rectsOverlap(box, part)) {
                                 return mover;
                              }
                           }
                        }
                     }
                  }
               }
            }
            // Moves to the second row of the 2 by 2 block; cellX stays, since each column's offset
            // is added per cell.
            cellY += tileSize[1];
         }
         return null;
      }
      return mover;
   }

   /**
    * Uses the same tile decoding as pickTarget: true only for a nonzero tile field whose collision
    * flags have all four quarter bits clear.
    */
   public final boolean isWalkable(int col, int row) {
      int tile;
      if ((tile = (tileGrid[row][col] >> viewParams[1] & bitMasks[0]) << 1) < 2) {
         return false;
      }
      if ((tileFlags[tile - 1] & 0xf) == 0) {
         return true;
      }
      return false;
   }

   /**
    * Copies the width by height region at (srcX, srcY) of the offscreen buffer to (destX, destY)
    * by clipping to the destination and drawing the whole image offset by the difference.
    */
   private void drawTileImage(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      if (g == null) {
         return;
      }
      g.setClip(destX, destY, width, height);
      g.drawImage(offscreen, destX - srcX, destY - srcY, 0);
   }

   /**
    * Draws the tiles of an inclusive range into the wrapping buffer, where a cell's position is
    * its map position modulo the buffer size, so a column that scrolls in overwrites the one that
    * scrolled out. E.g. with 24-pixel cells and a 264-pixel buffer, column 12 lands at 288 % 264 =
    * 24. Empty tiles are filled black, and indexes past the grid are skipped.
    */
   private void drawMapTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
      if (tileGrid == null) {
         return;
      }
      int startX = startCol * cellWidth % bufferWidth;
      int y = startRow * cellHeight % bufferHeight;
      for (int row = startRow; row <= endRow && row < tileGrid.length; row++) {
         int x = startX;
         for (int col = startCol; col <= endCol && col < tileGrid[row].length; col++) {
            int tile;
            if ((tile = (tileGrid[row][col] >> viewParams[1] & bitMasks[0]) << 1) > 0 && tile <= tileFlags.length) {
               mainCanvas.drawSprite(g, tileFlags[tile - 2], x + cellHalfW, y + cellHalfH, clipRect, 0);
               drawnCount++;
            } else {
               g.setColor(0);
               g.setClip(x, y, cellWidth, cellHeight);
               g.fillRect(x, y, cellWidth, cellHeight);
            }
            if ((x += cellWidth) >= bufferWidth) {
               x -= bufferWidth;
            }
         }
         if ((y += cellHeight) >= bufferHeight) {
            y -= bufferHeight;
         }
      }
   }

   /**
    * Moves (x, y) by distance along grid direction dir and returns the screen position in
    * viewState[0] and [1]. The grid delta goes through the same coefficients as gridToScreen,
    * divided by viewParams[11]: with [6], [8] and [11] all 24 and [7], [9] 0, direction 1 with
    * distance 5 adds 5 to x.
    */
   final short[] stepPosition(int x, int y, int distance, int dir) {
      int dx = distance * directionOffsets[dir][0];
      int dy = distance * directionOffsets[dir][1];
      int screenDx = dx * viewParams[6] / viewParams[11] + dy * viewParams[9] / viewParams[11];
      int screenDy = dy * viewParams[8] / viewParams[11] + -dx * viewParams[7] / viewParams[11];
      viewState[0] = (short) (x + screenDx);
      viewState[1] = (short) (y + screenDy);
      return viewState;
   }

   /**
    * Projects cell (col, row) to the screen point at the cell's centre: x = p6*col + p9*row and y
    * = p8*row + p7*(width - col - 1), where pN is viewParams[N] and width is viewState[10]; mode 5
    * shifts x by another half cell. E.g. p6 = p8 = 24, p7 = p9 = 0 and 24-pixel cells map (2, 3)
    * to (60, 84).
    */
   final short[] gridToScreen(int col, int row, short[] out) {
      if (out == null) {
         out = viewState;
      }
      out[0] = (short) (viewParams[6] * col + viewParams[9] * row);
      out[1] = (short) (viewParams[8] * row + viewParams[7] * (viewState[10] - col - 1));
      if (viewParams[0] == 5) {
         out[0] += viewParams[10] >> 1;
      }
      out[0] += viewParams[10] >> 1;
      out[1] += viewParams[11] >> 1;
      return out;
   }

   // Always writes into viewState; the out parameter is not used.
   final short[] screenToGrid(int x, int y, short[] out, boolean toTile) {
      short[] result = viewState;
      // Inverts gridToScreen by solving its two linear equations; with the orthogonal values there
      // (p6 = p8 = 24, p7 = p9 = 0) this reduces to row = y / 24 and col = x / 24. Without toTile
      // both numerators are multiplied by tileSize, giving a position in tile-scaled units instead
      // of a cell index.
      int rowValue = viewParams[7] * x + viewParams[6] * y - viewState[10] * viewParams[7] * viewParams[6];
      if (!toTile) {
         rowValue *= tileSize[1];
      }
      // Integer division truncates toward zero, so a point slightly above or left of the map would
      // divide to 0; when a cell is wanted, a negative numerator gives -1 instead.
      if (rowValue < 0 && toTile) {
         result[1] = -1;
      } else {
         result[1] = (short) (rowValue / (viewParams[7] * viewParams[9] + viewParams[6] * viewParams[8]));
      }
      if (viewParams[0] == 5) {
         x -= viewParams[10] >> 1;
      }
      int colValue = viewParams[8] * x - viewParams[9] * y + viewParams[9] * viewParams[7] * viewState[10];
      if (!toTile) {
         colValue *= tileSize[0];
      }
      if (colValue < 0 && toTile) {
         result[0] = -1;
      } else {
         result[0] = (short) (colValue / (viewParams[6] * viewParams[8] + viewParams[9] * viewParams[7]));
      }
      return result;
   }

   /**
    * Centres the camera on (x, y), a screen point or a cell when fromGrid is set. The offset is
    * clamped so the map edge stays outside the viewport: with a viewport of 0 to 240 and x 500 it
    * starts at 120 - 500 = -380, and if viewState[8] is 600, 240 + 380 = 620 exceeds it, so the
    * offset becomes 240 - 600 = -360. Returns false without recomputing the visible range when
    * nothing moved and force is false.
    */
   final boolean scrollTo(int x, int y, boolean fromGrid, boolean force) {
      if (fromGrid) {
         gridToScreen(x, y, viewState);
         x = viewState[0];
         y = viewState[1];
      }
      short oldX = viewState[6];
      short oldY = viewState[7];
      // A viewport narrower than the screen does not scroll, and its offset stays 0.
      if (screenOffset[2] < GameCanvas.screenWidth) {
         viewState[6] = 0;
      } else {
         viewState[6] = (short) ((screenOffset[2] + screenOffset[0] >> 1) - x);
         if (viewState[6] > screenOffset[0]) {
            viewState[6] = screenOffset[0];
         }
         if (screenOffset[2] - viewState[6] > viewState[8]) {
            viewState[6] = (short) (screenOffset[2] - viewState[8]);
         }
      }
      if (screenOffset[3] < GameCanvas.screenHeight) {
         viewState[7] = 0;
      } else {
         viewState[7] = (short) ((screenOffset[3] + screenOffset[1] >> 1) - y);
         if (viewState[7] > screenOffset[1]) {
            viewState[7] = screenOffset[1];
         }
         if (screenOffset[3] - viewState[7] > viewState[9]) {
            viewState[7] = (short) (screenOffset[3] - viewState[9]);
         }
      }
      if (!force && oldX == viewState[6] && oldY == viewState[7]) {
         viewState[12] = (short) x;
         viewState[13] = (short) y;
         return false;
      }
      // In modes 0 and 1 the visible tile range is the viewport divided by the cell size, rounded
      // outward to whole cells and clamped to the map; other modes treat the whole map as visible.
      if (viewParams[0] < 2) {
         viewState[2] = (short) ((screenOffset[0] - viewState[6]) / viewParams[10]);
         viewState[4] = (short) ((screenOffset[2] - viewState[6] + viewParams[10] - 1) / viewParams[10]);
         viewState[3] = (short) ((screenOffset[1] - viewState[7]) / viewParams[11]);
         viewState[5] = (short) ((screenOffset[3] - viewState[7] + viewParams[11] - 1) / viewParams[11]);
         if (viewState[2] < 0) {
            viewState[2] = 0;
         }
         if (viewState[3] < 0) {
            viewState[3] = 0;
         }
         if (viewState[5] > viewState[11]) {
            viewState[5] = viewState[11];
         }
         if (viewState[4] > viewState[10]) {
            viewState[4] = viewState[10];
         }
      } else {
         viewState[3] = 0;
         viewState[2] = 0;
         viewState[4] = viewState[10];
         viewState[5] = viewState[11];
      }
      viewState[12] = (short) x;
      viewState[13] = (short) y;
      // Bits 1 and 4 request a world and HUD repaint without bit 2, so scrolling alone does not
      // rebuild the sprite list.
      redrawFlags |= 5;
      return true;
   }

   // Inserts the sprite keeping sortedSprites ordered by sort key (binary search).
   final boolean addSprite(MapUnit sprite) {
      // Units outside screenOffset are not listed at all, so render only walks visible ones.
      if (!sprite.isVisibleIn(screenOffset)) {
         return false;
      }
      if (sortedSprites.size() == 0) {
         sortedSprites.addElement(sprite);
      } else if (sprite instanceof Projectile) {
         sortedSprites.addElement(sprite);
      } else {
         int key = sprite.getSortKey(viewParams[0]);
         int low = 0;
         int high = sortedSprites.size() - 1;
         int mid = (high + 0) / 2;
         // A key not above the first goes to the front and one not below the last goes to the end.
         // Otherwise the search narrows low and high until they are adjacent and inserts after
         // low, so an equal key lands after the element it matched.
         if (key <= ((MapUnit) sortedSprites.elementAt(0)).getSortKey(viewParams[0])) {
            sortedSprites.insertElementAt(sprite, 0);
         } else {
            if (key < ((MapUnit) sortedSprites.elementAt(high)).getSortKey(viewParams[0])) {
               while (high - low > 1) {
                  int midKey = ((MapUnit) sortedSprites.elementAt(mid)).getSortKey(viewParams[0]);
                  if (key == midKey) {
                     low = mid;
                     break;
                  }
                  if (key > midKey) {
                     low = mid;
                  } else {
                     high = mid;
                  }
                  mid = (low + high) / 2;
               }
               sortedSprites.insertElementAt(sprite, low + 1);
               return true;
            }
            sortedSprites.insertElementAt(sprite, high + 1);
         }
      }
      return true;
   }

   /**
    * Sends event and key to actors, then to secondary actors, stopping at the first unit whose
    * update returns true. Effects get event -1 only when no actor or secondary actor consumed the
    * event first.
    */
   private void notifyActors(int event, int key) {
      for (int i = 0; i < actors.size(); i++) {
         if (((MapUnit) actors.elementAt(i)).update(event, key)) {
            return;
         }
      }
      for (int i = 0; i < secondaryActors.size(); i++) {
         if (((MapUnit) secondaryActors.elementAt(i)).update(event, key)) {
            return;
         }
      }
      for (int i = 0; i < effects.size(); i++) {
         ((MapUnit) effects.elementAt(i)).update(-1, key);
      }
   }

   /**
    * Runs the commands for trigger in map script 0 with its own state, or in the global script
    * with the global state (slot 1) as both local and global. Nothing runs for a map trigger
    * before any map scripts are loaded.
    */
   private void showMessage(int trigger, boolean fromMap) {
      int globalState = packedValue(1, 0, false);
      if (fromMap) {
         if (mapScripts != null) {
            runScript(mapScripts[0], trigger, scriptState(-1, 0, 0, false), globalState, scriptTexts[0], null);
            return;
         }
      } else {
         runScript(mainCanvas.globalScript, trigger, globalState, globalState, mainCanvas.texts, null);
      }
   }

   /**
    * Only system action 4 does anything: if the prompt in checkSaveData is accepted, world assets
    * are swapped for menu assets, otherwise the canvas goes to state 101.
    */
   public final void handleKey(int index) {
      switch (mainCanvas.systemActions[index]) {
      case 0:
         return;
      case 1:
         return;
      case 2:
         return;
      case 3:
         return;
      case 4: {
         if (checkSaveData()) {
            unloadAssets();
            return;
         }
         mainCanvas.setState((byte) 101);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Frees world graphics and loads menu graphics, with progress updates between steps and garbage
    * collection after each batch of releases. The panel rect arrays and flags are dropped, so
    * loadAssets must rebuild them before the world is drawn again; offscreen is dropped too, so
    * render creates a fresh tile buffer.
    */
   public final void unloadAssets() {
      mainCanvas.setProgress(2);
      offscreen = null;
      mainCanvas.bindWorld(this);
      System.gc();
      mainCanvas.setProgress(20);
      mainCanvas.loadSpriteSet(10, mainCanvas.itemSprites, false);
      mainCanvas.loadSpriteSet(11, mainCanvas.tipSprites, false);
      mainCanvas.setProgress(60);
      mainCanvas.releaseVector(mainCanvas.hudSprites);
      mainCanvas.releaseVector(mainCanvas.iconSprites);
      mainCanvas.releaseVector(mainCanvas.cursorSprites);
      System.gc();
      mainCanvas.releaseVector(mainCanvas.soundSprites);
      mainCanvas.releaseVector(mainCanvas.effectSprites);
      for (int i = 0; i < mainCanvas.portraitSprites.length; i++) {
         mainCanvas.releaseVector(mainCanvas.portraitSprites[i]);
      }
      mainCanvas.releaseVector(mainCanvas.charSprites);
      mainCanvas.releaseVector(mainCanvas.panelSprites);
      mainCanvas.releaseVector(mainCanvas.buttonSprites);
      System.gc();
      mainCanvas.releaseVector(mainCanvas.uiSprites);
      mainPanelRects = null;
      listPanelRects = null;
      menuPanelRects = null;
      battlePanelRects = null;
      upgradePanelRects = null;
      refinePanelRects = null;
      shopPanelRects = null;
      trainPanelRects = null;
      alchemyPanelRects = null;
      enabledStages = null;
      forgePanelRects = null;
      enabledItems = null;
      dialogRects = null;
      extraRects = null;
      System.gc();
      mainCanvas.setProgress(80);
      mainCanvas.loadSpriteSet(12, mainCanvas.selectSprites, false);
      mainCanvas.loadSpriteSet(13, mainCanvas.bannerSprites, false);
      mainCanvas.loadSpriteSet(0, mainCanvas.loadSprites, true);
      mainCanvas.setState((byte) 100);
      mainCanvas.setProgress(-1);
   }

   /**
    * Advances one game frame and returns true only while paused. States 2, 1 and 3 fall through in
    * that order to run the entry scripts and end in 4; state 4 runs trigger 12 of script 1 and
    * moves to free play 6 unless that changed the map; states 7 to 10 run their own blocking
    * screen loops and then return to 6.
    */
   final boolean tick(int key) {
      if (paused) {
         return true;
      }
      // While locked by a script, the tick counter, the state and the countdowns do not advance.
      if (movementLocked) {
         return false;
      }
      counters[0]++;
      int state = packedValue(0, 0, false);
      if (needsReset) {
         needsReset = false;
         mainCanvas.clearKeys();
      }
      switch (state) {
      // First visit only: trigger 0 of map script 0 and of every object script from index 2 on.
      case 2:
         showMessage(0, true);
         for (int i = 2; i < mapScripts.length; i++) {
            runScript(mapScripts[i], 0, scriptState(-1, i, 0, false), 0, scriptTexts[i], null);
         }
      case 1:
         showMessage(1, true);
         notifyActors(1, 0);
         // Object scripts whose id no actor holds run trigger 1 here without a unit. count reaches
         // the actor total only when the inner loop never stopped on a matching attributes[7].
         for (int i = 2; i < mapScripts.length; i++) {
            int count = 0;
            for (int k = 0; k < actors.size() && i != ((MapUnit) actors.elementAt(k)).attributes[7]; k++) {
               count++;
            }
            if (count == actors.size()) {
               runScript(mapScripts[i], 1, scriptState(-1, i, 0, false), 0, scriptTexts[i], null);
            }
         }
         redrawFlags |= 7;
      case 3: {
         // Falls in from states 1 and 2 as well, so every map entry refreshes quest marks before
         // state 4.
         player.refreshQuestMarks();
         packedValue(0, 4, true);
         break;
      }
      case 4: {
         // If script 1 changed the map, enterMap has already set the entry state for the new map,
         // so free play is not forced over it.
         int mapBefore = packedValue(2, 0, false);
         if (mapScripts.length > 1) {
            runScript(mapScripts[1], 12, scriptState(-1, 1, 0, false), 0, scriptTexts[1], null);
         }
         if (mapBefore == packedValue(2, 0, false)) {
            packedValue(0, 6, true);
         }
         break;
      }
      case 5:
         return false;
      case 6:
         // When player.update returns true the frame ends there, before the countdowns and the
         // redraw.
         if (!player.update(-1, key)) {
            redrawFlags |= 5;
            player.tick();
            Hud.tick();
            notifyActors(-1, key);
            break;
         }
         return false;
      // Shop screen, run as its own loop with one refresh per 50 ms until backed out. Sub-mode 0
      // picks a category page, and each page change reloads the grid from that column of the shop
      // row; confirming enters sub-mode page + 1, a 5-column grid of items.
      case 7: {
         mainCanvas.tick = 0;
         redrawFlags = 127;
         mainCanvas.clearKeys();
         boolean running = true;
         counters[3] = 0;
         while (running) {
            mainCanvas.tick++;
            int pressed;
            // Keys are read once per pass and cleared after it, so a held key acts once per 50 ms
            // frame.
            if ((pressed = mainCanvas.pollKey()) != 0) {
               switch (subMode) {
               case 0: {
                  int previous = pageIndex;
                  pageIndex = mainCanvas.calcScroll(pageIndex, mainCanvas.splitLines(mainCanvas.texts[8]).length, pressed, 28);
                  if (previous != pageIndex) {
                     loadItemSlots(pageIndex, 25, mainCanvas.shopStock);
                  }
                  switch (pressed) {
                  case -8:
                  case -7:
                     pageIndex = 0;
                     running = false;
                     break;
                  case -6:
                  case -5:
                  case -4:
                  case 53:
                  case 54:
                     setMode(pageIndex + 1);
                     break;
                  default:
                     mainCanvas.clearKeys();
                     break;
                  }
                  break;
               }
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  // Pressing -3 or 52 in the first grid column returns to the category list; any
                  // other key moves the grid cursor, and the tooltip is rebuilt only when the
                  // cursor moved.
                  if (pressed != -3 && pressed != 52 || selection % 5 != 0) {
                     int previous = selection;
                     selection = GameCanvas.gridMove(selection, pressed, 15, 5, 5);
                     if (previous != selection) {
                        mainCanvas.showDialog(slotItems[selection], 0, upgradePanelRects[22] - upgradePanelRects[20] - 4);
                     }
                     switch (pressed) {
                     case -8:
                     case -7:
                        setMode(0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (slotItems[selection] > 0) {
                           dialogState = 0;
                           dialogOptions = mainCanvas.splitLines(mainCanvas.texts[9]);
                           switch (mainCanvas.runSelectMenu(dialogOptions)) {
                           case 0: {
                              // The price is item field 9. Buying needs stat 10 to be at least the
                              // price and a free bag slot, and each failure shows its own message
                              // line instead.
                              int price = player.readField(slotItems[selection], 9, null);
                              if (player.getStat(10) >= price) {
                                 if (!player.isBagFull()) {
                                    player.addValue(-price, 10);
                                    player.addItem(slotItems[selection], 0);
                                    break;
                                 }
                                 Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 8));
                                 break;
                              }
                              Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 13));
                              break;
                           }
                           default:
                              break;
                           }
                           dialogState = -1;
                        }
                        mainCanvas.clearKeys();
                        break;
                     default:
                        mainCanvas.clearKeys();
                        break;
                     }
                     break;
                  }
                  setMode(0);
                  break;
               default:
                  break;
               }
            }
            mainCanvas.clearKeys();
            // counters[3] counts frames in this screen and drives the blinking marker and tooltip
            // timeouts in the draw methods.
            counters[3]++;
            if (running) {
               mainCanvas.refresh();
               GameCanvas.sleep(50);
            }
         }
         mainCanvas.clearKeys();
         redrawFlags = 127;
         // Cleared so that the next shop or training screen allocates a grid of its own size.
         slotItems = null;
         packedValue(0, 6, true);
         return false;
      }
      // Training screen: same flow as the shop with 20-item pages, sub-modes 1 to 3 and a 4-row
      // grid, except that keys are ignored while the canvas is paused.
      case 8: {
         mainCanvas.tick = 0;
         redrawFlags = 127;
         mainCanvas.clearKeys();
         boolean running = true;
         counters[3] = 0;
         while (running) {
            mainCanvas.tick++;
            int pressed;
            if ((pressed = mainCanvas.pollKey()) != 0 && !mainCanvas.paused) {
               switch (subMode) {
               case 0: {
                  int previous = pageIndex;
                  pageIndex = mainCanvas.calcScroll(pageIndex, mainCanvas.splitLines(mainCanvas.texts[10]).length, pressed, 28);
                  if (previous != pageIndex) {
                     loadItemSlots(pageIndex, 20, mainCanvas.trainingStock);
                  }
                  switch (pressed) {
                  case -8:
                  case -7:
                     pageIndex = 0;
                     running = false;
                     break;
                  case -6:
                  case -5:
                  case -4:
                  case 53:
                  case 54:
                     setMode(pageIndex + 1);
                     break;
                  default:
                     mainCanvas.clearKeys();
                     break;
                  }
                  break;
               }
               case 1:
               case 2:
               case 3:
                  if (pressed != -3 && pressed != 52 || selection % 5 != 0) {
                     int previous = selection;
                     selection = GameCanvas.gridMove(selection, pressed, 15, 5, 4);
                     if (previous != selection) {
                        mainCanvas.showDialog(slotItems[selection], 0, trainPanelRects[22] - trainPanelRects[20] - 4);
                     }
                     switch (pressed) {
                     case -8:
                     case -7:
                        setMode(0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (slotItems[selection] > 0) {
                           dialogState = 0;
                           dialogOptions = mainCanvas.splitLines(mainCanvas.texts[9]);
                           switch (mainCanvas.runSelectMenu(dialogOptions)) {
                           case 0: {
                              int price = player.readField(slotItems[selection], 9, null);
                              if (player.getStat(10) >= price) {
                                 if (!player.isBagFull()) {
                                    player.addValue(-price, 10);
                                    player.addItem(slotItems[selection], 0);
                                    break;
                                 }
                                 Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 8));
                                 break;
                              }
                              Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 13));
                              break;
                           }
                           default:
                              break;
                           }
                           dialogState = -1;
                        }
                        mainCanvas.clearKeys();
                        break;
                     default:
                        mainCanvas.clearKeys();
                        break;
                     }
                     break;
                  }
                  setMode(0);
                  break;
               default:
                  break;
               }
            }
            mainCanvas.clearKeys();
            counters[3]++;
            if (running) {
               mainCanvas.refresh();
               GameCanvas.sleep(50);
            }
         }
         mainCanvas.clearKeys();
         redrawFlags = 127;
         slotItems = null;
         packedValue(0, 6, true);
         return false;
      }
      // Forge screen: pageIndex picks one of four stages and rebuilds its material tooltip on each
      // key. Confirming an affordable stage opens an inner loop that chooses one of seven
      // equipment slots.
      case 9: {
         mainCanvas.tick = 0;
         redrawFlags = 127;
         mainCanvas.clearKeys();
         boolean running = true;
         pageIndex = 0;
         counters[3] = 0;
         buildStageText();
         while (running) {
            mainCanvas.tick++;
            int pressed;
            if ((pressed = mainCanvas.pollKey()) != 0 && !mainCanvas.paused) {
               counters[3] = 0;
               pageIndex = mainCanvas.calcScroll(pageIndex, 4, pressed, 12);
               buildStageText();
               switch (pressed) {
               case -8:
               case -7:
                  pageIndex = 0;
                  running = false;
                  break;
               case -6:
               case -5:
               case 53:
                  if (enabledStages[pageIndex]) {
                     dialogState = 0;
                     dialogOptions = mainCanvas.splitLines(mainCanvas.texts[12]);
                     switch (mainCanvas.runSelectMenu(dialogOptions)) {
                     case 0: {
                        boolean choosing = true;
                        selectedSlot = 0;
                        // The equipment tooltip uses the width of panel box 10, and it is rebuilt
                        // only when the chosen slot changes.
                        int tipWidth = refinePanelRects[42] - refinePanelRects[40];
                        mainCanvas.showDialog(player.equipped[selectedSlot][0], player.equipped[selectedSlot][1], tipWidth);
                        while (choosing) {
                           int slotKey = mainCanvas.pollKey();
                           int previous = selectedSlot;
                           selectedSlot = mainCanvas.calcScroll(selectedSlot, 7, slotKey, 28);
                           if (previous != selectedSlot) {
                              mainCanvas.showDialog(player.equipped[selectedSlot][0], player.equipped[selectedSlot][1], tipWidth);
                           }
                           if (slotKey != 0 && !mainCanvas.paused) {
                              switch (slotKey) {
                              case -8:
                              case -7:
                                 choosing = false;
                                 break;
                              case -6:
                              case -5:
                              case 53:
                                 // Materials are used up before the roll, so a failed roll still
                                 // costs them. Success is randomInt(100) below
                                 // successRates[stage], e.g. 80 of the 100 values for stage 0; it
                                 // moves the item to level stage + 1, taking off the old level's
                                 // stats before adding the new ones, and an item already at that
                                 // level is left as it is.
                                 if (player.equipped[selectedSlot][0] != 0) {
                                    for (int k = 0; k < 3; k++) {
                                       int materialId = GameCanvas.tableCell(mainCanvas.forgeTable, pageIndex, k << 1, 0, null, false);
                                       int amount = GameCanvas.tableCell(mainCanvas.forgeTable, pageIndex, 1 + (k << 1), 0, null, false);
                                       System.out.println("armId= " + materialId);
                                       for (int n = 0; n < amount; n++) {
                                          player.consumeSlot(player.findSlot(materialId));
                                       }
                                    }
                                    if (randomInt(100) < successRates[pageIndex]) {
                                       if (player.equipped[selectedSlot][1] != (short) (1 + pageIndex)) {
                                          player.applyItemStats(player.equipped[selectedSlot][0], player.equipped[selectedSlot][1], true);
                                          player.equipped[selectedSlot][1] = (short) (1 + pageIndex);
                                          player.applyItemStats(player.equipped[selectedSlot][0], player.equipped[selectedSlot][1], false);
                                       }
                                       Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 11));
                                    } else {
                                       Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 12));
                                    }
                                    refreshForgeable();
                                    choosing = false;
                                 }
                                 break;
                              default:
                                 break;
                              }
                           }
                           mainCanvas.clearKeys();
                           mainCanvas.refresh();
                           GameCanvas.sleep(50);
                        }
                        selectedSlot = -1;
                        break;
                     }
                     default:
                        break;
                     }
                     dialogState = -1;
                  }
                  mainCanvas.clearKeys();
                  break;
               default:
                  mainCanvas.clearKeys();
                  break;
               }
            }
            mainCanvas.clearKeys();
            counters[3]++;
            if (running) {
               mainCanvas.refresh();
               GameCanvas.sleep(50);
            }
         }
         mainCanvas.clearKeys();
         redrawFlags = 127;
         packedValue(0, 6, true);
         return false;
      }
      // Alchemy screen; openChest blocks until it is closed, then free play resumes.
      case 10: {
         openChest();
         packedValue(0, 6, true);
         return false;
      }
      default:
         break;
      }
      // Slots 4 and 5 are countdown timers that fire event 8 when they reach zero.
      for (int i = 4; i <= 5; i++) {
         int remaining;
         if ((remaining = packedValue(i, 0, false)) > 0) {
            remaining--;
            packedValue(i, remaining, true);
            if (remaining <= 0) {
               showMessage(8, i == 5);
            }
         }
      }
      // Redraw bit 2 rebuilds the depth-sorted list from scratch, so units that moved are
      // reinserted at their new sort key.
      if (redrawFlags != 0) {
         if ((redrawFlags & 2) != 0) {
            sortedSprites.removeAllElements();
            addSprite(player);
            for (int i = 0; i < actors.size(); i++) {
               addSprite((MapUnit) actors.elementAt(i));
            }
            for (int i = 0; i < secondaryActors.size(); i++) {
               addSprite((MapUnit) secondaryActors.elementAt(i));
            }
            for (int i = 0; i < effects.size(); i++) {
               addSprite((MapUnit) effects.elementAt(i));
            }
         }
         mainCanvas.refresh();
      }
      return false;
   }

   /**
    * Returns true whenever state slot 0 holds anything other than free play (6).
    */
   protected final boolean isMapActive() {
      if (packedValue(0, 0, false) != 6) {
         return true;
      }
      return false;
   }

   /**
    * Clears all per-map states, counters and visit marks, creates the character and sets free
    * play. The global script's trigger 0 then runs before loadAssets, so any map it enters is
    * already loaded when the assets arrive.
    */
   final boolean startNewGame() {
      for (int i = 0; i < scriptStates.length; i++) {
         scriptStates[i] = null;
      }
      for (int i = 0; i < tileAux.length; i++) {
         tileAux[i] = null;
      }
      for (int i = 0; i < countdowns.length; i++) {
         countdowns[i] = null;
      }
      for (int i = 0; i < counters.length; i++) {
         counters[i] = 0;
      }
      for (int i = 0; i < mapVisited.length; i++) {
         mapVisited[i] = false;
      }
      player.newCharacter();
      paused = false;
      packedValue(0, 6, true);
      showMessage(0, false);
      loadAssets();
      player.clearTimers();
      ready = true;
      return true;
   }

   /**
    * Asks with text 12 of group 4 in mode 4; returns true if accepted, and otherwise clears HUD
    * messages.
    */
   final boolean checkSaveData() {
      if (mainCanvas.checkText(mainCanvas.getText(4, 12), 4)) {
         return true;
      }
      Hud.clear();
      return false;
   }

   final boolean confirmContinue() {
      if (mainCanvas.checkText(GameCanvas.lineAt(mainCanvas.texts[4], 7), 4)) {
         return true;
      }
      return false;
   }

   /**
    * Writes the whole game as one record, after deleting the store so that it holds only that
    * record. Order: validity flag, counters, visit marks, then for each map a length byte (0 for
    * none) followed by script states, countdowns and aux bytes, then the player, the actor total,
    * map-placed actors without a kind byte and later actors with one. Returns true only when the
    * record was added.
    */
   final boolean saveGame() {
      if (tileGrid == null) {
         return false;
      }
      boolean saved = false;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      try {
         try {
            out.writeBoolean(saveValid);
            GameCanvas.writeArray(out, counters, 1);
            GameCanvas.writeArray(out, mapVisited, 4);
            for (int i = 0; i < scriptStates.length; i++) {
               if (scriptStates[i] == null) {
                  out.writeByte(0);
               } else {
                  out.writeByte(scriptStates[i].length);
                  out.write(scriptStates[i]);
               }
            }
            for (int i = 0; i < countdowns.length; i++) {
               if (countdowns[i] == null) {
                  out.writeByte(0);
               } else {
                  out.writeByte(countdowns[i].length);
                  GameCanvas.writeArray(out, countdowns[i], 2);
               }
            }
            for (int i = 0; i < tileAux.length; i++) {
               if (tileAux[i] == null) {
                  out.writeByte(0);
               } else {
                  out.writeByte(tileAux[i].length);
                  out.write(tileAux[i]);
               }
            }
            player.writeState(out);
            out.writeInt(actors.size());
            // The first staticCount actors are rebuilt by enterMap on load, so only their state is
            // written.
            for (int i = 0; i < staticCount; i++) {
               ((MapUnit) actors.elementAt(i)).writeState(out);
            }
            // Later actors need a kind byte so that loadGame can choose MapUnit or Boss;
            // projectiles are not stored.
            for (int i = staticCount; i < actors.size(); i++) {
               MapUnit actor;
               if (!((actor = (MapUnit) actors.elementAt(i)) instanceof Projectile)) {
                  out.writeByte(actor.getKind());
                  actor.writeState(out);
               }
            }
            // Deleting throws when no store exists yet, and the surrounding empty catch lets the
            // save go on to create one.
            RecordStore.deleteRecordStore(recordStoreName);
         } catch (Exception ex) {
         }
         out.close();
         byte[] data = stream.toByteArray();
         // The store is closed in finally, so a failing addRecord does not leave it open.
         RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
         try {
            store.addRecord(data, 0, data.length);
            saved = true;
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception ex) {
      }
      return saved;
   }

   /**
    * Reads the first non-empty record in the order saveGame writes it, re-enters the saved map
    * with the player's position kept, and restores the actors. Returns true only when every step
    * through enterMap succeeded, and only then is the game unpaused.
    */
   final boolean loadGame(boolean unused) {
      mainCanvas.bindWorld(this);
      boolean loaded = false;
      loadAssets();
      try {
         needsReset = true;
         RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
         int recordId = 1;
         // Record ids start at 1; deleted or empty ids are skipped until a record with data is
         // found.
         while (recordId < store.getNextRecordID()) {
            byte[] record;
            if (store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
               recordId++;
               continue;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream in = new DataInputStream(stream);
            try {
               saveValid = in.readBoolean();
               counters = (int[]) GameCanvas.readArray(in, 0, 1);
               mapVisited = (boolean[]) GameCanvas.readArray(in, 0, 4);
               for (int i = 0; i < scriptStates.length; i++) {
                  byte length;
                  if ((length = in.readByte()) == 0) {
                     scriptStates[i] = null;
                  } else {
                     scriptStates[i] = new byte[length];
                     in.read(scriptStates[i]);
                  }
               }
               for (int i = 0; i < countdowns.length; i++) {
                  byte length;
                  if ((length = in.readByte()) == 0) {
                     countdowns[i] = null;
                  } else {
                     countdowns[i] = (short[]) GameCanvas.readArray(in, 0, 2);
                  }
               }
               for (int i = 0; i < tileAux.length; i++) {
                  byte length;
                  if ((length = in.readByte()) == 0) {
                     tileAux[i] = null;
                  } else {
                     tileAux[i] = new byte[length];
                     in.read(tileAux[i]);
                  }
               }
               player.readState(in);
               int savedCountdowns = counters[2];
               // Map -1 column keeps the position just read into the player, rather than spawning
               // it at a tile.
               if (enterMap(packedValue(2, 0, false), -1, -1, 0)) {
                  // enterMap stops the countdowns; the saved ones go on.
                  counters[2] = savedCountdowns;
                  int total = in.readInt();
                  // enterMap rebuilt the map-placed actors by the same tile scan, so the i-th
                  // saved state goes to the i-th actor.
                  for (int i = 0; i < actors.size(); i++) {
                     ((MapUnit) actors.elementAt(i)).readState(in);
                  }
                  System.out.println("load length=" + total + " " + actors.size());
                  // Actors beyond those are recreated from the kind byte, Boss for 50 or more.
                  // spawnAt resets the position, so the saved x and y are put back after it.
                  for (int i = actors.size(); i < total; i++) {
                     byte kind = in.readByte();
                     MapUnit actor;
                     if (kind < 50) {
                        actor = new MapUnit(this, 0, 0);
                     } else {
                        actor = new Boss(this, 0, 0);
                     }
                     actor.readState(in);
                     short x = actor.stats[0];
                     short y = actor.stats[1];
                     actor.spawnAt(actor.attributes[0], actor.attributes[1], actor.stats[6], actor.attributes[7], actor.attributes[11]);
                     actor.stats[0] = x;
                     actor.stats[1] = y;
                     actor.setAction(actor.attributes[8], 0);
                     actors.addElement(actor);
                     addSprite(actor);
                  }
                  scrollTo(player.stats[0], player.stats[1], false, true);
                  // State 3 makes the next tick refresh quest marks and run trigger 12 of script 1
                  // before free play.
                  packedValue(0, 3, true);
                  loaded = true;
                  paused = false;
               }
            } catch (Exception ex) {
               System.out.println(ex.toString());
            }
            in.close();
            // Only one record is read; the loop is left after the first one with data.
            break;
         }
         store.closeRecordStore();
         return loaded;
      } catch (Exception ex) {
      }
      return loaded;
   }

   /**
    * True when the store already exists, since opening with create set to false throws otherwise.
    */
   public final boolean hasSaveRecord() {
      RecordStore store;
      try {
         store = RecordStore.openRecordStore(recordStoreName, false);
      } catch (Exception ex) {
         return false;
      }
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      }
      return true;
   }

   /**
    * Removes the save record when it is the only one, then deletes the store; any failure is
    * ignored.
    */
   public final void deleteSave() {
      if (!hasSaveRecord()) {
         return;
      }
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(recordStoreName, false)).getNumRecords() == 1) {
            store.deleteRecord(1);
         }
         store.closeRecordStore();
         RecordStore.deleteRecordStore(recordStoreName);
      } catch (Exception ex) {
      }
   }

   /**
    * Returns a value from 0 to bound - 1 taken from the absolute value of the next random int, and
    * 0 for a bound of 0 or less.
    */
   protected final int randomInt(int bound) {
      int value = Math.abs(random.nextInt());
      int result;
      if (bound > 0) {
         result = value % bound;
      } else {
         result = 0;
      }
      return result;
   }

   /**
    * Draws one frame. While a map change is pending nothing is drawn. With redraw bit 1 or 2 set
    * it paints the tiles from the cached buffer, then decorations and units in depth order, then
    * overlays; the HUD follows when bit 4 is set in free play, and any script animation comes
    * last.
    */
   final void render(Graphics g) {
      if (needsReset) {
         return;
      }
      // While Hud.state is 0 the world is repainted on every frame.
      if (Hud.state == 0) {
         redrawFlags |= 3;
      }
      if ((redrawFlags & 3) != 0) {
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.translate(screenOffset[4], screenOffset[5]);
         // While autoAttack is set outside a script, the map area is left black and decorations
         // are skipped.
         if (SkillManager.autoAttack && !inScript) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         } else {
            int scrollX = -viewState[6];
            int scrollY = -viewState[7];
            drawnCount = 0;
            // The tile layer is cached in a wrapping offscreen buffer one cell larger than the screen.
            if (offscreen == null) {
               cellWidth = (short) tileSize[0];
               cellHeight = (short) tileSize[1];
               cellHalfW = (short) (cellWidth / 2);
               cellHalfH = (short) (cellHeight / 2);
               // E.g. a 240 by 320 screen with 24-pixel cells gives colCount 10 and rowCount 14
               // (320 / 24 rounded up) and a buffer of 11 by 15 cells, i.e. 264 by 360 pixels,
               // with one spare cell each way for the column or row being scrolled in.
               colCount = GameCanvas.screenWidth / cellWidth + (GameCanvas.screenWidth % cellWidth == 0 ? 0 : 1);
               rowCount = GameCanvas.screenHeight / cellHeight + (GameCanvas.screenHeight % cellHeight == 0 ? 0 : 1);
               bufferWidth = (short) ((GameCanvas.screenWidth / cellWidth + 1 + (GameCanvas.screenWidth % cellWidth == 0 ? 0 : 1)) * cellWidth);
               bufferHeight = (short) ((GameCanvas.screenHeight / cellHeight + 1 + (GameCanvas.screenHeight % cellHeight == 0 ? 0 : 1)) * cellHeight);
               clipRect = new short[4];
               clipRect[0] = 0;
               clipRect[1] = 0;
               clipRect[2] = bufferWidth;
               clipRect[3] = bufferHeight;
               offscreen = Image.createImage(bufferWidth, bufferHeight);
               offscreenGraphics = offscreen.getGraphics();
               offscreenValid = false;
            }
            // scrollX and scrollY are the map coordinates at the screen's top-left corner, so this
            // divides them into the first visible cell.
            viewStartCol = scrollX / tileSize[0];
            viewEndCol = viewStartCol + colCount;
            viewStartRow = scrollY / tileSize[1];
            viewEndRow = viewStartRow + rowCount;
            if (!offscreenValid) {
               offscreenGraphics.setColor(0);
               offscreenGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
               drawMapTiles(offscreenGraphics, viewStartCol, viewStartRow, viewEndCol, viewEndRow);
               lastStartCol = viewStartCol;
               lastStartRow = viewStartRow;
               lastEndCol = viewEndCol;
               lastEndRow = viewEndRow;
               offscreenValid = true;
            }
            // When the first visible column changed, only the columns that came into view are
            // drawn into the buffer, e.g. moving right draws lastEndCol + 1 to viewEndCol.
            if (lastStartCol != viewStartCol) {
               if (lastStartCol < viewStartCol) {
                  repaintFrom = lastEndCol + 1;
                  repaintTo = viewEndCol;
               } else {
                  repaintFrom = viewStartCol;
                  repaintTo = lastStartCol - 1;
               }
               drawMapTiles(offscreenGraphics, repaintFrom, viewStartRow, repaintTo, viewEndRow);
               lastStartCol = viewStartCol;
               lastEndCol = viewEndCol;
            }
            // Rows are handled the same way after columns, using the already updated column range.
            if (lastStartRow != viewStartRow) {
               if (lastStartRow < viewStartRow) {
                  repaintFrom = lastEndRow + 1;
                  repaintTo = viewEndRow;
               } else {
                  repaintFrom = viewStartRow;
                  repaintTo = lastStartRow - 1;
               }
               drawMapTiles(offscreenGraphics, viewStartCol, repaintFrom, viewEndCol, repaintTo);
               lastStartRow = viewStartRow;
               lastEndRow = viewEndRow;
            }
            // The screen's top-left lands at (offsetX, offsetY) in the buffer, and when the screen
            // crosses the buffer's right or bottom edge it is copied in two or four pieces. E.g.
            // buffer 264, screen 240, scrollX 100: endOffsetX = 340 % 264 = 76, so buffer x 100 to
            // 264 goes to screen 0 to 164 and buffer x 0 to 76 to screen 164 to 240.
            offsetX = scrollX % bufferWidth;
            offsetY = scrollY % bufferHeight;
            endOffsetX = (scrollX + GameCanvas.screenWidth) % bufferWidth;
            endOffsetY = (scrollY + GameCanvas.screenHeight) % bufferHeight;
            if (endOffsetX > offsetX) {
               if (endOffsetY > offsetY) {
                  drawTileImage(g, offsetX, offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0);
               } else {
                  drawTileImage(g, offsetX, offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight - endOffsetY, 0, 0);
                  drawTileImage(g, offsetX, 0, GameCanvas.screenWidth, endOffsetY, 0, 0 + GameCanvas.screenHeight - endOffsetY);
               }
            } else if (endOffsetY > offsetY) {
               drawTileImage(g, offsetX, offsetY, GameCanvas.screenWidth - endOffsetX, GameCanvas.screenHeight, 0, 0);
               drawTileImage(g, 0, offsetY, endOffsetX, GameCanvas.screenHeight, GameCanvas.screenWidth - endOffsetX, 0);
            } else {
               drawTileImage(g, offsetX, offsetY, GameCanvas.screenWidth - endOffsetX, GameCanvas.screenHeight - endOffsetY, 0, 0);
               drawTileImage(g, offsetX, 0, GameCanvas.screenWidth - endOffsetX, endOffsetY, 0, 0 + GameCanvas.screenHeight - endOffsetY);
               drawTileImage(g, 0, offsetY, endOffsetX, GameCanvas.screenHeight - endOffsetY, GameCanvas.screenWidth - endOffsetX, 0);
               drawTileImage(g, 0, 0, endOffsetX, endOffsetY, GameCanvas.screenWidth - endOffsetX, 0 + GameCanvas.screenHeight - endOffsetY);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }
         // Decorations and units are drawn by walking cells four beyond the visible range on each
         // side: rows top to bottom and, within a row, columns right to left, with each step
         // moving the screen point by the projection coefficients.
         if (tileGrid != null) {
            int endCol;
            if ((endCol = viewState[4] + 4) > tileGrid[0].length) {
               endCol = tileGrid[0].length;
            }
            int startCol;
            if ((startCol = viewState[2] - 4) < 0) {
               startCol = 0;
            }
            int endRow;
            if ((endRow = viewState[5] + 4) > tileGrid.length) {
               endRow = tileGrid.length;
            }
            int startRow;
            if ((startRow = viewState[3] - 4) < 0) {
               startRow = 0;
            }
            // The walk starts at the last column of the first row; gridToScreen gives its centre,
            // offset by the scroll.
            gridToScreen(endCol - 1, startRow, viewState);
            int rowX = viewState[0] + viewState[6];
            int rowY = viewState[1] + viewState[7];
            int next = 0;
            for (int row = startRow; row < endRow; row++) {
               int x = rowX;
               int y = rowY;
               for (int col = endCol - 1; col >= startCol; col--) {
                  int decor;
                  if ((!SkillManager.autoAttack || inScript) && (decor = tileGrid[row][col] >> viewParams[2] & bitMasks[1]) > 0) {
                     mainCanvas.drawAnimFrame(g, mainCanvas.actorAnimations[indexTables[0][decor - 1]][0], x, y, counters[0] >> 2, -1, screenOffset);
                  }
                  MapUnit sprite;
                  // sortedSprites is consumed in order alongside the walk: each unit whose row is
                  // earlier, or on this row at this column or to its right, is drawn before the
                  // walk moves on, so nearer units cover farther ones. The first projectile ends
                  // this consumption.
                  for (; next < sortedSprites.size() && !((sprite = (MapUnit) sortedSprites.elementAt(next)) instanceof Projectile) && sprite.attributes[1] <= row
                        && (sprite.attributes[1] != row || sprite.attributes[0] >= col); next++) {
                     sprite.draw(g, screenOffset);
                  }
                  x -= viewParams[6];
                  y += viewParams[7];
               }
               rowX += viewParams[9];
               rowY += viewParams[8];
            }
            // Overlays go on top of every listed unit, so they are never covered by a neighbouring
            // unit.
            for (int i = 0; i < sortedSprites.size(); i++) {
               ((MapUnit) sortedSprites.elementAt(i)).drawOverlay(g, screenOffset);
            }
            // Units the walk did not reach, including all projectiles at the end of the list, are
            // drawn last.
            for (int i = next; i < sortedSprites.size(); i++) {
               ((MapUnit) sortedSprites.elementAt(i)).draw(g, screenOffset);
            }
         }
         g.translate(-screenOffset[4], -screenOffset[5]);
      }
      // The player panel and HUD are drawn when bit 4 is set in state 6 or above, and also
      // whenever the player's action is -1.
      if ((redrawFlags & 4) != 0 && packedValue(0, 0, false) >= 6 || player.stats[5] == -1) {
         player.draw(g);
         Hud.render(g);
      }
      // Frame animIndex / 2 makes each animation frame last two refreshes, matching the loop in
      // runScript.
      if (animFrame != null) {
         mainCanvas.drawAnimFrame(g, animFrame, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, animIndex / 2, -1, screenOffset);
      }
      // Every request is consumed by this frame; callers set bits again when something changes.
      redrawFlags = 0;
   }

   /**
    * Builds hintLines for one quest row: columns 1 to 4 hold a kill counter id, the kills needed,
    * an item id and the items needed. With no requirement the text is only wrapped; otherwise the
    * progress, capped at what is needed, is appended to the third line, e.g. 7 kills of 5 needed
    * shows 5/5.
    */
   private void loadHint(String text, int row, Vector table) {
      if (text == null) {
         return;
      }
      int countId = GameCanvas.tableCell(table, row, 1, 0, null, false);
      int countNeeded = GameCanvas.tableCell(table, row, 2, 0, null, false);
      int pointId = GameCanvas.tableCell(table, row, 3, 0, null, false);
      int pointsNeeded = GameCanvas.tableCell(table, row, 4, 0, null, false);
      if (countId == -1 && pointId == -1 || countNeeded == 0 && pointsNeeded == 0) {
         hintLines = mainCanvas.wrapWithMarkup(text, '|', menuPanelRects[6] - menuPanelRects[4] - 10);
         return;
      }
      hintLines = mainCanvas.splitLines(text);
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < hintLines.length; i++) {
         buffer.append(hintLines[i]);
         if (i == 2) {
            if (countNeeded > 0) {
               buffer.append("   " + (SkillManager.killCounts[countId] > countNeeded ? countNeeded : SkillManager.killCounts[countId]) + "/" + countNeeded);
            }
            if (pointsNeeded > 0) {
               buffer.append("   " + (player.itemCount(pointId) > pointsNeeded ? pointsNeeded : player.itemCount(pointId)) + "/" + pointsNeeded);
            }
         }
         buffer.append("\n");
      }
      hintLines = mainCanvas.wrapWithMarkup(buffer.toString().trim(), '|', menuPanelRects[6] - menuPanelRects[4] - 10);
   }

   /**
    * Reads or writes state index of map mapId, where a negative mapId means the current map. A map
    * without states gets readMapLength + 1 entries, all 1, plus a countdown array if it had none.
    * An index outside the array reads as 8, which runScript treats as disabled; a write returns 0.
    */
   final byte scriptState(int mapId, int index, int value, boolean write) {
      if (mapId < 0) {
         mapId = packedValue(2, 0, false);
      }
      byte[] states;
      if ((states = scriptStates[mapId]) == null) {
         int count;
         byte[] created;
         if ((count = mainCanvas.readMapLength(mapId, this)) > 0) {
            scriptStates[mapId] = new byte[count + 1];
            if (countdowns[mapId] == null) {
               countdowns[mapId] = new short[count + 1];
            }
            for (int i = 0; i < scriptStates[mapId].length; i++) {
               scriptStates[mapId][i] = 1;
            }
            created = scriptStates[mapId];
         } else {
            created = null;
         }
         states = created;
      }
      if (index >= 0 && index < states.length) {
         if (write) {
            states[index] = (byte) value;
            return 0;
         }
         return states[index];
      }
      return 8;
   }

   // Slots 0-3 are bytes packed into counters[1]; higher slots are 16-bit fields in counters[2].
   static int packedValue(int slot, int value, boolean write) {
      int result = 0;
      if (write) {
         if (slot < 4) {
            // Shift counts on int are taken mod 32, so slot 4's shift of 64 acts as 0 and slot 5's
            // 80 as 16: slot 4 is the low half of counters[2] and slot 5 the high half, while slot
            // 2 is bits 16-23 of counters[1]. The written value is not masked, so it must fit its
            // field or it spills into the slots above.
            int shift = slot << 3;
            counters[1] &= ~(255 << shift);
            counters[1] |= value << shift;
         } else {
            int shift = slot << 4;
            counters[2] &= ~(65535 << shift);
            counters[2] |= value << shift;
         }
      } else if (slot < 4) {
         result = counters[1] >> (slot << 3) & 0xff;
      } else {
         result = counters[2] >> (slot << 4) & 0xffff;
      }
      return result;
   }

   /**
    * Pans the camera centre in viewState[12] and [13] toward cell (col, row), or to the player
    * when both are 0, by speed pixels per axis per frame without overshooting, blocking with a 50
    * ms refresh per step. E.g. speed 16 from x 100 to 140 passes 116, 132 and 140, three frames. A
    * coordinate of -1 skips the pan.
    */
   private void scrollCamera(int speed, int col, int row) {
      if (col != -1 && row != -1) {
         short[] target = new short[2];
         if (col == 0 && row == 0) {
            target[0] = player.stats[0];
            target[1] = player.stats[1];
         } else {
            gridToScreen(col, row, target);
         }
         while (target[0] != viewState[12] || target[1] != viewState[13]) {
            if (viewState[12] > target[0]) {
               viewState[12] -= speed;
               if (viewState[12] < target[0]) {
                  viewState[12] = target[0];
               }
            }
            if (viewState[12] < target[0]) {
               viewState[12] += speed;
               if (viewState[12] > target[0]) {
                  viewState[12] = target[0];
               }
            }
            if (viewState[13] > target[1]) {
               viewState[13] -= speed;
               if (viewState[13] < target[1]) {
                  viewState[13] = target[1];
               }
            }
            if (viewState[13] < target[1]) {
               viewState[13] += speed;
               if (viewState[13] > target[1]) {
                  viewState[13] = target[1];
               }
            }
            // scrollTo is forced so the visible range is recomputed at every step, and the sprite
            // list is rebuilt because units enter and leave the viewport while panning.
            scrollTo(viewState[12], viewState[13], false, true);
            redrawFlags = 1;
            if (redrawFlags != 0) {
               sortedSprites.removeAllElements();
               addSprite(player);
               for (int i = 0; i < actors.size(); i++) {
                  addSprite((MapUnit) actors.elementAt(i));
               }
               for (int i = 0; i < secondaryActors.size(); i++) {
                  addSprite((MapUnit) secondaryActors.elementAt(i));
               }
               redrawFlags = 1;
               mainCanvas.refresh();
               GameCanvas.sleep(50);
            }
         }
      }
   }

   /**
    * Draws the menu page pageIndex + 1: 1 player stats, 2 the equipment and bag grid, 3 the params
    * with hotkey marks, 4 the quest list, 5 one box per line of texts[1]. Box k spans rects[4k] to
    * rects[4k + 3]; since << binds looser than +, an index such as stat + 10 << 2 means (stat +
    * 10) * 4.
    */
   final void renderMenu(Graphics g) {
      switch (pageIndex + 1) {
      case 1: {
         short[] rects = mainPanelRects;
         if (mainCanvas.uiSprites != null) {
            g.setColor(palette[0]);
            g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
            g.setColor(palette[paletteFill]);
            g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
            g.fillRect(rects[8], rects[9], rects[10] - rects[8], rects[11] - rects[9]);
            g.setColor(palette[paletteEdge]);
            g.fillRect(rects[12], rects[13], rects[14] - rects[12], rects[15] - rects[13]);
            g.setColor(palette[paletteAccent]);
            g.fillRect(rects[16], rects[17], rects[18] - rects[16], rects[19] - rects[17]);
            g.setColor(palette[paletteFill]);
            g.fillRect(rects[20], rects[21], rects[22] - rects[20], rects[23] - rects[21]);
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
            // The marker sprite switches between frames 22 and 23 every 3 frames while sub-mode 0
            // is active, and stays at 22 otherwise.
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[rects.length - 2], rects[rects.length - 1],
                  subMode == 0 && counters[3] / 3 % 2 != 0 ? 23 : 22, -1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[28], rects[29], rects[30], rects[31]}, player.getStat(9), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[32], rects[33], rects[34], rects[35]}, player.getStat(5), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[36], rects[37], rects[38], rects[39]}, player.getStat(6), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[40], rects[41], rects[42], rects[43]}, player.getStat(7), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[44], rects[45], rects[46], rects[47]}, player.getStat(8), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[48], rects[49], rects[50], rects[51]}, player.getStat(10), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[52], rects[53], rects[54], rects[55]}, player.getStat(2), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[56], rects[57], rects[58], rects[59]}, player.getStat(3), 1);
            mainCanvas.drawNumberAligned(g, new short[]{rects[60], rects[61], rects[62], rects[63]}, player.getStat(12), 1);
            mainCanvas.drawNumberAligned(g, new short[]{rects[64], rects[65], rects[66], rects[67]}, player.getStat(13), 1);
            mainCanvas.drawNumberDefault(g, new short[]{rects[68], rects[69], rects[70], rects[71]}, player.getStat(0), 8);
            mainCanvas.drawNumberDefault(g, new short[]{rects[72], rects[73], rects[74], rects[75]}, player.getStat(19), 4);
            mainCanvas.drawNumberDefault(g, new short[]{rects[76], rects[77], rects[78], rects[79]}, player.getStat(1), 8);
            mainCanvas.drawNumberDefault(g, new short[]{rects[80], rects[81], rects[82], rects[83]}, player.getStat(20), 4);
            mainCanvas.drawNumberDefault(g, new short[]{rects[84], rects[85], rects[86], rects[87]}, player.getStat(4), 8);
            mainCanvas.drawNumberDefault(g, new short[]{rects[88], rects[89], rects[90], rects[91]}, player.getStat(21), 4);
            mainCanvas.drawNumberDefault(g, new short[]{rects[92], rects[93], rects[94], rects[95]}, player.getStat(11), 4);
            if (selection >= 0) {
               mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[96 + (selection << 1)], rects[97 + (selection << 1)], 12, 0);
               g.setClip(rects[24], rects[25], rects[26] - rects[24], rects[27] - rects[25]);
               int areaWidth = rects[26] - rects[24];
               int textWidth = g.getFont().stringWidth(GameCanvas.lineAt(mainCanvas.texts[22], selection));
               // Text wider than its box scrolls back and forth: scroll runs from 0 to 2 * range
               // and is reflected past range, since scroll - range << 1 means (scroll - range) *
               // 2. E.g. with range 20 and counter 25, scroll becomes 25 - 10 = 15.
               int scroll = 0;
               if (textWidth > areaWidth) {
                  int range = textWidth - areaWidth;
                  if ((scroll = counters[3] % (range << 1)) > range) {
                     scroll -= scroll - range << 1;
                  }
               }
               mainCanvas.drawColoredText(g, rects[24] - scroll, (rects[25] + rects[27]) / 2, GameCanvas.lineAt(mainCanvas.texts[22], selection), 16, 0,
                     palette[paletteSelect], palette[paletteSelect]);
            }
         }
         break;
      }
      case 2: {
         // This page asks for a full redraw on every frame while it is shown.
         redrawFlags = 127;
         short[] rects = shopPanelRects;
         if (mainCanvas.uiSprites != null) {
            g.setColor(palette[0]);
            g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
            g.setColor(palette[paletteFill]);
            g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[92], rects[93], subMode == 0 && counters[3] / 3 % 2 != 0 ? 23 : 22, -1);
            int cellW = rects[34] - rects[32];
            int cellH = rects[35] - rects[33];
            int cols = (rects[38] - rects[36]) / cellW;
            int rows = (rects[39] - rects[37]) / cellH;
            int selRow = -1;
            int selCol = -1;
            for (int r = 0; r < rows; r++) {
               for (int c = 0; c < cols; c++) {
                  // Bag selections start at 6, so the bag slot under the cursor is selection - 6;
                  // rows scrolled off the top are added through scrollRow.
                  int slot = c + cols * (r + scrollRow);
                  g.setColor(palette[paletteGrid]);
                  if (selection - 6 == slot) {
                     selRow = r;
                     selCol = c;
                  }
                  g.drawRect(rects[32] + c * cellW, rects[33] + r * cellH, rects[34] - rects[32], rects[35] - rects[33]);
                  if (slot < SkillManager.maxSlots && player.slots[slot][0] > 0) {
                     mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[32] + c * cellW + cellW / 2, rects[33] + r * cellH + cellH / 2,
                           11, player.readField(player.slots[slot][0], 2, null) - 1);
                     if (SkillManager.hotkeys[4] != -1) {
                        mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[32] + SkillManager.hotkeys[4] % cols * cellW,
                              rects[33] + (SkillManager.hotkeys[4] / cols - scrollRow) * cellH, 10, 25);
                     }
                     // Items whose kind is above 8 also show their count from slots[slot][1],
                     // drawn as sprite frame count + 11.
                     if (player.itemKind(player.slots[slot][0]) > 8) {
                        mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[rects.length - 4] + c * cellW,
                              rects[rects.length - 3] + r * cellH, 10, player.slots[slot][1] + 11);
                     }
                  }
               }
            }
            if (slotCount > 6) {
               drawPanelBox(g, rects[88], rects[89], rects[90] - rects[88], rects[91] - rects[89], 1, selectedRow - 3, slotCount - 3 - 1, 0);
            }
            for (int stat = 0; stat < 6; stat++) {
               g.setColor(palette[paletteAccent]);
               g.fillRect(rects[stat + 10 << 2] - 15, rects[(stat + 10 << 2) + 1],
                     rects[(stat + 10 << 2) + 2] - rects[stat + 10 << 2] + 25,
                     rects[(stat + 10 << 2) + 3] - rects[(stat + 10 << 2) + 1]);
               int base = stat + 16 << 2;
               // statDelta, from computeStatDelta, shows the current value and the change with an
               // up or down arrow beside each stat the item would alter; stats 4 and 5 use the
               // aligned number style.
               if (statDelta != null && statDelta[stat] != 0) {
                  int arrow = statDelta[stat] > 0 ? 46 : 57;
                  if (stat < 4) {
                     mainCanvas.drawNumberDefault(g, new short[]{(short) (rects[base] - 15), rects[base + 1], (short) (rects[base + 2] - 15), rects[base + 3]},
                           player.getStat(statIds[stat]), 4);
                     mainCanvas.drawNumberWithOffset(g, new short[]{(short) (rects[base] + 15), rects[base + 1], (short) (rects[base + 2] + 15), rects[base + 3]},
                           Math.abs(statDelta[stat]), 8, arrow);
                  } else {
                     mainCanvas.drawNumberAligned(g, new short[]{(short) (rects[base] - 15), rects[base + 1], (short) (rects[base + 2] - 15), rects[base + 3]},
                           player.getStat(statIds[stat]), 4);
                     mainCanvas.drawNumber(g, new short[]{(short) (rects[base] + 15), rects[base + 1], (short) (rects[base + 2] + 15), rects[base + 3]},
                           Math.abs(statDelta[stat]), 8, arrow);
                  }
                  mainCanvas.drawNumberWithOffset(g, new short[]{rects[base], rects[base + 1], rects[base + 2], rects[base + 3]}, 0, 1,
                        statDelta[stat] > 0 ? 68 : 69);
               } else if (stat < 4) {
                  mainCanvas.drawNumberDefault(g, new short[]{rects[base], rects[base + 1], rects[base + 2], rects[base + 3]}, player.getStat(statIds[stat]), 1);
               } else {
                  mainCanvas.drawNumberAligned(g, new short[]{rects[base], rects[base + 1], rects[base + 2], rects[base + 3]}, player.getStat(statIds[stat]), 1);
               }
            }
            int eqCol = -1;
            int eqRow = -1;
            for (int r = 0; r < 3; r++) {
               for (int c = 0; c < 2; c++) {
                  int slot = c + r * 2;
                  g.setColor(palette[paletteAccent]);
                  g.fillRect(slot % 2 == 0 ? rects[16] : rects[20], rects[(slot + 2 << 2) + 1],
                        rects[(slot + 2 << 2) + 2] - rects[slot + 2 << 2], rects[(slot + 2 << 2) + 3] - rects[(slot + 2 << 2) + 1]);
                  if (selection == slot) {
                     eqCol = c;
                     eqRow = r;
                  }
                  g.setColor(palette[paletteGrid]);
                  g.drawRect(slot % 2 == 0 ? rects[16] : rects[20], rects[(slot + 2 << 2) + 1],
                        rects[(slot + 2 << 2) + 2] - rects[slot + 2 << 2], rects[(slot + 2 << 2) + 3] - rects[(slot + 2 << 2) + 1]);
                  if (player.equipped[slot][0] != 0) {
                     mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, (slot % 2 == 0 ? rects[16] : rects[20]) + cellW / 2,
                           rects[(slot + 2 << 2) + 1] + cellH / 2, 11, player.readField(player.equipped[slot][0], 2, null) - 1);
                  }
               }
            }
            if (eqRow != -1 && eqCol != -1) {
               // The outline colour steps from paletteSelect by the selected item's level, read
               // from equipped[selection][1].
               g.setColor(palette[paletteSelect + player.equipped[selection][1]]);
               g.drawRect(selection % 2 == 0 ? rects[16] : rects[20], rects[(2 + selection << 2) + 1],
                     rects[(2 + selection << 2) + 2] - rects[2 + selection << 2], rects[(2 + selection << 2) + 3] - rects[(2 + selection << 2) + 1]);
               if (counters[3] < 30 && tipLines != null) {
                  g.setColor(palette[paletteTipFill]);
                  int tipX = rects[eqCol + 2 + eqRow * 2 << 2] + cellW / 2;
                  int tipY = rects[(eqCol + 2 + eqRow * 2 << 2) + 1] + cellH / 2;
                  int tipW = (rects[2] - rects[0] >> 1) + 8;
                  // The tooltip opens to the left or upward when its anchor lies past the panel's
                  // last point, so it stays inside the panel.
                  int left = tipX > rects[rects.length - 2] ? tipX - tipW : tipX;
                  int top = tipY > rects[rects.length - 1] ? tipY - tipLines.length * mainCanvas.lineHeight : tipY;
                  g.fillRect(left, top, tipW, tipLines.length * mainCanvas.lineHeight);
                  for (int k = 0; k < tipLines.length; k++) {
                     mainCanvas.drawMarkupText(g, tipLines[k], left + 2, top + k * mainCanvas.lineHeight, 0, palette[paletteTextLight]);
                  }
                  g.setColor(palette[paletteFrame]);
                  g.drawRect(left, top, tipW, tipLines.length * mainCanvas.lineHeight);
               }
            }
            if (selCol != -1 && selRow != -1) {
               g.setColor(palette[paletteSelect + (selCol + cols * selRow < SkillManager.maxSlots ? player.slots[selCol + cols * selRow][2] : (short) 0)]);
               g.drawRect(rects[32] + selCol * cellW, rects[33] + selRow * cellH, rects[34] - rects[32], rects[35] - rects[33]);
               if (counters[3] < 30 && tipLines != null) {
                  g.setColor(palette[paletteTipFill]);
                  int tipX = rects[32] + selCol * cellW + cellW / 2;
                  int tipY = rects[33] + selRow * cellH + cellH / 2;
                  int tipW = (rects[2] - rects[0] >> 1) + 8;
                  int left = tipX > rects[rects.length - 2] ? tipX - tipW : tipX;
                  int top = tipY > rects[rects.length - 1] ? tipY - tipLines.length * mainCanvas.lineHeight : tipY;
                  g.fillRect(left, top, tipW, tipLines.length * mainCanvas.lineHeight);
                  g.setColor(palette[paletteFrame]);
                  g.drawRect(left, top, tipW, tipLines.length * mainCanvas.lineHeight);
                  for (int k = 0; k < tipLines.length; k++) {
                     mainCanvas.drawColoredText(g, left + 2, top + k * mainCanvas.lineHeight, tipLines[k], 0, 0, palette[paletteTextLight],
                           palette[paletteTextLight]);
                  }
               }
            }
         }
         break;
      }
      case 3: {
         short[] rects = battlePanelRects;
         if (mainCanvas.uiSprites != null) {
            g.setColor(palette[0]);
            g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, -1);
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[rects.length - 2], rects[rects.length - 1],
                  subMode == 0 && counters[3] / 3 % 2 != 0 ? 23 : 22, -1);
            // params.length - 2 boxes are drawn, each showing params[i][2]; the box under the
            // cursor is outlined twice.
            for (int i = 0; i < player.params.length - 2; i++) {
               int box = 1 + (i << 1) << 2;
               g.setColor(palette[selection == i ? paletteCursor : paletteGrid]);
               g.drawRect(rects[box], rects[box + 1], rects[box + 2] - rects[box], rects[box + 3] - rects[box + 1]);
               if (selection == i) {
                  g.drawRect(rects[box] - 1, rects[box + 1] - 1, rects[box + 2] - rects[box] + 2, rects[box + 3] - rects[box + 1] + 2);
               }
               int value = 2 + (i << 1) << 2;
               mainCanvas.drawNumberDefault(g, new short[]{rects[value], rects[value + 1], rects[value + 2], rects[value + 3]}, player.params[i][2], 1);
            }
            // Each hotkey that is set marks the box of the entry it points to, with sprite frame
            // 21 plus the hotkey index.
            for (int i = 0; i < SkillManager.hotkeys.length - 1; i++) {
               if (SkillManager.hotkeys[i] != -1) {
                  mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[1 + (SkillManager.hotkeys[i] << 1) << 2],
                        rects[(1 + (SkillManager.hotkeys[i] << 1) << 2) + 1], 10, i + 21);
               }
            }
            mainCanvas.drawNumberDefault(g, new short[]{rects[100], rects[101], rects[102], rects[103]}, player.getStat(15), 4);
            // The tooltip shows for 100 frames after the last key, in the upper box for the first
            // six entries and the lower box for the rest, scrolling when taller than the box.
            if (selection >= 0 && counters[3] < 100 && tipLines != null) {
               g.setColor(palette[paletteTipFill]);
               int scroll = 0;
               short left;
               short top;
               int width;
               int height;
               if (selection < 6) {
                  left = rects[104];
                  top = rects[105];
                  width = rects[106] - rects[104];
                  height = rects[107] - rects[105];
               } else {
                  left = rects[108];
                  top = rects[109];
                  width = rects[110] - rects[108];
                  height = rects[111] - rects[109];
               }
               int textHeight = tipLines.length * mainCanvas.lineHeight;
               if (textHeight > height) {
                  int range = textHeight - height;
                  if ((scroll = counters[3] % (range << 1)) > range) {
                     scroll -= scroll - range << 1;
                  }
               }
               g.fillRect(left, top, width, height);
               g.setClip(left, top, width, height);
               for (int k = 0; k < tipLines.length; k++) {
                  mainCanvas.drawMarkupText(g, tipLines[k], left + 2, top + 2 + k * mainCanvas.lineHeight - scroll, 0, palette[paletteTextLight]);
               }
               g.setColor(palette[paletteFrame]);
               g.drawRect(left, top, width, height);
            }
         }
         break;
      }
      case 4: {
         short[] rects = menuPanelRects;
         if (mainCanvas.uiSprites != null) {
            g.setColor(palette[0]);
            g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
            g.setColor(palette[paletteFill]);
            g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
            g.fillRect(rects[12], rects[13], rects[14] - rects[12], rects[15] - rects[13]);
            g.fillRect(rects[20], rects[21], rects[22] - rects[20], rects[23] - rects[21]);
            g.fillRect(rects[28], rects[29], rects[30] - rects[28], rects[31] - rects[29]);
            g.setColor(palette[paletteEdge]);
            g.drawRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
            g.drawRect(rects[12], rects[13], rects[14] - rects[12], rects[15] - rects[13]);
            g.drawRect(rects[20], rects[21], rects[22] - rects[20], rects[23] - rects[21]);
            g.drawRect(rects[28], rects[29], rects[30] - rects[28], rects[31] - rects[29]);
            if (selection >= 0) {
               // Row 0 is the main quest and the side quests follow; selection - scrollRow picks
               // which on-screen box is outlined.
               int box = 1 + (selection - scrollRow << 1) << 2;
               g.setColor(palette[paletteSelect]);
               g.drawRect(rects[box], rects[box + 1], rects[box + 2] - rects[box], rects[box + 3] - rects[box + 1]);
            }
            // The scrollbar appears only when more side quests are unlocked than the three rows
            // can show.
            if (player.unlockedList.size() > 3) {
               drawPanelBox(g, rects[36], rects[37], rects[38] - rects[36], rects[39] - rects[37], 1, selection - 1, player.unlockedList.size() - 1, 0);
            }
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, -1);
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[rects.length - 2], rects[rects.length - 1],
                  subMode == 0 && counters[3] / 3 % 2 != 0 ? 23 : 22, -1);
            String[] name = {""};
            GameCanvas.tableCell(mainCanvas.mainQuestTable, SkillManager.selectedIndex, 0, 0, name, false);
            mainCanvas.drawColoredText(g, rects[6] + rects[4] >> 1, rects[7] + rects[5] >> 1, name[0], 17, 0, palette[paletteText], palette[paletteTextDim]);
            for (int i = 0; i < 3 && i < player.unlockedList.size(); i++) {
               GameCanvas.tableCell(mainCanvas.sideQuestTable, ((Integer) player.unlockedList.elementAt(i + scrollRow)).intValue(), 0, 0, name, false);
               int box = 3 + (i << 1) << 2;
               mainCanvas.drawColoredText(g, rects[box + 2] + rects[box] >> 1, rects[box + 3] + rects[box + 1] >> 1, name[0], 17, 0,
                     palette[paletteText], palette[paletteTextDim]);
            }
            if (hintLines != null) {
               mainCanvas.drawScrollList(g, rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1], hintLines, hintScroll, false, 0);
            }
         }
         break;
      }
      case 5: {
         short[] rects = listPanelRects;
         if (mainCanvas.uiSprites != null) {
            g.setColor(palette[0]);
            g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
            int length = mainCanvas.splitLines(mainCanvas.texts[1]).length;
            for (int i = 0; i < length; i++) {
               g.setColor(palette[selection == i ? paletteSlotSelected : paletteSlot]);
               g.fillRect(rects[i + 1 << 2], rects[(i + 1 << 2) + 1], rects[(i + 1 << 2) + 2] - rects[i + 1 << 2],
                     rects[(i + 1 << 2) + 3] - rects[(i + 1 << 2) + 1]);
            }
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 8, -1);
            mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[24], rects[25], subMode == 0 && counters[3] / 3 % 2 != 0 ? 23 : 22, -1);
         }
         break;
      }
      default:
         break;
      }
      if (dialogState != -1) {
         drawTextPanel(g, -1, -1, dialogOptions, 0);
      }
   }

   /**
    * Moves the cursor over four stat entries; confirming spends one point from props[9], adds it
    * to stat 5 + selection and counts it in stat 22. Keys -7 and -8, or -1 and 50 at the first
    * entry, go back to menu mode 0.
    */
   final void handleItemKey(int key) {
      if (key != -1 && key != 50 || selection >= 1) {
         selection = mainCanvas.calcScroll(selection, 4, key, 28);
         switch (key) {
         case -8:
         case -7:
            mainCanvas.setMode(0);
            return;
         case -6:
         case -5:
         case 53:
            if (player.props[9] > 0) {
               player.addValue(-1, 9);
               player.addValue(1, 22);
               player.addValue(1, 5 + selection);
            }
            mainCanvas.clearKeys();
            return;
         default:
            mainCanvas.clearKeys();
            return;
         }
      }
      mainCanvas.setMode(0);
   }

   final void handleHintKey(int key) {
      if (key != -1 && key != 50 || selection >= 1) {
         // The list holds the main quest plus at least three side-quest rows; scrollRow keeps
         // three rows visible, e.g. selection 4 gives scrollRow 1.
         selection = mainCanvas.calcScroll(selection, 1 + (player.unlockedList == null ? 3 : player.unlockedList.size() < 3 ? 3 : player.unlockedList.size()), key, 12);
         if (selection > 3) {
            scrollRow = selection - 3;
         } else {
            scrollRow = 0;
         }
         switch (key) {
         case -8:
         case -7:
            scrollRow = 0;
            mainCanvas.setMode(0);
            hintLines = null;
            return;
         case -6:
         case -5:
         case 53: {
            mainCanvas.clearKeys();
            String[] cell = {""};
            if (selection == 0) {
               if (SkillManager.selectedIndex >= 0) {
                  GameCanvas.tableCell(mainCanvas.mainQuestTable, SkillManager.selectedIndex, 5, 0, cell, false);
                  loadHint(cell[0], SkillManager.selectedIndex, mainCanvas.mainQuestTable);
               }
            } else if (selection - 1 < player.unlockedList.size()) {
               GameCanvas.tableCell(mainCanvas.sideQuestTable, ((Integer) player.unlockedList.elementAt(selection - 1)).intValue(), 5, 0, cell, false);
               loadHint(cell[0], ((Integer) player.unlockedList.elementAt(selection - 1)).intValue(), mainCanvas.sideQuestTable);
            }
            // The hint loop runs only when a hint was built, scrolling hintLines until -7 or -8;
            // hintScroll goes back to -1 afterwards so renderMenu stops drawing the list.
            boolean browsing = true;
            if (hintLines == null) {
               browsing = false;
            } else {
               mainCanvas.refresh();
               hintScroll[0] = 0;
            }
            while (browsing) {
               int pressed = mainCanvas.pollKey();
               hintScroll[0] = mainCanvas.calcScroll(hintScroll[0], hintLines.length, pressed, 12);
               if (pressed != 0 && !mainCanvas.paused) {
                  switch (pressed) {
                  case -8:
                  case -7:
                     browsing = false;
                     break;
                  default:
                     break;
                  }
                  mainCanvas.clearKeys();
               }
               mainCanvas.refresh();
               GameCanvas.sleep(50);
            }
            hintScroll[0] = -1;
            hintLines = null;
            return;
         }
         default:
            mainCanvas.clearKeys();
            return;
         }
      }
      mainCanvas.setMode(0);
      hintLines = null;
   }

   /**
    * Moves over 12 entries; the first six offer an upgrade or a hotkey assignment, the latter only
    * when params[selection][2] is above 0, and the rest offer only the upgrade. Each handled key
    * rebuilds the tooltip from names[selection] and restarts its 100-frame timeout.
    */
   final void handleEquipKey(int key) {
      int previous = selection;
      selection = GameCanvas.gridMovePaged(selection, 12, key, 15, 6, 2);
      if (key != -1 && key != 50 || previous >= 6) {
         tipLines = mainCanvas.wrapWithMarkup(new StringBuffer().append(player.names[selection][0]).append('|')
               .append(player.names[selection][1]).toString(), '|', battlePanelRects[110] - battlePanelRects[108] - 2);
         counters[3] = 0;
         switch (key) {
         case -8:
         case -7:
            mainCanvas.setMode(0);
            return;
         case -6:
         case -5:
         case 53:
            dialogState = 0;
            if (selection < 6) {
               dialogOptions = mainCanvas.splitLines(mainCanvas.texts[18]);
               switch (mainCanvas.runSelectMenu(dialogOptions)) {
               case 0:
                  player.upgrade(selection);
                  break;
               case 1:
                  if (player.params[selection][2] > 0) {
                     dialogState = 0;
                     dialogOptions = mainCanvas.splitLines(mainCanvas.texts[20]);
                     int hotkey;
                     switch (hotkey = mainCanvas.runSelectMenu(dialogOptions)) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                        SkillManager.setHotkey(hotkey, selection);
                        break;
                     default:
                        break;
                     }
                     dialogOptions = mainCanvas.splitLines(mainCanvas.texts[18]);
                     redrawFlags = 127;
                     break;
                  }
                  Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 14));
                  dialogOptions = mainCanvas.splitLines(mainCanvas.texts[18]);
                  redrawFlags = 127;
                  break;
               default:
                  break;
               }
            } else {
               dialogOptions = mainCanvas.splitLines(mainCanvas.texts[19]);
               switch (mainCanvas.runSelectMenu(dialogOptions)) {
               case 0:
                  player.upgrade(selection);
                  break;
               default:
                  break;
               }
            }
            dialogState = -1;
            return;
         default:
            mainCanvas.clearKeys();
            return;
         }
      }
      mainCanvas.setMode(0);
   }

   /**
    * Moves the cursor over the equipment and bag rows, refreshes the item tooltip and stat
    * comparison, and on confirm offers the item's actions. Keys -1 and 50 from the first equipment
    * row, or -7 and -8, return to menu mode 0.
    */
   final void handleBagKey(int key) {
      if (key != -1 && key != 50 || selection >= 2) {
         int previous = selection;
         selection = GameCanvas.gridMoveRanges(selection, slotCount, key, 15, bagSlotRanges);
         selectedRow = 0;
         // selectedRow is the first row whose last selection is at or past the cursor, and
         // scrollRow keeps six rows visible; e.g. selection 41 is in row 8 (41 to 47), so
         // scrollRow becomes 3.
         for (int row = 0; row < slotCount; row++) {
            if (selection <= bagSlotRanges[row][bagSlotRanges[row].length - 1]) {
               selectedRow = row;
               break;
            }
         }
         if (selectedRow > 5) {
            scrollRow = selectedRow - 5;
         } else {
            scrollRow = 0;
         }
         short itemId = 0;
         // Selections below 6 are equipment slots; they show the equipped item, and
         // computeStatDelta(0) clears the comparison.
         if (selection < 6) {
            short equipped = player.equipped[selection][0];
            computeStatDelta(0);
            mainCanvas.showDialog(equipped, player.equipped[selection][1], shopPanelRects[2] - shopPanelRects[0] >> 1);
         } else {
            if (selection - 6 < SkillManager.maxSlots) {
               itemId = player.slots[selection - 6][0];
            }
            if (previous != selection) {
               computeStatDelta(itemId);
            }
            mainCanvas.showDialog(itemId, player.slots[selection - 6][2], shopPanelRects[2] - shopPanelRects[0] >> 1);
         }
         counters[3] = 0;
         switch (key) {
         case -8:
         case -7:
            computeStatDelta(0);
            scrollRow = 0;
            mainCanvas.setMode(0);
            return;
         case -6:
         case -5:
         case 53:
            if (selection >= 6 && itemId != 0) {
               dialogState = 0;
               int kind;
               // Item field 1 is its kind: below 9 it can be equipped or sold, 9 to 12 only sold,
               // and higher kinds used, bound to hotkey 4 or sold. Kinds of 2 or lower go to slot
               // 6 and kind k from 3 to slot k - 3, the same mapping as slotForKind in
               // computeStatDelta.
               if ((kind = player.readField(itemId, 1, null)) < 9) {
                  dialogOptions = mainCanvas.splitLines(mainCanvas.texts[15]);
                  switch (mainCanvas.runSelectMenu(dialogOptions)) {
                  case 0: {
                     player.equip(kind <= 2 ? 6 : kind - 3, selection - 6);
                     short current = player.slots[selection - 6][0];
                     mainCanvas.showDialog(current, player.slots[selection - 6][2], shopPanelRects[2] - shopPanelRects[0] >> 1);
                     computeStatDelta(current);
                     break;
                  }
                  case 1: {
                     // Selling adds field 9, the price, straight to props[10] and removes one item
                     // from the slot; the tooltip is then rebuilt for whatever the slot holds
                     // afterwards.
                     player.props[10] += player.readField(itemId, 9, null);
                     Hud.showMessage("\u672c\u6b21\u51fa\u552e\u83b7\u5f97" + player.readField(itemId, 9, null));
                     player.consumeSlot(selection - 6);
                     short current = player.slots[selection - 6][0];
                     mainCanvas.showDialog(current, player.slots[selection - 6][2], shopPanelRects[2] - shopPanelRects[0] >> 1);
                     computeStatDelta(current);
                     break;
                  }
                  default:
                     break;
                  }
               } else if (kind >= 9 && kind <= 12) {
                  dialogOptions = mainCanvas.splitLines(mainCanvas.texts[16]);
                  switch (mainCanvas.runSelectMenu(dialogOptions)) {
                  case 0: {
                     player.props[10] += player.readField(itemId, 9, null);
                     Hud.showMessage("\u672c\u6b21\u51fa\u552e\u83b7\u5f97" + player.readField(itemId, 9, null));
                     player.consumeSlot(selection - 6);
                     short current = player.slots[selection - 6][0];
                     mainCanvas.showDialog(current, player.slots[selection - 6][2], shopPanelRects[2] - shopPanelRects[0] >> 1);
                     break;
                  }
                  default:
                     break;
                  }
               } else {
                  dialogOptions = mainCanvas.splitLines(mainCanvas.texts[17]);
                  switch (mainCanvas.runSelectMenu(dialogOptions)) {
                  case 0:
                     player.useItem(selection - 6);
                     break;
                  case 1:
                     SkillManager.setHotkey(4, selection - 6);
                     redrawFlags = 127;
                     break;
                  case 2: {
                     player.props[10] += player.readField(itemId, 9, null);
                     Hud.showMessage("\u672c\u6b21\u51fa\u552e\u83b7\u5f97" + player.readField(itemId, 9, null));
                     player.consumeSlot(selection - 6);
                     short current = player.slots[selection - 6][0];
                     mainCanvas.showDialog(current, player.slots[selection - 6][2], shopPanelRects[2] - shopPanelRects[0] >> 1);
                     break;
                  }
                  default:
                     break;
                  }
               }
               dialogState = -1;
               return;
            }
            break;
         default:
            mainCanvas.clearKeys();
            break;
         }
         return;
      }
      mainCanvas.setMode(0);
   }

   // Equips the item temporarily to measure how each displayed stat would change, then swaps it back.
   private void computeStatDelta(int itemId) {
      // Only kinds 1 to 8 are compared; anything else, including itemId 0, sets statDelta to null
      // so no arrows are drawn. Kind k goes to slotForKind[k - 1], e.g. kind 3 to equipment slot
      // 0.
      if (itemId > 0 && player.readField(itemId, 1, null) > 0 && player.readField(itemId, 1, null) < 9) {
         for (int i = 0; i < statIds.length; i++) {
            statBefore[i] = player.getStat(statIds[i]);
         }
         int kind = player.readField(itemId, 1, null) - 1;
         int[] slotForKind = {6, 6, 0, 1, 2, 3, 4, 5};
         player.equip(slotForKind[kind], selection - 6);
         statDelta = new int[6];
         for (int i = 0; i < statIds.length; i++) {
            statDelta[i] = player.getStat(statIds[i]) - statBefore[i];
         }
         player.equip(slotForKind[kind], selection - 6);
         return;
      }
      statDelta = null;
   }

   /**
    * Draws a vertical scrollbar: a filled frame, arrow triangles built from rows of odd widths 1,
    * 3, 5 and so on at the top and bottom, and a thumb of height trackH / total placed at position
    * / total of the free track. E.g. trackH 60, total 3 and position 1 give a thumb 20 high at (58
    * - 20) * 1 / 3 = 12.
    */
   private static void drawPanelBox(Graphics g, int x, int y, int width, int height, int step, int position, int total, int style) {
      g.setColor(barColors[0]);
      g.fillRect(x, y, width, height);
      g.setColor(barColors[1]);
      int trackY = y + 1 + (width + 1) / 2 + 1;
      int trackH = height - (trackY - y << 1);
      g.fillRect(x + 1, trackY, width - 2, trackH);
      g.setColor(barColors[2]);
      for (int w = 1; w < width + 1; w += 2) {
         if (w < width) {
            g.fillRect(x + (width - w) / 2, y + 1 + w / 2, w, 1);
            g.fillRect(x + (width - w) / 2, y + height - 1 - w / 2 - 1, w, 1);
         } else {
            g.fillRect(x + 1, y + 1 + w / 2, width - 2, 1);
            g.fillRect(x + 1, y + height - 1 - w / 2, width - 2, 1);
         }
      }
      g.fillRect(x + 1 + 1, trackY + 1, width - 2 - 2, trackH - 2);
      int thumbH = trackH / total;
      int thumbY = 0;
      if (total != 0) {
         thumbY = (trackH - 2 - thumbH) * position / total;
      }
      if (thumbY < 0) {
         thumbY = 0;
      }
      g.setColor(barColors[3]);
      g.fillRect(x + 1 + 1, trackY + 1 + thumbY, width - 2 - 2, thumbH);
   }

   /**
    * Centres a framed box 16 pixels wider than the widest line and 16 taller than the lines. Each
    * line is centred within the widest one, and the line whose index equals dialogState is drawn
    * red.
    */
   private void drawTextPanel(Graphics g, int x, int y, String[] lines, int style) {
      if (lines == null) {
         return;
      }
      int[] widths = new int[lines.length];
      int maxWidth;
      int boxW = (maxWidth = mainCanvas.measureLines(lines, widths, false)) + 16;
      int boxH = lines.length * mainCanvas.lineHeight + 16;
      int left = (GameCanvas.screenWidth - boxW) / 2;
      int top = (GameCanvas.screenHeight - boxH) / 2;
      int textX = left + 8;
      int textY = top + (boxH - lines.length * mainCanvas.lineHeight) / 2;
      mainCanvas.drawFrame(g, left, top, boxW, boxH, 15466420);
      for (int i = 0; i < lines.length; i++) {
         if (i == dialogState) {
            g.setColor(255, 0, 0);
         } else {
            g.setColor(0);
         }
         g.drawString(lines[i], textX + (maxWidth - widths[i]) / 2, textY + i * mainCanvas.lineHeight, 0);
      }
   }

   /**
    * Fills slotItems from one column of row selectedItem in table, one id per line, with the
    * remaining slots left at 0; an empty cell leaves every slot 0. size is used only when
    * slotItems is null, which tick ensures when a screen closes.
    */
   private void loadItemSlots(int column, int size, Vector table) {
      if (slotItems == null) {
         slotItems = new int[size];
      } else {
         for (int i = 0; i < slotItems.length; i++) {
            slotItems[i] = 0;
         }
      }
      String[] cell = {""};
      GameCanvas.tableCell(table, selectedItem, column, 0, cell, false);
      String[] values;
      int length;
      if ((length = (values = mainCanvas.splitLines(cell[0])).length) > 1 || length == 1 && !values[0].equals("")) {
         for (int i = 0; i < length; i++) {
            slotItems[i] = Integer.parseInt(values[i]);
         }
      }
   }

   /**
    * Sub-mode 0 is the category list with no grid cursor (-1); any other sub-mode starts at slot 0
    * and shows its tooltip. counters[3] restarts, so tooltips and blinking start over.
    */
   private void setMode(int mode) {
      subMode = mode;
      if (subMode == 0) {
         selection = -1;
      } else {
         selection = 0;
      }
      counters[3] = 0;
      if (slotItems != null) {
         mainCanvas.showDialog(slotItems[0], 0, upgradePanelRects[22] - upgradePanelRects[20] - 4);
      }
   }

   /**
    * Draws the shop screen: money (stat 10), the item grid from slotItems, the tab and label for
    * the current category and, for the item under the cursor, its price and a tooltip that scrolls
    * vertically when taller than its box.
    */
   final void drawShop(Graphics g) {
      short[] rects = upgradePanelRects;
      if (mainCanvas.uiSprites != null) {
         g.setColor(palette[0]);
         g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
         g.setColor(palette[paletteFill]);
         g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
         g.fillRect(rects[8], rects[9], rects[10] - rects[8], rects[11] - rects[9]);
         g.fillRect(rects[28], rects[29], rects[30] - rects[28], rects[31] - rects[29]);
         g.setColor(palette[paletteEdge]);
         g.drawRect(rects[20], rects[21], rects[22] - rects[20], rects[23] - rects[21]);
         mainCanvas.drawNumberDefault(g, new short[]{rects[12], rects[13], rects[14], rects[15]}, player.getStat(10), 1);
         g.setColor(palette[0]);
         g.fillRect(rects[28], rects[29], rects[30] - rects[28], rects[31] - rects[29]);
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, -1);
         int cellW = rects[26] - rects[24];
         int cellH = rects[27] - rects[25];
         int cols = (rects[30] - rects[28]) / cellW;
         int rows = (rects[31] - rects[29]) / cellH;
         int selRow = -1;
         int selCol = -1;
         for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
               int slot = c + cols * r;
               g.setColor(palette[paletteGrid]);
               if (selection == slot) {
                  selRow = r;
                  selCol = c;
               }
               g.drawRect(rects[24] + c * cellW, rects[25] + r * cellH, rects[26] - rects[24], rects[27] - rects[25]);
               if (slotItems[slot] > 0) {
                  mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[24] + c * cellW + cellW / 2, rects[25] + r * cellH + cellH / 2, 11,
                        player.readField(slotItems[slot], 2, null) - 1);
               }
            }
         }
         // The current category's tab is box 9 + pageIndex, and its label point sits at index 64 +
         // 2 * pageIndex.
         int tab = 9 + pageIndex << 2;
         g.setColor(palette[paletteFill]);
         g.fillRect(rects[tab] + 1, rects[tab + 1] + 1, rects[tab + 2] - rects[tab], rects[tab + 3] - rects[tab + 1]);
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[tab], rects[tab + 1], 15, -1);
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[64 + (pageIndex << 1)], rects[64 + (pageIndex << 1) + 1], 12, 1 + pageIndex);
         if (selCol != -1 && selRow != -1) {
            g.setColor(palette[paletteSelect]);
            g.drawRect(rects[24] + selCol * cellW, rects[25] + selRow * cellH, rects[26] - rects[24], rects[27] - rects[25]);
            g.setColor(-1);
            if (tipLines != null) {
               int textHeight = tipLines.length * mainCanvas.lineHeight;
               int areaHeight = rects[23] - rects[21];
               int scroll = 0;
               if (textHeight > areaHeight) {
                  int range = textHeight - areaHeight;
                  if ((scroll = counters[3] % (range << 1)) > range) {
                     scroll -= scroll - range << 1;
                  }
               }
               mainCanvas.drawNumberDefault(g, new short[]{rects[16], rects[17], rects[18], rects[19]}, player.readField(slotItems[selection], 9, null), 4);
               g.setClip(rects[20], rects[21], rects[22] - rects[20], rects[23] - rects[21]);
               for (int k = 0; k < tipLines.length; k++) {
                  mainCanvas.drawColoredText(g, rects[20] + 2, rects[21] + k * mainCanvas.lineHeight - scroll, tipLines[k], 0, 0, -1, -1);
               }
            }
         }
      }
      if (dialogState != -1) {
         drawTextPanel(g, -1, -1, dialogOptions, 0);
      }
   }

   /**
    * Same layout as drawShop on the training panel; category labels are sprite frame 13 +
    * pageIndex at the point 48 + 2 * pageIndex.
    */
   final void drawTraining(Graphics g) {
      short[] rects = trainPanelRects;
      if (mainCanvas.uiSprites != null) {
         g.setColor(palette[0]);
         g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
         g.setColor(palette[paletteFill]);
         g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
         g.fillRect(rects[8], rects[9], rects[10] - rects[8], rects[11] - rects[9]);
         g.fillRect(rects[28], rects[29], rects[30] - rects[28], rects[31] - rects[29]);
         g.setColor(palette[paletteEdge]);
         g.drawRect(rects[20], rects[21], rects[22] - rects[20], rects[23] - rects[21]);
         mainCanvas.drawNumberDefault(g, new short[]{rects[12], rects[13], rects[14], rects[15]}, player.getStat(10), 1);
         g.setColor(palette[0]);
         g.fillRect(rects[28], rects[29], rects[30] - rects[28], rects[31] - rects[29]);
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 16, -1);
         int cellW = rects[26] - rects[24];
         int cellH = rects[27] - rects[25];
         int cols = (rects[30] - rects[28]) / cellW;
         int rows = (rects[31] - rects[29]) / cellH;
         int selRow = -1;
         int selCol = -1;
         for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
               int slot = c + cols * r;
               g.setColor(palette[paletteGrid]);
               if (selection == slot) {
                  selRow = r;
                  selCol = c;
               }
               g.drawRect(rects[24] + c * cellW, rects[25] + r * cellH, rects[26] - rects[24], rects[27] - rects[25]);
               if (slotItems[slot] > 0) {
                  mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[24] + c * cellW + cellW / 2, rects[25] + r * cellH + cellH / 2, 11,
                        player.readField(slotItems[slot], 2, null) - 1);
               }
            }
         }
         if (selCol != -1 && selRow != -1) {
            g.setColor(palette[paletteSelect]);
            g.drawRect(rects[24] + selCol * cellW, rects[25] + selRow * cellH, rects[26] - rects[24], rects[27] - rects[25]);
            g.setColor(-1);
            if (tipLines != null) {
               int textHeight = tipLines.length * mainCanvas.lineHeight;
               int areaHeight = rects[23] - rects[21];
               int scroll = 0;
               if (textHeight > areaHeight) {
                  int range = textHeight - areaHeight;
                  if ((scroll = counters[3] % (range << 1)) > range) {
                     scroll -= scroll - range << 1;
                  }
               }
               mainCanvas.drawNumberDefault(g, new short[]{rects[16], rects[17], rects[18], rects[19]}, player.readField(slotItems[selection], 9, null), 4);
               g.setClip(rects[20], rects[21], rects[22] - rects[20], rects[23] - rects[21]);
               for (int k = 0; k < tipLines.length; k++) {
                  mainCanvas.drawColoredText(g, rects[20] + 2, rects[21] + k * mainCanvas.lineHeight - scroll, tipLines[k], 0, 0, -1, -1);
               }
            }
         }
         int tab = 9 + pageIndex << 2;
         g.setColor(palette[paletteFill]);
         g.fillRect(rects[tab] + 1, rects[tab + 1] + 1, rects[tab + 2] - rects[tab], rects[tab + 3] - rects[tab + 1]);
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[tab], rects[tab + 1], 15, -1);
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[48 + (pageIndex << 1)], rects[48 + (pageIndex << 1) + 1], 12, 13 + pageIndex);
      }
      if (dialogState != -1) {
         drawTextPanel(g, -1, -1, dialogOptions, 0);
      }
   }

   /**
    * Draws the forge's equipment choice: one box per equipped slot at box i + 3, the chosen slot
    * outlined in its level colour, and the tooltip in box 10.
    */
   final void drawRefine(Graphics g) {
      short[] rects = refinePanelRects;
      if (mainCanvas.uiSprites != null) {
         g.setColor(palette[0]);
         g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
         g.setColor(palette[paletteFill]);
         g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
         mainCanvas.drawColoredText(g, rects[6] + rects[4] >> 1, rects[7] + rects[5] >> 1, "\u7cbe\u70bc\u5e97", 17, 0, palette[paletteText],
               palette[paletteTextDim]);
         g.setColor(palette[paletteTextDim]);
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 18, -1);
         int cellW = rects[14] - rects[12];
         int cellH = rects[15] - rects[13];
         for (int i = 0; i < player.equipped.length; i++) {
            if (i == selectedSlot) {
               g.setColor(palette[paletteSelect + player.equipped[selectedSlot][1]]);
            } else {
               g.setColor(palette[paletteGrid]);
            }
            g.drawRect(rects[i + 3 << 2], rects[(i + 3 << 2) + 1], cellW, cellH);
            if (player.equipped[i][0] != 0) {
               mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, rects[i + 3 << 2] + cellW / 2, rects[(i + 3 << 2) + 1] + cellH / 2, 11,
                     player.readField(player.equipped[i][0], 2, null) - 1);
            }
         }
         if (tipLines != null) {
            g.setColor(palette[paletteTipFill]);
            short left = rects[40];
            short top = rects[41];
            int width = rects[42] - rects[40];
            int height = rects[43] - rects[41];
            g.fillRect(left, top, width, height);
            g.setColor(palette[paletteFrame]);
            g.drawRect(left, top, width, height);
            for (int k = 0; k < tipLines.length; k++) {
               mainCanvas.drawColoredText(g, left + 2, top + k * mainCanvas.lineHeight, tipLines[k], 0, 0, palette[paletteTextLight],
                     palette[paletteTextLight]);
            }
         }
      }
   }

   /**
    * Alchemy screen loop with one refresh per 50 ms: the cursor moves over recipe entries, and
    * each key rebuilds the recipe tooltip. Confirming an affordable recipe with free bag space
    * uses up the three material pairs in columns 1 to 6 and adds the product from column 0; a
    * locked recipe only shows a message.
    */
   private void openChest() {
      mainCanvas.tick = 0;
      redrawFlags = 127;
      mainCanvas.clearKeys();
      boolean running = true;
      selection = 0;
      showSubmenu();
      counters[3] = 0;
      while (running) {
         mainCanvas.tick++;
         int pressed;
         if ((pressed = mainCanvas.pollKey()) != 0) {
            selection = GameCanvas.gridMove(selection, pressed, 15, 2, 6);
            counters[3] = 0;
            showSubmenu();
            switch (pressed) {
            case -8:
            case -7:
               selection = -1;
               running = false;
               break;
            case -6:
            case -5:
            case 53:
               if (enabledItems[selection]) {
                  dialogState = 0;
                  dialogOptions = mainCanvas.splitLines(mainCanvas.texts[12]);
                  switch (mainCanvas.runSelectMenu(dialogOptions)) {
                  case 0:
                     if (!player.isBagFull()) {
                        for (int k = 0; k < 3; k++) {
                           int materialId = GameCanvas.tableCell(mainCanvas.alchemyTable, selection, 1 + (k << 1), 0, null, false);
                           int amount = GameCanvas.tableCell(mainCanvas.alchemyTable, selection, 2 + (k << 1), 0, null, false);
                           for (int n = 0; n < amount; n++) {
                              player.consumeSlot(player.findSlot(materialId));
                           }
                        }
                        player.addItem(GameCanvas.tableCell(mainCanvas.alchemyTable, selection, 0, 0, null, false), 0);
                        String[] name = {""};
                        player.readField(GameCanvas.tableCell(mainCanvas.alchemyTable, selection, 0, 0, null, false), 0, name);
                        Hud.addMessage("\u83b7\u5f97" + name[0]);
                        Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 10));
                        System.out.println("\u83b7\u5f97" + name[0] + "\uff01");
                        refreshCraftable();
                        break;
                     }
                     Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 8));
                     break;
                  default:
                     break;
                  }
                  dialogState = -1;
               } else {
                  Hud.showMessage(GameCanvas.lineAt(mainCanvas.texts[21], 9));
               }
               mainCanvas.clearKeys();
               break;
            default:
               mainCanvas.clearKeys();
               break;
            }
         }
         // Keys are cleared and the frame counted on every pass, even one without a key, so the
         // tooltip timeout keeps running.
         mainCanvas.clearKeys();
         counters[3]++;
         if (running) {
            mainCanvas.refresh();
            GameCanvas.sleep(50);
         }
      }
      mainCanvas.clearKeys();
      redrawFlags = 127;
   }

   /**
    * Tooltip for recipe selection: the column 7 text, then one line per material with a nonzero
    * amount, as name*amount. Its width is the room from the entry's centre to the far panel edge,
    * the side chosen by comparing the centre with the panel's last point.
    */
   private void showSubmenu() {
      StringBuffer buffer = new StringBuffer();
      String[] cell = {""};
      GameCanvas.tableCell(mainCanvas.alchemyTable, selection, 7, 0, cell, false);
      buffer.append(cell[0]);
      buffer.append("\n");
      for (int i = 0; i < 3; i++) {
         int materialId = GameCanvas.tableCell(mainCanvas.alchemyTable, selection, (i << 1) + 1, 0, null, false);
         int amount;
         if ((amount = GameCanvas.tableCell(mainCanvas.alchemyTable, selection, 1 + (i << 1) + 1, 0, null, false)) != 0) {
            player.readField(materialId, 0, cell);
            buffer.append(cell[0]);
            buffer.append("*");
            buffer.append(amount);
            if (i != 2) {
               buffer.append("\n");
            }
         }
      }
      int centerX = alchemyPanelRects[3 + selection << 2] + alchemyPanelRects[(3 + selection << 2) + 2] >> 1;
      int width = centerX > alchemyPanelRects[alchemyPanelRects.length - 2] ? centerX - alchemyPanelRects[0] : alchemyPanelRects[2] - centerX;
      tipLines = mainCanvas.wrapWithMarkup(buffer.toString().trim(), '|', width);
   }

   /**
    * Draws the 12 recipe boxes (box i + 3) with product names, locked ones in paletteLocked, and
    * for 30 frames after the last key a tooltip anchored at the centre of the cursor box.
    */
   final void drawAlchemy(Graphics g) {
      short[] rects = alchemyPanelRects;
      if (mainCanvas.uiSprites != null) {
         g.setColor(palette[0]);
         g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
         g.setColor(palette[paletteTitle]);
         g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
         g.setColor(palette[paletteTextDim]);
         g.fillRect(rects[8], rects[9], rects[10] - rects[8], rects[11] - rects[9]);
         mainCanvas.drawColoredText(g, rects[10] + rects[8] >> 1, rects[11] + rects[9] >> 1, "\u70bc\u4e39\u5e97", 17, 0, palette[paletteText],
               palette[paletteTextDim]);
         for (int i = 0; i < 12; i++) {
            int box = i + 3 << 2;
            g.setColor(palette[paletteTextDim]);
            g.fillRect(rects[box], rects[box + 1], rects[box + 2] - rects[box], rects[box + 3] - rects[box + 1]);
            g.setColor(palette[selection == i ? paletteSelect : paletteDim]);
            g.drawRect(rects[box], rects[box + 1], rects[box + 2] - rects[box], rects[box + 3] - rects[box + 1]);
            String[] name = {""};
            player.readField(GameCanvas.tableCell(mainCanvas.alchemyTable, i, 0, 0, null, false), 0, name);
            mainCanvas.drawColoredText(g, rects[box + 2] + rects[box] >> 1, rects[box + 3] + rects[box + 1] >> 1, name[0], 17, 0,
                  palette[!enabledItems[i] ? paletteLocked : paletteText], palette[paletteTextDim]);
         }
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 20, -1);
         if (counters[3] < 30 && tipLines != null) {
            g.setColor(palette[paletteTipFill]);
            int centerX = rects[3 + selection << 2] + rects[(3 + selection << 2) + 2] >> 1;
            int centerY = rects[(3 + selection << 2) + 1] + rects[(3 + selection << 2) + 3] >> 1;
            int width = centerX > rects[rects.length - 2] ? centerX - rects[0] : rects[2] - centerX;
            int left = centerX > rects[rects.length - 2] ? centerX - width : centerX;
            int top = centerY > rects[rects.length - 1] ? centerY - tipLines.length * mainCanvas.lineHeight : centerY;
            g.fillRect(left, top, width, tipLines.length * mainCanvas.lineHeight);
            for (int k = 0; k < tipLines.length; k++) {
               mainCanvas.drawColoredText(g, left + 2, top + k * mainCanvas.lineHeight, tipLines[k], 0, 0, palette[paletteTextLight],
                     palette[paletteTextLight]);
            }
            g.setColor(palette[paletteFrame]);
            g.drawRect(left, top, width, tipLines.length * mainCanvas.lineHeight);
         }
      }
      if (dialogState != -1) {
         drawTextPanel(g, -1, -1, dialogOptions, 0);
      }
   }

   /**
    * A recipe is enabled when the player holds at least the required count of each of its three
    * materials (columns 1-2, 3-4 and 5-6).
    */
   private void refreshCraftable() {
      for (int i = 0; i < enabledItems.length; i++) {
         if (player.itemCount(GameCanvas.tableCell(mainCanvas.alchemyTable, i, 1, 0, null, false)) >= GameCanvas.tableCell(mainCanvas.alchemyTable, i, 2, 0, null, false)
               && player.itemCount(GameCanvas.tableCell(mainCanvas.alchemyTable, i, 3, 0, null, false)) >= GameCanvas.tableCell(mainCanvas.alchemyTable, i, 4, 0, null, false)
               && player.itemCount(GameCanvas.tableCell(mainCanvas.alchemyTable, i, 5, 0, null, false)) >= GameCanvas.tableCell(mainCanvas.alchemyTable, i, 6, 0, null, false)) {
            enabledItems[i] = true;
         } else {
            enabledItems[i] = false;
         }
      }
   }

   /**
    * Same test for the four forge stages, with material pairs in columns 0-1, 2-3 and 4-5.
    */
   private void refreshForgeable() {
      for (int i = 0; i < enabledStages.length; i++) {
         if (player.itemCount(GameCanvas.tableCell(mainCanvas.forgeTable, i, 0, 0, null, false)) >= GameCanvas.tableCell(mainCanvas.forgeTable, i, 1, 0, null, false)
               && player.itemCount(GameCanvas.tableCell(mainCanvas.forgeTable, i, 2, 0, null, false)) >= GameCanvas.tableCell(mainCanvas.forgeTable, i, 3, 0, null, false)
               && player.itemCount(GameCanvas.tableCell(mainCanvas.forgeTable, i, 4, 0, null, false)) >= GameCanvas.tableCell(mainCanvas.forgeTable, i, 5, 0, null, false)) {
            enabledStages[i] = true;
         } else {
            enabledStages[i] = false;
         }
      }
   }

   /**
    * Tooltip for forge stage pageIndex: the column 7 text, then name*amount for each material with
    * a nonzero amount, separated by commas and wrapped to the width of the title box.
    */
   private void buildStageText() {
      StringBuffer buffer = new StringBuffer();
      String[] cell = {""};
      GameCanvas.tableCell(mainCanvas.forgeTable, pageIndex, 7, 0, cell, false);
      buffer.append(cell[0]);
      buffer.append(": ");
      int listed = 0;
      for (int i = 0; i < 3; i++) {
         int materialId = GameCanvas.tableCell(mainCanvas.forgeTable, pageIndex, i << 1, 0, null, false);
         int amount;
         if ((amount = GameCanvas.tableCell(mainCanvas.forgeTable, pageIndex, 1 + (i << 1), 0, null, false)) != 0) {
            if (listed > 0) {
               buffer.append(",");
            }
            listed++;
            player.readField(materialId, 0, cell);
            buffer.append(cell[0]);
            buffer.append("*");
            buffer.append(amount);
         }
      }
      int width = forgePanelRects[6] - forgePanelRects[4];
      tipLines = mainCanvas.wrapWithMarkup(buffer.toString().trim(), '|', width);
   }

   /**
    * Draws the four stage boxes (box i + 3) named from column 6, locked ones in paletteLocked, and
    * for 90 frames after a key the stage tooltip: above the panel's last point for stages 2 and 3,
    * below it for stages 0 and 1, scrolling when too tall.
    */
   final void drawForge(Graphics g) {
      short[] rects = forgePanelRects;
      if (mainCanvas.uiSprites != null) {
         g.setColor(palette[0]);
         g.fillRect(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
         g.setColor(palette[paletteTitle]);
         g.fillRect(rects[4], rects[5], rects[6] - rects[4], rects[7] - rects[5]);
         g.setColor(palette[paletteTextDim]);
         g.fillRect(rects[8], rects[9], rects[10] - rects[8], rects[11] - rects[9]);
         mainCanvas.drawColoredText(g, rects[10] + rects[8] >> 1, rects[11] + rects[9] >> 1, "\u7cbe\u70bc\u5e97", 17, 0, palette[paletteText],
               palette[paletteTextDim]);
         for (int i = 0; i < 4; i++) {
            int box = i + 3 << 2;
            g.setColor(palette[paletteTextDim]);
            g.fillRect(rects[box], rects[box + 1], rects[box + 2] - rects[box], rects[box + 3] - rects[box + 1]);
            g.setColor(palette[pageIndex == i ? paletteSelect : paletteDim]);
            g.drawRect(rects[box], rects[box + 1], rects[box + 2] - rects[box], rects[box + 3] - rects[box + 1]);
            String[] name = {""};
            GameCanvas.tableCell(mainCanvas.forgeTable, i, 6, 0, name, false);
            mainCanvas.drawColoredText(g, rects[box + 2] + rects[box] >> 1, rects[box + 3] + rects[box + 1] >> 1, name[0], 17, 0,
                  palette[!enabledStages[i] ? paletteLocked : paletteText], palette[paletteTextDim]);
         }
         mainCanvas.drawVectorSprite(g, mainCanvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 24, -1);
         int current = 3 + pageIndex << 2;
         g.setColor(palette[paletteSelect + player.equipped[pageIndex][1]]);
         g.drawRect(rects[current], rects[current + 1], rects[current + 2] - rects[current], rects[current + 3] - rects[current + 1]);
         if (counters[3] < 90 && tipLines != null) {
            g.setColor(palette[paletteTipFill]);
            int scroll = 0;
            short left;
            short top;
            int width;
            int height;
            if (pageIndex >= 2) {
               left = rects[4];
               top = rects[5];
               width = rects[6] - rects[4];
               height = rects[rects.length - 1] - rects[5];
            } else {
               left = rects[4];
               top = rects[rects.length - 1];
               width = rects[6] - rects[4];
               height = rects[7] - rects[rects.length - 1];
            }
            int textHeight;
            if ((textHeight = tipLines.length * mainCanvas.lineHeight) > height) {
               int range = textHeight - height;
               if ((scroll = counters[3] % (range << 1)) > range) {
                  scroll -= scroll - range << 1;
               }
            }
            g.fillRect(left, top, width, height);
            g.setClip(left, top, width, height);
            for (int k = 0; k < tipLines.length; k++) {
               mainCanvas.drawColoredText(g, left + 2, top + k * mainCanvas.lineHeight - scroll, tipLines[k], 0, 0, palette[paletteTextLight],
                     palette[paletteTextLight]);
            }
            g.setColor(palette[paletteFrame]);
            g.drawRect(left, top, width - 1, height - 1);
         }
      }
      if (dialogState != -1) {
         drawTextPanel(g, -1, -1, dialogOptions, 0);
      }
   }
}
