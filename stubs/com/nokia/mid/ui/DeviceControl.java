// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

public class DeviceControl {
   // The phone's backlight: there is none to switch here.
   public static void setLights(int num, int level) {
   }
}
