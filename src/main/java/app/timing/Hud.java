/*
 * Shows two timed queues of text over the game screen: item lines for 2.5 seconds and notices for
 * 1.5 seconds. Each queue is a flat vector of pairs, text then expiry time in milliseconds. Adds
 * set state to 0, tick recomputes state and drops expired pairs, and render draws the unexpired
 * ones, lines from the top left and notices centred a third of the way down.
 */
package app.timing;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hud {
   // 0 while a message is on screen or has just gone (the map under it is repainted), 1 otherwise.
   static int state = 1;
   // Pairs of text and the time it goes: lines of things obtained, and notices.
   static Vector lines = new Vector();
   static Vector notices = new Vector();

   static final void clear() {
      lines.removeAllElements();
      notices.removeAllElements();
   }

   private static void add(Vector list, String text, int millis) {
      list.addElement(text);
      list.addElement(new Long(System.currentTimeMillis() + millis));
      state = 0;
   }

   static final void addMessage(String text) {
      add(lines, text, 2500);
   }

   static final void showMessage(String text) {
      add(notices, text, 1500);
   }

   private static void age(Vector list, long now) {
      // Only the front pair is checked, because each queue uses one fixed duration, so expiry
      // times rise in the order pairs were added.
      while (list.size() > 0 && ((Long) list.elementAt(1)).longValue() < now) {
         list.removeElementAt(0);
         list.removeElementAt(0);
      }
   }

   static final void tick() {
      // State is taken before aging, so it stays 0 for one tick after the last pair expires.
      state = lines.size() + notices.size() > 0 ? 0 : 1;
      long now = System.currentTimeMillis();
      age(lines, now);
      age(notices, now);
   }

   private static void draw(Graphics g, Vector list, int x, int y, int anchor, int color) {
      GameCanvas canvas = Main.game;
      long now = System.currentTimeMillis();
      for (int i = 0; i < list.size(); i += 2) {
         if (((Long) list.elementAt(i + 1)).longValue() >= now) {
            String text = (String) list.elementAt(i);
            // Eight pixels of padding; anchor 1 centres the box, so a 40 pixel text at x 120 gives
            // a 48 pixel box spanning 96 to 144.
            int width = canvas.font.stringWidth(text) + 8;
            g.setColor(0x201008);
            g.fillRect(anchor == 1 ? x - width / 2 : x - 4, y, width, canvas.lineHeight);
            canvas.drawColoredText(g, x, y + 1, text, anchor, 0, color, 0);
            y += canvas.lineHeight;
         }
      }
   }

   static final void render(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      draw(g, lines, 4, 36, 0, 0x80ff80);
      draw(g, notices, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3, 1, 0xffff80);
   }
}
