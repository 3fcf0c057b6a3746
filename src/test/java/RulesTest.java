import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the game rests on, called in one game that waits on its "press" screen, where its own
 * thread only draws.
 */
class RulesTest {
    /**
     * Static, so all tests share one folder and the one game started in it. Tests that need a
     * level load it themselves rather than rely on an earlier test.
     */
    @TempDir
    static Path home;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = new Game(Files.createDirectories(home.resolve("rules")));
        game.toPress();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void recordStorageKeepsOneTableInRecordOne() throws Exception {
        game.call("RecordStorage.putRecord zz 7,8");
        game.call("RecordStorage.putRecord zz 9");
        game.call("RecordStorage.saveRecords");
        // The second put of zz replaces the first, so 9, not 7,8, is read back. An unknown key
        // reads as the string null.
        assertEquals("9", game.call("RecordStorage.getRecord zz"));
        assertEquals("null", game.call("RecordStorage.getRecord zy"));
        // count, then each entry as key length, key, value length, value, the last entry first
        String[] raw = game.send("rms").split(",");
        int count = Integer.parseInt(raw[0]);
        // zz is key length 2, the bytes 122,122 of 'z', then value length 1 and the byte 9.
        assertEquals("2,122,122,1,9", String.join(",", java.util.Arrays.copyOfRange(raw, 1, 6)));
        int pos = 1;
        // Each length skips itself and that many items: for zz, pos goes from 1 to 4 past the key
        // and from 4 to 6 past the value. Ending exactly at raw.length proves the count matches
        // the entries.
        for (int entry = 0; entry < count; entry++) {
            pos += 1 + Integer.parseInt(raw[pos]);
            pos += 1 + Integer.parseInt(raw[pos]);
        }
        assertEquals(raw.length, pos);
        // a fresh read of the store gives the same table
        game.send("set RecordStorage.keys null");
        assertEquals("9", game.call("RecordStorage.getRecord zz"));
        // lang, which this test never puts, comes back from the fresh read as well.
        assertEquals("0", game.call("RecordStorage.getRecord lang"));
    }

    @Test
    void textIsFoundSplitAndWrapped() throws Exception {
        assertEquals("null", game.call("GameMidlet.findText nokey"));
        // parts come last first: the title, the first part in text.dat, is the last element
        String[] menu = game.send("split menu").split("\\|");
        assertEquals(10, menu.length);
        assertEquals("MAIN MENU", menu[9]);
        assertEquals("Exit", menu[0]);
        // A text of one part comes back with no separator.
        assertEquals("Press Fire to continue", game.send("split press"));
        int width = 200;
        String[] help = game.send("wrap help " + width).split("\\|");
        assertEquals("HELP", help[help.length - 1]);
        int glyph = game.getInt("GameMidlet.glyphWidth");
        for (String line : help) {
            // A line is measured as its characters times one glyph width.
            assertTrue(line.length() * glyph <= width, line);
        }
        assertTrue(help.length > game.send("wrap help 316").split("\\|").length, "a narrower width wraps to more lines");
        // a word wider than the width stands alone on its line; a game caught in the wrap is ended
        assertEquals("continue|to|Fire|Press", assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> game.send("wrap press " + 3 * glyph), () -> {
                    game.close();
                    return "the wrap never ends";
                }));
    }

    @Test
    void scoresEnterTheTableInOrder() throws Exception {
        game.call("MainScreen.loadScores");
        game.call("MainScreen.insertScore CCC 3500");
        // The table keeps ten scores in ascending order, and an insert drops the lowest.
        assertEquals("2000,3000,3500,4000,5000,6000,7000,8000,9000,10000", game.get("MainScreen.highScores"));
        game.call("MainScreen.insertScore DDD 12000");
        assertEquals("3000,3500,4000,5000,6000,7000,8000,9000,10000,12000", game.get("MainScreen.highScores"));
        assertEquals("DDD", game.get("MainScreen.highNames[9]"));
        // kept as the name's three bytes and the score as a big-endian int
        assertEquals("68,68,68,0,0,46,-32", game.call("RecordStorage.getRecord score9"));
    }

    @Test
    void levelMapLoads() throws Exception {
        game.call("MainScreen.loadLevel 1");
        assertEquals("48", game.get("MainScreen.mapWidth"));
        assertEquals("14", String.valueOf(game.get("MainScreen.eventList").split(",").length));
        // player one on its spawn cell, column 3 of row 4, marked on the unit map
        assertEquals("66", game.get("MainScreen.unitTable[1134]"));
        // Units take 9 entries each, so 1134 starts unit 126. Its entry 1 divided by 20 gives the
        // row, and grid rows are 128 cells whatever the map width, so row 4, column 3 is cell 515.
        // The unit map holds the unit index plus one, which is 127 here.
        assertEquals("127", game.get("MainScreen.gridUnits[" + ((game.getInt("MainScreen.unitTable[1135]") / 20 << 7) + 3) + "]"));
        // the exit marker is found and loses its solid bit; crates are solid with 1 health
        assertEquals((4 << 7) + 45, game.getInt("MainScreen.goalCell"));
        assertEquals("1", game.get("MainScreen.gridTiles[" + ((4 << 7) + 45) + "]"));
        // -125 is the byte 0x83, with the high bit set.
        assertEquals("-125", game.get("MainScreen.gridTiles[" + ((4 << 7) + 11) + "]"));
        assertEquals("1", game.get("MainScreen.gridHealth[" + ((4 << 7) + 11) + "]"));
        // the switch entity of the map sits in a sprite slot as kind 9
        assertTrue(game.get("MainScreen.entitySlots").contains(String.valueOf(0x8000 | 9)), game.get("MainScreen.entitySlots"));
    }

    @Test
    void bulletsHitTilesUnitsAndThePlayer() throws Exception {
        game.call("MainScreen.loadLevel 1");
        // the drifter spawned at column 15, row 3 loses 2 health a shot and scores 5 when downed
        int cell = (3 << 7) + 15;
        // The unit map holds the unit index plus one, and entry 5 of a unit is its health.
        int unit = (game.getInt("MainScreen.gridUnits[" + cell + "]") - 1) * 9;
        assertEquals("6", game.get("MainScreen.unitTable[" + (unit + 5) + "]"));
        int slot = Integer.parseInt(game.call("MainScreen.spawnBullet 286 34 3 0 0"));
        assertEquals("true", game.call("MainScreen.checkBulletHit " + cell + " " + slot + " 0 true false"));
        assertEquals("4", game.get("MainScreen.unitTable[" + (unit + 5) + "]"));
        assertEquals("0", game.get("MainScreen.bullets[" + slot + "]"), "a spent shot is removed");
        // a shot that appears in the drifter's own cell hits it there
        game.call("MainScreen.spawnBullet 335 34 3 0 0");
        // updateShots runs the hit test itself, taking health from 4 to 2.
        game.call("MainScreen.updateShots");
        assertEquals("2", game.get("MainScreen.unitTable[" + (unit + 5) + "]"));
        // Score and the unit's entry 6 start from 0 and health from 2, so the next shot downs it
        // and the asserts below see only that change.
        game.send("set MainScreen.playerStats[6] 0");
        game.send("set MainScreen.unitTable[" + (unit + 6) + "] 0");
        game.send("set MainScreen.unitTable[" + (unit + 5) + "] 2");
        slot = Integer.parseInt(game.call("MainScreen.spawnBullet 286 34 3 0 0"));
        game.call("MainScreen.checkBulletHit " + cell + " " + slot + " 0 true false");
        assertEquals("512", game.get("MainScreen.unitTable[" + (unit + 6) + "]"));
        assertEquals("5", game.get("MainScreen.playerStats[6]"));

        // a player's own shot spares it; an enemy web locks it for 64 frames and stays
        int player = (game.getInt("MainScreen.unitTable[1135]") / 20 << 7) + 3;
        slot = Integer.parseInt(game.call("MainScreen.spawnBullet 0 54 3 0 0"));
        // Kind 0 passes over the player; kind 4 hits it.
        assertEquals("false", game.call("MainScreen.checkBulletHit " + player + " " + slot + " 0 true false"));
        assertEquals("true", game.call("MainScreen.checkBulletHit " + player + " " + slot + " 4 true false"));
        assertEquals("64", game.get("MainScreen.webTimer"));
        // 1140 is entry 6 of the player, unit 126, and the web sets both bits of 0x60.
        assertEquals(0x60, game.getInt("MainScreen.unitTable[1140]") & 0x60);
        assertTrue(game.getInt("MainScreen.bullets[" + slot + "]") != 0);

        // last, as a broken crate may drop a unit at random: a shot in the open, then at the
        // crate in column 11, row 4: the crate breaks
        int crate = (4 << 7) + 11;
        slot = Integer.parseInt(game.call("MainScreen.spawnBullet 176 54 3 0 0"));
        assertTrue(slot >= 0);
        assertEquals("true", game.call("MainScreen.checkBulletHit " + crate + " " + slot + " 0 true false"));
        // The broken crate's tile turns from -125 to 10.
        assertEquals("10", game.get("MainScreen.gridTiles[" + crate + "]"));
    }

    @Test
    void fireAfterAWalkSpawnsABullet() throws Exception {
        game.call("MainScreen.loadLevel 1");
        game.send("set MainScreen.readyPanelDone true");
        game.send("set MainScreen.menuOpen false");
        // three frames left, three right, then Fire for one frame with Right still held
        boolean shot = false;
        // 4 is Left, 8 is Right, and 0x18 is Fire (0x10) with Right. The idle frames after it give
        // the shot time to appear.
        for (int keys : new int[]{4, 4, 4, 8, 8, 8, 0x18, 0, 0, 0, 0, 0}) {
            game.send("set GameMidlet.keyAction " + keys);
            game.call("MainScreen.updateGame");
            // This is checked every frame, since a shot may leave the list before the last frame.
            shot |= !game.get("MainScreen.bullets").matches("[0,]*");
        }
        assertTrue(shot, "the first press of Fire after a walk fires");
    }

    @Test
    void levelSixShufflesTheKeysForItselfOnly() throws Exception {
        game.call("MainScreen.loadLevel 6");
        // the script's shuffle is random: it runs until the order has changed
        while (game.get("MainScreen.directionOrder").equals("1,3,0,2")) {
            game.send("set MainScreen.levelPhase 0");
            game.call("MainScreen.handleEvent 1 66 60");
        }
        game.call("MainScreen.loadLevel 7");
        // Loading another level puts back the default order.
        assertEquals("1,3,0,2", game.get("MainScreen.directionOrder"));
    }

    /**
     * Levels 4 and 5 hold more units that count than their count, level 9's units all stand
     * before the gate at tile 400 that its script opens, and level 10's keep coming for over five
     * minutes of 30 ms frames; every spawn is in time order on an empty cell.
     */
    @Test
    void levelMapsHoldTheUnitsTheirEndsNeed() throws Exception {
        String[] counts = game.get("MainScreen.levelEnemyCounts").split(",");
        for (int level : new int[]{4, 5, 9, 10}) {
            byte[] map = RulesTest.class.getResourceAsStream("/" + level + ".map").readAllBytes();
            // A map is a width byte and a height byte, then width × height tile bytes, then a
            // big-endian event count, then 7-byte records: a big-endian int time, x, y and kind.
            int width = map[0] & 0xff;
            int pos = 2 + width * (map[1] & 0xff);
            int events = (map[pos] & 0xff) << 8 | map[pos + 1] & 0xff;
            int counted = 0, previous = 0, last = 0, gap = 0;
            for (int i = 0, at = pos + 2; i < events; i++, at += 7) {
                int time = java.nio.ByteBuffer.wrap(map, at, 4).getInt();
                int x = map[at + 4], y = map[at + 5], kind = map[at + 6];
                // Times never go down, x stays in 1 to width − 3, and the tile under the spawn is
                // 0.
                assertTrue(time >= previous && x >= 1 && x <= width - 3 && map[2 + y * width + x] == 0, level + ": record " + i);
                previous = time;
                // The first two records and kinds below 2 are not counted.
                if (i >= 2 && kind >= 2) {
                    counted++;
                    gap = Math.max(gap, time - last);
                    last = time;
                    // 400 = 3 × 128 + 16, so every unit must stand left of column 16.
                    assertTrue(level != 9 || x < 400 % 128, "9: record " + i + " past the first gate");
                }
            }
            if (level == 4 || level == 5) {
                int count = Integer.parseInt(counts[level]);
                // At least a tenth more, rounded down: a count of 30 needs 33.
                assertTrue(counted >= count + count / 10, level + ": " + counted + " units for a count of " + count);
            }
            if (level == 10) {
                // Times are frames, so 10000 frames of 30 ms is five minutes, and a 300-frame gap
                // is 9 seconds.
                assertTrue(last > 10000 && gap < 300, "10: the last unit at " + last + ", the longest wait " + gap);
            }
        }
    }
}
