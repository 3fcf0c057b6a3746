import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class MainScreen extends GameCanvas implements Runnable, CommandListener {

	private static int[] SLIDE_CHANGE = new int[] { -25, 10, -10, -10 };
	private static int[] defaultSettings = new int[] { 0, 0, 65535, 0, 50, 100, 0, 0, 0, 65535, 150 };

	//Map tiles (128 columns per row)
	private static byte[] tiles = new byte[1024];
	//Entity slot index + 1 for every map tile, 0 if free
	private static byte[] entityMap = new byte[1024];
	private static byte[] typeTable = new byte[] { 0, 1, 7, 9, 7, 7, 1, 7, 12 };
	private static byte[] frameTable = new byte[] { 0, 6, 7, 3, 2, 2, 2, 2 };
	private static int mapColumns;
	private static int[] STATE = new int[1143];
	private static int[] remoteStats;
	private static int[] localStats = new int[(baseStats = new int[7]).length];
	private static int localItemCount = remoteStats[0];
	private static int localScore;
	private static int localSpeed;
	private static int localTimer;
	private static int localMaxSpeed;
	private static int[] maxSpeeds;
	private static int[] speeds;
	//Bit15: occupied, Bit16-23: animation, Bit24-31: entity id
	private static int[] entitySlots;
	private static int[] entityPositions;
	private static int levelNumber;
	private static int[] actionValues;
	private static boolean ready;
	private static Image headerImage;
	private static int[] typeValues;
	private static int viewX;
	private static int viewY;
	private static int targetX;
	private static int targetY;
	private static int[] neighborDx;
	private static int[] neighborDy;
	private static byte[][][] entityPaths;
	private static byte[] spriteType;
	private static int scoreBonus;
	private static int remoteTimer;
	private static int timerBonus;
	private static int walkerCount;
	private static int[] walkerX;
	private static int[] walkerY;
	private static byte[] walkerDirection;
	private static byte[] walkerFrame;
	private static int[] walkerProgress;
	private static byte[] walkerTarget;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathTile;
	private static short[] tileOffsetY;
	private static short[] tileOffsetX;
	private static boolean panelDone;
	private static boolean panelClosing;
	private static int bannerOffset;
	private static Image panelImage;
	private static int panelWidth;
	private static int lineHeight;
	private static int textOffset;
	private static int panelScroll;
	private static byte[][] panelLines;
	private static String levelLabel;
	private static byte[][] primaryMessage;
	private static byte[][] secondaryMessage;
	private static int moverCount;
	private static int[] moverX;
	private static byte[] moverColumn;
	private static byte[] moverRow;
	private static byte[] moverKind;
	private static byte[] moverDirection;
	private static byte[] moverState;
	private static byte[] pathRemaining;
	private static int particleCount;
	private static short[] particleX;
	private static short[] particleY;
	private static byte[] particleKind;
	private static byte[] particleFrame;
	private static byte[] particleLife;
	private static boolean panelHidden;
	private static boolean fixedBanner;
	private static boolean showAllLines;
	private static int netState;
	//Multiplayer session active
	private static boolean networked;
	private static byte[] packet;

	private static void loadLevel(byte[] source, int pos) {
		entityPaths = null;
		spriteType = null;
		pathRemaining = null;
		moverCount = 32;
		moverX = null;
		moverColumn = null;
		moverRow = null;
		moverKind = null;
		moverDirection = null;
		moverState = null;
		particleCount = moverCount;
		particleX = null;
		particleY = null;
		particleKind = null;
		particleFrame = null;
		particleLife = null;
		// Old arrays are dropped before collecting so they can be reclaimed before the new ones
		// are allocated.
		System.gc();
		int count;
		entityPaths = new byte[count = source[pos++] & 0xff][][];
		spriteType = new byte[count];
		pathRemaining = new byte[count];
		// Entities are read in descending index order. Each record is x, y, sprite type, point
		// count, then three bytes per point.
		while (--count >= 0) {
			//Get position (converted to map) and spawn it in the map
			placeEntity(9, true, (source[pos++] & 0xff) * 22, (source[pos++] & 0xff) * 20, count);

			spriteType[count] = source[pos++];

			int pointCount;
			//Adjusting buffer size if necessary
			if ((pointCount = source[pos++] & 0xff) > moverCount) {
				moverCount = pointCount << 1;
			}

			entityPaths[count] = new byte[pointCount][3];
			for (int i = 0; i < pointCount; i++) {
				entityPaths[count][i][0] = source[pos++];
				entityPaths[count][i][1] = source[pos++];
				entityPaths[count][i][2] = source[pos++];
			}
		}

		moverX = new int[moverCount];
		moverColumn = new byte[moverCount];
		moverRow = new byte[moverCount];
		moverKind = new byte[moverCount];
		moverDirection = new byte[moverCount];
		moverState = new byte[moverCount];
		particleX = new short[particleCount = moverCount];
		particleY = new short[particleCount];
		particleKind = new byte[particleCount];
		particleFrame = new byte[particleCount];
		particleLife = new byte[particleCount];
	}

	private static void placeEntity(int typ, boolean always, int pixelpos_x, int pixelpos_y, int ownID) {
		// Unless forced, only one call in four places anything (the low two random bits must be
		// zero).
		if (!always && (nextRandom() & 3) != 0) {
			return;
		}
		// In a session, only type 9 or a netState with bit 2 or 3 set may spawn non-path entities.
		if (typ != 9 && networked && (netState & 0xc) == 0) {
			return;
		}

		int pos_x = pixelpos_x / 22;
		int pos_y = pixelpos_y / 20;

		//Search a free neighbour tile
		int tile = 0;
		int neighbor = neighborDx.length;
		while (--neighbor >= 0) {
			try {
				// Shift binds looser than plus, so this is (row << 7) + column with 128 columns
				// per row. Offsets past either end of the map throw and are skipped, but a column
				// offset past a row edge wraps into the next row.
				tile = (pos_y + neighborDy[neighbor] << 7) + (pos_x + neighborDx[neighbor]);
				if (entityMap[tile] != 0) {
					continue;
				}
			} catch (Exception ee) {
				continue;
			}
			break;
		}
		// Neighbour is -1 when every candidate was taken. Tile 0 is treated as "not found", so
		// tile 0 never receives an entity.
		if (neighbor >= 0 && tile != 0) {
			int slot = 32;
			while (--slot >= 0) {
				if (entitySlots[slot] != 0) {
					continue;
				}
				//Assign map pos to free slot
				entityMap[tile] = (byte) (slot + 1);
				entityPositions[slot] = tile;
				if (typ == 9) {
					// Type 9 keeps its owner index in bits 24-31. applyEntityAction reads it back
					// to index spriteType and entityPaths.
					entitySlots[slot] = 0x8000 | typ | ownID << 24;
				} else {
					// Other types store a random value from 0 to typ in the low bits, e.g. typ 3
					// gives 0..3.
					entitySlots[slot] = 32768 | (typ > 0 ? (nextRandom() & 0x7fffffff) % (typ + 1) : typ);
				}
				break;
			}
			if (networked && typ != 9) {
				// The message carries the tile as low byte then high byte, then the low byte of
				// the slot value.
				packet[0] = (byte) tile;
				packet[1] = (byte) (tile >> 8);
				packet[2] = (byte) entitySlots[slot];
				appendOpcode(4);
			}
			return;
		}
	}

	private static void applyEntityAction(int[] c, int actionType, int counterID) {
		switch (actionType) {
		case 0:
			c[6] += actionValues[actionType];
			if (c != localStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 1:
			if (c != localStats) {
				STATE[1139] += 30;
				SoundManager.playTrack(5);
			}
			break;

		case 2: {
			int tile;
			enqueueEvent((tile = entityPositions[counterID]) % 128 * 22, (tile >> 7) * 20, 8);
			if (c != localStats) {
				SoundManager.playTrack(5);
			}
			break;
		}

		case 3:
			if (c == localStats) {
				localScore += scoreBonus;
				localItemCount++;
			} else {
				c[5] += scoreBonus;
				remoteStats[0]++;
			}
			if (c != localStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 4:
			if (c == localStats) {
				localTimer = timerBonus;
				localSpeed += 3;
				localMaxSpeed += 3;
			} else {
				remoteTimer += timerBonus;
				int index = speeds.length;
				while (--index >= 0) {
					if (index != 5 && index != 4) {
						speeds[index] += 3;
						maxSpeeds[index] += 3;
					}
				}
			}
			if (c != localStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 5:
		case 6:
		case 7:
		case 8:
			// Taking the same value again increments c[4] instead of switching.
			if (c[0] == actionValues[actionType]) {
				c[4]++;
			} else {
				c[0] = actionValues[actionType];
			}
			c[1] = typeValues[c[0]];
			if (c != localStats) {
				SoundManager.playTrack(5);
			}
			break;

		case 9:
			//Start the entity's animation once
			if ((entitySlots[counterID] & 0xff0000) == 0) {
				entitySlots[counterID] |= 0x10000 | spriteType[entitySlots[counterID] >>> 24] << 8;
				int entity = entitySlots[counterID] >> 24;
				pathRemaining[entity] = (byte) entityPaths[entity].length;
				if (c != localStats) {
					SoundManager.playTrack(5);
				}
			}
			return;

		default:
			break;
		}
		releaseSlot(counterID);
	}

	private static void releaseSlot(int slot) {
		int tile = entityPositions[slot];
		entitySlots[slot] = 0;
		entityMap[tile] = 0;
		// Tile to pixel, e.g. tile 259 is column 3, row 2, so (66, 40).
		allocSlot(tile % 128 * 22, (tile >> 7) * 20, 2);
	}

	private static void resetPaths() {
		walkerX = null;
		walkerY = null;
		walkerDirection = null;
		walkerFrame = null;
		walkerProgress = null;
		pathX = null;
		pathY = null;
		pathTile = null;
		walkerTarget = null;
		walkerCount = 0;
		System.gc();

		//Count path tiles on the map
		int pathTiles = 0;
		int index = tiles.length;
		while (--index >= 0) {
			if ((tiles[index] & 0x7f) == 2) {
				pathTiles++;
			}
		}
		if (pathTiles == 0) {
			return;
		}

		// There is one point per corner offset on each path tile and half as many walkers as
		// points, e.g. 4 offsets and 10 tiles give 40 points and 20 walkers.
		pathY = new int[(pathX = new int[tileOffsetY.length * pathTiles]).length];
		pathTile = new int[pathX.length];
		walkerX = new int[walkerCount = pathX.length >> 1];
		walkerY = new int[walkerCount];
		walkerDirection = new byte[walkerCount];
		walkerFrame = new byte[walkerCount];
		walkerProgress = new int[walkerCount];
		walkerTarget = new byte[walkerCount];

		int point = 0;
		int tile = tiles.length;
		while (--tile >= 0) {
			if ((tiles[tile] & 0x7f) == 2) {
				int corner = tileOffsetY.length;
				while (--corner >= 0) {
					pathX[point] = tile % 128 * 22 + tileOffsetX[corner];
					pathY[point] = (tile >> 7) * 20 + tileOffsetY[corner];
					pathTile[point++] = tile;
				}
			}
		}

		int walker = walkerCount;
		while (--walker >= 0) {
			// 2816 is 128 columns of 22 pixels.
			walkerX[walker] = (nextRandom() & 0xffff) % 2816;
			int target = (nextRandom() & 0xffff) % pathY.length;
			walkerY[walker] = pathY[target];
			walkerTarget[walker] = (byte) target;
			walkerProgress[walker] = 0;
			walkerDirection[walker] = (byte) ((nextRandom() & 1) == 0 ? 0 : 1);
			walkerFrame[walker] = (byte) (nextRandom() & 0x1f);
		}
	}

	private static void paintPanel(Graphics l) {
		if (panelDone) {
			return;
		}

		int scrollingx2 = viewX;
		if (!fixedBanner) {
			// bannerOffset moves 4 per frame and bounces, climbing to 42 * mapColumns then falling
			// back, plus 132. With 10 columns the period is 840, so 500 maps to 472.
			scrollingx2 = (bannerOffset = (bannerOffset + 4) % (42 * mapColumns << 1)) < 42 * mapColumns
					? bannerOffset + 132
					: (42 * mapColumns << 1) - bannerOffset + 132;
		}
		if (!panelClosing) {
			viewX = scrollingx2;
			viewY = 320;
			targetX = viewX;
			targetY = viewY;
		}

		if (panelHidden) {
			return;
		}

		fixedBanner = false;

		int sy = 8 + headerImage.getHeight();

		int scrollingx;
		//Slide the panel in, then keep it until it is dismissed
		if ((scrollingx = 704 - panelScroll) > 176) {
			panelClosing = false;
			panelScroll += 8;
		} else {
			if (networked && !panelClosing) {
				try {
					// In a session the panel closes on its own after half a second.
					Thread.sleep(500L);
					panelClosing = true;
				} catch (Exception ex1) {
				}
			}
			if (GameMidlet.keyAction == 16 || panelClosing) {
				panelClosing = true;
				panelScroll += 8;
				targetX = STATE[1134];
				targetY = STATE[1135];
				// The panel is finished once its right edge has left the screen.
				if (scrollingx + panelWidth < 0) {
					panelDone = true;
					panelScroll = 0;
					panelClosing = false;
				}
			}
		}

		int hmpy = sy + textOffset;
		int current_sldx = scrollingx;
		l.setClip(0, sy, 352, lineHeight << 1);
		int imageX;
		l.drawImage(panelImage, imageX = scrollingx - (panelWidth >> 1), sy, 0);
		int hmpy2 = sy + lineHeight;

		GameMidlet.setFontSet(1);
		if (networked) {
			byte[][] wp;
			// netState 1 or 4 selects primaryMessage. The last line is the title, and the rest are
			// drawn below it in reverse order.
			GameMidlet.drawBytesCentered((wp = netState != 4 && netState != 1 ? secondaryMessage : primaryMessage)[wp.length - 1],
					current_sldx, hmpy, l);
			int rrr = hmpy + (lineHeight >> 1);
			GameMidlet.setFontSet(0);
			int i = wp.length - 1;
			while (--i >= 0) {
				// Each line gets its own clip, and the panel image is redrawn one line higher to
				// continue its background.
				l.setClip(0, hmpy2 += lineHeight, 352, lineHeight);
				l.drawImage(panelImage, imageX, hmpy2 - lineHeight, 0);
				GameMidlet.drawBytesCentered(wp[i], current_sldx, rrr += lineHeight, l);
			}
		} else {
			GameMidlet.drawStringCentered(new StringBuffer(levelLabel).append(
					showAllLines ? levelNumber : levelNumber - 9).toString(), current_sldx, hmpy, l);
			GameMidlet.setFontSet(0);
			int kitty = hmpy + (lineHeight >> 1);

			if (showAllLines) {
				int line = panelLines.length - 1;
				while (--line >= 0) {
					l.setClip(0, hmpy2 += lineHeight, 352, lineHeight);
					l.drawImage(panelImage, imageX, hmpy2 - lineHeight, 0);
					GameMidlet.drawBytesCentered(panelLines[line], current_sldx, kitty += lineHeight, l);
				}
			} else {
				int lineY;
				l.setClip(0, lineY = hmpy2 + lineHeight, 352, lineHeight);
				l.drawImage(panelImage, imageX, lineY - lineHeight, 0);
				GameMidlet.drawBytesCentered(panelLines[0], current_sldx, kitty + lineHeight, l);
			}
		}
	}

	private static void queueSlot(int x, int y, int kind) {
		int slot = moverCount;
		while (--slot >= 0) {
			if (moverDirection[slot] == 0) {
				//Enter from the side closer to the given column
				if (x < mapColumns >> 1) {
					moverDirection[slot] = 1;
					moverX[slot] = -352;
				} else {
					moverDirection[slot] = -1;
					moverX[slot] = 22 * mapColumns + 352;
				}
				moverColumn[slot] = (byte) x;
				moverRow[slot] = (byte) y;
				moverKind[slot] = (byte) kind;
				return;
			}
		}
	}

	public final void hideNotify() {
		if (!panelHidden && panelDone) {
			GameMidlet.keyAction = 32;
		}
		if (networked) {
			sendPing();
		}
	}
}
