/*
 * Checks that a choice made in one game is still in effect in a second Game started on the same
 * home directory: each test makes the choice with key presses, closes the game, then starts
 * another and reads the value back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The choices a player makes are kept in the RMS and are back on the next start. */
class SettingsTest {
    /**
     * JUnit makes a new directory for each test method, so both games in a test share it and no
     * test sees another's records.
     */
    @TempDir
    Path home;

    @Test
    void languageChoiceIsKeptAcrossStarts() throws Exception {
        try (Game game = new Game(home)) {
            game.awaitScreen(2);
            // Down then Fire on screen 2 picks the entry stored as lang 1.
            game.key(Game.DOWN);
            game.key(Game.FIRE);
            game.awaitScreen(3);
            assertEquals("1", game.call("RecordStorage.getRecord lang"));
        }
        try (Game game = new Game(home)) {
            game.awaitScreen(2);
            assertEquals("1", game.get("GameMidlet.languageIndex"));
            String[] help = game.send("wrap help 316").split("\\|");
            // The title is the last wrapped part, so it shows language 1's heading.
            assertEquals("AIDE", help[help.length - 1]);
        }
    }

    @Test
    void soundSettingIsKeptAcrossStarts() throws Exception {
        try (Game game = new Game(home)) {
            game.toPress();
            assertEquals("0", game.get("SoundManager.soundIndex"));
        }
        try (Game game = new Game(home)) {
            game.awaitScreen(2);
            game.key(Game.FIRE);
            game.awaitScreen(3);
            assertEquals("0", game.get("SoundManager.soundIndex"));
        }
    }

    @Test
    void detailsToggleIsKeptAcrossStarts() throws Exception {
        try (Game game = new Game(home)) {
            game.toMenu();
            assertEquals("true", game.get("MainScreen.showDetails"));
            // Down three times reaches the row whose Fire flips showDetails.
            for (int row = 0; row < 3; row++) {
                game.key(Game.DOWN);
            }
            game.key(Game.FIRE);
            assertEquals("false", game.get("MainScreen.showDetails"));
        }
        try (Game game = new Game(home)) {
            game.toMenu();
            assertEquals("false", game.get("MainScreen.showDetails"));
        }
    }
}
