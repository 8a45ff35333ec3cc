/*
 * Plays level 0 in the running game and shapes each case by writing canvas fields such as
 * scrolling, energy, lives, continues and score. It also calls game methods such as addPickup,
 * fireBullet and an actor's spawn and setPosition, then waits for the outcome. Every test starts
 * from a restarted game at the main menu, and play enters level 0 through level select.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
   private static Game game;

   @Before
   public void toMenu() throws Exception {
      game = Game.atMenu(game);
   }

   /**
    * Main-menu item 0 opens level select, where item 0 is level 0; state 7 comes before play,
    * state 1.
    */
   private void play() throws Exception {
      game.choose(0);
      game.choose(0);
      game.awaitState(7, 5000);
      game.awaitState(1, 15000);
   }

   // Level 0 from level select, scrolled fast and with cheat A: intro, the two section titles, the alarm, the boss.
   @Test
   public void aLevelRunsItsIntroSectionsAlarmAndBoss() throws Exception {
      game.typeDigits("0720");
      game.choose(0);
      game.choose(0);
      game.awaitState(7, 5000);
      assertEquals(0, game.num("level"));
      assertTrue(game.flag("showHud"));
      String seen = "";
      boolean alarm = false;
      long end = System.currentTimeMillis() + 90000;
      // Logs each new state once as it changes, naming state 5 by its subStage and leaving out
      // state 3, until the boss state 0 or 90 s.
      while (game.num("state") != 0 && System.currentTimeMillis() < end) {
         int state = game.num("state");
         String step = state == 5 ? "5." + game.num("subStage") : String.valueOf(state);
         if (state != 3 && !seen.endsWith(" " + step)) {
            seen += " " + step;
         }
         if (state == 1) {
            // Rewritten on each poll during play so the sections come quickly.
            game.set("scrollSpeed", 12);
         }
         alarm |= game.num("alarmUntil") != -1;
         Thread.sleep(10);
      }
      // Intro 7, play, section 5.1, play, section 5.2, play, then the boss state 0.
      assertEquals(" 7 1 5.1 1 5.2 1 0", seen + " " + game.num("state"));
      assertTrue(alarm);
      game.await("the boss", 3000, () -> game.num("stateTick") == 1);
      assertTrue((Boolean) Game.get(game.get("mainActor"), "alive"));
      assertEquals(2, game.num("phase"));
   }

   @Test
   public void enemiesArriveAsTheLevelFileSays() throws Exception {
      play();
      // Flyers fill the actors from the end, so the first three-fighter formation takes slots 19,
      // 18 and 17.
      game.await("the first formation", 15000, () -> game.num("countFromEnd") == 3);
      // Formation type 0's offsets -30, 0 and 30 around x 88; only the middle fighter carries a
      // pickup, of type 0.
      int[] x = {58, 88, 118};
      for (int i = 0; i != 3; i++) {
         Object fighter = game.actor(19 - i);
         assertEquals(0, Game.get(fighter, "typeId"));
         assertEquals(0, Game.get(fighter, "behavior"));
         assertEquals(x[i], Game.get(fighter, "posX"));
         assertEquals(i == 1 ? 0 : -1, Game.get(fighter, "eventValue"));
      }
   }

   // Each pickup changes the weapon or the energy; the three fire modes.
   @Test
   public void pickupsAndFireModes() throws Exception {
      play();
      game.set("scrolling", false);
      game.await("automatic fire", 3000, () -> game.shots(0, 8) > 0);
      game.set("energy", 50);
      // Both tables are indexed by pickup type: 0 sets weapon 3, 1 and 2 set specialMode 2 and 4,
      // 3 sets weapon 0, 4 sets energy 90 from the 50 above, and 5 sets weapon 1; each pickup is
      // dropped on the ship's centre and counts as taken once pickupCount is 0.
      String[] field = {"weapon", "specialMode", "specialMode", "weapon", "energy", "weapon"};
      int[] value = {3, 2, 4, 0, 90, 1};
      for (int type : new int[]{3, 5, 0, 4, 1, 2}) {
         game.call("addPickup", type, game.num("playerCenterX"), game.num("playerCenterY"));
         game.await("pickup " + type, 3000, () -> game.num("pickupCount") == 0);
         assertEquals(value[type], game.num(field[type]));
      }
      // Mode 1 fires on RIGHT and mode 2 on FIRE, and neither fires unaided for 1.5 s; the loop
      // starts at mode 1, mode 0's automatic fire having been checked above.
      int[] key = {0, Game.RIGHT, Game.FIRE};
      for (int mode = 1; mode != 3; mode++) {
         game.set("savedMode", mode);
         Thread.sleep(1500);
         assertTrue(game.shots(0, 8) == 0);
         game.call("keyPressed", key[mode]);
         game.await("fire in mode " + mode, 3000, () -> game.shots(0, 8) > 0);
         game.call("keyReleased", key[mode]);
      }
   }

   // The rotor and the spin destroy an enemy they touch, with its score; an airborne enemy rammed costs 20 energy.
   @Test
   public void specialWeaponsAndCollisionsDestroyEnemies() throws Exception {
      play();
      game.set("scrolling", false);
      Object fighter = game.actor(19);
      for (int pickup : new int[]{1, 2}) {
         game.call("addPickup", pickup, game.num("playerCenterX"), game.num("playerCenterY"));
         game.await("the special weapon", 3000, () -> game.num("specialMode") == pickup * 2);
         int score = game.num("score");
         // Reuses actor slot 19 as a fighter (kind 0) at x 0 with behaviour 10, then places it 20
         // px up and left of the ship's centre.
         Game.call(fighter, "spawn", 0, 0, 10, 0);
         Game.call(fighter, "setPosition", game.num("playerCenterX") - 20, game.num("playerCenterY") - 20);
         game.await("the kill", 5000, () -> !(Boolean) Game.get(fighter, "alive"));
         assertEquals(score + 50, game.num("score"));
      }
      game.await("the spin's end", 15000, () -> game.num("specialMode") == -1);
      game.set("energy", 100);
      Game.call(fighter, "spawn", 3, 0, 10, 0);
      Game.call(fighter, "setPosition", game.num("playerCenterX"), game.num("playerBottom"));
      game.await("the collision", 3000, () -> !(Boolean) Game.get(fighter, "alive"));
      assertTrue(game.num("energy") < 100);
      // Each ram costs 20, and the check allows more than one before the bomber dies.
      assertEquals(0, (100 - game.num("energy")) % 20);
   }

   /**
    * Waits for the ship to be back in playerMode 0, sets its energy, then fires an enemy bullet of
    * type 9 from 30 px above the ship's top.
    */
   private void shootAtTheShip(int energy) throws Exception {
      game.await("the ship back", 10000, () -> game.num("playerMode") == 0);
      game.set("energy", energy);
      game.call("fireBullet", 9, game.num("playerCenterX"), game.num("playerTop") - 30);
   }

   // An enemy's bullet costs energy; with none left the ship explodes, a life goes and it comes back blinking;
   // with no lives the continue question, and with no continues game over.
   @Test
   public void losingEnergyLivesAndContinues() throws Exception {
      play();
      game.set("scrolling", false);
      Object shooter = game.actor(19);
      Game.call(shooter, "spawn", 0, 0, 10, 0);
      Game.call(shooter, "setPosition", game.num("playerCenterX") - 40, 40);
      game.await("a hit from its shot", 5000, () -> game.num("energy") == 90);
      Game.call(shooter, "kill", false);
      shootAtTheShip(5);
      // playerMode 3 is the explosion and 1 the blinking return; the life lost leaves 2.
      game.await("the explosion", 3000, () -> game.num("playerMode") == 3);
      game.await("the ship back blinking", 5000, () -> game.num("playerMode") == 1);
      assertEquals(2, game.num("lives"));
      game.set("lives", 0);
      shootAtTheShip(5);
      // State 16 asks about continuing: item 0 restores 3 lives and leaves 1 continue, and item 1
      // goes back to the main menu; with no continues, state 8 comes instead and ends at the menu
      // with the score as high score.
      game.awaitState(16, 8000);
      game.choose(0);
      assertEquals(3, game.num("lives"));
      assertEquals(1, game.num("continues"));
      game.awaitState(1, 5000);
      game.set("lives", 0);
      shootAtTheShip(5);
      game.awaitState(16, 8000);
      game.choose(1);
      assertEquals(11, game.num("state"));
      play();
      game.set("scrolling", false);
      game.set("lives", 0);
      game.set("continues", 0);
      game.set("score", 4321);
      shootAtTheShip(5);
      game.awaitState(8, 8000);
      game.awaitState(11, 10000);
      assertTrue(game.flag("showHighScore"));
      assertEquals(4321, game.num("highScore"));
   }

   @Test
   public void pauseMenuAndHidingTheGame() throws Exception {
      play();
      // SOFT pauses into state 15 with items 1, 2 and 9, and item 0 resumes play.
      game.press(Game.SOFT);
      assertEquals(15, game.num("state"));
      assertArrayEquals(new byte[]{1, 2, 9}, (byte[]) game.get("menuItems"));
      game.choose(0);
      game.awaitState(1, 5000);
      // Pause item 1 opens options (state 14), whose item 2 returns to the pause menu, and pause
      // item 2 ends at the main menu.
      game.press(Game.SOFT);
      game.choose(1);
      assertEquals(14, game.num("state"));
      assertArrayEquals(new byte[]{10, 11, 9}, (byte[]) game.get("subMenuItems"));
      game.choose(2);
      assertEquals(15, game.num("state"));
      game.choose(2);
      assertEquals(11, game.num("state"));
      play();
      game.call("hideNotify");
      game.awaitState(15, 2000);
   }

   // A map naming a tile that the sheet lacks: the level goes back to the main menu, which runs on.
   @Test
   public void aTileMissingFromTheSheetLeadsBackToTheMenu() throws Exception {
      play();
      // Keeps only the first tile image, then toMenu must see state 11 and the ship settle.
      game.set("tileImages", Arrays.copyOf((Object[]) game.get("tileImages"), 1));
      game.toMenu();
   }
}
