import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

final class MainScreen extends GameCanvas implements Runnable, CommandListener {
    // --- Static Fields ---
    private static int[] cursorOffsets = {-25, 10, -10, -10}; // Cursor offsets
    private static byte[] tileTypes = new byte[1024];  // Tile data (size 1024)
    private static int[] state = new int[1143];       // Game state array (size 1143)
    private static int cursorCol;                  // Copy of state[1139]
    private static int[] speedTable = {2, 1, 4, 2, 3, 256}; // Initial values for counts
    private static int[] counts = new int[speedTable.length]; // Size 6
    private static int[] flags = new int[7];          // Size 7
    private static int[] counters = new int[flags.length]; // Size 7
    private static int[] costTable;                      // Source of baseY
    private static int[] damageTable;                     // Source of baseX
    private static int[] baseX;
    private static int[] baseY;
    private static int[] config;               // Game configuration array
    private static final int[] lookupTable = new int[256];  // Lookup table of random values
    private static int mapOffsetY;                // Read position in lookupTable
    private static int controlFlags;              // Control flags
    private static boolean autoScroll;             // Auto-scroll enabled flag

    /** Handles key presses: the game action is tried first, then the raw key code.
     * <p>Bits set in keyAction:</p>
     * <ul>
     *   <li>0x1 -> UP</li>
     *   <li>0x2 -> DOWN</li>
     *   <li>0x4 -> LEFT</li>
     *   <li>0x8 -> RIGHT</li>
     *   <li>0x10 -> FIRE</li>
     *   <li>0x20 -> soft keys and other device-specific keys</li>
     * </ul>
     * @see #keyReleased(int)
     */
    protected final void keyPressed(int inputKey) {
        // Holds the last raw key code pressed, while keyAction accumulates bits so several keys
        // can be held at once.
        GameMidlet.inputFlag = inputKey; // Update the static inputFlag
        try {
            // getGameAction throws IllegalArgumentException for key codes the device does not
            // recognise; the catch lets such codes still reach the raw key code switch below.
            switch (getGameAction(inputKey)) {
                case FIRE: {
                    // Key codes -1 and -4 are handled by the raw key code switch below
                    if (inputKey != -1 && inputKey != -4) {
                        GameMidlet.keyAction |= 0x10;
                        return;
                    }
                    break;
                }
                case LEFT: {
                    GameMidlet.keyAction |= 0x4;
                    return;
                }
                case RIGHT: {
                    GameMidlet.keyAction |= 0x8;
                    return;
                }
                case UP: {
                    GameMidlet.keyAction |= 0x1;
                    return;
                }
                case DOWN: {
                    GameMidlet.keyAction |= 0x2;
                    return;
                }
                default:
                    break;
            }
        }
        catch (Exception e) {
            // Do nothing
        }

        // Reached when the game action matched nothing, when getGameAction threw, or for FIRE with
        // key codes -1 or -4.
        switch (inputKey) {
            // Soft keys and other device-specific keys
            case -23:
            case -22:
            case -21:
            case -20:
            case -11:
            case -8:
            case -7:
            case -6:
            case -4:
            case -1:
            case 21:
            case 22:
            case 23:
            case 48:
            case 57345:
            case 57346:
            case 524288:
            case 1769472: {
                // All of these keys share bit 0x20, so releasing any one of them clears it even if
                // another is still held.
                GameMidlet.keyAction |= 0x20;
                return;
            }
            // Ignored keys
            case 35:
            case 42:
            case 49:
            case 51:
            case 55:
            case 57: {
                return;
            }
            case 50: { // '2' key: up
                GameMidlet.keyAction |= 0x1;
                return;
            }
            case 52: { // '4' key: left
                GameMidlet.keyAction |= 0x4;
                return;
            }
            case 53: { // '5' key: select
                if (inputKey != -1 && inputKey != -4) {
                    GameMidlet.keyAction |= 0x10;
                    return;
                }
                break;
            }
            case 54: { // '6' key: right
                GameMidlet.keyAction |= 0x8;
                return;
            }
            case 56: { // '8' key: down
                GameMidlet.keyAction |= 0x2;
                return;
            }
            default:
                break;
        }
    }

    /** @see #keyPressed(int) */
    protected final void keyReleased(int keyCode) {
        // Cleared on every release, even while a different key remains pressed.
        GameMidlet.inputFlag = 0;
        try{
          switch (getGameAction(keyCode)) {
              case FIRE: {
                  GameMidlet.keyAction &= ~0x10;
                  return;
              }
              case LEFT: {
                  GameMidlet.keyAction &= ~0x4;
                  return;
              }
              case RIGHT: {
                  GameMidlet.keyAction &= ~0x8;
                  return;
              }
              case UP: {
                  GameMidlet.keyAction &= ~0x1;
                  return;
              }
              case DOWN: {
                  GameMidlet.keyAction &= ~0x2;
                  return;
              }
              default:
                  break;
          }
        }
        catch( Exception e ){
        }
        // Key codes with no game action, or one not listed above, are looked up by raw code here.
        switch (keyCode) {
            case -23:
            case -22:
            case -21:
            case -20:
            case -8:
            case -7:
            case -6:
            case -4:
            case -1:
            case 21:
            case 22:
            case 23:
            case 48:
            case 57345:
            case 57346:
            case 524288:
            case 1769472: {
                GameMidlet.keyAction &= ~0x20;
                return;
            }
            case 50: {
                GameMidlet.keyAction &= ~0x1;
                return;
            }
            case 52: {
                GameMidlet.keyAction &= ~0x4;
                return;
            }
            case 53: {
                GameMidlet.keyAction &= ~0x10;
                return;
            }
            case 54: {
                GameMidlet.keyAction &= ~0x8;
                return;
            }
            case 56: {
                GameMidlet.keyAction &= ~0x2;
                return;
            }
            default:
                return;
        }
    }

    /** Resets all user input: keys pressed and the current key code. */
    static void resetInput() {
        // Clears every held-key bit and the stored key code in one step.
        GameMidlet.keyAction = GameMidlet.inputFlag = 0;
    }

    /**
     * Returns the next value from the lookup table, which has been filled with
     * random values at start up. The read position wraps around at 256.
     */
    private static int nextRandom() {
        // Pre-increment means the first call reads entry 1, not 0. Masking keeps the index within
        // 0..255 even after mapOffsetY overflows to a negative value, e.g. -1 & 0xff = 255.
        return lookupTable[++mapOffsetY & 0xff];
    }

    /**
     * Constructor of the MainScreen class. Initializes various internal states and attributes
     * for the game screen.
     *
     *
     * @see Random#Random(long)
     */
    public MainScreen() {
        // Passing false keeps key events delivered to keyPressed and keyReleased instead of
        // suppressing them.
        super(false); // Initialize the game canvas with the specified parameters.

        // Initialize the counts array with the specified speed values.
        for (int index = counts.length; --index >= 0; ) {
            counts[index] = speedTable[index]; // Set each entry in counts to the corresponding speed value.
        }

        // Set the state value and store a duplicate copy.
        state[1139] = 100;
        cursorCol = 100;

        // Store original values in separate arrays.
        for (int index = damageTable.length; --index >= 0; ) {
            baseX[index] = damageTable[index];
            baseY[index] = costTable[index];
        }

        // Set initial configuration values for the game.
        config[0] = 50;
        config[5] = 0;
        config[6] = 1;
        config[7] = 2;
        config[8] = 3;

        // Fill the lookup table with random values, seeded with the system time.
        Random random = new Random(System.currentTimeMillis());
        for (int index = 256; --index >= 0; ) {
            lookupTable[index] = random.nextInt();
        }

        setCommandListener(this);
        setFullScreenMode(true);

        // Started last so the new thread sees the counts, tables and config already filled in.
        new Thread(this).start();
    }

    /**
     * Resets the internal state of various arrays and variables to their default values.
     * <p>
     * Specific tasks performed:
     * <ul>
     *     <li>Resets all elements in `flags` array to 0.</li>
     *     <li>Resets all elements in `counters` array to 0.</li>
     *     <li>Sets `state[1139]` and `cursorCol` to 101.</li>
     *     <li>Sets `controlFlags` to 0.</li>
     *     <li>Sets `autoScroll` to false.</li>
     * </ul>
     * </p>
     */
    private static void resetState() {
        // Reset all elements in the `flags` array to 0
        for (int index = flags.length; --index >= 0;)
            flags[index] = 0;

        // Reset all elements in the `counters` array to 0
        for (int index = counters.length; --index >= 0;)
            counters[index] = 0;

        // Set 'state[1139]' and 'cursorCol' to a fixed value
        state[1139] = cursorCol = 101;

        // Reset controlFlags
        controlFlags = 0;

        // Disable auto-scrolling
        autoScroll = false;
    }
}
