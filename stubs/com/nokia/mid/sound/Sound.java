// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves.
// It keeps Nokia's states (playing 0, stopped 1); there is no audio output.
package com.nokia.mid.sound;

public class Sound {
   private int state = 1;

   public Sound(byte[] data, int type) {
   }

   /**
    * The loop count is ignored, so the state stays 0 until stop().
    */
   public void play(int loop) {
      state = 0;
   }

   public void stop() {
      state = 1;
   }

   public int getState() {
      return state;
   }
}
