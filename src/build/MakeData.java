import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the game's data files (i, p, g0..g7, l, s, b0, b1, b4) from the plain tables below, in
 * the formats MrGame reads them. Run at build time: java src/build/MakeData.java target/classes
 * Art is a blank placeholder: every image is one flat colour, and every sound a short silence.
 */
public class MakeData {

    // ---- Palette "p": one palette; index 0 is transparent ----
    static final int TAN = 1, GREY = 2, WHITE = 3, YELLOW = 4, SILVER = 5, RED = 6, BROWN = 7, GREEN = 8,
            BLUE = 9, SKY = 10, NAVY = 11, PURPLE = 12, ORANGE = 13, DARK = 14, PINK = 15;
    static final int[] PALETTE = {0, 0xC8A064, 0x505050, 0xFFFFFF, 0xFFD200, 0xC0C0C0, 0xC00000, 0x8B5A2B,
            0x30A030, 0x3060C0, 0x80C0F0, 0x202060, 0x602080, 0xF08020, 0x101010, 0xF0A0A0};

    // ---- Images: {first id, last id, width, height, colour, group, transforms...} ----
    // The transforms are the ones the code draws each image with (getTransImageNum scans for them).
    static final int[][] IMAGES = {
            {0, 0, 12, 10, GREY, 0, 4},             // cannon base
            {1, 3, 8, 8, WHITE, 0, 1, 2, 3},        // smoke and boost frames
            {4, 5, 12, 10, TAN, 0, 1, 2, 3},        // camel head
            {6, 9, 8, 10, TAN, 0, 1, 2, 3},         // upper legs
            {10, 13, 8, 8, BROWN, 0, 1, 2, 3},      // lower legs
            {14, 21, 28, 18, TAN, 0, 1, 2, 3},      // camel body, 8 angles
            {22, 25, 8, 8, BROWN, 0, 1, 2, 3},      // lower legs, far side
            {30, 30, 8, 10, YELLOW, 0, 4},          // menu cursor
            {31, 40, 12, 20, WHITE, 0},             // digits 0-9
            {41, 41, 12, 20, WHITE, 0},             // '/'
            {42, 42, 13, 20, WHITE, 0},             // '*'
            {44, 44, 16, 16, DARK, 0},              // small stars: none, silver, gold
            {45, 45, 16, 16, SILVER, 0},
            {46, 46, 16, 16, YELLOW, 0},
            {47, 47, 32, 32, DARK, 0},              // big stars: none, silver, gold
            {48, 48, 32, 32, SILVER, 0},
            {49, 49, 32, 32, YELLOW, 0},
            {50, 50, 16, 16, RED, 0},               // high-score badge
            {74, 75, 8, 8, TAN, 0, 1, 2, 3},        // rider head
            {51, 51, 120, 60, RED, 1},              // intro logos
            {52, 52, 100, 50, ORANGE, 1},
            {53, 53, 63, 26, PINK, 1, 1, 2, 3, 4, 5, 6, 7}, // spotlight edge
            {55, 55, 40, 60, PURPLE, 0},            // star status background, also drawn while its
            {56, 56, 32, 16, SKY, 0},               // curtain closes over the next menu
            {57, 57, 40, 60, PURPLE, 0},
            {63, 68, 10, 14, NAVY, 0},              // crowd
            {69, 70, 60, 40, PURPLE, 0, 2, 4, 5},
            {54, 54, 10, 16, YELLOW, 2, 4},         // mission select arrow
            {58, 58, 40, 20, ORANGE, 2, 4},         // star status crown and stars
            {59, 59, 40, 20, ORANGE, 2, 4},
            {60, 60, 30, 20, YELLOW, 2, 4},
            {61, 61, 20, 20, YELLOW, 2},
            {62, 62, 20, 10, YELLOW, 2},
            {71, 71, 20, 20, YELLOW, 2},
            {26, 26, 171, 70, ORANGE, 3},           // camel logo
            {72, 72, 20, 8, RED, 3, 4},             // curtain fringe
            {73, 73, 3, 8, RED, 3},
            {27, 29, 20, 20, YELLOW, 4},            // collectible icons per arena
            {43, 43, 18, 20, WHITE, 4},             // clock
            {76, 79, 60, 60, ORANGE, 4},            // presenter, four mouth frames
            {80, 80, 20, 20, YELLOW, 4},
            {81, 82, 8, 8, RED, 4, 1, 2, 3},        // text box border and corner
            {83, 83, 16, 16, WHITE, 4},             // key icons
            {84, 84, 14, 12, ORANGE, 4},            // rocket bar
            {85, 85, 3, 12, WHITE, 4, 4},
            {86, 86, 5, 8, WHITE, 4, 5},
            {87, 87, 16, 16, WHITE, 4, 1, 3, 5},
            {88, 88, 16, 16, WHITE, 4, 1, 2, 3},
            {89, 90, 22, 22, GREY, 4},              // fixed images of tiles 47 and 48
            {91, 92, 8, 8, GREY, 4},
            {93, 185, 22, 22, 0, 5},                // ghost house tiles
            {186, 187, 20, 24, WHITE, 5},           // ghost house background
            {188, 188, 16, 16, ORANGE, 5},
            {189, 189, 64, 12, SKY, 5},
            {190, 190, 30, 80, NAVY, 5, 4},
            {191, 191, 60, 60, NAVY, 5, 2, 4, 5},
            {192, 192, 32, 16, DARK, 5},
            {193, 197, 20, 40, DARK, 5},
            {198, 290, 22, 22, 0, 6},               // zoo tiles
            {291, 292, 40, 16, WHITE, 6},           // zoo background
            {293, 293, 32, 16, GREEN, 6},
            {294, 297, 20, 30, GREEN, 6},
            {298, 298, 60, 40, BROWN, 6},
            {299, 391, 22, 22, 0, 7},               // circus tiles
            {392, 395, 32, 64, PURPLE, 7},          // circus background
            {396, 396, 32, 20, NAVY, 7},
            {397, 397, 24, 40, RED, 7},
    };

    // ---- Tiles (b0 at 0): 71 x {image within the tileset, frames, ms per frame, shape | material << 8} ----
    static final int SOLID = 1, TARGET = 2, ITEM = 3;
    static final int[][] TILES = new int[71][];
    static {
        TILES[0] = new int[] {0, 0, 0, 0};
        for (int t = 1; t < 71; t++) {
            TILES[t] = new int[] {t - 1, 1, 100, 0};
        }
        TILES[SOLID] = new int[] {0, 1, 100, 1};     // full block
        TILES[TARGET] = new int[] {1, 1, 100, 1};    // full block, the target object's tile
        TILES[ITEM] = new int[] {2, 1, 100, 0};      // no collision, the collectible's tile
        TILES[26] = new int[] {25, 2, 500, 0};       // the two frames the unlock notice shows
        TILES[56] = new int[] {55, 2, 500, 0};
    }

    /** Colour of a tileset image by its place in the tileset. */
    static int tileColour(int image) {
        switch (image) {
            case 0: return BROWN;
            case 1: return GREEN;
            case 2: return YELLOW;
            case 44: return BLUE;
            default: return GREY;
        }
    }

    // ---- Camel (b0 at 568 and 928) ----
    // Per limb: x, y, -, -, upper angle, upper swing, -, -, -, -, -, lower angle, lower swing, rest 0.
    // Angles are degrees << 8; limbs 0 and 1 are the near legs, 2 the neck, 3 and 4 the far legs.
    static final int[][] LIMBS = {
            {6, 5, 0, 0, 170 << 8, 20 << 8, 0, 0, 0, 0, 0, 0, 20 << 8},
            {-6, 5, 0, 0, 170 << 8, 20 << 8, 0, 0, 0, 0, 0, 0, 20 << 8},
            {9, -3, 0, 0, 10 << 8, 20 << 8, 0, 0, 0, 0, 0, 60 << 8, 30 << 8},
            {4, 5, 0, 0, 170 << 8, 20 << 8, 0, 0, 0, 0, 0, 0, 20 << 8},
            {-8, 5, 0, 0, 170 << 8, 20 << 8, 0, 0, 0, 0, 0, 0, 20 << 8},
    };
    // Image offsets: 8 head directions, 16 lower-leg directions, 8 rider-head directions.
    static final int HEAD_OFFSET = 4, LEG_OFFSET = 3, RIDER_OFFSET = 3;

    // ---- Cannon (b0 at 1184 and 1222): 2 quads and 5 lines as (length, side) points ----
    static final int[] CANNON_POINTS = {
            0, -5, 30, -5, 30, 5, 0, 5,         // barrel
            28, -7, 36, -7, 36, 7, 28, 7,       // muzzle
            10, -5, 10, 5,                      // bands
            36, 0, 40, 0,                       // point 10 holds a loaded camel's head
            20, -5, 20, 5,
            0, -6, 0, 6,
            30, -5, 30, 5,
    };
    static final int[] CANNON_COLOURS = {0x505050, 0x303030, 0xC0C0C0, 0x808080, 0xC0C0C0, 0x202020, 0xC0C0C0};

    // ---- Level (resource 0) and its objects (binary 0) ----
    // '#' solid, 'T' target object (group 2), 'C' collectible object (group 1), 'S' the camel's start.
    static final String[] LEVEL = {
            "#..........................#",
            "#..........................#",
            "#..........................#",
            "#..........................#",
            "#..........................#",
            "#..........................#",
            "#..........................#",
            "#..........................#",
            "#..........C...............#",
            "#..........................#",
            "#.........#................#",
            "#.........#................#",
            "#..S......#................#",
            "########..#................#",
            "########..#................#",
            "########..#TTTTTTTTTTTTTTTT#",
    };
    // The credits' own stage (resource 5): a floor under the shots they replay.
    static final int CREDITS_WIDTH = 36, CREDITS_HEIGHT = 52;

    // ---- Mission scripts (resources 1 to 3) ----
    static final int IF_EQ = -11, ELSE = -9, END_IF = -7, END = -6, HANDLERS = -4, INIT = -3, LOOP = -5;
    static final int SET = 1, WIN = 10, COLLECT = 16, COMMENT = 17, GO_TO_STATE = 19;

    static int global(int n) { return 0x10000000 + n; }
    static int group(int n) { return 0x8000000 + n; }
    static int local(int n) { return 0x2000000 + n; }

    // When the camel stops: on the target it wins, else, unless it died, the next shot starts there.
    static final int[] STOP_HANDLER = {3, IF_EQ, global(8), 2, WIN, ELSE,
            IF_EQ, global(10), 12, GO_TO_STATE, 10, END_IF, END_IF, END};
    static final int[] COLLECT_HANDLER = {2, group(1), COLLECT, -1, END};
    // The first stage teaches the boost: the first hard landing on the target shows the boost hint.
    static final int[] TUTORIAL = concat(new int[] {HANDLERS}, STOP_HANDLER, COLLECT_HANDLER, new int[] {
            2, group(2), IF_EQ, global(7), 0, IF_EQ, local(0), 0, SET, local(0), 1, GO_TO_STATE, 27, END_IF, END_IF, END,
            INIT, SET, global(12), 1, SET, global(23), 2,
            IF_EQ, global(17), 0, COMMENT, 158, END_IF, END,
            LOOP, END});
    static final int[] STANDARD = concat(new int[] {HANDLERS}, STOP_HANDLER, COLLECT_HANDLER, new int[] {
            INIT, SET, global(12), 1, SET, global(19), 20,
            IF_EQ, global(17), 0, COMMENT, 159, END_IF, END,
            LOOP, END});
    // Every second mission has no rocket: fire, rotate, force and look around only.
    static final int[] NO_ROCKET = concat(new int[] {HANDLERS}, STOP_HANDLER, COLLECT_HANDLER, new int[] {
            INIT, SET, global(12), 1, SET, global(19), 20, SET, global(14), 15,
            IF_EQ, global(17), 0, COMMENT, 160, END_IF, END,
            LOOP, END});

    // ---- Stages: per arena, the stars each stage needs; 5 missions each ----
    static final int[][] STARS_NEEDED = {{0, 2, 6, 10, 14, 18}, {24, 28, 32, 36, 40}, {46, 52, 58, 64, 70}};
    static final int MISSIONS = 5, TARGET_SCORE = 1000;

    // ---- Keys (i, shorts 0..29): MicroEmulator key codes, each stored + 30 ----
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22,
            CLEAR = -8;
    static final int[] KEYS = {
            UP, '2', DOWN, '8',                     // menu up, down
            FIRE, SOFT_RIGHT, '5',                  // select
            SOFT_LEFT, CLEAR,                       // in-game menu
            FIRE, SOFT_RIGHT, '5', SOFT_LEFT,       // leave the intro
            LEFT, '4', RIGHT, '6',                  // menu left, right
            LEFT, '4', RIGHT, '6', UP, '2', DOWN, '8', // game left, right, up, down
            FIRE, '5',                              // fire
            FIRE, SOFT_RIGHT, '5',                  // continue
    };

    // ---- Menus (i, 613..742): {menu id, type, topic text, element ids or a text id for type 1} ----
    static final int[][] MENUS = {
            {0, 0, -1, 0, 1, 2, 3, 4, 5},           // main menu
            {1, 1, 31, 32},                         // help
            {2, 0, 21, 9, 14, 1, 2, 10},            // in-game menu
            {3, 1, 88, 98},                         // about
            {4, 0, 20, 6, 8, 32},                   // options
            {5, 2, 100},                            // star status
            {6, 0, 84, 21, 22, 23},                 // arena select
            {7, 5, 85, 24, 25, 26, 27, 28, 29},     // stage select, per arena
            {8, 5, 85, 24, 25, 26, 27, 28},
            {9, 5, 85, 24, 25, 26, 27, 28},
            {10, 2, 86},                            // mission select
            {11, 1, -1}, {12, 1, -1}, {13, 1, -1},
            {14, 1, 33, 99},                        // progress reset
            {15, 0, 87, 34, 35, 36},                // prizes
            {16, 2, 92}, {17, 2, 93}, {18, 2, 101}, // the prizes: two texts and the credits
            {19, 1, 92, 95}, {20, 1, 93, 96}, {21, 1, 94, 97}, // a prize not yet earned
    };
    // Elements (i, 743..890): 37 x {type, action value or confirm flag, visibility, text}.
    // Types: 1 opens a menu, 2 a built-in action, 3 a game action, 4 an on/off option.
    static final int[][] ELEMENTS = {
            {1, 5, 0, 78}, {1, 4, 0, 14}, {1, 1, 0, 15}, {1, 3, 0, 79}, {1, 15, 0, 80}, // play, options, help, about, prizes
            {2, 1, 0, 8},                           // 5 exit, confirmed
            {4, 0, 0, 17},                          // 6 sound
            {2, 1, 0, 60},                          // 7 the sound question
            {4, 1, 0, 18},                          // 8 vibration
            {3, 0, 0, 12}, {3, 0, 0, 16},           // 9 continue, 10 exit to mission select
            {2, 0, 0, 6}, {2, 0, 0, 2}, {2, 0, 0, 3}, // 11 back, 12 yes, 13 no
            {3, 0, 0, 13},                          // 14 restart
            {1, 6, 0, 84},                          // 15 star status to arena select
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {3, 0, 0, 86},                          // 20 play the mission
            {3, 0, 0, 81}, {3, 0, 0, 82}, {3, 0, 0, 83}, // 21-23 arenas
            {3, 0, 0, 85}, {3, 0, 0, 85}, {3, 0, 0, 85}, {3, 0, 0, 85}, {3, 0, 0, 85}, {3, 0, 0, 85}, {3, 0, 0, 85},
            {0, 0, 0, 0},
            {3, 1, 0, 33},                          // 32 reset progress, confirmed
            {0, 0, 0, 0},
            {3, 0, 0, 92}, {3, 0, 0, 93}, {3, 0, 0, 94}, // 34-36 prizes
    };

    // ---- Texts "l": 274 texts in groups starting at 0, 60, 70 and 131 ----
    static final int[] TEXT_GROUPS = {0, 60, 70, 131, 274};
    static final String[] TEXTS = new String[274];
    static {
        String[] t = TEXTS;
        t[2] = "Yes";
        t[3] = "No";
        t[4] = "%1?";
        t[5] = "Select";
        t[6] = "Back";
        t[7] = "Change";
        t[8] = "Exit";
        t[9] = "Resume";
        t[10] = "On";
        t[11] = "Off";
        t[12] = "Continue";
        t[13] = "Restart mission";
        t[14] = "Options";
        t[15] = "Help";
        t[16] = "Exit to mission select";
        t[17] = "Sound";
        t[18] = "Vibration";
        t[19] = "Loading";
        t[20] = "Options";
        t[21] = "Paused";
        String[] keyLabels = {"4", "6", "2", "8", "1", "3", "7", "9", "5"};
        for (int i = 0; i < keyLabels.length; i++) {
            t[22 + i] = keyLabels[i];
        }
        t[31] = "Help";
        t[32] = "Help\n"
                + "Shoot the camel from the cannon and land it on the target.\n\n"
                + "Aiming\n"
                + "Left, right, 4, 6: turn the cannon\n"
                + "Up, down, 2, 8: more or less force\n"
                + "Fire, 5: shoot\n"
                + "Right soft key: look around\n\n"
                + "Looking around\n"
                + "Arrows and 1, 3, 7, 9: move the view\n"
                + "Fire or right soft key: back to aiming\n\n"
                + "Flight\n"
                + "Hard landings charge the rocket.\n"
                + "Arrows and 1, 3, 7, 9: fire the rocket\n"
                + "Right soft key: retry the shot\n\n"
                + "Stars\n"
                + "Landing on the target gives a star.\n"
                + "Collecting every item gives a gold star.\n"
                + "Stars open new stages and arenas.\n\n"
                + "Left soft key: the pause menu\n"
                + "Up and down scroll this text.";
        t[33] = "Reset progress";
        String[] arenas = {"Circus", "Zoo", "Ghost house"};
        for (int a = 0; a < 3; a++) {
            for (int s = 0; s < STARS_NEEDED[a].length; s++) {
                t[35 + a * 6 + s] = arenas[a] + " stage " + (s + 1);
            }
        }
        t[53] = "Next";
        t[55] = "Skip";
        t[58] = "Version 1.0";
        t[60] = "Sound";
        for (int i = 0; i < 8; i++) {
            t[70 + i] = "Star status rank " + (i + 1) + " of 8";
        }
        t[78] = "Play";
        t[79] = "About";
        t[80] = "Prizes";
        t[81] = arenas[0];
        t[82] = arenas[1];
        t[83] = arenas[2];
        t[84] = "Select arena";
        t[85] = "Select stage";
        t[86] = "Select mission";
        t[87] = "Prizes";
        t[88] = "About";
        t[89] = "First prize: every mission gold and every high score beaten.";
        t[90] = "Second prize: every mission gold.";
        t[91] = "Third prize: every mission completed.";
        t[92] = "First prize";
        t[93] = "Second prize";
        t[94] = "Third prize";
        t[95] = "Not yet earned: collect a gold star and beat the high score in every mission.";
        t[96] = "Not yet earned: collect a gold star in every mission.";
        t[97] = "Not yet earned: complete every mission.";
        t[98] = "About\nMrGame: a camel, a cannon and three arenas.";
        t[99] = "Progress reset: stars and high scores are erased.";
        t[100] = "Star status";
        t[101] = "Credits";
        for (int i = 0; i < 7; i++) {
            t[102 + i] = "Credits page " + (i + 1);
        }
        t[109] = "Credits\n\nThe end.\n\nThank you for playing.";
        t[131] = "Retry";
        t[132] = "Back";
        t[133] = "The camel is out!";
        t[134] = "Time is up!";
        t[135] = "Try again?";
        t[136] = "Abort this shot and try again?";
        t[137] = "Aim";
        t[138] = "Look";
        t[139] = "Menu";
        t[140] = "Skip";
        t[141] = "Retry";
        t[142] = "Skip";
        t[143] = "Aim and fire!";
        t[144] = "Look around";
        t[145] = "Score";
        t[146] = "High score";
        t[147] = "New high score!";
        t[148] = "Mission";
        t[149] = "Completed!";
        t[150] = "All items: 1000 points";
        t[151] = "Time bonus";
        t[152] = "Rocket bonus";
        t[153] = "Circus items";
        t[154] = "Zoo items";
        t[155] = "Ghost house items";
        t[156] = "A new stage";
        t[157] = "is open!";
        t[158] = "Presenter: Welcome to the circus! Aim with the arrows, set the force with up and down, "
                + "and fire. Land the camel on the green target in the pit. Collect the yellow item on the way "
                + "for a gold star. Wherever the camel stops, the next shot starts from there. Mind the gap "
                + "in the floor: a camel that falls out must start again. A hard landing charges the rocket: "
                + "press an arrow in flight to fire it, and the camel jumps that way. The fuller the rocket "
                + "at the end, the bigger the rocket bonus. Use the right soft key to look around the stage "
                + "before you shoot. Good luck!";
        t[159] = "Presenter: Land the camel on the target before the time runs out, and collect the item.";
        t[160] = "Presenter: No rocket this time! Land the camel on the target before the time runs out.";
        for (int i = 0; i < t.length; i++) {
            if (t[i] == null) {
                t[i] = "";
            }
        }
    }
    // Credits (b0 at 5382): for each of the 36 states two texts shown together; -1 shows none.
    static final int[] CREDITS_PAGES = {0, 5, 10, 15, 22, 26, 34};
    static final int CREDITS_EMPTY = 111, CREDITS_END = 109;

    // ---- Sounds "s": 9 silent WAV clips in groups intro {0}, menu {1}, game {2..8} ----
    static final int[] SOUND_GROUP_FIRST = {0, 1, 2}, SOUND_GROUP_COUNT = {1, 1, 7};
    static final int WAV = 3;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        // Images, by group, and each image id's first slot.
        int[] slotOfImage = new int[398];
        int[] groupStart = new int[9];
        int slot = 0;
        for (int g = 0; g < 8; g++) {
            groupStart[g] = slot;
            Out out = new Out();
            for (int[] row : IMAGES) {
                if (row[5] != g) {
                    continue;
                }
                for (int id = row[0]; id <= row[1]; id++) {
                    slotOfImage[id] = slot;
                    int colour = row[4] != 0 ? row[4] : tileColour(id - tilesetFirst(g));
                    out.writeShort(row[2]);
                    out.writeShort(row[3]);
                    out.writeByte(0);
                    for (int p = 0; p < row[2] * row[3]; p++) {
                        out.writeByte(colour);
                    }
                    out.writeByte(row.length - 6);
                    for (int k = 6; k < row.length; k++) {
                        out.writeByte(row[k]);
                    }
                    slot += 1 + row.length - 6;
                }
            }
            out.save(dir, "g" + g);
        }
        groupStart[8] = slot;

        Out palette = new Out();
        palette.writeByte(1);
        palette.writeByte(PALETTE.length);
        for (int i = 1; i < PALETTE.length; i++) {
            int c = PALETTE[i];
            palette.writeShort(((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | ((c >> 3) & 0x1F));
        }
        palette.save(dir, "p");

        // Texts.
        Out texts = new Out();
        int[] textOffset = new int[4];
        for (int g = 0; g < 4; g++) {
            textOffset[g] = texts.size();
            for (int i = TEXT_GROUPS[g]; i < TEXT_GROUPS[g + 1]; i++) {
                texts.writeUTF(TEXTS[i]);
            }
        }
        texts.save(dir, "l");

        // Sounds.
        Out sounds = new Out();
        byte[] clip = silentWav();
        int[] soundOffset = new int[9];
        for (int s = 0; s < 9; s++) {
            soundOffset[s] = sounds.size();
            sounds.write(clip);
        }
        sounds.save(dir, "s");

        // b0: tiles, camel, cannon, credits lookup.
        Out b0 = new Out();
        for (int[] tile : TILES) {
            for (int v : tile) {
                b0.writeShort(v);
            }
        }
        for (int[] limb : LIMBS) {
            for (int k = 0; k < 18; k++) {
                b0.writeInt(k < limb.length ? limb[k] : 0);
            }
        }
        for (int k = 0; k < 64; k++) {
            b0.writeInt(k < 16 ? HEAD_OFFSET : k < 48 ? LEG_OFFSET : RIDER_OFFSET);
        }
        b0.writeByte(2);
        b0.writeByte(5);
        for (int v : CANNON_POINTS) {
            b0.writeByte(v);
        }
        for (int c : CANNON_COLOURS) {
            b0.writeInt(c);
        }
        b0.padTo(5382);
        for (int state = 0; state < 36; state++) {
            int text = -1;
            for (int p = 0; p < CREDITS_PAGES.length; p++) {
                if (CREDITS_PAGES[p] == state) {
                    text = 102 + p;
                }
            }
            if (state == 35) {
                text = CREDITS_END;
            }
            b0.writeInt(text);
            b0.writeInt(CREDITS_EMPTY);
        }
        b0.save(dir, "b0");

        // b1: the level, the credits' stage, the two scripts and the level's objects.
        Out b1 = new Out();
        int[][] resources = new int[6][];
        resources[0] = b1.section(1, level());
        resources[5] = b1.section(1, creditsStage());
        resources[1] = b1.section(1, ints(TUTORIAL));
        resources[2] = b1.section(1, ints(STANDARD));
        resources[3] = b1.section(1, ints(NO_ROCKET));
        int[] objects = b1.section(1, objects());
        b1.save(dir, "b1");

        // b4: level data, 3 arenas x 6 stages x 18 ints.
        Out b4 = new Out();
        for (int a = 0; a < 3; a++) {
            for (int s = 0; s < 6; s++) {
                int[] stage = new int[18];
                if (s < STARS_NEEDED[a].length) {
                    stage[0] = 0;
                    stage[1] = MISSIONS;
                    stage[2] = STARS_NEEDED[a][s];
                    for (int m = 0; m < MISSIONS; m++) {
                        stage[3 + m * 3] = a == 0 && s == 0 ? 1 : m % 2 == 0 ? 2 : 3;
                        stage[4 + m * 3] = 0;
                        stage[5 + m * 3] = TARGET_SCORE;
                    }
                }
                for (int v : stage) {
                    b4.writeInt(v);
                }
            }
        }
        b4.save(dir, "b4");

        // i: sound types, then the short table, then the int table.
        Out index = new Out();
        for (int s = 0; s < 9; s++) {
            index.writeByte(WAV);
        }
        short[] t2 = new short[891];
        for (int k = 0; k < KEYS.length; k++) {
            t2[k] = (short) (KEYS[k] + 30);
        }
        for (int g = 0; g < 5; g++) {
            t2[30 + g] = (short) TEXT_GROUPS[g];
        }
        for (int g = 0; g < 9; g++) {
            t2[35 + g] = (short) groupStart[g];
        }
        for (int id = 0; id < 398; id++) {
            t2[44 + id] = (short) slotOfImage[id];
        }
        for (int g = 0; g < 3; g++) {
            t2[442 + g] = (short) SOUND_GROUP_COUNT[g];
            t2[445 + g] = (short) SOUND_GROUP_FIRST[g];
        }
        for (int s = 0; s < 9; s++) {
            t2[448 + s] = (short) s;
        }
        t2[457] = (short) objects[0];
        int pos = 0;
        for (int[] menu : MENUS) {
            t2[721 + menu[0]] = (short) pos;
            t2[613 + pos++] = (short) menu[1];
            t2[613 + pos++] = (short) menu[2];
            t2[613 + pos++] = (short) (menu.length - 3);
            for (int k = 3; k < menu.length; k++) {
                t2[613 + pos++] = (short) menu[k];
            }
        }
        if (pos != 108) {
            throw new IllegalStateException("menu records take " + pos + " of 108 shorts");
        }
        for (int e = 0; e < ELEMENTS.length; e++) {
            for (int k = 0; k < 4; k++) {
                t2[743 + e * 4 + k] = (short) ELEMENTS[e][k];
            }
        }
        for (short v : t2) {
            index.writeShort(v);
        }
        int[] t3 = new int[646];
        System.arraycopy(textOffset, 0, t3, 0, 4);
        for (int s = 0; s < 9; s++) {
            t3[4 + s] = soundOffset[s];
            t3[13 + s] = clip.length;
        }
        t3[22] = objects[1];
        for (int r = 0; r < resources.length; r++) {
            if (resources[r] != null) {
                System.arraycopy(resources[r], 0, t3, 178 + r * 3, 3);
            }
        }
        for (int v : t3) {
            index.writeInt(v);
        }
        index.save(dir, "i");

        if (slot != 517) {
            throw new IllegalStateException("images take " + slot + " of 517 slots");
        }
    }

    static int tilesetFirst(int group) {
        return group == 5 ? 93 : group == 6 ? 198 : group == 7 ? 299 : 0;
    }

    /** The level's map: cells as shorts, then width and height. Objects stay empty cells here. */
    static byte[] level() throws IOException {
        Out out = new Out();
        for (String row : LEVEL) {
            for (char c : row.toCharArray()) {
                out.writeShort(c == '#' ? SOLID : 0);
            }
        }
        out.writeShort(LEVEL[0].length());
        out.writeShort(LEVEL.length);
        return out.toByteArray();
    }

    static byte[] creditsStage() throws IOException {
        Out out = new Out();
        for (int y = 0; y < CREDITS_HEIGHT; y++) {
            for (int x = 0; x < CREDITS_WIDTH; x++) {
                boolean wall = x == 0 || x == CREDITS_WIDTH - 1 || y == CREDITS_HEIGHT - 1;
                out.writeShort(wall ? SOLID : 0);
            }
        }
        out.writeShort(CREDITS_WIDTH);
        out.writeShort(CREDITS_HEIGHT);
        return out.toByteArray();
    }

    /** Start position in world pixels, then each object as (cell delta, group, tile). */
    static byte[] objects() throws IOException {
        Out cells = new Out();
        int width = LEVEL[0].length(), count = 0, last = -1, startX = 0, startY = 0;
        for (int y = 0; y < LEVEL.length; y++) {
            for (int x = 0; x < width; x++) {
                char c = LEVEL[y].charAt(x);
                if (c == 'S') {
                    startX = x * 16;
                    startY = y * 16;
                }
                if (c != 'T' && c != 'C') {
                    continue;
                }
                int index = y * width + x, delta = index - last - 1;
                if (delta < 128) {
                    cells.writeByte(delta);
                } else {
                    cells.writeByte(0x80 | delta >> 8);
                    cells.writeByte(delta);
                }
                cells.writeByte(c == 'T' ? 2 : 1);
                cells.writeByte(c == 'T' ? TARGET : ITEM);
                last = index;
                count++;
            }
        }
        Out out = new Out();
        out.writeShort(startX);
        out.writeShort(startY);
        out.writeShort(count);
        out.write(cells.toByteArray());
        return out.toByteArray();
    }

    static byte[] ints(int[] values) throws IOException {
        Out out = new Out();
        for (int v : values) {
            out.writeInt(v);
        }
        return out.toByteArray();
    }

    static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    /** 100 ms of silence: 8 kHz, 8-bit mono PCM. */
    static byte[] silentWav() throws IOException {
        int samples = 800;
        Out out = new Out();
        out.write("RIFF".getBytes("US-ASCII"));
        out.writeIntLE(36 + samples);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        out.writeIntLE(16);
        out.writeShortLE(1);
        out.writeShortLE(1);
        out.writeIntLE(8000);
        out.writeIntLE(8000);
        out.writeShortLE(1);
        out.writeShortLE(8);
        out.write("data".getBytes("US-ASCII"));
        out.writeIntLE(samples);
        for (int i = 0; i < samples; i++) {
            out.writeByte(0x80);
        }
        return out.toByteArray();
    }

    /** A big-endian file being built. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void padTo(int length) throws IOException {
            while (size() < length) {
                writeByte(0);
            }
        }

        void writeIntLE(int v) throws IOException {
            writeShortLE(v);
            writeShortLE(v >>> 16);
        }

        void writeShortLE(int v) throws IOException {
            writeByte(v);
            writeByte(v >>> 8);
        }

        /** Appends data and returns its (file number, offset, length). */
        int[] section(int file, byte[] data) throws IOException {
            int[] place = {file, size(), data.length};
            write(data);
            return place;
        }

        void save(File dir, String name) throws IOException {
            try (FileOutputStream file = new FileOutputStream(new File(dir, name))) {
                file.write(toByteArray());
            }
        }
    }
}
