/*
 * MIDlet entry point that builds the game canvas once, shares it through static fields, shows it,
 * and starts or stops it with the application lifecycle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EverythingExplodes extends MIDlet {
   public static GameCanvas canvas = null;
   public static boolean running = true;

   public EverythingExplodes() {
      canvas = null;
   }

   public void startApp() {
      int frameMillis = 110;
      if (canvas == null) {
         System.gc();
         canvas = new GameCanvas(frameMillis, this);
         canvas.setScreenSize(0, canvas.getWidth(), canvas.getHeight());
         // These statics must be set before the canvas starts, because sprite updates call back
         // into the game.
         TrigTables.game = canvas;
         AnimatedSprite.game = canvas;
         Display.getDisplay(this).setCurrent(canvas);
      }

      System.gc();
      canvas.start();
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      canvas.stop();
   }
}
