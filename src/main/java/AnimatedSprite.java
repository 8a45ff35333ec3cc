/*
 * Animates a sprite using a shared frame image table. Each instance holds a sequence number, a
 * frame counter and a position; update advances the counter once per call and paint draws the
 * current frame. Non-negative sequences index the sequences table, and playModes decides how each
 * one ends. Negative sequences draw no frame images: -4 and -5 are drawn as rings of dots, and
 * every negative value deactivates after a fixed tick count. The static game and frames must be
 * assigned before update or paint runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
   /**
    * One entry per sequences row, read by setSequence: 0 loops, 1 plays once then deactivates, 2
    * stops and holds on the last frame.
    */
   private static final byte[] playModes = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 2, 0};
   /**
    * Each row lists indices into frames in play order, and frameTick is the position within the
    * row.
    */
   private static final byte[][] sequences = new byte[][]{{0, 1, 2}, {3, 4, 5}, {6, 7, 8, 7}, {9, 10, 11}, {12, 13, 14, 13}, {15, 16, 17, 18, 19, 20, 21}, {15, 16, 17, 18, 19, 20, 21}, {22, 23, 24}, {25, 26}, {27, 28}, {29, 30}, {31, 32}};
   public static GameCanvas game;
   public static Image[] frames;
   public int sequence;
   public int frameTick;
   public int x;
   public int y;
   public int anchor;
   public boolean active = false;
   private int playMode;

   public AnimatedSprite() {
   }

   public AnimatedSprite(int sequence, int x, int y, int anchor) {
      this.init(sequence, x, y, anchor);
   }

   public void init(int sequence, int x, int y, int anchor) {
      this.anchor = anchor;
      this.x = x;
      this.y = y;
      this.active = true;
      this.setSequence(sequence);
   }

   public void setSequence(int sequence) {
      this.sequence = sequence;
      this.frameTick = 0;
      // Negative sequences have no playModes entry, so the previous play mode is kept; update
      // never reads it for them.
      if (this.sequence > -1) {
         this.playMode = playModes[this.sequence];
      }

   }

   public void update() {
      ++this.frameTick;
      if (this.sequence < 0) {
         if (this.sequence == -2) {
            if (this.frameTick > 4) {
               this.frameTick = 4;
               this.active = false;
            }
         } else if (this.sequence == -3) {
            if (this.frameTick > 2) {
               this.frameTick = 2;
               this.active = false;
            }
         } else if (this.sequence == -4) {
            if (this.frameTick > 3) {
               // frameTick settles at 3, the highest tick paintAt draws for -4.
               --this.frameTick;
               this.active = false;
            }
         } else if (this.sequence == -5) {
            if (this.frameTick > 2) {
               --this.frameTick;
               this.active = false;
            }
         }
      } else {
         if (this.playMode == 3) {
            this.frameTick = 0;
         } else if (this.playMode == 1) {
            // Stepping back keeps frameTick a valid row index, so paintAt never reads past the
            // row.
            if (this.frameTick >= sequences[this.sequence].length) {
               --this.frameTick;
               this.active = false;
            }
         } else if (this.playMode == 0) {
            // For example, sequence 2 has four frames, so frameTick runs 0, 1, 2, 3 and then wraps
            // to 0.
            if (this.frameTick >= sequences[this.sequence].length) {
               this.frameTick = 0;
            }
         } else if (this.playMode == 2 && this.frameTick >= sequences[this.sequence].length) {
            --this.frameTick;
         }

         // Sequence 6 plays once, so this particle spawns a single time, on the tick that reaches
         // its second frame.
         if (this.sequence == 6 && this.frameTick == 1) {
            game.spawnParticle(-4, this.x, this.y);
         }
      }

   }

   public void paint(Graphics g) {
      this.paintAt(g, this.x, this.y);
   }

   public void paintAt(Graphics g, int drawX, int drawY) {
      if (this.active) {
         if (this.sequence >= 0) {
            // Sequence 6 also draws three copies of the frame: left, right and above the main one.
            if (this.sequence == 6) {
               g.drawImage(frames[sequences[this.sequence][this.frameTick]], drawX - 6, drawY + 5, this.anchor);
               g.drawImage(frames[sequences[this.sequence][this.frameTick]], drawX + 6, drawY + 5, this.anchor);
               g.drawImage(frames[sequences[this.sequence][this.frameTick]], drawX, drawY - 6, this.anchor);
            }

            g.drawImage(frames[sequences[this.sequence][this.frameTick]], drawX, drawY, this.anchor);
         } else if (this.sequence == -4) {
            if (this.frameTick == 0) {
               this.drawRing(g, drawX, drawY, 0, 27, 2, 2, 34, 16750848);
            } else if (this.frameTick == 1) {
               this.drawRing(g, drawX, drawY, 27, 27, 2, 2, 36, 16764163);
            } else if (this.frameTick == 2) {
               this.drawRing(g, drawX, drawY, 0, 27, 2, 2, 38, 16776960);
            } else if (this.frameTick == 3) {
               this.drawRing(g, drawX, drawY, 27, 27, 2, 2, 40, 16776960);
            }
         } else if (this.sequence == -5) {
            if (this.frameTick == 0) {
               this.drawRing(g, drawX, drawY, 0, 30, 2, 2, 16, 16750848);
            } else if (this.frameTick == 1) {
               this.drawRing(g, drawX, drawY, 15, 50, 2, 2, 17, 16764163);
            } else if (this.frameTick == 2) {
               this.drawRing(g, drawX, drawY, 25, 70, 1, 1, 18, 16776960);
            }
         }

      }
   }

   // Draws small rectangles on a circle around (cx, cy), stepping the angle up to 360 degrees.
   private void drawRing(Graphics g, int cx, int cy, int startAngle, int step, int width, int height, int radius, int color) {
      // Starting one past startAngle keeps the loop condition true, so only the 360 check ends the
      // loop. With startAngle 0 and step 27, dots fall at 1, 28, …, 352, fourteen in all. The >> 7
      // divides the trig value times radius by 128.
      int angle = startAngle + 1;
      g.setColor(color);

      while(angle > startAngle) {
         g.fillRect(cx + (TrigTables.cos(angle) * radius >> 7), cy + (TrigTables.sin(angle) * radius >> 7), width, height);
         angle += step;
         if (angle > 360) {
            break;
         }
      }

   }
}
