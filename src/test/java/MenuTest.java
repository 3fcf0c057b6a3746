import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main menu's help, about and exit screens open, answer their keys and lead back. */
class MenuTest {
    @TempDir
    Path home;

    @Test
    void helpAboutAndExitScreens() throws Exception {
        try (Game game = new Game(home)) {
            game.toMenu();
            // without a running game the rows are New, Multiplayer, High scores, Details, Sound,
            // Help, About and Exit; Up from the top wraps to Exit
            game.key(Game.UP);
            game.key(Game.UP);
            game.key(Game.UP);
            game.key(Game.FIRE);
            assertEquals("2", game.get("MainScreen.menuState"));
            game.key(Game.DOWN);
            game.key(Game.DOWN);
            // Each Down scrolls help by one. Leaving it resets the scroll to 0.
            assertEquals("2", game.get("MainScreen.helpScroll"));
            game.key(Game.FIRE);
            assertEquals("0", game.get("MainScreen.menuState"));
            assertEquals("0", game.get("MainScreen.helpScroll"));

            // The cursor stays on Help, so Down reaches About, state 1, which Soft closes.
            game.key(Game.DOWN);
            game.key(Game.FIRE);
            assertEquals("1", game.get("MainScreen.menuState"));
            game.key(Game.SOFT);
            assertEquals("0", game.get("MainScreen.menuState"));

            // Down reaches Exit, state 3. Its first answer returns to the menu and leaves exitFlag
            // false. The second, one Down further, sets it.
            game.key(Game.DOWN);
            game.key(Game.FIRE);
            assertEquals("3", game.get("MainScreen.menuState"));
            game.key(Game.FIRE);
            assertEquals("0", game.get("MainScreen.menuState"));
            assertEquals("false", game.get("MainScreen.exitFlag"));
            game.key(Game.FIRE);
            game.key(Game.DOWN);
            game.key(Game.FIRE);
            assertEquals("true", game.get("MainScreen.exitFlag"));
        }
    }
}
