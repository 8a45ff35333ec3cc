/*
 * Integer trigonometry on a 360-entry sine table scaled by 128, including aimAngle, which
 * binary-searches that table for a direction, plus the record of each actor. spawn fills an actor
 * from the kind tables. It then sets the actor up either for tick, which applies a per-behaviour
 * velocity each frame, or for stepMove, which walks a route row leg by leg. deflect and takeHit
 * wear hp down and kill ends the actor, while spawn and kill keep game.countFromStart and
 * game.countFromEnd in step. Actors share the static game, images and size tables, so initIcons
 * and initActors must run before any actor is spawned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's fixed-point trigonometry (degrees in, value times 128 out) and the class of its actors:
// the enemies of a level and the parts of a boss. Actors live in screen coordinates.
public class TrigTables {
   /**
    * sines[a] is sin(a degrees) times 128, rounded: sines[30] is 64, sines[90] is 128 and
    * sines[270] is -128; callers shift products right by 7 to scale back.
    */
   private static final short[] sines = new short[360];
   // by kind: 0 fighter, 1 interceptor, 2 drone, 3 bomber, 4 big one, 5 turret, 6 tank, 7 bunker,
   // and the boss parts 8 core, 9 cannon, 10 plate, 11 pod, 12 head
   private static final byte[] kindHp = new byte[]{1, 2, 1, 4, 40, 3, 5, 8, 99, 16, 16, 30, 99};
   private static final byte[] kindSequence = new byte[]{0, 1, 0, 2, 3, -1, -1, -1, -1, -1, -1, 4, -1};
   public static final byte[] scoreTable = new byte[]{5, 8, 5, 15, 100, 10, 15, 25, 0, 0, 0, 0, 0};
   // the x offset of each member of a formation, for the group types 0..8 of the level files
   public static final byte[][] formationOffsets = new byte[][]{{-30, 0, 30}, {0, 0, 0, 0, 0}, {0, -18, 18, -36, 36}, {0, 0, 0, 0}, {-24, 24}, {0, 0, 0, 0}, {0, 0, 0, 0}, {-20, 0, 20}, {0, 0, 0, 0}};
   // routes as legs of dx, dy, by behaviour - 15 and variant: 15 a boss arriving (by level), 16 a boss dying,
   // 17 + level that level's boss attack: the main part's route rows 0..2, then the paths 3.. of its other parts
   private static final byte[][][] routes = new byte[][][]{
      {{0, 84, 0, 6}, {0, 94, 0, 6}, {0, 88, 0, 6}, {0, 94, 0, 6}},
      {{0, 12}},
      {{-40, 0, 80, 0, -40, 0}, {0, -20, 0, 20}, {40, 0, -80, 0, 40, 0}, {-30, 80, 40, 30}, {30, 80, -40, 30}, {-20, 110}, {-10, 120}, {10, 120}, {20, 110}},
      {{-30, 10, 60, 0, -30, -10}, {0, 40, 0, -40}, {30, 0, -60, 0, 30, 0}, {-50, 60, 0, 50}, {50, 60, 0, 50}},
      {{-50, 0, 100, 0, -50, 0}, {0, 30, 0, -30}, {-30, 20, 60, 0, -30, -20}, {-40, 70, 40, 40}, {40, 70, -40, 40}, {-20, 100}, {20, 100}, {-50, 90, 50, 0}, {50, 90, -50, 0}, {0, 120}},
      {{-40, 10, 80, 0, -40, -10}, {0, 30, 0, -30}, {40, -10, -80, 0, 40, 10}, {-40, 80, 80, 0}, {40, 80, -80, 0}, {-30, 110}, {30, 110}, {20, 90, -40, 20}, {-20, 90, 40, 20}, {-60, 40, 120, 0}, {0, 70}}};
   public static GameCanvas game;
   public static Image[] images;
   private static int[] halfWidth;
   private static int[] height;
   public boolean alive = false;
   public int typeId;
   public int behavior;
   public int routeRow;
   public int hp;
   public int delayFrames;
   public int eventValue;
   /**
    * posX, posY is the bottom centre of the image: paint anchors the image there and contains
    * spans the box above it.
    */
   public int posX;
   public int posY;
   /**
    * topY (image top) and footY (its middle height) are kept only by setPosition, so writing posX
    * or posY directly leaves them stale.
    */
   public int topY;
   public int footY;
   public int targetX;
   public int targetY;
   /**
    * targetPos is the index of the next route leg and basePos that of the last, so the route is
    * used up once targetPos exceeds basePos.
    */
   public int targetPos;
   public int basePos;
   public int moveTimer;
   public int moveStep;
   private byte[] route;
   private AnimatedSprite sprite;

   static {
      for(int a = 0; a != sines.length; ++a) {
         sines[a] = (short)Math.floor(Math.sin(Math.toRadians(a)) * 128.0D + 0.5D);
      }

   }

   public static int sin(int angle) {
      // Java's % keeps the sign, so -30 % 360 is -30 and is shifted to 330: sin(-30) reads
      // sines[330], which is -64.
      angle %= 360;
      return sines[angle < 0 ? angle + 360 : angle];
   }

   public static int cos(int angle) {
      return sin(angle + 90);
   }

   // The direction from (px, py) to (x, y) in degrees, found on the table: no atan2 on the phone.
   public static int aimAngle(int px, int py, int x, int y) {
      int dx = Math.abs(x - px);
      int dy = Math.abs(y - py);
      int angle = 0;
      int high = 90;

      // Binary search for the smallest angle in 0..90 with dx*sin >= dy*cos, that is tan(angle) >=
      // dy/dx. For dx = dy = 10, the test at 44 is 890 < 920 and at 45 it is 910 < 910, so the
      // search ends at 45. With dx = dy = 0 the result is 0, and with dx = 0, dy > 0 it is 90.
      while(angle < high) {
         int mid = angle + high >> 1;
         if (dx * sin(mid) < dy * cos(mid)) {
            angle = mid + 1;
         } else {
            high = mid;
         }
      }

      // A target on the left mirrors across the vertical and one above mirrors across the
      // horizontal: dx = dy = 10, up and left, gives 180 - 45 = 135, then 360 - 135 = 225; results
      // stay in 0..359.
      if (x < px) {
         angle = 180 - angle;
      }

      if (y < py) {
         angle = 360 - angle;
      }

      return angle;
   }

   // Ground targets and the boss's parts are kept from the start of the actors, the flyers from the end.
   public static boolean isForward(byte kind) {
      return kind >= 5;
   }

   public static void initActors() {
      for(int i = 0; i != game.actors.length; ++i) {
         game.actors[i].sprite = new AnimatedSprite();
      }

   }

   // Each kind's hit box is its image.
   public static void initIcons() {
      halfWidth = new int[images.length];
      height = new int[images.length];

      for(int i = 0; i != images.length; ++i) {
         halfWidth[i] = images[i].getWidth() >> 1;
         height[i] = images[i].getHeight();
      }

   }

   public static void updateAll() {
      for(int i = 0; i != game.actors.length; ++i) {
         if (game.actors[i].alive) {
            game.actors[i].sprite.update();
         }
      }

   }

   /**
    * Clamps a distance into -step..step, so an actor closes in by at most step per frame and stops
    * exactly on the target: toward(10, 6) is 6, then toward(4, 6) is 4.
    */
   private static int toward(int distance, int step) {
      return Math.max(-step, Math.min(step, distance));
   }

   public boolean isAirborne() {
      return this.typeId == 3 || this.typeId == 4 || this.typeId >= 11;
   }

   public void spawn(int kind, int x, int behavior, int variant) {
      // The counters only grow when a dead slot comes alive, so spawning over a living actor does
      // not count it twice.
      if (!this.alive) {
         if (isForward((byte)kind)) {
            ++game.countFromStart;
         } else {
            ++game.countFromEnd;
         }
      }

      this.alive = true;
      this.typeId = kind;
      this.behavior = behavior;
      this.hp = kindHp[kind];
      this.eventValue = -1;
      this.delayFrames = 0;
      this.moveTimer = 0;
      this.moveStep = 0;
      this.sprite.init(kindSequence[kind], 0, 0, 3);
      if (behavior < 15) {
         if (behavior <= 8) {
            // Group types 0..8 place each member by its offset and hold it back 4 frames per
            // member: type 0, variant 2, spawned at x 88, starts at 118 after 8 frames.
            x += formationOffsets[behavior][variant];
            this.delayFrames = variant * 4;
         }

         // Behaviour 14 takes the player's x at spawn time; the others head for 40 px past the far
         // edge, the right edge when spawned left of centre.
         this.targetX = behavior == 14 ? game.playerCenterX : (x < game.centerX ? game.screenWidth + 40 : -40);
         this.setPosition(x, 0);
      } else {
         this.routeRow = variant;
         // The row is read as (dx, dy) legs: {0, 84, 0, 6} has length 4, so basePos is 1 and there
         // are two legs.
         this.route = routes[behavior - 15][variant];
         this.targetPos = 0;
         this.basePos = (this.route.length >> 1) - 1;
         this.setPosition(this.posX, this.posY);
      }

   }

   public void tick() {
      if (this.delayFrames > 0) {
         --this.delayFrames;
      } else {
         ++this.moveTimer;
         int dx = 0;
         int dy = 0;
         if (isForward((byte)this.typeId)) {
            if (game.scrolling) {
               dy = game.scrollSpeed;
            }
         } else if (this.behavior == 0) {
            dy = 5;
         } else if (this.behavior == 1) {
            dy = 4;
            // Sways by about 6 px on a 15-frame period (360 / 24): at moveTimer 1, cos(24) is 117
            // and 117 * 6 >> 7 is 5, while -702 >> 7 rounds down to -6.
            dx = cos(this.moveTimer * 24) * 6 >> 7;
         } else if (this.behavior == 2) {
            dy = 7;
         } else if (this.behavior == 3) {
            dy = 5;
            if (this.moveTimer > 12) {
               dx = toward(this.targetX - this.posX, 6);
            }
         } else if (this.behavior == 4) {
            dy = this.moveTimer < 16 ? 6 : -7;
         } else if (this.behavior == 5 || this.behavior == 6) {
            dx = this.behavior == 5 ? 4 : -4;
            dy = 4;
         } else if (this.behavior == 7) {
            dy = 4;
            dx = (this.moveTimer >> 2 & 1) == 0 ? 5 : -5;
         } else if (this.behavior == 8) {
            dx = cos(this.moveTimer * 18) * 7 >> 7;
            dy = 3 + (sin(this.moveTimer * 18) * 7 >> 7);
         } else if (this.behavior == 9) {
            dy = this.posY < 60 || this.moveTimer > 50 ? 4 : 0;
         } else if (this.behavior == 10) {
            dy = 2;
         } else if (this.behavior == 11) {
            dy = 3;
            dx = toward(this.targetX - this.posX, 2);
         } else if (this.behavior == 12) {
            dy = 3;
            dx = toward(game.playerCenterX - this.posX, 2);
         } else if (this.behavior == 13) {
            dy = this.posY < 90 || this.moveTimer > 160 ? 2 : 0;
         } else {
            dy = 8;
            dx = toward(this.targetX - this.posX, 3);
         }

         this.nudge(dx, dy);
         // Only behaviours 9 to 13 shoot, on moveTimer 6, 18, 30 and so on, and only with the
         // image top on screen and the actor above the player's centre; the bullet type is the
         // behaviour, except that 13 fires type 11.
         if (this.behavior > 8 && this.behavior < 14 && this.moveTimer % 12 == 6 && this.topY > 0 && this.posY < game.playerCenterY) {
            game.fireBullet(this.behavior == 13 ? 11 : this.behavior, this.posX, this.posY);
         }

         // Dropped once the top passes the bottom edge, the bottom is over 60 px above the top
         // edge, or x is more than 40 px outside either side; kill(false) only lowers the counter,
         // with no explosion or pickup.
         if (this.topY > game.screenHeight || this.posY < -60 || this.posX < -40 || this.posX > game.screenWidth + 40) {
            this.kill(false);
         }

      }
   }

   public void paint(Graphics g) {
      if (this.alive) {
         // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image hangs above posX, posY;
         // the sprite gets the image's top edge.
         g.drawImage(images[this.typeId], this.posX, this.posY, 33);
         this.sprite.paintAt(g, this.posX, this.posY - height[this.typeId]);
      }
   }

   public boolean contains(int x, int y) {
      return this.alive && x >= this.posX - halfWidth[this.typeId] && x <= this.posX + halfWidth[this.typeId] && y <= this.posY && y >= this.posY - height[this.typeId];
   }

   public void deflect(int x, int y, byte bulletType) {
      game.spawnParticle(7, x, y);
      // Bullet types 0..4 take 3 hp, type 6 takes 2 and all others 1, so a bomber (4 hp) falls to
      // two type-0 hits; score, ten times the scoreTable entry, is added only here, 50 for a
      // fighter.
      this.hp -= bulletType <= 4 ? 3 : (bulletType == 6 ? 2 : 1);
      if (this.hp < 1) {
         this.kill(true);
         game.score += scoreTable[this.typeId] * 10;
      }

   }

   public void takeHit() {
      if (--this.hp < 1) {
         this.kill(true);
      }

   }

   public void kill(boolean explode) {
      this.alive = false;
      if (isForward((byte)this.typeId)) {
         --game.countFromStart;
      } else {
         --game.countFromEnd;
      }

      if (explode) {
         game.spawnParticle(this.isAirborne() ? 6 : 5, this.posX, this.footY);
         game.playSound(1);
         if (this.eventValue != -1) {
            game.addPickup(this.eventValue, this.posX, this.footY);
         }
      }

   }

   public void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.topY = y - height[this.typeId];
      this.footY = y - (height[this.typeId] >> 1);
   }

   public void nudge(int dx, int dy) {
      this.setPosition(this.posX + dx, this.posY + dy);
   }

   // One frame along the route: targetPos is the next leg, basePos the last; moveStep is how far the leg has gone.
   // Once through, it heads for targetX, targetY.
   public void stepMove(boolean main) {
      if (this.targetPos > this.basePos) {
         this.setPosition(this.posX + toward(this.targetX - this.posX, 7), this.posY + toward(this.targetY - this.posY, 7));
      } else {
         int dx = this.route[this.targetPos << 1];
         int dy = this.route[(this.targetPos << 1) + 1];
         // A leg is cut into steps of 3 (main part) or 6 along its longer axis; every leg in
         // routes has a nonzero component, which the division needs.
         int length = Math.max(Math.abs(dx), Math.abs(dy));
         int done = this.moveStep;
         this.moveStep = Math.min(length, this.moveStep + (main ? 3 : 6));
         // Moves by the difference of two truncated cumulative offsets, so a leg adds up to
         // exactly dx, dy: for (-30, 80) at step 6, moveStep 6 gives -180 / 80 = -2, 12 gives -360
         // / 80 = -4, a second move of -2, and by 80 the sum is -30.
         this.nudge(dx * this.moveStep / length - dx * done / length, dy * this.moveStep / length - dy * done / length);
         if (this.moveStep == length) {
            this.moveStep = 0;
            ++this.targetPos;
         }

      }
   }

   public void setPose(int frame, int seq) {
      this.sprite.setSequence(seq);
      this.sprite.frameTick = frame;
   }
}
