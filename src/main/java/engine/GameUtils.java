/*
 * Provides shared static helpers for a 176 by 208 screen: panels, clipped and flipped images, and
 * text whose digits come from image frames. Other helpers open resource streams and read
 * length-prefixed strings, which parseTable splits into rows and words. Text drawing flows from
 * drawShadowText through drawTextLayer and drawChar to drawNumber, and the read helpers build on
 * readString and parseTable. Several static buffers are reused by every call (buffer, the
 * separator lists, digitBuffer and the array drawItemFrame returns), so results must be used
 * before the next call, and calls from two threads at once would share them.
 */
package engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {
    public static String           imagePath = null;
    public static DataInputStream   packageStream = null;
    /**
     * Scratch space for readString; a string longer than 10240 bytes cannot be read into it, and
     * readString then returns null.
     */
    public static byte[] buffer = new byte[10240];
    public static int           packageIndex;
    public static String playerAnimation = "4*2*4";
    /**
     * Separator positions filled by findSeparators for parseTable, rows in one list and the words
     * of the current row in the other.
     */
    private static IntList  rowSeparators = new IntList(200);
    private static IntList columnSeparators = new IntList(200);
    /**
     * Holds the digits for drawNumber least significant first, then the sign frame when signed.
     */
    private static byte[] digitBuffer = new byte[9];
    /**
     * Returned by drawItemFrame and overwritten by each call.
     */
    private static int        itemFrameResult[] = { 0, 0, 0 };
    public static final int FLAG_X    = 8192;
    public static final int FLAG_Y    = 16384;
    /**
     * FLAG_XY is FLAG_X plus FLAG_Y; these values reach drawImageTransformed as its flag.
     */
    public static final int FLAG_XY   = 24576;
    public static final int FLAG_NONE = 0;
    // Border, fill and inner border colours used by drawPanel
    public static final int[][] panelColors = { { 0, 0, 0 }, { 41, 102, 157 }, { 255, 255, 255 }, { 41, 102, 157 } };
    
    public static void showAlert( GameCanvas canvas, String text )
    {
    	Alert alert = new Alert( "fds" );
    	alert.setString( text );
		Display.getDisplay( canvas.midlet ).setCurrent( alert );
    }
    
    public static int charWidth( char c )
    {
    	if ( c >= '0' && c <= '9' )
    	{
    		return 8;
    	}
    	// Digits and characters up to 256 take 8 pixels, anything above takes 12.
    	return c > 256 ? 12: 8;
    }
    
    public static Image loadImage( String path )
    {
    	try 
    	{
			return Image.createImage( path );
		} 
    	catch ( Exception e ) 
    	{
			// Returns null instead of throwing when the image cannot be created, so callers must
			// check the result.
			return null;
		}
    }
	public static int[] drawItemFrame( Graphics g, int x, int y, Item item )
	{
        int iconWidth = 0, i = x, j = y + 1;
        if ( item.counts != null) {
            FrameImage icon = DataCache.getImage("system_10");
            if(icon != null && item != null)
            icon.drawFrame(g, item.counts[0], i, j + 1);
            // drawFrame may leave a clip set, so the full screen clip is restored.
            g.setClip(0, 0, 176, 208);
            iconWidth = 12;
        }
        // The result holds x, y minus one, and the icon width, which is 12 when an icon was drawn
        // and 0 otherwise.
        GameUtils.itemFrameResult[0] = i;
        GameUtils.itemFrameResult[1] = j - 2;

        GameUtils.itemFrameResult[2] = iconWidth;
        return GameUtils.itemFrameResult;
    }
	
	 public static void drawImageClipped(Graphics g, Image image, int x, int y, int px, int py, int w, int h, int flag)
	    {
	        if (image == null)
	            return;
	        int x0 = g.getClipX();
	        int y0 = g.getClipY();
	        int w0 = g.getClipWidth();
	        int h0 = g.getClipHeight();
	        g.setClip(x, y, w, h);
	        // Shifting the draw point by px, py under a clip of the target rectangle shows only
	        // the source region at px, py of size w by h; x=10 with px=32 draws the image at -22,
	        // so its column 32 lands at 10.
	        drawImageTransformed(g, image, x - px, y - py, flag);
	        // The caller's clip is restored so later drawing is unaffected.
	        g.setClip(x0, y0, w0, h0);
	    }

	    public static void drawImageClippedDefault(Graphics g, Image image, int x, int y, int px, int py, int w, int h)
	    {
	        drawImageClipped(g, image, x, y, px, py, w, h, 0);
	    }

	    public static void drawMessageBar(Graphics g, String text)
	    {
	        // A bar 26 pixels high near the bottom of the 208-pixel screen, with the text inset 4
	        // pixels.
	        drawPanel(g, 0, 178, 176, 26, panelColors);
	        g.setColor(255, 255, 255);
	        drawShadowText(g, text, 4, 182);
	    }

	    public static void drawPanel(Graphics g, int x, int y, int w, int h, int colors[][])
	    {
	        try
	        {
	            // Row 0 is the outer border, row 2 a one-pixel inner border and row 1 the fill
	            // inside both.
	            g.setColor(colors[0][0], colors[0][1], colors[0][2]);
	            g.drawRect(x, y, w, h);
	            g.setColor(colors[2][0], colors[2][1], colors[2][2]);
	            g.drawRect(x + 1, y + 1, w - 2, h - 2);
	            g.setColor(colors[1][0], colors[1][1], colors[1][2]);
	            g.fillRect(x + 2, y + 2, w - 3, h - 3);
	        }
	        catch (Exception ex)
	        {
	            // A colors array with too few rows only prints the exception.
	            System.out.println((new StringBuffer()).append("drawrect:").append(ex).toString());
	        }
	    }

	    public static void drawImageTransformed(Graphics g, Image image, int x, int y, int flag)
	    {
	        if (flag == 0)
	        {
	            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
	            g.drawImage(image, x, y, 20);
	        } else
	        {
	            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	            // Any non-zero flag goes to the Nokia DirectGraphics drawImage as its manipulation
	            // argument.
	            dg.drawImage(image, x, y, 20, flag);
	        }
	    }

	    public static void drawShadowText(Graphics g, String str, int offsetX, int offsetY)
	    {
	        int color = g.getColor();
	        // The black pass is offset one pixel down and right and runs with draw false, which in
	        // drawChar only skips digits, so digits get no shadow while other glyphs are drawn
	        // twice.
	        g.setColor(0);
	        drawTextLayer(g, str, offsetX + 1, offsetY + 1, false);
	        g.setColor(color);
	        drawTextLayer(g, str, offsetX, offsetY, true);
	    }

	    private static void drawTextLayer(Graphics g, String str, int offsetX, int offsetY, boolean draw)
	    {
	        int len = str.length();
	        for (int i = 0; i < len; i++)
	            offsetX += drawChar(g, str.charAt(i), offsetX, offsetY, draw);
	    }

	    public static int drawChar(Graphics g, char ch, int offsetX, int offsetY, boolean draw)
	    {
	        int dy = 0;
	        int width = 0;
	        // Both the ASCII and the ideographic space advance 8 pixels without drawing.
	        if (ch == ' ' || ch == '\u3000')
	            width = 8;
	        else
	        if (ch == 'x')
	        {
	            // 'x' is drawn as frame 10 of the digit image, in both passes.
	            DataCache.getImage("system_11").drawFrame(g, 10, offsetX + 1, (offsetY + 1) + dy);
	            width = 9;
	        } else
	        if (ch >= '0' && ch <= '9')
	        {
	            if (draw)
	                drawNumber(g, "system_11", offsetX + 8, (offsetY + 1) + dy, ch - 48, false);
	            width = 9;
	        } else
	        {
	            g.drawChar(ch, offsetX, offsetY + 1, 20);
	            width = charWidth(ch);
	        }
	        return width;
	    }

	    public static int measureText(String t)
	    {
	        if (t == null)
	            return 0;
	        int width = 0;
	        for (int i = 0; i < t.length(); i++)
	            if (t.charAt(i) == '\\')
	            {
	                // In a backslash escape, "\d" counts 14 pixels, any other escaped character
	                // counts nothing, and the backslash itself never counts.
	                if (t.charAt(++i) == 'd')
	                    width += 14;
	            } else
	            {
	                width += charWidth(t.charAt(i));
	            }

	        return width;
	    }

	    /**
	     * Not signed, the digits end at offsetX. Signed, a sign frame goes first (10 for val
	     * > 0, 11 for zero or negative) and the whole run is centred on offsetX. For example, val
	     * 42 with 6-pixel frames and not signed draws '4' at offsetX-12 and '2' at offsetX-6.
	     */
	    public static void drawNumber(Graphics g, String imageName, int offsetX, int offsetY, int val, boolean signed)
	    {
	        int count = 0;
	        boolean sign = val > 0;
	        int v = Math.abs(val);
	        offsetY++;
	        if (v != 0)
	        {
	            for (; v > 0; v /= 10)
	                digitBuffer[count++] = (byte)(v % 10);

	        } else
	        {
	            // Zero would give no digits in the loop, so a single 0 is stored.
	            digitBuffer[count++] = 0;
	        }
	        FrameImage digits = DataCache.getImage(imageName);
	        int dx = digits.getFrameWidth();
	        int x = 0;
	        if (signed)
	        {
	            // Stored last, the sign frame is drawn first.
	            digitBuffer[count++] = (byte)(sign ? 10 : 11);
	            x = offsetX - (digits.getFrameWidth() * count) / 2;
	        } else
	        {
	            x = offsetX - digits.getFrameWidth() * count;
	        }
	        for (int i = count - 1; i >= 0; i--)
	        {
	            digits.drawFrame(g, digitBuffer[i], x, offsetY);
	            x += dx;
	        }

	        // drawFrame may change the clip, so it is reset to the whole screen.
	        g.setClip(0, 0, 176, 208);
	    }

	    /**
	     * texts and categories may each be null. When given, they must be at least as long as names.
	     */
	    public static void fillItems(Vector vec, String names[], String texts[], int categories[])
	    {
	        for (int i = 0; i < names.length; i++)
	        {
	            // Each entry becomes an Item with zero and null fields apart from its name, text
	            // and category.
	            Item item = new Item(0, (byte)0, names[i], texts == null ? "" : texts[i], (short)0, null, null);
	            item.category = (byte)(categories == null ? 0 : categories[i]);
	            vec.addElement(item);
	        }

	    }

	    /**
	     * Each row i spans 4i-1 pixels, so h=3 gives rows 3, 7 and 11 wide. pointDown=false puts
	     * the tip at the top, at cy+1. pointDown=true puts the widest row at cy and the tip at the
	     * bottom.
	     */
	    public static void drawTriangle(Graphics g, int cx, int cy, int h, boolean pointDown)
	    {
	        if (!pointDown)
	        {
	            for (int i = h; i > 0; i--)
	                g.drawLine(cx - (i * 2 - 1), cy + i, cx + (i * 2 - 1), cy + i);

	        } else
	        {
	            for (int i = h; i > 0; i--)
	                g.drawLine(cx - (i * 2 - 1), cy + (h - i), cx + (i * 2 - 1), cy + (h - i));

	        }
	    }

	    /**
	     * Fills indices with start-1, each separator position, then end, and returns the number of
	     * fields between them. When splitting on spaces, separators inside double quotes are
	     * ignored; a quote preceded by a backslash does not toggle quoting.
	     */
	    private static int findSeparators(String s, char separator, int start, int end, IntList indices)
	    {
	        boolean outsideQuotes = true;
	        indices.clear();
	        indices.add(start - 1);
	        for (int i = start; i < end; i++)
	        {
	            char c = s.charAt(i);
	            // Quotes are tracked only when splitting on spaces, so ';' rows are split even
	            // inside quotes.
	            if (separator == ' ' && c == '"' && (i == 0 || s.charAt(i - 1) != '\\'))
	                outsideQuotes = !outsideQuotes;
	            if (outsideQuotes && c == separator)
	                indices.add(i);
	        }

	        indices.add(end);
	        // The list holds the separators plus the two bounds, so there is one field fewer than
	        // its size; "a b" gives -1, 1, 3 and 2 fields.
	        return indices.size() - 1;
	    }

	    public static void openPackageFile(String path, int packageId)
	    {
	        // A .png path with packageId -1 only records imagePath and clears the stream, so no
	        // resource is opened.
	        if (path.indexOf(".png") >= 0 && packageId == -1)
	        {
	            imagePath = path;
	            packageIndex = -1;
	            packageStream = null;
	            return;
	        }
	        try
	        {
	            if (packageId > -1)
	            {
	                packageIndex = -1;
	                // The id selects a file in a folder named after the path, built by
	                // buildResourcePath.
	                packageStream = new DataInputStream(path.getClass().getResourceAsStream(buildResourcePath(path, packageId)));
	            } else
	            {
	                // Without an id, path names the resource itself.
	                packageStream = new DataInputStream(path.getClass().getResourceAsStream(path));
	            }
	        }
	        catch (Exception e)
	        {
	            packageIndex = -1;
	            System.out.println((new StringBuffer()).append("getPackgeFile:").append(e).toString());
	            e.printStackTrace();
	        }
	    }

	    private static String buildResourcePath(String path, int packageId)
	    {
	        StringBuffer sb = new StringBuffer(79);
	        // Text before the first '.' becomes the folder, so path must contain a '.';
	        // "/mapdata.bin" with id 3 gives "/mapdata/3.map".
	        sb.append(path.substring(0, path.indexOf("."))).append('/').append(packageId);
	        // The extension is chosen from words in the path, with .png when neither matches.
	        if (path.indexOf("mapdata") > -1)
	            sb.append(".map");
	        else
	        if (path.indexOf("scene") > -1)
	            sb.append(".sce");
	        else
	            sb.append(".png");
	        return sb.toString();
	    }

	    private static Random        random = new Random(System.currentTimeMillis());

	    public static int randomInt(int bound)
	    {
	        // bound must be positive; a zero bound throws ArithmeticException.
	        return Math.abs(random.nextInt()) % bound;
	    }

	    public static int sign(int i)
	    {
	        if (i > 0)
	            return 1;
	        else
	            return i >= 0 ? 0 : -1;
	    }

	    public static Object[] readStringRow(DataInputStream ds)
	    {
	        String s = readString(ds);
	        // Null or empty input gives null rather than an empty table.
	        if (s != null && s.length() > 0)
	            return parseTable(s, ';', ' ');
	        else
	            return null;
	    }

	    public static FighterList readPath(DataInputStream ds)
	    {
	        String s = readString(ds);
	        if (s != null && s.length() > 0)
	        {
	            Object strs[] = parseTable(s, ';', ' ');
	            return new FighterList(strs);
	        }
	        return null;
	    }

	    public static short[] readShortArray(DataInputStream ds)
	    {
	        Object strs[] = readStringRow(ds);
	        if (strs != null)
	        {
	            // Only the first row is used; each word is parsed as an int and narrowed to short,
	            // so values outside the short range wrap.
	            String s[] = (String[])strs[0];
	            short is[] = new short[s.length];
	            for (int i = 0; i < s.length; i++)
	                is[i] = (short)Integer.parseInt(s[i]);

	            return is;
	        } else
	        {
	            return null;
	        }
	    }

	    public static String readString(DataInputStream ds)
	    {
	        try
	        {
	            String s;
	            int   c = ds.readUnsignedByte();
	            int   length;
	            // A zero length byte means no string.
	            if (c <= 0)
	                return null;
	            if (c == 255)
	            {
	                // Long strings carry a byte-swapped 16-bit length
	                c = ds.readUnsignedShort();
	                // Bytes 0x2C then 0x01 read as 0x2C01 and swap to 0x012C, a length of 300.
	                length = (c & 255) << 8 | c >> 8;
	            } else
	            {
	                length = c;
	            }
	            ds.readFully(buffer, 0, length);
	            // Bytes are decoded as UTF-8; a short stream or a length larger than the buffer
	            // throws, and the catch returns null.
	            s = new String(buffer, 0, length, "UTF-8");
	            return s;
	        	}
	        catch (Exception e)
	        {
	            return null;
	        }
	    }

	    public static int expToNextLevel(Fighter fighter)
	    {
	        // The cube of stat (0, 0) divided by 7, plus 10, minus stat (1, 0); a stat of 5 gives
	        // 125 / 7 = 17, so 27 minus stat (1, 0).
	        return (fighter.getStat(0, 0) * fighter.getStat(0, 0) * fighter.getStat(0, 0)) / 7 + 10 - fighter.getStat(1, 0);
	    }

	    public static void showScreen(GameCanvas canvas, boolean backFromAbout)
	    {
	        canvas.helpForm = new HelpForm(canvas, backFromAbout);
	        Display.getDisplay( canvas.midlet ).setCurrent(canvas.helpForm);
	        // The Display keeps showing the form after the canvas field is cleared.
	        canvas.helpForm = null;
	    }

	    /**
	     * Returns one String[] per row. Text after the last row separator is dropped, so rows must
	     * end with rowSeparator: "a b;c;" gives {"a","b"} and {"c"}. A pair of surrounding double
	     * quotes is stripped from each word.
	     */
	    public static Object[] parseTable(String s, char rowSeparator, char wordSeparator)
	    {
	        int i = s.length();
	        // The count is fields minus one, which drops the text after the last row separator.
	        Object rows[] = new Object[findSeparators(s, rowSeparator, 0, i, rowSeparators) - 1];
	        for (int row = 0; row < rows.length; row++)
	        {
	            // Each row runs from one past its opening separator up to the next separator.
	            String words[] = new String[findSeparators(s, wordSeparator, rowSeparators.get(row) + 1, rowSeparators.get(row + 1), columnSeparators)];
	            for (int word = 0; word < words.length; word++)
	            {
	                int b = columnSeparators.get(word);
	                int start = b + 1;
	                if (s.charAt(start) == '"')
	                    start++;
	                int end = columnSeparators.get(word + 1);
	                if (s.charAt(end - 1) == '"')
	                    end--;
	                words[word] = s.substring(start, end);
	            }

	            rows[row] = words;
	        }

	        return rows;
	    }

	    public static int parseIntRange(String s, int from, int end)
	    {
	        int value = 0;
	        int mult = 1;
	        int sign = 1;
	        // A leading '-' sets the sign; charAt(from) is read even when the range is empty.
	        if (s.charAt(from) == '-')
	        {
	            sign = -1;
	            from++;
	        }
	        int i = from;
	        // Digits are read right to left with a growing place value, and every character is
	        // taken as a digit without checking; "-42" from 0 to 3 gives 2 + 4 * 10 = 42, then
	        // -42.
	        while (end-- > i)
	        {
	            value += (s.charAt(end) - 48) * mult;
	            mult *= 10;
	        }

	        return value * sign;
	    }

	}
