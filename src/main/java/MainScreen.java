import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas whose run method loads every resource and then drives a frame loop with a 30
 * ms target. All state is static, so every instance shares it.
 */
final class MainScreen extends GameCanvas implements Runnable, CommandListener {

    // ---- State ----
    private static int[] dirOffsetX = {0, 0, -36, 36};
    /**
     * The dirOffset, shotOffset and hitOffset tables are indexed by direction in the order up,
     * down, left, right, matching dirStepX and dirStepY.
     */
    private static int[] dirOffsetY = {-58, 8, -26, -26};
    private static int[] shotOffsetX = {2, 0, -25, 25};
    private static int[] shotOffsetY = {-25, 10, -10, -10};
    private static int[] hitOffsetX = {0, 0, -36, 36};
    private static int[] hitOffsetY = {-58, 8, -36, -36};
    private static int[] settingValues = {0, 0, 65535, 0, 50, 100, 0, 0, 0, 65535, 150};
    /**
     * Six parallel per-cell arrays of 1024 entries each; one index names the same cell in all of
     * them.
     */
    private static byte[] gridTiles = new byte[1024];
    private static byte[] gridObjects = new byte[1024];
    private static byte[] gridFlags = new byte[1024];
    private static byte[] gridOwners = new byte[1024];
    private static byte[] gridTimers = new byte[1024];
    private static byte[] gridMarks = new byte[1024];
    private static byte[] typeModifiers = {0, -1, 10, 1, 3, -1, -1, 10};
    private static byte[] typeFrames = {0, 1, 7, 9, 7, 7, 1, 7, 12};
    private static byte[] typeWeights = {0, 6, 7, 3, 2, 2, 2, 2};
    private static int tickCount;
    private static int[] precalcTable = new int[1143];
    private static int[] activeList;
    private static int activeCount;
    private static int listStart;
    private static int listEnd;
    private static int[] baseStats;
    /**
     * baseStats is assigned inside this initializer. Static fields and the static block run in
     * text order, so baseStep below and speedLevels, bonusLimit and shieldLimit in the block read
     * it already set.
     */
    private static int[] currentStats = new int[(baseStats = new int[]{2, 1, 4, 2, 3, 256}).length];
    private static int[] normalLimits = {101, 6, 4, 2, 31};
    private static int[] hardLimits = {101, 4, 3, 2, 21};
    /**
     * This holds a reference, not a copy, so writing through activeLimits changes normalLimits.
     */
    private static int[] activeLimits = normalLimits;
    private static int[] weaponAmmo;
    /**
     * weaponTimers gets the same length as weaponAmmo, which is 7. The per-weapon tables in the
     * static block also have 7 entries each and are indexed alike.
     */
    private static int[] weaponTimers = new int[(weaponAmmo = new int[7]).length];
    private static int baseStep = baseStats[0];
    private static int posX;
    private static int posY;
    private static int targetX;
    private static int targetY;
    private static int livesLeft = 4;
    private static int[] weaponDelays;
    private static int[] speedLevels;
    private static int[] weaponDurations;
    private static int[] dirStepX;
    private static int[] dirStepY;
    private static int[] weaponCosts;
    private static int[] weaponCounters;
    private static int[] weaponLimits;
    private static int[] colorBits;
    private static int sideOffset;
    private static int[] enemyStates;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int enemyCount;
    private static int currentStage;
    private static int[] scoreCounters;
    private static int[] bonusValues;
    private static byte[] frameOffsets;
    private static int[] directionFrame;
    private static int[] directionTransform;
    private static int[] directionLayer;
    private static int[] directionAnchor;
    private static int[] oppositeDirection;
    private static int frameIndex;
    private static int frameCount;
    private static boolean loadSettings;
    private static Image flyImage;
    private static int flyHalfWidth;
    private static int flyHalfHeight;
    private static int statusArrowY;
    private static Image statusArrow;
    private static int statusClockY;
    private static int statusClockTextY;
    private static int comboY;
    private static String statusText;
    private static byte[][] clockResLabel;
    private static int messageTimer;
    private static int messageIndex;
    private static int statusArrowX;
    private static Image clock;
    private static int statusClockX;
    private static Image weapon;
    private static int statusWeaponY;
    private static int statusWeaponX;
    private static int[] pickupValues;
    private static int[] pickupFrames;
    private static Image[] cacheD;
    private static int[] prizeFrameWidth;
    private static int[] prizeFrameHeight;
    private static int[] prizeOffsetX;
    private static int[] prizeOffsetY;
    private static Image[] cacheB;
    private static int[] fireFrameWidth;
    private static int[] fireFrameHeight;
    private static Image[] blowImages;
    private static int[] blowFrameWidth;
    private static int[] blowHeight;
    private static Image[] cacheC;
    private static int[] landFrameWidth;
    private static int[] landState;
    private static int[] landFrameHeight;
    private static int[] landOffsetX;
    private static int[] landOffsetY;
    private static int[] landNegOffsetY;
    private static Image[] cacheA;
    private static int[] modelFrameWidth;
    private static int[] modelFrameHeight;
    private static int[] modelOffsetX;
    private static int[] modelOffsetY;
    private static Image webImage;
    private static int webOffsetX;
    private static int webOffsetY;
    private static Image backImage;
    private static int backOffset;
    private static Image fenceImage;
    private static int screenWidth;
    private static int fenceHeight;
    private static Image groundImage;
    private static Image birdImage;
    private static int birdFrameWidth;
    private static int birdFrameHeight;
    private static int birdFrame;
    private static Image demoImage;
    private static int demoWidth;
    private static int demoHalfHeight;
    private static int screenNo;
    private static boolean exitFlag;
    private static Image bufferImage;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferOffset;
    private static final int[] shadeTable;
    private static int shadeIndex;
    private static boolean highSpeed;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static short[] cameraSin;
    private static int cameraSinLast;
    private static int cameraPhase;
    private static int cameraSpeed;
    private static boolean cameraEnabled;
    private static int[] moveDx;
    private static int[] moveDy;
    private static int moveX;
    private static int moveY;
    private static int keyState;
    private static int keyPressed;
    private static int keyRepeat;
    private static int keyDelay;
    private static boolean levelComplete;
    private static byte[][] msgComplete;
    private static int[] bonusWeapons;
    private static int bonusWeaponCount;
    private static int bonusTimer;
    private static int bonusLimit;
    private static int bonusCount;
    private static int shieldLimit;
    private static int shieldTimer;
    private static int spawnTimer;
    private static int spawnCount;
    private static int spawnDelay;
    private static int[] directionBits;
    private static boolean paused;
    private static boolean soundOn;
    private static int particleCount;
    private static byte[] particleType;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleFrame;
    private static int[] particleDx;
    private static int[] particleDy;
    private static byte[] particleLife;
    private static byte[] particleOwner;
    private static byte[][][] levelData;
    private static byte[] levelRow;
    private static int stepSize;
    private static int scrollX;
    private static int scrollY;
    private static int tileSize;
    private static int tileCount;
    private static int[] treeIndices;
    private static int[] treeOffsets;
    private static byte[] treeTypes;
    private static byte[] treeStates;
    private static int[] objectX;
    private static byte[] objectType;
    private static int[] objectY;
    private static int[] objectDx;
    private static int[] objectDy;
    private static short[] treeY;
    private static short[] treeX;
    private static boolean demoMode;
    private static boolean demoActive;
    private static int demoTimer;
    private static Image tipsImage;
    private static int tipsWidth;
    private static int tipsHalfHeight;
    private static int tipsTextOffsetY;
    private static int tipsIndex;
    private static byte[][] readyLines;
    private static String msgReady;
    private static byte[][] msgCoop;
    private static byte[][] msgVs;
    private static byte[][] msgGameover;
    private static byte[][] MsgGameoverMulti;
    private static byte[][] msgWin;
    private static int replayIndex;
    private static int[] replayKeys;
    private static byte[] netSendBuffer;
    private static byte[] netReceiveBuffer;
    private static byte[] netPlayerData;
    private static byte[] netEnemyData;
    private static byte[] netPrizeData;
    private static byte[] netStateData;
    private static int netFrame;
    private static short[] netPositionsX;
    private static short[] netPositionsY;
    private static byte[] netInput;
    private static byte[] netOutput;
    private static byte[] netFlags;
    private static boolean firstRound;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuSelected;
    private static int menuScroll;
    private static int menuTimer;
    private static int optionIndex;
    private static int optionValue;
    private static int pendingScreen;
    private static int pendingDelay;
    private static boolean menuChanged;
    private static boolean menuLocked;
    private static int gameLevel;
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
    private static byte[][] msg_godRoom;
    private static StringBuffer nameBuffer;
    private static int nameCursor;
    private static char nameChar;
    private static String[] highNames;
    private static String[] highScores;
    private static StringBuffer inputBuffer;
    private static char inputChar;
    private static int inputIndex;
    private static byte[][] msgScore;
    private static int score;
    private static boolean autoScroll;
    private static int roomNumber;
    private static int playerCount;
    private static int playerIndex;
    private static int maxRooms;
    private static int connectTimer;
    private static int connectState;
    private static byte[][] playerNames;
    private static byte[][] roomNames;
    private static byte[] emptyData;
    private static long lastSendTime;
    private static int pingTime;
    private static int lagFrames;
    private static boolean hostMode;
    private static boolean waitingPeer;
    private static int peerState;
    private static int[] levelBonuses;
    private static byte[] weaponFlags;
    private static int lastKey;
    private static int keyHold;
    private static int keyFrames;
    private static byte[] directionOrder;
    private static byte[][] infoLines;
    private static int infoScroll;
    private static int infoCount;
    private static Command exitCommand;

    static {
        int[] dirXInit = {0, 0, -1, 1};
        int[] dirYInit = {-1, 1, 0, 0};
        weaponDelays = new int[]{6, 12, 8, 5, 3, 4, 5};
        // With baseStats[0] equal to 2 this gives {4, 2, 8, 1}.
        speedLevels = new int[]{baseStats[0] << 1, baseStats[0], baseStats[0] << 2, baseStats[0] >> 1};
        weaponDurations = new int[]{25, 15, 15, 30, 30, 50, 30};
        dirStepX = new int[]{0, 0, -1, 1};
        dirStepY = new int[]{-1, 1, 0, 0};
        weaponCounters = new int[(weaponCosts = new int[]{1, 2, 1, 30, 0, 0, 30}).length];
        weaponLimits = new int[weaponCosts.length];
        colorBits = new int[]{17, 4, 0, 31};
        // This is the right-hand Y offset negated, so it equals 26.
        sideOffset = -dirOffsetY[3];
        enemyStates = new int[128];
        enemyX = new int[32];
        enemyY = new int[32];
        scoreCounters = new int[9];
        bonusValues = new int[]{0, 5, 20, 1, 200};
        frameOffsets = new byte[]{0, 0, 4, 8, 4, 0, 0, 8};
        directionFrame = new int[]{0, 2, 0, 0};
        directionTransform = new int[]{3, 1, 1, 1};
        directionLayer = new int[]{2, 2, 2, 1};
        directionAnchor = new int[]{3, 3, 1, 3};
        // Maps up to down and left to right, and each back again.
        oppositeDirection = new int[]{1, 0, 3, 2};
        frameCount = 4;
        statusText = "";
        pickupValues = new int[]{0, 2, 10, 1};
        pickupFrames = new int[]{0, 8, 6, 18};
        prizeFrameWidth = new int[(cacheD = new Image[10]).length];
        prizeFrameHeight = new int[cacheD.length];
        prizeOffsetX = new int[cacheD.length];
        prizeOffsetY = new int[cacheD.length];
        fireFrameWidth = new int[(cacheB = new Image[6]).length];
        fireFrameHeight = new int[cacheB.length];
        blowFrameWidth = new int[(blowImages = new Image[3]).length];
        blowHeight = new int[blowImages.length];
        landFrameWidth = new int[(cacheC = new Image[14]).length];
        landState = new int[cacheC.length];
        landFrameHeight = new int[cacheC.length];
        landOffsetX = new int[cacheC.length];
        landOffsetY = new int[cacheC.length];
        landNegOffsetY = new int[cacheC.length];
        modelFrameWidth = new int[(cacheA = new Image[260]).length];
        modelFrameHeight = new int[cacheA.length];
        modelOffsetX = new int[cacheA.length];
        modelOffsetY = new int[cacheA.length];
        exitFlag = false;
        shadeTable = new int[256];
        cameraEnabled = true;
        // Five entries in the order up, left, right, down, then no move. This differs from the
        // direction order used by dirStepX.
        moveDx = new int[]{0, -1, 1, 0, 0};
        moveDy = new int[]{-1, 0, 0, 1, 0};
        levelComplete = false;
        bonusWeaponCount = (bonusWeapons = new int[]{2, 3, 6}).length;
        // This is 3 << 2 = 12, and shieldLimit below is 2 << 2 = 8.
        bonusLimit = baseStats[4] << 2;
        shieldLimit = baseStats[3] << 2;
        directionBits = new int[]{1, 2, 4, 8};
        soundOn = false;
        // The particle arrays are parallel, with room for 24 particles each.
        particleType = new byte[24];
        particleX = new int[24];
        particleY = new int[24];
        particleFrame = new byte[24];
        particleDx = new int[24];
        particleDy = new int[24];
        particleLife = new byte[24];
        particleOwner = new byte[24];
        stepSize = 64;
        tileSize = 128;
        demoMode = false;
        firstRound = true;
        menuIndex = 0;
        menuSelected = -1;
        menuScroll = 0;
        menuTimer = 0;
        optionIndex = 0;
        optionValue = 0;
        pendingScreen = -1;
        pendingDelay = 0;
        menuChanged = false;
        gameLevel = 3;
        highNames = new String[10];
        highScores = new String[10];
        maxRooms = 16;
        playerNames = new byte[5][];
        emptyData = new byte[0];
        levelBonuses = new int[]{1, 2, 2, 3, 3, 3, 6, 0, 2};
        weaponFlags = new byte[7];
        directionOrder = new byte[]{1, 3, 0, 2};
    }

    // ---- Run ----
    public void run() {
        try {
            Thread.sleep(30);
            setFullScreenMode(true);
            screenNo = 2;
            // Each splash loop redraws every 30 ms until screenNo changes.
            while (screenNo == 2) {
                screenUpdate(getGraphics());
                Thread.sleep(30);
            }

            while (screenNo == 3) {
                screenUpdate(getGraphics());
                Thread.sleep(30);
            }

            SoundManager.playMusic("intro");
            Thread.sleep(30);
            screenUpdate(getGraphics());
            // Holds the intro screen for two seconds.
            Thread.sleep(2000);
            screenNo = 5;
            screenUpdate(getGraphics());

            try {
                System.gc();
                // One shared 1 by 1 placeholder image.
                Image emptyImage = Image.createImage(1, 1);
                byte[] data;
                // Settings load when there is no "details" record or when its first byte is
                // nonzero, so a missing record counts as on.
                loadSettings = (data = RecordStorage.getRecord2("details")) == null || data[0] != 0;
                byte[] level;
                // A missing "level" record gives 1, overriding the static default of 3.
                gameLevel = (level = RecordStorage.getRecord2("level")) == null ? 1 : level[0];
                loadScores();
                tipsWidth = (tipsImage = GameMidlet.loadImage("tips.png")).getWidth();
                tipsHalfHeight = tipsImage.getHeight() >> 1;
                GameMidlet.setFont(0);
                // Centres one text line in half the tips image, plus one pixel. A half height of
                // 30 and a line height of 14 give 9.
                tipsTextOffsetY = ((tipsHalfHeight - GameMidlet.lineHeight) >> 1) + 1;
                flyHalfWidth = (flyImage = GameMidlet.loadImage("fly.png")).getWidth() >> 1;
                flyHalfHeight = flyImage.getHeight() >> 1;
                GameMidlet.setFont(0);

                // Only the last line of the "ready" text becomes msgReady.
                msgReady = GameMidlet.decodeBytes((readyLines = GameMidlet.splitText("ready"))[readyLines.length - 1])
                        .toString();
                msgCoop = GameMidlet.splitText("coop");
                msgVs = GameMidlet.splitText("vs");
                msgMenu = GameMidlet.splitText("menu");
                msgOnOff = GameMidlet.splitText("onoff");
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
                msg_godRoom = GameMidlet.splitText("room");

                refreshImages();

                msgGameover = GameMidlet.splitText("gameover");
                MsgGameoverMulti = GameMidlet.splitText("gameovermulti");
                msgWin = GameMidlet.splitText("win");
                GameMidlet.splitText("fall");
                msgComplete = GameMidlet.splitText("complete");
                msgScore = GameMidlet.splitText("score");
                clockResLabel = GameMidlet.splitText("prize");
                // The bird sheet is four frames across and three down.
                birdFrameWidth = (birdImage = GameMidlet.loadImage("bird.png")).getWidth() >> 2;
                birdFrameHeight = birdImage.getHeight() / 3;
                treeX = GameMidlet.readShortResource("tree.x.dat");
                treeY = GameMidlet.readShortResource("tree.y.dat");
                statusArrow = GameMidlet.loadImage("s.line.png");
                statusArrowX = 4 + (statusArrow.getHeight() >> 1);
                statusArrowY = 352 - statusArrow.getWidth();
                statusClockX = (clock = GameMidlet.loadImage("s.clock.png")).getWidth();
                statusClockY = 4 + statusArrow.getHeight();
                statusWeaponX = (weapon = GameMidlet.loadImage("s.weapon.png")).getHeight() >> 2;
                statusWeaponY = statusArrowX - (statusWeaponX >> 1);
                GameMidlet.setFont(3);
                // Shift binds looser than minus, so this centres the text on the clock. A clock
                // height of 20 and a line height of 12 give statusClockY + 4.
                statusClockTextY = statusClockY + (clock.getHeight() - GameMidlet.lineHeight >> 1);
                GameMidlet.setFont(4);
                comboY = statusArrowX - (GameMidlet.lineHeight >> 1);
                demoWidth = (demoImage = GameMidlet.loadImage("demo.png")).getWidth();
                demoHalfHeight = demoImage.getHeight() >> 1;
                groundImage = GameMidlet.loadImage("ground.png");
                fenceHeight = (fenceImage = GameMidlet.loadImage("fence.png")).getHeight();
                backImage = GameMidlet.loadImage("back.png");
                screenWidth = 176;
                cameraSinLast = (cameraSin = GameMidlet.readShortResource("camera.sin")).length - 1;
                screenOffsetX = 0;
                screenOffsetY = 0;
                // cacheA layout: 0-31 are models at i*4+j, 32-63 the fire variants, 64+i*4 and
                // 128+i*4 the birth frames, and 256-259 the standing frames. cacheA has 260 slots,
                // so 259 is the last valid index.
                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 4; j++)
                        try {
                            int k = i * 4 + j;
                            cacheA[k] = GameMidlet.loadImage("model." + i + "." + j + ".png");
                            byte[] data2 = GameMidlet.readResource("model." + i + "." + j + ".dat");
                            // Each .dat starts with a two-byte X offset and a two-byte Y offset,
                            // high byte first. Bytes 4 and 5 are the column and row counts the
                            // image is divided by. Any exception, such as division by a zero
                            // count, is swallowed here, and entries not yet written keep their
                            // earlier values.
                            modelOffsetX[k] = data2[0] << 8 | data2[1];
                            modelOffsetY[k] = data2[2] << 8 | data2[3];
                            modelFrameWidth[k] = cacheA[k].getWidth() / data2[4];
                            modelFrameHeight[k] = cacheA[k].getHeight() / data2[5];
                        } catch (Exception exception) {
                        }

                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 4; j++)
                        try {
                            int l = 32 + (i * 4 + j);
                            cacheA[l] = GameMidlet.loadImage("model.fire." + i + "." + j + ".png");
                            byte[] data3 = GameMidlet.readResource("model.fire." + i + "." + j + ".dat");
                            modelOffsetX[l] = data3[0] << 8 | data3[1];
                            modelOffsetY[l] = data3[2] << 8 | data3[3];
                            modelFrameWidth[l] = cacheA[l].getWidth() / data3[4];
                            modelFrameHeight[l] = cacheA[l].getHeight() / data3[5];
                        } catch (Exception exception1) {
                        }

                for (int i = 0; i < 8; i++)
                    try {
                        int i1 = 128 + (i << 2);
                        cacheA[i1] = GameMidlet.loadImage("model.birth." + i + ".png");
                        byte[] data4 = GameMidlet.readResource("model.birth." + i + ".dat");
                        modelOffsetX[i1] = data4[0] << 8 | data4[1];
                        modelOffsetY[i1] = data4[2] << 8 | data4[3];
                        modelFrameWidth[i1] = cacheA[i1].getWidth() / data4[4];
                        modelFrameHeight[i1] = cacheA[i1].getHeight() / data4[5];
                        int j1 = 64 + (i << 2);
                        cacheA[j1] = cacheA[i1];
                        modelOffsetX[j1] = modelOffsetX[i1];
                        modelOffsetY[j1] = modelOffsetY[i1];
                        modelFrameWidth[j1] = modelFrameWidth[i1];
                        modelFrameHeight[j1] = modelFrameHeight[i1];
                    } catch (Exception exception2) {
                    }

                // This must stay after the birth loop. Slot 64 already holds its own reference to
                // birth image 0, so blanking slots 128 to 131 leaves slot 64 intact. The offset
                // and frame-size entries at 128 keep the values read from the birth 0 data.
                cacheA[128] = emptyImage;
                cacheA[129] = cacheA[128];
                cacheA[130] = cacheA[128];
                cacheA[131] = cacheA[128];

                // Unlike the loops above, this one has no catch. A failure here jumps to the outer
                // catch, so the prizes, the web image and startNewGame are all skipped.
                for (int k1 = 0; k1 < 4; k1++) {
                    int l1 = 256 + k1;
                    cacheA[l1] = GameMidlet.loadImage("model.stay." + k1 + ".png");
                    byte[] data5 = GameMidlet.readResource("model.stay." + k1 + ".dat");
                    modelOffsetX[l1] = data5[0] << 8 | data5[1];
                    modelOffsetY[l1] = data5[2] << 8 | data5[3];
                    modelFrameWidth[l1] = cacheA[l1].getWidth() / data5[4];
                    modelFrameHeight[l1] = cacheA[l1].getHeight() / data5[5];
                }

                for (int l2 = cacheB.length; --l2 >= 0;)
                    try {
                        cacheB[l2] = GameMidlet.loadImage("fire." + l2 + ".png");
                        fireFrameWidth[l2] = cacheB[l2].getWidth() >> 2;
                        fireFrameHeight[l2] = cacheB[l2].getHeight() >> 2;
                    } catch (Exception exception3) {
                    }

                // Fire 5 is treated as one frame wide while its height stays a quarter of the
                // image. If fire 5 failed to load, this dereference throws and ends loading.
                fireFrameWidth[5] = cacheB[5].getWidth();
                // Slot 2 becomes an alias of slot 0, replacing whatever fire.2.png loaded.
                cacheB[2] = cacheB[0];
                fireFrameWidth[2] = fireFrameWidth[0];
                fireFrameHeight[2] = fireFrameHeight[0];

                // The image arrays are static, so blow images already present are kept rather than
                // loaded again.
                if (blowImages[0] == null) {
                    for (int i3 = blowImages.length; --i3 >= 0;) {
                        blowImages[i3] = GameMidlet.loadImage("blow." + i3 + ".png");
                        blowFrameWidth[i3] = blowImages[i3].getWidth() >> 2;
                        blowHeight[i3] = blowImages[i3].getHeight();
                    }

                }

                // Slots 0-6 hold the land images and slots 7-13 their alternates. If the main
                // image for k2 fails, the alternate slot for k2 is not reset either.
                for (int k2 = 7; --k2 >= 0;)
                    try {
                        cacheC[k2] = GameMidlet.loadImage("land." + k2 + ".png");
                        byte[] data6 = GameMidlet.readResource("land." + k2 + ".dat");
                        landOffsetX[k2] = data6[0] << 8 | data6[1];
                        landOffsetY[k2] = data6[2] << 8 | data6[3];
                        landNegOffsetY[k2] = -landOffsetY[k2];
                        landFrameWidth[k2] = cacheC[k2].getWidth() / data6[4];
                        landFrameHeight[k2] = cacheC[k2].getHeight() / data6[5];
                        // defaults in case the alternate land image is missing
                        cacheC[k2 + 7] = emptyImage;
                        landOffsetX[k2 + 7] = 0;
                        landOffsetY[k2 + 7] = 0;
                        landNegOffsetY[k2 + 7] = 0;
                        landFrameWidth[k2 + 7] = 1;
                        landFrameHeight[k2 + 7] = 0;
                        cacheC[k2 + 7] = GameMidlet.loadImage("land." + k2 + "a.png");
                        byte[] data7 = GameMidlet.readResource("land." + k2 + "a.dat");
                        landOffsetX[k2 + 7] = data7[0] << 8 | data7[1];
                        landOffsetY[k2 + 7] = data7[2] << 8 | data7[3];
                        landNegOffsetY[k2 + 7] = -landOffsetY[k2 + 7];
                        landFrameWidth[k2 + 7] = cacheC[k2 + 7].getWidth() / data7[4];
                        landFrameHeight[k2 + 7] = cacheC[k2 + 7].getHeight() / data7[5];
                    } catch (Exception exception4) {
                    }

                // There is no catch here either: every prize image and data file must load, or the
                // rest of setup is abandoned.
                for (int l3 = cacheD.length; --l3 >= 0;) {
                    cacheD[l3] = GameMidlet.loadImage("prize." + l3 + ".png");
                    byte[] data8 = GameMidlet.readResource("prize." + l3 + ".dat");
                    prizeOffsetX[l3] = data8[0] << 8 | data8[1];
                    prizeOffsetY[l3] = data8[2] << 8 | data8[3];
                    prizeFrameWidth[l3] = cacheD[l3].getWidth() / data8[4];
                    prizeFrameHeight[l3] = cacheD[l3].getHeight() / data8[5];
                }

                // Anchors the web at its bottom centre: a 40 by 30 image gives offsets of -20 and
                // -30.
                webOffsetX = -((webImage = GameMidlet.loadImage("web.png")).getWidth() >> 1);
                webOffsetY = -webImage.getHeight();
                currentStage = 0;
                startNewGame(0);
            } catch (Exception e) {
                Alert alert2;
                (alert2 = new Alert(null, e.getMessage(), null, AlertType.WARNING)).setTimeout(-2);
                Display.getDisplay(GameMidlet.instance).setCurrent(alert2, Display.getDisplay(GameMidlet.instance).getCurrent());
                e.printStackTrace();
            }

            screenNo = 6;
            screenUpdate(getGraphics());

            // Polls every 30 ms until GameMidlet.keyAction reads 16.
            for (; GameMidlet.keyAction != 16;)
                Thread.sleep(30);
            // Clears input so the key that left the wait is not seen by the game.
            clearInput();

            screenNo = 7;

            long l4;
            while (!exitFlag) {
                l4 = System.currentTimeMillis();
                highSpeed = true;
                // Game logic advances only on screen 7; every other screen is just redrawn.
                if (screenNo == 7) {
                    updateGame();
                }
                screenUpdate(getGraphics());
                int i2 = (int) (System.currentTimeMillis() - l4);
                // Pads every frame to at least 30 ms, so a frame that took 12 ms sleeps for 18 ms.
                if (i2 < 30) {
                    Thread.sleep(30 - i2);
                    continue;
                }
                // Only one catch-up step is taken however slow the frame was, so game time falls
                // behind real time once frames pass about 60 ms. Frames from 30 to 59 ms get
                // neither sleep nor catch-up, only a yield. highSpeed is cleared just for this
                // extra step and set again at the start of the next frame.
                if (screenNo == 7 && i2 >= 60) { // slow frame: run one extra game step
                    highSpeed = false;
                    updateGame();
                }
                Thread.yield();
            }
        } catch (Exception exception5) {
            exception5.printStackTrace();
        }
        // Reached after the loop ends or after any Exception, so the disconnect check and the exit
        // still run.
        if (autoScroll)
            sendDisconnect();
        GameMidlet.exitApp();
    }

}
