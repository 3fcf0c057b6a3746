/*
 * Each test drives one Game JVM from the main menu into level 1. The first test walks, fires until
 * the score in playerStats[6] rises, and then moves the player beside the exit until the level
 * ends. It then checks that level 2 is stored and loaded. The second test forces a game over with
 * a set score and enters a name. A second JVM on the same home folder then reads the high-score
 * table back from the record store.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A single-player game from the menu, and its end. */
class PlayTest {
    @TempDir
    Path home;

    @Test
    void singlePlayerLevelIsPlayedToTheNext() throws Exception {
        try (Game game = new Game(home)) {
            game.toMenu();
            game.startLevelOne();
            // unitTable[1134] is read here as the player's x.
            int x = game.getInt("MainScreen.unitTable[1134]");
            game.send("press " + Game.RIGHT);
            Thread.sleep(400);
            game.send("release " + Game.RIGHT);
            assertTrue(game.getInt("MainScreen.unitTable[1134]") > x, "the player walks right");

            // fire to the right, stepping on now and then, until a kill scores
            long end = System.currentTimeMillis() + 60000;
            // shot turns true once the bullets array shows any entry other than zero.
            boolean shot = false;
            for (int round = 0; game.getInt("MainScreen.playerStats[6]") == 0; round++) {
                assertTrue(System.currentTimeMillis() < end, "no enemy died");
                game.key(Game.FIRE);
                shot |= !game.get("MainScreen.bullets").matches("[0,]*");
                // In every eighth round (7, 15, 23, …) the player steps right for 150 ms to reach
                // enemies further on.
                if (round % 8 == 7) {
                    game.send("press " + Game.RIGHT);
                    Thread.sleep(150);
                    game.send("release " + Game.RIGHT);
                }
            }
            assertTrue(shot, "the player's shots fly");
            assertTrue(game.getInt("MainScreen.playerStats[6]") >= 5, "a kill scores its kind's bonus");

            // a step before the exit marker, then onto it: the level ends and level 2 loads
            assertTrue(game.getInt("MainScreen.enemyCount") <= 0, "each kill counts level 1's count down");
            // moveRecord is called by reflection, and its three arguments are parsed as ints.
            game.call("MainScreen.moveRecord 1134 968 80");
            game.pressUntil(Game.RIGHT, "MainScreen.levelComplete", "true", 5000);
            // The saved level already reads 2 before level 2 is entered.
            assertEquals("2", game.call("RecordStorage.getRecord level"));
            game.pressUntil(Game.FIRE, "MainScreen.currentStage", "2", 10000);
        }
    }

    @Test
    void gameOverLeadsToNameEntryAndTheKeptTable() throws Exception {
        try (Game game = new Game(home)) {
            game.toMenu();
            game.startLevelOne();
            // The score is set first, so the game over has a 5500 to place in the table.
            game.send("set MainScreen.playerStats[6] 5500");
            // the player goes down as hitUnit downs it
            game.send("set MainScreen.unitTable[1140] 512");
            game.await("MainScreen.gameOver", "true", 3000);
            game.pressUntil(Game.FIRE, "MainScreen.menuState", "8", 10000);
            // the results panel slides out, and the title level loads behind the name entry
            game.await("MainScreen.gameOver", "false", 5000);
            // These keys spell the name that the second game reads back as BAA.
            game.key(Game.DOWN);
            game.key(Game.FIRE);
            game.key(Game.FIRE);
            game.key(Game.FIRE);
            assertEquals("4", game.get("MainScreen.menuState"));
            // The table stays at ten entries in ascending order, with 5500 at index 4, the same
            // slot as the name.
            assertEquals("2000,3000,4000,5000,5500,6000,7000,8000,9000,10000", game.get("MainScreen.highScores"));
        }
        // A fresh JVM on the same home folder opens the record store that the first one wrote.
        try (Game game = new Game(home)) {
            game.toMenu();
            assertEquals("2000,3000,4000,5000,5500,6000,7000,8000,9000,10000", game.get("MainScreen.highScores"));
            assertEquals("BAA", game.get("MainScreen.highNames[4]"));
        }
    }
}
