import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class MainScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] cursorOffsets = new int[] { -25, 10, -10, -10 };
    /**
     * 1024 = 8 rows x 128 columns. A cell index is (row << 7) + col. Each layer buffer stores a
     * 1-based id, and 0 means empty.
     */
    private static byte[] tileTypes = new byte[1024];
    private static byte[] bufferC = new byte[1024];
    private static byte[] bufferD = new byte[1024];
    private static byte[] bufferE = new byte[1024];
    private static byte[] bufferF = new byte[1024];
    private static int lastMode;
    /**
     * 1143 = 127 records of 9 ints. The fixed indices below are fields of the last two records,
     * e.g. 1139 = 1134 + 5.
     */
    private static int[] state = new int[1143];
    private static int cursorCol;
    private static int[] speedTable = new int[] { 2, 1, 4, 2, 3, 256 };
    /**
     * Parallel to speedTable, one counter per entry.
     */
    private static int[] counts = new int[speedTable.length];
    private static int[] flags;
    private static int selectedIndex = 4;
    private static int[] damageTable;
    private static int[] baseX;
    private static int[] flagTable;
    private static int[] packedSprites;
    private static int coinCount;
    private static int gameMode;
    private static boolean aiEnabled;
    private static Image flyImage;
    private static int flyHalfW;
    private static int animTick;
    private static int bannerX;
    private static Image backgroundImage;
    private static int coinIconY;
    private static int clockY;
    private static int clockX;
    private static String lastMessage;
    private static byte[][] messageBytes;
    private static int lastKey;
    private static int messageIndex;
    private static int lineCenterY;
    private static Image clockImage;
    private static int clockWidth;
    private static Image gaugeImage;
    private static int gaugeY;
    private static int gaugeHeight;
    private static int[] gaugeWidths;
    private static Image[] iconImages;
    private static int[] iconWidths;
    private static int[] iconHeights;
    private static int[] iconOffsetX;
    private static int[] iconOffsetY;
    private static Image[] fireImages;
    private static int[] fireCellW;
    private static int[] fireCellH;
    private static Image[] blowImages;
    private static int[] blowCellW;
    private static int[] blowCellH;
    private static Image[] frameImages;
    private static int[] frameWidths;
    private static int[] frameHeights;
    private static int[] frameOffsetX;
    private static int[] frameOffsetY;
    private static Image[] modelImages;
    private static int[] modelCellW;
    private static int[] modelOffsetX;
    private static int[] modelOffsetY;
    private static Image sparkleImage;
    private static int sparkleOffsetX;
    private static int sparkleOffsetY;
    private static Image backImage;
    private static int scrollCounter;
    private static Image fenceImage;
    private static int groundLevelY;
    private static int fenceHeight;
    private static Image groundImage;
    private static Image birdImage;
    private static int birdCellW;
    private static int birdCellH;
    private static int frameCounter;
    private static Image demoImage;
    private static int demoWidth;
    private static int demoHalfH;
    private static int screenState;
    private static Image cursorImage;
    private static int loadingFrameWidth;
    private static int loadingFrameHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int loadingTick;
    private static boolean frameSlow;
    private static int scrollX;
    private static int cameraY;
    private static int cameraX;
    private static int cameraTargetX;
    private static int effectLevel;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int bonusTimerA;
    private static int attackCount;
    private static boolean paused;
    private static byte[] itemLanes;
    private static int[] slotX;
    private static int[] slotY;
    private static byte[] eventTimers;
    private static int enemyCount;
    private static int[] enemyXs;
    private static int[] enemyYs;
    private static byte[] enemyFrames;
    private static byte[] enemyFlips;
    private static boolean introDone2;
    private static int bobTimer;
    private static Image backgroundImage2;
    private static int panelWidth;
    private static int rowHeight;
    private static int rowBaseline;
    private static int slideOffset;
    private static byte[][] gameOverFrames;
    private static byte[][] gameOverMultiFrames;
    private static byte[][] menuLinesC;
    private static int mapRowCount;
    private static int[] pieceTimers;
    private static byte[] levelDataB;
    private static byte[] levelDataC;
    private static byte[] levelDataD;
    private static int entityCapacity;
    private static short[] entityShadowX;
    private static short[] entityShadowY;
    private static byte[] entityLane;
    private static byte[] entityState;
    private static boolean fadingIn;
    private static int nextState;
    private static boolean animating;
    private static boolean canShowMessage;
    private static String[] helpLabels;
    private static StringBuffer editBuffer;
    private static char editChar;
    private static int editCursor;
    private static int controlFlags;
    private static boolean autoScroll;
    private static boolean isMultiplayer;
    private static int connectState;

    static void beginLoading(String status) {
        // Forces the loading frame to paint immediately, then restores the previous screen state,
        // so the caller's screen is unchanged.
        int oldState = screenState;
        screenState = 1;
        GameMidlet.screen.renderScreen(GameMidlet.screen.getGraphics());
        screenState = oldState;
    }

    private void renderScreen(Graphics g) {
        try {
            setFullScreenMode(true);
            switch (screenState) {
                case 1:
                    // loading animation in the bottom-right corner
                    if (cursorImage == null) {
                        cursorImage = Image.createImage("/loading.png");
                        loadingFrameWidth = cursorImage.getWidth() >> 2;
                        loadingFrameHeight = cursorImage.getHeight();
                        cellWidth = 352 - loadingFrameWidth - 1;
                        cellHeight = 416 - loadingFrameHeight - 1;
                    }
                    g.setClip(cellWidth, cellHeight, loadingFrameWidth, loadingFrameHeight);
                    // loadingTick & 3 cycles the 4 frames, one per call.
                    g.drawImage(cursorImage, cellWidth - (loadingTick++ & 3) * loadingFrameWidth, cellHeight, 0);
                    break;
                case 2:
                    g.setClip(0, 0, 352, 416);
                    // Menu steps 2 -> 3 -> 4 advance only when the menu call returns true.
                    if (GameMidlet.drawLangMenu(g))
                        screenState = 3;
                    break;
                case 3:
                    g.setClip(0, 0, 352, 416);
                    if (SoundManager.updateMenu(g))
                        screenState = 4;
                    break;
                case 4: {
                    // Reloaded on every paint, centred on a white fill.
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
                    GameMidlet.drawStringCentered(GameMidlet.findText("press"), 176, 416 - GameMidlet.lineHeight - 2, g);
                    break;
                case 7: {
                    // Multiplayer frames force fadingIn on while painting, then restore it.
                    // isMultiplayer is cleared, so this branch runs once per time it is set.
                    if (!paused && isMultiplayer) {
                        boolean oldFade = fadingIn;
                        fadingIn = true;
                        if (nextState != 17)
                            paintScreen(g);
                        isMultiplayer = false;
                        fadingIn = oldFade;
                        if (GameMidlet.keyAction == 32) {
                            finishAndSend();
                            fadingIn = true;
                            // Confirming here sends the result and sets nextState to -1 with
                            // fadingIn held on.
                            nextState = -1;
                        }
                        break;
                    }
                    if (frameSlow) {
                        updateCamera();
                        g.setClip(0, 0, 352, 416);
                        int viewX = scrollX + 352;
                        // Back layer at 1/4 speed. The period 1408 = 4 * 352, so the offset stays
                        // within one 352 px image. Two copies side by side always cover the
                        // screen.
                        int backX = -((viewX + scrollCounter++) % 1408 >> 2);
                        int groundY = groundLevelY - (cameraY >> 2);
                        // The ground never rises above y = 96, however high the camera goes.
                        if (groundY < 96)
                            groundY = 96;
                        if (aiEnabled) {
                            int backY = -(cameraY >> 4);
                            g.drawImage(backImage, backX, backY, 0);
                            g.drawImage(backImage, backX + 352, backY, 0);
                            int fenceY = groundY - fenceHeight;
                            // Fence at 1/2 speed, with period 704 = 2 * 352 for the same reason.
                            int fenceX = -(viewX % 704 >> 1);
                            g.drawImage(fenceImage, fenceX, fenceY, 0);
                            g.drawImage(fenceImage, fenceX + 352, fenceY, 0);
                        } else {
                            g.setColor(12895428);
                            g.fillRect(0, 0, 352, groundY);
                        }
                        int groundX = -(viewX % 352);
                        g.drawImage(groundImage, groundX, groundY, 0);
                        g.drawImage(groundImage, groundX + 352, groundY, 0);
                        int rowY = groundY + 40;
                        // Columns are 44 px wide, so 8 fill the screen. Eleven on each side of
                        // scrollX leave a margin for sprites wider than a cell. The clamp keeps
                        // the range within the 128 map columns.
                        int firstCol = scrollX / 44 - 11;
                        int lastCol = scrollX / 44 + 11;
                        if (firstCol < 0)
                            firstCol = 0;
                        if (lastCol >= 128)
                            lastCol = 127;
                        // scrollX is mapped to the screen centre x = 176.
                        int originX = 176 - scrollX;
                        // the map is drawn row by row, each row layer by layer
                        int row = 0;
                        do {
                            int rowBase = row << 7;
                            int col = lastCol;
                            int lastColX = originX + col * 44;
                            int tileY = rowY + row * 40;
                            int tileX = lastColX;
                            // Tiles are drawn right to left, so a tile further left overlaps its
                            // right-hand neighbour.
                            do {
                                int tile = tileTypes[rowBase + col] & 0x7f;
                                if (tile != 0) {
                                    int x = frameOffsetX[--tile] + tileX;
                                    int y = frameOffsetY[tile] + tileY;
                                    g.setClip(x, y, frameWidths[tile], frameHeights[tile]);
                                    g.drawImage(frameImages[tile], x, y, 0);
                                }
                                tileX -= 44;
                            } while (--col >= firstCol);
                            int iconX = lastColX;
                            col = lastCol;
                            do {
                                int sprite = bufferE[rowBase + col];
                                if (sprite != 0) {
                                    int packed = packedSprites[--sprite];
                                    int frame = packed >> 16 & 0xff;
                                    int icon = packed & 0xff;
                                    int x = iconOffsetX[icon] + iconX;
                                    int y = iconOffsetY[icon] + tileY;
                                    int cellW = iconWidths[icon];
                                    g.setClip(x, y, cellW, 416);
                                    // Frames 4-7 mirror back through 3-0 (frame ^ 7, e.g. 5 -> 2).
                                    // The strip is shifted left under a one-cell clip so that only
                                    // the chosen frame shows.
                                    g.drawImage(iconImages[icon], x - (frame < 4 ? frame : frame ^ 7) * cellW, y, 0);
                                }
                                iconX -= 44;
                            } while (--col >= firstCol);
                            // Pieces, flames and items use absolute doubled coordinates. They are
                            // offset only by this half-row-higher origin and not by the row. The
                            // += 20 below restores rowY, so later layers use groundY + 40.
                            rowY -= 20;
                            col = firstCol;
                            do {
                                byte pieceId = bufferC[rowBase + col];
                                if (pieceId != 0) {
                                    // bufferC holds a 1-based piece number. Each piece owns nine
                                    // consecutive ints in state: x, y, model offset, pose,
                                    // animation counter and further fields. Piece 1 starts at 0
                                    // and piece 127 at 1134.
                                    int base = (pieceId - 1) * 9;
                                    int pose = state[base + 3];
                                    // Model index example: pose 9 with offset field 1 gives (9 &
                                    // ~7) + 1 + ((9 & 7) << 2) = 8 + 1 + 4 = 13. So the low three
                                    // pose bits step by 4 models and the higher bits step by 1.
                                    int model = (pose & ~7) + state[base + 2] + ((pose & 7) << 2);
                                    int px = state[base];
                                    int py = state[base + 1];
                                    int cellW = modelCellW[model];
                                    int x = (px << 1) + (modelOffsetX[model] + originX);
                                    int y = (py << 1) + (modelOffsetY[model] + rowY);
                                    g.setClip(x, y, cellW, 416);
                                    // The animation counter advances the strip frame once every 8
                                    // ticks and wraps after 8 frames: (counter >> 3) & 7.
                                    g.drawImage(modelImages[model], x - (state[base + 4] >> 3 & 7) * cellW, y, 0);
                                    // Bases 1134 and 1125 are the last two of the 127 records. The
                                    // sparkle is placed from the model's anchor by removing the
                                    // model offsets, so it does not depend on the pose's own
                                    // offsets.
                                    if (base == 1134 && bonusTimerA > 0 || base == 1125 && attackCount > 0) {
                                        g.setClip(0, 0, 352, 416);
                                        g.drawImage(sparkleImage, x - modelOffsetX[model] + sparkleOffsetX,
                                                y - modelOffsetY[model] + sparkleOffsetY, 0);
                                    }
                                }
                            } while (++col <= lastCol);
                            col = firstCol;
                            do {
                                byte flame = bufferD[rowBase + col];
                                if (flame != 0) {
                                    // Each flame takes four ints in flagTable. The first packs
                                    // direction in bits 24-31, kind in bits 16-23 and phase in
                                    // bits 8-15. The next two hold the position, and the fourth
                                    // holds the length in its low byte.
                                    int base = flame - 1 << 2;
                                    int packed = flagTable[base];
                                    int kind = packed >> 16 & 0xff;
                                    int fx = flagTable[base + 1];
                                    int fy = flagTable[base + 2];
                                    int cellW = fireCellW[kind];
                                    int cellH = fireCellH[kind];
                                    int x = (fx << 1) + (originX - (cellW >> 1));
                                    int y = (fy << 1) + (rowY - (cellH >> 1));
                                    int direction = packed >>> 24;
                                    int length = flagTable[base + 3] & 0xff;
                                    // Kinds below 4 draw length + 1 segments, because the loop
                                    // runs while repeat-- >= 0. Other kinds draw one segment.
                                    // Example: length 3 with selectedIndex 4 draws four segments,
                                    // starting 6 px left of the centre.
                                    int repeat = kind < 4 ? length : 0;
                                    switch (direction) {
                                        case 0:
                                        case 1: {
                                            int clipX = x - (length * selectedIndex >> 1);
                                            int drawX = clipX;
                                            // Kind 5 always uses sheet column 0. Other kinds use
                                            // column 4 - phase.
                                            if (kind != 5)
                                                drawX = clipX - cellW * (4 - (packed >> 8 & 0xff));
                                            // The direction also picks the sheet row. Rows 0 and 1
                                            // hold horizontal flames and rows 2 and 3 vertical
                                            // ones.
                                            int drawY = y - cellH * direction;
                                            while (repeat-- >= 0) {
                                                g.setClip(clipX, y, cellW, cellH);
                                                g.drawImage(fireImages[kind], drawX, drawY, 0);
                                                clipX += selectedIndex;
                                                drawX += selectedIndex;
                                            }
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            int clipY = y - (length * selectedIndex >> 1);
                                            int drawY = clipY - cellH * direction;
                                            int drawX = x;
                                            if (kind != 5)
                                                drawX = x - cellW * (4 - (packed >> 8 & 0xff));
                                            while (repeat-- >= 0) {
                                                g.setClip(x, clipY, cellW, cellH);
                                                g.drawImage(fireImages[kind], drawX, drawY, 0);
                                                clipY += selectedIndex;
                                                drawY += selectedIndex;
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
                                int item = bufferF[rowBase + col];
                                if (item != 0) {
                                    byte lane = itemLanes[--item];
                                    int ix = slotX[item];
                                    int iy = slotY[item];
                                    int cellW = blowCellW[lane];
                                    int x = (ix << 1) + (-(cellW >> 1) + originX);
                                    int y = (iy << 1) + (-(blowCellH[lane] >> 1) + rowY);
                                    g.setClip(x, y, cellW, 416);
                                    // The timer runs the strip backwards: 3 -> frame 0, 0 -> frame
                                    // 3.
                                    g.drawImage(blowImages[lane], x - cellW * (eventTimers[item] ^ 3), y, 0);
                                }
                            } while (++col <= lastCol);
                            rowY += 20;
                        } while (++row < 8);
                        int minX = scrollX - 352;
                        int maxX = scrollX + 352;
                        int entity = entityCapacity;
                        while (--entity >= 0) {
                            int ex;
                            // Only entities within one screen width of scrollX on either side are
                            // drawn.
                            if (entityState[entity] != 0 && (ex = entityShadowX[entity] << 1) >= minX && ex <= maxX) {
                                short ey = entityShadowY[entity];
                                byte frame = entityLane[entity];
                                int x = ex + (originX + frameOffsetX[frame]);
                                int y = ey + rowY;
                                // The clip height is the frame's negated vertical offset. The
                                // frame is therefore cut to the part above its anchor.
                                g.setClip(x, y, 352, -frameOffsetY[frame]);
                                g.drawImage(frameImages[frame], x, y, 0);
                            }
                        }
                        int baseY = 24 - (cameraY >> 2);
                        int pieceIndex = mapRowCount;
                        while (--pieceIndex >= 0) {
                            int px;
                            if (levelDataC[pieceIndex] != 0 && (px = pieceTimers[pieceIndex] << 1) >= minX && px <= maxX) {
                                byte anim = levelDataD[pieceIndex];
                                // The low nibble bobs 0..7 and back down. Values 8..15 map through
                                // ^ 0xf to 7..0.
                                int y = baseY + ((anim & 0xf) <= 7 ? anim & 0xf : anim & 0xf ^ 0xf);
                                int x = px + originX;
                                byte frame = levelDataB[pieceIndex];
                                if (frame >= 0) {
                                    int fx = x + frameOffsetX[frame];
                                    int fy = y + animTick;
                                    g.setClip(fx, fy, 352, -frameOffsetY[frame]);
                                    g.drawImage(frameImages[frame], fx, fy, 0);
                                }
                                int clipX = x - (flyHalfW >> 1);
                                g.setClip(clipX, y, flyHalfW, 416);
                                // The fly sheet has two frames, flyHalfW wide, alternating on the
                                // low animation bit. It is centred on x with flyHalfW >> 1.
                                g.drawImage(flyImage, clipX - (anim & 1) * flyHalfW, y, 0);
                            }
                        }
                        // Birds are anchored half a column (22 px) further left. originX is
                        // restored after the loop.
                        originX -= 22;
                        if (aiEnabled) {
                            int enemy = enemyCount;
                            while (--enemy >= 0) {
                                int ex;
                                if ((ex = enemyXs[enemy] << 1) >= minX && ex <= maxX) {
                                    int ey = enemyYs[enemy] << 1;
                                    int x = ex + originX;
                                    int y = ey + rowY;
                                    g.setClip(x, y, birdCellW, birdCellH);
                                    int facing = enemyFlips[enemy] >> 2;
                                    g.drawImage(birdImage, x - (facing < 4 ? facing : facing ^ 7) * birdCellW,
                                            y - enemyFrames[enemy] * birdCellH, 0);
                                }
                            }
                            originX += 22;
                            if (cursorPixelX >= minX && cursorPixelX <= maxX && coinCount > 0 && canShowMessage) {
                                GameMidlet.setFontSet(0);
                                GameMidlet.drawStringCentered(lastMessage, cursorPixelX + originX, cursorPixelY + rowY, g);
                            }
                        }
                        // status bar
                        int countRight = 349;
                        if (aiEnabled) {
                            g.setClip(0, 0, 352, 416);
                            g.drawImage(backgroundImage, bannerX, 4, 0);
                            int iconW = iconWidths[0];
                            int iconH = iconHeights[0];
                            int iconX = 351 - iconW;
                            int iconY = lineCenterY - (iconH >> 1);
                            // When the animated icon is shown, the right-aligned counter moves
                            // left by the icon's width.
                            countRight = 349 - iconW;
                            g.setClip(iconX, iconY, iconW, iconH);
                            // The icon steps to the next of its 4 frames every 4 ticks.
                            g.drawImage(iconImages[0], iconX - (frameCounter >> 2 & 3) * iconW, iconY, 0);
                        }
                        // The coin count is hidden in modes 2, 6, 7 and 9. It is also hidden in
                        // auto-scroll when either control bit 0x2 or 0x8 is set.
                        if (coinCount > 0 && gameMode != 2 && gameMode != 7 && gameMode != 6 && gameMode != 9
                                && (!autoScroll || (controlFlags & 0xa) == 0)) {
                            GameMidlet.setFontSet(3);
                            GameMidlet.drawStringLeft(String.valueOf(coinCount), 3 + (aiEnabled ? clockWidth : 0), clockY, g);
                            if (aiEnabled && (!autoScroll || (controlFlags & 0xa) == 0)) {
                                g.setClip(0, 0, 352, 416);
                                g.drawImage(clockImage, 2, coinIconY, 0);
                            }
                        }
                        // The clip width reveals 94 px plus flags[1] units of the current gauge
                        // width. flags[0] picks both the unit width and the sheet row.
                        g.setClip(0, gaugeY, 94 + flags[1] * gaugeWidths[flags[0]] + 1, gaugeHeight);
                        g.drawImage(gaugeImage, 0, gaugeY - flags[0] * gaugeHeight, 0);
                        // the shown score counts up towards the real one
                        int scoreTarget = state[1139] - 1;
                        // The step is 1/8 of the remaining gap; a rising gap under 8 jumps
                        // straight to the target. A falling gap always moves by at least 1,
                        // because >> rounds toward negative infinity (-5 >> 3 = -1).
                        int scoreStep = scoreTarget - cursorCol >> 3;
                        if (scoreStep == 0)
                            cursorCol = scoreTarget;
                        else
                            cursorCol += scoreStep;
                        GameMidlet.setFontSet(4);
                        GameMidlet.drawStringCentered(String.valueOf(cursorCol), 201, clockX, g);
                        GameMidlet.setFontSet(3);
                        GameMidlet.drawStringRight(String.valueOf(flags[6]), countRight, lineCenterY - (GameMidlet.lineHeight >> 1), g);
                        GameMidlet.setFontSet(0);
                        if (lastKey > 0) {
                            lastKey--;
                            // Each frame moves the text 16 px. While lastKey > 56 it slides in
                            // from the right; from 56 down it rests at x = 350. Example: lastKey
                            // 60 gives x = 414.
                            int messageX = (-(56 - lastKey) << 4) + 352 - 2;
                            int length = messageBytes[messageIndex].length;
                            // The text shortens by one character per frame once lastKey drops
                            // below its length.
                            GameMidlet.drawBytesRight(messageBytes[messageIndex], messageX < 350 ? 350 : messageX, clockY, g,
                                    lastKey < length ? lastKey : length);
                        }
                        int lifeW = iconWidths[3];
                        int lifeX = 351 - lifeW;
                        int lifeY = clockY + GameMidlet.lineHeight + 1;
                        // All three icon rows use the width of icon 3 as spacing and run right to
                        // left from x = 351. One icon is drawn per unit of each difference, and
                        // none when a difference is 0 or negative.
                        int remaining = speedTable[0] - counts[0];
                        while (--remaining >= 0) {
                            g.setClip(lifeX, lifeY, lifeW, 416);
                            g.drawImage(iconImages[3], lifeX, lifeY, 0);
                            lifeX -= lifeW;
                        }
                        int last = speedTable.length - 1;
                        int extra = counts[last] - speedTable[last];
                        while (--extra >= 0) {
                            g.setClip(lifeX, lifeY, lifeW, 416);
                            g.drawImage(iconImages[2], lifeX, lifeY, 0);
                            lifeX -= lifeW;
                        }
                        // One boost icon is drawn per full 3 points of difference.
                        int boosts = (damageTable[0] - baseX[0]) / 3;
                        while (--boosts >= 0) {
                            g.setClip(lifeX, lifeY, lifeW, 416);
                            g.drawImage(iconImages[4], lifeX, lifeY, 0);
                            lifeX -= lifeW;
                        }
                        paintPanel(g);
                        // result panel sliding in from the right
                        drawResults: {
                            if (paused) {
                                animating = false;
                                int panelY = 8 + backgroundImage.getHeight();
                                // The panel centre starts at 704 and moves 8 px per frame. It
                                // reaches the screen centre 176 after 66 frames, and input is
                                // discarded while it slides in.
                                int slideX = 704 - slideOffset;
                                if (slideX > 176) {
                                    introDone2 = false;
                                    slideOffset += 8;
                                    resetInput();
                                } else if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32 || introDone2) {
                                    resetInput();
                                    // A non-numeric helpLabels[0] throws. The outer catch then
                                    // drops the whole frame, including the flush.
                                    nextState = flags[6] < Integer.parseInt(helpLabels[0]) ? 4 : 8;
                                    if (editBuffer == null) {
                                        editBuffer = new StringBuffer("AAA");
                                        editCursor = 0;
                                        editChar = editBuffer.charAt(0);
                                    }
                                    introDone2 = true;
                                    fadingIn = true;
                                    slideOffset += 8;
                                    cameraX = state[1134];
                                    cameraTargetX = state[1135];
                                    // At 1056 the panel centre is at -352, fully off the left
                                    // edge. State is reset and the panel is not drawn this frame.
                                    if (slideOffset >= 1056) {
                                        if (autoScroll)
                                            finishAndSend();
                                        slideOffset = 0;
                                        introDone2 = false;
                                        animating = false;
                                        paused = false;
                                        bobTimer = scrollX;
                                        loadLevel(0);
                                        break drawResults;
                                    }
                                }
                                int textY = panelY + rowBaseline + (rowHeight >> 1);
                                int textX = slideX;
                                // The panel image holds a header band and a body band, each
                                // rowHeight high. Each further line redraws the image shifted up
                                // by one band, so the body band repeats under the clip.
                                g.setClip(0, panelY, 352, rowHeight << 1);
                                int panelX = slideX - (panelWidth >> 1);
                                g.drawImage(backgroundImage2, panelX, panelY, 0);
                                int lineY = panelY + rowHeight;
                                if (autoScroll && (controlFlags & 0xa) != 0) {
                                    GameMidlet.setFontSet(0);
                                    int extraY = lineY + rowHeight;
                                    g.setClip(0, extraY, 352, rowHeight);
                                    g.drawImage(backgroundImage2, panelX, extraY - rowHeight, 0);
                                    GameMidlet.drawLines(menuLinesC[connectState], textX, textY + rowHeight, g);
                                } else if (autoScroll && (controlFlags & 5) != 0 && state[1130] > 1) {
                                    cameraX = state[1125];
                                    cameraTargetX = state[1126];
                                    effectLevel = 0;
                                    int line = gameOverMultiFrames.length;
                                    GameMidlet.setFontSet(1);
                                    // The last entry is the header line in font set 1. The rest
                                    // follow in descending order in font set 0.
                                    GameMidlet.drawLines(gameOverMultiFrames[--line], textX, textY, g);
                                    GameMidlet.setFontSet(0);
                                    while (--line >= 0) {
                                        g.setClip(0, lineY += rowHeight, 352, rowHeight);
                                        g.drawImage(backgroundImage2, panelX, lineY - rowHeight, 0);
                                        GameMidlet.drawLines(gameOverMultiFrames[line], textX, textY += rowHeight, g);
                                    }
                                } else {
                                    int line = gameOverFrames.length;
                                    GameMidlet.setFontSet(1);
                                    GameMidlet.drawLines(gameOverFrames[--line], textX, textY, g);
                                    GameMidlet.setFontSet(0);
                                    while (--line >= 0) {
                                        g.setClip(0, lineY += rowHeight, 352, rowHeight);
                                        g.drawImage(backgroundImage2, panelX, lineY - rowHeight, 0);
                                        GameMidlet.drawLines(gameOverFrames[line], textX, textY += rowHeight, g);
                                    }
                                }
                            }
                        }
                        paintTransition(g);
                        paintScreen(g);
                        drawCredits(g);
                        int softX = 352 - demoWidth - 1;
                        int softY = 416 - demoHalfH - 1;
                        g.setClip(softX, softY, demoWidth, demoHalfH);
                        // The sheet stacks two images of demoHalfH each. fadingIn selects the
                        // lower one.
                        g.drawImage(demoImage, softX, softY - (fadingIn ? demoHalfH : 0), 0);
                    }
                    break;
                }
                default:
                    break;
            }
            flushGraphics();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Held keys repeat as ordinary presses.
        keyPressed(keyCode);
    }
}
