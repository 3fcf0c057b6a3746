import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏主画面：地图、单位移动与镜头控制
 */
final class MainScreen extends GameCanvas implements Runnable, CommandListener {

	// --------------------  初始化静态数据 --------------------
	private static int[] dirOffsetY = new int[] { -25, 10, -10, -10 };
	private static int[] dirOffsetX = new int[] { -58, 8, -36, -36 };
	/** 各关卡开始时的金币数量 */
	private static int[] initialCoins = new int[] { 0, 0, 65535, 0, 50, 100, 0, 0, 0, 65535,
			150 };
	/** 地图格子数据，每行 128 格，bit 7 表示障碍 */
	private static byte[] tileTypes = new byte[128 * 8];
	private static byte[] bufferB = new byte[128 * 8];
	/** 各格子上的单位（槽位/9 + 1），0 表示空 */
	private static byte[] bufferC = new byte[128 * 8];
	private static byte[] bufferD = new byte[128 * 8];
	private static byte[] bufferE = new byte[128 * 8];
	private static byte[] bufferF = new byte[128 * 8];
	private static byte[] moveDirTable = new byte[] { 0, -1, 10, 1, 3, -1, -1, 10 };
	private static byte[] animFrameTable = new byte[] { 0, 6, 7, 3, 2, 2, 2, 2 };
	/** 地图宽度（格数） */
	private static int lastMode;
	/** 单位数据，每个单位占 9 个 int：x, y, 方向状态, 类型, 步数, 生命, 标志 */
	private static int[] state = new int[1143];
	/** 地图事件序列，每项两个 int */
	private static int[] eventQueue;
	private static int cursorIndex2, cursorRow2, cursorCol;
	/** 各速度等级的移动步长 */
	private static int[] moveSteps;

	private static int[] speedTable = MainScreen.initialSpeeds;
	private static int[] flags = new int[7];
	private static int[] counters = new int[flags.length];
	private static int[] flagTable;
	private static int[] packedSprites;
	private static int coinCount;
	/** 关卡ID，第一关为0 */
	private static int gameMode;
	private static int[] rankTable;
	private static int[] colorTable;
	private static int[] leftTurnTable;
	private static int[] heightTable;
	private static Image backgroundImage;
	private static int lastKey;
	private static int[] animTable;
	private static int[] frameOffsetY;
	// --------------------  镜头 --------------------
	private static int scrollX;
	private static int cameraY;
	private static int cameraX;

	private static int cameraTargetX;
	private static int lastScrollX;

	private static int lastScrollY;
	private static int effectLevel;
	private static int scrollIndexX;
	private static int scrollIndexY;
	private static short[] cameraSinTable;
	private static int cameraSinMax;
	private static int scrollModeX, scrollModeY;
	private static boolean cameraFollowing;
	// --------------------  邻格方向 --------------------
	private static int[] neighborDx;
	private static int[] neighborDy;
	/** 下一个空闲单位槽位的搜索位置 */
	private static int aimX;

	private static int aimY;

	private static int cursorRow;
	private static int cursorPixelX, cursorPixelY;
	private static int cursorIndex;
	// --------------------  关卡状态 --------------------
	private static boolean levelComplete;

	private static byte[][] completeFrames;
	private static int pendingCommand;
	/** 活动单位数量 */
	private static int activeUnits;
	private static int bonusTimerA;
	private static int attackCount;
	private static boolean paused;
	private static boolean fadingOut;
	private static boolean introDone2;
	private static int bobTimer;

	private static Image backgroundImage2;
	private static int panelWidth, rowHeight, rowBaseline;

	private static int slideOffset;

	private static boolean fadingIn;

	private static int nextState;

	private static boolean animating;
	private static int controlFlags;
	private static boolean autoScroll;
	private static int pendingCount;
	private static boolean isOnline;
	private static byte[] debugBuffer;
	private static int oldScore;

	private static int levelPhase;

	private static int bossSlot;

	/**
	 * 根据玩家位置平滑移动镜头
	 */
	private static void updateCamera() {
		int x2 = state[1134], y2 = state[1135];
		if (cameraFollowing) {
			// Bits 0x1/0x2 put the vertical target 80 above or below the player; 0x4/0x8 put the
			// horizontal target 88 to either side. A horizontal bit recentres vertically only when
			// neither vertical bit is set.
			if ((effectLevel & 0x1) != 0) {
				if (state[1135] < 128) {
					cameraTargetX = y2 * 2 - 80;
				}
			}
			if ((effectLevel & 0x2) != 0) {
				cameraTargetX = y2 * 2 + 80;
			}
			if ((effectLevel & 0x4) != 0) {
				cameraX = x2 * 2 - 88;
				if ((effectLevel & 0x3) == 0) {
					cameraTargetX = y2 * 2;
				}
			}
			if ((effectLevel & 0x8) != 0) {
				cameraX = x2 * 2 + 88;
				if ((effectLevel & 0x3) == 0) {
					cameraTargetX = y2 * 2;
				}
			}
		}
		// For example, player x 100 with bit 0x4 gives 112, which is raised to 132.
		if (cameraX < 132) {
			cameraX = 132;
		}
		if (cameraTargetX < 0) {
			cameraTargetX = 0;
		}
		if (cameraX > 5500) {
			cameraX = 5500;
		}
		if (cameraTargetX > 320) {
			cameraTargetX = 320;
		}
		short snd = cameraSinTable[scrollIndexX];
		// 水平方向
		switch (scrollModeX) {
			case 4: {
				if (snd >= scrollX - cameraX) {
					scrollIndexX--;
					if (scrollIndexX <= 0) {
						scrollIndexX = 0;
						scrollModeX = 0;
						lastScrollX = x2 * 2;
					}
					scrollX -= snd - cameraSinTable[scrollIndexX];
				} else {
					if (scrollIndexX < cameraSinMax) {
						scrollX -= (cameraSinTable[++scrollIndexX] - snd);
					} else {
						scrollX -= snd - cameraSinTable[--scrollIndexX];
					}
				}
			}
				break;
			case 8: {
				if (snd >= cameraX - scrollX) {
					scrollIndexX--;
					if (scrollIndexX <= 0) {
						scrollIndexX = 0;
						scrollModeX = 0;
						lastScrollX = x2 * 2;
					}
					scrollX += snd - cameraSinTable[scrollIndexX];
				} else {
					if (scrollIndexX < cameraSinMax) {
						scrollX += (cameraSinTable[++scrollIndexX] - snd);
					} else {
						scrollX += snd - cameraSinTable[--scrollIndexX];
					}
				}
			}
				break;
			case 0:
			default: {
				int count = scrollX > cameraX ? scrollX - cameraX : cameraX - scrollX;
				if (count > 10) {
					scrollModeX = (scrollX < cameraX ? 8 : 4);
					break;
				}
				// Settled: position and target shift together by the player's movement since last
				// frame.
				int count2 = lastScrollX - x2 * 2;
				scrollX -= count2;
				cameraX -= count2;
				if (scrollX < 132) {
					scrollX = 132;
					cameraX = 132;
				}
				if (scrollX > 5500) {
					scrollX = 5500;
					cameraX = 5500;
				}
				lastScrollX = x2 * 2;
			}
		}
		snd = cameraSinTable[scrollIndexY];
		// 垂直方向
		switch (scrollModeY) {
			case 1: {
				if (snd >= cameraTargetX - cameraY) {
					scrollIndexY--;
					if (scrollIndexY <= 0) {
						scrollIndexY = 0;
						scrollModeY = 0;
						lastScrollY = y2 * 2;
					}
					cameraY += snd - cameraSinTable[scrollIndexY];
				} else {
					cameraY += (cameraSinTable[++scrollIndexY] - snd);
				}
			}
				break;
			case 2: {
				if (snd >= cameraY - cameraTargetX) {
					scrollIndexY--;
					if (scrollIndexY <= 0) {
						scrollIndexY = 0;
						scrollModeY = 0;
						lastScrollY = y2 * 2;
					}
					cameraY -= snd - cameraSinTable[scrollIndexY];
				} else {
					cameraY -= (cameraSinTable[++scrollIndexY] - snd);
				}
			}
				break;
			case 0:
			default: {
				int count = cameraY > cameraTargetX ? cameraY - cameraTargetX : cameraTargetX
						- cameraY;
				if (count > 10) {
					scrollModeY = (cameraY < cameraTargetX ? 1 : 2);
					break;
				}
				int count2 = lastScrollY - y2 * 2;
				cameraY -= count2;
				cameraTargetX -= count2;
				if (cameraY < 0) {
					cameraY = 0;
					cameraTargetX = 0;
				}
				if (cameraY > 320) {
					cameraY = 320;
					cameraTargetX = 320;
				}
				lastScrollY = y2 * 2;
			}
		}
	}

	private static boolean issueTileOrder(int tileX, int tileY) {
		// Converts pixels to a tile and packs x | y << 8 | type 1 << 16. For example, pixels (50,
		// 45) give tile (2, 2) and 0x10202. It goes into eventQueue[1] because spawnUnit(0) reads
		// its position from there.
		int value = tileX / 22 | tileY / 20 << 8 | 0x10000;
		eventQueue[1] = value;
		boolean flag;
		if (flag = spawnUnit(0)) {
			if (autoScroll) {
				// Low three bytes of the packed value, least significant first, then opcode 3.
				debugBuffer[0] = (byte) value;
				debugBuffer[1] = (byte) (value >> 8);
				debugBuffer[2] = (byte) (value >> 16);
				appendOpcode(3);
			}
		}
		return flag;
	}

	private static boolean issueUnitOrder(int unitIndex, int attr) {
		// Same packing with type 2, with unitIndex in the x byte.
		int value = unitIndex | 0x20000;
		eventQueue[1] = value;
		boolean flag;
		if (flag = spawnUnit(0)) {
			if (autoScroll) {
				debugBuffer[0] = (byte) value;
				debugBuffer[1] = (byte) (value >> 8);
				debugBuffer[2] = (byte) (value >> 16);
				appendOpcode(3);
			}
		}
		return flag;
	}

	private static boolean spawnUnit(int index) {
		int value = eventQueue[index + 1];
		int tx = value & 0xFF, ty = (value >> 8) & 0xFF;
		// Column 0 and the last two columns never take a spawn. Rows are not checked here; an
		// off-grid cell throws below and that direction is skipped.
		if (tx <= 0 || tx >= lastMode - 2) {
			return false;
		}
		int dir;
		dir = neighborDx.length;
search:
		while (--dir >= 0) { // 寻找空闲的相邻格子
			try {
				int dir2 = (ty + neighborDy[dir]) << 7;
				dir2 += (tx + neighborDx[dir]);
				if (bufferC[dir2] == 0 && tileTypes[dir2] == 0) {
					tx += neighborDx[dir];
					ty += neighborDy[dir];
					break search;
				}
			} catch (Exception ex) {
				// 越界时跳过该方向
			}
		}
		if (dir < 0) {
			return false;
		}
		int type = ((value >> 16) & 0xFF);
		for (int i = 127; --i >= 0;) {
			aimX -= 9;
			if (aimX < 0) {
				aimX = 9 * (127 - (autoScroll ? 3 : 2));
			}
			// A slot whose slot + 5 is 0 counts as free. The search starts where the last one
			// stopped and steps aimX down by 9, trying at most 126 slots. On wrap it restarts at
			// 1116 with autoScroll or 1125 without, so the top slots are reached only from the
			// starting aimX of 1143.
			if (state[aimX + 5] == 0) { // 空闲槽位
				state[aimX] = tx * 22;// xpos
				state[aimX + 1] = ty * 20;// ypos
				state[aimX + 3] = type;// type
				state[aimX + 2] = 0;// dir stat
				state[aimX + 4] = 0;// step
				state[aimX + 5] = speedTable[type];
				state[aimX + 5 + 1] = 0x100;
				if (autoScroll) {
					// Slots 1134 and 1125 keep their normal value; every other unit's slot + 5 is
					// doubled under autoScroll.
					if (aimX != 1134 && aimX != 1125) {
						state[aimX + 5] <<= 1;
					}
				}
				if (gameMode == 9 && type == 4) {
					state[aimX + 5] = 1000;
					bossSlot = aimX;
				}
				// Type 1 is placed half a tile (11, 10 px) in from the tile corner.
				if (type == 1) {
					state[aimX] += 11;
					state[aimX + 1] += 10;
				}
				int pos = (ty * 128 + tx);
				bufferC[pos] = (byte) (aimX / 9 + 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false at the edge, on an occupied cell, or on an obstacle bit under x + 5 or x + 17.
	 * A blocked step is undone but still adds step + 2 to the counter. The unit's own cell is
	 * cleared first, so it never blocks itself.
	 */
	private static boolean moveUnitUp(int start) {
		boolean result = true;
		int z = 0;
		int x = state[start];
		int y = state[start + 1];
		bufferC[(y / 20) * 128 + (x / 22)] = 0;
		state[start + 2] = rankTable[(state[start + 2])];

		int speedIndex = state[start + 3] & 0x7;
		z = moveSteps[speedIndex];
		y -= z;
		if (y < 0) {
			y = 0;
			result = false;
		} else {
			if (bufferC[y / 20 * 128 + x / 22] != 0
					|| (tileTypes[y / 20 * 128 + (x + 5) / 22]
							& 0x80) != 0
					|| (tileTypes[y / 20 * 128 + (x + 5 + 12)
							/ 22] & 0x80) != 0) {
				y += z;
				result = false;
			}
			state[start + 4] += z + 2;
		}
		state[start + 1] = y;
		bufferC[(y / 20) * 128 + (x / 22)] = (byte) (start / 9 + 1);
		return result;
	}

	private static boolean moveUnitDown(int start) {
		boolean result = true;
		int z = 0;
		int x = state[start];
		int y = state[start + 1];
		bufferC[(y / 20) * 128 + (x / 22)] = 0;
		state[start + 2] = colorTable[state[start + 2]];

		int speedIndex = state[start + 3] & 0x7;
		z = moveSteps[speedIndex];
		y += z;
		// Eight rows of 20 px; y stays at most 158 so y / 20 stays at row 7.
		if (y >= 20 * 8) {
			y = 20 * 8 - 2;
			result = false;
		} else {
			if (bufferC[y / 20 * 128 + x / 22] != 0
					|| (tileTypes[y / 20 * 128 + (x + 5) / 22]
							& 0x80) != 0
					|| (tileTypes[y / 20 * 128 + (x + 5 + 12)
							/ 22] & 0x80) != 0) {
				y -= z;
				result = false;
			}
			state[start + 4] += z + 2;
		}
		state[start + 1] = y;
		bufferC[(y / 20) * 128 + (x / 22)] = (byte) (start / 9 + 1);
		return result;
	}

	/**
	 * Only the leading edge is checked: x + 5 going left, x + 17 going right. Column 0 is never
	 * entered; the right limit is 22 * lastMode - 22.
	 */
	private static boolean moveUnitLeft(int start) {
		boolean result = true;
		int z = 0;
		int x = state[start];
		int y = (state[start + 1] / 20) * 128;
		bufferC[y + x / 22] = 0;
		state[start + 2] = (leftTurnTable[(state[start + 2])]);

		int speedIndex = state[start + 3] & 0x7;
		z = moveSteps[speedIndex];
		x -= z;
		if (x < 22) {
			x = 22;
			result = false;
		} else {
			if (bufferC[y + x / 22] != 0
					|| (tileTypes[y + (x + 5) / 22] & 0x80) != 0) {
				x += z;
				result = false;
			}
			state[start + 4] += z + 2;
		}
		state[start] = x;
		bufferC[y + (x / 22)] = (byte) (start / 9 + 1);
		return result;
	}

	private static boolean moveUnitRight(int start) {
		boolean result = true;
		int z = 0;
		int x = state[start];
		int y = (state[start + 1] / 20) * 128;
		bufferC[y + x / 22] = 0;
		state[start + 2] = heightTable[(state[start + 2])];

		int speedIndex = state[start + 3] & 0x7;
		z = moveSteps[speedIndex];
		x += z;
		if (x >= 22 * lastMode - 22) {
			x = 22 * lastMode - 22;
			result = false;
		} else {
			if (bufferC[y + x / 22] != 0
					|| (tileTypes[y + (x + 5 + 12) / 22] & 0x80) != 0) {
				x -= z;
				result = false;
			}
			state[start + 4] += z + 2;
		}
		state[start] = x;
		bufferC[y + (x / 22)] = (byte) (start / 9 + 1);
		return result;
	}

	private static void loadLevel(int index) {
		try {
			if (index != 0) {
				SoundManager.playMusic("game." + String.valueOf(nextRandom() & 0x1));
			}
			gameMode = index;
			eventQueue = null;
			System.gc();

			// 1143 is one past the last slot. The first spawn after loading takes slot 1134, which
			// the camera follows, and the second takes slot 1125.
			aimX = 1143;
			int i = tileTypes.length;
			while (--i >= 0) {
				tileTypes[i] = 0;
				bufferB[i] = 0;
				bufferC[i] = 0;
				bufferD[i] = 0;
				bufferE[i] = 0;
				bufferF[i] = 0;
			}
			i = state.length;
			while (--i >= 0) {
				state[i] = 0;
			}
			i = flagTable.length;
			while (--i >= 0)
				flagTable[i] = 0x0;
			i = packedSprites.length;
			while (--i >= 0)
				packedSprites[i] = 0x0;
			clearSlots();
			byte[] buffer = GameMidlet.readResource(index + ".map");
			// map size
			int mw;
			// Header is width and height, then width × height tile bytes. Only the first 8 rows
			// are copied into the 128-wide grid.
			mw = (lastMode = (buffer[0] & 0xFF)) * (buffer[1] & 0xFF);
			// 地图固定读取 8 行
			for (int tileY = 0; tileY < 8; ++tileY)
				for (int tileX = 0; tileX < lastMode; ++tileX) {
					setTile(tileX, tileY,
							(buffer[tileY * lastMode +
									tileX + 2]));
				}
			// 事件：每项两个 int，第二个为 x | y << 8 | 类型 << 16
			int y = 2;
			// A big-endian 16-bit event count follows the tiles. For width 100 and height 8 it
			// sits at bytes 802-803. Each event is a 4-byte big-endian time, then x, y, type low
			// byte first.
			int z = ((buffer[mw + y] & 0xFF) << 8) | (buffer[mw + y + 1] & 0xFF);
			eventQueue = new int[z << 1];

			int pos = mw + y + 1;
			i = 0;
			do {
				eventQueue[i] = (buffer[++pos] & 0xFF) << 24
						| (buffer[++pos] & 0xFF) << 16
						| (buffer[++pos] & 0xFF) << 8
						| (buffer[++pos] & 0xFF);

				eventQueue[++i] = (buffer[++pos] & 0xFF)
						| (buffer[++pos] & 0xFF) << 8
						| (buffer[++pos] & 0xFF) << 16;
			} while (++i < eventQueue.length);
			// The bytes after the last event go to loadMapData.
			loadMapData(buffer, ++pos);
			// Order matters: whichever event is spawned first gets slot 1134. The controlFlags
			// bits 0xC decide whether that is event 0 or event 2.
			if (autoScroll) {
				if ((controlFlags & 0x000C) != 0) {
					spawnUnit(0);
					spawnUnit(2);
				} else {
					spawnUnit(2);
					spawnUnit(0);
				}
				moveUnitDown(1125);
				counters[1] = (animTable[counters[0]]);

				state[1128] = 0x100;
				state[1131] = 0;
				counters[2] = 0;
			} else {
				spawnUnit(0);
			}
			moveUnitDown(1134);
			state[1137] = 0x100;
			state[1140] = 0;
			paused = false;
			flags[1] = animTable[flags[0]];
			coinCount = (gameMode < 10 ? initialCoins[gameMode]
					: 0);
			// Entries 0 and 2 are the fixed starting units, so timed events begin at entry 4.
			// Leading events with time 0 spawn now.
			cursorRow2 = 4;
			cursorIndex2 = eventQueue.length;
			cursorCol = 0;
			flags[2] = 0;
			// 立即生成时间为 0 的事件单位
			while (cursorRow2 < eventQueue.length
					&& eventQueue[cursorRow2] == 0) {
				spawnUnit(cursorRow2);
				cursorRow2 += 2;
			}
			// Units alive after these spawns get direction 1 and cleared flags, dropping the 0x100
			// spawn mark updateUnit would handle.
			for (i = 1143; (i -= 9) >= 0;) {
				int h = state[i + 5];
				if (h > 0) {
					state[i + 2] = 0x1;
					state[i + 6] = 0;
				}
			}
			resetPaths();
			clearSlots();
			findCursor();
			fadingOut = false;
			y = cameraX = scrollX = (index == 0 ? 0 : state[1134]);
			lastScrollX = bobTimer = y;
			lastScrollY = cameraTargetX = cameraY = effectLevel = scrollIndexX = scrollIndexY = scrollModeX = scrollModeY = activeUnits = bonusTimerA = attackCount = lastKey = 0;
			levelComplete = false;
			pendingCommand = 0;
			levelPhase = (0);
			cameraFollowing = true;
			oldScore = 0;
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	/**
	 * 查找地图上标记为 1 的格子，清除标记并记录光标位置
	 */
	private static void findCursor() {
		int b;
		b = 1024;
		// Scanning downward means the lowest marked index wins. Only bit 7 is cleared.
		while (--b >= 0) {
			if ((tileTypes[b] & 0x7f) == 1) {
				tileTypes[b] &= 0x7f;
			} else {
				continue;
			}
			cursorIndex = b;
			aimY = b % 128;
			cursorRow = b / 128;
			cursorPixelX = aimY * 22 + 11;
			cursorPixelY = cursorRow * 20 + frameOffsetY[0] - 10;
		}

	}

	private static void paintTransition(Graphics g) {
		if (!levelComplete) {
			return;
		}
		animating = false;
		int y, y2 = (y = 8 + backgroundImage.getHeight()) + rowBaseline;
		int x, offX = (x = 704 - slideOffset);
		// 面板滑入，按键后滑出并进入下一关
		if (x > 176) {
			introDone2 = false;
			slideOffset += 8;
		} else {
			if (!autoScroll || (controlFlags & 0x5) == 0 || isOnline) {
				if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32 || introDone2 || autoScroll) {
					resetInput();
					nextState = -1;
					introDone2 = true;
					fadingIn = true;
					slideOffset += 8;
					if (slideOffset >= 176 * 6) {
						loadLevel(++gameMode);
						levelComplete = false;
						fadingIn = false;
						fadingOut = false;
						isOnline = false;
						pendingCount = 0;
					}
				}
			}
		}
		x -= panelWidth >> 1;
		g.setClip(0, y, 176 * 2, rowHeight * 2);
		g.drawImage(backgroundImage2, x, y, 0);
		y += rowHeight;
		int count = completeFrames.length;

		GameMidlet.setFontSet(1);
		// The last completeFrames entry is the heading in font set 1; the others follow one row
		// each.
		GameMidlet
				.drawBytesCentered(completeFrames[--count], offX, y2, g);
		GameMidlet.setFontSet(0);
		y2 += (rowHeight >> 1);
		while (--count >= 0) {
			g.setClip(0, y += rowHeight, 176 * 2, rowHeight);
			g.drawImage(backgroundImage2, x, y - rowHeight, 0);
			GameMidlet.drawBytesCentered(completeFrames[count], offX, y2 += rowHeight,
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
		tileTypes[index] = type;
		// With bit 7 clear, type indexes moveDirTable, so it must be 0..7. Any nonzero code sets
		// the obstacle bit.
		bufferB[index] = (type & 0x80) != 0 ? (byte) (-1)
				: moveDirTable[(int) type];
		if (bufferB[index] != 0)
			tileTypes[index] |= 0x80;

		if (gameMode == 2 || gameMode == 7 || gameMode == 8 || gameMode == 9) {
			if ((type & 0x7f) == 7) {
				bufferB[index] = -1;
			}
		}
	}

	/**
	 * Flags in slot + 6: 0x200 frees the slot, 0x100 marks a fresh spawn, 0x400 a stuck countdown;
	 * bit 0 picks the vertical drift direction.
	 */
	private static void updateUnit(int slot) {
		int isDead = state[slot + 6];
		int isLeft = state[1134];
		int dir = state[slot + 2], x = state[slot] / 22, y = (state[slot + 1] / 20) * 128;
		int cursor;
		y += x;
		if ((isDead & 0x200) != 0) {
			state[slot + 5] = 0;
			bufferC[y] = 0;
			activeUnits--;
			return;
		} else if ((isDead & 0x100) != 0) {
			// 面向玩家
			state[slot + 2] = ((state[slot] - isLeft > 0) ? 0 : 1);
			state[slot + 6] = (nextRandom() & 1);
			activeUnits++;
			return;
		} else if ((state[slot + 6] & 0x400) != 0) {
			// The slot is freed once the counter reaches 32 (32 >> 3 = 4).
			cursor = state[slot + 4];
			cursor += moveSteps[state[slot + 3] & 0x7];
			state[slot + 4] = (int) cursor;
			cursor >>= 3;
			if (cursor >= 4) {
				state[slot + 5] = 0;
				bufferC[y] = 0;
				activeUnits--;
			}
			return;
		} else {
			try {
				// 周围八格有单位则停住
				if (bufferC[y - 1] != 0 || bufferC[y + 1] != 0
						|| bufferC[y - 128 - 1] != 0
						|| bufferC[y - 128] != 0
						|| bufferC[y - 128 + 1] != 0
						|| bufferC[y + 128 - 1] != 0
						|| bufferC[y + 128] != 0
						|| bufferC[y + 128 + 1] != 0) {
					markUnitStuck(slot);
					return;
				}
			} catch (Exception t) {
				markUnitStuck(slot);
				return;
			}
			if (!((dir == 0) ? moveUnitLeft(slot) : moveUnitRight(slot))) {
				markUnitStuck(slot);
				return;
			}
			cursor = state[slot + 4] & 0x1f;
			state[slot + 4] = cursor;
			if ((cursor & 0x7) == 0) {
				// 每 8 步上下移动一次，受阻则反向
				if ((isDead & 0x1) == 0) {
					if (!moveUnitUp(slot)) {
						state[slot + 6] ^= 0x1;
					}
				} else if (!moveUnitDown(slot)) {
					state[slot + 6] ^= 0x1;
				}
			}
			state[slot + 4] = cursor;
			// The move calls remapped the direction state; the value read at entry is restored.
			state[slot + 2] = (dir);
		}
	}

	private static void markUnitStuck(int start) {
		state[start + 6] |= 0x400;
		state[start + 4] = 0;
		state[start + 2] |= 0x2;
	}

}
