/*
 * Drives a whole boss fight through the running game's fields. fight picks the level from level
 * select, then waits in turn on state, phase and the main actor's route, and forces the boss's
 * health to zero once one hit has landed. Each test begins from a freshly restarted game at the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Each boss, its level reached and lives to spare: arrival with the music bar, the attack cycle, the health bar, death,
// the bonus and the next level, or after level 3's boss the ending and the menu with the high score.
public class BossTest {
   private static Game game;

   @Before
   public void toMenu() throws Exception {
      game = Game.atMenu(game);
   }

   private int num(Object actor, String name) throws Exception {
      return (Integer) Game.get(actor, name);
   }

   private void fight(int level, boolean partsLeave) throws Exception {
      // savedLevel opens that level in level select, where item 0 of the main menu leads and the
      // level's own item picks it.
      game.set("savedLevel", level);
      game.choose(0);
      game.choose(level);
      game.awaitState(1, 15000);
      game.set("lives", 99);
      game.call("setBottom", game.num("floorEnd"));
      game.await("the boss", 5000, () -> game.num("state") == 0 && game.num("stateTick") == 1);
      Object main = game.get("mainActor");
      int startY = num(main, "posY");
      game.await("the arrival", 10000, () -> game.num("phase") == 3);
      assertTrue(num(main, "posY") > startY);
      assertTrue(num(main, "targetPos") > num(main, "basePos"));
      Thread.sleep(300);
      assertTrue(game.flag("showMusicBar"));
      game.await("the attack", 10000, () -> game.num("phase") == 0);
      game.await("a wave of bullets", 1000, () -> game.shots(9, 12) > 0);
      // Where the parts fly their paths, allPlaced drops while they are out; level 1's fight only
      // waits for phase 1.
      game.await("the parts sent off", 30000, () -> game.num("phase") == 1 && (!partsLeave || !game.flag("allPlaced")));
      game.await("the route back", 20000, () -> game.num("phase") == 0);
      assertTrue(game.flag("allPlaced"));
      int health = game.num("bossHealth");
      // Puts the ship straight below the main actor so its own fire reaches it.
      game.call("setPlayerPos", num(main, "posX"), game.num("playerCenterY"));
      game.await("the boss hit", 15000, () -> game.num("bossHealth") < health);
      // A black or white pixel near the top right corner is taken as the health bar's frame.
      game.await("the health bar's frame", 1000, () -> {
         int frame = Game.pixel(game.num("screenWidth") - 34, 2);
         return frame == 0 || frame == 0xFFFFFF;
      });
      game.set("bossHealth", 0);
      int score = game.num("score");
      game.await("the death", 30000, () -> game.num("state") != 0);
      // The bonus grows with the level: at least 3000 points for level 2.
      assertTrue(game.num("score") >= score + (level + 1) * 1000);
   }

   private void fightToTheNextLevel(int level, boolean partsLeave) throws Exception {
      fight(level, partsLeave);
      game.await("the next level", 60000, () -> {
         // Rewritten on each poll so the next level's scrolling finishes quickly before state 7 is
         // reached.
         game.set("scrollSpeed", 12);
         return game.num("state") == 7;
      });
      assertEquals(level + 1, game.num("level"));
   }

   @Test
   public void boss0() throws Exception {
      fightToTheNextLevel(0, true);
   }

   @Test
   public void boss1() throws Exception {
      fightToTheNextLevel(1, false);
   }

   @Test
   public void boss2() throws Exception {
      fightToTheNextLevel(2, true);
   }

   @Test
   public void boss3LeadsToTheEnding() throws Exception {
      fight(3, true);
      assertEquals(6, game.num("state"));
      game.await("the ending text", 30000, () -> game.num("stateTick") == 6);
      Thread.sleep(300);
      // The ending screen is black at this point while its text shows.
      assertEquals(0, Game.pixel(2, 14));
      game.awaitState(11, 10000);
      assertTrue(game.flag("showHighScore"));
      assertEquals(game.num("score"), game.num("highScore"));
   }
}
