import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: one GameDriver JVM, its RMS kept under its own home folder. */
final class Game implements AutoCloseable {
    /**
     * Negative key codes, passed unchanged to the canvas's keyPressed and keyReleased by
     * GameDriver.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    private final Process process;
    private final BufferedReader out;
    private final Writer in;

    Game(Path home, String... jvmOptions) throws Exception {
        // user.home points at this game's own folder, so two games on one machine keep separate
        // record stores and logs.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-Dbluecove.stack=emulator"));
        command.addAll(Arrays.asList(jvmOptions));
        // "file" becomes GameDriver's args[0], the value it hands to the emulator's --rms option.
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "GameDriver", "file"));
        // Standard error goes to a file rather than a pipe nobody reads, so the game can never
        // block on a full pipe, and a test can read the log afterwards.
        process = new ProcessBuilder(command).redirectError(home.resolve("stderr.txt").toFile()).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        in = new OutputStreamWriter(process.getOutputStream());
    }

    String send(String line) throws Exception {
        in.write(line + "\n");
        in.flush();
        // Anything the game prints to standard output is skipped. Only a line starting "= " is an
        // answer. A null line means the process has ended.
        for (String answer; (answer = out.readLine()) != null;) {
            if (answer.startsWith("= ")) {
                return answer.substring(2);
            }
        }
        throw new IllegalStateException("the game ended");
    }

    String get(String field) throws Exception {
        return send("get " + field);
    }

    int getInt(String field) throws Exception {
        return Integer.parseInt(get(field));
    }

    String call(String method) throws Exception {
        return send("call " + method);
    }

    void key(int code) throws Exception {
        send("key " + code);
        // The pause lets the game act on this key before the next one comes.
        Thread.sleep(120);
    }

    /** Waits until the field shows the value, and fails with what it showed last. */
    void await(String field, String value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String last;
        while (!(last = get(field)).equals(value)) {
            if (System.currentTimeMillis() > end) {
                // Value and last differ here, so this always fails, reporting the last value seen.
                assertEquals(value, last, field);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a screen and for its first frame, which takes no key yet. */
    void awaitScreen(int screen) throws Exception {
        await("MainScreen.screenNo", String.valueOf(screen), 30000);
        // Screens 2 and 3 are the language and sound menus. Their index stays -1 until the menu is
        // set up.
        String menu = screen == 2 ? "GameMidlet.languageIndex" : screen == 3 ? "SoundManager.soundIndex" : null;
        for (long end = System.currentTimeMillis() + 10000; menu != null && get(menu).equals("-1");) {
            assertTrue(System.currentTimeMillis() < end, menu + " never set up");
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /**
     * Starts a game the way a player does up to the "press" screen: the first language, and no
     * sound, as this machine has no audio device.
     */
    void toPress() throws Exception {
        awaitScreen(2);
        key(FIRE);
        awaitScreen(3);
        // Down moves from the first row to the one without sound.
        key(DOWN);
        key(FIRE);
        awaitScreen(6);
    }

    /** From the start to the main menu. */
    void toMenu() throws Exception {
        toPress();
        key(FIRE);
        awaitScreen(7);
    }

    /** Starts stubs/RelayServer on free ports; ports[0] gets its HTTP port, ports[1] its socket port. */
    static Process startRelay(int[] ports) throws Exception {
        Process relay = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/RelayServer.java", "0", "0").redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(relay.getInputStream()));
        for (int i = 0; i < 2; i++) {
            String line = lines.readLine();
            ports[i] = Integer.parseInt(line.replaceAll("^.*127\\.0\\.0\\.1:(\\d+).*$", "$1"));
        }
        return relay;
    }

    /** Starts BlueCove's emulated stack on a free port, which it returns in port[0]. */
    static Process startStack(int[] port, Path log) throws Exception {
        // A free port is found by binding and closing a socket, so it is free again when the stack
        // starts.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port[0] = free.getLocalPort();
        }
        Process stack = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.intel.bluetooth.emu.EmuServer", "--port", String.valueOf(port[0]))
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A fixed wait, as the stack prints nothing this code waits for before it listens.
        Thread.sleep(1500);
        return stack;
    }

    /** From the main menu: New game, level 1 with hints, normal type, then past the ready panel. */
    void startLevelOne() throws Exception {
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals("1", get("MainScreen.currentStage"));
        pressUntil(FIRE, "MainScreen.readyPanelDone", "true", 10000);
    }

    /** Presses the key every 200 ms until the field shows the value. */
    void pressUntil(int code, String field, String value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!get(field).equals(value)) {
            if (System.currentTimeMillis() > end) {
                fail(field + " never became " + value + ": " + get(field));
            }
            key(code);
            Thread.sleep(80);
        }
    }

    @Override
    public void close() {
        // The driver has no quit command and only ends when its input closes, so the process is
        // killed.
        process.destroyForcibly();
    }
}
