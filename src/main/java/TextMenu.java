/*
 * Renders a bitmap font and uses it to drive three screens that share static state: a word-wrapped
 * text viewer, a nested menu, and a header or splash page with a scrolling portrait. Beside them
 * sit resource loading with optional XOR descrambling, a byte buffer written forward and read back
 * from its end, and one-record RecordStore saving. initialize must run first, since it stores the
 * game object and loads the font that every layout measurement uses. The text flow is setupDialog,
 * which calls layoutText, then the blocking runLoop, with drawList as the painting side. The menu
 * flow is setupMenu, then the blocking runMenu, with drawBackground and drawItem painting, and all
 * of them read the shared keyCode set by the key handlers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so only one text viewer, one menu and one header can be set up at a time,
 * and each setup call overwrites the previous one.
 */
public final class TextMenu {
    /**
     * Set to 3 in auto-scroll mode and 1 otherwise; runLoop divides both the scroll step and the
     * frame delay by it.
     */
    static int speedFactor = 1;
    /**
     * Set by initialize and needed by resource lookup, by the layout code (pause background
     * sizes), by painting (sprites and images) and by the loops (refresh).
     */
    static GameCore game = null;
    /**
     * Integer.MIN_VALUE comes back negative, because its negation overflows.
     */
    public static int absInt(int n) { return n >= 0? n : -n; }
    /**
     * Copies data to the buffer at dataPos and moves dataPos past it, so the read methods, which
     * take from the end, return the last appended data first. If the free space is too small it
     * returns false and writes nothing: with a buffer of 10, dataPos 8 and 3 bytes, 2 < 3 gives
     * false.
     */
    public static final boolean appendBytes(byte[] data) {
        if(buffer.length - dataPos < data.length) return false;
        for(int p = dataPos, index = 0; p < dataPos + data.length; p++) buffer[p] = data[index++];
        dataPos += data.length;
        return true;
    }
    /**
     * Maps signed bytes -128..-1 to 128..255, so -1 becomes 255 and -56 becomes 200.
     */
    public static final int toUnsigned(byte b) { return b >= 0? b : b + 256; }
    /**
     * The glyph's width from metric row 2 plus the fixed gap, which is the same amount drawChar
     * returns after drawing.
     */
    private static int glyphAdvance(char c) {
        return charGap + glyphMetrics[2][glyphIndex(c)];
    }
    /**
     * Reads 96 glyph records of six bytes each from resource "cf" and stores them transposed, so
     * row q holds field q for every glyph. drawChar uses the fields as atlas x, atlas y, width,
     * height, x offset and y offset. The null checks make repeat calls cost nothing.
     */
    private static void loadFont() {
        if(glyphMetrics == null) {
            int n = 96, k = 0;
            // six bytes of metrics per glyph
            byte[] fontData = readResource("cf", 0, 96 * 6);
            // The extra column at index 96 is what glyphIndex returns for unmapped characters. It
            // is left at zero, so such characters draw nothing and advance by charGap only.
            glyphMetrics = new byte[6][n + 1];
            lineHeight = 0;
            for(int i = 0; i < n; i++) {
                // The line height becomes the largest glyph height plus y offset over all glyphs.
                if(fontData[k + 3] + fontData[k + 5] > lineHeight) lineHeight = fontData[k + 3] + fontData[k + 5];
                for(int q = 0; q < 6; q++) glyphMetrics[q][i] = fontData[k++];
            }
            // Used as the vertical-centre anchor in drawChars and drawString.
            baseline = lineHeight >> 1;
        }
        // If the atlas image fails to load, the exception is swallowed and fontImage stays null.
        if(fontImage == null) try { fontImage = Image.createImage("/fnt.png"); }catch(Exception e) { }
    }
    static final Image loadImage(String name)
    {
        // Passing -1 as the length makes readResource measure the whole resource.
        byte[] data = readResource(name, 0, -1);
        // plain image first, then the two scrambled variants
        try { return Image.createImage(data, 0, data.length); }catch(Exception e) { }
        // xorRolling changes data in place, so a failed attempt here leaves the array scrambled
        // for the next step.
        try { return Image.createImage(xorRolling(data, 100), 0, data.length); }catch(Exception e) { }
        // XOR with the same key sequence a second time restores the original bytes, because XOR is
        // its own inverse.
        xorRolling(data, 100);
        // The starting key comes from the third restored byte minus 3, and decoding starts at
        // offset 3. Unlike the first two attempts, a failure here throws to the caller.
        return Image.createImage(xorIncreasing(data, data[2] - 3), 3, data.length - 3);
    }
    /**
     * Computes the panel geometry and lays out the text. layoutText reads textWidth, markupMode,
     * hasScrollBar and scrollTrack, so these must be set before it is called. colorB and the
     * background and image arguments are not used.
     */
    public static void setupDialog(String text, int len, int x, int y, int w, int h, boolean hasScrollBar, boolean markupMode, int borderColor, int unusedColor, int fillColor, Image bg, Image[] images)
    {
        // A narrow panel gets an 8-pixel scroll bar and anything from 240 wide gets 10.
        TextMenu.scrollBarWidth = w < 240? 8 : 10;
        // Subtraction binds tighter than the shift, so this is half of (screen width minus
        // background width) plus two 'W' widths; with 240 and 200 that is 20 plus the width of
        // "WW".
        TextMenu.rightMargin = (TextMenu.screenWidth - game.pauseBgB.getWidth() >> 1) + TextMenu.stringWidth("WW");
        TextMenu.leftMargin = TextMenu.rightMargin;
        TextMenu.topMargin = TextMenu.bottomMargin = lineHeight + 25;
        TextMenu.panelX = x;
        TextMenu.panelY = y;
        TextMenu.panelWidth = w;
        TextMenu.viewHeight = h;
        TextMenu.halfPanelWidth = TextMenu.panelWidth >> 1;
        TextMenu.listX = x + rightMargin;
        TextMenu.listY = y + bottomMargin;
        TextMenu.textWidth = w - rightMargin - leftMargin;
        TextMenu.listHeight = h - bottomMargin - topMargin;
        TextMenu.halfTextWidth = TextMenu.textWidth >> 1;
        TextMenu.borderColor = borderColor;
        TextMenu.fillColor = fillColor;
        TextMenu.scrollStep = 0;
        TextMenu.animOffset = 0;
        // Track length for the scroll bar: the view height less one line and a fixed 9-pixel
        // allowance.
        TextMenu.scrollTrack = TextMenu.viewHeight - lineHeight - 9;
        TextMenu.scrolling = false;
        TextMenu.atEnd = false;
        TextMenu.hasScrollBar = hasScrollBar;
        TextMenu.markupMode = markupMode;
        // When showingSite is set, text is the literal string. Otherwise text is the name of a
        // byte resource that layoutText reads and converts.
        if(game.showingSite)
            TextMenu.layoutText(text, len, false);
        else
            TextMenu.layoutText(text, len, true);
        // Three cheat flags that onKeyPressed can set while this dialog is up. releaseText drops
        // them, so onKeyPressed needs setupDialog to have run.
        keyFlags = new boolean[] {false,  false,  false};
        int lines = listHeight / (lineHeight + lineGap);
        int spare = listHeight - lines * lineHeight;
        int pad = spare - --lines * lineGap;
        centerPad = pad >> 1;
    }
    /**
     * Stores the header state and builds a 1-pixel-wide image gradientHeight tall, shaded row by
     * row from one orange to another. shineHeight must be positive, because Image.createImage
     * rejects a zero size. The unused int parameters are ignored.
     */
    public static void setupHeader(int maxScroll, int bgColor, int barColor, int unused2, int unused3, int shineHeight, Image header, Image overlay, String headerText)
    {
        scrollMax = maxScroll;
        scrollOffset = scrollDelta = lastScroll = 0;
        title = headerText;
        TextMenu.bgColor = bgColor;
        gradientHeight = shineHeight;
        bgImage = header;
        portraitImage = overlay;
        // Makes the next drawHeader repaint the full background, title and version before it
        // clears the flag.
        needsRedraw = true;
        if(portraitImage != null)
            portraitWidth = portraitImage.getWidth();
        else
            portraitWidth = 28;
        gradientImage = Image.createImage(1, gradientHeight);
        Graphics g = gradientImage.getGraphics();
        int from[] = {
            224, 75, 10
        };
        int to[] = {
            225, 111, 13
        };
        // step l stays below steps, so the mirror branch in lerpColor is never taken here.
        for(int l = 0; l < gradientHeight; l++) {
            int color[] = lerpColor(from, to, gradientHeight, l);
            g.setColor(color[0], color[1], color[2]);
            g.drawLine(0, l, 0, l);
        }
    }
    /**
     * Replaces the buffer with a fresh zero-filled array and resets the write and read position.
     * The old array is dropped first, so its memory can be reclaimed before the new allocation. A
     * negative size throws an Exception, which returns false and leaves buffer null, while an
     * OutOfMemoryError is not an Exception and is not caught here.
     */
    public static final boolean allocBuffer(int size)
    {
        try
        {
            buffer = null;
            buffer = new byte[size];
            dataPos = 0;
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }
    /**
     * Each menuData row describes either a menu or an action. For a menu row, [1] is the title
     * label, [2] the item count, [3] the remembered selection and [4..] the target row per item.
     * For an action row, [0] is its type and the meaning of the other slots depends on that type
     * (see runMenu). The menu starts at row 0 with its saved selection.
     */
    public static void setupMenu(byte[][] menuData, String[] labels, int x, int y, 
                                    int w, int h, int itemH, int itemGap, int ignoreA, int ignoreB, 
                                    Image bgIn, Image bgOut, Image bgSelect, int[] iconIds, boolean compact) {
        TextMenu.menuData = menuData;
        TextMenu.labels = labels;
        layerBack = bgIn;
        tileImage = bgOut;
        layerFront = bgSelect;
        TextMenu.iconIds = iconIds;
        blinkPhase = 0;
        frameIndex = 0;
        boxX = x;
        boxY = y;
        boxBottom = y;
        boxWidth = w;
        boxHalf = w >> 1;
        menuHeight = h;
        TextMenu.itemHeight = itemH;
        TextMenu.itemGap = itemGap;
        labelWidth = boxWidth - 10;
        rowHeight = itemH;
        menuLevel = 0;
        selectedIndex = menuData[menuLevel][3];
        compactMode = compact;
        // Width of the highlight bar that drawItem draws behind the selected item: a fixed label's
        // width plus two 'W' widths.
        menuWidth = stringWidth("\u041A\u0410\u0427\u0415\u0421\u0422\u0412\u041E \u0412\u042B\u0421.") + stringWidth("WW");
        if(compactMode) {
            // Shift binds looser than addition, so this is 4 times (itemH + itemGap) plus 2 times
            // itemGap, matching the four rows updateSelection shows in compact mode. itemH 20 and
            // gap 4 give 104, and stepSize becomes 52 / 7 = 7.
            bigHeight = (itemH + itemGap << 2) + (itemGap << 1);
            stepSize = (bigHeight >> 1) / fadeSteps;
        } else {
            // The opening animation spreads half the background height over fadeSteps frames.
            stepSize = (game.pauseBgBHeight >> 1) / fadeSteps;
        }
        // Must come after menuHeight, itemHeight, itemGap, boxBottom and compactMode are set,
        // because updateSelection reads all of them.
        updateSelection();
        int b1 = itemH + itemGap;
        slideFrames = 1;
        slideTimer = 0;
        slideOffset = 0;
        sliding = false;
        // With one frame, a slide moves a full row pitch at once; itemH 20 and gap 4 give a step
        // of 24.
        slideStep = b1 / slideFrames;
        // A pitch of 0 would give a step of 0. The step is forced to 1 and the frame count set to
        // the pitch, so a slide still ends.
        if(slideStep == 0) {
            slideStep = 1;
            slideFrames = b1;
        }
    }
    /**
     * XORs each byte in place with a byte key that goes up by one per byte and wraps within byte
     * range (127 is followed by -128). It returns the same array.
     */
    private static final byte[] xorIncreasing(byte[] data, int startKey)
    {
        int i = data.length;
        byte key = (byte)startKey;
        for(int j = 0; j < i; j++) data[j] ^= key++;
        return data;
    }
    /**
     * XORs in place with an int key starting at startKey that wraps from 255 to 0; starting at 100
     * the keys are 100, 101 … 255, 0, 1 …
     */
    private static byte[] xorRolling(byte[] data, int startKey)
    {
        int i = data.length;
        int key = startKey;
        for(int j = 0; j < i; j++)
        {
            data[j] ^= key;
            if(++key > 255) key = 0;
        }
        return data;
    }
    /**
     * After this, drawList, runLoop and onKeyPressed need a new setupDialog.
     */
    public static void releaseText()
    {
        textChars = null;
        menuItems = null;
        pageRanges = null;
        keyFlags = null;
    }
    /**
     * scrollMax 0 makes scrollBy return at once.
     */
    public static void resetHeader()
    {
        title = null;
        gradientImage = null;
        portraitImage = null;
        bgImage = null;
        scrollDelta = scrollMax = 0;
        needsRedraw = true;
    }
    public static final void resetBuffer()
    {
        buffer = null;
        dataPos = 0;
    }
    /**
     * With menuData null, drawBackground returns without painting.
     */
    public static void resetMenu()
    {
        menuHeight = boxWidth = 0;
        menuData = null;
        labels = null;
        layerFront = tileImage = layerBack = null;
        iconIds = null;
    }
    /**
     * Clips to the glyph's box, then draws the whole atlas offset so that the glyph's atlas cell
     * lands in that box. The glyph's bottom sits at y minus its y offset. clipRect intersects with
     * the caller's clip, so a glyph never paints outside it. Returns the advance.
     */
    private static int drawChar(Graphics g, char c, int x, int y)
    {
        int idx = glyphIndex(c);
        int h = glyphMetrics[3][idx];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x + glyphMetrics[4][idx], y - glyphMetrics[5][idx] - h, glyphMetrics[2][idx], glyphMetrics[3][idx]);
        // Anchor 20 is TOP|LEFT. Subtracting the unsigned atlas coordinates puts atlas pixel
        // (srcX, srcY) at the glyph's top-left corner.
        g.drawImage(fontImage, (x - toUnsigned(glyphMetrics[0][idx])) + glyphMetrics[4][idx], (y - toUnsigned(glyphMetrics[1][idx])) - glyphMetrics[5][idx] - h, 20);
        // Restoring the saved clip is needed, because otherwise the next glyph would be clipped to
        // this one's box.
        g.setClip(cx, cy, cw, ch);
        return charGap + glyphMetrics[2][idx];
    }
    /**
     * Draws chars[start..end], both ends included, using Graphics anchor bits. 32 (BOTTOM) uses
     * baseY as the glyph reference line, 2 (VCENTER) adds baseline, and the default adds a full
     * lineHeight, so TOP text hangs below baseY. 1 (HCENTER) centres on startX and 8 (RIGHT) ends
     * at startX.
     */
    private static void drawChars(Graphics g, char[] chars, int start, int end, int startX, int baseY, int align)
    {
        int y = baseY + lineHeight;
        int x = startX;
        if((align & 0x20) == 32) y = baseY;
        else
        if((align & 2) == 2) y = baseY + baseline;
        if((align & 1) == 1)
        {
            int width = 0;
            // This width includes the trailing charGap, unlike stringWidth.
            for(int k = start; k <= end; k++) width += glyphAdvance(chars[k]);
            x = startX - (width >> 1);
        }
        if((align & 8) == 8)
        {
            // Right alignment walks from the last character backwards, so each position is known
            // without measuring the whole run first. The last glyph's advance ends at startX, so
            // its ink ends charGap left of startX.
            int px = startX - glyphAdvance(chars[end]);
            for(int k = end; k > start; k--)
            {
                drawChar(g, chars[k], px, y);
                px -= glyphAdvance(chars[k - 1]);
            }
            drawChar(g, chars[start], px, y);
            return;
        }
        for(int k = start; k <= end; k++)
        {
            int adv = drawChar(g, chars[k], x, y);
            x += adv;
        }
    }
    /**
     * Same anchor handling as drawChars, for a whole String.
     */
    public static void drawString(Graphics g, String s, int startX, int baseY, int align)
    {
        int len = s.length();
        int y = baseY + lineHeight;
        int x = startX;
        if((align & 0x20) == 32) y = baseY;
        else
        if((align & 2) == 2) y = baseY + baseline;
        // stringWidth leaves out the trailing gap, so the ink is centred on startX.
        if((align & 1) == 1) x = startX - (stringWidth(s) >> 1);
        if((align & 8) == 8)
        {
            // Adding charGap back makes the last glyph's ink end exactly at startX. For example, a
            // glyph 5 wide with a gap of 1 starts at startX - 5.
            int px = startX - glyphAdvance(s.charAt(len - 1)) + charGap;
            for(int k = len - 1; k > 0; k--)
            {
                drawChar(g, s.charAt(k), px, y);
                px -= glyphAdvance(s.charAt(k - 1));
            }
            drawChar(g, s.charAt(0), px, y);
        } else
        {
            for(int k = 0; k < len; k++) x += drawChar(g, s.charAt(k), x, y);
        }
    }
    /**
     * Fills a w*h ARGB array with the colour and draws it with alpha processing, so the top byte
     * sets the blend. A full 240x320 screen allocates 76,800 ints on each call.
     */
    private static void fillAlpha(Graphics g, int x, int y, int w, int h, int color) {
        int pixels[] = new int[w * h];
        for(int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        g.drawRGB(pixels, 0, 0, x, y, w, h, true);
    }
    // maps Latin and Windows-1251 Cyrillic letters (also as Unicode) onto the upper-case glyph table
    private static int glyphIndex(int c)
    {
        if(c > 848) c -= 848;
        if(c >= 97 & c <= 122) c -= 32;
        else if(c >= 192 & c <= 223) c -= 96;
        else if(c >= 224 & c <= 255) c -= 128;
        c -= 32;
        if(c < 0 || c > 96) c = 96;
        return c;
    }
    /**
     * Writes each value as two little-endian bytes in order; [1, -2] becomes 01 00 FE FF.
     */
    public static final byte[] shortsToBytes(int s[])
    {
        byte[] data = new byte[s.length * 2];
        int j = 0;
        for(int i = 0; i < s.length; i++) {
            byte[] b = shortToBytes(s[i]);
            data[j] = b[0];
            data[j + 1] = b[1];
            j += 2;
        }
        return data;
    }
    /**
     * Negative values are shifted into 0..65535 and the low byte comes first: -2 becomes 65534, so
     * the bytes are 254 and 255. readShort reverses this for inputs in -32768..32767.
     */
    public static final byte[] shortToBytes(int value)
    {
        int l = value >= 0? value : 65536 + value;
        int high = l / 256;
        byte[] data = {
            (byte)(l - high * 256), (byte)high
        };
        return data;
    }
    /**
     * One byte, 1 or 0; readBoolean treats any nonzero byte as true.
     */
    public static final byte[] booleanToBytes(boolean flag)
    {
        byte[] data = {
            (byte)(flag ? 1 : 0)
        };
        return data;
    }
    /**
     * Linear interpolation per channel, clamped to 0..255. A step past steps is mirrored back
     * (2*steps - step), so the colour returns toward from. With steps 10 and step 5, green 75 to
     * 111 gives 75 + 36*5/10 = 93. steps must be nonzero.
     */
    private static int[] lerpColor(int from[], int to[], int steps, int step) {
        int s = step;
        if(s > steps) s = 2 * steps - step;
        int result[] = new int[3];
        for(int i = 0; i < 3; i++) {
            result[i] = from[i] + ((to[i] - from[i]) * s) / steps;
            if(result[i] < 0) result[i] = 0;
            if(result[i] > 255) result[i] = 255;
        }
        return result;
    }
    /**
     * Measures a resource (name + ".png") by reading it to the end. total starts at -1 and counts
     * every read, including the final -1, so an N-byte file gives N and an empty one gives 0. It
     * returns -1 if the resource is missing or reading throws.
     */
    private static int resourceSize(String fileName) {
        int total = -1;
        int c = 0;
        try {
            InputStream is = game.getClass().getResourceAsStream((new StringBuffer()).append("/").append(fileName).append(".png").toString());
            if(is == null) {
                return -1;
            }
            for(; c != -1; total++) {
                c = is.read();
            }

            is.close();
            return total;
        }
        catch(Exception exception) {
            total = -1;
        }
        return total;
    }
    /**
     * Pops count 16-bit values from the end and fills the array from the last slot back, so the
     * order matches the order they were appended. After appending [a, b], b is read first into
     * s[1] and then a into s[0]. Returns null, reading nothing, when fewer than count*2 bytes
     * remain.
     */
    public static final int[] readInts(int count)
    {
        if(count * 2 > dataPos) return null;
        int[] s = new int[count];
        for(int i = count - 1; i >= 0; i--) s[i] = readShort(0);
        return s;
    }
    /**
     * Takes the last count bytes in their stored order and lowers dataPos past them; it returns
     * null if there are too few.
     */
    public static final byte[] readBytes(int count)
    {
        if(count > dataPos) return null;
        byte[] s = new byte[count];
        dataPos -= count;
        for(int i = 0, p = dataPos; i < count; i++) s[i] = buffer[p++];
        return s;
    }
    /**
     * Pops two bytes as a little-endian short with sign extension: FE FF gives 254 + 256*255 =
     * 65534, which becomes -2. With fewer than two bytes left it returns defVal and leaves dataPos
     * unchanged.
     */
    public static final int readShort(int defVal)
    {
        if(dataPos < 2) return defVal;
        dataPos -= 2;
        int value = toUnsigned(buffer[dataPos]) + 256 * toUnsigned(buffer[dataPos + 1]);
        if(value > 0x7fff) value -= 0x10000;
        return value;
    }
    private static byte readByte(byte defVal)
    {
        // An empty buffer yields the default and does not move dataPos.
        if(dataPos == 0) return defVal;
        dataPos--;
        return buffer[dataPos];
    }
    public static final boolean readBoolean()
    {
        if(readByte((byte)0) == 0) return false;
        return true;
    }
    public static int getLineHeight() { return lineHeight; }
    /**
     * keyCode is written by the key handlers and read and cleared by runLoop and runMenu; 0 means
     * no pending key.
     */
    static int screenHeight, keyCode;
    /**
     * keyHandled marks that runLoop has acted on the current key. pendingClear asks runLoop to
     * drop a key that was released before it was handled. needsDim asks drawBackground for one
     * dimming pass. atEnd is set by drawList once the last line is visible.
     */
    static boolean needsDim, keyHandled, pendingClear, atEnd;
    /**
     * runLoop acts again on a key that has already been handled only after 250 ms past this time.
     */
    static long lastPressTime;
    /**
     * Must be called before anything that reads game or the font metrics, because it stores both.
     */
    public static void initialize(GameCore mid, int w, int h)
    {
        game = mid;
        screenWidth = w;
        screenHeight = h;
        loadFont();
        // probes for vendor APIs; the results are not used
        try { Class.forName("com.siemens.mp.media.control.VolumeControl"); }catch(Exception e) { }
        try { Class.forName("com.nokia.mid.ui.FullCanvas"); }catch(Exception e) { }
        try { Class.forName("com.samsung.util.AudioClip"); }catch(Exception e) { }
    }
    // '#' followed by '1', '2' or '8' and then '5' within a second each sets one of the key flags
    public static void onKeyPressed(int key) {
        if(autoScroll) return;
        keyCode = key;
        keyHandled = false;
        long time = System.currentTimeMillis();
        if(time - keySeqTime > 1000L)
            keyState = 0;
        if(keyState == 0 && key == Canvas.KEY_POUND) {
            keySeqTime = time;
            keyState = 1;
            keyCode = 0;
            return;
        }
        if(keyState == 1) {
            keySeqTime = time;
            switch(key) {
            case Canvas.KEY_NUM8:
                keyState = 10;
                keyCode = 0;
                break;

            case Canvas.KEY_NUM1:
                keyState = 12;
                keyCode = 0;
                break;

            case Canvas.KEY_NUM2:
                keyState = 11;
                keyCode = 0;
                break;

            // Any other key after '#', including a second '#', drops the sequence and is left in
            // keyCode as a normal key.
            default:
                keyState = 0;
                break;
            }
            return;
        }
        if(keyState >= 10 && key == Canvas.KEY_NUM5) {
            keyFlags[keyState - 10] = true;
            keyState = 0;
        }
    }
    static byte keyState;
    static long keySeqTime;
    /**
     * Blocks until the viewer is closed or, in auto mode, until the last line has scrolled
     * through. Each line step sets animOffset to one line pitch away from rest and gives
     * scrollStep the opposite sign, and drawList moves animOffset toward 0 by scrollStep per
     * paint. With lineHeight 12 and gap 4 the step is 16, or 16/3 = 5 in auto mode.
     */
    public static void runLoop(boolean autoScroll)
    {
        boolean isRunning = true;
        speedFactor = autoScroll ? 3 : 1;
        TextMenu.autoScroll = autoScroll;
        endIndex = pageRanges[currentPage][1];
        keyCode = 0;
        animOffset = 0;
        // A pitch smaller than speedFactor would give a step of 0, which would leave animOffset
        // stuck, so the step is forced to at least 1.
        scrollStep = (lineHeight + lineGap) / speedFactor;
        if(scrollStep == 0) scrollStep = 1;
        long frameDelay = 30L;
        if(autoScroll)
        {
            scrolling = true;
            currentIndex = firstIndex + 1;
            endIndex = pageRanges[currentPage][1];
            scrollStep = -scrollStep;
            // Auto mode starts the text one view lower so that it rolls up from the bottom edge,
            // with frames every 500/3 = 166 ms.
            animOffset = listHeight - centerPad - scrollStep;
            frameDelay = 500 / speedFactor;
        }
        game.refresh();
        while(isRunning)
        {
            markFrameStart();
            if(autoScroll == false)
            {
                // A key is acted on once; while it stays in keyCode it repeats only after 250 ms
                // past lastPressTime.
                if(keyHandled == false || System.currentTimeMillis() > lastPressTime + 250L)
                {
                    switch(keyCode)
                    {
                    case -60:
                    case Canvas.KEY_NUM8:
                        // Forward moves only while fewer than pageCount lines have been passed and
                        // drawList has not yet reported the last line visible.
                        if(currentIndex - firstIndex < pageCount && !atEnd)
                        {
                            currentIndex++;
                            scrolling = true;
                            // Positive offset with a negative step: the view starts one line
                            // lower, where it was before, and slides up. drawList also draws the
                            // line that is leaving at the top.
                            animOffset = menuItems[currentIndex - 1][0] + lineGap;
                            scrollStep = -absInt(scrollStep);
                        }
                        break;

                    case -26:
                    case -4:
                    case -1:
                    case Canvas.KEY_NUM5:
                        keyCode = 0;
                        isRunning = false;
                        break;

                    case -59:
                    case Canvas.KEY_NUM2:
                        if(currentIndex > firstIndex + 1)
                        {
                            currentIndex--;
                            scrolling = true;
                            // The mirror of forward: the view starts one line higher and slides
                            // down into place.
                            animOffset = -menuItems[currentIndex][0] - lineGap;
                            scrollStep = absInt(scrollStep);
                        }
                        break;
                    }
                }
                keyHandled = true;
                // releaseKey sets this when a key is lifted before its first handling, so a quick
                // tap is still acted on once and then cleared.
                if(pendingClear)
                {
                    keyCode = 0;
                    pendingClear = false;
                }
            }
            // Repaints only while animating, because drawList is what moves the animation along.
            if(scrolling) game.refresh();
            // Each time a line finishes moving, auto mode starts the next one, and it ends once
            // currentIndex reaches the page's last line.
            if(autoScroll == true && scrolling == false)
            {
                currentIndex++;
                scrolling = true;
                animOffset = lineHeight + lineGap;
                if(currentIndex >= endIndex) isRunning = false;
            }
            waitFrame(frameDelay);
        }
    }
    /**
     * Row slots are height, first char, last char (inclusive), alignment (0 left, 1 centre, 2
     * right), pixel width, marker and y. Rows are allocated with fieldCount slots on first use.
     * Slot 7, which drawList uses as the text colour, is not touched here, so a new row holds 0
     * there. maxLineWidth only grows and is not reset between layouts.
     */
    private static void setItem(int index, int height, int startChar, int endChar, int align, int lineWidth, int marker, int yPos)
    {
        if(menuItems[index] == null) menuItems[index] = new int[fieldCount];
        menuItems[index][0] = height;
        menuItems[index][1] = startChar;
        menuItems[index][2] = endChar;
        menuItems[index][3] = align;
        menuItems[index][4] = lineWidth;
        menuItems[index][5] = marker;
        menuItems[index][6] = yPos;
        if(lineWidth > maxLineWidth) maxLineWidth = lineWidth;
    }
    // splits the text into lines; '{' and '\r' start a new line, '|', '[' and ']' set the alignment, '}' ends the text
    private static void layoutText(String source, int length, boolean encoded)
    {
        int align = 0;
        int textStart = -1;
        int textEnd = -1;
        int lineWidth = 0;
        int curLineHeight = 0;
        int lineIndex = 0;
        int yPos = 0;
        int breakWidth = -1;
        // Bytes up to the first '}' are kept. Values 192..255 are moved up by 0x350 into the
        // Unicode Cyrillic block, so 192 becomes 1040. The array has one spare slot, left as char
        // 0.
        if(encoded)
        {
            byte[] data = readResource(source, 0, length);
            int j;
            for(j = 0; j < data.length && '}' != toUnsigned(data[j]); j++);
            textChars = new char[j + 1];
            for(int k = 0; k < j; k++)
            {
                int c = toUnsigned(data[k]);
                textChars[k] = (char)((c < 192 || c > 255) ? c : c + 0x350);
            }
        } else
        {
            if(markupMode)
            {
                textChars = (new StringBuffer()).append("{").append(source).toString().toCharArray();
            } else
            {
                textChars = source.toCharArray();
            }
        }
        // Room for maxItems rows only; text that wraps into more rows than that would index past
        // the array.
        menuItems = new int[maxItems][];
        pageRanges = new int[pageSlots][];
        pageRanges[0] = new int[2];
        setItem(0, 0, -1, -1, 0, 0, -1, 0);
        int breakIdx = 0;
        for(int idx = 0; idx < textChars.length; idx++) {
            switch(textChars[idx])
            {
            case '\r':
                setItem(lineIndex, curLineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
                if(lineIndex != 0 || markupMode) yPos += curLineHeight + lineGap;
                lineIndex++;
                curLineHeight = getLineHeight();
                textStart = textEnd = -1;
                lineWidth = 0;
                breakIdx = -1;
                setItem(lineIndex, curLineHeight, -1, -1, align, 0, -1, yPos);
                // Skips the character after '\r', which is taken to be the '\n' of a "\r\n" pair.
                idx++;
                break;

            case ' ':
            case ',':
            case '.':
                breakIdx = idx; breakWidth = lineWidth;
            default:
                // Worked example with textWidth 30 and 6-pixel advances on "ab cde": after 'd' the
                // width is 30. 'e' would make 36, so the line ends at the space (index 2) with
                // width 12 and the next line starts at 'c' with width 6, while scanning resumes at
                // 'd'.
                if(lineWidth + glyphAdvance(textChars[idx]) > textWidth)
                {
                    // With no break point after the line's start, the line is cut hard and the
                    // current character starts the next line.
                    if(breakIdx > textStart)
                    {
                        idx = breakIdx + 1;
                        lineWidth = breakWidth;
                        textEnd = idx - 1;
                    }
                    setItem(lineIndex, curLineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
                    yPos += curLineHeight + lineGap;
                    lineIndex++;
                    curLineHeight = getLineHeight();
                    textStart = idx;
                    textEnd = idx;
                    lineWidth = glyphAdvance(textChars[idx]);
                    setItem(lineIndex, curLineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
                } else
                {
                    lineWidth += glyphAdvance(textChars[idx]);
                    if(textStart < 0)
                    {
                        textStart = idx;
                        textEnd = idx;
                        breakIdx = idx;
                        breakWidth = 0;
                    } else
                    {
                        textEnd++;
                    }
                }
                break;

            case '[':
                align = 0;
                break;

            case ']':
                align = 2;
                break;

            case '{':
                // An empty pending line is not flushed, so repeated '{' only add vertical space.
                if(lineWidth > 0)
                    setItem(lineIndex, curLineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
                yPos += curLineHeight + lineGap;
                lineIndex++;
                curLineHeight = getLineHeight();
                textStart = textEnd = -1;
                lineWidth = 0;
                breakIdx = -1;
                setItem(lineIndex, curLineHeight, -1, -1, align, 0, -1, yPos);
                break;

            case '|':
                align = 1;
                break;

            case '}':
                if(lineWidth > 0) setItem(lineIndex, curLineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
                // Setting idx to the length stops the loop after this pass.
                idx = textChars.length;
                break;
            }
        }
        // Flushes the last line, which covers text that has no closing '}'.
        setItem(lineIndex, curLineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
        pageRanges[0][0] = 0;
        pageRanges[0][1] = lineIndex;
        // Row 0's height slot now holds the total laid-out height, which the scroll-bar math in
        // drawList relies on.
        menuItems[0][0] = yPos;
        currentPage = 0;
        firstIndex = 0;
        currentIndex = 1;
        pageCount = pageRanges[0][1] - pageRanges[0][0];
        if(hasScrollBar)
        {
            // The thumb length is scrollTrack squared over the total height, kept between 2 and
            // scrollTrack; a track of 100 over 400 pixels of text gives 25.
            scrollThumb = menuItems[firstIndex][0] > 0 ? (scrollTrack * scrollTrack) / menuItems[firstIndex][0] : scrollTrack;
            if(scrollThumb < 2)
            {
                scrollThumb = 2;
                return;
            }
            if(scrollThumb > scrollTrack) scrollThumb = scrollTrack;
        }
    }
    /**
     * Loads the store's only record into a new buffer of size bytes and sets dataPos to the end,
     * ready for the read methods. A store with any other record count returns false with buffer
     * null. Any exception, including a record too large for size, makes it write a zero-filled
     * record of size bytes and clear the buffer, returning false.
     */
    public static final boolean loadRecord(String recordName, int size)
    {
        boolean success = false;
        buffer = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);
            if(rs.getNumRecords() == 1)
            {
                allocBuffer(size);
                rs.getRecord(1, buffer, 0);
                dataPos = buffer == null? 0 : buffer.length;
                success = true;
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            try { rs.closeRecordStore(); }catch(Exception ex) { }
            allocBuffer(size);
            saveRecord(recordName);
            resetBuffer();
        }
        return success;
    }
    // rows end with "\r\n", fields are separated by '='
    public static final String[][] parseRecords(String resource, int size) {
        byte[] data = readResource(resource, 0, size);
        char[] chars = new char[data.length];
        for(int k = 0; k < chars.length; k++)
        {
            int c = toUnsigned(data[k]);
            chars[k] = (char)((c < 192 || c > 255) ? c : c + 0x350);
        }

        int len = chars.length;
        int rowCount = 0;
        for(int k = 0; k < len; k++)
            if(chars[k] == '\r')
                rowCount++;

        String results[][] = new String[rowCount][];
        int pos = 0;
        for(int k = 0; pos < len && k < rowCount; k++)
        {
            int fields = 1;
            for(int cnt = pos; cnt < len && chars[cnt] != '\r'; cnt++)
                if(chars[cnt] == '=')
                    fields++;

            String row[] = new String[fields];
            int rowStart = pos;
            int fieldIdx = 0;
            for(; pos < len && chars[pos] != '\r'; pos++)
                if(chars[pos] == '=')
                {
                    if(rowStart != pos) row[fieldIdx] = new String(chars, rowStart, pos - rowStart);
                    rowStart = pos + 1;
                    fieldIdx++;
                }

            if(rowStart != pos) row[fieldIdx] = new String(chars, rowStart, pos - rowStart);
            results[k] = row;
            // Skips the "\r\n" pair.
            pos += 2;
        }

        return results;
    }
    /**
     * Every name gets a "/" prefix and a ".png" suffix and is read byte by byte after skipping
     * offset bytes. A length of 0 or less is replaced by the measured size, which opens the
     * resource a second time. A stream that ends early leaves the tail as zeros. It returns null
     * when the resource is missing or empty, or when reading throws before allocation.
     */
    public static final byte[] readResource(String name, int offset, int length) { byte[] data = null;
        try
        {
            int bytesRead = 0;
            InputStream is = game.getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).append(".png").toString());
            if(is == null) return null;
            try { Class.forName("com.nokia.mid.ui.FullCanvas"); is = new DataInputStream(is); }catch(Exception e) { }
            if(length <= 0) length = resourceSize(name);
            if(length > 0)
            {
                data = new byte[length];
                for(int s = 0; s < offset; s++) is.read();
                for(int d = 0; d < length && (bytesRead = is.read()) >= 0; d++) data[d] = (byte)bytesRead;
            }
            is.close();
        }
        catch(Exception exception) { }
        return data;
    }
    /**
     * Adds delta to the scroll total, capped at scrollMax but not bounded below, and maps it onto
     * the portrait's height minus the screen height and 10. With scrollMax 100, portrait 500 and
     * screen 320, a total of 50 gives 50*170/100 = 85. A nonzero scrollMax requires a portrait
     * image.
     */
    public static void scrollBy(int delta)
    {
        if(scrollMax == 0) return;
        scrollDelta += delta;
        if(scrollDelta > scrollMax) scrollDelta = scrollMax;
        scrollOffset = (scrollDelta * (portraitImage.getHeight() - screenHeight - 10)) / scrollMax;
        // Repaints only after more than 10 pixels of movement since the last repaint, or near the
        // top, which keeps repaints rare.
        if(scrollOffset - lastScroll > 10 || scrollOffset < 1)
        {
            game.refresh();
            lastScroll = scrollOffset + 1;
        }
    }
    static int scrollMax;
    static int scrollOffset;
    static int lastScroll;
    static int scrollDelta;
    static String title;
    static Image gradientImage;
    static int gradientHeight;
    static int bgColor;
    static Image bgImage;
    static Image portraitImage;
    static int portraitWidth;
    static boolean needsRedraw;
    /**
     * Pause overlay; each paint during the opening moves pauseBgA up and pauseBgC down by
     * stepSize, so the animation speed follows the paint rate. After fadeSteps paints it draws the
     * open frame bigHeight tall, with two text lines and two soft-key sprites. Anchors used: 3 is
     * HCENTER|VCENTER, 33 HCENTER|BOTTOM, 17 HCENTER|TOP.
     */
    public static void drawMenu(Graphics g)
    {
        if(game.menuImage != null) g.drawImage(game.menuImage, screenWidth >> 1, screenHeight >> 1, 3);
        if(game.menuImageOver != null) g.drawImage(game.menuImageOver, screenWidth >> 1, screenHeight - (4 * getLineHeight() >> 1), 33);
        if(game.loading) return;
        if(fadeFrame < fadeSteps)
        {
            // The middle image is clipped to the gap opened so far; with pauseBgAHeight 20,
            // stepSize 7 and frame 2 on a 320 screen, the clip runs from y 136 for 48 pixels.
            g.setClip(0, (screenHeight - game.pauseBgAHeight >> 1) - stepSize * fadeFrame, screenWidth, game.pauseBgAHeight + (stepSize * fadeFrame << 1));
            g.drawImage(game.pauseBgB, screenWidth >> 1, screenHeight >> 1, 3);
            // Shift binds looser than addition, so the height is (A + stepSize*frame) * 2.
            g.setClip(0, (screenHeight >> 1) - game.pauseBgAHeight - stepSize * fadeFrame, screenWidth, game.pauseBgAHeight + stepSize * fadeFrame << 1);
            g.drawImage(game.pauseBgA, screenWidth >> 1, (screenHeight >> 1) - stepSize * fadeFrame, 33);
            g.drawImage(game.pauseBgC, screenWidth >> 1, (screenHeight >> 1) + stepSize * fadeFrame, 17);
            g.setClip(0, 0, screenWidth, screenHeight);
            fadeFrame++;
        } else
        {
            g.setClip(0, (screenHeight - game.pauseBgAHeight - bigHeight) >> 1, screenWidth, game.pauseBgAHeight + bigHeight);
            g.drawImage(game.pauseBgB, screenWidth >> 1, screenHeight >> 1, 3);
            g.setClip(0, (screenHeight >> 1) - game.pauseBgAHeight - (bigHeight >> 1), screenWidth, (game.pauseBgAHeight << 1) + bigHeight);
            g.drawImage(game.pauseBgA, screenWidth >> 1, (screenHeight >> 1) - (bigHeight >> 1), 33);
            g.drawImage(game.pauseBgC, screenWidth >> 1, (screenHeight >> 1) + (bigHeight >> 1), 17);
            drawString(g, game.textTable[0][0], screenWidth >> 1, (screenHeight >> 1) - 2, 33);
            drawString(g, game.textTable[0][1], screenWidth >> 1, (screenHeight >> 1) + getLineHeight(), 33);
            // The y is half of the screen height plus bigHeight, the sprite width and the soft-key
            // offset together, because the shift applies to the whole sum.
            game.drawSprite(g, 103, 2 + game.objectTable[2][104], screenHeight + bigHeight + game.objectTable[2][104] + game.softKeyOffset >> 1, true);
            game.drawSprite(g, 104, (screenWidth - (game.objectTable[2][104] << 1)) - 2, screenHeight + bigHeight + game.objectTable[2][104] + game.softKeyOffset >> 1, true);
        }
    }
    /**
     * The row length for the records in menuItems.
     */
    static int fieldCount = 8;
    static char[] textChars;
    /**
     * One record per laid-out line, in the format written by setItem; row 0 is the heading and
     * total-height row.
     */
    static int[][] menuItems;
    static int maxLineWidth = -1;
    public static int charGap = 1;
    public static int lineGap = 4;
    /**
     * firstIndex is the heading row, currentIndex the first line shown, and endIndex the last line
     * runLoop scrolls to.
     */
    static int firstIndex;
    static int currentIndex;
    static int endIndex;
    static int pageCount;
    static int maxItems = 100;
    static int pageSlots = 1;
    /**
     * Holds [first row, last row] for each page; layoutText fills only page 0.
     */
    static int[][] pageRanges;
    static int currentPage;
    /**
     * Counts opening-animation paints up to fadeSteps.
     */
    static int fadeFrame;
    static int fadeSteps = 7;
    public static Image fontImage;
    static int screenWidth;
    static boolean[] keyFlags;
    /**
     * Rows: atlas x, atlas y, width, height, x offset and y offset, one column per glyph.
     */
    private static byte[][] glyphMetrics;
    static int lineHeight;
    static int baseline;
    static boolean autoScroll;
    static boolean markupMode;
    static boolean scrolling;
    /**
     * scrollTrack is the bar length in pixels and scrollThumb the thumb length inside it.
     */
    static int scrollTrack;
    static int scrollBarWidth;
    static boolean hasScrollBar;
    static int scrollThumb;
    /**
     * Pixel offset of the list from its rest position; drawList moves it to 0 by scrollStep on
     * each paint.
     */
    static int animOffset;
    static int listHeight;
    static int textWidth;
    static int halfTextWidth;
    static int listX;
    static int listY;
    static int panelWidth;
    static int halfPanelWidth;
    static int panelX;
    static int panelY;
    static int viewHeight;
    static int borderColor;
    static int fillColor;
    static int stepSize;
    static int topMargin;
    /**
     * Half the spare vertical space, added above the list so the lines sit centred.
     */
    static int centerPad;
    static int leftMargin;
    static int rightMargin;
    static int bottomMargin;
    /**
     * Moves the animation first and snaps to rest once within one step. Then it draws the heading
     * row, the pause backgrounds (which paint over the heading where they overlap), the lines that
     * fit, an optional scroll bar and the arrow sprites. atEnd is recomputed on each paint, and
     * runLoop reads it.
     */
    public static void drawList(Graphics g)
    {
        if(animOffset == 0) scrolling = false;
        else
        {
            animOffset += scrollStep;
            if(absInt(animOffset) <= absInt(scrollStep)) { animOffset = 0; scrolling = false; }
        }
        int textTop = panelY + 2;
        drawChars(g, textChars, menuItems[firstIndex][1], menuItems[firstIndex][2], panelX + halfPanelWidth, textTop + lineHeight, 33);
        g.drawImage(game.pauseBgB, screenWidth >> 1, screenHeight >> 1, 3);
        g.drawImage(game.pauseBgA, screenWidth >> 1, (screenHeight >> 1) - (game.pauseBgBHeight >> 1), 33);
        g.drawImage(game.pauseBgC, screenWidth >> 1, (screenHeight >> 1) + (game.pauseBgBHeight >> 1), 17);
        int lineSpace = 0;
        int idx = 0;
        int yPos = listY + animOffset + centerPad;
        int firstLine = currentIndex;
        int endLine = endIndex;
        int boundY = listY + listHeight - centerPad;
        // One row more is allowed when endLine's marker slot is non-negative.
        int lastLine = endLine + (menuItems[endLine][5] >= 0? 1 : 0);
        // While sliding from below, one earlier row is drawn above and the bottom bound moves with
        // the offset, so the line that is leaving stays visible during the slide.
        if(animOffset > 0)
        {
            firstLine--;
            if(endLine < pageRanges[currentPage][1]) lastLine++;
            yPos -= menuItems[firstLine][0] + lineGap;
            boundY += animOffset;
        } else
        if(animOffset < 0 && autoScroll) boundY += menuItems[lastLine][0];
        if(autoScroll) g.setClip(listX, listY, textWidth, listHeight);
        int i;
        // A row is drawn while it fits wholly above boundY, or while its first text line fits if
        // its marker is set.
        for(i = firstLine; i <= lastLine && (yPos + menuItems[i][0] <= boundY || menuItems[i][5] >= 0 && yPos + lineHeight <= boundY);
            yPos += menuItems[i++][0] + lineGap)
        {
            int startChar = menuItems[i][1];
            int endChar = menuItems[i][2];
            int align = menuItems[i][3];
            int drawX = listX;
            int textAlign = 4;
            g.setColor(menuItems[i][7]);
            switch(align)
            {
            case 1:
                drawX += halfTextWidth;
                textAlign = 1;
                break;

            case 2:
                drawX += textWidth - 1;
                textAlign = 8;
                break;

            default:
                break;
            }
            // Blank rows draw nothing; continue still runs the loop update, so they keep their
            // vertical space.
            if(startChar < 0 || endChar < 0) continue;
            drawChars(g, textChars, startChar, endChar, drawX, yPos, 0x10 | textAlign);
        }

        // Passing the page's last row means everything has been shown, which stops forward
        // scrolling in runLoop.
        if(i > pageRanges[currentPage][1]) atEnd = true;
        else
            atEnd = false;
        if(hasScrollBar)
        {
            int scrollX = panelX + panelWidth - scrollBarWidth - 2;
            int scrollY = panelY + lineHeight + 8;
            g.setClip(panelX, panelY, panelWidth, viewHeight);
            int trackX = scrollX;
            int trackY = scrollY;
            drawPanel(g, trackX, trackY, scrollBarWidth, scrollTrack, 0);
            int thumbPos = (scrollTrack - scrollThumb - 4) * menuItems[currentIndex][6] / (menuItems[firstIndex][0] - listHeight + lineHeight);
            if(thumbPos + scrollThumb + 4 > scrollTrack) thumbPos = scrollTrack - scrollThumb - 4;
            trackX += 2; trackY += 2;
            g.setClip(trackX, trackY, scrollBarWidth - 4, scrollTrack - 4);
            g.setColor(16776192);
            g.drawLine(trackX, trackY + thumbPos, trackX + scrollBarWidth - 5, trackY + thumbPos);
            g.setColor(15113472);
            g.drawLine(trackX, trackY + thumbPos + scrollThumb - 1, trackX + scrollBarWidth - 5, trackY + thumbPos + scrollThumb - 1);
            g.setColor(borderColor);
            g.drawRect(trackX, trackY + thumbPos + 1, scrollBarWidth - 5, scrollThumb - 3);
            g.setColor(fillColor);
            g.fillRect(trackX, trackY + thumbPos + 2, scrollBarWidth - 5, scrollThumb - 4);
        }
        if(!autoScroll)
        {
            // The up arrow appears once the view is past the first line, and the down arrow while
            // more lines remain.
            if(currentIndex > firstIndex + 1) game.drawSprite(g, 108, screenWidth - game.objectTable[2][108] >> 1, (screenHeight - game.pauseBgBHeight - game.pauseBgAHeight) + game.objectTable[3][109] >> 1, true);
            if(!atEnd) game.drawSprite(g, 109, screenWidth - game.objectTable[2][109] >> 1, (screenHeight + game.pauseBgBHeight + game.pauseBgAHeight) + game.objectTable[3][109] >> 1, true);
        }
    }
    static int scrollStep;
    /**
     * With no scroll range and a title, draws only a bevelled bar at the bottom with the title.
     * Otherwise the first paint fills the background, then draws the left image (anchor 6,
     * LEFT|VCENTER) and the title and version text right-aligned (anchor 40, RIGHT|BOTTOM) clear
     * of the portrait. It then drops those, so later paints only move the portrait. The 50 ms
     * sleep limits how often each paint can run.
     */
    public static void drawHeader(Graphics g)
    {
        if(scrollMax == 0 && title != null)
        {
            drawPanel(g, 0, screenHeight - (lineHeight << 1), screenWidth, lineHeight << 1, 5271224);
            drawString(g, title, screenWidth >> 1, screenHeight - lineHeight - baseline, 17);
            return;
        }
        if(needsRedraw)
        {
            g.setColor(bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(bgImage != null) g.drawImage(bgImage, 0, screenHeight >> 1, 6);
            drawString(g, title, (screenWidth - portraitWidth) - (stringWidth("W") << 1), screenHeight - lineHeight, 40);
            drawString(g, (new StringBuffer()).append(game.textTable[0][4]).append(" ").append(game.version).toString(), (screenWidth - portraitWidth) - (stringWidth("W") << 1), screenHeight - (lineHeight << 1), 40);
            bgImage = null;
            title = null;
            needsRedraw = false;
        }
        // Anchor 24 is RIGHT|TOP; the portrait moves up by scrollOffset.
        g.drawImage(portraitImage, screenWidth, -scrollOffset, 24);
        try { Thread.sleep(50L); }catch(Exception ex) { }
    }
    /**
     * Paints the menu screen: white in normal mode, or one dimming pass in compact mode when
     * needsDim is set, then the optional layers, the pause frame, soft keys, arrows, title and
     * items. During the normal-mode opening it returns after the frame, so no items are drawn
     * until fadeFrame reaches fadeSteps.
     */
    public static void drawBackground(Graphics g)
    {
        if(menuData == null) return;
        int ti = 0;
        int tj = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        if(!compactMode)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        if(needsDim)
        {
            fillAlpha(g, 0, 0, screenWidth, screenHeight, 0x70000000);
            needsDim = false;
        }
        if(layerBack != null) g.drawImage(layerBack, screenWidth >> 1, screenHeight >> 1, 3);
        if(tileImage != null)
        {
            // Starting at minus the offsets and stepping by the tile size covers the screen, and
            // the offsets runMenu advances make the tiles scroll.
            for(ti = -texOffsetY; ti < screenHeight; ti += tileImage.getHeight())
                for(tj = -texOffsetX; tj < screenWidth; tj += tileImage.getWidth())
                    g.drawImage(tileImage, tj, ti, 20);

        }
        if(layerFront != null) g.drawImage(layerFront, screenWidth >> 1, screenHeight - lineHeight, 33);
        if(compactMode)
        {
            g.setClip(0, (screenHeight - game.pauseBgAHeight - bigHeight) >> 1, screenWidth, game.pauseBgAHeight + bigHeight);
            g.drawImage(game.pauseBgB, screenWidth >> 1, screenHeight >> 1, 3);
            g.setClip(0, (screenHeight >> 1) - game.pauseBgAHeight - (bigHeight >> 1), screenWidth, (game.pauseBgAHeight << 1) + bigHeight);
            g.drawImage(game.pauseBgA, screenWidth >> 1, (screenHeight >> 1) - (bigHeight >> 1), 33);
            g.drawImage(game.pauseBgC, screenWidth >> 1, (screenHeight >> 1) + (bigHeight >> 1), 17);
        } else
        if(fadeFrame < fadeSteps)
        {
            g.setClip(0, (screenHeight - game.pauseBgAHeight >> 1) - stepSize * fadeFrame, screenWidth, game.pauseBgAHeight + (stepSize * fadeFrame << 1));
            g.drawImage(game.pauseBgB, screenWidth >> 1, screenHeight >> 1, 3);
            g.setClip(0, (screenHeight >> 1) - game.pauseBgAHeight - stepSize * fadeFrame, screenWidth, game.pauseBgAHeight + stepSize * fadeFrame << 1);
            g.drawImage(game.pauseBgA, screenWidth >> 1, (screenHeight >> 1) - stepSize * fadeFrame, 33);
            g.drawImage(game.pauseBgC, screenWidth >> 1, (screenHeight >> 1) + stepSize * fadeFrame, 17);
            g.setClip(0, 0, screenWidth, screenHeight);
            fadeFrame++;
            return;
        } else
        {
            g.drawImage(game.pauseBgB, screenWidth >> 1, screenHeight >> 1, 3);
            g.drawImage(game.pauseBgA, screenWidth >> 1, (screenHeight >> 1) - (game.pauseBgBHeight >> 1), 33);
            g.drawImage(game.pauseBgC, screenWidth >> 1, (screenHeight >> 1) + (game.pauseBgBHeight >> 1), 17);
        }
        if(compactMode)
        {
            game.drawSprite(g, 103, 2, screenHeight - 2, true);
            game.drawSprite(g, 104, screenWidth - game.objectTable[2][104] - 2, screenHeight - 2, true);
        } else
        {
            game.drawSprite(g, 103, game.objectTable[2][103], (screenHeight + game.pauseBgBHeight + game.pauseBgAHeight) + game.objectTable[3][103] >> 1, true);
            // The right soft key uses sprite 104 at the root and 105 in submenus.
            if(menuLevel == 0)
                game.drawSprite(g, 104, screenWidth - (game.objectTable[2][104] << 1), (screenHeight + game.pauseBgBHeight + game.pauseBgAHeight) + game.objectTable[3][104] >> 1, true);
            else
                game.drawSprite(g, 105, screenWidth - (game.objectTable[2][105] << 1), (screenHeight + game.pauseBgBHeight + game.pauseBgAHeight) + game.objectTable[3][105] >> 1, true);
        }
        if(compactMode)
        {
            // Arrows show when items lie above or below the four-row compact window.
            if(firstVisible > 0) game.drawSprite(g, 108, screenWidth - game.objectTable[2][108] >> 1, (screenHeight - bigHeight - game.pauseBgAHeight) + game.objectTable[3][108] >> 1, true);
            if(firstVisible + visibleCount < menuData[menuLevel][2]) game.drawSprite(g, 109, screenWidth - game.objectTable[2][109] >> 1, (screenHeight + bigHeight + game.pauseBgAHeight) + game.objectTable[3][109] >> 1, true);
        }
        // Each paint moves the slide by slideStep and snaps to rest on its last frame.
        if(slideTimer > 0)
        {
            slideTimer--;
            slideOffset += slideStep;
            if(slideTimer == 0) slideOffset = 0;
        }
        int itemOffset = itemHeight + itemGap;
        int itemY = boxY + 5;
        byte shownItems = visibleCount;
        byte itemIndex = firstVisible;
        // During a window slide one extra item is drawn. When moving down (positive step) that
        // item is the one above the window and the rows start one pitch higher.
        if(slideTimer != 0 && sliding)
        {
            shownItems++;
            itemY -= slideOffset;
            if(slideStep > 0)
            {
                itemIndex--;
                itemY -= itemOffset;
            }
        }
        if(titleIndex >= 0) drawString(g, labels[titleIndex], boxX + boxHalf, ((screenHeight - game.pauseBgBHeight - game.pauseBgAHeight) + lineHeight) >> 1, 33);
        // The clip covers the item box and the strip between boxBottom and boxY.
        g.setClip(boxX, boxY, boxWidth, menuHeight + (boxBottom - boxY));
        for(int k = 0; k < shownItems; k++)
        {
            drawItem(g, boxX, itemY, itemIndex, itemIndex == selectedIndex);
            itemIndex++;
            itemY += itemOffset;
        }
    }
    /**
     * Label index of the current menu's title, taken from menuData row slot [1]; a negative value
     * draws no title.
     */
    static byte titleIndex;
    static int boxWidth;
    static int boxHalf;
    static int boxX;
    static int boxY;
    static int boxBottom;
    static byte[][] menuData;
    static Image layerFront;
    static Image tileImage;
    static Image layerBack;
    static String labels[];
    static int itemGap;
    static int[] iconIds;
    /**
     * Rows shown at once, first item shown, and selected item, all indexes into the current menu's
     * items.
     */
    static byte visibleCount;
    static byte firstVisible;
    static byte visibleRows;
    static byte selectedIndex;
    static byte frameIndex;
    static int menuHeight;
    static int itemHeight;
    static int rowHeight;
    /**
     * Current row in menuData; 0 is the root menu.
     */
    static byte menuLevel;
    static boolean sliding;
    static int labelWidth;
    static byte blinkPhase;
    static int texOffsetX;
    static int texOffsetY;
    /**
     * Paints left in the current slide, with the pixel offset and per-paint step; setKey ignores
     * keys while slideTimer is nonzero.
     */
    static int slideTimer;
    static int slideOffset;
    static int slideStep;
    static int slideFrames;
    static long nextFrameTime;
    static int bigHeight;
    static int menuWidth;
    static boolean compactMode;
    /**
     * Fills the inside inset by 2 pixels on every side, then draws the bevel border over the edge.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor)
    {
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        drawBevel(g, x, y, w, h);
    }
    /**
     * Draws a two-pixel frame with a dark outline and fixed highlight colours that change at the
     * horizontal and vertical midpoints, plus a diagonal on the bottom-right corner.
     */
    private static void drawBevel(Graphics g, int x, int y, int w, int h)
    {
        int halfW = (w >> 1) - 2;
        int halfH = (h >> 1) - 2;
        int leftX = x + 1;
        int topY = y + 1;
        int rightX = x + w - 1;
        int botY = y + h - 1;
        int midX = leftX + halfW;
        int midY = topY + halfH;
        int bevelDark = 11777;
        int bevelLight = 16777215;
        int bevelMid = 16580352;
        int bevelShadow = 16768512;
        g.setColor(bevelDark);
        g.drawLine(x + 2, topY, rightX - 1, topY);
        g.drawLine(rightX, topY + 1, rightX, botY - 3);
        g.drawLine(x + 2, botY, rightX - 3, botY);
        g.drawLine(leftX, y + 2, leftX, botY - 3);
        g.drawLine(rightX - 3, botY, rightX, botY - 3);
        rightX--; botY--;
        g.setColor(bevelLight);
        g.drawLine(midX + 1, y, rightX - 2, y);
        g.drawLine(rightX - 1, topY, rightX - 1, topY);
        g.drawLine(rightX, y + 2, rightX, midY);
        g.setColor(bevelMid);
        g.drawLine(x + 2, y, midX, y);
        g.drawLine(leftX, topY, leftX, topY);
        g.drawLine(x, y + 2, x, midY);
        g.drawLine(midX + 1, botY, rightX - 2, botY);
        g.drawLine(rightX - 1, botY - 1, rightX - 1, botY - 1);
        g.drawLine(rightX, midY + 1, rightX, botY - 2);
        g.setColor(bevelShadow);
        g.drawLine(x, midY + 1, x, botY - 2);
        g.drawLine(leftX, botY - 1, leftX, botY - 1);
        g.drawLine(x + 2, botY, midX, botY);
    }
    /**
     * Keeps the store at exactly one record: an existing one is removed by deleting and recreating
     * the store, so addRecord yields record 1 again, which loadRecord reads. The whole buffer is
     * written whatever dataPos is. Returns false if buffer is null or any step throws.
     */
    public static final boolean saveRecord(String recordName)
    {
        if(buffer == null) return false;
        boolean success = false;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);
            if(rs.getNumRecords() == 1)
            {
                rs.closeRecordStore();
                if(RecordStore.listRecordStores() != null) RecordStore.deleteRecordStore(recordName);
                rs = RecordStore.openRecordStore(recordName, true);
            }
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
            success = true;
        }
        catch(Exception e) { try { rs.closeRecordStore(); }catch(Exception ex) { } }
        return success;
    }
    /**
     * Sum of advances minus the trailing gap. null gives 0 and an empty string gives -charGap.
     */
    public static int stringWidth(String text)
    {
        if(text == null) return 0;
        int total = 0;
        int len = text.length();
        for(int i = 0; i < len; i++) total += glyphAdvance(text.charAt(i));
        return total - charGap;
    }
    private static void markFrameStart()
    {
        frameStart = System.currentTimeMillis();
    }
    /**
     * Sleeps whatever is left of targetMs since markFrameStart, then 7 ms more, so each frame
     * yields at least once. A 30 ms target after 12 ms of work sleeps 18 + 7.
     */
    private static void waitFrame(long targetMs)
    {
        frameEnd = System.currentTimeMillis();
        if(frameEnd - frameStart < targetMs)
        {
            try { Thread.sleep(targetMs - frameEnd + frameStart); }
            catch(Exception exception) { }
        }
        try { Thread.sleep(7L); }catch(Exception ex) { }
        frameStart = frameEnd;
    }
    static long frameStart;
    static long frameEnd;
    /**
     * A stack of bytes: appendBytes pushes at dataPos, and the read methods pop from dataPos
     * downward.
     */
    static byte[] buffer;
    static int dataPos = 0;
    /**
     * Counts the rows that fit in menuHeight less 10, starting from one gap and capped at the item
     * count; compact mode always shows 4. The row block is centred below boxBottom, and the window
     * starts so that the selection is its last row when needed. With menuHeight 130, item 20 and
     * gap 4, four rows fit, boxY is boxBottom + 10, and selection 5 gives firstVisible 2.
     */
    private static void updateSelection()
    {
        titleIndex = menuData[menuLevel][1];
        visibleRows = 0;
        firstVisible = 0;
        int y = itemGap;
        int step = itemHeight + itemGap;
        byte itemCount = menuData[menuLevel][2];
        int limit = menuHeight - 10;
        int i = 0;
        while(y + step <= limit && i < itemCount)
        {
            i++; y += step;
            visibleRows++;
        }
        if(compactMode)
        {
            visibleCount = 4;
            y = itemGap + (itemHeight + itemGap) * visibleCount;
        } else
        {
            visibleCount = visibleRows;
        }
        boxY = boxBottom + (limit - y >> 1);
        if(selectedIndex >= visibleCount) firstVisible = (byte)(selectedIndex - visibleCount + 1);
    }
    /**
     * Keys pressed while a slide is running are dropped rather than queued.
     */
    public static void setKey(int key)
    {
        if(slideTimer != 0) return;
        keyCode = key;
        keyHandled = false;
    }
    /**
     * A key that has already been handled is cleared at once. Otherwise runLoop clears it after
     * acting on it once.
     */
    public static void releaseKey()
    {
        if(keyHandled)
        {
            keyCode = 0;
            return;
        } else
        {
            pendingClear = true;
            return;
        }
    }
    /**
     * Draws one item's label centred in the box and clipped to a row, and skips items whose label
     * index is negative. The selected item, when iconIds is set, also gets bracket sprites on both
     * sides of a bar menuWidth wide. The caller's clip is restored afterwards.
     */
    private static void drawItem(Graphics g, int x, int y, byte idx, boolean isSelected)
    {
        byte label = itemLabel(idx);
        if(label < 0) return;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int drawX = x + 5;
        int drawY = compactMode? y : y + 3;
        if(isSelected && iconIds != null)
        {
            // setColor uses only the low 24 bits, so this is black.
            g.setColor(0xff << 24);
            game.drawSprite(g, 106, (screenWidth - menuWidth >> 1) - game.objectTable[2][106], drawY + game.objectTable[3][106] + 2, true);
            game.drawSprite(g, 107, screenWidth + menuWidth >> 1, drawY + game.objectTable[3][107] + 2, true);
            g.drawLine(screenWidth - menuWidth >> 1, drawY + 1, (screenWidth + menuWidth >> 1) - 1, drawY + 1);
            g.drawLine(screenWidth - menuWidth >> 1, drawY + game.objectTable[3][106] + 2, (screenWidth + menuWidth >> 1) - 1, drawY + game.objectTable[3][106] + 2);
        }
        drawY += 4;
        g.clipRect(drawX, drawY, labelWidth, rowHeight + 5);
        drawString(g, labels[label], boxX + boxHalf, drawY, 17);
        g.setClip(cx, cy, cw, ch);
    }
    /**
     * Blocks until a choice is made: it returns the action row of a type-1 item whose [2] is
     * nonzero, or -1 for back at the root or in compact mode. Type-2 items, if enabled in [3],
     * cycle [2] through [1] values; type-3 items enter menu row [2]. Each pass runs 30 ms frames
     * and needs a non-null iconIds.
     */
    public static byte runMenu() {
        slideTimer = 1;
        do
        {
            markFrameStart();
            switch(keyCode)
            {
            case -62:
            case -60:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                selectedIndex++;
                // Past the last item, normal mode wraps to the top and compact mode stays on the
                // last item.
                if(selectedIndex >= menuData[menuLevel][2])
                {
                    if(compactMode)
                    {
                        selectedIndex--;
                    } else
                    {
                        selectedIndex = 0;
                        firstVisible = 0;
                        slideTimer = 1;
                    }
                } else
                {
                    slideTimer = slideFrames;
                    slideStep = absInt(slideStep);
                    // The rows start one pitch below rest and drawBackground slides them up into
                    // place.
                    slideOffset = -(itemHeight + itemGap);
                    // The window scrolls only when the selection moves below its last row.
                    if(selectedIndex - firstVisible >= visibleCount)
                    {
                        sliding = true;
                        firstVisible++;
                    } else
                    {
                        sliding = false;
                    }
                }
                keyCode = 0;
                break;

            case -61:
            case -59:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    if(compactMode)
                    {
                        selectedIndex++;
                    } else
                    {
                        selectedIndex = (byte)(menuData[menuLevel][2] - 1);
                        // Wrapping to the last item puts it at the bottom of the window: with 7
                        // items and 4 rows, selection 6 gives firstVisible 3.
                        firstVisible = (byte)((selectedIndex - visibleCount) + 1);
                        if(firstVisible < 0) firstVisible = 0;
                        slideTimer = 1;
                    }
                } else
                {
                    slideTimer = slideFrames;
                    slideStep = -absInt(slideStep);
                    slideOffset = itemHeight + itemGap;
                    if(selectedIndex < firstVisible)
                    {
                        sliding = true;
                        firstVisible--;
                    } else
                    {
                        sliding = false;
                    }
                }
                keyCode = 0;
                break;

            case -26:
            case -1:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM5:
            {
                keyCode = 0;
                // Saving the selection in [3] lets a return to this menu restore it.
                menuData[menuLevel][3] = selectedIndex;
                byte action = menuData[menuLevel][selectedIndex + 4];
                // only entering a submenu changes the layout
                boolean relayout = false;
                switch(menuData[action][0])
                {
                case 1:
                    if(menuData[action][2] != 0)
                        return action;
                    break;

                case 2:
                    if(menuData[action][3] == 0) break;
                    // With [1] = 3 options, [2] cycles through 0, 1, 2 and back to 0.
                    if(menuData[action][2] < menuData[action][1] - 1)
                        menuData[action][2]++;
                    else
                        menuData[action][2] = 0;
                    // && binds tighter than ||, so a value of 0 for row 8 or row 6 turns sound on
                    // and plays the menu track, and any other value turns it off, when that row's
                    // feature is available.
                    if(action == 8 && game.musicAvailable || action == 6 && game.soundAvailable)
                        if(menuData[action][2] == 0)
                        {
                            GameCore.soundOn = true;
                            GameCore.playTrack(GameCore.menuTrack, true);
                        } else
                        {
                            GameCore.soundOn = false;
                            GameCore.resumeSound();
                        }
                    // Rows 9 and 10 copy the new value into the game and save it immediately.
                    if(action == 9)
                    {
                        if(menuData[action][2] == 0)
                            game.soundEnabled = true;
                        else
                            game.soundEnabled = false;
                        game.saveState(true, false);
                    }
                    if(action == 10)
                    {
                        game.backgroundDetail = menuData[action][2];
                        game.saveState(true, false);
                    }
                    break;

                case 3:
                    if(menuData[action][3] == 0) break;
                    // Leaving a submenu resets its saved selection, so it opens at the top next
                    // time.
                    if(menuLevel > 0) menuData[menuLevel][3] = 0;
                    menuLevel = menuData[action][2];
                    // A submenu without a positive saved selection opens at item 0; the root
                    // restores its saved index.
                    if(menuLevel != 0 && menuData[menuLevel][3] <= 0)
                    {
                        menuData[menuLevel][3] = 0;
                        selectedIndex = 0;
                    } else
                    {
                        selectedIndex = menuData[menuLevel][3];
                    }
                    relayout = true;
                    break;

                default:
                    break;
                }
                if(relayout) updateSelection();
                slideTimer = 1;
                break;
            }

            case -4:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM0:
                keyCode = 0;
                // Back leaves compact menus and the root menu with -1; from a submenu it returns
                // to the root at its saved selection.
                if(compactMode || menuLevel == 0)
                    return -1;
                menuData[menuLevel][3] = selectedIndex;
                menuLevel = 0;
                selectedIndex = menuData[menuLevel][3];
                updateSelection();
                slideTimer = 1;
                break;

            default:
                break;
            }
            // Every 50 ms the icon frame advances and blinkPhase flips between 0 and 1.
            if(nextFrameTime <= System.currentTimeMillis())
            {
                if(++frameIndex >= iconIds.length) frameIndex = 0;
                nextFrameTime = System.currentTimeMillis() + 50L;
                blinkPhase = (byte)(1 - blinkPhase);
            }
            if(tileImage != null)
            {
                if(++texOffsetX >= tileImage.getWidth()) texOffsetX = 0;
                if(++texOffsetY >= tileImage.getHeight()) texOffsetY = 0;
            }
            game.refresh();
            waitFrame(30L);
        } while(true);
    }
    /**
     * Finds the label index of item idx from its target row. Types 1 and 3 use [1], and type 2
     * uses slot [2]+4, so the label follows the option's current value. Any other type returns -1,
     * and drawItem skips it.
     */
    private static byte itemLabel(byte idx)
    {
        byte target = menuData[menuLevel][idx + 4];
        byte icon = -1;
        switch(menuData[target][0])
        {
        default:
            break;

        case 1:
            icon = menuData[target][1];
            break;

        case 2:
            icon = menuData[target][menuData[target][2] + 4];
            break;

        case 3:
            icon = menuData[target][1];
            break;
        }
        return icon;
    }
}
