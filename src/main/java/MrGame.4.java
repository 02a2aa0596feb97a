import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main loop thread. A null p_thread is the stop signal, so it is checked again after every step
 * that can block or switch screens.
 */
public class MrGame extends GameCanvas implements Runnable {

    public static int p_bgColor;
    public static int smoothtime;
    public static boolean cursorBlink;
    public static int p_lastCursorBlink;
    public static byte[] p_options;

    public static short[] p_indexTable2;
    public static boolean    mainTextLoaded;
    public static boolean    p_lb_fillScreen;
    public static String[]   p_allTexts = new String[274];
    public static boolean    p_newKeyEvent;
    public static Graphics   p_activeGraphics;
    public static boolean    p_paintFinished;
    public static boolean    p_inGame;
    public static boolean    p_gameDisplay;
    public static boolean    p_forcedPaint;
    public static boolean    p_paused;
    public static boolean    repaintScreen;
    public static boolean    repaintAll;
    public static S  p_start;
    public static Thread     p_thread;
    public static MrGame p_mrgame;
    public static int        p_lastUserActionTime;
    public static Object     p_batterySaver         = new Object();
    public static boolean    p_batterySaving;

    public void run() {
        mainTextLoaded = false;
        p_paintFinished = true;
        // Index tables load before the menu calls below, which read p_indexTable2.
        p_loadIndexTables();
        p_loadMain();
        p_inGame = false;
        p_gameDisplay = false;
        p_forcedPaint = false;
        repaintScreen = false;
        repaintAll = true;
        p_lb_fillScreen = false;
		p_paused = false;
        menu_start();
        mrg_resetKeys();


        for(;;) {
            if(p_thread == null)
                return;

            // Cleared on every pass, so the battery-saving wait below only happens if something
            // sets it again during this pass.
            p_batterySaving = false;
            while(p_paused) {
                try {
                    Thread.currentThread().sleep(100);
                }
                catch(Exception e) {
                    //Do nothing
                }
                if(p_thread==null)
                    return;
            }

            mrp_doTime();
			p_runKeyEvents();

            if(p_thread == null)
                return;

            // LOGIC
            if(p_gameDisplay) {
                // A false result from game_logic ends the game: its assets are unloaded and the
                // start menu is rebuilt, because p_inGame is false before menu_start runs.
                if(!game_logic()) {
                    if(p_thread == null)
                        return;
                    game_unload();
                    mrg_resetTime();
                    p_inGame = false;
                    p_gameDisplay = false;
                    repaintAll = true;
                    repaintScreen = false;
                    menu_start();
                    mrg_resetKeys();
                }
            }
            else if(!menu_logic()) {
                if(p_thread == null)
                    return;
                repaintScreen = false;
                repaintAll = true;
                p_gameDisplay = true;
                if(!p_inGame) {
                    menu_unload();
                    mrg_resetTime();
                    p_inGame = true;
                    game_start();
                }
                else {
                    if(p_tbBackupString != null) {
                        p_tb_make(p_tbBackupFont, p_tbBackupString, p_tbBackupWidth, p_tbBackupHeight, false);
                    }
                }
                mrg_resetKeys();
            }

            if(p_thread == null)
                return;

            // PAINT
            if(repaintScreen) {
                p_mrgame.p_repaintScreen();
                // Waits until the paint thread is done and no key event came in during the yield.
                // p_newKeyEvent is cleared each round, so any event that arrives forces another
                // round.
                for(;;) {
                    p_newKeyEvent = false;
                    try {
                        Thread.currentThread().yield();
                    }
                    catch(Exception e) {
                        //Do nothing
                    }
                    if(p_paintFinished&&!p_newKeyEvent) { // Paint thread has finished; Last keyEvent was yield-ed
                        if(repaintScreen)
                            repaintScreen = false;
                        break;
                    }
                }
            }
            else {
                if(p_thread == null)
                    return;
                try {
                    Thread.currentThread().yield();
                }
                catch(Exception e) {
                    //Do nothing
                }
            }

            // Pause
            boolean sleep = p_batterySaving & !p_gameDisplay;                         // Run batterysaving during menu
            // Sleep only in the menu, and only after 10000 ms with no user action. The wait lasts
            // at most 10 s and ends early on notify.
            sleep &= p_lastUserActionTime + 10000 < (int) System.currentTimeMillis(); // Batterysaving required + has elapsed
            if(sleep) {
                synchronized(p_batterySaver) {
                    try {
                        p_batterySaver.wait(10000);
                    }
                    catch(Exception e) {
                        // A failed or interrupted wait counts as user activity, which delays the
                        // next sleep.
                        p_lastUserActionTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void p_exitMrgame() {
        // Cleared first so the loop in run stops at its next check.
        p_thread = null;
        sfx_stopAll();
        mrg_saveOptions();
    }

    public static void mrg_exitApp() {
        p_start.exit();
    }

    /**
     * p_inGame stays true, so menu_start pushes the in-game menu and the game resumes from where
     * it left off.
     */
    public static void mrg_requestIngameMenu() {
        sfx_stopAll();
        p_gameDisplay = false;
        repaintAll = true;
        menu_start();
    }

    /**
     * An element record is 4 shorts at 743+i*4: type, action value or confirm flag, visibility,
     * text index. This sets the first two.
     */
    public static void em_setElementType(int i,int i1,int i2) {
        p_indexTable2[743+i*4] = (short)i1;
        p_indexTable2[743+i*4+1] = (short)i2;
    }

    public static void p_em_free() {

    }


    /**
     * A value of -1 means no special start or in-game menu is queued.
     */
    public static void menu_preinit() {
        p_em_introMode = true;
        p_em_specialStartMenu = -1;
        p_gameIntroInited = false;
        p_game_menuInited = false;
        p_em_currentMenuTopic = -1;
        p_em_specialIngameMenu = -1;
        p_em_cursorY = -1;
        p_em_confirming = false;
    }

    public static void em_setSpecialStartMenu(int i) {
        p_em_specialStartMenu = i;
    }

    public static void em_setSpecialIngameMenu(int i) {
    p_em_specialIngameMenu = i;
    }


    public static void menu_start() {
        if(p_em_introMode) {
            gfx_loadGroup(1);
            txt_loadGroup(1);
            sfx_loadGroup(0);
            // Option 0 stays off until element 7's action is confirmed (p_em_runkoAction sets it
            // to 1).
            p_options[0] = (byte)0;
            em_confirm(7);
        }
        else {
            // Rows that fit between the header and the softkey line. For example, with font
            // heights 16 and 14: (298-16-76)/14 = 14.
            p_em_maxLines = (298-gfx_getFontHeight(0)-(4+(p_em_currentMenuType!=1?72:8+gfx_getFontHeight(0))))/gfx_getFontHeight(1024);
            p_em_gotoGame = false;
            em_resetStack();
            if(p_inGame) {
                // A queued special menu is used once, then cleared.
                if(p_em_specialIngameMenu != -1) {
                    em_pushMenu(p_em_specialIngameMenu);
                    p_em_specialIngameMenu = -1;
                }
                else {
                    em_pushMenu(2); // Ingame menu
                }
                // Music-stop
                sfx_stopAll();
            }
            else {
                // Gfx
                gfx_loadGroup(2);
                txt_loadGroup(2);
                sfx_loadGroup(1);
                if(!p_game_menuInited) {
                    emi_init();
                    p_game_menuInited = true;
                }
                // The special start menu goes on top of menu 0, so backing out of it returns to
                // the start menu.
                em_pushMenu(0); // Startmenu
                if(p_em_specialStartMenu != -1) {
                    em_pushMenu(p_em_specialStartMenu);
                    p_em_specialStartMenu = -1;
                }
            }
        }
    }

    public static void menu_unload() {
        gfx_unloadGroup(2);
        txt_unloadGroup(2);
        sfx_unloadGroup(1);
        p_em_confirmText = null;
    }

    public static boolean menu_logic() {
        if(p_em_introMode) {
            if(!p_em_confirming) {

                if(!p_gameIntroInited) {
                    emi_introStart();
                    p_gameIntroInited = true;
                }
                emi_introLogic();
            }
            repaintScreen = true;
            return true;
        }
        else if(p_em_gotoGame)
            return false;
        else { // Logic
            // Moves the scroll so the pointer stays in [scroll, scroll+maxLines-1]. With maxLines
            // 14 and pointer 20, scroll ends at 7.
            while(p_em_currentMenuScroll > p_em_currentMenuPointer)
                p_em_currentMenuScroll--;
            while(p_em_currentMenuScroll+p_em_maxLines <= p_em_currentMenuPointer)
                p_em_currentMenuScroll++;
            if(p_em_currentMenuType == 0||p_em_currentMenuType == 5) {
                int extrapix = gfx_getFontHeight(1024);
                if(p_em_currentMenuType == 5)
                    extrapix = emi_getExtendedMenuHeight();
                // With the pointer 3 rows below scroll and 14-px rows, the cursor is at 76+42 =
                // 118.
                p_em_cursorY = 4+(p_em_currentMenuType!=1?72:8+gfx_getFontHeight(0))+(p_em_currentMenuPointer-p_em_currentMenuScroll)*extrapix;
            }
            else
                p_em_cursorY = -1;

            if(p_em_confirming)
                p_em_cursorY = -1;
            repaintScreen = true;
            return true;
        }
    }

    /**
     * Opens the confirmation box and returns false only when the element's flag is 1 and no box is
     * open. Otherwise it returns true and the action goes ahead.
     */
    public static boolean em_confirm(int elementnr) {
        short doConfirm = p_indexTable2[743+(elementnr*4+1)];
        if(!p_em_confirming&&doConfirm==1) {
            p_em_confirming = true;
            p_em_confirmElement = elementnr;
            p_em_confirmText = txt_stringParam(p_allTexts[4],p_allTexts[p_indexTable2[743+(elementnr*4+3)]],1);
            p_tb_make(1024,p_em_confirmText,226,298-gfx_getFontHeight(0)-(4+(p_em_currentMenuType!=1?72:8+gfx_getFontHeight(0))),false);
            p_confirmationPage = 0;
        }
        else
            return true; // Ok
        return false; // Not ok
    }

    public static void em_doAction(int elementnr, int kAction) {
        short elementType = p_indexTable2[743+elementnr*4];
        short actionVal   = p_indexTable2[743+(elementnr*4+1)];
        if(elementType==1&&kAction==1)
            em_pushMenu(actionVal);
        if(elementType==4&&kAction==1) {
            // On/off options flip between 0 and 1 and are saved immediately.
            p_options[actionVal] = (byte)(1-p_options[actionVal]);
            mrg_saveOptions();
            if(actionVal==0)
                sfx_stopAll();
            if(actionVal==1&&p_options[1]!=0)
                setVibra(300);
        }
        if(elementType==2&&kAction==1&&em_confirm(elementnr))
            p_em_runkoAction(elementnr);
        if(elementType==3&&kAction==1&&em_confirm(elementnr))
            emi_gameAction(elementnr);
    }

    public static void p_em_runkoAction(int elementnr) {
        if(elementnr==9) p_em_gotoGame = true;
        if(elementnr==5) mrg_exitApp();
        if(elementnr==11) em_popMenu();
        // Element 12 replays the pending action while p_em_confirming is still true, so em_confirm
        // lets it through. Clearing the flag first would reopen the dialog.
        if(elementnr==12)
            { em_doAction(p_em_confirmElement,1); p_em_confirming = false; }
        if(elementnr==13)
            p_em_confirming = false;
        if(elementnr==7) p_options[0] = 1;
    }

    public static void menu_keyPressed(int key0) {
        int kindex;
        int kAction = 1; // Default for topics/titles
        int ptrstep = 0;

        if(p_em_confirming) { // Confirmation
            if(mrg_isKey(key0, 196612)) em_doAction(12,1);
            if(mrg_isKey(key0, 9)) em_doAction(13,1);
            // These two lines keep the page within [0, tb_numPages-1].
            if(mrg_isKey(key0, 131072)) { if(--p_confirmationPage<0)         p_confirmationPage = 0; }
            if(mrg_isKey(key0, 131074)) { if(++p_confirmationPage>=tb_numPages-1) p_confirmationPage = tb_numPages-1; }
            return;
        }
        else if(p_em_introMode) {
            // Leaving the intro is possible only after it has started. Intro assets are unloaded
            // before the start menu loads its own.
            if(p_gameIntroInited)
                if(mrg_isKey(key0, 262153)) {
                    p_em_introMode = false;
                    gfx_unloadGroup(1);
                    txt_unloadGroup(1);
                    sfx_unloadGroup(0);
                    menu_start();
                    mrg_resetKeys();
                }
            return;
        }
        else 
            switch(p_em_currentMenuType) {
                case 0: // Hordes of options
                case 5:
                    if(mrg_isKey(key0, 131072)) ptrstep = -1;
                    if(mrg_isKey(key0, 131074)) ptrstep = 1;
                    // Steps past elements whose visibility slot is nonzero, wrapping at both ends.
                    // This ends only if the list holds an element with 0 in that slot.
                    while(ptrstep != 0) {
                        cursorBlink = true;
                        p_lastCursorBlink = smoothtime;
                        p_em_currentMenuPointer += ptrstep;
                        if(p_em_currentMenuPointer<0) p_em_currentMenuPointer=p_em_currentMenuLength-1;
                        if(p_em_currentMenuPointer>=p_em_currentMenuLength) p_em_currentMenuPointer=0;
                        if(p_indexTable2[743+(p_em_currentMenuElements[p_em_currentMenuPointer]*4+2)]==0) ptrstep = 0;
                    }

                    kindex = p_em_currentMenuElements[p_em_currentMenuPointer];
                    if(mrg_isKey(key0, 196612)||mrg_isKey(key0, 131085)||mrg_isKey(key0, 131087)) {
                        kAction = 1;
                        if(mrg_isKey(key0, 196612)) kAction = 1; else if(mrg_isKey(key0, 131085)) kAction = 2; else if(mrg_isKey(key0, 131087)) kAction = 3;
                        em_doAction(kindex,kAction);
                    }
                    break;
                case 1: // Textbox
                    // Pages by a full box height, clamped to [0, tb_lScrollLine].
                    if(mrg_isKey(key0, 131074)) p_em_textboxCurrentLine += tb_maxLines;
                    if(mrg_isKey(key0, 131072)) p_em_textboxCurrentLine -= tb_maxLines;
                    if(p_em_textboxCurrentLine>tb_lScrollLine) p_em_textboxCurrentLine = tb_lScrollLine;
                    if(p_em_textboxCurrentLine<0) p_em_textboxCurrentLine = 0;
                    break;
                case 2: // Ingame menu
                    // The in-game menu handles its own keys and skips the shared back-key handling
                    // below.
                    emi_gameMenu_keyPressed(key0, p_em_menuStack[p_em_stackPos]);
                    if(mrg_isKey(key0, 131072)||mrg_isKey(key0, 131074)) {
                        cursorBlink = true;
                        p_lastCursorBlink = smoothtime;
                    }
                    return;
            }
        // Back key: at the root it does element 9 in game or element 5 otherwise; deeper in the
        // stack it pops a level.
        if(mrg_isKey(key0, 9)) {
            if(p_em_stackPos==0) {
                if(p_inGame) em_doAction(9,1); else em_doAction(5,1);
            }
            else
                em_doAction(11,1);
        }
    }

    public static void menu_keyReleased(int key0) {
        if(p_em_currentMenuType==2&&!mrg_isKey(key0, 9))
            emi_gameMenu_keyReleased(key0, p_em_menuStack[p_em_stackPos]);
    }

    public static void em_resetStack() { p_em_stackPos = -1; }

    /**
     * A menu record at 613+listpos holds: type, topic text, count, then count element ids, where
     * -1 marks an empty slot.
     */
    public static void p_em_initCurrentMenu() {
        int menunr  = p_em_menuStack[p_em_stackPos];
        short listpos = p_indexTable2[721+menunr];

        p_em_currentMenuType   = p_indexTable2[613+listpos];
        p_em_currentMenuTopic  = p_indexTable2[613+(listpos+1)];
        p_em_currentMenuLength = 0;
        p_em_currentMenuScroll = 0;
        if(p_em_currentMenuType==5)
            p_em_maxLines = (298-gfx_getFontHeight(0)-(4+(p_em_currentMenuType!=1?72:8+gfx_getFontHeight(0))))/emi_getExtendedMenuHeight();
        else
            p_em_maxLines      = (298-gfx_getFontHeight(0)-(4+(p_em_currentMenuType!=1?72:8+gfx_getFontHeight(0))))/gfx_getFontHeight(1024);

        if(p_em_currentMenuType==0||p_em_currentMenuType==5) {
            int i;
            int firstOption = -1;
            short eID;

            for(i = 0; i<p_indexTable2[613+(listpos+2)]; i++) {
                eID = p_indexTable2[613+(listpos+3+i)];
                // Entries that are -1 or have visibility 2 are left out of
                // p_em_currentMenuElements. That array holds 30 entries.
                if(eID!=-1&&p_indexTable2[743+(eID*4+2)]!=2) { // Visible element
                    p_em_currentMenuElements[p_em_currentMenuLength] = eID;
                    if(firstOption==-1) firstOption = p_em_currentMenuLength;
                    p_em_currentMenuLength++;
                }
            }

            // firstOption is always 0 once any element is listed, so an out-of-range pointer
            // resets to the top.
            if(p_em_currentMenuPointer>=p_em_currentMenuLength&&firstOption>-1)
                p_em_currentMenuPointer = firstOption;
        }
        else if(p_em_currentMenuType==1) {
            String theText = "";
            boolean hasText = p_indexTable2[613+(listpos+2)]==1;
            short textNr = p_indexTable2[613+(listpos+3)];
            if(hasText) {
                theText = p_allTexts[textNr];
                if(menunr==3) // Extra text appended for menu 3
                    theText = theText+"\n\n"+p_allTexts[58];
            }
            p_tb_make(1024, theText, 226, 298-gfx_getFontHeight(0)-(4+(p_em_currentMenuType!=1?72:8+gfx_getFontHeight(0))),false);
            p_em_textboxCurrentLine = 0;
            // A text box counts as a single entry.
            p_em_currentMenuLength++;
        }

        if(p_em_currentMenuType==2) {
            emi_gameMenu_init(menunr);
        }
        emi_menuInitCallback(menunr);
    }

    /**
     * The stack holds 9 levels, with -1 meaning empty. The leaving menu's pointer is saved before
     * the push, and the new menu starts at 0.
     */
    public static void em_pushMenu(int p_i) {
        if(p_em_stackPos >= 0) p_em_pointerStack[p_em_stackPos] = p_em_currentMenuPointer;
        p_em_stackPos++;
        p_em_menuStack[p_em_stackPos] = p_i;
        p_em_currentMenuPointer = 0;
        p_em_initCurrentMenu();
    }

    /**
     * Restores the pointer that was saved when this level was pushed.
     */
    public static void em_popMenu() {
        p_em_stackPos--;
        p_em_currentMenuPointer = p_em_pointerStack[p_em_stackPos];
        p_em_initCurrentMenu();
    }

    /**
     * Returns the index in the raw list, including -1 and hidden slots, or -1 if the element is
     * absent.
     */
    public static int em_getElementPosition(int menuID,int elementID) {
        short listpos = p_indexTable2[721+menuID];
        int i;
        for(i = 0; i<p_indexTable2[613+(listpos+2)]; i++) {
            if(p_indexTable2[613+(listpos+3+i)]==elementID) return i;
        }
        return -1; 
    }

    /**
     * The new element takes elementAfter's slot and pushes it and the rest back by one. The count
     * is unchanged, so the last slot's entry drops off unless it is a spare -1.
     */
    public static void em_insertElement(int menuID,int elementID,int elementAfter) {
        int elementpos = em_getElementPosition(menuID,elementAfter);
        short listpos = p_indexTable2[721+menuID];
        int j;
        for(j = p_indexTable2[613+(listpos+2)]-1; j>elementpos; j--)
            p_indexTable2[613+listpos+j+3] = p_indexTable2[613+listpos+j+2];
        p_indexTable2[613+listpos+elementpos+3] = (short)elementID;
    }

    public static void em_addElement(int menuID,int elementID,int elementAfter) {
        int elementpos = em_getElementPosition(menuID,elementAfter);
        short listpos = p_indexTable2[721+menuID];
        // Uses the entry after elementAfter as the anchor, so the new element lands right after
        // elementAfter.
        em_insertElement(menuID, elementID, p_indexTable2[613+(listpos+4+elementpos)]);
    }

    public static void em_replaceElement(int menuID,int elementID,int elementOld) {
        int elementpos = em_getElementPosition(menuID,elementOld);
        short listpos = p_indexTable2[721+menuID];
        p_indexTable2[613+(listpos+3+elementpos)] = (short)elementID;
    }

    public static void em_removeElement(int menuID,int elementID) {
        int elementpos = em_getElementPosition(menuID,elementID);
        short listpos = p_indexTable2[721+menuID];
        short lastpos = p_indexTable2[613+(listpos+2)];
        int j;
        // Shifts later entries forward and puts -1 in the last slot. The count stays the same, and
        // -1 entries are skipped when the menu is built.
        for(j = elementpos; j<lastpos-1; j++)
            p_indexTable2[613+(listpos+j+3)] = p_indexTable2[613+(listpos+j+4)];
        p_indexTable2[613+(listpos+lastpos+2)] = (short)-1;
    }

    public static int em_getSelectWidth(int fontIndex) {
        int textWidth = 0;
        int eID = p_em_currentMenuElements[p_em_currentMenuPointer]*4;
        short eVal = p_indexTable2[743+(eID+1)];
        StringBuffer optText = new StringBuffer(p_allTexts[p_indexTable2[743+(eID+3)]]);
        // On/off entries are measured with " : " and the on or off text appended.
        if(p_indexTable2[743+eID]==4) { // On-Off
            optText.append(" : ");
            optText.append(p_options[eVal]!=0?p_allTexts[10]:p_allTexts[11]);
            textWidth = gfx_stringWidth(fontIndex, optText.toString());
        }
        else
            textWidth = gfx_stringWidth(fontIndex, optText.toString());
        return textWidth;
    }

    public static void em_paintScrollArrows(boolean arrowUp,boolean arrowDown) {
        if(p_lb_fillScreen)
            return;
        int centerY = 120;
        // Equals (fontHeight+1)>>1. For example, a 14-px font gives 7 and a 13-px font also gives
        // 7.
        int sizeX = (299-(298-gfx_getFontHeight(1024)))>>1; // Half the font height, rounded up
        int topY    = 299-sizeX;
        int bottomY = 299-sizeX;
        p_activeGraphics.setColor(0x000000);
            if(arrowUp) gfx_fillTriangle(centerY-sizeX, topY-1, centerY, topY-sizeX-1, centerY+sizeX, topY-1); // Up
            if(arrowDown) gfx_fillTriangle(centerY-sizeX, bottomY+1, centerY, bottomY+sizeX+1, centerY+sizeX, bottomY+1); // Down
        // The white copy is shifted 1 px right and up, so the black copy shows as a shadow.
        centerY++;
        topY--;
        bottomY--;
        p_activeGraphics.setColor(0xffffff);
            if(arrowUp) gfx_fillTriangle(centerY-sizeX, topY-1, centerY, topY-sizeX-1, centerY+sizeX, topY-1); // Up
            if(arrowDown) gfx_fillTriangle(centerY-sizeX, bottomY+1, centerY, bottomY+sizeX+1, centerY+sizeX, bottomY+1); // Down
    }

    public static void em_paintSoftkeys(int rightText,int leftText) {
        if(p_lb_fillScreen)
            return;
        p_bgColor = 0x000000;
        p_activeGraphics.setColor(0xffffff);
        if(leftText!=-1) {
                // Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT. A text index of -1 draws
                // nothing.
                gfx_drawString(1024,  p_allTexts[leftText], 3, 298-gfx_getFontHeight(1024), 20);
        }
        if(rightText!=-1)
            gfx_drawString(1024, p_allTexts[rightText], 237, 298-gfx_getFontHeight(1024), 24);
    }

    public static void em_drawTopic() {
        p_bgColor = 0x000000;
        p_activeGraphics.setColor(0xffffff);
            // Anchor 17 is TOP|HCENTER, centred at x = 120.
            gfx_drawString(1024, p_allTexts[p_em_currentMenuTopic], 240/2, 4, 17);
    }
    
    public static int p_em_textboxCurrentLine;
    public static int p_em_maxLines;
    public static int p_em_cursorY;
    public static int p_confirmationPage;
    public static int tb_maxLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static String p_tbBackupString;
    public static boolean p_em_confirming;
    public static int p_em_confirmElement;
    public static String p_em_confirmText;
    public static boolean p_em_introMode;
    public static boolean p_gameIntroInited;
    public static int p_em_currentMenuTopic;
    public static int[] p_em_menuStack        = new int[9];
    public static int[] p_em_pointerStack     = new int[9];
    public static int p_em_stackPos;
    
    public static boolean p_em_gotoGame;
    public static boolean p_game_menuInited;
    public static int p_em_currentMenuPointer;
    public static int     p_em_currentMenuLength;

    public static int[]    p_em_currentMenuElements  = new int[30];
    public static int     p_em_currentMenuType;
    public static int     p_em_currentMenuScroll;
    public static int p_em_specialStartMenu;
    public static int p_em_specialIngameMenu;

}
