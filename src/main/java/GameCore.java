/*
 * Runs a tile-based side-scrolling platform game on a MIDP canvas. The thread created in the
 * constructor and started by start() drives the splash screen, the title, the main and pause menus
 * and the fixed-rate game loop, while the key callbacks only record keys for that loop or pass
 * them to TextMenu. Level, tile, collision, animation and part tables are read through TextMenu
 * from packed resources and expanded into mapGrid, the occupancy grid and spriteArray. Each frame
 * advances animation, timers, gravity, scripted player moves, enemy logic, collisions, hops, the
 * camera and hazards, and paint then draws the background tiles, sprites, HUD and overlays.
 * saveState and loadState write and read spriteArray, occupancy, lives, score and options as
 * records, each reading fields in the reverse of the order it wrote them.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCore extends GameCanvas implements Runnable {

    /**
     * Set by loseLife when the last life is lost while the player is in the air; checkLanding
     * turns the player into the death state (5 = 8) on the next landing.
     */
    boolean dieOnLanding;
    /**
     * False while the player's ground distance is zero or the player rests on a moving platform,
     * true while falling or hopping; drawSprite draws the foot shadow only while it is false.
     */
    boolean hasGround;
    int lives;
    /**
     * Number of frames the goal pan takes: updateBonusFlash divides the distance to the goal by it
     * to get a per-frame step.
     */
    int goalPanFrames;
    int bonusTotal;
    /**
     * Count of live projectile slots in effectTable, kept in step by spawnEffect, updateEffects
     * and removeEffect so the loops can be skipped when it is zero.
     */
    int effectCount;
    /**
     * Number of projectile slots; spawnEffect drops a shot when all of them are in use.
     */
    int shotSlots;
    /**
     * Screen height in rows plus two, so partly visible rows at both edges are still drawn.
     */
    int visibleRows;
    /**
     * Screen width in columns plus two, for the same reason as visibleRows.
     */
    int visibleCols;
    int reachedStage;
    /**
     * Number of gradient strips made by makeGradientImages, one per map row.
     */
    int gradientStrips;
    /**
     * Total gradient height in lines across all strips, the denominator of the colour
     * interpolation.
     */
    int gradientLines;
    int stripHeight;
    int gradientWidth;
    /**
     * One gradient image per map row, built only when backgroundDetail is 1 and drawn behind that
     * row's tiles.
     */
    Image[] gradientImages;
    /**
     * Frame table: each frame holds five (dx, dy, part id) triples; dx and dy are scaled by
     * uiScale, part ids are not.
     */
    short[][] terrainTable;
    /**
     * Eleven rows indexed by tile id: rows 0 to 5 give the drawing geometry, row 6 the surface
     * height inside the cell (0 means nothing to stand on), row 8 a kind flag (1 is treated as a
     * wall, 2 sends groundDistance to slopeOffset), row 9 the slope divisor and row 10 the tile
     * image index, where a negative value means the tile is not drawn.
     */
    short[][] collisionTable;
    boolean gameOver;
    boolean levelDone;
    int scoreWidth;
    /**
     * Pause menu description handed to TextMenu.setupMenu; showMainMenu writes the current sound
     * flag into row 6, index 2.
     */
    byte[][] pauseMenuTable;
    boolean quitRequested;
    /**
     * Frame counter for the pan towards the goal, reset after goalPanFrames plus three frames.
     */
    int panFrame;
    /**
     * Number of bonus items collected so far; it indexes bonusList, and reaching bonusTotal
     * unlocks the goal.
     */
    int bonusCount;
    /**
     * Frames elapsed in the pickup wipe; frames 1 to 3 draw shrinking rectangles, later frames
     * move the icon.
     */
    int effectTimer;
    /**
     * Frames elapsed in the bonus flash, with the same frame scheme as effectTimer.
     */
    int flashTimer;
    /**
     * Frames since the fall-death rise began; any nonzero value freezes updateViewY, and values
     * above deathRiseSlack freeze centerCamera.
     */
    int deathTimer;
    int levelWidth;
    /**
     * Part table with objectFields rows indexed by part id from 1: rows 0 and 1 give the source
     * position in the unit image, 2 and 3 the size, 4 and 5 the draw offsets and 6 the unit image
     * index.
     */
    short[][] objectTable;
    /**
     * Width in pixels of the red part of the health bar, always recomputed as healthBarFull *
     * health / maxHealth.
     */
    int healthBarWidth;
    /**
     * Scratch value for updateSpriteStates: elapsed trap time, shifted into 1024 ms units.
     */
    long trapTime;
    /**
     * Vertical unit of the hop arc; doHop moves by one, two, or a half of it per frame.
     */
    int jumpStep;
    /**
     * Horizontal distance doHop moves per frame (8 * uiScale).
     */
    int hopStepX;
    boolean debug;
    /**
     * Per-frame horizontal drift of the life icon in the pickup wipe: half the screen width over
     * fadeFrames.
     */
    int lifeStepX;
    int lifeStepY;
    /**
     * Per-frame drift of the bonus icon after the flash, computed like lifeStepX.
     */
    int bonusStepX;
    int bonusStepY;
    /**
     * Per-frame camera step of the goal pan, in pixels.
     */
    int panStepX;
    int panStepY;
    /**
     * When true, showMainMenu replaces item 7 in the root menu row with item 24.
     */
    boolean resumeMode;
    boolean showingSite;
    /**
     * Direction of the life icon's vertical drift: +1 after gaining a life, -1 after a refill.
     */
    int lifeDelta;
    int relX;
    int relY;
    int deltaX;
    int deltaY;
    /**
     * Goal position taken from the type 14 sprite; the goal pan and the level-end test use it.
     */
    int goalX;
    int goalY;
    /**
     * A fifth of the screen width, used as the camera margin ahead of the player.
     */
    int camMarginX;
    /**
     * A fifth of the screen height, used as the vertical camera margin.
     */
    int camMarginY;
    boolean exitRequested;
    /**
     * Number of sprite entries in the current stage block, derived in loadLevel from the position
     * of its first zero marker.
     */
    int stageSprites;
    /**
     * Modulus of the random roll that decides whether an enemy hit lands early in applyDamage.
     */
    int earlyHitOdds;
    /**
     * Fall distance (5 rows) from which a landing hurts; between this and deadlyFall the loss is
     * proportional.
     */
    int painfulFall;
    /**
     * Fall distance (8 rows) beyond which checkLanding sets health to -1 and so costs a whole
     * life.
     */
    int deadlyFall;
    /**
     * Start time of each trap's cycle, indexed by the trap's field 15; zero means the cycle is not
     * running.
     */
    long[] trapTimes;
    boolean needsMenuReset;
    /**
     * Column plus one for each visible row, drawn as part 85 on the result screen; pushRecent
     * shifts it up one row per call.
     */
    int[] recentStages;
    Image plainFont;
    Image outlinedFont;
    Image bgImageA;
    Image bgImageB;
    int bgHeight;
    int bgWidth;
    Font hudFont;
    /**
     * Keeps the inner game loop in run going; menus and quit keys clear it to fall back to the
     * outer menu loop.
     */
    boolean running;
    /**
     * Cheat flag: when set, enemy hits, traps, projectiles and fall damage skip their health loss.
     */
    boolean invincible;
    /**
     * Cheat flag: offers every counted stage in the stage menu and enables the frame override keys.
     */
    boolean allStagesOpen;
    boolean scaleToggle;
    /**
     * Pixel height of a map row, 20 * uiScale; every pixel-to-row division uses it.
     */
    int rowPixelH;
    int screenH;
    int screenMidY;
    int digitHeight;
    int pauseBgAHeight;
    /**
     * Height of pauseBgB, which sizes the main menu panel.
     */
    int pauseBgBHeight;
    int pauseBgCHeight;
    /**
     * Stored as each projectile's height (field 6) for drawing and hit tests.
     */
    int shotHeight;
    int creditPage;
    /**
     * Set when a climb animation ends with the player hanging; the next direction key starts state
     * 12 and the up key starts the pull-up, state 10.
     */
    boolean hanging;
    /**
     * Set when the down key puts the player into state 2; it stops centerCamera from following so
     * updateViewY can ease the view.
     */
    boolean climbing;
    /**
     * Set by updateViewY when the player leaves state 2, and cleared once camY has eased back to
     * its target.
     */
    boolean descending;
    int landingX;
    Image[] tileImages;
    Image[] unitImages;
    /**
     * While true, keyPressed treats the first key after the title fade as the sound on/off choice,
     * and run keeps showing the title screen.
     */
    boolean awaitingKey;
    /**
     * Pixel y of the surface found by findLandingRow: row top plus that cell's surface height.
     */
    int landingY;
    /**
     * Pixel x of the landing column found by findLandingRow; updatePlayer and the up key snap the
     * player to it.
     */
    int landingXPix;
    /**
     * Written by keyPressed and consumed once per frame by handleInput; 0 means no key.
     */
    public int lastKey;
    /**
     * True once handleInput has seen lastKey; keyReleased then clears the key at once, otherwise
     * it defers the clearing so a very short tap is still handled once.
     */
    boolean keyHandled;
    /**
     * Set by keyReleased when the key was released before handleInput ran; the game loop clears
     * lastKey after the next handleInput call.
     */
    boolean keyReleasedFlag;
    int[] bonusList;
    /**
     * Id of the menu music track; playSound ignores ids at or above it, so only lower ids are
     * sound effects.
     */
    static int menuTrack;
    /**
     * Time of the last enemy shot; it is one shared timestamp, so every shooter waits three
     * seconds after any shot.
     */
    long lastShotTime;
    /**
     * Vertical distance fallen since the player left the ground, reset when a fall starts and used
     * by checkLanding for fall damage.
     */
    int fallDistance;
    int stage;
    int savedStage;
    int slopeStep;
    boolean creditsMode;
    /**
     * Three parallel rows of the current stage block (x or column, y or row, type or block id);
     * row index 0 holds the map size, 1 and 2 the gradient colours, then sprites, a marker and map
     * blocks; loadLevel releases it when done.
     */
    byte[][] levelData;
    Image logoImage;
    Image splashImage;
    static int uiScale;
    /**
     * Tile ids by [row][column], each stored as the pattern byte minus 32; 0 is an empty cell.
     */
    byte[][] mapGrid;
    /**
     * For each map cell, the spriteArray slot of the static object covering it; 0 means none,
     * since slot 0 is the player and is never stored here.
     */
    byte[][] occupancy;
    /**
     * Number of background detail choices offered; showMainMenu edits menu rows depending on it.
     */
    int detailLevels;
    /**
     * Largest rise in pixels a walking sprite can step onto, and also the snap range when settling
     * onto the ground after a step.
     */
    int maxStepUp;
    int maxHealth;
    /**
     * Rows above the player that findLandingRow scans; a result of climbRows - 1 means no ledge
     * was found.
     */
    int climbRows;
    int healthBarFull;
    /**
     * Number of complete stage blocks in the "ll" resource, counted by countStages; the last stage
     * is the one where stageCount equals stage.
     */
    int stageCount;
    /**
     * Stages up to this number use tile set 0 and the coloured backgrounds; later ones use tile
     * set 1 on black.
     */
    int darkStageMax;
    int firstBgStage;
    int secondBgStage;
    /**
     * Upper bound of frameOverride before it wraps to 0.
     */
    int frameOverrideMax;
    /**
     * Length in frames of the pickup wipe and the bonus flash.
     */
    int fadeFrames;
    /**
     * Frames the death rise may last, set in initScreen from the screen height so the rise can
     * cross the screen.
     */
    int deathRiseFrames;
    boolean inMenu;
    /**
     * Main menu description handed to TextMenu.setupMenu; showMainMenu rewrites rows 0, 2, 3, 8, 9
     * and 10 at run time and may replace it with a longer copy.
     */
    byte[][] menuTable;
    int absDeltaX;
    int absDeltaY;
    int wipeX;
    int wipeY;
    boolean wiping;
    boolean bonusFlash;
    int bonusX;
    int bonusY;
    /**
     * True while the player overlaps a type 6 or 17 moving platform this frame; applyGravity skips
     * the player then.
     */
    boolean onLift;
    int bonusType;
    /**
     * Free camera mode toggled by the star key: the simulation pauses and the numeric keys move
     * the view instead.
     */
    boolean freeCamera;
    /**
     * Per sprite type: field 0 is the base frame, 1 to 4 are pixel sizes and steps (scaled), 5 and
     * 6 are health and damage, and for each state s the fields (s << 1) + 7 and (s << 1) + 8 give
     * its frame offset and frame count.
     */
    short[][] spriteTable;
    Image digitsImage;
    boolean showGrid;
    /**
     * When non-negative, drawSprites shows base frame plus this value for every sprite instead of
     * the animated frame; -1 turns the override off.
     */
    int frameOverride;
    /**
     * 0 or 1; selects the tile, collision and image resources and a few slope rules.
     */
    int tileSet;
    int pickedRow;
    /**
     * tileRowCount patterns of tileW x tileH tile bytes, stamped into mapGrid by loadMap.
     */
    byte[][] tileBits;
    int extraRows;
    Image menuImage;
    Image menuImageOver;
    int trapPhase;
    Image pauseBgA;
    Image pauseBgB;
    Image pauseBgC;
    /**
     * Selects what paint draws: 0 menu background, 1 game scene, 2 loading header, 3 splash, 4
     * title menu, 5 text dialog.
     */
    byte screenState;
    int spriteFields;
    /**
     * Projectile slots: [0] live flag, [1] and [2] position, [3] and [4] velocity, [5] width, [6]
     * height, [9] owner slot, [10] damage.
     */
    int[][] effectTable;
    int score;
    /**
     * Background image offset: the camera position scaled from map size down to the background's
     * spare size, giving a parallax scroll.
     */
    int camPixX;
    int camPixY;
    int tileCamX;
    int camX;
    int tileCamY;
    int camY;
    /**
     * Chooses the background style: 0 a flat colour, 1 per-row gradient strips, 2 a stage image.
     */
    int backgroundDetail;
    Random random;
    /**
     * Horizontal range in which walkers notice the player: four player widths.
     */
    int walkerSight;
    /**
     * Horizontal range in which shooters fire: screen width minus a fifth.
     */
    int shooterSight;
    /**
     * Vertical range for both checks: the player's height.
     */
    int sightHeight;
    /**
     * Set during the reload after a death so loadLevel skips its autosave.
     */
    boolean reloading;
    /**
     * Set when the player turns; easeCameraX then slides the camera and clears it on arrival, and
     * centerCamera calls are skipped meanwhile.
     */
    boolean viewDirty;
    /**
     * Set when the last bonus has been collected; the game loop then pans the view to the goal
     * instead of updating the simulation.
     */
    boolean bonusDone;
    int tileRows;
    int tileCountSet;
    int objectCount;
    int tileImageCount;
    int unitCount;
    int spriteRowCount;
    int objectFields;
    int animRows;
    int tileSize;
    int levelRows;
    int animCount;
    int mapCols;
    int mapRows;
    int tileRowCount;
    int saveSize;
    int tileW;
    int tileH;
    /**
     * Target frame time in milliseconds for the game loop.
     */
    long frameDelay;
    /**
     * Master sound flag; playTrack and the effect calls check it.
     */
    static boolean soundOn;
    /**
     * Pixels a collapsing platform drops per frame; it is removed once it is that close to the
     * ground.
     */
    int crumbleDrop;
    /**
     * Stays set while the player rests on a moving platform, so its landing sound plays once per
     * contact.
     */
    boolean hitLatch;
    int startLives;
    /**
     * True while the player is falling freely; it makes fallDistance accumulate and stops pushSprite
     * from snapping to the ground.
     */
    boolean falling;
    int spriteCount;
    int fallStep;
    /**
     * Rise per frame in climb frames 3 to 6, a quarter of the height to climb minus a fixed part,
     * from findLandingRow.
     */
    int bumpHeight;
    /**
     * Slack frames added to deathRiseFrames, and the deathTimer value after which the camera stops
     * following.
     */
    int deathRiseSlack;
    int camStep;
    /**
     * Set once the player has died or fallen off the map; enemies stop attacking and shooters stop
     * firing.
     */
    boolean levelEnd;
    String[][] textTable;
    Thread gameThread;
    long paintMs;
    long renderMs;
    long frameMs;
    /**
     * Time a crumbling platform was first touched, per slot; zero means it has not been touched.
     */
    long[] spriteHitTimes;
    long frameEnd;
    long frameBegin;
    long frameStart;
    /**
     * One int array per sprite, null when removed: [0] type, [1] and [2] column and row, [3]
     * centre x, [4] foot y, [5] state, [6] facing (1 right), [7] width, [8] height, [9] walk step,
     * [11] health, [12] damage dealt, [13] animation frame, [14] fall speed, [15] hop counter or
     * trap timer index or death counter, [16] previous state or crumble dip flag. Slot 0 is the
     * player, slots below spriteCount move, the rest are static objects.
     */
    int[][] spriteArray;
    /**
     * Written in place of null slots when saving; its field 0 of -1 tells loadState to restore the
     * slot as null.
     */
    int[] emptySprite;
    boolean soundEnabled;
    /**
     * Reads uiScale, which the static initializer has set to 1 before any instance exists.
     */
    int tileStepX = 20 * uiScale;
    int screenW;
    int screenMidX;
    int digitWidth;
    /**
     * Width given to each new projectile.
     */
    int shotWidth;
    Image loadingBackdrop;
    Image loadingPortrait;
    boolean loading;
    int softKeyOffset;
    boolean musicAvailable;
    boolean soundAvailable;
    String version;

    static {
        // Default scale; the credits cheat toggles it between 1 and 2 at run time.
        uiScale = 1;
        menuTrack = 11;
    }

    /**
     * Sets the tuning constants; values that depend on the screen size wait for initScreen, which
     * runs on the game thread created here but started only by start().
     */
    public GameCore() {
        this.rowPixelH = 20 * uiScale;
        this.frameDelay = 83L;
        this.maxStepUp = 10;
        this.random = new Random();
        this.detailLevels = 3;
        this.darkStageMax = 6;
        this.menuTable = new byte[][] {
           {0, -1, 7, 0, 4, 11, 7, 6, 13, 14, 15},
           {0, 3, 2, 0, 12, 5},
           {0, 6, 4, 0, 8, 9, 10, 5},
           {0, 5, 9, 0, 16, 17, 18, 19, 20, 21, 22, 23, 5},
           {3, 3, 1, 1},
           {3, 1, 0, 1},
           {3, 6, 2, 1},
           {3, 5, 3, 1},
           {2, 2, 0, 1, 11, 12},
           {2, 2, 0, 1, 13, 14},
           {2, 3, 0, 1, 16, 27, 15},
           {1, 4, 1},
           {1, 9, 1},
           {1, 7, 1},
           {1, 8, 1},
           {1, 2, 1},
           {1, 17, 1},
           {1, 18, 1},
           {1, 19, 1},
           {1, 20, 1},
           {1, 21, 1},
           {1, 22, 1},
           {1, 23, 1},
           {1, 24, 1},
           {1, 25, 1},
        };
        this.pauseMenuTable = new byte[][] {
           {0, -1, 5, 0, 7, 6, 10, 11, 12},
           {0, -1, 2, 11, 5},
           {0, -1, 2, 12, 5},
           {3, 6, 1, 1},
           {3, 7, 2, 1},
           {3, 9, 0, 1},
           {2, 2, 0, 1, 1, 2},
           {1, 0, 1},
           {1, 3, 1},
           {1, 4, 1},
           {1, 5, 1},
           {1, 6, 1},
           {1, 7, 1},
        };
        this.levelWidth = 1000;
        this.creditPage = 1500;
        this.backgroundDetail = 2;
        this.lastKey = 0;
        this.camStep = 15 * uiScale;
        this.frameOverride = -1;
        this.frameOverrideMax = 59;
        this.stage = 1;
        this.reachedStage = 1;
        this.tileRowCount = 90;
        this.tileW = 4;
        this.tileH = 5;
        // Each tile pattern covers 4 columns by 5 rows, 20 bytes.
        this.tileSize = this.tileW * this.tileH;
        this.tileImageCount = 4;
        this.unitCount = 12;
        this.firstBgStage = 2;
        this.secondBgStage = 4;
        this.digitWidth = 6;
        this.deathRiseSlack = 10;
        this.shotWidth = 8;
        this.shotHeight = 8;
        this.shotSlots = 10;
        this.spriteFields = 17;
        this.animCount = 20;
        this.animRows = 35;
        this.tileRows = 160;
        this.spriteRowCount = 15;
        this.objectCount = 118;
        this.objectFields = 7;
        this.hasGround = true;
        this.healthBarFull = 37;
        this.healthBarWidth = this.healthBarFull;
        this.fallStep = 5 * uiScale;
        this.slopeStep = 10 * uiScale;
        this.earlyHitOdds = 3;
        this.climbRows = 4;
        this.crumbleDrop = 10;
        this.gradientWidth = 20;
        this.stripHeight = 20;
        this.fadeFrames = 15;
        this.goalPanFrames = 10;
        this.startLives = 3;
        this.musicAvailable = true;
        this.soundAvailable = true;
        this.gameThread = new Thread(this);
        this.hudFont = Font.getFont(0, 0, 8);
    }

    /**
     * Moves every non-null moving sprite within two screen sizes of the player: walkers (state 1)
     * step in their facing direction, dying sprites (state 8) rise and then vanish, and the rest
     * run updateSpriteMotion; projectiles are advanced afterwards.
     */
    private void updateSprites() {
        for (int index = 1; index < this.spriteCount; index++) {
            if (this.spriteArray[index] != null && (this.spriteArray[index][0] >= 1 || this.spriteArray[index][0] < 4)
                    && TextMenu.absInt(this.spriteArray[index][3] - this.spriteArray[0][3]) < this.screenW << 1
                    && TextMenu.absInt(this.spriteArray[index][4] - this.spriteArray[0][4]) < this.screenH << 1) {
                switch (this.spriteArray[index][5]) {
                    case 1:
                        if (this.spriteArray[index][6] == 1) {
                            this.pushSpriteRight(index);
                            break;
                        }
                        this.pushSprite(index);
                        break;
                    case 8:
                        // Frame 1 of the death animation plays the death sound exactly once.
                        if (this.spriteArray[index][13] == 1 && soundOn) {
                            playSound(1);
                        }

                        // From frame 3 the dying sprite rises by fallStep per frame; after
                        // deathRiseFrames such frames the slot becomes null.
                        if (this.spriteArray[index][13] == 3) {
                            this.spriteArray[index][4] -= this.fallStep;
                            this.spriteArray[index][15]++;
                            if (this.spriteArray[index][15] == this.deathRiseFrames) {
                                this.spriteArray[index] = null;
                            }
                        }
                        // Dying sprites skip updateSpriteMotion so they cannot start walking or
                        // shooting again.
                        continue;
                    default:
                        break;
                }

                // While the player is dying, enemies stop tracking and shooting.
                if (this.spriteArray[0][5] != 8) {
                    this.updateSpriteMotion(this.spriteArray[index], index);
                }
            }
        }

        if (this.effectCount != 0) {
            this.updateEffects();
        }
    }

    /**
     * Applies the scripted per-frame moves of the player's special states: the death rise (8),
     * climbing a ledge (9), pulling up (10) and climbing down (11); then refreshes the player's
     * cell and lets the camera follow.
     */
    private void updatePlayer() {
        int[] player = this.spriteArray[0];
        int direction = 1;
        switch (player[5]) {
            case 8:
                // Frame 16 is held by updateFrames because state 8 does not loop, so the rise
                // starts once the death animation has finished.
                if (player[13] == 16) {
                    if (this.deathTimer == 0) {
                        // First tick only: an extra jump of (16 + 3) * fallStep, 95 pixels at
                        // fallStep 5, before the steady rise.
                        player[4] -= (player[13] + 3) * this.fallStep;
                    }

                    player[4] -= this.fallStep;
                    this.deathTimer++;
                    // The rise ends after deathRiseFrames or once the player is two fall steps above
                    // the view; the stage is then reloaded with reloading set so no autosave
                    // overwrites the record.
                    if (this.deathTimer == this.deathRiseFrames || player[4] < this.camY - (this.fallStep << 1)) {
                        this.deathTimer = 0;
                        this.reloading = true;
                        this.loadLevel(this.stage);
                        this.reloading = false;
                        this.levelEnd = false;
                        this.dieOnLanding = false;
                        this.score = 0;
                    }
                }
                break;
            case 9:
                // Snaps to the ledge column; facing left the player stands one tile further right,
                // on the other side of the same cell.
                player[3] = this.landingXPix;
                if (player[6] == 0) {
                    player[3] += this.tileStepX;
                }

                // Frames 3 to 6 each lift by bumpHeight, a quarter of the climb; frame 7 then
                // fixes the feet 50 * uiScale below the ledge and sets hanging.
                if (player[13] >= 3 && player[13] <= 6) {
                    player[4] -= this.bumpHeight;
                }

                if (player[13] == 7) {
                    player[4] = this.landingY + 50 * uiScale;
                    this.hanging = true;
                }
                break;
            case 10:
                // Offsets below are written for facing right; direction -1 mirrors them for facing
                // left.
                if (player[6] == 0) {
                    direction = -1;
                }

                switch (player[13]) {
                    case 0:
                        // The four frames move up 29 + 4 + 14 + 5 = 52 pixels at uiScale 1, so
                        // from landingY + 50 the feet end 2 pixels above the ledge and gravity
                        // settles them.
                        player[4] -= 29 * uiScale;
                        player[3] -= 4 * direction * uiScale;
                        break;
                    case 1:
                        player[4] -= 4 * uiScale;
                        player[3] += 2 * direction * uiScale;
                        break;
                    case 2:
                        player[4] -= 14 * uiScale;
                        player[3] += 2 * direction * uiScale;
                        break;
                    case 3:
                        player[4] -= 5 * uiScale;
                        player[3] += 3 * direction * uiScale;
                        break;
                    case 4:
                        // Frame 4 returns to idle with frame 0.
                        player[5] = 0;
                        player[13] = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                if (player[6] == 0) {
                    direction = -1;
                }

                switch (player[13]) {
                    case 0:
                        // Climbing down moves back 3 + 2 + 2 pixels and then 4 forward, while
                        // dropping 8 and 17 pixels.
                        player[3] -= 3 * direction * uiScale;
                        break;
                    case 1:
                        player[3] -= 2 * direction * uiScale;
                        break;
                    case 2:
                        player[4] += 8 * uiScale;
                        player[3] -= 2 * direction * uiScale;
                        break;
                    case 3:
                        player[4] += 17 * uiScale;
                        player[3] += 4 * direction * uiScale;
                        break;
                    case 4:
                        // Within one row of ground the player lands exactly on it and the climb
                        // ends; otherwise the drop goes on by 27 pixels.
                        if (this.groundDistance(player[3], player[4]) < this.rowPixelH) {
                            player[5] = 0;
                            player[13] = 0;
                            player[4] += this.groundDistance(player[3], player[4]);
                            break;
                        }

                        player[4] += 27 * uiScale;
                        break;
                    case 5:
                        // Frame 5 leaves the player hanging; the next direction key starts state
                        // 12.
                        this.hanging = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.updateSpriteCell(0);
        // The camera stays put while it is easing horizontally or vertically.
        if (!this.viewDirty && !this.climbing && !this.descending) {
            this.centerCamera();
        }
    }

    /**
     * Updates the static objects from spriteCount on: traps (types 5 and 16) switch on and off by
     * a timer while the player is near, and moving platforms (types 6 and 17) travel up and down
     * between obstacles.
     */
    private void updateSpriteStates() {
        for (int index = this.spriteCount; index < this.spriteArray.length; index++) {
            if (this.spriteArray[index] != null) {
                int[] sprite = this.spriteArray[index];
                switch (sprite[0]) {
                    case 5:
                    case 16:
                        this.relX = sprite[3] - this.spriteArray[0][3];
                        this.relY = sprite[4] - this.spriteArray[0][4];
                        // The trap timer runs only while the player is within four columns and
                        // four rows; leaving that box resets it.
                        if (TextMenu.absInt(this.relX) < this.tileStepX << 2 && TextMenu.absInt(this.relY) < this.rowPixelH << 2) {
                            if (this.trapTimes[sprite[15]] == 0L) {
                                this.trapTimes[sprite[15]] = System.currentTimeMillis();
                            }

                            this.trapTime = System.currentTimeMillis() - this.trapTimes[sprite[15]];
                            // Shifting by 10 turns milliseconds into 1024 ms units; the trap is in
                            // state 1 for units 0 and 1 of every 4, for example 2500 ms gives unit
                            // 2 and state 0.
                            this.trapTime >>= 10;
                            this.trapPhase = (int) this.trapTime % 4;
                            if (this.trapPhase == 0 || this.trapPhase == 1) {
                                sprite[5] = 1;
                            } else {
                                sprite[5] = 0;
                            }
                        } else {
                            sprite[5] = 0;
                            this.trapTimes[sprite[15]] = 0L;
                        }
                        break;
                    case 6:
                    case 17:
                        // Facing 1 moves the platform down (y grows) while the cell ahead is open;
                        // otherwise it turns to move up.
                        if (sprite[6] == 1) {
                            if (this.checkOverlapTile(sprite[1], sprite[2])) {
                                sprite[4] += 5 * uiScale;
                                this.updateSpriteCell(index);
                            } else {
                                sprite[6] = 0;
                            }
                        } else if (this.isSolidBelow(sprite[1], sprite[2])) {
                            sprite[4] -= 5 * uiScale;
                            this.updateSpriteCell(index);
                        } else {
                            sprite[6] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks a horizontal step that the caller has already applied: returns false when the body
     * column meets a surface above the feet, when the foot cell rises more than maxStepUp, when a
     * non-player walker would step off a ledge, or when the foot cell is a wall. Non-player
     * sprites also reverse their facing on every refusal so they walk back; the caller undoes the
     * step.
     */
    private boolean moveSprite(int index) {
        int[] sprite = this.spriteArray[index];
        int column = sprite[3] / this.tileStepX;
        int row;

        // Scans from the head row down to the row above the feet; any cell with a surface blocks
        // the step.
        for (row = (sprite[4] - sprite[8]) / this.rowPixelH; row < sprite[2]; row++) {
            if (this.mapGrid.length > row && this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[row][column])] != 0) {
                if (index != 0) {
                    if (sprite[6] == 1) {
                        sprite[6] = 0;
                    } else {
                        sprite[6] = 1;
                    }
                }

                return false;
            }
        }

        // Rejects a step whose foot cell surface, plus the feet's depth into the row, minus one
        // row height exceeds maxStepUp: with rows of 20, y = 45 and surface 12 gives 12 - 60 + 45
        // = -3 and passes.
        if (this.mapGrid.length > row && this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[row][column])] - (sprite[2] + 1) * this.rowPixelH + sprite[4] > this.maxStepUp) {
            if (index != 0) {
                if (sprite[6] == 1) {
                    sprite[6] = 0;
                } else {
                    sprite[6] = 1;
                }
            }

            return false;
        }

        if (index != 0) {
            if (sprite[6] == 0) {
                // Walkers probe the cell under their leading edge, half their width ahead.
                column = (sprite[3] - (sprite[7] >> 1)) / this.tileStepX;
            } else {
                column = (sprite[3] + (sprite[7] >> 1)) / this.tileStepX;
            }

            // No surface under the leading edge, or the map edge, counts as a ledge and turns the
            // walker round.
            if (column >= this.mapGrid[0].length || this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[row][column])] == 0) {
                if (sprite[6] == 1) {
                    sprite[6] = 0;
                } else {
                    sprite[6] = 1;
                }

                return false;
            }
        }

        // A wall flag on the foot cell blocks everyone, including the player.
        if (this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row][column])] == 1) {
            if (index != 0) {
                if (sprite[6] == 1) {
                    sprite[6] = 0;
                } else {
                    sprite[6] = 1;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Recomputes every pixel size derived from uiScale after the cheat toggles it; scaled tables
     * and images are rebuilt by the next startLevel, which reloads them.
     */
    private void applyScale() {
        this.tileStepX = 20 * uiScale;
        this.rowPixelH = 20 * uiScale;
        this.visibleCols = this.screenW / this.tileStepX + 2;
        this.visibleRows = this.screenH / this.rowPixelH + 2;
        this.painfulFall = 5 * this.rowPixelH;
        this.deadlyFall = 8 * this.rowPixelH;
        this.slopeStep = 10 * uiScale;
        this.jumpStep = 6 * uiScale;
        this.hopStepX = 8 * uiScale;
        this.camStep = 15 * uiScale;
        this.fallStep = 5 * uiScale;
        this.slopeStep = 10 * uiScale;
    }

    /**
     * Scans the climbRows rows above the player from the top down for the first row whose front
     * cells offer a surface that is neither a wall nor a slope while a back cell is open. It
     * returns the row offset, and climbRows - 1 when none was found; on success it also sets
     * landingXPix, landingY and bumpHeight for updatePlayer.
     */
    private int findLandingRow() {
        // The scan starts climbRows rows above the feet: y = 100 with rows of 20 gives topRow 1.
        int topRow = (this.spriteArray[0][4] - this.rowPixelH * this.climbRows) / this.rowPixelH;
        int frontNear = (this.spriteArray[0][3] - 4) / this.tileStepX;
        int frontFar = (this.spriteArray[0][3] + (this.tileStepX >> 1)) / this.tileStepX;
        int backNear = (this.spriteArray[0][3] + 4) / this.tileStepX;
        int backFar = (this.spriteArray[0][3] - (this.tileStepX >> 1)) / this.tileStepX;
        // Mirrors the four probe columns when facing left (field 6 = 0), so front always means the
        // facing side.
        if (this.spriteArray[0][6] == 0) {
            int swap = frontNear;
            frontNear = backNear;
            backNear = swap;
            swap = frontFar;
            frontFar = backFar;
            backFar = swap;
        }

        int offset = 0;
        while (true) {
            // Giving up at climbRows - 1 returns without touching the landing fields.
            if (offset >= this.climbRows - 1) {
                return offset;
            }

            if (topRow + offset >= 0 && (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontNear])] != 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontNear])] != 1
                    || this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontFar])] != 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontFar])] != 1)
                    && (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][backNear])] == 0 || this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][backFar])] == 0)
                    && this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontFar])] != 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontFar])] != 2) {
                break;
            }

            offset++;
        }

        short surface;
        if (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontNear])] != 0) {
            this.landingXPix = frontNear * this.tileStepX;
            surface = this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontNear])];
        } else {
            this.landingXPix = frontFar * this.tileStepX;
            surface = this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[topRow + offset][frontFar])];
        }

        // Example: topRow 1, offset 0, surface 8 gives landingY 28; with y = 100 bumpHeight
        // becomes (100 - 28 - 47) >> 2 = 6.
        this.landingY = (topRow + offset) * this.rowPixelH + surface;
        this.bumpHeight = this.spriteArray[0][4] - this.landingY - 47 * uiScale >> 2;
        return offset;
    }

    /**
     * True when the cell lies inside the map, excluding row 0 and column 0, has no surface and is
     * not a slope; a platform moving down goes on only while this holds.
     */
    private boolean checkOverlapTile(int column, int row) {
        if (row > 0 && row < this.mapRows && column > 0 && column < this.mapCols && this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[row][column])] == 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row][column])] != 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rows below 3 report false; otherwise true when the cell three rows up has no surface and is
     * neither a slope nor a wall.
     */
    private boolean isSolidBelow(int column, int row) {
        if (row < 3) {
            return false;
        } else {
            row = row - 3;
            return this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[row][column])] == 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row][column])] != 2 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row][column])] != 1;
        }
    }

    /**
     * Checks whether the player can climb down at the current edge: on the foot row the far front
     * cell must have a surface and a back cell must be open. On success it snaps x to that column,
     * one tile further right when facing left.
     */
    private boolean tryClimb() {
        int frontNear = (this.spriteArray[0][3] - 4) / this.tileStepX;
        int frontFar = (this.spriteArray[0][3] + (this.tileStepX >> 1)) / this.tileStepX;
        int backNear = (this.spriteArray[0][3] + 4) / this.tileStepX;
        int backFar = (this.spriteArray[0][3] - (this.tileStepX >> 1)) / this.tileStepX;
        if (this.spriteArray[0][6] == 0) {
            int swap = frontNear;
            frontNear = backNear;
            backNear = swap;
            swap = frontFar;
            frontFar = backFar;
            backFar = swap;
        }

        // Feet below the last map row leave nothing to climb onto.
        if (this.spriteArray[0][2] >= this.mapGrid.length) return false;

        if (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[0][2]][frontNear])] == 0 && this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[0][2]][frontFar])] == 0 || this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[0][2]][backNear])] != 0 && this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[0][2]][backFar])] != 0) {
            return false;
        } else if (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[0][2]][frontFar])] == 0) {
            return false;
        } else {
            if (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[0][2]][frontNear])] != 0) {
                this.landingX = frontNear * this.tileStepX;
            } else {
                this.landingX = frontFar * this.tileStepX;
            }

            this.spriteArray[0][3] = this.landingX;
            if (this.spriteArray[0][6] == 0) {
                this.spriteArray[0][3] += this.tileStepX;
            }

            return true;
        }
    }

    /**
     * Tests the player's box against every moving sprite, every static object registered in the
     * occupancy cells it spans, and every projectile, passing hits to applyDamage, checkOverlap
     * and removeEffect.
     */
    private void checkCollisions() {
        int left = this.spriteArray[0][3] - (this.spriteArray[0][7] >> 1);
        int right = this.spriteArray[0][3] + (this.spriteArray[0][7] >> 1);
        int top = this.spriteArray[0][4] - this.spriteArray[0][8];
        int bottom = this.spriteArray[0][4];
        int firstColumn = left / this.tileStepX;
        int firstRow = top / this.rowPixelH;
        int lastColumn = right / this.tileStepX;
        int lastRow = bottom / this.rowPixelH;

        for (int index = 1; index < this.spriteCount; index++) {
            if (this.spriteArray[index] != null) {
                int[] sprite = this.spriteArray[index];
                int spriteLeft = sprite[3] - (sprite[7] >> 1);
                int spriteRight = sprite[3] + (sprite[7] >> 1);
                int spriteTop = sprite[4] - sprite[8];
                int spriteBottom = sprite[4];
                // Boxes use inclusive edges, so sprites that only touch still count as
                // overlapping.
                if (right >= spriteLeft && spriteRight >= left && bottom >= spriteTop && spriteBottom >= top) {
                    this.applyDamage(index);
                }
            }
        }

        // Static objects are found through the occupancy grid instead of a full scan; the method
        // returns at the first one that reports an overlap.
        for (int column = firstColumn; column < lastColumn + 1; column++) {
            if (column < this.occupancy[0].length) {
                for (int row = firstRow; row < lastRow + 1; row++) {
                    if (row >= 0 && row < this.occupancy.length && this.occupancy[row][column] != 0 && this.checkOverlap(this.occupancy[row][column], left, top, right, bottom)) {
                        return;
                    }
                }
            }
        }

        if (this.effectCount != 0 && !this.invincible) {
            for (int slot = 0; slot < this.effectTable.length; slot++) {
                if (this.effectTable[slot][0] != 0) {
                    int[] effect = this.effectTable[slot];
                    int effectLeft;
                    int effectRight;
                    // A projectile is tested as a single point four widths behind its front along
                    // its direction of travel.
                    if (effect[3] < 0) {
                        effectRight = effectLeft = effect[1] + (effect[5] << 2);
                    } else {
                        effectRight = effectLeft = effect[1] - (effect[5] << 2);
                    }

                    int effectTop = effect[2] - effect[6];
                    int effectBottom = effect[2];
                    int[] player = this.spriteArray[0];
                    int playerLeft = player[3] - (player[7] >> 1);
                    int playerRight = player[3] + (player[7] >> 1);
                    int playerTop;
                    // While climbing only the lower half of the player can be hit.
                    if (this.climbing) {
                        playerTop = player[4] - (player[8] >> 1);
                    } else {
                        playerTop = player[4] - player[8];
                    }

                    int playerBottom = player[4];
                    if (effectLeft >= playerLeft && playerRight >= effectRight && effectBottom >= playerTop && playerBottom >= effectTop) {
                        this.removeEffect(slot);
                    }
                }
            }
        }
    }

    /**
     * Counts the stage blocks in the "ll" resource with the same marker scan as loadLevel; the
     * loop has no end test of its own and stops when the index runs off the array.
     */
    private void countStages() {
        int pos = 9;
        int markers = 0;

        byte[] data = TextMenu.readResource("ll", 0, 0);

        try {
            while (true) {
                if (data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0) {
                    markers++;
                    pos += 2;
                }

                pos++;
                if (markers == 2) {
                    this.stageCount++;
                    markers = 0;
                    // After a block's second marker, skip the next block's three header triples so
                    // zeros in them are not taken for markers.
                    pos += 9;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    private final void makeGradientImages(int red1, int green1, int blue1, int red2, int green2, int blue2) {
        // Masking with 255 turns the signed header bytes back into 0..255.
        red1 &= 255;
        green1 &= 255;
        blue1 &= 255;
        red2 &= 255;
        green2 &= 255;
        blue2 &= 255;
        int redSpan = red2 - red1;
        int greenSpan = green2 - green1;
        int blueSpan = blue2 - blue1;
        int line = 0;
        this.gradientStrips = this.mapRows;
        this.gradientLines = this.gradientStrips * this.stripHeight;
        this.gradientImages = new Image[this.gradientStrips];

        for (int imageIndex = 0; imageIndex < this.gradientStrips; imageIndex++) {
            this.gradientImages[imageIndex] = null;
            this.gradientImages[imageIndex] = Image.createImage(this.gradientWidth, this.stripHeight);
            Graphics graphics = this.gradientImages[imageIndex].getGraphics();

            for (int y = 0; y < this.stripHeight; line++) {
                int red = red1 + line * redSpan / this.gradientLines;
                if (red < 0) {
                    red = 0;
                } else if (red > 255) {
                    red = 255;
                }

                int green = green1 + line * greenSpan / this.gradientLines;
                if (green < 0) {
                    green = 0;
                } else if (green > 255) {
                    green = 255;
                }

                int blue = blue1 + line * blueSpan / this.gradientLines;
                if (blue < 0) {
                    blue = 0;
                } else if (blue > 255) {
                    blue = 255;
                }

                graphics.setColor(red, green, blue);
                graphics.drawLine(0, y, this.gradientWidth, y);
                y++;
            }
        }
    }

    /**
     * Loads the two tile sheets of the current tile set into a four-slot array, so collisionTable
     * row 10 can index it directly; a sheet that fails to load stays null.
     */
    private void loadHudImages() {
        int first;
        int last;
        if (this.tileSet == 0) {
            first = 0;
            last = 2;
        } else {
            first = 2;
            last = 4;
        }

        this.tileImages = new Image[this.tileImageCount];

        for (int index = first; index < last; index++) {
            try {
                this.tileImages[index] = TextMenu.loadImage("l" + index);
                this.tileImages[index] = makeScaledImage(this.tileImages[index]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads unit images "u0" to "u11" and a mirrored copy of each at index + unitCount (transform
     * 2 is Sprite.TRANS_MIRROR); menuOnly loads just 7 to 11. Images 7, 8 and 9 are never scaled,
     * and any failure stops the remaining loads.
     */
    private void loadUnitImages(boolean menuOnly) {
        int first = 0;
        this.unitImages = null;
        if (menuOnly) {
            first = 7;
        }

        this.unitImages = new Image[this.unitCount * 2];

        try {
            for (int index = first; index < this.unitCount; index++) {
                this.unitImages[index] = TextMenu.loadImage("u" + index);
                this.unitImages[index + this.unitCount] = Image.createImage(this.unitImages[index], 0, 0, this.unitImages[index].getWidth(), this.unitImages[index].getHeight(), Sprite.TRANS_MIRROR);
                if (index != 7 && index != 8 && index != 9) {
                    this.unitImages[index] = makeScaledImage(this.unitImages[index]);
                    this.unitImages[index + this.unitCount] = makeScaledImage(this.unitImages[index + this.unitCount]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds spriteArray from the level's sprite entries: types below 4 are moving sprites packed
     * into the first slots in file order, the rest follow as static objects. It also numbers the
     * traps, counts the bonus items, finds the goal and sizes the tables that depend on these
     * counts.
     */
    private void loadLevelSprites() {
        int timerCount = 0;
        int end = 3;
        int movingCount = 0;

        // Sprite entries start at row 3 and end at the first all-zero triple, the block's first
        // marker.
        for (; this.levelData[0][end] != 0 || this.levelData[1][end] != 0 || this.levelData[2][end] != 0; end++) {
            if (this.levelData[2][end] < 4) {
                movingCount++;
            }
        }

        this.spriteCount = movingCount;
        int movingIndex = 0;
        int staticIndex = movingCount;
        this.spriteArray = new int[end - 3][this.spriteFields];
        this.spriteHitTimes = new long[this.spriteArray.length];
        TextMenu.scrollBy(1);

        for (int entry = 0; entry < this.spriteArray.length; entry++) {
            int slot;
            if (this.levelData[2][entry + 3] >= 4) {
                slot = staticIndex;
                staticIndex++;
            } else {
                slot = movingIndex;
                movingIndex++;
            }

            int[] sprite = this.spriteArray[slot];
            sprite[0] = this.levelData[2][entry + 3];
            sprite[1] = this.levelData[0][entry + 3];
            sprite[2] = this.levelData[1][entry + 3];
            sprite[3] = sprite[1] * this.tileStepX + (this.tileStepX >> 1);
            sprite[4] = (sprite[2] + 1) * this.rowPixelH;
            // Types 1 to 3 start half a row lower inside their cell.
            if (sprite[0] >= 1 && sprite[0] <= 3) {
                sprite[4] += this.rowPixelH >> 1;
            }

            if (sprite[0] >= 1 && sprite[0] <= 3) {
                sprite[5] = 1;
                // Some entries in stages 5, 6 and 7 start in state 0 instead of walking.
                if (sprite[0] == 3 && this.stage == 5 && entry == 7 || this.stage == 6 && (entry == 7 || entry == 2) || this.stage == 7 && entry == 3) {
                    sprite[5] = 0;
                }
            } else {
                sprite[5] = 0;
            }

            // Entry 0 faces right; every other sprite starts facing left.
            if (entry == 0) {
                sprite[6] = 1;
            } else {
                sprite[6] = 0;
            }

            sprite[7] = this.spriteTable[sprite[0]][1];
            sprite[8] = this.spriteTable[sprite[0]][2];
            sprite[9] = this.spriteTable[sprite[0]][3];
            sprite[10] = this.spriteTable[sprite[0]][4];
            sprite[11] = this.spriteTable[sprite[0]][5];
            sprite[12] = this.spriteTable[sprite[0]][6];
            // Each trap gets its own slot in trapTimes.
            if (sprite[0] == 5 || sprite[0] == 16) {
                sprite[15] = timerCount;
                timerCount++;
            }

            // Types 9 to 13 are bonus items; the goal opens only when all of them are collected.
            if (sprite[0] >= 9 && sprite[0] <= 13) {
                this.bonusTotal++;
            }

            if (sprite[0] == 14) {
                this.goalX = sprite[3];
                this.goalY = sprite[4] - this.rowPixelH;
            }
        }

        this.bonusCount = 0;
        this.bonusList = new int[this.bonusTotal];
        this.trapTimes = new long[timerCount];
        // These ranges come from the player's stats, so slot 0 must hold the player.
        this.walkerSight = this.spriteArray[0][7] << 2;
        this.shooterSight = this.screenW - this.camMarginX;
        this.sightHeight = this.spriteArray[0][8];
        this.maxHealth = this.spriteArray[0][11];
        // buildOccupancy needs the final positions of the static objects.
        this.buildOccupancy();
        this.effectTable = new int[this.shotSlots][11];
        this.emptySprite = new int[this.spriteArray[0].length];
        this.emptySprite[0] = -1;
    }

    /**
     * Finds stage block number level in the "ll" resource, reads it into levelData, then builds
     * tiles, map, sprites and the optional gradient, centres the camera and resets lives and
     * health. It also sets saveSize for this level and, unless reloading is set, autosaves the
     * fresh level.
     */
    private void loadLevel(int level) {
        this.fallDistance = 0;
        this.bonusTotal = 0;
        int stageStart = 0;
        int pos = 9;
        int markers = 0;
        int stageNumber = 1;
        byte[] data = TextMenu.readResource("ll", 0, 0);
        TextMenu.scrollBy(1);

        // Each stage block is closed by two zero triplets; find the requested one.
        try {
            while (true) {
                if (data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0) {
                    markers++;
                    pos += 2;
                    if (stageNumber == level) {
                        if (markers == 1) {
                            // Counts the sprite triples between the block's header and its first
                            // marker: with stageStart 0 and a marker at 21, pos is 23 and (23 -
                            // 11) / 3 gives 4 sprites.
                            this.stageSprites = (pos - stageStart - 11) / 3;
                        } else if (markers == 2) {
                            // Counts the map-block triples between the two markers: a second
                            // marker at 33 gives (35 - 14 - 12) / 3 = 3 blocks.
                            this.extraRows = (pos - stageStart - 14 - this.stageSprites * 3) / 3;
                            break;
                        }
                    }
                }

                pos++;
                if (markers == 2) {
                    stageNumber++;
                    markers = 0;
                    stageStart = pos;
                    pos += 9;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // When the stage is never found, the scan ends here and the counts of the last match,
            // if any, remain.
            e.printStackTrace();
        }

        // Three header rows, the sprites, the first marker and the map blocks; the second marker
        // is left out.
        this.levelRows = 4 + this.stageSprites + this.extraRows;
        byte[] rows = TextMenu.readResource("ll", stageStart, this.levelRows * 3);
        TextMenu.scrollBy(1);
        this.levelData = new byte[3][this.levelRows];
        int offset = 0;

        for (int row = 0; row < this.levelRows; row++) {
            for (int column = 0; column < 3; column++) {
                this.levelData[column][row] = 0;
                // The byte stored keeps the same bit pattern; readers that need 0..255 convert it
                // again.
                this.levelData[column][row] += TextMenu.toUnsigned(rows[offset]);
                offset++;
            }
        }

        // The header stores the largest column and row indexes, so one is added to get the sizes.
        this.mapCols = this.levelData[0][0] + 1;
        this.mapRows = this.levelData[1][0] + 1;
        this.loadTiles();
        TextMenu.scrollBy(1);
        this.loadMap();
        TextMenu.scrollBy(1);
        this.loadLevelSprites();
        TextMenu.scrollBy(1);
        if (this.backgroundDetail == 1) {
            this.makeGradientImages(this.levelData[0][1], this.levelData[1][1], this.levelData[2][1], this.levelData[0][2], this.levelData[1][2], this.levelData[2][2]);
        }

        this.centerCamera();
        this.levelData = null;
        this.lives = this.startLives;
        this.spriteArray[0][11] = this.maxHealth;
        // Health starts full, so the bar starts at its full width.
        this.healthBarWidth = this.healthBarFull * this.spriteArray[0][11] / this.maxHealth;
        this.bonusCount = 0;
        // Two bytes per sprite field, one per occupancy cell and four for two shorts: 20 sprites
        // of 17 fields and a 30 x 40 grid give 680 + 1200 + 4 = 1884.
        this.saveSize = (this.spriteArray.length * this.spriteArray[0].length << 1) + this.occupancy.length * this.occupancy[0].length + 4;
        if (!this.reloading) {
            this.saveState(false, false);
        }
    }

    /**
     * Stamps each map block, a (column, row, pattern id) triple, as a tileW x tileH pattern into a
     * fresh mapGrid, clipping cells outside the map. Zero pattern bytes are skipped so earlier
     * blocks show through, and an exception abandons the remaining blocks.
     */
    private void loadMap() {
        try {
            this.mapGrid = new byte[this.mapRows][this.mapCols];

            for (int block = 4 + this.stageSprites; block < this.levelData[0].length; block++) {
                for (int blockRow = 0; blockRow < this.tileH; blockRow++) {
                    if (this.levelData[1][block] + blockRow < this.mapGrid.length && this.levelData[1][block] + blockRow >= 0) {
                        for (int blockColumn = 0; blockColumn < this.tileW; blockColumn++) {
                            // Pattern ids in the level data are 1-based, so entry 1 selects
                            // tileBits[0].
                            if (this.levelData[0][block] + blockColumn < this.mapGrid[0].length && this.levelData[0][block] + blockColumn >= 0 && this.tileBits[this.levelData[2][block] - 1][blockRow * this.tileW + blockColumn] != 0) {
                                this.mapGrid[this.levelData[1][block] + blockRow][this.levelData[0][block] + blockColumn] = this.tileBits[this.levelData[2][block] - 1][blockRow * this.tileW + blockColumn];
                                if (this.mapGrid[this.levelData[1][block] + blockRow][this.levelData[0][block] + blockColumn] != 0) {
                                    // Stored ids are the pattern byte minus 32, so a pattern byte
                                    // of 32 yields an empty cell.
                                    this.mapGrid[this.levelData[1][block] + blockRow][this.levelData[0][block] + blockColumn] -= 32;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks every cell that a static object's box touches with that object's slot, so collision
     * code can find the object from a cell; a later object overwrites an earlier one in a shared
     * cell.
     */
    private void buildOccupancy() {
        this.occupancy = new byte[this.mapGrid.length][this.mapGrid[0].length];
        TextMenu.scrollBy(1);

        for (int index = this.spriteCount; index < this.spriteArray.length; index++) {
            int[] sprite = this.spriteArray[index];
            int left = sprite[3] - (sprite[7] >> 1);
            int right = sprite[3] + (sprite[7] >> 1);
            int top = sprite[4] - sprite[8];
            int bottom;
            if (sprite[0] != 7 && sprite[0] != 8) {
                bottom = sprite[4];
            } else {
                // Types 7 and 8 stop one pixel short, so a bottom exactly on a row boundary (y =
                // 60, rows of 20) claims row 2 rather than row 3.
                bottom = sprite[4] - 1;
            }

            int firstColumn = left / this.tileStepX;
            int lastColumn = right / this.tileStepX;
            int firstRow = top / this.rowPixelH;
            int lastRow = bottom / this.rowPixelH;

            for (int column = firstColumn; column < lastColumn + 1; column++) {
                for (int row = firstRow; row < lastRow + 1; row++) {
                    if (row < this.occupancy.length && column < this.occupancy[0].length) {
                        this.occupancy[row][column] = (byte) index;
                    }
                }
            }
        }
    }

    /**
     * Copies tileRowCount patterns of tileSize bytes from the "obg" resource of the current tile
     * set.
     */
    private void loadTiles() {
        int offset = 0;
        byte[] data = TextMenu.readResource("obg" + this.tileSet, 0, this.tileRowCount * this.tileSize);
        this.tileBits = new byte[this.tileRowCount][this.tileSize];

        for (int row = 0; row < this.tileRowCount; row++) {
            for (int column = 0; column < this.tileSize; offset++) {
                this.tileBits[row][column] = data[offset];
                column++;
            }
        }
    }

    /**
     * Fires from the first free projectile slot, starting at the owner's edge on the side given by
     * direction, moving 16 pixels per frame horizontally with the owner's damage; when every slot
     * is busy the shot is dropped.
     */
    private void spawnEffect(int x, int y, int owner, int direction) {
        for (int slot = 0; slot < this.effectTable.length; slot++) {
            if (this.effectTable[slot][0] == 0) {
                this.effectTable[slot][0] = 1;
                this.effectTable[slot][1] = x + (this.spriteArray[owner][7] >> 1) * direction;
                this.effectTable[slot][2] = y;
                this.effectTable[slot][3] = 16 * direction;
                this.effectTable[slot][4] = 0;
                this.effectTable[slot][5] = this.shotWidth;
                this.effectTable[slot][6] = this.shotHeight;
                this.effectTable[slot][7] = 0;
                this.effectTable[slot][8] = 0;
                this.effectTable[slot][9] = owner;
                this.effectTable[slot][10] = this.spriteArray[owner][12];
                this.effectCount++;
                return;
            }
        }
    }

    /**
     * Enemy decisions for one moving sprite: a walker that sees an unbroken floor to the player,
     * within range, starts walking towards the player. A shooter (type 3) in range alternates a
     * shot and a three-second wait and always turns to face the player.
     */
    private void updateSpriteMotion(int[] sprite, int index) {
        int fromColumn;
        int toColumn;
        // The floor is checked over the columns from the sprite to the player, in ascending order
        // whichever side the player is on.
        if (sprite[1] < this.spriteArray[0][1]) {
            fromColumn = sprite[1];
            toColumn = this.spriteArray[0][1];
        } else {
            toColumn = sprite[1];
            fromColumn = this.spriteArray[0][1];
        }

        this.deltaX = sprite[3] - this.spriteArray[0][3];
        this.deltaY = sprite[4] - this.spriteArray[0][4];
        this.absDeltaX = TextMenu.absInt(this.deltaX);
        this.absDeltaY = TextMenu.absInt(this.deltaY);
        if (sprite[0] != 3 && this.absDeltaX < this.walkerSight && sprite[5] != 5 && this.absDeltaY < this.sightHeight) {
            for (; fromColumn <= toColumn; fromColumn++) {
                // A gap or a wall on the sprite's row breaks the line of sight, and the sprite
                // keeps its current state.
                if (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[sprite[2]][fromColumn])] == 0 || this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[sprite[2]][fromColumn])] == 1) {
                    return;
                }
            }

            sprite[5] = 1;
            // A negative deltaX means the sprite is left of the player, so it turns right.
            if (this.deltaX < 0) {
                sprite[6] = 1;
            } else {
                sprite[6] = 0;
            }
        }

        if (sprite[0] == 3 && this.absDeltaX < this.shooterSight && !this.levelEnd && this.absDeltaY < this.sightHeight) {
            // Until three seconds have passed since the last shot by any shooter, shooters stay
            // idle.
            if (System.currentTimeMillis() - this.lastShotTime > 3000L) {
                if (sprite[5] != 5) {
                    sprite[5] = 5;
                    sprite[13] = 0;
                } else if (sprite[13] == 3) {
                    if (soundOn) {
                        playSound(0);
                    }

                    this.spawnEffect(sprite[3], sprite[4] - sprite[8] + (sprite[8] >> 2), index, sprite[6] == 1 ? 1 : -1);
                    this.lastShotTime = System.currentTimeMillis();
                }
            } else {
                sprite[5] = 0;
            }

            if (this.deltaX < 0) {
                sprite[6] = 1;
            } else {
                sprite[6] = 0;
            }
        }
    }

    /**
     * Slides camX by camStep per frame towards the position centerCamera would choose, and clears
     * viewDirty on arrival: a distance of 40 with a step of 15 takes 15, 15 and then a final snap.
     */
    private void easeCameraX() {
        int target;
        if (this.spriteArray[0][6] == 1) {
            target = this.spriteArray[0][3] - this.camMarginX;
        } else {
            target = this.spriteArray[0][3] - (this.screenW - this.camMarginX);
        }

        if (target < 0) {
            target = 0;
        }

        // The right-hand limit keeps the view inside the map width.
        if (target > this.mapCols * this.tileStepX - this.screenW) {
            target = this.mapCols * this.tileStepX - this.screenW;
        }

        int distance = target - this.camX;
        if (TextMenu.absInt(distance) < this.camStep) {
            this.camX = target;
            this.viewDirty = false;
        } else if (distance < 0) {
            this.camX -= this.camStep;
        } else {
            this.camX += this.camStep;
        }

        this.updateScrollScale();
        this.tileCamX = this.camX / this.tileStepX;
    }

    /**
     * Applies falling to the player and every moving sprite: each sprite off the ground gains
     * speed up to a cap and falls, or lands when the ground is within this frame's step. Landings
     * reset state, frame and speed, and for the player they end the fall and check fall damage.
     */
    private void applyGravity() {
        int acceleration = 4 * uiScale;
        int first = 0;
        // The player is left out while hopping, dying, climbing, standing on a crumbling platform
        // (types 7 and 18) or riding a moving platform.
        if (this.spriteArray[0][15] != 0 || this.spriteArray[0][5] == 8 || this.spriteArray[0][5] == 9 || this.spriteArray[0][5] == 10 || this.spriteArray[0][5] == 11
                || this.occupancy.length > this.spriteArray[0][2]
                && this.spriteArray[this.occupancy[this.spriteArray[0][2]][this.spriteArray[0][1]]] != null
                && (this.spriteArray[this.occupancy[this.spriteArray[0][2]][this.spriteArray[0][1]]][0] == 7 || this.spriteArray[this.occupancy[this.spriteArray[0][2]][this.spriteArray[0][1]]][0] == 18)
                || this.onLift) {
            first = 1;
        }

        for (int index = first; index < this.spriteCount; index++) {
            if (this.spriteArray[index] != null && this.spriteArray[index][5] != 8) {
                int distance = this.groundDistance(this.spriteArray[index][3], this.spriteArray[index][4]);
                if (distance == 0) {
                    if (index == 0) {
                        this.hasGround = false;
                    }
                } else {
                    if (index == 0) {
                        this.hasGround = true;
                    }

                    if (index == 0 && !this.falling) {
                        this.falling = true;
                        this.fallDistance = 0;
                    }

                    // Speed grows by 4 * uiScale per frame up to one and a half tiles: 4, 8, 12
                    // and so on, capped at 30 at uiScale 1.
                    if ((this.tileStepX >> 1) + this.tileStepX > this.spriteArray[index][14] + acceleration) {
                        this.spriteArray[index][14] += acceleration;
                    } else {
                        this.spriteArray[index][14] = (this.tileStepX >> 1) + this.tileStepX;
                    }

                    if (distance > this.spriteArray[index][14]) {
                        this.spriteArray[index][4] += this.spriteArray[index][14];
                        this.spriteArray[index][13] = 0;
                        if (this.falling && index == 0) {
                            this.fallDistance += this.spriteArray[index][14];
                        }
                    } else {
                        this.spriteArray[index][4] += distance;
                        // Types 1 and 2 go back to walking after landing; everything else goes
                        // idle.
                        if (this.spriteArray[index][0] >= 1 && this.spriteArray[index][0] <= 2) {
                            this.spriteArray[index][5] = 1;
                        } else {
                            this.spriteArray[index][5] = 0;
                        }

                        this.spriteArray[index][13] = 0;
                        this.spriteArray[index][14] = 0;
                        if (index == 0) {
                            this.falling = false;
                            this.fallDistance += distance;
                            this.checkLanding();
                        }
                    }

                    this.updateSpriteCell(index);
                    if (index == 0 && !this.viewDirty) {
                        this.centerCamera();
                    }
                }
            }
        }
    }

    /**
     * Restores saved data: resume reads the "CONT" record, the default reads the "GAME" record,
     * and options reads the settings record, writing defaults when there is none. Game records are
     * read in exactly the reverse of the order saveState appends them, and they need saveSize and
     * array shapes from the same level, so the level must be loaded first.
     */
    private void loadState(boolean options, boolean resume) {
        if (resume) {
            TextMenu.loadRecord("CONT", this.saveSize + 2);
            this.score = TextMenu.readShort(0) << 16;
            this.score |= TextMenu.readShort(1) & 0xffff;
            this.lives = TextMenu.readShort(1);

            for (int row = this.occupancy.length - 1; row >= 0; row--) {
                this.occupancy[row] = TextMenu.readBytes(this.mapCols);
            }

            for (int index = this.spriteArray.length - 1; index >= 0; index--) {
                this.spriteArray[index] = TextMenu.readInts(this.spriteFields);
                // A field 0 of -1 is the emptySprite marker for a slot that was null when saved.
                if (this.spriteArray[index][0] == -1) {
                    this.spriteArray[index] = null;
                }
            }

            TextMenu.resetBuffer();
            return;
        }

        if (!options) {
            TextMenu.loadRecord("GAME", this.saveSize);
            this.lives = TextMenu.readShort(1);

            for (int row = this.occupancy.length - 1; row >= 0; row--) {
                this.occupancy[row] = TextMenu.readBytes(this.mapCols);
            }

            for (int index = this.spriteArray.length - 1; index >= 0; index--) {
                this.spriteArray[index] = TextMenu.readInts(this.spriteFields);
                if (this.spriteArray[index][0] == -1) {
                    this.spriteArray[index] = null;
                }
            }

            TextMenu.resetBuffer();
            return;
        }

        // Settings are read in the reverse of the written order: saved stage, background detail,
        // reached stage, sound flag.
        if (TextMenu.loadRecord("NLOPTI", 7)) {
            this.savedStage = TextMenu.readShort(1);
            this.backgroundDetail = TextMenu.readShort(1);
            this.reachedStage = TextMenu.readShort(1);
            this.soundEnabled = TextMenu.readBoolean();
            TextMenu.resetBuffer();
            return;
        }

        // Without a settings record the defaults are saved at once, and needsMenuReset makes the
        // first menu use the shorter root list.
        this.soundEnabled = true;
        this.reachedStage = 1;
        this.backgroundDetail = this.detailLevels - 1;
        this.savedStage = 0;
        this.saveState(true, false);
        this.needsMenuReset = true;
    }

    /**
     * Writes the state as a record: resume saves sprites, occupancy, lives and score as "CONT",
     * options saves the settings as "NLOPTI", and the default saves sprites, occupancy and lives
     * as "GAME".
     */
    public final void saveState(boolean options, boolean resume) {
        if (resume) {
            // The score takes two shorts, so this record is two bytes longer than saveSize.
            int size = this.saveSize + 2;
            TextMenu.allocBuffer(size);

            for (int index = 0; index < this.spriteArray.length; index++) {
                TextMenu.appendBytes(TextMenu.shortsToBytes(this.spriteArray[index] != null ? this.spriteArray[index] : this.emptySprite));
            }

            for (int row = 0; row < this.occupancy.length; row++) {
                TextMenu.appendBytes(this.occupancy[row]);
            }

            TextMenu.appendBytes(TextMenu.shortToBytes(this.lives));
            TextMenu.appendBytes(TextMenu.shortToBytes(this.score & 0xffff));
            TextMenu.appendBytes(TextMenu.shortToBytes(this.score >> 16));
            TextMenu.saveRecord("CONT");
            TextMenu.resetBuffer();
            return;
        }

        if (options) {
            TextMenu.allocBuffer(7);
            TextMenu.appendBytes(TextMenu.booleanToBytes(this.soundEnabled));
            // The reached stage saved is the larger of the current and the stored one, so progress
            // is never lowered.
            TextMenu.appendBytes(TextMenu.shortToBytes(this.stage > this.reachedStage ? this.stage : this.reachedStage));
            TextMenu.appendBytes(TextMenu.shortToBytes(this.backgroundDetail));
            TextMenu.appendBytes(TextMenu.shortToBytes(this.savedStage));
            TextMenu.saveRecord("NLOPTI");
            TextMenu.resetBuffer();
            return;
        }

        TextMenu.allocBuffer(this.saveSize);

        for (int index = 0; index < this.spriteArray.length; index++) {
            TextMenu.appendBytes(TextMenu.shortsToBytes(this.spriteArray[index] != null ? this.spriteArray[index] : this.emptySprite));
        }

        for (int row = 0; row < this.occupancy.length; row++) {
            TextMenu.appendBytes(this.occupancy[row]);
        }

        TextMenu.appendBytes(TextMenu.shortToBytes(this.lives));
        TextMenu.saveRecord("GAME");
        TextMenu.resetBuffer();
    }

    /**
     * Shows this canvas and starts the loop thread; a second call would fail, since a Java thread
     * can only be started once.
     */
    public final void start() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        this.gameThread.start();
    }

    /**
     * Sets every screen-derived size, prepares TextMenu and the two font images, then loads the
     * part table, counts stages and loads the saved settings before any menu is shown.
     */
    private void initScreen() {
        this.screenW = this.getWidth();
        this.screenMidX = this.screenW >> 1;
        this.screenH = this.getHeight();
        this.screenMidY = this.screenH >> 1;
        this.camMarginX = this.screenW / 5;
        this.camMarginY = this.screenH / 5;
        this.visibleCols = this.screenW / this.tileStepX + 2;
        this.visibleRows = this.screenH / this.rowPixelH + 2;
        this.bonusStepX = this.lifeStepX = this.screenMidX / this.fadeFrames;
        this.bonusStepY = this.lifeStepY = this.screenMidY / this.fadeFrames;
        this.painfulFall = 5 * this.rowPixelH;
        this.deadlyFall = 8 * this.rowPixelH;
        this.jumpStep = 6 * uiScale;
        this.hopStepX = 8 * uiScale;
        // Frames for the death rise to cross the screen, plus slack: a 208 pixel screen with a 41
        // pixel margin and fallStep 5 gives 167 / 5 + 2 + 10 = 45.
        this.deathRiseFrames = (this.screenH - this.camMarginY) / this.fallStep + 2 + this.deathRiseSlack;
        TextMenu.initialize(this, this.screenW, this.screenH);
        // outlinedFont is an outlined copy of the font for the loading and result screens;
        // plainFont keeps the original, and the two are swapped into TextMenu.fontImage.
        this.outlinedFont = makeOutlined(TextMenu.fontImage);
        this.plainFont = TextMenu.fontImage;
        this.version = MainMidlet.instance.getAppProperty("MIDlet-Version");
        this.loadObjectTable();
        this.countStages();
        this.loadState(true, false);
    }

    /**
     * Returns the pixel distance from y down to the surface under column x, looking at most three
     * rows down and returning two row heights when nothing is found or the lookup leaves the map.
     * A negative result means the point is below the surface, which the walking code uses for
     * step-ups.
     */
    private int groundDistance(int x, int y) {
        int column = x / this.tileStepX;
        int row = y / this.rowPixelH;
        int offset = 0;

        // Look up to three rows down for something to stand on.
        try {
            while (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[row + offset][column])] == 0
                    && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + offset][column])] != 2
                    && (this.spriteArray[this.occupancy[row + offset][column]] == null
                    || this.spriteArray[this.occupancy[row + offset][column]][0] != 7)) {
                if (++offset == 3) {
                    return this.rowPixelH << 1;
                }
            }
        } catch (Exception e) {
            return this.rowPixelH << 1;
        }

        int surface;
        // Flat surfaces apply unless the cell is a slope, or in tile set 1 the cell above is a
        // slope, in which case slopeOffset gives the height.
        if (this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + offset][column])] != 2
                && (this.tileSet != 1 || row + offset - 1 < 0
                || this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + offset - 1][column])] != 2
                || this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + offset][column])] == 2)) {
            if (this.spriteArray[this.occupancy[row + offset][column]] != null
                    && (this.spriteArray[this.occupancy[row + offset][column]][0] == 7
                    || this.spriteArray[this.occupancy[row + offset][column]][0] == 18)) {
                // Crumbling platforms have a fixed surface 10 * uiScale below the top of their
                // cell.
                surface = 10 * uiScale;
            } else {
                surface = this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[row + offset][column])];
            }
        } else {
            surface = this.slopeOffset(x, row + offset);
        }

        // Example with rows of 20: y = 45 is 5 pixels into row 2; an empty row 2 and a surface of
        // 12 in row 3 give 20 + 12 - 5 = 27.
        return offset * this.rowPixelH + surface - (y - row * this.rowPixelH);
    }

    /**
     * Returns the surface height inside a slope cell at position x, using the tile's row 9
     * divisor. A non-negative divisor makes the height grow across the cell; a negative one makes
     * it shrink from rowPixelH / |divisor| towards zero, for example divisor -2 with rows of 20
     * gives 10 at the left edge and 7 at x 6. Stacked slope cells then shift the result by
     * slopeStep.
     */
    private int slopeOffset(int x, int row) {
        int column = x / this.tileStepX;
        int offset;
        if (this.collisionTable[9][TextMenu.toUnsigned(this.mapGrid[row][column])] >= 0 && this.collisionTable[9][TextMenu.toUnsigned(this.mapGrid[row - 1][column])] >= 0) {
            offset = (x - column * this.tileStepX) / this.collisionTable[9][TextMenu.toUnsigned(this.mapGrid[row][column])];
            // The top cell of a two-row slope is pushed down by slopeStep when the cell below is
            // also a slope.
            if (row - 1 >= 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row - 1][column])] != 2) {
                if (this.mapGrid.length > row + 1 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + 1][column])] == 2) {
                    offset += this.slopeStep;
                }
            } else if (this.mapGrid.length > row + 1 && (this.tileSet == 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + 1][column])] == 2 || this.tileSet == 1 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + 1][column])] != 2 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row][column])] == 2)) {
                offset -= this.slopeStep;
            }
        } else {
            offset = (x - column * this.tileStepX) / this.collisionTable[9][TextMenu.toUnsigned(this.mapGrid[row][column])] - this.rowPixelH / this.collisionTable[9][TextMenu.toUnsigned(this.mapGrid[row][column])];
            if (row - 1 >= 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row - 1][column])] != 2) {
                if (this.mapGrid.length > row + 1 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + 1][column])] == 2) {
                    offset += this.slopeStep;
                }
            } else if (this.mapGrid.length > row + 1 && (this.tileSet == 0 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + 1][column])] == 2 || this.tileSet == 1 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row + 1][column])] != 2 && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[row][column])] == 2)) {
                offset -= this.slopeStep;
            }
        }

        return offset;
    }

    /**
     * Once the player's head is below the map, death starts; frame and hop counter reset only on
     * the first such frame.
     */
    private void checkFall() {
        if (this.spriteArray[0][4] - this.spriteArray[0][8] > this.mapRows * this.rowPixelH) {
            if (this.spriteArray[0][5] != 8) {
                this.spriteArray[0][13] = 0;
                this.spriteArray[0][15] = 0;
            }

            this.spriteArray[0][5] = 8;
            this.levelEnd = true;
        }
    }

    /**
     * Loads everything a stage needs behind the loading header (screenState 2), advancing its
     * progress bar after each step. The tile set and pattern count must be set first because
     * loadTiles reads them, and the tables must precede loadLevel because loadLevelSprites reads
     * spriteTable.
     */
    private void startLevel(int level) {
        this.score = 0;
        if (level <= this.darkStageMax) {
            this.tileSet = 0;
            this.tileCountSet = 76;
            this.tileRowCount = 90;
        } else {
            this.tileSet = 1;
            this.tileCountSet = 71;
            this.tileRowCount = 54;
        }

        this.screenState = 2;
        TextMenu.fontImage = this.outlinedFont;

        try {
            this.loadingBackdrop = Image.createImage("/z1.png");
            this.loadingPortrait = Image.createImage("/z2.png");
        } catch (Exception ignored) {
        }

        // Only background style 2 loads a stage image: one image for the early stages and another
        // for the next group.
        if (this.backgroundDetail == 2) {
            try {
                if (level <= this.firstBgStage) {
                    this.bgImageA = Image.createImage("/f1.png");
                } else if (level <= this.secondBgStage) {
                    this.bgImageA = null;
                    this.bgImageB = Image.createImage("/f2.png");
                }
            } catch (Exception ignored) {
            }

            if (this.bgImageA != null) {
                this.bgWidth = this.bgImageA.getWidth();
                this.bgHeight = this.bgImageA.getHeight();
            } else if (this.bgImageB != null) {
                this.bgWidth = this.bgImageB.getWidth();
                this.bgHeight = this.bgImageB.getHeight();
            }
        }

        TextMenu.setupHeader(15, 0, this.screenMidX >> 2, this.screenMidY, this.screenW - (this.screenMidX >> 1), 10, this.loadingBackdrop, this.loadingPortrait, this.textTable[0][6]);
        TextMenu.scrollBy(1);
        this.loadCollisionTable();
        TextMenu.scrollBy(1);
        this.loadTerrain();
        TextMenu.scrollBy(1);
        this.loadAnimTable();
        TextMenu.scrollBy(1);
        this.loadObjectTable();
        TextMenu.scrollBy(1);
        this.loadLevel(level);
        TextMenu.scrollBy(1);
        this.loadHudImages();
        TextMenu.scrollBy(1);
        this.loadUnitImages(false);
        TextMenu.scrollBy(1);
        this.loadingPortrait = null;
        this.loadingBackdrop = null;
        TextMenu.resetHeader();
        TextMenu.fontImage = this.plainFont;
        this.screenState = 1;

        try {
            this.digitsImage = Image.createImage("/n.png");
        } catch (Exception e) {
        }

        this.digitHeight = this.digitsImage.getHeight();
        // The digit strip holds ten digits side by side, so one digit is a tenth of its width.
        this.digitWidth = this.digitsImage.getWidth() / 10;
    }

    /**
     * Finds the source's transparent pixels by drawing it onto a black and onto a white background
     * and comparing the two copies, then returns the result as an RGB image with alpha; at uiScale
     * 1 the copy loop is a straight copy.
     */
    private static Image makeOutlined(Image source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Image onBlack = Image.createImage(width, height);
        Image onWhite = Image.createImage(width, height);
        Graphics graphics = onBlack.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(source, 0, 0, 20);
        graphics = onWhite.getGraphics();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(source, 0, 0, 20);
        int[] blackPixels = new int[width * height];
        onBlack.getRGB(blackPixels, 0, width, 0, 0, width, height);
        int[] whitePixels = new int[width * height];
        onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);

        // Pixels that follow the background colour are transparent; opaque black becomes white.
        for (int index = 0; index < blackPixels.length; index++) {
            if ((blackPixels[index] & 16777215) <= 2105376 && (whitePixels[index] & 16777215) >= 14671839) {
                blackPixels[index] = 0;
            }

            if (blackPixels[index] == -16777216) {
                blackPixels[index] = -1;
            }
        }

        int[] result = new int[width * height];
        int targetRow = 0;

        for (int row = 0; row < height; row++) {
            int targetColumn = 0;

            for (int column = 0; column < width; column++) {
                result[targetRow * width + targetColumn] = blackPixels[row * width + column];
                targetColumn += uiScale;
            }

            targetRow += uiScale;
        }

        return Image.createRGBImage(result, width, height, true);
    }

    /**
     * Advances the hop by one frame along a fixed arc selected by the counter in field 15, moves
     * forward while inside the map, and lands when the ground is nearer than the vertical step.
     * Frames 1 and 2 rise 2 * jumpStep, then jumpStep and half of it, frame 5 starts falling by
     * half, frame 6 by jumpStep, and later frames by twice that: -12, -12, -6, -3, +3, +6, +12 at
     * uiScale 1.
     */
    private void doHop() {
        this.hasGround = true;
        int stepX = 0;
        this.spriteArray[0][15]++;
        int stepY;
        if (this.spriteArray[0][15] <= 2) {
            stepY = -(this.jumpStep << 1);
        } else if (this.spriteArray[0][15] <= 3) {
            stepY = -this.jumpStep;
        } else if (this.spriteArray[0][15] <= 4) {
            stepY = -(this.jumpStep >> 1);
        } else if (this.spriteArray[0][15] <= 5) {
            stepY = this.jumpStep >> 1;
            // The descent starts fall tracking, so a long drop after a hop still counts for fall
            // damage.
            this.falling = true;
            this.fallDistance = 0;
        } else if (this.spriteArray[0][15] <= 6) {
            stepY = this.jumpStep;
        } else {
            stepY = this.jumpStep << 1;
        }

        if (this.spriteArray[0][6] == 1 && this.spriteArray[0][3] + this.hopStepX + (this.spriteArray[0][7] >> 1) <= this.tileStepX * this.mapCols) {
            stepX = this.hopStepX;
        } else if (this.spriteArray[0][6] == 0 && this.spriteArray[0][3] - this.hopStepX - (this.spriteArray[0][7] >> 1) >= 0) {
            stepX = -this.hopStepX;
        }

        // A wall in the target cell ends the hop at once, without moving.
        if ((this.spriteArray[0][4] + stepY) / this.rowPixelH < this.mapGrid.length && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[(this.spriteArray[0][4] + stepY) / this.rowPixelH][(this.spriteArray[0][3] + stepX) / this.tileStepX])] == 1) {
            this.spriteArray[0][15] = 0;
            this.spriteArray[0][5] = 0;
            return;
        }

        int distance = this.groundDistance(this.spriteArray[0][3] + stepX, this.spriteArray[0][4]);
        // Rising steps are negative and nearly always smaller than the distance; on the way down,
        // a distance at or below the step lands the player exactly on the ground.
        if (distance > stepY) {
            this.spriteArray[0][3] += stepX;
            this.spriteArray[0][4] += stepY;
            if (this.falling) {
                this.fallDistance += stepY;
            }
        } else {
            this.spriteArray[0][3] += stepX;
            this.spriteArray[0][4] += distance;
            this.spriteArray[0][15] = 0;
            this.spriteArray[0][5] = 0;
            this.spriteArray[0][13] = 0;
            this.falling = false;
            this.fallDistance += distance;
            this.checkLanding();
        }

        this.updateSpriteCell(0);
        if (!this.viewDirty) {
            this.centerCamera();
        }
    }

    /**
     * Turns lastKey into player actions once per frame. The numeric keys 4, 6, 8 and 2 (and their
     * alternative negative codes) move, climb and hop, select attacks or advances result screens,
     * the quit keys open the pause menu and star toggles free camera mode, in which the numeric
     * keys scroll the view. Field 16 keeps the state from before this call so animation code can
     * see transitions.
     */
    private final void handleInput() {
        this.keyHandled = true;
        this.rememberState(0);
        int[] player = this.spriteArray[0];
        // While dying, only the quit keys work; they also reach the quit case below.
        if (player[5] == 8) {
            if (this.lastKey != -4 && this.lastKey != KEY_POUND) {
                return;
            }

            this.quitRequested = true;
            this.running = false;
        }

        // On the result screens any key acts as the select code -26.
        if (this.levelDone || this.gameOver) {
            if (this.lastKey == 0) {
                return;
            }

            this.lastKey = -26;
        }

        switch (this.lastKey) {
            case -62:
            case KEY_NUM6:
                if (this.freeCamera) {
                    this.scrollView(this.camStep, 0);
                    return;
                }

                if (player[5] == 8) {
                    return;
                }

                // Turning only changes facing and starts the camera ease; the step comes on a
                // later frame.
                if (player[6] == 0) {
                    this.viewDirty = true;
                    player[5] = 1;
                    player[6] = 1;
                } else if (player[5] != 5 && player[15] == 0) {
                    player[5] = 1;
                    player[6] = 1;
                    this.pushSpriteRight(0);
                }

                // A direction key after a hanging climb starts state 12.
                if (this.hanging) {
                    this.hanging = false;
                    player[5] = 12;
                    player[13] = 0;
                }
                return;
            case -61:
            case KEY_NUM4:
                if (this.freeCamera) {
                    this.scrollView(-this.camStep, 0);
                    return;
                }

                if (player[5] == 8) {
                    return;
                }

                if (player[6] == 1) {
                    this.viewDirty = true;
                    player[5] = 1;
                    player[6] = 0;
                } else if (player[5] != 5 && player[15] == 0) {
                    player[5] = 1;
                    player[6] = 0;
                    this.pushSprite(0);
                }

                if (this.hanging) {
                    this.hanging = false;
                    player[5] = 12;
                    player[13] = 0;
                }
                return;
            case -60:
            case KEY_NUM8:
                if (this.freeCamera) {
                    this.scrollView(0, this.camStep);
                    return;
                }

                if (player[5] != 3 && !this.onLift) {
                    if (this.hanging) {
                        this.hanging = false;
                        player[5] = 12;
                        player[13] = 0;
                        break;
                    }

                    // Climbing down or looking down is possible only while standing exactly on the
                    // ground.
                    if (this.groundDistance(player[3], player[4]) == 0) {
                        // Tile 22 under the player does not allow climbing down.
                        if (TextMenu.toUnsigned(this.mapGrid[player[2]][player[1]]) != 22 && this.tryClimb()) {
                            player[5] = 11;
                            player[13] = 0;
                            break;
                        }

                        // State 2 makes updateViewY move the view down so more of the area below
                        // shows.
                        this.climbing = true;
                        player[5] = 2;
                        player[13] = 0;
                    }
                }
                return;
            case -59:
            case KEY_NUM2:
                if (this.freeCamera) {
                    this.scrollView(0, -this.camStep);
                    return;
                }

                if (this.hanging) {
                    player[5] = 10;
                    player[13] = 0;
                    this.hanging = false;
                    return;
                }

                // Up: no ledge found means hop, a ledge two rows up means a direct pull-up (state
                // 10), and a higher ledge means the climb (state 9).
                this.pickedRow = this.findLandingRow();
                if (this.pickedRow == this.climbRows - 1) {
                    // Hopping needs something to stand on: a surface, a crumbling platform or a
                    // moving platform.
                    if (player[5] != 3 && this.mapGrid.length > player[2] && (this.collisionTable[6][TextMenu.toUnsigned(this.mapGrid[player[2]][player[1]])] != 0
                            || this.spriteArray[this.occupancy[player[2]][player[1]]] != null && this.spriteArray[this.occupancy[player[2]][player[1]]][0] == 7 || this.onLift)) {
                        player[5] = 3;
                        player[13] = 0;
                        this.doHop();
                        this.onLift = false;
                    }
                } else if (this.pickedRow == 2) {
                    player[3] = this.landingXPix;
                    if (player[6] == 0) {
                        player[3] += this.tileStepX;
                    }

                    player[4] = this.landingY + 50 * uiScale;
                    player[5] = 10;
                    player[13] = 0;
                } else if (player[5] != 9 && player[5] != 3) {
                    player[5] = 9;
                    player[13] = 0;
                }

                // Clearing the key makes holding up act once, not every frame.
                this.lastKey = 0;
                return;
            case -26:
            case -1:
            case KEY_NUM5:
                if (this.freeCamera) {
                    this.freeCamera = !this.freeCamera;
                    this.lastKey = 0;
                    return;
                }

                // After the last stage, select shows the credits dialog and then returns to the
                // main menu.
                if (this.gameOver) {
                    this.gameOver = false;
                    TextMenu.fontImage = this.plainFont;
                    this.running = false;
                    this.creditsMode = true;
                    this.screenState = 5;
                    TextMenu.setupDialog("credit", this.levelWidth, 0, 0, this.screenW, this.screenH, false, false, 15473, 5271224, 8176383, null, null);
                    TextMenu.runLoop(true);
                    TextMenu.releaseText();
                    this.creditsMode = false;
                    this.inMenu = true;
                    this.screenState = 0;
                    return;
                }

                // After a finished stage, select loads the next stage, saves settings when it
                // raises the reached stage, and autosaves the new stage.
                if (this.levelDone) {
                    if (this.stageCount > this.stage) {
                        this.stage++;
                        if (this.stage > this.reachedStage) {
                            this.reachedStage = this.stage;
                            this.saveState(true, false);
                        }

                        this.startLevel(this.stage);
                        this.saveState(false, false);
                    } else {
                        this.gameOver = true;
                    }

                    this.levelDone = false;
                    TextMenu.fontImage = this.plainFont;
                    resumeSound();
                    return;
                }

                // An attack already in progress keeps running; this leaves the switch without
                // resetting the state.
                if (player[5] >= 5 && player[5] <= 7 && player[13] != 0) {
                    break;
                }

                if (this.hanging) {
                    return;
                }

                if (soundOn) {
                    playSound(5);
                }

                // One of the three attack states, 5 to 7, is picked at random.
                player[5] = 5 + TextMenu.absInt(this.random.nextInt()) % 3;
                player[13] = 0;
                this.lastKey = 0;
                return;
            case -4:
            case KEY_POUND:
                this.quitRequested = true;
                this.running = false;
                return;
            case KEY_STAR:
                this.freeCamera = !this.freeCamera;
                this.lastKey = 0;
                return;
            case KEY_NUM0:
                return;
            case KEY_NUM1:
                if (this.freeCamera) {
                    this.scrollView(-this.camStep, -this.camStep);
                    return;
                }

                // With the cheat on, key 1 steps the frame override up to frameOverrideMax and then
                // wraps to 0.
                if (this.allStagesOpen) {
                    if (this.frameOverride < this.frameOverrideMax) {
                        this.frameOverride++;
                        break;
                    }

                    this.frameOverride = 0;
                }
                return;
            case KEY_NUM3:
                if (this.freeCamera) {
                    this.scrollView(this.camStep, -this.camStep);
                    return;
                }

                if (this.allStagesOpen) {
                    this.frameOverride = -1;
                }
                return;
            case KEY_NUM7:
                if (this.freeCamera) {
                    this.scrollView(-this.camStep, this.camStep);
                    return;
                }
                break;
            case KEY_NUM9:
                if (this.freeCamera) {
                    this.scrollView(this.camStep, this.camStep);
                    return;
                }
                break;
            default:
                // With no key, the player returns to idle unless a scripted, dying or attack state
                // must finish.
                if (player[5] != 11 && player[5] != 10 && player[5] != 9 && player[5] != 8 && player[5] != 3 && (player[5] < 5 || player[5] > 7)) {
                    player[5] = 0;
                }
                break;
        }
    }

    /**
     * During the title prompt, once TextMenu's fade has finished, the first key chooses sound: the
     * right-hand keys switch it off, the left-hand and select keys switch it on, and the key is
     * then consumed. Afterwards keys go to TextMenu in dialogs and menus and to lastKey during
     * play.
     */
    protected final void keyPressed(int keyCode) {
        if (this.awaitingKey && keyCode != 0 && TextMenu.fadeFrame >= TextMenu.fadeSteps) {
            switch (keyCode) {
                case -62:
                case -4:
                case KEY_NUM6:
                    soundOn = false;
                    this.awaitingKey = false;
                    keyCode = 0;
                    break;
                case -61:
                case -26:
                case -1:
                case KEY_NUM4:
                    soundOn = true;
                    this.awaitingKey = false;
                    keyCode = 0;
                    break;
                default:
                    break;
            }
        }

        if (this.creditsMode) {
            TextMenu.onKeyPressed(keyCode);
            return;
        }

        if (!this.inMenu && !this.quitRequested) {
            this.lastKey = keyCode;
            this.keyHandled = false;
            return;
        }

        TextMenu.setKey(keyCode);
    }

    /**
     * During play, a key that handleInput has already seen is cleared at once; otherwise
     * keyReleasedFlag makes the game loop clear it after one pass, so a tap shorter than a frame
     * still acts once.
     */
    protected final void keyReleased(int keyCode) {
        if (!this.inMenu && !this.quitRequested) {
            if (this.keyHandled) {
                this.lastKey = 0;
                return;
            }

            this.keyReleasedFlag = true;
            return;
        }

        TextMenu.releaseKey();
    }

    /**
     * Reads eleven bytes per tile; pixel fields are scaled by uiScale, the flag fields 7, 8 and 10
     * are not.
     */
    private void loadCollisionTable() {
        int offset = 0;
        byte[] data = TextMenu.readResource("cc" + this.tileSet, 0, 11 * this.tileCountSet);
        this.collisionTable = new short[11][this.tileCountSet];

        for (int tile = 0; tile < this.tileCountSet; tile++) {
            this.collisionTable[0][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[1][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[2][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[3][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[4][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[5][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[6][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[7][tile] = data[offset++];
            this.collisionTable[8][tile] = data[offset++];
            this.collisionTable[9][tile] = (short) (data[offset++] * uiScale);
            this.collisionTable[10][tile] = data[offset++];
        }
    }

    private void loadTerrain() {
        int offset = 0;
        // Reads tileRows frames of spriteRowCount values, five (dx, dy, part) triples each.
        byte[] data = TextMenu.readResource("ca", 0, this.tileRows * this.spriteRowCount);
        this.terrainTable = new short[this.tileRows][this.spriteRowCount];

        for (int frame = 0; frame < this.tileRows; frame++) {
            for (int field = 0; field < this.spriteRowCount; field++) {
                // Every third value is a part id and is not scaled.
                if ((field + 1) % 3 == 0) {
                    this.terrainTable[frame][field] = data[offset];
                } else {
                    this.terrainTable[frame][field] = (short) (data[offset] * uiScale);
                }

                offset++;
            }
        }
    }

    /**
     * Reads parts 1 to objectCount into columns 1 and up; column 0 stays zero, matching
     * drawSprite's use of part 0 as nothing to draw.
     */
    private void loadObjectTable() {
        int offset = 0;
        byte[] data = TextMenu.readResource("cu", 0, this.objectCount * this.objectFields);
        this.objectTable = new short[this.objectFields][this.objectCount + 1];

        for (int object = 1; object < this.objectCount + 1; object++) {
            // Parts 103 to 109 keep their geometry unscaled.
            if (object >= 103 && object <= 109) {
                this.objectTable[0][object] = data[offset++];
                this.objectTable[1][object] = data[offset++];
                this.objectTable[2][object] = data[offset++];
                this.objectTable[3][object] = data[offset++];
                this.objectTable[4][object] = data[offset++];
                this.objectTable[5][object] = data[offset++];
            } else {
                this.objectTable[0][object] = (short) (data[offset++] * uiScale);
                this.objectTable[1][object] = (short) (data[offset++] * uiScale);
                this.objectTable[2][object] = (short) (data[offset++] * uiScale);
                this.objectTable[3][object] = (short) (data[offset++] * uiScale);
                this.objectTable[4][object] = (short) (data[offset++] * uiScale);
                this.objectTable[5][object] = (short) (data[offset++] * uiScale);
            }

            // Row 6 is the unit image index and is never scaled.
            this.objectTable[6][object] = data[offset++];
        }
    }

    /**
     * Reads per-type stats and animation data; only fields 1 to 4 are pixel sizes and get scaled.
     */
    private void loadAnimTable() {
        int offset = 0;
        byte[] data = TextMenu.readResource("mua", 0, this.animCount * this.animRows);
        this.spriteTable = new short[this.animCount][this.animRows];

        for (int type = 0; type < this.animCount; type++) {
            for (int field = 0; field < this.animRows; field++) {
                if (field >= 1 && field <= 4) {
                    this.spriteTable[type][field] = (short) (data[offset] * uiScale);
                } else {
                    this.spriteTable[type][field] = data[offset];
                }

                offset++;
            }
        }
    }

    /**
     * Returns the source unchanged at uiScale 1; otherwise it finds the transparent pixels as
     * makeOutlined does and repeats each pixel into a uiScale x uiScale block, so a 10 x 8 image
     * becomes 20 x 16 at scale 2.
     */
    private static Image makeScaledImage(Image source) {
        if (uiScale <= 1) {
            return source;
        } else {
            int width = source.getWidth();
            int height = source.getHeight();
            Image onBlack = Image.createImage(width, height);
            Image onWhite = Image.createImage(width, height);
            Graphics graphics = onBlack.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(source, 0, 0, 20);
            graphics = onWhite.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(source, 0, 0, 20);
            int scaledWidth = width * uiScale;
            int scaledHeight = height * uiScale;
            int[] blackPixels = new int[width * height];
            onBlack.getRGB(blackPixels, 0, width, 0, 0, width, height);
            int[] whitePixels = new int[width * height];
            onWhite.getRGB(whitePixels, 0, width, 0, 0, width, height);

            for (int index = 0; index < blackPixels.length; index++) {
                if ((blackPixels[index] & 16777215) <= 2105376 && (whitePixels[index] & 16777215) >= 14671839) {
                    blackPixels[index] = 0;
                }
            }

            int[] result = new int[scaledWidth * scaledHeight];
            int targetRow = 0;

            for (int row = 0; row < height; row++) {
                for (int repeatY = 0; repeatY < uiScale; repeatY++) {
                    int targetColumn = 0;

                    for (int column = 0; column < width; column++) {
                        for (int repeatX = 0; repeatX < uiScale; repeatX++) {
                            result[(targetRow + repeatY) * scaledWidth + targetColumn + repeatX] = blackPixels[row * width + column];
                        }

                        targetColumn += uiScale;
                    }
                }

                targetRow += uiScale;
            }

            return Image.createRGBImage(result, scaledWidth, scaledHeight, true);
        }
    }

    /**
     * Eases camY towards a target by camStep per frame: with the player in state 2 the feet sit a
     * fifth down the screen, otherwise four fifths down. It is frozen during the death rise.
     */
    private void updateViewY() {
        if (this.deathTimer != 0) {
            return;
        }

        // Leaving state 2 (field 16 still holds 2) starts the ease back and stops centerCamera
        // from jumping there.
        if (this.spriteArray[0][16] == 2 && this.spriteArray[0][5] != 2) {
            this.descending = true;
            this.climbing = false;
        }

        int target;
        if (this.spriteArray[0][5] == 2) {
            target = this.spriteArray[0][4] - this.camMarginY;
        } else {
            target = this.spriteArray[0][4] - (this.screenH - this.camMarginY);
        }

        if (target < 0) {
            target = 0;
        }

        if (target > this.mapRows * this.rowPixelH - this.screenH) {
            target = this.mapRows * this.rowPixelH - this.screenH;
        }

        int distance = target - this.camY;
        if (TextMenu.absInt(distance) < this.camStep) {
            this.camY = target;
            this.descending = false;
        } else if (distance < 0) {
            this.camY -= this.camStep;
        } else {
            this.camY += this.camStep;
        }

        this.tileCamY = this.camY / this.rowPixelH;
        this.updateScrollScale();
    }

    /**
     * Finds moving platforms (types 6 and 17) under the player's foot x and lower quarter, lifts
     * the player onto them and marks onLift, which stops the fall and the hop and plays a sound
     * on first contact only.
     */
    private void checkHazards() {
        if (this.spriteArray[0][5] == 8) {
            return;
        }

        this.onLift = false;
        int playerX = this.spriteArray[0][3];
        int playerTop = this.spriteArray[0][4] - (this.spriteArray[0][8] >> 2);
        int playerBottom = this.spriteArray[0][4];

        for (int index = this.spriteCount; index < this.spriteArray.length; index++) {
            if (this.spriteArray[index] != null && (this.spriteArray[index][0] == 6 || this.spriteArray[index][0] == 17)) {
                int[] platform = this.spriteArray[index];
                int left = platform[3] - (platform[7] >> 1);
                int right = platform[3] + (platform[7] >> 1);
                int top = platform[4] - platform[8];
                int bottom = platform[4];
                if (left <= playerX && right >= playerX && top <= playerBottom && bottom >= playerTop) {
                    // The player's feet are set half a row above the platform's bottom, so the
                    // player rides along as it moves.
                    this.spriteArray[0][4] = platform[4] - (this.rowPixelH >> 1);
                    this.updateSpriteCell(0);
                    if (!this.viewDirty) {
                        this.centerCamera();
                    }

                    this.onLift = true;
                    this.hasGround = false;
                    if (!this.hitLatch && soundOn) {
                        playSound(2);
                    }

                    this.hitLatch = true;
                    this.falling = false;
                    this.fallDistance = 0;
                    this.spriteArray[0][15] = 0;
                    if (this.spriteArray[0][5] != 1 && (this.spriteArray[0][5] < 5 || this.spriteArray[0][5] > 7)) {
                        this.spriteArray[0][5] = 0;
                    }
                }
            }
        }

        if (!this.onLift) {
            this.hitLatch = false;
        }
    }

    /**
     * Moves sprite index left by its walk step and keeps the move only when the terrain allows it:
     * at the map edge nothing moves, and walkers turn round. On flat ground the step is undone
     * when the ground is more than maxStepUp higher or moveSprite refuses it; a walker turns back
     * from a slope cell, while the player may walk onto it.
     */
    private void pushSprite(int index) {
        if (this.spriteArray[index][3] - this.spriteArray[index][9] - (this.spriteArray[index][7] >> 1) < 0) {
            if (index != 0) {
                this.spriteArray[index][6] = 1;
            }

            return;
        }

        this.spriteArray[index][3] -= this.spriteArray[index][9];
        this.updateSpriteCell(index);
        int distance = this.groundDistance(this.spriteArray[index][3], this.spriteArray[index][4]);
        if (this.mapGrid.length > this.spriteArray[index][2] && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[index][2]][this.spriteArray[index][1]])] != 2) {
            // A negative distance means the ground ahead is higher; beyond -maxStepUp it is a
            // wall.
            if (distance < -this.maxStepUp || !this.moveSprite(index)) {
                this.spriteArray[index][3] += this.spriteArray[index][9];
                this.updateSpriteCell(index);
                return;
            }
        } else if (index != 0) {
            this.spriteArray[index][6] = 1;
            this.spriteArray[index][3] += this.spriteArray[index][9];
            this.updateSpriteCell(index);
            return;
        }

        // Small rises and drops are absorbed by moving the feet onto the ground, for example a
        // distance of -6 lifts the sprite 6 pixels; during a fall gravity handles it.
        if (distance < this.maxStepUp && !this.falling) {
            this.spriteArray[index][4] += distance;
        }

        this.updateSpriteCell(index);
        if (index == 0 && !this.viewDirty && !this.descending) {
            this.centerCamera();
        }
    }

    /**
     * Moves the camera by the given amounts and clamps it to the map, used by free camera mode and
     * the goal pan.
     */
    private void scrollView(int dx, int dy) {
        this.camX += dx;
        this.camY += dy;
        if (this.camX < 0) {
            this.camX = 0;
        }

        if (this.camY < 0) {
            this.camY = 0;
        }

        if (this.camX + this.screenW > this.mapGrid[0].length * this.tileStepX) {
            this.camX = this.mapGrid[0].length * this.tileStepX - this.screenW;
        }

        if (this.camY + this.screenH > this.mapGrid.length * this.rowPixelH) {
            this.camY = this.mapGrid.length * this.rowPixelH - this.screenH;
        }

        this.updateScrollScale();
        this.tileCamX = this.camX / this.tileStepX;
        this.tileCamY = this.camY / this.rowPixelH;
    }

    /**
     * After the three rectangle frames, the life icon drifts left and up or down by lifeDelta; at
     * fadeFrames the wipe ends.
     */
    private void updateEffectTimer() {
        if (this.effectTimer >= 3) {
            this.wipeX -= this.lifeStepX;
            this.wipeY += this.lifeStepY * this.lifeDelta;
        }

        if (this.effectTimer == this.fadeFrames) {
            this.effectTimer = 0;
            this.wiping = false;
        }

        this.effectTimer++;
    }

    /**
     * Moves each live projectile by its velocity and frees any that leave the visible area.
     */
    private void updateEffects() {
        for (int slot = 0; slot < this.effectTable.length; slot++) {
            if (this.effectTable[slot][0] != 0) {
                this.effectTable[slot][1] += this.effectTable[slot][3];
                this.effectTable[slot][2] += this.effectTable[slot][4];
                if (this.effectTable[slot][1] < this.camX || this.effectTable[slot][1] > this.camX + this.screenW || this.effectTable[slot][2] < this.camY || this.effectTable[slot][2] > this.camY + this.screenH) {
                    this.effectTable[slot][0] = 0;
                    this.effectCount--;
                }
            }
        }
    }

    /**
     * Mirror of pushSprite for moving right; at the right map edge walkers turn to face left.
     */
    private void pushSpriteRight(int index) {
        if (this.spriteArray[index][3] + this.spriteArray[index][9] + (this.spriteArray[index][7] >> 1) > this.mapGrid[0].length * this.tileStepX) {
            if (index != 0) {
                this.spriteArray[index][6] = 0;
            }

            return;
        }

        this.spriteArray[index][3] += this.spriteArray[index][9];
        this.updateSpriteCell(index);
        int distance = this.groundDistance(this.spriteArray[index][3], this.spriteArray[index][4]);
        if (this.mapGrid.length > this.spriteArray[index][2] && this.collisionTable[8][TextMenu.toUnsigned(this.mapGrid[this.spriteArray[index][2]][this.spriteArray[index][1]])] != 2) {
            if (distance < -this.maxStepUp || !this.moveSprite(index)) {
                this.spriteArray[index][3] -= this.spriteArray[index][9];
                this.updateSpriteCell(index);
                return;
            }
        } else if (index != 0) {
            this.spriteArray[index][6] = 0;
            this.spriteArray[index][3] -= this.spriteArray[index][9];
            this.updateSpriteCell(index);
            return;
        }

        if (distance < this.maxStepUp && !this.falling) {
            this.spriteArray[index][4] += distance;
        }

        this.updateSpriteCell(index);
        if (index == 0 && !this.viewDirty && !this.descending) {
            this.centerCamera();
        }
    }

    /**
     * After the flash frames the collected icon drifts right and up; at fadeFrames it joins
     * bonusList. When the last bonus arrives, the pan step to the goal is computed, for example a
     * goal 300 pixels right of centre with goalPanFrames 10 gives 30 pixels per frame.
     */
    private void updateBonusFlash() {
        if (this.flashTimer >= 3) {
            this.bonusX += this.bonusStepX;
            this.bonusY -= this.bonusStepY;
        }

        if (this.flashTimer == this.fadeFrames) {
            this.flashTimer = 0;
            this.bonusFlash = false;
            this.bonusList[this.bonusCount] = this.bonusType;
            this.bonusCount++;
            if (this.bonusCount == this.bonusTotal) {
                this.bonusDone = true;
                this.panStepX = (this.goalX - this.camX - this.screenMidX) / this.goalPanFrames;
                this.panStepY = (this.goalY - this.camY - this.screenMidY) / this.goalPanFrames;
            }
        }

        this.flashTimer++;
    }

    /**
     * Advances each sprite's animation frame and handles the end of each sequence: looping states
     * restart, states 2 and 8 hold their last frame, and attack states 5 to 7 return to idle. The
     * player is skipped while hopping, while in a walking hop and while hanging after a climb.
     */
    private void updateFrames() {
        int first = 0;
        if (this.spriteArray[0][5] == 3 || this.spriteArray[0][5] == 1 && this.spriteArray[0][15] != 0 || this.hanging) {
            first = 1;
        }

        for (int index = first; index < this.spriteArray.length; index++) {
            // While the player is in a pull-up, climb-down or attack state, no sprite advances on
            // the frame that state began, so its frame 0 is shown at least once.
            if (this.spriteArray[index] != null && (this.spriteArray[0][5] == this.spriteArray[0][16] || this.spriteArray[0][5] != 11 && this.spriteArray[0][5] != 10 && (this.spriteArray[0][5] < 5 || this.spriteArray[0][5] > 7))) {
                this.spriteArray[index][13]++;
                // The frame count of the sprite's current state is spriteTable field (state << 1)
                // + 8.
                if (this.spriteArray[index][13] >= this.spriteTable[this.spriteArray[index][0]][(this.spriteArray[index][5] << 1) + 8]) {
                    if (this.spriteArray[index][5] != 2 && this.spriteArray[index][5] != 8) {
                        this.spriteArray[index][13] = 0;
                    } else {
                        this.spriteArray[index][13]--;
                    }

                    if (this.spriteArray[index][5] >= 5 && this.spriteArray[index][5] <= 7) {
                        this.spriteArray[index][5] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the screen selected by screenState; in the game scene the debug flag adds the frame
     * timings.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (this.screenState) {
                case 0:
                    TextMenu.drawBackground(graphics);
                    break;
                case 1:
                    this.drawScene(graphics);
                    if (this.debug) {
                        graphics.setFont(this.hudFont);
                        graphics.setColor(-16777216);
                        graphics.drawString("P: " + this.renderMs, 0, 0, 20);
                        graphics.drawString("M: " + this.paintMs, 0, 20, 20);
                        break;
                    }

                    return;
                case 2:
                    TextMenu.drawHeader(graphics);
                    return;
                case 3:
                    graphics.drawImage(this.splashImage, this.screenMidX, this.screenMidY, 3);
                    break;
                case 4:
                    TextMenu.drawMenu(graphics);
                    break;
                case 5:
                    TextMenu.drawList(graphics);
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the life icon (part 89) at bottom left and beside it the lives digit, picked by
     * shifting the digit strip under a one-digit clip: with 6-pixel digits and 3 lives the strip
     * moves 18 pixels left.
     */
    private final void drawHud(Graphics graphics) {
        this.drawSprite(graphics, 89, 5, this.screenH - 5, true);
        graphics.setClip(7 + this.objectTable[2][89], this.screenH - this.digitHeight - 7, this.digitWidth, this.digitHeight);
        graphics.drawImage(this.digitsImage, 7 + this.objectTable[2][89] - this.digitWidth * this.lives, this.screenH - 7, 36);
    }

    /**
     * Draws the layers in order so each covers the previous: background and tiles, sprites and
     * projectiles, the health bar and score, lives, then the wipe, flash and bonus overlays, and
     * finally the result panel.
     */
    private void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, this.screenW, this.screenH);
        this.drawBackground(graphics);
        this.drawSprites(graphics);
        this.drawScoreBar(graphics);
        this.drawHud(graphics);
        if (this.wiping) {
            this.drawEntryWipe(graphics);
        }

        if (this.bonusFlash) {
            this.drawExitWipe(graphics);
        }

        if (this.bonusCount >= 1) {
            this.drawBonusList(graphics);
        }

        if (this.freeCamera) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            graphics.setColor(-65536);
            graphics.drawRect(0, 0, this.screenW - 1, this.screenH - 1);
        }

        if (this.levelDone || this.gameOver) {
            // The result screen draws part 85 at the column pushRecent stored for each row.
            for (int row = 0; row < this.visibleRows; row++) {
                if (this.recentStages[row] != 0) {
                    this.drawSprite(graphics, 85, (this.recentStages[row] - 1) * this.tileStepX, row * this.rowPixelH, true);
                }
            }

            graphics.setColor(-16777216);
            graphics.fillRect(this.screenW - this.scoreWidth >> 1, this.screenMidY - TextMenu.getLineHeight() - 5, this.scoreWidth + 2, (TextMenu.getLineHeight() << 1) + 14);
            graphics.setColor(-1);
            graphics.drawRect((this.screenW - this.scoreWidth >> 1) - 1, this.screenMidY - TextMenu.getLineHeight() - 6, this.scoreWidth + 3, (TextMenu.getLineHeight() << 1) + 15);
            TextMenu.drawString(graphics, this.textTable[3][1], this.screenMidX, this.screenMidY, 33);
            if (this.levelDone) {
                TextMenu.drawString(graphics, this.textTable[3][0], this.screenMidX, this.screenMidY + TextMenu.getLineHeight(), 33);
                return;
            }

            TextMenu.drawString(graphics, this.textTable[3][2], this.screenMidX, this.screenMidY + TextMenu.getLineHeight(), 33);
        }
    }

    /**
     * Draws the health bar with its red filled part and black remainder inside two outlines, then
     * the score as eight digits with leading zeros through the digit strip, 1500 showing as
     * 00001500; each digit overlaps the previous one by a pixel.
     */
    private final void drawScoreBar(Graphics graphics) {
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.setColor(-65536);
        graphics.fillRect(5, 15, this.healthBarWidth, 2);
        graphics.setColor(-16777216);
        graphics.fillRect(5 + this.healthBarWidth, 15, this.healthBarFull - this.healthBarWidth, 2);
        graphics.drawRect(3, 13, this.healthBarFull + 3, 5);
        graphics.setColor(-1);
        graphics.drawRect(4, 14, this.healthBarFull + 1, 3);
        int remaining = this.score;
        int divisor = 10000000;
        int x = 0;

        while (divisor >= 1) {
            int digit = remaining / divisor;
            remaining -= digit * divisor;
            graphics.setClip(3 + x, 11 - this.digitHeight, this.digitWidth, this.digitHeight);
            graphics.drawImage(this.digitsImage, 3 + x - this.digitWidth * digit, 11, 36);
            divisor /= 10;
            x += this.digitWidth - 1;
        }
    }

    /**
     * Draws the collected bonus icons from the right edge leftwards, newest first, each centred
     * vertically on a band as tall as part 100, since drawSprite places y at the part's bottom.
     */
    private final void drawBonusList(Graphics graphics) {
        int x = this.screenW - (this.objectTable[2][this.bonusList[this.bonusCount - 1] + 87] + 3);
        int y = (this.objectTable[3][100] + this.objectTable[3][this.bonusList[this.bonusCount - 1] + 87] >> 1) + 3;

        for (int index = this.bonusCount - 1; index >= 0; index--) {
            this.drawSprite(graphics, this.bonusList[index] + 87, x, y, true);
            if (index > 0) {
                x -= this.objectTable[2][this.bonusList[index - 1] + 87] + 3;
                y = (this.objectTable[3][100] + this.objectTable[3][this.bonusList[index - 1] + 87] >> 1) + 3;
            }
        }
    }

    /**
     * Paints the background (black for the later stages, otherwise by style), then every visible
     * tile cell from the camera's tile origin, shifted by the camera's offset within the first
     * tile: camX 45 with 20-pixel tiles gives tileCamX 2 and an offset of -5.
     */
    private final void drawBackground(Graphics graphics) {
        int offsetX = this.tileCamX * this.tileStepX - this.camX;
        int offsetY = this.tileCamY * this.rowPixelH - this.camY;
        if (this.stage > this.darkStageMax) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, this.screenW, this.screenH);
        } else {
            switch (this.backgroundDetail) {
                case 0:
                    graphics.setColor(-5635841);
                    graphics.fillRect(0, 0, this.screenW, this.screenH);
                    break;
                case 2:
                    graphics.setClip(0, 0, this.screenW, this.screenH);
                    if (this.stage <= this.firstBgStage) {
                        graphics.drawImage(this.bgImageA, -this.camPixX, -this.camPixY, 20);
                        break;
                    }

                    if (this.stage <= this.secondBgStage) {
                        graphics.drawImage(this.bgImageB, -this.camPixX, -this.camPixY, 20);
                    }
                    break;
                default:
                    break;
            }
        }

        for (int row = 0; row < this.visibleRows; row++) {
            if (row + this.tileCamY < this.mapGrid.length) {
                for (int column = 0; column < this.visibleCols; column++) {
                    if (column + this.tileCamX < this.mapGrid[0].length) {
                        // Style 1 draws the row's gradient strip under each tile.
                        if (this.backgroundDetail == 1 && this.stage <= this.darkStageMax) {
                            graphics.drawImage(this.gradientImages[row + this.tileCamY], offsetX + column * this.tileStepX, offsetY + row * this.rowPixelH, 20);
                        }

                        this.drawTile(graphics, this.mapGrid[row + this.tileCamY][column + this.tileCamX], offsetX + column * this.tileStepX, offsetY + row * this.rowPixelH);
                    }
                }
            }
        }

        // Debug option that outlines every visible cell.
        if (this.showGrid) {
            for (int row = 0; row < this.visibleRows; row++) {
                if (row + this.tileCamY < this.mapGrid.length) {
                    for (int column = 0; column < this.visibleCols; column++) {
                        if (column + this.tileCamX < this.mapGrid[0].length) {
                            graphics.setColor(0);
                            graphics.drawRect(offsetX + column * this.tileStepX, offsetY + row * this.rowPixelH, this.tileStepX, this.rowPixelH);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one tile through a clip: row 10 chooses the sheet (negative means nothing), rows 2 and
     * 3 give the clip size, rows 4 and 5 its offset, and rows 0 and 1 the sheet position that is
     * shifted under it. Tiles entirely off screen are skipped.
     */
    private void drawTile(Graphics graphics, int tile, int x, int y) {
        int id = TextMenu.toUnsigned((byte) tile);
        if (this.collisionTable[10][id] < 0) {
            return;
        }

        if (x + this.collisionTable[2][id] + this.collisionTable[4][id] < 0 || y + this.collisionTable[3][id] + this.collisionTable[5][id] < 0 || x >= this.screenW || y >= this.screenH) {
            return;
        }

        graphics.setClip(x + this.collisionTable[4][id], y + this.collisionTable[5][id], this.collisionTable[2][id], this.collisionTable[3][id]);
        graphics.drawImage(this.tileImages[this.collisionTable[10][id]], x - this.collisionTable[0][id] + this.collisionTable[4][id], y - this.collisionTable[1][id] + this.collisionTable[5][id], 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Frames 1 to 3 of the pickup wipe fill centred rectangles of three quarters, a half and a
     * quarter of the screen; later frames draw the moving life icon.
     */
    private final void drawEntryWipe(Graphics graphics) {
        if (this.effectTimer <= 3) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            graphics.setColor(11544576);
            switch (this.effectTimer) {
                case 1:
                    graphics.fillRect(this.screenW >> 3, this.screenH >> 3, this.screenW - (this.screenW >> 2), this.screenH - (this.screenH >> 2));
                    return;
                case 2:
                    graphics.fillRect(this.screenMidX >> 1, this.screenMidY >> 1, this.screenMidX, this.screenMidY);
                    return;
                case 3:
                    graphics.fillRect((this.screenMidX >> 1) + (this.screenMidX >> 2), (this.screenMidY >> 1) + (this.screenMidY >> 2), this.screenMidX >> 1, this.screenMidY >> 1);
                    break;
                default:
                    break;
            }

            return;
        }

        this.drawSprite(graphics, 89, this.wipeX, this.wipeY, true);
    }

    /**
     * Same frame scheme as drawEntryWipe, in white, then the collected bonus icon.
     */
    private final void drawExitWipe(Graphics graphics) {
        if (this.flashTimer <= 3) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            graphics.setColor(-1);
            switch (this.flashTimer) {
                case 1:
                    graphics.fillRect(this.screenW >> 3, this.screenH >> 3, this.screenW - (this.screenW >> 2), this.screenH - (this.screenH >> 2));
                    return;
                case 2:
                    graphics.fillRect(this.screenMidX >> 1, this.screenMidY >> 1, this.screenMidX, this.screenMidY);
                    return;
                case 3:
                    graphics.fillRect((this.screenMidX >> 1) + (this.screenMidX >> 2), (this.screenMidY >> 1) + (this.screenMidY >> 2), this.screenMidX >> 1, this.screenMidY >> 1);
                    break;
                default:
                    break;
            }

            return;
        }

        this.drawSprite(graphics, this.bonusType + 87, this.bonusX, this.bonusY, true);
    }

    /**
     * Draws a part by clipping its rectangle out of its unit image; facing left uses the mirrored
     * image with the source x reflected, for example a region at x 10 and 20 wide in a 100-pixel
     * image is found at x 70 in the mirror.
     */
    public final void drawSprite(Graphics graphics, int part, int x, int y, boolean facingRight) {
        int id = TextMenu.toUnsigned((byte) part);
        if (id == 0) {
            return;
        }

        // Shadow under the player's feet while airborne.
        if ((id >= 5 && id <= 9 || id == 22) && !this.hasGround) {
            graphics.setColor(-16777216);
            graphics.fillRect(x, this.spriteArray[0][4] - this.camY - 3, this.objectTable[2][id], 3);
            graphics.fillRect(x - 1, this.spriteArray[0][4] - this.camY - 2, this.objectTable[2][id] + 2, 1);
        }

        int top = y - this.objectTable[3][id];
        int imageOffset = 0;
        int sourceX = this.objectTable[0][id];
        if (!facingRight) {
            // The mirrored images follow the originals in unitImages, unitCount slots later.
            imageOffset = this.unitCount;
            sourceX = this.unitImages[this.objectTable[6][id] + this.unitCount].getWidth() - this.objectTable[0][id] - this.objectTable[2][id];
        }

        graphics.setClip(x + this.objectTable[4][id], top + this.objectTable[5][id], this.objectTable[2][id], this.objectTable[3][id]);
        graphics.drawImage(this.unitImages[this.objectTable[6][id] + imageOffset], x - sourceX + this.objectTable[4][id], top - this.objectTable[1][id] + this.objectTable[5][id], 20);
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }

    /**
     * Draws every sprite near the view from the last slot down, so the player in slot 0 is drawn
     * on top, and then every projectile as part 62.
     */
    private final void drawSprites(Graphics graphics) {
        for (int index = this.spriteArray.length - 1; index >= 0; index--) {
            if (this.spriteArray[index] != null) {
                int[] sprite = this.spriteArray[index];
                if (this.camX <= sprite[3] + sprite[7] && this.camX + this.screenW >= sprite[3] - sprite[7] && this.camY <= sprite[4] + sprite[8] && this.camY + this.screenH >= sprite[4] - (sprite[8] << 1)) {
                    short[] anim = this.spriteTable[sprite[0]];
                    // Frame = base frame + state offset (field (state << 1) + 7) + the current
                    // animation frame.
                    int frame = anim[0] + anim[(sprite[5] << 1) + 7] + sprite[13];
                    if (this.frameOverride >= 0) {
                        frame = anim[0] + this.frameOverride;
                    }

                    int frameId = TextMenu.toUnsigned((byte) frame);
                    int partCount = this.spriteRowCount / 3;

                    for (int partIndex = 0; partIndex < partCount; partIndex++) {
                        // Facing left mirrors each part's x offset and moves it left by the part's
                        // width.
                        if (sprite[6] == 0) {
                            this.drawSprite(graphics, this.terrainTable[frameId][partIndex * 3 + 2],
                                    sprite[3] - this.terrainTable[frameId][partIndex * 3] - this.objectTable[2][TextMenu.toUnsigned((byte) this.terrainTable[frameId][partIndex * 3 + 2])] - this.camX,
                                    sprite[4] + this.terrainTable[frameId][partIndex * 3 + 1] - this.camY, false);
                        } else {
                            this.drawSprite(graphics, this.terrainTable[frameId][partIndex * 3 + 2], sprite[3] + this.terrainTable[frameId][partIndex * 3] - this.camX, sprite[4] + this.terrainTable[frameId][partIndex * 3 + 1] - this.camY,
                                    true);
                        }
                    }
                }
            }
        }

        if (this.effectCount != 0) {
            graphics.setColor(65280);

            for (int slot = 0; slot < this.effectTable.length; slot++) {
                if (this.effectTable[slot][0] != 0) {
                    int[] effect = this.effectTable[slot];
                    if (effect[3] < 0) {
                        this.drawSprite(graphics, 62, effect[1] - (effect[5] >> 1) - this.camX, effect[2] - (effect[6] >> 1) - this.camY, false);
                    } else {
                        this.drawSprite(graphics, 62, effect[1] - (effect[5] >> 1) - this.camX, effect[2] - (effect[6] >> 1) - this.camY, true);
                    }
                }
            }
        }
    }

    /**
     * Resolves a contact between the player and a moving sprite. On attack frame 2, an enemy in
     * front loses the player's damage: below zero health it dies and scores, otherwise it shows
     * the hit state 13. Without an attack the enemy starts its own attack (state 5), and at its
     * frame 3, or frame 2 with a one-in-earlyHitOdds roll, the player is hurt.
     */
    private void applyDamage(int index) {
        if (this.spriteArray[0][5] >= 5 && this.spriteArray[0][5] <= 7 && this.spriteArray[0][13] == 2) {
            // The enemy counts as in front when it is on the side the player faces, or at the same
            // x.
            if (this.spriteArray[index][5] != 8
                    && (this.spriteArray[0][6] == 0 && this.spriteArray[0][3] - this.spriteArray[index][3] >= 0 || this.spriteArray[0][6] == 1 && this.spriteArray[0][3] - this.spriteArray[index][3] <= 0)) {
                this.spriteArray[index][11] -= this.spriteArray[0][12];
                if (this.spriteArray[index][11] < 0) {
                    this.spriteArray[index][5] = 8;
                    this.spriteArray[index][13] = 0;
                    if (this.score + 1000 * this.spriteArray[index][0] <= 99999999) {
                        // The reward is 1000 times the stage times the enemy type.
                        this.score += 1000 * this.stage * this.spriteArray[index][0];
                    }
                    return;
                }

                this.spriteArray[index][5] = 13;
                this.spriteArray[index][13] = 0;
            }
            return;
        }

        // Shooters do not melee, and nothing attacks once the level has ended.
        if (this.spriteArray[index][0] != 3 && !this.levelEnd) {
            if (this.spriteArray[index][5] != 5 && this.spriteArray[index][5] != 8) {
                this.spriteArray[index][5] = 5;
                this.spriteArray[index][13] = 0;
                return;
            }

            int roll = TextMenu.absInt(this.random.nextInt()) % this.earlyHitOdds;
            if (this.spriteArray[index][5] == 5 && (this.spriteArray[index][13] == 3 || this.spriteArray[index][13] == 2 && roll == 0) && !this.invincible) {
                this.spriteArray[0][11] -= this.spriteArray[index][12];
                this.loseLife();
                // The early hit on a lucky roll also restarts the enemy's attack.
                if (roll == 0) {
                    this.spriteArray[index][5] = 5;
                    this.spriteArray[index][13] = 0;
                }
            }
        }
    }

    /**
     * A projectile hit frees its slot and hurts the player by the damage stored when it was fired.
     */
    private void removeEffect(int slot) {
        this.effectTable[slot][0] = 0;
        this.effectCount--;
        this.spriteArray[0][11] -= this.effectTable[slot][10];
        this.loseLife();
    }

    /**
     * Applies the effect of touching static object index and reports whether the player's box
     * overlapped it; nothing happens while the player is dying.
     */
    private boolean checkOverlap(int index, int left, int top, int right, int bottom) {
        if (this.spriteArray[index] != null && this.spriteArray[0][5] != 8) {
            int[] sprite = this.spriteArray[index];
            int spriteLeft = sprite[3] - (sprite[7] >> 1);
            int spriteTop = sprite[4] - sprite[8];
            int spriteRight = sprite[3] + (sprite[7] >> 1);
            int spriteBottom = sprite[4];
            if (right >= spriteLeft && spriteRight >= left && bottom >= spriteTop && spriteBottom >= top) {
                // Pickup on the same row: at full health it gives an extra life and the icon
                // drifts down; otherwise it refills health and the icon drifts up.
                if (sprite[0] == 4 && sprite[2] == this.spriteArray[0][2]) {
                    if (soundOn) {
                        playSound(9);
                    }

                    if (this.score + 500 <= 99999999) {
                        this.score += 500 * this.stage;
                    }

                    if (this.maxHealth == this.spriteArray[0][11]) {
                        this.lives++;
                        this.lifeDelta = 1;
                    } else {
                        this.spriteArray[0][11] = this.maxHealth;
                        this.lifeDelta = -1;
                        this.healthBarWidth = this.healthBarFull * this.spriteArray[0][11] / this.maxHealth;
                    }

                    this.spriteArray[index] = null;
                    this.wiping = true;
                    this.wipeX = this.screenMidX;
                    this.wipeY = this.screenMidY;
                }

                // A trap hurts only in animation frame 2.
                if ((sprite[0] == 5 || sprite[0] == 16) && sprite[13] == 2 && !this.invincible) {
                    if (soundOn) {
                        playSound(10);
                    }

                    this.spriteArray[0][11] -= sprite[12];
                    this.loseLife();
                }

                // Touching a trap on the same row restarts its cycle, keeping it in its first
                // two-second phase.
                if ((sprite[0] == 5 || sprite[0] == 16) && sprite[2] == this.spriteArray[0][2]) {
                    this.trapTimes[sprite[15]] = System.currentTimeMillis();
                }

                // Crumbling platforms record the time of first contact; updateTimers then shakes
                // and drops them.
                if (sprite[0] == 7 || sprite[0] == 8 || sprite[0] == 18 || sprite[0] == 19) {
                    this.hasGround = false;
                    if (this.spriteHitTimes[index] == 0L) {
                        if (soundOn && (sprite[0] == 7 || sprite[0] == 18)) {
                            playSound(7);
                        }

                        if (soundOn && (sprite[0] == 8 || sprite[0] == 19)) {
                            playSound(8);
                        }

                        this.spriteHitTimes[index] = System.currentTimeMillis();
                    }
                }

                // Bonus items on the same row score, start the flash and vanish.
                if (sprite[0] >= 9 && sprite[0] <= 13 && sprite[2] == this.spriteArray[0][2]) {
                    if (soundOn) {
                        playSound(9);
                    }

                    if (this.score + 5000 <= 99999999) {
                        this.score += 5000 * this.stage;
                    }

                    this.bonusFlash = true;
                    this.bonusType = sprite[0];
                    this.bonusX = this.screenMidX;
                    this.bonusY = this.screenMidY;
                    this.spriteArray[index] = null;
                }

                // The goal counts only after every bonus is collected; on the last stage it ends
                // the game.
                if (sprite[0] == 14 && this.bonusTotal == this.bonusCount) {
                    if (soundOn) {
                        playSound(4);
                    }

                    if (this.stageCount > this.stage) {
                        this.levelDone = true;
                    } else {
                        this.gameOver = true;
                    }

                    TextMenu.fontImage = this.outlinedFont;
                    this.pushRecent();
                    this.lastKey = 0;
                }

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Drives crumbling platforms from their first contact time: types 7 and 18 dip 2 pixels and
     * rise again in the windows before 250 ms and between 500 and 750 ms, and after a second turn
     * into the falling types 8 and 19. Falling platforms drop crumbleDrop per frame and are removed
     * once that close to the ground.
     */
    private void updateTimers() {
        long now = System.currentTimeMillis();
        for (int index = 0; index < this.spriteHitTimes.length; index++) {
            if (this.spriteArray[index] != null && this.spriteHitTimes[index] != 0L) {
                if (this.spriteArray[index][0] != 8 && this.spriteArray[index][0] != 19) {
                    long elapsed = now - this.spriteHitTimes[index];
                    if (elapsed >= 250L && (elapsed < 500L || elapsed >= 750L) || this.spriteArray[index][16] != 0) {
                        if (elapsed < 1000L && this.spriteArray[index][16] == 1) {
                            this.spriteArray[index][4] -= 2;
                            this.spriteArray[index][16] = 0;
                        } else if (elapsed >= 1000L) {
                            this.spriteHitTimes[index] = 0L;
                            if (this.tileSet == 0) {
                                this.spriteArray[index][0] = 8;
                            } else {
                                this.spriteArray[index][0] = 19;
                            }
                        }
                    } else {
                        this.spriteArray[index][4] += 2;
                        this.spriteArray[index][16] = 1;
                    }
                } else {
                    this.spriteArray[index][4] += this.crumbleDrop;
                    if (this.groundDistance(this.spriteArray[index][3], this.spriteArray[index][4]) < this.crumbleDrop) {
                        this.spriteArray[index] = null;
                    }
                }
            }
        }
    }

    /**
     * Shifts the recent column list up one row and puts a new random column in the last row; it
     * runs every frame on the result screens, so the icons climb the screen.
     */
    private void pushRecent() {
        if (this.recentStages == null) {
            this.recentStages = new int[this.visibleRows];
        }

        int row;
        for (row = 0; row < this.visibleRows - 1; row++) {
            this.recentStages[row] = this.recentStages[row + 1];
        }

        this.recentStages[row] = TextMenu.absInt(this.random.nextInt()) % this.visibleCols + 1;
    }

    /**
     * Runs on every landing: it starts a deferred death, and a fall of painfulFall or more costs
     * health. With rows of 20 the limits are 100 and 160, so a 130-pixel fall costs maxHealth * 30
     * / 60, half the health, while a fall beyond 160 costs a whole life.
     */
    private void checkLanding() {
        if (this.dieOnLanding) {
            this.spriteArray[0][5] = 8;
        }

        if (this.fallDistance >= this.painfulFall && !this.invincible) {
            int excess = this.fallDistance - this.painfulFall;
            if (this.fallDistance >= this.painfulFall && this.fallDistance <= this.deadlyFall) {
                this.spriteArray[0][11] -= this.maxHealth * excess / (this.deadlyFall - this.painfulFall);
            } else {
                this.spriteArray[0][11] = -1;
            }

            this.loseLife();
        }
    }

    /**
     * Scales the camera from map size to the background's spare size: a 300-pixel background on a
     * 176-pixel screen over a 1000-pixel map gives 62 at camX 500.
     */
    private void updateScrollScale() {
        this.camPixX = (this.bgWidth - this.screenW) * this.camX / (this.mapCols * this.tileStepX);
        this.camPixY = (this.bgHeight - this.screenH) * this.camY / (this.mapRows * this.rowPixelH);
    }

    /**
     * Places the camera so the player stands a fifth of the screen from the edge they face, with
     * the feet four fifths down, and clamps it to the map. During the death rise it only rises by
     * fallStep, and it stops following once deathTimer passes deathRiseSlack.
     */
    private void centerCamera() {
        if (this.deathTimer > this.deathRiseSlack) {
            return;
        }

        if (this.spriteArray[0][6] == 1) {
            this.camX = this.spriteArray[0][3] - this.camMarginX;
        } else {
            this.camX = this.spriteArray[0][3] - (this.screenW - this.camMarginX);
        }

        if (this.spriteArray[0][5] == 8) {
            this.camY -= this.fallStep;
        } else {
            this.camY = this.spriteArray[0][4] - this.screenH + this.camMarginY;
        }

        if (this.camX < 0) {
            this.camX = 0;
        }

        if (this.camX > this.mapCols * this.tileStepX - this.screenW) {
            this.camX = this.mapCols * this.tileStepX - this.screenW;
        }

        if (this.camY < 0) {
            this.camY = 0;
        }

        if (this.camY > this.mapRows * this.rowPixelH - this.screenH) {
            this.camY = this.mapRows * this.rowPixelH - this.screenH;
        }

        this.updateScrollScale();
        this.tileCamX = this.camX / this.tileStepX;
        this.tileCamY = this.camY / this.rowPixelH;
    }

    /**
     * Field 1 and 2 must be refreshed after any pixel move, since collision, occupancy and map
     * lookups use them.
     */
    private void updateSpriteCell(int index) {
        this.spriteArray[index][1] = this.spriteArray[index][3] / this.tileStepX;
        this.spriteArray[index][2] = this.spriteArray[index][4] / this.rowPixelH;
    }

    /**
     * Runs the whole program on the game thread: splash, title and sound prompt, then an outer
     * loop that shows the main or pause menu whenever running stops, and an inner game loop at
     * frameDelay until exitRequested; it then releases sound and exits.
     */
    public final void run() {
        this.initScreen();
        try {
            this.screenState = 3;
            this.splashImage = TextMenu.loadImage("lz");
            this.refresh();
            Thread.sleep(2000L);
            this.splashImage = null;
        } catch (Exception e) {
            MainMidlet.quit();
            return;
        }

        this.textTable = TextMenu.parseRecords("tt", 1000);
        this.scoreWidth = TextMenu.stringWidth(this.textTable[3][0]) + 10;
        this.awaitingKey = true;
        this.screenState = 4;
        this.loading = true;
        try {
            this.menuImage = TextMenu.loadImage("or");
            this.refresh();
            Thread.sleep(1700L);
            this.menuImageOver = TextMenu.loadImage("or_f");
            this.refresh();
            Thread.sleep(1700L);
            // awaitingKey is cleared for a moment so keyPressed stores the next key in lastKey as
            // a plain key, which ends this wait; it is then restored for the sound prompt.
            boolean waiting = this.awaitingKey;
            this.awaitingKey = false;
            this.lastKey = 0;
            while (this.lastKey == 0) {
                Thread.sleep(17L);
            }

            this.awaitingKey = waiting;
            this.menuImageOver = null;
        } catch (Exception e) {
        }

        this.loading = false;
        try {
            this.pauseBgA = Image.createImage("/p1.png");
            this.pauseBgB = Image.createImage("/p2.png");
            this.pauseBgC = Image.createImage("/p3.png");
        } catch (Exception e) {
        }

        if (this.pauseBgA != null && this.pauseBgB != null && this.pauseBgC != null) {
            this.pauseBgAHeight = this.pauseBgA.getHeight();
            this.pauseBgBHeight = this.pauseBgB.getHeight();
            this.pauseBgCHeight = this.pauseBgC.getHeight();
        }

        this.loadUnitImages(true);
        TextMenu.fadeFrame = 0;
        TextMenu.bigHeight = TextMenu.getLineHeight() << 3;
        TextMenu.stepSize = (TextMenu.bigHeight >> 1) / TextMenu.fadeSteps;
        // The title screen repaints about every 30 ms until keyPressed clears awaitingKey.
        do {
            this.frameStart = System.currentTimeMillis();
            this.refresh();
            this.frameBegin = System.currentTimeMillis();
            this.frameMs = this.frameBegin - this.frameStart;
            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }

            if (this.frameMs < 30L) {
                try {
                    Thread.sleep(30L - this.frameMs);
                } catch (Exception e) {
                }
            }
        } while (this.awaitingKey);

        this.menuImage = null;
        this.menuImageOver = null;
        this.inMenu = true;
        this.exitRequested = false;
        do {
            TextMenu.fadeFrame = 0;
            // A finished game returns to the main menu; a quit key during play opens the pause
            // menu instead.
            if (this.inMenu) {
                this.screenState = 0;
                this.loadUnitImages(true);
                this.showMainMenu();
            } else if (this.quitRequested) {
                TextMenu.needsDim = true;
                this.screenState = 0;
                this.showPauseMenu();
            }

            this.screenState = 1;
            while (this.running) {
                this.frameStart = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                this.frameBegin = System.currentTimeMillis();
                this.renderMs = this.frameBegin - this.frameStart;
                this.handleInput();
                if (this.keyReleasedFlag) {
                    this.lastKey = 0;
                    this.keyReleasedFlag = false;
                }

                if (this.bonusDone) {
                    // Pan the view towards the goal once every bonus is collected.
                    if (this.panFrame <= this.goalPanFrames) {
                        this.scrollView(this.panStepX, this.panStepY);
                    }

                    if (this.panFrame == this.goalPanFrames + 3) {
                        this.bonusDone = false;
                        this.panFrame = 0;
                    }

                    this.panFrame++;
                } else if (!this.freeCamera && !this.levelDone && !this.gameOver && this.running) {
                    // Update order matters: frames advance before movement, gravity runs before
                    // scripted player moves, and collisions see the positions of this frame.
                    this.updateFrames();
                    this.updateTimers();
                    this.applyGravity();
                    this.updatePlayer();
                    this.updateSprites();
                    this.updateSpriteStates();
                    this.checkCollisions();
                    // A hop in progress (field 15 nonzero) advances once per frame here.
                    if (this.spriteArray[0][15] != 0 && this.spriteArray[0][5] != 8) {
                        this.doHop();
                    }

                    if (this.viewDirty) {
                        this.easeCameraX();
                    }

                    this.updateViewY();
                    if (this.wiping) {
                        this.updateEffectTimer();
                    }

                    if (this.bonusFlash) {
                        this.updateBonusFlash();
                    }

                    this.checkHazards();
                    this.checkFall();
                } else if (this.levelDone || this.gameOver) {
                    // Result screens keep scrolling the recent column icons.
                    this.pushRecent();
                }

                this.frameEnd = System.currentTimeMillis();
                this.paintMs = this.frameEnd - this.frameBegin;
                this.frameMs = this.frameEnd - this.frameStart;
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {
                }

                // Each frame sleeps 7 ms and then tops up to frameDelay: a 50 ms frame sleeps 7
                // and then 33 ms more.
                if (this.frameMs < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - this.frameMs);
                    } catch (Exception e) {
                    }
                }
            }
        } while (!this.exitRequested);

        releaseSound();
        MainMidlet.quit();
    }

    /**
     * Shows the pause menu and acts on one choice: resume, save, load, restart the stage, go to
     * the main menu after saving settings and the resume record, or exit after the same saves.
     */
    private void showPauseMenu() {
        this.quitRequested = true;
        if (soundOn) {
            playSound(3);
        }

        int[] highlight = {106};
        int width = this.screenW - 10;
        int top = this.screenMidY - 32;
        TextMenu.setupMenu(this.pauseMenuTable, this.textTable[2], 5, top, width, 64, 13, 3, -1, -16777216, this.menuImage, null, this.menuImageOver, highlight, true);
        int selecting = 1;
        // Setting selecting to 0 makes every choice end the loop after one pass; the continue
        // cases skip the final running = true.
        while (selecting != 0) {
            byte choice = TextMenu.runMenu();
            selecting = 0;
            switch (choice) {
                case -1:
                    this.running = true;
                    continue;
                case 8:
                    this.running = true;
                    this.saveState(false, false);
                    continue;
                case 9:
                    this.running = true;
                    this.loadState(false, false);
                    // The loaded health may differ, so the bar width is recomputed.
                    this.healthBarWidth = this.healthBarFull * this.spriteArray[0][11] / this.maxHealth;
                    continue;
                case 10:
                    this.startLevel(this.stage);
                    break;
                case 11:
                    this.inMenu = true;
                    this.resumeMode = true;
                    this.running = false;
                    this.savedStage = this.stage;
                    this.saveState(true, false);
                    this.saveState(false, true);
                    this.bgImageB = null;
                    this.bgImageA = null;
                    continue;
                case 12:
                    this.running = false;
                    this.exitRequested = true;
                    this.savedStage = this.stage;
                    this.saveState(true, false);
                    this.saveState(false, true);
                    continue;
                default:
                    break;
            }

            this.running = true;
        }

        TextMenu.resetMenu();
        this.quitRequested = false;
        resumeSound();
        this.lastKey = 0;
    }

    /**
     * Builds the main menu from the current progress, settings and optional site link, then serves
     * choices until one starts play or asks to exit.
     */
    private void showMainMenu() {
        this.inMenu = true;
        if (soundOn) {
            playTrack(menuTrack, true);
        }

        if (this.menuImage == null) {
            try {
                this.menuImage = Image.createImage("/or.png");
            } catch (Exception e) {
            }
        }

        if (this.logoImage == null) {
            try {
                this.logoImage = Image.createImage("/lo.png");
            } catch (Exception e) {
            }
        }

        int stageTotal;
        if (this.allStagesOpen) {
            stageTotal = this.stageCount;
        } else {
            stageTotal = this.reachedStage;
        }

        int item;
        // Row 3 lists one entry per available stage from index 4, ids 16 up, followed by item 5;
        // index 2 holds the entry count.
        for (item = 0; item < stageTotal; item++) {
            this.menuTable[3][item + 4] = (byte) (16 + item);
        }

        this.menuTable[3][2] = (byte) (stageTotal + 1);
        this.menuTable[3][item + 4] = 5;
        // The sound flag goes into both the main and pause menu tables.
        this.menuTable[8][2] = this.pauseMenuTable[6][2] = (byte) (soundOn ? 0 : 1);
        this.menuTable[9][2] = (byte) (this.soundEnabled ? 0 : 1);
        switch (this.detailLevels) {
            case 1:
                this.menuTable[2][2] = 3;
                this.menuTable[2][6] = 5;
                break;
            case 2:
                this.menuTable[10][1] = 2;
                // falls through
            case 3:
                this.menuTable[10][2] = (byte) this.backgroundDetail;
                break;
            default:
                break;
        }

        int width = this.screenW - 10;
        int height = this.pauseBgBHeight + 13 + 5;
        int top = this.screenH - height >> 1;
        int[] highlight = {106};
        String siteUrl = MainMidlet.instance.getAppProperty("SiteURL");
        this.setFullRootRow();
        if (this.resumeMode) {
            for (int index = 4; index < this.menuTable[0].length; index++) {
                if (this.menuTable[0][index] == 7) {
                    this.menuTable[0][index] = 24;
                    break;
                }
            }
        }

        // The first menu after fresh settings, a menu with no saved stage to continue, or one in
        // resume mode uses the shorter root row from setShortRootRow.
        if (!this.needsMenuReset && !this.resumeMode && this.savedStage != 0) {
            this.setFullRootRow();
        } else {
            this.setShortRootRow();
            this.needsMenuReset = false;
        }

        this.resumeMode = false;

        if (siteUrl != null) {
            // Add a site link entry after item 24 of the root menu.
            byte[][] extended = new byte[26][];
            for (int index = 0; index < extended.length - 1; index++) {
                extended[index] = this.menuTable[index];
            }

            // Row 0 is rebuilt one byte longer; where it holds item 24, item 25 is inserted after it
            // by shifting the following bytes right ([24, 13, 14] becomes [24, 25, 13, 14]) and the
            // count at index 2 is raised.
            extended[0] = new byte[12];
            for (int index = 0; index < extended[0].length - 1; index++) {
                extended[0][index] = this.menuTable[0][index];
            }

            boolean shifting = false;
            byte carried = 0;
            byte[] root = extended[0];
            for (int index = 0; index < root.length - 1; index++) {
                if (shifting) {
                    byte next = root[index + 1];
                    root[index + 1] = carried;
                    carried = next;
                } else if (root[index] == 24) {
                    shifting = true;
                    carried = root[index + 1];
                    root[index + 1] = 25;
                    extended[0][2]++;
                }
            }

            extended[25] = new byte[]{1, 26, 1};
            this.menuTable = extended;
        }

        TextMenu.setupMenu(this.menuTable, this.textTable[1], 5, top, width, height, 13, 5, -1, -16777216, this.menuImage, null, this.menuImageOver, highlight, false);
        while (true) {
            if (!this.inMenu) {
                resumeSound();
                TextMenu.resetMenu();
                this.logoImage = null;
                this.menuImageOver = null;
                this.menuImage = null;
                return;
            }

            byte choice = TextMenu.runMenu();
            switch (choice) {
                case 11:
                    // Continuing needs the level loaded first, because the "CONT" record is read
                    // with that level's saveSize and array shapes.
                    this.loadState(true, false);
                    this.stage = this.savedStage;
                    this.startLevel(this.savedStage);
                    // The record holds no bonus state: the stage's bonus items that the restored
                    // sprites no longer hold were collected.
                    int[][] fresh = new int[this.spriteArray.length][];
                    System.arraycopy(this.spriteArray, 0, fresh, 0, fresh.length);
                    this.loadState(false, true);
                    for (int index = 0; index < fresh.length; index++) {
                        if (fresh[index][0] >= 9 && fresh[index][0] <= 13 && this.spriteArray[index] == null) {
                            this.bonusList[this.bonusCount++] = fresh[index][0];
                        }
                    }
                    this.healthBarWidth = this.healthBarFull * this.spriteArray[0][11] / this.maxHealth;
                    this.centerCamera();
                    this.inMenu = false;
                    this.running = true;
                    continue;
                case 12:
                    this.score = 0;
                    this.stage = 1;
                    this.startLevel(this.stage);
                    this.inMenu = false;
                    this.running = true;
                    continue;
                case 13:
                    this.creditsMode = true;
                    this.screenState = 5;
                    TextMenu.setupDialog("help", this.creditPage, 0, 0, this.screenW, this.screenH, false, false, 15473, 5271224, 8176383, null, null);
                    TextMenu.runLoop(false);
                    TextMenu.releaseText();
                    this.creditsMode = false;
                    this.screenState = 0;
                    continue;
                case 14:
                    this.creditsMode = true;
                    this.screenState = 5;
                    TextMenu.setupDialog("credit", this.levelWidth, 0, 0, this.screenW, this.screenH, false, false, 15473, 5271224, 8176383, null, null);
                    TextMenu.runLoop(false);
                    // The credits dialog reports cheat input in TextMenu.keyFlags; each flag toggles
                    // a setting.
                    if (TextMenu.keyFlags[0]) {
                        this.invincible = !this.invincible;
                    }

                    if (TextMenu.keyFlags[1]) {
                        this.allStagesOpen = !this.allStagesOpen;
                        if (this.allStagesOpen) {
                            int entry;
                            for (entry = 0; entry < this.stageCount; entry++) {
                                this.menuTable[3][entry + 4] = (byte) (16 + entry);
                            }

                            this.menuTable[3][2] = (byte) (this.stageCount + 1);
                            this.menuTable[3][entry + 4] = 5;
                        } else {
                            int entry;
                            for (entry = 0; entry < this.reachedStage; entry++) {
                                this.menuTable[3][entry + 4] = (byte) (16 + entry);
                            }

                            this.menuTable[3][2] = (byte) (this.reachedStage + 1);
                            this.menuTable[3][entry + 4] = 5;
                        }
                    }

                    if (TextMenu.keyFlags[2]) {
                        this.scaleToggle = !this.scaleToggle;
                        // Changing the scale rescales only derived sizes now; tables and images
                        // follow at the next startLevel.
                        if (uiScale == 1) {
                            uiScale = 2;
                        } else {
                            uiScale = 1;
                        }

                        this.applyScale();
                    }

                    TextMenu.releaseText();
                    this.creditsMode = false;
                    this.screenState = 0;
                    continue;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    // Stage items 16 to 23 map to stages 1 to 8; the selected stage starts with
                    // lives set to 0 after loading.
                    this.stage = choice - 15;
                    this.startLevel(this.stage);
                    this.inMenu = false;
                    this.running = true;
                    this.lives = 0;
                    continue;
                case 24:
                    // The Main menu choice dropped the stage's images, so the stage is loaded
                    // again and the "CONT" record it saved is read back; the collected bonus items
                    // are kept.
                    int[] collected = this.bonusList;
                    int collectedCount = this.bonusCount;
                    this.startLevel(this.stage);
                    this.loadState(false, true);
                    this.bonusList = collected;
                    this.bonusCount = collectedCount;
                    this.centerCamera();
                    this.healthBarWidth = this.healthBarFull * this.spriteArray[0][11] / this.maxHealth;
                    this.quitRequested = false;
                    this.inMenu = false;
                    this.running = true;
                    return;
                case 25:
                    if (siteUrl != null) {
                        this.inMenu = false;
                        this.creditsMode = true;
                        this.screenState = 5;
                        this.showingSite = true;
                        TextMenu.setupDialog(this.textTable[4][1] + siteUrl + "}", 400, 0, 0,
                                this.screenW, this.screenH, false, false, 14042500, 0, 0, null, null);
                        TextMenu.runLoop(false);
                        TextMenu.releaseText();
                        this.inMenu = true;
                        this.screenState = 0;
                        this.creditsMode = false;
                        this.showingSite = false;
                    }
                    continue;
                default:
                    this.running = false;
                    this.inMenu = false;
                    this.exitRequested = true;
                    continue;
            }
        }
    }

    /**
     * Keeps the state from before this frame's input in field 16 for updateFrames and updateViewY.
     */
    private void rememberState(int index) {
        this.spriteArray[index][16] = this.spriteArray[index][5];
    }

    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void showNotify() {
        super.showNotify();
    }

    /**
     * Ids at or above menuTrack are not effects and are ignored.
     */
    private static void playSound(int id) {
        if (id >= menuTrack) {
            return;
        }

        playTrack(id, false);
    }

    private static void releaseSound() {
        SoundManager.shutdown();
    }

    public static void resumeSound() {
        SoundManager.stopPlayer();
    }

    /**
     * Creates the player on first use; menu music always plays the menuTrack track.
     */
    public static final void playTrack(int id, boolean menuMusic) {
        if (soundOn) {
            if (SoundManager.player == null) {
                SoundManager.init(MainMidlet.game);
            }

            if (menuMusic) {
                id = menuTrack;
            }

            SoundManager.play(id);
        }
    }

    /**
     * Follows any health loss: the hit feedback plays when enabled, health below zero costs a life
     * and refills health, and running out of lives ends the level. Death starts now if the player
     * is grounded, or on landing via dieOnLanding; otherwise the player shows the hit state 13.
     * Example: health -3 with 0 lives drops lives to -1, which clamps to 0 and starts the death.
     */
    private void loseLife() {
        if (this.soundEnabled) {
            SoundManager.vibrateShort();
        }

        if (this.spriteArray[0][11] < 0) {
            this.lives--;
            this.spriteArray[0][11] = this.maxHealth;
        }

        if (this.lives < 0) {
            this.lives = 0;
            this.spriteArray[0][11] = 0;
            this.levelEnd = true;
            if (this.groundDistance(this.spriteArray[0][3], this.spriteArray[0][4]) > 0) {
                this.dieOnLanding = true;
            } else {
                this.spriteArray[0][5] = 8;
            }

            if (soundOn) {
                playSound(6);
            }
        } else {
            this.spriteArray[0][5] = 13;
            this.spriteArray[0][13] = 0;
        }

        this.healthBarWidth = this.healthBarFull * this.spriteArray[0][11] / this.maxHealth;
    }

    /**
     * Restores the full root menu row with its count of 7 entries.
     */
    private void setFullRootRow() {
        this.menuTable[0][2] = 7;
        this.menuTable[0][5] = 11;
        this.menuTable[0][6] = 7;
        this.menuTable[0][7] = 6;
        this.menuTable[0][8] = 13;
        this.menuTable[0][9] = 14;
        this.menuTable[0][10] = 15;
    }

    /**
     * Removes the root entry at index 5 by shifting indexes 6 to 10 left and sets the count to 6.
     */
    private void setShortRootRow() {
        this.menuTable[0][2] = 6;
        this.menuTable[0][5] = this.menuTable[0][6];
        this.menuTable[0][6] = this.menuTable[0][7];
        this.menuTable[0][7] = this.menuTable[0][8];
        this.menuTable[0][8] = this.menuTable[0][9];
        this.menuTable[0][9] = this.menuTable[0][10];
    }
}
