/*
 * Runs a vertically scrolling shooter on a full-screen Nokia canvas. One thread calls updateGame
 * and repaints about every frameMillis, while update advances animation on its own 120 ms tick.
 * Nearly all behaviour hangs on the integer state and its step counter stateTick: updateGame
 * branches on both, and setState and changeState reset the counter and choose which layers paint
 * draws. Level entries, tile maps, images, texts and tone sounds come from bundled resources, and
 * progress and options are kept in one record of a RecordStore. Actors, bullets, pickups and
 * effects live in fixed-size pools whose live counts (countFromStart, countFromEnd, bulletCount,
 * pickupCount) must match their active flags, because the loops stop after seeing that many live
 * entries.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game loop thread; CommandListener is only used for the form that appears
 * when a save fails.
 */
public class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * The loaded strings are addressed by fixed indices all over the class: texts[level] is a
     * level title, texts[4] and texts[5] are the section captions in the HUD, texts[20] labels the
     * error form's command, and others are screen captions chosen in paint.
     */
    private static final String TEXTS_FILE = "/gametext.dat";
    /**
     * Values 0 to 16 each have their own block in updateGame. It is written only by setState,
     * changeState and the game-over branch that puts back a saved value, so prevState and
     * stateTick stay consistent with it.
     */
    public int state; // the game state
    /**
     * Step counter inside the current state. updateGame tests exact values, so a step normally
     * does its setup at one value and then calls nextStep; skipping a value would skip that step's
     * setup.
     */
    public int stateTick;
    /**
     * Pixels the camera climbs per frame: 1 at the start of a level, 2 or 4 when unlockedSpeed is
     * set, and raised and lowered during state 6.
     */
    public int scrollSpeed;
    /**
     * Also indexes checkpointY and subCheckpointY; it runs from 0 to 2 within a level.
     */
    public int subStage; // the section of the level
    /**
     * Target length of one frame; run sleeps for whatever part of it the frame's work did not use.
     */
    public int frameMillis;
    public int hintFlag;
    public int frameCount;
    /**
     * Written by setState and changeState before state changes; the continue prompt and level
     * intro use it to know which screen led to them.
     */
    public int prevState;
    public int prevStateTick;
    public int screenWidth;
    public int screenHeight;
    /**
     * 666 is the "no key" marker written by clearKeyPressed and clearKeyReleased and tested by
     * hasKeyPressed.
     */
    public int lastKeyPressed;
    public int lastKeyReleased;
    /**
     * World Y of the bottom screen edge. Levels extend toward negative Y, so scrolling forward
     * lowers this and cameraY together.
     */
    public int cameraBottom;
    /**
     * World Y of the top screen edge, kept equal to cameraBottom minus screenHeight by setBottom
     * and scrollCamera.
     */
    public int cameraY;
    public int centerX;
    public int centerY;
    public int tileCount;
    /**
     * Percentage of the level passed, from updateProgress; the pause gauge fills to it.
     */
    public int progressPercent;
    /**
     * Number of live actors allocated from the high end of actors; loops that start at the last
     * index walk down until they have seen this many live entries.
     */
    public int countFromEnd;
    /**
     * Number of live actors allocated from index 0 upward; during a boss fight it equals the
     * number of boss parts set by loadBoss.
     */
    public int countFromStart;
    /**
     * Counts 0 to 4 on each 120 ms tick while the alarm runs; paint shows the alarm image only for
     * values below 3, so it blinks.
     */
    public int alarmFrame;
    public int barHeight;
    public int barWidth;
    /**
     * Level whose tiles and maps are loaded; -1 forces loadStage to load them the first time.
     */
    public int loadedLevel;
    public int hold;
    public int pickupCount;
    /**
     * Index of the next level entry to spawn. Entries are consumed from the last index down to 0,
     * and -1 means none remain.
     */
    public int actorIndex;
    /**
     * Index of the next pending spawn event, walked downward in step with actorIndex.
     */
    public int eventIndex;
    /**
     * World Y at which the next alarm warning starts; 0 means no alarm is pending.
     */
    public int alarmY;
    public int gaugeSpeed;
    /**
     * World height of one level: 3072 for levels 0 to 3 and 768 for level 4, set by loadMaps.
     */
    public int levelSpan;
    /**
     * Vertical correction for screens shorter than 208 pixels; loadStage sets it and drawHud
     * compares cameraBottom against it.
     */
    public int menuOffset;
    public boolean scrolling;
    public boolean idleFlag;
    public boolean musicOn;
    public boolean sfxOn;
    public boolean firstRun;
    public boolean running;
    public boolean showHighScore;
    public boolean blinkOn;
    public boolean threadDone;
    private Font font;
    /**
     * Set when the user dismisses the save-error form. From then on saveProgress does nothing and
     * loadProgress ignores the record store.
     */
    public boolean noSave = false;
    /**
     * Set by saveProgress when writeRecord fails; run shows the error form while it is true.
     */
    public boolean showErrorForm = false;
    /**
     * Tile indices for the whole level, four per row, built by loadMaps; -1 leaves a cell empty.
     */
    private byte[] tileMap;
    /**
     * Screen Y of the main icon row's bottom edge; findTargetSlot treats bullets above it as aimed
     * at the row.
     */
    public int menuRowY;
    public int subMenuRowY;
    public int subMenuSpacing;
    public int menuSpacing;
    /**
     * Number of slots in whichever row is active, the submenu when subMenuItems is non-null.
     */
    public int menuCount;
    /**
     * Set by changeState for states 11, 15 and 16 only, so the options screen (14) knows whether
     * it was reached from the pause menu (15) or the main menu (11).
     */
    public int returnState;
    public int iconHalfWidth;
    public int menuX;
    public int subMenuX;
    /**
     * Five pooled pickups; a type of -1 marks a free slot. Positions are screen coordinates,
     * compared against screenHeight.
     */
    public byte[] pickupType;
    /**
     * Half widths and heights indexed by pickup type 0 to 5, filled by initPickupHitboxes.
     */
    public byte[] pickupHalfW;
    public byte[] pickupHalfH;
    public short[] pickupX;
    public short[] pickupY;
    /**
     * Per boss part offset from the main part; the main part's own entry is its absolute start
     * position.
     */
    private short[] slotOffsetX;
    private short[] slotOffsetY;
    /**
     * Offsets from the main part where spawnWave fires the boss bullets.
     */
    private short[] spawnOffsetX;
    private short[] spawnOffsetY;
    private boolean musicBlink;
    private boolean beatPhase;
    private boolean stepPending;
    /**
     * Boss parts that block player bullets while they sit in place; see collideBullets.
     */
    private boolean[] solidSlots;
    private boolean barFlash;
    /**
     * Set after the boss is beaten; it suppresses reachedEnd and lets state 1 load the next level
     * once the view passes the floor.
     */
    public boolean levelClearing;
    public boolean allPlaced;
    /**
     * One flag per boss part, true while the part sits at its offset from the main part. A part
     * leaves its place when moveTable sends it on a route.
     */
    public boolean[] inPlace;
    public boolean[] slotUnlocked;
    /**
     * Idle step direction per boss part: 0 up, 1 down, 2 left, 3 right, -1 none.
     */
    private byte[] slotDir;
    private byte[] spawnTypes;
    private byte[] idleFrame;
    private byte[] idleSeq;
    private int wobbleDir;
    private int stepSize;
    private int beatIndex;
    private int beatSeq;
    private int prevPhase;
    private int lastChoice;
    public int bossHealth;
    public int mainSlot;
    public int prevTargetSlot;
    public int targetSlot;
    public int maxHealth;
    public byte[] slotTypes;
    /**
     * Rows are chosen by the main part's routeRow and columns by part. A value of 0 or more
     * respawns the part on that route and detaches it, -2 marks a part destroyed in this row, and
     * -1 leaves it alone.
     */
    public byte[][] moveTable;
    /**
     * Wobble codes per route row and part while the boss waits: 0 and 1 move posY with and against
     * wobbleDir, 2 and 3 move posX the same way, and -1 leaves the part still.
     */
    public byte[][] shiftTable;
    private TrigTables mainActor;
    private Image[] letterImages;
    private Image noteIcon;
    private Image noteIconActive;
    /**
     * Thirty pooled bullets. Types 0 to 8 are the player's shots and types 9 to 12 are aimed at
     * the player (isFlying).
     */
    public byte[] bulletType;
    public byte[] bulletVelX;
    public byte[] bulletVelY;
    public short[] bulletX;
    public short[] bulletY;
    public boolean[] bulletActive;
    public int bulletCount;
    /**
     * Boss sequence step: 2 entry, 3 and 4 title letters, 0 waiting, 1 parts on their routes, 7,
     * 5, 6, 10, 8 and 11 the defeat sequence, and 9 when no boss fight is running.
     */
    public int phase;
    /**
     * Velocity tables indexed by bullet type. For aimed types 9 to 12 the X entry is a speed that
     * fireBullet scales by the aim direction.
     */
    private byte[] bulletVelXTable;
    private byte[] bulletVelYTable;
    /**
     * Points checked for hits, relative to the bullet position, one array per bullet type.
     */
    private byte[][] hitOffsetX;
    private byte[][] hitOffsetY;
    /**
     * How far a bullet may rise above the screen top before it is dropped, so a bullet with some
     * length leaves the screen completely first.
     */
    private byte[] bulletReach;
    public Image bulletImage;
    private AnimatedSprite ringSprite;
    private AnimatedSprite dotSprite;
    /**
     * Progress as last saved. saveProgress(false) copies the live values here, and loadStage
     * restores lives, continues and energy from here.
     */
    public int savedLives;
    public int savedContinues;
    public int savedLevel;
    public int savedEnergy;
    /**
     * Fire mode: 0 automatic fire, 1 fire only while moving, 2 fire while the fire key is held;
     * updatePlayer reads it.
     */
    public int savedMode;
    public int score;
    public int highScore;
    public int prevMode;
    public int level;
    public int lives;
    public int energy;
    public int continues;
    /**
     * Time until which the hit flash lasts, in System.currentTimeMillis terms; -1 when none is
     * set.
     */
    public long hitFlashUntil;
    /**
     * End time of the alarm warning, or -1 when no alarm is running.
     */
    public long alarmUntil;
    public long lastFrameTime;
    /**
     * Level entries read by loadLevel; the arrays are parallel and share one index.
     */
    public byte[] actorType;
    public byte[] actorKind;
    public byte[] actorVariant;
    private short[] actorY;
    private short[] actorX;
    private short[] actorAux;
    /**
     * Spawn events: eventTrigger holds the entry index that fires an event, eventValue the value
     * given to the spawned actor, and eventVariant the formation member that receives it (-1 for
     * single actors).
     */
    public byte[] eventValue;
    public byte[] eventVariant;
    public byte[] actorDelay;
    public short[] eventTrigger;
    /**
     * Unlocked by typing digit codes on the main menu. While any of the three is set, saveProgress
     * writes nothing.
     */
    public boolean unlockedLives;
    public boolean unlockedSpeed;
    public boolean unlockedLevels;
    private final String livesCode = "0720";
    private final String speedCode = "3006";
    private final String levelsCode = "7326";
    /**
     * Rolling buffer of typed digits. Each digit removes the first character and appends one, so
     * its length stays fixed and endsWith compares the latest four digits.
     */
    private StringBuffer inputBuffer;
    private final int codeLength = 4;
    /**
     * Fifteen pooled particle effects; spawnParticle takes the highest free slot.
     */
    public AnimatedSprite[] effects;
    /**
     * Twenty pooled actors shared by enemies and boss parts. During a boss fight the parts occupy
     * indices 0 to slotTypes.length-1.
     */
    public TrigTables[] actors;
    private String[] texts;
    private String title;
    private long startTime = 0L;
    /**
     * End time for the current wait, set by setDelay and tested by isDelayOver.
     */
    private long delayUntil;
    /**
     * Time of the next 120 ms animation tick in run.
     */
    private long nextTickTime;
    private long startMillis;
    public Image[] icons;
    public Image[] pickupImages;
    public Image alarmImage;
    public Image splashImage;
    public Image lifeImage;
    public Image healthBarBack;
    public Image healthBarFront;
    public Image logoImage;
    /**
     * Icon indices of the main row and of the submenu row; a null subMenuItems means only the main
     * row is active.
     */
    public byte[] menuItems;
    public byte[] subMenuItems;
    public byte iconHeight;
    /**
     * Counts 3, 2, 1, 0 on the 120 ms tick; drawPickups skips drawing at 0, so pickups blink off
     * one tick in four.
     */
    public static int animFrame;
    private EverythingExplodes midlet;
    public static Random random;
    private boolean suspended = false;
    public Thread thread = null;
    private boolean enabled = true;
    /**
     * Layer switches for paint, set together by setLayers and then adjusted per state.
     */
    private boolean showTiles;
    private boolean showActors;
    private boolean showEnergyBar;
    private boolean showPlayer;
    private boolean showMusicBar;
    private boolean showBossParts;
    private boolean showBullets;
    private boolean showHud;
    private boolean showScore;
    private boolean showParticles;
    private boolean showPickups;
    private boolean showLives;
    private boolean showGauge;
    /**
     * Indices into letterImages spelled out one per 120 ms tick by drawMusicBar; -1 leaves a gap
     * and turns musicBlink off for that tick. Row 0 plays when the boss enters and row 1 when it
     * is beaten.
     */
    private static final byte[][] beatSequences = {{0, 1, 2, 3, -1, 4, 5, 6, 7, -1, 8, 9, 10, -1, -1}, {11, 12, 13, -1, 14, 15, -1, 11, 12, 13, -1, -1}};
    /**
     * Far end of the level in world Y, equal to -levelSpan. The camera scrolls toward it, and
     * isLowerThanView reports when the whole view has passed it.
     */
    public short floorY;
    /**
     * World Y values at which state 1 hands over to state 3 for subStage 0 and 1.
     */
    public short[] subCheckpointY;
    /**
     * World Y values at which a spawn-free scroll in state 5 or 7 returns to state 1, one per
     * subStage.
     */
    public short[] checkpointY;
    /**
     * The boss starts once cameraBottom reaches this, which is floorY plus one screen height.
     */
    public short floorEnd;
    /**
     * drawTiles draws tileMap from tileIndex down to tileIndexMin, four per row, starting at world
     * Y tileRowY.
     */
    private int tileIndex;
    private int tileIndexMin;
    private int tileRowY;
    private int tileRowLimit;
    private int gaugeLevel;
    private int tileSize = 32;
    /**
     * Background colours indexed by level; drawSky also uses the entry for level+1 above the
     * floor.
     */
    private int[] skyColors;
    public Image[] tileImages;
    private static Sound[] sounds = null;
    public static Sound currentSound = null;
    public static boolean soundReady = true;
    public static int soundEnabled = 1;
    /**
     * playerLeft and playerTop are the true position; right, bottom and centre are derived from
     * them in setPlayerPos and movePlayer.
     */
    public int playerLeft;
    public int playerTop;
    public int playerRight;
    public int playerBottom;
    public int playerCenterX;
    public int playerCenterY;
    /**
     * Position saved on pausing during play; reachedTarget flies the player back to it before play
     * resumes.
     */
    public int resumeX;
    public int resumeY;
    /**
     * 0 normal flight, 1 blinking after a respawn and immune to hits, 2 menu cursor that glides to
     * a slot, 3 dead and waiting to respawn.
     */
    public int playerMode;
    public int prevPlayerMode;
    /**
     * Normal weapon: 0 triple shot, 1 random spread, 3 twin shot. Kinds 2 and 4 go to specialMode
     * instead; see setWeapon.
     */
    public int weapon;
    /**
     * -1 none, 2 rotating rays (updateRotor), 4 swinging arms (updateSpin). Either one runs
     * alongside the normal weapon.
     */
    public int specialMode;
    public int halfWidth;
    public int prevWeapon;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    /**
     * While true, onKeyDown and onKeyUp ignore all keys; used during scripted sequences.
     */
    public boolean inputLocked;
    /**
     * Allows the rotor to reverse direction on a hit; it is set again only when the rotor is back
     * at full speed.
     */
    public boolean raySwapped;
    public boolean hitAlert;
    /**
     * Blocks fireWeapon and the automatic fire in updatePlayer.
     */
    public boolean noFire;
    private int halfHeight;
    private int playerW;
    /**
     * Ranges 0 to 2. updateSteer moves it with left and right and lets it drift back to 1 when
     * neither is held.
     */
    private int aimStep;
    private long flashUntil;
    /**
     * Frames left before the next shot; fireWeapon fires only once it is below 0.
     */
    public int fireTimer;
    /**
     * Horizontal and vertical speeds. While a key is held they step through 3, 9, 12 and 14, with
     * 14 being maxSpeed.
     */
    public int velX;
    public int velY;
    public int maxSpeed;
    /**
     * Index of the outline point that last touched something, written by hitsRect, findActorAt and
     * findTargetAt.
     */
    public int hitIndex;
    public int playerH;
    public int blinkTimer;
    /**
     * Thirteen points on the player sprite's outline relative to playerLeft and playerTop, used
     * for body contact with pickups and actors.
     */
    private byte[] hitPointX;
    private byte[] hitPointY;
    public long respawnAt;
    /**
     * End points of the twelve rotor rays and of their mirrored copies (the fields ending in 2),
     * computed by updateRotor.
     */
    public short[] rayTipX;
    public short[] rayTipY;
    public short[] rayBaseX;
    public short[] rayBaseY;
    public short[] rayTipX2;
    public short[] rayTipY2;
    public short[] rayBaseX2;
    public short[] rayBaseY2;
    private int rayAngle;
    private int raySpeed;
    private int rayMaxRadius;
    private int rayScale;
    private int rayBaseRadius;
    /**
     * Swing arm line end points. A to D are computed in updateSpin for two jointed arms and E to H
     * are their mirror images across the player's centre; index 0 is the arm itself and 1 to 7 its
     * trailing lines.
     */
    public short[] trailAX;
    public short[] trailBX;
    public short[] trailCX;
    public short[] trailDX;
    public short[] trailEX;
    public short[] trailFX;
    public short[] trailGX;
    public short[] trailHX;
    public short[] trailAY;
    public short[] trailBY;
    public short[] trailCY;
    public short[] trailDY;
    public short[] trailEY;
    public short[] trailFY;
    public short[] trailGY;
    public short[] trailHY;
    /**
     * Four points halfway along the swing arms, also used as hit points.
     */
    public short[] bladeX;
    public short[] bladeY;
    /**
     * Angle of the first arm, kept between 32 and 170 while the effect runs.
     */
    public int spinAngle;
    /**
     * Angle of the second arm, wrapped into 0 to 360.
     */
    public int spinHeading;
    public int spinSpeed;
    public int spinAccel;
    public boolean spinOpening;
    private int trailRed;
    private int trailGreen;
    private int trailBlue;
    /**
     * Number of trail lines revealed so far; -1 means the effect has not started, so drawPlayer
     * skips it.
     */
    private int trailIndex;
    /**
     * Length of each rotor ray at 100 percent scale and its angle offset from rayAngle.
     */
    private short[] raySizeTable;
    private short[] rayAngleTable;
    public int menuSelection;
    /**
     * Screen position the menu cursor glides to; getSelectedItem reports a selection only once the
     * cursor has arrived.
     */
    public int menuTargetX;
    public int menuTargetY;
    /**
     * Index into playerImages: 0 while moving left, 1 neutral or moving up, 2 moving right, 3
     * moving down.
     */
    public int playerFrame;
    public AnimatedSprite flashSprite;
    public Image[] playerImages;
    /**
     * Two boxes forming the player's bullet hit area, with X relative to playerCenterX and Y
     * relative to playerTop; see containsPoint.
     */
    public byte[] hitMinX;
    public byte[] hitMinY;
    public byte[] hitMaxX;
    public byte[] hitMaxY;
    private long nextSpinSound;

    static {
        // Runs once when the class loads and sets light 0 to level 100 through the Nokia device
        // API.
        DeviceControl.setLights(0, 100);
    }

    /**
     * Order matters: sounds are decoded first, initFields builds the player arrays, loadProgress
     * restores options before anything plays, and setState(2) finally starts the loading sequence
     * that updateGame carries out.
     */
    public GameCanvas(int frameMillis, EverythingExplodes midlet) {
        loadSounds();
        // Font parameters are the MIDP constants for a proportional face, plain style and small
        // size.
        font = Font.getFont(64, 0, 8);
        this.midlet = midlet;
        clearKeys();
        initFields();
        random = new Random();
        unlockedLives = false;
        unlockedSpeed = false;
        unlockedLevels = false;
        // The starting text contains no digits, so no code can match until four digits have been
        // typed.
        inputBuffer = new StringBuffer("morpheme.");
        effects = new AnimatedSprite[15];
        for (int i = effects.length - 1; i >= 0; i--) {
            effects[i] = new AnimatedSprite();
        }
        pickupX = new short[5];
        pickupY = new short[5];
        pickupType = new byte[5];
        for (int i = 0; i != pickupType.length; i++) {
            pickupType[i] = -1;
        }
        actors = new TrigTables[20];
        for (int i = 0; i != actors.length; i++) {
            actors[i] = new TrigTables();
        }
        scrollSpeed = 1;
        this.frameMillis = frameMillis;
        scrolling = false;
        idleFlag = false;
        hintFlag = 0;
        frameCount = 0;
        hold = 0;
        pickupCount = 0;
        delayUntil = -1L;
        blinkOn = false;
        startMillis = System.currentTimeMillis();
        loadedLevel = -1;
        menuRowY = 21;
        subMenuRowY = menuRowY + 24;
        firstRun = false;
        loadProgress();
        gaugeLevel = 0;
        // One background colour per level 0 to 4, used by drawSky.
        skyColors = new int[]{3972156, 13152346, 2646734, 7895160, 1052720};
        animFrame = 3;
        bulletType = new byte[30];
        bulletVelX = new byte[bulletType.length];
        bulletVelY = new byte[bulletType.length];
        bulletX = new short[bulletType.length];
        bulletY = new short[bulletType.length];
        bulletActive = new boolean[bulletType.length];
        for (int i = 0; i != bulletActive.length; i++) {
            bulletActive[i] = false;
        }
        bulletCount = 0;
        // Indexed by bullet type 0 to 12. Types 0 to 4 move up 18 pixels per frame with a drift of
        // -2 to 2, and types 5 to 8 move up 16 with a drift of -3, 0 or 3; for types 9 to 12 the X
        // entry is a speed and the Y entry goes unread.
        bulletVelXTable = new byte[]{-2, -1, 0, 1, 2, -3, 0, 3, 0, 5, 6, 4, 7};
        bulletVelYTable = new byte[]{-18, -18, -18, -18, -18, -16, -16, -16, -16, -1, -1, -1, -1};
        bulletReach = new byte[]{12, 12, 12, 12, 12, 18, 18, 18, 18, 1, 1, 1, 1};
        hitOffsetX = new byte[13][];
        hitOffsetY = new byte[13][];
        // Types 0 to 4 are drawn as slanted lines, so their three hit points follow the line's
        // slope: for type 0 they are at (1,12), (1,6) and (0,0) from the bullet's position.
        hitOffsetX[0] = new byte[]{1, 1, 0};
        hitOffsetX[1] = new byte[]{1, 0, 0};
        hitOffsetX[2] = new byte[]{0, 0, 0};
        hitOffsetX[3] = new byte[]{-1, 0, 0};
        hitOffsetX[4] = new byte[]{-1, -1, 0};
        for (int i = 0; i < 5; i++) {
            hitOffsetY[i] = new byte[]{12, 6, 0};
        }
        hitOffsetX[5] = new byte[]{0, 0, 0};
        hitOffsetY[5] = new byte[]{0, 8, 16};
        hitOffsetX[6] = new byte[]{0, 0, 0};
        hitOffsetY[6] = new byte[]{0, 8, 16};
        hitOffsetX[7] = new byte[]{0, 0, 0};
        hitOffsetY[7] = new byte[]{0, 8, 16};
        hitOffsetX[8] = new byte[]{0, 0, 0};
        hitOffsetY[8] = new byte[]{0, 8, 16};
        // Aimed bullets are tested at their position only.
        for (int i = 9; i < 13; i++) {
            hitOffsetX[i] = new byte[]{0};
            hitOffsetY[i] = new byte[]{0};
        }
        // Ring sprite for aimed types 9 and 11 and dot sprite for types 10 and 12; both are
        // updated on the 120 ms tick.
        ringSprite = new AnimatedSprite(8, 0, 0, 3);
        dotSprite = new AnimatedSprite(9, 0, 0, 3);
        state = -1;
        hitFlashUntil = -1L;
        alarmUntil = -1L;
        lastFrameTime = 0L;
        splashImage = null;
        // If either file cannot be read the exception is swallowed and texts or title stay null.
        try {
            texts = ResourceReader.loadStrings(TEXTS_FILE);
            title = ResourceReader.loadStrings("/saveerror.dat")[0];
        } catch (Exception ex) {
        }
        // state is set to 0 first so that setState(2) records 0 as prevState.
        state = 0;
        stateTick = 0;
        setState(2);
    }

    public void start() {
        System.gc();
        // A second call while the thread exists does nothing; stop clears thread so a later start
        // can create a new one.
        if (thread == null) {
            nextTickTime = System.currentTimeMillis();
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        // The loop notices this only at the top of its next iteration, so one more frame may run;
        // threadDone turns true once it has exited.
        running = false;
        thread = null;
    }

    public void run() {
        running = true;
        threadDone = false;
        while (running) {
            long frameStart = System.currentTimeMillis();
            // The state machine runs before the repaint, and serviceRepaints blocks until paint
            // has drawn, so every frame shows the state this update produced.
            updateGame();
            Thread.yield();
            repaint();
            serviceRepaints();
            long frameTime = System.currentTimeMillis() - frameStart;
            // Example: with frameMillis 60 and 20 ms of work the thread sleeps 40 ms; with 50 ms
            // of work only 10 remain, which is not above 13, so the next frame starts at once.
            long sleepTime = frameMillis - frameTime;
            long now = System.currentTimeMillis();
            // fixed-rate animation tick every 120 ms
            if (nextTickTime < now) {
                nextTickTime += 120L;
                // When the loop has fallen more than one tick behind, the schedule restarts from
                // now rather than firing several ticks in a row to catch up.
                if (nextTickTime < now) {
                    nextTickTime = now + 120L;
                }
                update();
            }
            if (sleepTime > 13L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }
            }
            // Once saveProgress has reported a failed write, the form takes over the display with
            // the failure text and one command of type 2 (BACK) labelled texts[20]. The loop keeps
            // running behind it until commandAction clears the flag.
            if (showErrorForm) {
                Form form = new Form("");
                form.append(title);
                form.addCommand(new Command(texts[20], 2, 1));
                form.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(form);
            }
        }
        threadDone = true;
    }

    public void commandAction(Command command, Displayable dis) {
        // Any command on the error form turns saving off for the rest of the session, so the
        // failure cannot be reported again.
        noSave = true;
        showErrorForm = false;
        // Puts the game canvas, held by the MIDlet class's static field, back on the display.
        Display.getDisplay(midlet).setCurrent(EverythingExplodes.canvas);
    }

    public static void loadSounds() {
        try {
            // Each string in the resource becomes one Sound, and its position there is the index
            // playSound uses. A failure is printed and leaves the sounds array as it was.
            loadSoundTable(ResourceReader.loadStrings("/sounds.dat"));
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setScreenSize(int bottom, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Halving by shift; an odd width of 129 gives centerX 64.
        centerX = width >> 1;
        centerY = height >> 1;
        // Must follow the assignment of screenHeight, because setBottom derives cameraY from it.
        setBottom(bottom);
        try {
            ResourceReader.loadStrings("");
        } catch (Exception ex) {
        }
    }

    public void scrollCamera(int delta) {
        // A positive delta moves both edges toward negative Y, the direction of travel through a
        // level.
        cameraY -= delta;
        cameraBottom -= delta;
    }

    public void setBottom(int bottom) {
        this.cameraBottom = bottom;
        cameraY = this.cameraBottom - screenHeight;
    }

    /**
     * Indexed by pickup type 0 to 5; collectPickups uses a box of centre plus or minus these
     * values. Type 0 is 14 by 22 pixels and type 2 is 14 by 6.
     */
    public void initPickupHitboxes() {
        pickupHalfW = new byte[6];
        pickupHalfH = new byte[6];
        pickupHalfW[0] = 7;
        pickupHalfH[0] = 11;
        pickupHalfW[1] = 5;
        pickupHalfH[1] = 7;
        pickupHalfW[2] = 7;
        pickupHalfH[2] = 3;
        pickupHalfW[3] = 6;
        pickupHalfH[3] = 5;
        pickupHalfW[4] = 8;
        pickupHalfH[4] = 8;
        pickupHalfW[5] = 7;
        pickupHalfH[5] = 11;
    }

    private void handleDigitInput(int digit) {
        // Key codes for digits are their character codes, so 48 becomes 0 and 55 becomes 7.
        // Negative codes from non-digit keys fall below zero and are ignored.
        digit -= 48;
        if (digit < 0) {
            return;
        }
        // Keeps the buffer at a fixed length. Typing 0, 7, 2, 0 leaves it ending in the lives
        // code.
        inputBuffer.deleteCharAt(0);
        inputBuffer.append(digit);
        String bufferStr = inputBuffer.toString();
        boolean handled = false;
        // Only the first matching code in this order is applied for a digit, and nothing is ever
        // cleared, so each code stays unlocked for the session.
        if (bufferStr.endsWith(livesCode)) {
            unlockedLives = true;
            playSound(2);
            handled = true;
        } else if (bufferStr.endsWith(speedCode)) {
            unlockedSpeed = true;
            playSound(2);
            handled = true;
        } else if (bufferStr.endsWith(levelsCode)) {
            unlockedLevels = true;
            playSound(1);
            handled = true;
        }
        if (handled) {
            int idx = menuSelection;
            // The main menu has four slots, 0 to 3, so a selection of 4 is pulled back to 3 before
            // the menu is rebuilt.
            if (idx == 4) {
                idx--;
            }
            // Rebuilding the main menu redraws its slots and moves the cursor to the kept
            // selection.
            changeState(11, idx);
        }
    }

    private boolean isUnlocked() {
        return unlockedLives || unlockedSpeed || unlockedLevels;
    }

    /**
     * Walks level entries from actorIndex toward the ones spawned later, looking at type 13
     * entries only. pos starts at y and follows each type 13 entry, and the first entry more than
     * three quarters of centerX beyond the previous one sets the alarm. Example: with centerX 64
     * the limit is 48; from y -100, an entry at -130 is only 30 away, while a later one at -200 is
     * 70 away, so alarmY becomes -200 + 32 = -168.
     */
    public void updateAlarmY(int y) {
        int pos = y;
        for (int i = actorIndex; i > -1; i--) {
            if (actorType[i] == 13) {
                if (pos - actorY[i] > centerX * 3 >> 2) {
                    alarmY = actorY[i] + (centerX >> 1);
                    return;
                }
                pos = actorY[i];
            }
        }
        // No qualifying entry: 0 tells spawnEnemies that no alarm is pending.
        alarmY = 0;
    }

    public void spawnEnemies() {
        // The alarm starts only when none is running, one is pending, and its Y lies below the top
        // of the view; it then runs for 2800 ms, and update picks the next alarmY when it ends.
        if (alarmUntil == -1L && alarmY != 0 && alarmY > cameraY) {
            alarmUntil = System.currentTimeMillis() + 2800L;
            alarmFrame = 0;
        }
        boolean hasEvent = false;
        // Spawns every entry whose Y has come into view this frame, from the current index
        // downward, so several entries with close Y values can appear in one frame.
        while (actorIndex > -1 && actorY[actorIndex] >= cameraY) {
            if (eventIndex > -1) {
                // Moves past events that belong to entries already spawned; hasEvent marks that
                // this entry carries one.
                while (eventIndex > 0 && eventTrigger[eventIndex] > actorIndex) {
                    eventIndex--;
                }
                if (eventTrigger[eventIndex] == actorIndex) {
                    hasEvent = true;
                }
            }
            int spawnX = actorX[actorIndex];
            // 999 in the level file asks for a random X across the screen and 777 for the player's
            // current X.
            if (spawnX == 999) {
                spawnX = randomInt(screenWidth);
            } else if (spawnX == 777) {
                spawnX = playerCenterX;
            }
            int start;
            int end;
            int step;
            // TrigTables.isForward decides from which end of the pool the actor is taken, which is
            // also the end that the live counts countFromStart and countFromEnd describe.
            if (TrigTables.isForward(actorKind[actorIndex])) {
                start = 0;
                end = actors.length;
                step = 1;
            } else {
                start = actors.length - 1;
                end = -1;
                step = -1;
            }
            // A variant of -1 means "spawn the whole formation"; any other value spawns one actor
            // of that variant.
            if (actorVariant[actorIndex] != -1) {
                // Takes the first free slot from the chosen end. If the pool is full the entry is
                // skipped and does not come back.
                for (int idx = start; idx != end; idx += step) {
                    if (!actors[idx].alive) {
                        actors[idx].spawn(actorKind[actorIndex], spawnX, actorType[actorIndex], actorVariant[actorIndex]);
                        actors[idx].delayFrames += actorDelay[actorIndex];
                        if (hasEvent) {
                            actors[idx].eventValue = eventValue[eventIndex];
                            eventIndex--;
                            hasEvent = false;
                        }
                        break;
                    }
                }
            } else {
                // spawn every member of the group
                byte type = actorType[actorIndex];
                int groupSize = TrigTables.formationOffsets[type].length;
                for (int k = 0; k != groupSize; k++) {
                    for (int idx = start; idx != end; idx += step) {
                        if (!actors[idx].alive) {
                            actors[idx].spawn(actorKind[actorIndex], spawnX, type, k);
                            actors[idx].delayFrames += actorDelay[actorIndex];
                            // Formation members of these four types get two extra hit points on
                            // top of what spawn gives them.
                            if (type == 2 || type == 7 || type == 6 || type == 8) {
                                actors[idx].hp += 2;
                            }
                            // Inside a formation the event goes only to the member whose index
                            // matches eventVariant.
                            if (hasEvent && eventVariant[eventIndex] == k) {
                                actors[idx].eventValue = eventValue[eventIndex];
                                eventIndex--;
                                hasEvent = false;
                            }
                            break;
                        }
                    }
                }
            }
            // Moves on to the next entry even when the pool had no free slot.
            actorIndex--;
        }
    }

    /**
     * Reads the level resource: a short entry count, then for each entry the bytes kind, type and
     * variant, shorts X and Y, and a delay byte; after that a byte event count and, per event, a
     * short entry index and a value byte, plus a variant byte only when that entry's type is 8 or
     * less. levelSpan must already be set by loadMaps, because every Y is shifted by it.
     */
    public void loadLevel(int levelIdx) {
        try {
            InputStream is = getClass().getResourceAsStream("/level" + levelIdx);
            DataInputStream dis = new DataInputStream(is);
            short entryCount = dis.readShort();
            actorKind = new byte[entryCount];
            actorType = new byte[entryCount];
            actorVariant = new byte[entryCount];
            actorX = new short[entryCount];
            actorY = new short[entryCount];
            actorDelay = new byte[entryCount];
            for (int i = 0; i != entryCount; i++) {
                actorKind[i] = dis.readByte();
                actorType[i] = dis.readByte();
                actorVariant[i] = dis.readByte();
                actorX[i] = dis.readShort();
                actorY[i] = dis.readShort();
                // Moves the entries into this level's part of world space. With levelSpan 3072,
                // level 2 adds 6144, and level 3 adds one more span.
                actorY[i] += levelSpan * levelIdx;
                if (levelIdx == 3) {
                    actorY[i] += levelSpan;
                }
                actorDelay[i] = dis.readByte();
            }
            // Spawning consumes entries from the last index down.
            actorIndex = entryCount - 1;
            byte eventCount = dis.readByte();
            eventValue = new byte[eventCount];
            eventVariant = new byte[eventCount];
            eventTrigger = new short[eventCount];
            eventIndex = eventCount - 1;
            for (int e = 0; e != eventCount; e++) {
                eventTrigger[e] = dis.readShort();
                eventValue[e] = dis.readByte();
                if (actorType[eventTrigger[e]] <= 8) {
                    eventVariant[e] = dis.readByte();
                } else {
                    eventVariant[e] = -1;
                }
            }
            // On an IOException the arrays stay as far as they were filled and the actors are
            // still cleared below.
            dis.close();
        } catch (IOException ex) {
        }
        // Clears the pool for the new level; the counts must go to zero with it, or the counted
        // loops would look for live actors that no longer exist.
        for (int i = 0; i != actors.length; i++) {
            actors[i].alive = false;
        }
        countFromEnd = 0;
        countFromStart = 0;
    }

    /**
     * Walks the active row's slots at a fixed spacing. Example: menuX 21 and menuSpacing 28 put
     * slot 2 at 77. A slot outside the row returns -1.
     */
    public int getSlotX(int slot) {
        int x = menuX;
        int spacing = menuSpacing;
        if (subMenuItems != null) {
            x = subMenuX;
            spacing = subMenuSpacing;
        }
        for (int i = 0; i != menuCount; i++) {
            if (i == slot) {
                return x;
            }
            x += spacing;
        }
        return -1;
    }

    public void clearProjectiles() {
        for (int i = 0; i < bulletType.length; i++) {
            bulletActive[i] = false;
        }
        bulletCount = 0;
    }

    /**
     * Walks the pool from the high end until countFromEnd live actors have been updated, then from
     * index 0 for countFromStart. If a count were larger than the live actors on its side, the
     * walk would run past the end of the array.
     */
    public void tickActors() {
        int processed = 0;
        int count = countFromEnd;
        int idx = actors.length - 1;
        while (processed != count) {
            if (actors[idx].alive) {
                actors[idx].tick();
                processed++;
            }
            idx--;
        }
        processed = 0;
        count = countFromStart;
        idx = 0;
        while (processed != count) {
            if (actors[idx].alive) {
                actors[idx].tick();
                processed++;
            }
            idx++;
        }
    }

    public void updatePickups() {
        if (this.pickupCount > 0) {
            int remaining = this.pickupCount;
            for (int i = pickupType.length - 1; i > -1; i--) {
                if (pickupType[i] != -1) {
                    // Pickups fall 2 pixels per frame in screen space and are freed once they pass
                    // the bottom edge.
                    pickupY[i] += 2;
                    remaining--;
                    if (pickupY[i] > screenHeight) {
                        pickupType[i] = -1;
                        this.pickupCount--;
                    }
                }
                // Stops as soon as every counted pickup has been handled, saving a scan of the
                // rest of the pool.
                if (remaining < 1) {
                    return;
                }
            }
        }
    }

    public int spawnParticle(int type, int x, int y) {
        // Uses the highest free slot. When all 15 are busy the effect is dropped and -1 is
        // returned.
        for (int i = effects.length - 1; i >= 0; i--) {
            if (!effects[i].active) {
                effects[i].init(type, x, y, 3);
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the highest free slot; when all five are taken the pickup is not added.
     */
    public void addPickup(int type, int x, int y) {
        int i = pickupType.length - 1;
        while (i > -1) {
            if (pickupType[i] != -1) {
                i--;
                continue;
            }
            pickupType[i] = (byte) type;
            pickupX[i] = (short) x;
            pickupY[i] = (short) y;
            pickupCount++;
            break;
        }
    }

    /**
     * Runs on the 120 ms tick from run rather than every frame, so blinking, sprite frames, the
     * boss letters and the boss idle steps keep the same speed whatever frameMillis is.
     */
    public void update() {
        blinkOn = !blinkOn;
        updateSteer();
        ringSprite.update();
        dotSprite.update();
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i].active) {
                effects[i].update();
            }
        }
        if (state == 1) {
            TrigTables.updateAll();
            if (alarmUntil != -1L) {
                alarmFrame++;
                if (alarmFrame > 4) {
                    alarmFrame = 0;
                }
                // When the warning ends, the search for the next alarm point starts from the
                // current top of the view.
                if (alarmUntil < System.currentTimeMillis()) {
                    alarmUntil = -1L;
                    updateAlarmY(cameraY);
                }
            }
        } else if (state == 0) {
            // The boss parts exist only after updateGame has run loadBoss at stateTick 0.
            if (stateTick != 0) {
                TrigTables.updateAll();
            }
            // Phases 3 and 5 reveal one more letter per tick; beatIndex is held at the last index
            // so drawMusicBar never reads past the row. Phases 4 and 6 only keep beatPhase
            // toggling.
            if (phase != 3 && phase != 5) {
                if (phase == 4 || phase == 6) {
                    beatPhase = !beatPhase;
                }
            } else {
                musicBlink = !musicBlink;
                beatPhase = !beatPhase;
                beatIndex++;
                if (beatIndex >= beatSequences[beatSeq].length) {
                    beatIndex--;
                    musicBlink = false;
                } else if (beatSequences[beatSeq][beatIndex] == -1) {
                    musicBlink = false;
                }
            }
            // Allows updateBoss to make one idle step and one wobble step per tick.
            stepPending = true;
        }
        tickFrame();
    }

    public void clearKeys() {
        clearKeyPressed();
        clearKeyReleased();
    }

    public void clearKeyPressed() {
        lastKeyPressed = 666;
    }

    public void clearKeyReleased() {
        lastKeyReleased = 666;
    }

    public boolean hasKeyPressed() {
        return lastKeyPressed != 666;
    }

    /**
     * The raw key code is stored first so that hasKeyPressed and the pause check in updateGame see
     * it on the next frame.
     */
    public void keyPressed(int key) {
        this.lastKeyPressed = key;
        onKeyDown(key);
        // Digit codes count only on the main menu.
        if (state == 11) {
            handleDigitInput(key);
        }
    }

    public void keyReleased(int key) {
        this.lastKeyReleased = key;
        onKeyUp(key);
    }

    /**
     * Records where the game came from, restarts the step counter, and switches on the default
     * layers: tiles, actors, energy bar, player, bullets, score, particles, pickups and lives,
     * with music bar, boss parts, HUD and gauge off. The branches below adjust them per state.
     */
    public void setState(int newState) {
        prevState = this.state;
        this.state = newState;
        prevStateTick = stateTick;
        stateTick = 0;
        showHighScore = false;
        setLayers(true, true, true, true, false, false, true, false, true, true, true, true, false);
        if (this.state == 0) {
            showBossParts = true;
            showActors = false;
        } else if (this.state == 9) {
            showEnergyBar = false;
            showLives = false;
            showScore = false;
            showActors = false;
        } else if (this.state != 5 && this.state != 7) {
            if (this.state == 6) {
                showEnergyBar = false;
                showLives = false;
                showActors = false;
            }
        } else {
            showHud = true;
            // The intro of a newly reached level, coming from state 4, hides the energy bar and
            // lives.
            if (this.state == 7 && prevState == 4 && level >= savedLevel) {
                showEnergyBar = false;
                showLives = false;
            }
        }
        // Game over during a boss fight keeps drawing the boss instead of the actor pool.
        if (this.state == 8 && prevState == 0) {
            showActors = false;
            showBossParts = true;
        }
    }

    public void nextStep() {
        stateTick++;
    }

    /**
     * Menus are operated by shooting: every live bullet that has risen above the row's bottom is
     * matched to the slot whose X lies within 10 pixels of it. Example: a bullet at X 45 hits a
     * slot at 40, since 30 < 45 < 50. Bullets that climb more than one icon height above the row
     * are removed here.
     */
    public int findTargetSlot() {
        int x = menuX;
        int rowY = menuRowY;
        int spacing = menuSpacing;
        if (subMenuItems != null) {
            rowY = subMenuRowY;
            spacing = subMenuSpacing;
            x = subMenuX;
        }
        int processed = 0;
        int count = this.bulletCount;
        int result = -1;
        int n = bulletType.length - 1;
        // Counts live bullets rather than scanning the whole pool; the local count is copied
        // first, so removing bullets inside the loop does not shorten it.
        while (processed != count) {
            if (bulletActive[n]) {
                processed++;
                short bx = bulletX[n];
                short by = bulletY[n];
                if (by < rowY) {
                    if (by < rowY - iconHeight) {
                        this.bulletCount--;
                        bulletActive[n] = false;
                    }
                    int slotX = x;
                    for (int i = 0; i != menuCount; i++) {
                        if (bx > slotX - 10 && bx < slotX + 10) {
                            result = i;
                        }
                        slotX += spacing;
                    }
                }
            }
            n--;
        }
        return result;
    }

    public void drawParticles(Graphics g) {
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i].active) {
                effects[i].paint(g);
            }
        }
    }

    public void drawBossParts(Graphics g) {
        // Before loadBoss has run, slotTypes belongs to no boss yet and the parts have not been
        // spawned.
        if (stateTick == 0) {
            return;
        }
        // Boss parts occupy the first slotTypes.length actors, so only those are painted.
        for (int i = 0; i != slotTypes.length; i++) {
            actors[i].paint(g);
        }
    }

    public void drawActors(Graphics g) {
        int i = 0;
        int e = countFromStart;
        int j = 0;
        while (i != e) {
            if (actors[j].alive) {
                actors[j].paint(g);
                i++;
            }
            j++;
        }
        i = 0;
        e = countFromEnd;
        j = actors.length - 1;
        while (i != e) {
            if (actors[j].alive) {
                actors[j].paint(g);
                i++;
            }
            j--;
        }
    }

    /**
     * A negative amount heals, as the health pickup's damage(-40) does. Energy is clamped to 0 to
     * 100, and true is returned only when it reaches 0; with energy 15, damage(20) sets it to 0
     * and returns true.
     */
    public boolean damage(int amount) {
        energy -= amount;
        if (energy <= 0) {
            energy = 0;
            return true;
        }
        if (energy > 100) {
            energy = 100;
        }
        return false;
    }

    public void deleteRecords() {
        // Deletes the whole store, so the next readRecord finds no record and loadProgress starts
        // fresh.
        try {
            RecordStore.deleteRecordStore("EverythingExplodes");
        } catch (Exception ex) {
        }
    }

    public void loadProgress() {
        byte[] record = null;
        if (!noSave) {
            try {
                // readRecord catches its own errors and returns null, which is handled as a first
                // run.
                record = readRecord(0);
            } catch (Exception ex) {
            }
        }
        if (record == null) {
            // A missing record means a first start: defaults are set and written at once, and
            // state 10 then goes to the state 9 sequence instead of the main menu.
            firstRun = true;
            level = 0;
            lives = 3;
            continues = 2;
            score = 0;
            energy = 100;
            // Clearing progress from the confirmation screen (state 12) calls this after deleting
            // the store and keeps the high score in memory, and the defaults written below include
            // it.
            if (state != 12) {
                highScore = 0;
            }
            savedLevel = level;
            savedLives = lives;
            savedContinues = continues;
            savedEnergy = energy;
            musicOn = true;
            sfxOn = true;
            savedMode = 0;
            saveProgress(false);
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // The field order must match saveProgress: four bytes, an int, two booleans and a
                // byte, 11 bytes in all.
                savedLevel = dis.readByte();
                savedLives = dis.readByte();
                savedContinues = dis.readByte();
                savedEnergy = dis.readByte();
                highScore = dis.readInt();
                level = savedLevel;
                lives = savedLives;
                continues = savedContinues;
                // The score is never saved; each run starts from 0.
                score = 0;
                energy = savedEnergy;
                musicOn = dis.readBoolean();
                sfxOn = dis.readBoolean();
                savedMode = dis.readByte();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void saveProgress(boolean keepSaved) {
        // While any code is unlocked, or after the user dismissed a save failure, nothing is
        // written.
        if (isUnlocked() || noSave) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                // With keepSaved true only the high score and options change and the saved level
                // progress stays as it was; false stores the current run as the new save point.
                if (!keepSaved) {
                    savedLevel = level;
                    savedLives = lives;
                    savedContinues = continues;
                    savedEnergy = energy;
                }
                dos.writeByte(savedLevel);
                dos.writeByte(savedLives);
                dos.writeByte(savedContinues);
                dos.writeByte(savedEnergy);
                dos.writeInt(highScore);
                dos.writeBoolean(musicOn);
                dos.writeBoolean(sfxOn);
                dos.writeByte(savedMode);
                // A failed write sets the flag that makes run show the error form.
                if (!writeRecord(0, baos.toByteArray())) {
                    showErrorForm = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                dos.close();
            } catch (Exception ex) {
            }
            try {
                baos.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Used on menu screens: the cursor and its bullets move, but bullets are not tested against
     * actors.
     */
    public void tickGame() {
        updatePlayer();
        moveBullets(false);
    }

    private void updateHighScore(int newScore) {
        if (newScore > this.highScore) {
            this.highScore = newScore;
            // Writes with keepSaved true so that a run that ended badly does not overwrite the
            // saved level, lives or energy.
            saveProgress(true);
        }
    }

    /**
     * Pads to five digits: 42 gives "00042" and 1234 gives "01234", while values above 9999 are
     * returned unpadded.
     */
    public String formatNumber(int value) {
        if (value > 9999) {
            return String.valueOf(value);
        }
        if (value > 999) {
            return "0" + value;
        }
        if (value > 99) {
            return "00" + value;
        }
        if (value > 9) {
            return "000" + value;
        }
        return "0000" + value;
    }

    /**
     * Sets up a level and ends in state 7, the scroll into the level. keepScroll false starts a
     * fresh run from the saved lives, continues and energy; true continues straight from the
     * previous level, keeping player, weapon and stats.
     */
    public void loadStage(int levelNum, boolean keepScroll) {
        this.level = levelNum;
        subStage = 0;
        // Per-level arrays are released before new ones are built so the old and new data never
        // need memory at the same time.
        slotOffsetX = null;
        slotOffsetY = null;
        spawnOffsetX = null;
        spawnOffsetY = null;
        inPlace = null;
        slotUnlocked = null;
        slotDir = null;
        spawnTypes = null;
        idleFrame = null;
        idleSeq = null;
        slotTypes = null;
        moveTable = null;
        shiftTable = null;
        actorType = null;
        actorKind = null;
        actorVariant = null;
        actorY = null;
        actorX = null;
        actorAux = null;
        eventValue = null;
        eventVariant = null;
        actorDelay = null;
        eventTrigger = null;
        System.gc();
        // Tiles and maps are reloaded only when the level changes. Level 4 has no tile sheet of
        // its own and keeps the previous level's tileImages.
        if (loadedLevel != this.level) {
            tileMap = null;
            if (this.level != 4) {
                tileImages = null;
            }
            System.gc();
            if (this.level != 4) {
                loadTileSheet(this.level);
                System.gc();
            }
            // Must run before loadLevel, because it sets levelSpan and floorY, which the level
            // entries are shifted by.
            loadMaps(this.level);
            System.gc();
        }
        // The state 9 sequence and level 4 have no enemies, so their entry arrays stay null.
        if (state != 9 && this.level != 4) {
            loadLevel(this.level);
            System.gc();
        }
        initScroll(this.level);
        menuOffset = 0;
        int overflow = 0;
        // the layout is designed for a 208 pixel high screen
        if (208 > screenHeight) {
            // Example: a 176 pixel screen gives overflow 32, so menuOffset becomes -32 and the
            // camera bottom starts at -16.
            overflow = 208 - screenHeight;
            menuOffset -= overflow;
        }
        if (!keepScroll) {
            if (this.level != 4) {
                setBottom(-(overflow >> 1));
            } else {
                setBottom(-(208 - screenHeight));
            }
            if (this.level != 4) {
                centerPlayer();
            }
            setWeapon(3);
            lives = savedLives;
            continues = savedContinues;
            score = 0;
            energy = savedEnergy;
            pickupCount = 0;
            bulletCount = 0;
            clearProjectiles();
            // With the lives code the run always starts with full energy and three lives, whatever
            // was saved.
            if (unlockedLives) {
                energy = 100;
                lives = 3;
            }
        } else {
            // Keeps scrolling on from the end of the previous level, so the new level starts one
            // screen lower.
            setBottom(screenHeight);
            menuOffset = -(overflow >> 1);
        }
        updateProgress();
        alarmY = 0;
        if (state != 9 && this.level != 4) {
            // The first alarm point is the nearest type 13 entry in spawn order.
            for (int i = this.actorIndex; i > -1; i--) {
                if (actorType[i] == 13) {
                    alarmY = actorY[i] + (centerX >> 1);
                    break;
                }
            }
        }
        levelClearing = false;
        // Phase 9 means no boss fight is running; resuming from pause (state 15) checks it to go
        // back to scrolling rather than to the boss.
        phase = 9;
        if (unlockedLives) {
            lives = 3;
        }
        setState(7);
        // Recorded last, so a failure in the loading above forces a reload next time.
        loadedLevel = this.level;
    }

    public void loseLife() {
        // With the lives code, lives never decrease.
        if (unlockedLives) {
            return;
        }
        lives--;
        // Play continues with 0 lives; only dropping below 0 ends the run, going to game over when
        // no continues remain and to the continue prompt otherwise.
        if (lives < 0) {
            if (continues == 0) {
                setState(8);
            } else {
                changeState(16, 0);
            }
        }
    }

    public void updateProgress() {
        // Both values are negative while inside the level. Example: floorY -3072 and cameraBottom
        // -1536 give 50.
        progressPercent = cameraBottom * 100 / floorY;
    }

    private void drawHud(Graphics g, boolean levelIntro) {
        // During the level intro the banner stays hidden until the camera bottom has scrolled up
        // to menuOffset.
        if (levelIntro && cameraBottom > menuOffset) {
            return;
        }
        int x = 13;
        int y = 18;
        g.setColor(0, 0, 0);
        // The intro shows the level title; later a section caption is shown, texts[4] in section 1
        // and texts[5] otherwise.
        int textIdx = this.level;
        if (!levelIntro) {
            if (subStage == 1) {
                textIdx = 4;
            } else {
                textIdx = 5;
            }
        }
        drawText(g, x + 15, y, texts[textIdx], 36);
        g.setColor(0);
        g.fillRect(x - 9, 4, 18, 19);
        // Level icons start at index 4 of icons.
        drawIcon(g, 4 + this.level, x, y + 3, false);
    }

    public void fillBackground(Graphics g, int r, int gr, int b) {
        // Restores the previous colour, so callers can rely on theirs after the fill.
        int color = g.getColor();
        g.setColor(r, gr, b);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(color);
    }

    public void drawBackground(Graphics g) {
        // Menu screens hide the tiles, so a striped backdrop and the logo stand in for the level;
        // anchor 17 is the MIDP HCENTER and TOP combination.
        if (!showTiles) {
            g.setColor(5177858);
            g.fillRect(0, 0, screenWidth, 41);
            g.setColor(9700356);
            g.fillRect(0, 41, screenWidth, 33);
            g.setColor(13173507);
            g.fillRect(0, 74, screenWidth, 21);
            g.setColor(16711680);
            g.fillRect(0, 95, screenWidth, 14);
            g.setColor(15885602);
            g.fillRect(0, 109, screenWidth, 6);
            g.setColor(16288787);
            g.fillRect(0, 115, screenWidth, 5);
            g.setColor(16772352);
            g.fillRect(0, 120, screenWidth, 3);
            g.setColor(16777215);
            g.fillRect(0, 123, screenWidth, 5);
            g.drawImage(logoImage, centerX, 14, 17);
        }
        // Menu bullets are drawn under the icons so that shots seem to enter them.
        drawBullets(g);
        drawSlots(g);
    }

    private void drawText(Graphics g, int x, int y, String text, int anchor) {
        g.setColor(0, 0, 0);
        // A black band across the full width sits behind the text, sized from the font height so
        // the caption stays readable over any background.
        g.fillRect(0, y - (font.getHeight() + 3), screenWidth, font.getHeight() + 7);
        g.setColor(16777215);
        g.drawString(text, x, y, anchor);
    }

    private void drawIcon(Graphics g, int icon, int x, int y, boolean selected) {
        // icons[18] is the frame of the selected slot and icons[0] that of the others; anchor 33
        // is HCENTER and BOTTOM, so y is the icon's bottom edge.
        if (selected) {
            g.drawImage(icons[18], x, y - 1, 33);
        } else {
            g.drawImage(icons[0], x, y - 1, 33);
        }
        g.drawImage(icons[icon], x, y - 4, 33);
    }

    private void drawSlots(Graphics g) {
        int x = this.menuX;
        g.setColor(16777215);
        // The level list (state 13) shows only its own row.
        if (state != 13) {
            for (int i = 0; i != menuItems.length; i++) {
                drawIcon(g, menuItems[i], x, menuRowY, subMenuItems == null && getSelectedItem() == i);
                // While a submenu is open, each main row icon gets icons[15] drawn over it.
                if (subMenuItems != null) {
                    g.drawImage(icons[15], x, menuRowY - 4, 33);
                }
                x += menuSpacing;
            }
        }
        if (subMenuItems != null) {
            int subX = this.subMenuX;
            for (int i = 0; i != subMenuItems.length; i++) {
                byte item = subMenuItems[i];
                if (getSelectedItem() == i) {
                    g.drawImage(icons[18], subX, subMenuRowY - 7, 33);
                } else {
                    g.drawImage(icons[0], subX, subMenuRowY - 7, 33);
                }
                g.drawImage(icons[item], subX, subMenuRowY - 10, 33);
                if (state == 13) {
                    // Levels after the saved one get the icons[15] overlay unless the levels code
                    // is on; slot 4 is the back button and never gets it.
                    if (!unlockedLevels && i > savedLevel && i != 4) {
                        g.drawImage(icons[15], subX, subMenuRowY - 10, 33);
                    }
                } else if (state == 14 && item == 28 && isUnlocked()) {
                    g.drawImage(icons[15], subX, subMenuRowY - 10, 33);
                }
                // Item 10 gets icons[14] drawn on top while music is off.
                if (item == 10 && !musicOn) {
                    g.drawImage(icons[14], subX, subMenuRowY - 8, 33);
                }
                subX += subMenuSpacing;
            }
        }
    }

    /**
     * Parameters are in the same order as the fields, so every call must pass all thirteen flags
     * in this order.
     */
    private void setLayers(boolean showTiles, boolean showActors, boolean showEnergyBar, boolean showPlayer,
            boolean showMusicBar, boolean showBossParts, boolean showBullets, boolean showHud,
            boolean showScore, boolean showParticles, boolean showPickups, boolean showLives, boolean showGauge) {
        this.showTiles = showTiles;
        this.showActors = showActors;
        this.showEnergyBar = showEnergyBar;
        this.showPlayer = showPlayer;
        this.showMusicBar = showMusicBar;
        this.showBossParts = showBossParts;
        this.showBullets = showBullets;
        this.showHud = showHud;
        this.showScore = showScore;
        this.showParticles = showParticles;
        this.showPickups = showPickups;
        this.showLives = showLives;
        this.showGauge = showGauge;
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // States 2 and 10 are loading screens, which show only the splash image.
        if (state != 2 && state != 10) {
            if (showTiles) {
                drawTiles(g);
            }
            if (showActors) {
                drawActors(g);
            }
            // Menu states draw the backdrop and menu row; state 15 at stateTick 1 skips it because
            // the player is flying back into the level then.
            if (state >= 11 && (state != 15 || stateTick != 1)) {
                drawBackground(g);
            }
            if (showEnergyBar) {
                drawEnergyBar(g, screenWidth - (barWidth + 1), screenHeight - (barHeight + 1));
            }
            if (showBossParts) {
                drawBossParts(g);
            }
            if (showBullets) {
                drawBullets(g);
            }
            boolean scoreVisible = true;
            // While the alarm runs, its blinking image takes the score's place in the corner.
            if (state == 1 && alarmUntil != -1L) {
                if (alarmFrame < 3) {
                    g.drawImage(alarmImage, 19, screenHeight - 4, 33);
                }
                scoreVisible = false;
            }
            if (scoreVisible && showScore) {
                drawScore(g, showHighScore ? highScore : score);
            }
            if (showParticles) {
                drawParticles(g);
            }
            if (showPickups) {
                drawPickups(g);
            }
            if (showLives) {
                drawLives(g);
            }
            if (showPlayer) {
                drawPlayer(g);
            }
            if (showHud) {
                drawHud(g, state == 7);
            }
            if (showGauge) {
                drawGauge(g, screenWidth - 6, 6, 24, true);
            }
            if (state == 0) {
                // The letter banner shows during the boss title phases 3 and 4 and the defeat
                // phases 5 and 6.
                if (phase >= 3 && phase <= 6) {
                    showMusicBar = true;
                } else {
                    showMusicBar = false;
                }
                // The health bar shows in phases 0 and 1. Example: bossHealth 100 of 200 gives a
                // 15 pixel fill, green 108 and blue 8, so the bar shifts from yellow toward red as
                // health drops; the fill never goes below 1 pixel.
                if (phase < 2) {
                    int fill = 30 * bossHealth / maxHealth;
                    if (fill < 1) {
                        fill = 1;
                    }
                    g.setColor(0);
                    if (barFlash) {
                        g.setColor(16777215);
                    }
                    g.drawRect(screenWidth - 34, 2, 32, 6);
                    if (!barFlash) {
                        int red = 255;
                        int green = 217 * bossHealth / maxHealth;
                        if (green > 255) {
                            green = 255;
                        } else if (green < 0) {
                            green = 0;
                        }
                        int blue = 17 * bossHealth / maxHealth;
                        if (blue > 255) {
                            blue = 255;
                        } else if (blue < 0) {
                            blue = 0;
                        }
                        g.setColor(red, green, blue);
                    } else {
                        g.setColor(14540253);
                    }
                    g.fillRect(screenWidth - 32, 4, fill, 3);
                    // A hit makes the bar flash white for exactly one painted frame.
                    if (barFlash) {
                        barFlash = false;
                    }
                }
            }
            if (showMusicBar) {
                drawMusicBar(g);
            }
            int textIdx = -1;
            if (state == 6) {
                // Only while the floor area is within reach of the view: two extra player images
                // are drawn in world coordinates, then the translation is undone.
                if (floorY + screenHeight > this.cameraY) {
                    g.translate(0, -this.cameraY);
                    g.drawImage(playerImages[1], centerX + 12, floorY + playerCenterY - 15, 3);
                    g.drawImage(playerImages[1], centerX + 22, floorY + playerCenterY + 5, 3);
                    g.translate(0, this.cameraY);
                }
                // The final caption is left out when a code was used.
                if (stateTick == 6 && !isUnlocked()) {
                    textIdx = 13;
                }
            } else if (state == 9) {
                if (stateTick == 1) {
                    textIdx = 15;
                } else if (stateTick == 3) {
                    textIdx = 16;
                } else if (stateTick == 5) {
                    if (pickupType[0] != -1) {
                        drawIcon(g, 19, centerX, 30, false);
                    }
                    if (pickupType[1] != -1) {
                        drawIcon(g, 21, 18, centerY + 13, false);
                    }
                    if (pickupType[2] != -1) {
                        drawIcon(g, 22, screenWidth - 18, centerY + 13, false);
                    }
                    if (pickupType[3] != -1) {
                        drawIcon(g, 20, centerX, screenHeight - 8, false);
                    }
                } else if (stateTick == 7) {
                    textIdx = 17;
                } else if (stateTick == 9) {
                    drawIcon(g, 11, 19, 29, false);
                } else if (stateTick == 11) {
                    drawIcon(g, 12, 19, 29, false);
                    if (pickupType[0] != -1) {
                        drawIcon(g, 16, 18, centerY + 13, false);
                    }
                    if (pickupType[1] != -1) {
                        drawIcon(g, 17, screenWidth - 18, centerY + 13, false);
                    }
                } else if (stateTick == 13) {
                    drawIcon(g, 13, 19, 29, false);
                    if (pickupType[0] != -1) {
                        drawIcon(g, 24, screenWidth - 19, 33, false);
                    }
                    if (pickupType[1] != -1) {
                        drawIcon(g, 25, screenWidth - 19, 66, false);
                    }
                    if (pickupType[2] != -1) {
                        drawIcon(g, 26, screenWidth - 19, 99, false);
                    }
                } else if (stateTick == 15) {
                    textIdx = 15;
                    drawText(g, centerX, 29, texts[6], 33);
                }
            } else if (state == 16) {
                textIdx = 8;
            } else if (state == 12) {
                textIdx = 19;
            } else if (state == 8) {
                textIdx = 7;
            }
            int textY = 17;
            if (state == 16) {
                textY--;
            }
            if (textIdx != -1) {
                drawText(g, centerX, textY, texts[textIdx], 33);
            }
            // The level title shows only for a level the player may pick.
            if (state == 13 && menuSelection < 4 && (unlockedLevels || menuSelection <= savedLevel)) {
                g.drawString(texts[menuSelection], centerX, 17, 33);
            }
            return;
        }
        // Loading screens show the splash only while loadGameImages or loadMenuImages holds it.
        if (splashImage != null) {
            fillBackground(g, 255, 10, 20);
            g.drawImage(splashImage, centerX, centerY, 3);
        }
    }

    private void drawMusicBar(Graphics g) {
        // Positions are scaled from a 208 pixel layout: 96 of 208 by default, with other values
        // for levels 0, 2 and 3.
        int barPosY = 96 * screenHeight / 208;
        if (level == 3) {
            barPosY = 70 * screenHeight / 208 + 10;
        } else if (level == 0) {
            barPosY = 80 * screenHeight / 208;
        } else if (level == 2) {
            barPosY = 100 * screenHeight / 208;
        }
        int topHeight = 9;
        int barHeight2 = 21;
        int startX = 5;
        g.setColor(0, 0, 0);
        g.fillRect(0, barPosY, screenWidth, topHeight);
        g.fillRect(0, barPosY + topHeight + barHeight2, screenWidth, topHeight);
        g.setColor(15601954);
        g.fillRect(0, barPosY + topHeight, screenWidth, barHeight2);
        g.drawImage(noteIcon, startX, barPosY + topHeight, 20);
        if (musicBlink) {
            g.drawImage(noteIconActive, startX + 9, barPosY + topHeight + 13, 20);
        }
        int letterX = startX + 33;
        int letterY = barPosY + topHeight + 14;
        // Draws only the letters revealed so far. Letter 0 advances 4 pixels, others their width
        // minus 1 so they overlap by one, and a -1 gap advances 3.
        for (int i = 0; i != beatIndex; i++) {
            byte letterIdx = beatSequences[beatSeq][i];
            if (letterIdx != -1) {
                g.drawImage(letterImages[letterIdx], letterX, letterY, 36);
                if (letterIdx == 0) {
                    letterX += 4;
                } else {
                    letterX += letterImages[letterIdx].getWidth() - 1;
                }
            } else {
                letterX += 3;
            }
        }
    }

    private void drawLives(Graphics g) {
        if (this.lives < 0) {
            return;
        }
        int livesCount = this.lives;
        int iconX = this.centerX;
        // Centres the row with 12 pixels per icon. Example: 3 lives and centerX 64 put icons at
        // 53, 65 and 77.
        if (livesCount > 1) {
            iconX -= 6 * (livesCount - 1);
        }
        iconX++;
        for (int i = 0; i != livesCount; i++) {
            // the life being lost blinks while the player is dead
            if (playerMode == 3 && i == livesCount - 1) {
                if (blinkOn) {
                    g.drawImage(lifeImage, iconX, screenHeight - 4, 33);
                }
            } else {
                g.drawImage(lifeImage, iconX, screenHeight - 4, 33);
            }
            iconX += 12;
        }
    }

    private void drawEnergyBar(Graphics g, int x, int y) {
        // Example: a 40 pixel bar at energy 25 shows 10 pixels of the back image. The clip cuts
        // the back image to that width, and the frame image is then drawn whole over it.
        int fillWidth = barWidth * energy / 100;
        if (fillWidth < 0) {
            fillWidth = 0;
        }
        g.clipRect(x, y, fillWidth, barHeight);
        g.drawImage(healthBarBack, x - 2, y - 2, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(healthBarFront, x - 2, y - 2, 20);
    }

    private void drawScore(Graphics g, int value) {
        int x = 3;
        int y = screenHeight - 3;
        String scoreStr = formatNumber(value);
        int h = font.getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(x - 1, y - h, font.stringWidth(scoreStr) + 1, h + 1);
        g.setColor(16777215);
        g.drawString(scoreStr, x, y, 36);
    }

    /**
     * Builds a menu screen. Each branch sets the row layout, the cursor is then switched to menu
     * mode and placed on the given slot, and finally the state, step and layers change.
     */
    private void changeState(int newState, int selection) {
        menuRowY = 21;
        if (newState == 11 || newState == 15 || newState == 16) {
            // Only these three are places to return to; the options screen (14) reads returnState
            // to choose its items and its back target.
            this.returnState = newState;
        }
        if (newState == 11) {
            setMenuItems(screenWidth - 10, 8, new byte[]{1, 2, 3, 9}, null);
        } else if (newState == 13) {
            setMenuItems(screenWidth, 5, null, new byte[]{4, 5, 6, 7, 9});
        } else if (newState == 14) {
            if (this.returnState == 15) {
                // From pause the options screen has three items and no item 28.
                setMenuItems(screenWidth - 45, 12, null, new byte[]{10, (byte) (11 + savedMode), 9});
            } else {
                setMenuItems(screenWidth - 20, 10, null, new byte[]{10, (byte) (11 + savedMode), 28, 9});
            }
        } else if (newState == 12) {
            menuRowY = 40;
            setMenuItems(screenWidth - 50, 21, new byte[]{23, 27}, null);
        } else if (newState == 15) {
            // Pausing in play or in a boss fight stores where the player is so reachedTarget can
            // fly back there, and restarts the gauge animation from empty.
            if (state == 1 || state == 0) {
                resumeX = playerLeft;
                resumeY = playerTop;
                gaugeLevel = 0;
                gaugeSpeed = 1;
                updateProgress();
            }
            noFire = false;
            scrolling = false;
            setMenuItems(screenWidth - 30, 4, new byte[]{1, 2, 9}, null);
        } else if (newState == 16) {
            noFire = false;
            menuRowY = 40;
            setMenuItems(screenWidth - 50, 21, new byte[]{23, 27}, null);
        }
        setMode(2);
        setTarget(selection);
        // Entering pause swaps in weapon 3 for shooting the menu and keeps the old weapon in
        // prevWeapon; coming back from options (state 14) must not overwrite it with weapon 3.
        if (newState == 15 && state != 14 && newState != 14) {
            prevWeapon = weapon;
            weapon = 3;
        }
        clearProjectiles();
        clearKeys();
        prevState = state;
        state = newState;
        stateTick = 0;
        showHighScore = false;
        // Menus start with only the player and score visible.
        setLayers(false, false, false, true, false, false, false, false, true, false, false, false, false);
        // Main menu screens show the high score. Pause, the continue prompt and options reached
        // from pause keep the level visible behind them instead.
        if (state != 16 && state != 15 && (state != 14 || this.returnState != 15)) {
            showHighScore = true;
        } else {
            showTiles = true;
            showLives = true;
            if (this.returnState != 15) {
                showEnergyBar = true;
            }
            if (state != 16) {
                showGauge = true;
            }
        }
    }

    /**
     * Example: width 118, left 8 and four items give menuSpacing 118/5+5 = 28 and menuX 8+28-15 =
     * 21, so the slots are at 21, 49, 77 and 105.
     */
    public void setMenuItems(int width, int left, byte[] items, byte[] subItems) {
        if (subItems != null) {
            menuCount = subItems.length;
            subMenuSpacing = width / (menuCount + 1) + 3;
            this.subMenuItems = subItems;
            subMenuX = left + subMenuSpacing - (menuCount - 1) * 3;
        } else {
            menuCount = items.length;
        }
        if (items != null) {
            // Opening the main row closes any submenu, which sends getSlotX and findTargetSlot
            // back to the main row.
            this.subMenuItems = null;
            menuSpacing = width / (items.length + 1) + 5;
            this.menuItems = items;
            menuX = left + menuSpacing - (menuCount - 1) * 5;
        }
    }

    public void loadGameImages() {
        ResourceReader reader = null;
        try {
            reader = ResourceReader.open("/splash.pak");
            // The splash is drawn once right away, shown on screen while the pack loads, then
            // released.
            splashImage = reader.readImage();
            repaint();
            serviceRepaints();
            reader.close();
            reader = null;
            splashImage = null;
            System.gc();
            reader = ResourceReader.open("/game.pak");
            System.gc();
            // The pack's images must be read in this order: bullet, six pickups, health bar back
            // and front, life, alarm, four player frames and thirteen actor images.
            bulletImage = reader.readImage();
            pickupImages = new Image[6];
            for (int i = 0; i != pickupImages.length; i++) {
                pickupImages[i] = reader.readImage();
            }
            System.gc();
            healthBarBack = reader.readImage();
            healthBarFront = reader.readImage();
            lifeImage = reader.readImage();
            // The bar size comes from its back image; drawEnergyBar clips to it.
            barWidth = healthBarBack.getWidth();
            barHeight = healthBarBack.getHeight();
            alarmImage = reader.readImage();
            playerImages = new Image[]{reader.readImage(), reader.readImage(), reader.readImage(), reader.readImage()};
            TrigTables.images = new Image[13];
            for (int i = 0; i != TrigTables.images.length; i++) {
                TrigTables.images[i] = reader.readImage();
            }
            reader.close();
        } catch (Exception ex) {
        }
        reader = null;
        System.gc();
    }

    public void loadMenuImages() {
        ResourceReader reader = null;
        try {
            reader = ResourceReader.open("/splash.pak");
            splashImage = reader.readImage();
            repaint();
            serviceRepaints();
            reader.close();
            reader = null;
            splashImage = null;
            System.gc();
            reader = ResourceReader.open("/menu.pak");
            System.gc();
            logoImage = reader.readImage();
            System.gc();
            // The frames come from two packs, 22 from the first and the other 11 from the second,
            // opened one after the other.
            AnimatedSprite.frames = new Image[33];
            for (int i = 0; i != 22; i++) {
                AnimatedSprite.frames[i] = reader.readImage();
                System.gc();
            }
            reader.close();
            reader = null;
            System.gc();
            reader = ResourceReader.open("/menu2.pak");
            System.gc();
            for (int i = 22; i != AnimatedSprite.frames.length; i++) {
                AnimatedSprite.frames[i] = reader.readImage();
                System.gc();
            }
            noteIcon = reader.readImage();
            noteIconActive = reader.readImage();
            // The letter strip is cut into 8 pixel columns that become letterImages.
            splitImages(reader.readImage(), 8, false);
            reader.close();
            reader = null;
            System.gc();
            reader = ResourceReader.open("/icons.pak");
            System.gc();
            icons = new Image[29];
            for (int i = 0; i != icons.length; i++) {
                // The pack holds no image for slot 8, so the reads after it shift down by one.
                if (i == 8) {
                    icons[i] = null;
                } else {
                    icons[i] = reader.readImage();
                }
            }
            // Slot sizes come from the plain frame image icons[0].
            iconHalfWidth = icons[0].getWidth() >> 1;
            iconHeight = (byte) icons[0].getHeight();
            reader.close();
        } catch (Exception ex) {
        }
        reader = null;
        System.gc();
    }

    private void drawPickups(Graphics g) {
        // Skipped on the animFrame 0 tick, which makes pickups blink.
        if (animFrame > 0 && this.pickupCount > 0) {
            int remaining = this.pickupCount;
            for (int i = pickupType.length - 1; i > -1; i--) {
                if (pickupType[i] > -1) {
                    g.drawImage(pickupImages[pickupType[i]], pickupX[i], pickupY[i], 3);
                    if (--remaining < 1) {
                        return;
                    }
                }
            }
        }
    }

    public void tickFrame() {
        // Counts 3, 2, 1, 0 and wraps to 3, once per 120 ms tick.
        animFrame--;
        if (animFrame < 0) {
            animFrame = 3;
        }
    }

    /**
     * Moves every live bullet and removes those that leave the screen or hit something. Aimed
     * bullets are tested against the player; player bullets are tested against the actor pool only
     * when hitActors is true, which only scrolling play and game over pass.
     */
    public void moveBullets(boolean hitActors) {
        int processed = 0;
        int total = this.bulletCount;
        int i = bulletType.length - 1;
        while (processed != total) {
            if (bulletActive[i]) {
                boolean keep = true;
                byte type = bulletType[i];
                processed++;
                short x = bulletX[i];
                short y = bulletY[i];
                // Bullets are removed below the screen, above it by more than their reach, and,
                // for aimed bullets, past either side.
                if (y > screenHeight) {
                    keep = false;
                }
                if (keep && y + bulletReach[type] < 0) {
                    keep = false;
                }
                if (keep && isFlying(type) && (x < 0 || x > screenWidth)) {
                    keep = false;
                }
                if (keep) {
                    if (isFlying(type)) {
                        // No hits while the player is dead, respawning or watching the boss
                        // defeat, and only for bullets above the player's bottom edge.
                        if (!isBusy() && y < playerBottom) {
                            // Each hit point that touches the player calls onHit, so one bullet
                            // can apply damage more than once.
                            for (int j = hitOffsetX[type].length - 1; j > -1; j--) {
                                if (containsPoint(x + hitOffsetX[type][j], y + hitOffsetY[type][j])) {
                                    onHit(i);
                                    keep = false;
                                }
                            }
                        }
                    } else if (hitActors) {
                        int checked = 0;
                        int checkTotal = this.countFromEnd;
                        int idx = actors.length - 1;
                        while (checked != checkTotal) {
                            TrigTables a = actors[idx];
                            if (a.alive) {
                                checked++;
                                // Only actors that are both below the bullet and reaching above
                                // the player's bottom are tested.
                                if (a.topY < playerBottom && y < a.posY) {
                                    for (int j = hitOffsetX[type].length - 1; j > -1; j--) {
                                        if (a.contains(x + hitOffsetX[type][j], y + hitOffsetY[type][j])) {
                                            a.deflect(x, y, bulletType[i]);
                                            keep = false;
                                            // The first actor hit absorbs the bullet; setting
                                            // checked to the total ends the walk over the pool.
                                            checked = checkTotal;
                                            break;
                                        }
                                    }
                                }
                            }
                            idx--;
                        }
                        // Actors on the low-index side are tested only if the bullet survived the
                        // high-index side.
                        if (keep) {
                            checked = 0;
                            checkTotal = this.countFromStart;
                            idx = 0;
                            while (checked != checkTotal) {
                                TrigTables a = actors[idx];
                                if (a.alive) {
                                    checked++;
                                    if (a.topY < playerBottom && y < a.posY) {
                                        for (int j = hitOffsetX[type].length - 1; j > -1; j--) {
                                            if (a.contains(x + hitOffsetX[type][j], y + hitOffsetY[type][j])) {
                                                a.deflect(x, y, bulletType[i]);
                                                keep = false;
                                                checked = checkTotal;
                                                break;
                                            }
                                        }
                                    }
                                }
                                idx++;
                            }
                        }
                    }
                }
                if (keep) {
                    bulletX[i] += bulletVelX[i];
                    bulletY[i] += bulletVelY[i];
                } else {
                    bulletActive[i] = false;
                    this.bulletCount--;
                }
            }
            i--;
        }
    }

    /**
     * Types 9 to 12 are the bullets aimed at the player.
     */
    private boolean isFlying(int type) {
        return type >= 9 && type <= 12;
    }

    public void fireBullet(int type, int x, int y) {
        if (state == 8) {
            return;
        }
        // No bullets start during game over or the boss phase 7.
        if (state == 0 && phase == 7) {
            return;
        }
        // Takes the highest free slot; with all 30 in use the shot is dropped.
        for (int i = bulletType.length - 1; i > -1; i--) {
            if (!bulletActive[i]) {
                bulletCount++;
                bulletX[i] = (short) x;
                bulletY[i] = (short) y;
                bulletType[i] = (byte) type;
                bulletActive[i] = true;
                if (!isFlying(type)) {
                    bulletVelX[i] = bulletVelXTable[type];
                    bulletVelY[i] = bulletVelYTable[type];
                } else {
                    // aimed at the player
                    int angle = TrigTables.aimAngle(playerCenterX, playerCenterY, x, y);
                    // Speed from the table times the aim direction, shifted right by 7 (divided by
                    // 128); the minus signs point the bullet from its origin toward the player.
                    bulletVelX[i] = (byte) -(TrigTables.cos(angle) * bulletVelXTable[type] >> 7);
                    bulletVelY[i] = (byte) -(TrigTables.sin(angle) * bulletVelXTable[type] >> 7);
                }
                return;
            }
        }
    }

    public void drawBullets(Graphics g) {
        int processed = 0;
        int count = this.bulletCount;
        int i = bulletType.length - 1;
        while (processed != count) {
            if (bulletActive[i]) {
                byte type = bulletType[i];
                processed++;
                if (isFlying(type)) {
                    // Types 9 and 11 use the ring sprite, 10 and 12 the dot sprite, 0 to 4 a
                    // yellow line along their hit points, and 5 to 8 the bullet image.
                    if (type != 11 && type != 9) {
                        dotSprite.paintAt(g, bulletX[i], bulletY[i]);
                    } else {
                        ringSprite.paintAt(g, bulletX[i], bulletY[i]);
                    }
                } else if (type <= 4) {
                    g.setColor(255, 255, 0);
                    g.drawLine(bulletX[i], bulletY[i], bulletX[i] + hitOffsetX[type][0], bulletY[i] + hitOffsetY[type][0] - 2);
                } else if (type <= 8) {
                    g.drawImage(bulletImage, bulletX[i], bulletY[i], 17);
                }
            }
            i--;
        }
    }

    public void exitGame() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void updateGame() {
        // All menu screens are 11 and above. At stateTick 0 the cursor and its bullets move, and a
        // shot icon ends the wait.
        if (this.state >= 11) {
            int sel = -1;
            if (stateTick == 0) {
                tickGame();
                sel = findTargetSlot();
                if (sel != -1) {
                    // Draws the frame with the hit before acting on it, since the action may
                    // change the whole screen.
                    flushFrame();
                }
            }
            // After "resume" the player flies back to the saved position; on arrival play
            // continues scrolling in phase 9, otherwise the boss fight resumes with the step
            // counter set straight to its running value.
            if (stateTick == 1 && this.state == 15 && reachedTarget()) {
                if (phase == 9) {
                    setState(1);
                    scrolling = true;
                    nextStep();
                    setMode(prevPlayerMode);
                } else {
                    setState(0);
                    setMode(prevPlayerMode);
                    stateTick = 1;
                    // During the boss entry and title phases the player may not fire.
                    if (phase >= 3 || phase == 2) {
                        noFire = true;
                    }
                }
            }
            if (stateTick == 2 && isDelayOver()) {
                setPaused(false);
                changeState(11, 0);
            }
            if (sel != -1) {
                clearProjectiles();
                clearKeyPressed();
                if (this.state == 14) {
                    if (sel == 0) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopSound();
                        }
                    } else if (sel == 1) {
                        savedMode++;
                        if (savedMode > 2) {
                            savedMode = 0;
                        }
                        changeState(14, menuSelection);
                    } else if (sel != 3 && (sel != 2 || returnState != 15)) {
                        // Slot 2 on the main menu's options opens the delete confirmation, unless
                        // a code is active.
                        if (!isUnlocked() && sel == 2 && returnState != 15) {
                            changeState(12, 1);
                        }
                    } else {
                        // Saves the option changes without touching the level progress, then
                        // returns to the screen that opened options.
                        flushFrame();
                        saveProgress(true);
                        if (returnState == 15) {
                            stateTick = 1;
                            changeState(15, 1);
                        } else {
                            changeState(11, 1);
                        }
                    }
                    return;
                }
                if (this.state == 15) {
                    if (sel == 0) {
                        // Resume restores the play layers and the weapon replaced while paused;
                        // the next step flies the player back.
                        showGauge = false;
                        showEnergyBar = true;
                        showActors = true;
                        weapon = prevWeapon;
                        nextStep();
                    } else if (sel == 1) {
                        changeState(14, 1);
                    } else if (sel == 2) {
                        flushFrame();
                        changeState(11, 0);
                        updateHighScore(this.score);
                        specialMode = -1;
                    }
                    return;
                }
                if (this.state == 12) {
                    flushFrame();
                    if (sel == 0) {
                        // Yes deletes the save and reloads defaults; either answer goes back to
                        // the main menu.
                        deleteRecords();
                        loadProgress();
                    }
                    changeState(11, 1);
                    return;
                }
                if (this.state == 16) {
                    if (sel == 1) {
                        changeState(11, 0);
                        updateHighScore(this.score);
                    } else {
                        // Using a continue gives three lives and a four-second respawn with
                        // blinking, then returns to whichever play state led to the prompt.
                        scrolling = true;
                        continues--;
                        lives = 3;
                        setMode(1);
                        blinkTimer = 4;
                        respawnAt = System.currentTimeMillis() + 4000L;
                        centerPlayer();
                        if (prevState == 1) {
                            setState(1);
                        } else if (prevState == 0) {
                            setState(0);
                            if (phase >= 3 || phase == 2) {
                                noFire = true;
                            }
                        }
                        stateTick = 1;
                    }
                    return;
                }
                if (this.state == 11) {
                    if (sel == 0) {
                        // The level list opens with the cursor on the last level reached.
                        changeState(13, savedLevel);
                    } else if (sel == 1) {
                        changeState(14, 1);
                    } else if (sel == 2) {
                        setState(9);
                    } else if (sel == 3) {
                        exitGame();
                    }
                } else if (this.state == 13) {
                    if (sel == 4) {
                        changeState(11, 0);
                    } else if (unlockedLevels || sel <= savedLevel) {
                        flushFrame();
                        level = sel;
                        this.score = 0;
                        loadStage(level, false);
                    }
                    return;
                }
            }
        }
        if (this.state == 0) {
            if (stateTick == 0) {
                // Places the view so its bottom is at floorY plus one screen, the point where
                // reachedEnd handed over.
                setBottom(floorY + screenHeight);
                specialMode = -1;
                loadBoss();
                nextStep();
            }
            if (stateTick == 1) {
                // Key codes -7 and -6 pause the fight; hideNotify sends -6 as well when the game
                // loses the screen.
                if (hasKeyPressed() && (lastKeyPressed == -7 || lastKeyPressed == -6)) {
                    changeState(15, 1);
                    clearKeyPressed();
                    return;
                }
                if (phase == 9) {
                    // The bonus is 1000 times the level number plus one, so beating the boss of
                    // level 2 gives 3000.
                    this.score += (level + 1) * 1000;
                    countFromStart = 0;
                    countFromEnd = 0;
                    for (int i = 0; i != actors.length; i++) {
                        actors[i].alive = false;
                    }
                    noFire = false;
                    // Back in state 1 the view keeps scrolling until it has passed the floor, and
                    // then the next level is loaded.
                    levelClearing = true;
                    if (level != 3) {
                        setState(1);
                    } else {
                        setState(6);
                    }
                } else {
                    // In boss phases 8 and 11 the camera keeps moving, except on level 3.
                    if ((phase == 8 || phase == 11) && level != 3) {
                        scrollCamera(scrollSpeed);
                    }
                    updateBoss();
                    updatePlayer();
                    moveBullets(false);
                    collideBullets();
                }
            }
        }
        if (this.state == 2) {
            if (stateTick == 0) {
                // Loading may finish sooner, but the splash stays at least 3000 ms.
                setDelay(3000);
                loadGameImages();
                level = 0;
                subStage = 0;
                TrigTables.initActors();
                TrigTables.initIcons();
                System.gc();
                initPickupHitboxes();
                playerFrame = 1;
                System.gc();
                nextStep();
            }
            if (stateTick == 1 && isDelayOver()) {
                setState(10);
                setDelay(3500);
            }
        }
        if (this.state == 10) {
            if (stateTick == 0) {
                loadMenuImages();
                if (musicOn) {
                    playSound(0);
                    System.gc();
                }
                nextStep();
            }
            if (stateTick == 1 && isDelayOver()) {
                // A first run goes into the state 9 sequence before the main menu.
                if (!firstRun) {
                    changeState(11, 0);
                    setPlayerPos(menuTargetX, menuTargetY);
                } else {
                    setState(9);
                }
            }
        }
        if (this.state == 1) {
            if (stateTick == 0) {
                scrolling = true;
                setMode(0);
                nextStep();
            }
            if (stateTick == 1) {
                // Same pause keys as in the boss fight.
                if (lastKeyPressed == -7 || lastKeyPressed == -6) {
                    changeState(15, 1);
                    clearKeyPressed();
                    return;
                }
                updatePlayer();
                // Order within a frame: player, bullets against actors, new spawns, actor updates,
                // pickups, then the camera.
                moveBullets(true);
                spawnEnemies();
                tickActors();
                updatePickups();
                if (scrolling) {
                    scrollCamera(scrollSpeed);
                }
                // After the boss: the next level loads once every enemy on the high-index side is
                // gone, the view has passed the floor and no effect is still playing.
                if (levelClearing && countFromEnd == 0 && isLowerThanView()) {
                    boolean effectsDone = true;
                    for (int i = effects.length - 1; i > -1; i--) {
                        if (effects[i].active) {
                            effectsDone = false;
                            break;
                        }
                    }
                    if (effectsDone) {
                        flushFrame();
                        loadStage(level + 1, true);
                    }
                } else if (reachedEnd()) {
                    setState(0);
                } else if (reachedSecondCheckpoint()) {
                    setState(3);
                }
            }
        }
        if (this.state == 3) {
            // State 3 lasts one frame: it moves to the next section and goes on to state 5.
            subStage++;
            setState(5);
        }
        if (this.state == 5) {
            // Like the level intro, this stretch scrolls without spawning enemies until the next
            // checkpoint, then returns to state 1. unlockedSpeed doubles the scroll here and sets
            // it to 4 for play.
            if (stateTick == 0) {
                setMode(0);
                scrolling = true;
                scrollSpeed = 1;
                if (unlockedSpeed) {
                    scrollSpeed = 2;
                }
                nextStep();
            }
            if (stateTick == 1) {
                updatePlayer();
                moveBullets(false);
                tickActors();
                scrollCamera(scrollSpeed);
                if (reachedCheckpoint()) {
                    setState(1);
                    if (unlockedSpeed) {
                        scrollSpeed = 4;
                    }
                }
            }
        }
        // Moves to the next level, or to the ending after level 3.
        if (this.state == 4) {
            if (level != 3) {
                level++;
                loadStage(level, true);
            } else {
                setState(6);
            }
        }
        if (this.state == 7) {
            if (stateTick == 0) {
                scrolling = true;
                setMode(0);
                scrollSpeed = 1;
                if (unlockedSpeed) {
                    scrollSpeed = 2;
                }
                // Progress is saved at the start of a new level only when it was reached in play
                // and is at least the saved one.
                if (prevState == 1 && level >= savedLevel) {
                    saveProgress(false);
                }
                nextStep();
            }
            if (stateTick == 1) {
                updatePlayer();
                moveBullets(false);
                scrollCamera(scrollSpeed);
                if (reachedCheckpoint()) {
                    setState(1);
                    if (unlockedSpeed) {
                        scrollSpeed = 4;
                    }
                }
            }
        }
        if (this.state == 6) {
            moveBullets(false);
            // The ending reuses level 4's scenery while keeping the score. setState(6) is called
            // again because loadStage leaves the game in state 7.
            if (stateTick == 0) {
                int savedScore = this.score;
                loadStage(4, false);
                this.score = savedScore;
                setState(6);
                scrolling = true;
                setPaused(true);
                flashSprite.setSequence(11);
                flashUntil = -1L;
                nextStep();
            }
            if (stateTick == 1) {
                scrollCamera(scrollSpeed);
                // The player first glides to a fixed spot. The next ticks hold "up" and scroll
                // faster, then slow down twice as the floor nears, and finally stop on it before
                // two timed waits.
                if (moveToward(centerX - halfWidth, (screenHeight << 1) / 3)) {
                    scrollSpeed += 4;
                    nextStep();
                }
            }
            if (stateTick > 1 && stateTick < 5) {
                upHeld = true;
                scrollCamera(scrollSpeed);
            }
            if (stateTick == 2 && floorY + (screenHeight * 3 >> 1) > cameraBottom) {
                scrollSpeed -= 2;
                nextStep();
            }
            if (stateTick == 3) {
                // For this step the player moves at an eighth of full speed; maxSpeed is restored
                // at once for the rest of the code.
                int savedSpeed = this.maxSpeed;
                this.maxSpeed >>= 3;
                moveToward(68 * screenHeight / 208 - halfWidth, (screenHeight << 1) / 3);
                this.maxSpeed = savedSpeed;
                if (floorY + (screenHeight * 5 >> 2) > cameraBottom) {
                    scrollSpeed--;
                    nextStep();
                }
            }
            // The camera is placed on the floor exactly so the final picture is steady.
            if (stateTick == 4 && floorY >= cameraY) {
                cameraY = floorY;
                scrolling = false;
                upHeld = false;
                scrollSpeed--;
                setDelay(1500);
                nextStep();
            }
            if (stateTick == 5 && isDelayOver()) {
                setDelay(6000);
                nextStep();
            }
            if (stateTick == 6 && isDelayOver()) {
                setPaused(false);
                level = 3;
                updateHighScore(this.score);
                changeState(11, 0);
            }
        }
        if (this.state == 8) {
            if (stateTick == 0) {
                setDelay(5500);
                nextStep();
            }
            if (stateTick == 1) {
                // After a loss in normal play the level keeps moving in the background until the
                // view passes the floor.
                if (prevState != 0) {
                    tickActors();
                    updatePickups();
                    if (scrolling) {
                        if (isLowerThanView()) {
                            scrolling = false;
                        } else {
                            scrollCamera(scrollSpeed);
                        }
                    }
                    moveBullets(true);
                } else {
                    // keep the boss animation running without letting it change the state
                    int savedState = this.state;
                    int savedTick = stateTick;
                    long savedDelay = this.delayUntil;
                    moveBullets(false);
                    collideBullets();
                    // The boss keeps animating and firing, but updateBoss may change state,
                    // stateTick and the delay, so all three are put back afterwards.
                    updateBoss();
                    this.delayUntil = savedDelay;
                    this.state = savedState;
                    stateTick = savedTick;
                }
                // The game-over screen lasts 5500 ms before the main menu.
                if (isDelayOver()) {
                    scrolling = false;
                    changeState(11, 0);
                    updateHighScore(this.score);
                }
            }
        }
        if (this.state == 9) {
            // Clears the world, loads a random stage 0 to 3 and walks the player through a
            // scripted sequence with input locked. Odd steps wait for keys or time; each
            // pickupType marker set to 0 shows an icon in paint until the player clears it.
            if (stateTick == 0) {
                for (int i = 0; i != actors.length; i++) {
                    actors[i].alive = false;
                }
                countFromEnd = 0;
                countFromStart = 0;
                clearProjectiles();
                for (int i = effects.length - 1; i >= 0; i--) {
                    effects[i].active = false;
                }
                for (int i = pickupType.length - 1; i > -1; i--) {
                    pickupType[i] = -1;
                }
                pickupCount = 0;
                loadStage(randomInt(4), false);
                // loadStage left the game in state 7, so state 9 is set again, and its tick is
                // then advanced past the setup.
                setState(9);
                setMode(0);
                // The player's fire mode is kept and replaced by the one each demo step shows;
                // step 16 puts it back.
                prevMode = savedMode;
                savedMode = 0;
                setPaused(true);
                noFire = true;
                setPlayerPos(centerX, screenHeight + playerH);
                menuTargetY = centerY;
                nextStep();
                setDelay(4500);
            }
            if (stateTick == 1 && isDelayOver()) {
                nextStep();
                setDelay(1500);
            }
            if (stateTick == 2) {
                if (playerCenterY > menuTargetY) {
                    // Limits the upward speed before updatePlayer, which runs later in this frame,
                    // speeds it up again.
                    if (velY < -(this.maxSpeed >> 2)) {
                        velY = -(this.maxSpeed >> 2);
                    }
                    upHeld = true;
                } else {
                    upHeld = false;
                    setPlayerPos(centerX, menuTargetY);
                }
                if (isDelayOver()) {
                    if (upHeld) {
                        upHeld = false;
                        setPlayerPos(centerX, menuTargetY);
                    }
                    nextStep();
                    setDelay(2500);
                }
            }
            if (stateTick == 3 && isDelayOver()) {
                nextStep();
            }
            if (stateTick == 4 && isDelayOver()) {
                // Four direction markers; step 5 clears one for each direction key pressed.
                for (int i = 0; i != 4; i++) {
                    pickupType[i] = 0;
                }
                setPaused(false);
                clearKeys();
                nextStep();
            }
            if (stateTick == 5) {
                if (hasKeyPressed()) {
                    if (upHeld) {
                        pickupType[0] = -1;
                    } else if (leftHeld) {
                        pickupType[1] = -1;
                    } else if (rightHeld) {
                        pickupType[2] = -1;
                    } else if (downHeld) {
                        pickupType[3] = -1;
                    }
                    clearKeyPressed();
                }
                boolean allCleared = true;
                for (int i = 0; i != 4; i++) {
                    if (pickupType[i] != -1) {
                        allCleared = false;
                        break;
                    }
                }
                if (allCleared) {
                    setDelay(1000);
                    nextStep();
                }
            }
            if (stateTick == 6 && isDelayOver()) {
                setDelay(2250);
                nextStep();
            }
            if (stateTick == 7 && isDelayOver()) {
                // Shows fire mode 0 with the triple shot for five seconds.
                setWeapon(0);
                noFire = true;
                clearProjectiles();
                setDelay(500);
                nextStep();
            }
            if (stateTick == 8 && isDelayOver()) {
                noFire = false;
                setDelay(5000);
                savedMode = 0;
                nextStep();
            }
            if (stateTick == 9 && isDelayOver()) {
                setDelay(1000);
                noFire = true;
                nextStep();
            }
            if (stateTick == 10 && isDelayOver()) {
                pickupType[0] = 0;
                pickupType[1] = 0;
                noFire = false;
                // Fire mode 1 fires only while moving; the step ends once both left and right have
                // been pressed and the time has run out.
                savedMode = 1;
                setDelay(5000);
                clearKeyPressed();
                nextStep();
            }
            if (stateTick == 11) {
                if (hasKeyPressed()) {
                    if (leftHeld) {
                        pickupType[0] = -1;
                    } else if (rightHeld) {
                        pickupType[1] = -1;
                    }
                    clearKeyPressed();
                }
                if (isDelayOver() && pickupType[0] == -1 && pickupType[1] == -1) {
                    setDelay(1000);
                    noFire = true;
                    nextStep();
                }
            }
            if (stateTick == 12 && isDelayOver()) {
                noFire = false;
                savedMode = 2;
                short itemY = 32;
                for (int i = 0; i != 3; i++) {
                    pickupType[i] = 0;
                    pickupX[1] = 20;
                    pickupY[1] = itemY;
                    itemY += 32;
                }
                nextStep();
            }
            if (stateTick == 13 && hasKeyPressed()) {
                // Fire mode 2; key codes 53, 35 and 42 are the 5, # and * keys, which onKeyDown
                // treats as fire.
                if (lastKeyPressed == 53) {
                    pickupType[0] = -1;
                }
                if (lastKeyPressed == 35) {
                    pickupType[2] = -1;
                }
                if (lastKeyPressed == 42) {
                    pickupType[1] = -1;
                }
                clearKeyPressed();
                boolean allCleared = true;
                for (int i = 0; i != 3; i++) {
                    if (pickupType[i] != -1) {
                        allCleared = false;
                        break;
                    }
                }
                if (allCleared) {
                    setDelay(1000);
                    nextStep();
                }
            }
            if (stateTick == 14 && isDelayOver()) {
                setDelay(1750);
                nextStep();
            }
            if (stateTick == 15 && isDelayOver()) {
                setDelay(500);
                nextStep();
            }
            if (stateTick == 16 && isDelayOver()) {
                // The very first run always leaves with fire mode 0; later visits get the player's
                // mode back.
                if (firstRun) {
                    firstRun = false;
                    savedMode = 0;
                } else {
                    savedMode = prevMode;
                }
                changeState(11, 0);
                weapon = 3;
                return;
            }
            if (stateTick > 0) {
                updatePlayer();
                moveBullets(false);
                scrollCamera(scrollSpeed);
                // When the scenery scrolls past its floor, setState(9) resets stateTick to 0, so
                // the next frame clears the world and loads a new random stage.
                if (isLowerThanView()) {
                    setState(9);
                }
            }
        }
    }

    private void flushFrame() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    /**
     * Only one delay exists at a time; a new call replaces the running one.
     */
    private void setDelay(int millis) {
        delayUntil = System.currentTimeMillis() + millis;
    }

    private boolean isDelayOver() {
        // Strictly later than the end time, so a delay of 0 passes on the next millisecond.
        return System.currentTimeMillis() > delayUntil;
    }

    /**
     * Builds the boss for the current level from fixed tables: parts are spawned into actors 0 to
     * n-1, the main part with behaviour 15 and the others with 17 plus the level, each placed at
     * its offset from the main part. The fight begins in phase 2 with firing blocked.
     */
    private void loadBoss() {
        System.gc();
        if (level == 1) {
            slotTypes = new byte[]{10, 10, 11, 11, 9, 12, 9};
            // Example for level 1: the main part is slot 5 at (88,-20), so part 0 starts at
            // (88-34, -20+0) = (54,-20).
            slotOffsetX = new short[]{-34, 34, -16, 16, -22, 88, 22};
            slotOffsetY = new short[]{0, 0, 18, 18, -36, -20, -36};
            slotUnlocked = new boolean[]{false, false, false, false, false};
            moveTable = new byte[][]{{-1, -1, 3, 4, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}};
            shiftTable = new byte[][]{{2, 3, -1, -1, -1, -1, -1}, {-1, -1, 0, 1, -1, -1, -1}, {-1, -1, -1, -1, 0, -1, 1}};
            inPlace = new boolean[]{true, true, true, true, true, true, true};
            slotDir = new byte[]{0, 1, -1, -1, 2, -1, 3};
            spawnOffsetX = new short[]{0, -22, 22};
            spawnOffsetY = new short[]{0, -36, -36};
            spawnTypes = new byte[]{9, 12, 12};
            solidSlots = new boolean[]{false, false, true, true, false, false, false};
            idleFrame = new byte[]{0, 1, 2, 0, 1, 2, 0};
            idleSeq = new byte[]{3, 3, 4, 4, 3, 4, 3};
            mainSlot = 5;
            bossHealth = 150;
        } else if (level == 0) {
            slotTypes = new byte[]{10, 10, 10, 10, 10, 9, 9, 8, 11};
            slotOffsetX = new short[]{-40, 40, -44, 44, 0, -16, 16, 88, 0};
            slotOffsetY = new short[]{-20, -20, 0, 0, -34, 20, 20, -20, -52};
            slotUnlocked = new boolean[]{false, false, false, true, false};
            moveTable = new byte[][]{{-1, -1, -1, -1, -1, 3, 4, -1, -1}, {5, 6, 7, 8, -1, -1, -1, -1, -1},
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
            shiftTable = new byte[][]{{-1, -1, -1, -1, -1, 0, 1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, 0},
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
            inPlace = new boolean[]{true, true, true, true, true, true, true, true, true};
            slotDir = new byte[]{-1, -1, -1, -1, -1, 2, 3, -1, 0};
            spawnOffsetX = new short[]{-16, 16, -44, 44};
            spawnOffsetY = new short[]{20, 20, 0, 0};
            spawnTypes = new byte[]{10, 10, 11, 11};
            solidSlots = new boolean[]{true, true, true, true, true, false, false, false, false};
            idleFrame = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2};
            idleSeq = new byte[]{3, 3, 3, 3, 3, 4, 4, 4, 4};
            mainSlot = 7;
            bossHealth = 200;
        } else if (level == 2) {
            slotTypes = new byte[]{8, 11, 9, 9, 9, 9, 10, 10, 10, 10};
            slotOffsetX = new short[]{88, 0, -34, 34, -58, 58, -42, -18, 18, 42};
            slotOffsetY = new short[]{-30, -34, -4, -4, 6, 6, 18, 18, 18, 18};
            slotUnlocked = new boolean[]{false, false, false, true, false};
            moveTable = new byte[][]{{-1, -1, 3, 4, 5, 6, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 7, 8, 7, 8},
                    {-1, 9, -1, -1, -1, -1, -1, -1, -1, -1}};
            shiftTable = new byte[][]{{-1, -1, -1, -1, -1, -1, 0, 0, 0, 0}, {-1, -1, 2, 3, 2, 3, -1, -1, -1, -1},
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
            inPlace = new boolean[]{true, true, true, true, true, true, true, true, true, true};
            slotDir = new byte[]{-1, 0, -1, -1, -1, -1, -1, -1, -1, -1};
            spawnOffsetX = new short[]{-34, 34, -58, 58};
            spawnOffsetY = new short[]{-4, -4, 6, 6};
            spawnTypes = new byte[]{10, 10, 11, 11};
            solidSlots = new boolean[]{false, false, false, false, false, false, false, false, false, false};
            idleFrame = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0};
            idleSeq = new byte[]{4, 3, 3, 3, 3, 3, 4, 4, 4, 4};
            mainSlot = 0;
            bossHealth = 315;
        } else if (level == 3) {
            slotTypes = new byte[]{10, 10, 10, 9, 9, 11, 11, 11, 12};
            slotOffsetX = new short[]{0, -32, 32, -28, 28, -14, 14, 0, 88};
            slotOffsetY = new short[]{34, -6, -6, -38, -38, 18, 18, -40, -36};
            slotUnlocked = new boolean[]{false, false, false, false, false};
            moveTable = new byte[][]{{-1, -1, -1, 3, 4, -1, -1, -1, -1}, {-1, 5, 6, -1, -1, 7, 8, -1, -1},
                    {10, -1, -1, -1, -1, -1, -1, 9, -1}};
            shiftTable = new byte[][]{{-1, 2, 3, -1, -1, 0, 1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1},
                    {-1, -1, -1, 0, 1, -1, -1, -1, -1}};
            inPlace = new boolean[]{true, true, true, true, true, true, true, true, true};
            slotDir = new byte[]{-1, 0, 0, -1, -1, 2, 3, 1, -1};
            spawnOffsetX = new short[]{0, -28, 28, -14, 14};
            spawnOffsetY = new short[]{0, -38, -38, 18, 18};
            spawnTypes = new byte[]{11, 12, 12, 9, 9};
            solidSlots = new boolean[]{true, false, false, false, false, false, false, false, false};
            idleFrame = new byte[]{0, 1, 2, 0, 1, 2, 0, 1, 2};
            idleSeq = new byte[]{3, 3, 3, 4, 4, 4, 4, 4, 3};
            mainSlot = 8;
            bossHealth = 300;
        }
        // The health bar in paint is scaled by this starting value.
        maxHealth = bossHealth;
        mainActor = actors[mainSlot];
        mainActor.posY = slotOffsetY[mainSlot];
        mainActor.posX = slotOffsetX[mainSlot];
        mainActor.spawn(slotTypes[mainSlot], 0, 15, level);
        mainActor.setPosition(slotOffsetX[mainSlot], slotOffsetY[mainSlot]);
        for (int i = 0; i != slotTypes.length; i++) {
            if (i != mainSlot) {
                actors[i].spawn(slotTypes[i], 0, 17 + level, 0);
                actors[i].setPosition(mainActor.posX + slotOffsetX[i], mainActor.posY + slotOffsetY[i]);
            }
        }
        stepSize = 1;
        phase = 2;
        prevPhase = 2;
        // 50 is never a valid choice, so the first route and first explosion target can be any
        // value.
        lastChoice = 50;
        prevTargetSlot = 50;
        targetSlot = 50;
        barFlash = false;
        // Lets drawActors, the counted loops and the pool checks see exactly the parts.
        countFromStart = slotTypes.length;
        countFromEnd = 0;
        noFire = true;
    }

    private void initWaves() {
    }

    private void updateBoss() {
        // Once per 120 ms tick, parts with an idle direction that sit in place move by stepSize,
        // and the sign flips each time, so they bob 1 pixel back and forth. In phase 0 the flag
        // stays set for the wobble below to use.
        if (phase != 8 && stepPending) {
            if (phase != 0) {
                stepPending = false;
            }
            for (int i = 0; i != slotTypes.length; i++) {
                if (slotDir[i] != -1 && inPlace[i]) {
                    byte dir = slotDir[i];
                    if (dir == 0) {
                        actors[i].posY -= stepSize;
                    } else if (dir == 1) {
                        actors[i].posY += stepSize;
                    } else if (dir == 2) {
                        actors[i].posX -= stepSize;
                    } else if (dir == 3) {
                        actors[i].posX += stepSize;
                    }
                }
            }
            stepSize = -stepSize;
        }
        // Phase 2 ends when the main part has finished its entry route; the status bars are hidden
        // while the title letters play.
        if (phase == 2 && moveRoute()) {
            clearProjectiles();
            musicBlink = false;
            beatPhase = false;
            beatIndex = 0;
            beatSeq = 0;
            phase = 3;
            showLives = false;
            showEnergyBar = false;
            showScore = false;
            return;
        }
        if (phase == 3 && beatIndex == beatSequences[beatSeq].length - 1) {
            setDelay(1500);
            musicBlink = false;
            phase = 4;
            return;
        }
        // After the title pause the first route is chosen and the bars return.
        if (phase == 4 && isDelayOver()) {
            phase = 0;
            shuffleRoute();
            showLives = true;
            showEnergyBar = true;
            showScore = true;
            initWaves();
        }
        // A beaten boss: parts that were out on their routes are sent home, otherwise they snap to
        // their offsets, and the main part is respawned in place. A 3000 ms window then keeps the
        // explosion sound going.
        if ((phase == 0 || phase == 1) && bossHealth < 1) {
            bossHealth = 0;
            prevPhase = phase;
            phase = 7;
            noFire = true;
            clearProjectiles();
            if (prevPhase == 1) {
                for (int i = 0; i != inPlace.length; i++) {
                    if (i != mainSlot) {
                        actors[i].targetPos = actors[i].basePos + 1;
                    }
                }
            } else {
                for (int i = 0; i != slotTypes.length; i++) {
                    if (i != mainSlot) {
                        actors[i].setPosition(mainActor.posX + slotOffsetX[i], mainActor.posY + slotOffsetY[i]);
                    }
                }
            }
            int x = mainActor.posX;
            int y = mainActor.posY;
            mainActor.spawn(slotTypes[mainSlot], 0, 15, level);
            mainActor.targetPos = mainActor.basePos;
            mainActor.setPosition(x, y);
            setDelay(3000);
            playSound(1);
        }
        if (phase == 0) {
            // Each tick flips wobbleDir and moves the parts named in this route's shiftTable row
            // by 4 pixels in their direction.
            if (stepPending) {
                stepPending = false;
                wobbleDir = -wobbleDir;
                for (int i = 0; i != slotTypes.length; i++) {
                    if (i != mainSlot && shiftTable[mainActor.routeRow][i] != -1) {
                        if (shiftTable[mainActor.routeRow][i] == 0) {
                            actors[i].posY += wobbleDir * 4;
                        } else if (shiftTable[mainActor.routeRow][i] == 1) {
                            actors[i].posY += wobbleDir * -4;
                        } else if (shiftTable[mainActor.routeRow][i] == 2) {
                            actors[i].posX += wobbleDir * 4;
                        } else if (shiftTable[mainActor.routeRow][i] == 3) {
                            actors[i].posX += wobbleDir * -4;
                        }
                    }
                }
            }
            // After the wait, the parts named in moveTable's row are respawned on their routes
            // with fresh hit points and marked out of place, parts marked -2 only explode, and all
            // parts are then reset to their offsets.
            if (isDelayOver()) {
                for (int i = 0; i != slotTypes.length; i++) {
                    if (i != mainSlot) {
                        TrigTables actor = actors[i];
                        if (this.moveTable[mainActor.routeRow][i] > -1) {
                            int x = actor.posX;
                            int y = actor.posY;
                            actor.spawn(slotTypes[i], 0, actor.behavior, this.moveTable[mainActor.routeRow][i]);
                            actor.setPosition(x, y);
                            if (actor.isAirborne()) {
                                actor.hp = 30;
                            } else {
                                actor.hp = 16;
                            }
                            inPlace[i] = false;
                        } else if (this.moveTable[mainActor.routeRow][i] < -1) {
                            int particle = 5;
                            if (actor.isAirborne()) {
                                particle = 6;
                            }
                            spawnParticle(particle, actor.posX, actor.footY);
                        }
                    }
                }
                for (int i = 0; i != slotTypes.length; i++) {
                    if (i != mainSlot) {
                        actors[i].setPosition(mainActor.posX + slotOffsetX[i], mainActor.posY + slotOffsetY[i]);
                    }
                }
                phase = 1;
                initWaves();
            }
            return;
        }
        // Phase 1 ends once the main route is done and every part is back in place; a new route
        // then starts.
        if (phase == 1 && moveRoute()) {
            phase = 0;
            shuffleRoute();
            initWaves();
        }
        allPlaced = true;
        for (int i = 0; i != inPlace.length; i++) {
            if (!inPlace[i]) {
                allPlaced = false;
            }
        }
        if (phase == 7) {
            if (!isDelayOver()) {
                // While the delay runs, sound 1 is started again whenever the current sound's
                // state is not 0.
                if (currentSound != null) {
                    if (currentSound.getState() != 0) {
                        playSound(1);
                    }
                } else {
                    playSound(1);
                }
            }
            boolean ready = true;
            // A boss beaten mid-route must finish the route first, so the parts are home before
            // the defeat letters.
            if (prevPhase == 1) {
                if (moveRoute()) {
                    for (int i = 0; i != slotTypes.length; i++) {
                        actors[i].moveTimer = 0;
                        actors[i].moveStep = 0;
                        actors[i].delayFrames = 0;
                    }
                } else {
                    ready = false;
                }
            }
            if (ready) {
                phase = 5;
                beatPhase = false;
                beatIndex = 0;
                beatSeq = 1;
                showLives = false;
                showEnergyBar = false;
                showScore = false;
            }
        }
        if (phase == 5) {
            if (!isDelayOver()) {
                if (currentSound != null) {
                    if (currentSound.getState() != 0) {
                        playSound(1);
                    }
                } else {
                    playSound(1);
                }
            }
            if (beatIndex == beatSequences[beatSeq].length - 1) {
                setDelay(1700);
                musicBlink = false;
                phase = 6;
            }
        }
        if (phase == 6 && isDelayOver()) {
            phase = 10;
            int x = mainActor.posX;
            int y = mainActor.posY;
            // The main part is respawned with behaviour 16 for its final move, which lasts 1400
            // ms.
            mainActor.spawn(slotTypes[mainSlot], 0, 16, 0);
            mainActor.targetPos = mainActor.basePos;
            mainActor.setPosition(x, y);
            setDelay(1400);
        }
        if (phase == 10) {
            if (mainActor.targetPos <= mainActor.basePos) {
                moveRoute();
            }
            if (isDelayOver()) {
                phase = 8;
                spawnParticle(6, mainActor.posX, mainActor.footY);
                playSound(1);
                setDelay(2000);
            }
        }
        if (phase >= 5 && phase != 11) {
            // random explosions over the boss
            int slot;
            // Picks a random part, rejecting a slot only when both previous picks were that slot,
            // so no part explodes three times in a row.
            do {
                slot = randomInt(slotTypes.length);
            } while (prevTargetSlot == slot && targetSlot == slot);
            prevTargetSlot = targetSlot;
            targetSlot = slot;
            int particle = 5;
            if (randomInt(2) == 1) {
                particle = 6;
            }
            spawnParticle(particle, actors[slot].posX, actors[slot].footY);
        }
        if (phase == 8) {
            // In phase 8 every part is held in its idle pose; once the 2000 ms are up all effects
            // are cleared and every part explodes at once.
            for (int i = 0; i != idleFrame.length; i++) {
                actors[i].setPose(idleFrame[i], idleSeq[i]);
            }
            if (isDelayOver()) {
                playSound(1);
                for (int i = effects.length - 1; i >= 0; i--) {
                    effects[i].active = false;
                }
                for (int i = 0; i != inPlace.length; i++) {
                    spawnParticle(6, actors[i].posX, actors[i].footY);
                }
                if (level == 3) {
                    setDelay(1500);
                    phase = 11;
                } else {
                    // Beating any boss but level 3's drops a health pickup in the centre.
                    addPickup(4, centerX, centerY);
                    phase = 9;
                }
                return;
            }
        }
        if (phase == 11) {
            showBossParts = false;
            for (int i = 0; i != idleFrame.length; i++) {
                actors[i].setPose(idleFrame[i], idleSeq[i]);
            }
            if (isDelayOver()) {
                phase = 9;
            }
        }
    }

    /**
     * Clears the parts' movement counters, picks a route row different from the last one, and
     * respawns the main part on it in place.
     */
    private void shuffleRoute() {
        noFire = false;
        for (int i = 0; i != slotTypes.length; i++) {
            actors[i].moveTimer = 0;
            actors[i].moveStep = 0;
            actors[i].delayFrames = 0;
        }
        int x = mainActor.posX;
        int y = mainActor.posY;
        int choice;
        do {
            // shiftTable has three rows, so with the last one excluded there are two choices.
            choice = randomInt(shiftTable.length);
        } while (choice == lastChoice);
        lastChoice = choice;
        mainActor.spawn(slotTypes[mainSlot], 0, 17 + level, choice);
        mainActor.setPosition(x, y);
        wobbleDir = 1;
        stepPending = false;
        // Shifts the wobbling parts 2 pixels ahead. The first wobble tick flips wobbleDir to -1
        // and moves them 4 back, so they swing between +2 and -2 around their offset.
        for (int i = 0; i != slotTypes.length; i++) {
            if (i != mainSlot && shiftTable[mainActor.routeRow][i] != -1) {
                if (shiftTable[mainActor.routeRow][i] == 0) {
                    actors[i].posY += 2;
                } else if (shiftTable[mainActor.routeRow][i] == 1) {
                    actors[i].posY -= 2;
                } else if (shiftTable[mainActor.routeRow][i] == 2) {
                    actors[i].posX += 2;
                } else if (shiftTable[mainActor.routeRow][i] == 3) {
                    actors[i].posX -= 2;
                }
            }
        }
        // Fires only if every part is in place, and the 1900 ms delay then ends phase 0.
        spawnWave();
        setDelay(1900);
    }

    /**
     * Advances the main part one step while its route is running and moves the parts by the same
     * dx and dy. Parts out of place follow their own route until it ends and then head back to
     * their offset from the main part. Returns true only when the main route is over and no part
     * is still travelling.
     */
    private boolean moveRoute() {
        boolean done = true;
        int oldX = mainActor.posX;
        int oldY = mainActor.posY;
        if (mainActor.targetPos <= mainActor.basePos) {
            mainActor.stepMove(true);
        }
        int dx = mainActor.posX - oldX;
        int dy = mainActor.posY - oldY;
        if (mainActor.targetPos <= mainActor.basePos) {
            done = false;
        }
        for (int i = 0; i != slotTypes.length; i++) {
            if (i != mainSlot) {
                TrigTables actor = actors[i];
                // During the entry every part simply travels with the main part.
                if (phase == 2) {
                    actor.nudge(dx, dy);
                } else if (!inPlace[i]) {
                    if (actor.targetPos > actor.basePos) {
                        // A part is in place only at its exact offset; when its stepMove lands on
                        // the target in the same frame it counts at once.
                        if (actor.posY == mainActor.posY + slotOffsetY[i] && actor.posX == mainActor.posX + slotOffsetX[i]) {
                            inPlace[i] = true;
                        } else {
                            actor.targetX = mainActor.posX + slotOffsetX[i];
                            actor.targetY = mainActor.posY + slotOffsetY[i];
                            actor.stepMove(false);
                            if (actor.posY == actor.targetY && actor.posX == actor.targetX) {
                                inPlace[i] = true;
                            } else {
                                done = false;
                            }
                        }
                    } else {
                        actor.stepMove(false);
                        done = false;
                    }
                } else {
                    actor.nudge(dx, dy);
                }
            }
        }
        return done;
    }

    public boolean spawnWave() {
        // Any part still out of place cancels the whole wave.
        for (int i = 0; i != inPlace.length; i++) {
            if (!inPlace[i]) {
                return false;
            }
        }
        for (int i = 0; i != spawnTypes.length; i++) {
            // Boss bullets are of the aimed types 9 to 12, so fireBullet points them at the
            // player.
            fireBullet(spawnTypes[i], mainActor.posX + spawnOffsetX[i], mainActor.posY + spawnOffsetY[i]);
        }
        return true;
    }

    /**
     * Tests player bullets against every boss part. The first hit point inside a part decides the
     * outcome: it is blocked, it damages the main part, or it wears down a part out on its route.
     */
    public void collideBullets() {
        int processed = 0;
        int count = this.bulletCount;
        int i = bulletType.length - 1;
        while (processed != count) {
            if (bulletActive[i]) {
                boolean keep = true;
                byte type = bulletType[i];
                processed++;
                short x = bulletX[i];
                short y = bulletY[i];
                if (keep && !isFlying(type)) {
                    for (int slot = 0; slot != slotTypes.length && keep; slot++) {
                        TrigTables actor = actors[slot];
                        if (y < actor.posY) {
                            for (int j = hitOffsetX[type].length - 1; j > -1; j--) {
                                int hitX = x + hitOffsetX[type][j];
                                int hitY = y + hitOffsetY[type][j];
                                if (actor.contains(hitX, hitY)) {
                                    // Blocking parts stop shots while they sit in place, or
                                    // whenever every part is in place and the part is not the main
                                    // one; the bullet then passes through unless another part or
                                    // point takes it.
                                    if (allPlaced && slot != mainSlot && solidSlots[slot] || solidSlots[slot] && inPlace[slot]) {
                                        break;
                                    }
                                    keep = false;
                                    if (slot == mainSlot) {
                                        // The spread shot types 0 to 4 deal 3, type 6 deals 2 and
                                        // the others 1.
                                        int dmg = 1;
                                        if (type <= 4) {
                                            dmg = 3;
                                        } else if (type == 6) {
                                            dmg = 2;
                                        }
                                        bossHealth -= dmg;
                                        barFlash = true;
                                    } else if (!inPlace[slot]) {
                                        actor.hp--;
                                        if (actor.hp < 1) {
                                            spawnParticle(6, actor.posX, actor.footY);
                                            actor.hp = 120;
                                            playSound(1);
                                            // A destroyed part explodes and is marked -2 in this
                                            // route row, so the next time the row is chosen it
                                            // only explodes again instead of leaving.
                                            this.moveTable[mainActor.routeRow][slot] = -2;
                                        }
                                    }
                                    spawnParticle(7, hitX, hitY);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!keep) {
                    bulletActive[i] = false;
                    this.bulletCount--;
                }
            }
            i--;
        }
    }

    public void showNotify() {
    }

    public void hideNotify() {
        // Losing the screen during play sends the pause key, so the next frame opens the pause
        // menu; the sound stops in any state.
        if (state == 1 || state == 0) {
            keyPressed(-6);
        }
        stopSound();
        Thread.yield();
    }

    public void loadTileSheet(int levelNumber) {
        try {
            int file = 0;
            int skip = 0;
            // Levels 0 and 1 use the first tile pack and 2 and 3 the second, with levels 1 and 3
            // skipping the pack's first image.
            if (levelNumber > 1) {
                file = 1;
            }
            if (levelNumber == 1 || levelNumber == 3) {
                skip = 1;
            }
            ResourceReader reader = ResourceReader.open("/tiles" + file + ".pak");
            reader.skipChunks(skip);
            Image sheet = reader.readImage();
            reader.close();
            splitImages(sheet, tileSize, true);
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Cuts a horizontal strip into frames of frameWidth. Frame i is a new image with the whole
     * strip drawn shifted left by i times frameWidth, so frame 2 of 32 pixel tiles shows strip
     * columns 64 to 95.
     */
    private void splitImages(Image sheet, int frameWidth, boolean isTiles) {
        System.gc();
        int frameCount = sheet.getWidth() / frameWidth;
        int frameHeight = sheet.getHeight();
        Image[] frames = new Image[frameCount];
        for (int i = 0; i != frameCount; i++) {
            frames[i] = Image.createImage(frameWidth, frameHeight);
        }
        int offsetX = 0;
        for (int i = 0; i < frameCount; i++) {
            Graphics gfx = frames[i].getGraphics();
            gfx.translate(offsetX, 0);
            gfx.drawImage(sheet, 0, 0, 20);
            offsetX -= frameWidth;
        }
        if (isTiles) {
            tileImages = frames;
        } else {
            letterImages = frames;
        }
    }

    /**
     * Starts drawTiles with five rows of four tiles, indices 19 down to 0, the top row at world Y
     * -160 and the last one at -32.
     */
    public void initScroll(int levelNumber) {
        int columns = 4;
        int visibleRows = 6;
        int rows = 4;
        int startY = 0;
        tileRowY = startY - (rows + 1) * tileSize;
        tileRowLimit = startY;
        tileIndexMin = -(startY / tileSize * columns);
        tileIndex = tileIndexMin + ((rows + 1) * columns - 1);
    }

    /**
     * Reads each 24-byte map part, 6 rows of 4 tiles, and chains the parts in levelData's order,
     * each one reversed, into tileMap. Sixteen parts make 96 rows of 32 pixels, which matches
     * levelSpan 3072; level 4's four parts make 768.
     */
    private void loadMaps(int levelNumber) {
        int mapSize = 24;
        byte[][] mapParts = new byte[5][];
        if (levelNumber == 4) {
            mapParts = new byte[4][];
        }
        System.gc();
        int i = 0;
        try {
            for (; i != mapParts.length; i++) {
                DataInputStream mapStream = ResourceReader.open("/" + levelNumber + "_" + i + ".map");
                mapParts[i] = new byte[mapSize];
                for (int j = 0; j != mapSize; j++) {
                    mapParts[i][j] = mapStream.readByte();
                }
                mapStream.close();
            }
        } catch (Exception ex) {
        }
        System.gc();
        byte[] levelData;
        if (levelNumber != 4) {
            levelData = new byte[]{4, 0, 1, 0, 2, 3, 0, 1, 2, 0, 4, 3, 1, 0, 2, 4};
        } else {
            levelData = new byte[]{3, 2, 1, 0};
        }
        tileCount = levelData.length;
        levelSpan = 3072;
        if (levelNumber == 4) {
            levelSpan = 768;
        }
        floorY = (short) -levelSpan;
        // Example with floorY -3072: third is -1024, checkpointY becomes -263, -1287 and -2311,
        // and subCheckpointY -1232 and -2256, so each section ends with a 55 pixel stretch without
        // spawns.
        int third = floorY / 3;
        checkpointY = new short[3];
        subCheckpointY = new short[2];
        for (int j = 0; j != 3; j++) {
            if (j > 0) {
                subCheckpointY[j - 1] = (short) (third * j);
                subCheckpointY[j - 1] -= 208;
            }
            checkpointY[j] = (short) (third * j - 55);
            checkpointY[j] -= 208;
        }
        floorEnd = (short) (floorY + screenHeight);
        tileMap = new byte[levelData.length * mapSize];
        int pos = 0;
        for (int j = 0; j != levelData.length; j++) {
            byte part = levelData[j];
            for (int k = mapParts[part].length - 1; k > -1; k--) {
                tileMap[pos] = mapParts[part][k];
                pos++;
            }
        }
        mapParts = null;
    }

    public boolean isLowerThanView() {
        // True once the whole view, bottom edge included, has scrolled past the level's far end.
        if (floorY > cameraBottom) {
            return true;
        }
        return false;
    }

    public boolean reachedEnd() {
        // After the boss the boss must not start again.
        if (levelClearing) {
            return false;
        }
        if (floorEnd >= cameraBottom) {
            return true;
        }
        return false;
    }

    public boolean reachedCheckpoint() {
        // Ends a stretch without spawns once the top of the view passes this section's checkpoint.
        if (cameraY < checkpointY[subStage]) {
            return true;
        }
        return false;
    }

    public boolean reachedSecondCheckpoint() {
        // The last section has no boundary; it runs until reachedEnd starts the boss.
        if (subStage == 2) {
            return false;
        }
        if (cameraY < subCheckpointY[subStage]) {
            return true;
        }
        return false;
    }

    public void drawTiles(Graphics g) {
        // Draws in world coordinates by shifting the origin to cameraY and restores it at the end.
        g.translate(0, -cameraY);
        drawSky(g);
        int columns = 4;
        int rows = 5;
        // When the view rises above the top drawn row, one row is added on top and the bottom row
        // dropped, so a window of five rows follows the camera; at the end of the map it stops
        // moving.
        if (this.tileRowY > cameraY) {
            this.tileIndex += columns;
            if (this.tileIndex >= tileMap.length) {
                this.tileIndex -= columns;
            } else {
                this.tileRowY -= tileSize;
                tileRowLimit -= tileSize;
                tileIndexMin += columns;
            }
        }
        int rowY = this.tileRowY;
        int idx = this.tileIndex;
        while (idx >= tileIndexMin) {
            int x = 0;
            // Inside a row indices decrease while X increases.
            for (int col = 0; col != columns; col++) {
                try {
                    byte tile = tileMap[idx];
                    if (tile != -1) {
                        g.drawImage(tileImages[tile], x, rowY, 20);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A tile index with no image ends the level by going back to the main menu.
                    changeState(11, 0);
                }
                idx--;
                x += tileSize;
            }
            rowY += tileSize;
        }
        g.translate(0, cameraY);
    }

    public void drawSky(Graphics g) {
        // Levels 0 to 2 show the next level's colour beyond the floor and their own below it.
        if (level < 3 && floorY > cameraY) {
            g.setColor(skyColors[level + 1]);
            g.fillRect(0, cameraY, screenWidth, floorY - cameraY);
            g.setColor(skyColors[level]);
            g.fillRect(0, floorY, screenWidth, cameraBottom - floorY);
        } else {
            g.setColor(skyColors[level]);
            g.fillRect(0, cameraY, screenWidth, screenHeight);
        }
    }

    /**
     * Draws the progress bar from the screen size only; the parameters are ignored. Example on a
     * 128 by 208 screen: the bar is 16 by 198, the track 190, and 50 percent gives a target of 95.
     */
    public void drawGauge(Graphics g, int x, int y, int width, boolean framed) {
        int barW = screenWidth >> 3;
        int barH = screenHeight - 10;
        int startX = screenWidth - (5 + barW);
        int startY = 5;
        g.setColor(2368548);
        g.fillRect(startX, startY, barW, barH);
        g.setColor(10263708);
        g.fillRect(startX + 1, startY + 1, barW - 2, barH - 2);
        g.setColor(14079702);
        g.fillRect(startX + 2, startY + 2, barW - 4, barH - 4);
        g.clipRect(0, startY + 2, screenWidth, barH - 4);
        int trackHeight = barH - 8;
        int target = progressPercent * trackHeight / 100;
        // The marker rises with a speed that grows by 1 per frame up to 20 and stops at the
        // target.
        gaugeLevel += gaugeSpeed;
        if (gaugeSpeed < 20) {
            gaugeSpeed++;
        }
        if (gaugeLevel > target) {
            gaugeLevel = target;
        }
        int markerY = startY + 4 + (trackHeight - gaugeLevel);
        int trailY = markerY + (playerH - 5);
        int trailH = gaugeLevel - (playerH - 5);
        g.setColor(12632256);
        g.fillRect(startX + 6, startY + 4, 4, markerY - (startY + 4));
        g.setColor(16741931);
        g.fillRect(startX + 4, trailY, 8, trailH);
        g.setColor(15182375);
        g.fillRect(startX + 6, trailY, 4, trailH - 1);
        g.drawImage(playerImages[1], startX + 8, markerY, 17);
        // Sets a colour with alpha through the Nokia DirectGraphics interface; the following fills
        // use it.
        DirectUtils.getDirectGraphics(g).setARGBColor(2013200384);
        g.fillRect(startX + 8 - 2, markerY, 4, 7);
        g.fillRect(startX + 8 - 5, markerY + 6, 10, 11);
        g.fillRect(startX + 8 - 9, markerY + 11, 4, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static int randomInt(int bound) {
        // bound must be positive; the result lies in 0 to bound-1.
        return Math.abs(random.nextInt()) % bound;
    }

    public void playSound(int index) {
        // Every game sound goes through the music switch, effects included.
        if (!musicOn) {
            return;
        }
        playSoundClip(index, 1);
    }

    public static void loadSoundTable(String[] data) {
        int count = data.length;
        sounds = new Sound[count];
        for (int i = 0; i < count; i++) {
            sounds[i] = decodeSound(data[i]);
        }
    }

    // each byte is stored as two letters, one nibble each, counted from 'A'
    private static Sound decodeSound(String data) {
        // An odd final character is ignored, since the length is halved.
        int length = data.length() / 2;
        byte[] bytes = new byte[length];
        int pos = 0;
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) ((data.charAt(pos++) - 65 << 4) + (data.charAt(pos++) - 65));
        }
        // The decoded bytes become a Nokia Sound in format 1.
        return new Sound(bytes, 1);
    }

    public static void playSoundClip(int index, int loops) {
        if (soundEnabled == 0) {
            return;
        }
        // Starting a sound always stops the current one, so only one plays at a time.
        stopSound();
        currentSound = sounds[index];
        try {
            currentSound.play(loops);
        } catch (Exception ex) {
        }
    }

    public static void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
        }
    }

    public static byte[] readRecord(int index) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("EverythingExplodes", true);
            // Record ids in a RecordStore start at 1, so index 0 is record 1; a store with too few
            // records returns null.
            if (store.getNumRecords() > index) {
                data = store.getRecord(index + 1);
            }
        } catch (Exception ex) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.gc();
        return data;
    }

    public static boolean writeRecord(int index, byte[] data) {
        boolean written = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("EverythingExplodes", true);
            // A new record is added only if twice its size is free. An existing record is
            // overwritten in place, and any exception leaves the result false.
            if (store.getNumRecords() <= index) {
                if (store.getSizeAvailable() >= data.length << 1) {
                    store.addRecord(data, 0, data.length);
                    written = true;
                } else {
                    written = false;
                }
            } else {
                store.setRecord(index + 1, data, 0, data.length);
                written = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.gc();
        return written;
    }

    /**
     * Sets the player's start values. The ray tables must exist before initRotor fills them, and
     * initCircle builds the hit outline last.
     */
    private void initFields() {
        playerMode = 2;
        prevPlayerMode = playerMode;
        maxSpeed = 14;
        velX = 0;
        velY = 0;
        playerLeft = 0;
        playerTop = 0;
        aimStep = 1;
        hitIndex = -1;
        respawnAt = -1L;
        specialMode = -1;
        setWeapon(3);
        prevWeapon = 3;
        clearInputFlags();
        inputLocked = false;
        rayTipX = new short[12];
        rayTipY = new short[12];
        rayTipX2 = new short[12];
        rayTipY2 = new short[12];
        rayBaseX = new short[12];
        rayBaseY = new short[12];
        rayBaseX2 = new short[12];
        rayBaseY2 = new short[12];
        raySizeTable = new short[12];
        rayAngleTable = new short[12];
        initRotor();
        trailAX = new short[8];
        trailBX = new short[8];
        trailCX = new short[8];
        trailDX = new short[8];
        trailEX = new short[8];
        trailFX = new short[8];
        trailGX = new short[8];
        trailHX = new short[8];
        trailAY = new short[8];
        trailBY = new short[8];
        trailCY = new short[8];
        trailDY = new short[8];
        trailEY = new short[8];
        trailFY = new short[8];
        trailGY = new short[8];
        trailHY = new short[8];
        bladeX = new short[4];
        bladeY = new short[4];
        initSpin();
        flashSprite = new AnimatedSprite(10, -10, 10, 17);
        initCircle();
        playerFrame = 1;
    }

    public void clearInputFlags() {
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        hitAlert = false;
    }

    public void setMode(int mode) {
        // prevPlayerMode changes only on a real change, so setting the same mode twice keeps the
        // earlier one for the pause menu to restore.
        if (this.playerMode != mode) {
            prevPlayerMode = this.playerMode;
        }
        this.playerMode = mode;
        // Entering menu mode drops any held keys so the cursor starts still.
        if (this.playerMode == 2) {
            playerFrame = 1;
            clearInputFlags();
        }
    }

    public void setPaused(boolean locked) {
        // Locking clears held keys so the player does not keep moving while input is ignored.
        if (locked) {
            playerFrame = 1;
            clearInputFlags();
        }
        this.inputLocked = locked;
    }

    private void initRotor() {
        // Rays start at 100 percent scale and full speed 40. Their lengths fall from 29 to 2 while
        // their offsets fall from 90 to 1 degree, a fan of shrinking rays.
        rayScale = 100;
        rayAngle = 0;
        raySpeed = 40;
        rayBaseRadius = 13;
        raySwapped = true;
        raySizeTable[0] = 29;
        rayAngleTable[0] = 90;
        raySizeTable[1] = 26;
        rayAngleTable[1] = 81;
        raySizeTable[2] = 23;
        rayAngleTable[2] = 73;
        raySizeTable[3] = 20;
        rayAngleTable[3] = 64;
        raySizeTable[4] = 17;
        rayAngleTable[4] = 55;
        raySizeTable[5] = 15;
        rayAngleTable[5] = 46;
        raySizeTable[6] = 13;
        rayAngleTable[6] = 38;
        raySizeTable[7] = 11;
        rayAngleTable[7] = 29;
        raySizeTable[8] = 9;
        rayAngleTable[8] = 20;
        raySizeTable[9] = 6;
        rayAngleTable[9] = 13;
        raySizeTable[10] = 4;
        rayAngleTable[10] = 5;
        raySizeTable[11] = 2;
        rayAngleTable[11] = 1;
        nextSpinSound = System.currentTimeMillis();
    }

    private void initSpin() {
        // Arms start at 32 degrees, opening, with the trail red.
        spinAngle = 32;
        spinHeading = 325;
        spinOpening = true;
        spinAccel = 3;
        spinSpeed = 4;
        trailRed = 255;
        trailGreen = 0;
        trailBlue = 0;
        trailIndex = -1;
    }

    private void updateSpin() {
        // The trail grows by one line per call until all eight show; the fourth plays sound 2.
        if (trailIndex == -1) {
            trailIndex = 0;
        }
        if (trailIndex > -1 && trailIndex < trailAX.length) {
            trailIndex++;
            if (trailIndex == 4) {
                playSound(2);
            }
        }
        spinAngle += spinSpeed;
        spinHeading += spinAccel;
        // While opening the swing speeds up and the trail fades from red toward white, 18 per
        // channel per call; while closing it slows and loses 25 per channel.
        if (spinOpening) {
            spinSpeed++;
            spinAccel += 2;
            trailGreen += 18;
            trailBlue += 18;
            if (trailGreen > 255) {
                trailGreen = 255;
            }
            if (trailBlue > 255) {
                trailBlue = 255;
            }
        } else {
            spinSpeed--;
            spinAccel -= 4;
            trailGreen -= 25;
            trailBlue -= 25;
            if (trailGreen < 0) {
                trailGreen = 0;
            }
            if (trailBlue < 0) {
                trailBlue = 0;
            }
        }
        // At 170 degrees the swing turns back with reversed, scaled speeds and a white trail.
        if (spinAngle > 170) {
            spinAngle = 170;
            spinAccel = -((spinAccel >> 2) - 6);
            spinSpeed = -((spinSpeed >> 1) + 4);
            spinOpening = false;
            playSound(2);
            trailRed = 255;
            trailGreen = 255;
            trailBlue = 255;
        }
        if (!spinOpening && spinAngle < 32) {
            spinAngle = 32;
        }
        if (spinHeading > 360) {
            spinHeading -= 360;
        } else if (spinHeading < 0) {
            spinHeading = 360 + spinHeading;
        }
        // The effect ends while closing once the second arm's angle is between 270 and 325.
        if (!spinOpening && spinHeading > 270 && spinHeading < 325) {
            specialMode = -1;
            trailIndex = -1;
            return;
        }
        trailAX[0] = (short) playerCenterX;
        trailAY[0] = (short) playerCenterY;
        // The first arm runs from the player's centre at spinAngle for 44 pixels, with its
        // midpoint at 22; the second arm starts at its end and points at spinHeading.
        bladeX[0] = (short) (playerCenterX - (TrigTables.cos(spinAngle) * 22 >> 7));
        bladeY[0] = (short) (playerCenterY - (TrigTables.sin(spinAngle) * 22 >> 7));
        trailBX[0] = (short) (playerCenterX - (TrigTables.cos(spinAngle) * 44 >> 7));
        trailBY[0] = (short) (playerCenterY - (TrigTables.sin(spinAngle) * 44 >> 7));
        trailCX[0] = trailBX[0];
        trailCY[0] = trailBY[0];
        bladeX[1] = (short) (trailCX[0] - (TrigTables.cos(spinHeading) * 22 >> 7));
        bladeY[1] = (short) (trailCY[0] - (TrigTables.sin(spinHeading) * 22 >> 7));
        trailDX[0] = (short) (trailCX[0] - (TrigTables.cos(spinHeading) * 44 >> 7));
        trailDY[0] = (short) (trailCY[0] - (TrigTables.sin(spinHeading) * 44 >> 7));
        int offset = 2;
        int length = 39;
        int growth = 1;
        short baseX = trailBX[0];
        short baseY = trailBY[0];
        int backAngle = spinAngle - 180;
        if (backAngle < 0) {
            backAngle += 360;
        }
        int sideAngle = spinAngle - 90;
        if (sideAngle < 0) {
            sideAngle += 360;
        }
        // Each arm gets seven trail lines, offset sideways by 2, 3, 5, 8, 12, 17 and 23 pixels and
        // 39, 33, 27, 21, 15, 9 and 3 pixels long, so they fan out and shorten.
        for (int i = 1; i != trailAX.length; i++) {
            int sideX = -(TrigTables.cos(sideAngle) * offset >> 7);
            int sideY = -(TrigTables.sin(sideAngle) * offset >> 7);
            trailBX[i] = (short) (baseX + sideX);
            trailBY[i] = (short) (baseY + sideY);
            int armX = -(TrigTables.cos(backAngle) * length >> 7);
            int armY = -(TrigTables.sin(backAngle) * length >> 7);
            trailAX[i] = (short) (trailBX[i] + armX);
            trailAY[i] = (short) (trailBY[i] + armY);
            offset += growth;
            if (++growth > 7) {
                growth = 7;
            }
            length -= 6;
        }
        short jointX = trailCX[0];
        short jointY = trailCY[0];
        int offset2 = 2;
        int length2 = 39;
        int growth2 = 1;
        int sideAngle2 = spinHeading - 90;
        if (sideAngle2 < 0) {
            sideAngle2 += 360;
        }
        for (int i = 1; i != trailCX.length; i++) {
            int sideX = -(TrigTables.cos(sideAngle2) * offset2 >> 7);
            int sideY = -(TrigTables.sin(sideAngle2) * offset2 >> 7);
            trailCX[i] = (short) (jointX + sideX);
            trailCY[i] = (short) (jointY + sideY);
            int armX = -(TrigTables.cos(spinHeading) * length2 >> 7);
            int armY = -(TrigTables.sin(spinHeading) * length2 >> 7);
            trailDX[i] = (short) (trailCX[i] + armX);
            trailDY[i] = (short) (trailCY[i] + armY);
            offset2 += growth2;
            if (++growth2 > 7) {
                growth2 = 7;
            }
            length2 -= 6;
        }
        // mirror the arm to the other side of the player
        bladeX[2] = (short) (playerCenterX + (playerCenterX - bladeX[0]));
        bladeY[2] = bladeY[0];
        bladeX[3] = (short) (playerCenterX + (playerCenterX - bladeX[1]));
        bladeY[3] = bladeY[1];
        for (int i = trailAX.length - 1; i > -1; i--) {
            trailEX[i] = (short) (playerCenterX + (playerCenterX - trailAX[i]));
            trailEY[i] = trailAY[i];
            trailFX[i] = (short) (playerCenterX + (playerCenterX - trailBX[i]));
            trailFY[i] = trailBY[i];
            trailGX[i] = (short) (playerCenterX + (playerCenterX - trailCX[i]));
            trailGY[i] = trailCY[i];
            trailHX[i] = (short) (playerCenterX + (playerCenterX - trailDX[i]));
            trailHY[i] = trailDY[i];
        }
    }

    /**
     * Plays sound 3 at most every 1200 ms, turns the rays by raySpeed, computes each ray and its
     * mirror, and brings the speed back toward 40 in its current direction by 2 per call.
     */
    private void updateRotor() {
        long now = System.currentTimeMillis();
        if (nextSpinSound < now) {
            playSound(3);
            nextSpinSound = now + 1200L;
        }
        rayAngle += raySpeed;
        if (rayAngle >= 360) {
            rayAngle -= 360;
        } else if (rayAngle < 0) {
            rayAngle += 360;
        }
        int firstSize = 0;
        rayMaxRadius = 0;
        for (int i = 0; i != 12; i++) {
            int angle = rayAngle + rayAngleTable[i];
            if (angle >= 360) {
                angle -= 360;
            } else if (angle < 0) {
                angle += 360;
            }
            int radius = this.rayBaseRadius;
            int size = raySizeTable[i] * rayScale / 100;
            if (i == 0) {
                firstSize = size;
            } else {
                // Shorter rays start further out so all tips lie near one circle. At 100 percent
                // ray 11 starts at 13 + 27/2 = 26 and ends at 28, while ray 0 spans 13 to 42.
                radius += firstSize - size >> 1;
            }
            rayBaseX[i] = (short) (playerCenterX - (TrigTables.cos(angle) * radius >> 7));
            rayBaseY[i] = (short) (playerCenterY - (TrigTables.sin(angle) * radius >> 7));
            rayTipX[i] = (short) (playerCenterX - (TrigTables.cos(angle) * (radius + size) >> 7));
            rayTipY[i] = (short) (playerCenterY - (TrigTables.sin(angle) * (radius + size) >> 7));
            // The mirrored ray is reflected through the player's centre, with Y shifted by 2
            // pixels.
            rayBaseX2[i] = (short) (playerCenterX - (rayBaseX[i] - playerCenterX));
            rayBaseY2[i] = (short) (playerCenterY + (playerCenterY - (rayBaseY[i] - 2)));
            rayTipX2[i] = (short) (playerCenterX - (rayTipX[i] - playerCenterX));
            rayTipY2[i] = (short) (playerCenterY + (playerCenterY - (rayTipY[i] - 2)));
            if (this.rayBaseRadius > rayMaxRadius) {
                rayMaxRadius = this.rayBaseRadius;
            }
        }
        if (raySpeed < 0) {
            if (raySpeed > -40) {
                raySpeed -= 2;
                // raySwapped returns once full speed is reached, allowing the next hit to reverse
                // the rotor.
                if (raySpeed <= -40) {
                    raySpeed = -40;
                    raySwapped = true;
                }
            }
        } else if (raySpeed < 40) {
            raySpeed += 2;
            if (raySpeed >= 40) {
                raySpeed = 40;
                raySwapped = true;
            }
        }
    }

    public void initCircle() {
        // 19 by 19 pixels; the halves round down to 9.
        playerH = 19;
        playerW = 19;
        halfHeight = playerH / 2;
        halfWidth = playerW / 2;
        hitPointX = new byte[13];
        hitPointY = new byte[13];
        // Thirteen points around the sprite's outline, relative to its top left corner; hitsRect
        // and findActorAt test only these points.
        hitPointX[12] = 10;
        hitPointY[12] = 0;
        hitPointX[0] = 7;
        hitPointY[0] = 4;
        hitPointX[1] = 4;
        hitPointY[1] = 7;
        hitPointX[2] = 2;
        hitPointY[2] = 10;
        hitPointX[3] = 1;
        hitPointY[3] = 13;
        hitPointX[4] = 5;
        hitPointY[4] = 16;
        hitPointX[5] = 8;
        hitPointY[5] = 17;
        hitPointX[6] = 12;
        hitPointY[6] = 4;
        hitPointX[7] = 15;
        hitPointY[7] = 7;
        hitPointX[8] = 17;
        hitPointY[8] = 10;
        hitPointX[9] = 18;
        hitPointY[9] = 13;
        hitPointX[10] = 15;
        hitPointY[10] = 16;
        hitPointX[11] = 11;
        hitPointY[11] = 17;
        // Two boxes relative to the centre X and the top: a narrow one 4 wide from 0 to 18 down,
        // and a wide one 18 wide from 9 to 15 down.
        hitMinX = new byte[]{-2, -9};
        hitMinY = new byte[]{0, 9};
        hitMaxX = new byte[]{2, 9};
        hitMaxY = new byte[]{18, 15};
    }

    public boolean isBusy() {
        // Dead or respawning players, and any player during the boss defeat phases 5 and above,
        // take no hits.
        if (playerMode != 3 && playerMode != 1) {
            if (state == 0 && phase >= 5) {
                return true;
            }
            return false;
        }
        return true;
    }

    public void onHit(int bullet) {
        // The rotor makes the player immune to bullets; otherwise a hit costs 10 energy.
        if (specialMode != 2) {
            if (damage(10)) {
                onPlayerDeath();
            } else {
                hitFlashUntil = System.currentTimeMillis() + 1750L;
                hitAlert = true;
            }
        }
    }

    private void checkSpinHits() {
        // Tests every second trail line, 7, 5, 3 and 1, plus the four arm midpoints, against the
        // high-index side of the pool; each actor touched dies at once and scores ten times its
        // table value.
        for (int i = trailAX.length - 1; i > -1; i -= 2) {
            int checked = 0;
            int count = this.countFromEnd;
            int idx = actors.length - 1;
            while (checked != count) {
                TrigTables actor = actors[idx];
                if (actor.alive) {
                    checked++;
                    if (actor.contains(bladeX[0], bladeY[0]) || actor.contains(bladeX[1], bladeY[1])
                            || actor.contains(bladeX[2], bladeY[2]) || actor.contains(bladeX[3], bladeY[3])
                            || actor.contains(trailAX[i], trailAY[i]) || actor.contains(trailBX[i], trailBY[i])
                            || actor.contains(trailCX[i], trailCY[i]) || actor.contains(trailDX[i], trailDY[i])
                            || actor.contains(trailEX[i], trailEY[i]) || actor.contains(trailFX[i], trailFY[i])
                            || actor.contains(trailGX[i], trailGY[i]) || actor.contains(trailHX[i], trailHY[i])) {
                        actor.kill(true);
                        score += TrigTables.scoreTable[actor.typeId] * 10;
                    }
                }
                idx--;
            }
        }
    }

    private void checkRotorHits() {
        // Only the first eight rays and their mirrors are tested, and each actor takes at most one
        // hit per call.
        int reach = raySizeTable[0] * rayScale / 100;
        int top = playerCenterY - reach;
        int bottom = playerCenterY + reach;
        int left = playerCenterX - reach;
        int right = playerCenterX + reach;
        int checked = 0;
        int count = this.countFromEnd;
        int idx = actors.length - 1;
        while (checked != count) {
            TrigTables actor = actors[idx];
            if (actor.alive) {
                checked++;
                boolean hit = false;
                for (int i = 0; i != 8; i++) {
                    if (actor.contains(rayTipX[i], rayTipY[i])) {
                        hit = true;
                    } else if (actor.contains(rayTipX2[i], rayTipY2[i])) {
                        hit = true;
                    } else if (actor.contains(rayBaseX2[i], rayBaseY2[i])) {
                        hit = true;
                    } else if (actor.contains(rayBaseX[i], rayBaseY[i])) {
                        hit = true;
                    }
                    if (hit) {
                        actor.takeHit();
                        if (!actor.alive) {
                            score += TrigTables.scoreTable[actor.typeId] * 10;
                        }
                        // each hit slows the rotor down and may reverse it
                        boolean forward = true;
                        if (raySpeed < 0) {
                            forward = false;
                            raySpeed += 15;
                        } else {
                            raySpeed -= 15;
                        }
                        if (raySpeed < 0) {
                            if (forward) {
                                if (raySwapped) {
                                    if (raySpeed > -5) {
                                        raySpeed = -5;
                                    }
                                    raySwapped = false;
                                } else {
                                    raySpeed = 5;
                                }
                            }
                        } else if (!forward) {
                            if (raySwapped) {
                                if (raySpeed < 5) {
                                    raySpeed = 5;
                                }
                                raySwapped = false;
                            } else {
                                raySpeed = -5;
                            }
                        }
                        // Every hit shrinks the rays by 6 percent; from 100 the fifteenth hit
                        // brings the scale to 10 and ends the rotor.
                        rayScale -= 6;
                        if (rayScale < 15) {
                            specialMode = -1;
                        }
                        break;
                    }
                }
            }
            idx--;
        }
    }

    public void setWeapon(int kind) {
        // Kinds 2 and 4 start an effect on top of the current weapon; any other kind replaces the
        // weapon.
        if (kind == 2) {
            initRotor();
            this.specialMode = kind;
        } else if (kind == 4) {
            initSpin();
            this.specialMode = kind;
        } else {
            // fireTimer 1 reaches -1 after two updatePlayer calls, so the new weapon's first shot
            // comes on the second frame.
            fireTimer = 1;
            weapon = kind;
        }
    }

    public int getSelectedItem() {
        // No slot counts as selected while the cursor is still gliding.
        if (playerCenterX == menuTargetX) {
            return menuSelection;
        }
        return -1;
    }

    public void updatePlayer() {
        boolean moved = false;
        // In menu mode fire shoots only once the cursor has arrived, and up and down are ignored.
        if (playerMode == 2) {
            if (fireHeld) {
                if (playerCenterX == menuTargetX) {
                    fireWeapon();
                }
                return;
            }
            upHeld = false;
            downHeld = false;
        }
        if (playerMode == 3) {
            clearInputFlags();
            playerFrame = 1;
        }
        if (leftHeld) {
            if (playerMode == 2) {
                // Each press moves the selection by one slot and then clears the flag, so holding
                // the key does not keep moving it; the ends of the row are stops.
                menuSelection--;
                if (menuSelection < 0) {
                    leftHeld = false;
                    menuSelection++;
                } else {
                    menuTargetX = getSlotX(menuSelection);
                }
                leftHeld = false;
            } else {
                // Holding a key steps the speed through 3, 9, 12 and 14. Reversing, or any other
                // value, starts again at 3.
                if (velX >= 0) {
                    velX = -3;
                } else if (velX != -3 && velX != -9 && velX != -12 && velX != -14) {
                    velX = -3;
                } else if (velX != -maxSpeed) {
                    if (velX == -3) {
                        velX -= 6;
                    } else if (velX == -9) {
                        velX -= 3;
                    } else if (velX == -12) {
                        velX -= 2;
                    }
                }
                movePlayer(velX, 0);
                moved = true;
            }
        }
        if (rightHeld) {
            if (playerMode == 2) {
                menuSelection++;
                if (menuSelection == menuCount) {
                    rightHeld = false;
                    menuSelection--;
                } else {
                    menuTargetX = getSlotX(menuSelection);
                }
                rightHeld = false;
            } else {
                if (velX <= 0) {
                    velX = 3;
                } else if (velX != 3 && velX != 9 && velX != 12 && velX != 14) {
                    velX = 3;
                } else if (velX != maxSpeed) {
                    if (velX == 3) {
                        velX += 6;
                    } else if (velX == 9) {
                        velX += 3;
                    } else if (velX == 12) {
                        velX += 2;
                    }
                }
                movePlayer(velX, 0);
                moved = true;
            }
        }
        if (upHeld) {
            if (velY >= 0) {
                velY = -3;
            } else if (velY != -maxSpeed) {
                if (velY == -3) {
                    velY -= 6;
                } else if (velY == -9) {
                    velY -= 3;
                } else if (velY == -12) {
                    velY -= 2;
                }
            }
            movePlayer(0, velY);
            moved = true;
            if (flashUntil != -1L && flashUntil < System.currentTimeMillis()) {
                flashSprite.setSequence(11);
                flashUntil = -1L;
            }
        }
        if (downHeld) {
            if (velY <= 0) {
                velY = 3;
            } else if (velY != maxSpeed) {
                if (velY == 3) {
                    velY += 6;
                } else if (velY == 9) {
                    velY += 3;
                } else if (velY == 12) {
                    velY += 2;
                }
            }
            movePlayer(0, velY);
            moved = true;
            if (velX == 0) {
                playerFrame = 3;
            }
        }
        // Released axes lose half of maxSpeed per frame: with maxSpeed 14, 14 becomes 7 and then
        // 0.
        if (!leftHeld && !rightHeld && velX != 0) {
            if (velX > 0) {
                velX -= maxSpeed >> 1;
                if (velX < 0) {
                    velX = 0;
                }
            } else {
                velX += maxSpeed >> 1;
                if (velX > 0) {
                    velX = 0;
                }
            }
            if (velX != 0) {
                movePlayer(velX, 0);
            }
        }
        if (!upHeld && !downHeld && velY != 0) {
            if (velY > 0) {
                velY -= maxSpeed >> 1;
                if (velY < 0) {
                    velY = 0;
                }
            } else {
                velY += maxSpeed >> 1;
                if (velY > 0) {
                    velY = 0;
                }
            }
            if (velY != 0) {
                movePlayer(0, velY);
            }
        }
        // Stops at -1 so it stays ready to fire.
        if (fireTimer >= 0) {
            fireTimer--;
        }
        if (!noFire && playerMode != 2 && playerMode != 3) {
            // 0: automatic fire, 1: fire while moving, 2: fire button
            if (savedMode == 0) {
                fireWeapon();
            } else if (savedMode == 1) {
                if (moved) {
                    fireWeapon();
                }
            } else if (fireHeld) {
                fireWeapon();
            }
        }
        // Body contact only in normal flight. In a boss fight touching the main part costs it 3
        // when every part is in place, a part out on its route takes a hit and leaves every route
        // row when destroyed, and the player loses 15. In play the actor takes a hit and the
        // player loses 20 against an airborne actor, 10 otherwise.
        if (playerMode == 0) {
            collectPickups();
            if (specialMode == 4) {
                checkSpinHits();
                updateSpin();
            } else if (specialMode == 2) {
                checkRotorHits();
                updateRotor();
            }
            int hit;
            if (state == 0) {
                hit = findTargetAt();
            } else {
                hit = findActorAt();
            }
            if (hit != -1) {
                if (state == 0) {
                    if (allPlaced) {
                        if (hit == mainSlot) {
                            bossHealth -= 3;
                            barFlash = true;
                        }
                    } else if (!inPlace[hit]) {
                        actors[hit].takeHit();
                        if (actors[hit].hp < 1) {
                            spawnParticle(6, actors[hit].posX, actors[hit].footY);
                            for (int i = 0; i != this.moveTable.length; i++) {
                                this.moveTable[i][hit] = -1;
                            }
                        }
                        // The part's hit points are set to 100 after each ram, destroyed or not.
                        actors[hit].hp = 100;
                    }
                    if (damage(15)) {
                        onPlayerDeath();
                    }
                } else {
                    actors[hit].takeHit();
                    if (actors[hit].isAirborne()) {
                        if (damage(20)) {
                            onPlayerDeath();
                        }
                    } else if (damage(10)) {
                        onPlayerDeath();
                    }
                }
            }
        }
        // Two seconds after death the player comes back centred and blinking for 4000 ms and a
        // life is taken.
        if (playerMode == 3 && System.currentTimeMillis() > respawnAt) {
            setMode(1);
            blinkTimer = 4;
            respawnAt = System.currentTimeMillis() + 4000L;
            loseLife();
            centerPlayer();
        }
        if (playerMode == 1) {
            collectPickups();
            // While respawning energy refills by 6 per frame, up to 100.
            energy += 6;
            if (energy > 100) {
                energy = 100;
            }
            blinkTimer--;
            if (blinkTimer < 0) {
                blinkTimer = 3;
            }
            if (System.currentTimeMillis() > respawnAt) {
                setMode(0);
            }
            if (specialMode == 4) {
                checkSpinHits();
                updateSpin();
            } else if (specialMode == 2) {
                checkRotorHits();
                updateRotor();
            }
        }
        // The menu cursor glides toward its target at most maxSpeed per axis per frame.
        if (playerMode == 2) {
            if (menuTargetX > playerCenterX) {
                int dx = menuTargetX - playerCenterX;
                if (dx < maxSpeed) {
                    movePlayer(dx, 0);
                } else {
                    movePlayer(maxSpeed, 0);
                }
            } else if (menuTargetX < playerCenterX) {
                int dx = menuTargetX - playerCenterX;
                if (dx > -maxSpeed) {
                    movePlayer(dx, 0);
                } else {
                    movePlayer(-maxSpeed, 0);
                }
            }
            if (menuTargetY > playerCenterY) {
                int dy = menuTargetY - playerCenterY;
                if (dy < maxSpeed) {
                    movePlayer(0, dy);
                } else {
                    movePlayer(0, maxSpeed);
                }
            } else if (menuTargetY < playerCenterY) {
                int dy = menuTargetY - playerCenterY;
                if (dy > -maxSpeed) {
                    movePlayer(0, dy);
                } else {
                    movePlayer(0, -maxSpeed);
                }
            }
        }
    }

    private void onPlayerDeath() {
        spawnParticle(6, playerCenterX, playerCenterY);
        // Respawn follows two seconds later; the weapon goes back to the twin shot and any effect
        // ends.
        respawnAt = System.currentTimeMillis() + 2000L;
        setWeapon(3);
        specialMode = -1;
        playSound(1);
        setMode(3);
    }

    /**
     * Pickup types: 0 twin shot, 1 rotor, 2 swinging arms, 3 triple shot, 4 heals 40, 5 spread
     * shot.
     */
    private void collectPickups() {
        if (this.pickupCount > 0) {
            int remaining = this.pickupCount;
            for (int i = pickupType.length - 1; i > -1; i--) {
                if (pickupType[i] != -1) {
                    byte type = pickupType[i];
                    int left = pickupX[i] - pickupHalfW[type];
                    int right = pickupX[i] + pickupHalfW[type];
                    if (hitsRect(left, pickupY[i] - pickupHalfH[type], right, pickupY[i] + pickupHalfH[type])) {
                        if (type == 1) {
                            setWeapon(2);
                        } else if (type == 2) {
                            setWeapon(4);
                        } else if (type == 4) {
                            damage(-40);
                            hitFlashUntil = System.currentTimeMillis() + 1750L;
                        } else if (type == 5) {
                            setWeapon(1);
                        } else if (type == 0) {
                            setWeapon(3);
                        } else if (type == 3) {
                            setWeapon(0);
                        }
                        pickupType[i] = -1;
                        this.pickupCount--;
                    }
                    if (--remaining < 1) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * True when any outline point lies in the rectangle, edges included; records which point did.
     */
    public boolean hitsRect(int left, int top, int right, int bottom) {
        for (int i = hitPointX.length - 1; i > -1; i--) {
            int y = playerTop + hitPointY[i];
            if (y >= top && y <= bottom) {
                int x = playerLeft + hitPointX[i];
                if (x >= left && x <= right) {
                    hitIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsPoint(int x, int y) {
        // The bounding box rejects most points quickly before the two inner boxes are checked.
        if (y >= playerTop && y <= playerBottom && x >= playerLeft && x <= playerRight) {
            for (int i = 0; i != hitMinX.length; i++) {
                if (x >= playerCenterX + hitMinX[i] && x <= playerCenterX + hitMaxX[i]
                        && y >= playerTop + hitMinY[i] && y <= playerTop + hitMaxY[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the outline points against actors on the high-index side only and returns the first
     * actor touched.
     */
    public int findActorAt() {
        if (!isBusy()) {
            for (int i = hitPointX.length - 1; i > -1; i--) {
                byte px = hitPointX[i];
                byte py = hitPointY[i];
                int checked = 0;
                int count = this.countFromEnd;
                for (int idx = actors.length - 1; idx > -1 && checked != count; idx--) {
                    TrigTables actor = actors[idx];
                    if (actor.alive) {
                        checked++;
                        if (actor.contains(playerLeft + px, playerTop + py)) {
                            hitIndex = i;
                            hitAlert = true;
                            return idx;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Tests the outline against every boss part and starts the hit flash.
     */
    public int findTargetAt() {
        if (!isBusy()) {
            for (int i = hitPointX.length - 1; i > -1; i--) {
                byte px = hitPointX[i];
                byte py = hitPointY[i];
                for (int slot = 0; slot != slotTypes.length; slot++) {
                    if (actors[slot].contains(playerLeft + px, playerTop + py)) {
                        hitIndex = i;
                        hitAlert = true;
                        hitFlashUntil = System.currentTimeMillis() + 1750L;
                        return slot;
                    }
                }
            }
        }
        return -1;
    }

    private void fireWeapon() {
        // A timer of n gives one shot every n+1 frames: holding up slows firing and holding down
        // speeds it up.
        if (fireTimer < 0 && !noFire) {
            int x = this.playerCenterX;
            if (weapon == 0) {
                fireBullet(5, x - 3, playerTop + 17);
                fireBullet(6, x, playerTop + 8);
                fireBullet(7, x + 3, playerTop + 17);
                if (upHeld) {
                    fireTimer = 4;
                } else if (downHeld) {
                    fireTimer = 1;
                } else {
                    fireTimer = 2;
                }
            } else if (weapon == 3) {
                fireBullet(8, x - 5, playerTop + 17);
                fireBullet(8, x + 5, playerTop + 17);
                if (upHeld) {
                    fireTimer = 2;
                } else if (downHeld) {
                    fireTimer = 0;
                } else {
                    fireTimer = 1;
                }
            } else if (weapon == 1) {
                // Spread shot: of 13 equal outcomes, 1 gives type 0, 3 type 1, 5 type 2, 3 type 3
                // and 1 type 4, so the middle, straight-up shot is most common.
                int spread = randomInt(13);
                if (spread == 0) {
                    fireBullet(0, x - 2, playerTop - 1);
                } else if (spread > 0 && spread < 4) {
                    fireBullet(1, x - 1, playerTop - 1);
                } else if (spread > 3 && spread < 9) {
                    fireBullet(2, x, playerTop - 1);
                } else if (spread > 8 && spread < 12) {
                    fireBullet(3, x + 1, playerTop - 1);
                } else if (spread == 12) {
                    fireBullet(4, x + 2, playerTop - 1);
                }
                if (upHeld) {
                    fireTimer = 2;
                } else if (downHeld) {
                    fireTimer = 0;
                } else {
                    fireTimer = 1;
                }
            }
        }
    }

    public void updateSteer() {
        if (leftHeld) {
            aimStep--;
        }
        if (rightHeld) {
            aimStep++;
        }
        // Kept in 0 to 2 and eased back to 1 by one step per tick when neither side is held.
        if (aimStep < 0) {
            aimStep = 0;
        } else if (aimStep > 2) {
            aimStep = 2;
        }
        if (!leftHeld && !rightHeld && aimStep != 1) {
            if (aimStep < 1) {
                aimStep++;
            } else if (aimStep > 1) {
                aimStep--;
            }
        }
        if (upHeld) {
            flashSprite.update();
        }
    }

    public void setPlayerPos(int x, int y) {
        // Centre to box: at x 64 and y 100 the box spans left 55, top 91, right 74 and bottom 110,
        // and the centre is recomputed as 64, 100.
        playerLeft = x - halfWidth;
        playerTop = y - halfHeight;
        playerRight = playerLeft + playerW;
        playerBottom = playerTop + playerH;
        playerCenterX = playerLeft + halfWidth;
        playerCenterY = playerTop + halfHeight;
    }

    public void movePlayer(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        playerLeft += dx;
        playerTop += dy;
        // Vertical movement is limited to the screen, while 2 pixels may stick out on each side;
        // hitting an edge stops that axis.
        if (dy > 0) {
            if (playerTop + playerH > screenHeight) {
                playerTop = screenHeight - playerH;
                velY = 0;
                downHeld = false;
            }
        } else if (dy < 0 && playerTop < 0) {
            playerTop = 0;
            velY = 0;
        }
        if (dx > 0) {
            if (playerLeft + playerW + 2 > screenWidth) {
                playerLeft = screenWidth + 2 - playerW;
                velX = 0;
            }
        } else if (dx < 0 && playerLeft + 2 < 0) {
            playerLeft = -2;
            velX = 0;
        }
        playerRight = playerLeft + playerW;
        playerBottom = playerTop + playerH;
        playerCenterX = playerLeft + halfWidth;
        playerCenterY = playerTop + halfHeight;
    }

    public boolean reachedTarget() {
        return moveToward(resumeX, resumeY);
    }

    /**
     * Steps toward a top left position at most maxSpeed per axis and returns true only once
     * exactly there. From (0,0) to (30,5) the steps are (14,5), (14,0) and (2,0).
     */
    public boolean moveToward(int x, int y) {
        int stepY = 0;
        int stepX = 0;
        if (playerTop == y && playerLeft == x) {
            return true;
        }
        int dy = y - playerTop;
        if (dy > 0) {
            if (dy > maxSpeed) {
                stepY = maxSpeed;
            } else {
                stepY = dy;
            }
        } else if (dy < 0) {
            if (dy < -maxSpeed) {
                stepY = -maxSpeed;
            } else {
                stepY = dy;
            }
        }
        int dx = x - playerLeft;
        if (dx > 0) {
            if (dx > maxSpeed) {
                stepX = maxSpeed;
            } else {
                stepX = dx;
            }
        } else if (dx < 0) {
            if (dx < -maxSpeed) {
                stepX = -maxSpeed;
            } else {
                stepX = dx;
            }
        }
        movePlayer(stepX, stepY);
        return false;
    }

    public void centerPlayer() {
        // Horizontally centred, five sevenths of the way down: 148 on a 208 pixel screen.
        setPlayerPos(screenWidth / 2, screenHeight * 5 / 7);
    }

    public void setTarget(int selection) {
        menuTargetX = getSlotX(selection);
        // Menu cursors sit 26 pixels above the bottom edge.
        menuTargetY = screenHeight - 26;
        this.menuSelection = selection;
    }

    public void onKeyDown(int key) {
        if (inputLocked) {
            return;
        }
        // Key codes 35, 42, 53 and -5 fire; other keys may steer.
        if (key != 35 && key != 42 && key != 53 && key != -5) {
            boolean up = false;
            boolean down = false;
            boolean left = false;
            boolean right = false;
            if (key >= 48 && key <= 57) {
                // Digit keys 1, 4, 8 and 9 steer up, down, left and right; other digits do
                // nothing.
                if (key == 49) {
                    up = true;
                } else if (key == 52) {
                    down = true;
                } else if (key == 56) {
                    left = true;
                } else if (key == 57) {
                    right = true;
                }
            } else {
                // Other keys use the MIDP game actions UP 1, DOWN 6, LEFT 2 and RIGHT 5; any other
                // action is ignored.
                int gameAction = getGameAction(key);
                if (gameAction == 1) {
                    up = true;
                } else if (gameAction == 6) {
                    down = true;
                } else if (gameAction == 2) {
                    left = true;
                } else {
                    if (gameAction != 5) {
                        return;
                    }
                    right = true;
                }
            }
            if (up) {
                upHeld = true;
                // Pressing up shows the flash sequence 10 for 250 ms; updatePlayer switches back
                // to sequence 11 afterwards.
                flashSprite.setSequence(10);
                flashUntil = System.currentTimeMillis() + 250L;
                if (velX == 0) {
                    playerFrame = 1;
                }
                return;
            }
            if (down) {
                downHeld = true;
                if (velX == 0) {
                    playerFrame = 3;
                }
                return;
            }
            if (left) {
                leftHeld = true;
                if (!rightHeld) {
                    playerFrame = 0;
                }
                return;
            }
            if (right) {
                rightHeld = true;
                if (!leftHeld) {
                    playerFrame = 2;
                }
                return;
            }
            return;
        }
        fireHeld = true;
    }

    public void onKeyUp(int key) {
        if (inputLocked) {
            return;
        }
        // Mirrors onKeyDown, clearing the flags and choosing the sprite for whatever is still
        // held.
        if (key != 35 && key != 42 && key != 53 && key != -5) {
            boolean up = false;
            boolean down = false;
            boolean left = false;
            boolean right = false;
            if (key >= 48 && key <= 57) {
                if (key == 49) {
                    up = true;
                } else if (key == 52) {
                    down = true;
                } else if (key == 56) {
                    left = true;
                } else if (key == 57) {
                    right = true;
                }
            } else {
                int gameAction = getGameAction(key);
                if (gameAction == 1) {
                    up = true;
                } else if (gameAction == 6) {
                    down = true;
                } else if (gameAction == 2) {
                    left = true;
                } else {
                    if (gameAction != 5) {
                        return;
                    }
                    right = true;
                }
            }
            if (up) {
                upHeld = false;
                if (velX == 0) {
                    playerFrame = 1;
                }
                return;
            }
            if (down) {
                downHeld = false;
                if (velX == 0) {
                    playerFrame = 1;
                }
                return;
            }
            if (left) {
                leftHeld = false;
                if (rightHeld) {
                    playerFrame = 2;
                } else {
                    playerFrame = 1;
                }
                return;
            }
            if (right) {
                rightHeld = false;
                if (leftHeld) {
                    playerFrame = 0;
                } else {
                    playerFrame = 1;
                }
                return;
            }
            return;
        }
        fireHeld = false;
    }

    public void drawPlayer(Graphics g) {
        // Dead players are not drawn. Respawning players show on two of four blink ticks, and menu
        // cursors never show weapon effects.
        if (playerMode == 1) {
            if (blinkTimer < 2) {
                drawPlayerSprite(g);
            }
            if (specialMode == 2) {
                drawRays(g);
            } else if (specialMode == 4) {
                drawSpinRays(g);
            }
        } else if (playerMode != 3) {
            drawPlayerSprite(g);
            if (playerMode != 2) {
                if (specialMode == 2) {
                    drawRays(g);
                } else if (specialMode == 4 && trailIndex != -1) {
                    drawSpinRays(g);
                }
            }
        }
    }

    private void drawPlayerSprite(Graphics g) {
        g.drawImage(playerImages[playerFrame], playerCenterX, playerTop, 17);
        if (upHeld) {
            flashSprite.paintAt(g, playerCenterX, playerTop + 10);
        }
    }

    private void drawRays(Graphics g) {
        g.setColor(255, 255, 0);
        for (int i = 0; i != rayBaseX.length; i++) {
            g.drawLine(rayBaseX[i], rayBaseY[i], rayTipX[i], rayTipY[i]);
            g.drawLine(rayBaseX2[i], rayBaseY2[i], rayTipX2[i], rayTipY2[i]);
        }
    }

    private void drawSpinRays(Graphics g) {
        g.setColor(trailRed, trailGreen, trailBlue);
        int last = trailAX.length - 1;
        // Only lines already revealed by updateSpin are drawn; once all eight are out, all are
        // drawn.
        if (trailIndex > -1 && trailIndex < trailAX.length) {
            last = trailIndex;
        }
        for (int i = last; i > -1; i--) {
            g.drawLine(trailAX[i], trailAY[i], trailBX[i], trailBY[i]);
            g.drawLine(trailCX[i], trailCY[i], trailDX[i], trailDY[i]);
            g.drawLine(trailEX[i], trailEY[i], trailFX[i], trailFY[i]);
            g.drawLine(trailGX[i], trailGY[i], trailHX[i], trailHY[i]);
        }
    }
}
