/*
 * Runs a side-scrolling shooter on a full-screen 352 x 416 canvas. A worker thread started by the
 * constructor steps through the start-up screens and loads images, texts and the title level, then
 * loops every 30 ms, calling updateGame for the simulation and renderScreen for drawing. All game
 * state is held in static fields: six parallel 1024-cell grids indexed by (row << 7) + column, the
 * 9-int unit records in unitTable, the 4-int bullet records and the packed item slots. Keys reach
 * the game as bits in GameMidlet.keyAction, which keyPressed and keyReleased set and clear, and
 * which updateGame, the panels and the menuState machine in paintMenu read. In a two-device game,
 * updateLink sends one framed message per frame through BluetoothLink; exchangeGameState replays
 * the opcodes that appendOpcode queued on the other side and, on the side that runs the enemies,
 * packs the units near the partner.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class MainScreen extends GameCanvas implements Runnable, CommandListener {

    // ---- State ----
    // bullet spawn offsets of the players, by direction
    private static int[] dirOffsetX = {0, 0, -36, 36};
    /**
     * Offsets are added to the shooter's position and indexed by its direction 0-3. With direction
     * 0 the shot starts 58 px above the player's y; with directions 2 and 3 it starts 26 px up and
     * 36 px to the side.
     */
    private static int[] dirOffsetY = {-58, 8, -26, -26};
    // bullet spawn offsets of the enemies, by direction
    private static int[] shotOffsetX = {2, 0, -25, 25};
    /**
     * updateEnemy adds these to an attacking enemy's position before calling spawnBullet with type
     * 4, and sends the resulting x and y with opcode 6 so both sides create the shot at the same
     * place.
     */
    private static int[] shotOffsetY = {-25, 10, -10, -10};
    private static int[] hitOffsetX = {0, 0, -36, 36};
    private static int[] hitOffsetY = {-58, 8, -36, -36};
    /** 各关卡开始时的敌人数量 */
    private static int[] levelEnemyCounts = {0, 0, 65535, 0, 50, 100, 0, 0, 0, 65535, 150};
    /**
     * Six parallel per-cell arrays of 1024 entries each; one index names the same cell in all of
     * them.
     */
    // level maps, one byte per cell; cell index = (row << 7) + column, cells are 22 x 20 pixels
    private static byte[] gridTiles = new byte[1024];
    /**
     * Hit points left in each cell, set by setTile. checkBulletHit only damages a cell whose value
     * is above 0, so -1 marks a solid cell that bullets never break, and 0 marks an empty or
     * already broken one.
     */
    private static byte[] gridHealth = new byte[1024];
    /** 各格子上的单位（槽位/9 + 1），0 表示空 */
    private static byte[] gridUnits = new byte[1024];
    /**
     * Holds bullet record offset / 4 + 1 for the cell where each bullet is drawn, or 0.
     * updateShots moves the mark to the new cell each frame, and renderScreen draws bullets by
     * walking these cells row by row.
     */
    private static byte[] gridBullets = new byte[1024];
    //Entity slot index + 1 for every map tile, 0 if free
    private static byte[] gridEntities = new byte[1024];
    /**
     * Holds blast slot + 1 per cell, written by addItem. updateShots clears the mark when the
     * blast's frame count drops below 0, and renderScreen draws blasts from here.
     */
    private static byte[] gridParticles = new byte[1024];
    /**
     * Starting hit points by tile code 0-7, for codes with bit 7 clear. setTile copies the value
     * into gridHealth, and any nonzero value also sets the obstacle bit. For example, code 2 gets
     * 10 and code 1 gets -1, so both block movement but only code 2 can be shot away.
     */
    private static byte[] tileHealth = {0, -1, 10, 1, 3, -1, -1, 10};
    /**
     * Lifetime in frames for each effect type 0-8. addEffect copies it into effectLife,
     * updateShots counts it down, and a slot is free again at 0.
     */
    private static byte[] effectDurations = {0, 1, 7, 9, 7, 7, 1, 7, 12};
    /**
     * Effect type used when a tile of code 0-7 breaks. checkBulletHit uses it unless the weapon is
     * type 3, which always uses effect 5, and opcode 8 uses it when the other side reports a
     * broken tile.
     */
    private static byte[] tileBreakEffects = {0, 6, 7, 3, 2, 2, 2, 2};
    /** 地图宽度（格数） */
    private static int mapWidth;
    // 127 units of 9 ints each: x, y, direction, kind, frame, health, state, timer and one more;
    // unit 125 (offset 1125) is the second player, unit 126 (offset 1134) the player
    private static int[] unitTable = new int[1143];
    /** 地图事件序列，每项两个 int */
    private static int[] eventList;
    /**
     * Length of eventList after loading. updateGame spawns timed events while nextEvent is below
     * it.
     */
    private static int eventEnd;
    /**
     * Index of the next timed event pair in eventList. loadLevel sets it to 4, because pairs 0 and
     * 2 hold the player starts that loadLevel spawns itself.
     */
    private static int nextEvent;
    /**
     * Health number drawn on the status bar. Each frame renderScreen moves it towards
     * unitTable[1139] - 1 by an eighth of the gap, so a pickup counts up instead of jumping.
     */
    private static int shownHealth;
    /** 各速度等级的移动步长 */
    private static int[] moveSteps;
    /**
     * moveSteps is assigned inside this initializer. Static fields and the static block run in
     * text order, so partnerStep below and fireRates, enemyFireFrame and shieldLimit in the block read
     * it already set.
     */
    private static int[] baseMoveSteps = new int[(moveSteps = new int[]{2, 1, 4, 2, 3, 256}).length];
    /**
     * Starting health by unit type 0-4, read through spawnHealth by spawnUnit and applyPartner.
     * Type 0 is the players' and gets 101; types 2 and 3 are enemies.
     */
    private static int[] normalHealth = {101, 6, 4, 2, 31};
    /**
     * The lower starting health for each kind. When difficultyCursor is 0, state 6 and
     * handleServerReply point spawnHealth at this array.
     */
    private static int[] hardHealth = {101, 4, 3, 2, 21};
    /**
     * This holds a reference, not a copy, so writing through spawnHealth changes normalHealth.
     */
    private static int[] spawnHealth = normalHealth;
    /**
     * The local player's seven counters: [0] weapon type, [1] shots left in the magazine, [2] a
     * flag for a shot already spawned in this fire animation, [3] reload frames left, [4] bullet
     * strength, [5] speed bonus, [6] score.
     */
    private static int[] playerStats;
    /**
     * partnerStats gets the same length as playerStats, which is 7.
     */
    private static int[] partnerStats = new int[(playerStats = new int[7]).length];
    /**
     * The partner's step size. It starts from the player's initial step and applyEntityAction adds
     * one for each speed pickup the partner takes.
     */
    private static int partnerStep = moveSteps[0];
    private static int partnerSpeedBonus;
    private static int partnerDamageBoost;
    /**
     * Frames left on the partner's damage pickup. When it reaches 0, updateGame clears
     * partnerDamageBoost and partnerSpeedBoost together.
     */
    private static int partnerBoostTimer;
    private static int partnerSpeedBoost;
    /**
     * Pixel distance between repeated flame segments. renderScreen multiplies it by the bullet
     * length to centre the row of segments.
     */
    private static int segmentSpacing = 4;
    /**
     * Pixels a bullet travels per frame, by weapon type. A damage pickup adds 3 to every type
     * except 4 and 5 until boostTimer runs out, and the constructor keeps the starting values in
     * baseWeaponSpeeds.
     */
    private static int[] weaponSpeeds;
    /**
     * Per-frame step of the fire-animation counter, by weapon type. updatePlayer spawns the shot
     * when the counter divided by 8 first equals 2, so a step of 4 fires on the fourth frame and a
     * step of 1 on the sixteenth.
     */
    private static int[] fireRates;
    /**
     * Starting life in frames by bullet type. spawnBullet puts it in the low byte of the flags
     * word, and updateShots removes the bullet once that byte is 1 or less.
     */
    private static int[] weaponDurations;
    /**
     * x and y steps for direction indices 0-3: 0 lowers y, 1 raises y, 2 lowers x and 3 raises x.
     * updateShots multiplies them by the weapon speed.
     */
    private static int[] dirStepX;
    private static int[] dirStepY;
    /**
     * Damage per strength point, by weapon type. checkBulletHit and hitUnit multiply it by the
     * bullet strength plus one, and damage pickups raise it by 3 for the duration of boostTimer.
     */
    private static int[] weaponDamage;
    /**
     * Copies of weaponDamage and weaponSpeeds made by the constructor. updateGame copies them back
     * when boostTimer reaches 0, and renderScreen counts active damage boosts from the difference.
     */
    private static int[] baseWeaponDamage;
    private static int[] baseWeaponSpeeds;
    /**
     * Damage stored in the player's field 7 when an enemy shot lands. Index 1 is used for web
     * shots (type 4) and index 3 for type 5; updatePlayer subtracts it from health on the first
     * frame of the hit.
     */
    private static int[] playerHitDamage;
    /**
     * Equals -dirOffsetY[3], which is 26. Bullet and blast y values get it added before the grid
     * row is taken, so a shot fired sideways at the player's y - 26 still lands in the player's
     * own row.
     */
    private static int cellOffsetY;
    // 32 bullets of 4 ints each: flags, x, y, strength
    private static int[] bullets;
    //Bit15: occupied, Bit16-23: animation, Bit24-31: entity id
    private static int[] entitySlots;
    /**
     * Grid cell of each item slot, so releaseSlot can clear the gridEntities mark and place the
     * pickup blast there.
     */
    private static int[] entityCells;
    /**
     * loadLevel sets it from levelEnemyCounts. In campaign mode each kill lowers it and the level
     * ends on the marker at 0 or less; otherwise kills raise it. Level 2 starts at 65535, and its
     * script sets -1 once no type 4 unit is left alive.
     */
    private static int enemyCount;
    /** 关卡ID，第一关为0 */
    private static int currentStage;
    /**
     * Values looked up by item type in applyEntityAction: [0] is the score for item 0, and [5]-[8]
     * are the weapon types that items 5-8 switch to. The constructor fills them.
     */
    private static int[] actionValues;
    /**
     * Score added per unit kind when hitUnit kills that kind, for example 20 for kind 2 and 200
     * for kind 4.
     */
    private static int[] killScores;
    /**
     * Item type handed to placeEntity when a tile of a given code breaks. placeEntity places
     * something only one time in four, and then picks a random value from 0 up to this type.
     */
    private static byte[] tileDrops;
    /**
     * Direction tables indexed by the unit's current value at field 2. Each of the four move
     * methods replaces that value with the entry of its own table before it tries to move.
     */
    private static int[] turnUp;
    private static int[] turnDown;
    private static int[] turnLeft;
    private static int[] turnRight;
    /**
     * Reverses a direction index: 0 and 1 swap, and 2 and 3 swap. It is used for pushback and for
     * pointing a staggered enemy back along the shot.
     */
    private static int[] oppositeDirection;
    private static int frameIndex;
    private static int frameCount;
    /**
     * Detail setting, stored as record "details". When it is on, renderScreen draws the backdrop,
     * fence, birds, status icons and marker text, and destroyTile leaves a broken tile image
     * instead of an empty cell.
     */
    private static boolean showDetails;
    private static Image flyImage;
    private static int flyFrameWidth;
    private static int flyHalfHeight;
    /**
     * Status bar layout values, computed once in run() from the loaded images and the font row
     * heights.
     */
    private static int statusLineX;
    private static Image statusLine;
    private static int statusClockY;
    private static int statusClockTextY;
    private static int healthTextY;
    private static String markerText;
    /**
     * One pickup message per item type. renderScreen slides the line at messageIndex in from the
     * right for messageTimer frames.
     */
    private static byte[][] prizeMessages;
    private static int messageTimer;
    private static int messageIndex;
    private static int statusCenterY;
    private static Image clock;
    private static int statusClockWidth;
    private static Image weapon;
    private static int statusWeaponY;
    private static int statusWeaponHeight;
    private static int[] magazineSizes;
    private static int[] ammoUnitWidths;
    /**
     * The prize, fire, blow, land and model tables all follow the same pattern: each sheet has
     * frame sizes and anchor offsets indexed by sprite, and run() fills them from the image and
     * its .dat file when that file exists.
     */
    private static Image[] prizeImages;
    private static int[] prizeFrameWidth;
    private static int[] prizeFrameHeight;
    private static int[] prizeOffsetX;
    private static int[] prizeOffsetY;
    private static Image[] fireImages;
    private static int[] fireFrameWidth;
    private static int[] fireFrameHeight;
    private static Image[] blowImages;
    private static int[] blowFrameWidth;
    private static int[] blowHeight;
    /**
     * Tile sheets: 0-6 come from land.N.png and 7-13 from the alternate land.Na.png. A gridTiles
     * code c draws sheet c - 1, so codes 8-14 show the alternates.
     */
    private static Image[] landImages;
    private static int[] landFrameWidth;
    /**
     * Points at landFrameHeight or at landNegOffsetY, as chosen by applySettings. The negated
     * offsets clip every tile at its anchor row, so the part of the sheet below that row is not
     * drawn.
     */
    private static int[] landClipHeight;
    private static int[] landFrameHeight;
    private static int[] landOffsetX;
    private static int[] landOffsetY;
    private static int[] landNegOffsetY;
    private static Image[] modelImages;
    private static int[] modelFrameWidth;
    private static int[] modelFrameHeight;
    private static int[] modelOffsetX;
    private static int[] modelOffsetY;
    /**
     * Web sprite drawn over a trapped player. Its offsets centre it horizontally and stand its
     * bottom edge on the model anchor.
     */
    private static Image webImage;
    private static int webOffsetX;
    private static int webOffsetY;
    private static Image backImage;
    /**
     * Grows by one every frame, so the backdrop keeps scrolling slowly even when the view stands
     * still.
     */
    private static int backOffset;
    private static Image fenceImage;
    /**
     * Screen y of the ground line when viewY is 0. renderScreen raises it by viewY / 4 and stops
     * at 96.
     */
    private static int groundBaseY;
    private static int fenceHeight;
    private static Image groundImage;
    private static Image birdImage;
    private static int birdFrameWidth;
    private static int birdFrameHeight;
    /**
     * Frames counted by updateGame. Its low bits time animations and scripts; for example,
     * gameTick & 15 == 0 is true once every 16 frames.
     */
    private static int gameTick;
    private static Image demoImage;
    private static int demoWidth;
    private static int demoHalfHeight;
    /**
     * Screen renderScreen draws: 1 loading frame, 2 GameMidlet.drawLangMenu, 3
     * SoundManager.updateMenu, 4 logo, 5 splash, 6 prompt text, 7 game. run() advances it from 2
     * to 7 in order.
     */
    private static int screenNo;
    /**
     * Set by the exit dialog. run() then leaves its frame loop, closes any link and ends the app.
     */
    private static boolean exitFlag;
    private static Image loadingImage;
    private static int loadingFrameWidth;
    private static int loadingFrameHeight;
    private static int loadingX;
    private static int loadingY;
    private static int loadingFrame;
    /**
     * Filled by the constructor with 256 values from a Random seeded with the clock. nextRandom
     * hands them out in a ring.
     */
    private static final int[] randomTable;
    private static int randomIndex;
    /**
     * renderScreen draws the playfield only while this is true. run() sets it at the start of
     * every frame.
     */
    private static boolean drawPlayfield;
    /**
     * Doubled unit x shown at the screen centre, x 176. updateCamera keeps it within 132..5500,
     * and viewY within 0..320.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Point that updateCamera eases the view towards. Look keys, panels and level scripts set it.
     */
    private static int viewTargetX;
    private static int viewTargetY;
    /**
     * The player's doubled position at the last camera step. While the view is within 10 px of its
     * target, updateCamera moves the view by exactly the player's change since then.
     */
    private static int lastPlayerX;
    private static int lastPlayerY;
    /**
     * Direction bits held this frame, taken from keyAction & 0xf. updateCamera leads the view 88
     * px sideways or 80 px up or down in the held direction.
     */
    private static int lookBits;
    private static int cameraSinIndexX;
    private static int cameraSinIndexY;
    /**
     * Easing table read from camera.sin. The view moves by the difference between neighbouring
     * entries, so raising the index speeds a pan up and lowering it slows the pan down.
     */
    private static short[] cameraSin;
    private static int cameraSinLast;
    /**
     * For cameraPanX, 0 means follow the player, 4 eases viewX down and 8 eases it up. For
     * cameraPanY, 1 raises viewY and 2 lowers it.
     */
    private static int cameraPanX;
    private static int cameraPanY;
    /**
     * While false, updateCamera ignores lookBits. The level 2 script clears it during its fixed
     * camera hold.
     */
    private static boolean cameraEnabled;
    /**
     * Offsets to the cells above, left, right and below, and to the cell itself. spawnUnit and
     * placeEntity try them from index 4 down, so the given cell is tried first, then below, right,
     * left and above.
     */
    private static int[] moveDx;
    private static int[] moveDy;
    /** 下一个空闲单位槽位的搜索位置 */
    private static int unitSearchOffset;
    /**
     * Marker cell found by findGoalMarker, with its pixel position for the marker text. updateGame
     * completes a campaign level when the player stands on goalCell with no kills left.
     */
    private static int goalColumn;
    private static int goalRow;
    private static int goalX;
    private static int goalY;
    private static int goalCell;
    /**
     * Set by completeLevel. While it is true, paintTransition draws the level-complete panel, and
     * input and the goal check in updateGame are held off.
     */
    private static boolean levelComplete;
    private static byte[][] msgComplete;
    private static int[] bonusWeapons;
    private static int bonusWeaponCount;
    private static int bonusTimer;
    /**
     * Value of the attack animation counter at which an enemy's shot appears. It is moveSteps[4]
     * << 2, so 3 << 2 gives 12.
     */
    private static int enemyFireFrame;
    /** 活动单位数量 */
    private static int unitCount;
    private static int shieldLimit;
    /**
     * Position the local player is held at while webTimer runs. checkBulletHit sets both when a
     * type 4 shot lands and starts the timer at 64 frames.
     */
    private static int webX;
    private static int webY;
    private static int webTimer;
    private static int partnerWebTimer;
    /**
     * keyAction bits for up, down, left and right, in the order the movement loop in updateGame
     * scans them.
     */
    private static int[] directionBits;
    /**
     * Set when the local player dies or a link game ends. renderScreen then slides in the
     * game-over panel, and afterwards opens either the score entry or the table and reloads the
     * title level.
     */
    private static boolean gameOver;
    /**
     * Makes the hit branch of updatePlayer apply damage only once per hit. It is cleared when the
     * recovery count in the state's top byte passes 8.
     */
    private static boolean playerHit;
    /**
     * Animation counter of the dying player. It wraps after 64, so frames 0-3 play forward and
     * then backward.
     */
    private static int deathFrame;
    /**
     * 24 blast sprites drawn from blowImages. particleFrame counts from 3 down to 0, and -1 marks
     * a free slot.
     */
    private static byte[] particleType;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleFrame;
    /**
     * 24 timed effects filled by addEffect. effectLife counts down in updateShots, and a value of
     * 0 marks a free slot.
     */
    private static int[] effectX;
    private static int[] effectY;
    private static byte[] effectLife;
    private static byte[] effectType;
    /**
     * For each path item, its list of (column, row, tile) points. Once the item is started,
     * updateShots passes one point to launchFly every 16 frames.
     */
    private static byte[][][] entityPaths;
    /**
     * For each path item, a byte that applyEntityAction ORs into bits 8-15 of the slot word when
     * the item starts.
     */
    private static byte[] entitySprites;
    /**
     * Amount a speed pickup adds to stats[5] or to partnerSpeedBonus.
     */
    private static int stepSize;
    /**
     * Frames left on the local damage boost. Each pickup adds boostDuration, so pickups extend the
     * timer as well as stack the bonus.
     */
    private static int boostTimer;
    private static int scrollY;
    private static int boostDuration;
    /**
     * Birds that fly between perches on tree tiles. There are half as many birds as perch points;
     * birdState 0 flies left, 1 flies right and 2 is perched.
     */
    private static int birdCount;
    private static int[] birdX;
    private static int[] birdY;
    private static byte[] birdState;
    private static byte[] birdAnim;
    private static int[] birdTimer;
    private static byte[] birdTarget;
    /**
     * Perch points built by resetBirds, plus the tree cell each one belongs to. perchX 16384 marks
     * a perch whose tree was shot away, and birds heading there turn away.
     */
    private static int[] perchX;
    private static int[] perchY;
    private static int[] perchCell;
    /**
     * Perch offsets within a tree tile, read from tree.x.dat and tree.y.dat. resetBirds makes one
     * perch per entry on every tree tile.
     */
    private static short[] treeY;
    private static short[] treeX;
    /**
     * False while the level-start panel is on screen. Movement, firing and pickups wait until
     * paintPanel sets it.
     */
    private static boolean readyPanelDone;
    /**
     * Set once a panel has been dismissed, so it keeps sliding out on later frames without a key
     * being held.
     */
    private static boolean panelClosing;
    /**
     * Phase of the automatic camera sweep behind the start panel and the title menu, advanced 4 px
     * per frame by paintPanel.
     */
    private static int demoTimer;
    private static Image tipsImage;
    private static int tipsWidth;
    private static int tipsHalfHeight;
    private static int tipsTextOffsetY;
    /**
     * Distance a panel has slid. Its centre is at 704 - panelSlide, so with steps of 8 it reaches
     * 176 after 66 frames and keeps moving left once dismissed.
     */
    private static int panelSlide;
    /**
     * Lines of the "ready" text. The last one is the title prefix, which run() also copies into
     * levelLabel.
     */
    private static byte[][] readyLines;
    private static String levelLabel;
    private static byte[][] msgCoop;
    private static byte[][] msgVs;
    private static byte[][] msgGameover;
    private static byte[][] msgGameoverMulti;
    private static byte[][] msgWin;
    /**
     * Flies that carry a tile across the map and drop it over flyColumn. flyDirection 0 marks a
     * free slot, and flyTile -1 marks a fly that has already dropped its tile.
     */
    private static int flyCount;
    private static int[] flyX;
    private static byte[] flyColumn;
    private static byte[] flyRow;
    private static byte[] flyTile;
    private static byte[] flyDirection;
    private static byte[] flyAnim;
    /**
     * Points of each path item not yet passed to a fly.
     */
    private static byte[] pathRemaining;
    /**
     * Tiles falling towards fallRow. fallActive 0 marks a free slot, and loadPathEntities gives
     * these arrays the same length as the fly arrays.
     */
    private static int fallCount;
    private static short[] fallX;
    private static short[] fallY;
    private static byte[] fallTile;
    private static byte[] fallRow;
    private static byte[] fallActive;
    /**
     * True while a menu screen takes the keys. It starts true, so the title menu opens over the
     * title level.
     */
    private static boolean menuOpen;
    private static int menuIndex;
    /**
     * Screen paintMenu draws: 0 "menu", 1 "about", 2 "help", 3 "exit", 4 score table, 5 "new", 6
     * "type", 7 level list, 8 name entry, 9 "multi", 10 "conn", 11 "mode", 12 "pause", 14 "left",
     * 15 "problem", 16 "mtype", 17 "room". Any other value, such as -1, draws nothing.
     */
    private static int menuState;
    private static int helpScroll;
    /**
     * Two-choice cursors toggled with ^= -1 between 0 and -1. Masking with & 1 turns them into row
     * 0 or row 1 for the highlight.
     */
    private static int exitCursor;
    private static int newGameCursor;
    private static int hostJoinCursor;
    private static int linkTypeCursor;
    private static int coopVsCursor;
    private static int difficultyCursor;
    private static int levelCursor;
    /**
     * True when the menu was opened from a running game. It adds the resume entry and makes
     * updateGame skip the simulation.
     */
    private static boolean menuOverGame;
    /**
     * True for the first new-game choice and for co-op. In that mode enemyCount counts down, and
     * the marker cell ends the level.
     */
    private static boolean campaignMode;
    /**
     * Number of levels offered in the level list, stored as record "level". It goes up when a
     * campaign level from 1 to 8 is completed at the current limit.
     */
    private static int unlockedLevels;
    private static byte[][] msgMenu;
    private static byte[][] msgOnOff;
    private static byte[][] msgAbout;
    private static byte[][] msgHelp;
    private static byte[][] msgExit;
    private static byte[][] msgDetails;
    private static byte[] msgHigh;
    private static byte[][] msgNew;
    private static byte[][] msgType;
    private static byte[][] msgMulti;
    private static byte[][] msgConn;
    private static byte[][] msgOpenConn;
    private static byte[][] txt_mode;
    private static byte[][] txt_pause;
    private static byte[][] msg_left;
    private static byte[][] msgProblem;
    private static byte[][] msg_mtype;
    private static byte[][] msgRoom;
    /**
     * Three-character name edited in state 17. Each character runs through A-Z and ':', and the
     * name is sent when the link is opened.
     */
    private static StringBuffer nameBuffer;
    private static int nameCursor;
    private static char nameChar;
    private static String[] highNames;
    private static String[] highScores;
    /**
     * Name being edited in state 8. The game-over panel creates it as "AAA", and it is set back to
     * null after insertScore stores it.
     */
    private static StringBuffer inputBuffer;
    private static char inputChar;
    private static int inputIndex;
    private static byte[][] msgScore;
    /**
     * Link role bits: state 11 sets 4 for co-op or 8 for versus, and a client that waits takes 1
     * or 2 from the mode byte it receives. Masks: & 12 marks the side that runs enemies and
     * spawns, & 10 means versus, & 5 means co-op.
     */
    private static int linkFlags;
    //Multiplayer session active
    private static boolean linkActive;
    private static int roomNumber;
    /**
     * 1 or 2, chosen in state 16. Mode 2 adds the room-name screen, and in mode 2 the local
     * linkFlags is kept over the byte received.
     */
    private static int linkMode;
    /**
     * Frames since the last game message. updateLink sends one anyway after 4 quiet frames, so the
     * partner keeps getting positions.
     */
    private static int framesSinceSend;
    private static int maxRooms;
    private static int connectTimer;
    private static int connectState;
    /**
     * Parts of the next game message: [1] is x and y as low-first 16-bit values, then the
     * direction and the enemy count; [2] grows through appendOpcode and is emptied after each
     * send.
     */
    private static byte[][] outgoingParts;
    /**
     * Parts of the message being handled, in the same order as outgoingParts. It is set only while
     * updateLink processes one message and reset to null afterwards.
     */
    private static byte[][] incomingParts;
    private static byte[] emptyData;
    private static long lastLinkUpdate;
    /**
     * Milliseconds between the last two updateLink calls, sent low byte first in part 4.
     */
    private static int linkFrameTime;
    private static int lagFrames;
    /**
     * Makes renderScreen draw the current menu state over the game for one frame without opening
     * the menu.
     */
    private static boolean showLinkDialog;
    /**
     * Keeps the level-complete byte -3 from going out twice. In a co-op link game, the
     * level-complete panel does not close until it is set.
     */
    private static boolean levelDoneSent;
    /**
     * Index into msgWin for the versus result. Opcode 0 sets it to 0 when the local player is also
     * down, and to 1 otherwise.
     */
    private static int versusResult;
    /**
     * Number of operand bytes for each opcode 0-8. appendOpcode copies that many from
     * operandBuffer, and exchangeGameState skips that many after replaying an opcode.
     */
    private static int[] operandLengths;
    private static byte[] operandBuffer;
    /**
     * Frames since the level started. Timed events spawn once it reaches their time.
     */
    private static int levelTime;
    /**
     * Script state for levels 2, 4, 6, 7 and 9 in handleEvent; in level 7 it counts launched
     * flies. The value 14 makes drawCredits run.
     */
    private static int levelPhase;
    /**
     * Record offset of the type 4 unit spawned in level 9. That unit's health, starting at 1000,
     * drives the later phases.
     */
    private static int bossUnit;
    private static byte[] directionOrder;
    /**
     * Credits text, loaded on the first credits frame. infoScroll moves it up until it reaches
     * infoScrollEnd.
     */
    private static byte[][] infoLines;
    private static int infoScroll;
    private static int infoScrollEnd;
    /**
     * Back command added on the connecting screen in link mode 1. commandAction removes it again.
     */
    private static Command backCommand;

    static {
        int[] dirXInit = {0, 0, -1, 1};
        int[] dirYInit = {-1, 1, 0, 0};
        weaponSpeeds = new int[]{6, 12, 8, 5, 3, 4, 5};
        // With moveSteps[0] equal to 2 this gives {4, 2, 8, 1}.
        fireRates = new int[]{moveSteps[0] << 1, moveSteps[0], moveSteps[0] << 2, moveSteps[0] >> 1};
        weaponDurations = new int[]{25, 15, 15, 30, 30, 50, 30};
        dirStepX = new int[]{0, 0, -1, 1};
        dirStepY = new int[]{-1, 1, 0, 0};
        // Both base arrays get weaponDamage's length, 7, and stay zero until the constructor
        // copies the starting values in.
        baseWeaponDamage = new int[(weaponDamage = new int[]{1, 2, 1, 30, 0, 0, 30}).length];
        baseWeaponSpeeds = new int[weaponDamage.length];
        playerHitDamage = new int[]{17, 4, 0, 31};
        cellOffsetY = -dirOffsetY[3];
        // 128 ints hold 32 bullet records of 4 ints each; a flags word of 0 marks a free record.
        bullets = new int[128];
        entitySlots = new int[32];
        entityCells = new int[32];
        actionValues = new int[9];
        killScores = new int[]{0, 5, 20, 1, 200};
        tileDrops = new byte[]{0, 0, 4, 8, 4, 0, 0, 8};
        turnUp = new int[]{0, 2, 0, 0};
        turnDown = new int[]{3, 1, 1, 1};
        turnLeft = new int[]{2, 2, 2, 1};
        turnRight = new int[]{3, 3, 1, 3};
        oppositeDirection = new int[]{1, 0, 3, 2};
        frameCount = 4;
        markerText = "";
        // Shots per magazine by weapon type. Type 0 has 0, so --stats[1] goes to -1, -2 and so on
        // without ever equalling 0: it never reloads, and its gauge grows by ammoUnitWidths[0],
        // which is 0.
        magazineSizes = new int[]{0, 2, 10, 1};
        // Gauge pixels per shot left, by weapon type. For example, type 2 with 10 shots reveals 60
        // px beyond the fixed 94.
        ammoUnitWidths = new int[]{0, 8, 6, 18};
        prizeFrameWidth = new int[(prizeImages = new Image[10]).length];
        prizeFrameHeight = new int[prizeImages.length];
        prizeOffsetX = new int[prizeImages.length];
        prizeOffsetY = new int[prizeImages.length];
        fireFrameWidth = new int[(fireImages = new Image[6]).length];
        fireFrameHeight = new int[fireImages.length];
        blowFrameWidth = new int[(blowImages = new Image[3]).length];
        blowHeight = new int[blowImages.length];
        landFrameWidth = new int[(landImages = new Image[14]).length];
        landClipHeight = new int[landImages.length];
        landFrameHeight = new int[landImages.length];
        landOffsetX = new int[landImages.length];
        landOffsetY = new int[landImages.length];
        landNegOffsetY = new int[landImages.length];
        modelFrameWidth = new int[(modelImages = new Image[260]).length];
        modelFrameHeight = new int[modelImages.length];
        modelOffsetX = new int[modelImages.length];
        modelOffsetY = new int[modelImages.length];
        exitFlag = false;
        randomTable = new int[256];
        cameraEnabled = true;
        moveDx = new int[]{0, -1, 1, 0, 0};
        moveDy = new int[]{-1, 0, 0, 1, 0};
        levelComplete = false;
        bonusWeaponCount = (bonusWeapons = new int[]{2, 3, 6}).length;
        // moveSteps was already set by the field initializers, so this reads 3 and stores 12.
        enemyFireFrame = moveSteps[4] << 2;
        shieldLimit = moveSteps[3] << 2;
        directionBits = new int[]{1, 2, 4, 8};
        playerHit = false;
        particleType = new byte[24];
        particleX = new int[24];
        particleY = new int[24];
        particleFrame = new byte[24];
        effectX = new int[24];
        effectY = new int[24];
        effectLife = new byte[24];
        effectType = new byte[24];
        // A speed pickup adds 64 to the speed counter, and each damage pickup lasts 128 frames.
        stepSize = 64;
        boostDuration = 128;
        readyPanelDone = false;
        menuOpen = true;
        menuIndex = 0;
        exitCursor = -1;
        newGameCursor = 0;
        hostJoinCursor = 0;
        linkTypeCursor = 0;
        coopVsCursor = 0;
        difficultyCursor = -1;
        levelCursor = 0;
        menuOverGame = false;
        // run() replaces this with the stored "level" record, or with 1 when no record exists.
        unlockedLevels = 3;
        highNames = new String[10];
        highScores = new String[10];
        maxRooms = 16;
        // These entries stay null until a link game is chosen in the main menu, which creates the
        // byte arrays for parts 0, 1 and 4.
        outgoingParts = new byte[5][];
        emptyData = new byte[0];
        // Opcodes: 0 kill a record, 1 pickup, 3 spawn a unit, 4 place an item, 5 launch a fly, 6
        // spawn an enemy shot, 7 web the partner, 8 break a tile. Entry 2 is not used by any call
        // shown.
        operandLengths = new int[]{1, 2, 2, 3, 3, 3, 6, 0, 2};
        operandBuffer = new byte[7];
        directionOrder = new byte[]{1, 3, 0, 2};
    }

    // ---- Run ----
    public void run() {
        // Worker thread body. It plays the start-up screens, loads all resources, waits for a key,
        // then runs the frame loop until exitFlag is set; an exception anywhere ends the app.
        try {
            Thread.sleep(30);
            setFullScreenMode(true);
            // Screens 2 and 3 are redrawn every 30 ms until their render call moves screenNo on.
            // renderScreen sets 3 after screen 2 and 4 after screen 3.
            screenNo = 2;
            while (screenNo == 2) {
                renderScreen(getGraphics());
                Thread.sleep(30);
            }

            while (screenNo == 3) {
                renderScreen(getGraphics());
                Thread.sleep(30);
            }

            // The logo (screen 4) stays up for two seconds with the intro music; screen 5 then
            // stays on screen while everything below loads.
            SoundManager.playMusic("intro");
            Thread.sleep(30);
            renderScreen(getGraphics());
            Thread.sleep(2000);
            screenNo = 5;
            renderScreen(getGraphics());

            try {
                System.gc();
                // One blank 1 x 1 image is shared by the birth slots 128-131 and by each alternate
                // land slot whose file is missing.
                Image emptyImage = Image.createImage(1, 1);
                byte[] data;
                // With no "details" record the setting defaults to on; otherwise a first byte of 0
                // turns it off.
                showDetails = (data = RecordStorage.getRecord("details")) == null || data[0] != 0;
                byte[] level;
                unlockedLevels = (level = RecordStorage.getRecord("level")) == null ? 1 : level[0];
                loadScores();
                // tips.png holds two bands of tipsHalfHeight each. tipsTextOffsetY centres a row
                // of font 0 text within a band.
                tipsWidth = (tipsImage = GameMidlet.loadImage("tips.png")).getWidth();
                tipsHalfHeight = tipsImage.getHeight() >> 1;
                GameMidlet.setFontSet(0);
                tipsTextOffsetY = ((tipsHalfHeight - GameMidlet.rowHeight) >> 1) + 1;
                // fly.png holds two frames side by side. flyHalfHeight places a carried tile below
                // the fly.
                flyFrameWidth = (flyImage = GameMidlet.loadImage("fly.png")).getWidth() >> 1;
                flyHalfHeight = flyImage.getHeight() >> 1;
                GameMidlet.setFontSet(0);

                // Only the last line of the "ready" text becomes levelLabel.
                levelLabel = GameMidlet.decodeBytes((readyLines = GameMidlet.splitText("ready"))[readyLines.length - 1])
                        .toString();
                msgCoop = GameMidlet.splitText("coop");
                msgVs = GameMidlet.splitText("vs");
                msgMenu = GameMidlet.splitText("menu");
                msgOnOff = GameMidlet.splitText("onoff");
                // Help is the only text passed through wrapText, limited to the panel width minus
                // 4.
                msgHelp = GameMidlet.wrapText(GameMidlet.findText("help"), tipsWidth - 4);
                msgExit = GameMidlet.splitText("exit");
                (msgAbout = GameMidlet.splitText("about"))[3] = GameMidlet
                        .encodeString(GameMidlet.decodeBytes(msgAbout[3]).append(' ')
                                .append(GameMidlet.version.replace('.', ':')).toString());
                msgDetails = GameMidlet.splitText("details");
                msgHigh = GameMidlet.findText("high");
                msgNew = GameMidlet.splitText("new");
                msgType = GameMidlet.splitText("type");
                msgMulti = GameMidlet.splitText("multi");
                msgConn = GameMidlet.splitText("conn");
                msgOpenConn = GameMidlet.splitText("oconn");
                txt_mode = GameMidlet.splitText("mode");
                txt_pause = GameMidlet.splitText("pause");
                msg_left = GameMidlet.splitText("left");
                msgProblem = GameMidlet.splitText("problem");
                GameMidlet.findText("wait");
                msg_mtype = GameMidlet.splitText("mtype");
                msgRoom = GameMidlet.splitText("room");

                // applySettings writes rows 3 and 4 of msgMenu, so msgMenu, msgOnOff and
                // msgDetails must be loaded before this call.
                applySettings();

                msgGameover = GameMidlet.splitText("gameover");
                msgGameoverMulti = GameMidlet.splitText("gameovermulti");
                msgWin = GameMidlet.splitText("win");
                GameMidlet.splitText("fall");
                msgComplete = GameMidlet.splitText("complete");
                msgScore = GameMidlet.splitText("score");
                prizeMessages = GameMidlet.splitText("prize");
                // bird.png has 4 wing frames across and 3 rows, one per birdState.
                birdFrameWidth = (birdImage = GameMidlet.loadImage("bird.png")).getWidth() >> 2;
                birdFrameHeight = birdImage.getHeight() / 3;
                treeX = GameMidlet.readShortResource("tree.x.dat");
                treeY = GameMidlet.readShortResource("tree.y.dat");
                statusLine = GameMidlet.loadImage("s.line.png");
                // The bar image sits 4 px from the top, against the right edge. The clock goes
                // below it on the left, and the weapon gauge is one of four rows stacked in
                // s.weapon.png, centred on the bar.
                statusCenterY = 4 + (statusLine.getHeight() >> 1);
                statusLineX = 352 - statusLine.getWidth();
                statusClockWidth = (clock = GameMidlet.loadImage("s.clock.png")).getWidth();
                statusClockY = 4 + statusLine.getHeight();
                statusWeaponHeight = (weapon = GameMidlet.loadImage("s.weapon.png")).getHeight() >> 2;
                statusWeaponY = statusCenterY - (statusWeaponHeight >> 1);
                GameMidlet.setFontSet(3);
                statusClockTextY = statusClockY + (clock.getHeight() - GameMidlet.rowHeight >> 1);
                GameMidlet.setFontSet(4);
                healthTextY = statusCenterY - (GameMidlet.rowHeight >> 1);
                demoWidth = (demoImage = GameMidlet.loadImage("demo.png")).getWidth();
                demoHalfHeight = demoImage.getHeight() >> 1;
                groundImage = GameMidlet.loadImage("ground.png");
                fenceHeight = (fenceImage = GameMidlet.loadImage("fence.png")).getHeight();
                backImage = GameMidlet.loadImage("back.png");
                groundBaseY = 176;
                // cameraSinLast is the highest valid index of the easing table, where a pan stops
                // speeding up.
                cameraSinLast = (cameraSin = GameMidlet.readShortResource("camera.sin")).length - 1;
                cameraSinIndexX = 0;
                cameraSinIndexY = 0;
                // modelImages layout: 0-31 are models at i*4+j, 32-63 the fire variants, 64+i*4 and
                // 128+i*4 the birth frames, and 256-259 the standing frames. modelImages has 260 slots,
                // so 259 is the last valid index.
                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 4; j++)
                        try {
                            // The index i * 4 + j matches renderScreen's formula (pose & ~7) +
                            // direction + ((pose & 7) << 2) for a unit of kind i facing j with no
                            // higher pose bits set.
                            int model = i * 4 + j;
                            modelImages[model] = GameMidlet.loadImage("model." + i + "." + j + ".png");
                            byte[] modelInfo = GameMidlet.readResource("model." + i + "." + j + ".dat");
                            // Offsets are signed 16-bit big-endian values: the high byte keeps its
                            // sign and the low byte is masked, so the bytes 0xFF, 0xF6 give -10.
                            modelOffsetX[model] = modelInfo[0] << 8 | modelInfo[1] & 0xff;
                            modelOffsetY[model] = modelInfo[2] << 8 | modelInfo[3] & 0xff;
                            // Frame size is the image size divided by the column count in byte 4
                            // and the row count in byte 5.
                            modelFrameWidth[model] = modelImages[model].getWidth() / modelInfo[4];
                            modelFrameHeight[model] = modelImages[model].getHeight() / modelInfo[5];
                        } catch (Exception ignored) {
                        }

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 4; j++)
                        try {
                            // Pose bit 0x20 adds 32, so an attacking enemy or a firing player of
                            // kind i facing j draws this slot.
                            int fireModel = 32 + (i * 4 + j);
                            modelImages[fireModel] = GameMidlet.loadImage("model.fire." + i + "." + j + ".png");
                            byte[] fireInfo = GameMidlet.readResource("model.fire." + i + "." + j + ".dat");
                            modelOffsetX[fireModel] = fireInfo[0] << 8 | fireInfo[1] & 0xff;
                            modelOffsetY[fireModel] = fireInfo[2] << 8 | fireInfo[3] & 0xff;
                            modelFrameWidth[fireModel] = modelImages[fireModel].getWidth() / fireInfo[4];
                            modelFrameHeight[fireModel] = modelImages[fireModel].getHeight() / fireInfo[5];
                        } catch (Exception ignored) {
                        }

                for (int i = 0; i < 8; i++)
                    try {
                        // Birth sheets go to 128 + i * 4 (pose bit 0x80), and the same sheet is
                        // shared at 64 + i * 4 (pose bit 0x40). Only direction 0 of each kind gets
                        // a sheet.
                        int birthModel = 128 + (i << 2);
                        modelImages[birthModel] = GameMidlet.loadImage("model.birth." + i + ".png");
                        byte[] birthInfo = GameMidlet.readResource("model.birth." + i + ".dat");
                        modelOffsetX[birthModel] = birthInfo[0] << 8 | birthInfo[1] & 0xff;
                        modelOffsetY[birthModel] = birthInfo[2] << 8 | birthInfo[3] & 0xff;
                        modelFrameWidth[birthModel] = modelImages[birthModel].getWidth() / birthInfo[4];
                        modelFrameHeight[birthModel] = modelImages[birthModel].getHeight() / birthInfo[5];
                        int birthCopy = 64 + (i << 2);
                        modelImages[birthCopy] = modelImages[birthModel];
                        modelOffsetX[birthCopy] = modelOffsetX[birthModel];
                        modelOffsetY[birthCopy] = modelOffsetY[birthModel];
                        modelFrameWidth[birthCopy] = modelFrameWidth[birthModel];
                        modelFrameHeight[birthCopy] = modelFrameHeight[birthModel];
                    } catch (Exception ignored) {
                    }

                // Blanking 128-131 means pose 0x80 on kind 0 draws nothing. updatePlayer
                // alternates pose 128 and pose 0 during recovery, so the player flickers.
                modelImages[128] = emptyImage;
                modelImages[129] = modelImages[128];
                modelImages[130] = modelImages[128];
                modelImages[131] = modelImages[128];

                // Unlike the loops above, this one has no catch. A failure here jumps to the outer
                // catch, so the prizes, the web image and loadLevel are all skipped.
                for (int stay = 0; stay < 4; stay++) {
                    // Pose bit 0x100 adds 256. These are kind 0's standing frames for directions
                    // 0-3, used while no direction key is held.
                    int stayModel = 256 + stay;
                    modelImages[stayModel] = GameMidlet.loadImage("model.stay." + stay + ".png");
                    byte[] stayInfo = GameMidlet.readResource("model.stay." + stay + ".dat");
                    modelOffsetX[stayModel] = stayInfo[0] << 8 | stayInfo[1] & 0xff;
                    modelOffsetY[stayModel] = stayInfo[2] << 8 | stayInfo[3] & 0xff;
                    modelFrameWidth[stayModel] = modelImages[stayModel].getWidth() / stayInfo[4];
                    modelFrameHeight[stayModel] = modelImages[stayModel].getHeight() / stayInfo[5];
                }

                // Fire sheets are 4 x 4 frames: renderScreen takes the column from the bullet
                // phase and the row from the direction.
                for (int fire = fireImages.length; --fire >= 0;)
                    try {
                        fireImages[fire] = GameMidlet.loadImage("fire." + fire + ".png");
                        fireFrameWidth[fire] = fireImages[fire].getWidth() >> 2;
                        fireFrameHeight[fire] = fireImages[fire].getHeight() >> 2;
                    } catch (Exception ignored) {
                    }

                // Sheet 5 is drawn as one full-width frame, and type 2 reuses type 0's sheet and
                // sizes.
                fireFrameWidth[5] = fireImages[5].getWidth();
                fireImages[2] = fireImages[0];
                fireFrameWidth[2] = fireFrameWidth[0];
                fireFrameHeight[2] = fireFrameHeight[0];

                if (blowImages[0] == null) {
                    for (int blow = blowImages.length; --blow >= 0;) {
                        blowImages[blow] = GameMidlet.loadImage("blow." + blow + ".png");
                        // Blow sheets hold 4 frames in a row at full height.
                        blowFrameWidth[blow] = blowImages[blow].getWidth() >> 2;
                        blowHeight[blow] = blowImages[blow].getHeight();
                    }

                }

                // Slots 0-6 hold the land images and slots 7-13 their alternates. If the main
                // image for land fails, the alternate slot for land is not reset either.
                for (int land = 7; --land >= 0;)
                    try {
                        landImages[land] = GameMidlet.loadImage("land." + land + ".png");
                        byte[] landInfo = GameMidlet.readResource("land." + land + ".dat");
                        landOffsetX[land] = landInfo[0] << 8 | landInfo[1] & 0xff;
                        landOffsetY[land] = landInfo[2] << 8 | landInfo[3] & 0xff;
                        // The negated offset becomes the clip height when details are off, as
                        // chosen by applySettings.
                        landNegOffsetY[land] = -landOffsetY[land];
                        landFrameWidth[land] = landImages[land].getWidth() / landInfo[4];
                        landFrameHeight[land] = landImages[land].getHeight() / landInfo[5];
                        // defaults in case the alternate land image is missing
                        landImages[land + 7] = emptyImage;
                        landOffsetX[land + 7] = 0;
                        landOffsetY[land + 7] = 0;
                        landNegOffsetY[land + 7] = 0;
                        landFrameWidth[land + 7] = 1;
                        landFrameHeight[land + 7] = 0;
                        landImages[land + 7] = GameMidlet.loadImage("land." + land + "a.png");
                        byte[] altLandInfo = GameMidlet.readResource("land." + land + "a.dat");
                        landOffsetX[land + 7] = altLandInfo[0] << 8 | altLandInfo[1] & 0xff;
                        landOffsetY[land + 7] = altLandInfo[2] << 8 | altLandInfo[3] & 0xff;
                        landNegOffsetY[land + 7] = -landOffsetY[land + 7];
                        landFrameWidth[land + 7] = landImages[land + 7].getWidth() / altLandInfo[4];
                        landFrameHeight[land + 7] = landImages[land + 7].getHeight() / altLandInfo[5];
                    } catch (Exception ignored) {
                    }

                // Unlike the land loop, this loop has no catch of its own, so a missing prize file
                // also ends loading through the outer catch.
                for (int prize = prizeImages.length; --prize >= 0;) {
                    prizeImages[prize] = GameMidlet.loadImage("prize." + prize + ".png");
                    byte[] prizeInfo = GameMidlet.readResource("prize." + prize + ".dat");
                    prizeOffsetX[prize] = prizeInfo[0] << 8 | prizeInfo[1] & 0xff;
                    prizeOffsetY[prize] = prizeInfo[2] << 8 | prizeInfo[3] & 0xff;
                    prizeFrameWidth[prize] = prizeImages[prize].getWidth() / prizeInfo[4];
                    prizeFrameHeight[prize] = prizeImages[prize].getHeight() / prizeInfo[5];
                }

                // These offsets centre the web horizontally and stand its bottom edge on the point
                // renderScreen passes.
                webOffsetX = -((webImage = GameMidlet.loadImage("web.png")).getWidth() >> 1);
                webOffsetY = -webImage.getHeight();
                currentStage = 0;
                // Level 0 is the title level that plays behind the menu.
                loadLevel(0);
            } catch (Exception e) {
                // A loading failure is shown as an alert over the current screen. Start-up then
                // goes on with whatever has loaded.
                Alert alert;
                (alert = new Alert(null, e.getMessage(), null, AlertType.WARNING)).setTimeout(Alert.FOREVER);
                Display.getDisplay(GameMidlet.instance).setCurrent(alert, Display.getDisplay(GameMidlet.instance).getCurrent());
                e.printStackTrace();
            }

            // Screen 6 draws the prompt once; the wait below ends only when keyAction is exactly
            // 16, the select bit alone.
            screenNo = 6;
            renderScreen(getGraphics());

            for (; GameMidlet.keyAction != 16;)
                Thread.sleep(30);
            // Clearing the keys keeps the same press from also choosing the first menu entry.
            resetInput();

            screenNo = 7;

            long frameStart;
            while (!exitFlag) {
                // Each frame is one update and one paint, then a sleep for the rest of 30 ms.
                frameStart = System.currentTimeMillis();
                drawPlayfield = true;
                if (screenNo == 7) {
                    updateGame();
                }
                renderScreen(getGraphics());
                int frameTime = (int) (System.currentTimeMillis() - frameStart);
                if (frameTime < 30) {
                    Thread.sleep(30 - frameTime);
                    continue;
                }
                // Only one catch-up step is taken however slow the frame was, so game time falls
                // behind real time once frames pass about 60 ms. Frames from 30 to 59 ms get
                // neither sleep nor catch-up, only a yield. drawPlayfield is cleared just for this
                // extra step and set again at the start of the next frame.
                if (screenNo == 7 && frameTime >= 60) { // slow frame: run one extra game step
                    drawPlayfield = false;
                    updateGame();
                }
                Thread.yield();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A link still open when the loop ends gets the disconnect byte before the app exits.
        if (linkActive)
            sendDisconnect();
        GameMidlet.exitApp();
    }

    /**
     * One game step: run() calls it once a frame on screen 7. Keys move the player only in play
     * (menu closed, ready panel gone); while the menu is up over the title level, that level plays
     * on behind it, and while it is up over a running game, the game waits.
     */
    private static void updateGame() {
        // Counting happens even while the menu is open over a game, so timers based on gameTick
        // keep their phase.
        gameTick++;
        // a link game runs from the handshake on, also while its menu is open
        boolean linked = linkActive && (!menuOpen || menuOverGame);
        if (linked) {
            updateLink();
        }
        // With the menu over a game only the link runs: levelTime, events, units and bullets all
        // wait.
        if (menuOpen && menuOverGame) {
            return;
        }
        // Keys drive the player only during play: menu closed, start panel gone, no game-over or
        // level-complete panel, and no link dialog pending.
        if (!menuOpen && readyPanelDone && !gameOver && !levelComplete && !showLinkDialog) {
            int keys = GameMidlet.keyAction;
            if (keys == 32) {
                // the soft key opens the menu over the running game, with "Resume" shown
                resetInput();
                menuOpen = true;
                menuOverGame = true;
                menuState = 0;
                menuIndex = 0;
                return;
            }
            // lookBits takes the four direction bits for updateCamera, so holding a direction also
            // leads the camera that way.
            lookBits = keys & 0xf;
            // The player's state word: 0x80 firing, 0x20 hit, 0x40 recovering, 0x200 dying. Its
            // low nibble holds the push direction after a hit.
            int state = unitTable[1140];
            // Only when none of 0x200, 0x80, 0x40 or 0x20 is set may the pose change or a new shot
            // begin.
            if ((state & 0x2e0) == 0) {
                // walk model while a direction is held, standing model otherwise
                unitTable[1137] = (keys & 0xf) != 0 ? 0 : 0x100;
                if ((keys & 0x10) != 0) {
                    // Fire starts the shot animation from counter 0, and updatePlayer carries it
                    // on from there.
                    unitTable[1140] = state |= 0x80;
                    unitTable[1138] = 0;
                }
            }
            // directionOrder maps the up, down, left and right keys onto the moves left, up,
            // right and down; the level 6 script shuffles it
            for (int key = 0; key < 4 && (state & 0x2a0) == 0; key++) {
                // Movement is blocked while firing, hit or dying (0x2a0) but allowed during
                // recovery. The break means only the first held key in the order up, down, left,
                // right moves the player.
                if ((keys & directionBits[key]) != 0) {
                    switch (directionOrder[key]) {
                        case 0:
                            moveUnitLeft(1134);
                            break;
                        case 1:
                            moveUnitUp(1134);
                            break;
                        case 2:
                            moveUnitRight(1134);
                            break;
                        default:
                            moveUnitDown(1134);
                            break;
                    }
                    break;
                }
            }
        }
        levelTime++;
        // timed events spawn when the level has run for their time, in frames
        while (nextEvent < eventEnd && eventList[nextEvent] <= levelTime) {
            spawnUnit(nextEvent);
            nextEvent += 2;
        }
        // Records are visited from the local player at 1134 down to 0 in steps of 9, skipping any
        // with health 0 or less. Type 1 goes to updateUnit, types 2 and up to updateEnemy.
        for (int unit = 1134; unit >= 0; unit -= 9) {
            if (unitTable[unit + 5] <= 0) {
                continue;
            }
            // The partner at 1125 runs through updatePlayer only while linked; applyPartner sets
            // its position and firing bit from the partner's messages.
            if (unit == 1134 || unit == 1125 && linked) {
                updatePlayer(unit);
            } else if ((unitTable[unit + 3] & 7) == 1) {
                updateUnit(unit);
            } else if ((unitTable[unit + 3] & 7) != 0) {
                // kind 0 is a player's: once the link is gone the partner's record stands still
                updateEnemy(unit);
            }
        }
        // The level script gets the local player's position every frame, and the partner's only
        // while linked.
        handleEvent(1, unitTable[1134], unitTable[1135]);
        if (linked) {
            handleEvent(1, unitTable[1125], unitTable[1126]);
        }
        // Bullets move after the units, so a shot fired this frame has already been tested against
        // its first cell by spawnBullet.
        updateShots();
        updateMovers();
        if (partnerWebTimer > 0) {
            partnerWebTimer--;
        }
        // the boosts run out and the tables go back to the copies the constructor made
        if (boostTimer > 0 && --boostTimer == 0) {
            for (int index = weaponDamage.length; --index >= 0;) {
                weaponDamage[index] = baseWeaponDamage[index];
                weaponSpeeds[index] = baseWeaponSpeeds[index];
            }
        }
        if (partnerBoostTimer > 0 && --partnerBoostTimer == 0) {
            partnerDamageBoost = partnerSpeedBoost = 0;
        }
        // the local player's pickups
        int cell = (unitTable[1135] / 20 << 7) + unitTable[1134] / 22;
        if (cell >= 0 && cell < 1024 && gridEntities[cell] != 0 && (unitTable[1140] & 0x200) == 0) {
            int slot = gridEntities[cell] - 1;
            int type = entitySlots[slot] & 0xff;
            // A path item (type 9) can be taken only before it starts; once its frame bits are
            // set, walking over it does nothing.
            if (type != 9 || (entitySlots[slot] & 0xff0000) == 0) {
                // Opcode 1 sends the slot and type, so the other side applies the same pickup to
                // partnerStats and frees the same slot.
                if (linkActive) {
                    operandBuffer[0] = (byte) slot;
                    operandBuffer[1] = (byte) type;
                    appendOpcode(1);
                }
                // messageIndex picks the prizeMessages line, and a messageTimer of 64 starts its
                // slide-in in renderScreen.
                messageIndex = type;
                messageTimer = 64;
                // applyEntityAction applies the effect and frees the slot for every type except 9.
                applyEntityAction(playerStats, type, slot);
            }
        }
        // A level of the series with hints ends on the marker cell once its count is done; the
        // other series counts kills and runs until the player is down.
        if (currentStage != 0 && !levelComplete && !gameOver && cell == goalCell && campaignMode && enemyCount <= 0) {
            // Completing a level at the unlock limit raises the limit; for example, finishing
            // level 3 with 3 unlocked stores 4. Levels 9 and up unlock nothing.
            if (currentStage < 9 && currentStage >= unlockedLevels) {
                RecordStorage.putRecord("level", new byte[]{(byte) (unlockedLevels = currentStage + 1)});
                RecordStorage.saveRecords();
            }
            completeLevel();
        }
    }

    /** Bullets fly, items and effects count down, and sprite slots animate. */
    private static void updateShots() {
        // Bullet records from offset 124 down. The flags word holds the direction in bits 24-31,
        // the type in 16-23, the phase in 8-15 and the life in 0-7.
        for (int slot = 124; slot >= 0; slot -= 4) {
            int word = bullets[slot];
            if (word == 0) {
                continue;
            }
            int dir = word >>> 24;
            int type = word >> 16 & 0xff;
            int x = bullets[slot + 1];
            int y = bullets[slot + 2];
            // The old cell's mark is cleared only if it still belongs to this bullet, since
            // another bullet may have claimed that cell since.
            int cell = ((y + cellOffsetY) / 20 << 7) + x / 22;
            if (cell >= 0 && cell < 1024 && gridBullets[cell] == slot / 4 + 1) {
                gridBullets[cell] = 0;
            }
            // The position moves by the direction step times the weapon speed; a type 1 bullet
            // with direction 3 moves 12 px to the right each frame.
            x = bullets[slot + 1] += dirStepX[dir] * weaponSpeeds[type];
            y = bullets[slot + 2] += dirStepY[dir] * weaponSpeeds[type];
            int next = ((y + cellOffsetY) / 20 << 7) + x / 22;
            // A bullet is dropped when it leaves x 0..2815 or rows y 0..159 after the offset, or
            // when its life is 1 or less.
            if (x < 0 || x >= 2816 || y + cellOffsetY < 0 || y + cellOffsetY >= 160 || (word & 0xff) <= 1) {
                bullets[slot] = 0;
                continue;
            }
            // the phase steps the sheet column from 0 to 3, and the life runs down
            bullets[slot] = word - ((word >> 8 & 0xff) > 1 ? 0x101 : 1);
            // For example, a new word with phase 4 and life 25 becomes phase 3, life 24. Once the
            // phase reaches 1 only the life falls. Hits are tested only when the bullet enters a
            // new cell.
            if (next != cell) {
                checkBulletHit(next, slot, type, true, false);
            }
            // A hit may have cleared the word, so only a live bullet marks its new cell.
            if (bullets[slot] != 0) {
                gridBullets[next] = (byte) (slot / 4 + 1);
            }
        }
        // Blasts count their frames from 3 down to 0 and free their cell when they go below 0,
        // while effect lives simply run down to 0.
        for (int slot = 24; --slot >= 0;) {
            if (particleFrame[slot] >= 0 && --particleFrame[slot] < 0) {
                gridParticles[((particleY[slot] + cellOffsetY) / 20 << 7) + particleX[slot] / 22] = 0;
            }
            if (effectLife[slot] > 0) {
                effectLife[slot]--;
            }
        }
        for (int slot = 32; --slot >= 0;) {
            int packed = entitySlots[slot];
            // A started item (frame bits nonzero) steps its frame every 4 frames until it reaches
            // 7, which renderScreen plays forward and then back.
            if ((packed & 0xff0000) != 0 && (packed >> 16 & 0xff) < 7 && (gameTick & 3) == 0) {
                entitySlots[slot] += 0x10000;
            }
            // a started path entity sends its points to the flies one by one
            int entity = packed >>> 24;
            // Each point launches one fly, so a path of n points takes n * 16 frames to hand out.
            if ((packed & 0xff) == 9 && (packed & 0xff0000) != 0 && pathRemaining[entity] > 0 && (gameTick & 15) == 0) {
                byte[] point = entityPaths[entity][entityPaths[entity].length - pathRemaining[entity]--];
                launchFly(point[0], point[1], point[2]);
            }
        }
    }

    /** Flies carry tiles in and drop them, falling tiles land, and birds fly between perches. */
    private static void updateMovers() {
        for (int slot = flyCount; --slot >= 0;) {
            if (flyDirection[slot] == 0) {
                continue;
            }
            // Flies move 4 px per frame, and the flyAnim counter drives the wing frame and the
            // bob.
            int x = flyX[slot] += flyDirection[slot] << 2;
            flyAnim[slot]++;
            // A loaded fly drops its tile once it reaches or passes the target column's x. If no
            // fall slot is free it keeps the tile and tries again next frame.
            int target = flyColumn[slot] * 22;
            if (flyTile[slot] >= 0 && (flyDirection[slot] > 0 ? x >= target : x <= target)) {
                int drop = fallCount;
                while (--drop >= 0 && fallActive[drop] != 0) {
                }
                if (drop >= 0) {
                    fallX[drop] = (short) target;
                    // fallY is in screen pixels, twice the unit scale. It starts 160 px above row
                    // 0 and stops at fallRow * 40.
                    fallY[drop] = -160;
                    fallTile[drop] = flyTile[slot];
                    fallRow[drop] = flyRow[slot];
                    fallActive[drop] = 1;
                    flyTile[slot] = -1;
                }
            }
            // A fly is freed once it is 352 px beyond either end of the map.
            if (x < -352 || x > 22 * mapWidth + 352) {
                flyDirection[slot] = 0;
            }
        }
        for (int drop = fallCount; --drop >= 0;) {
            // Tiles fall 8 px a frame; a tile for row 2 falls from -160 to 80 in 30 frames.
            if (fallActive[drop] != 0 && (fallY[drop] += 8) >= fallRow[drop] * 40) {
                // the tile lands on its cell and crushes whatever stands there
                fallActive[drop] = 0;
                killUnitAt((fallRow[drop] << 7) + fallX[drop] / 22);
                // setTile gets the carried value + 1, because the fly carries a land sheet index
                // while gridTiles stores codes that are sheet + 1.
                setTile(fallX[drop] / 22, fallRow[drop], (byte) (fallTile[drop] + 1));
            }
        }
        for (int bird = birdCount; --bird >= 0;) {
            // The wing counter runs from 0 to 31; renderScreen uses it divided by 4.
            birdAnim[bird] = (byte) (birdAnim[bird] + 1 & 0x1f);
            int point = birdTarget[bird] & 0xff;
            int dx = perchX[point] - birdX[bird];
            int dy = perchY[point] - birdY[bird];
            if (birdState[bird] == 2) {
                // perched until the time runs out or a shot scares it off
                if (--birdTimer[bird] < 0 || perchX[point] == 16384) {
                    birdTarget[bird] = (byte) ((nextRandom() & 0xffff) % perchY.length);
                    birdState[bird] = (byte) (nextRandom() & 1);
                }
            } else if (birdTimer[bird] > 0 || perchX[point] == 16384) {
                // scared off: keep flying away for a while
                birdTimer[bird]--;
                birdX[bird] += birdState[bird] == 0 ? -2 : 2;
                if (perchX[point] == 16384) {
                    birdTarget[bird] = (byte) ((nextRandom() & 0xffff) % perchY.length);
                }
            } else if (dx > -3 && dx < 3 && dy == 0) {
                birdX[bird] = perchX[point];
                birdState[bird] = 2;
                birdTimer[bird] = 64 + (nextRandom() & 63);
            } else {
                birdState[bird] = (byte) (dx < 0 ? 0 : 1);
                // Flying moves at most 2 px across and 1 px up or down per frame towards the
                // perch.
                birdX[bird] += dx < -2 ? -2 : dx > 2 ? 2 : dx;
                birdY[bird] += dy < 0 ? -1 : dy > 0 ? 1 : 0;
            }
        }
    }

    /**
     * The link's traffic for one frame: each received message is handled once, and a game
     * message goes back for each one received, or after four quiet frames.
     */
    private static void updateLink() {
        // A pause dialog (state 12) that is still set while the menu is closed is shown again each
        // frame until a game message clears it below.
        if (menuState == 12 && !menuOpen) {
            showLinkDialog = true;
        }
        framesSinceSend++;
        // Part 0 carries the local player's state word as one byte; the receiver uses only its
        // firing bit 0x80.
        outgoingParts[0][0] = (byte) unitTable[1140];
        try {
            byte[] data;
            boolean sent = false;
            // All waiting messages are handled this frame. A one-byte message is a control code,
            // and anything else is a game message.
            while (linkActive && (data = BluetoothLink.receive()) != null) {
                if (data.length == 1) {
                    switch (data[0]) {
                        case -1:
                            // the partner's game is paused: its dialog shows while play waits
                            if (!menuOpen) {
                                showLinkDialog = true;
                                menuState = 12;
                            }
                            break;
                        case -2:
                            handlePartnerLeft();
                            break;
                        case -3:
                            completeLevel();
                            break;
                        case -4:
                            // Byte -4 comes from the level 9 script on the other side; levelPhase
                            // 14 starts the credits here as well.
                            levelPhase = 14;
                            linkActive = false;
                            break;
                        default:
                            break;
                    }
                    continue;
                }
                // Three header bytes plus a 2-byte length for each of 5 parts make 13, the size of
                // a message whose parts are all empty.
                if (data.length < 13) {
                    continue;
                }
                if (menuState == 12) {
                    menuState = -1;
                }
                // parts arrive last first, each as a length, low byte first, and its bytes
                incomingParts = new byte[data[2]][];
                // Bytes 0-1 hold the total length, which is not checked here; byte 2 is the part
                // count, and parts start at byte 3.
                int offset = 3;
                for (int part = incomingParts.length; --part >= 0;) {
                    int length = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
                    System.arraycopy(data, offset + 2, incomingParts[part] = new byte[length], 0, length);
                    offset += length + 2;
                }
                // applyPartner reads parts 0, 1 and 3, and exchangeGameState replays part 2 and
                // sends the reply, so every message received gets one answer.
                applyPartner();
                exchangeGameState();
                incomingParts = null;
                sent = true;
            }
            if (linkActive && !sent && framesSinceSend >= 4) {
                exchangeGameState();
            }
            // linkFrameTime goes out in part 4 of the next message.
            linkFrameTime = (int) (System.currentTimeMillis() - lastLinkUpdate);
            lastLinkUpdate = System.currentTimeMillis();
        } catch (Exception e) {
            incomingParts = null;
            requestEndGame();
        }
    }

    /** Puts the partner where its last message says, and on the client the units near it. */
    private static void applyPartner() {
        // Part 1 holds x and y as low-first 16-bit values, with a signed high byte, and the
        // direction in byte 4.
        byte[] position = incomingParts[1];
        int x = position[0] & 0xff | position[1] << 8;
        int y = position[2] & 0xff | position[3] << 8;
        // While the partner is not firing, hit or dying, it shows the walk model if it moved since
        // the last message and the standing model (0x100) if not.
        if ((unitTable[1131] & 0x2a0) == 0) {
            unitTable[1128] = x != unitTable[1125] || y != unitTable[1126] ? 0 : 0x100;
        }
        moveRecord(1125, x, y);
        unitTable[1127] = position[4];
        if (incomingParts[0].length > 0) {
            // Only the firing bit is copied, and updatePlayer then plays the partner's shot
            // animation and spawns its bullet here.
            unitTable[1131] |= incomingParts[0][0] & 0x80;
        }
        // The side that runs the enemies does not take unit records; it only sends them.
        if ((linkFlags & 12) != 0) {
            return;
        }
        byte[] entities = incomingParts[3];
        // Each 17-byte record holds the slot, x and y (16-bit), the state (32-bit), direction,
        // type, counter (32-bit) and fields 7 and 8 as bytes. Bytes left over at the end are
        // ignored.
        for (int offset = 0; offset + 17 <= entities.length; offset += 17) {
            int unit = (entities[offset] & 0xff) * 9;
            moveRecord(unit, entities[offset + 1] & 0xff | entities[offset + 2] << 8,
                    entities[offset + 3] & 0xff | entities[offset + 4] << 8);
            unitTable[unit + 6] = readInt(entities, offset + 5);
            unitTable[unit + 2] = entities[offset + 9];
            unitTable[unit + 3] = entities[offset + 10] & 0xff;
            unitTable[unit + 4] = readInt(entities, offset + 11);
            unitTable[unit + 7] = entities[offset + 15];
            unitTable[unit + 8] = entities[offset + 16];
            // A record that is free here gets its kind's starting health, so the loop in
            // updateGame processes it like a local one.
            if (unitTable[unit + 5] <= 0) {
                unitTable[unit + 5] = spawnHealth[unitTable[unit + 3] & 7];
            }
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Little-endian 32-bit read in which only the top byte keeps its sign; for example, 0x10,
        // 0, 0, 0x80 gives 0x80000010.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
    }

    /** Moves a unit record to x, y and its mark on the unit map with it. */
    private static void moveRecord(int unit, int x, int y) {
        try {
            // The old cell is cleared only if it still holds this unit. The catch swallows a new
            // position that lies outside the grid.
            int cell = (unitTable[unit + 1] / 20 << 7) + unitTable[unit] / 22;
            unitTable[unit] = x;
            unitTable[unit + 1] = y;
            if (cell >= 0 && cell < 1024 && gridUnits[cell] == unit / 9 + 1) {
                gridUnits[cell] = 0;
            }
            gridUnits[(y / 20 << 7) + x / 22] = (byte) (unit / 9 + 1);
        } catch (Exception e) {
        }
    }



    static void paintLoadingFrame(String status) {
        // Draws one frame of the loading animation outside the frame loop by switching to screen 1
        // for a single render, then putting screenNo back.
        int oldState = screenNo;
        screenNo = 1;
        GameMidlet.screen.renderScreen(GameMidlet.screen.getGraphics());
        screenNo = oldState;
    }

    private void renderScreen(Graphics g) {
        try {
            // Full-screen mode is requested on every render.
            setFullScreenMode(true);
            switch (screenNo) {
                case 1:
                    // loading animation in the bottom-right corner
                    if (loadingImage == null) {
                        loadingImage = Image.createImage("/loading.png");
                        loadingFrameWidth = loadingImage.getWidth() >> 2;
                        loadingFrameHeight = loadingImage.getHeight();
                        loadingX = 352 - loadingFrameWidth - 1;
                        loadingY = 416 - loadingFrameHeight - 1;
                    }
                    g.setClip(loadingX, loadingY, loadingFrameWidth, loadingFrameHeight);
                    // loadingFrame & 3 cycles the 4 frames, one per call.
                    g.drawImage(loadingImage, loadingX - (loadingFrame++ & 3) * loadingFrameWidth, loadingY, 0);
                    break;
                case 2:
                    g.setClip(0, 0, 352, 416);
                    // GameMidlet.drawLangMenu and SoundManager.updateMenu each return true when
                    // they are done, which advances screenNo.
                    if (GameMidlet.drawLangMenu(g))
                        screenNo = 3;
                    break;
                case 3:
                    g.setClip(0, 0, 352, 416);
                    if (SoundManager.updateMenu(g))
                        screenNo = 4;
                    break;
                case 4: {
                    // The logo and splash images are loaded on each call; run() draws each of
                    // these screens only once.
                    Image logo = Image.createImage("/logo.png");
                    g.setClip(0, 0, 352, 416);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 352, 416);
                    g.drawImage(logo, (352 - logo.getWidth()) >> 1, (416 - logo.getHeight()) >> 1, 0);
                    break;
                }
                case 5: {
                    Image splash = Image.createImage("/splash.png");
                    g.setClip(0, 0, 352, 416);
                    g.drawImage(splash, 0, 0, 0);
                    break;
                }
                case 6:
                    GameMidlet.setFontSet(0);
                    // The prompt is centred at x 176, one text row plus 2 px above the bottom
                    // edge.
                    GameMidlet.drawBytesCentered(GameMidlet.findText("press"), 176, 416 - GameMidlet.rowHeight - 2, g);
                    break;
                case 7: {
                    // Multiplayer frames force menuOpen on while painting, then restore it.
                    // showLinkDialog is cleared, so this branch runs once per time it is set.
                    if (!gameOver && showLinkDialog) {
                        boolean oldMenuOpen = menuOpen;
                        menuOpen = true;
                        if (menuState != 17)
                            paintMenu(g);
                        showLinkDialog = false;
                        menuOpen = oldMenuOpen;
                        if (GameMidlet.keyAction == 32) {
                            finishAndSend();
                            menuOpen = true;
                            // Confirming here sends the result and sets menuState to -1 with
                            // menuOpen held on.
                            menuState = -1;
                        }
                        break;
                    }
                    if (drawPlayfield) {
                        updateCamera();
                        g.setClip(0, 0, 352, 416);
                        int viewRight = viewX + 352;
                        // The backdrop scrolls at a quarter of the view speed plus 1 px per frame,
                        // wraps every 1408 px (4 x 352), and is drawn twice side by side.
                        int backX = -((viewRight + backOffset++) % 1408 >> 2);
                        // The ground rises by viewY / 4; at viewY 320 it sits at 176 - 80 = 96,
                        // the lowest value the clamp allows.
                        int groundY = groundBaseY - (viewY >> 2);
                        if (groundY < 96)
                            groundY = 96;
                        if (showDetails) {
                            int backY = -(viewY >> 4);
                            g.drawImage(backImage, backX, backY, 0);
                            g.drawImage(backImage, backX + 352, backY, 0);
                            int fenceY = groundY - fenceHeight;
                            // The fence scrolls at half the view speed, wrapping every 704 px, and
                            // sits directly on the ground line.
                            int fenceX = -(viewRight % 704 >> 1);
                            g.drawImage(fenceImage, fenceX, fenceY, 0);
                            g.drawImage(fenceImage, fenceX + 352, fenceY, 0);
                        } else {
                            // With details off, one flat fill replaces the backdrop and fence.
                            g.setColor(12895428);
                            g.fillRect(0, 0, 352, groundY);
                        }
                        // The ground scrolls at full view speed, wrapping every 352 px.
                        int groundX = -(viewRight % 352);
                        g.drawImage(groundImage, groundX, groundY, 0);
                        g.drawImage(groundImage, groundX + 352, groundY, 0);
                        // Row 0 of the map starts 40 px below the ground line, and each map row is
                        // 40 screen pixels, 20 unit pixels doubled.
                        int rowY = groundY + 40;
                        // Columns are 44 px wide, so 8 fill the screen. Eleven on each side of
                        // viewX leave a margin for sprites wider than a cell. The clamp keeps
                        // the range within the 128 map columns.
                        int firstCol = viewX / 44 - 11;
                        int lastCol = viewX / 44 + 11;
                        if (firstCol < 0)
                            firstCol = 0;
                        if (lastCol >= 128)
                            lastCol = 127;
                        // viewX is mapped to the screen centre x = 176.
                        int originX = 176 - viewX;
                        // the map is drawn row by row, each row layer by layer
                        int row = 0;
                        do {
                            int rowBase = row << 7;
                            // Tiles and items are drawn right to left, so each cell's left
                            // neighbour paints over it. Units, bullets and blasts go left to
                            // right.
                            int col = lastCol;
                            int lastColX = originX + col * 44;
                            int tileY = rowY + row * 40;
                            int tileX = lastColX;
                            do {
                                int tile = gridTiles[rowBase + col] & 0x7f;
                                if (tile != 0) {
                                    int x = landOffsetX[--tile] + tileX;
                                    int y = landOffsetY[tile] + tileY;
                                    // The clip is one frame wide and landClipHeight tall, so only
                                    // the first frame of a land sheet shows, cut at the anchor row
                                    // when details are off.
                                    g.setClip(x, y, landFrameWidth[tile], landClipHeight[tile]);
                                    g.drawImage(landImages[tile], x, y, 0);
                                }
                                tileX -= 44;
                            } while (--col >= firstCol);
                            int iconX = lastColX;
                            col = lastCol;
                            do {
                                int sprite = gridEntities[rowBase + col];
                                if (sprite != 0) {
                                    int packed = entitySlots[--sprite];
                                    int frame = packed >> 16 & 0xff;
                                    int icon = packed & 0xff;
                                    int x = prizeOffsetX[icon] + iconX;
                                    int y = prizeOffsetY[icon] + tileY;
                                    int cellW = prizeFrameWidth[icon];
                                    g.setClip(x, y, cellW, 416);
                                    // Item frames 0-7 play columns 0, 1, 2, 3 and then 3, 2, 1, 0,
                                    // since frame ^ 7 maps 4-7 to 3-0.
                                    g.drawImage(prizeImages[icon], x - (frame < 4 ? frame : frame ^ 7) * cellW, y, 0);
                                }
                                iconX -= 44;
                            } while (--col >= firstCol);
                            // Units, flames and items use absolute doubled coordinates. They are
                            // offset only by this half-row-higher origin and not by the row. The
                            // += 20 below restores rowY, so later layers use groundY + 40.
                            rowY -= 20;
                            col = firstCol;
                            do {
                                byte unitId = gridUnits[rowBase + col];
                                if (unitId != 0) {
                                    // gridUnits holds a 1-based unit number. Each unit owns nine
                                    // consecutive ints in unitTable: x, y, model offset, pose,
                                    // animation counter and further fields. Unit 1 starts at 0
                                    // and unit 127 at 1134.
                                    int base = (unitId - 1) * 9;
                                    int pose = unitTable[base + 3];
                                    int model = (pose & ~7) + unitTable[base + 2] + ((pose & 7) << 2);
                                    int px = unitTable[base];
                                    int py = unitTable[base + 1];
                                    int cellW = modelFrameWidth[model];
                                    int x = (px << 1) + (modelOffsetX[model] + originX);
                                    int y = (py << 1) + (modelOffsetY[model] + rowY);
                                    g.setClip(x, y, cellW, 416);
                                    // The sheet column is bits 3-5 of the animation counter, so
                                    // the frame changes every 8 counter steps.
                                    g.drawImage(modelImages[model], x - (unitTable[base + 4] >> 3 & 7) * cellW, y, 0);
                                    // Bases 1134 and 1125 are the last two of the 127 records. The
                                    // web is placed from the model's anchor by removing the
                                    // model offsets, so it does not depend on the pose's own
                                    // offsets.
                                    if (base == 1134 && webTimer > 0 || base == 1125 && partnerWebTimer > 0) {
                                        g.setClip(0, 0, 352, 416);
                                        g.drawImage(webImage, x - modelOffsetX[model] + webOffsetX,
                                                y - modelOffsetY[model] + webOffsetY, 0);
                                    }
                                }
                            } while (++col <= lastCol);
                            col = firstCol;
                            do {
                                byte flame = gridBullets[rowBase + col];
                                if (flame != 0) {
                                    // Each flame takes four ints in bullets. The first packs
                                    // direction in bits 24-31, kind in bits 16-23 and phase in
                                    // bits 8-15. The next two hold the position, and the fourth
                                    // holds the length in its low byte.
                                    int base = flame - 1 << 2;
                                    int packed = bullets[base];
                                    int kind = packed >> 16 & 0xff;
                                    int fx = bullets[base + 1];
                                    int fy = bullets[base + 2];
                                    int cellW = fireFrameWidth[kind];
                                    int cellH = fireFrameHeight[kind];
                                    int x = (fx << 1) + (originX - (cellW >> 1));
                                    int y = (fy << 1) + (rowY - (cellH >> 1));
                                    int direction = packed >>> 24;
                                    int length = bullets[base + 3] & 0xff;
                                    // Kinds below 4 draw length + 1 segments, because the loop
                                    // runs while repeat-- >= 0. Other kinds draw one segment.
                                    // Example: length 3 with segmentSpacing 4 draws four segments,
                                    // starting 6 px left of the centre.
                                    int repeat = kind < 4 ? length : 0;
                                    switch (direction) {
                                        case 0:
                                        case 1: {
                                            int clipX = x - (length * segmentSpacing >> 1);
                                            int drawX = clipX;
                                            if (kind != 5)
                                                drawX = clipX - cellW * (4 - (packed >> 8 & 0xff));
                                            // The sheet row equals the direction 0-3, so each
                                            // direction has its own row of four frames.
                                            int drawY = y - cellH * direction;
                                            while (repeat-- >= 0) {
                                                g.setClip(clipX, y, cellW, cellH);
                                                g.drawImage(fireImages[kind], drawX, drawY, 0);
                                                clipX += segmentSpacing;
                                                drawX += segmentSpacing;
                                            }
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            int clipY = y - (length * segmentSpacing >> 1);
                                            int drawY = clipY - cellH * direction;
                                            int drawX = x;
                                            if (kind != 5)
                                                drawX = x - cellW * (4 - (packed >> 8 & 0xff));
                                            while (repeat-- >= 0) {
                                                g.setClip(x, clipY, cellW, cellH);
                                                g.drawImage(fireImages[kind], drawX, drawY, 0);
                                                clipY += segmentSpacing;
                                                drawY += segmentSpacing;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            } while (++col <= lastCol);
                            col = firstCol;
                            do {
                                int item = gridParticles[rowBase + col];
                                if (item != 0) {
                                    byte blowType = particleType[--item];
                                    int ix = particleX[item];
                                    int iy = particleY[item];
                                    int cellW = blowFrameWidth[blowType];
                                    int x = (ix << 1) + (-(cellW >> 1) + originX);
                                    int y = (iy << 1) + (-(blowHeight[blowType] >> 1) + rowY);
                                    g.setClip(x, y, cellW, 416);
                                    // Blast frames count from 3 down to 0, so frame ^ 3 plays
                                    // columns 0 to 3.
                                    g.drawImage(blowImages[blowType], x - cellW * (particleFrame[item] ^ 3), y, 0);
                                }
                            } while (++col <= lastCol);
                            rowY += 20;
                        } while (++row < 8);
                        // Falling tiles, flies and birds are drawn only within one screen width of
                        // viewX on either side.
                        int minX = viewX - 352;
                        int maxX = viewX + 352;
                        int fall = fallCount;
                        while (--fall >= 0) {
                            int ex;
                            // Only entities within one screen width of viewX on either side are
                            // drawn.
                            if (fallActive[fall] != 0 && (ex = fallX[fall] << 1) >= minX && ex <= maxX) {
                                short ey = fallY[fall];
                                byte frame = fallTile[fall];
                                int x = ex + (originX + landOffsetX[frame]);
                                int y = ey + rowY;
                                // A clip height of -landOffsetY cuts a falling tile at its anchor,
                                // as landNegOffsetY does for placed tiles.
                                g.setClip(x, y, 352, -landOffsetY[frame]);
                                g.drawImage(landImages[frame], x, y, 0);
                            }
                        }
                        // Flies float near the top, 24 px down at viewY 0, move with a quarter of
                        // the view's vertical motion, and bob 0 to 7 and back over 16 frames.
                        int baseY = 24 - (viewY >> 2);
                        int fly = flyCount;
                        while (--fly >= 0) {
                            int px;
                            if (flyDirection[fly] != 0 && (px = flyX[fly] << 1) >= minX && px <= maxX) {
                                byte anim = flyAnim[fly];
                                int y = baseY + ((anim & 0xf) <= 7 ? anim & 0xf : anim & 0xf ^ 0xf);
                                int x = px + originX;
                                byte frame = flyTile[fly];
                                if (frame >= 0) {
                                    int fx = x + landOffsetX[frame];
                                    int fy = y + flyHalfHeight;
                                    g.setClip(fx, fy, 352, -landOffsetY[frame]);
                                    g.drawImage(landImages[frame], fx, fy, 0);
                                }
                                int clipX = x - (flyFrameWidth >> 1);
                                g.setClip(clipX, y, flyFrameWidth, 416);
                                // The fly sheet has two frames, flyFrameWidth wide, alternating on the
                                // low animation bit. It is centred on x with flyFrameWidth >> 1.
                                g.drawImage(flyImage, clipX - (anim & 1) * flyFrameWidth, y, 0);
                            }
                        }
                        // Birds are drawn 22 px further left; the 22 is added back before the
                        // marker text.
                        originX -= 22;
                        if (showDetails) {
                            int bird = birdCount;
                            while (--bird >= 0) {
                                int ex;
                                if ((ex = birdX[bird] << 1) >= minX && ex <= maxX) {
                                    int ey = birdY[bird] << 1;
                                    int x = ex + originX;
                                    int y = ey + rowY;
                                    g.setClip(x, y, birdFrameWidth, birdFrameHeight);
                                    // Wing frames 0-7 play forward and then back, as for items.
                                    int wingFrame = birdAnim[bird] >> 2;
                                    g.drawImage(birdImage, x - (wingFrame < 4 ? wingFrame : wingFrame ^ 7) * birdFrameWidth,
                                            y - birdState[bird] * birdFrameHeight, 0);
                                }
                            }
                            originX += 22;
                            // The marker text shows only in campaign mode while kills remain, at
                            // the marker position from findGoalMarker.
                            if (goalX >= minX && goalX <= maxX && enemyCount > 0 && campaignMode) {
                                GameMidlet.setFontSet(0);
                                GameMidlet.drawStringCentered(markerText, goalX + originX, goalY + rowY, g);
                            }
                        }
                        // status bar
                        int countRight = 349;
                        if (showDetails) {
                            g.setClip(0, 0, 352, 416);
                            g.drawImage(statusLine, statusLineX, 4, 0);
                            int iconW = prizeFrameWidth[0];
                            int iconH = prizeFrameHeight[0];
                            int iconX = 351 - iconW;
                            int iconY = statusCenterY - (iconH >> 1);
                            countRight = 349 - iconW;
                            g.setClip(iconX, iconY, iconW, iconH);
                            // The icon for item type 0 cycles through 4 frames, one every 4 ticks.
                            g.drawImage(prizeImages[0], iconX - (gameTick >> 2 & 3) * iconW, iconY, 0);
                        }
                        // The enemy count is hidden in levels 2, 6, 7 and 9. It is also hidden in
                        // a link game when either linkFlags bit 0x2 or 0x8 is set.
                        if (enemyCount > 0 && currentStage != 2 && currentStage != 7 && currentStage != 6 && currentStage != 9
                                && (!linkActive || (linkFlags & 0xa) == 0)) {
                            GameMidlet.setFontSet(3);
                            GameMidlet.drawStringLeft(String.valueOf(enemyCount), 3 + (showDetails ? statusClockWidth : 0), statusClockTextY, g);
                            if (showDetails && (!linkActive || (linkFlags & 0xa) == 0)) {
                                g.setClip(0, 0, 352, 416);
                                g.drawImage(clock, 2, statusClockY, 0);
                            }
                        }
                        // The clip width reveals 94 px plus playerStats[1] units of the current gauge
                        // width. playerStats[0] picks both the unit width and the sheet row.
                        g.setClip(0, statusWeaponY, 94 + playerStats[1] * ammoUnitWidths[playerStats[0]] + 1, statusWeaponHeight);
                        g.drawImage(weapon, 0, statusWeaponY - playerStats[0] * statusWeaponHeight, 0);
                        // the shown health counts up towards the real one
                        int healthTarget = unitTable[1139] - 1;
                        // The step is an eighth of the gap: from 0 towards 100 it climbs 12, then
                        // 11 and so on, and it snaps once the upward gap is below 8.
                        int healthStep = healthTarget - shownHealth >> 3;
                        if (healthStep == 0)
                            shownHealth = healthTarget;
                        else
                            shownHealth += healthStep;
                        GameMidlet.setFontSet(4);
                        GameMidlet.drawStringCentered(String.valueOf(shownHealth), 201, healthTextY, g);
                        GameMidlet.setFontSet(3);
                        // The score, stats[6], is drawn right-aligned, left of the item icon when
                        // details are on.
                        GameMidlet.drawStringRight(String.valueOf(playerStats[6]), countRight, statusCenterY - (GameMidlet.rowHeight >> 1), g);
                        GameMidlet.setFontSet(0);
                        if (messageTimer > 0) {
                            messageTimer--;
                            // Each frame moves the text 16 px. While messageTimer > 56 it slides in
                            // from the right; from 56 down it rests at x = 350. Example: messageTimer
                            // 60 gives x = 414.
                            int messageX = (-(56 - messageTimer) << 4) + 352 - 2;
                            int length = prizeMessages[messageIndex].length;
                            // The text shortens by one character per frame once messageTimer drops
                            // below its length.
                            GameMidlet.drawBytesRight(prizeMessages[messageIndex], messageX < 350 ? 350 : messageX, statusClockTextY, g,
                                    messageTimer < length ? messageTimer : length);
                        }
                        int lifeW = prizeFrameWidth[3];
                        int lifeX = 351 - lifeW;
                        int lifeY = statusClockTextY + GameMidlet.rowHeight + 1;
                        // One speed icon is drawn per speed pickup, the player's step above its
                        // starting value.
                        int remaining = moveSteps[0] - baseMoveSteps[0];
                        while (--remaining >= 0) {
                            g.setClip(lifeX, lifeY, lifeW, 416);
                            g.drawImage(prizeImages[3], lifeX, lifeY, 0);
                            lifeX -= lifeW;
                        }
                        int last = moveSteps.length - 1;
                        int extra = baseMoveSteps[last] - moveSteps[last];
                        while (--extra >= 0) {
                            g.setClip(lifeX, lifeY, lifeW, 416);
                            g.drawImage(prizeImages[2], lifeX, lifeY, 0);
                            lifeX -= lifeW;
                        }
                        // One icon is drawn per active damage boost, since each pickup adds 3 to
                        // weaponDamage[0].
                        int boosts = (weaponDamage[0] - baseWeaponDamage[0]) / 3;
                        while (--boosts >= 0) {
                            g.setClip(lifeX, lifeY, lifeW, 416);
                            g.drawImage(prizeImages[4], lifeX, lifeY, 0);
                            lifeX -= lifeW;
                        }
                        // The start panel is drawn before the result panels, so those draw over
                        // it.
                        paintPanel(g);
                        // result panel sliding in from the right
                        drawResults: {
                            if (gameOver) {
                                menuOverGame = false;
                                int panelY = 8 + statusLine.getHeight();
                                // The game-over panel slides in from x 704 like the start panel
                                // and stops centred at 176.
                                int slideX = 704 - panelSlide;
                                if (slideX > 176) {
                                    panelClosing = false;
                                    panelSlide += 8;
                                    resetInput();
                                } else if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32 || panelClosing) {
                                    // A score below highScores[0], the lowest table entry, goes
                                    // straight to the table (state 4); any other score opens name
                                    // entry (state 8).
                                    resetInput();
                                    // A non-numeric highScores[0] throws. The outer catch then
                                    // drops the whole frame, including the flush.
                                    menuState = playerStats[6] < Integer.parseInt(highScores[0]) ? 4 : 8;
                                    if (inputBuffer == null) {
                                        inputBuffer = new StringBuffer("AAA");
                                        inputIndex = 0;
                                        inputChar = inputBuffer.charAt(0);
                                    }
                                    panelClosing = true;
                                    menuOpen = true;
                                    panelSlide += 8;
                                    // The camera turns back to the player while the panel slides
                                    // out.
                                    viewTargetX = unitTable[1134];
                                    viewTargetY = unitTable[1135];
                                    // At 1056 px the panel is off screen: any link is closed, the
                                    // title level loads, and the demo sweep continues from the
                                    // current view.
                                    if (panelSlide >= 1056) {
                                        if (linkActive)
                                            finishAndSend();
                                        panelSlide = 0;
                                        panelClosing = false;
                                        menuOverGame = false;
                                        gameOver = false;
                                        demoTimer = viewX;
                                        loadLevel(0);
                                        break drawResults;
                                    }
                                }
                                int textY = panelY + tipsTextOffsetY + (tipsHalfHeight >> 1);
                                int textX = slideX;
                                // The panel image holds a header band and a body band, each
                                // tipsHalfHeight high. Each further line redraws the image shifted up
                                // by one band, so the body band repeats under the clip.
                                g.setClip(0, panelY, 352, tipsHalfHeight << 1);
                                int panelX = slideX - (tipsWidth >> 1);
                                g.drawImage(tipsImage, panelX, panelY, 0);
                                int lineY = panelY + tipsHalfHeight;
                                // In a versus game the panel shows only msgWin's line for
                                // versusResult.
                                if (linkActive && (linkFlags & 0xa) != 0) {
                                    GameMidlet.setFontSet(0);
                                    int extraY = lineY + tipsHalfHeight;
                                    g.setClip(0, extraY, 352, tipsHalfHeight);
                                    g.drawImage(tipsImage, panelX, extraY - tipsHalfHeight, 0);
                                    GameMidlet.drawBytesCentered(msgWin[versusResult], textX, textY + tipsHalfHeight, g);
                                } else if (linkActive && (linkFlags & 5) != 0 && unitTable[1130] > 1) {
                                    viewTargetX = unitTable[1125];
                                    viewTargetY = unitTable[1126];
                                    lookBits = 0;
                                    int line = msgGameoverMulti.length;
                                    GameMidlet.setFontSet(1);
                                    GameMidlet.drawBytesCentered(msgGameoverMulti[--line], textX, textY, g);
                                    GameMidlet.setFontSet(0);
                                    while (--line >= 0) {
                                        g.setClip(0, lineY += tipsHalfHeight, 352, tipsHalfHeight);
                                        g.drawImage(tipsImage, panelX, lineY - tipsHalfHeight, 0);
                                        GameMidlet.drawBytesCentered(msgGameoverMulti[line], textX, textY += tipsHalfHeight, g);
                                    }
                                } else {
                                    int line = msgGameover.length;
                                    GameMidlet.setFontSet(1);
                                    GameMidlet.drawBytesCentered(msgGameover[--line], textX, textY, g);
                                    GameMidlet.setFontSet(0);
                                    while (--line >= 0) {
                                        g.setClip(0, lineY += tipsHalfHeight, 352, tipsHalfHeight);
                                        g.drawImage(tipsImage, panelX, lineY - tipsHalfHeight, 0);
                                        GameMidlet.drawBytesCentered(msgGameover[line], textX, textY += tipsHalfHeight, g);
                                    }
                                }
                            }
                        }
                        // The level-complete panel, the menu and the credits paint over the
                        // playfield in that order, and the soft-key label goes last.
                        paintTransition(g);
                        paintMenu(g);
                        drawCredits(g);
                        int softX = 352 - demoWidth - 1;
                        int softY = 416 - demoHalfHeight - 1;
                        g.setClip(softX, softY, demoWidth, demoHalfHeight);
                        // The sheet stacks two images of demoHalfHeight each. menuOpen selects the
                        // lower one.
                        g.drawImage(demoImage, softX, softY - (menuOpen ? demoHalfHeight : 0), 0);
                    }
                    break;
                }
                default:
                    break;
            }
            // Each screen path ends with one flush of the off-screen buffer.
            flushGraphics();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected final void keyRepeated(int keyCode) {
        // A repeat counts as a fresh press, which only sets bits that are already set.
        keyPressed(keyCode);
    }


    /** Handles key presses: the game action is tried first, then the raw key code.
     * <p>Bits set in keyAction:</p>
     * <ul>
     *   <li>0x1 -> UP</li>
     *   <li>0x2 -> DOWN</li>
     *   <li>0x4 -> LEFT</li>
     *   <li>0x8 -> RIGHT</li>
     *   <li>0x10 -> FIRE</li>
     *   <li>0x20 -> soft keys and other device-specific keys</li>
     * </ul>
     * @see #keyReleased(int)
     */
    protected final void keyPressed(int inputKey) {
        GameMidlet.keyCode = inputKey; // Update the static keyCode
        try {
            // getGameAction throws for codes that are not valid key codes; the catch then lets the
            // raw-code switch below handle the key.
            switch (getGameAction(inputKey)) {
                case FIRE: {
                    // Key codes -1 and -4 are handled by the raw key code switch below
                    if (inputKey != -1 && inputKey != -4) {
                        GameMidlet.keyAction |= 0x10;
                        return;
                    }
                    break;
                }
                case LEFT: {
                    GameMidlet.keyAction |= 0x4;
                    return;
                }
                case RIGHT: {
                    GameMidlet.keyAction |= 0x8;
                    return;
                }
                case UP: {
                    GameMidlet.keyAction |= 0x1;
                    return;
                }
                case DOWN: {
                    GameMidlet.keyAction |= 0x2;
                    return;
                }
                default:
                    break;
            }
        }
        catch (Exception e) {
            // Do nothing
        }

        // Raw codes cover the number keypad and device soft keys; keys 2, 4, 6 and 8 act as
        // directions and 5 as select.
        switch (inputKey) {
            // Soft keys and other device-specific keys
            case -23:
            case -22:
            case -21:
            case -20:
            case -11:
            case -8:
            case -7:
            case -6:
            case -4:
            case -1:
            case 21:
            case 22:
            case 23:
            case 48:
            case 57345:
            case 57346:
            case 524288:
            case 1769472: {
                GameMidlet.keyAction |= 0x20;
                return;
            }
            // Ignored keys
            case 35:
            case 42:
            case 49:
            case 51:
            case 55:
            case 57: {
                return;
            }
            case 50: { // '2' key: up
                GameMidlet.keyAction |= 0x1;
                return;
            }
            case 52: { // '4' key: left
                GameMidlet.keyAction |= 0x4;
                return;
            }
            case 53: { // '5' key: select
                if (inputKey != -1 && inputKey != -4) {
                    GameMidlet.keyAction |= 0x10;
                    return;
                }
                break;
            }
            case 54: { // '6' key: right
                GameMidlet.keyAction |= 0x8;
                return;
            }
            case 56: { // '8' key: down
                GameMidlet.keyAction |= 0x2;
                return;
            }
            default:
                break;
        }
    }

    /** @see #keyPressed(int) */
    protected final void keyReleased(int keyCode) {
        // Releasing any key clears keyCode, while the action bits are cleared one by one below.
        GameMidlet.keyCode = 0;
        try{
          switch (getGameAction(keyCode)) {
              case FIRE: {
                  GameMidlet.keyAction &= ~0x10;
                  return;
              }
              case LEFT: {
                  GameMidlet.keyAction &= ~0x4;
                  return;
              }
              case RIGHT: {
                  GameMidlet.keyAction &= ~0x8;
                  return;
              }
              case UP: {
                  GameMidlet.keyAction &= ~0x1;
                  return;
              }
              case DOWN: {
                  GameMidlet.keyAction &= ~0x2;
                  return;
              }
              default:
                  break;
          }
        }
        catch( Exception e ){
        }
        // Code -11 sets bit 0x20 when pressed but is not listed here, so that bit stays set until
        // something calls resetInput.
        switch (keyCode) {
            case -23:
            case -22:
            case -21:
            case -20:
            case -8:
            case -7:
            case -6:
            case -4:
            case -1:
            case 21:
            case 22:
            case 23:
            case 48:
            case 57345:
            case 57346:
            case 524288:
            case 1769472: {
                GameMidlet.keyAction &= ~0x20;
                return;
            }
            case 50: {
                GameMidlet.keyAction &= ~0x1;
                return;
            }
            case 52: {
                GameMidlet.keyAction &= ~0x4;
                return;
            }
            case 53: {
                GameMidlet.keyAction &= ~0x10;
                return;
            }
            case 54: {
                GameMidlet.keyAction &= ~0x8;
                return;
            }
            case 56: {
                GameMidlet.keyAction &= ~0x2;
                return;
            }
            default:
                return;
        }
    }

    /** Resets all user input: keys pressed and the current key code. */
    static void resetInput() {
        GameMidlet.keyAction = GameMidlet.keyCode = 0;
    }

    /**
     * Returns the next value from the lookup table, which has been filled with
     * random values at start up. The read position wraps around at 256.
     */
    private static int nextRandom() {
        // Pre-increment means the first call reads entry 1, not 0. Masking keeps the index within
        // 0..255 even after randomIndex overflows to a negative value, e.g. -1 & 0xff = 255.
        return randomTable[++randomIndex & 0xff];
    }

    /**
     * Constructor of the MainScreen class. Initializes various internal states and attributes
     * for the game screen.
     *
     *
     * @see Random#Random(long)
     */
    public MainScreen() {
        super(false); // Initialize the game canvas with the specified parameters.

        // Initialize the baseMoveSteps array with the specified speed values.
        for (int index = baseMoveSteps.length; --index >= 0; ) {
            baseMoveSteps[index] = moveSteps[index]; // Set each entry in baseMoveSteps to the corresponding speed value.
        }

        // Set the state value and store a duplicate copy.
        unitTable[1139] = 100;
        // unitTable[1139] is field 5 of the local player's record, its health; shownHealth starts
        // equal so the bar does not count up.
        shownHealth = 100;

        // Store original values in separate arrays.
        for (int index = weaponDamage.length; --index >= 0; ) {
            baseWeaponDamage[index] = weaponDamage[index];
            baseWeaponSpeeds[index] = weaponSpeeds[index];
        }

        // Set initial configuration values for the game.
        actionValues[0] = 50;
        actionValues[5] = 0;
        actionValues[6] = 1;
        actionValues[7] = 2;
        actionValues[8] = 3;

        // Fill the lookup table with random values, seeded with the system time.
        Random random = new Random(System.currentTimeMillis());
        // The table is filled from index 255 down, and nextRandom reads it starting at index 1.
        for (int index = 256; --index >= 0; ) {
            randomTable[index] = random.nextInt();
        }

        // The listener receives the Back command that the connecting screen adds.
        setCommandListener(this);
        setFullScreenMode(true);

        // Started last so the new thread sees baseMoveSteps, the tables and config already filled in.
        new Thread(this).start();
    }

    /**
     * Resets the internal state of various arrays and variables to their default values.
     * <p>
     * Specific tasks performed:
     * <ul>
     *     <li>Resets all elements in `playerStats` array to 0.</li>
     *     <li>Resets all elements in `partnerStats` array to 0.</li>
     *     <li>Sets `unitTable[1139]` and `shownHealth` to 101.</li>
     *     <li>Sets `linkFlags` to 0.</li>
     *     <li>Sets `linkActive` to false.</li>
     * </ul>
     * </p>
     */
    private static void resetState() {
        // Reset all elements in the `playerStats` array to 0
        for (int index = playerStats.length; --index >= 0;)
            playerStats[index] = 0;

        // Reset all elements in the `partnerStats` array to 0
        for (int index = partnerStats.length; --index >= 0;)
            partnerStats[index] = 0;

        // Set 'unitTable[1139]' and 'shownHealth' to a fixed value
        unitTable[1139] = shownHealth = 101;

        // Reset the link flags
        linkFlags = 0;

        // End the link session
        linkActive = false;
    }


	/**
	 * 根据玩家位置平滑移动镜头
	 */
	private static void updateCamera() {
		int playerX = unitTable[1134], playerY = unitTable[1135];
		if (cameraEnabled) {
			// Up looks 80 px above the player only while the player's unit y is below 128; down
			// always looks 80 px below.
			if ((lookBits & 0x1) != 0) {
				if (unitTable[1135] < 128) {
					viewTargetY = playerY * 2 - 80;
				}
			}
			if ((lookBits & 0x2) != 0) {
				viewTargetY = playerY * 2 + 80;
			}
			// Left and right lead the view 88 px to that side and, with no vertical key held,
			// recentre it vertically on the player.
			if ((lookBits & 0x4) != 0) {
				viewTargetX = playerX * 2 - 88;
				if ((lookBits & 0x3) == 0) {
					viewTargetY = playerY * 2;
				}
			}
			if ((lookBits & 0x8) != 0) {
				viewTargetX = playerX * 2 + 88;
				if ((lookBits & 0x3) == 0) {
					viewTargetY = playerY * 2;
				}
			}
		}
		// Targets are kept within 132..5500 horizontally and 0..320 vertically, the same limits
		// the follow mode applies.
		if (viewTargetX < 132) {
			viewTargetX = 132;
		}
		if (viewTargetY < 0) {
			viewTargetY = 0;
		}
		if (viewTargetX > 5500) {
			viewTargetX = 5500;
		}
		if (viewTargetY > 320) {
			viewTargetY = 320;
		}
		// In pan modes 4 and 8 the index climbs while the remaining distance exceeds the table
		// value, adding larger steps, then falls, adding smaller ones. At index 0 the pan ends and
		// following resumes.
		short sinValue = cameraSin[cameraSinIndexX];
		// 水平方向
		switch (cameraPanX) {
			case 4: {
				if (sinValue >= viewX - viewTargetX) {
					cameraSinIndexX--;
					if (cameraSinIndexX <= 0) {
						cameraSinIndexX = 0;
						cameraPanX = 0;
						lastPlayerX = playerX * 2;
					}
					viewX -= sinValue - cameraSin[cameraSinIndexX];
				} else {
					// At the last table index the pan stops speeding up: it takes one step back
					// down instead.
					if (cameraSinIndexX < cameraSinLast) {
						viewX -= (cameraSin[++cameraSinIndexX] - sinValue);
					} else {
						viewX -= sinValue - cameraSin[--cameraSinIndexX];
					}
				}
			}
				break;
			case 8: {
				if (sinValue >= viewTargetX - viewX) {
					cameraSinIndexX--;
					if (cameraSinIndexX <= 0) {
						cameraSinIndexX = 0;
						cameraPanX = 0;
						lastPlayerX = playerX * 2;
					}
					viewX += sinValue - cameraSin[cameraSinIndexX];
				} else {
					if (cameraSinIndexX < cameraSinLast) {
						viewX += (cameraSin[++cameraSinIndexX] - sinValue);
					} else {
						viewX += sinValue - cameraSin[--cameraSinIndexX];
					}
				}
			}
				break;
			case 0:
			default: {
				// More than 10 px from the target an ease starts. Within 10 px the view shifts by
				// exactly the player's movement, so the player holds still on screen.
				int distance = viewX > viewTargetX ? viewX - viewTargetX : viewTargetX - viewX;
				if (distance > 10) {
					cameraPanX = (viewX < viewTargetX ? 8 : 4);
					break;
				}
				// For example, a player who moved from unit x 300 to 302 gives lastPlayerX 600 and
				// playerShift -4, so the view and the target both move 4 px right.
				int playerShift = lastPlayerX - playerX * 2;
				viewX -= playerShift;
				viewTargetX -= playerShift;
				if (viewX < 132) {
					viewX = 132;
					viewTargetX = 132;
				}
				if (viewX > 5500) {
					viewX = 5500;
					viewTargetX = 5500;
				}
				lastPlayerX = playerX * 2;
			}
		}
		sinValue = cameraSin[cameraSinIndexY];
		// 垂直方向
		switch (cameraPanY) {
			// Vertical panning uses the same scheme: mode 1 raises viewY towards the target and
			// mode 2 lowers it.
			case 1: {
				if (sinValue >= viewTargetY - viewY) {
					cameraSinIndexY--;
					if (cameraSinIndexY <= 0) {
						cameraSinIndexY = 0;
						cameraPanY = 0;
						lastPlayerY = playerY * 2;
					}
					viewY += sinValue - cameraSin[cameraSinIndexY];
				} else {
					viewY += (cameraSin[++cameraSinIndexY] - sinValue);
				}
			}
				break;
			case 2: {
				if (sinValue >= viewY - viewTargetY) {
					cameraSinIndexY--;
					if (cameraSinIndexY <= 0) {
						cameraSinIndexY = 0;
						cameraPanY = 0;
						lastPlayerY = playerY * 2;
					}
					viewY -= sinValue - cameraSin[cameraSinIndexY];
				} else {
					viewY -= (cameraSin[++cameraSinIndexY] - sinValue);
				}
			}
				break;
			case 0:
			default: {
				int distance = viewY > viewTargetY ? viewY - viewTargetY : viewTargetY
						- viewY;
				if (distance > 10) {
					cameraPanY = (viewY < viewTargetY ? 1 : 2);
					break;
				}
				int playerShift = lastPlayerY - playerY * 2;
				viewY -= playerShift;
				viewTargetY -= playerShift;
				if (viewY < 0) {
					viewY = 0;
					viewTargetY = 0;
				}
				if (viewY > 320) {
					viewY = 320;
					viewTargetY = 320;
				}
				lastPlayerY = playerY * 2;
			}
		}
	}

	private static boolean spawnUnitAtPixel(int pixelX, int pixelY) {
		// Converts pixels to a tile and packs x | y << 8 | type 1 << 16. For example, pixels (50,
		// 45) give tile (2, 2) and 0x10202. It goes into eventList[1] because spawnUnit(0) reads
		// its position from there.
		int value = pixelX / 22 | pixelY / 20 << 8 | 0x10000;
		eventList[1] = value;
		boolean spawned;
		if (spawned = spawnUnit(0)) {
			// Opcode 3 sends the three packed bytes, and the other side rebuilds them in
			// eventList[1] and spawns the same unit.
			if (linkActive) {
				operandBuffer[0] = (byte) value;
				operandBuffer[1] = (byte) (value >> 8);
				operandBuffer[2] = (byte) (value >> 16);
				appendOpcode(3);
			}
		}
		return spawned;
	}

	private static boolean spawnUnitAtColumn(int column, int attr) {
		// Same packing with type 2, with column in the x byte.
		int value = column | 0x20000;
		// The row byte is 0, so the unit is placed in row 0 of that column or in a free neighbour
		// of it.
		eventList[1] = value;
		boolean spawned;
		if (spawned = spawnUnit(0)) {
			if (linkActive) {
				operandBuffer[0] = (byte) value;
				operandBuffer[1] = (byte) (value >> 8);
				operandBuffer[2] = (byte) (value >> 16);
				appendOpcode(3);
			}
		}
		return spawned;
	}

	private static boolean spawnUnit(int index) {
		int value = eventList[index + 1];
		int tx = value & 0xFF, ty = (value >> 8) & 0xFF;
		// Columns 0 and from mapWidth - 2 up are refused before any neighbour is tried.
		if (tx <= 0 || tx >= mapWidth - 2) {
			return false;
		}
		int dir;
		dir = moveDx.length;
search:
		while (--dir >= 0) { // 寻找空闲的相邻格子
			try {
				int cell = (ty + moveDy[dir]) << 7;
				cell += (tx + moveDx[dir]);
				// A cell counts as free when it has no unit and its tile code is 0. Cells outside
				// the grid throw and are skipped.
				if (gridUnits[cell] == 0 && gridTiles[cell] == 0) {
					tx += moveDx[dir];
					ty += moveDy[dir];
					break search;
				}
			} catch (Exception ex) {
				// 越界时跳过该方向
			}
		}
		if (dir < 0) {
			return false;
		}
		// The type byte selects the starting health and, as type & 7, the kind, which sets the
		// step and the model.
		int type = ((value >> 16) & 0xFF);
		for (int i = 127; --i >= 0;) {
			unitSearchOffset -= 9;
			if (unitSearchOffset < 0) {
				unitSearchOffset = 9 * (127 - (linkActive ? 3 : 2));
			}
			// A slot whose slot + 5 is 0 counts as free. The search starts where the last one
			// stopped and steps unitSearchOffset down by 9, trying at most 126 slots. On wrap it restarts at
			// 1116 with linkActive or 1125 without, so the top slots are reached only from the
			// starting unitSearchOffset of 1143.
			if (unitTable[unitSearchOffset + 5] == 0) { // 空闲槽位
				unitTable[unitSearchOffset] = tx * 22;// xpos
				unitTable[unitSearchOffset + 1] = ty * 20;// ypos
				unitTable[unitSearchOffset + 3] = type;// type
				unitTable[unitSearchOffset + 2] = 0;// dir stat
				unitTable[unitSearchOffset + 4] = 0;// step
				// spawnHealth is indexed by the whole type byte, not by type & 7.
				unitTable[unitSearchOffset + 5] = spawnHealth[type];
				// 0x100 in field 6 is the entry state: updateUnit turns the unit towards the
				// player and updateEnemy drops it in from above. loadLevel clears it for units
				// placed at the start.
				unitTable[unitSearchOffset + 5 + 1] = 0x100;
				if (linkActive) {
					// Slots 1134 and 1125 keep their normal value; every other unit's slot + 5 is
					// doubled under linkActive.
					if (unitSearchOffset != 1134 && unitSearchOffset != 1125) {
						unitTable[unitSearchOffset + 5] <<= 1;
					}
				}
				if (currentStage == 9 && type == 4) {
					unitTable[unitSearchOffset + 5] = 1000;
					bossUnit = unitSearchOffset;
				}
				// Kind 1 units sit at the cell centre, 11 px across and 10 px down, not at its
				// corner.
				if (type == 1) {
					unitTable[unitSearchOffset] += 11;
					unitTable[unitSearchOffset + 1] += 10;
				}
				int pos = (ty * 128 + tx);
				// The spawn cell is marked with record offset / 9 + 1; for example, record 1134 is
				// marked 127.
				gridUnits[pos] = (byte) (unitSearchOffset / 9 + 1);
				return true;
			}
		}
		return false;
	}

	private static boolean moveUnitUp(int unit) {
		// Moves the unit up by its kind's step. It refuses when the new cell holds a unit or when
		// a solid tile sits at x + 5 or x + 17, and returns false when blocked or at y 0.
		boolean result = true;
		int step = 0;
		int x = unitTable[unit];
		int y = unitTable[unit + 1];
		// The unit's own mark is lifted first so that its own cell does not block it.
		gridUnits[(y / 20) * 128 + (x / 22)] = 0;
		unitTable[unit + 2] = turnUp[(unitTable[unit + 2])];

		int speedIndex = unitTable[unit + 3] & 0x7;
		// The step comes from moveSteps by kind; kind 0, the players', grows with speed pickups.
		step = moveSteps[speedIndex];
		y -= step;
		if (y < 0) {
			y = 0;
			result = false;
		} else {
			if (gridUnits[y / 20 * 128 + x / 22] != 0
					|| (gridTiles[y / 20 * 128 + (x + 5) / 22]
							& 0x80) != 0
					|| (gridTiles[y / 20 * 128 + (x + 5 + 12)
							/ 22] & 0x80) != 0) {
				y += step;
				result = false;
			}
			// The animation counter advances by step + 2 even when the move was undone, so a
			// blocked unit still animates.
			unitTable[unit + 4] += step + 2;
		}
		unitTable[unit + 1] = y;
		gridUnits[(y / 20) * 128 + (x / 22)] = (byte) (unit / 9 + 1);
		return result;
	}

	private static boolean moveUnitDown(int unit) {
		boolean result = true;
		int step = 0;
		int x = unitTable[unit];
		int y = unitTable[unit + 1];
		gridUnits[(y / 20) * 128 + (x / 22)] = 0;
		unitTable[unit + 2] = turnDown[unitTable[unit + 2]];

		int speedIndex = unitTable[unit + 3] & 0x7;
		step = moveSteps[speedIndex];
		y += step;
		// The bottom limit is y 158, inside row 7, the last row loadLevel fills.
		if (y >= 20 * 8) {
			y = 20 * 8 - 2;
			result = false;
		} else {
			if (gridUnits[y / 20 * 128 + x / 22] != 0
					|| (gridTiles[y / 20 * 128 + (x + 5) / 22]
							& 0x80) != 0
					|| (gridTiles[y / 20 * 128 + (x + 5 + 12)
							/ 22] & 0x80) != 0) {
				y -= step;
				result = false;
			}
			unitTable[unit + 4] += step + 2;
		}
		unitTable[unit + 1] = y;
		gridUnits[(y / 20) * 128 + (x / 22)] = (byte) (unit / 9 + 1);
		return result;
	}

	/**
	 * Only the leading edge is checked: x + 5 going left, x + 17 going right. Column 0 is never
	 * entered; the right limit is 22 * mapWidth - 22.
	 */
	private static boolean moveUnitLeft(int unit) {
		boolean result = true;
		int step = 0;
		int x = unitTable[unit];
		int rowBase = (unitTable[unit + 1] / 20) * 128;
		gridUnits[rowBase + x / 22] = 0;
		unitTable[unit + 2] = (turnLeft[(unitTable[unit + 2])]);

		int speedIndex = unitTable[unit + 3] & 0x7;
		step = moveSteps[speedIndex];
		x -= step;
		if (x < 22) {
			x = 22;
			result = false;
		} else {
			if (gridUnits[rowBase + x / 22] != 0
					|| (gridTiles[rowBase + (x + 5) / 22] & 0x80) != 0) {
				x += step;
				result = false;
			}
			unitTable[unit + 4] += step + 2;
		}
		unitTable[unit] = x;
		gridUnits[rowBase + (x / 22)] = (byte) (unit / 9 + 1);
		return result;
	}

	private static boolean moveUnitRight(int unit) {
		boolean result = true;
		int step = 0;
		int x = unitTable[unit];
		int rowBase = (unitTable[unit + 1] / 20) * 128;
		gridUnits[rowBase + x / 22] = 0;
		unitTable[unit + 2] = turnRight[(unitTable[unit + 2])];

		int speedIndex = unitTable[unit + 3] & 0x7;
		step = moveSteps[speedIndex];
		x += step;
		// For example, with mapWidth 128 a unit stops at x 2794, the start of the last column.
		if (x >= 22 * mapWidth - 22) {
			x = 22 * mapWidth - 22;
			result = false;
		} else {
			if (gridUnits[rowBase + x / 22] != 0
					|| (gridTiles[rowBase + (x + 5 + 12) / 22] & 0x80) != 0) {
				x -= step;
				result = false;
			}
			unitTable[unit + 4] += step + 2;
		}
		unitTable[unit] = x;
		gridUnits[rowBase + (x / 22)] = (byte) (unit / 9 + 1);
		return result;
	}

	private static void loadLevel(int index) {
		// Rebuilds the world for stage index: it clears all grids and records, reads index.map,
		// spawns the players and the events at time 0, and resets the camera, birds and level
		// script.
		try {
			// The title level, index 0, keeps whatever music is playing.
			if (index != 0) {
				SoundManager.playMusic("game." + (nextRandom() & 0x1));
			}
			currentStage = index;
			// The old event list is dropped before gc so that its memory can be reused for the new
			// map.
			eventList = null;
			System.gc();

			// The free-record search steps down from here, so the first spawn takes 1134 (the
			// local player) and the second takes 1125 (the partner).
			unitSearchOffset = 1143;
			int i = gridTiles.length;
			while (--i >= 0) {
				gridTiles[i] = 0;
				gridHealth[i] = 0;
				gridUnits[i] = 0;
				gridBullets[i] = 0;
				gridEntities[i] = 0;
				gridParticles[i] = 0;
			}
			i = unitTable.length;
			while (--i >= 0) {
				unitTable[i] = 0;
			}
			i = bullets.length;
			while (--i >= 0)
				bullets[i] = 0x0;
			i = entitySlots.length;
			while (--i >= 0)
				entitySlots[i] = 0x0;
			clearItems();
			// Map file layout: byte 0 is the width, byte 1 the height, then width * height tile
			// bytes, a 16-bit big-endian event count, 7 bytes per event, and finally the path
			// items.
			byte[] buffer = GameMidlet.readResource(index + ".map");
			// map size
			int tileBytes;
			tileBytes = (mapWidth = (buffer[0] & 0xFF)) * (buffer[1] & 0xFF);
			// 地图固定读取 8 行
			for (int tileY = 0; tileY < 8; ++tileY)
				for (int tileX = 0; tileX < mapWidth; ++tileX) {
					// setTile sets the obstacle bit and the health of each cell as it is read.
					setTile(tileX, tileY,
							(buffer[tileY * mapWidth +
									tileX + 2]));
				}
			// 事件：每项两个 int，第二个为 x | y << 8 | 类型 << 16
			int y = 2;
			int eventCount = ((buffer[tileBytes + y] & 0xFF) << 8) | (buffer[tileBytes + y + 1] & 0xFF);
			eventList = new int[eventCount << 1];

			// pos starts one byte before the first event because every read below pre-increments
			// it.
			int pos = tileBytes + y + 1;
			i = 0;
			// The do-while runs at least once, so the map must contain at least one event.
			do {
				// The first int is the event time in frames, stored as 32-bit big-endian.
				eventList[i] = (buffer[++pos] & 0xFF) << 24
						| (buffer[++pos] & 0xFF) << 16
						| (buffer[++pos] & 0xFF) << 8
						| (buffer[++pos] & 0xFF);

				// The second int is the packed spawn word, read low byte first: x, y, type.
				eventList[++i] = (buffer[++pos] & 0xFF)
						| (buffer[++pos] & 0xFF) << 8
						| (buffer[++pos] & 0xFF) << 16;
			} while (++i < eventList.length);
			// The bytes after the last event go to loadPathEntities.
			loadPathEntities(buffer, ++pos);
			// Order matters: whichever event is spawned first gets slot 1134. The linkFlags
			// bits 0xC decide whether that is event 0 or event 2.
			if (linkActive) {
				if ((linkFlags & 0x000C) != 0) {
					spawnUnit(0);
					spawnUnit(2);
				} else {
					spawnUnit(2);
					spawnUnit(0);
				}
				// Each player is nudged one step down, which sets its direction from turnDown and
				// marks its cell again.
				moveUnitDown(1125);
				partnerStats[1] = (magazineSizes[partnerStats[0]]);

				unitTable[1128] = 0x100;
				unitTable[1131] = 0;
				partnerStats[2] = 0;
			} else {
				spawnUnit(0);
			}
			moveUnitDown(1134);
			unitTable[1137] = 0x100;
			unitTable[1140] = 0;
			gameOver = false;
			playerStats[1] = magazineSizes[playerStats[0]];
			// Stage 10 and above start at 0 and count kills upwards.
			enemyCount = (currentStage < 10 ? levelEnemyCounts[currentStage]
					: 0);
			// Pairs 0 and 2 are the player starts, so timed events begin at index 4.
			nextEvent = 4;
			eventEnd = eventList.length;
			shownHealth = 0;
			playerStats[2] = 0;
			// 立即生成时间为 0 的事件单位
			while (nextEvent < eventList.length
					&& eventList[nextEvent] == 0) {
				spawnUnit(nextEvent);
				nextEvent += 2;
			}
			// Every live record that starts the level gets direction 1 and loses its entry state.
			for (i = 1143; (i -= 9) >= 0;) {
				int health = unitTable[i + 5];
				if (health > 0) {
					unitTable[i + 2] = 0x1;
					unitTable[i + 6] = 0;
				}
			}
			resetBirds();
			clearItems();
			findGoalMarker();
			readyPanelDone = false;
			// The title level's view starts at the left edge; other levels start on the local
			// player.
			y = viewTargetX = viewX = (index == 0 ? 0 : unitTable[1134]);
			lastPlayerX = demoTimer = y;
			// Resets the camera state and the counters for pans, units, webs and messages.
			lastPlayerY = viewTargetY = viewY = lookBits = cameraSinIndexX = cameraSinIndexY = cameraPanX = cameraPanY = unitCount = webTimer = partnerWebTimer = messageTimer = 0;
			levelComplete = false;
			bonusTimer = 0;
			levelPhase = (0);
			// every level starts with the keys as labelled; level 6's script shuffles them
			directionOrder = new byte[]{1, 3, 0, 2};
			cameraEnabled = true;
			levelTime = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查找地图上标记为 1 的格子，清除标记并记录光标位置
	 */
	private static void findGoalMarker() {
		int cell;
		cell = 1024;
		while (--cell >= 0) {
			if ((gridTiles[cell] & 0x7f) == 1) {
				// Masking clears the obstacle bit that setTile set for code 1. Because the scan
				// runs downwards, the marker kept is the one with the lowest index.
				gridTiles[cell] &= 0x7f;
			} else {
				continue;
			}
			goalCell = cell;
			goalColumn = cell % 128;
			goalRow = cell / 128;
			goalX = goalColumn * 22 + 11;
			// goalY sits 10 px above the anchor offset of sheet 0, the sheet for code 1, where
			// renderScreen draws markerText.
			goalY = goalRow * 20 + landOffsetY[0] - 10;
		}

	}

	private static void paintTransition(Graphics g) {
		// Draws the level-complete panel. After a key press, or at once in a link game, the panel
		// slides out and the next stage loads.
		if (!levelComplete) {
			return;
		}
		menuOverGame = false;
		int y, textY = (y = 8 + statusLine.getHeight()) + tipsTextOffsetY;
		int x, textX = (x = 704 - panelSlide);
		// 面板滑入，按键后滑出并进入下一关
		if (x > 176) {
			panelClosing = false;
			panelSlide += 8;
		} else {
			// In a co-op link game the panel waits until levelDoneSent is set.
			if (!linkActive || (linkFlags & 0x5) == 0 || levelDoneSent) {
				if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32 || panelClosing || linkActive) {
					resetInput();
					menuState = -1;
					panelClosing = true;
					menuOpen = true;
					panelSlide += 8;
					// At 1056 px (6 x 176) the panel is off screen and the next stage loads, with
					// the start panel to follow.
					if (panelSlide >= 176 * 6) {
						loadLevel(++currentStage);
						levelComplete = false;
						menuOpen = false;
						readyPanelDone = false;
						levelDoneSent = false;
						connectTimer = 0;
					}
				}
			}
		}
		x -= tipsWidth >> 1;
		// The first two bands of tips.png make the header; each further line repeats the second
		// band.
		g.setClip(0, y, 176 * 2, tipsHalfHeight * 2);
		g.drawImage(tipsImage, x, y, 0);
		y += tipsHalfHeight;
		int count = msgComplete.length;

		GameMidlet.setFontSet(1);
		// The last msgComplete entry is the heading in font set 1; the others follow one row
		// each.
		GameMidlet
				.drawBytesCentered(msgComplete[--count], textX, textY, g);
		GameMidlet.setFontSet(0);
		textY += (tipsHalfHeight >> 1);
		while (--count >= 0) {
			g.setClip(0, y += tipsHalfHeight, 176 * 2, tipsHalfHeight);
			g.drawImage(tipsImage, x, y - tipsHalfHeight, 0);
			GameMidlet.drawBytesCentered(msgComplete[count], textX, textY += tipsHalfHeight,
					g);
		}
	}

	/**
	 * 设置地图格子，并据此标记障碍
	 * 
	 * @param x
	 *            x index
	 * @param y
	 *            y index
	 * @param type
	 *            格子类型，bit 7 表示障碍
	 */
	private static void setTile(int x, int y, byte type) {
		int index = y * 128 + x;
		gridTiles[index] = type;
		// With bit 7 clear, type indexes tileHealth, so it must be 0..7. Any nonzero code sets
		// the obstacle bit.
		gridHealth[index] = (type & 0x80) != 0 ? (byte) (-1)
				: tileHealth[type];
		if (gridHealth[index] != 0)
			gridTiles[index] |= 0x80;

		// On levels 2, 7, 8 and 9, code 7 gets health -1, so it stays solid but bullets do not
		// break it.
		if (currentStage == 2 || currentStage == 7 || currentStage == 8 || currentStage == 9) {
			if ((type & 0x7f) == 7) {
				gridHealth[index] = -1;
			}
		}
	}

	private static void updateUnit(int slot) {
		// Drives kind 1 units: they enter facing the player, walk left or right with a drift up or
		// down every 8 steps, and fade out once stuck. Field 6 bit 0 is the drift direction.
		int flags = unitTable[slot + 6];
		int playerX = unitTable[1134];
		int dir = unitTable[slot + 2], column = unitTable[slot] / 22, cell = (unitTable[slot + 1] / 20) * 128;
		int animCounter;
		cell += column;
		// 0x200, the dying state, frees the record and its cell at once.
		if ((flags & 0x200) != 0) {
			unitTable[slot + 5] = 0;
			gridUnits[cell] = 0;
			unitCount--;
			return;
		} else if ((flags & 0x100) != 0) {
			// 面向玩家
			unitTable[slot + 2] = ((unitTable[slot] - playerX > 0) ? 0 : 1);
			// The entry state sets a random drift bit and counts the unit in unitCount.
			unitTable[slot + 6] = (nextRandom() & 1);
			unitCount++;
			return;
		} else if ((unitTable[slot + 6] & 0x400) != 0) {
			// A stuck unit's counter rises by the kind's step; at 32 the unit is removed, which
			// takes 32 frames with kind 1's step of 1.
			animCounter = unitTable[slot + 4];
			animCounter += moveSteps[unitTable[slot + 3] & 0x7];
			unitTable[slot + 4] = animCounter;
			animCounter >>= 3;
			if (animCounter >= 4) {
				unitTable[slot + 5] = 0;
				gridUnits[cell] = 0;
				unitCount--;
			}
			return;
		} else {
			try {
				// 周围八格有单位则停住
				if (gridUnits[cell - 1] != 0 || gridUnits[cell + 1] != 0
						|| gridUnits[cell - 128 - 1] != 0
						|| gridUnits[cell - 128] != 0
						|| gridUnits[cell - 128 + 1] != 0
						|| gridUnits[cell + 128 - 1] != 0
						|| gridUnits[cell + 128] != 0
						|| gridUnits[cell + 128 + 1] != 0) {
					markUnitStuck(slot);
					return;
				}
			} catch (Exception e) {
				// A neighbour outside the grid also counts as blocked.
				markUnitStuck(slot);
				return;
			}
			// Direction 0 walks left and anything else walks right; a blocked walk leaves the unit
			// stuck.
			if (!((dir == 0) ? moveUnitLeft(slot) : moveUnitRight(slot))) {
				markUnitStuck(slot);
				return;
			}
			// The counter is kept within 0..31, and whenever its low three bits are zero a drift
			// step is tried.
			animCounter = unitTable[slot + 4] & 0x1f;
			unitTable[slot + 4] = animCounter;
			if ((animCounter & 0x7) == 0) {
				// 每 8 步上下移动一次，受阻则反向
				if ((flags & 0x1) == 0) {
					if (!moveUnitUp(slot)) {
						unitTable[slot + 6] ^= 0x1;
					}
				} else if (!moveUnitDown(slot)) {
					unitTable[slot + 6] ^= 0x1;
				}
			}
			unitTable[slot + 4] = animCounter;
			unitTable[slot + 2] = (dir);
		}
	}

	private static void markUnitStuck(int unit) {
		// 0x400 starts the fade in updateUnit, the counter restarts at 0, and bit 1 moves the
		// direction to the other model pair.
		unitTable[unit + 6] |= 0x400;
		unitTable[unit + 4] = 0;
		unitTable[unit + 2] |= 0x2;
	}


    private static void updateEnemy(int unit) {
        // Drives enemies of kind 2 and up. Field 6 is a state word: 0x200 dying, 0x100 entering,
        // 0x400 staggered, 0x800 attacking, and otherwise walking or waiting.
        int state = unitTable[unit + 6];
        int targetX = unitTable[1134];
        int targetY = unitTable[1135];
        if (linkActive) {
            // chase whichever player is closer
            int x = unitTable[unit];
            int y = unitTable[unit + 1];
            int partnerX = unitTable[1125];
            int partnerY = unitTable[1126];
            // Distances are Manhattan distances in unit pixels.
            if ((x > partnerX ? x - partnerX : partnerX - x) + (y > partnerY ? y - partnerY : partnerY - y)
                    < (x > targetX ? x - targetX : targetX - x) + (y > targetY ? y - targetY : targetY - y)) {
                targetX = partnerX;
                targetY = partnerY;
            }
        }
        if ((state & 0x200) != 0) {
            // dead: take the unit off the unit map
            int id = unit / 9 + 1;
            unitTable[unit + 5] = 0;
            try {
                int cell = (unitTable[unit + 1] / 20 << 7) + unitTable[unit] / 22;
                if (gridUnits[cell] == id) {
                    gridUnits[cell] = 0;
                    // A kill tries to drop an item of type 0, which placeEntity places one time in
                    // four.
                    placeEntity(0, false, unitTable[unit], unitTable[unit + 1], 0);
                    // Campaign mode counts kills down towards the goal; other modes count them up.
                    enemyCount += campaignMode ? -1 : 1;
                    if (linkActive) {
                        operandBuffer[0] = (byte) (unit / 9);
                        appendOpcode(0);
                    }
                    return;
                }
            } catch (Exception e) {}
            // This is the fallback: the first match in the top 8 rows of the unit's column is
            // cleared, with no drop and no change to enemyCount.
            int cell = unitTable[unit] / 22;
            int rows = 8;
            while (--rows >= 0) {
                if (gridUnits[cell] == id) {
                    gridUnits[cell] = 0;
                    return;
                }
                cell += 128;
            }
            if (linkActive) {
                operandBuffer[0] = (byte) (unit / 9);
                appendOpcode(0);
            }
            return;
        }
        if ((state & 0x100) != 0) {
            // entering from above: the target row is kept in the top byte of the state
            if ((state & ~0xffffff) == 0) {
                int y = unitTable[unit + 1];
                state |= y + 1 << 24;
                unitTable[unit + 4] = y - 416;
                unitTable[unit + 6] = state;
                unitTable[unit + 2] = 1;
            }
            int y = unitTable[unit + 4] += 10;
            unitTable[unit + 1] = y;
            if (y > state >>> 24) {
                unitTable[unit + 1] = (state >>> 24) - 1;
                unitTable[unit + 4] = 0;
                unitTable[unit + 6] = 0;
            }
            return;
        }
        // Staggered, as set by hitUnit: the enemy faces the stored direction until the top byte
        // runs out, 8 frames from 0x8000400.
        if ((state & 0x400) != 0) {
            unitTable[unit + 2] = state & 0xff;
            if (((unitTable[unit + 6] -= 16777216) & ~0xffffff) == 0) {
                unitTable[unit + 6] = 0;
            }
            return;
        }
        if ((state & 0x800) != 0) {
            // attacking
            if (unitTable[unit + 7] > 0) {
                unitTable[unit + 7]--;
                return;
            }
            int frame = unitTable[unit + 4] += moveSteps[unitTable[unit + 3] & 7];
            // This is exact equality: moveSteps for this kind must step the frame onto
            // enemyFireFrame, or this attack fires nothing.
            if (frame == enemyFireFrame) {
                // In a network game only a side with a bit of 0xc in linkFlags spawns enemy shots.
                // It sends x and y as low-first 16-bit values, then the direction and bullet type
                // 4.
                if (!linkActive || (linkFlags & 0xc) != 0) {
                    int dir = unitTable[unit + 2];
                    int shotX = unitTable[unit] + shotOffsetX[dir];
                    int shotY = unitTable[unit + 1] + shotOffsetY[dir];
                    spawnBullet(shotX, shotY, dir, 4, 0);
                    if (linkActive) {
                        operandBuffer[0] = (byte) shotX;
                        operandBuffer[1] = (byte) (shotX >> 8);
                        operandBuffer[2] = (byte) shotY;
                        operandBuffer[3] = (byte) (shotY >> 8);
                        operandBuffer[4] = (byte) dir;
                        operandBuffer[5] = 4;
                        appendOpcode(6);
                        return;
                    }
                }
            } else if (frame >= 32) {
                unitTable[unit + 6] = 1073741824;
                unitTable[unit + 3] &= 7;
                unitTable[unit + 4] = 0;
            }
            return;
        }
        // Walking: the low byte is the direction bit (1 up, 2 down, 4 left, 8 right) and bits
        // 16-23 the steps left.
        if ((state & ~0xffffff) == 0) {
            if ((state & 0xff) == 0) {
                // choose a direction towards the target
                int y = unitTable[unit + 1];
                int distY = y > targetY ? y - targetY : targetY - y;
                int x = unitTable[unit];
                int distX = x > targetX ? x - targetX : targetX - x;
                // The axis with the larger gap wins, and 0x200000 allows 32 steps before a new
                // direction is chosen.
                int dir = distX > distY ? x > targetX ? 4 : 8 : y > targetY ? 1 : 2;
                unitTable[unit + 6] = 0x200000 | dir;
                return;
            }
            // When the steps run out, the enemy waits 32 frames (0x20000000 in the top byte)
            // before it picks a direction again.
            if (((unitTable[unit + 6] -= 65536) & 0xff0000) == 0) {
                unitTable[unit + 6] = unitTable[unit + 6] & 0xff00 | 0x20000000;
                return;
            }
            int y = unitTable[unit + 1];
            int x = unitTable[unit];
            // An attack starts only within 66 px and when the target shares the row or the column.
            if ((y > targetY ? y - targetY : targetY - y) + (x > targetX ? x - targetX : targetX - x) < 66) {
                // close enough and in line with the target: start an attack
                if (y / 20 == targetY / 20) {
                    // 2048 is the attack state 0x800, with 32 wind-up frames, pose bit 0x20 and
                    // direction 2 or 3 towards the target along the row.
                    unitTable[unit + 6] = 2048;
                    unitTable[unit + 7] = 32;
                    unitTable[unit + 4] = 0;
                    unitTable[unit + 3] |= 0x20;
                    unitTable[unit + 2] = x > targetX ? 2 : 3;
                    return;
                }
                if (x / 22 == targetX / 22) {
                    unitTable[unit + 6] = 2048;
                    unitTable[unit + 7] = 32;
                    unitTable[unit + 4] = 0;
                    unitTable[unit + 3] |= 0x20;
                    unitTable[unit + 2] = y > targetY ? 0 : 1;
                    return;
                }
            }
            switch (state & 0xff) {
                case 1:
                    moveUnitUp(unit);
                    return;
                case 2:
                    moveUnitDown(unit);
                    return;
                case 4:
                    moveUnitLeft(unit);
                    return;
                case 8:
                    moveUnitRight(unit);
                    return;
                default:
                    return;
            }
        }
        // Waiting: the top byte counts down by one each frame until it is 0.
        unitTable[unit + 6] -= 16777216;
    }

    private static void updatePlayer(int unit) {
        // Runs one player record per frame: web hold, death, hit reaction, recovery flicker,
        // reload and firing. stats is playerStats, or partnerStats for the partner.
        int[] stats = playerStats;
        if (linkActive && unit == 1125) {
            stats = partnerStats;
        }
        // The player is pinned to the lock position while webTimer runs; the partner is not.
        if (webTimer > 0 && unit != 1125) {
            webTimer--;
            unitTable[unit] = webX;
            unitTable[unit + 1] = webY;
        }
        int state = unitTable[unit + 6];
        int busy = 0;
        // Dying sets gameOver for the local player and shows kind 0's death pose (64). The unit's
        // y falls by 1 each frame down to -208, and then its marks are cleared from all 8 rows of
        // its column.
        if ((state & 0x200) != 0) {
            if (!linkActive || linkActive && unit != 1125) {
                gameOver = true;
            }
            unitTable[unit + 2] = 0;
            unitTable[unit + 3] = 64;
            if ((deathFrame += moveSteps[unitTable[unit + 3] & 7]) >> 3 >= 8) {
                deathFrame = 0;
            }
            // The death counter plays frames 0-3 and then 3-0, with (>> 3 ^ 7) << 3 folding 4-7
            // back.
            unitTable[unit + 4] = deathFrame >> 3 < 4 ? deathFrame : (deathFrame >> 3 ^ 7) << 3;
            if (--unitTable[unit + 1] < -208) {
                unitTable[unit + 1] = -208;
                int id = unit / 9 + 1;
                int cell = unitTable[unit] / 22;
                int rows = 8;
                while (--rows >= 0) {
                    if (gridUnits[cell] == id) {
                        gridUnits[cell] = 0;
                    }
                    cell += 128;
                }
            }
            return;
        }
        // On the first frame of a hit the damage in field 7 is subtracted once. Health that would
        // fall to 1 or below starts dying at 1; for example, 100 with damage 4 leaves 96 and
        // recovery.
        if ((state & 0x20) != 0) {
            if (!playerHit) {
                playerHit = true;
                if (linkActive && unit == 1125) {
                    unitTable[unit + 6] |= 0x40;
                } else if ((unitTable[unit + 5] -= unitTable[unit + 7]) > 1) {
                    unitTable[unit + 6] |= 0x40;
                } else {
                    unitTable[unit + 6] |= 0x200;
                    unitTable[unit + 5] = 1;
                    deathFrame = 0;
                    if (unit != 1125) {
                        SoundManager.playMusic("intro");
                        if (linkActive) {
                            operandBuffer[0] = 125;
                            appendOpcode(0);
                        }
                    }
                }
                unitTable[unit + 4] = 0;
                // A hit also lowers bullet strength stats[4] by one.
                if (stats[4] > 0) {
                    stats[4]--;
                }
                SoundManager.playTrack(4);
                return;
            }
            // On later hit frames the player is pushed two steps in the direction stored in the
            // state's low nibble while the animation frame is below 4.
            busy = 1;
            stats[2] = 0;
            unitTable[unit + 3] &= 7;
            if ((unitTable[unit + 4] >> 3 & 7) < 4) {
                // pushed back two steps
                switch (unitTable[unit + 6] & 0xf) {
                    case 0:
                        moveUnitUp(unit);
                        moveUnitUp(unit);
                        break;
                    case 1:
                        moveUnitDown(unit);
                        moveUnitDown(unit);
                        break;
                    case 2:
                        moveUnitLeft(unit);
                        moveUnitLeft(unit);
                        break;
                    case 3:
                        moveUnitRight(unit);
                        moveUnitRight(unit);
                        break;
                    default:
                        break;
                }
                unitTable[unit + 2] = oppositeDirection[unitTable[unit + 2]];
            }
        }
        // Recovery 0x40: bit 24 of the state flips every frame, alternating pose 128 (blank slots)
        // and pose 0, until the top byte passes 8.
        if ((state & 0x40) != 0) {
            busy = 1;
            if ((state & 0x1000000) != 0) {
                unitTable[unit + 3] = 128;
            } else {
                unitTable[unit + 3] = 0;
            }
            if (state > 134217728) {
                unitTable[unit + 6] = 0;
                frameIndex = 0;
                playerHit = false;
            } else {
                unitTable[unit + 6] += 16777216;
            }
        }
        // While reloading nothing else runs; when the 8 frames end, the magazine refills for the
        // current weapon.
        if (stats[3] > 0) {
            // reloading
            if (--stats[3] == 0) {
                stats[1] = magazineSizes[stats[0]];
            }
            return;
        }
        if ((state & 0x80) != 0) {
            // firing
            busy = 1;
            unitTable[unit + 3] = 32;
            // For example, with a fire rate of 4 the shot spawns at counter 16 on frame 4, and the
            // animation ends at 32 on frame 8.
            unitTable[unit + 4] += fireRates[stats[0]];
            int frame;
            if ((frame = unitTable[unit + 4] >> 3) == 2 && stats[2] == 0) {
                stats[2] = 1;
                int dir = unitTable[unit + 2];
                // Partner shots carry 256 in the strength word, so hit code can tell them apart by
                // bits 8-15.
                spawnBullet(unitTable[unit] + dirOffsetX[dir], unitTable[unit + 1] + dirOffsetY[dir], dir, stats[0], stats[4] | (unit == 1125 ? 256 : 0));
            }
            if (frame > 3) {
                // The last shot of a magazine starts an 8-frame reload.
                if (--stats[1] == 0) {
                    stats[3] = 8;
                    if (stats != partnerStats) {
                        SoundManager.playTrack(1);
                    }
                }
                stats[2] = 0;
                unitTable[unit + 6] = 0;
                unitTable[unit + 4] = 0;
            }
        }
        // With no active state left, field 6 is cleared.
        if (busy == 0) {
            unitTable[unit + 6] = 0;
        }
    }

    private static int spawnBullet(int x, int y, int dir, int type, int strength) {
        // Takes the highest free bullet record, fills it, and tests the next cell and its own cell
        // for a hit. Returns the record offset, or -1 when no record is free or the shot is spent
        // at once.
        int slot = 128;
        try {
            do {
                slot -= 4;
                if (slot < 0) {
                    return -1;
                }
            } while (bullets[slot] != 0);
            int cell = ((y + cellOffsetY) / 20 << 7) + x / 22;
            bullets[slot + 1] = x;
            bullets[slot + 2] = y;
            // A new bullet starts at phase 4 with its type's life, for example 0x400 | 25 for type
            // 0.
            bullets[slot] = dir << 24 | type << 16 | 0x400 | weaponDurations[type];
            bullets[slot + 3] = strength;
            // try the next cell in the firing direction, step back if nothing is hit there
            switch (dir) {
                case 0:
                    cell += 128;
                    bullets[slot + 2] += 20;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        cell -= 128;
                        bullets[slot + 2] -= 20;
                    }
                    break;
                case 1:
                    cell -= 128;
                    bullets[slot + 2] -= 20;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        cell += 128;
                        bullets[slot + 2] += 20;
                    }
                    break;
                case 2:
                    bullets[slot + 1] += 22;
                    cell++;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        bullets[slot + 1] -= 22;
                        cell--;
                    }
                    break;
                case 3:
                    cell--;
                    bullets[slot + 1] -= 22;
                    if (!checkBulletHit(cell, slot, type, true, false)) {
                        cell++;
                        bullets[slot + 1] += 22;
                    }
                    break;
                default:
                    break;
            }
            // a shot that stepped back stands in its spawn cell, which is tested too
            if (bullets[slot + 1] == x && bullets[slot + 2] == y) {
                checkBulletHit(cell, slot, type, true, false);
            }
            // A bullet spent on its first cell is never entered in gridBullets. Entries are slot / 4
            // + 1, so 0 means empty.
            if (bullets[slot] != 0) {
                gridBullets[cell] = (byte) (slot / 4 + 1);
                return slot;
            }
            return -1;
        } catch (Exception e) {
            // A cell outside the grid frees the record.
            bullets[slot] = 0;
        }
        return -1;
    }

    private static boolean checkBulletHit(int cell, int bullet, int type, boolean showImpact, boolean friendlyFire) {
        // Tests one cell against a bullet record and applies any hit. Returns true for a web or
        // type 5 hit, a solid tile, or a unit.
        try {
            // Type 4 affects only the local player at 1134, and only when the player is not
            // already hit or recovering (0x240) and not webbed.
            if (type == 4) {
                int target;
                if (gridUnits[cell] != 0 && webTimer <= 0 && (target = (gridUnits[cell] - 1) * 9) == 1134 && (unitTable[target + 6] & 0x240) == 0) {
                    webX = unitTable[target];
                    webY = unitTable[target + 1];
                    webTimer = 64;
                    // 0x60 is hit plus recovery, the low nibble is the push direction, and field 7
                    // carries the damage.
                    unitTable[target + 6] = 0x60 | oppositeDirection[unitTable[target + 2]];
                    unitTable[target + 7] = playerHitDamage[1];
                    if (linkActive) {
                        appendOpcode(7);
                    }
                    return true;
                }
                return false;
            }
            // Type 5 hits only the local player and is used up by the hit.
            if (type == 5) {
                int target;
                if (gridUnits[cell] != 0 && (target = (gridUnits[cell] - 1) * 9) == 1134 && (unitTable[1140] & 0x240) == 0) {
                    unitTable[1140] = 0x60 | oppositeDirection[unitTable[1136]];
                    unitTable[1141] = playerHitDamage[3];
                    unitTable[1138] = 0;
                    bullets[bullet] = 0;
                    addEffect(unitTable[target], unitTable[target + 1] - 11, 1);
                    return true;
                }
                return false;
            }
            int bulletX = bullets[bullet + 1];
            int rowBase = (bullets[bullet + 2] + cellOffsetY) / 20 << 7;
            int hitCell = cell;
            // The cell and the cell under the bullet's centre column are both tested. hitCell
            // stays on the first cell when that one is solid.
            if ((gridTiles[cell] & 0x80) != 0 || (gridTiles[hitCell = rowBase + (bulletX + 11) / 22] & 0x80) != 0) {
                // a solid tile was hit
                int strength = bullets[bullet + 3] & 0xff;
                // Type 1 keeps its strength through tiles; other types lose one point per tile,
                // and a bullet at strength 0 is spent.
                if (type != 1) {
                    if (strength <= 0) {
                        bullets[bullet] = 0;
                    } else {
                        bullets[bullet + 3]--;
                    }
                }
                int shotX = bullets[bullet + 1];
                int bird = birdCount;
                while (--bird >= 0) {
                    // Birds within 88 px of the impact are startled: perched ones leave at once,
                    // and flying ones fly away for 64 frames.
                    if (birdX[bird] < shotX + 88 && birdX[bird] > shotX - 88) {
                        birdTimer[bird] = birdState[bird] == 2 ? 0 : 64;
                    }
                }
                int tileX = hitCell % 128 * 22;
                int tileY = (hitCell >> 7) * 20;
                int impactX;
                int impactY;
                int impactEffect;
                // Partner bullets only show an effect here; the partner's side sends opcode 8 for
                // any tile it breaks.
                if (linkActive && (bullets[bullet + 3] & 0xff00) != 0) {
                    impactX = bulletX;
                    impactY = bullets[bullet + 2];
                    impactEffect = 6;
                } else {
                    // Damage is weaponDamage times (strength before it was lowered, plus one):
                    // strength 2 with damage 3 takes 9. Tiles with health 0 or less never break.
                    if (gridHealth[hitCell] > 0 && (gridHealth[hitCell] -= weaponDamage[type] * ++strength) <= 0) {
                        // A broken tile may drop an item, shows a break effect (weapon type 3
                        // always uses 5), turns into its broken form, and fires level event 0 at
                        // its position.
                        int tile = gridTiles[hitCell] & 0x7f;
                        placeEntity(tileDrops[tile], false, tileX, tileY, 0);
                        addEffect(bulletX, bullets[bullet + 2], type == 3 ? 5 : tileBreakEffects[tile]);
                        destroyTile(hitCell);
                        SoundManager.playTrack(3);
                        handleEvent(0, tileX, tileY);
                        if (linkActive) {
                            operandBuffer[0] = (byte) hitCell;
                            operandBuffer[1] = (byte) (hitCell >> 8);
                            appendOpcode(8);
                        }
                        return true;
                    }
                    if (!showImpact) {
                        return true;
                    }
                    impactX = bulletX;
                    impactY = bullets[bullet + 2];
                    if (type == 3) {
                        impactEffect = 5;
                    } else {
                        impactEffect = 6;
                    }
                }
                addEffect(impactX, impactY, impactEffect);
                return true;
            }
            int opponent = -1;
            // With a bit of 0xa in linkFlags the other player is an opponent: partner shots target
            // 1134 and own shots target 1125.
            if (linkActive && (linkFlags & 0xa) != 0) {
                opponent = (bullets[bullet + 3] & 0xff00) != 0 ? 1134 : 1125;
            }
            int dir = bullets[bullet] >> 24;
            int target;
            // A unit in the cell is hit when it is the versus opponent, or when it is neither the
            // local player nor dying; while linked, the partner at 1125 is hit only as an
            // opponent.
            if (gridUnits[cell] != 0 && ((target = (gridUnits[cell] - 1) * 9) == opponent || target != (friendlyFire ? -1 : 1134) && (unitTable[target + 6] & 0x200) == 0)
                    && (!linkActive || target != (friendlyFire ? -1 : 1125) || target == opponent)) {
                hitUnit(bullet, target, type);
                return true;
            }
            // Bullets with direction 0 or 1 also test the cell to the right, but only for a unit
            // in its left half (x % 22 < 11). Other bullets test the cell below.
            if (dir <= 1) {
                int neighbour;
                if (gridUnits[cell + 1] != 0 && ((neighbour = (gridUnits[cell + 1] - 1) * 9) == opponent
                        || neighbour != (friendlyFire ? -1 : 1134) && (unitTable[neighbour + 6] & 0x200) == 0 && unitTable[neighbour] % 22 < 11)
                        && (!linkActive || neighbour != (friendlyFire ? -1 : 1125) || neighbour == opponent)) {
                    hitUnit(bullet, neighbour, type);
                    return true;
                }
            } else {
                int neighbour;
                if (gridUnits[cell + 128] != 0 && ((neighbour = (gridUnits[cell + 128] - 1) * 9) == opponent
                        || neighbour != (friendlyFire ? -1 : 1134) && (unitTable[neighbour + 6] & 0x200) == 0)
                        && (!linkActive || neighbour != (friendlyFire ? -1 : 1125) || neighbour == opponent)) {
                    hitUnit(bullet, neighbour, type);
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    private static void destroyTile(int cell) {
        // Turns a tile of code 0-7 into its broken form. Breaking a tree (code 2) also marks its
        // perches as gone.
        int tile;
        if ((tile = gridTiles[cell] & 0x7f) <= 7) {
            if (tile == 2) {
                int n = perchCell.length;
                while (--n >= 0) {
                    if (perchCell[n] == cell) {
                        perchX[n] = 16384;
                    }
                }
            }
            if (showDetails) {
                // Subtracting 121 from a solid 0x82 (byte -126) gives 9 with bit 7 clear: the cell
                // stops blocking and draws sheet 8, the alternate of code 2's sheet.
                gridTiles[cell] -= 121;
                return;
            }
            gridTiles[cell] = 0;
        }
    }

    private static void hitUnit(int bullet, int unit, int type) {
        // Applies a hit of weaponDamage[type] * (strength + 1). A unit reaching 1 or below starts
        // dying, with score and effect; an enemy that survives is staggered.
        int dir = bullets[bullet] >>> 24;
        int strength = bullets[bullet + 3] & 0xff;
        if (type != 1) {
            // A spent bullet still hits as strength 1, so strengths 0 and 1 both deal twice
            // weaponDamage.
            if (strength <= 0) {
                bullets[bullet] = 0;
                strength = 1;
            } else {
                bullets[bullet + 3]--;
            }
        }
        // Partner bullets damage the local player only in versus. Enemies they hit keep at least 2
        // health here, so those kills are made on the partner's side.
        if (linkActive && (bullets[bullet + 3] & 0xff00) != 0) {
            addEffect(bullets[bullet + 1], bullets[bullet + 2], 1);
            if (unit == 1134 && linkActive && (linkFlags & 0xa) != 0) {
                // For example, damage 2 with strength 1 takes 2 * 2 = 4 health.
                if ((unitTable[unit + 5] -= weaponDamage[type] * ++strength) <= 1) {
                    unitTable[unit + 5] = 1;
                    int kind = unitTable[unit + 3] & 7;
                    if (unit == 1134) {
                        playerStats[6] += killScores[kind];
                    }
                    unitTable[unit + 6] = 512;
                    unitTable[unit + 4] = kind == 4 ? 0 : 63;
                    addEffect(bullets[bullet + 1], bullets[bullet + 2], 6);
                    if (linkActive) {
                        operandBuffer[0] = 125;
                        appendOpcode(0);
                        return;
                    }
                    if ((bullets[bullet + 3] & 0xff00) == 0) {
                        SoundManager.playTrack(2);
                        return;
                    }
                }
            } else if (unit < 1125 && (unitTable[unit + 5] -= weaponDamage[type] * ++strength) <= 1) {
                unitTable[unit + 5] = 2;
                return;
            }
        } else {
            // Type 3 hits on units only show effect 5 and deal no damage here.
            if (type == 3) {
                addEffect(bullets[bullet + 1], bullets[bullet + 2], 5);
                return;
            }
            // In versus the partner's record is not damaged from this side.
            if (unit != 1125 || !linkActive || (linkFlags & 0xa) == 0) {
                if ((unitTable[unit + 5] -= weaponDamage[type] * ++strength) <= 1) {
                    unitTable[unit + 5] = 1;
                    int kind = unitTable[unit + 3] & 7;
                    if (unit != 1134) {
                        // Any kill except the local player's own record scores killScores by kind,
                        // for example 20 for kind 2.
                        playerStats[6] += killScores[kind];
                    }
                    unitTable[unit + 6] = 512;
                    // Kind 4 starts its dying counter at 0 and other kinds at 63, which shows
                    // sheet column 7 (63 >> 3 & 7).
                    unitTable[unit + 4] = kind == 4 ? 0 : 63;
                    addEffect(bullets[bullet + 1], bullets[bullet + 2], 6);
                    if (linkActive && unit == 1134) {
                        operandBuffer[0] = 125;
                        appendOpcode(0);
                        return;
                    }
                    if ((bullets[bullet + 3] & 0xff00) == 0) {
                        SoundManager.playTrack(2);
                        return;
                    }
                    return;
                }
                // A surviving enemy that is not entering from above is staggered for 8 frames,
                // facing back along the shot.
                if (unit != 1134 && (unitTable[unit + 6] & 0x100) == 0) {
                    unitTable[unit + 6] = 0x8000400 | oppositeDirection[dir];
                }
            }
            addEffect(bullets[bullet + 1], bullets[bullet + 2], 1);
        }
    }

    private static void clearItems() {
        // Marks all 24 blast slots free (-1); loadLevel clears their grid marks separately.
        int slot = 24;
        while (--slot >= 0) {
            particleFrame[slot] = -1;
        }
    }

    private static int addItem(int x, int y, int type) {
        // Takes the highest free blast slot, marks its cell and starts it at frame 3. Returns the
        // slot, or -1 when none is free or the cell is outside the grid.
        int slot = 24;
        try {
            while (--slot >= 0) {
                if (particleFrame[slot] < 0) {
                    gridParticles[((y + cellOffsetY) / 20 << 7) + x / 22] = (byte) (slot + 1);
                    particleX[slot] = x;
                    particleY[slot] = y;
                    particleType[slot] = (byte) type;
                    particleFrame[slot] = 3;
                    return slot;
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    private static void addEffect(int x, int y, int type) {
        // Takes the highest free effect slot; with all 24 busy the effect is dropped.
        int slot = 24;
        while (--slot >= 0) {
            if (effectLife[slot] == 0) {
                effectLife[slot] = effectDurations[type];
                effectX[slot] = x;
                effectY[slot] = y;
                effectType[slot] = (byte) type;
                return;
            }
        }
    }

    private static void killUnitAt(int cell) {
        // Starts dying (0x200) for any unit in the cell except the local player and, while linked,
        // the partner.
        byte id;
        int unit;
        if (cell < 1024 && cell >= 0 && (id = gridUnits[cell]) != 0 && (unit = (id - 1) * 9) != 1134 && (!linkActive || unit != 1125)) {
            unitTable[unit + 6] = 512;
            unitTable[unit + 4] = unitTable[unit + 3] == 4 ? 0 : 63;
        }
    }


	private static void loadPathEntities(byte[] source, int pos) {
		// Reads the path items that follow the events and sizes the fly and fall arrays for them.
		// The old arrays are dropped before gc.
		entityPaths = null;
		entitySprites = null;
		pathRemaining = null;
		flyCount = 32;
		flyX = null;
		flyColumn = null;
		flyRow = null;
		flyTile = null;
		flyDirection = null;
		flyAnim = null;
		fallCount = flyCount;
		fallX = null;
		fallY = null;
		fallTile = null;
		fallRow = null;
		fallActive = null;
		System.gc();
		int count;
		// Layout per item: column, row, a sprite byte, the point count, then 3 bytes per point.
		entityPaths = new byte[count = source[pos++] & 0xff][][];
		entitySprites = new byte[count];
		pathRemaining = new byte[count];
		// Items are read from the highest index down, and placeEntity with type 9 always places
		// each one with its index in the top byte.
		while (--count >= 0) {
			//Get position (converted to map) and spawn it in the map
			placeEntity(9, true, (source[pos++] & 0xff) * 22, (source[pos++] & 0xff) * 20, count);

			entitySprites[count] = source[pos++];

			int pointCount;
			//Adjusting buffer size if necessary
			if ((pointCount = source[pos++] & 0xff) > flyCount) {
				// The fly slots are at least 32, and a longer path doubles its point count; for
				// example, 40 points give 80 slots.
				flyCount = pointCount << 1;
			}

			entityPaths[count] = new byte[pointCount][3];
			for (int i = 0; i < pointCount; i++) {
				entityPaths[count][i][0] = source[pos++];
				entityPaths[count][i][1] = source[pos++];
				entityPaths[count][i][2] = source[pos++];
			}
		}

		flyX = new int[flyCount];
		flyColumn = new byte[flyCount];
		flyRow = new byte[flyCount];
		flyTile = new byte[flyCount];
		flyDirection = new byte[flyCount];
		flyAnim = new byte[flyCount];
		fallX = new short[fallCount = flyCount];
		fallY = new short[fallCount];
		fallTile = new byte[fallCount];
		fallRow = new byte[fallCount];
		fallActive = new byte[fallCount];
	}

	private static void placeEntity(int type, boolean always, int pixelX, int pixelY, int pathIndex) {
		// Places an item in the first free cell among the given cell and its neighbours, using a
		// free slot. Calls that are not forced succeed one time in four.
		if (!always && (nextRandom() & 3) != 0) {
			return;
		}
		// In a session, only type 9 or linkFlags with bit 2 or 3 set may spawn non-path entities.
		if (type != 9 && linkActive && (linkFlags & 0xc) == 0) {
			return;
		}

		// The cell is taken from the item's feet position, the same convention gridUnits uses.
		int column = pixelX / 22;
		int row = pixelY / 20;

		//Search a free neighbour tile
		int tile = 0;
		int neighbor = moveDx.length;
		while (--neighbor >= 0) {
			try {
				tile = (row + moveDy[neighbor] << 7) + (column + moveDx[neighbor]);
				if (gridEntities[tile] != 0) {
					continue;
				}
			} catch (Exception e) {
				continue;
			}
			break;
		}
		// tile != 0 keeps cell 0 from ever holding an item.
		if (neighbor >= 0 && tile != 0) {
			int slot = 32;
			while (--slot >= 0) {
				if (entitySlots[slot] != 0) {
					continue;
				}
				//Assign map pos to free slot
				gridEntities[tile] = (byte) (slot + 1);
				entityCells[slot] = tile;
				if (type == 9) {
					// Type 9 keeps its owner index in bits 24-31. applyEntityAction reads it back
					// to index entitySprites and entityPaths.
					entitySlots[slot] = 0x8000 | type | pathIndex << 24;
				} else {
					// Other types store a random value from 0 to type in the low bits, e.g. type 3
					// gives 0..3.
					entitySlots[slot] = 32768 | (type > 0 ? (nextRandom() & 0x7fffffff) % (type + 1) : type);
				}
				break;
			}
			// Non-path items are sent with opcode 4: the cell, low byte first, and then the low
			// byte of the slot word, which holds the item type.
			if (linkActive && type != 9 && slot >= 0) {
				operandBuffer[0] = (byte) tile;
				operandBuffer[1] = (byte) (tile >> 8);
				operandBuffer[2] = (byte) entitySlots[slot];
				appendOpcode(4);
			}
			return;
		}
	}

	private static void applyEntityAction(int[] stats, int actionType, int slot) {
		// Applies the item in slot to stats, which is the local player's or the partner's via
		// opcode 1. Sounds play only for the local player, and every type except 9 frees the slot
		// afterwards.
		switch (actionType) {
		case 0:
			// Item 0 adds actionValues[0], which is 50, to the score.
			stats[6] += actionValues[actionType];
			if (stats != partnerStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 1:
			if (stats != partnerStats) {
				// Item 1 adds 30 health to the local player only.
				unitTable[1139] += 30;
				SoundManager.playTrack(5);
			}
			break;

		case 2: {
			int tile;
			// Item 2 only shows effect 8 at the item's cell.
			addEffect((tile = entityCells[slot]) % 128 * 22, (tile >> 7) * 20, 8);
			if (stats != partnerStats) {
				SoundManager.playTrack(5);
			}
			break;
		}

		case 3:
			// Item 3 speeds up: the local player's kind 0 step grows by 1, which renderScreen
			// shows as one more icon.
			if (stats == partnerStats) {
				partnerSpeedBonus += stepSize;
				partnerStep++;
			} else {
				stats[5] += stepSize;
				moveSteps[0]++;
			}
			if (stats != partnerStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 4:
			if (stats == partnerStats) {
				partnerBoostTimer = boostDuration;
				partnerDamageBoost += 3;
				partnerSpeedBoost += 3;
			} else {
				// Item 4 adds 3 to damage and speed for all weapon types except 4 and 5, and 128
				// frames to the timer; repeated pickups stack both.
				boostTimer += boostDuration;
				int index = weaponDamage.length;
				while (--index >= 0) {
					if (index != 5 && index != 4) {
						weaponDamage[index] += 3;
						weaponSpeeds[index] += 3;
					}
				}
			}
			if (stats != partnerStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 5:
		case 6:
		case 7:
		case 8:
			// Taking the same value again increments stats[4] instead of switching.
			if (stats[0] == actionValues[actionType]) {
				// Items 5-8 switch weapons, and the magazine refills in either case.
				stats[4]++;
			} else {
				stats[0] = actionValues[actionType];
			}
			stats[1] = magazineSizes[stats[0]];
			if (stats != partnerStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 9:
			//Start the entity's animation once
			if ((entitySlots[slot] & 0xff0000) == 0) {
				// The first start sets frame 1 and ORs the sprite byte into bits 8-15, and
				// pathRemaining gets the full point count.
				entitySlots[slot] |= 0x10000 | entitySprites[entitySlots[slot] >>> 24] << 8;
				int entity = entitySlots[slot] >> 24;
				pathRemaining[entity] = (byte) entityPaths[entity].length;
				if (stats != partnerStats) {
					SoundManager.playTrack(5);
				}
			}
			return;

		default:
			break;
		}
		releaseSlot(slot);
	}

	private static void releaseSlot(int slot) {
		// Frees an item slot and its cell and shows blast type 2 there.
		int tile = entityCells[slot];
		entitySlots[slot] = 0;
		gridEntities[tile] = 0;
		addItem(tile % 128 * 22, (tile >> 7) * 20, 2);
	}

	private static void resetBirds() {
		birdX = null;
		birdY = null;
		birdState = null;
		birdAnim = null;
		birdTimer = null;
		perchX = null;
		perchY = null;
		perchCell = null;
		birdTarget = null;
		birdCount = 0;
		System.gc();

		//Count tree tiles on the map
		int treeTiles = 0;
		int index = gridTiles.length;
		while (--index >= 0) {
			if ((gridTiles[index] & 0x7f) == 2) {
				treeTiles++;
			}
		}
		// Without tree tiles there are no perches and no birds.
		if (treeTiles == 0) {
			return;
		}

		// There is one point per corner offset on each tree tile and half as many birds as
		// points, e.g. 4 offsets and 10 tiles give 40 points and 20 birds.
		perchY = new int[(perchX = new int[treeY.length * treeTiles]).length];
		perchCell = new int[perchX.length];
		birdX = new int[birdCount = perchX.length >> 1];
		birdY = new int[birdCount];
		birdState = new byte[birdCount];
		birdAnim = new byte[birdCount];
		birdTimer = new int[birdCount];
		birdTarget = new byte[birdCount];

		int point = 0;
		int tile = gridTiles.length;
		while (--tile >= 0) {
			if ((gridTiles[tile] & 0x7f) == 2) {
				int corner = treeY.length;
				while (--corner >= 0) {
					perchX[point] = tile % 128 * 22 + treeX[corner];
					perchY[point] = (tile >> 7) * 20 + treeY[corner];
					perchCell[point++] = tile;
				}
			}
		}

		int bird = birdCount;
		while (--bird >= 0) {
			// Birds start at a random x across 2816 px, at the height of a random perch.
			birdX[bird] = (nextRandom() & 0xffff) % 2816;
			int target = (nextRandom() & 0xffff) % perchY.length;
			birdY[bird] = perchY[target];
			birdTarget[bird] = (byte) target;
			birdTimer[bird] = 0;
			// The starting direction and wing phase are also random.
			birdState[bird] = (byte) ((nextRandom() & 1) == 0 ? 0 : 1);
			birdAnim[bird] = (byte) (nextRandom() & 0x1f);
		}
	}

	private static void paintPanel(Graphics g) {
		// The start panel of a level. It also drives the demo camera sweep, slides in, waits for
		// select (or half a second in a link game), slides out and sets readyPanelDone.
		if (readyPanelDone) {
			return;
		}

		int demoViewX = viewX;
		if (!menuOverGame) {
			// demoTimer moves 4 per frame and bounces, climbing to 42 * mapWidth then falling
			// back, plus 132. With 10 columns the period is 840, so 500 maps to 472.
			demoViewX = (demoTimer = (demoTimer + 4) % (42 * mapWidth << 1)) < 42 * mapWidth
					? demoTimer + 132
					: (42 * mapWidth << 1) - demoTimer + 132;
		}
		// While the panel is not sliding out, the view follows the sweep at the bottom of the map.
		if (!panelClosing) {
			viewX = demoViewX;
			viewY = 320;
			viewTargetX = viewX;
			viewTargetY = viewY;
		}

		// With a menu open only the sweep runs; the panel appears once the menu closes.
		if (menuOpen) {
			return;
		}

		menuOverGame = false;

		int panelY = 8 + statusLine.getHeight();

		int slideX;
		//Slide the panel in, then keep it until it is dismissed
		if ((slideX = 704 - panelSlide) > 176) {
			panelClosing = false;
			panelSlide += 8;
		} else {
			if (linkActive && !panelClosing) {
				try {
					// The sleep pauses the frame thread itself, so a link game skips the wait for
					// a key.
					Thread.sleep(500L);
					panelClosing = true;
				} catch (Exception e) {
				}
			}
			if (GameMidlet.keyAction == 16 || panelClosing) {
				panelClosing = true;
				panelSlide += 8;
				viewTargetX = unitTable[1134];
				viewTargetY = unitTable[1135];
				// The panel counts as gone once its right edge passes x 0.
				if (slideX + tipsWidth < 0) {
					readyPanelDone = true;
					panelSlide = 0;
					panelClosing = false;
				}
			}
		}

		int titleY = panelY + tipsTextOffsetY;
		g.setClip(0, panelY, 352, tipsHalfHeight << 1);
		int imageX;
		g.drawImage(tipsImage, imageX = slideX - (tipsWidth >> 1), panelY, 0);
		int rowY = panelY + tipsHalfHeight;

		GameMidlet.setFontSet(1);
		if (linkActive) {
			byte[][] lines;
			// linkFlags 1 or 4 selects msgCoop. The last line is the title, and the rest are
			// drawn below it in reverse order.
			GameMidlet.drawBytesCentered((lines = linkFlags != 4 && linkFlags != 1 ? msgVs : msgCoop)[lines.length - 1],
					slideX, titleY, g);
			int textY = titleY + (tipsHalfHeight >> 1);
			GameMidlet.setFontSet(0);
			int i = lines.length - 1;
			while (--i >= 0) {
				g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
				g.drawImage(tipsImage, imageX, rowY - tipsHalfHeight, 0);
				GameMidlet.drawBytesCentered(lines[i], slideX, textY += tipsHalfHeight, g);
			}
		} else {
			// The title is levelLabel plus the stage number, which counts from 1 again in the
			// second series: stage 10 shows 1.
			GameMidlet.drawStringCentered(new StringBuffer(levelLabel).append(
					campaignMode ? currentStage : currentStage - 9).toString(), slideX, titleY, g);
			GameMidlet.setFontSet(0);
			int textY = titleY + (tipsHalfHeight >> 1);

			if (campaignMode) {
				int line = readyLines.length - 1;
				while (--line >= 0) {
					g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
					g.drawImage(tipsImage, imageX, rowY - tipsHalfHeight, 0);
					GameMidlet.drawBytesCentered(readyLines[line], slideX, textY += tipsHalfHeight, g);
				}
			} else {
				int lineY;
				g.setClip(0, lineY = rowY + tipsHalfHeight, 352, tipsHalfHeight);
				g.drawImage(tipsImage, imageX, lineY - tipsHalfHeight, 0);
				GameMidlet.drawBytesCentered(readyLines[0], slideX, textY + tipsHalfHeight, g);
			}
		}
	}

	private static void launchFly(int column, int row, int kind) {
		// Starts a free fly from the side of the map nearer the column, 352 px outside the map,
		// carrying sheet kind for that column and row. With all flies busy nothing happens.
		int slot = flyCount;
		while (--slot >= 0) {
			if (flyDirection[slot] == 0) {
				//Enter from the side closer to the given column
				if (column < mapWidth >> 1) {
					flyDirection[slot] = 1;
					flyX[slot] = -352;
				} else {
					flyDirection[slot] = -1;
					flyX[slot] = 22 * mapWidth + 352;
				}
				flyColumn[slot] = (byte) column;
				flyRow[slot] = (byte) row;
				flyTile[slot] = (byte) kind;
				return;
			}
		}
	}

	public final void hideNotify() {
		// When the canvas is hidden during play, the soft-key bit is set so the next update opens
		// the menu. A linked partner is sent byte -1, which it shows as a pause.
		if (!menuOpen && readyPanelDone) {
			GameMidlet.keyAction = 32;
		}
		if (linkActive) {
			sendPing();
		}
	}


   /**
    * Runs once per frame. It dispatches on menuState, reads GameMidlet.keyAction, updates cursors
    * and menuState, then draws a title and rows. A menuState change shows from the next frame on.
    * Nothing is drawn during play, while the menu is closed.
    */
   private static void paintMenu(Graphics g) {
      if (!menuOpen && readyPanelDone) {
         return;
      }
      // Titles use font 1; the rows switch fonts for the highlight.
      GameMidlet.setFontSet(1);
      switch(menuState) {
      case 0: {
         if (menuOpen) {
            switch(GameMidlet.keyAction) {
            case 1:
            case 4:
               SoundManager.playTrack(0);
               resetInput();
               // Up wraps from the first entry to the last one that can be chosen: msgMenu.length
               // - 2 with a game running, msgMenu.length - 3 without.
               menuIndex = menuIndex > 0 ? menuIndex - 1 : msgMenu.length - (menuOverGame ? 2 : 3);
               break;
            case 2:
            case 8:
               SoundManager.playTrack(0);
               resetInput();
               menuIndex = menuIndex < msgMenu.length - (menuOverGame ? 2 : 3) ? menuIndex + 1 : 0;
               break;
            case 16:
               SoundManager.playTrack(0);
               resetInput();
               // the first entry only exists while a game is running
               switch(menuIndex + (menuOverGame ? 0 : 1)) {
               case 0:
                  // Resume: the menu closes and play continues without the start panel.
                  menuIndex = 0;
                  menuOpen = false;
                  readyPanelDone = true;
                  // Within this method, linkActive is set only by the entry opening state 16 and
                  // cleared by the one opening state 5.
                  if (linkActive && !BluetoothLink.waitConnected()) {
                     handlePartnerLeft();
                  }
                  break;
               case 1:
                  // Case 1 opens the new-game choice (state 5) and ends any link game first.
                  menuOverGame = false;
                  menuState = 5;
                  linkActive = false;
                  resetState();
                  sendDisconnect();
                  break;
               case 2:
                  menuOverGame = false;
                  menuState = 16;
                  sendDisconnect();
                  resetState();
                  linkActive = true;
                  // the parts of the game messages: state bits, position, commands, units, frame
                  // time
                  outgoingParts[0] = new byte[1];
                  outgoingParts[1] = new byte[6];
                  outgoingParts[2] = outgoingParts[3] = emptyData;
                  outgoingParts[4] = new byte[2];
                  break;
               case 3:
                  menuState = 4;
                  break;
               case 4:
                  // Toggles and saves the details setting; applySettings then updates the menu row
                  // and the tile clip heights.
                  RecordStorage.putRecord("details", (showDetails = !showDetails) ? new byte[]{1} : new byte[]{0});
                  RecordStorage.saveRecords();
                  applySettings();
                  break;
               case 5:
                  // Steps the sound setting down, using SoundManager.soundMode below 0. With
                  // soundIndex 2 music plays again, the level tune or the menu tune.
                  SoundManager.setSound(--SoundManager.soundIndex < 0 ? SoundManager.soundMode : SoundManager.soundIndex);
                  applySettings();
                  if (SoundManager.soundIndex == 2) {
                     if (menuOverGame && currentStage != 0) {
                        SoundManager.playMusic("game." + (nextRandom() & 1));
                     } else {
                        SoundManager.playMusic("menu");
                     }
                  } else {
                     SoundManager.stopMusic();
                  }
                  break;
               case 6:
                  menuState = 2;
                  break;
               case 7:
                  menuState = 1;
                  break;
               case 8:
                  menuState = 3;
                  break;
               default:
                  break;
               }
               break;
            case 32:
               SoundManager.playTrack(0);
               resetInput();
               // The soft key resumes a running game; on the title menu it opens the exit dialog.
               if (menuOverGame) {
                  menuOpen = false;
                  readyPanelDone = true;
               } else {
                  menuState = 3;
               }
               break;
            default:
               break;
            }
         }

         // The menu tune starts when the menu is not over a game and the tune is not already
         // playing.
         if (!menuOverGame && !SoundManager.isPlaying("menu")) {
            SoundManager.playMusic("menu");
         }

         // Adding 1056, three widths of the 352-pixel clip, moves the panel and text past the
         // right edge while the game is over.
         int shift = gameOver ? 1056 : 0;
         // (416 - rows * tipsHalfHeight) / 2 centres the block vertically. With 10 rows of 30 this
         // gives 58.
         int top = 416 - msgMenu.length * tipsHalfHeight >> 1;
         // The panel slides with panelSlide, so it leaves together with the game-over panel.
         int bgX = (352 - tipsWidth >> 1) - panelSlide + shift;
         int titleY = top + tipsTextOffsetY;
         int textX = 176 - panelSlide + shift;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgMenu[msgMenu.length - 1], textX, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         // Rows run from the end of the array to index 0, so element 0 is the bottom line. Without
         // a game running, the entry just below the title is skipped. index counts rows from the
         // top and is compared with menuIndex.
         int row = menuOverGame ? msgMenu.length - 1 : msgMenu.length - 2;
         int index = 0;

         while(--row >= 0) {
            // Each row clips a strip one row high but draws the panel one row higher, so every row
            // shows the same second strip of tipsImage, while the title area shows its
            // first two strips.
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            // The font switches per row so that only the row at menuIndex uses font 1.
            GameMidlet.setFontSet(index++ == menuIndex ? 1 : 0);
            GameMidlet.drawBytesCentered(msgMenu[row], textX, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 1: {
         returnToMenuOnKey();
         // The same layout as the main menu, but it does not slide.
         int top = 416 - msgAbout.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgAbout[msgAbout.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msgAbout.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.drawBytesCentered(msgAbout[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 2: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 4:
            // Up scrolls only while helpScroll is above 0, and it takes the key only when it
            // scrolls.
            if (helpScroll > 0) {
               helpScroll--;
               resetInput();
            }
            break;
         case 2:
         case 8:
            // helpScroll stops at msgHelp.length - 10, the point where firstRow reaches 0.
            if (helpScroll < msgHelp.length - 9 - 1) {
               helpScroll++;
               resetInput();
            }
            break;
         case 16:
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            helpScroll = 0;
            menuState = 0;
            break;
         default:
            break;
         }

         // nine visible lines, scrolled by helpScroll
         int top = 416 - 9 * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgHelp[msgHelp.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         // Lines firstRow+8 down to firstRow are shown. With 20 frames, firstRow runs from 10 at
         // helpScroll 0 to 0 at helpScroll 10.
         int firstRow = msgHelp.length - 1 - 9 - helpScroll;
         GameMidlet.setFontSet(0);
         int row = 9;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.drawBytesCentered(msgHelp[row + firstRow], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 3: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            exitCursor ^= -1;
            break;
         case 16:
            // Select exits only on the fourth line (exitCursor 0). Otherwise it falls through to
            // the cancel branch below.
            if (exitCursor == 0) {
               exitFlag = true;
               break;
            }
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            exitCursor = -1;
            menuState = 0;
            break;
         default:
            break;
         }

         int top = 416 - msgExit.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgExit[msgExit.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msgExit.length - 1;
         // The first three lines drawn get indices -3 to -1 and are never highlighted. Only the
         // fourth and fifth lines follow exitCursor.
         int index = -3;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.setFontSet(index++ == (exitCursor & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(msgExit[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 4: {
         returnToMenuOnKey();
         int shift = gameOver ? 1056 : 0;
         // One row per stored score plus the title, so 11 bands.
         int top = 416 - (highNames.length + 1) * tipsHalfHeight >> 1;
         int bgX = (352 - tipsWidth >> 1) - panelSlide + shift;
         int titleY = top + tipsTextOffsetY;
         int textX = 176 - panelSlide + shift;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         int row = highNames.length;
         GameMidlet.drawBytesCentered(msgHigh, textX, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            // Each line joins highNames[row] and highScores[row] with three spaces, so highScores
            // needs an entry for every row drawn.
            GameMidlet.drawStringCentered((new StringBuffer(highNames[row])).append("   ").append(highScores[row]).toString(), textX, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 5: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            // Any direction key flips the cursor between the two choices.
            newGameCursor ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            // Only the first line (newGameCursor 0) leads to loadLevel(1) in state 6.
            campaignMode = newGameCursor == 0;
            menuState = 6;
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            menuState = 0;
            break;
         default:
            break;
         }

         int top = 416 - msgNew.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgNew[msgNew.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msgNew.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.setFontSet(index++ == (newGameCursor & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(msgNew[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 6: {
         if (menuOpen) {
            switch(GameMidlet.keyAction) {
            case 1:
            case 2:
            case 4:
            case 8:
               SoundManager.playTrack(0);
               resetInput();
               difficultyCursor ^= -1;
               break;
            case 16:
               SoundManager.playTrack(0);
               resetInput();
               // The top row (difficultyCursor 0) picks hardHealth, the other picks normalHealth.
               spawnHealth = difficultyCursor == 0 ? hardHealth : normalHealth;
               // With more than one level unlocked, campaign goes through the level list; with a
               // single level it starts level 1 at once.
               if (campaignMode && unlockedLevels > 1) {
                  // the levels reached so far are offered in the level select
                  unitTable[1139] = 100;
                  playerStats[6] = 0;
                  menuState = 7;
               } else if (campaignMode) {
                  menuIndex = 0;
                  menuOpen = false;
                  // Both starts reset unitTable[1139] and playerStats[6] before loadLevel. The first choice
                  // in state 5 loads level 1, the second loads level 10.
                  unitTable[1139] = 100;
                  playerStats[6] = 0;
                  readyPanelDone = false;
                  loadLevel(1);
               } else {
                  menuIndex = 0;
                  menuOpen = false;
                  unitTable[1139] = 100;
                  playerStats[6] = 0;
                  readyPanelDone = false;
                  loadLevel(10);
               }
               break;
            case 32:
               SoundManager.playTrack(0);
               resetInput();
               menuState = 5;
               break;
            default:
               break;
            }
         }

         int shift = gameOver ? 1056 : 0;
         // The type screen reserves one band more than its lines.
         int top = 416 - (msgType.length + 1) * tipsHalfHeight >> 1;
         int bgX = (352 - tipsWidth >> 1) - panelSlide + shift;
         int titleY = top + tipsTextOffsetY;
         int textX = 176 - panelSlide + shift;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgType[msgType.length - 1], textX, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msgType.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.setFontSet(index++ == (difficultyCursor & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(msgType[row], textX, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 7: {
         if (menuOpen) {
            switch(GameMidlet.keyAction) {
            case 1:
            case 4:
               SoundManager.playTrack(0);
               resetInput();
               // Up wraps from the first level to the last unlocked one.
               if (--levelCursor < 0) {
                  levelCursor = unlockedLevels - 1;
               }
               break;
            case 2:
            case 8:
               SoundManager.playTrack(0);
               resetInput();
               // unlockedLevels must be at least 1 here, or the modulo throws.
               levelCursor = ++levelCursor % unlockedLevels;
               break;
            case 16:
               SoundManager.playTrack(0);
               resetInput();
               menuIndex = 0;
               menuOpen = false;
               readyPanelDone = false;
               // Row n (cursor n - 1) loads level n, and enemyCount is set to 1 afterwards, so one
               // kill opens the marker.
               loadLevel(levelCursor + 1);
               enemyCount = 1;
               break;
            case 32:
               SoundManager.playTrack(0);
               resetInput();
               menuState = 6;
               break;
            default:
               break;
            }
         }

         // enemyCount is forced to 1 on every frame of this screen.
         enemyCount = 1;
         int shift = gameOver ? 1056 : 0;
         // The panel grows with unlockedLevels, one band per level.
         int top = 416 - (unlockedLevels + 1) * tipsHalfHeight >> 1;
         int bgX = (352 - tipsWidth >> 1) - panelSlide + shift;
         int titleY = top + tipsTextOffsetY;
         int textX = 176 - panelSlide + shift;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         // The title reuses the first line of the "new" text.
         GameMidlet.drawBytesCentered(msgNew[0], textX, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = unlockedLevels;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.setFontSet(index++ == levelCursor ? 1 : 0);
            // index is already incremented, so labels run 1 to unlockedLevels. The top row, cursor 0,
            // reads 1, matching loadLevel(levelCursor + 1).
            GameMidlet.drawStringCentered((new StringBuffer(levelLabel)).append(index).toString(), textX, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 8: {
         int shift = gameOver ? 1056 : 0;
         int top = 416 - (msgScore.length + 1) * tipsHalfHeight >> 1;
         int bgX = (352 - tipsWidth >> 1) - panelSlide + shift;
         int titleY = top + tipsTextOffsetY;
         int textX = 176 - panelSlide + shift;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         int row = msgScore.length - 1;
         GameMidlet.drawBytesCentered(msgScore[row], textX, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.drawBytesCentered(msgScore[row], textX, lineY += tipsHalfHeight, g);
         }

         int editY;
         g.setClip(0, editY = rowY + tipsHalfHeight, 352, tipsHalfHeight);
         g.drawImage(tipsImage, bgX, editY - tipsHalfHeight, 0);
         // The name being edited is drawn in an extra band below the text.
         GameMidlet.drawStringCentered(inputBuffer.toString(), textX, lineY + tipsHalfHeight, g);
         // blink the character under the cursor
         inputBuffer.setCharAt(inputIndex, (System.currentTimeMillis() & 512L) == 0L ? inputChar : ' ');
         switch(GameMidlet.keyAction) {
         case 1:
            resetInput();
            // Up steps the letter back with A wrapping to Z; down steps forward with Z wrapping to
            // A.
            inputBuffer.setCharAt(inputIndex, inputChar = (char)(inputChar == 'A' ? 'Z' : inputChar - 1));
            return;
         case 2:
            resetInput();
            inputBuffer.setCharAt(inputIndex, inputChar = (char)(inputChar == 'Z' ? 'A' : inputChar + 1));
            return;
         case 4:
            // Left and right move the cursor, storing the current letter first so the blink does
            // not leave a space behind.
            if (inputIndex > 0) {
               SoundManager.playTrack(0);
               resetInput();
               inputBuffer.setCharAt(inputIndex, inputChar);
               inputChar = inputBuffer.charAt(--inputIndex);
               return;
            }
            break;
         case 8:
            if (inputIndex < inputBuffer.length() - 1) {
               SoundManager.playTrack(0);
               resetInput();
               inputBuffer.setCharAt(inputIndex, inputChar);
               inputChar = inputBuffer.charAt(++inputIndex);
               return;
            }
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            // Select moves right until the last position and then stores the score.
            if (inputIndex < inputBuffer.length() - 1) {
               inputBuffer.setCharAt(inputIndex, inputChar);
               inputChar = inputBuffer.charAt(++inputIndex);
               return;
            }

            // On the last position, select stores the name with playerStats[6] as its score and opens
            // the list in state 4.
            inputBuffer.setCharAt(inputIndex, inputChar);
            insertScore(inputBuffer.toString(), playerStats[6]);
            // inputBuffer must be created again before state 8 is entered, because this case reads
            // it on every frame.
            inputBuffer = null;
            menuState = 4;
            break;
         default:
            break;
         }

         return;
      }
      case 9: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            hostJoinCursor ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            linkFlags = 0;
            // Row 1 or link mode 2 creates BluetoothLink(1, 2) and waits in state 10. Row 0 first
            // chooses co-op or versus in state 11.
            if (hostJoinCursor != 0 || linkMode == 2) {
               new BluetoothLink(1, 2);
               menuState = 10;
            } else {
               menuState = 11;
            }
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            menuState = 16;
            break;
         default:
            break;
         }

         int top = 416 - msgMulti.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgMulti[msgMulti.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msgMulti.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.setFontSet(index++ == (hostJoinCursor & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(msgMulti[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 10: {
         // The Back command is added only once, and only in link mode 1.
         if (backCommand == null && linkMode == 1) {
            backCommand = new Command("Back", Command.BACK, 1);
            ((Displayable)GameMidlet.screen).addCommand(backCommand);
         }

         byte[][] rows = msgConn;
         int shift = gameOver ? 1056 : 0;
         int top = 416 - (rows.length + 1) * tipsHalfHeight >> 1;
         int bgX = (352 - tipsWidth >> 1) - panelSlide + shift;
         int titleY = top + tipsTextOffsetY;
         int textX = 176 - panelSlide + shift;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(rows[rows.length - 1], textX, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         if (linkMode == 2) {
            // upper half of the lines before the link is ready, lower half after
            int row;
            // Before the link is ready, the upper half of msgOpenConn is shown; after, the
            // lower half. With 6 lines this is 5..3, then 2..0. With 7 lines it is 6..3, then
            // 3..0, so the middle line appears in both.
            int lastRow = (row = msgOpenConn.length) >> 1;
            if (BluetoothLink.connStatus > 0) {
               row -= lastRow;
               lastRow = 0;
            }

            while(--row >= lastRow) {
               g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
               g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
               GameMidlet.drawBytesCentered(msgOpenConn[row], textX, lineY += tipsHalfHeight, g);
            }
         } else {
            int row = rows.length - 1;

            while(--row >= 0) {
               g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
               g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
               GameMidlet.drawBytesCentered(rows[row], textX, lineY += tipsHalfHeight, g);
            }
         }

         // Each frame of this screen polls the link, and the game starts from there once it
         // connects.
         handleServerReply();
         return;
      }
      case 11: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            coopVsCursor ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            if (linkMode == 1) {
               new BluetoothLink(1, 1);
            }

            // Row 0 chooses co-op (linkFlags 4, with campaign rules) and row 1 versus (8).
            linkFlags = coopVsCursor == 0 ? 4 : 8;
            campaignMode = coopVsCursor == 0;
            menuState = 10;
            menuState = linkMode == 2 ? 17 : 10;
            // The room name starts as ":::" the first time and keeps its letters afterwards.
            if (nameBuffer == null) {
               nameBuffer = new StringBuffer(":::");
            }

            nameCursor = 0;
            nameChar = nameBuffer.charAt(nameCursor);
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            if (linkMode == 1) {
               menuState = 9;
               break;
            }
            menuState = 16;
            break;
         default:
            break;
         }

         int top = 416 - txt_mode.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(txt_mode[txt_mode.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = txt_mode.length - 1;
         // The title slot of txt_mode is replaced in place: msg_mtype[0] in mode 2,
         // msg_mtype[1] otherwise. The array keeps that entry after this screen is left.
         txt_mode[row] = linkMode == 2 ? msg_mtype[0] : msg_mtype[1];
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.setFontSet(index++ == (coopVsCursor & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(txt_mode[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 12: {
         // The soft key on the pause dialog gives up the link game.
         if (GameMidlet.keyAction == 32) {
            finishAndSend();
         }

         int top = 416 - txt_pause.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(txt_pause[txt_pause.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = txt_pause.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.drawBytesCentered(txt_pause[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 14: {
         int top = 416 - msg_left.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msg_left[msg_left.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msg_left.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.drawBytesCentered(msg_left[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 15: {
         int top = 416 - msgProblem.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgProblem[msgProblem.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msgProblem.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.drawBytesCentered(msgProblem[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 16: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            linkTypeCursor ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            roomNumber = 0;
            linkFlags = 0;
            // Row 0 selects link mode 1 and row 1 mode 2; mode 2 goes straight to the co-op or
            // versus choice.
            linkMode = linkTypeCursor == 0 ? 1 : 2;
            menuState = linkMode == 2 ? 11 : 9;
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            menuState = 0;
            break;
         default:
            break;
         }

         int top = 416 - msg_mtype.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msg_mtype[msg_mtype.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msg_mtype.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.setFontSet(index++ == (linkTypeCursor & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(msg_mtype[row], 176, lineY += tipsHalfHeight, g);
         }

         return;
      }
      case 17: {
         // blink the character under the cursor
         nameBuffer.setCharAt(nameCursor, (System.currentTimeMillis() & 512L) == 0L ? nameChar : ' ');
         switch(GameMidlet.keyAction) {
         // Letters cycle A to Z, then ':', then back to A.
         case 1:
            resetInput();
            if (nameChar == ':') {
               nameChar = 'Z';
            } else if (nameChar == 'A') {
               nameChar = ':';
            } else {
               nameChar--;
            }

            nameBuffer.setCharAt(nameCursor, nameChar);
            break;
         case 2:
            resetInput();
            if (nameChar == ':') {
               nameChar = 'A';
            } else if (nameChar == 'Z') {
               nameChar = ':';
            } else {
               nameChar++;
            }

            nameBuffer.setCharAt(nameCursor, nameChar);
            break;
         case 4:
            if (nameCursor > 0) {
               SoundManager.playTrack(0);
               resetInput();
               nameBuffer.setCharAt(nameCursor, nameChar);
               nameChar = nameBuffer.charAt(--nameCursor);
            }
            break;
         case 8:
            if (nameCursor < nameBuffer.length() - 1) {
               SoundManager.playTrack(0);
               resetInput();
               nameBuffer.setCharAt(nameCursor, nameChar);
               nameChar = nameBuffer.charAt(++nameCursor);
            }
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            nameBuffer.setCharAt(nameCursor, nameChar);
            menuState = 10;
            // The sent name gets "-COOP" when state 11 chose linkFlags 4, otherwise "-VS", e.g.
            // "ABC-VS".
            new BluetoothLink(2, nameBuffer.toString() + (linkFlags == 4 ? "-COOP" : "-VS"));
            break;
         case 32:
            nameBuffer.setCharAt(nameCursor, nameChar);
            SoundManager.playTrack(0);
            resetInput();
            menuState = 11;
            break;
         default:
            break;
         }

         int top = 416 - msgRoom.length * tipsHalfHeight >> 1;
         int bgX = 352 - tipsWidth >> 1;
         int titleY = top + tipsTextOffsetY;
         g.setClip(0, top, 352, tipsHalfHeight << 1);
         g.drawImage(tipsImage, bgX, top, 0);
         int rowY = top + tipsHalfHeight;
         GameMidlet.drawBytesCentered(msgRoom[msgRoom.length - 1], 176, titleY, g);
         int lineY = titleY + (tipsHalfHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = msgRoom.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += tipsHalfHeight, 352, tipsHalfHeight);
            g.drawImage(tipsImage, bgX, rowY - tipsHalfHeight, 0);
            GameMidlet.drawBytesCentered(msgRoom[row], 176, lineY += tipsHalfHeight, g);
         }

         GameMidlet.setFontSet(1);
         int nameY;
         // The name is drawn in an extra highlighted row below msgRoom.
         g.setClip(0, nameY = rowY + tipsHalfHeight, 352, tipsHalfHeight);
         g.drawImage(tipsImage, bgX, nameY - tipsHalfHeight, 0);
         // The name row always uses font 1.
         GameMidlet.drawStringCentered(nameBuffer.toString(), 176, lineY + tipsHalfHeight, g);
         return;
      }
      default:
         return;
      }
   }


    private static void handleServerReply() {
        // Called each frame on the connecting screen. Once the link reports connected, the mode
        // byte is exchanged and the level starts; otherwise only the soft key is handled, which
        // cancels back.
        if (!menuOpen) {
            return;
        }

        if (BluetoothLink.waitConnected() && menuOpen) {
            try {
                Thread.sleep(50L);

                // The two-byte message carries linkFlags and a 0.
                BluetoothLink.send(new byte[]{
                    (byte) linkFlags,
                    0
                });
                long deadline = 10000 + System.currentTimeMillis();

                // Wait up to ten seconds for the two-byte reply of the other side
                byte[] data;
                do {
                    if (deadline < System.currentTimeMillis()) {
                        throw new Exception();
                    }
                } while ((data = BluetoothLink.receiveWithTimeout(10000L)).length != 2);
                if (data == null) {
                    throw new Exception();
                }
                // In mode 2 the local linkFlags wins over the received byte.
                if (linkMode == 2) {
                    data[0] = (byte) linkFlags;
                }
                // The client takes its linkFlags from the byte received: 4 gives 1, anything
                // else gives 2.
                if (!BluetoothLink.isServerMode()) {
                    linkFlags = data[0] == 4 ? 1 : 2;
                    campaignMode = data[0] == 4;
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLink.disconnect();
                return;
            }

            SoundManager.playTrack(0);
            resetInput();
            menuIndex = 0;
            menuOpen = false;
            // the commands the title level appended while the link was made are not sent
            outgoingParts[2] = emptyData;
            // Both players start at health 100 with no score.
            unitTable[1139] = 100;
            unitTable[1130] = 100;
            // The difficulty last chosen in state 6 also applies to link games.
            spawnHealth = difficultyCursor == 0 ? hardHealth : normalHealth;
            playerStats[6] = 0;
            readyPanelDone = false;
            // Versus (bits 2 or 8) plays level 20; co-op starts at level 1.
            if ((linkFlags & 10) != 0) {
                loadLevel(20);
                return;
            }
            loadLevel(1);
            return;
        }

        switch (GameMidlet.keyAction) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                return;

            case 32:
                SoundManager.playTrack(0);
                // A side with no 4 or 8 came from the host or join choice and returns there;
                // otherwise it returns to the mode choice, or to the name screen in mode 2.
                menuState = (linkFlags & 12) == 0 ? 9 : 11;
                if (linkMode == 2) {
                    menuState = 17;
                }

                sendDisconnect();
                resetInput();
                return;

            default:
                return;
        }
    }

    private static void applySettings() {
        // Writes the sound and details labels into menu rows 3 and 4 and picks the land clip
        // heights. Call it after either setting changes.
        msgMenu[3] = msgOnOff[SoundManager.soundIndex];
        msgMenu[4] = showDetails ? msgDetails[0] : msgDetails[1];
        landClipHeight = showDetails ? landFrameHeight : landNegOffsetY;
        System.gc();
    }

    private static void returnToMenuOnKey() {
        // Select or the soft key returns to the main menu.
        if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32) {
            SoundManager.playTrack(0);
            resetInput();
            menuState = 0;
        }
    }

    private static void loadScores() {
        // Reads records score0 to score9: 3 name bytes, then a 4-byte big-endian score. Any
        // failure rewrites the whole default table.
        try {
            int i = 10;

            while(--i >= 0) {
                byte[] record = RecordStorage.getRecord(new StringBuffer("score").append(i).toString());
                highNames[i] = new String(record, 0, "AAA".length());
                highScores[i] = String.valueOf((record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255);
            }
        } catch (Exception e) {
            // No stored table yet: write the default one
            int i = 10;

            while(--i >= 0) {
                // Defaults rise with the index: entry 0 holds 1000 and entry 9 holds 10000, so
                // index 0 is the lowest score.
                int score = (i + 1) * 1000;
                int len = "AAA".length();
                byte[] buffer = new byte[len + 4];

                while(--len >= 0) {
                    buffer[len] = (byte)"AAA".charAt(len);
                }

                buffer[3] = (byte)(score >> 24);
                buffer[4] = (byte)(score >> 16);
                buffer[5] = (byte)(score >> 8);
                buffer[6] = (byte)score;
                RecordStorage.putRecord(new StringBuffer("score").append(i).toString(), buffer);
                highNames[i] = "AAA";
                highScores[i] = String.valueOf(score);
            }

            RecordStorage.saveRecords();
        }
    }

    private static void insertScore(String name, int score) {
        // Inserts into the ascending table. For example, 3500 into 1000..10000 shifts 2000 and
        // 3000 down one place, drops 1000, stores 3500 at index 2, and then rewrites all ten
        // records.
        int i = 10;
        int position = 0;

        // Shift lower entries down until the new score's place is found; the first pass fails on index -1
        do {
            try {
                highNames[position - 1] = highNames[position];
                highScores[position - 1] = highScores[position];
            } catch (Exception ignored) {
            }
        } while(++position < i && score >= Integer.parseInt(highScores[position]));

        highNames[--position] = name;
        highScores[position] = String.valueOf(score);

        int index = 10;
        while (--index >= 0) {
            // Names are written one byte per char, at 3 chars per name.
            int len = highNames[index].length();
            byte[] buffer = new byte[len + 4];

            while(--len >= 0) {
                buffer[len] = (byte)highNames[index].charAt(len);
            }

            int entryScore = Integer.parseInt(highScores[index]);
            buffer[3] = (byte)(entryScore >> 24);
            buffer[4] = (byte)(entryScore >> 16);
            buffer[5] = (byte)(entryScore >> 8);
            buffer[6] = (byte)entryScore;
            RecordStorage.putRecord(new StringBuffer("score").append(index).toString(), buffer);
        }

        RecordStorage.saveRecords();
    }

    private static void exchangeGameState() {
        // Replay the commands received from the other side
        if (incomingParts != null) {
            // Part 2 is the opcode list the partner queued; each opcode byte is followed by its
            // operand bytes.
            byte[] data = incomingParts[2];
            int len = data.length;
            int j = 0;

            while(j < len) {
                byte opcode = data[j++];
                // An unknown opcode, or one without enough operand bytes left, stops the replay.
                if (opcode < 0 || opcode >= operandLengths.length || len - j < operandLengths[opcode]) {
                    break;
                }
                command:
                switch(opcode) {
                    case 0: {
                        // Opcode 0 kills the given record if it is alive and not already dying.
                        int slot = (data[j] & 255) * 9;
                        if (slot + 9 <= unitTable.length && unitTable[slot + 5] > 0 && (unitTable[slot + 6] & 512) == 0) {
                            unitTable[slot + 6] = 512;
                            unitTable[slot + 5] = 1;
                            unitTable[slot + 4] = unitTable[slot + 3] == 4 ? 0 : 63;
                        }

                        // This runs even when the check above skipped the record. It sets
                        // versusResult to 0 if the local player at 1134 is also downed.
                        if (slot == 1125 && (linkFlags & 10) != 0) {
                            // A versus game ends when the partner reports its own death as record
                            // 1125.
                            versusResult = (unitTable[1140] & 512) != 0 ? 0 : 1;
                            gameOver = true;
                        }
                        break;
                    }
                    case 1: {
                        // Opcode 1 replays the partner's pickup on partnerStats and frees the same
                        // slot.
                        int i = data[j] & 255;
                        applyEntityAction(partnerStats, data[j + 1] & 255, i);
                        break;
                    }
                    case 3:
                        // Opcode 3 rebuilds the packed spawn word in eventList[1] and spawns it.
                        eventList[1] = data[j] & 255 | (data[j + 1] & 255) << 8 | (data[j + 2] & 255) << 16;
                        spawnUnit(0);
                        break;
                    case 4: {
                        // Opcode 4 places an item only in an empty cell, with the type byte the
                        // sender stored.
                        int cell = data[j] & 255 | (data[j + 1] & 255) << 8;
                        int sprite = data[j + 2] & 255;
                        if (cell < gridEntities.length && gridEntities[cell] == 0) {
                            int freeSlot = 32;

                            do {
                                if (--freeSlot < 0) {
                                    break command;
                                }
                            } while(entitySlots[freeSlot] != 0);

                            // gridEntities stores the slot plus one, so 0 can mean an empty cell.
                            gridEntities[cell] = (byte)(freeSlot + 1);
                            entityCells[freeSlot] = cell;
                            entitySlots[freeSlot] = 32768 | sprite;
                        }
                        break;
                    }
                    case 5:
                        launchFly(data[j] & 255, data[j + 1] & 255, data[j + 2] & 255);
                        break;
                    case 6:
                        // Opcode 6 spawns the enemy shot with the sender's position, direction and
                        // type, at strength 0.
                        spawnBullet(data[j] & 255 | (data[j + 1] & 255) << 8, data[j + 2] & 255 | (data[j + 3] & 255) << 8, data[j + 4] & 255, data[j + 5] & 255, 0);
                        break;
                    case 7:
                        // Opcode 7 shows the web on the partner for 64 frames.
                        partnerWebTimer = 64;
                        break;
                    case 8: {
                        // Opcode 8 breaks a tile the partner broke, read low byte first.
                        int tile = data[j] & 255 | (data[j + 1] & 255) << 8;
                        if (tile >= gridTiles.length) {
                            break;
                        }
                        // Only types 0 to 7 are released, which also keeps the index inside the
                        // eight entries of tileBreakEffects.
                        int tileType = gridTiles[tile] & 127;
                        if (tileType <= 7) {
                            addEffect(tile % 128 * 22, tile / 128 * 20, tileBreakEffects[tileType]);
                            destroyTile(tile);
                        }
                        break;
                    }
                    default:
                        break;
                }

                j += operandLengths[opcode];
            }
        }

        // Pack the live entities near the player, 17 bytes each
        if ((linkFlags & 12) != 0) {
            // The window is 264 px (12 cells) on each side of the partner; records that are dying
            // or entering (0x300) are left out.
            int partnerX = unitTable[1125];
            int minX = partnerX - 264;
            int maxX = partnerX + 264;
            int count = 0;
            // Starting from 1125 skips both player records.
            int slot = 1125;

            while(true) {
                slot -= 9;
                if (slot < 0) {
                    break;
                }
                int x = unitTable[slot];
                if (unitTable[slot + 5] > 0 && (unitTable[slot + 6] & 768) == 0 && x > minX && x < maxX) {
                    ++count;
                }
            }

            // The record count is found first so that the part can be allocated at its exact size.
            byte[] entities = outgoingParts[3] = new byte[count * 17];
            if (count > 0) {
                int offset = 0;
                int index = 1125;

                while(true) {
                    index -= 9;
                    if (index < 0) {
                        break;
                    }
                    int x = unitTable[index];
                    if (unitTable[index + 5] > 0 && (unitTable[index + 6] & 768) == 0 && x > minX && x < maxX) {
                        // The byte layout matches what applyPartner reads.
                        entities[offset] = (byte)(index / 9);
                        entities[offset + 1] = (byte)x;
                        entities[offset + 2] = (byte)(x >> 8);
                        int y = unitTable[index + 1];
                        entities[offset + 3] = (byte)y;
                        entities[offset + 4] = (byte)(y >> 8);
                        int entityFlags = unitTable[index + 6];
                        entities[offset + 5] = (byte)entityFlags;
                        entities[offset + 6] = (byte)(entityFlags >> 8);
                        entities[offset + 7] = (byte)(entityFlags >> 16);
                        entities[offset + 8] = (byte)(entityFlags >> 24);
                        entities[offset + 9] = (byte)unitTable[index + 2];
                        entities[offset + 10] = (byte)unitTable[index + 3];
                        int value = unitTable[index + 4];
                        entities[offset + 11] = (byte)value;
                        entities[offset + 12] = (byte)(value >> 8);
                        entities[offset + 13] = (byte)(value >> 16);
                        entities[offset + 14] = (byte)(value >> 24);
                        entities[offset + 15] = (byte)unitTable[index + 7];
                        entities[offset + 16] = (byte)unitTable[index + 8];
                        offset += 17;
                    }
                }
            }
        }

        // Part 4 carries the frame time, low byte first.
        outgoingParts[4][0] = (byte)linkFrameTime;
        outgoingParts[4][1] = (byte)(linkFrameTime >> 8);

        // Message layout: total length, part count, then each part as length and bytes, last part first
        byte[][] packs = outgoingParts;
        int partCount = packs.length;
        // Three header bytes plus 2 length bytes per part; with parts of 1, 6, 0, 0 and 2 bytes
        // the total is 3 + 10 + 9 = 22.
        int total = 3 + (partCount << 1);
        int part = partCount;
        while (--part >= 0) {
            total += packs[part].length;
        }

        byte[] message = new byte[total];
        // The total is written low byte first, and updateLink starts reading at byte 2.
        message[0] = (byte)total;
        message[1] = (byte)(total >> 8);
        message[2] = (byte)partCount;
        int offset = 3;
        int index = partCount;

        while(--index >= 0) {
            int partLength = packs[index].length;
            message[offset++] = (byte)partLength;
            message[offset++] = (byte)(partLength >> 8);
            System.arraycopy(packs[index], 0, message, offset, partLength);
            offset += partLength;
        }

        BluetoothLink.send(message);
        // The queue is emptied after sending, so each opcode goes out once.
        outgoingParts[2] = emptyData;
        // The position part is filled after sending, so each message carries the position from the
        // previous call.
        byte[] position = outgoingParts[1];
        position[0] = (byte)unitTable[1134];
        position[1] = (byte)(unitTable[1134] >> 8);
        position[2] = (byte)unitTable[1135];
        position[3] = (byte)(unitTable[1135] >> 8);
        position[4] = (byte)unitTable[1136];
        position[5] = (byte)enemyCount;
        framesSinceSend = 0;
    }

    private static void handlePartnerLeft() {
        // unitTable[1139] is player one's health. finishAndSend runs whether or not the state changes.
        if (unitTable[1139] > 1 && !gameOver) {
            showLinkDialog = true;
            menuState = 14;
        }

        finishAndSend();
    }

    private static void requestEndGame() {
        // A link failure during play shows the problem dialog (state 15); after game over the link
        // just closes.
        if (!gameOver) {
            showLinkDialog = true;
            menuState = 15;
        } else {
            finishAndSend();
        }
    }

    private static void finishAndSend() {
        // Closes the link and falls back to the menu in the game-over state.
        sendDisconnect();
        linkActive = false;
        gameOver = true;
        menuOpen = true;
    }

    private static void sendDisconnect() {
        // Sends byte -2 and waits a second for it to go out before disconnecting; errors are
        // ignored.
        try {
            if (BluetoothLink.waitConnected()) {
                Thread.sleep(50L);
                BluetoothLink.send(new byte[]{-2});
                Thread.sleep(1000L);
            }

            BluetoothLink.disconnect();
        } catch (Exception e) {
        }
    }

    private static void sendPing() {
        // Sends byte -1, which the partner handles by showing the pause dialog.
        try {
            if (BluetoothLink.waitConnected()) {
                Thread.sleep(50L);
                BluetoothLink.send(new byte[]{-1});
            }
        } catch (Exception e) {
        }
    }

    /**
     * levelDoneSent makes byte -3 go out at most once. It is set even when no link is connected.
     */
    private static void sendNotifyPacket() {
        try {
            if (levelDoneSent) {
                return;
            }

            levelDoneSent = true;
            if (BluetoothLink.waitConnected()) {
                Thread.sleep(50L);
                BluetoothLink.send(new byte[]{-3});
            }
        } catch (Exception e) {
        }
    }

    private static void completeLevel() {
        // levelComplete makes paintTransition draw the panel from the next paint on.
        if (!levelDoneSent) {
            sendNotifyPacket();
        }

        levelComplete = true;
        gameOver = false;
    }

    /**
     * Appends the opcode followed by its operandLengths[opcode] operand bytes from operandBuffer, in the
     * form exchangeGameState replays. Callers fill operandBuffer first. Each call allocates a new
     * array.
     */
    private static void appendOpcode(int opcode) {
        int oldLen = outgoingParts[2].length;
        int len = operandLengths[opcode];
        byte[] buffer = new byte[oldLen + len + 1];
        System.arraycopy(outgoingParts[2], 0, buffer, 0, oldLen);
        int j = 0;

        for(buffer[oldLen++] = (byte)opcode; j < len; ++j) {
            buffer[oldLen + j] = operandBuffer[j];
        }

        outgoingParts[2] = buffer;
    }

    private static void handleEvent(int id, int eventX, int eventY) {
        // While linkActive is set, only a side whose linkFlags has bit 4 or 8 acts. The other
        // side learns the results through the appended opcodes.
        boolean canAct = !linkActive;
        // The side with linkFlags bit 4 or 8 acts and queues opcodes; a game without a link always
        // acts.
        if (linkActive && (linkFlags & 12) != 0) {
            canAct = true;
        }

        switch(id) {
            case 0:
                // One broken tile in four spawns a kind 1 unit at the tile's position.
                if (canAct && (nextRandom() & 3) == 0) {
                    spawnUnitAtPixel(eventX, eventY);
                }
                return;
            case 1:
                switch(currentStage) {
                    case 2:
                        if ((gameTick & 15) == 0) {
                            // Every 16 frames all records are checked, players included. With none
                            // alive of kind 4, enemyCount becomes -1.
                            int slot = 1143;

                            do {
                                slot -= 9;
                            } while(slot >= 0 && (unitTable[slot + 5] <= 0 || (unitTable[slot + 3] & 7) != 4));

                            if (slot < 0) {
                                enemyCount = -1;
                            }
                        }

                        // Past x 968 the camera is held at 2552 for 64 phase steps. It is then
                        // released with lookBits raised only for that single update.
                        if (eventX > 968 && levelPhase == 0) {
                            levelPhase = 1;
                            cameraEnabled = false;
                            viewTargetX = 2552;
                        }

                        if (levelPhase > 0) {
                            ++levelPhase;
                        }

                        if (levelPhase > 64) {
                            cameraEnabled = true;
                            levelPhase = -1;
                            lookBits = 8;
                            updateCamera();
                            lookBits = 0;
                        }
                        return;
                    case 4:
                        // Level 4 script, run only on the acting side.
                        if (canAct) {
                            // Once a player passes x 420, a column of units spawns 88 px ahead,
                            // one per row from y 140 up to 0.
                            if (eventX > 420 && (levelPhase & 1) == 0) {
                                levelPhase |= 1;
                                int x = eventX + 88;
                                int y = 160;

                                while (true) {
                                    y -= 20;
                                    if (y < 0) {
                                        break;
                                    }
                                    spawnUnitAtPixel(x, y);
                                }
                            }

                            // Between x 430 and 1050 a burst of spawns is tried every 128 frames.
                            if (eventX > 430 && eventX < 1050 && (gameTick & 127) == 0) {
                                trySpawnUnitsNear(eventX);
                            }

                            // Past x 1050 one unit spawns every 64 frames, in a random column
                            // within 10 cells to the left of 1050.
                            if (eventX > 1050 && (gameTick & 63) == 0) {
                                spawnUnitAtPixel(1050 - (nextRandom() & Integer.MAX_VALUE) % 11 * 22, (nextRandom() & Integer.MAX_VALUE) % 160);
                            }
                        }
                        return;
                    case 6:
                        // Shuffle the direction order once
                        if (canAct && levelPhase == 0) {
                            levelPhase = 1;
                            int round = 16;

                            while(--round >= 0) {
                                // Each round swaps each neighbouring pair of entries with a chance
                                // of one half.
                                int swaps = nextRandom() & 1;
                                while (--swaps >= 0) {
                                    byte swap = directionOrder[0];
                                    directionOrder[0] = directionOrder[1];
                                    directionOrder[1] = swap;
                                }

                                swaps = nextRandom() & 1;
                                while(--swaps >= 0) {
                                    byte swap = directionOrder[1];
                                    directionOrder[1] = directionOrder[2];
                                    directionOrder[2] = swap;
                                }

                                swaps = nextRandom() & 1;
                                while(--swaps >= 0) {
                                    byte swap = directionOrder[2];
                                    directionOrder[2] = directionOrder[3];
                                    directionOrder[3] = swap;
                                }

                                swaps = nextRandom() & 1;
                                while(--swaps >= 0) {
                                    byte swap = directionOrder[3];
                                    directionOrder[3] = directionOrder[0];
                                    directionOrder[0] = swap;
                                }
                            }
                        }
                        return;
                    case 7:
                        if (canAct && (gameTick & 15) == 0) {
                            // levelPhase counts launched flies: column = phase / 4 and row =
                            // ((phase % 4) << 1) + (column & 1); for example, phase 5 gives column
                            // 1, row 3.
                            int column = levelPhase >> 2;
                            int row = (levelPhase % 4 << 1) + (column & 1);
                            // Only the local player's call advances the script, so it runs once
                            // per frame even while the partner is handled too.
                            boolean isPlayerOne = eventX == unitTable[1134];
                            if (column < 112 && isPlayerOne) {
                                ++levelPhase;
                                launchFly(column, row, 6);
                                if (linkActive) {
                                    operandBuffer[0] = (byte)column;
                                    operandBuffer[1] = (byte)row;
                                    operandBuffer[2] = 6;
                                    appendOpcode(5);
                                }
                            }

                            // Any record more than 8 columns behind the current column dies, the
                            // players included.
                            int limitX = (column - 8) * 22;
                            int slot = 1143;

                            while(true) {
                                slot -= 9;
                                if (slot < 0) {
                                    break;
                                }

                                if (unitTable[slot + 5] > 0 && unitTable[slot] < limitX && isPlayerOne) {
                                    unitTable[slot + 6] = 512;
                                    unitTable[slot + 4] = unitTable[slot + 3] == 4 ? 0 : 63;
                                    if (linkActive) {
                                        // The other side sees both players swapped
                                        operandBuffer[0] = (byte)((slot == 1134 ? 1125 : (slot == 1125 ? 1134 : slot)) / 9);
                                        appendOpcode(0);
                                    }
                                }
                            }

                            // At columns 26, 58 and 90 (rows 0 and 1) the whole column 6 cells
                            // ahead is broken, row by row.
                            if (row <= 1 && (column == 26 || column == 58 || column == 90)) {
                                int tileRow = 8;

                                while(--tileRow >= 0) {
                                    int tileColumn = column + 6;
                                    int tile = (tileRow << 7) + tileColumn;
                                    addEffect(tileColumn * 22, tileRow * 20, 6);
                                    destroyTile(tile);
                                    if (linkActive) {
                                        operandBuffer[0] = (byte)tile;
                                        operandBuffer[1] = (byte)(tile >> 8);
                                        appendOpcode(8);
                                    }
                                }
                            }
                        }
                        return;
                    case 9: {
                        boolean isPlayerOne = eventX == unitTable[1134];
                        if (isPlayerOne && canAct && (gameTick & 15) == 0) {
                            // Only records below 1125 are checked, so the players do not count as
                            // living enemies.
                            int slot = 1125;

                            boolean enemiesAlive;
                            while(true) {
                                slot -= 9;
                                if (slot < 0) {
                                    enemiesAlive = false;
                                    break;
                                }

                                if (unitTable[slot + 5] > 0) {
                                    enemiesAlive = true;
                                    break;
                                }
                            }

                            int partnerX = unitTable[1125];
                            // Each phase waits for a player to pass an x limit or for no enemy to
                            // be left, and advances at most once per 16 frames.
                            if (levelPhase == 0 && (eventX > 176 || partnerX > 176)) {
                                levelPhase = 1;
                                return;
                            }

                            if (levelPhase == 1 && !enemiesAlive) {
                                levelPhase = 2;
                                return;
                            }

                            if (levelPhase == 2 && !enemiesAlive) {
                                levelPhase = 3;
                                return;
                            }

                            if (levelPhase == 3 && !enemiesAlive) {
                                levelPhase = 4;
                                addEffect(352, 12 * 5, 6);
                                // Tile 400 is row 3, column 16, at x 352, and its opcode bytes
                                // -112, 1 are 400 low byte first. 528 is row 4 of the same column.
                                destroyTile(400);
                                if (linkActive) {
                                    operandBuffer[0] = -112;
                                    operandBuffer[1] = 1;
                                    appendOpcode(8);
                                }

                                addEffect(352, 16 * 5, 6);
                                destroyTile(528);
                                if (linkActive) {
                                    operandBuffer[0] = 16;
                                    operandBuffer[1] = 2;
                                    appendOpcode(8);
                                }
                                return;
                            }

                            if (levelPhase == 4 && (eventX > 660 || partnerX > 660)) {
                                levelPhase = 5;
                                return;
                            }

                            if (levelPhase == 5 && !enemiesAlive) {
                                levelPhase = 6;
                                return;
                            }

                            if (levelPhase == 6 && !enemiesAlive) {
                                levelPhase = 7;
                                return;
                            }

                            if (levelPhase == 7 && !enemiesAlive) {
                                levelPhase = 8;
                                addEffect(814, 12 * 5, 6);
                                destroyTile(421);
                                if (linkActive) {
                                    operandBuffer[0] = -91;
                                    operandBuffer[1] = 1;
                                    appendOpcode(8);
                                }

                                addEffect(814, 16 * 5, 6);
                                destroyTile(549);
                                if (linkActive) {
                                    operandBuffer[0] = 37;
                                    operandBuffer[1] = 2;
                                    appendOpcode(8);
                                }
                                return;
                            }

                            if (levelPhase == 8 && (eventX > 1100 || partnerX > 1100)) {
                                levelPhase = 9;
                                // 263222 packs column 54, row 4 and type 4, the same three bytes
                                // that opcode 3 sends below.
                                eventList[1] = 263222;
                                boolean spawned = spawnUnit(0);
                                if (spawned && linkActive) {
                                    operandBuffer[0] = 54;
                                    operandBuffer[1] = 4;
                                    operandBuffer[2] = 4;
                                    appendOpcode(3);
                                }
                            }

                            // bossUnit must point at a valid record whenever this case runs, since
                            // the read happens before the phase test.
                            int bossHealth = unitTable[bossUnit + 5];
                            // For each quarter of the boss's 1000 health that is lost, nine units
                            // spawn along row 0 at the even columns 46 to 62.
                            if (levelPhase == 9 && bossHealth < 975 || levelPhase == 10 && bossHealth < 750 || levelPhase == 11 && bossHealth < 500 || levelPhase == 12 && bossHealth < 250) {
                                ++levelPhase;
                                spawnUnitAtColumn(46, 0);
                                spawnUnitAtColumn(48, 0);
                                spawnUnitAtColumn(50, 0);
                                spawnUnitAtColumn(52, 0);
                                spawnUnitAtColumn(54, 0);
                                spawnUnitAtColumn(56, 0);
                                spawnUnitAtColumn(58, 0);
                                spawnUnitAtColumn(60, 0);
                                spawnUnitAtColumn(62, 0);
                                return;
                            }

                            // Every 128 frames the boss is checked: once its health is gone the
                            // link is told with byte -4 and the credits start; until then more
                            // units spawn near the leading player.
                            if (levelPhase >= 10 && levelPhase <= 13 && (gameTick & 127) == 0) {
                                if (unitTable[bossUnit + 5] <= 0) {
                                    if (linkActive) {
                                        try {
                                            Thread.sleep(50L);
                                            BluetoothLink.send(new byte[]{-4});
                                            Thread.sleep(1000L);
                                            BluetoothLink.disconnect();
                                            linkActive = false;
                                        } catch (Exception e) {
                                        }
                                    }

                                    levelPhase = 14;
                                    return;
                                }

                                trySpawnUnitsNear(partnerX > eventX ? partnerX : eventX);
                            }
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // Up to eight attempts at a random spot near the given x
    private static void trySpawnUnitsNear(int baseX) {
        // nextRandom() % 11 is not masked, so the x offset runs from -10 to 10 cells.
        int attempts = 8;
        while (--attempts >= 0 && !spawnUnitAtPixel(baseX + nextRandom() % 11 * 22, (nextRandom() & Integer.MAX_VALUE) % 160)) {
        }
    }


    private static void drawCredits(Graphics g) {
        // Credits: the end text loads once, all enemies start dying, four random blasts appear
        // each frame near the player, and the text scrolls up until a key ends the game.
        if (currentStage == 9 && levelPhase == 14) {
            if (infoLines == null) {
                SoundManager.playMusic("titles");
                GameMidlet.setFontSet(0);
                infoLines = GameMidlet.splitText("end");
                infoScroll = 0;
                // Scrolling stops when the end of the text reaches y 208, half the screen height.
                infoScrollEnd = -(208 + infoLines.length * GameMidlet.rowHeight);
                // entries are 9 ints wide
                for (int i = 1116; i >= 0; i -= 9) {
                    if (unitTable[i + 5] > 0) {
                        unitTable[i + 6] = 512;
                        unitTable[i + 4] = (unitTable[i + 3] == 4 ? 0 : 63);
                    }
                }
            }
            // Each call hands the same blast to addEffect with a random x within 10 cells of the
            // player and a random y.
            addEffect(unitTable[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            addEffect(unitTable[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            addEffect(unitTable[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            addEffect(unitTable[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            GameMidlet.setFontSet(0);
            GameMidlet.drawLines(infoLines, 176, 416 + infoScroll, g);
            if (infoScroll > infoScrollEnd) {
                infoScroll--;
                // With the menu open the text scrolls 4 px per frame instead of 1.
                if (menuOpen) {
                    infoScroll -= 3;
                }
            } else if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32) {
                linkActive = false;
                gameOver = true;
                menuOpen = true;
                GameMidlet.resetInput();
                // Setting the end to -65536 lets the text keep scrolling behind the menu that
                // opens.
                infoScrollEnd = -65536;
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Type 2 is Command.BACK, from the connecting screen. It returns to the previous link
        // menu, closes the link and removes the command.
        int type = command.getCommandType();
        switch (type) {
            case 2:
                menuState = ((linkFlags & 0xC) == 0 ? 9 : 11);
                if (linkMode == 2) {
                    menuState = 17;
                }
                sendDisconnect();
                resetInput();
                removeCommand(backCommand);
                backCommand = null;
                break;
        }
    }
}
