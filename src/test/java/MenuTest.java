/*
 * Checks the main menu, level select, options, saved progress, cheat codes and the save-error form
 * of the running game. Before each test after the first, the record store is deleted and the
 * MIDlet restarted, so each test starts at the main menu with no saved progress. Assertions read
 * canvas fields, screen pixels and the stored record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class MenuTest {
   private static Game game;

   @Before
   public void toMenu() throws Exception {
      if (game == null) {
         game = Game.start(false);
      } else {
         // Deleting the record store first gives each test no saved progress; restart alone would
         // keep it.
         RecordStore.deleteRecordStore("EverythingExplodes");
         game = game.restart();
      }
      game.toMenu();
   }

   @Test
   public void mainMenuMovesTheShipAndChoosesEachItem() throws Exception {
      assertArrayEquals(new byte[]{1, 2, 3, 9}, (byte[]) game.get("menuItems"));
      game.press(Game.RIGHT);
      assertEquals(1, game.num("menuSelection"));
      game.awaitShip();
      assertEquals(game.call("getSlotX", 1), game.num("playerCenterX"));
      game.press(Game.LEFT);
      // Item 0 opens level select (13), whose item 4 goes back; item 1 opens options (14), item 3
      // back; item 2 leads to state 9.
      game.choose(0);
      assertEquals(13, game.num("state"));
      game.choose(4);
      assertEquals(11, game.num("state"));
      game.choose(1);
      assertEquals(14, game.num("state"));
      game.choose(3);
      assertEquals(11, game.num("state"));
      game.choose(2);
      assertEquals(9, game.num("state"));
      // After item 3 exits, the current MIDlet no longer comes from the game's class loader, and
      // the game's thread must set threadDone within 15 s.
      game = game.restart();
      game.toMenu();
      game.choose(3);
      assertFalse(game.flag("running"));
      assertNotSame(game.canvas.getClass().getClassLoader(), MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
      game.await("the game's thread to end", 15000, () -> game.flag("threadDone"));
   }

   @Test
   public void levelSelectKeepsLevelsPastTheSavedOneLocked() throws Exception {
      game.choose(0);
      assertEquals(0, game.num("menuSelection"));
      // A locked level's slot shows 0x5A5A5A 15 px above the row and level 0's does not; picking
      // locked level 1 leaves state 13 as it was.
      int lockColor = 0x5A5A5A;
      int x = (Integer) game.call("getSlotX", 1);
      int y = game.num("subMenuRowY") - 15;
      assertEquals(lockColor, Game.pixel(x, y));
      assertNotEquals(lockColor, Game.pixel((Integer) game.call("getSlotX", 0), y));
      game.choose(1);
      assertEquals(13, game.num("state"));
      game.choose(4);
      assertEquals(11, game.num("state"));
   }

   @Test
   public void optionsSwitchMusicCycleFireModeAndResetProgress() throws Exception {
      game.set("savedLevel", 2);
      game.choose(1);
      int x = game.num("subMenuX");
      int y = game.num("subMenuRowY") - 13;
      // Options item 0 switches music off, and the pixel 13 px above the row at subMenuX turns
      // pure red while it is off.
      game.choose(0);
      assertFalse(game.flag("musicOn"));
      assertEquals(1, Game.call(Game.get(game.canvas.getClass(), "currentSound"), "getState"));
      Thread.sleep(300);
      assertEquals(0xFF0000, Game.pixel(x, y));
      game.choose(0);
      assertTrue(game.flag("musicOn"));
      Thread.sleep(300);
      assertNotEquals(0xFF0000, Game.pixel(x, y));
      // Item 1 cycles the fire mode 1, 2, 0, and the item's id becomes 11 + mode.
      for (int mode : new int[]{1, 2, 0}) {
         game.choose(1);
         assertEquals(mode, game.num("savedMode"));
         assertEquals(11 + mode, ((byte[]) game.get("subMenuItems"))[1]);
      }
      // Item 2 asks to reset (state 12); item 0 confirms, returning to the main menu with
      // savedLevel back to 0.
      game.choose(2);
      assertEquals(12, game.num("state"));
      game.choose(0);
      assertEquals(11, game.num("state"));
      assertEquals(0, game.num("savedLevel"));
   }

   @Test
   public void progressSurvivesARestart() throws Exception {
      game.set("savedLevel", 2);
      game.set("savedLives", 1);
      game.set("savedContinues", 1);
      game.set("savedEnergy", 55);
      game.set("highScore", 1234);
      game.choose(1);
      game.choose(0);
      game.choose(1);
      game.choose(3);
      // Restart loses everything in memory, so these values come back only if the menu actions
      // above wrote them to the record store; they also turned music off and set fire mode 1.
      game = game.restart();
      assertEquals(2, game.num("level"));
      assertEquals(1, game.num("lives"));
      assertEquals(1, game.num("continues"));
      assertEquals(55, game.num("energy"));
      assertEquals(1234, game.num("highScore"));
      assertFalse(game.flag("musicOn"));
      assertEquals(1, game.num("savedMode"));
   }

   @Test
   public void cheatCodesSetTheirFlagsAndStopSaving() throws Exception {
      // 2360 sets none of the three flags, while 0720 sets unlockedLives, 3006 unlockedSpeed and
      // 7326 unlockedLevels.
      game.typeDigits("2360");
      assertFalse(game.flag("unlockedLives") || game.flag("unlockedSpeed") || game.flag("unlockedLevels"));
      game.typeDigits("0720");
      assertTrue(game.flag("unlockedLives"));
      game.typeDigits("3006");
      assertTrue(game.flag("unlockedSpeed"));
      game.typeDigits("7326");
      assertTrue(game.flag("unlockedLevels"));
      // With a cheat on, saveProgress(true) leaves record 0 exactly as it was.
      byte[] saved = (byte[]) Game.call(game.canvas.getClass(), "readRecord", 0);
      game.set("highScore", 999);
      game.call("saveProgress", true);
      assertArrayEquals(saved, (byte[]) Game.call(game.canvas.getClass(), "readRecord", 0));
      // The cheats override the saved values: savedEnergy 30 still starts level 3 at 100 energy,
      // scrollSpeed is 2, and loseLife leaves 3 lives.
      game.set("savedEnergy", 30);
      game.choose(0);
      game.choose(3);
      assertEquals(3, game.num("level"));
      game.await("the level", 5000, () -> game.num("stateTick") == 1);
      assertEquals(100, game.num("energy"));
      assertEquals(2, game.num("scrollSpeed"));
      game.call("loseLife");
      assertEquals(3, game.num("lives"));
   }

   @Test
   public void saveErrorFormShowsItsMessageAndItsCommandStopsSaving() throws Exception {
      Common common = (Common) Game.get(Common.class, "instance");
      RecordStoreManager working = common.getRecordStoreManager();
      // Every record store call now throws RecordStoreFullException; the working manager goes back
      // in finally so later tests can save.
      common.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{RecordStoreManager.class}, (proxy, method, args) -> {
               throw new javax.microedition.rms.RecordStoreFullException();
            }));
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      try {
         game.choose(1);
         game.choose(3);
         game.await("the form", 5000, () -> display.getCurrent() instanceof Form);
      } finally {
         common.setRecordStoreManager(working);
      }
      Form form = (Form) display.getCurrent();
      // The form's first item shows the canvas title and its first command is labelled texts[20];
      // firing that command brings the canvas back, after which saveProgress leaves the record
      // unchanged.
      assertEquals(Game.get(game.canvas, "title"), ((StringItem) form.get(0)).getText());
      Command command = (Command) ((Vector<?>) Game.call(form, "getCommands")).elementAt(0);
      assertEquals(((String[]) game.get("texts"))[20], command.getLabel());
      game.call("commandAction", command, form);
      game.await("the game on screen", 3000, () -> display.getCurrent() == game.canvas);
      byte[] saved = (byte[]) Game.call(game.canvas.getClass(), "readRecord", 0);
      game.set("highScore", 777);
      game.call("saveProgress", true);
      assertArrayEquals(saved, (byte[]) Game.call(game.canvas.getClass(), "readRecord", 0));
   }
}
