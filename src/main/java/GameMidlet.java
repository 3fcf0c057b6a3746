/*
 * Serves as the MIDlet entry point, which shows the shared MainScreen canvas, and holds static
 * helpers for resources, a localized text table and bitmap fonts. loadFonts reads font.dat and the
 * font.N.png strips, then loadText parses text.dat into parallel key and value byte arrays.
 * findText looks a key up with the current language suffix and returns glyph indices in reversed
 * character order. The draw methods paint each index by shifting the font strip up inside a
 * one-row clip. Every encode, decode and draw step depends on the glyphImage, glyphWidth,
 * glyphHeight and charOffset set by setFontSet, and drawLangMenu must run first because it
 * triggers loadFonts.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	/**
	 * Set by the constructor and used by readResource and resourceExists for resource lookup;
	 * exitApp clears it.
	 */
	static GameMidlet    instance;
    static String        version;
    static final MainScreen screen = new MainScreen();
	/**
	 * drawLangMenu reads keyAction: 1 or 4 moves to the previous language, 2 or 8 to the next, and
	 * 16 confirms.
	 */
	public static int keyAction, keyCode;

	public static final void resetInput(){
        keyCode = keyAction = 0;
    }
    
	/**
	 * The version falls back to "1.00.00" only when the property is absent, and any exception is
	 * swallowed.
	 */
	public GameMidlet() {
		try {
			instance = this;
			version = getAppProperty("MIDlet-Version");
			if (version != null) return;
			version = "1.00.00";
		} catch (Exception e) {
		}
    }
    
	public void startApp(){
        Display.getDisplay(this).setCurrent(screen);
    }
    
	/**
	 * Pausing makes the shared screen current again, so the same canvas stays on display.
	 */
	public void pauseApp(){
        startApp();
    }
    
	public void destroyApp(boolean flag){
    }
    
	static final void exitApp(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
	/**
	 * The loading frame is painted with the resource name first. An IOException leaves as an
	 * unchecked throw through sneakyThrow, so callers need not declare it.
	 */
	public static Image loadImage(String s) {
        MainScreen.paintLoadingFrame(s);
        System.gc();
		try {
			return Image.createImage("/"+s);
		} catch (IOException e) {
			throw GameMidlet.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * The buffer grows by 256 bytes on every pass, and each read fills up to 256 bytes at offset
	 * i. A missing resource or a failed read is rethrown unchanged.
	 */
	public static byte[] readResource(String s){
		try {
            System.gc();
			InputStream stream = instance.getClass().getResourceAsStream("/"+s);
            int i = 0, read;
            byte buffer[] = new byte[0];
            do {
                byte grown[] = new byte[i + 256];
                System.arraycopy(buffer, 0, grown, 0, i);
                buffer = grown;
                // For a 300-byte resource, the reads return 256, 44 and -1, so i ends at 299 and
                // the result gets 300 bytes.
                i += read = stream.read(grown, i, 256);
            } while(read >= 0);
			stream.close();
            // the final read returned -1, so i is one short of the byte count
            byte result[] = new byte[i + 1];
            System.arraycopy(buffer, 0, result, 0, i + 1);
            return result;
        } catch(Throwable ex) {
            throw GameMidlet.<RuntimeException>sneakyThrow(ex);
        }
    }

	/**
	 * Bytes pair up big-endian from the end, so {0x01, 0x02} gives 0x0102. With an odd length, the
	 * leading byte is not used.
	 */
	public static short[] readShortResource(String s){
        byte[] bytes = GameMidlet.readResource(s);
        int k = bytes.length, i = k >> 1;
        short values[] = new short[i];
        
        while (--i >= 0) values[i] = (short)((bytes[--k] & 0xff) | ((bytes[--k] & 0xff) << 8));
        return values;
    }

	/**
	 * Unlike readResource, the path is used as given, with no "/" prepended. A null stream or any
	 * exception gives false.
	 */
	public static boolean resourceExists(final String s){
        try {
            InputStream stream;
            if ((stream = instance.getClass().getResourceAsStream(s)) == null) return false;
            stream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

	/**
	 * languageIndex stays -1 until the fonts are loaded, and drawLangMenu tests for that.
	 */
	private static int tick = 0, languageCount, languageIndex = -1, fontCount, rowCount;
	private static String languageSuffixes[];
	private static byte labels[][];
	private static byte[][] textKeys, textValues;
	private static Image glyphImages[];
	/**
	 * For each font: [0] glyph width, [1] glyph height, [2] char offset, [3] glyph rows in the
	 * strip.
	 */
	private static int[][] glyphsParams;
	/**
	 * fontSet starts at -1 so that the first setFontSet(0) is not skipped. charOffset is
	 * subtracted from a character code to get its glyph row.
	 */
	private static int fontSet = -1, glyphWidth, glyphHeight, charOffset;
	public static int rowHeight;
	private static Image glyphImage;
    
	// text.dat holds one entry per line: a key, a space, then the value
	private static void loadText() {
        // The first pass counts rows and the longest line, excluding the last two bytes. The
        // buffer is sized from that longest line so it can hold any one key or value.
        System.gc();
		int i = 0, maxLength = 0, ch = 0, k = 0, row = 0;
        byte bytes[];
        i = (bytes = readResource("text.dat")).length-2;
        while (--i >= 0) {
            if (bytes[i] != '\r' && i != 0) {
                ++k;
                continue;
            }
            ++rowCount;
            if (maxLength < k) maxLength = k;
            k = 0;
        }
        i = 0;
        byte buffer[] = new byte[maxLength+1];
        textKeys = new byte[rowCount][];
        textValues = new byte[rowCount][];
        k = bytes.length - 1;

        while (true) {
            int length = 0;
            while (i <= k && (ch = bytes[i++]) != ' ' && ch != '\r') buffer[length++] = (byte)ch;
            // The parse ends once the key scan runs past the last byte.
            if (i > k) return;
            textKeys[row] = new byte[length];
            System.arraycopy(buffer, 0, textKeys[row], 0, length);
            length = 0;
            // A line with no space gets a one-byte value holding a space. The ++i here and below
            // skips the byte after each '\r'.
            if (ch == '\r') {
                ++i;
                textValues[row] = new byte[1];
                textValues[row][0] = ' ';
            } else {
                while (i <= k && (ch = bytes[i++]) != '\r') buffer[length++] = (byte)ch;
                ++i;
                textValues[row] = new byte[length];
                System.arraycopy(buffer, 0, textValues[row], 0, length);
            }

            ++row;
        }
    }
    
	/**
	 * Rows are searched from the last one, so a later duplicate key wins. No match, or an
	 * exception such as an unset suffix table, gives null.
	 */
	public static byte[] findText(final String s){
        try {
            final byte[] bytes = (s + languageSuffixes[languageIndex]).getBytes();
            int i = rowCount, ln;
            while (--i >= 0) {
                if ((ln = textKeys[i].length) == bytes.length) {
                    while (--ln >= 0 && textKeys[i][ln] == bytes[ln]);

					if (++ln == 0){
                        byte result[] = new byte[ln = (textValues[i]).length];
                        // values are stored reversed; negative bytes use a fixed offset of 21
						while (--ln >= 0){
                            byte bb = textValues[i][result.length - 1 - ln];
                            result[ln] = (bb >= 0) ? (byte)(bb - charOffset) : (byte)((bb & 0x7f) - 21);
                        }

						return result;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		return null;
    }

	/**
	 * Splits on the glyph for '/'. The parts come out in reverse segment order, each still
	 * reversed: for "ab/cd", parts[1] holds "ab" and parts[0] holds "cd".
	 */
	public static byte[][] splitText(String s){
        byte[] text = findText(s);
        int i = 0, j = 1, l = text.length;
        while (--l >= 0) if (text[l] == '/' - charOffset) ++j;
        byte parts[][] = new byte[j][];
        int k = text.length;

		while (--k >= 0){
            if (text[k] == '/' - charOffset) {
                parts[--j] = new byte[i];
                System.arraycopy(text, k + 1, parts[j], 0, i);
                i = 0;
            } else i++;
        }

		parts[0] = new byte[i];
        System.arraycopy(text, 0, parts[0], 0, i);
        return parts;
    }

	/**
	 * Reverses the stored order and adds charOffset back, which turns findText output into a
	 * readable string under the same font set.
	 */
	public static StringBuffer decodeBytes(byte bytes[]) {
        int i = 0;
        StringBuffer buffer = new StringBuffer(i = bytes.length);
        --i;
        
        while (i >= 0) buffer.append((char)(bytes[i--] + charOffset));
        
		return buffer;
    }
    
	private static StringBuffer[] decodeAll(byte[][] texts){
        int i = texts.length;
        StringBuffer[] buffers = new StringBuffer[i];
        --i;
        
		while (i >= 0){
            int j = texts[i].length;
            buffers[i] = new StringBuffer(j);
            --j;
            while (j >= 0) buffers[i].append((char)(texts[i][j--] + charOffset));
            
            --i;
        }

		return buffers;
    }
    
	/**
	 * Produces the reversed glyph-index form, using the current charOffset.
	 */
	public static byte[] encodeString(final String s) {
        int i = s.length(), k = 0;
        byte[] bytes = new byte[i];
        --i;
        
        while (i >= 0) bytes[i--] = (byte)(s.charAt(k++) - charOffset);
        
		return bytes;
    }

	/**
	 * font.dat is parsed first so that the number of fonts and their offsets are known before the
	 * images load.
	 */
	private static void loadFonts(){
        try {
            System.gc();
            int i = 0, k = 0, start = 0, end;
            byte bytes[];
			i = (bytes = readResource("font.dat")).length - 2;
            end = bytes.length - 1;
            
			while (--i >= 0){
				if (bytes[i] == '\r' || i == 0) fontCount++;
            }
            
			glyphImages = new Image[fontCount];
            glyphsParams = new int[fontCount][4];
            
			// each line: char offset, row count
			i = 0;
			while (true) {
                if (bytes[++i] == ',') {
                    glyphsParams[k][2] = Integer.parseInt(new String(bytes, start, i - start));

					i++;
                    start = i;
                    while (true) {
                        if (++i <= end) {
                            if (bytes[i] == '\r') break;
                            continue;
                        }
                        break;
                    }

					glyphsParams[k++][3] = Integer.parseInt(new String(bytes, start, i - start));
					i++;
                    start = i + 1;

					if (i >= end) break;

				}
            }

			k = fontCount;
			--k;
			while (k >= 0){
				try {
                    // Each strip is one glyph wide, and its height is split into the listed number
                    // of rows. If an image fails to load, that font keeps a zero width and height.
                    glyphImages[k] = Image.createImage("/font." + k + ".png");
                    glyphsParams[k][0] = glyphImages[k].getWidth();
                    glyphsParams[k][1] = glyphImages[k].getHeight() / glyphsParams[k][3];
					--k;
                    continue;
                } catch (Exception ex){
                }
				--k;
            }
            
			// These indexes need font.dat to list at least six fonts. Otherwise the outer catch
			// skips setFontSet and loadText.
			glyphsParams[4][0]--;
            glyphsParams[2][0]++;
            glyphsParams[5][0]++;

            setFontSet(0);
			loadText();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		languageIndex = 0;
        setFontSet(0);
        
		// The empty temporary suffix lets "lang_prefix" and "lang" be looked up without a language
		// suffix.
		languageSuffixes = new String[1];
        languageSuffixes[0] = "";
        
		StringBuffer[] buffers = decodeAll(splitText("lang_prefix"));
		labels = splitText("lang");
		languageSuffixes = null;
        
		languageSuffixes = new String[languageCount = buffers.length];
        int n = languageCount;
        
		while (--n >= 0){
            // Reversing the index undoes splitText's reversal, so suffix i is '.' followed by the
            // i-th '/'-separated segment of lang_prefix.
            languageSuffixes[languageCount - 1 - n] = buffers[n].insert(0, '.').toString();
        }
        
		try {
			// If there is no saved record, getRecord returns null, the exception is caught and the
			// index stays 0.
			languageIndex = RecordStorage.getRecord("lang")[0];
        } catch (Exception exception) {
        }
    }

	/**
	 * rowHeight follows the glyph height of the chosen font.
	 */
	public static void setFontSet(int i){
		if (i == fontSet) return;
        glyphImage = glyphImages[fontSet = i];
        glyphWidth = glyphsParams[fontSet][0];
        rowHeight = glyphHeight = glyphsParams[fontSet][1];
        charOffset = glyphsParams[fontSet][2];
    }

	static boolean drawLangMenu(final Graphics g){
		// On the first call only, the fonts load and the 352x416 screen is ruled with grey lines
		// every 2 pixels.
		if (languageIndex < 0){
            loadFonts();
            g.setClip(0, 0, 352, 416);
            g.setColor(0xc0c0c0);
            
			for (int y = 416; (y -= 2) >= 0; g.drawLine(0, y, 352, y));
			MainScreen.resetInput();
        }

		switch (keyAction) {
            case 1:
            case 4:
				MainScreen.resetInput();

				if (--languageIndex < 0){
					languageIndex = languageCount - 1;
                }

				break;
            
			case 2:
            case 8:
				MainScreen.resetInput();

				if (++languageIndex == languageCount){
					languageIndex = 0;
                }

				break;
            
			case 16:
				MainScreen.resetInput();
				// The choice is saved as a one-byte record and written to storage. Returning true
				// tells the caller that the menu is finished.
				RecordStorage.putRecord("lang", new byte[]{(byte)languageIndex});
				RecordStorage.saveRecords();
                labels = null;
				return true;
        }
        
        // labels holds header lines followed by one line per language, and selected maps the index
        // into it. The block of languageCount + 3 rows is centred vertically in 416.
        int selected = languageIndex + labels.length - languageCount, top = (416 - rowHeight * (languageCount + 3)) >> 1;
        setFontSet(0);
		// Every label is drawn in font 0, then the selected row is drawn again in font 1.
		drawLines(labels, 176, top, g);
        setFontSet(1);
		drawLinesWindow(labels, 176, top + selected * rowHeight, selected, 1, g);
        return false;
    }
    
	/**
	 * Splits on space and '/' glyphs. Each word's width includes its leading delimiter, and the
	 * delimiter is dropped at a line break. With glyphWidth 8 and maxWidth 40, "ab cd ef" becomes
	 * "ab cd" (40 wide) and "ef", because adding " ef" would reach 64.
	 */
	public static byte[][] wrapText(final byte[] text, int maxWidth){
		int j = 0, k = 0, ch = 0, width = 0, l = text.length;

		// first pass counts the lines, second pass fills them
		while (true) {
            int cnt = 0;
            do {
				++k;
                if ((k >= l) || ((ch = (text[k] + charOffset)) == 32) || (ch == '/')) break;
				cnt++;
            } while (true);
            cnt++;

			// A line closes when it would exceed maxWidth, or at '/' or the end. On overflow the
			// word is pushed back to start the next line, unless it stands alone on its line.
			if ((width += cnt * glyphWidth) > maxWidth || ch != 32){
				if (width > maxWidth && width != cnt * glyphWidth){
					k -= cnt;
                }

				j++;
                width = 0;
            }
            
			if (k >= l) break;
            
		}
        // The second pass repeats the same steps, so it produces exactly j lines.
        final byte[][] lines = new byte[j][];
        int w = 0, v = 0;
        j = 0;
        k = -1;
        
		while (true) {
            int count = 0;
            do {
				++j;
                if ((j >= l) || ((ch = (text[j] + charOffset)) == 32) || (ch == '/')) break;
				count++;
            } while (true);
            count++;
            
			if ((w += count * glyphWidth) > maxWidth || ch != 32) {
                if (w > maxWidth && w != count * glyphWidth) j -= count;
                byte[] elem = lines[v++] = new byte[j - k - 1];
                System.arraycopy(text, k + 1, elem, 0, j - k - 1);
                w = 0;
                k = j;
            }
            
			if (j >= l) break;
        }
        
		return lines;
    }
    
	/**
	 * The strip is drawn shifted up by glyph index times glyphHeight, so the clip shows only that
	 * glyph. Characters are drawn from the last one, leftward from the right edge.
	 */
	public static void drawStringCentered(final String text, final int centerX, final int y, final Graphics g){
		g.setClip(0, y, 352, glyphHeight);
		int len = text.length();
        int x = centerX + ((len * glyphWidth) >> 1);

		while (--len >= 0) g.drawImage(glyphImage, x -= glyphWidth, y - ((text.charAt(len) - charOffset) * glyphHeight), 0);
	}

	/**
	 * The bytes are in reversed order, so drawing from the end toward the right gives reading
	 * order.
	 */
	public static void drawBytesCentered(final byte[] bytes, final int centerX, final int y, Graphics g){
		g.setClip(0, y, 352, glyphHeight);
        int count = bytes.length, x = centerX - ((count * glyphWidth) >> 1);
        --count;
        
		while (count >= 0){
			g.drawImage(glyphImage, x, y - (bytes[count--] * glyphHeight), 0);
            x += glyphWidth;
        }
    }
    
	public static void drawLines(final byte[][] lines, final int x, int y, Graphics g){
		int line = lines.length;

		while (--line >= 0){
			g.setClip(0, y, 352, glyphHeight);
            // Lines are always centred on x 176, and the x argument is not used. The last entry is
            // drawn at the top.
            int length = lines[line].length, drawX = 176 - ((length * glyphWidth) >> 1);
            --length;
            
			while (length >= 0){
				g.drawImage(glyphImage, drawX, y - (lines[line][length--] * glyphHeight), 0);
                drawX += glyphWidth;
            }
            
			y += rowHeight;
        }
    }
    
	/**
	 * With one line and row 3 of 5 lines, this draws lines[1].
	 */
	private static void drawLinesWindow(final byte[][] lines, final int x, int y, int row, int count, Graphics g){
		// This selects the entry that drawLines places at that row.
		int line = lines.length - row;

		while (--count >= 0){
			g.setClip(0, y, 352, glyphHeight);
            int length = lines[--line].length, drawX = 176 - ((length * glyphWidth) >> 1);
            --length;
            
			while (length >= 0){
				g.drawImage(glyphImage, drawX, y - (lines[line][length--] * glyphHeight), 0);
                drawX += glyphWidth;
            }
            
		}
    }

	/**
	 * Returns the x just past the last glyph, so calls can be chained.
	 */
	public static int drawStringLeft(final String s, int x, final int y, final Graphics g){
		g.setClip(0, y, 352, glyphHeight);

		for (int k = 0, l = s.length(); k < l; x += glyphWidth) g.drawImage(glyphImage, x, y - (s.charAt(k++) - charOffset) * glyphHeight, 0);

		return x;
    }
    
	/**
	 * x is the right edge, and the returned value is the left edge of the text.
	 */
	public static int drawStringRight(final String s, int x, final int y, final Graphics g){
		g.setClip(0, y, 352, rowHeight);
        int k = s.length();
        --k;
        
		while (k >= 0) g.drawImage(glyphImage, x -= glyphWidth, y - (s.charAt(k--) - charOffset) * glyphHeight, 0);
		
		return x;
    }

	/**
	 * Draws the first count bytes right to left, with bytes[0] rightmost, which matches the
	 * reversed storage. Returns the left edge.
	 */
	public static int drawBytesRight(final byte bytes[], int x, final int y , final Graphics g, final int count){
		g.setClip(0, y, 352, rowHeight);
		int l = 0;

		while (l < count) g.drawImage(glyphImage, x -= glyphWidth, y - (bytes[l++] * glyphHeight), 0);
        
		return x;
    }

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure makes the cast unchecked, so the checked exception leaves undeclared.
		// The RuntimeException return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
