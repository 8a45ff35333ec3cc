// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectGraphics is an interface; this class has only setARGBColor.
 */
public class DirectGraphics {
   private Graphics g;

   DirectGraphics(Graphics g) {
      this.g = g;
   }

   // MIDP's Graphics has no alpha: only the colour's RGB part is set.
   public void setARGBColor(int argb) {
      g.setColor(argb & 0xFFFFFF);
   }
}
