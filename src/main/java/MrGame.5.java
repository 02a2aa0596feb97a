import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
    public static String[] p_allTexts = new String[274];
    public static Graphics p_activeGraphics;
    public static boolean p_gameDisplay;
    public static boolean p_batterySaving;
    public static boolean p_em_introMode;
    public static boolean p_em_confirming;
    public static int[] p_em_menuStack = new int[9];
    public static int[] p_em_currentMenuElements = new int[30];
    public static int p_em_stackPos;
    public static int p_em_currentMenuPointer;
    public static int p_em_currentMenuLength;
    public static int p_em_currentMenuType;
    public static int p_em_currentMenuScroll;
    public static int p_em_textboxCurrentLine;
    public static int p_em_maxLines;
    public static int p_confirmationPage;
    public static int tb_maxLines;
    public static int tb_numLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    public static int p_tbCurrentLine;
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static int[] sinTbl = null;
    public static int[] cosTbl = null;
    public static short[] p_indexTable2;
    public static byte[] p_options;
    public static boolean p_inGame;
    public static int p_bgColor;
    public static int[] tb_aligns = new int[150];
    public static String[] tb_lines = new String[150];
    public static String[] tb_lines_right = new String[150];
    public static boolean tb_loadFinished;
    public static int tb_maxwidth;
    public static String p_tbBackupString;
    public static int p_tbMaxLineWidth;
    public static int p_tbBorderX;
    public static int p_tbBorderY;
    public static int p_tbBorderWidth;
    public static int p_tbBorderHeight;
    public static int p_tbTextX;
    public static int p_tbTextY;
    public static int p_tbFont;
    public static boolean p_lb_fillScreen;
    public static Random rand_randomi;




///// --- Method Separator --- /////

// helper methods
    public static void tb_draw(int font, int dx1, int dy1, int linestart) {

        // Nothing is drawn while p_tb_make is still filling the line arrays.
        if (!tb_loadFinished) {
            return;
        }
        int dy2 = dy1;
        for (int i = linestart; i < linestart + tb_maxLines && i < tb_numLines; i++) {

            if (i < 0 || i >= 150) {
                continue;
            }
            int a = tb_aligns[i];
            boolean isDouble = false;
            int dx2 = dx1;
            // -65535 marks a line with a left and a right part
            if (a == -65535) {
                a = 20;
                isDouble = true;
            }
            if ((a & 1) != 0) {
                dx2 = dx1 + (tb_maxwidth >> 1);
            }
            if ((a & 8) != 0) {
                dx2 = dx1 + tb_maxwidth;
            }
            gfx_drawString(font, tb_lines[i], dx2, dy2, a);
            if (isDouble) {
                gfx_drawString(font, tb_lines_right[i], dx2 + tb_maxwidth, dy2, 24);
            }
            dy2 += gfx_getFontHeight(font);
        }
    }

    public static void p_tb_make(int font, String s, int dx, int dy, boolean mkbackup) {

        // Keeps the arguments so the same text can be wrapped again later.
        if (mkbackup) {
            p_tbBackupFont = font;
            p_tbBackupString = s;
            p_tbBackupWidth = dx;
            p_tbBackupHeight = dy;
        }
        int i = 0, lastSign = -1,
                lastSpace = -1, currentAlign = 17;
        int textr = -1;
        for (int a = 0; a < 150; a++) {

            tb_lines[a] = null;
            tb_lines_right[a] = null;
        }
        // Drops the old line strings before new ones are allocated.
        System.gc();
        tb_maxwidth = dx;
        // At least one line per screen, even when dy is smaller than the font height.
        tb_maxLines = dy / gfx_getFontHeight(font);
        if (tb_maxLines < 1) {
            tb_maxLines = 1;
        }
        tb_numLines = 0;
        String lb_line = null;
        int cTime = (int) System.currentTimeMillis();
        boolean lineHasText = false, disableLoading = false, incLine;
        tb_loadFinished = false;
        while (i < s.length()) {

            // Redraws the loading box at most every 250 ms during long wraps, but only when the
            // game display is not showing.
            if ((!p_inGame || !p_gameDisplay && p_inGame) && (int) (System.currentTimeMillis() - cTime) > 250 && !disableLoading) {
                mrg_drawLoadingBox();
                cTime = (int) System.currentTimeMillis();
            }
            incLine = true;
            int addI = 0, endI = i;
            int newAlign = -1;
            char c = s.charAt(i);
            switch (c) {
                case '\n':
                    incLine = true;
                    break;
                case '\u0014':
                    newAlign = 20;
                    break;
                case '\u0016':
                    newAlign = 17;
                    break;
                case '\u0015':
                    if (currentAlign == 20 && textr < 0) {
                        lb_line = s.substring(lastSign + 1, i);
                        textr = i;
                        c = ' ';
                        incLine = false;
                    } else {

                        newAlign = 24;
                    }
                    break;
                // if we don't match anything, we have a normal character, so increase line
                default:
                    lineHasText = true;
                    incLine = false;
                    break;
            }
            // apply a new alignment symbol only while the current line has no text yet
            if ((!lineHasText) && newAlign != -1) {
                currentAlign = newAlign;
                incLine = false;
                newAlign = -1;
                lastSign++;
            } // check if the next letter is too much
            else if (!incLine && gfx_stringWidth(font, s.substring(lastSign + 1, i + 1)) >= tb_maxwidth) {
                incLine = true;
                // An open left/right split breaks at the split char; the text after it becomes a
                // right-aligned line.
                if (textr >= 0) {
                    endI = textr;
                    textr = -1;
                    newAlign = 24;
                } else if (lastSpace != -1) {
                    endI = lastSpace;
                } else {
                    // Hard break with no space: the line ends before i - 1, and addI = -1 sets
                    // lastSign so the next line restarts at i - 1.
                    endI = i - 1;
                    addI = -1;
                }
            }
            // remember the last space as a possible line break
            if (c == ' ') {
                lastSpace = i;
            }
            // if we have reached the end, we also want to add a line
            if (!incLine && (i == s.length() - 1)) {

                incLine = true;
                endI = s.length();
            }
            // finish the current line
            if (incLine) {

                // Only split lines store a right part; the -65535 alignment tells tb_draw to draw
                // both parts.
                if (textr >= 0) {
                    // The line arrays hold 150 entries, so the text must wrap into at most 150
                    // lines.
                    tb_lines[tb_numLines] = lb_line;
                    tb_lines_right[tb_numLines] = s.substring(textr + 1, endI);
                    tb_aligns[tb_numLines] = -65535;
                    textr = -1;
                } else {
                    tb_lines[tb_numLines] = s.substring(lastSign + 1, endI);
                    tb_aligns[tb_numLines] = currentAlign;
                }
                // lastSign points at the char before the next line. For space and newline breaks,
                // that char is left out of both lines.
                lastSign = endI;
                i = endI;
                lastSign += addI;
                tb_numLines++;
                lastSpace = -1;
                lineHasText = false;
                if (newAlign != -1) {
                    currentAlign = newAlign;
                }
                // update the max width...
                int w = gfx_stringWidth(font, tb_lines[tb_numLines - 1]);
                if (w > p_tbMaxLineWidth) {

                    p_tbMaxLineWidth = w;
                }
            }
            i++;
        }
        // count the pages
        tb_numPages = 0;
        // Ceiling of numLines / maxLines; empty text gives 0 pages.
        while (tb_numPages * tb_maxLines < tb_numLines) {

            tb_numPages++;
        }
        // initialize the last scroll line
        tb_lScrollLine = tb_numLines - tb_maxLines;
        tb_loadFinished = true;
        p_lb_fillScreen = false;
        System.gc();
    }

    public static void p_tb_makeBordered(int font, String s, int dx, int dy, int dw, int dh,
            int insX, int insY, int borderPos, boolean mkbackup) {
        p_tbMaxLineWidth = 0;
        // insX and insY are insets on each side, so the wrap width is dw - 2*insX.
        p_tb_make(font, s, dw - (insX << 1), dh - (insY << 1), mkbackup);
        p_tbBorderX = dx + insX;
        p_tbBorderY = dy + insY;
        p_tbBorderWidth = dw - (insX << 1);
        p_tbBorderHeight = dh - (insY << 1);
        p_tbTextX = p_tbBorderX;
        p_tbTextY = p_tbBorderY;
        // vertically center the text if it fits
        int th = tb_numLines * gfx_getFontHeight(font);
        if (th < p_tbBorderHeight) {

            p_tbTextY = p_tbTextY + (p_tbBorderHeight >> 1) - (th >> 1);
        }
        // shrink the border to fit the text
        if (borderPos != 0) {

            // Height is fitted only when everything fits on one page; otherwise the full box is
            // kept for scrolling. Example: dh = 100, insY = 5, th = 30 with bits 4 and 8 gives
            // border y + 35 and height 30, then y + 30 and height 40 after the insets are
            // re-added.
            if (tb_numPages == 1) {
                // might have to update the height/y
                int unused = dh - (insY << 1) - th;
                if ((borderPos & 4) != 0 && (borderPos & 8) != 0) {
                    p_tbBorderY += unused >> 1;
                    p_tbBorderHeight -= unused;
                } else if ((borderPos & 4) != 0) {
                    p_tbTextY = p_tbBorderY + p_tbBorderHeight - th;
                    p_tbBorderY = p_tbTextY;
                    p_tbBorderHeight = th;
                } else if ((borderPos & 8) != 0) {
                    p_tbTextY = p_tbBorderY;
                    p_tbBorderHeight = th;
                }
            }
            int unused = dw - (insX << 1) - p_tbMaxLineWidth;
            // Width fitting moves only the border; p_tbTextX stays at the inner left edge.
            if ((borderPos & 1) != 0 && (borderPos & 2) != 0) {
                p_tbBorderX += unused >> 1;
                p_tbBorderWidth -= unused;
            } else if ((borderPos & 1) != 0) {
                p_tbBorderX += unused >> 1;
                p_tbBorderWidth -= unused >> 1;
            } else if ((borderPos & 2) != 0) {
                p_tbBorderWidth -= unused >> 1;
            }
        }
        // Adds the insets back, so the border encloses the text plus its padding.
        p_tbBorderX -= insX;
        p_tbBorderY -= insY;

        p_tbBorderWidth += insX << 1;
        p_tbBorderHeight += insY << 1;
        p_tbFont = font;
        p_tbCurrentLine = 0;
    }

    public static boolean p_tb_changeLine(int lineAction) {

        // 2 scrolls down and 4 scrolls up; returns false when already at the limit, and any other
        // action changes nothing and returns true.
        if (lineAction == 2) {
            p_tbCurrentLine++;
            if (p_tbCurrentLine > tb_lScrollLine) {

                p_tbCurrentLine = tb_lScrollLine;
                return false;
            }
        } else if (lineAction == 4) {
            p_tbCurrentLine--;
            if (p_tbCurrentLine < 0) {
                p_tbCurrentLine = 0;
                return false;
            }
        }
        return true;
    }

    public static boolean p_tb_changePage(int lineAction) {
        if (lineAction == 1) {
            p_tbCurrentLine += tb_maxLines;
            // The last page may start anywhere up to the last line; a step that would pass it is
            // undone and reported as false.
            if (p_tbCurrentLine > tb_lScrollLine + tb_maxLines - 1) {
                p_tbCurrentLine -= tb_maxLines;
                return false;
            }
        } else if (lineAction == 3) {
            p_tbCurrentLine -= tb_maxLines;
            if (p_tbCurrentLine < 0) {
                p_tbCurrentLine += tb_maxLines;
                return false;
            }
        }
        return true;
    }

    public static void initSinTables() {
        // Built once; deInitSinTables clears both tables, and the next call rebuilds them.
        if (sinTbl != null) {
            return;
        }
        // Cache the default sin table to save some time
        sinTbl = new int[360];
        cosTbl = new int[360];
        // Values are fixed point with 30 fraction bits while iterating and 16 in the table, so
        // cosTbl[0] is 2^30 >> 14 = 65536 (1.0); uscLast is cos(1 degree) in the same scale.
        long usc = 16777216 << 6;
        long uscLast = 1073578287L;
        cosTbl[0] = (int) (usc >> 14);
        cosTbl[1] = (int) (uscLast >> 14);
        // Chebyshev recurrence for the cosine of each degree
        for (int i = 2; i < 90; i++) {
            // Uses cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x), with 2147156574 as 2cos(1 degree)
            // scaled by 2^30; the product stays under 2^62, so it fits in a long.
            long x = (uscLast * 2147156574L >> 30) - usc;
            cosTbl[i] = (int) (x >> (14));
            usc = uscLast;
            uscLast = x;
        }
        // Only 0..89 come from the recurrence; the rest are set exactly or mirrored, so rounding
        // drift cannot reach the other quadrants.
        cosTbl[90] = 0;
        for (int i = 89; i > 0; i--) {
            cosTbl[i + 90] = -cosTbl[90 - i];
        }
        cosTbl[180] = -65536;
        for (int i = 179; i > 0; i--) {
            cosTbl[180 + i] = cosTbl[180 - i];
        }
        for (int i = 359; i >= 0; i--) {
            // sin(i) = cos(i - 90) = cos(i + 270); both tables take whole degrees 0..359, so
            // callers must reduce angles first.
            sinTbl[i] = cosTbl[(i + 270) % 360];
        }
    }

    public static void deInitSinTables() {
       
        sinTbl = null;
        cosTbl = null;
       
    }

    public static int abs(int a) {
        return (a < 0 ? -a : a);
    }

    public static int rand() {
        if (rand_randomi == null) {
            rand_randomi = new Random();
        }
        return abs(rand_randomi.nextInt());
    }

    public static void horizGradient(int dx, int dy, int w, int h, int color1, int color2, int n) {
        // clip...
        if (dx >= 240 || dx + w < 0) {
            return;
        }
        if (dy >= 299 || dy + h < 0) {
            return;
        }
        if (w < 0 || h < 0) {
            return;
        }
        int r1 = (color1 >> 16) & 0xff,
                g1 = (color1 >> 8) & 0xff,
                b1 = color1 & 0xff;
        int r2 = (color2 >> 16) & 0xff,
                g2 = (color2 >> 8) & 0xff,
                b2 = color2 & 0xff;
        int rb = r1, gb = g1, bb = b1;
        int rc = 0, gc = 0, bc = 0;
        int rAddf = ((r2 - r1) << 8) / n;
        int gAddf = ((g2 - g1) << 8) / n;
        int bAddf = ((b2 - b1) << 8) / n;
        rb <<= 8;
        gb <<= 8;
        bb <<= 8;

        // Band positions and colours use 8 fraction bits; n is the band count and must be
        // non-zero. Example: h = 100, n = 10 gives df = 2560, so bands start every 10 rows and are
        // 11 rows tall.
        int e = h << 8;
        int df = e / n;
        // The extra row covers the fraction dropped by >> 8, so bands leave no gaps.
        int rect_h = (df >> 8) + 1;
        // Bands are full-width stripes stepping down in y; the loop stops at screen row 299.
        for (int j = dy << 8; j < e + (dy << 8); j += df) {
            if ((j >> 8) >= 299) {

                break;
            }
            rc = rb;
            gc = gb;
            bc = bb;

            // Shifting by 8 drops each channel's fraction and places its integer part in its RGB
            // byte.
            p_activeGraphics.setColor(((rc << 8) & 0x00ff0000) | (gc & 0x0000ff00) | ((bc >> 8) & 0x000000ff));
            p_activeGraphics.fillRect(dx, j >> 8, w, rect_h);

            rb += rAddf;
            gb += gAddf;
            bb += bAddf;
        }
    }


///// --- Method Separator --- /////

    public static int gfx_getPFWidth(String text) {
        int span = 0;
        int skip1 = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int skip2 = 0;
            if (c == ' ') {
                skip2 = 4;
            }
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                span += gfx_getImageWidth(31 + (c - 48));
            } else if (c == '/') {
                span += 12;
            } else if (c == '*') {
                span += 13;
            } else if (skip2 != 0) {
                span += skip2;
            }
            // Every glyph except the last overlaps the next by 1 pixel, matching x += w - extX in
            // gfx_drawPFString; spaces add 4 with no overlap. Digits use images 31..40.
            if (skip2 == 0 && i < text.length() - 1) {
                span -= skip1;
            }
        }
        return span;
    }

    public static void gfx_drawPFString(String text, int x, int y, int align) {
        // Glyphs are drawn with their bottom 20 rows below y, so top alignment puts their top at
        // y. Bottom (0x20) puts their bottom at y, and vcentre (2) centres a 20-pixel glyph on y.
        y += 20;
        int extX = 1;
        int spaceX = 4;
        int w = gfx_getPFWidth(text);
        if ((align & 8) != 0) {
            x -= w;
        } else if ((align & 1) != 0) {
            x -= (w >> 1);
        }

        if ((align & 0x20) != 0) {
            y -= 20;
        } else if ((align & 2) != 0) {
            y -= 10;
        }

        for (int i = 0; i < text.length(); i++) {
            int imgId = -1;
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                imgId = 31 + (c - 48);
                w = gfx_getImageWidth(imgId);
            } else if (c == ' ') {
                x += spaceX;
            } else if (c == '*') {
                imgId = 42;
                w = 13;
            } else if (c == '/') {
                imgId = 41;
                w = 12;
            }
            if (imgId != -1) {
                gfx_drawImage(imgId, x, y, 36, 0);
                x += w - extX;
            }

        }
    }

    // returns the angle in 16.16 fixed-point radians
    public static int arctan2(int y, int x) {
        int absY = y < 0 ? -y : y;
        // try to avoid zero division
        if (absY == 0) {
            // With |y| at least 1, neither divisor can be zero, even for x = 0, y = 0, which
            // yields 102942 (pi/2).
            absY = 1;
        }
        int n;
        if (x >= 0) {
            n = (256 * (x - absY) / (x + absY));
            // Linear fit around pi/4: 51471 is pi/4 and 154415 is 3pi/4 in 16.16, and n is the
            // ratio (x - |y|)/(x + |y|) scaled by 256. Example: x = y = 10 gives a ratio of 0 and
            // a result of 51471, about 0.785 rad. The 256 * x products overflow once |x| or |y|
            // nears 8 million.
            n = 51471 - (51471 * n >> 8);
        } else {
            n = (256 * (x + absY) / (absY - x));
            n = 154415 - (51471 * n >> 8);
        }
        if (y < 0) {
            n = -n;
        }
        return n;
    }

    public static int dist(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int a1 = a, b1 = b;
        if (a1 < b1) {
            a1 = b;
            b1 = a;
        }
        // Octagonal hypotenuse estimate with 1007/1024 of the longer side and 441/1024 of the
        // shorter side. Example: (3, 4) gives 441*3 + 1007*4 - 40*4 = 5191, and 5191 >> 10 = 5.
        int d = 441 * b1 + 1007 * a1;
        // The 40/1024 correction applies only while the longer side is under 16 times the shorter
        // one.
        if (a1 < (b1 << 4)) {
            d -= 40 * a1;
        }
        return d >> 10;
    }

    public static void drawPFOrString(String text, int x, int y) {

        if (text == null || text.length() == 0) {
            return;
        }
        // Strings starting with a digit use the image font; other text is moved up half a font
        // height so both kinds centre on y.
        if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
            gfx_drawPFString(text, x, y, 3);
        } else {
            gfx_drawString(1024, text, x, y - gfx_getFontHeight(1024) / 2, 17);
        }
    }

    public static void drawKeyHelp(int key, int dx, int dy) {
        // draw the key image and its label
        switch (key) {
            case 0:
                gfx_drawImage(88, dx - 2, dy - 2, 3, 3);
                drawPFOrString(p_allTexts[26], dx, dy);
                break;
            case 2:
                gfx_drawImage(88, dx + 2, dy - 2, 3, 0);
                drawPFOrString(p_allTexts[27], dx, dy);
                break;
            case 4:
                gfx_drawImage(87, dx + 2, dy, 3, 1);
                drawPFOrString(p_allTexts[23], dx, dy);
                break;
            case 5:
                gfx_drawImage(88, dx - 2, dy + 2, 3, 2);
                drawPFOrString(p_allTexts[28], dx, dy);
                break;
            case 6:
                gfx_drawImage(87, dx, dy + 2, 3, 5);
                drawPFOrString(p_allTexts[25], dx, dy);
                break;
            case 7:
                gfx_drawImage(88, dx + 2, dy + 2, 3, 1);
                drawPFOrString(p_allTexts[29], dx, dy);
                break;
            case 8:
                gfx_drawImage(83, dx, dy, 3, 0);
                drawPFOrString(p_allTexts[30], dx, dy);
                break;
            case 3:
                gfx_drawImage(87, dx - 2, dy, 3, 3);
                drawPFOrString(p_allTexts[22], dx, dy);
                break;
            case 1:
                gfx_drawImage(87, dx, dy - 2, 3, 0);
                drawPFOrString(p_allTexts[24], dx, dy);
                break;
        }
    }

///// --- Method Separator --- /////

    public static void menu_paint() {

        gfx_setClip(0, 0, 240, 299);
        int sx, sy;

        if (p_em_confirming) {
            // draw the background.
            emi_paintBackground();

            // text starts below the menu header
            sy = 4
                    + ((p_em_currentMenuType == 1 ? gfx_getFontHeight(0) : 64) + 8);
            sx = 7;

            p_activeGraphics.setColor(0x00ffffff);
            // Confirmation text is paged by whole screens, not line by line.
            tb_draw(1024, sx, sy, p_confirmationPage * tb_maxLines);
            boolean lArrow = false, rArrow = false;

            if (p_confirmationPage > 0) {

                lArrow = true;
            }

            if (p_confirmationPage < tb_numPages - 1) {

                rArrow = true;
            }

            em_paintScrollArrows(lArrow, rArrow);
            // draw the softkeys
            em_paintSoftkeys(2, 3);
        } else if (p_em_introMode) {
            emi_introPaint();
            em_paintSoftkeys(55, -1);
        } else {
            p_batterySaving = true;
            // draw the background.
            emi_paintBackground();

            // text starts below the menu header
            sy = 4
                    + ((p_em_currentMenuType == 1 ? gfx_getFontHeight(0) : 64) + 8);
            sx = 120;

            int lskK = -1, cskK = -1;
            boolean lArrow = false, rArrow = false;
            // choose the right soft key
            int rskK;
            // Nested menus show soft key 6 on the right; the top level uses 9 in game and 8
            // otherwise.
            if (p_em_stackPos > 0) {
                rskK = 6;
            } else {
                if (p_inGame) {
                    rskK = 9;
                } else {
                    rskK = 8;
                }
            }

            switch (p_em_currentMenuType) {
                case 0:

                    // check if we can scroll up...
                    if (p_em_currentMenuScroll > 0) {
                        lArrow = true;
                    }
                    int startLine = p_em_currentMenuScroll;
                    // Menu Interface
                    for (int i = startLine; i < p_em_currentMenuLength && i - startLine < p_em_maxLines; i++) {

                        // Each element has four shorts from offset 743 in p_indexTable2: kind,
                        // option index, state and text id.
                        int baseId = p_em_currentMenuElements[i] << 2;
                        // gather indizes
                        int strColl = p_indexTable2[743 + baseId];
                        int strType = p_indexTable2[743 + baseId + 1];
                        int strState = p_indexTable2[743 + baseId + 2];
                        int strStr = p_indexTable2[743 + baseId + 3];
                        String str = p_allTexts[strStr];
                        int strCol = 0x00ffffff;

                        // check whether we have a submenuwithoption
                        if (strColl == 4) {
                            // Kind 4 shows its option as text 10 when the option byte is 1 and
                            // text 11 otherwise.
                            str += " : ";
                            if (p_options[strType] == 1) {
                                str += p_allTexts[10];
                            } else {
                                str += p_allTexts[11];
                            }
                        }
                        // State 1 is drawn grey and never gets a focus colour or soft key.
                        if (strState == 1) {
                            strCol = 0x00353535;
                        } else if (p_em_currentMenuScroll + (i - startLine) == p_em_currentMenuPointer) {
                            strCol = 0x00ffd200;
                            // choose the softkey for the focused element
                            if (strColl == 4) {

                                cskK = 7;
                            } else if (strColl == 5) {
                                int ltmp = 0;
                                if (p_options[strType] != 0) {
                                    ltmp = 1;
                                }
                                // Kind 5 picks its centre soft key from the option being zero or
                                // not.
                                cskK = 10 + ltmp;
                            } else {

                                cskK = 5;
                            }
                        }
                        // make the Text
                        p_bgColor = 0;
                        p_activeGraphics.setColor(strCol);
                        gfx_drawString(1024, str, sx, sy, 17);
                        // next menu text position
                        sy += gfx_getFontHeight(1024);
                    }

                    // check if we can scroll down
                    if (p_em_currentMenuScroll < p_em_currentMenuLength - p_em_maxLines) {
                        rArrow = true;
                    }
                    em_paintScrollArrows(lArrow, rArrow);
                    // paint the softkeys
                    em_paintSoftkeys(cskK, rskK);

                    break;
                case 1:

                    sx = 7;
                    sy = 4
                            + ((p_em_currentMenuType == 1 ? gfx_getFontHeight(0) : 64) + 8);

                    // pure text version
                    p_activeGraphics.setColor(0x00ffffff);
                    tb_draw(1024, sx, sy, p_em_textboxCurrentLine);

                    if (p_em_textboxCurrentLine > 0) {

                        lArrow = true;
                    }

                    if (p_em_textboxCurrentLine < tb_lScrollLine) {

                        rArrow = true;
                    }
                    em_paintScrollArrows(lArrow, rArrow);
                    // paint the softkeys
                    em_paintSoftkeys(lskK, rskK);
                    break;
                case 2:
                    emi_gameMenu_paint(p_em_menuStack[p_em_stackPos]);
                    break;
                case 5:

                    sy = 4 + ((p_em_currentMenuType == 1 ? gfx_getFontHeight(0)
                            : 64) + 8);
                    startLine = p_em_currentMenuScroll;
                    // Menu Interface
                    for (int i = startLine; i < p_em_currentMenuLength
                            && i - startLine < p_em_maxLines; i++) {
                        int baseId = p_em_currentMenuElements[i] << 2;
                        // gather indizes
                        int strColl = p_indexTable2[743 + baseId];
                        int strType = p_indexTable2[743 + baseId + 1];
                        int strState = p_indexTable2[743 + baseId + 2];
                        int strStr = p_indexTable2[743 + baseId + 3];
                        // check whether we have the soft button different to normal
                        if (strState != 1
                                && p_em_currentMenuScroll + (i - startLine) == p_em_currentMenuPointer) {
                            // different buttons depending on submenu or option.
                            if (strColl == 4
                                    || strColl == 5) {
                                cskK = 7;
                            } else {
                                cskK = 5;
                            }
                        }
                        // paint the extended menu element at the given position
                        emi_paintExtendedMenu(sy, baseId >> 2);
                        // increase the position
                        sy += emi_getExtendedMenuHeight();
                    }

                    // set arrows
                    if (p_em_currentMenuScroll > 0) {

                        lArrow = true;
                    }

                    if (p_em_currentMenuScroll < p_em_currentMenuLength - p_em_maxLines) {

                        rArrow = true;
                    }
                    em_paintScrollArrows(lArrow, rArrow);
                    // paint the softkeys
                    em_paintSoftkeys(cskK, rskK);
                    break;
            }


        }
    }


///// --- Method Separator --- /////

}
