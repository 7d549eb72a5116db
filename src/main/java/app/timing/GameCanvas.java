/*
 * Loads the game's text data files into tables, texts, scripts, vector sprites and maps, draws
 * those sprites and text, and runs the game loop on its own thread. The constructor reads every
 * data file and only then builds the GameWorld, because the world's map count comes from mapTable.
 * keyPressed and keyReleased record the latest key, and run polls it each frame, sending it to the
 * title screen, the menu pages, talk or world.tick. All drawing goes into an offscreen image
 * through refresh, and paint only copies that image to the display. Blocking dialogs such as
 * waitText and checkText loop on the game thread and repaint through nextKey.
 */
package app.timing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Values of state: run and refresh treat TITLE on its own, and any other state draws the world.
    */
   static final int TITLE = 100;
   static final int PLAY = 101;
   // Table ids of loadTable: the file /data/<name>.txt of each.
   private static final String[] TABLES = {"player", "items", "monsters", "mainquests", "skills", "sidequests", "alchemy", "forge",
         "shop", "training", "maps"};

   /**
    * Set once in the constructor, after full-screen mode is on. They are static, so other code
    * reads them without an instance.
    */
   static short screenWidth;
   static short screenHeight;
   /**
    * Negative means no track: updateMusic returns early for it, and setState(TITLE) resets it to
    * -1.
    */
   static byte musicIndex = -1;
   private static Player music;
   private static boolean musicOn = true;

   /**
    * Each table has the layout loadTable builds. The constructor fills all of them except
    * playerTable and skillTable, whose ids 0 and 4 are left out of its list.
    */
   Vector playerTable = new Vector();
   Vector itemTable = new Vector();
   Vector monsterTable = new Vector();
   Vector mainQuestTable = new Vector();
   Vector skillTable = new Vector();
   Vector sideQuestTable = new Vector();
   Vector alchemyTable = new Vector();
   Vector forgeTable = new Vector();
   Vector shopStock = new Vector();
   Vector trainingStock = new Vector();
   Vector mapTable = new Vector();
   /**
    * Indexed by the "[n]" headers of texts.txt. The shown code uses texts[0] as the title options,
    * texts[1] as the system page options, texts[2] for the yes/no labels, texts[3] as a full page
    * and texts[5] for one-line messages.
    */
   String[] texts;
   /**
    * The words of script 0 in global.txt, or an empty array if that file has no script 0.
    */
   int[] globalScript;

   /**
    * For each frame id, the indices of its cells in cellShapes, cellColors and cellTexts. Ids that
    * no "frame" record uses stay null.
    */
   short[][] spriteCells;
   private short[][] cellShapes;
   private int[] cellColors;
   private String[] cellTexts;
   /**
    * Per frame, speed << 26 | hit << 13 | body, or -1 when the header gives only the id. Hit and
    * body each get 13 bits, which is why readers mask with 8191.
    */
   private int[] frameInfos;
   /**
    * Four box edges, each plus 128, packed one byte apiece as left, top, right, bottom from the
    * high byte down.
    */
   private int[] boxSizes;
   private short[][] setFrames;
   short[][][] actorAnimations;
   /**
    * Per actor, delay | kind << 4, taken from the "actor" header.
    */
   int[] actorFlags;
   /**
    * A lazy cache for map files 0 to 63, filled by mapLines.
    */
   String[][] mapFiles = new String[64][];
   /**
    * Sprite sets as loadSpriteSet builds them: element 0 is the Integer set id and element 1 is a
    * short[] of frame ids. The constructor fills only mapSprites.
    */
   Vector loadSprites = new Vector();
   Vector uiSprites = new Vector();
   Vector hudSprites = new Vector();
   Vector iconSprites = new Vector();
   Vector cursorSprites = new Vector();
   Vector panelSprites = new Vector();
   Vector mapSprites = new Vector();
   Vector buttonSprites = new Vector();
   Vector itemSprites = new Vector();
   Vector tipSprites = new Vector();
   Vector selectSprites = new Vector();
   Vector bannerSprites = new Vector();
   Vector charSprites = new Vector();
   Vector effectSprites = new Vector();
   Vector soundSprites = new Vector();
   Vector[] portraitSprites = {new Vector(), new Vector(), new Vector()};

   Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * Font height plus 2 pixels; it is the row pitch of overlays and scroll lists.
    */
   int lineHeight = font.getHeight() + 2;
   /**
    * When true, a dialogue portrait sits at the left and the text moves right to make room for it.
    */
   boolean leftAligned = true;

   /**
    * Advanced once by each nextKey and reset by waitText; drawOverlay blinks its arrow on tick /
    * 5.
    */
   int tick;
   /**
    * Maps each system page row to an action in systemKey: 0 saves, 1 toggles music, 2 shows
    * texts[3], 3 resumes play, and any other value goes to world.handleKey.
    */
   int[] systemActions = {0, 1, 2, 3, 4};
   boolean paused;
   boolean running = true;
   /**
    * The key and held fields are written by the event thread in keyPressed and keyReleased and
    * read by the game thread in pollKey.
    */
   private int key;
   private boolean held;
   int state;
   /**
    * A value of 0 to 100 makes refresh draw only the loading bar; -1 means no bar.
    */
   int progress = -1;
   boolean menuOpen;
   private int titleSelection;
   GameWorld world;
   private Main midlet;
   private Image screen;
   private Image worldImage;
   /**
    * While not null, refresh draws these lines over everything else.
    */
   String[] overlayLines;
   private short[] overlayPortrait;
   /**
    * -1 for a plain text page; 0 (yes) or 1 (no) while checkText is waiting.
    */
   int overlayChoice = -1;

   GameCanvas(Main midlet) {
      this.midlet = midlet;
      // Full-screen mode has to come first, so that getWidth and getHeight report the whole
      // display.
      setFullScreenMode(true);
      screenWidth = (short) getWidth();
      screenHeight = (short) getHeight();
      screen = Image.createImage(screenWidth, screenHeight);
      worldImage = Image.createImage(screenWidth, screenHeight);
      // Table ids and target vectors are paired by position; for example, id 10 (maps) fills
      // mapTable.
      int[] tables = {1, 2, 3, 5, 6, 7, 8, 9, 10};
      Vector[] sets = {itemTable, monsterTable, mainQuestTable, sideQuestTable, alchemyTable, forgeTable, shopStock, trainingStock, mapTable};
      for (int i = 0; i < tables.length; i++) {
         loadTable(tables[i], sets[i]);
      }
      loadTexts();
      globalScript = (int[]) readScripts(readLines("/data/global.txt"), null).elementAt(0);
      // Must run before loadSpriteSet, which reads setFrames.
      loadSprites();
      loadSpriteSet(8, mapSprites, false);
      // A table holds 2 header elements plus 2 per row, so this is the number of rows in maps. For
      // example, 10 rows give 22 elements and (22 - 2) / 2 = 10.
      world = new GameWorld(this, (mapTable.size() - 2) / 2);
      world.unloadAssets();
   }

   // ---- data files ----

   static final String[] readLines(String path) {
      InputStream in = GameCanvas.class.getResourceAsStream(path);
      if (in == null) {
         return null;
      }
      StringBuffer text = new StringBuffer();
      try {
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         char[] buffer = new char[1024];
         int count;
         while ((count = reader.read(buffer)) > 0) {
            text.append(buffer, 0, count);
         }
         reader.close();
      } catch (IOException ex) {
         return null;
      }
      Vector lines = new Vector();
      String[] all = splitBy(text.toString(), '\n');
      for (int i = 0; i < all.length; i++) {
         String line = all[i].endsWith("\r") ? all[i].substring(0, all[i].length() - 1) : all[i];
         // Lines are kept untrimmed because loadSprites tells body lines from headers by their
         // leading blank.
         if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
            lines.addElement(line);
         }
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // A table: element 0 the column names, element 1 an int[] that marks the text columns, then an int[] of numbers
   // and a String[] of cells for each row. Cells are separated by tabs; "\n" in a cell is a line break.
   final void loadTable(int id, Vector set) {
      set.removeAllElements();
      String[] lines = readLines("/data/" + TABLES[id] + ".txt");
      String[] header = splitBy(lines[0], '\t');
      int[] textColumns = new int[header.length];
      set.addElement(header);
      set.addElement(textColumns);
      // A cell that fails to parse marks its column as text for the whole table, and that flag
      // never resets; its number stays 0. Missing trailing cells become "" and 0. For example,
      // with 3 columns, "5\tSword" gives numbers {5, 0, 0}, cells {"5", "Sword", ""}, and sets
      // textColumns[1].
      for (int row = 1; row < lines.length; row++) {
         String[] parts = splitBy(lines[row], '\t');
         String[] cells = new String[header.length];
         int[] numbers = new int[header.length];
         for (int col = 0; col < header.length; col++) {
            cells[col] = col < parts.length ? unescape(parts[col]) : "";
            try {
               numbers[col] = cells[col].length() == 0 ? 0 : Integer.parseInt(cells[col]);
            } catch (NumberFormatException ex) {
               textColumns[col] = 1;
            }
         }
         set.addElement(numbers);
         set.addElement(cells);
      }
   }

   /**
    * Only a backslash followed by 'n' becomes a line break; any other backslash is copied
    * unchanged.
    */
   private static String unescape(String cell) {
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < cell.length(); i++) {
         char c = cell.charAt(i);
         if (c == '\\' && i + 1 < cell.length() && cell.charAt(i + 1) == 'n') {
            out.append('\n');
            i++;
         } else {
            out.append(c);
         }
      }
      return out.toString();
   }

   /**
    * Row r keeps its numbers at element 2 + 2r and its cells at 3 + 2r, so checking 3 + 2r against
    * the size proves both exist. For example, row 0 reads elements 2 and 3. An out-of-range row or
    * column gives 0, and "" in out[0].
    */
   static final int tableCell(Vector table, int row, int col, int unused, String[] out, boolean unused2) {
      if (row < 0 || 3 + (row << 1) >= table.size() || col < 0 || col >= ((int[]) table.elementAt(1)).length) {
         if (out != null) {
            out[0] = "";
         }
         return 0;
      }
      if (out != null) {
         out[0] = ((String[]) table.elementAt(3 + (row << 1)))[col];
      }
      return ((int[]) table.elementAt(2 + (row << 1)))[col];
   }

   /**
    * Nonzero once any row held a non-numeric cell in that column.
    */
   static final boolean isTextColumn(Vector table, int col) {
      return ((int[]) table.elementAt(1))[col] != 0;
   }

   // Texts: a line "[n]" starts text n; its lines follow.
   private void loadTexts() {
      String[] lines = readLines("/data/texts.txt");
      Vector blocks = new Vector();
      int index = -1;
      for (int i = 0; i < lines.length; i++) {
         if (lines[i].startsWith("[") && lines[i].endsWith("]")) {
            index = Integer.parseInt(lines[i].substring(1, lines[i].length() - 1));
            while (blocks.size() <= index) {
               blocks.addElement("");
            }
         } else {
            String text = (String) blocks.elementAt(index);
            blocks.setElementAt(text.length() == 0 ? lines[i] : text + "\n" + lines[i], index);
         }
      }
      texts = new String[blocks.size()];
      blocks.copyInto(texts);
   }

   /**
    * Returns "" when the line is past the end of the text.
    */
   final String getText(int index, int line) {
      return lineAt(texts[index], line);
   }

   // Splits at runs of blanks; two blanks and a '#' start a comment.
   private static String[] words(String line) {
      Vector parts = new Vector();
      if (line.indexOf("  #") >= 0) {
         line = line.substring(0, line.indexOf("  #"));
      }
      String[] all = splitBy(line.trim().replace('\t', ' '), ' ');
      for (int i = 0; i < all.length; i++) {
         if (all[i].length() > 0) {
            parts.addElement(all[i]);
         }
      }
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   private static int number(String[] words, int index) {
      return Integer.parseInt(words[index]);
   }

   // Script records: "script n", then one word a line ("0x..." and a comment) and "text ..." lines for its texts.
   private static Vector readScripts(String[] lines, Vector textSets) {
      Vector scripts = new Vector();
      Vector words = new Vector();
      Vector texts = new Vector();
      int id = -1;
      // The loop runs one step past the end with an invented "script -1" line, so that the last
      // record is stored like the others.
      for (int i = 0; i <= lines.length; i++) {
         String line = i < lines.length ? lines[i].trim() : "script -1";
         if (line.startsWith("script")) {
            if (id >= 0) {
               // Ids may skip numbers: missing slots become int[0] and String[0], and a repeated
               // id replaces the earlier script. textSets, when given, stays index-aligned with
               // scripts.
               while (scripts.size() <= id) {
                  scripts.addElement(new int[0]);
                  if (textSets != null) {
                     textSets.addElement(new String[0]);
                  }
               }
               int[] script = new int[words.size()];
               for (int k = 0; k < script.length; k++) {
                  script[k] = ((Integer) words.elementAt(k)).intValue();
               }
               scripts.setElementAt(script, id);
               if (textSets != null) {
                  String[] scriptTexts = new String[texts.size()];
                  texts.copyInto(scriptTexts);
                  textSets.setElementAt(scriptTexts, id);
               }
            }
            id = number(GameCanvas.words(line), 1);
            words.removeAllElements();
            texts.removeAllElements();
         } else if (line.startsWith("0x")) {
            // Parsed as a long so that eight hex digits with the top bit set fit before the cast.
            // For example, 0x80000001 becomes 2147483649 and then the int -2147483647.
            words.addElement(new Integer((int) Long.parseLong(GameCanvas.words(line)[0].substring(2), 16)));
         } else if (line.startsWith("text ")) {
            texts.addElement(unescape(line.substring(5)));
         }
      }
      return scripts;
   }

   // ---- sprites ----

   // Records: "frame id [speed hit body]" with one cell a line (B box, R outline, T text, F another frame, P point),
   // "box id left top right bottom", "actor id delay kind" with one animation a line, "set id" with a line of frame ids.
   private void loadSprites() {
      String[] lines = readLines("/data/sprites.txt");
      Vector shapes = new Vector();
      Vector colors = new Vector();
      Vector cellWords = new Vector();
      int frames = 0;
      int boxes = 0;
      int actors = 0;
      int sets = 0;
      for (int i = 0; i < lines.length; i++) {
         if (lines[i].charAt(0) != ' ') {
            String[] w = words(lines[i]);
            int id = number(w, 1) + 1;
            if (w[0].equals("frame")) {
               frames = Math.max(frames, id);
            } else if (w[0].equals("box")) {
               boxes = Math.max(boxes, id);
            } else if (w[0].equals("actor")) {
               actors = Math.max(actors, id);
            } else {
               sets = Math.max(sets, id);
            }
         }
      }
      spriteCells = new short[frames][];
      frameInfos = new int[frames];
      boxSizes = new int[boxes];
      actorAnimations = new short[actors][][];
      actorFlags = new int[actors];
      setFrames = new short[sets][];
      // The inner loop leaves i on the next header, so this loop has no step of its own.
      for (int i = 0; i < lines.length; ) {
         String[] w = words(lines[i]);
         int id = number(w, 1);
         Vector body = new Vector();
         for (i++; i < lines.length && lines[i].charAt(0) == ' '; i++) {
            body.addElement(lines[i].trim());
         }
         if (w[0].equals("box")) {
            // Each edge gets 128 added to fit a byte, so edges run from -128 to 127. For example,
            // a left edge of -10 is stored as 118 in the top byte, and (size >>> 24) - 128 gives
            // -10 back.
            boxSizes[id] = (number(w, 2) + 128) << 24 | (number(w, 3) + 128) << 16 | (number(w, 4) + 128) << 8 | number(w, 5) + 128;
         } else if (w[0].equals("frame")) {
            // Hit and body must be below 8192 to stay in their 13-bit fields.
            frameInfos[id] = w.length > 2 ? number(w, 2) << 26 | number(w, 3) << 13 | number(w, 4) : -1;
            spriteCells[id] = new short[body.size()];
            for (int k = 0; k < body.size(); k++) {
               String[] c = words((String) body.elementAt(k));
               // Every cell gets a new global entry, even if an identical one already exists.
               // shape[0] is the kind letter; shape[1] to shape[4] are x, y, width and height, and
               // for 'F' shape[3] is the nested frame id. Numbers not given stay 0.
               spriteCells[id][k] = (short) shapes.size();
               short[] shape = new short[5];
               shape[0] = (short) c[0].charAt(0);
               for (int n = 1; n < 5 && n < c.length; n++) {
                  shape[n] = (short) number(c, n);
               }
               shapes.addElement(shape);
               // The sixth word is the colour in hex; without it the colour is 0, black.
               colors.addElement(new Integer(c.length > 5 ? Integer.parseInt(c[5], 16) : 0));
               // Words from the seventh on are joined with single blanks, so runs of blanks inside
               // a 'T' text collapse to one.
               String text = c.length > 6 ? c[6] : "";
               for (int n = 7; n < c.length; n++) {
                  text += " " + c[n];
               }
               cellWords.addElement(text);
            }
         } else {
            short[][] rows = new short[body.size()][];
            for (int k = 0; k < rows.length; k++) {
               String[] f = words((String) body.elementAt(k));
               rows[k] = new short[f.length];
               for (int n = 0; n < f.length; n++) {
                  rows[k][n] = (short) number(f, n);
               }
            }
            if (w[0].equals("actor")) {
               actorFlags[id] = number(w, 2) | number(w, 3) << 4;
               actorAnimations[id] = rows;
            } else {
               // A set uses only the first line of its body.
               setFrames[id] = rows.length == 0 ? new short[0] : rows[0];
            }
         }
      }
      cellShapes = new short[shapes.size()][];
      shapes.copyInto(cellShapes);
      cellColors = new int[colors.size()];
      cellTexts = new String[colors.size()];
      for (int i = 0; i < cellColors.length; i++) {
         cellColors[i] = ((Integer) colors.elementAt(i)).intValue();
         cellTexts[i] = (String) cellWords.elementAt(i);
      }
   }

   /**
    * An unknown or empty set id gets an empty frame list, so getFrameCount returns 0 and setFrame
    * returns -1.
    */
   final void loadSpriteSet(int id, Vector set, boolean unused) {
      set.removeAllElements();
      set.addElement(new Integer(id));
      set.addElement(id < setFrames.length && setFrames[id] != null ? setFrames[id] : new short[0]);
   }

   final void releaseVector(Vector set) {
      set.removeAllElements();
   }

   static final int getFrameCount(Vector set) {
      return set.size() > 1 ? ((short[]) set.elementAt(1)).length : 0;
   }

   /**
    * Turns a position in a set into a frame id. A result of -1 makes isFrame false, so drawing and
    * bounds calls do nothing.
    */
   private static int setFrame(Vector set, int frame) {
      if (frame < 0 || frame >= getFrameCount(set)) {
         return -1;
      }
      return ((short[]) set.elementAt(1))[frame];
   }

   final int frameInfo(int frame) {
      return frame >= 0 && frame < frameInfos.length ? frameInfos[frame] : -1;
   }

   /**
    * Returns 0 for an unknown box. Decoded, that puts all four edges at -128, a box of zero width
    * that rectsOverlap never reports as overlapping.
    */
   final int boxEdges(int box) {
      return box >= 0 && box < boxSizes.length ? boxSizes[box] : 0;
   }

   /**
    * Rectangles are left, top, right, bottom, and the comparisons are strict, so boxes that only
    * touch do not overlap. For example, (0,0,10,10) against (10,0,20,10) gives 10 < 10, which is
    * false.
    */
   static final boolean rectsOverlap(short[] a, short[] b) {
      return Math.max(a[0], b[0]) < Math.min(a[2], b[2]) && Math.max(a[1], b[1]) < Math.min(a[3], b[3]);
   }

   private boolean isFrame(int frame) {
      return frame >= 0 && frame < spriteCells.length && spriteCells[frame] != null;
   }

   /**
    * Returns null when the frame or the cell index is out of range.
    */
   private short[] cellShape(int frame, int cell) {
      if (!isFrame(frame) || cell < 0 || cell >= spriteCells[frame].length) {
         return null;
      }
      return cellShapes[spriteCells[frame][cell]];
   }

   /**
    * With cell -1 every cell is drawn; otherwise only that index. 'F' draws another frame at this
    * cell's offset, and 'P' and unknown kinds draw nothing.
    */
   private void drawFrameId(Graphics g, int frame, int x, int y, int cell) {
      if (!isFrame(frame)) {
         return;
      }
      for (int i = 0; i < spriteCells[frame].length; i++) {
         if (cell >= 0 && cell != i) {
            continue;
         }
         int id = spriteCells[frame][i];
         short[] shape = cellShapes[id];
         int left = x + shape[1];
         int top = y + shape[2];
         g.setColor(cellColors[id]);
         switch (shape[0]) {
         case 'B':
            g.fillRect(left, top, shape[3], shape[4]);
            break;
         case 'R':
            // One less than the size, so the outline covers the same pixels that a fillRect of
            // that size would.
            g.drawRect(left, top, shape[3] - 1, shape[4] - 1);
            break;
         case 'T':
            g.setFont(font);
            g.drawString(cellTexts[id], left, top, Graphics.TOP | Graphics.LEFT);
            break;
         case 'F':
            drawFrameId(g, shape[3], left, top, -1);
            break;
         default:
            break;
         }
      }
   }

   /**
    * The cell filter applies only at the top level, since nested frames are walked with -1. 'T'
    * cells count their stored width and height, not the width of their text.
    */
   private void unionBounds(int frame, int x, int y, short[] rect, int cell) {
      if (!isFrame(frame)) {
         return;
      }
      for (int i = 0; i < spriteCells[frame].length; i++) {
         short[] shape = cellShapes[spriteCells[frame][i]];
         if (cell >= 0 && cell != i || shape[0] == 'P') {
            continue;
         }
         if (shape[0] == 'F') {
            unionBounds(shape[3], x + shape[1], y + shape[2], rect, -1);
         } else {
            rect[0] = (short) Math.min(rect[0], x + shape[1]);
            rect[1] = (short) Math.min(rect[1], y + shape[2]);
            rect[2] = (short) Math.max(rect[2], x + shape[1] + shape[3]);
            rect[3] = (short) Math.max(rect[3], y + shape[2] + shape[4]);
         }
      }
   }

   // The union of a frame's cells at (x, y); an empty frame gives an empty rectangle at (x, y).
   final void computeUnionBounds(int x, int y, int frame, short[] rect, int cell) {
      // The extremes act as sentinels: any real cell pulls them inward. If no cell contributes,
      // rect[0] is still above rect[2], which the test below detects.
      rect[0] = rect[1] = Short.MAX_VALUE;
      rect[2] = rect[3] = Short.MIN_VALUE;
      unionBounds(frame, x, y, rect, cell);
      if (rect[0] > rect[2]) {
         rect[0] = rect[2] = (short) x;
         rect[1] = rect[3] = (short) y;
      }
   }

   // Draws over the whole screen, whatever clip the caller left.
   final void drawVectorSprite(Graphics g, Vector set, int x, int y, int frame, int cell) {
      g.setClip(0, 0, screenWidth, screenHeight);
      drawFrameId(g, setFrame(set, frame), x, y, cell);
   }

   /**
    * Despite drawing nothing, it fills rect with the bounds of the set's frame at (x, y).
    */
   final void drawVectorFrame(int x, int y, Vector set, int frame, short[] rect, int cell) {
      computeUnionBounds(x, y, setFrame(set, frame), rect, cell);
   }

   /**
    * Gives the top-left of one cell, used as an anchor point, for example by drawSystemPage.
    */
   final void drawFrameItem(int x, int y, Vector set, int frame, short[] point, int cell) {
      short[] shape = cellShape(setFrame(set, frame), cell);
      point[0] = (short) (x + shape[1]);
      point[1] = (short) (y + shape[2]);
   }

   /**
    * Returns 0 when the frame or cell does not exist.
    */
   final short getFrameY(Vector set, int frame, int cell) {
      short[] shape = cellShape(setFrame(set, frame), cell);
      return shape == null ? 0 : shape[2];
   }

   /**
    * clip holds left, top, right and bottom; setClip needs a width and height, hence the
    * subtractions.
    */
   final void drawAnimation(Graphics g, short[] frames, int x, int y, int index, int cell, short[] clip) {
      g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
      drawFrameId(g, frames[index], x, y, cell);
   }

   final void drawAnimFrame(Graphics g, short[] frames, int x, int y, int index, int cell, short[] clip) {
      // The index wraps around; for example, index 7 over 3 frames draws frame 1.
      drawAnimation(g, frames, x, y, index % frames.length, cell, clip);
   }

   /**
    * Takes a frame id directly, not a position in a set.
    */
   final void drawSprite(Graphics g, int frame, int x, int y, short[] clip, int unused) {
      g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
      drawFrameId(g, frame, x, y, -1);
   }

   // ---- maps ----

   private String[] mapLines(int id) {
      // A file that does not exist stays null in the cache and is tried again on the next call.
      if (id < 0 || id >= mapFiles.length) {
         return null;
      }
      if (mapFiles[id] == null) {
         mapFiles[id] = readLines("/data/map" + id + ".txt");
      }
      return mapFiles[id];
   }

   /**
    * The number of script slots, which is the highest script id plus one.
    */
   final int readMapLength(int id, GameWorld world) {
      String[] lines = mapLines(id);
      return lines == null ? 0 : readScripts(lines, null).size();
   }

   // A cell packs four layers: tile (bits 0-4), decoration (5-8), actor (9-13) and script (14-19).
   final boolean loadMap(int id, GameWorld world, boolean unused) {
      String[] lines = mapLines(id);
      if (lines == null) {
         return false;
      }
      String tileChars = "";
      Vector flags = new Vector();
      int row = 0;
      for (int i = 0; i < lines.length; i++) {
         String[] w = words(lines[i]);
         if (w[0].equals("size")) {
            world.tileGrid = new int[number(w, 2)][number(w, 1)];
         } else if (w[0].equals("tile")) {
            tileChars += w[1];
            flags.addElement(new Short((short) number(w, 2)));
            flags.addElement(new Short((short) number(w, 3)));
         } else if (w[0].equals("decorations") || w[0].equals("actors")) {
            short[] ids = new short[w.length - 1];
            for (int k = 0; k < ids.length; k++) {
               ids[k] = (short) number(w, k + 1);
            }
            world.indexTables[w[0].equals("actors") ? 1 : 0] = ids;
         } else if (w[0].equals("row")) {
            for (int col = 0; col < w[1].length(); col++) {
               // A tile is its character's position in the declared tile characters plus 1, so an
               // undeclared character gives 0. For example, with tiles "#." the row "..#" gives 2,
               // 2, 1.
               world.tileGrid[row][col] = tileChars.indexOf(w[1].charAt(col)) + 1;
            }
            row++;
         } else if (w[0].equals("deco")) {
            world.tileGrid[number(w, 2)][number(w, 1)] |= number(w, 3) << 5;
         } else if (w[0].equals("unit")) {
            // The unit kind is stored plus one, so a 0 in the actor bits means no unit.
            world.tileGrid[number(w, 2)][number(w, 1)] |= (number(w, 3) + 1) << 9 | number(w, 4) << 14;
         } else if (w[0].equals("trigger")) {
            world.tileGrid[number(w, 2)][number(w, 1)] |= number(w, 3) << 14;
         }
      }
      world.viewParams = new byte[]{0, 0, 5, 9, 14, 20, 24, 0, 24, 0, 24, 24};
      // These masks are the widths of the four layers named above: 5, 4, 5 and 6 bits.
      world.bitMasks = new int[]{31, 15, 31, 63, 0};
      // Two flags for each tile line, in declaration order, so the tile with value k + 1 owns
      // entries 2k and 2k + 1.
      world.tileFlags = new short[flags.size()];
      for (int i = 0; i < flags.size(); i++) {
         world.tileFlags[i] = ((Short) flags.elementAt(i)).shortValue();
      }
      Vector labels = new Vector();
      // The same lines are read again: size, tile and row lines are skipped there, and labels
      // receives each script's text lines at the script's index.
      Vector scripts = readScripts(lines, labels);
      world.mapScripts = new int[scripts.size()][];
      scripts.copyInto(world.mapScripts);
      world.scriptTexts = new String[labels.size()][];
      labels.copyInto(world.scriptTexts);
      world.viewState[10] = (short) world.tileGrid[0].length;
      world.viewState[11] = (short) world.tileGrid.length;
      // The map size in pixels at 24 per tile; for example, 20 columns give 480.
      world.viewState[8] = (short) (world.viewState[10] * 24);
      world.viewState[9] = (short) (world.viewState[11] * 24);
      return true;
   }

   // ---- saved arrays: a type byte (0 for null), the length, the values ----

   static final Object readArray(DataInputStream in, int unused, int type) throws IOException {
      if (in.readByte() == 0) {
         return null;
      }
      int length = in.readInt();
      switch (type) {
      case 1: {
         int[] values = new int[length];
         for (int i = 0; i < length; i++) {
            values[i] = in.readInt();
         }
         return values;
      }
      case 2: {
         short[] values = new short[length];
         for (int i = 0; i < length; i++) {
            values[i] = in.readShort();
         }
         return values;
      }
      case 3: {
         byte[] values = new byte[length];
         in.readFully(values);
         return values;
      }
      default: {
         boolean[] values = new boolean[length];
         for (int i = 0; i < length; i++) {
            values[i] = in.readBoolean();
         }
         return values;
      }
      }
   }

   /**
    * Writes the type byte, or 0 alone for null, then the int length, then the values.
    */
   static final void writeArray(DataOutputStream out, Object array, int type) throws IOException {
      if (array == null) {
         out.writeByte(0);
         return;
      }
      out.writeByte(type);
      switch (type) {
      case 1: {
         int[] values = (int[]) array;
         out.writeInt(values.length);
         for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
         }
         break;
      }
      case 2: {
         short[] values = (short[]) array;
         out.writeInt(values.length);
         for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
         }
         break;
      }
      case 3: {
         byte[] values = (byte[]) array;
         out.writeInt(values.length);
         out.write(values);
         break;
      }
      default: {
         boolean[] values = (boolean[]) array;
         out.writeInt(values.length);
         for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
         }
         break;
      }
      }
   }

   // ---- text ----

   static final String[] splitBy(String text, char ch) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      while ((end = text.indexOf(ch, start)) >= 0) {
         parts.addElement(text.substring(start, end));
         start = end + 1;
      }
      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   final String[] splitLines(String text) {
      return splitBy(text, '\n');
   }

   static final String lineAt(String text, int line) {
      String[] lines = splitBy(text, '\n');
      return line >= 0 && line < lines.length ? lines[line] : "";
   }

   // Replaces %0, %1, ... with the arguments.
   static final String formatString(String format, String[] args) {
      for (int i = 0; i < args.length; i++) {
         int at;
         while ((at = format.indexOf("%" + i)) >= 0) {
            format = format.substring(0, at) + args[i] + format.substring(at + 2);
         }
      }
      return format;
   }

   // Breaks at '\n' and at the mark, then wraps each line to the width.
   final String[] wrapWithMarkup(String text, char mark, int width) {
      Vector lines = new Vector();
      String[] parts = splitBy(text.replace(mark, '\n'), '\n');
      for (int i = 0; i < parts.length; i++) {
         String rest = parts[i];
         while (rest.length() > 1 && font.stringWidth(rest) > width) {
            int fit = rest.length() - 1;
            while (fit > 1 && font.stringWidth(rest.substring(0, fit)) > width) {
               fit--;
            }
            lines.addElement(rest.substring(0, fit));
            rest = rest.substring(fit);
         }
         lines.addElement(rest);
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * widths needs at least one slot per line; the result is the widest line in pixels.
    */
   final int measureLines(String[] lines, int[] widths, boolean unused) {
      int widest = 0;
      for (int i = 0; i < lines.length; i++) {
         widths[i] = font.stringWidth(lines[i]);
         widest = Math.max(widest, widths[i]);
      }
      return widest;
   }

   // Anchors: 1 centres x; 16 takes y as the middle of the line; 0 is top-left.
   final void drawColoredText(Graphics g, int x, int y, String text, int anchor, int unused, int color, int outline) {
      g.setFont(font);
      if ((anchor & 16) != 0) {
         y -= font.getHeight() / 2;
      }
      int place = Graphics.TOP | ((anchor & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT);
      if (outline != color) {
         g.setColor(outline);
         g.drawString(text, x + 1, y + 1, place);
      }
      g.setColor(color);
      g.drawString(text, x, y, place);
   }

   final void drawMarkupText(Graphics g, String text, int x, int y, int anchor, int color) {
      // Passing color as the outline too means no shadow is drawn.
      drawColoredText(g, x, y, text, anchor, 0, color, color);
   }

   /**
    * Clears the clip, fills the box, then draws two brown outlines, the second inset by 2 pixels.
    */
   final void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(color);
      g.fillRect(x, y, width, height);
      g.setColor(0x5a3c1e);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
   }

   /**
    * scroll[0] is the first visible line, with negatives treated as 0. Lines are drawn on from
    * there and cut by a clip inset 4 pixels from the frame, and the full-screen clip is set again
    * afterwards.
    */
   final void drawScrollList(Graphics g, int x, int y, int width, int height, String[] lines, int[] scroll, boolean unused, int unused2) {
      drawFrame(g, x, y, width, height, 0x241809);
      g.setClip(x + 4, y + 4, width - 8, height - 8);
      for (int i = Math.max(scroll[0], 0); i < lines.length; i++) {
         drawMarkupText(g, lines[i], x + 6, y + 6 + (i - Math.max(scroll[0], 0)) * lineHeight, 0, 0xf0e0b0);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   // Numbers are drawn with the glyph cells of font frame 10: ten digits from the offset, '%' after them.
   private void drawDigits(Graphics g, short[] rect, int value, int anchor, int offset, boolean percent) {
      String digits = String.valueOf(Math.abs(value));
      int frame = setFrame(uiSprites, 10);
      int[] cells = new int[digits.length() + (percent ? 1 : 0)];
      int width = 0;
      int height = 0;
      for (int i = 0; i < cells.length; i++) {
         cells[i] = offset + (i < digits.length() ? digits.charAt(i) - '0' : 10);
         short[] shape = cellShape(frame, cells[i]);
         if (shape != null) {
            width += shape[3];
            height = Math.max(height, shape[4]);
         }
      }
      int x = (anchor & 1) != 0 ? (rect[0] + rect[2] - width) / 2 : (anchor & 8) != 0 ? rect[2] - width : rect[0];
      int y = (rect[1] + rect[3] - height) / 2;
      for (int i = 0; i < cells.length; i++) {
         short[] shape = cellShape(frame, cells[i]);
         if (shape != null) {
            // Subtracting the cell's own offset puts the glyph's top-left exactly at (x, y).
            drawFrameId(g, frame, x - shape[1], y - shape[2], cells[i]);
            x += shape[3];
         }
      }
   }

   final void drawNumberDefault(Graphics g, short[] rect, int value, int anchor) {
      drawDigits(g, rect, value, anchor, 0, false);
   }

   final void drawNumberAligned(Graphics g, short[] rect, int value, int anchor) {
      drawDigits(g, rect, value, anchor, 0, true);
   }

   final void drawNumberWithOffset(Graphics g, short[] rect, int value, int anchor, int offset) {
      drawDigits(g, rect, value, anchor, offset, false);
   }

   final void drawNumber(Graphics g, short[] rect, int value, int anchor, int offset) {
      drawDigits(g, rect, value, anchor, offset, true);
   }

   // ---- cursor moves; mask bits: 1 left, 2 right, 4 up, 8 down, 16 wrap around ----

   private static int direction(int key) {
      switch (key) {
      case -3:
      case 52:
         return 1;
      case -4:
      case 54:
         return 2;
      case -1:
      case 50:
         return 4;
      case -2:
      case 56:
         return 8;
      default:
         return 0;
      }
   }

   /**
    * Past either end, the index wraps or is held at the edge. For example, with count 5, index 4
    * plus 1 gives 0 when wrapping and 4 otherwise.
    */
   private static int step(int index, int count, int delta, boolean wrap) {
      index += delta;
      if (index < 0) {
         return wrap ? count - 1 : 0;
      }
      if (index >= count) {
         return wrap ? 0 : count - 1;
      }
      return index;
   }

   final int calcScroll(int selection, int count, int key, int mask) {
      // Only the up and down bits count here. Mask 28 allows up, down and wrap; mask 12 allows up
      // and down without wrap.
      int move = direction(key) & mask & 12;
      if (move == 0 || count <= 0) {
         return selection;
      }
      return step(selection, count, move == 4 ? -1 : 1, (mask & 16) != 0);
   }

   /**
    * A key moves along one axis; selection is assumed to lie inside the grid.
    */
   static final int gridMove(int selection, int key, int mask, int cols, int rows) {
      int move = direction(key) & mask;
      int col = selection % cols;
      int row = selection / cols;
      boolean wrap = (mask & 16) != 0;
      if (move == 1 || move == 2) {
         col = step(col, cols, move == 1 ? -1 : 1, wrap);
      } else if (move == 4 || move == 8) {
         row = step(row, rows, move == 4 ? -1 : 1, wrap);
      }
      return row * cols + col;
   }

   // A grid of cols x rows a page; left and right go on to the next page at the edges.
   static final int gridMovePaged(int selection, int count, int key, int mask, int cols, int rows) {
      int page = cols * rows;
      int base = selection / page * page;
      int moved = base + gridMove(selection - base, key, mask, cols, rows);
      int move = direction(key) & mask;
      // Paging only happens when the move left the selection unchanged, which needs the wrap bit
      // to be off. For example, with 3 columns and 2 rows (6 per page), right from 8 at the right
      // edge goes to 8 + 6 - 2 = 12, row 0 column 0 of the next page. A move that lands outside 0
      // to count - 1 keeps selection.
      if (moved == selection && (move == 1 && selection % cols == 0 || move == 2 && selection % cols == cols - 1)) {
         moved = selection + (move == 1 ? -page : page) + (move == 1 ? cols - 1 : 1 - cols);
      }
      return moved >= 0 && moved < count ? moved : selection;
   }

   // Rows of selectable values; up and down keep the column, cut to the length of the row.
   static final int gridMoveRanges(int selection, int rows, int key, int mask, int[][] ranges) {
      // The last match wins; if selection is not found, the search starts from row 0, column 0.
      int row = 0;
      int col = 0;
      for (int r = 0; r < rows; r++) {
         for (int c = 0; c < ranges[r].length; c++) {
            if (ranges[r][c] == selection) {
               row = r;
               col = c;
            }
         }
      }
      int move = direction(key) & mask;
      if (move == 1 || move == 2) {
         col = step(col, ranges[row].length, move == 1 ? -1 : 1, (mask & 16) != 0);
      } else if (move == 4 || move == 8) {
         row = step(row, rows, move == 4 ? -1 : 1, (mask & 16) != 0);
      }
      // For example, with ranges {{1, 2, 3}, {4}}, down from 3 keeps column 2, which is cut to 0
      // on the shorter row, giving 4.
      return ranges[row][Math.min(col, ranges[row].length - 1)];
   }

   // ---- text and choices that wait for the player (game thread) ----

   private static boolean confirms(int pressed) {
      // -5 is FIRE as keyPressed maps it, and 53 is the '5' key. -6, -7 and -8 are raw codes that
      // keyPressed passes through unchanged.
      return pressed == -5 || pressed == -6 || pressed == 53;
   }

   private static boolean cancels(int pressed) {
      return pressed == -7 || pressed == -8;
   }

   // Paints, waits a frame and returns the key pressed, 0 for none.
   private int nextKey() {
      refresh();
      sleep(50);
      tick++;
      int pressed = pollKey();
      if (pressed == 0 || paused) {
         return 0;
      }
      clearKeys();
      return pressed;
   }

   /**
    * Runs on the game thread until a confirm or cancel, redrawing through nextKey. A cancel on a
    * skippable page sets world.skipRest. Resetting tick restarts the blinking arrow.
    */
   private void waitText(String[] lines, short[] portrait, boolean skippable) {
      overlayLines = lines;
      overlayPortrait = portrait;
      clearKeys();
      tick = 0;
      while (running) {
         int pressed = nextKey();
         if (cancels(pressed)) {
            if (skippable) {
               world.skipRest = true;
            }
            break;
         }
         if (confirms(pressed)) {
            break;
         }
      }
      overlayLines = null;
      overlayPortrait = null;
   }

   final void showText(String line, short[] portrait, int mode, boolean first) {
      // A portrait takes 56 more pixels of width, matching the text offset that drawOverlay adds.
      waitText(wrapWithMarkup(line, '|', screenWidth - (portrait == null ? 20 : 76)), portrait, true);
   }

   final void showTextSimple(String text, short[] portrait, int mode) {
      waitText(wrapWithMarkup(text, '|', screenWidth - (portrait == null ? 20 : 76)), portrait, false);
   }

   /**
    * Any direction key toggles between yes (0) and no (1), a cancel picks no, and the result is
    * true only for yes. A non-negative overlayChoice makes drawOverlay centre the box and show the
    * choices.
    */
   final boolean checkText(String text, int mode) {
      overlayLines = wrapWithMarkup(text, '|', screenWidth - 40);
      overlayChoice = 0;
      clearKeys();
      while (running) {
         int pressed = nextKey();
         if (direction(pressed) != 0) {
            overlayChoice = 1 - overlayChoice;
         } else if (cancels(pressed)) {
            overlayChoice = 1;
            break;
         } else if (confirms(pressed)) {
            break;
         }
      }
      boolean yes = overlayChoice == 0;
      overlayLines = null;
      overlayChoice = -1;
      return yes;
   }

   /**
    * The selection lives in world.dialogState, so it carries over between calls. Returns -1 on
    * cancel or when running ends.
    */
   final int runSelectMenu(String[] options) {
      clearKeys();
      while (running) {
         int pressed = nextKey();
         world.dialogState = calcScroll(world.dialogState, options.length, pressed, 28);
         if (confirms(pressed)) {
            return world.dialogState;
         }
         if (cancels(pressed)) {
            break;
         }
      }
      return -1;
   }

   /**
    * An itemId of 0 or below clears the tip.
    */
   final void showDialog(int itemId, int level, int width) {
      GameWorld.tipLines = itemId > 0 ? wrapWithMarkup(world.player.describe(itemId, level), '|', width) : null;
   }

   // ---- keys ----

   protected final synchronized void keyPressed(int code) {
      key = code;
      held = true;
      // Digits, '*', '#' and codes below -4 are kept raw. Other codes are mapped through their
      // game action to -1 to -5, and a code without one stays as it is.
      if (code < -4 || code >= '0' && code <= '9' || code == '*' || code == '#') {
         return;
      }
      switch (getGameAction(code)) {
      case UP:
         key = -1;
         break;
      case DOWN:
         key = -2;
         break;
      case LEFT:
         key = -3;
         break;
      case RIGHT:
         key = -4;
         break;
      case FIRE:
         key = -5;
         break;
      default:
         break;
      }
   }

   protected final synchronized void keyReleased(int code) {
      // The key is not cleared here, so a quick tap between two polls is still reported once.
      held = false;
   }

   // The key held, or pressed since the last clearKeys(); 0 for none.
   final synchronized int pollKey() {
      // While the key is held, the same code comes back every frame.
      int pressed = key;
      if (!held) {
         key = 0;
      }
      return pressed;
   }

   final void clearKeys() {
      key = 0;
   }

   // ---- the game thread ----

   public final void run() {
      // A frame is meant to take about 60 ms: work of 45 ms sleeps 15, and anything past 50 ms
      // still sleeps 10. The branches are tried in order: title, open menu, opening the menu,
      // talk, and then world.tick.
      while (running) {
         long start = System.currentTimeMillis();
         if (!paused) {
            int pressed = pollKey();
            if (state == TITLE) {
               titleKey(pressed);
               refresh();
            } else if (menuOpen) {
               // Inside the menu a press is cleared once handled, so a held key acts only once.
               if (pressed != 0) {
                  clearKeys();
                  menuKey(pressed);
               }
               GameWorld.counters[3]++;
               refresh();
            } else if ((pressed == -6 || pressed == -7) && GameWorld.packedValue(0, 0, false) == 6) {
               clearKeys();
               menuOpen = true;
               world.pageIndex = 0;
               setMode(0);
               refresh();
            } else if (!talk(pressed)) {
               world.tick(pressed);
            }
         }
         sleep(Math.max(10, 60 - (int) (System.currentTimeMillis() - start)));
      }
   }

   // FIRE at the unit in front of the player runs its touch script (trigger 4), as walking into it does.
   private boolean talk(int pressed) {
      if (pressed != -5 && pressed != 53 || GameWorld.packedValue(0, 0, false) != 6) {
         return false;
      }
      MapUnit player = world.player;
      // The facing direction in attributes[8] selects the offset to the tile in front. The first
      // unit there whose update(4, 0) returns true uses up the key; otherwise run passes the key
      // to world.tick.
      int col = player.attributes[0] + GameWorld.directionOffsets[player.attributes[8]][0];
      int row = player.attributes[1] + GameWorld.directionOffsets[player.attributes[8]][1];
      for (int i = 0; i < world.actors.size(); i++) {
         MapUnit unit = (MapUnit) world.actors.elementAt(i);
         if (unit.frames != null && unit.stats[5] >= 0 && unit.attributes[0] == col && unit.attributes[1] == row && unit.update(4, 0)) {
            return true;
         }
      }
      return false;
   }

   private void titleKey(int pressed) {
      if (pressed == 0) {
         return;
      }
      clearKeys();
      // The number of options is the number of lines in texts[0].
      titleSelection = calcScroll(titleSelection, splitLines(texts[0]).length, pressed, 28);
      if (!confirms(pressed)) {
         return;
      }
      switch (titleSelection) {
      case 0:
         // A new game over an existing save asks first and deletes the save only on yes.
         if (world.hasSaveRecord()) {
            if (!world.confirmContinue()) {
               return;
            }
            world.deleteSave();
         }
         // The bar is drawn at 50 before the slow work and hidden with -1 after it.
         setProgress(50);
         setState(PLAY);
         world.startNewGame();
         setProgress(-1);
         break;
      case 1:
         if (!world.hasSaveRecord()) {
            showTextSimple(getText(5, 4), null, 1);
            return;
         }
         setProgress(50);
         setState(PLAY);
         // If loading fails, the game goes back to the title screen.
         if (!world.loadGame(true)) {
            setState(TITLE);
         }
         setProgress(-1);
         break;
      default:
         midlet.exit();
         break;
      }
   }

   private void menuKey(int pressed) {
      // Sub-mode 0 is the row of page tabs; (pageIndex + 4) % 5 steps back one of the five pages
      // with wraparound. Confirm or down enters the page, and pageKey(0) lets the page react with
      // no key.
      if (world.subMode == 0) {
         switch (pressed) {
         case -3:
         case 52:
            world.pageIndex = (world.pageIndex + 4) % 5;
            break;
         case -4:
         case 54:
            world.pageIndex = (world.pageIndex + 1) % 5;
            break;
         case -7:
         case -8:
            setState(PLAY);
            break;
         default:
            if (confirms(pressed) || direction(pressed) == 8) {
               setMode(1);
               pageKey(0);
            }
            break;
         }
         return;
      }
      pageKey(pressed);
   }

   private void pageKey(int pressed) {
      switch (world.pageIndex) {
      case 0:
         world.handleItemKey(pressed);
         break;
      case 1:
         world.handleBagKey(pressed);
         break;
      case 2:
         world.handleEquipKey(pressed);
         break;
      case 3:
         world.handleHintKey(pressed);
         break;
      default:
         systemKey(pressed);
         break;
      }
   }

   // The system page: its options are the lines of texts[1], their actions systemActions; 4 and up are the world's.
   private void systemKey(int pressed) {
      // Cancel, or up on the first row, goes back to the tabs. Mask 12 moves up and down without
      // wrap.
      if (cancels(pressed) || direction(pressed) == 4 && world.selection == 0) {
         setMode(0);
         return;
      }
      world.selection = calcScroll(world.selection, splitLines(texts[1]).length, pressed, 12);
      if (!confirms(pressed)) {
         return;
      }
      switch (systemActions[world.selection]) {
      case 0:
         Hud.showMessage(getText(5, world.saveGame() ? 0 : 1));
         break;
      case 1:
         musicOn = !musicOn;
         if (musicOn) {
            updateMusic();
         } else {
            stopMusic();
         }
         Hud.showMessage(getText(5, musicOn ? 2 : 3));
         break;
      case 2:
         showTextSimple(texts[3], null, 1);
         break;
      case 3:
         setState(PLAY);
         break;
      default:
         world.handleKey(world.selection);
         break;
      }
   }

   final void setMode(int mode) {
      world.subMode = mode;
      // -1 means no row is chosen while in the tabs; a page starts at row 0.
      world.selection = mode == 0 ? -1 : 0;
      GameWorld.counters[3] = 0;
      GameWorld.tipLines = null;
   }

   /**
    * Returns to a clean state: menu closed, first page, tabs, first title option. Entering TITLE
    * also stops the music.
    */
   final void setState(int newState) {
      state = newState;
      menuOpen = false;
      world.pageIndex = 0;
      setMode(0);
      titleSelection = 0;
      world.redrawFlags = 127;
      if (state == TITLE) {
         musicIndex = -1;
         stopMusic();
      }
      clearKeys();
   }

   final void setProgress(int percent) {
      progress = percent;
      // Draws at once, so the bar shows before the slow work that follows.
      refresh();
   }

   final void bindWorld(GameWorld world) {
      this.world = world;
   }

   static final void sleep(int millis) {
      try {
         // An interrupt only ends the sleep early; it is ignored.
         Thread.sleep(millis);
      } catch (InterruptedException ex) {
      }
   }

   // ---- music: /music/<n>.mid; a device that cannot play it stays silent ----

   final void updateMusic() {
      // Stopping first leaves at most one player. A loop count of -1 repeats the track without
      // end, and any failure closes the player and leaves the game silent.
      stopMusic();
      if (!musicOn || musicIndex < 0) {
         return;
      }
      try {
         music = Manager.createPlayer(getClass().getResourceAsStream("/music/" + musicIndex + ".mid"), "audio/midi");
         music.setLoopCount(-1);
         music.start();
      } catch (Exception ex) {
         stopMusic();
      }
   }

   static final void stopMusic() {
      if (music != null) {
         try {
            music.close();
         } catch (Exception ex) {
         }
         music = null;
      }
   }

   // ---- painting: the game thread draws into an image, paint shows it ----

   final void refresh() {
      // The loading bar wins, then the title, then the shop, training, forge and alchemy screens
      // for world values 7 to 10; anything else draws the world with the menu on top. The overlay
      // is drawn last on a full clip, so dialogs cover everything.
      Graphics g = screen.getGraphics();
      if (progress >= 0) {
         drawProgress(g);
      } else if (state == TITLE) {
         drawTitle(g);
      } else {
         int worldState = GameWorld.packedValue(0, 0, false);
         if (worldState == 7) {
            world.drawShop(g);
         } else if (worldState == 8) {
            world.drawTraining(g);
         } else if (worldState == 9 && world.selectedSlot != -1) {
            world.drawRefine(g);
         } else if (worldState == 9) {
            world.drawForge(g);
         } else if (worldState == 10) {
            world.drawAlchemy(g);
         } else {
            // The world is drawn into its own image and then copied, so it lies under the menu
            // layers.
            world.render(worldImage.getGraphics());
            g.drawImage(worldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (menuOpen) {
               world.renderMenu(g);
               if (world.pageIndex == 4) {
                  drawSystemPage(g);
               }
            }
         }
         if (menuOpen || worldState >= 7 && worldState <= 10) {
            Hud.render(g);
         }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      if (overlayLines != null) {
         drawOverlay(g);
      }
      // serviceRepaints waits until paint has run, so the screen image is not redrawn while it is
      // being shown.
      repaint();
      serviceRepaints();
   }

   protected final void paint(Graphics g) {
      g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   private void drawProgress(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawVectorSprite(g, loadSprites, screenWidth / 2, screenHeight / 2, 0, -1);
      int width = screenWidth * 2 / 3;
      int left = (screenWidth - width) / 2;
      g.setColor(0x836401);
      g.drawRect(left, screenHeight / 2 + 20, width, 8);
      g.setColor(0xfbc400);
      // For example, on a 240-pixel screen the bar is 160 wide with its left edge at 40, and
      // progress 50 fills 157 * 50 / 100 = 78 pixels.
      g.fillRect(left + 2, screenHeight / 2 + 22, (width - 3) * progress / 100, 5);
   }

   private void drawTitle(Graphics g) {
      g.setColor(0x101830);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawVectorSprite(g, bannerSprites, screenWidth / 2, screenHeight / 4, 0, -1);
      String[] options = splitLines(texts[0]);
      for (int i = 0; i < options.length; i++) {
         // Options are 30 pixels apart, starting 20 below the middle; the selected one gets a
         // marker sprite and white text.
         int y = screenHeight / 2 + 20 + i * 30;
         if (i == titleSelection) {
            drawVectorSprite(g, selectSprites, screenWidth / 2, y, 0, -1);
         }
         drawColoredText(g, screenWidth / 2, y, options[i], 17, 0, i == titleSelection ? 0xffffff : 0xa0a0c0, 0);
      }
   }

   private void drawSystemPage(Graphics g) {
      String[] options = splitLines(texts[1]);
      short[] from = new short[2];
      short[] to = new short[2];
      for (int i = 0; i < options.length; i++) {
         drawFrameItem(screenWidth / 2, screenHeight / 2, uiSprites, 9, from, 2 + 2 * i);
         drawFrameItem(screenWidth / 2, screenHeight / 2, uiSprites, 9, to, 3 + 2 * i);
         // Each option is centred between cells 2 + 2i and 3 + 2i of frame 9 in the UI sprites.
         drawColoredText(g, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, options[i], 17, 0, world.selection == i ? 0xffffff : 0xf6b33c, 0);
      }
   }

   // A dialogue page at the bottom with its portrait, or a yes/no question in the middle.
   private void drawOverlay(Graphics g) {
      // The height is the lines plus 16 pixels of margin, and a question adds a row for the
      // choices. A question is centred; a page sits 4 pixels above the bottom.
      int height = overlayLines.length * lineHeight + 16 + (overlayChoice >= 0 ? lineHeight + 4 : 0);
      int top = overlayChoice >= 0 ? (screenHeight - height) / 2 : screenHeight - height - 4;
      int left = overlayPortrait != null && leftAligned ? 60 : 4;
      drawFrame(g, 4, top, screenWidth - 8, height, 0xeeffb4);
      if (overlayPortrait != null && overlayPortrait.length > 0) {
         // The portrait is drawn 32 pixels from the side it is aligned to, 4 pixels above the box.
         drawFrameId(g, overlayPortrait[0], leftAligned ? 32 : screenWidth - 32, top - 4, -1);
      }
      for (int i = 0; i < overlayLines.length; i++) {
         drawColoredText(g, left + 8, top + 8 + i * lineHeight, overlayLines[i], 0, 0, 0x302010, 0x302010);
      }
      if (overlayChoice >= 0) {
         for (int i = 0; i < 2; i++) {
            int x = screenWidth / 2 + (i == 0 ? -30 : 30);
            drawColoredText(g, x, top + height - lineHeight - 6, getText(2, i), 1, 0, overlayChoice == i ? 0xff0000 : 0x302010, 0x302010);
         }
      } else if (tick / 5 % 2 == 0) {
         g.setColor(0x302010);
         g.fillTriangle(screenWidth - 20, top + height - 12, screenWidth - 12, top + height - 12, screenWidth - 16, top + height - 7);
      }
   }
}
