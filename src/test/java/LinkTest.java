import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two games on this machine play together, over the online relay stand-in and over Bluetooth. */
class LinkTest {
    @TempDir
    Path home;

    @Test
    void coopOverTheOnlineRelay() throws Exception {
        int[] ports = new int[2];
        Process relay = Game.startRelay(ports);
        try {
            String[] proxy = {"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + ports[0]};
            // Separate home folders keep each game's record store and stderr.txt apart; the host
            // is the one in folder a.
            try (Game host = new Game(Files.createDirectories(home.resolve("a")), proxy);
                    Game guest = new Game(Files.createDirectories(home.resolve("b")), proxy)) {
                // The host finishes its whole menu path before the guest begins, and playTogether
                // expects the host to be the server.
                for (Game game : new Game[]{host, guest}) {
                    game.toMenu();
                    game.key(Game.DOWN);
                    game.key(Game.FIRE);
                    // online, co-op, then the room name ":::"
                    game.key(Game.DOWN);
                    game.key(Game.FIRE);
                    assertEquals("2", game.get("MainScreen.linkMode"));
                    game.key(Game.FIRE);
                    assertEquals("17", game.get("MainScreen.menuState"));
                    game.key(Game.FIRE);
                }
                playTogether(host, guest, "1");
                // the partner goes: the link's end is shown, and the game left behind runs on
                guest.close();
                host.await("MainScreen.menuState", "15", 10000);
                // The log's present length is kept so that only text written after the link ended
                // is checked.
                Path log = home.resolve("a/stderr.txt");
                int seen = Files.readString(log).length();
                host.key(Game.SOFT);
                host.await("MainScreen.gameOver", "true", 10000);
                // The pause gives the game time to log any late exception before stderr is read.
                Thread.sleep(2000);
                String stderr = Files.readString(log).substring(seen);
                assertFalse(stderr.contains("Exception"), stderr);
            }
        } finally {
            relay.destroy();
        }
    }

    @Test
    void coopOverBluetooth() throws Exception {
        overBluetooth(Game.FIRE, "1");
    }

    @Test
    void versusOverBluetooth() throws Exception {
        overBluetooth(Game.DOWN, "20");
    }

    /** BlueCove's emulated stack: one game hosts, co-op or versus by the key given, one joins. */
    private void overBluetooth(int modeKey, String level) throws Exception {
        int[] port = new int[1];
        // startStack picks a free port and waits a moment for the stack to come up.
        Process stack = Game.startStack(port, home.resolve("stack.txt"));
        try {
            // The same registry port puts both games on one emulated stack.
            String rmi = "-Dbluecove.emu.rmiRegistryPort=" + port[0];
            try (Game host = new Game(Files.createDirectories(home.resolve("a")), rmi);
                    Game guest = new Game(Files.createDirectories(home.resolve("b")), rmi)) {
                for (Game game : new Game[]{host, guest}) {
                    game.toMenu();
                    game.key(Game.DOWN);
                    game.key(Game.FIRE);
                    game.key(Game.FIRE);
                    assertEquals("9", game.get("MainScreen.menuState"));
                }
                // The host's first FIRE opens hosting; for versus, DOWN moves to the second mode
                // before FIRE picks it.
                host.key(Game.FIRE);
                if (modeKey == Game.DOWN) {
                    host.key(Game.DOWN);
                }
                host.key(Game.FIRE);
                // The guest takes the menu's second row to join.
                guest.key(Game.DOWN);
                guest.key(Game.FIRE);
                host.await("MainScreen.menuState", "10", 10000);
                guest.await("MainScreen.menuState", "10", 10000);
                playTogether(host, guest, level);
            }
        } finally {
            stack.destroy();
        }
    }

    /** Both reach the level, and each sees the other walk. */
    private static void playTogether(Game host, Game guest, String level) throws Exception {
        host.await("MainScreen.currentStage", level, 40000);
        guest.await("MainScreen.currentStage", level, 40000);
        assertEquals("true", host.call("BluetoothLink.isServerMode"));
        assertEquals("false", guest.call("BluetoothLink.isServerMode"));
        host.pressUntil(Game.FIRE, "MainScreen.readyPanelDone", "true", 10000);
        guest.pressUntil(Game.FIRE, "MainScreen.readyPanelDone", "true", 10000);
        // Each game walks in turn while the other one watches.
        for (Game[] pair : new Game[][]{{host, guest}, {guest, host}}) {
            int x = pair[0].getInt("MainScreen.unitTable[1134]");
            // press and release replace key, which holds a key for only 40 ms, so the walk lasts
            // half a second.
            pair[0].send("press " + Game.RIGHT);
            Thread.sleep(500);
            pair[0].send("release " + Game.RIGHT);
            int moved = pair[0].getInt("MainScreen.unitTable[1134]");
            assertTrue(moved > x, "the player walks");
            // The walker's own x in unitTable[1134] must show up within 3 seconds as
            // unitTable[1125] on the other game.
            pair[1].await("MainScreen.unitTable[1125]", String.valueOf(moved), 3000);
        }
    }
}
