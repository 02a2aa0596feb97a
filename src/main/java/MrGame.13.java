import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
    public static int p_bgColor;
    public static int gametime;
    public static int timedelta;
    public static String p_allTexts[] = new String[274];
    public static Graphics p_activeGraphics;
    public static ByteArrayOutputStream p_be_byteStream;
    public static DataOutputStream p_be_dataStream;
    public static ByteArrayInputStream p_bd_byteStream;
    public static DataInputStream p_bd_dataStream;
    public static boolean p_batterySaving;
    public static int tb_numLines;
    public static int p_tbTextX;
    public static int p_tbTextY;
    public static int p_tbFont;
    public static int p_tbCurrentLine;
    public static short tilemap_tiles[];
    public static short tilemap_tilemap[];
    public static int tilemap_type;
    public static int tilemap_currentLoadedTilemap;
    public static int camelVariables[];
    public static int camelAngle;
    public static boolean cannon_inited;
    public static int cameraX;
    public static int cameraY;
    public static int missionStopIndex;
    public static int mission_timeLimit;
    public static int camelShootAngle;
    public static int camelShootForce;
    public static boolean loadingDrawCannon;
    public static boolean commentaryVisible;
    public static boolean commentaryDelayed;
    public static boolean debriefVisible;
    public static int debriefTimer;
    public static int debriefState;
    public static int debriefItemsMax;
    public static int debriefVar;
    public static int debriefStar;
    public static int debriefHiScore;
    public static boolean debriefBlinkStar;
    public static byte debriefScreen;
    public static int debriefScoreShow;
    public static boolean debriefBlinkScore;
    public static boolean debriefNewHighScore;
    public static int debriefScoreScrollTimer;
    public static int highscores[];
    public static int creditsState;
    public static int creditsTimer;
    public static boolean creditsDrawCamel;
    public static int creditsTextLookup[];
    public static int myGametime;
    public static int myTimedelta;
    public static int timeLeft;
    public static int modeChangeTime;
    public static int aimStartTime;
    public static boolean gameShowLevel;
    public static short showBoostKeyFlags;
    public static int levelData[];
    public static int currentArena;
    public static int currentStage;
    public static int currentMission;
    public static int cheatKeyCounter;
    public static boolean cheat_allLevelsUnlocked;
    public static boolean menuInitFirstTime;

    public static void debrief_paint() {
        int elapsed = gametime - debriefTimer;
        // A timer set ahead of gametime would give a negative elapsed and a negative blink phase,
        // so elapsed is held at 0 until the timer is reached.
        if(elapsed < 0)
            elapsed = 0;
        // For the first 1000 ms the star blinks, on for 200 ms and off for 200 ms; after that it
        // stays on.
        boolean blinkStarOn = elapsed > 1000 || (elapsed / 200 & 1) == 0;
        // Only screen 7 blinks the score. It stays on for the first 1500 ms after
        // debriefScoreScrollTimer, then alternates every 1000 ms. While it is off, the high score
        // is shown in place of the current score.
        boolean blinkScoreOn = debriefScreen != 7 || gametime - debriefScoreScrollTimer < 1500 || ((gametime - debriefScoreScrollTimer - 1500) / 1000 & 1) == 0;
        int boxLeft = 11;
        // With a 240-pixel width this gives 229, leaving an 11-pixel margin on each side.
        int boxRight = boxLeft + 240 - 22;
        debrief_paintBackBox(true);
        p_bgColor = 0;
        if(debriefScreen == 9) {
            gfx_drawString(0, p_allTexts[156], 120, (298 - gfx_getFontHeight(0)) / 2 - 29 + 14 + 2 - gfx_getFontHeight(0) / 2 - 2, 17);
            gfx_drawString(0, p_allTexts[157], 120, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2 - gfx_getFontHeight(0) / 2 + 2, 17);
            int x = 0;
            int count = 0;
            if(currentArena == 1) {
                short tile = tilemap_tiles[104];
                // 216 / 66 = 3 groups, each made of three 22-pixel cells: two tiles and a gap.
                count = (boxRight - boxLeft - 2) / 66;
                // The trailing gap is left out of the width, so with 3 groups x = 120 - (198 - 22)
                // / 2 = 32.
                x = 120 - (count * 3 * 22 - 22) / 2;
                for(int n = 0; n < count; n++) {
                    // alternate the two animation frames every half second
                    int phase = elapsed / 500;
                    // Adding n to the phase puts neighbouring groups, and the row below, on
                    // opposite frames.
                    gfx_drawImage(tile + (phase + n & 1), x, (298 - gfx_getFontHeight(0)) / 2 - 60 + 14, 6, 0);
                    gfx_drawImage(tile + (phase + n + 1 & 1), x, (298 - gfx_getFontHeight(0)) / 2 + 32 + 14, 6, 0);
                    x += 22;
                    gfx_drawImage(((tile + 4) + (phase + n & 1)), x, (298 - gfx_getFontHeight(0)) / 2 - 60 + 14, 6, 0);
                    gfx_drawImage(((tile + 4) + (phase + n + 1 & 1)), x, (298 - gfx_getFontHeight(0)) / 2 + 32 + 14, 6, 0);
                    x += 22;
                    x += 22;
                }

            } else {
                short tile = tilemap_tiles[224];
                count = (boxRight - boxLeft - 2) / 66;
                x = 120 - (count * 3 * 22 - 22) / 2;
                for(int n = 0; n < count; n++) {
                    gfx_drawImage(tile, x, (298 - gfx_getFontHeight(0)) / 2 - 60 + 14, 6, 0);
                    gfx_drawImage(tile, x, (298 - gfx_getFontHeight(0)) / 2 + 32 + 14, 6, 0);
                    x += 22;
                    gfx_drawImage(tile + 1, x, (298 - gfx_getFontHeight(0)) / 2 - 60 + 14, 6, 0);
                    gfx_drawImage(tile + 1, x, (298 - gfx_getFontHeight(0)) / 2 + 32 + 14, 6, 0);
                    x += 22;
                    x += 22;
                }

            }
        } else {
            int titleY = (298 - gfx_getFontHeight(0)) / 2 - 32 - 14;
            // Clamped to 1 so that a tall title font never pushes the title left of the box.
            int titleX = 14 - gfx_getFontHeight(1024) / 2;
            if(titleX < 1)
                titleX = 1;
            // When all items are collected on screen 2 with one star, images 48 and 49 alternate
            // every 200 ms. While a blinking star is off, the previous star image is drawn so that
            // the newly earned star flashes.
            if(debriefScreen == 2 && debriefStar == 1 && debriefVar == debriefItemsMax) {
                if((gametime / 200 & 1) == 0)
                    gfx_drawImage(49, boxRight - 2, (298 - gfx_getFontHeight(0)) / 2 - 60, 24, 0);
                else
                    gfx_drawImage(48, boxRight - 2, (298 - gfx_getFontHeight(0)) / 2 - 60, 24, 0);
            } else
            if(debriefBlinkStar && !blinkStarOn)
                gfx_drawImage(47 + debriefStar - 1, boxRight - 2, (298 - gfx_getFontHeight(0)) / 2 - 60, 24, 0);
            else
                gfx_drawImage(47 + debriefStar, boxRight - 2, (298 - gfx_getFontHeight(0)) / 2 - 60, 24, 0);
            p_activeGraphics.setColor(0xffffff);
            gfx_drawString(1024, (new StringBuffer()).append(p_allTexts[35 + currentArena * 6 + currentStage]).append(' ').append(currentMission + 1).toString(), boxLeft + 2 + titleX, titleY - gfx_getFontHeight(1024) / 2, 20);
            p_activeGraphics.setColor(0x664433);
            if(debriefScreen == 1) {
                gfx_drawString(0, (new StringBuffer()).append(p_allTexts[148]).append(' ').append(currentMission + 1).toString(), 120, (298 - gfx_getFontHeight(0)) / 2 - 29 + 14 + 2 - gfx_getFontHeight(0) / 2, 17);
                gfx_drawString(0, p_allTexts[149], 120, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2 - gfx_getFontHeight(0) / 2, 17);
            } else {
                String text = null;
                switch(debriefScreen) {
                case 1:
                case 5:
                default:
                    break;

                case 2:
                    if(debriefVar == debriefItemsMax) {
                        if((gametime / 200 & 1) == 0)
                            text = p_allTexts[150];
                    } else {
                        text = p_allTexts[153 + currentArena];
                    }
                    break;

                case 3:
                    text = p_allTexts[150];
                    break;

                case 4:
                    text = p_allTexts[151];
                    break;

                case 6:
                    text = p_allTexts[152];
                    break;

                case 7:
                    if(blinkScoreOn)
                        text = p_allTexts[145];
                    else
                        text = p_allTexts[146];
                    break;

                case 8:
                    if(blinkStarOn)
                        text = p_allTexts[147];
                    break;
                }
                if(text != null)
                    gfx_drawString(0, text, 120, (298 - gfx_getFontHeight(0)) / 2 - 29 + 14 + 2 - gfx_getFontHeight(0) / 2, 17);
                switch(debriefScreen) {
                case 1:
                case 5:
                default:
                    break;

                case 2:
                    String itemsText = (new StringBuffer()).append(debriefVar).append('/').append(debriefItemsMax).toString();
                    int icon = 27 + currentArena;
                    int itemsX = 120 - (gfx_getImageWidth(icon) + 2 + gfx_getPFWidth(itemsText)) / 2;
                    gfx_drawImage(icon, itemsX, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 6, 0);
                    gfx_drawPFString(itemsText, itemsX + gfx_getImageWidth(icon) + 2, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 6);
                    break;

                case 3:
                    gfx_drawPFString((new StringBuffer()).append(debriefVar).toString(), 120, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 3);
                    break;

                case 4:
                    String countText = (new StringBuffer()).append(debriefVar).toString();
                    int countX = 120 - (18 + 2 + gfx_getPFWidth(countText)) / 2;
                    gfx_drawImage(43, countX, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 6, 0);
                    gfx_drawPFString(countText, countX + 18 + 2, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 6);
                    break;

                case 6:
                    // progress bar: debriefVar is in thousandths of the full width
                    int segments = (boxRight - boxLeft - 8 - 3) / 14;
                    int barEnd = 120 - (8 + segments * 14 - 2) / 2 + 2;
                    int barStart = barEnd;
                    for(int n = segments; n > 0; n--) {
                        gfx_drawImage(84, barEnd, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 6, 0);
                        barEnd += 14;
                    }

                    gfx_drawImage(85, barStart + 1, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 10, 0);
                    gfx_drawImage(85, barEnd - 1, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 6, 4);
                    // For debriefVar 500, fillX = 21 + 500*196/1000 = 119. The black rectangle
                    // then covers 119 to 217 and hides the unfilled half.
                    int fillX = barStart + (debriefVar * (barEnd - barStart)) / 1000;
                    p_activeGraphics.setColor(0);
                    p_activeGraphics.fillRect(fillX, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2 - 9 + 7, barEnd - fillX, 10);
                    break;

                case 8:
                    gfx_drawPFString((new StringBuffer()).append(debriefVar).toString(), 120, (298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2, 3);
                    break;
                }
                if(!debriefBlinkScore || (gametime / 200 & 1) == 0) {
                    String scoreText = blinkScoreOn ? (new StringBuffer()).append(debriefScoreShow).toString() : (new StringBuffer()).append(debriefHiScore).toString();
                    int scroll = 0;
                    if(debriefScreen == 7 || debriefScreen == 8)
                        scroll = ((((298 - gfx_getFontHeight(0)) / 2 + 32 + 14) - ((298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2)) * (gametime - debriefScoreScrollTimer)) / 500;
                    if(scroll > (298 - gfx_getFontHeight(0)) / 2 + 32 + 14 - ((298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2))
                        scroll = (298 - gfx_getFontHeight(0)) / 2 + 32 + 14 - ((298 - gfx_getFontHeight(0)) / 2 + 2 + 14 - 2);
                    else
                    if(scroll < 0)
                        scroll = 0;
                    // The text is centred with its one-pixel pad and then shifted left by 17.
                    // Adding 18 afterwards leaves room for the high-score icon just left of the
                    // text.
                    int scoreX = (240 - (gfx_getPFWidth(scoreText) + 1)) / 2 - 17;
                    if(debriefNewHighScore)
                        gfx_drawImage(50, scoreX, (298 - gfx_getFontHeight(0)) / 2 + 32 + 14 - scroll, 6, 0);
                    scoreX += 18;
                    gfx_drawPFString(scoreText, scoreX, (298 - gfx_getFontHeight(0)) / 2 + 32 + 14 - scroll, 6);
                }
            }
        }
        int leftKey;
        int rightKey;
        // Screens before 7 show only the left softkey. On the score screens the right softkey
        // appears once debriefState reaches 7.
        if(debriefScreen < 7) {
            leftKey = 140;
            rightKey = -1;
        } else
        if(debriefState >= 7) {
            leftKey = 53;
            rightKey = 141;
        } else {
            leftKey = 53;
            rightKey = -1;
        }
        em_paintSoftkeys(leftKey, rightKey);
    }

    public static void acr_hs_init() {
        highscores = new int[90];
        byte data[] = mrg_loadData("tchs");
        if(data == null) {
            // no saved scores: take the defaults from the level data
            for(int arena = 0; arena < 3; arena++) {
                // arena 0 has six stages, the others five
                for(int stage = 0; stage < (arena == 0 ? 6 : 5); stage++) {
                    // levelData holds 18 ints per stage and 108 per arena. Entry 1 of a stage is
                    // its number of score slots, and entry 3 + slot*3 + 2 is that slot's default
                    // score.
                    for(int slot = 0; slot < levelData[arena * 108 + stage * 18 + 1]; slot++) {
                        int score = levelData[arena * 108 + stage * 18 + 3 + slot * 3 + 2];
                        // Scores are packed as arena*30 + stage*5 + slot, so a stage may have at
                        // most 5 slots and the 90 entries cover 3 arenas of 6 stages. For example,
                        // arena 2, stage 4, slot 4 lands at 60 + 20 + 4 = 84.
                        highscores[arena * 6 * 5 + stage * 5 + slot] = score;
                    }

                }

            }

        } else {
            // If the record is shorter than expected, readInt throws and the exception is
            // swallowed. Every slot not yet read then stays 0 rather than taking its default.
            try {
                p_bd_byteStream = new ByteArrayInputStream(data);
                p_bd_dataStream = new DataInputStream(p_bd_byteStream);
                // The record is a plain run of ints in arena, stage, slot order with no header.
                // This loop must visit slots exactly as acr_hs_save writes them, and changing the
                // slot counts in levelData changes how a stored record is read.
                for(int arena = 0; arena < 3; arena++) {
                    for(int stage = 0; stage < (arena == 0 ? 6 : 5); stage++) {
                        int slots = levelData[arena * 108 + stage * 18 + 1];
                        for(int slot = 0; slot < slots; slot++)
                            highscores[arena * 6 * 5 + stage * 5 + slot] = p_bd_dataStream.readInt();

                    }

                }

                p_bd_byteStream = null;
                p_bd_dataStream = null;
            }
            catch(Exception exception) { }
            finally {
                data = null;
            }
        }
    }

    public static void acr_hs_setIfHigher(int arena, int stage, int mission, int score) {
        // This updates the in-memory table only; acr_hs_save must run for the score to be stored.
        if(score > highscores[arena * 6 * 5 + stage * 5 + mission])
            highscores[arena * 6 * 5 + stage * 5 + mission] = score;
    }

    public static int acr_hs_getScore(int arena, int stage, int mission) {
        return highscores[arena * 6 * 5 + stage * 5 + mission];
    }

    public static void acr_hs_save() {
        try {
            p_be_byteStream = new ByteArrayOutputStream();
            p_be_dataStream = new DataOutputStream(p_be_byteStream);
            for(int arena = 0; arena < 3; arena++) {
                for(int stage = 0; stage < (arena == 0 ? 6 : 5); stage++) {
                    // Only the slots counted by levelData are written, in the same order
                    // acr_hs_init reads them back.
                    for(int slot = 0; slot < levelData[arena * 108 + stage * 18 + 1]; slot++)
                        p_be_dataStream.writeInt(highscores[(arena * 6 * 5) + (stage * 5) + slot]);

                }

            }

            byte data[] = p_be_byteStream.toByteArray();
            p_be_byteStream = null;
            p_be_dataStream = null;
            mrg_saveData("tchs", data);
            data = null;
        }
        catch(Exception exception) { }
    }

    public static void acr_hs_reset() {
        // This erases the stored record only. highscores keeps its current values until
        // acr_hs_init runs again, which takes the defaults when no record is loaded.
        mrg_eraseData("tchs");
    }

    public static void credits_init() {
        myGametime = myTimedelta = 0;
        gfx_loadGroup(4);
        sfx_loadGroup(2);
        // Allocated before credits_setState, which writes the camel position into entries 0 and 1.
        camelVariables = new int[14];
        camel_init();
        physics_init();
        particles_init();
        tilemap_setType(1);
        tilemap_init(5);
        tilemap_reset();
        camera_init();
        // The table holds two text indices per credits state. credits_setState reads it, so it
        // must be loaded before credits_setState(0).
        creditsTextLookup = p_getFile_int(0, 5382, 288, null);
        timeLeft = 0;
        missionStopIndex = -1;
        credits_setState(0);
        mission_timeLimit = 144000;
        p_playSound(2, 128, 1);
    }

    public static void credits_free() {
        tilemap_free();
        camelVariables = null;
        camel_free();
        tilemap_free();
        physics_free();
        particles_free();
        creditsTextLookup = null;
        gfx_unloadGroup(4);
        sfx_unloadGroup(2);
        creditsState = -1;
    }

    public static void credits_setState(int state) {
        creditsDrawCamel = false;
        switch(state) {
        case 0:
        case 1:
            creditsDrawCamel = true;
            camelShootForce = 0;
            // noise is seeded by state, so each start position is the same on every run.
            camelVariables[0] = 16384 + noise(state * 2 + 420) % 32768;
            camelVariables[1] = -65536 - noise(state * 2 + 999) % 32768;
            camera_setTarget(0, 0, true);
            break;

        // Each camel group sets up the camel and falls through into the case below it to share
        // that camera target. The case below alone only moves the camera.
        case 3:
        case 4:
            creditsDrawCamel = true;
            camelShootForce = 10000;
            camelShootAngle = 0x4100 + noise(state * 3 + 689) % 5000;
            camelVariables[0] = 196608;
            camelVariables[1] = 49152;
        // fall through

        case 2:
            camera_setTarget(0x89800, 0x10800, false);
            break;

        case 6:
        case 7:
        case 8:
        case 9:
            creditsDrawCamel = true;
            camelShootForce = 5500;
            camelShootAngle = 26880;
            camelVariables[0] = 212992;
            camelVariables[1] = 212992;
        // fall through

        case 5:
            camera_setTarget(0xc0800, 0x4d000, false);
            break;

        case 11:
        case 12:
        case 13:
        case 14:
            creditsDrawCamel = true;
            camelShootForce = 11000;
            camelShootAngle = 0x10900 + noise(state * 38 + 98) % 1280;
            camelVariables[0] = 163840;
            camelVariables[1] = 262144;
        // fall through

        case 10:
            camera_setTarget(0, 0x68800, false);
            break;

        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            creditsDrawCamel = true;
            camelShootForce = 0;
            camelVariables[0] = 311296 + rand() % 1024;
            camelVariables[1] = 294912;
        // fall through

        case 15:
            camera_setTarget(0x5d800, 0x9a000, false);
            break;

        case 23:
        case 24:
        case 25:
            creditsDrawCamel = true;
            camelShootForce = 0;
            camelVariables[0] = 442368;
            camelVariables[1] = 524288;
        // fall through

        case 22:
            camera_setTarget(0xa5000, 0xec800, false);
            break;

        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            creditsDrawCamel = true;
            camelShootForce = 7000;
            camelShootAngle = 46080;
            camelVariables[0] = 65536;
            camelVariables[1] = 786432;
        // fall through

        case 26:
            camera_setTarget(0, 0xdc000, false);
            break;

        case 34:
        // State 35, the closing text, also ends up here.
        default:
            camera_setTarget(0x52800, 0x134000, false);
            break;

        // The prize screen returns early, so no physics, camel angle or text box is set up for it.
        case 99:
            initPrizeScreen(91);
            creditsState = state;
            creditsTimer = 0;
            return;
        }
        physics_initCamelShoot();
        camelAngle = rand() % 92160;
        String s = "";
        // A first index of -1 means the state shows no text.
        if(creditsTextLookup[state * 2] != -1)
            s = (new StringBuffer()).append(s).append(p_allTexts[creditsTextLookup[state * 2]]).append(p_allTexts[creditsTextLookup[state * 2 + 1]]).toString();
        // The closing state 35 gets a 1000-pixel box so its whole text fits while it scrolls.
        p_tb_makeBordered(512, s, 0, 0, 240, state != 35 ? 299 : 1000, 1, 1, state >= 24 ? 8 : 4, true);
        creditsState = state;
        creditsTimer = 0;
    }

    public static void credits_logic() {
        myGametime += myTimedelta = timedelta;
        creditsTimer += myTimedelta;
        timeLeft += myTimedelta;
        // States advance every 3000 ms up to 35, and the last one is left only by the scroll
        // check. There the text top starts at 299 and rises 299 pixels per 8192 ms, and the prize
        // screen starts once the text's bottom line passes y 0.
        if(creditsTimer > 3000 && creditsState < 35)
            credits_setState(creditsState + 1);
        // the final text block has scrolled completely off the top
        if(299 - ((299 * creditsTimer) >> 13) + ((tb_numLines + 1) * gfx_getFontHeight(512)) < 0 && creditsState == 35)
            credits_setState(99);
        // Physics runs in fixed 25 ms steps, and the remainder is kept in timeLeft for the next
        // frame.
        for(; timeLeft > 25; timeLeft -= 25) {
            if(creditsDrawCamel) {
                physics_doMultiplayerPhysics();
                camel_updateAnim(camelVariables[0], camelVariables[1], camelVariables[2], camelVariables[3]);
            }
            particles_update();
        }

        camera_update();
        p_batterySaving = false;
    }

    public static void credits_paint() {
        if(creditsState == 99) {
            drawPrizeScreen();
            em_paintSoftkeys(-1, 6);
            return;
        }
        // Logic runs from paint, so the credits advance once per painted frame.
        credits_logic();
        drawCircusBackground();
        // The camel is painted in two passes, one before and one after the tilemap, so the tilemap
        // is drawn between them.
        if(creditsDrawCamel)
            camel_paint(true, false);
        tilemap_paint(cameraX >> 10, cameraY >> 10);
        if(creditsDrawCamel)
            camel_paint(false, true);
        particles_paint();
        p_bgColor = 0;
        p_activeGraphics.setColor(0xffffff);
        // This uses the same scroll formula as credits_logic; if the two differ, the end check no
        // longer matches what is drawn.
        if(creditsState == 35)
            tb_draw(512, 0, 299 - ((299 * creditsTimer) >> 13), 0);
        else
            tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
    }

    public static void game_preinit() {
        cannon_inited = false;
        loadingDrawCannon = false;
        cannon_init();
        cheatKeyCounter = 0;
        creditsState = -1;
        cheat_allLevelsUnlocked = false;
        initSinTables();
        gfx_loadGroup(3);
        currentArena = 0;
        currentStage = 0;
        currentMission = 0;
        // Must be loaded before acr_hs_init, which reads the slot counts and default scores from
        // it.
        levelData = p_getFile_int(4, 0, 1296, null);
        // -1 marks that no tilemap is loaded, and game_free checks for it.
        tilemap_type = tilemap_currentLoadedTilemap = -1;
        // debrief_paint reads tile indices 104 and 224 from this table.
        tilemap_tiles = p_getFile_short(0, 0, 568, null);
        modeChangeTime = aimStartTime = 0;
        commentaryVisible = debriefVisible = gameShowLevel = commentaryDelayed = false;
        showBoostKeyFlags = 255;
        acr_hs_init();
        menuInitFirstTime = true;
    }

    public static void game_free() {
        deInitSinTables();
        cannon_free();
        tilemap_tiles = null;
        // Reset to -1 so a later load does not treat the freed tilemap as still present.
        if(tilemap_currentLoadedTilemap != -1) {
            tilemap_tilemap = null;
            tilemap_currentLoadedTilemap = -1;
        }
        levelData = null;
        highscores = null;
    }
}
