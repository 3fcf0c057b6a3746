import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class MainScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] direction = {-25, 10, -10, -10};
    private static byte[] dataBuffer = new byte[1024];
    private static int[] state = new int[1143];
    private static int[] counterSnapshot = new int[(counters = new int[7]).length];
    private static int gameMode;
    private static boolean paused;
    private static boolean fadingIn;
    private static int nextState;
    private static int controlFlags;
    private static boolean autoScroll;
    private static int mode;
    private static int levelPhase;
    private static byte[][] cachedFrames;
    private static int scrollY;
    private static int scrollLimit;
    private static Command backCommand;

    private static void drawCredits(Graphics g) {
        if (gameMode == 9 && levelPhase == 14) {
            if (cachedFrames == null) {
                SoundManager.playMusic("titles");
                GameMidlet.setFontSet(0);
                cachedFrames = GameMidlet.splitText("end");
                scrollY = 0;
                // The text starts at y 416 and must scroll until its end is gone. For example, 10
                // lines of height 16 give a limit of -368.
                scrollLimit = -(208 + cachedFrames.length * GameMidlet.lineHeight);
                // entries are 9 ints wide
                for (int i = 1116; i >= 0; i -= 9) {
                    // Each 9-int entry starts at a multiple of 9, and the last starts at 1116, so
                    // entries cover indices 0 to 1124. Only entries whose field 5 is positive are
                    // changed.
                    if (state[i + 5] > 0) {
                        state[i + 6] = 512;
                        state[i + 4] = (state[i + 3] == 4 ? 0 : 63);
                    }
                }
            }
            // The y offset is masked non-negative first, so it stays in 0 to 159.
            enqueueEvent(state[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            enqueueEvent(state[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            enqueueEvent(state[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            enqueueEvent(state[1134] + nextRandom() % 11 * 22, (nextRandom() & 0x7FFFFFFF) % 160, 1);
            GameMidlet.setFontSet(0);
            GameMidlet.drawLines(cachedFrames, 176, 416 + scrollY, g);
            if (scrollY > scrollLimit) {
                scrollY--;
                if (fadingIn) {
                    scrollY -= 3;
                }
            } else if (GameMidlet.keyAction == 16 || GameMidlet.keyAction == 32) {
                autoScroll = false;
                paused = true;
                fadingIn = true;
                GameMidlet.resetInput();
                // The far limit keeps the credits scrolling at 4 per frame and stops this key
                // branch from running again.
                scrollLimit = -65536;
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        int type = command.getCommandType();
        switch (type) {
            // 2 is Command.BACK in MIDP.
            case 2:
                nextState = ((controlFlags & 0xC) == 0 ? 9 : 11);
                if (mode == 2) {
                    nextState = 17;
                }
                sendDisconnect();
                resetInput();
                removeCommand(backCommand);
                backCommand = null;
                break;
        }
    }
}
