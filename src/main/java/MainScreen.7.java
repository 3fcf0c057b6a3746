import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas for the menu, high-score, name-entry and link-setup screens. The state lives in static
 * fields.
 */
final class MainScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] dirOffsetX = new int[]{0, 0, -36, 36};
   private static int[] dirOffsetY = new int[]{-58, 8, -26, -26};
   private static int[] cursorOffsets = new int[]{-25, 10, -10, -10};
   private static byte[] tileTypes = new byte[1024];
   private static byte[] levelSequence = new byte[]{0, 1, 7, 9, 7, 7, 1, 7, 12};
   private static byte[] animFrameTable = new byte[]{0, 6, 7, 3, 2, 2, 2, 2};
   private static int event;
   /**
    * Index 1139 is set to 100 whenever a game is started from state 6.
    */
   private static int[] state = new int[1143];
   private static int[] speedTable;
   /**
    * Same length as altSpeeds. activeLayout points at one of the two.
    */
   private static int[] initialSpeeds = new int[]{101, 6, 4, 2, 31};
   private static int[] altSpeeds = new int[]{101, 4, 3, 2, 21};
   private static int[] activeLayout;
   private static int[] flags;
   private static int[] counters;
   private static int coinCount;
   private static int gameMode;
   private static boolean aiEnabled;
   private static boolean exitRequested;
   private static boolean paused;
   private static boolean fadingOut;
   private static Image backgroundImage2;
   private static int panelWidth;
   private static int rowHeight;
   private static int rowBaseline;
   private static int slideOffset;
   private static String levelLabelPrefix;
   private static boolean fadingIn;
   private static int mainCursor;
   private static int nextState;
   private static int level;
   private static int prevState;
   private static int pendingAction;
   private static int pendingCount;
   private static int modeCursor;
   private static int hitCount;
   private static int soundMode;
   private static int optionCursor;
   private static boolean animating;
   private static boolean canShowMessage;
   private static int difficulty;
   private static byte[][] frameImages2;
   private static byte[][] aboutFrames;
   private static byte[][] helpFrames;
   private static byte[][] exitFrames;
   private static byte[] highScoreBytes;
   private static byte[][] newFrames;
   private static byte[][] colorRows;
   private static byte[][] difficultyRows;
   private static byte[][] connFrames;
   private static byte[][] onlineConnFrames;
   private static byte[][] confirmRows;
   private static byte[][] helpRows;
   private static byte[][] creditRows;
   private static byte[][] problemFrames;
   private static byte[][] multiTypeFrames;
   private static byte[][] nameRows;
   private static StringBuffer nameBuffer;
   private static int nameCursor;
   private static char nameChar;
   private static String[] labelNames;
   private static String[] helpLabels;
   private static StringBuffer editBuffer;
   private static char editChar;
   private static int editCursor;
   private static byte[][] scoreFrames;
   private static int controlFlags;
   private static boolean autoScroll;
   private static int connectStep;
   private static int mode;
   private static Command backCommand;

   /**
    * Runs once per frame. It dispatches on nextState, reads GameMidlet.keyAction, updates cursors
    * and nextState, then draws a title and rows. A nextState change shows from the next frame on.
    * Nothing is drawn while fading out without fading in.
    */
   private static void paintScreen(Graphics g) {
      if (!fadingIn && fadingOut) {
         return;
      }
      GameMidlet.setFontSet(1);
      switch(nextState) {
      case 0: {
         if (fadingIn) {
            switch(GameMidlet.keyAction) {
            case 1:
            case 4:
               SoundManager.playTrack(0);
               resetInput();
               // The cursor wraps over the visible entries: the last element is the title, and
               // without a running game one more entry is hidden. With 10 frames, the highest
               // index is 8 while a game runs and 7 otherwise.
               mainCursor = mainCursor > 0 ? mainCursor - 1 : frameImages2.length - (animating ? 2 : 3);
               break;
            case 2:
            case 8:
               SoundManager.playTrack(0);
               resetInput();
               mainCursor = mainCursor < frameImages2.length - (animating ? 2 : 3) ? mainCursor + 1 : 0;
               break;
            case 16:
               SoundManager.playTrack(0);
               resetInput();
               // the first entry only exists while a game is running
               switch(mainCursor + (animating ? 0 : 1)) {
               case 0:
                  mainCursor = 0;
                  fadingIn = false;
                  fadingOut = true;
                  // Within this method, autoScroll is set only by the entry opening state 16 and
                  // cleared by the one opening state 5.
                  if (autoScroll && !BluetoothLink.waitConnected()) {
                     checkLevelEnd();
                  }
                  break;
               case 1:
                  animating = false;
                  nextState = 5;
                  autoScroll = false;
                  resetState();
                  sendDisconnect();
                  break;
               case 2:
                  animating = false;
                  nextState = 16;
                  sendDisconnect();
                  resetState();
                  autoScroll = true;
                  break;
               case 3:
                  nextState = 4;
                  break;
               case 4:
                  // The toggled value is stored as one byte, 1 for on and 0 for off, before the
                  // images are refreshed.
                  RecordStorage.putRecord("details", (aiEnabled = !aiEnabled) ? new byte[]{1} : new byte[]{0});
                  RecordStorage.saveRecords();
                  refreshImages();
                  break;
               case 5:
                  // The index steps downward and below 0 wraps to SoundManager.soundMode. Music
                  // plays only when the resulting index is 2.
                  SoundManager.setSound(--SoundManager.soundIndex < 0 ? SoundManager.soundMode : SoundManager.soundIndex);
                  refreshImages();
                  if (SoundManager.soundIndex == 2) {
                     if (animating && gameMode != 0) {
                        // In-game music picks "game.0" or "game.1" at random. The menu track is
                        // used otherwise.
                        SoundManager.playMusic("game." + (nextRandom() & 1));
                     } else {
                        SoundManager.playMusic("menu");
                     }
                  } else {
                     SoundManager.stopMusic();
                  }
                  break;
               case 6:
                  nextState = 2;
                  break;
               case 7:
                  nextState = 1;
                  break;
               case 8:
                  nextState = 3;
                  break;
               default:
                  break;
               }
               break;
            // Back resumes a running game and otherwise opens the exit screen.
            case 32:
               SoundManager.playTrack(0);
               resetInput();
               if (animating) {
                  fadingIn = false;
                  fadingOut = true;
               } else {
                  nextState = 3;
               }
               break;
            default:
               break;
            }
         }

         if (!animating && !SoundManager.isPlaying("menu")) {
            SoundManager.playMusic("menu");
         }

         // Adding 1056, three widths of the 352-pixel clip, moves the panel and text past the
         // right edge while paused.
         int shift = paused ? 1056 : 0;
         // (416 - rows * rowHeight) / 2 centres the block vertically. With 10 rows of 30 this
         // gives 58.
         int top = 416 - frameImages2.length * rowHeight >> 1;
         int bgX = (352 - panelWidth >> 1) - slideOffset + shift;
         int titleY = top + rowBaseline;
         int textX = 176 - slideOffset + shift;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(frameImages2[frameImages2.length - 1], textX, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         // Rows run from the end of the array to index 0, so element 0 is the bottom line. Without
         // a game running, the entry just below the title is skipped. index counts rows from the
         // top and is compared with mainCursor.
         int row = animating ? frameImages2.length - 1 : frameImages2.length - 2;
         int index = 0;

         while(--row >= 0) {
            // Each row clips a strip one row high but draws the panel one row higher, so every row
            // shows the same second strip of backgroundImage2, while the title area shows its
            // first two strips.
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == mainCursor ? 1 : 0);
            GameMidlet.drawBytesCentered(frameImages2[row], textX, lineY += rowHeight, g);
         }

         return;
      }
      case 1: {
         resetIfStopped();
         int top = 416 - aboutFrames.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(aboutFrames[aboutFrames.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = aboutFrames.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.drawBytesCentered(aboutFrames[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 2: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 4:
            if (level > 0) {
               level--;
               resetInput();
            }
            break;
         case 2:
         case 8:
            // level stops at helpFrames.length - 10, the point where firstRow reaches 0.
            if (level < helpFrames.length - 9 - 1) {
               level++;
               resetInput();
            }
            break;
         case 16:
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            level = 0;
            nextState = 0;
            break;
         default:
            break;
         }

         // nine visible lines, scrolled by level
         int top = 416 - 9 * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(helpFrames[helpFrames.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         // Lines firstRow+8 down to firstRow are shown. With 20 frames, firstRow runs from 10 at
         // level 0 to 0 at level 10.
         int firstRow = helpFrames.length - 1 - 9 - level;
         GameMidlet.setFontSet(0);
         int row = 9;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.drawBytesCentered(helpFrames[row + firstRow], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 3: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            // XOR with -1 flips between 0 and -1. The & 1 below maps these to rows 0 and 1.
            prevState ^= -1;
            break;
         case 16:
            // Select exits only on the fourth line (prevState 0). Otherwise it falls through to
            // the cancel branch below.
            if (prevState == 0) {
               exitRequested = true;
               break;
            }
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            // Cancelling leaves the fifth line highlighted on the next visit.
            prevState = -1;
            nextState = 0;
            break;
         default:
            break;
         }

         int top = 416 - exitFrames.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(exitFrames[exitFrames.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = exitFrames.length - 1;
         // The first three lines drawn get indices -3 to -1 and are never highlighted. Only the
         // fourth and fifth lines follow prevState.
         int index = -3;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == (prevState & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(exitFrames[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 4: {
         resetIfStopped();
         int shift = paused ? 1056 : 0;
         int top = 416 - (labelNames.length + 1) * rowHeight >> 1;
         int bgX = (352 - panelWidth >> 1) - slideOffset + shift;
         int titleY = top + rowBaseline;
         int textX = 176 - slideOffset + shift;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         int row = labelNames.length - 1;
         GameMidlet.drawBytesCentered(highScoreBytes, textX, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            // Each line joins labelNames[row] and helpLabels[row] with three spaces, so helpLabels
            // needs an entry for every row drawn.
            GameMidlet.drawStringCentered((new StringBuffer(labelNames[row])).append("   ").append(helpLabels[row]).toString(), textX, lineY += rowHeight, g);
         }

         return;
      }
      case 5: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            pendingAction ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            // Only the first line (pendingAction 0) leads to loadLevel(1) in state 6.
            canShowMessage = pendingAction == 0;
            nextState = 6;
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            nextState = 0;
            break;
         default:
            break;
         }

         int top = 416 - newFrames.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(newFrames[newFrames.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = newFrames.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == (pendingAction & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(newFrames[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 6: {
         if (fadingIn) {
            switch(GameMidlet.keyAction) {
            case 1:
            case 2:
            case 4:
            case 8:
               SoundManager.playTrack(0);
               resetInput();
               soundMode ^= -1;
               break;
            case 16:
               SoundManager.playTrack(0);
               resetInput();
               // The top row (soundMode 0) picks altSpeeds, the other picks initialSpeeds.
               activeLayout = soundMode == 0 ? altSpeeds : initialSpeeds;
               if (canShowMessage) {
                  mainCursor = 0;
                  fadingIn = false;
                  // Both starts reset state[1139] and flags[6] before loadLevel. The first choice
                  // in state 5 loads level 1, the second loads level 10.
                  state[1139] = 100;
                  flags[6] = 0;
                  fadingOut = false;
                  loadLevel(1);
               } else {
                  mainCursor = 0;
                  fadingIn = false;
                  state[1139] = 100;
                  flags[6] = 0;
                  fadingOut = false;
                  loadLevel(10);
               }
               break;
            case 32:
               SoundManager.playTrack(0);
               resetInput();
               nextState = 5;
               break;
            default:
               break;
            }
         }

         int shift = paused ? 1056 : 0;
         int top = 416 - (colorRows.length + 1) * rowHeight >> 1;
         int bgX = (352 - panelWidth >> 1) - slideOffset + shift;
         int titleY = top + rowBaseline;
         int textX = 176 - slideOffset + shift;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(colorRows[colorRows.length - 1], textX, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = colorRows.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == (soundMode & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(colorRows[row], textX, lineY += rowHeight, g);
         }

         return;
      }
      case 7: {
         if (fadingIn) {
            switch(GameMidlet.keyAction) {
            case 1:
            case 4:
               SoundManager.playTrack(0);
               resetInput();
               if (--optionCursor < 0) {
                  optionCursor = difficulty - 1;
               }
               break;
            case 2:
            case 8:
               SoundManager.playTrack(0);
               resetInput();
               // difficulty must be at least 1 here, or the modulo throws.
               optionCursor = ++optionCursor % difficulty;
               break;
            case 16:
               SoundManager.playTrack(0);
               resetInput();
               mainCursor = 0;
               fadingIn = false;
               fadingOut = false;
               loadLevel(optionCursor + 1);
               coinCount = 1;
               break;
            case 32:
               SoundManager.playTrack(0);
               resetInput();
               nextState = 6;
               break;
            default:
               break;
            }
         }

         // coinCount is forced to 1 on every frame of this screen.
         coinCount = 1;
         int shift = paused ? 1056 : 0;
         int top = 416 - (difficulty + 1) * rowHeight >> 1;
         int bgX = (352 - panelWidth >> 1) - slideOffset + shift;
         int titleY = top + rowBaseline;
         int textX = 176 - slideOffset + shift;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(newFrames[0], textX, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = difficulty;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == optionCursor ? 1 : 0);
            // index is already incremented, so labels run 1 to difficulty. The top row, cursor 0,
            // reads 1, matching loadLevel(optionCursor + 1).
            GameMidlet.drawStringCentered((new StringBuffer(levelLabelPrefix)).append(index).toString(), textX, lineY += rowHeight, g);
         }

         return;
      }
      case 8: {
         int shift = paused ? 1056 : 0;
         // One extra row is reserved below the list for the edit line drawn after the loop.
         int top = 416 - (scoreFrames.length + 1) * rowHeight >> 1;
         int bgX = (352 - panelWidth >> 1) - slideOffset + shift;
         int titleY = top + rowBaseline;
         int textX = 176 - slideOffset + shift;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         int row = scoreFrames.length - 1;
         GameMidlet.drawBytesCentered(scoreFrames[row], textX, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.drawBytesCentered(scoreFrames[row], textX, lineY += rowHeight, g);
         }

         int editY;
         g.setClip(0, editY = rowY + rowHeight, 352, rowHeight);
         g.drawImage(backgroundImage2, bgX, editY - rowHeight, 0);
         GameMidlet.drawStringCentered(editBuffer.toString(), textX, lineY + rowHeight, g);
         // blink the character under the cursor
         editBuffer.setCharAt(editCursor, (System.currentTimeMillis() & 512L) == 0L ? editChar : ' ');
         switch(GameMidlet.keyAction) {
         case 1:
            resetInput();
            // Up and down step through 'A' to 'Z' with wraparound. Left and right move the cursor
            // instead.
            editBuffer.setCharAt(editCursor, editChar = (char)(editChar == 'A' ? 'Z' : editChar - 1));
            return;
         case 2:
            resetInput();
            editBuffer.setCharAt(editCursor, editChar = (char)(editChar == 'Z' ? 'A' : editChar + 1));
            return;
         case 4:
            if (editCursor > 0) {
               SoundManager.playTrack(0);
               resetInput();
               // The real character is written back before moving, so a blink space is never left
               // in the buffer.
               editBuffer.setCharAt(editCursor, editChar);
               editChar = editBuffer.charAt(--editCursor);
               return;
            }
            break;
         case 8:
            if (editCursor < editBuffer.length() - 1) {
               SoundManager.playTrack(0);
               resetInput();
               editBuffer.setCharAt(editCursor, editChar);
               editChar = editBuffer.charAt(++editCursor);
               return;
            }
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            if (editCursor < editBuffer.length() - 1) {
               editBuffer.setCharAt(editCursor, editChar);
               editChar = editBuffer.charAt(++editCursor);
               return;
            }

            // On the last position, select stores the name with flags[6] as its score and opens
            // the list in state 4.
            editBuffer.setCharAt(editCursor, editChar);
            insertScore(editBuffer.toString(), flags[6]);
            // editBuffer must be created again before state 8 is entered, because this case reads
            // it on every frame.
            editBuffer = null;
            nextState = 4;
            break;
         default:
            break;
         }

         return;
      }
      case 9: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            pendingCount ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            controlFlags = 0;
            // Mode 2 always takes the link path. The BluetoothLink is not stored here.
            if (pendingCount != 0 || mode == 2) {
               new BluetoothLink(1, 2);
               nextState = 10;
            } else {
               nextState = 11;
            }
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            nextState = 16;
            break;
         default:
            break;
         }

         int top = 416 - difficultyRows.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(difficultyRows[difficultyRows.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = difficultyRows.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == (pendingCount & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(difficultyRows[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 10: {
         // backCommand stays set once created, so the command is added at most once and only in
         // mode 1.
         if (backCommand == null && mode == 1) {
            // Type 2 is Command.BACK. Priority is 1.
            backCommand = new Command("Back", 2, 1);
            ((Displayable)GameMidlet.screen).addCommand(backCommand);
         }

         byte[][] rows = connFrames;
         int shift = paused ? 1056 : 0;
         int top = 416 - (rows.length + 1) * rowHeight >> 1;
         int bgX = (352 - panelWidth >> 1) - slideOffset + shift;
         int titleY = top + rowBaseline;
         int textX = 176 - slideOffset + shift;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(rows[rows.length - 1], textX, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         if (mode == 2) {
            // upper half of the lines before the link is ready, lower half after
            int row;
            // Before the link is ready, the upper half of onlineConnFrames is shown; after, the
            // lower half. With 6 lines this is 5..3, then 2..0. With 7 lines it is 6..3, then
            // 3..0, so the middle line appears in both.
            int lastRow = (row = onlineConnFrames.length) >> 1;
            if (BluetoothLink.ready > 0) {
               row -= lastRow;
               lastRow = 0;
            }

            while(--row >= lastRow) {
               g.setClip(0, rowY += rowHeight, 352, rowHeight);
               g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
               GameMidlet.drawBytesCentered(onlineConnFrames[row], textX, lineY += rowHeight, g);
            }
         } else {
            int row = rows.length - 1;

            while(--row >= 0) {
               g.setClip(0, rowY += rowHeight, 352, rowHeight);
               g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
               GameMidlet.drawBytesCentered(rows[row], textX, lineY += rowHeight, g);
            }
         }

         // handleServerReply runs on every frame of this screen, after drawing.
         handleServerReply();
         return;
      }
      case 11: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            hitCount ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            if (mode == 1) {
               new BluetoothLink(1, 1);
            }

            // 4 is later read as co-op when the name is sent in state 17. 8 is anything else.
            controlFlags = hitCount == 0 ? 4 : 8;
            canShowMessage = hitCount == 0;
            nextState = 10;
            // This overrides the line above: mode 2 goes to name entry (17), other modes go to 10.
            nextState = mode == 2 ? 17 : 10;
            // The buffer is created once with three ':' and kept, so a name typed earlier is
            // offered again.
            if (nameBuffer == null) {
               nameBuffer = new StringBuffer(":::");
            }

            nameCursor = 0;
            nameChar = nameBuffer.charAt(nameCursor);
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            if (mode == 1) {
               nextState = 9;
               break;
            }
            nextState = 16;
            break;
         default:
            break;
         }

         int top = 416 - confirmRows.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(confirmRows[confirmRows.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = confirmRows.length - 1;
         // The title slot of confirmRows is replaced in place: multiTypeFrames[0] in mode 2,
         // multiTypeFrames[1] otherwise. The array keeps that entry after this screen is left.
         confirmRows[row] = mode == 2 ? multiTypeFrames[0] : multiTypeFrames[1];
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == (hitCount & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(confirmRows[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 12: {
         // This screen reads inputFlag, not keyAction.
         if (GameMidlet.inputFlag == 32) {
            finishAndSend();
         }

         int top = 416 - helpRows.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(helpRows[helpRows.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = helpRows.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.drawBytesCentered(helpRows[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 14: {
         int top = 416 - creditRows.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(creditRows[creditRows.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = creditRows.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.drawBytesCentered(creditRows[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 15: {
         int top = 416 - problemFrames.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(problemFrames[problemFrames.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = problemFrames.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.drawBytesCentered(problemFrames[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 16: {
         switch(GameMidlet.keyAction) {
         case 1:
         case 2:
         case 4:
         case 8:
            SoundManager.playTrack(0);
            resetInput();
            modeCursor ^= -1;
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            connectStep = 0;
            controlFlags = 0;
            mode = modeCursor == 0 ? 1 : 2;
            // Mode 2 skips state 9 and goes straight to state 11.
            nextState = mode == 2 ? 11 : 9;
            break;
         case 32:
            SoundManager.playTrack(0);
            resetInput();
            nextState = 0;
            break;
         default:
            break;
         }

         int top = 416 - multiTypeFrames.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(multiTypeFrames[multiTypeFrames.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = multiTypeFrames.length - 1;
         int index = 0;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.setFontSet(index++ == (modeCursor & 1) ? 1 : 0);
            GameMidlet.drawBytesCentered(multiTypeFrames[row], 176, lineY += rowHeight, g);
         }

         return;
      }
      case 17: {
         // blink the character under the cursor
         nameBuffer.setCharAt(nameCursor, (System.currentTimeMillis() & 512L) == 0L ? nameChar : ' ');
         switch(GameMidlet.keyAction) {
         case 1:
            resetInput();
            // The cycle is ':' then 'A' to 'Z', and back to ':'. From 'Z', forward gives ':' and
            // then 'A'.
            if (nameChar == ':') {
               nameChar = 'Z';
            } else if (nameChar == 'A') {
               nameChar = ':';
            } else {
               nameChar--;
            }

            nameBuffer.setCharAt(nameCursor, nameChar);
            break;
         case 2:
            resetInput();
            if (nameChar == ':') {
               nameChar = 'A';
            } else if (nameChar == 'Z') {
               nameChar = ':';
            } else {
               nameChar++;
            }

            nameBuffer.setCharAt(nameCursor, nameChar);
            break;
         case 4:
            if (nameCursor > 0) {
               SoundManager.playTrack(0);
               resetInput();
               nameBuffer.setCharAt(nameCursor, nameChar);
               nameChar = nameBuffer.charAt(--nameCursor);
            }
            break;
         case 8:
            if (nameCursor < nameBuffer.length() - 1) {
               SoundManager.playTrack(0);
               resetInput();
               nameBuffer.setCharAt(nameCursor, nameChar);
               nameChar = nameBuffer.charAt(++nameCursor);
            }
            break;
         case 16:
            SoundManager.playTrack(0);
            resetInput();
            nameBuffer.setCharAt(nameCursor, nameChar);
            nextState = 10;
            // The sent name gets "-COOP" when state 11 chose controlFlags 4, otherwise "-VS", e.g.
            // "ABC-VS".
            new BluetoothLink(2, nameBuffer.toString() + (controlFlags == 4 ? "-COOP" : "-VS"));
            break;
         case 32:
            // The real character is restored before leaving, since the blink may have left a
            // space.
            nameBuffer.setCharAt(nameCursor, nameChar);
            SoundManager.playTrack(0);
            resetInput();
            nextState = 11;
            break;
         default:
            break;
         }

         int top = 416 - nameRows.length * rowHeight >> 1;
         int bgX = 352 - panelWidth >> 1;
         int titleY = top + rowBaseline;
         g.setClip(0, top, 352, rowHeight << 1);
         g.drawImage(backgroundImage2, bgX, top, 0);
         int rowY = top + rowHeight;
         GameMidlet.drawBytesCentered(nameRows[nameRows.length - 1], 176, titleY, g);
         int lineY = titleY + (rowHeight >> 1);
         GameMidlet.setFontSet(0);
         int row = nameRows.length - 1;

         while(--row >= 0) {
            g.setClip(0, rowY += rowHeight, 352, rowHeight);
            g.drawImage(backgroundImage2, bgX, rowY - rowHeight, 0);
            GameMidlet.drawBytesCentered(nameRows[row], 176, lineY += rowHeight, g);
         }

         GameMidlet.setFontSet(1);
         int nameY;
         // The name is drawn in an extra highlighted row below nameRows.
         g.setClip(0, nameY = rowY + rowHeight, 352, rowHeight);
         g.drawImage(backgroundImage2, bgX, nameY - rowHeight, 0);
         GameMidlet.drawStringCentered(nameBuffer.toString(), 176, lineY + rowHeight, g);
         return;
      }
      default:
         return;
      }
   }

   static {
      // activeLayout defaults to initialSpeeds until a choice is made in state 6. counters is
      // sized to match flags.
      activeLayout = initialSpeeds;
      flags = new int[7];
      counters = new int[flags.length];
   }
}
