/*
 * Draws the menu screens for a 176×208 Nokia full-screen canvas and holds the shared state for
 * them. It covers option lists with on/off and volume items, level lists, scrolling text pages and
 * confirmation dialogs, with soft-key labels and scroll arrows. It also provides fixed-point trig
 * tables, an approximate atan2 and vector length, and digit strings drawn from images. All state
 * is static: layoutText wraps a string into textLines, lineAligns, lineCount, scrollStep,
 * pageCount and maxTextScroll, and drawTextLines and moveScroll read them back, so layout must run
 * before text is drawn or scrolled. paintMenu chooses the dialog, splash or list view from
 * confirmActive, splashActive and menuType.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static int fadeLevel;
    public static int frameCount;
    public static final byte[] chunkTypeTRNS = "tRNS".getBytes();
    public static final byte[] chunkTypeIDAT = "IDAT".getBytes();
    public static byte[] chunkData = new byte[4096];
    public static int cardIndex;
    public static int blinkTimer;
    /**
     * MIDP font constants: face 64 is proportional, style 1 is bold, and size 8 is small while 16
     * is large; the next font uses face 0 (system), style 0 (plain) and size 8 (small).
     */
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Font fontSystemSmall = Font.getFont(0, 0, 8);
    public static int textOutlineColor;
    public static Graphics currentGraphics = null;
    public static int clipHeight = 208;
    public static int cursor;
    public static boolean blinkOn;
    public static boolean playTimeHeld;
    public static int[] frameTimes = new int[4];
    /**
     * Settings bytes: index 1 holds the volume level (0..64 in steps of 8) and index 0 mirrors
     * whether it is non-zero; on/off items compare their entry with 1.
     */
    public static byte[] options;
    /**
     * Menu item records start at offset 331, four shorts per item.
     */
    public static short[] indexTable;
    /**
     * While set, the arrow and soft-key helpers return without drawing; layoutText clears it.
     */
    public static boolean hidden;
    /**
     * String table indexed by the label ids used throughout, such as texts[9] and texts[10] as the
     * two on/off suffixes.
     */
    public static String[] texts = new String[275];
    public static Graphics graphics;
    public static boolean gameStarted;
    public static boolean inGame;
    public static int lastKeyTime;
    public static boolean idle;
    public static boolean splashActive;
    public static boolean confirmActive;
    public static int confirmItem;
    /**
     * Screen ids per menu depth; the custom-screen menu type draws menuStack[menuDepth].
     */
    public static int[] menuStack = new int[9];
    /**
     * Maps each list row to an item number in indexTable.
     */
    public static int[] visibleItems = new int[30];
    public static int menuDepth;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuParam;
    public static int scrollTop;
    public static int textScroll;
    public static int visibleRows;
    public static int dialogPos;
    /**
     * Lines per page from the last layout, at least 1; it also sets how many lines drawTextLines
     * draws.
     */
    public static int scrollStep;
    public static int lineCount;
    public static int pageCount;
    public static int maxTextScroll;
    /**
     * Per-line anchor (17, 20 or 24), or -65535 for a two-column line whose right part is in
     * textLineValues.
     */
    public static int[] lineAligns = new int[150];
    public static String[] textLines = new String[150];
    public static String[] textLineValues = new String[150];
    /**
     * False while layoutText runs, so drawTextLines draws nothing from half-built arrays.
     */
    public static boolean layoutDone;
    /**
     * Box geometry from the 10-argument layoutText, padding included; textBoxX and textBoxY give
     * the text origin inside it.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textBoxX;
    public static int textBoxY;
    public static int textMaxWidth;
    public static int textFont;
    /**
     * Top line of the current page, moved by scrollStep in moveScroll and reset to 0 by each boxed
     * layout.
     */
    public static int scrollOffset;
    public static int wrapWidth;
    /**
     * Arguments saved by layoutText when its store flag is true.
     */
    public static int messageFont;
    public static int messageWidth;
    public static int messageHeight;
    public static String pendingMessage;
    /**
     * One entry per degree, in 16.16 fixed point (65536 = 1.0), filled once by buildTrigTables.
     */
    public static int[] sinTable;
    public static int[] cosTable;
    public static Random random;
    public static short[] tileAttributes;
    public static int bottomBandHeight;
    public static int currentSprite;

    /**
     * Draws the up (showPrev) and down (showNext) scroll triangles centred at x 88 above and below
     * baseY.
     */
    private static void drawVerticalArrows(boolean showPrev, boolean showNext) {
        if (hidden) {
            return;
        }
        // Arrow height is (getFontHeight + 1) / 2, taken from the gap between the soft-key text line
        // and the bottom edge.
        int size = (208 - (207 - getFontHeight(512)) >> 1);
        int baseY = 208 - size;
        int halfWidth = size;
        // Black triangles come first; the white ones then go one pixel right and one pixel up,
        // which leaves a black shadow edge. The colour argument is the current colour as opaque
        // ARGB.
        graphics.setColor(0);
        if (showPrev) {
            // Example with a 16 px font: size 8 and baseY 200, so the up arrow has its base at y
            // 199 and its tip at y 191.
            DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]{88 - halfWidth, 88, 88 + halfWidth}, 0, new int[]{baseY - 1, baseY - size - 1, baseY - 1}, 0, 3, graphics.getColor() & 16777215 | 255 << 24);
        }
        if (showNext) {
            DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]{88 - halfWidth, 88, 88 + halfWidth}, 0, new int[]{baseY + 1, baseY + size + 1, baseY + 1}, 0, 3, graphics.getColor() & 16777215 | 255 << 24);
        }
        --baseY;
        graphics.setColor(16777215);
        if (showPrev) {
            DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]{89 - halfWidth, 89, 89 + halfWidth}, 0, new int[]{baseY - 1, baseY - size - 1, baseY - 1}, 0, 3, graphics.getColor() & 16777215 | 255 << 24);
        }
        if (showNext) {
            DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[]{89 - halfWidth, 89, 89 + halfWidth}, 0, new int[]{baseY + 1, baseY + size + 1, baseY + 1}, 0, 3, graphics.getColor() & 16777215 | 255 << 24);
        }
    }

    /**
     * Draws left and right pointers beside a centred span of the given width on the text row at y,
     * for the item selected in a list.
     */
    private static void drawHorizontalArrows(boolean showLeft, boolean showRight, int width, int y) {
        if (hidden) {
            return;
        }
        int cy = y + (getFontHeight(512) >> 1);
        int halfH = getFontHeight(512) >> 1;
        int halfW = width >> 1;
        int leftX = 88 - halfW;
        int rightX = 88 + halfW;
        // The tip length is made odd, so a 16 px font (halfH 8) gives 9.
        int tip = (halfH & 1) != 0 ? halfH : halfH + 1;
        int clamped = 0;
        // Example: width 170 gives leftX 3, and 3 − 9 < 0, so leftX moves to 9 and the arrows
        // blink.
        if (leftX - tip < 0) {
            leftX = tip;
            clamped = 1;
        }
        if (rightX + tip >= 176) {
            rightX = 176 - tip;
            clamped = 1;
        }
        // If either arrow had to be pulled in to fit the 176 px width, the arrows are drawn only
        // while blinkOn is set.
        if (clamped == 0 || blinkOn) {
            graphics.setColor(16777215);
            if (showLeft) {
                DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] {leftX - 1, leftX - tip, leftX - 1}, 0, new int[] {cy - halfH, cy, cy + halfH}, 0, 3, graphics.getColor() & 16777215 | 255 << 24);
            }
            if (showRight) {
                DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] {rightX + 1, rightX + tip, rightX + 1}, 0, new int[] {cy - halfH, cy, cy + halfH}, 0, 3, graphics.getColor() & 16777215 | 255 << 24);
            }
        }
    }

    /**
     * Either label id may be -1 to leave that side empty.
     */
    private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        if (hidden) {
            return;
        }
        textOutlineColor = 0;
        graphics.setColor(16777215);
        if (leftLabel != -1) {
            // 207 − getFontHeight puts the soft-key text on the last pixel rows; anchor 20 is
            // left/top at x 2, 24 is right/top at x 174.
            drawText(512, texts[leftLabel], 2, 207 - getFontHeight(512), 20);
        }
        if (rightLabel != -1) {
            drawText(512, texts[rightLabel], 174, 207 - getFontHeight(512), 24);
        }
    }

    /**
     * Draws texts[menuParam] horizontally centred (anchor 17) at y 4.
     */
    private static void drawTitle() {
        textOutlineColor = 0;
        graphics.setColor(16777215);
        drawText(512, texts[menuParam], 176 >> 1, 4, 17);
    }

    /**
     * Repaints the whole screen. Confirmation dialogs take priority over the splash screen, which
     * takes priority over the menu view set by menuType.
     */
    private static void paintMenu() {
        setClip(0, 0, 176, 208);
        // A confirmation dialog shows one page of the laid-out text at a time,
        // dialogPos·scrollStep being the first line, with fixed soft keys texts[1] and texts[2].
        if (confirmActive) {
            drawTransition();
            int textY = 4;
            // Text starts at y 57, or just below a small-font line (4 + 8 + font height) for the
            // text menu type.
            if (menuType != 1) {
                textY += 53;
            } else {
                textY += 8 + getFontHeight(0);
            }

            graphics.setColor(16777215);
            drawTextLines(512, 5, textY, dialogPos * scrollStep);
            boolean showPrev = false;
            if (dialogPos > 0) {
                showPrev = true;
            }
            boolean showNext = false;
            if (dialogPos < pageCount - 1) {
                showNext = true;
            }
            drawVerticalArrows(showPrev, showNext);
            drawSoftKeyLabels(1, 2);
        } else if (splashActive) {
            drawScene();
            drawSoftKeyLabels(53, -1);
        } else {
            idle = true;
            drawTransition();
            int y = 4;
            if (menuType != 1) {
                y += 53;
            } else {
                y += 8 + getFontHeight(0);
            }

            int leftLabel = -1;
            int volumeOn = 0;
            boolean showPrev = false;
            boolean showNext = false;
            int rightLabel;
            // The right soft key is texts[5] inside a submenu, or at the top level texts[8] once
            // the game has started and texts[7] before.
            if (menuDepth > 0) {
                rightLabel = 5;
            } else if (gameStarted) {
                rightLabel = 8;
            } else {
                rightLabel = 7;
            }

            int itemOffset;
            short param;
            String text;
            switch (menuType) {
            case 0:
                int color;
                // Draws at most visibleRows rows starting at scrollTop, so visibleRows acts as the
                // visible row count.
                for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; ++row) {
                    itemOffset = visibleItems[row] * 4;
                    // Each menu item is a 4-short record at indexTable[331 + item·4]: kind,
                    // param, disabled flag, label id. visibleItems holds item numbers, so they are
                    // multiplied by 4 here.
                    short kind = indexTable[252 + itemOffset + 79];
                    param = indexTable[252 + (itemOffset + 1) + 79];
                    short disabled = indexTable[252 + (itemOffset + 2) + 79];
                    short labelId = indexTable[252 + (itemOffset + 3) + 79];
                    text = texts[labelId];
                    color = 16777215;
                    String prefix;
                    // on/off item
                    if (kind == 4) {
                        prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (options[param] == 1) {
                            text = new StringBuffer().append(prefix).append(texts[9]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(texts[10]).toString();
                        }
                    }

                    int textX = 88;
                    // volume item: label followed by a level bar
                    if (kind == 5) {
                        text = new StringBuffer().append(text).append(" : ").toString();
                        int textW = getTextWidth(512, text);
                        int barX = 88 - (textW + getButtonWidth() >> 1) + textW;
                        textX = barX - (textW >> 1);
                        // A param of 0 means the shared volume level in options[1]; any other
                        // param indexes its own state byte.
                        if (param == 0) {
                            drawVolumeBar(barX, y, getButtonWidth(), getFontHeight(512), options[1]);
                        } else {
                            drawVolumeBar(barX, y, getButtonWidth(), getFontHeight(512), options[param]);
                        }
                    }

                    // Disabled items are grey (0x353535) and the selected item is gold (0xFFD200).
                    // Only an enabled selected row sets the left soft key: texts[6] for on/off
                    // items, texts[9] or texts[10] for volume items depending on whether the level
                    // is non-zero, and texts[4] for all other kinds.
                    if (disabled == 1) {
                        color = 3487029;
                    } else if (row == selectedIndex) {
                        color = 16765440;
                        if (kind == 4) {
                            leftLabel = 6;
                        } else if (kind == 5) {
                            if (param == 0) {
                                volumeOn = 0;
                                if (options[1] != 0) {
                                    volumeOn = 1;
                                }
                                leftLabel = volumeOn + 9;
                            } else {
                                volumeOn = 0;
                                if (options[param] != 0) {
                                    volumeOn = 1;
                                }
                                leftLabel = volumeOn + 9;
                            }
                        } else {
                            leftLabel = 4;
                        }
                    }

                    textOutlineColor = 0;
                    graphics.setColor(color);
                    drawText(512, text, textX, y, 17);
                    if ((kind == 5 || kind == 6) && row == selectedIndex) {
                        // Re-reads the label of the same item, so the arrows bracket the label
                        // plus the bar (volume) or 1 px, with 4 px extra.
                        int entry = (itemOffset >> 2) * 4;
                        String arrowText = texts[indexTable[252 + (entry + 3) + 79]];
                        if (kind == 5) {
                            arrowText = new StringBuffer().append(arrowText).append(" : ").toString();
                        }
                        int arrowTextW = getTextWidth(512, arrowText);
                        int extra = 1;
                        if (kind == 5) {
                            extra = getButtonWidth();
                        }
                        drawHorizontalArrows(true, true, arrowTextW + extra + 2 + 2, y);
                    }

                    y += getFontHeight(512);
                }

                showPrev = false;
                if (scrollTop > 0) {
                    showPrev = true;
                }

                showNext = false;
                // Down arrow only while rows remain below the last visible one.
                if (scrollTop < itemCount - visibleRows) {
                    showNext = true;
                }

                drawVerticalArrows(showPrev, showNext);
                drawSoftKeyLabels(leftLabel, rightLabel);
                break;
            case 1:
                graphics.setColor(16777215);
                // Inside this case menuType is 1, so the text always starts at 12 +
                // getFontHeight(0).
                int textTop = 4;
                if (menuType != 1) {
                    textTop += 53;
                } else {
                    textTop += 8 + getFontHeight(0);
                }

                drawTextLines(512, 5, textTop, textScroll);
                showPrev = false;
                if (textScroll > 0) {
                    showPrev = true;
                }

                showNext = false;
                // maxTextScroll is negative when all lines fit, so no down arrow appears then.
                if (textScroll < maxTextScroll) {
                    showNext = true;
                }

                drawVerticalArrows(showPrev, showNext);
                drawSoftKeyLabels(-1, rightLabel);
                break;
            case 2:
                drawScreen(menuStack[menuDepth]);
                break;
            default:
                break;
            // Level list: each row is drawn by drawLevelRow from its item number and is
            // itemRowHeight pixels tall. The left soft key is set as in the option list, but
            // volume items use texts[6] here.
            case 5:
                for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; ++row) {
                    itemOffset = visibleItems[row] * 4;
                    short kind = indexTable[itemOffset + 331];
                    short disabled;
                    if ((disabled = indexTable[(itemOffset + 2) + 331]) != 1 && row == selectedIndex) {
                        if (kind != 4 && kind != 5) {
                            leftLabel = 4;
                        } else {
                            leftLabel = 6;
                        }
                    }

                    drawLevelRow(y, itemOffset >> 2);
                    y += itemRowHeight();
                }

                showPrev = false;
                if (scrollTop > 0) {
                    showPrev = true;
                }

                showNext = false;
                if (scrollTop < itemCount - visibleRows) {
                    showNext = true;
                }

                drawVerticalArrows(showPrev, showNext);
                drawSoftKeyLabels(leftLabel, rightLabel);
            }

        }
    }

  /**
   * Only what == 0 (the shared volume) is handled. dir 100 toggles between 0 and 64, a positive
   * dir steps up by 8 and wraps from 64 to 0, and any other dir steps down by 8 and wraps from 0
   * to 64. Example: 56 → 64 → 0.
   */
  private static void adjustVolume(int what, int dir) {
    if (what == 0) {
      if (dir == 100) {
        if (options[1] > 0) {
          options[1] = 0;
        } else {
          options[1] = 64;
        }
      } else if (dir > 0) {
        options[1] += 8;
        if (options[1] > 64) {
          options[1] = 0;
        }
      } else {
        options[1] -= 8;
        if (options[1] < 0) {
          options[1] = 64;
        }
      }

      // options[0] is kept as an on/off flag mirroring whether the level in options[1] is
      // non-zero; both must change together.
      if (options[1] == 0) {
        options[0] = 0;
      } else {
        options[0] = 1;
      }

      setSoundVolume(options[1]);
    }
  }

  /**
   * Fixed 44 px width of the volume bar, also used to centre a volume item's label plus bar.
   */
  private static int getButtonWidth() {
    return 44;
  }

  /**
   * Draws eight segments across width; value / 8 of them are lit, so 64 lights all eight and 24
   * lights three.
   */
  private static void drawVolumeBar(int x, int y, int width, int height, int value) {
    // Segment pitch in 8.8 fixed point: width 44 gives 1408, that is 5 px per segment, drawn 4 px
    // wide with a 1 px gap.
    int step = (width << 8) / 8;

    for (int i = 0; i < 8; i++) {
      if ((value * 8) >> 6 > i) {
        // setColor ignores the top byte, so -1 is white and -12303292 is dark grey 0x444444.
        graphics.setColor(-1);
      } else {
        graphics.setColor(-12303292);
      }

      graphics.fillRect(x + i * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
    }
  }
 
    private static void layoutText(int fontId, String text, int width, int height, boolean store) {
        if (store) {
            messageFont = fontId;
            pendingMessage = text;
            messageWidth = width;
            messageHeight = height;
        }

        int lineStart = -1;
        int lastSpace = -1;
        int align = 17;

        for (int i = 0; i < 150; ++i) {
            textLines[i] = null;
            textLineValues[i] = null;
        }

        // Asks the VM to collect the line strings dropped above before new ones are built.
        System.gc();
        wrapWidth = width;
        scrollStep = height / getFontHeight(fontId);
        if (scrollStep < 1) {
            scrollStep = 1;
        }

        lineCount = 0;
        String splitLabel = null;
        int splitPos = -1;
        boolean hasText = false;
        int lastRefresh = (int)System.currentTimeMillis();
        layoutDone = false;

        for (int pos = 0; pos < text.length(); ++pos) {
            // keep the loading screen updated during long layouts
            if ((!gameStarted || !inGame && gameStarted)
                    && (int)(System.currentTimeMillis() - (long)lastRefresh) > 250) {
                showLoadingMessage();
                lastRefresh = (int)System.currentTimeMillis();
            }

            boolean breakLine = true;
            boolean backUp = false;
            int lineEnd = pos;
            int nextAlign = -1;
            char ch;
            // control characters select the alignment; \u0015 after left-aligned text splits a line into two columns
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextAlign = 20;
                } else if (ch == '\u0016') {
                    nextAlign = 17;
                } else if (ch == '\u0015') {
                    if (align == 20 && splitPos < 0) {
                        splitLabel = text.substring(lineStart + 1, pos);
                        splitPos = pos;
                        breakLine = false;
                        ch = ' ';
                    } else {
                        nextAlign = 24;
                    }
                } else {
                    hasText = true;
                    breakLine = false;
                }
            }

            // An alignment code before any text is consumed by moving lineStart past it, so it
            // does not appear in the line.
            if (!hasText && nextAlign != -1) {
                align = nextAlign;
                breakLine = false;
                nextAlign = -1;
                ++lineStart;
            } else if (!breakLine && getTextWidth(fontId, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = true;
                if (splitPos >= 0) {
                    lineEnd = splitPos;
                    splitPos = -1;
                    nextAlign = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    backUp = true;
                }
            }

            if (ch == ' ') {
                lastSpace = pos;
            }

            // The last character ends the final line so trailing text is kept.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }

            if (breakLine) {
                if (splitPos >= 0) {
                    textLines[lineCount] = splitLabel;
                    textLineValues[lineCount] = text.substring(splitPos + 1, lineEnd);
                    // marks a two-column line
                    lineAligns[lineCount] = -65535;
                    splitPos = -1;
                } else {
                    textLines[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAligns[lineCount] = align;
                }

                lineStart = lineEnd;
                // pos jumps to the break point, and the loop's ++pos resumes on the first
                // character of the next line.
                pos = lineEnd;
                if (backUp) {
                    lineStart--;
                }

                ++lineCount;
                lastSpace = -1;
                hasText = false;
                if (nextAlign != -1) {
                    align = nextAlign;
                }

                int lineWidth;
                // textMaxWidth tracks the widest line seen; callers reset it to 0 before layout.
                if ((lineWidth = getTextWidth(fontId, textLines[lineCount - 1])) > textMaxWidth) {
                    textMaxWidth = lineWidth;
                }
            }
        }

        pageCount = 0;

        // pageCount is rounded up: 7 lines at 3 per page gives 3.
        while (pageCount * scrollStep < lineCount) {
            ++pageCount;
        }

        // Largest first-line index that still fills a page; it is negative when every line fits on
        // one page.
        maxTextScroll = lineCount - scrollStep;
        layoutDone = true;
        hidden = false;
        System.gc();
    }

    /**
     * Draws up to scrollStep lines starting at line first, one font height apart from y;
     * out-of-range indices are skipped without moving y.
     */
    private static void drawTextLines(int font, int x, int y, int first) {
        if (!layoutDone) {
            return;
        }

        for (int line = first; line < first + scrollStep && line < lineCount; ++line) {
            if (line >= 0 && line < 150) {
                int lineAlign = lineAligns[line];
                int lineX = x;
                boolean twoColumns = false;
                if (lineAlign == -65535) {
                    lineAlign = 20;
                    twoColumns = true;
                }

                // Anchor bit 1 (HCENTER) places the line at the middle of wrapWidth and bit 8
                // (RIGHT) at its right edge; a left anchor keeps x.
                if ((lineAlign & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }

                if ((lineAlign & 8) != 0) {
                    lineX = x + wrapWidth;
                }

                drawText(font, textLines[line], lineX, y, lineAlign);
                // The left label is drawn at x and the value right-anchored at x + wrapWidth.
                if (twoColumns) {
                    drawText(font, textLineValues[line], lineX + wrapWidth, y, 24);
                }

                y += getFontHeight(font);
            }
        }
    }

    /**
     * Lays out text inside a padded box at (x, y) and then fits the box to the text. textBoxY
     * centres short text vertically, e.g. 3 lines × 16 px in a 100 px box gives boxY + 26. When
     * align is non-zero and the text fits one page, bits 4 and 8 shrink the box to the text height
     * (centred, bottom or top). Bits 1 and 2 then trim the width by the spare space beyond
     * textMaxWidth.
     */
    private static void layoutText(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean store) {
        // Reset so the inner layoutText records this text's widest line only.
        textMaxWidth = 0;
        layoutText(font, text, width - (padX << 1), height - (padY << 1), store);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textBoxX = boxX;
        textBoxY = boxY;
        int textHeight;
        if ((textHeight = lineCount * getFontHeight(font)) < boxHeight) {
            textBoxY = textBoxY + (boxHeight >> 1) - (textHeight >> 1);
        }

        if (align != 0) {
            if (pageCount == 1) {
                int spareHeight = (height - (padY << 1) - textHeight);
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textBoxY = boxY + boxHeight - textHeight;
                    boxY = textBoxY;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textBoxY = boxY;
                    boxHeight = textHeight;
                }
            }

            int spareWidth = width - (padX << 1) - textMaxWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }

        // Adds the padding back so the box fields give the outer frame.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFont = font;
        scrollOffset = 0;
    }

    /**
     * Example: maxTextScroll 4 and scrollStep 3 allow offsets 0, 3 and 6; 9 exceeds 6, so paging
     * down from 6 returns false.
     */
    private static boolean moveScroll(int direction) {
        // Direction 1 pages down and 3 pages up; a step that would leave
        // 0..maxTextScroll+scrollStep−1 is undone and reports false.
        if (direction == 1 && (scrollOffset += scrollStep) > maxTextScroll + scrollStep - 1) {
            scrollOffset -= scrollStep;
            return false;
        } else if (direction == 3 && (scrollOffset -= scrollStep) < 0) {
            scrollOffset += scrollStep;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fills the tables once; later calls return at once. Values are built in 2.30 fixed point and
     * shifted right 14 places into 16.16.
     */
    private static void buildTrigTables() {
        if (sinTable != null) {
            return;
        }

        sinTable = new int[360];
        cosTable = new int[360];
        long prev = 1073741824L;
        long cur = 1073578287L;
        cosTable[0] = (int)(prev >> 14);
        cosTable[1] = (int)(cur >> 14);

        for (int angle = 2; angle < 90; ++angle) {
            // The multiplier is twice the second seed, so each step computes cos((n+1)x) =
            // 2·cos(x)·cos(nx) − cos((n−1)x), with x one table step.
            long next = (cur * 2147156574L >> 30) - prev;
            cosTable[angle] = (int)(next >> 14);
            prev = cur;
            cur = next;
        }

        cosTable[90] = 0;

        // The other quadrants come from symmetry: cos(90+a) = −cos(90−a) and cos(180+a) =
        // cos(180−a); sine is cosine shifted by 270 entries.
        for (int angle = 89; angle > 0; --angle) {
            cosTable[angle + 90] = -cosTable[90 - angle];
        }

        cosTable[180] = -65536;

        for (int angle = 179; angle > 0; --angle) {
            cosTable[angle + 180] = cosTable[180 - angle];
        }

        for (int angle = 359; angle >= 0; --angle) {
            sinTable[angle] = cosTable[(angle + 270) % 360];
        }
    }

    private static int abs(int value) {
        if (value < 0) {
            value = -value;
        }

        return value;
    }

    /**
     * Creates the shared Random on first use and returns the absolute value of its next int.
     */
    private static int randomInt() {
        if (random == null) {
            random = new Random();
        }

        return abs(random.nextInt());
    }

    /**
     * Pixel width of a digit string as drawDigits draws it. Digits use the widths of images
     * 19..28, '/' is 8, '*' is 9 and a space is 3. Each non-space character except the last
     * overlaps the next by 1 px. Other characters add nothing.
     */
    private static int getDigitsWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean isSpace = c == ' ';
            if (c >= '0' && c <= '9') {
                width += getImageWidth(19 + (c - '0'));
            } else if (c == '/') {
                width += 8;
            } else if (c == '*') {
                width += 9;
            } else if (isSpace) {
                width += 3;
            }

            if (!isSpace && i < text.length() - 1) {
                --width;
            }
        }

        return width;
    }

    /**
     * By default y is the top of the digits, drawn bottom-anchored (36) at y + 14. Bit 8
     * right-aligns and bit 1 centres horizontally, while bit 32 makes y the bottom and bit 2 the
     * vertical centre.
     */
    private static void drawDigits(String text, int x, int y, int align) {
        y += 14;
        int textW = getDigitsWidth(text);
        if ((align & 8) != 0) {
            x -= textW;
        } else if ((align & 1) != 0) {
            x -= textW >> 1;
        }

        if ((align & 32) != 0) {
            y -= 14;
        } else if ((align & 2) != 0) {
            y -= 7;
        }

        for (int i = 0; i < text.length(); i++) {
            int imgId = -1;
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                imgId = 19 + (c - '0');
                textW = getImageWidth(imgId);
            } else if (c == ' ') {
                x += 3;
            } else if (c == '*') {
                imgId = 30;
                textW = 9;
            } else if (c == '/') {
                imgId = 29;
                textW = 8;
            }

            if (imgId != -1) {
                drawImage(imgId, x, y, 36, 0);
                // Advancing by width − 1 matches the overlap counted in getDigitsWidth.
                x += textW - 1;
            }
        }
    }

    // approximate atan2 in 16.16 fixed-point radians
    private static int atan2Approx(int y, int x) {
        int absY;
        if ((absY = y < 0 ? -y : y) == 0) {
            absY = 1;
        }

        int angle;
        if (x >= 0) {
            angle = 51471 - (51471 * (((x - absY) << 8) / (x + absY)) >> 8);
        } else {
            angle = 154415 - (51471 * (((x + absY) << 8) / (absY - x)) >> 8);
        }

        if (y < 0) {
            angle = -angle;
        }

        return angle;
    }

    // approximate length of the vector (dx, dy)
    private static int approxMagnitude(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }

        int result = min * 441 + max * 1007;
        if (max < min << 4) {
            result -= max * 40;
        }

        return result >> 10;
    }

    /**
     * Text starting with a digit uses the digit images centred on (x, y); any other text uses font
     * 1024, centred on x with its top half a line above y. Non-null text must be non-empty because
     * charAt(0) is read.
     */
    private static void drawCenteredText(String text, int x, int y) {
        if (text != null) {
            if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
                drawDigits(text, x, y, 3);
            } else {
                drawText(1024, text, x, y - getFontHeight(1024) / 2, 17);
            }

        }
    }

    /**
     * Directions 0..7 are the eight neighbours in reading order, offset 2 px toward their side
     * (images 59 for diagonals, 58 otherwise, with a per-direction transform); 8 is the centre.
     * Each draws its label from texts[20..28]; other values draw nothing.
     */
    private static void drawDirectionButton(int direction, int x, int y) {
        switch (direction) {
        case 0:
            drawImage(59, x - 2, y - 2, 3, 3);
            drawCenteredText(texts[24], x, y);
            break;
        case 1:
            drawImage(58, x, y - 2, 3, 0);
            drawCenteredText(texts[22], x, y);
            break;
        case 2:
            drawImage(59, x + 2, y - 2, 3, 0);
            drawCenteredText(texts[25], x, y);
            break;
        case 3:
            drawImage(58, x - 2, y, 3, 3);
            drawCenteredText(texts[20], x, y);
            break;
        case 4:
            drawImage(58, x + 2, y, 3, 1);
            drawCenteredText(texts[21], x, y);
            break;
        case 5:
            drawImage(59, x - 2, y + 2, 3, 2);
            drawCenteredText(texts[26], x, y);
            break;
        case 6:
            drawImage(58, x, y + 2, 3, 5);
            drawCenteredText(texts[23], x, y);
            break;
        case 7:
            drawImage(59, x + 2, y + 2, 3, 1);
            drawCenteredText(texts[27], x, y);
            break;
        case 8:
            drawImage(55, x, y, 3, 0);
            drawCenteredText(texts[28], x, y);
        }

    }

    /**
     * Adds modifier to every fourth entry from index 4 that is not negative. It then sets entries
     * 188 and 192 to fixed values, which overrides that step for them.
     */
    private static void adjustOffsets(int modifier) {
        for (int i = 4; i < tileAttributes.length; i += 4) {
            if (tileAttributes[i] >= 0) {
                tileAttributes[i] += modifier;
            }
        }

        tileAttributes[188] = 60;
        tileAttributes[192] = 61;
    }
}
