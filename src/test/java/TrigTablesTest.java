/*
 * Checks the game's trig tables, aimed bullets, side counts, actor routes and a scoring kill, each
 * reached by reflection through the Game helper. One game, started in BeforeClass and taken to the
 * menu, is shared by every test, so actors, bullets and score carry over between them. The last
 * test leaves the menu and starts play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrigTablesTest {
   private static Game game;
   private static Class<?> trig;

   @BeforeClass
   public static void toMenu() throws Exception {
      game = Game.start(false);
      game.toMenu();
      trig = Game.type("TrigTables");
   }

   @Test
   public void trigValuesAtTheQuarterTurns() throws Exception {
      // Values are scaled so that 128 stands for 1, at 0, 90, 180, 270 and 360 degrees.
      int[] cos = {128, 0, -128, 0, 128};
      int[] sin = {0, 128, 0, -128, 0};
      for (int i = 0; i != 5; i++) {
         assertEquals(cos[i], Game.call(trig, "cos", i * 90));
         assertEquals(sin[i], Game.call(trig, "sin", i * 90));
      }
   }

   @Test
   public void aimedBulletsFlyAtTheShipFromEitherSide() throws Exception {
      game.call("fireBullet", 9, 10, 20);
      game.call("fireBullet", 9, game.num("screenWidth") - 10, 20);
      byte[] type = (byte[]) game.get("bulletType");
      boolean[] active = (boolean[]) game.get("bulletActive");
      short[] x = (short[]) game.get("bulletX");
      byte[] velX = (byte[]) game.get("bulletVelX");
      byte[] velY = (byte[]) game.get("bulletVelY");
      int seen = 0;
      for (int i = 0; i != type.length; i++) {
         if (active[i] && type[i] == 9) {
            seen++;
            double dx = game.num("playerCenterX") - x[i];
            double dy = game.num("playerCenterY") - 20;
            // This is the cosine of the angle between the bullet's velocity and the line to the
            // ship; above 0.97 means within about 14 degrees.
            double toward = (velX[i] * dx + velY[i] * dy) / Math.hypot(velX[i], velY[i]) / Math.hypot(dx, dy);
            assertTrue(toward > 0.97);
         }
      }
      // Exactly two type-9 bullets must be active, so one left over from an earlier test would
      // fail this.
      assertEquals(2, seen);
   }

   @Test
   public void countsOnBothSidesFollowSpawnsAndKills() throws Exception {
      Object flyer = game.actor(19);
      Object tank = game.actor(0);
      Game.call(flyer, "spawn", 0, 50, 10, 0);
      Game.call(tank, "spawn", 6, 50, 10, 0);
      Game.call(flyer, "spawn", 1, 60, 9, 0);
      // After the three spawns, each counter must read 1; each kill must then bring its own
      // counter to 0.
      assertEquals(1, game.num("countFromEnd"));
      assertEquals(1, game.num("countFromStart"));
      Game.call(flyer, "kill", false);
      assertEquals(0, game.num("countFromEnd"));
      Game.call(tank, "kill", true);
      assertEquals(0, game.num("countFromStart"));
      assertFalse((Boolean) Game.get(tank, "alive"));
   }

   @Test
   public void aRouteArrivesAndThenHeadsForItsTarget() throws Exception {
      Object core = game.actor(10);
      Game.call(core, "spawn", 8, 0, 15, 0);
      Game.call(core, "setPosition", 88, -20);
      int steps = 0;
      // Stepping stops once targetPos passes basePos, which the test expects after 30 steps, with
      // the core at (88, 70).
      while ((Integer) Game.get(core, "targetPos") <= (Integer) Game.get(core, "basePos")) {
         Game.call(core, "stepMove", true);
         steps++;
      }
      assertEquals(30, steps);
      assertEquals(88, Game.get(core, "posX"));
      assertEquals(70, Game.get(core, "posY"));
      Game.set(core, "targetX", 40);
      Game.set(core, "targetY", 100);
      // From (88, 70), seven steps without the flag must land exactly on the new target (40, 100).
      for (int i = 0; i != 7; i++) {
         Game.call(core, "stepMove", false);
      }
      assertEquals(40, Game.get(core, "posX"));
      assertEquals(100, Game.get(core, "posY"));
      Game.call(core, "kill", false);
   }

   @Test
   public void zBulletKillScoresOnceAndDropsItsPickup() throws Exception {
      // Choosing the first entry twice from the menu must lead to play, state 1.
      game.choose(0);
      game.choose(0);
      game.awaitState(1, 15000);
      Object fighter = game.actor(19);
      int score = game.num("score");
      Game.call(fighter, "spawn", 0, game.num("playerCenterX"), 10, 0);
      // The event value 3 must come back as the type of the dropped pickup, read at index 4.
      Game.set(fighter, "eventValue", 3);
      game.await("the kill", 5000, () -> !(Boolean) Game.get(fighter, "alive"));
      assertEquals(score + 50, game.num("score"));
      assertEquals(1, game.num("pickupCount"));
      assertEquals(3, ((byte[]) game.get("pickupType"))[4]);
   }
}
