/*
 * Wraps the game's canvas object. Static get, set and call reach any object's declared members by
 * reflection, or a class's statics when handed a Class, and the instance versions aim them at the
 * canvas. Tests wait with await, which polls a check every 10 ms, and give input through
 * keyPressed and keyReleased, with choose working the menu by moving the ship and firing. The
 * static midlet class set by attach is needed by restart and type, so a game must be started
 * before either is used.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the real MIDlet in MicroEmulator's Headless launcher and reaches the running game by reflection:
// its classes belong to MicroEmulator's MIDlet class loader.
public class Game {
   /**
    * Key codes as keyPressed receives them; typeDigits passes a character code instead, '7' being
    * 55, the MIDP code of the 7 key.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
   /**
    * Set by attach; restart and type need it.
    */
   private static Class<?> midlet;
   public final Object canvas;

   private Game(Object canvas) {
      this.canvas = canvas;
   }

   // Starts the MIDlet; on a first run the flag is cleared before loading ends unless the tutorial is wanted.
   public static Game start(boolean tutorial) throws Exception {
      Headless.main(new String[]{"EverythingExplodes"});
      return attach(tutorial);
   }

   // Starts the MIDlet again the way the host does, destroying the running one; the record store stays.
   public Game restart() throws Exception {
      // Reaches Common's private singleton and its startMidlet(Class, MIDletAccess) by reflection
      // to start the same MIDlet class again.
      Field instance = Common.class.getDeclaredField("instance");
      instance.setAccessible(true);
      Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
      start.setAccessible(true);
      start.invoke(instance.get(null), midlet, MIDletBridge.getMIDletAccess());
      return attach(false);
   }

   // A fresh game at the main menu: started the first time, started again after.
   public static Game atMenu(Game previous) throws Exception {
      Game game = previous == null ? start(false) : previous.restart();
      game.toMenu();
      return game;
   }

   private static Game attach(boolean tutorial) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      Object canvas = null;
      // Polls every 20 ms for up to 20 s, reading the canvas again from the MIDlet's static field
      // on each pass; the wait ends only once the canvas's thread field is set.
      while (canvas == null || get(canvas, "thread") == null) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not start");
         }
         Thread.sleep(20);
         Object current = MIDletBridge.getCurrentMIDlet();
         if (current != null && current.getClass().getName().equals("EverythingExplodes")) {
            midlet = current.getClass();
            canvas = midlet.getField("canvas").get(null);
         }
      }
      Game game = new Game(canvas);
      if (!tutorial) {
         game.set("firstRun", false);
      }
      return game;
   }

   /**
    * The game's classes must come through the MIDlet's loader, because the test's own loader would
    * give a different class.
    */
   public static Class<?> type(String name) throws Exception {
      return midlet.getClassLoader().loadClass(name);
   }

   private static Field field(Object target, String name) throws Exception {
      // A Class target means its static fields; getDeclaredField sees only fields declared by that
      // exact class, not inherited ones.
      Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   public static Object get(Object target, String name) throws Exception {
      return field(target, name).get(target instanceof Class ? null : target);
   }

   public static void set(Object target, String name, Object value) throws Exception {
      field(target, name).set(target instanceof Class ? null : target, value);
   }

   /**
    * Picks the first declared method with that name and argument count, so overloads of equal
    * arity can't be told apart; invoke unboxes the arguments, an Integer for an int parameter.
    */
   public static Object call(Object target, String name, Object... args) throws Exception {
      Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
      for (Method m : c.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   public Object get(String name) throws Exception {
      return get(canvas, name);
   }

   public int num(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   public boolean flag(String name) throws Exception {
      return (Boolean) get(name);
   }

   public void set(String name, Object value) throws Exception {
      set(canvas, name, value);
   }

   public Object call(String name, Object... args) throws Exception {
      return call(canvas, name, args);
   }

   // A pixel of the screen as last painted.
   public static int pixel(int x, int y) throws Exception {
      // Reads the emulator's display image; the mask drops alpha, leaving 0xRRGGBB for comparisons
      // such as 0xFF0000.
      EmulatorContext context = (EmulatorContext) get(get(Common.class, "instance"), "emulatorContext");
      J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
      return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
   }

   // How many bullets of the types from low to high are in flight.
   public int shots(int low, int high) throws Exception {
      byte[] type = (byte[]) get("bulletType");
      boolean[] active = (boolean[]) get("bulletActive");
      int count = 0;
      for (int i = 0; i != type.length; i++) {
         if (active[i] && type[i] >= low && type[i] <= high) {
            count++;
         }
      }
      return count;
   }

   public Object actor(int i) throws Exception {
      return ((Object[]) get("actors"))[i];
   }

   public interface Check {
      boolean holds() throws Exception;
   }

   /**
    * Polls every 10 ms; the check runs at least once even with no time given, and a timeout names
    * what was awaited and the current state.
    */
   public void await(String what, long millis, Check check) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!check.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + num("state") + ")");
         }
         Thread.sleep(10);
      }
   }

   public void awaitState(int state, long millis) throws Exception {
      await("state " + state, millis, () -> num("state") == state);
   }

   // Skips the waits of the splash and loading screens.
   public void toMenu() throws Exception {
      await("the main menu", 20000, () -> {
         // On the first tick of state 2 or 10, zeroing delayUntil ends that screen's wait; state
         // 11 is the main menu.
         if (num("stateTick") == 1 && (num("state") == 2 || num("state") == 10)) {
            set("delayUntil", 0L);
         }
         return num("state") == 11;
      });
      awaitShip();
   }

   public void awaitShip() throws Exception {
      await("the ship over its item", 5000, () -> num("playerCenterX") == num("menuTargetX"));
   }

   /**
    * Holds the key for 250 ms so a game frame can see it, then leaves 150 ms before the next
    * press.
    */
   public void press(int key) throws Exception {
      call("keyPressed", key);
      Thread.sleep(250);
      call("keyReleased", key);
      Thread.sleep(150);
   }

   // Moves the ship to a menu item and fires at it until the menu changes.
   public void choose(int item) throws Exception {
      // One press per step, right or left towards the item.
      while (num("menuSelection") != item) {
         press(num("menuSelection") < item ? RIGHT : LEFT);
      }
      awaitShip();
      // Fires only once the gun is ready (fireTimer below 0), and holds FIRE until lastKeyPressed
      // reads 666, which is taken as the choice made.
      await("the gun ready", 5000, () -> num("fireTimer") < 0);
      call("keyPressed", FIRE);
      await("a choice", 8000, () -> num("lastKeyPressed") == 666);
      call("keyReleased", FIRE);
      Thread.sleep(150);
   }

   public void typeDigits(String digits) throws Exception {
      for (int i = 0; i < digits.length(); i++) {
         press(digits.charAt(i));
      }
   }
}
