import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

final class MainScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] cursorOffsets = {-25, 10, -10, -10};
    private static int[] dirOffsetX3 = {-58, 8, -36, -36};
    /**
     * 1024 tiles form a grid of 128 columns by 8 rows. Tile t sits at column t % 128 and row t /
     * 128.
     */
    private static byte[] tileTypes = new byte[1024];
    private static byte[] bufferE = new byte[1024];
    private static byte[] levelSequence = {0, 1, 7, 9, 7, 7, 1, 7, 12};
    private static byte[] animFrameTable = {0, 6, 7, 3, 2, 2, 2, 2};
    private static int selectedLevel;
    /**
     * One record of nine ints per entity, 127 records in all (1143 / 9). The last two records, at
     * 1125 and 1134, are the players, and 1134 counts as player one. Offset 0 is x, 1 is y and 5
     * is health, which is alive above 0. Offset 6 holds flags, where 512 marks a downed entity.
     */
    private static int[] state = new int[1143];
    private static int[] eventQueue;
    private static int[] countLimits = {2, 1, 4, 2, 3, 256};
    private static int[] counts = new int[countLimits.length];
    private static int[] initialSpeeds = {101, 6, 4, 2, 31};
    private static int[] altSpeeds = {101, 4, 3, 2, 21};
    private static int[] speedTable = initialSpeeds;
    private static int[] flags = new int[7];
    private static int[] counters = new int[flags.length];
    private static int[] spawnXs;
    private static int[] spawnYs;
    private static int[] spawnKinds;
    private static int[] packedSprites;
    private static int[] slotCells;
    private static int coinCount;
    private static int gameMode;
    private static boolean aiEnabled;
    private static int[] activeView;
    private static int[] landCellH;
    private static int[] landNegY;
    private static int frameCounter;
    private static int cameraX;
    private static int effectLevel;
    private static boolean cameraFollowing;
    private static boolean levelComplete;
    private static int attackCount;
    private static boolean paused;
    private static boolean fadingOut;
    private static boolean fadingIn;
    private static int mainCursor;
    private static int nextState;
    private static int soundMode;
    private static boolean canShowMessage;
    private static byte[][] frameImages2;
    private static byte[][] cursorImages;
    private static byte[][] detailsFrames;
    private static String[] labelNames;
    private static String[] helpLabels;
    private static int controlMode;
    private static boolean autoScroll;
    private static int mode;
    private static int bestScore;
    private static byte[][] levelPacks;
    private static byte[][] aboutPages;
    private static byte[] cachedBlob;
    private static int averageFrameTime;
    private static boolean isMultiplayer;
    private static boolean isOnline;
    private static int winnerSide;
    private static int[] opLengths;
    private static byte[] debugBuffer;
    private static int levelPhase;
    private static int bossSlot;
    private static byte[] dirOrder;

    private static void handleServerReply() {
        if (!fadingIn) {
            return;
        }

        if (BluetoothLink.waitConnected() && fadingIn) {
            try {
                Thread.sleep(50L);

                BluetoothLink.send(new byte[]{
                    (byte) controlMode,
                    0
                });
                long deadline = 10000 + System.currentTimeMillis();

                // Wait up to ten seconds for the two-byte reply of the other side
                byte[] data;
                // Replies of any length but two are discarded. A timeout or link error reaches the
                // catch below and drops the link.
                do {
                    if (deadline < System.currentTimeMillis()) {
                        throw new Exception();
                    }
                } while ((data = BluetoothLink.receiveWithTimeout(10000L)).length != 2);
                if (data == null) {
                    throw new Exception();
                }
                // In mode 2 the local controlMode wins over the received byte.
                if (mode == 2) {
                    data[0] = (byte) controlMode;
                }
                // The client takes its controlMode from the byte received: 4 gives 1, anything
                // else gives 2.
                if (!BluetoothLink.isServerMode()) {
                    controlMode = data[0] == 4 ? 1 : 2;
                    canShowMessage = data[0] == 4;
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLink.disconnect();
                return;
            }

            SoundManager.playTrack(0);
            resetInput();
            mainCursor = 0;
            fadingIn = false;
            // These are the health values of both player records.
            state[1139] = 100;
            state[1130] = 100;
            speedTable = soundMode == 0 ? altSpeeds : initialSpeeds;
            flags[6] = 0;
            fadingOut = false;
            // Bits 2 or 8 select level 20, otherwise level 1.
            if ((controlMode & 10) != 0) {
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
                // Key 32 leaves this screen. The target is 9 or 11 by control bits, or 17 in mode
                // 2.
                nextState = (controlMode & 12) == 0 ? 9 : 11;
                if (mode == 2) {
                    nextState = 17;
                }

                sendDisconnect();
                resetInput();
                return;

            default:
                return;
        }
    }

    private static void refreshImages() {
        frameImages2[3] = cursorImages[SoundManager.soundIndex];
        frameImages2[4] = aiEnabled ? detailsFrames[0] : detailsFrames[1];
        activeView = aiEnabled ? landCellH : landNegY;
        System.gc();
    }

    private static void resetIfStopped() {
        if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32) {
            SoundManager.playTrack(0);
            resetInput();
            nextState = 0;
        }
    }

    private static void loadScores() {
        try {
            int i = 10;

            while(--i >= 0) {
                byte[] record = RecordStorage.getRecord2(new StringBuffer("score").append(i).toString());
                // The name is always read as the first three bytes. The score follows as a
                // big-endian int in bytes 3 to 6.
                labelNames[i] = new String(record, 0, "AAA".length());
                helpLabels[i] = String.valueOf((record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255);
            }
        } catch (Exception e) {
            // No stored table yet: write the default one
            int i = 10;

            // Any read failure rewrites all ten entries. Entry i gets (i + 1) * 1000, so score0 is
            // 1000 and score9 is 10000.
            while(--i >= 0) {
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
                labelNames[i] = "AAA";
                helpLabels[i] = String.valueOf(score);
            }

            RecordStorage.saveRecords();
        }
    }

    /**
     * The table is kept in ascending order, so index 0 holds the lowest score and is the one
     * dropped. Names must have exactly three characters, because the score always goes to bytes 3
     * to 6 of a buffer of name length + 4.
     */
    private static void insertScore(String name, int score) {
        int i = 10;
        int position = 0;

        // Shift lower entries down until the new score's place is found; the first pass fails on index -1
        do {
            try {
                labelNames[position - 1] = labelNames[position];
                helpLabels[position - 1] = helpLabels[position];
            } catch (Exception ignored) {
            }
        } while(--i > 0 && score >= Integer.parseInt(helpLabels[++position]));

        // With the default table of 1000 to 10000 and a score of 3500, 1000 drops out, 2000 and
        // 3000 move to indexes 0 and 1, and 3500 lands at index 2.
        labelNames[--position] = name;
        helpLabels[position] = String.valueOf(score);

        int index = 10;
        while (--index >= 0) {
            int len = labelNames[index].length();
            byte[] buffer = new byte[len + 4];

            while(--len >= 0) {
                buffer[len] = (byte)labelNames[index].charAt(len);
            }

            int parseInt = Integer.parseInt(helpLabels[index]);
            buffer[3] = (byte)(parseInt >> 24);
            buffer[4] = (byte)(parseInt >> 16);
            buffer[5] = (byte)(parseInt >> 8);
            buffer[6] = (byte)parseInt;
            RecordStorage.putRecord(new StringBuffer("score").append(index).toString(), buffer);
        }

        RecordStorage.saveRecords();
    }

    private static void buildLevelPacket() {
        // Replay the commands received from the other side
        if (aboutPages != null) {
            byte[] data = aboutPages[2];
            int len = data.length;
            int j = 0;

            while(j < len) {
                byte opcode = data[j++];
                // A bad opcode, or one with too few bytes left for its operands, ends the replay
                // of the rest of the block.
                if (opcode < 0 || opcode >= opLengths.length || len - j < opLengths[opcode]) {
                    break;
                }
                command:
                switch(opcode) {
                    case 0: {
                        // The slot byte can reach 255 but only 127 records exist, hence the bound
                        // check.
                        int slot = (data[j] & 255) * 9;
                        if (slot + 9 <= state.length && state[slot + 5] > 0 && (state[slot + 6] & 512) == 0) {
                            state[slot + 6] = 512;
                            state[slot + 5] = 1;
                            state[slot + 4] = state[slot + 3] == 4 ? 0 : 63;
                        }

                        // This runs even when the check above skipped the record. It sets
                        // winnerSide to 0 if the local player at 1134 is also downed.
                        if (slot == 1125 && (controlMode & 10) != 0) {
                            winnerSide = (state[1140] & 512) != 0 ? 0 : 1;
                            paused = true;
                        }
                        break;
                    }
                    case 1: {
                        int i = data[j] & 255;
                        // The first byte is passed as the last argument and the second byte in the
                        // middle.
                        applyEntityAction(counters, data[j + 1] & 255, i);
                        break;
                    }
                    case 3:
                        eventQueue[1] = data[j] & 255 | (data[j + 1] & 255) << 8 | (data[j + 2] & 255) << 16;
                        spawnUnit(0);
                        break;
                    case 4: {
                        int cell = data[j] & 255 | (data[j + 1] & 255) << 8;
                        int sprite = data[j + 2] & 255;
                        if (cell < bufferE.length && bufferE[cell] == 0) {
                            // Sprite slots are searched from 31 down. If none is free, the command
                            // is dropped but its bytes are still skipped.
                            int freeSlot = 32;

                            do {
                                if (--freeSlot < 0) {
                                    break command;
                                }
                            } while(packedSprites[freeSlot] != 0);

                            // bufferE stores the slot plus one, so 0 can mean an empty cell.
                            bufferE[cell] = (byte)(freeSlot + 1);
                            slotCells[freeSlot] = cell;
                            // Bit 32768 keeps the entry nonzero even for sprite 0, because 0 marks
                            // a free slot.
                            packedSprites[freeSlot] = 32768 | sprite;
                        }
                        break;
                    }
                    case 5:
                        queueSlot(data[j] & 255, data[j + 1] & 255, data[j + 2] & 255);
                        break;
                    case 6:
                        addShot(data[j] & 255 | (data[j + 1] & 255) << 8, data[j + 2] & 255 | (data[j + 3] & 255) << 8, data[j + 4] & 255, data[j + 5] & 255, 0);
                        break;
                    case 7:
                        attackCount = 64;
                        break;
                    case 8: {
                        int tile = data[j] & 255 | (data[j + 1] & 255) << 8;
                        if (tile >= tileTypes.length) {
                            break;
                        }
                        // Only types 0 to 7 are released, which also keeps the index inside the
                        // eight entries of animFrameTable.
                        int tileType = tileTypes[tile] & 127;
                        if (tileType <= 7) {
                            // Tile 400 is column 16, row 3, so its event is placed at 352, 60,
                            // matching case 9 of handleEvent.
                            enqueueEvent(tile % 128 * 22, tile / 128 * 20, animFrameTable[tileType]);
                            releaseTile(tile);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The operands are skipped here for every opcode, including ones that stopped
                // early.
                j += opLengths[opcode];
            }
        }

        // Pack the live entities near the player, 17 bytes each
        if ((controlMode & 12) != 0) {
            // The window spans 264 pixels, twelve 22-pixel columns, on each side of the partner's
            // x. Both player records are left out.
            int playerX = state[1125];
            int minX = playerX - 264;
            int maxX = playerX + 264;
            int count = 0;
            int slot = 1125;

            while(true) {
                slot -= 9;
                if (slot < 0) {
                    break;
                }
                int x = state[slot];
                if (state[slot + 5] > 0 && (state[slot + 6] & 768) == 0 && x > minX && x < maxX) {
                    ++count;
                }
            }

            // The counting pass and the filling pass must use the same test, or the array size
            // will not match the records written.
            byte[] entities = levelPacks[3] = new byte[count * 17];
            if (count > 0) {
                int offset = 0;
                int index = 1125;

                while(true) {
                    index -= 9;
                    if (index < 0) {
                        break;
                    }
                    int x = state[index];
                    if (state[index + 5] > 0 && (state[index + 6] & 768) == 0 && x > minX && x < maxX) {
                        // Record layout: index; x and y as 16 bits, low first; flags as 32 bits;
                        // offsets 2 and 3 as single bytes; offset 4 as 32 bits; then offsets 7 and
                        // 8.
                        entities[offset] = (byte)(index / 9);
                        entities[offset + 1] = (byte)x;
                        entities[offset + 2] = (byte)(x >> 8);
                        int y = state[index + 1];
                        entities[offset + 3] = (byte)y;
                        entities[offset + 4] = (byte)(y >> 8);
                        int entityFlags = state[index + 6];
                        entities[offset + 5] = (byte)entityFlags;
                        entities[offset + 6] = (byte)(entityFlags >> 8);
                        entities[offset + 7] = (byte)(entityFlags >> 16);
                        entities[offset + 8] = (byte)(entityFlags >> 24);
                        entities[offset + 9] = (byte)state[index + 2];
                        entities[offset + 10] = (byte)state[index + 3];
                        int value = state[index + 4];
                        entities[offset + 11] = (byte)value;
                        entities[offset + 12] = (byte)(value >> 8);
                        entities[offset + 13] = (byte)(value >> 16);
                        entities[offset + 14] = (byte)(value >> 24);
                        entities[offset + 15] = (byte)state[index + 7];
                        entities[offset + 16] = (byte)state[index + 8];
                        offset += 17;
                    }
                }
            }
        }

        levelPacks[4][0] = (byte)averageFrameTime;
        levelPacks[4][1] = (byte)(averageFrameTime >> 8);

        // Message layout: total length, part count, then each part as length and bytes, last part first
        byte[][] packs = levelPacks;
        int partCount = packs.length;
        // Three header bytes plus two length bytes per part. For five parts holding 40 bytes,
        // total is 3 + 10 + 40 = 53. Only 16 bits of total are sent.
        int total = 3 + (partCount << 1);
        int part = partCount;
        while (--part >= 0) {
            total += packs[part].length;
        }

        byte[] message = new byte[total];
        message[0] = (byte)total;
        message[1] = (byte)(total >> 8);
        message[2] = (byte)partCount;
        int offset = 3;
        int index = partCount;

        // Parts go out from the last index to the first, each with its length sent low byte first.
        while(--index >= 0) {
            int partLength = packs[index].length;
            message[offset++] = (byte)partLength;
            message[offset++] = (byte)(partLength >> 8);
            System.arraycopy(packs[index], 0, message, offset, partLength);
            offset += partLength;
        }

        BluetoothLink.send(message);
        // The command list built by appendOpcode starts over once it has been sent.
        levelPacks[2] = cachedBlob;
        // The position part is refreshed after sending, so it only goes out with the next message.
        byte[] position = levelPacks[1];
        position[0] = (byte)state[1134];
        position[1] = (byte)(state[1134] >> 8);
        position[2] = (byte)state[1135];
        position[3] = (byte)(state[1135] >> 8);
        position[4] = (byte)state[1136];
        position[5] = (byte)coinCount;
        bestScore = 0;
    }

    private static void checkLevelEnd() {
        // state[1139] is player one's health. finishAndSend runs whether or not the state changes.
        if (state[1139] > 1 && !paused) {
            isMultiplayer = true;
            nextState = 14;
        }

        finishAndSend();
    }

    private static void requestEndGame() {
        if (!paused) {
            isMultiplayer = true;
            nextState = 15;
        } else {
            finishAndSend();
        }
    }

    private static void finishAndSend() {
        sendDisconnect();
        autoScroll = false;
        paused = true;
        fadingIn = true;
    }

    /**
     * Byte -2 announces the end. The one-second wait comes before the link is closed, and errors
     * are ignored.
     */
    private static void sendDisconnect() {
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
        try {
            if (BluetoothLink.waitConnected()) {
                Thread.sleep(50L);
                BluetoothLink.send(new byte[]{-1});
            }
        } catch (Exception e) {
        }
    }

    /**
     * isOnline makes byte -3 go out at most once. It is set even when no link is connected.
     */
    private static void sendNotifyPacket() {
        try {
            if (isOnline) {
                return;
            }

            isOnline = true;
            if (BluetoothLink.waitConnected()) {
                Thread.sleep(50L);
                BluetoothLink.send(new byte[]{-3});
            }
        } catch (Exception e) {
        }
    }

    private static void finishPause() {
        if (!isOnline) {
            sendNotifyPacket();
        }

        levelComplete = true;
        paused = false;
    }

    /**
     * Appends the opcode followed by its opLengths[opcode] operand bytes from debugBuffer, in the
     * form buildLevelPacket replays. Callers fill debugBuffer first. Each call allocates a new
     * array.
     */
    private static void appendOpcode(int opcode) {
        int oldLen = levelPacks[2].length;
        int len = opLengths[opcode];
        byte[] buffer = new byte[oldLen + len + 1];
        System.arraycopy(levelPacks[2], 0, buffer, 0, oldLen);
        int j = 0;

        for(buffer[oldLen++] = (byte)opcode; j < len; ++j) {
            buffer[oldLen + j] = debugBuffer[j];
        }

        levelPacks[2] = buffer;
    }

    private static void handleEvent(int id, int arg1, int arg2) {
        // While autoScroll is set, only a side whose controlMode has bit 4 or 8 acts. The other
        // side learns the results through the appended opcodes.
        boolean canAct = !autoScroll;
        if (autoScroll && (controlMode & 12) != 0) {
            canAct = true;
        }

        switch(id) {
            case 0:
                if (canAct && (nextRandom() & 3) == 0) {
                    issueTileOrder(arg1, arg2);
                }
                return;
            case 1:
                switch(gameMode) {
                    case 2:
                        if ((frameCounter & 15) == 0) {
                            // Every 16 frames all records are checked, players included. With none
                            // alive of kind 4, coinCount becomes -1.
                            int slot = 1143;

                            do {
                                slot -= 9;
                            } while(slot >= 0 && (state[slot + 5] <= 0 || (state[slot + 3] & 7) != 4));

                            if (slot < 0) {
                                coinCount = -1;
                            }
                        }

                        // Past x 968 the camera is held at 2552 for 64 phase steps. It is then
                        // released with effectLevel raised only for that single update.
                        if (arg1 > 968 && levelPhase == 0) {
                            levelPhase = 1;
                            cameraFollowing = false;
                            cameraX = 2552;
                        }

                        if (levelPhase > 0) {
                            ++levelPhase;
                        }

                        if (levelPhase > 64) {
                            cameraFollowing = true;
                            levelPhase = -1;
                            effectLevel = 8;
                            updateCamera();
                            effectLevel = 0;
                        }
                        return;
                    case 4:
                        if (canAct) {
                            // Bit 0 of levelPhase makes this column of orders happen once. It
                            // covers y 140 down to 0 in steps of 20.
                            if (arg1 > 420 && (levelPhase & 1) == 0) {
                                levelPhase |= 1;
                                int x = arg1 + 88;
                                int y = 160;

                                while (true) {
                                    y -= 20;
                                    if (y < 0) {
                                        break;
                                    }
                                    issueTileOrder(x, y);
                                }
                            }

                            if (arg1 > 430 && arg1 < 1050 && (frameCounter & 127) == 0) {
                                tryIssueTileOrders(arg1);
                            }

                            if (arg1 > 1050 && (frameCounter & 63) == 0) {
                                // x is 1050 minus 0 to 10 columns, so 830 to 1050. y is 0 to 159.
                                issueTileOrder(1050 - (nextRandom() & Integer.MAX_VALUE) % 11 * 22, (nextRandom() & Integer.MAX_VALUE) % 160);
                            }
                        }
                        return;
                    case 6:
                        // Shuffle the direction order once
                        if (canAct && levelPhase == 0) {
                            levelPhase = 1;
                            // 16 rounds, each with four coin-flip swaps of neighbours around the
                            // cycle 0-1-2-3-0.
                            int round = 16;

                            while(--round >= 0) {
                                int swaps = nextRandom() & 1;
                                while (--swaps >= 0) {
                                    byte swap = dirOrder[0];
                                    dirOrder[0] = dirOrder[1];
                                    dirOrder[1] = swap;
                                }

                                swaps = nextRandom() & 1;
                                while(--swaps >= 0) {
                                    byte swap = dirOrder[1];
                                    dirOrder[1] = dirOrder[2];
                                    dirOrder[2] = swap;
                                }

                                swaps = nextRandom() & 1;
                                while(--swaps >= 0) {
                                    byte swap = dirOrder[2];
                                    dirOrder[2] = dirOrder[3];
                                    dirOrder[3] = swap;
                                }

                                swaps = nextRandom() & 1;
                                while(--swaps >= 0) {
                                    byte swap = dirOrder[3];
                                    dirOrder[3] = dirOrder[0];
                                    dirOrder[0] = swap;
                                }
                            }
                        }
                        return;
                    case 7:
                        if (canAct && (frameCounter & 15) == 0) {
                            int column = levelPhase >> 2;
                            // levelPhase counts steps. Four steps per column, on even rows for
                            // even columns and odd rows for odd columns. For example, levelPhase 5
                            // gives column 1, row 3.
                            int row = (levelPhase % 4 << 1) + (column & 1);
                            boolean isPlayerOne = arg1 == state[1134];
                            if (column < 112 && isPlayerOne) {
                                ++levelPhase;
                                queueSlot(column, row, 6);
                                if (autoScroll) {
                                    debugBuffer[0] = (byte)column;
                                    debugBuffer[1] = (byte)row;
                                    debugBuffer[2] = 6;
                                    appendOpcode(5);
                                }
                            }

                            // Entities more than eight columns behind the current column are
                            // downed. Both players are included.
                            int limitX = (column - 8) * 22;
                            int slot = 1143;

                            while(true) {
                                slot -= 9;
                                if (slot < 0) {
                                    break;
                                }

                                if (state[slot + 5] > 0 && state[slot] < limitX && isPlayerOne) {
                                    state[slot + 6] = 512;
                                    state[slot + 4] = state[slot + 3] == 4 ? 0 : 63;
                                    if (autoScroll) {
                                        // The other side sees both players swapped
                                        debugBuffer[0] = (byte)((slot == 1134 ? 1125 : (slot == 1125 ? 1134 : slot)) / 9);
                                        appendOpcode(0);
                                    }
                                }
                            }

                            // At columns 26, 58 and 90, all eight rows of the column six ahead are
                            // cleared once.
                            if (row <= 1 && (column == 26 || column == 58 || column == 90)) {
                                int tileRow = 8;

                                while(--tileRow >= 0) {
                                    int tileColumn = column + 6;
                                    int tile = (tileRow << 7) + tileColumn;
                                    enqueueEvent(tileColumn * 22, tileRow * 20, 6);
                                    releaseTile(tile);
                                    if (autoScroll) {
                                        debugBuffer[0] = (byte)tile;
                                        debugBuffer[1] = (byte)(tile >> 8);
                                        appendOpcode(8);
                                    }
                                }
                            }
                        }
                        return;
                    case 9: {
                        boolean isPlayerOne = arg1 == state[1134];
                        if (isPlayerOne && canAct && (frameCounter & 15) == 0) {
                            // Only enemy records are scanned, so a downed or living player does
                            // not hold the phases back.
                            int slot = 1125;

                            boolean enemiesAlive;
                            while(true) {
                                slot -= 9;
                                if (slot < 0) {
                                    enemiesAlive = false;
                                    break;
                                }

                                if (state[slot + 5] > 0) {
                                    enemiesAlive = true;
                                    break;
                                }
                            }

                            int partnerX = state[1125];
                            if (levelPhase == 0 && (arg1 > 176 || partnerX > 176)) {
                                levelPhase = 1;
                                return;
                            }

                            // Each phase step returns, so three quiet checks 16 frames apart are
                            // needed before the gates open.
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
                                enqueueEvent(352, 12 * 5, 6);
                                releaseTile(400);
                                if (autoScroll) {
                                    // -112 and 1 are tile 400 with the low byte first (144 + 256).
                                    // The other side replays them as opcode 8.
                                    debugBuffer[0] = -112;
                                    debugBuffer[1] = 1;
                                    appendOpcode(8);
                                }

                                enqueueEvent(352, 16 * 5, 6);
                                releaseTile(528);
                                if (autoScroll) {
                                    debugBuffer[0] = 16;
                                    debugBuffer[1] = 2;
                                    appendOpcode(8);
                                }
                                return;
                            }

                            if (levelPhase == 4 && (arg1 > 660 || partnerX > 660)) {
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
                                enqueueEvent(814, 12 * 5, 6);
                                releaseTile(421);
                                if (autoScroll) {
                                    // -91 and 1 encode tile 421 (165 + 256). 37 and 2 below encode
                                    // tile 549.
                                    debugBuffer[0] = -91;
                                    debugBuffer[1] = 1;
                                    appendOpcode(8);
                                }

                                enqueueEvent(814, 16 * 5, 6);
                                releaseTile(549);
                                if (autoScroll) {
                                    debugBuffer[0] = 37;
                                    debugBuffer[1] = 2;
                                    appendOpcode(8);
                                }
                                return;
                            }

                            if (levelPhase == 8 && (arg1 > 1100 || partnerX > 1100)) {
                                levelPhase = 9;
                                // 263222 is 54 | 4 << 8 | 4 << 16. The bytes 54, 4, 4 appended
                                // below therefore let the other side rebuild the same value
                                // through opcode 3.
                                eventQueue[1] = 263222;
                                boolean spawned = spawnUnit(0);
                                if (spawned && autoScroll) {
                                    debugBuffer[0] = 54;
                                    debugBuffer[1] = 4;
                                    debugBuffer[2] = 4;
                                    appendOpcode(3);
                                }
                            }

                            // bossSlot must point at a valid record whenever this case runs, since
                            // the read happens before the phase test.
                            int bossHealth = state[bossSlot + 5];
                            if (levelPhase == 9 && bossHealth < 975 || levelPhase == 10 && bossHealth < 750 || levelPhase == 11 && bossHealth < 500 || levelPhase == 12 && bossHealth < 250) {
                                ++levelPhase;
                                issueUnitOrder(46, 0);
                                issueUnitOrder(48, 0);
                                issueUnitOrder(50, 0);
                                issueUnitOrder(52, 0);
                                issueUnitOrder(54, 0);
                                issueUnitOrder(56, 0);
                                issueUnitOrder(58, 0);
                                issueUnitOrder(60, 0);
                                issueUnitOrder(62, 0);
                                return;
                            }

                            // From phase 10 to 13, every 128 frames, either the boss is found dead
                            // and the link ends with byte -4, or new orders are tried near the
                            // leading player.
                            if (levelPhase >= 10 && levelPhase <= 13 && (frameCounter & 127) == 0) {
                                if (state[bossSlot + 5] <= 0) {
                                    if (autoScroll) {
                                        try {
                                            Thread.sleep(50L);
                                            BluetoothLink.send(new byte[]{-4});
                                            Thread.sleep(1000L);
                                            BluetoothLink.disconnect();
                                            autoScroll = false;
                                        } catch (Exception e) {
                                        }
                                    }

                                    levelPhase = 14;
                                    return;
                                }

                                tryIssueTileOrders(partnerX > arg1 ? partnerX : arg1);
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
    private static void tryIssueTileOrders(int baseX) {
        int attempts = 8;
        // nextRandom() % 11 is not masked, so the x offset can be -10 to 10 columns. The loop
        // stops at the first order accepted.
        while (--attempts >= 0 && !issueTileOrder(baseX + nextRandom() % 11 * 22, (nextRandom() & Integer.MAX_VALUE) % 160)) {
        }
    }
}
