/*
 * Runs one side-scrolling game screen: it loads the sprite and tool images once, then loads each
 * level's tables and each stage's layout arrays, enemies and dialogue from LevelData, steps the
 * player, enemies and stage objects every update, and draws them through Graphics and
 * DirectGraphics. The host calls updateAll and drawFrame repeatedly. updateAll first performs any
 * pending level load (loading) and stage load (needsReload), then input, enemy decisions,
 * collisions and pickups, camera clamping, death handling, timers and the stage-clear test, in
 * that order. Positions are kept in level coordinates and turned into screen positions by adding
 * scrollX, and scrollY on some layers, at draw time. objectStates is a per-update snapshot of
 * every enemy plus the player that drawObjects reads, and flag columns in the stage arrays record
 * which ladder, bridge, strip or sign the player is using.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
   /**
    * Holds a LevelData only while a loader copies tables out of it; loadLevelData and
    * loadStageData set it back to null afterwards so the LevelData object itself can be collected.
    */
   LevelData levelRef;
   Graphics graphics;
   DirectGraphics directGraphics;
   Player player;
   /**
    * Per-key frame counters indexed like activeIndex; tickObjects adds one per update only to the
    * entry of the held key, and handlePlayerInput treats 0 as the first frame of a press and more
    * than 20 as a long hold of key 4.
    */
   public int[] actionTimers;
   /**
    * Per-key counters that tickObjects lowers by one per update, stopping at 0, for every key
    * except the held one; nothing in this class raises them.
    */
   public int[] cooldowns;
   /**
    * Index of the key currently held, 0 to 11 to match the two counter arrays, or -1 for none,
    * which handlePlayerInput turns into the idle state 0.
    */
   public int activeIndex;
   private int screenWidth;
   private int screenHeight;
   /**
    * Set while the level-wide tables must be read; checkLoading clears it after loadLevelData. It
    * starts true so the first update loads level 0.
    */
   public boolean loading = true;
   /**
    * Set while the current stage's layout, background, player start and enemies must be read;
    * checkReady clears it, but only once loading is false, so a level load always comes before
    * that level's first stage load.
    */
   public boolean needsReload = true;
   /**
    * gameOver is raised by handleDeath when lives reach 0 and levelClear by handleStageTransition
    * once levelIndex reaches 4; this class never reads either.
    */
   public boolean gameOver = false;
   public boolean levelClear = false;
   /**
    * Must be true for handlePlayerInput to act; it is set true whenever a call returns without
    * handling input and is never cleared in this class.
    */
   public boolean canAct;
   Image background;
   /**
    * Live enemy animations for the current stage, built by loadEnemies from LevelData rows;
    * replaced on every stage load and set to null when leaving a stage.
    */
   FrameAnimation[] enemies;
   int[][] objectStates;
   /**
    * Camera offsets added to level coordinates when drawing; once followPlayerCamera has run,
    * scrollX is at or below -startX, and this class only ever sets scrollY to 0.
    */
   int scrollX;
   int scrollY;
   /**
    * Index into every per-level LevelData table; once it reaches 4 after a level ends, no further
    * level is loaded.
    */
   public int levelIndex;
   public int stage = 0;
   /**
    * Spent one at a time by handleDeath; reaching 0 sets gameOver.
    */
   int lives = 10000;
   /**
    * Set to 8 when a life is lost and counted down by tickObjects; nothing else in this class
    * reads it.
    */
   byte shakeTimer = 0;
   /**
    * Frames left of the stage intro: above 32 the title card shows, from 32 down to 1 the band
    * wipe plays, and input is ignored until it reaches 0. checkLoading restarts it at 40, giving 8
    * title frames and then 32 wipe frames.
    */
   int fadeFrames = 40;
   /**
    * Drives the exit wipe in drawFrame, which only draws while it is above 38; advanceStage counts
    * it up and resets it.
    */
   int exitTimer = 0;
   /**
    * Wrapped to 0 at 100000 by tickObjects and set to -1 on each stage load; nothing in this class
    * increments it.
    */
   int tick = -1;
   /**
    * Width of the background image, used as the tiling period in drawBackground.
    */
   int backgroundWidth;
   /**
    * Level name shown only on the intro card; subtitle is the zone name, shown on the intro card
    * and on the HUD bar.
    */
   String title;
   String subtitle;
   /**
    * Number of stages in the current level; when stage reaches it the level ends.
    */
   int stageCount;
   /**
    * Right edge in pixels of each stage of the level, computed as the table's screen count times
    * the screen width; the player and the camera are kept to the left of it.
    */
   int[] stageStarts;
   /**
    * Left edge of the playable area; loadLevelData sets it to 0.
    */
   int startX;
   /**
    * Bounds that clampPlayerToBounds applies to player.prevY; this class never assigns them.
    */
   int minY;
   int maxY;
   /**
    * System face, plain style, Font.SIZE_SMALL (8), used for the loading text and the dialogue.
    */
   final Font smallFont = Font.getFont(0, 0, 8);
   /**
    * Door entries: [0] x and [1] bottom y; doors are 22 pixels wide in both checkDoor and
    * drawDoors.
    */
   int[][] doorRects;
   /**
    * Moving-object entries: [0] and [1] left and right limits, [2] base y, [3] current x, [4]
    * horizontal direction (0 left, 1 right, -1 none), [5] firing countdown, [6] bob direction (-1
    * none), [7] bob index into bobOffsets, [8] pause countdown.
    */
   int[][] movingPlatforms;
   /**
    * Offsets indexed by a moving object's bob index, which walks 0, 1, 2 and back, so the object
    * moves between 3 pixels below and 3 pixels above its base y.
    */
   int[] bobOffsets = new int[]{3, 0, -3};
   /**
    * Wall blocks: [0] x, [1] bottom y, [2] width, [3] height and [4] index into wallImages for the
    * body tiles.
    */
   private int[][] blockRects;
   /**
    * Ground strips: [0] x, [1] y, [2] width, [3] set to 1 while the player hangs from the strip's
    * end, [4] 1 for a vertically flipped strip that cannot be grabbed.
    */
   private int[][] groundStrips;
   /**
    * [0] x and [1] bottom y of each decorative plant.
    */
   private int[][] plantPoints;
   /**
    * Rideable shots: [0] x, [1] y, [2] -1 while inactive, [3] and [4] horizontal and vertical
    * speed, [5] x of the launch point.
    */
   private int[][] shots;
   /**
    * [0] x, [1] bottom y, [2] width and [3] height of zones that push the player back in
    * updateSafeZones.
    */
   private int[][] safeZones;
   /**
    * Recomputed every update by updateSafeZones; false while the player in mainState 1 is under a
    * safe zone, which stops key 2 from returning to mainState 0.
    */
   private boolean canSlide = true;
   /**
    * [0] x, [1] bottom y and [2] index into windowImages (0 or 1).
    */
   private int[][] windowRects;
   /**
    * Ladders: [0] x, [1] bottom y, [2] height, [3] set to 1 on the ladder the player has mounted.
    */
   private int[][] ladderRects;
   /**
    * Sign columns used as solid terrain: [0] x, [1] bottom y, [2] set to 1 while the player hangs
    * from the top edge, [3] height.
    */
   private int[][] signRects;
   /**
    * Bridges: [0] x, [1] y, [2] width, [3] set to 1 on the bridge the player hangs from.
    */
   private int[][] bridgeRects;
   /**
    * [0] x, [1] bottom y and [2] height of pillar columns drawn by drawSpecialZones and tested by
    * checkSpecialZones.
    */
   private int[][] specialZones;
   /**
    * Frame counter for the aim line's two-colour flicker, wrapped at 10000.
    */
   private int aimTick = 0;
   /**
    * Coins: [0] x, [1] y, [2] -1 once taken, [3] animation counter 0 to 7.
    */
   private int[][] coinRects;
   /**
    * [0] x and [1] y of pickups; an entry counts as present while x is above 0 and is moved to
    * -1000 once taken.
    */
   private int[][] itemRects;
   /**
    * Landing point of a throw, recomputed by updateAimTarget while rowIndex is 1; starts off
    * screen at -100, -100.
    */
   private int[] aimTarget = new int[]{-100, -100};
   /**
    * Four effect slots of [0] x, [1] y and [2] age; age 0 marks a free slot, 1 to 6 a live effect.
    */
   private int[][] dustPuffs = new int[4][3];
   /**
    * Set by the terrain checks during the current update; when both stay false the player starts a
    * fall in checkWallCollisions.
    */
   boolean touchingTerrain = false;
   boolean touchingWall = false;
   /**
    * Set when a life is spent; this class never clears it.
    */
   public boolean lifeLost = false;
   public boolean respawnReady = false;
   public boolean pendingReset = false;
   public boolean pendingClear = false;
   /**
    * Set by handlePlayerInput when a melee hit [0], a throw [1] or aimed fire [2] starts; this
    * class never clears them.
    */
   public boolean[] triggered = new boolean[]{false, false, false};
   /**
    * Dialogue bars: [0] current bar height in pixels, [1] motion, 1 opening, -1 closing, 0 still.
    */
   int[] flash = new int[]{0, 0};
   /**
    * -1 while no dialogue is shown, otherwise the entry of dialogueLines being shown.
    */
   byte textIndex = -1;
   /**
    * Dialogue entries, each an array of text lines; loaded for the first stage of the game and for
    * the last stage of each level.
    */
   String[][] dialogueLines;
   /**
    * Set by advanceStage when a new level begins; not cleared in this class.
    */
   public boolean stageChanged = false;
   Image[] playerImages;
   Image[] enemyImages;
   Image[] laserImages;
   Image crosshair;
   Image[] bombImages;
   Image[] weaponImages;
   Image shotImage;
   Image bridgeImage;
   Image pillarImage;
   Image[] windowImages;
   Image[] signImages;
   Image plantImage;
   Image ladderImage;
   Image doorImage;
   Image[] laserFrames;
   Image hudIcon;
   Image platformImage;
   Image[] wallImages;
   Image sunImage;
   Image mountainImage;
   int mountainWidth;
   Image hudPortrait;
   Image captionImage;
   Image handImage;
   Image computerImage;
   /**
    * End point of the last traced aim line, with level x and screen y.
    */
   int[] aimEnd;
   /**
    * What the last probe hit: [0] is -1 for nothing or terrain, 1 for an enemy, 2 for a coin, and
    * [1] is that object's index.
    */
   byte[] aimHit;
   /**
    * [0] x and [1] y of the stage exit, taken from LevelData.
    */
   int[] goalPos;
   /**
    * True once the last stage's goal dialogue has been opened, so a later goal contact can finish
    * the level.
    */
   boolean stageReady;

   /**
    * Builds the player and loads every image once; stage data waits for the first updateAll,
    * because loading and needsReload both start true.
    */
   public GameScreen2(int screenWidth, int screenHeight, Graphics graphics) {
      this.aimEnd = new int[2];
      this.aimHit = new byte[]{-1, -1};
      this.stageReady = false;
      new Random();
      System.gc();
      Thread.yield();
      this.actionTimers = new int[12];
      this.cooldowns = new int[12];
      this.player = new Player();
      this.player.resetStats(0);
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      this.graphics = graphics;
      // DirectGraphics wraps the same Graphics and is used for the flipped and rotated sprites.
      this.directGraphics = DirectUtils.getDirectGraphics(graphics);
      this.stage = 0;
      this.player.health = 50;
      // laserFrames and wallImages must exist before loadAllAssets runs, because loadToolImages
      // fills their slots without allocating the arrays.
      this.laserFrames = new Image[3];
      this.wallImages = new Image[3];
      this.gameOver = false;
      this.levelClear = false;
      this.loadAllAssets();
   }

   /**
    * Draws one frame: a loading message while data is pending, otherwise the world in
    * back-to-front layers, and then the intro card or wipe and the exit wipe on top of everything.
    */
   final void drawFrame() {
      if (this.loading || this.needsReload) {
         // The message is drawn bottom-centred (anchor 33 = BOTTOM | HCENTER), 10 pixels above the
         // screen's bottom edge.
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.graphics.setColor(16777215);
         this.graphics.setFont(this.smallFont);
         this.graphics.drawString("\u8f7d\u5165\u4e2d\u2026\u2026", this.screenWidth >> 1, this.screenHeight - 10, 33);
      }

      // The world is drawn only when neither load is pending; the else branch covers a pending
      // load of level 0, where the message is drawn again.
      if (!this.loading || this.levelIndex != 0) {
         if (!this.loading && !this.needsReload) {
            // Call order is layer order: background, terrain, pillars, sprites, coins, shots and
            // effects, then the HUD, goal, death letterbox, aim line and dialogue bars on top.
            this.drawBackground();
            this.drawWorld();
            this.drawSpecialZones();
            this.drawObjects();
            this.drawCoins();
            this.drawShots();
            this.drawDust();
            this.drawHandAndIcons();
            this.drawAimTarget();
            this.drawHud();
            this.drawGoal();
            this.drawLetterbox();
            this.drawAimLine();
            this.drawFlash();
         }
      } else {
         this.graphics.setColor(16777215);
         this.graphics.setFont(this.smallFont);
         this.graphics.drawString("\u8f7d\u5165\u4e2d\u2026\u2026", this.screenWidth >> 1, this.screenHeight - 10, 33);
      }

      // While fadeFrames is above 32 a black card with the level title covers the screen, so
      // starting from 40 it shows for 8 frames.
      if (this.fadeFrames > 32) {
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.drawTitle(this.graphics);
         --this.fadeFrames;
      } else if (this.fadeFrames <= 32 && this.fadeFrames > 0) {
         // 50 - fadeFrames runs from 18 at fadeFrames 32 up to 49; in mode 1 with offset 17 the
         // bands shrink and are all gone from fadeFrames 13 onward.
         this.drawWipe(this.screenWidth, this.screenHeight, 1, 17, 50 - this.fadeFrames);
         --this.fadeFrames;
         // At the end of the very first intro of the game, the dialogue bars start opening on
         // entry 0.
         if (this.fadeFrames == 0 && this.levelIndex == 0 && this.stage == 0) {
            this.flash[1] = 1;
            this.textIndex = 0;
         }
      }

      // Exit wipe, drawn only while exitTimer is above 38; in mode 0 the bands grow as the frame
      // value rises.
      if (this.exitTimer > 38) {
         this.drawWipe(this.screenWidth, this.screenHeight, 0, 39, this.exitTimer);
      }

   }

   /**
    * Runs one update in a fixed order: pending level and stage loads come first so every later
    * step sees loaded arrays, input and enemy decisions come before the physics pass in
    * updateGame, bounds and camera follow movement, and the stage-clear test runs last on the
    * settled position.
    */
   final void updateAll() {
      this.checkLoading();
      this.checkReady();
      this.handlePlayerInput();
      this.updateEnemyStates();
      this.updateGame();
      this.scrollView();
      // updateCamera clamps the player after scrollView took its snapshot, so drawObjects shows
      // the position from before this update's clamp.
      this.updateCamera();
      this.handleDeath();
      this.tickObjects();
      this.handleStageTransition();
   }

   /**
    * Physics and interaction pass; the hit box is refreshed from the current frame's image size
    * first, because every check below reads player.hitBox.
    */
   public final void updateGame() {
      this.player.animate();
      this.player.updateHitBox(this.playerImages[this.player.currentFrame].getWidth(), this.playerImages[this.player.currentFrame].getHeight());
      // Enemy attack damage is applied before enemies step, using the states updateEnemyStates
      // chose this update.
      this.checkEnemyHits();

      for(int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i].step();
      }

      // Terrain handling runs before hits and pickups so they use the snapped position;
      // checkEnemyDamage and checkCoinPickup both read aimHit as left by the last aim trace.
      this.resetFlags();
      this.handlePlayerTerrain();
      this.updateSafeZones();
      this.checkShotHit();
      this.updateGrab();
      this.checkSpecialZones();
      this.checkEnemyDamage();
      this.checkCoinPickup();
      this.checkDustHits();
      this.checkItemPickup();
      // updateAimTarget runs before checkAimFire so a throw lands on the target for the current
      // position.
      this.updateAimTarget();
      this.checkAimFire();
   }

   /**
    * Loads the level-wide tables once per level and restarts the intro fade; the stage itself is
    * loaded by checkReady in the same update.
    */
   final void checkLoading() {
      if (this.loading) {
         this.loadLevelData();
         this.scrollX = 0;
         this.scrollY = 0;
         this.fadeFrames = 40;
         this.loading = false;
         System.gc();
         Thread.yield();
      }

   }

   /**
    * Loads the current stage; the order matters: prepareStage fills the layout arrays the later
    * steps read, loadStageObjects places the player before its hit box is measured, and
    * loadEnemies sizes objectStates before updateScrollTargets fills it.
    */
   final void checkReady() {
      if (!this.loading && this.needsReload) {
         this.prepareStage();
         this.loadBackground();
         this.loadStageObjects();
         this.player.updateHitBox(this.playerImages[this.player.currentFrame].getWidth(), this.playerImages[this.player.currentFrame].getHeight());
         // scrollX is only a starting value here; followPlayerCamera recomputes it on the next
         // update.
         this.scrollX = this.startX;
         this.loadEnemies();
         this.updateScrollTargets();
         this.needsReload = false;
         // stageReady is cleared so the final-stage goal dialogue can open again.
         this.stageReady = false;
         this.tick = -1;
         System.gc();
         Thread.yield();
      }

   }

   /**
    * All clamping and camera work happens in clampPlayerToBounds and the followPlayerCamera call
    * it ends with.
    */
   private void updateCamera() {
      this.clampPlayerToBounds();
   }

   /**
    * Refreshes the objectStates snapshot that drawObjects reads.
    */
   public final void scrollView() {
      this.updateScrollTargets();
   }

   /**
    * Returns true when the player has reached the stage exit and the stage may end.
    */
   public final boolean checkStageClear() {
      boolean cleared = false;
      // Both boxes are given as left, right, bottom, top: the player box extended 2 pixels down
      // against an 8-by-4 box whose bottom-centre is the goal point.
      if (this.overlaps(this.player.hitBox[0], this.player.hitBox[1], this.player.hitBox[2] + 2, this.player.hitBox[3], this.goalPos[0] - 4, this.goalPos[0] + 4, this.goalPos[1], this.goalPos[1] - 4)) {
         // On the last stage the first contact opens the dialogue bars and stops the player; the
         // level only counts as cleared on a later contact after updateFlash has closed the bars
         // again (flash[0] at or below 0 and flash[1] at 0).
         if (this.stage == this.stageCount - 1) {
            if (!this.stageReady) {
               this.flash[0] = 1;
               this.flash[1] = 1;
               this.textIndex = 0;
               this.stageReady = true;
               Player current = this.player;
               current.state = 0;
            } else if (this.flash[0] <= 0 && this.flash[1] == 0 && this.stageReady) {
               this.flash[0] = 0;
               this.flash[1] = 0;
               cleared = true;
            }
         } else {
            // Earlier stages clear on the first contact.
            cleared = true;
         }
      }

      return cleared;
   }

   /**
    * Ends a level: moves to stage 0 of the next level, sets both load flags and drops every stage
    * array so the garbage collector can reclaim them before the next load.
    */
   public final void advanceStage() {
      ++this.exitTimer;
      --this.stage;
      // exitTimer is 0 when handleStageTransition calls this, so it reaches 1 here and the reset
      // runs in the same call; stage = 0 then replaces the earlier decrement.
      if (this.exitTimer == 1) {
         this.exitTimer = 0;
         ++this.levelIndex;
         this.stage = 0;
         this.loading = true;
         this.needsReload = true;
         this.stageChanged = true;
         this.enemies = null;
         this.dialogueLines = (String[][])null;
         this.objectStates = (int[][])null;
         this.background = null;
         this.enemies = null;
         this.objectStates = (int[][])null;
         this.blockRects = (int[][])null;
         this.groundStrips = (int[][])null;
         this.safeZones = (int[][])null;
         this.shots = (int[][])null;
         this.windowRects = (int[][])null;
         this.ladderRects = (int[][])null;
         this.signRects = (int[][])null;
         this.bridgeRects = (int[][])null;
         this.specialZones = (int[][])null;
         this.itemRects = (int[][])null;
         this.coinRects = (int[][])null;
         this.doorRects = (int[][])null;
         this.movingPlatforms = (int[][])null;
         this.plantPoints = (int[][])null;
         System.gc();
         Thread.yield();
      }

   }

   /**
    * Keeps the player's level x between startX and 15 pixels short of the stage's right edge, and
    * prevY between minY and maxY, before positioning the camera; a right edge of 528 puts the x
    * limit at 513.
    */
   private void clampPlayerToBounds() {
      if (this.player.posX <= this.startX) {
         this.player.posX = this.startX;
      }

      if (this.player.posX >= this.stageStarts[this.stage] - 15) {
         this.player.posX = this.stageStarts[this.stage] - 15;
      }

      if (this.player.prevY <= this.minY) {
         this.player.prevY = this.minY;
      }

      if (this.player.prevY >= this.maxY) {
         this.player.prevY = this.maxY;
      }

      this.followPlayerCamera();
   }

   /**
    * Chooses scrollX and the player's screen x (prevX) from the level x: in the middle of a stage
    * the player stays near screen centre and the level scrolls, while near either end the camera
    * stops and the player moves across the screen.
    */
   private void followPlayerCamera() {
      // Middle case on a 176-pixel screen: half is 88, so once posX is more than 82 past startX
      // and at least 86 short of the right edge, prevX is 83 and scrollX = 83 - posX; posX 300
      // gives scrollX -217.
      if (this.player.posX - this.startX > (this.screenWidth >> 1) - 6 && this.stageStarts[this.stage] - this.player.posX >= (this.screenWidth >> 1) - 2) {
         this.player.prevX = (this.screenWidth >> 1) - 5;
         this.scrollX = this.player.prevX - this.player.posX;
      } else if (this.player.posX - this.startX <= (this.screenWidth >> 1) - 6) {
         this.scrollX = -this.startX;
         this.player.prevX = this.scrollX + this.player.posX;
      } else if (this.stageStarts[this.stage] - this.player.posX < (this.screenWidth >> 1) - 2) {
         this.scrollX = this.screenWidth - this.stageStarts[this.stage];
         this.player.prevX = this.scrollX + this.player.posX;
      }

      // The camera never shows anything left of startX.
      if (this.scrollX >= -this.startX) {
         this.scrollX = -this.startX;
      }

      // When a climbing player's top (hitBox[3]) is within 3 pixels of the screen top, posY
      // becomes the sprite height plus 5, which puts the top 5 pixels below the edge.
      if (this.player.hitBox[3] <= 3) {
         byte mainState = this.player.mainState;
         if (mainState == 4) {
            this.player.posY = this.playerImages[this.player.currentFrame].getHeight() + 5;
         }
      }

   }

   /**
    * Removes finished enemies and runs the player's death countdown, life loss and game over.
    */
   private void handleDeath() {
      for(byte i = 0; i < this.enemies.length; ++i) {
         // An enemy in state 4 is removed when its animation reaches frame 8, and one in state 5
         // once it is 5 pixels below the screen; removal sets level 0 and y -1000, which the
         // drawing and hit tests skip.
         if (this.enemies[i].level == 1) {
            byte enemyState = this.enemies[i].state;
            if (enemyState == 4) {
               if (this.enemies[i].frameIndex == 8) {
                  this.enemies[i].level = 0;
                  this.enemies[i].heightOffset = -1000;
               }
            } else {
               enemyState = this.enemies[i].state;
               if (enemyState == 5 && this.enemies[i].heightOffset >= this.screenHeight + 5) {
                  this.enemies[i].level = 0;
                  this.enemies[i].heightOffset = -1000;
               }
            }
         }
      }

      // When baseSpeed runs out, the death sequence starts. health counts down one per frame from
      // 50 and drives the letterbox. At 0 the player is reset, the screen shakes for 8 frames and
      // one life is spent.
      if (this.player.baseSpeed <= 0) {
         // stepSize is the visibility column of the player's objectStates row; it is cleared here
         // and set back to 1 below while the countdown is still running.
         this.player.stepSize = 0;
         byte playerState = this.player.state;
         // State 7 marks the death sequence; setState runs only on entry so the animation is not
         // restarted every update.
         if (playerState != 7) {
            Player current = this.player;
            current.mainState = 0;
            current = this.player;
            current.setState((byte)7);
         }

         // With health starting at 50 the countdown lasts 50 updates; at 0 the stats are reset,
         // baseSpeed is set to 1 so this branch stops, the screen shakes for 8 updates and one
         // life is spent.
         if (this.lives > 0) {
            if (this.player.health > 0) {
               --this.player.health;
               this.player.stepSize = 1;
            }

            if (this.player.health == 0) {
               this.player.resetStats(0);
               this.shakeTimer = 8;
               this.player.baseSpeed = 1;
               --this.lives;
               this.lifeLost = true;
            }
         }

         // gameOver is raised the moment lives reach 0; starting from 10000 that takes 10000
         // deaths.
         if (this.lives == 0) {
            this.gameOver = true;
            System.gc();
            Thread.yield();
         }
      } else if (this.player.hitBox[3] >= this.screenHeight + 5) {
         byte playerState = this.player.state;
         if (playerState != 7) {
            Player current = this.player;
            current.mainState = 0;
            current = this.player;
            current.state = 7;
            --this.player.baseSpeed;
            this.player.stepSize = 1;
            this.player.health = 50;
         }
      }

   }

   /**
    * Advances per-update counters and timed objects after movement and death handling have run.
    */
   public final void tickObjects() {
      if (this.shakeTimer > 0) {
         --this.shakeTimer;
      }

      if (this.tick >= 100000) {
         this.tick = 0;
      }

      // For each of the 12 keys, the held key's timer counts up and every other key's cooldown
      // counts down to 0.
      for(byte i = 0; i < 12; ++i) {
         if (this.activeIndex != i && this.cooldowns[i] > 0) {
            --this.cooldowns[i];
         }

         if (this.activeIndex == i) {
            ++this.actionTimers[i];
         }
      }

      // player.direction and player.timer are countdowns that stop at 0.
      if (this.player.direction > 0) {
         --this.player.direction;
      }

      if (this.player.timer > 0) {
         --this.player.timer;
      }

      // Object updates in order: moving objects, shots, dialogue bars, coin animation, then effect
      // ages.
      this.updateMovingObjects();
      this.updateShots();
      this.updateFlash();
      this.updateAnim();
      this.updateDust();
   }

   /**
    * Reads the level's names, stage count and stage widths from a new LevelData; a level with
    * screen counts {3, 2} on a 176-pixel screen gets stageStarts {528, 352}, each the right edge
    * of its own stage measured from startX 0.
    */
   private void loadLevelData() {
      this.levelRef = new LevelData();
      this.title = this.levelRef.stageNames[this.levelIndex];
      this.subtitle = this.levelRef.zoneNames[this.levelIndex];
      this.stageCount = this.levelRef.stageCodes[this.levelIndex];
      this.stageStarts = new int[this.levelRef.levelCounts[this.levelIndex].length];

      for(byte i = 0; i < this.levelRef.levelCounts[this.levelIndex].length; ++i) {
         this.stageStarts[i] = this.levelRef.levelCounts[this.levelIndex][i] * this.screenWidth;
      }

      this.startX = 0;
      this.levelRef = null;
      System.gc();
      Thread.yield();
   }

   /**
    * Loads the stage layout and picks dialogue: entry 0 on the first stage of level 0, otherwise
    * entry levelIndex + 1 on a level's last stage; when level 0 has a single stage, the first case
    * wins.
    */
   private void prepareStage() {
      this.loadStageData(this.levelIndex, this.stage);
      if (this.levelIndex == 0 && this.stage == 0) {
         this.loadDialogue(0);
      } else if (this.stage == this.stageCount - 1) {
         this.loadDialogue(this.levelIndex + 1);
      }

      System.gc();
      Thread.yield();
   }

   /**
    * Copies drawing state into objectStates, one row per enemy and the player in the last row: [0]
    * kind (10 enemy, 0 player), [1] frame, [2] facing, [3] x, [4] y, [5] visibility (enemy level
    * or player stepSize), [6] state; drawObjects draws a row only when [5] is 1 and [4] is above
    * 0.
    */
   public final void updateScrollTargets() {
      for(int i = 0; i < this.enemies.length; ++i) {
         this.objectStates[i][0] = 10;
         this.objectStates[i][2] = this.enemies[i].facing;
         this.objectStates[i][1] = this.enemies[i].frame;
         this.objectStates[i][3] = this.enemies[i].position;
         this.objectStates[i][4] = this.enemies[i].heightOffset;
         this.objectStates[i][5] = this.enemies[i].level;
         this.objectStates[i][6] = this.enemies[i].state;
      }

      // The last row holds the player.
      int playerRow = this.enemies.length;
      this.objectStates[playerRow][0] = 0;
      this.objectStates[playerRow][2] = this.player.facing;
      this.objectStates[playerRow][1] = this.player.currentFrame;
      this.objectStates[playerRow][3] = this.player.posX;
      this.objectStates[playerRow][4] = this.player.posY;
      this.objectStates[playerRow][5] = this.player.stepSize;
      this.objectStates[playerRow][6] = this.player.state;
   }

   /**
    * After a goal contact, moves to the next stage or ends the level.
    */
   private void handleStageTransition() {
      if (this.checkStageClear()) {
         ++this.stage;
         // advanceStage has already moved levelIndex on, so finishing level 3 makes it 4 and
         // raises levelClear instead of loading; both tests need exitTimer at 0, which it is after
         // advanceStage's reset.
         if (this.stage == this.stageCount) {
            this.advanceStage();
            if (this.levelIndex < 4 && this.exitTimer == 0) {
               this.loading = true;
               this.needsReload = true;
            } else if (this.levelIndex >= 4 && this.exitTimer == 0) {
               this.levelClear = true;
            }
         } else {
            // A stage change inside a level drops only stage data; stageStarts and the level names
            // are kept, and checkReady reloads the next stage on the following update.
            this.dialogueLines = (String[][])null;
            this.needsReload = true;
            this.enemies = null;
            this.objectStates = (int[][])null;
            this.background = null;
            System.gc();
            Thread.yield();
         }

      }
   }

   /**
    * Loads the one background image used by every stage and records its width for tiling; on
    * failure the trace is printed and background keeps its previous value.
    */
   public final void loadBackground() {
      try {
         this.background = Image.createImage("/new/back/0.png");
         this.backgroundWidth = this.background.getWidth();
      } catch (Exception e) {
         e.printStackTrace();
      }

      System.gc();
   }

   /**
    * Loads player frames, enemy frames and tool images in that order, printing any exception that
    * escapes them.
    */
   public final void loadAllAssets() {
      try {
         this.loadSpriteSheets();
         this.loadEnemySprites();
         this.loadToolImages();
      } catch (Exception e) {
         e.printStackTrace();
      }

      System.gc();
      Thread.yield();
   }

   /**
    * Draws the level title and zone name centred at y 40 and 65 (anchor 17 = TOP | HCENTER) on the
    * intro card.
    */
   private void drawTitle(Graphics g) {
      g.setColor(255, 0, 0);
      g.drawString(this.title, this.screenWidth >> 1, 40, 17);
      g.setColor(16776196);
      g.drawString(this.subtitle, this.screenWidth >> 1, 65, 17);
   }

   /**
    * Draws ten full-width black bands whose heights follow the frame value; bands start at
    * multiples of height / 10 + 1, every 21 pixels on a 208-pixel screen.
    */
   private void drawWipe(int width, int height, int mode, int offset, int frame) {
      int[] bandY = new int[10];
      int[] bandHeight = new int[10];
      this.graphics.setColor(0);

      for(int i = 0; i < 10; ++i) {
         bandY[i] = i * (height / 10 + 1);
         if (mode == 0) {
            // Mode 0 grows: band i is frame - offset - 10 - i pixels tall, so with offset 39 and
            // frame 50 band 0 is 1 pixel and the later bands are not drawn yet.
            bandHeight[i] = frame - offset - 10 - i;
         } else if (mode == 1) {
            // Mode 1 shrinks: band i is 20 - i - (frame - offset) tall; with offset 17 and frame
            // 18 band 0 is 19 pixels and band 9 is 10, and from frame 37 on every band is gone.
            bandHeight[i] = 10 - i + 10 - (frame - offset);
         }

         // Zero and negative heights are skipped.
         if (bandHeight[i] > 0) {
            this.graphics.fillRect(0, bandY[i], width, bandHeight[i]);
         }
      }

   }

   /**
    * Tiles the background horizontally; with scrollX at or below 0, scrollX % width lies between
    * -(width - 1) and 0, so with width 100, screen 176 and scrollX -250 the three copies start at
    * -50, 50 and 150.
    */
   private void drawBackground() {
      for(byte i = 0; i <= this.screenWidth / this.backgroundWidth + 1; ++i) {
         this.graphics.drawImage(this.background, this.scrollX % this.backgroundWidth + this.backgroundWidth * i, 0, 20);
      }

      // The sun is fixed to the screen's top-left corner and does not scroll.
      this.graphics.drawImage(this.sunImage, 0, 0, 20);
   }

   /**
    * Draws every visible row of objectStates from the last row down, so the player is drawn first
    * and enemies overlap it.
    */
   private void drawObjects() {
      for(byte i = (byte)(this.objectStates.length - 1); i >= 0; --i) {
         // Facing 0 uses a horizontal flip (FLIP_HORIZONTAL is 8192) anchored BOTTOM | RIGHT (40)
         // at x plus the image width, so the flipped sprite covers the same span x to x + width;
         // rows within 50 pixels beyond either screen side are still drawn.
         if (this.objectStates[i][2] == 0 && this.objectStates[i][5] == 1) {
            int drawY = this.objectStates[i][4] + this.scrollY;
            if (this.objectStates[i][3] + this.scrollX < this.screenWidth + 50 && this.objectStates[i][3] + this.scrollX > -50 && this.objectStates[i][4] > 0) {
               if (this.objectStates[i][0] != 0) {
                  int drawX = this.objectStates[i][3] + this.scrollX + this.enemyImages[this.objectStates[i][1]].getWidth();
                  // enemies[i] is read only for rows whose kind is not 0, which are the enemy
                  // rows, so i stays inside the enemies array.
                  byte enemyState = this.enemies[i].state;
                  if (enemyState != 5) {
                     this.directGraphics.drawImage(this.enemyImages[this.objectStates[i][1]], drawX, drawY, 40, 8192);
                  } else {
                     this.directGraphics.drawImage(this.enemyImages[this.objectStates[i][1]], drawX, drawY + 4, 40, 180);
                  }
               } else {
                  int drawX = this.objectStates[i][3] + this.scrollX + this.playerImages[this.objectStates[i][1]].getWidth();
                  this.directGraphics.drawImage(this.playerImages[this.objectStates[i][1]], drawX, drawY, 40, 8192);
               }
            }
         }

         // Facing 1 draws unflipped with anchor 36 (BOTTOM | LEFT) at x, visible while x is at
         // least 0 and x - 25 is at most the screen width.
         if (this.objectStates[i][2] == 1 && this.objectStates[i][5] == 1) {
            int drawX = this.objectStates[i][3] + this.scrollX;
            int flippedX = drawX - 25;
            int drawY = this.objectStates[i][4] + this.scrollY;
            if (flippedX <= this.screenWidth && drawX >= 0 && this.objectStates[i][4] > 0) {
               if (this.objectStates[i][0] != 0) {
                  byte enemyState = this.enemies[i].state;
                  if (enemyState != 5) {
                     this.graphics.drawImage(this.enemyImages[this.objectStates[i][1]], drawX, drawY, 36);
                  } else {
                     this.directGraphics.drawImage(this.enemyImages[this.objectStates[i][1]], flippedX, drawY + 4, 40, 180);
                  }
               } else {
                  int playerX = this.objectStates[i][3] + this.scrollX;
                  this.graphics.drawImage(this.playerImages[this.objectStates[i][1]], playerX, drawY, 36);
               }
            }
         }
      }

   }

   /**
    * Points every layout field at the current stage's arrays in a new LevelData; the fields hold
    * those arrays themselves, not copies, so flags, removed coins and moved objects during play
    * are written into them. prepareStage passes levelIndex and stage, so the sizes and the arrays
    * come from the same stage.
    */
   private void loadStageData(int level, int stageIndex) {
      this.levelRef = new LevelData();
      this.blockRects = new int[this.levelRef.entityRects[level][stageIndex].length][];
      this.groundStrips = new int[this.levelRef.spriteRects[level][stageIndex].length][];
      this.safeZones = new int[this.levelRef.backdropRects[level][stageIndex].length][];
      this.windowRects = new int[this.levelRef.pointFlags[level][stageIndex].length][];
      this.ladderRects = new int[this.levelRef.tileRects[level][stageIndex].length][];
      this.signRects = new int[this.levelRef.bannerRects[level][stageIndex].length][];
      this.bridgeRects = new int[this.levelRef.effectRects[level][stageIndex].length][];
      this.itemRects = new int[this.levelRef.itemRects[level][stageIndex].length][];
      this.specialZones = new int[this.levelRef.markerRects[level][stageIndex].length][];
      this.coinRects = new int[this.levelRef.portalRects[level][stageIndex].length][];
      this.doorRects = new int[this.levelRef.doorRects[level][stageIndex].length][];
      this.movingPlatforms = new int[this.levelRef.platformRects[level][stageIndex].length][];
      this.plantPoints = new int[this.levelRef.plantPoints[level][stageIndex].length][];
      this.shots = new int[this.levelRef.bossRects[level][stageIndex].length][];
      this.blockRects = this.levelRef.entityRects[this.levelIndex][this.stage];
      this.groundStrips = this.levelRef.spriteRects[this.levelIndex][this.stage];
      this.safeZones = this.levelRef.backdropRects[this.levelIndex][this.stage];
      this.windowRects = this.levelRef.pointFlags[this.levelIndex][this.stage];
      this.ladderRects = this.levelRef.tileRects[this.levelIndex][this.stage];
      this.itemRects = this.levelRef.itemRects[this.levelIndex][this.stage];
      this.signRects = this.levelRef.bannerRects[this.levelIndex][this.stage];
      this.bridgeRects = this.levelRef.effectRects[this.levelIndex][this.stage];
      this.specialZones = this.levelRef.markerRects[this.levelIndex][this.stage];
      this.coinRects = this.levelRef.portalRects[this.levelIndex][this.stage];
      this.doorRects = this.levelRef.doorRects[this.levelIndex][this.stage];
      this.movingPlatforms = this.levelRef.platformRects[this.levelIndex][this.stage];
      this.plantPoints = this.levelRef.plantPoints[this.levelIndex][this.stage];
      this.shots = this.levelRef.bossRects[this.levelIndex][this.stage];
      this.levelRef = null;
      System.gc();
      Thread.yield();
   }

   /**
    * Builds one FrameAnimation per enemy row of the stage and sizes objectStates with one extra
    * row for the player.
    */
   public final void loadEnemies() {
      LevelData data;
      int count = (data = new LevelData()).enemyRects[this.levelIndex][this.stage].length;
      this.enemies = new FrameAnimation[count];
      this.objectStates = new int[count + 1][7];
      int[][] rows = data.enemyRects[this.levelIndex][this.stage];

      for(byte i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = new FrameAnimation();
         // Row columns: [0] x, [1] y, [2] left patrol limit, [3] right patrol limit before the
         // sprite width is added, [4] 1 to patrol, [5] facing, [6] pause length at each end, all
         // read by updateEnemyStates.
         this.enemies[i].position = rows[i][0];
         this.enemies[i].heightOffset = rows[i][1];
         this.enemies[i].pendingFrames = rows[i][2];
         this.enemies[i].spareCount = rows[i][3];
         if (rows[i][4] == 1) {
            this.enemies[i].active = true;
         }

         this.enemies[i].facing = (byte)rows[i][5];
         this.enemies[i].direction = (byte)rows[i][6];
         this.enemies[i].state = 0;
      }

      System.gc();
   }

   /**
    * Chooses each live enemy's next state: attack when the player is in range, otherwise patrol
    * between its limits with a pause at each end; delay acts as hit points, and enemies with none
    * left are handled by the death code.
    */
   private void updateEnemyStates() {
      // attacked is not reset between enemies, so once any enemy attacks, the rest skip their
      // patrol step for this update.
      boolean attacked = false;

      for(byte i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].level == 1) {
            byte enemyState = this.enemies[i].state;
            if (enemyState != 5) {
               if (this.enemies[i].delay > 0) {
                  // Attack needs the animation finished, the player neither invincible nor dead,
                  // the player's top at least 15 pixels above the enemy's feet and the player's
                  // bottom below the enemy's top.
                  if (this.enemies[i].finished && !this.player.invincible && this.player.hitBox[3] <= this.enemies[i].heightOffset - 15 && this.player.hitBox[2] >= this.enemies[i].heightOffset - this.enemyImages[this.enemies[i].frame].getHeight() && this.player.baseSpeed > 0) {
                     byte facing = this.enemies[i].facing;
                     if (facing == 1) {
                        // Facing 1 reaches up to 50 pixels right of the sprite's right edge,
                        // facing 0 up to 50 pixels left of its x; play((byte)3) is the attack
                        // call, and checkEnemyHits damages the player while an enemy's state is 3.
                        if (this.player.hitBox[1] >= this.enemies[i].position + this.enemyImages[this.enemies[i].frame].getWidth() && this.player.hitBox[0] <= this.enemies[i].position + 50 + this.enemyImages[this.enemies[i].frame].getWidth()) {
                           this.enemies[i].play((byte)3);
                           attacked = true;
                        }
                     } else if (this.player.hitBox[0] <= this.enemies[i].position && this.player.hitBox[1] >= this.enemies[i].position - 50) {
                        this.enemies[i].play((byte)3);
                        attacked = true;
                     }
                  }

                  if (!attacked && this.enemies[i].active && this.enemies[i].finished) {
                     // Not pausing (startFrame 0): walk toward the limit on the facing side, state
                     // 1 for facing 0 and state 2 for facing 1; at the limit, load the pause
                     // counter from direction and idle in state 0.
                     if (this.enemies[i].finished && this.enemies[i].startFrame == 0) {
                        byte facing = this.enemies[i].facing;
                        if (facing == 0) {
                           if (this.enemies[i].position > this.enemies[i].pendingFrames) {
                              this.enemies[i].state = 1;
                           } else {
                              this.enemies[i].startFrame = this.enemies[i].direction;
                              this.enemies[i].state = 0;
                           }
                        } else {
                           facing = this.enemies[i].facing;
                           if (facing == 1) {
                              if (this.enemies[i].position < this.enemies[i].spareCount + this.enemyImages[this.enemies[i].frame].getWidth()) {
                                 this.enemies[i].state = 2;
                              } else {
                                 this.enemies[i].startFrame = this.enemies[i].direction;
                                 this.enemies[i].state = 0;
                              }
                           }
                        }
                     } else if (this.enemies[i].finished) {
                        if (this.enemies[i].startFrame != 0) {
                           --this.enemies[i].startFrame;
                           this.enemies[i].state = 0;
                        }

                        if (this.enemies[i].startFrame == 0) {
                           byte facing = this.enemies[i].facing;
                           if (facing == 0) {
                              this.enemies[i].facing = 1;
                              this.enemies[i].state = 2;
                           } else {
                              this.enemies[i].facing = 0;
                              this.enemies[i].state = 1;
                           }
                        }
                     } else {
                        this.enemies[i].state = 0;
                     }
                  }
               }
            } else {
               // A state 5 enemy keeps that state; once it has fallen past twice the screen height
               // it is parked at x -1000 with level 0.
               this.enemies[i].state = 5;
               if (this.enemies[i].heightOffset >= 2 * this.screenHeight) {
                  this.enemies[i].delay = -10;
                  this.enemies[i].position = -1000;
                  this.enemies[i].level = 0;
               }
            }
         }
      }

   }

   /**
    * Maps the held key (activeIndex) to the player's next mainState and state; input is ignored
    * during the intro fade, while dying or dead, while an animation is running, in state 9 and
    * while riding a shot (mainState 6).
    */
   public final void handlePlayerInput() {
      int nextState = -1;
      int nextMainState = -1;
      if (this.fadeFrames <= 0) {
         byte value = this.player.state;
         if (value != 7 && this.canAct && this.player.baseSpeed > 0 && this.player.animDone) {
            value = this.player.state;
            if (value != 9 && this.player.baseSpeed > 0) {
               value = this.player.mainState;
               if (value != 6) {
                  // While the dialogue bars are open only the first frame of key 10 is used, to
                  // step to the next entry; past the last entry textIndex stays on it and the bars
                  // start closing.
                  if (this.flash[0] > 0) {
                     if (this.activeIndex == 10 && this.actionTimers[this.activeIndex] == 0) {
                        ++this.textIndex;
                        if (this.textIndex >= this.dialogueLines.length) {
                           --this.textIndex;
                           this.flash[1] = -1;
                        }
                     }
                     return;
                  } else {
                     input: {
                        // No key held returns the player to the idle state 0.
                        if (this.activeIndex == -1) {
                           nextState = 0;
                        } else if (this.activeIndex == 2) {
                           if (!this.player.invincible) {
                              if (this.player.state == 11) {
                                 this.player.state = 0;
                              }

                              value = this.player.mainState;
                              // First frame of key 2 on the ground: a jump whose state depends on
                              // facing (0 or 1). Standing at a ladder foot switches to
                              // climbing instead.
                              if (value == 0 && this.actionTimers[this.activeIndex] == 0) {
                                 value = this.player.facing;
                                 if (value == 0) {
                                    nextState = 8;
                                 } else {
                                    value = this.player.facing;
                                    if (value == 1) {
                                       nextState = 3;
                                    }
                                 }

                                 if (this.checkLadderTop()) {
                                    nextMainState = 4;
                                    nextState = 0;
                                 }
                              } else {
                                 // Otherwise key 2 climbs up a ladder (mainState 4), lets go of a
                                 // ledge (mainState 3) through resetHolds, or returns from
                                 // mainState 1 to 0 when no safe zone is overhead.
                                 value = this.player.mainState;
                                 if (value == 4) {
                                    nextState = 1;
                                 } else {
                                    value = this.player.mainState;
                                    if (value == 3) {
                                       this.resetHolds();
                                    } else {
                                       value = this.player.mainState;
                                       if (value == 1 && this.canSlide) {
                                          nextState = 0;
                                          nextMainState = 0;
                                       }
                                    }
                                 }
                              }

                              // Entering a door overrides the choice above: the player is placed
                              // in it, set idle and made invincible until key 8 is pressed.
                              if (this.checkDoor()) {
                                 nextMainState = 0;
                                 nextState = 0;
                                 this.player.invincible = true;
                              }
                           }

                           // Any key 2 press, even inside a door, clears rowIndex and so puts away
                           // a readied weapon or item.
                           this.player.rowIndex = 0;
                        } else if (this.activeIndex == 8) {
                           if (!this.player.invincible) {
                              value = this.player.mainState;
                              if (value == 0) {
                                 nextMainState = 1;
                                 nextState = 0;
                                 this.player.rowIndex = 0;
                              } else {
                                 value = this.player.mainState;
                                 if (value == 4) {
                                    nextState = 2;
                                 } else {
                                    value = this.player.mainState;
                                    if (value == 2) {
                                       Player current = this.player;
                                       current.mainState = 0;
                                       this.player.startAction(0, 15, false);

                                       for(byte i = 0; i < this.bridgeRects.length; ++i) {
                                          if (this.bridgeRects[i][3] == 1) {
                                             this.bridgeRects[i][3] = 0;
                                             // Setting i to 100 ends the loop after the first
                                             // flagged bridge.
                                             i = 100;
                                          }
                                       }
                                    }
                                 }
                              }

                              // In mainState 1 over a ladder top, key 8 mounts the ladder climbing
                              // down.
                              value = this.player.mainState;
                              if (value == 1 && this.checkLadderGrab()) {
                                 nextMainState = 4;
                                 nextState = 4;
                              }
                           } else {
                              // Key 8 inside a door leaves it.
                              this.player.invincible = false;
                           }
                        } else if (this.activeIndex != 4 || this.player.invincible || this.actionTimers[this.activeIndex] > 20) {
                           // Key 6 mirrors key 4 to the right with state 2 and facing 1, allowed
                           // in mainStates 0, 1 and 2, with no hold limit.
                           if (this.activeIndex == 6 && !this.player.invincible) {
                              value = this.player.mainState;
                              if (value != 0) {
                                 value = this.player.mainState;
                                 if (value != 1) {
                                    value = this.player.mainState;
                                    if (value != 2) {
                                       break input;
                                    }
                                 }
                              }

                              if (this.player.rowIndex != 2) {
                                 nextState = 2;
                                 Player current = this.player;
                                 current.facing = 1;
                                 this.player.rowIndex = 0;
                              } else {
                                 this.player.colIndex = 0;
                              }
                           } else if (this.activeIndex == 5 && !this.player.invincible && this.actionTimers[this.activeIndex] == 0) {
                              value = this.player.mainState;
                              if (value == 0) {
                                 if (this.checkEnemyHit()) {
                                    nextState = 5;
                                    this.triggered[0] = true;
                                 }

                                 if (nextState == -1) {
                                    if (this.player.rowIndex == 2) {
                                       nextState = 4;
                                       this.triggered[2] = true;
                                    } else if (this.player.rowIndex == 1) {
                                       nextState = 6;
                                       this.player.hasBomb = false;
                                       this.triggered[1] = true;
                                    }
                                 }
                              } else {
                                 value = this.player.mainState;
                                 if (value == 4 && this.checkCatch()) {
                                    nextState = 3;
                                 }
                              }
                           } else if (this.activeIndex != 1 && this.activeIndex != 9 && this.activeIndex != 3 && (this.activeIndex != 7 || this.player.invincible)) {
                              // First frame of key 10 cycles rowIndex 0 → 2 → 0, or 0 → 1 → 2 → 0
                              // once the item (player.hasBomb) has been picked up. It also clears the
                              // last aim hit.
                              if (this.activeIndex == 10 && this.actionTimers[this.activeIndex] == 0) {
                                 value = this.player.mainState;
                                 if (value == 0) {
                                    if (this.player.rowIndex == 0) {
                                       if (this.player.hasBomb) {
                                          this.player.rowIndex = 1;
                                       } else {
                                          this.player.rowIndex = 2;
                                       }
                                    } else if (this.player.rowIndex == 1) {
                                       this.player.rowIndex = 2;
                                    } else if (this.player.rowIndex == 2) {
                                       this.player.rowIndex = 0;
                                    }

                                    this.aimHit[0] = -1;
                                 }
                              }
                           } else if (this.player.rowIndex == 2) {
                              value = this.player.mainState;
                              if (value != 0) {
                                 value = this.player.mainState;
                                 if (value != 1) {
                                    break input;
                                 }
                              }

                              nextMainState = 0;
                              nextState = 0;
                              if (this.activeIndex != 1 && this.activeIndex != 7) {
                                 Player current = this.player;
                                 current.facing = 1;
                              } else {
                                 Player current = this.player;
                                 current.facing = 0;
                              }

                              if (this.activeIndex != 1 && this.activeIndex != 3) {
                                 this.player.colIndex = 2;
                                 this.player.rowIndex = 2;
                              } else {
                                 this.player.colIndex = 1;
                                 this.player.rowIndex = 2;
                              }
                           }
                        } else {
                           value = this.player.mainState;
                           if (value != 0) {
                              value = this.player.mainState;
                              if (value != 1) {
                                 value = this.player.mainState;
                                 if (value != 2) {
                                    break input;
                                 }
                              }
                           }

                           if (this.player.rowIndex != 2) {
                              nextState = 1;
                              Player current = this.player;
                              current.facing = 0;
                              this.player.rowIndex = 0;
                           } else {
                              this.player.colIndex = 0;
                           }
                        }
                     }

                     // The main state is written before the state, and animDone is cleared only
                     // when a new state was chosen, so the next input waits until animDone is set
                     // again.
                     if (nextMainState != -1) {
                        this.player.mainState = (byte)nextMainState;
                     }

                     if (nextState != -1) {
                        this.player.setState((byte)nextState);
                     }

                     if (nextState != -1) {
                        this.player.animDone = false;
                     }
                     return;
                  }
               }
            }
         }
      }

      // Reached only when one of the gates above failed; every handled input returns earlier.
      this.canAct = true;
   }

   /**
    * From above: finds a ladder whose top (bottom y minus height) is within 2 pixels of the
    * player's feet (posY) and whose 15-pixel width contains the player's centre, flags it as the
    * ladder in use and stops; other ladders' flags are left unchanged.
    */
   private boolean checkLadderGrab() {
      int centerX = this.player.posX + (this.playerImages[this.player.currentFrame].getWidth() >> 1);
      boolean found = false;

      for(byte i = 0; i < this.ladderRects.length; ++i) {
         if (Math.abs(this.player.posY - (this.ladderRects[i][1] - this.ladderRects[i][2])) <= 2 && centerX >= this.ladderRects[i][0] && centerX <= this.ladderRects[i][0] + 15) {
            found = true;
            this.ladderRects[i][3] = 1;
            i += this.ladderRects.length;
         }
      }

      return found;
   }

   /**
    * From below: the feet must be within 3 pixels of the ladder's bottom y and posX between ladder
    * x - 20 and x + 15, and the player is snapped to the ladder's x; with a ladder at x 100, posX
    * 80 to 115 qualifies.
    */
   private boolean checkLadderTop() {
      int x = this.player.posX;
      boolean found = false;

      for(byte i = 0; i < this.ladderRects.length; ++i) {
         if (Math.abs(this.player.posY - this.ladderRects[i][1]) <= 3 && x <= this.ladderRects[i][0] + 15 && x + 20 >= this.ladderRects[i][0]) {
            found = true;
            this.player.posX = this.ladderRects[i][0];
            this.ladderRects[i][3] = 1;
            i += this.ladderRects.length;
         }
      }

      return found;
   }

   /**
    * While on a ladder, ends the climb at either end; the ladder used is the first flagged one, or
    * index 0 when none is flagged.
    */
   private void updateLadder() {
      byte ladder = 0;
      int nextMainState = -1;
      int nextState = -1;
      byte value = this.player.mainState;
      if (value == 4) {
         for(byte i = 0; i < this.ladderRects.length; ++i) {
            if (this.ladderRects[i][3] == 1) {
               ladder = i;
               i += this.ladderRects.length;
            }
         }

         value = this.player.state;
         if (value == 1) {
            int distance;
            // Climbing up: once the player's top is no more than 6 pixels below the ladder top
            // less one ladder tile height, the player steps off in state 10 with the feet placed
            // there.
            if ((distance = this.player.posY - this.playerImages[this.player.currentFrame].getHeight() - (this.ladderRects[ladder][1] - this.ladderRects[ladder][2] - this.ladderImage.getHeight())) <= 6) {
               nextMainState = 0;
               nextState = 10;
               this.player.posY = this.ladderRects[ladder][1] - this.ladderRects[ladder][2] - this.ladderImage.getHeight();
            }
         } else {
            value = this.player.state;
            // Climbing down: within 6 pixels of the ladder's bottom, the player stands at that y
            // in state 0.
            if (value == 2 && this.isNear(this.ladderRects[ladder][1], this.player.posY, 6)) {
               nextMainState = 0;
               nextState = 0;
               this.player.posY = this.ladderRects[ladder][1];
            }
         }

         if (nextMainState != -1) {
            this.player.mainState = (byte)nextMainState;
            this.player.changeState((byte)nextState);
         }
      }

   }

   /**
    * Melee test: the first live enemy whose feet are within 3 pixels of the player's and whose
    * sprite overlaps the hit box horizontally is knocked out (level 0); both facing tests set hit,
    * so facing 0 and 1 hit alike.
    */
   private boolean checkEnemyHit() {
      boolean hit = false;

      for(byte i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].level == 1) {
            if (this.isNear(this.enemies[i].heightOffset, this.player.posY, 3) && this.player.hitBox[0] <= this.enemies[i].position + this.enemyImages[this.enemies[i].frame].getWidth() && this.player.hitBox[1] >= this.enemies[i].position) {
               byte facing = this.player.facing;
               if (facing == 0) {
                  hit = true;
               } else {
                  facing = this.player.facing;
                  if (facing == 1) {
                     hit = true;
                  }
               }
            }

            if (hit) {
               this.enemies[i].level = 0;
               // i = 100 ends the loop after the first hit.
               i = 100;
            }
         }
      }

      return hit;
   }

   /**
    * On frame 6 of the melee state, the first enemy that still has hit points but level 0, the one
    * checkEnemyHit just knocked out, is switched to the dying state 4 with level 1 so drawing and
    * handleDeath pick it up, and the player returns to state 0.
    */
   private void updateGrab() {
      byte value = this.player.state;
      if (value == 5) {
         value = this.player.mainState;
         if (value == 0 && this.player.frameIndex == 6) {
            for(byte i = 0; i < this.enemies.length; ++i) {
               if (this.enemies[i].delay > 0 && this.enemies[i].level == 0) {
                  this.enemies[i].state = 4;
                  this.enemies[i].level = 1;
                  this.enemies[i].delay = 0;
                  i = 100;
                  Player current = this.player;
                  current.state = 0;
               }
            }
         }
      }

   }

   /**
    * On a ladder, catches the first live enemy whose 10 pixels below the feet overlap the 20
    * pixels above the player's top; it is moved beside the player and set to state 5, which
    * updateEnemyStates keeps until the enemy has fallen far enough to be parked.
    */
   private boolean checkCatch() {
      boolean caught = false;

      for(byte i = 0; i < this.enemies.length; ++i) {
         byte value = this.enemies[i].state;
         if (value != 5 && this.enemies[i].level == 1) {
            value = this.player.mainState;
            if (value == 4 && this.overlaps(this.player.hitBox[0], this.player.hitBox[1], this.player.hitBox[3], this.player.hitBox[3] - 20, this.enemies[i].position, this.enemies[i].position + this.enemyImages[this.enemies[i].frame].getWidth(), this.enemies[i].heightOffset + 10, this.enemies[i].heightOffset)) {
               caught = true;
               this.enemies[i].state = 5;
               this.enemies[i].position = this.player.posX - 6;
               this.enemies[i].heightOffset = this.player.hitBox[3] - 5;
               i = 100;
            }
         }
      }

      return caught;
   }

   /**
    * The feet must be within 3 pixels of the door's y and the player's span must overlap the
    * 22-pixel door; the loop does not stop, so with several matches the last door sets the
    * position, 8 pixels in from its x.
    */
   private boolean checkDoor() {
      boolean found = false;

      for(byte i = 0; i < this.doorRects.length; ++i) {
         if (this.isNear(this.player.posY, this.doorRects[i][1], 3) && this.player.posX <= this.doorRects[i][0] + 22 && this.player.posX + this.playerImages[this.player.currentFrame].getWidth() >= this.doorRects[i][0]) {
            found = true;
            this.player.posX = this.doorRects[i][0] + 8;
         }
      }

      return found;
   }

   /**
    * Loads the player frames once: the resource holds the encoded images back to back and sizes
    * gives each one's byte length, so frame i starts at the sum of the earlier sizes, frame 1 at
    * byte 350; the null checks skip the work when frames are already loaded.
    */
   public final void loadSpriteSheets() {
      int[] sizes = new int[]{350, 379, 300, 340, 403, 354, 441, 431, 434, 419, 445, 433, 440, 441, 442, 439, 437, 411, 374, 476, 431, 407, 430, 432, 423, 394, 483, 481, 419, 403, 364, 386, 399};
      int total = 0;
      if (this.playerImages == null) {
         this.playerImages = new Image[sizes.length];
      }

      if (this.playerImages[0] == null) {
         for(byte i = 0; i < sizes.length; ++i) {
            total += sizes[i];
         }

         this.playerImages = this.loadImageStrips("/new/oneal/m.png", total, sizes);
      }

      System.gc();
      Thread.yield();
   }

   /**
    * Same scheme for the seven enemy frames from their own resource.
    */
   private void loadEnemySprites() {
      int[] sizes = new int[]{457, 435, 439, 305, 437, 457, 429};
      int total = 0;
      if (this.enemyImages == null) {
         this.enemyImages = new Image[sizes.length];
      }

      if (this.enemyImages[0] == null) {
         for(byte i = 0; i < sizes.length; ++i) {
            total += sizes[i];
         }

         this.enemyImages = this.loadImageStrips("/new/oneal/e.png", total, sizes);
      }

      System.gc();
      Thread.yield();
   }

   /**
    * While neither firing nor paused, each object moves 7 pixels in direction [4], bouncing at the
    * [0] to [1] limits, and steps its bob index; reaching bob index 0 starts a 6-update firing
    * period, and an even x after moving starts a 3-update pause.
    */
   private void updateMovingObjects() {
      for(byte i = 0; i < this.movingPlatforms.length; ++i) {
         if (this.movingPlatforms[i][5] == 0) {
            if (this.movingPlatforms[i][8] == 0) {
               if (this.movingPlatforms[i][4] != -1) {
                  if (this.movingPlatforms[i][4] == 0) {
                     this.movingPlatforms[i][3] -= 7;
                  } else {
                     this.movingPlatforms[i][3] += 7;
                  }

                  // Example: x 107 moving right with limit 110 becomes 114, is clamped to 110 and
                  // turns left.
                  if (this.movingPlatforms[i][3] < this.movingPlatforms[i][0]) {
                     this.movingPlatforms[i][4] = 1;
                     this.movingPlatforms[i][3] = this.movingPlatforms[i][0];
                  } else if (this.movingPlatforms[i][3] > this.movingPlatforms[i][1]) {
                     this.movingPlatforms[i][4] = 0;
                     this.movingPlatforms[i][3] = this.movingPlatforms[i][1];
                  }
               }

               if (this.movingPlatforms[i][6] != -1) {
                  if (this.movingPlatforms[i][6] == 0) {
                     --this.movingPlatforms[i][7];
                  } else {
                     ++this.movingPlatforms[i][7];
                  }

                  // The bob index runs 0, 1, 2, 1, 0 and on: going below 0 sets it to 1 moving up,
                  // going above 2 sets it to 2 moving down.
                  if (this.movingPlatforms[i][7] < 0) {
                     this.movingPlatforms[i][6] = 1;
                     this.movingPlatforms[i][7] = 1;
                  } else if (this.movingPlatforms[i][7] > 2) {
                     this.movingPlatforms[i][6] = 0;
                     this.movingPlatforms[i][7] = 2;
                  }

                  if (this.movingPlatforms[i][7] == 0) {
                     this.movingPlatforms[i][5] = 6;
                  }
               }

               if (this.movingPlatforms[i][3] % 2 == 0) {
                  this.movingPlatforms[i][8] = 3;
               }
            } else {
               --this.movingPlatforms[i][8];
            }
         } else {
            // While firing, the beam is a vertical line at x + 13 from the object down to y 150; a
            // player box inset 5 pixels on each side that touches it, outside state 7 and not
            // invincible, loses a point of baseSpeed and starts dying.
            --this.movingPlatforms[i][5];
            byte value = this.player.state;
            if (value != 7 && !this.player.invincible && this.overlaps(this.player.hitBox[0] + 5, this.player.hitBox[1] - 5, this.player.hitBox[2], this.player.hitBox[3], this.movingPlatforms[i][3] + 13, this.movingPlatforms[i][3] + 13, 150, this.movingPlatforms[i][2] + this.bobOffsets[this.movingPlatforms[i][7]])) {
               Player current = this.player;
               current.mainState = 0;
               current = this.player;
               current.state = 7;
               --this.player.baseSpeed;
               this.player.stepSize = 1;
               this.player.health = 50;
            }
         }
      }

   }

   /**
    * Frame follows x parity while idle, odd 0 and even 1; while firing it uses frame 2 plus a beam
    * line to y 500 whose colour alternates with the countdown's parity, giving a flicker.
    */
   private void drawMovingObjects() {
      for(byte i = 0; i < this.movingPlatforms.length; ++i) {
         int frame;
         if (this.movingPlatforms[i][3] % 2 == 1) {
            frame = 0;
         } else {
            frame = 1;
         }

         if (this.movingPlatforms[i][5] != 0) {
            frame = 2;
            if (this.movingPlatforms[i][5] % 2 == 0) {
               this.graphics.setColor(15469323);
            } else {
               this.graphics.setColor(8783366);
            }

            this.graphics.drawLine(this.movingPlatforms[i][3] + this.scrollX + 13, this.movingPlatforms[i][2] + this.bobOffsets[this.movingPlatforms[i][7]] + this.scrollY, this.movingPlatforms[i][3] + this.scrollX + 13, 500);
         }

         this.graphics.drawImage(this.laserFrames[frame], this.movingPlatforms[i][3] + this.scrollX, this.movingPlatforms[i][2] + this.bobOffsets[this.movingPlatforms[i][7]] + this.scrollY, 36);
      }

   }

   /**
    * Loads every single-image asset; all share one try block, so the first failing file leaves it
    * and every later field is not assigned by this call, with only a printed trace.
    */
   public final void loadToolImages() {
      try {
         String path = "/new/tool/";
         this.shotImage = Image.createImage(path + "huaxiangji.png");
         this.windowImages = new Image[2];
         this.windowImages[0] = Image.createImage(path + "window-0.png");
         this.windowImages[1] = Image.createImage(path + "window_1.png");
         this.signImages = new Image[2];
         this.signImages[0] = Image.createImage(path + "xxx.png");
         this.signImages[1] = Image.createImage(path + "xx.png");
         this.plantImage = Image.createImage(path + "zhiwu.png");
         this.ladderImage = Image.createImage(path + "ladder.png");
         this.doorImage = Image.createImage(path + "men.png");
         this.bridgeImage = Image.createImage(path + "Henggan.png");
         this.pillarImage = Image.createImage(path + "Zhonggan.png");

         for(byte i = 0; i < 3; ++i) {
            this.laserFrames[i] = Image.createImage("/new/tool/laser_" + i + ".png");
         }

         Image.createImage(path + "fx.png");
         this.wallImages[0] = Image.createImage(path + "wall0.png");
         this.wallImages[1] = Image.createImage(path + "wall1.png");
         this.wallImages[2] = Image.createImage(path + "wall2.png");
         this.sunImage = Image.createImage(path + "sun.png");
         this.platformImage = Image.createImage(path + "Taijie.png");
         this.mountainImage = Image.createImage(path + "shan.png");
         this.mountainWidth = this.mountainImage.getWidth();
         this.hudPortrait = Image.createImage(path + "onealtx.png");
         this.captionImage = Image.createImage(path + "captiontx.png");
         this.laserImages = new Image[3];
         this.laserImages[0] = Image.createImage(path + "lei_red.png");
         this.laserImages[1] = Image.createImage(path + "lei_green.png");
         this.laserImages[2] = Image.createImage(path + "lei_bottom.png");
         this.weaponImages = new Image[2];
         this.weaponImages[0] = Image.createImage(path + "lei.png");
         this.weaponImages[1] = Image.createImage(path + "gun.png");
         this.hudIcon = Image.createImage(path + "llx.png");
         this.bombImages = new Image[3];
         this.bombImages[0] = Image.createImage(path + "bomb0.png");
         this.bombImages[1] = Image.createImage(path + "bomb1.png");
         this.bombImages[2] = Image.createImage(path + "bomb2.png");
         this.handImage = Image.createImage(path + "hand_lei.png");
         this.computerImage = Image.createImage(path + "diannao.png");
         this.crosshair = Image.createImage(path + "zx.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Fills everything below y 106 with one colour and tiles the mountain strip with its bottom on
    * that line, scrolled like the background; then the terrain layers follow, with moving objects
    * last so their beams overlap the rest.
    */
   private void drawWorld() {
      if (this.mountainImage != null) {
         this.graphics.setColor(3289658);
         this.graphics.fillRect(0, 106, this.screenWidth, this.screenHeight);

         for(byte i = 0; i <= this.screenWidth / this.mountainWidth + 1; ++i) {
            this.graphics.drawImage(this.mountainImage, this.scrollX % this.mountainWidth + this.mountainWidth * i, 106, 36);
         }
      }

      this.drawBlocks();
      this.drawWindows();
      this.drawPlatforms();
      this.drawDoors();
      this.drawBridges();
      this.drawLadders();
      this.drawPlants();
      this.drawSigns();
      this.drawMovingObjects();
   }

   /**
    * Tiles each ground strip with whole platform tiles and then one more tile aligned to the right
    * end to cover any remainder; width 50 with 16-pixel tiles gives tiles at 0, 16 and 32 and one
    * at 34.
    */
   private void drawPlatforms() {
      for(byte i = 0; i < this.groundStrips.length; ++i) {
         int x = this.groundStrips[i][0] + this.scrollX;
         int y = this.groundStrips[i][1] + this.scrollY;
         if (this.isOnScreenX(x, this.groundStrips[i][2]) && this.isOnScreenX(y, 25)) {
            int tileWidth = this.platformImage.getWidth();
            int tileHeight = this.platformImage.getHeight();
            int count = this.groundStrips[i][2] / tileWidth;
            byte j = 0;
            if (this.groundStrips[i][4] == 0) {
               for(; j < count; ++j) {
                  this.graphics.drawImage(this.platformImage, x + j * tileWidth, y, 36);
               }

               this.graphics.drawImage(this.platformImage, x + this.groundStrips[i][2] - tileWidth, y, 36);
               // Unflipped strips get a one-pixel-wide edge from wallImages[2] at each end; each
               // clip limits the wall image to that column and is reset to the full screen
               // afterwards.
               this.graphics.setClip(x + this.groundStrips[i][2], y - tileHeight, 1, tileHeight);
               this.graphics.drawImage(this.wallImages[2], x + this.groundStrips[i][2], y, 36);
               this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               this.graphics.setClip(x - 1, y - tileHeight, 1, tileHeight);
               this.graphics.drawImage(this.wallImages[2], x, y, 40);
               this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            } else {
               // Strips with [4] set are drawn flipped vertically (FLIP_VERTICAL is 16384) and
               // without edges; checkBlockLand refuses to grab them.
               for(; j < count; ++j) {
                  this.directGraphics.drawImage(this.platformImage, x + j * tileWidth, y, 36, 16384);
               }

               this.directGraphics.drawImage(this.platformImage, x + this.groundStrips[i][2] - tileWidth, y, 36, 16384);
            }
         }
      }

   }

   /**
    * Stacks body pieces upward every 6 pixels from the bottom, count = height / cap image height,
    * then draws the cap with its top at y - height (anchor 20 = TOP | LEFT).
    */
   private void drawSigns() {
      for(byte i = 0; i < this.signRects.length; ++i) {
         int x = this.signRects[i][0] + this.scrollX;
         int y = this.signRects[i][1] + this.scrollY;
         if (this.isOnScreenX(x, this.signImages[0].getWidth()) && this.isOnScreenX(y, this.signRects[i][3])) {
            int count = this.signRects[i][3] / this.signImages[0].getHeight();

            for(byte j = 0; j < count; ++j) {
               this.graphics.drawImage(this.signImages[1], x, y - j * 6, 36);
            }

            this.graphics.drawImage(this.signImages[0], x, y - this.signRects[i][3], 20);
         }
      }

   }

   /**
    * Plants are anchored by their bottom-left corner at the stored point.
    */
   private void drawPlants() {
      for(byte i = 0; i < this.plantPoints.length; ++i) {
         int x = this.plantPoints[i][0] + this.scrollX;
         int y = this.plantPoints[i][1] + this.scrollY;
         if (this.isOnScreenX(x, this.plantImage.getWidth()) && this.isOnScreenX(y, this.plantImage.getHeight())) {
            this.graphics.drawImage(this.plantImage, x, y, 36);
         }
      }

   }

   /**
    * Doors use the same 22-pixel width as checkDoor for the visibility test.
    */
   private void drawDoors() {
      for(byte i = 0; i < this.doorRects.length; ++i) {
         int x = this.doorRects[i][0] + this.scrollX;
         int y = this.doorRects[i][1] + this.scrollY;
         if (this.isOnScreenX(x, 22) && this.isOnScreenX(y, this.doorImage.getHeight())) {
            this.graphics.drawImage(this.doorImage, x, y, 36);
         }
      }

   }

   /**
    * Stacks whole ladder tiles upward from the bottom, then hangs one tile from the top at y -
    * height to cover any remainder; height 40 with 16-pixel tiles gives tiles over y-32 to y and
    * the last over y-40 to y-24.
    */
   private void drawLadders() {
      for(byte i = 0; i < this.ladderRects.length; ++i) {
         int x = this.ladderRects[i][0] + this.scrollX;
         int y = this.ladderRects[i][1] + this.scrollY;
         if (this.isOnScreenX(x, this.ladderImage.getWidth()) && this.isOnScreenY(y, this.ladderRects[i][2])) {
            int tileHeight = this.ladderImage.getHeight();
            int count = this.ladderRects[i][2] / tileHeight;

            for(byte j = 0; j < count; ++j) {
               this.graphics.drawImage(this.ladderImage, x, y - j * tileHeight, 36);
            }

            this.graphics.drawImage(this.ladderImage, x, y - this.ladderRects[i][2], 20);
         }
      }

   }

   /**
    * Builds each block from 16-pixel wall tiles: columns across, rows upward through drawTiles, a
    * right-aligned extra column when the width is not a multiple of 16, and a column of
    * wallImages[2] just outside each side; width 40 gives columns at x and x+16 and one ending at
    * x+40.
    */
   private void drawBlocks() {
      for(byte i = 0; i < this.blockRects.length; ++i) {
         int x = this.blockRects[i][0] + this.scrollX;
         int y = this.blockRects[i][1] + this.scrollY;
         if (this.isOnScreenX(x, this.blockRects[i][2]) && this.isOnScreenY(y, this.blockRects[i][3])) {
            int columns = this.blockRects[i][2] / 16;
            int rows = this.blockRects[i][3] / 16;

            for(byte j = 0; j < columns; ++j) {
               this.drawTiles(this.blockRects[i][4], rows, i, y, x + j * 16, 36, 20, 16);
            }

            if (this.blockRects[i][2] != columns * 16) {
               this.drawTiles(this.blockRects[i][4], rows, i, y, x + this.blockRects[i][2], 40, 24, 16);
            }

            // Anchor 40 (BOTTOM | RIGHT) at x puts the left edge column outside the block; anchor
            // 36 at x + width puts the right one outside too.
            this.drawTiles(2, rows, i, y, x, 40, 24, 16);
            this.drawTiles(2, rows, i, y, x + this.blockRects[i][2], 36, 20, 16);
         }
      }

   }

   /**
    * Stacks rows tiles of wallImages[wall] upward from y, then hangs one tile from the block top
    * when its height is not a multiple of tileSize; block selects the blockRects entry whose
    * height is used.
    */
   private void drawTiles(int wall, int rows, byte block, int y, int x, int anchor, int topAnchor, int tileSize) {
      for(byte i = 0; i < rows; ++i) {
         this.graphics.drawImage(this.wallImages[wall], x, y - i * tileSize, anchor);
      }

      if (rows * tileSize != this.blockRects[block][3]) {
         this.graphics.drawImage(this.wallImages[wall], x, y - this.blockRects[block][3], topAnchor);
      }

   }

   /**
    * Windows are drawn bottom-left anchored with the image chosen by [2].
    */
   private void drawWindows() {
      for(byte i = 0; i < this.windowRects.length; ++i) {
         int x = this.windowRects[i][0] + this.scrollX;
         int y = this.windowRects[i][1] + this.scrollY;
         if (this.isOnScreenX(x, this.windowImages[0].getWidth()) && this.isOnScreenY(y, this.windowImages[0].getHeight())) {
            this.graphics.drawImage(this.windowImages[this.windowRects[i][2]], x, y, 36);
         }
      }

   }

   /**
    * Inclusive overlap of position to position + size with 0 to screenWidth; on a 176 screen x -20
    * with size 30 is visible, x -31 with size 30 is not.
    */
   private boolean isOnScreenX(int position, int size) {
      boolean visible = false;
      if (position <= this.screenWidth && position + size >= 0) {
         visible = true;
      }

      return visible;
   }

   /**
    * position is a bottom y: visible when it is at or below the screen top and the top (position -
    * size) is not below the screen bottom.
    */
   private boolean isOnScreenY(int position, int size) {
      boolean visible = false;
      if (position >= 0 && position - size <= this.screenHeight) {
         visible = true;
      }

      return visible;
   }

   // Reads a resource whose bytes are stored shifted by one and splits it into images of the given sizes.
   protected final Image[] loadImageStrips(String path, int totalSize, int[] sizes) {
      Image[] images = new Image[sizes.length];
      int offset = 0;
      // On an exception the trace is printed and attempts becomes 10, so the loop runs again; only
      // a complete pass sets attempts to 0 and ends it.
      int attempts = 5;
      byte[] data = new byte[totalSize];

      while(attempts > 0) {
         try {
            InputStream stream = this.getClass().getResourceAsStream(path);

            for(int i = 0; i < totalSize; ++i) {
               data[i] = (byte)(stream.read() - 1);
            }

            // Images are cut in order from one buffer with offset accumulating the earlier sizes,
            // so totalSize must equal their sum.
            for(int i = 0; i < sizes.length; ++i) {
               images[i] = Image.createImage(data, offset, sizes[i]);
               offset += sizes[i];
            }

            stream.close();
            data = null;
            attempts = 0;
            System.gc();
            Thread.yield();
         } catch (Exception e) {
            e.printStackTrace();
            attempts = 10;
         }
      }

      return images;
   }

   /**
    * Terrain pass, skipped while riding a shot: signs, bridges and ledge grabs are tested first,
    * strip floors only when no sign held the player and the player is neither on a bridge nor in
    * jump state 8 or 3, and then ladder ends and bridge exits are handled.
    */
   private void handlePlayerTerrain() {
      byte value = this.player.mainState;
      if (value != 6) {
         this.checkTerrainCollisions();
         this.checkBridgeLand();
         this.checkBlockLand();
         if (!this.touchingTerrain) {
            value = this.player.mainState;
            if (value != 2) {
               value = this.player.state;
               if (value != 8) {
                  value = this.player.state;
                  if (value != 3) {
                     this.checkWallCollisions();
                  }
               }
            }
         }

         this.updateLadder();
         this.checkBridgeWalk();
      }
   }

   /**
    * Treats signRects as solid columns: the player can stand on top, is pushed back from the sides
    * and can grab the top edge from a jump; touchingTerrain reports whether a sign supported the
    * player this update.
    */
   private void checkTerrainCollisions() {
      this.touchingTerrain = false;
      int width = this.signImages[0].getWidth();
      byte value = this.player.state;
      if (value != 9) {
         // hitOffsetX is kept in state 9, where its sign picks the side the player is pushed out
         // to.
         this.player.hitOffsetX = 0;
      }

      for(byte i = 0; i < this.signRects.length; ++i) {
         // The contact box is the sign widened by 3 pixels on every side, and a dead player
         // (baseSpeed 0 or less) is ignored.
         if (this.player.baseSpeed > 0 && this.player.hitBox[0] <= this.signRects[i][0] + width + 3 && this.player.hitBox[1] >= this.signRects[i][0] - 3 && this.player.hitBox[2] >= this.signRects[i][1] - this.signRects[i][3] - 3 && this.player.hitBox[3] <= this.signRects[i][1] + 3) {
            switch (this.player.mainState) {
               case 0:
                  switch (this.player.state) {
                     // Idle and action states simply count as supported.
                     case 0:
                        this.touchingTerrain = true;
                        break;
                     case 1:
                        // Walking left into the sign's right side at ground level is undone by 3
                        // pixels, and feet within 6 of the top mean standing on it.
                        if (this.isNear(this.player.hitBox[0], this.signRects[i][0] + width, 4) && this.isNear(this.player.hitBox[2], this.signRects[i][1], 5)) {
                           this.player.posX += 3;
                           i = 100;
                           this.touchingTerrain = true;
                        } else if (this.isNear(this.player.posY, this.signRects[i][1] - this.signRects[i][3], 6)) {
                           this.touchingTerrain = true;
                        }
                        break;
                     case 2:
                        // Walking right mirrors this on the left side.
                        if (this.isNear(this.player.hitBox[1], this.signRects[i][0], 4) && this.isNear(this.player.hitBox[2], this.signRects[i][1], 5)) {
                           this.player.posX -= 3;
                           this.touchingTerrain = true;
                        } else if (this.isNear(this.player.hitBox[2], this.signRects[i][1] - this.signRects[i][3], 5)) {
                           this.touchingTerrain = true;
                        }
                        break;
                     case 3:
                        // Jump state 3: if the body is more than 10 pixels past the top and the
                        // top within 20 of it, the player grabs the left edge (mainState 3, [2]
                        // set, hanging beside the sign); otherwise the player is placed left of
                        // the sign and startAction(0, 15, false) is called.
                        if (this.player.hitBox[2] > this.signRects[i][1] - this.signRects[i][3] + 10 && this.isNear(this.player.hitBox[3], this.signRects[i][1] - this.signRects[i][3], 20)) {
                           Player current = this.player;
                           current.mainState = 3;
                           current = this.player;
                           current.changeState((byte)0);
                           this.player.posY = this.signRects[i][1] - this.signRects[i][3] + this.playerImages[this.player.currentFrame].getHeight() - 2;
                           this.player.posX = this.signRects[i][0] + 4 - this.playerImages[this.player.currentFrame].getWidth();
                           this.signRects[i][2] = 1;
                           i = 100;
                           this.touchingTerrain = true;
                        } else {
                           this.player.posX = this.signRects[i][0] - this.playerImages[this.player.currentFrame].getWidth();
                           this.player.startAction(0, 15, false);
                           i = 100;
                        }
                        break;
                     case 4:
                        this.touchingTerrain = true;
                        break;
                     case 5:
                        this.touchingTerrain = true;
                        break;
                     case 6:
                        this.touchingTerrain = true;
                        break;
                     case 8:
                        // Jump state 8 mirrors this on the right edge, but the push-off only
                        // happens when the feet are within 17 of the bottom.
                        if (this.player.hitBox[2] > this.signRects[i][1] - this.signRects[i][3] + 10 && this.isNear(this.player.hitBox[3], this.signRects[i][1] - this.signRects[i][3], 20)) {
                           Player current = this.player;
                           current.mainState = 3;
                           current = this.player;
                           current.changeState((byte)0);
                           this.player.posX = this.signRects[i][0] + width;
                           this.player.posY = this.signRects[i][1] - this.signRects[i][3] + this.playerImages[this.player.currentFrame].getHeight() - 2;
                           this.signRects[i][2] = 1;
                           this.touchingTerrain = true;
                           i = 100;
                        } else if (this.isNear(this.player.hitBox[2], this.signRects[i][1], 17)) {
                           this.player.posX = this.signRects[i][0] + width;
                           this.player.startAction(0, 15, false);
                           i = 100;
                        }
                        break;
                     case 9:
                        // State 9 lands on top when the feet are within 20 of it; otherwise the
                        // sign of hitOffsetX decides the side the player is pushed out to, 3
                        // pixels clear.
                        if (this.isNear(this.player.hitBox[2], this.signRects[i][1] - this.signRects[i][3], 20)) {
                           Player current = this.player;
                           current.state = 0;
                           this.player.posY = this.signRects[i][1] - this.signRects[i][3];
                           this.touchingTerrain = true;
                           i = 100;
                        } else if (this.player.hitOffsetX > 0) {
                           this.player.posX = this.signRects[i][0] - this.playerImages[this.player.currentFrame].getWidth() - 3;
                           this.player.startAction(0, 15, false);
                           i = 100;
                        } else if (this.player.hitOffsetX < 0) {
                           this.player.posX = this.signRects[i][0] + width + 3;
                           this.player.startAction(0, 15, false);
                           i = 100;
                        }
                        break;
                     case 11:
                        this.touchingTerrain = true;
                        break;
                     default:
                        break;
                  }
                  break;
               case 1:
                  switch (this.player.state) {
                     case 0:
                        this.touchingTerrain = true;
                        break;
                     case 1:
                        // In mainState 1 walking into a side pushes back 3 pixels except on frames
                        // 1 and 3, and the top also counts as support.
                        if (this.isNear(this.player.hitBox[2], this.signRects[i][1], 5)) {
                           if (this.player.frameIndex != 1 && this.player.frameIndex != 3) {
                              this.player.posX += 3;
                           }

                           this.touchingTerrain = true;
                        } else if (this.isNear(this.player.hitBox[2], this.signRects[i][1] - this.signRects[i][3], 5)) {
                           this.touchingTerrain = true;
                        }
                        break;
                     case 2:
                        if (this.isNear(this.player.hitBox[2], this.signRects[i][1], 5)) {
                           if (this.player.frameIndex != 1 && this.player.frameIndex != 3) {
                              this.player.posX -= 3;
                           }

                           this.touchingTerrain = true;
                        } else if (this.isNear(this.player.hitBox[2], this.signRects[i][1] - this.signRects[i][3], 5)) {
                           this.touchingTerrain = true;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }
         }
      }

   }

   /**
    * Ground strips act as floors whose surface is 9 pixels above the strip's y; over a strip,
    * ordinary states snap the feet to it when within 3 pixels, while states 9 and 7 catch from
    * within 14 of the surface or 8 of y and, unless dying, return to state 0.
    */
   private void checkWallCollisions() {
      this.touchingWall = false;

      for(byte i = 0; i < this.groundStrips.length; ++i) {
         if (this.player.hitBox[0] < this.groundStrips[i][0] + this.groundStrips[i][2] && this.player.hitBox[1] > this.groundStrips[i][0]) {
            byte value = this.player.state;
            if (value != 9) {
               value = this.player.state;
               if (value != 7) {
                  if (this.isNear(this.player.hitBox[2], this.groundStrips[i][1] - 9, 3)) {
                     this.player.posY = this.groundStrips[i][1] - 9;
                     this.touchingWall = true;
                  }
                  continue;
               }
            }

            if (this.isNear(this.player.hitBox[2], this.groundStrips[i][1] - 9, 14) || this.isNear(this.player.hitBox[2], this.groundStrips[i][1], 8)) {
               this.player.posY = this.groundStrips[i][1] - 9;
               this.touchingWall = true;
               value = this.player.state;
               if (value != 7) {
                  Player current = this.player;
                  current.changeState((byte)0);
               }
            }
         }
      }

      // With no support from signs or strips, a player not in state 9, not climbing, not hanging
      // and done with the animation gets startAction(0, 15, false).
      if (!this.touchingTerrain && !this.touchingWall) {
         byte value = this.player.state;
         if (value != 9) {
            value = this.player.mainState;
            if (value != 4 && this.player.animDone) {
               value = this.player.mainState;
               if (value != 3) {
                  this.player.startAction(0, 15, false);
               }
            }
         }
      }

   }

   /**
    * Strict distance test: isNear(10, 13, 3) is false and isNear(10, 12, 3) is true.
    */
   private boolean isNear(int first, int second, int tolerance) {
      boolean near = false;
      if (Math.abs(first - second) < tolerance) {
         near = true;
      }

      return near;
   }

   /**
    * Each bridge is a row of whole tiles plus one right-aligned at its end; a 14-pixel clip band
    * starting 8 above the bridge then shows only the top of a wall piece at each end, the left one
    * flipped, and the clip returns to the full screen.
    */
   private void drawBridges() {
      int tileWidth = this.bridgeImage.getWidth();

      for(byte i = 0; i < this.bridgeRects.length; ++i) {
         int count = this.bridgeRects[i][2] / tileWidth;

         for(byte j = 0; j < count; ++j) {
            this.graphics.drawImage(this.bridgeImage, this.scrollX + this.bridgeRects[i][0] + j * tileWidth, this.bridgeRects[i][1] + this.scrollY, 36);
         }

         this.graphics.drawImage(this.bridgeImage, this.scrollX + this.bridgeRects[i][0] + this.bridgeRects[i][2], this.bridgeRects[i][1] + this.scrollY, 40);
         this.graphics.setClip(0, this.bridgeRects[i][1] + this.scrollY - 8, this.screenWidth, 14);
         this.graphics.drawImage(this.wallImages[2], this.scrollX + this.bridgeRects[i][0] + this.bridgeRects[i][2], this.bridgeRects[i][1] + this.scrollY - 8, 24);
         this.directGraphics.drawImage(this.wallImages[2], this.scrollX + this.bridgeRects[i][0], this.bridgeRects[i][1] + this.scrollY - 8, 24, 8192);
         this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

   }

   /**
    * Only during a jump (state 8 or 3): when the player's top is from 10 above to 6 below a
    * bridge's y and overlaps it horizontally, the player hangs from it (mainState 2), placed using
    * frame 22's height, and the bridge is flagged; the loop does not stop at the first match.
    */
   private void checkBridgeLand() {
      byte value = this.player.mainState;
      if (value == 0) {
         value = this.player.state;
         if (value != 8) {
            value = this.player.state;
            if (value != 3) {
               return;
            }
         }

         for(byte i = 0; i < this.bridgeRects.length; ++i) {
            if (this.player.hitBox[0] <= this.bridgeRects[i][0] + this.bridgeRects[i][2] && this.player.hitBox[1] >= this.bridgeRects[i][0] && this.player.hitBox[3] <= this.bridgeRects[i][1] + 6 && this.player.hitBox[3] >= this.bridgeRects[i][1] - 10) {
               Player current = this.player;
               current.mainState = 2;
               current = this.player;
               current.changeState((byte)0);
               this.player.posY = this.bridgeRects[i][1] - 2 + this.playerImages[22].getHeight();
               this.bridgeRects[i][3] = 1;
            }
         }
      }
   }

   /**
    * While hanging, drops the player off a bridge end: moving right (state 2) once the left edge
    * is within 3 of the right end, or moving left (state 1) once the right edge is within 3 of the
    * left end; the flag is cleared on release.
    */
   private void checkBridgeWalk() {
      byte bridge = -1;
      byte value = this.player.mainState;
      if (value == 2) {
         for(byte i = 0; i < this.bridgeRects.length; ++i) {
            if (this.bridgeRects[i][3] == 1) {
               bridge = i;
               i = 100;
            }
         }

         // The labelled block lets the right-end case skip the left-end tests and fall through to
         // the release.
         release: {
            if (this.player.hitBox[0] >= this.bridgeRects[bridge][0] + this.bridgeRects[bridge][2] - 3) {
               value = this.player.state;
               if (value == 2) {
                  break release;
               }
            }

            if (this.player.hitBox[1] > this.bridgeRects[bridge][0] + 3) {
               return;
            }

            value = this.player.state;
            if (value != 1) {
               return;
            }
         }

         Player current = this.player;
         current.mainState = 0;
         this.player.startAction(0, 15, false);
         this.bridgeRects[bridge][3] = 0;
      }
   }

   /**
    * Ledge grab on strips during a jump: jumping in state 8 the left edge must be within 6 of the
    * strip's right end, in state 3 the right edge within 6 of its left end, and the top from 12
    * above the surface to 3 below y; the player then hangs (mainState 3) 4 pixels inside that end
    * and the strip is flagged.
    */
   private void checkBlockLand() {
      byte value = this.player.mainState;
      if (value == 0) {
         value = this.player.state;
         if (value == 8) {
            for(byte i = 0; i < this.groundStrips.length; ++i) {
               if (this.player.hitBox[3] >= this.groundStrips[i][1] - 9 - 3 && this.player.hitBox[3] <= this.groundStrips[i][1] + 3 && this.isNear(this.player.hitBox[0], this.groundStrips[i][0] + this.groundStrips[i][2], 6) && this.groundStrips[i][4] != 1) {
                  Player current = this.player;
                  current.mainState = 3;
                  current = this.player;
                  current.changeState((byte)0);
                  this.player.posY = this.groundStrips[i][1] - 9 + this.playerImages[this.player.currentFrame].getHeight();
                  this.player.posX = this.groundStrips[i][0] + this.groundStrips[i][2] - 4;
                  this.groundStrips[i][3] = 1;
                  i = 100;
               }
            }
         } else {
            value = this.player.state;
            if (value == 3) {
               for(byte i = 0; i < this.groundStrips.length; ++i) {
                  if (this.player.hitBox[3] >= this.groundStrips[i][1] - 9 - 3 && this.player.hitBox[3] <= this.groundStrips[i][1] + 3 && this.isNear(this.player.hitBox[1], this.groundStrips[i][0], 6) && this.groundStrips[i][4] != 1) {
                     Player current = this.player;
                     current.mainState = 3;
                     current = this.player;
                     current.changeState((byte)0);
                     this.player.posY = this.groundStrips[i][1] - 9 + this.playerImages[this.player.currentFrame].getHeight();
                     this.player.posX = this.groundStrips[i][0] + 4 - this.playerImages[this.player.currentFrame].getWidth();
                     this.groundStrips[i][3] = 1;
                     i = 100;
                  }
               }
            }
         }

      }
   }

   /**
    * Lets go of whatever the player hangs from: a flagged strip puts the feet on its surface,
    * otherwise a flagged sign puts them on its top and nudges 4 pixels in the facing direction;
    * either way state 11 starts and the flag is cleared.
    */
   private void resetHolds() {
      byte i;
      for(i = 0; i < this.groundStrips.length; ++i) {
         if (this.groundStrips[i][3] == 1) {
            Player current = this.player;
            current.mainState = 0;
            current = this.player;
            current.changeState((byte)11);
            this.player.posY = this.groundStrips[i][1] - 9;
            this.groundStrips[i][3] = 0;
            // i = 100 ends the loop and the loop's ++i makes it 101, which the check below reads
            // as a release; this relies on there being fewer than 100 strips.
            i = 100;
         }
      }

      // Only look at signs when no ground strip was released.
      if (i < 100) {
         for(byte j = 0; j < this.signRects.length; ++j) {
            if (this.signRects[j][2] == 1) {
               Player current = this.player;
               current.mainState = 0;
               current = this.player;
               current.changeState((byte)11);
               this.player.posY = this.signRects[j][1] - this.signRects[j][3];
               byte facing = this.player.facing;
               if (facing == 0) {
                  this.player.posX -= 4;
               } else {
                  this.player.posX += 4;
               }

               this.signRects[j][2] = 0;
               j = 100;
            }
         }
      }

   }

   /**
    * Each update, every live enemy with hit points in state 3 takes one point of the player's
    * baseSpeed, so an attack costs one point per update it lasts; at 0 or below the death state
    * starts with health 50.
    */
   private void checkEnemyHits() {
      for(byte i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i].delay > 0 && this.enemies[i].level == 1) {
            byte value = this.enemies[i].state;
            if (value == 3 && this.player.baseSpeed > 0) {
               value = this.player.state;
               if (value != 7) {
                  --this.player.baseSpeed;
                  if (this.player.baseSpeed <= 0) {
                     Player current = this.player;
                     current.mainState = 0;
                     current = this.player;
                     current.state = 7;
                     this.player.stepSize = 1;
                     this.player.health = 50;
                  }
               }
            }
         }
      }

   }

   /**
    * Places the player from the stage's start row ([0] x, [1] y, [2] mainState, [3] state) and
    * reads the goal point; on stage 0 the facing comes from the start x, 0 when x is above 88 and
    * 1 otherwise.
    */
   public final void loadStageObjects() {
      LevelData data = new LevelData();
      int[] start = data.startPoints[this.levelIndex][this.stage];
      this.goalPos = new int[2];
      this.goalPos = data.goalPoints[this.levelIndex][this.stage];
      this.player.posX = start[0];
      this.player.posY = start[1];
      this.player.mainState = (byte)start[2];
      this.player.state = (byte)start[3];
      this.player.stepSize = 1;
      if (this.stage == 0) {
         if (this.player.posX > 88) {
            this.player.facing = 0;
         } else {
            this.player.facing = 1;
         }
      }

      System.gc();
   }

   /**
    * During the death countdown two black bars close in, each 54 + (50 - health) tall, from 54 at
    * health 50 to 104 at 0, with a line along each inner edge; health 30 gives 74-pixel bars and
    * lines at y 74 and screenHeight - 74.
    */
   private void drawLetterbox() {
      if (this.player.baseSpeed <= 0 && this.player.health >= 0) {
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, this.screenWidth, 54 + (50 - this.player.health));
         this.graphics.fillRect(0, this.screenHeight - (54 + (50 - this.player.health)), this.screenWidth, this.screenHeight >> 1);
         this.graphics.setColor(16712708);
         this.graphics.drawLine(0, 104 - this.player.health, this.screenWidth, 104 - this.player.health);
         this.graphics.drawLine(0, this.screenHeight - (104 - this.player.health), this.screenWidth, this.screenHeight - (104 - this.player.health));
      }
   }

   /**
    * While aiming and idle, traces the aim from the gun for up to 60 steps and draws it,
    * alternating two colours every frame; the trace also updates aimHit, which checkEnemyDamage
    * and checkCoinPickup read during updates.
    */
   private void drawAimLine() {
      byte value = this.player.state;
      if (value == 0 && this.player.rowIndex == 2) {
         ++this.aimTick;
         if (this.aimTick >= 10000) {
            this.aimTick = 0;
         }

         int[] direction = this.getAimDirection();
         int[] origin = this.getAimOrigin();
         this.aimEnd = this.traceLine(origin, direction, 60);
         if (this.aimTick % 2 != 0) {
            this.graphics.setColor(16711680);
         } else {
            this.graphics.setColor(10224644);
         }

         // Only x is shifted by scrollX; the y values are used as screen y.
         this.graphics.drawLine(origin[0] + this.scrollX, origin[1], this.aimEnd[0] + this.scrollX, this.aimEnd[1]);
      }

   }

   /**
    * Facing left the gun is at the hit box's left edge, facing right it is offset by the colIndex
    * row's x, and y is the row's second value above hitBox[2]; colIndex 1 facing right with
    * hitBox[0] 50 and hitBox[2] 120 gives (80, 84).
    */
   private int[] getAimOrigin() {
      int[][] offsets = new int[][]{{32, 30}, {30, 36}, {30, 16}};
      int[] origin = new int[]{-1, -1};
      byte facing = this.player.facing;
      if (facing == 0) {
         origin[0] = this.player.hitBox[0];
         origin[1] = this.player.hitBox[2] - offsets[this.player.colIndex][1];
      } else {
         origin[0] = this.player.hitBox[0] + offsets[this.player.colIndex][0];
         origin[1] = this.player.hitBox[2] - offsets[this.player.colIndex][1];
      }

      return origin;
   }

   /**
    * Walks from start by step until probeLine reports a block or maxSteps steps are taken; a
    * blocked point is returned where it is, so the line ends on the obstacle.
    */
   private int[] traceLine(int[] start, int[] step, int maxSteps) {
      int[] point = new int[2];
      boolean blocked = false;
      point[0] = start[0];
      point[1] = start[1];

      for(int i = maxSteps; i != 0 && !blocked; --i) {
         if (!(blocked = this.probeLine(point, true))) {
            point[0] += step[0];
            point[1] += step[1];
         }
      }

      return point;
   }

   /**
    * Unit step for the aim: x follows facing (-1 left, 1 right) and y is 0 for colIndex 0, -1
    * (upward) for 1 and 1 (downward) for 2; any other colIndex gives (0, 0).
    */
   private int[] getAimDirection() {
      int stepY = 0;
      int stepX = 0;
      int[] direction = new int[2];
      switch (this.player.colIndex) {
         case 0: {
            byte facing = this.player.facing;
            if (facing == 0) {
               stepX = -1;
            } else {
               stepX = 1;
            }

            stepY = 0;
            break;
         }
         case 1: {
            byte facing = this.player.facing;
            if (facing == 0) {
               stepX = -1;
            } else {
               stepX = 1;
            }

            stepY = -1;
            break;
         }
         case 2: {
            byte facing = this.player.facing;
            if (facing == 0) {
               stepX = -1;
            } else {
               stepX = 1;
            }

            stepY = 1;
            break;
         }
         default:
            break;
      }

      direction[0] = stepX;
      direction[1] = stepY;
      return direction;
   }

   /**
    * Tests one point against obstacles in a fixed order and stops at the first: signs, then strip
    * surfaces, then, with includeTargets, enemies and coins; terrain sets aimHit[0] to -1, an
    * enemy to 1 and a coin to 2 with the index in aimHit[1], and a clear point leaves aimHit
    * unchanged.
    */
   private boolean probeLine(int[] point, boolean includeTargets) {
      boolean blocked = false;
      int platformHeight = this.platformImage.getHeight();

      for(byte i = 0; i < this.signRects.length && !blocked; ++i) {
         // A sign blocks points from its x to 29 pixels right of it, between its top and bottom.
         if (point[0] >= this.signRects[i][0] && this.isNear(point[0], this.signRects[i][0], 30) && point[1] >= this.signRects[i][1] - this.signRects[i][3] && point[1] <= this.signRects[i][1]) {
            blocked = true;
            this.aimHit[0] = -1;
         }
      }

      for(byte i = 0; i < this.groundStrips.length && !blocked; ++i) {
         // A strip blocks points at or above its y, closer than one platform tile height.
         if (point[0] >= this.groundStrips[i][0] && point[0] <= this.groundStrips[i][0] + this.groundStrips[i][2] && point[1] <= this.groundStrips[i][1] && this.isNear(point[1], this.groundStrips[i][1], platformHeight)) {
            blocked = true;
            this.aimHit[0] = -1;
         }
      }

      for(byte i = 0; i < this.enemies.length && !blocked && includeTargets; ++i) {
         if (point[0] >= this.enemies[i].position && point[0] <= this.enemies[i].position + this.enemyImages[this.enemies[i].frame].getWidth() && point[1] <= this.enemies[i].heightOffset && point[1] >= this.enemies[i].heightOffset - this.enemyImages[this.enemies[i].frame].getHeight()) {
            blocked = true;
            this.aimHit[0] = 1;
            this.aimHit[1] = i;
         }
      }

      for(byte i = 0; i < this.coinRects.length && !blocked && includeTargets; ++i) {
         // Coins block a 7-by-5 box above their point, only while present.
         if (this.coinRects[i][2] != -1 && point[0] >= this.coinRects[i][0] && point[0] <= this.coinRects[i][0] + 7 && point[1] >= this.coinRects[i][1] - 5 && point[1] <= this.coinRects[i][1]) {
            blocked = true;
            this.aimHit[0] = 2;
            this.aimHit[1] = i;
         }
      }

      return blocked;
   }

   /**
    * On frame 1 of the fire state, the enemy named in aimHit loses one hit point; at 0 or below it
    * switches to the dying state 4 with level 1, which handleDeath removes at frame 8.
    */
   private void checkEnemyDamage() {
      byte value = this.player.mainState;
      if (value == 0) {
         value = this.player.state;
         if (value == 4 && this.player.frameIndex == 1 && this.aimHit[0] == 1) {
            --this.enemies[this.aimHit[1]].delay;
            if (this.enemies[this.aimHit[1]].delay <= 0) {
               this.enemies[this.aimHit[1]].state = 4;
               this.enemies[this.aimHit[1]].level = 1;
            }
         }
      }

   }

   /**
    * Shots are drawn while their x is between -10 and four screen widths; y is not scrolled.
    */
   private void drawShots() {
      for(byte i = 0; i < this.shots.length; ++i) {
         if (this.shots[i][0] > -10 && this.shots[i][0] < this.screenWidth << 2) {
            this.graphics.drawImage(this.shotImage, this.shots[i][0] + this.scrollX, this.shots[i][1], 36);
         }
      }

   }

   /**
    * Moves each active shot by its speeds [3] and [4]; on the last step before x reaches the
    * launch point [5], the player gets startAction(1, 15, false), the vertical speed becomes -(dy
    * + 5) and the horizontal one grows by 3, so dy 0 and dx 4 become -5 and 7.
    */
   private void updateShots() {
      for(byte i = 0; i < this.shots.length; ++i) {
         if (this.shots[i][2] != -1) {
            this.shots[i][0] += this.shots[i][3];
            this.shots[i][1] += this.shots[i][4];
            if (this.shots[i][0] < this.shots[i][5] && this.isNear(this.shots[i][0], this.shots[i][5], this.shots[i][3])) {
               this.player.startAction(1, 15, false);
               this.shots[i][4] = -(this.shots[i][4] + 5);
               this.shots[i][3] += 3;
            } else if (this.shots[i][0] < this.shots[i][5]) {
               byte value = this.player.mainState;
               if (value == 6) {
                  this.player.posX = this.shots[i][0] + 6;
                  this.player.posY = this.shots[i][1];
               }
            }

            // Two screen widths past the camera the shot is parked at -10000 and deactivated.
            if (this.shots[i][0] + this.scrollX >= 2 * this.screenWidth) {
               this.shots[i][2] = -1;
               this.shots[i][0] = -10000;
            }

            // Any enemy with hit points that the shot overlaps switches to state 5.
            for(byte j = 0; j < this.enemies.length; ++j) {
               if (this.enemies[j].position <= this.shots[i][0] + this.shotImage.getWidth() && this.enemies[j].position + this.enemyImages[this.enemies[j].frame].getWidth() >= this.shots[i][0] && this.enemies[j].heightOffset >= this.shots[i][1] - this.shotImage.getHeight() && this.enemies[j].heightOffset - this.enemyImages[this.enemies[j].frame].getHeight() <= this.shots[i][1] && this.enemies[j].delay > 0) {
                  byte enemyState = this.enemies[j].state;
                  if (enemyState != 5) {
                     this.enemies[j].state = 5;
                  }
               }
            }
         }
      }

   }

   /**
    * During a jump (state 8 or 3), touching a shot makes the player ride it: mainState 6, facing
    * 1, and the shot's [2] set to 0, which makes updateShots move it.
    */
   private void checkShotHit() {
      byte value = this.player.mainState;
      if (value == 0) {
         value = this.player.state;
         if (value != 8) {
            value = this.player.state;
            if (value != 3) {
               return;
            }
         }

         for(byte i = 0; i < this.shots.length; ++i) {
            if (this.player.hitBox[0] <= this.shots[i][0] + this.shotImage.getWidth() && this.player.hitBox[1] >= this.shots[i][0] && this.player.hitBox[3] <= this.shots[i][1] && this.player.hitBox[2] >= this.shots[i][1] - this.shotImage.getHeight()) {
               Player current = this.player;
               current.mainState = 6;
               current = this.player;
               current.state = 0;
               current = this.player;
               current.facing = 1;
               this.shots[i][2] = 0;
            }
         }
      }
   }

   /**
    * Opens or closes the dialogue bars by 2 pixels per update; the limit parses as (15 +
    * screenWidth) >> 2 because + binds tighter than >>, so on a 176-pixel screen the bars stop at
    * 48, the first even value at or above 47.
    */
   private void updateFlash() {
      if (this.flash[1] != 0) {
         if (this.flash[1] == -1) {
            this.flash[0] -= 2;
         } else {
            this.flash[0] += 2;
         }

         if (this.flash[0] <= 0 || this.flash[0] >= 15 + this.screenWidth >> 2) {
            this.flash[1] = 0;
         }
      }

   }

   /**
    * Draws the two bars with a line on each inner edge and, once they are fully open, the dialogue
    * with the caption image at the top-left and the portrait at the bottom bar.
    */
   private void drawFlash() {
      if (this.flash[0] != 0) {
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, this.screenWidth, this.flash[0]);
         this.graphics.fillRect(0, this.screenHeight - this.flash[0], this.screenWidth, this.flash[0]);
         this.graphics.setColor(16318978);
         this.graphics.drawLine(0, this.flash[0], this.screenWidth, this.flash[0]);
         this.graphics.drawLine(0, this.screenHeight - this.flash[0], this.screenWidth, this.screenHeight - this.flash[0]);
      }

      if (this.textIndex >= 0 && this.flash[1] == 0 && this.flash[0] != 0) {
         int[][] textOrigins = new int[][]{{this.hudPortrait.getWidth() + 1, this.screenHeight - this.flash[0] + 1}, {this.captionImage.getWidth() + 1, 1}};
         byte line = this.textIndex;
         this.graphics.drawImage(this.captionImage, 0, 0, 20);
         this.graphics.drawImage(this.hudPortrait, 0, this.screenHeight - this.flash[0], 20);
         this.graphics.setColor(581350);
         this.graphics.setFont(this.smallFont);

         // Shows the current entry and, if there is one, the entry before it.
         for(byte i = 0; i < 2; ++i) {
            for(byte j = 0; j < this.dialogueLines[line].length; ++j) {
               this.graphics.drawString(this.dialogueLines[line][j], textOrigins[line % 2][0], textOrigins[line % 2][1] + j * 12, 20);
            }

            if (this.textIndex == 0) {
               break;
            }

            --line;
         }

         this.graphics.setColor(16756224);
         // The prompt is centred with its bottom on the bottom bar's top edge (anchor 33).
         this.graphics.drawString("\u6309 * \u7ee7\u7eed!", this.screenWidth >> 1, this.screenHeight - this.flash[0], 33);
      }

   }

   /**
    * Advances each present coin's counter from 0 to 7 and wraps it; drawCoins shows frame 0 for 0
    * to 3 and frame 1 for 4 to 7.
    */
   private void updateAnim() {
      for(byte i = 0; i < this.coinRects.length; ++i) {
         if (this.coinRects[i][2] != -1) {
            ++this.coinRects[i][3];
            if (this.coinRects[i][3] >= 8) {
               this.coinRects[i][3] = 0;
            }
         }
      }

   }

   /**
    * Draws a base image at the coin's point and the animated top 1 pixel right and 1 up; only the
    * top is shifted by scrollY.
    */
   private void drawCoins() {
      for(byte i = 0; i < this.coinRects.length; ++i) {
         if (this.coinRects[i][2] != -1) {
            this.graphics.drawImage(this.laserImages[2], this.coinRects[i][0] + this.scrollX, this.coinRects[i][1], 36);
            int frame;
            if (this.coinRects[i][3] <= 3) {
               frame = 0;
            } else {
               frame = 1;
            }

            this.graphics.drawImage(this.laserImages[frame], this.coinRects[i][0] + 1 + this.scrollX, this.coinRects[i][1] - 1 + this.scrollY, 36);
         }
      }

   }

   /**
    * A coin goes when the player's box touches its small area or when, in the fire state with
    * rowIndex 2, aimHit names it; either way it is removed and a dust effect starts 5 pixels to
    * its left.
    */
   private void checkCoinPickup() {
      for(byte i = 0; i < this.coinRects.length; ++i) {
         boolean touched = false;
         boolean shot = false;
         if (this.coinRects[i][2] != -1) {
            if (this.player.hitBox[0] <= this.coinRects[i][0] + 2 && this.player.hitBox[1] >= this.coinRects[i][0] && this.player.hitBox[2] >= this.coinRects[i][1] - 2 && this.player.hitBox[3] <= this.coinRects[i][1]) {
               touched = true;
            } else if (this.player.rowIndex == 2 && this.aimHit[0] == 2) {
               byte value = this.player.state;
               if (value == 4 && this.aimHit[1] == i) {
                  shot = true;
               }
            }

            if (touched) {
               this.coinRects[i][2] = -1;
               this.spawnDust(this.coinRects[i][0] - 5, this.coinRects[i][1]);
            }

            if (shot) {
               this.coinRects[i][2] = -1;
               this.spawnDust(this.coinRects[i][0] - 5, this.coinRects[i][1]);
            }
         }
      }

   }

   /**
    * First slot with age 0; when all four are busy it returns 0, so the newest effect replaces
    * slot 0.
    */
   private byte findFreeDust() {
      byte free = 0;

      for(byte i = 0; i < this.dustPuffs.length; ++i) {
         if (this.dustPuffs[i][2] == 0) {
            free = i;
            i = 100;
         }
      }

      return free;
   }

   /**
    * Ages each live effect; ages 1 to 6 are shown and age 7 frees the slot, so an effect lasts 6
    * updates.
    */
   private void updateDust() {
      for(byte i = 0; i < this.dustPuffs.length; ++i) {
         if (this.dustPuffs[i][2] != 0) {
            ++this.dustPuffs[i][2];
            if (this.dustPuffs[i][2] >= 7) {
               this.dustPuffs[i][2] = 0;
            }
         }
      }

   }

   /**
    * Each live effect covers a 30-by-24 area above its point: the player dies, enemies in an area
    * widened 15 left and 10 right go to the dying state, signs in range are moved to -10000, and
    * coins in range are removed and start new effects 15 pixels to their left, which can chain.
    */
   private void checkDustHits() {
      int[] area = new int[4];

      for(byte i = 0; i < this.dustPuffs.length; ++i) {
         if (this.dustPuffs[i][2] != 0) {
            area[0] = this.dustPuffs[i][0];
            area[1] = this.dustPuffs[i][0] + 30;
            area[2] = this.dustPuffs[i][1];
            area[3] = this.dustPuffs[i][1] - 24;
            byte value = this.player.state;
            if (value != 7 && this.overlaps(this.player.hitBox[0] + 5, this.player.hitBox[1], this.player.hitBox[2], this.player.hitBox[3], area[0] + 5, area[1], area[2], area[3])) {
               Player current = this.player;
               current.mainState = 0;
               --this.player.baseSpeed;
               current = this.player;
               current.state = 7;
               this.player.stepSize = 1;
               this.player.health = 50;
            }

            for(byte j = 0; j < this.enemies.length; ++j) {
               if (this.enemies[j].delay > 0) {
                  byte enemyState = this.enemies[j].state;
                  if (enemyState != 4) {
                     enemyState = this.enemies[j].state;
                     if (enemyState != 5 && this.enemies[j].level == 1 && this.overlaps(this.enemies[j].position, this.enemies[j].position + this.enemyImages[this.enemies[j].frame].getWidth(), this.enemies[j].heightOffset, this.enemies[j].heightOffset - this.enemyImages[this.enemies[j].frame].getHeight(), area[0] - 15, area[1] + 10, area[2], area[3])) {
                        this.enemies[j].state = 4;
                        this.enemies[j].level = 1;
                        this.enemies[j].delay = 0;
                     }
                  }
               }
            }

            for(byte j = 0; j < this.signRects.length; ++j) {
               // The x >= 0 test skips signs already moved away.
               if (this.signRects[j][0] >= 0 && this.overlaps(this.signRects[j][0], this.signRects[j][0] + 30, this.signRects[j][1], this.signRects[j][1] - this.signRects[j][3], area[0] - 10, area[1] + 8, area[2] + 5, area[3])) {
                  this.signRects[j][0] = -10000;
                  this.signRects[j][1] = -10000;
               }
            }

            for(byte j = 0; j < this.coinRects.length; ++j) {
               if (this.coinRects[j][2] != -1 && this.overlaps(this.coinRects[j][0], this.coinRects[j][0] + 7, this.coinRects[j][1], this.coinRects[j][1] - 5, area[0] - 8, area[1] + 8, area[2], area[3])) {
                  this.coinRects[j][2] = -1;
                  this.spawnDust(this.coinRects[j][0] - 15, this.coinRects[j][1]);
               }
            }
         }
      }

   }

   private void spawnDust(int x, int y) {
      byte slot = this.findFreeDust();
      this.dustPuffs[slot][0] = x;
      this.dustPuffs[slot][1] = y;
      this.dustPuffs[slot][2] = 1;
   }

   /**
    * Ages 1 and 2 show bombImages[0], 3 and 4 show [1], 5 and 6 show [2].
    */
   private void drawDust() {
      int frame = 0;

      for(byte i = 0; i < this.dustPuffs.length; ++i) {
         if (this.dustPuffs[i][2] != 0) {
            if (this.dustPuffs[i][2] <= 2) {
               frame = 0;
            } else if (this.dustPuffs[i][2] >= 3 && this.dustPuffs[i][2] <= 4) {
               frame = 1;
            } else if (this.dustPuffs[i][2] >= 5 && this.dustPuffs[i][2] <= 6) {
               frame = 2;
            }

            this.graphics.drawImage(this.bombImages[frame], this.dustPuffs[i][0] + this.scrollX, this.dustPuffs[i][1] + this.scrollY, 36);
         }
      }

   }

   /**
    * While the item is ready (rowIndex 1) and the player idles on the ground, the item is drawn at
    * the player's top, at the left edge when facing 1 and 23 pixels in when facing 0; items still
    * in the stage use the same image.
    */
   private void drawHandAndIcons() {
      if (this.player.rowIndex == 1) {
         byte value = this.player.state;
         if (value == 0) {
            value = this.player.mainState;
            if (value == 0) {
               value = this.player.facing;
               int side;
               if (value == 1) {
                  side = 0;
               } else {
                  side = 1;
               }

               this.graphics.drawImage(this.handImage, this.player.hitBox[0] + side * 23 + this.scrollX, this.player.hitBox[3], 20);
            }
         }
      }

      for(byte i = 0; i < this.itemRects.length; ++i) {
         if (this.itemRects[i][0] > 0) {
            this.graphics.drawImage(this.handImage, this.itemRects[i][0] + this.scrollX, this.itemRects[i][1], 36);
         }
      }

   }

   /**
    * Touching an item's 6-by-6 box sets hasBomb and moves the item to -1000, which the x > 0 tests
    * treat as taken.
    */
   private void checkItemPickup() {
      for(byte i = 0; i < this.itemRects.length; ++i) {
         if (this.itemRects[i][0] > 0 && this.overlaps(this.player.hitBox[0], this.player.hitBox[1], this.player.hitBox[2], this.player.hitBox[3], this.itemRects[i][0], this.itemRects[i][0] + 6, this.itemRects[i][1], this.itemRects[i][1] - 6)) {
            this.player.hasBomb = true;
            this.itemRects[i][0] = -1000;
            this.itemRects[i][1] = -1000;
         }
      }

   }

   /**
    * Computes where a throw lands: from the player's top front corner the target moves one pixel
    * forward and one down per step for up to 35 steps, stopping at terrain, and probeLine runs
    * without targets so enemies and coins do not stop it; facing right from (60, 90) an unblocked
    * path ends at (95, 125).
    */
   private void updateAimTarget() {
      boolean blocked = false;
      boolean landed = false;
      if (this.player.rowIndex == 1) {
         byte value = this.player.state;
         if (value == 0) {
            value = this.player.mainState;
            if (value == 0) {
               value = this.player.facing;
               int stepX;
               if (value == 0) {
                  this.aimTarget[0] = this.player.hitBox[0];
                  this.aimTarget[1] = this.player.hitBox[3];
                  stepX = -1;
               } else {
                  this.aimTarget[0] = this.player.hitBox[1];
                  this.aimTarget[1] = this.player.hitBox[3];
                  stepX = 1;
               }

               for(byte i = 0; i < 35 && !blocked; ++i) {
                  if (!(blocked = this.probeLine(this.aimTarget, false))) {
                     this.aimTarget[0] += stepX;
                     ++this.aimTarget[1];
                  }
               }

               // Drop the target straight down until it lands on something.
               while(!blocked && !landed && this.aimTarget[1] < this.screenHeight) {
                  if (!(landed = this.probeLine(this.aimTarget, false))) {
                     ++this.aimTarget[1];
                  }
               }

            }
         }
      }
   }

   /**
    * Crosshair at the landing point; x is scrolled, y is used as screen y.
    */
   private void drawAimTarget() {
      if (this.player.rowIndex == 1) {
         byte value = this.player.state;
         if (value == 0) {
            value = this.player.mainState;
            if (value == 0) {
               this.graphics.drawImage(this.crosshair, this.aimTarget[0] + this.scrollX, this.aimTarget[1], 36);
            }
         }
      }

   }

   /**
    * On frame 3 of the throw state a dust effect starts at the landing point and the player
    * returns to rowIndex 0 and idle.
    */
   private void checkAimFire() {
      if (this.player.rowIndex == 1) {
         byte value = this.player.state;
         if (value == 6) {
            value = this.player.mainState;
            if (value == 0 && this.player.frameIndex == 3) {
               this.spawnDust(this.aimTarget[0], this.aimTarget[1]);
               this.player.rowIndex = 0;
               Player current = this.player;
               current.state = 0;
            }
         }
      }

   }

   /**
    * Inclusive box test with bottom >= top on each box, since y grows downward; boxes sharing an
    * edge overlap, so (0, 10, 20, 5) and (10, 15, 8, 0) overlap along x 10.
    */
   private boolean overlaps(int left, int right, int bottom, int top, int otherLeft, int otherRight, int otherBottom, int otherTop) {
      boolean hit = false;
      if (left <= otherRight && right >= otherLeft && top <= otherBottom && bottom >= otherTop) {
         hit = true;
      }

      return hit;
   }

   /**
    * On the ground safe zones are solid: jumping into one pushes the player 4 pixels back and
    * calls startAction(0, 15, false), and walking into one pushes back 3 pixels; in mainState 1
    * only a zone shifted 30 pixels down is tested, and an overlap clears canSlide.
    */
   private void updateSafeZones() {
      boolean slideAllowed = true;
      byte value = this.player.mainState;
      if (value == 0) {
         for(byte i = 0; i < this.safeZones.length; ++i) {
            if (this.overlaps(this.player.hitBox[0], this.player.hitBox[1], this.player.hitBox[2], this.player.hitBox[3], this.safeZones[i][0], this.safeZones[i][0] + this.safeZones[i][2], this.safeZones[i][1], this.safeZones[i][1] - this.safeZones[i][3])) {
               value = this.player.state;
               if (value == 8) {
                  this.player.posX += 4;
                  this.player.startAction(0, 15, false);
               } else {
                  value = this.player.state;
                  if (value == 3) {
                     this.player.posX -= 4;
                     this.player.startAction(0, 15, false);
                  } else {
                     value = this.player.state;
                     if (value == 1) {
                        this.player.posX += 3;
                     } else {
                        value = this.player.state;
                        if (value == 2) {
                           this.player.posX -= 3;
                        }
                     }
                  }
               }
            }
         }
      } else {
         value = this.player.mainState;
         if (value == 1) {
            for(byte i = 0; i < this.safeZones.length && slideAllowed; ++i) {
               if (this.overlaps(this.player.hitBox[0], this.player.hitBox[1], this.player.hitBox[2], this.player.hitBox[3], this.safeZones[i][0], this.safeZones[i][0] + this.safeZones[i][2], this.safeZones[i][1] + 30, this.safeZones[i][1] - this.safeZones[i][3] + 30)) {
                  slideAllowed = false;
               }
            }
         }
      }

      this.canSlide = slideAllowed;
   }

   /**
    * Uses offsets 7 and 14 indexed by facing, so facing must be 0 or 1.
    */
   private void checkSpecialZones() {
      // In state 9 when not already special, touching a zone's 2-pixel column calls startAction(0,
      // 15, true) and places the player beside the zone, then stops at the first match.
      byte value = this.player.mainState;
      if (value == 0) {
         value = this.player.state;
         if (value == 9 && !this.player.isSpecial) {
            byte[] offsets = new byte[]{7, 14};

            for(byte i = 0; i < this.specialZones.length; ++i) {
               if (this.overlaps(this.player.hitBox[0], this.player.hitBox[1], this.player.hitBox[2], this.player.hitBox[3], this.specialZones[i][0] - 1, this.specialZones[i][0] + 1, this.specialZones[i][1], this.specialZones[i][1] - this.specialZones[i][2])) {
                  this.player.startAction(0, 15, true);
                  this.player.posX = this.specialZones[i][0] - offsets[this.player.facing];
                  i = 100;
               }
            }
         }
      }

   }

   /**
    * Pillars are stacked like ladders: whole tiles up from the bottom, then one hung from the top.
    */
   private void drawSpecialZones() {
      int tileHeight = this.pillarImage.getHeight();

      for(byte i = 0; i < this.specialZones.length; ++i) {
         int count = this.specialZones[i][2] / tileHeight;
         int x = this.scrollX + this.specialZones[i][0];

         for(byte j = 0; j < count; ++j) {
            this.graphics.drawImage(this.pillarImage, x, this.specialZones[i][1] + this.scrollY - j * tileHeight, 36);
         }

         this.graphics.drawImage(this.pillarImage, x, this.specialZones[i][1] + this.scrollY - this.specialZones[i][2], 20);
      }

   }

   /**
    * Drops every image reference so the garbage collector can reclaim them; drawFrame reads these
    * fields, so nothing may be drawn until they are set again.
    */
   public final void releaseImages() {
      this.playerImages = null;
      this.enemyImages = null;
      this.laserImages = null;
      this.crosshair = null;
      this.bombImages = null;
      this.weaponImages = null;
      this.shotImage = null;
      this.bridgeImage = null;
      this.pillarImage = null;
      this.windowImages = null;
      this.signImages = null;
      this.plantImage = null;
      this.ladderImage = null;
      this.doorImage = null;
      this.laserFrames = null;
      this.hudIcon = null;
      this.platformImage = null;
      this.wallImages = null;
      this.sunImage = null;
      this.mountainImage = null;
      this.hudPortrait = null;
      this.captionImage = null;
      this.handImage = null;
      this.computerImage = null;
      System.gc();
   }

   /**
    * Bottom HUD bar 35 pixels tall: portrait at the left, a weapon box at the right showing weapon
    * image 0 while the item is ready (rowIndex 1) and 1 otherwise, two icons, and the zone name
    * centred.
    */
   private void drawHud() {
      byte weapon = 0;
      if (this.player.rowIndex != 1) {
         weapon = 1;
      }

      this.graphics.setColor(0);
      this.graphics.fillRect(0, this.screenHeight - 35, this.screenWidth, 34);
      this.graphics.setColor(6923121);
      this.graphics.drawRect(0, this.screenHeight - 35, this.screenWidth, 33);
      this.graphics.drawImage(this.hudPortrait, 2, this.screenHeight - 2, 36);
      this.graphics.setColor(6923121);
      this.graphics.drawRect(this.screenWidth - 1 - 37, this.screenHeight - 2 - 30, 37, 30);
      this.graphics.drawImage(this.weaponImages[weapon], this.screenWidth - 2, this.screenHeight - 2, 40);
      this.graphics.drawImage(this.hudIcon, this.hudPortrait.getWidth() + 2 + 5, this.screenHeight - 2 - 12, 36);
      this.graphics.drawImage(this.hudIcon, this.screenWidth - 1 - 5 - 37, this.screenHeight - 2 - 12, 40);
      this.graphics.drawString(this.subtitle, (this.screenWidth >> 1) - 3, this.screenHeight - 2 - 15, 33);
   }

   /**
    * The exit object appears only on the level's last stage, anchored bottom-right at the goal
    * point that checkStageClear tests.
    */
   private void drawGoal() {
      if (this.stage == this.stageCount - 1) {
         this.graphics.drawImage(this.computerImage, this.goalPos[0] + this.scrollX, this.goalPos[1], 40);
      }

   }

   /**
    * dialogueLines ends up as the LevelData array for that entry itself, not a copy.
    */
   private void loadDialogue(int index) {
      LevelData data = new LevelData();
      this.dialogueLines = new String[data.dialogues[index].length][];
      this.dialogueLines = data.dialogues[index];
      System.gc();
      Thread.yield();
   }

   /**
    * pendingReset and pendingClear are cleared every update; respawnReady is true only while dying
    * with health exactly 48, a value the one-per-update countdown from 50 holds for a single
    * update.
    */
   private void resetFlags() {
      this.pendingReset = false;
      this.pendingClear = false;
      byte value = this.player.state;
      if (value == 7 && this.player.health == 48) {
         this.respawnReady = true;
      } else {
         this.respawnReady = false;
      }
   }
}
