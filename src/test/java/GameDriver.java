import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper run in its own JVM: starts GameMidlet in MicroEmulator's headless host and answers
 * one line per command read from standard input, as "= answer".
 * <ul>
 * <li>key N: presses and releases key code N on the game's canvas; press N and release N alone</li>
 * <li>get Class.field or get Class.field[i]: the value of a static field</li>
 * <li>set Class.field value: sets a static int, boolean or String field</li>
 * <li>call Class.method arg...: calls a static method with int, boolean, String or byte[] (as
 * a comma list) arguments</li>
 * <li>split key, or wrap key width: the game's text parts, as GameMidlet decodes them, joined by |</li>
 * <li>rms: the bytes of record 1 of the "rms" record store</li>
 * </ul>
 */
public class GameDriver {
    public static void main(String[] args) throws Exception {
        // Commands are read only once this call returns.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", args[0], "GameMidlet"});
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String answer;
            try {
                // Words are split on single spaces, so no argument or String value can hold a
                // space.
                answer = run(line.split(" "));
            } catch (Throwable t) {
                // Any failure becomes an answer line, so the caller never waits for one.
                // Reflective calls wrap the game's exception, so its cause is shown.
                answer = "ERR " + (t.getCause() != null ? t.getCause() : t);
            }
            System.out.println("= " + answer);
            System.out.flush();
        }
        // Exits the JVM once standard input closes, whatever threads the emulator still runs.
        System.exit(0);
    }

    private static String run(String[] w) throws Exception {
        switch (w[0]) {
            case "key":
                GameMidlet.screen.keyPressed(Integer.parseInt(w[1]));
                Thread.sleep(40);
                GameMidlet.screen.keyReleased(Integer.parseInt(w[1]));
                return "ok";
            case "press":
                GameMidlet.screen.keyPressed(Integer.parseInt(w[1]));
                return "ok";
            case "release":
                GameMidlet.screen.keyReleased(Integer.parseInt(w[1]));
                return "ok";
            case "split":
            case "wrap": {
                byte[][] parts = w[0].equals("split") ? GameMidlet.splitText(w[1])
                        : GameMidlet.wrapText(GameMidlet.findText(w[1]), Integer.parseInt(w[2]));
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    b.append(i > 0 ? "|" : "").append(GameMidlet.decodeBytes(parts[i]));
                }
                return b.toString();
            }
            case "rms":
                return show(javax.microedition.rms.RecordStore.openRecordStore("rms", false).getRecord(1));
            case "get":
                return show(value(w[1]));
            case "set": {
                // "Class.field[i] value" sets one int element. Only one index is read, and the
                // closing bracket must be the last character.
                int open = w[1].indexOf('[');
                if (open > 0) {
                    Array.setInt(value(w[1].substring(0, open)), Integer.parseInt(w[1].substring(open + 1, w[1].length() - 1)), Integer.parseInt(w[2]));
                    return "ok";
                }
                Field f = field(w[1]);
                f.set(null, arg(f.getType(), w[2]));
                return "ok";
            }
            case "call": {
                int dot = w[1].indexOf('.');
                for (Method m : Class.forName(w[1].substring(0, dot)).getDeclaredMethods()) {
                    // The first declared method with this name and argument count is called.
                    // Inherited methods are not found, and which of two same-count overloads wins
                    // is not fixed.
                    if (m.getName().equals(w[1].substring(dot + 1)) && m.getParameterCount() == w.length - 2) {
                        Object[] a = new Object[w.length - 2];
                        for (int i = 0; i < a.length; i++) {
                            a[i] = arg(m.getParameterTypes()[i], w[i + 2]);
                        }
                        m.setAccessible(true);
                        // A null target means only static methods work. A void method answers
                        // "null".
                        return show(m.invoke(null, a));
                    }
                }
                return "ERR no method";
            }
            default:
                return "ERR unknown command";
        }
    }

    private static Object arg(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == byte[].class) {
            // An empty text gives an empty array, since splitting "" gives one empty item and
            // parseByte would fail. Each item must fit a byte, -128 to 127.
            String[] items = text.isEmpty() ? new String[0] : text.split(",");
            byte[] bytes = new byte[items.length];
            for (int i = 0; i < items.length; i++) {
                bytes[i] = Byte.parseByte(items[i]);
            }
            return bytes;
        }
        // Any other parameter type gets the word unchanged.
        return text;
    }

    private static Field field(String name) throws Exception {
        int dot = name.indexOf('.');
        // The index part is cut off here; value() then follows each [i] in turn, so "x[1][2]"
        // reads a nested array.
        Field f = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1).replaceAll("\\[.*", ""));
        f.setAccessible(true);
        return f;
    }

    private static Object value(String name) throws Exception {
        Object v = field(name).get(null);
        for (int open = name.indexOf('['); open >= 0; open = name.indexOf('[', open + 1)) {
            v = Array.get(v, Integer.parseInt(name.substring(open + 1, name.indexOf(']', open))));
        }
        return v;
    }

    /** Arrays as comma lists (byte arrays of text as their characters), everything else as text. */
    private static String show(Object v) {
        // Null shows as "null". Nested arrays show as one flat comma list.
        if (v == null || !v.getClass().isArray()) {
            return String.valueOf(v);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Array.getLength(v); i++) {
            b.append(i > 0 ? "," : "").append(show(Array.get(v, i)));
        }
        return b.toString();
    }
}
