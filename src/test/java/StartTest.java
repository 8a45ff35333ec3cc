import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
   // A first run: splash (2), loading (10) with the title music, the tutorial (9) over a level's tiles
   // with the three fire modes, then the main menu (11).
   @Test
   public void firstRunGoesThroughSplashLoadingAndTutorialToTheMenu() throws Exception {
      Game game = Game.start(true);
      List<Integer> states = new ArrayList<Integer>();
      // A 20-second deadline makes a stuck state fail the test instead of hanging it.
      long end = System.currentTimeMillis() + 20000;
      while (game.num("state") != 9 && System.currentTimeMillis() < end) {
         int state = game.num("state");
         // A state lasts many ticks, so only changes are recorded and the list reads as the
         // sequence of states.
         if (states.isEmpty() || states.get(states.size() - 1) != state) {
            states.add(state);
         }
         // On loading's first tick the title music, sounds[0], must be the current sound and
         // already playing (0 is the stub's playing state).
         if (state == 10 && game.num("stateTick") == 1) {
            Object[] sounds = (Object[]) Game.get(game.canvas.getClass(), "sounds");
            assertSame(sounds[0], Game.get(game.canvas.getClass(), "currentSound"));
            assertEquals(0, Game.call(sounds[0], "getState"));
         }
         Thread.sleep(5);
      }
      // The loop stops on state 9 before recording it, so it is added here.
      states.add(game.num("state"));
      assertEquals("[2, 10, 9]", states.toString());
      assertTrue(game.flag("firstRun"));
      game.await("the tutorial's level", 5000, () -> game.num("stateTick") == 1);
      assertNotNull(game.get("tileImages"));
      // the four directions, each clearing its mark
      game.await("the direction marks", 20000, () -> game.num("stateTick") == 5);
      // Each direction is pressed once, so that every mark is cleared and the tutorial can
      // advance.
      for (int key : new int[]{Game.UP, Game.LEFT, Game.RIGHT, Game.DOWN}) {
         game.press(key);
      }
      game.await("automatic fire", 10000, () -> game.num("stateTick") == 9);
      assertEquals(0, game.num("savedMode"));
      game.await("some shots", 3000, () -> game.num("bulletCount") > 0);
      game.await("fire while moving", 10000, () -> game.num("stateTick") == 11);
      assertEquals(1, game.num("savedMode"));
      game.press(Game.LEFT);
      game.press(Game.RIGHT);
      game.await("the fire keys", 10000, () -> game.num("stateTick") == 13);
      assertEquals(2, game.num("savedMode"));
      // The three fire keys end the tutorial, which clears firstRun and resets savedMode to 0.
      game.press('5');
      game.press('*');
      game.press('#');
      game.awaitState(11, 10000);
      assertFalse(game.flag("firstRun"));
      assertEquals(0, game.num("savedMode"));
   }

   // A pack read from a stream that hands over a few bytes a call, as a packed jar's may: the skipped image
   // and the one read come out as from a stream that hands over all at once.
   @Test
   public void packsReadWholeFromAStreamThatDeliversInPieces() throws Exception {
      byte[] pack = Files.readAllBytes(Paths.get(StartTest.class.getResource("/tiles1.pak").toURI()));
      ResourceReader whole = new ResourceReader(new ByteArrayInputStream(pack));
      whole.skipChunks(1);
      InputStream pieces = new FilterInputStream(new ByteArrayInputStream(pack)) {
         public int read(byte[] b, int off, int len) throws IOException {
            // Each read gives at most 5 bytes, so the reader must keep reading until it has all
            // the bytes it needs.
            return super.read(b, off, Math.min(len, 5));
         }

         public long skip(long n) throws IOException {
            // Skips are capped in the same way, so skipChunks must keep skipping after a short
            // skip.
            return super.skip(Math.min(n, 5));
         }
      };
      ResourceReader reader = new ResourceReader(pieces);
      reader.skipChunks(1);
      assertArrayEquals(whole.readByteArray(), reader.readByteArray());
   }
}
