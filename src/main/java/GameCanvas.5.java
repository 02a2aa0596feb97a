/*
 * Runs the word-coded level scripts, the map objects they drive, tile animation and a fixed pool
 * of particles for the game canvas. loadLevelScript reads script words into cellTable and object
 * records into cellFlags, then scanScriptLabels binds each object's trigger entry points.
 * resetLevelState restores object state and runs the startup script, and runSpriteTriggers later
 * runs an object's triggers through executeScript. readScriptValue and storeScriptValue share tag
 * bits that select literals, objects, groups, locals, global registers and playerState. Spawn
 * methods fill one particle array as a ring, updateParticles moves it and drawParticles2 draws it
 * relative to the camera.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static boolean hasLoaded;
    public static boolean isRunning;
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    public static int[] frameTimes = new int[4];

    public static Graphics graphics;

    public static int hintCount;
    /**
     * Script locals: seven ints addressed by tag 0x2000000 plus index, cleared by resetLevelState.
     */
    public static int[] itemTable;
    public static int camPosX;
    public static int scrollLimit;
    public static int camPosY;
    public static int accumulatedMs;
    public static int animFrame;
    /**
     * Number of map objects loaded; cellFlags holds ten ints for each of them.
     */
    public static int cursorStep;

    public static int mapTop;

    public static int dialogIndex;
    public static boolean hintShown;

    /**
     * Added to a falling particle's vy every tick, and also the smallest upward speed a particle
     * keeps after bouncing.
     */
    public static int baseSpeed;
    public static int angleFixed;
    public static int lastSpawn;
    public static boolean flash;
    public static short defaultSprite;


    public static short[][] palettes;
    public static DataInputStream dataStream;
    public static int playTime;
    /**
     * Bytes of the PNG transparency chunk type tag.
     */
    public static final byte[] chunkTypeTRNS = "tRNS".getBytes();
    public static int mapLeft;
    public static int clipWidth;
    public static int currentLevel = -1;




    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipHeight;

    public static byte[] chunkBuffer;
    public static byte[] options;
    public static int[] offsetTable;
    public static short[] frameTable;
    // Animation
    public static int animPhase2;
    public static int frameDelta2;


    public static int flagBits;
    public static byte defaultVolume;
    public static String[] texts = new String[275];

    public static int hintTimer;
    public static int gameState;
    public static int[] playerState;

    public static int ammoCount;
    public static int bonusScore;
    public static int bgIndex;

    public static boolean[] keyStates = new boolean[110];
    public static int dashCount;
    public static boolean[] keyPressedFlags = new boolean[20];
    public static int bestScore;
    public static int cameraX2;
    public static int cameraY2;
    public static int ammoLeft;
    public static int keysCollected;
    public static int currentState;
    public static int enemyCount;
    /**
     * Animation clock: op 9 stamps it as a start tick, currentTileFrame measures elapsed ticks
     * against it, and resetPlayerFlags copies it to lastSpawn.
     */
    public static int dragX;
    public static int elapsedFrames;
    /**
     * Map width in cells; a cell index modulo this gives its column and divided by it gives its
     * row.
     */
    public static int mapCols;
    public static short[] tileAttributes;
    public static int coinCount;
    public static short[] cellData;
    /**
     * Object whose trigger is running, or -1 for the startup script; operand -1 resolves to it.
     */
    public static int currentSprite;
    /**
     * Group id of the running object; operand -2 resolves to it, and it keeps its old value while
     * the startup script runs.
     */
    public static int resetStep;
    public static int deaths;
    /**
     * True while the startup script runs, which stops ops 6 and 16 from spawning dust.
     */
    public static boolean loadingScript;
    public static int[] particleTable;
    public static int particleIndex;
    public static int approachSpeed;
    public static int slideFlag;
    public static short[] neighborCells;
    public static int savedVX;
    public static int savedVY;
    public static int flagBits2;


/**
 * Walks the label entries that start after scriptOffset(-4) and stops at a -3 or -5 word. Each
 * entry is a kind word, a target word and a body ending in -6. Kind 3 records the target word's
 * position in labelPos. Kind 1 sets trigger slot 0 of object target-0x4000000. Any other kind sets
 * slot 1 of every object whose group id equals target-0x8000000. Both store the word after the
 * target, so group ids must already be loaded.
 */
private static void scanScriptLabels() {
    int i = scriptOffset(-4) + 1;
    while (cellTable[i] != -3 && cellTable[i] != -5) {
        int j;
        int op = cellTable[i];
        i++;
        if (op == 3) {
            labelPos = i;
        } else if (op == 1) {
            cellFlags[(cellTable[i] - 0x4000000) * 10] = i + 1;
        } else {
            for (j = 0; j < cursorStep; j++) {
                if (cellFlags[j * 10 + 2] == cellTable[i] - 0x8000000) {
                    cellFlags[j * 10 + 1] = i + 1;
                }
            }
        }
        // Steps over the entry body to its -6 terminator, and the next increment moves to the
        // following entry.
        while (cellTable[i] != -6) {
            i++;
        }
        i++;
    }
}

    public static int cursor;

    public static int continueFlag;

    public static int labelPos;
    public static short[] mapCells;

private static void loadLevelScript() {
    int i;
    // Each level has three words at world*108+stage*18+level*3+3; for world 1, stage 2, level 0
    // that is 147. The first word selects a triple in offsetTable from 176 onward that locates the
    // script, and the next word names the chunk holding the object records.
    cellTable = loadInts(
            offsetTable[176 + levelData[world * 108 + stage * 18 + 3 + level * 3] * 3],
            offsetTable[176 + (levelData[world * 108 + stage * 18 + 3 + level * 3] * 3 + 1)],
            offsetTable[176 + (levelData[world * 108 + stage * 18 + 3 + level * 3] * 3 + 2)],
            null);
    for (i = 0; i < 14; i++) {
        playerState[i] = 0;
    }
    openLevelChunk(levelData[world * 108 + stage * 18 + 3 + level * 3 + 1]);
    try {
        // Spawn coordinates become 10-bit fixed point, so 40 becomes 40960.
        playerState[6] = ((dataStream.readShort() << 10));
        playerState[7] = ((dataStream.readShort() << 10));
        cursorStep = dataStream.readShort();
        cellFlags = new int[cursorStep * 10];
        int cellPos = -1;
        for (int j = 0; j < cursorStep; j++) {
            int val;
            // Cell offsets are delta-coded: one byte, or two when the high bit is set
            if ((val = dataStream.readByte()) < 0) {
                val = ((val & 127) << 8) + (dataStream.readByte() & 255);
            }
            // cellPos starts at -1, so a first delta of 0 lands on cell 0 and a following delta of
            // 3 lands on cell 4. Bytes 0x81 then 0x02 decode to 258.
            cellPos += val + 1;
            // Keeps bit 15 of the map cell and replaces the low bits with the 0x4000 object flag
            // plus the object index, which runSpriteTriggers decodes.
            mapCells[cellPos] &= -32768;
            mapCells[cellPos] |= (short) (16384 + j);
            cellFlags[j * 10 + 2] = dataStream.readByte();
            cellFlags[j * 10 + 5] = dataStream.readByte();
            // Slot 8 keeps the starting tile so that resetLevelState can restore slot 5.
            cellFlags[j * 10 + 8] = cellFlags[j * 10 + 5];
            cellFlags[j * 10 + 9] = cellPos;
        }
    } catch (Exception ignored1) {
    }
    // If a read fails, the remaining records stay zero and loading continues from here.
    closeStream();
    itemTable = new int[7];
    // labelPos stays -1 when the script has no kind-3 entry.
    labelPos = -1;
    scanScriptLabels();
    continueFlag = scriptOffset(-5);
    playerState[0] = playerState[6];
    playerState[1] = playerState[7];
}

    public static boolean gameOver;
    public static int[] levelData;
/**
 * After this call, executeScript and the other script methods need loadLevelScript to run again.
 */
private static void releaseScriptData() {
    cellTable = null;
    cellFlags = null;
    itemTable = null;
}

/**
 * Can be run again to restart a level, because it rebuilds every object from its stored starting
 * tile rather than from its current state.
 */
private static void resetLevelState() {
    int tileOff;
    loadingScript = true;
    int i;
    for (i = 0; i < 7; i++) {
        itemTable[i] = 0;
    }
    for (i = 0; i < cursorStep; i++) {
        cellFlags[i * 10 + 3] = 256;
        cellFlags[i * 10 + 4] = 1;
        cellFlags[i * 10 + 5] = cellFlags[i * 10 + 8];
        cellFlags[i * 10 + 7] = 0;
        int mode = 0;
        // Tiles use four attribute shorts each, so tile 5 starts at 20. An attribute word of
        // 0x0104 gives four frames and high byte 1, which selects mode 4 (ping-pong). A frame
        // count of 0 or 1 leaves mode 0, a static tile.
        tileOff = cellFlags[i * 10 + 8] << 2;
        if ((tileAttributes[tileOff + 1] & 255) > 1) {
            switch (tileAttributes[tileOff + 1] >> 8) {
                case 0:
                    mode = 3;
                    break;
                case 1:
                    mode = 4;
                    break;
            }
        }
        // The start tick is zero, so looping tiles animate from the start of the clock.
        cellFlags[i * 10 + 6] = mode << 24;
    }
    deaths = 0;
    hintCount = -1;
    playerState[13] = 0;
    playerState[6] = playerState[6];
    playerState[7] = playerState[7];
    playerState[10] = 0;
    playerState[12] = 0;
    flagBits = 31;
    setCameraTarget(playerState[6], playerState[7], true);
    // Runs the startup script with no current object, so object-relative operands must not be used
    // in it.
    executeScript(scriptOffset(-3), -1);
    loadingScript = false;
    flash = false;
}

    public static int world;
    public static int stage;
    public static int level;
/**
 * Takes a map cell value. Only cells carrying the 0x4000 flag hold an object, and the low 13 bits
 * give its index, so 0x4005 is object 5. Trigger slot 0 runs before slot 1, and a slot holding
 * zero has no trigger.
 */
private static void runSpriteTriggers(int cellIndex) {
    if ((cellIndex & 0x4000) != 0) {
        int id = cellIndex & 0x1FFF;
        int p;
        if ((p = cellFlags[id * 10]) != 0) {
            executeScript(p, id);
        }
        if ((p = cellFlags[id * 10 + 1]) != 0) {
            executeScript(p, id);
        }
    }
}

// Per-object record in cellFlags (10 ints each):
// j*10 + 0: script offset of the first trigger
// j*10 + 1: script offset of the second trigger
// j*10 + 2: group id
// j*10 + 3: value set by script ops 5/6 (256 or 0)
// j*10 + 4: value set by script ops 7/8 (1 or 0)
// j*10 + 5: current tile
// j*10 + 6: animation mode << 24 | start tick
// j*10 + 7: script variable
// j*10 + 8: initial tile
// j*10 + 9: map cell index
private static void executeScript(int scriptPtr, int currentid) {
    // Interprets script words starting at scriptPtr, and resetStep takes the object's group id
    // when an object is given.
    currentSprite = currentid;
    if (currentid >= 0) {
        resetStep = cellFlags[currentSprite * 10 + 2];
    }
    // Execution stops at the end of the array, at an entry's -6 terminator or at -4.
    while (scriptPtr < cellTable.length && cellTable[scriptPtr] != -0x6 && cellTable[scriptPtr] != -0x4) {
        int i;
        int i2;
        int opcode = cellTable[scriptPtr];
        // The conditions are equality (-0xb), inequality (-0xc), greater (-0xe) and less (-0xd).
        // After both operands are read the pointer sits on the second one, so
        // cellTable[scriptPtr-2] is the opcode. skipConditionalBlock returns how far to jump.
        switch (cellTable[scriptPtr]) {
            case -0xd:
            case -0xc:
            case -0xb:
            case -0xe:
                int a = readScriptValue(cellTable[++scriptPtr]);
                int b = readScriptValue(cellTable[++scriptPtr]);
                scriptPtr += skipConditionalBlock(scriptPtr, a, b, cellTable[scriptPtr - 2]);
                break;
            // Reaching an else or else-if marker means the branch that ran has finished, so the
            // pointer skips to the block's -7 end and the final increment steps past it.
            case -0x9:
            case -0x8:
                scriptPtr = findScriptEnd(scriptPtr, false);
                break;
            case 0x1:
                int dest = cellTable[++scriptPtr];
                int sourceVal = readScriptValue(cellTable[++scriptPtr]);
                storeScriptValue(dest, sourceVal);
                break;
            case 0x2:
                scriptPtr++;
                // Increments the operand in place: it is read and written through the same
                // reference.
                storeScriptValue(cellTable[scriptPtr], readScriptValue(cellTable[scriptPtr]) + 1);
                break;
            case 0x3:
                int a2 = readScriptValue(cellTable[++scriptPtr]);
                int b2 = readScriptValue(cellTable[++scriptPtr]);
                scriptPtr++;
                // Stores the sum of the first two operands in the place named by the third.
                storeScriptValue(cellTable[scriptPtr], a2 + b2);
                break;
            case 0x4:
                int ref4 = cellTable[++scriptPtr];
                int val4 = readScriptValue(cellTable[++scriptPtr]);
                // Both -1 and -2 have every bit set and pass the group tag test. The second clause
                // sends -1 to the single-object path, while -2 (the current group) updates every
                // object that shares the group id.
                if ((ref4 & 0x8000000) != 0 && (ref4 != -0x1 || ref4 == -0x2)) {
                    int spriteId4 = resolveSpriteId(ref4);
                    for (i2 = 0; i2 < cursorStep; i2++) {
                        if (cellFlags[i2 * 10 + 2] == spriteId4) {
                            cellFlags[i2 * 10 + 5] = val4;
                        }
                    }
                } else {
                    cellFlags[spriteIndexOf(ref4) * 10 + 5] = val4;
                }
                break;
            // Adds 250 to playerState[10] and counts in playerState[12]. When that count reaches
            // the value in deaths it stamps dashCount, then falls into the shared code, where
            // opcode 16 clears slots 3 and 4.
            case 0x10:
                playerState[10] += 250;
                playerState[12]++;
                if (playerState[12] >= deaths) {
                    dashCount = playTime;
                }
                setCamera(250, playerState[0], playerState[1]);
                // falls through to hide the target objects
            case 0x5:
            case 0x6:
            case 0x7:
            case 0x8:
                int field = 0;
                int setVal = 0;
                if (opcode == 5 || opcode == 6) {
                    field = 3;
                    if (opcode == 5) {
                        setVal = 256;
                    } else if (opcode == 6) {
                        setVal = 0;
                    }
                } else if (opcode == 7 || opcode == 8) {
                    field = 4;
                    if (opcode == 7) {
                        setVal = 1;
                    } else if (opcode == 8) {
                        setVal = 0;
                    }
                }
                int ref5 = cellTable[++scriptPtr];
                if ((ref5 & 0x8000000) != 0 && (ref5 != -0x1 || ref5 == -0x2)) {
                    int spriteId5 = resolveSpriteId(ref5);
                    for (int j = 0; j < cursorStep; j++) {
                        if (cellFlags[j * 10 + 2] == spriteId5) {
                            int mapIdx;
                            if (opcode == 16) {
                                cellFlags[j * 10 + 4] = 0;
                                cellFlags[j * 10 + 3] = 0;
                            } else {
                                cellFlags[j * 10 + field] = setVal;
                            }
                            // Dust appears at the object's cell in fixed point. With 10 columns,
                            // cell 37 is column 7, row 3, giving (112<<10, 48<<10).
                            if ((opcode == 16 || opcode == 6) && !loadingScript) {
                                spawnDustBurst((cellFlags[j * 10 + 9] % mapCols) * 16 << 10, ((mapIdx = cellFlags[j * 10 + 9])) / mapCols * 16 << 10);
                            }
                        }
                    }
                } else {
                    if (((opcode) == 16)) {
                        cellFlags[spriteIndexOf(ref5) * 10 + 4] = 0;
                        cellFlags[spriteIndexOf(ref5) * 10 + 3] = 0;
                    } else {
                        cellFlags[spriteIndexOf(ref5) * 10 + field] = setVal;
                    }
                    if ((opcode == 16 || opcode == 6) && !loadingScript) {
                        spawnDustBurst((cellFlags[spriteIndexOf(ref5) * 10 + 9] % mapCols) * 16 << 10, ((i = cellFlags[spriteIndexOf(ref5) * 10 + 9])) / mapCols * 16 << 10);
                    }
                }
                break;
            case 0x9:
                int animId = cellTable[++scriptPtr];
                int ref9 = cellTable[++scriptPtr];
                if ((ref9 & 0x8000000) != 0 && (ref9 != -0x1 || ref9 == -0x2)) {
                    int spriteId9 = resolveSpriteId(ref9);
                    for (int j2 = 0; j2 < cursorStep; j2++) {
                        if (cellFlags[j2 * 10 + 2] == spriteId9) {
                            // The mode goes in the top byte and the current dragX in the low 24
                            // bits, so currentTileFrame counts frames from this moment.
                            cellFlags[j2 * 10 + 6] = (animId << 24) | dragX;
                        }
                    }
                } else {
                    int idx = spriteIndexOf(ref9);
                    cellFlags[idx * 10 + 6] = (animId << 24) | dragX;
                }
                break;
            case 0xa:
                setState(20);
                break;
            case 0xb:
                playerState[13] |= 2;
                dashCount = playTime;
                break;
            case 0xc:
                setState(21);
                break;
            // The dialog ops differ only in the second argument passed to showDialog: -2 for 0xd,
            // 22 for 0xe and -1 for 0x11. Op 0x12 also sets hintShown before falling into 0x11.
            case 0xd:
                int msgId13 = cellTable[++scriptPtr];
                showDialog(texts[msgId13], -2);
                break;
            case 0xe:
                int msgId = cellTable[++scriptPtr];
                showDialog(texts[msgId], 22);
                break;
            case 0xf:
                resetPlayerFlags();
                break;
            case 0x12:
                hintShown = true;
            case 0x11:
                int msgId11 = cellTable[++scriptPtr];
                showDialog(texts[msgId11], -1);
                break;
            case 0x13:
                setState(cellTable[++scriptPtr]);
                break;
            // For world 1, stage 2, level 3 the byte index is 3+30+10+3=46, the same byte that
            // register 20 reads.
            case 0x14:
                // options holds 30 bytes per world and 5 per column, after a 3-byte header.
                options[3 + world * 6 * 5 + stage * 5 + level] = (byte) cellTable[++scriptPtr];
                break;
            case 0x15:
                // Ends the whole script run at once, not just the current entry.
                return;
            case 0x16:
                int varIdx = cellTable[++scriptPtr];
                storeScriptValue(varIdx, readScriptValue(varIdx) - 1);
                break;
        }
        // Opcodes that match no case are stepped over as a single word.
        scriptPtr++;
    }
}

// Writes a value to a script destination: local, global register or player register
private static void storeScriptValue(int ref, int val) {
    // Callers pass val already decoded, so every register receives it as it is.
    if ((ref & 33554432) != 0) {
        // The index is the reference minus the local tag, 0 to 6.
        itemTable[ref - 33554432] = val;
    } else if ((ref & 268435456) != 0) {
        // Global ids are the low 24 bits; ids with no branch here are ignored.
        int rawRef = ref &= 16777215;
        if (rawRef == 12) {
            deaths = val;
        } else if (rawRef == 14) {
            flagBits = val;
        } else if (rawRef == 19) {
            // Stored scaled by 40 and read back divided by 40, so writing 3 stores 120 and reads
            // as 3.
            hintCount = val * 40;
        } else if (rawRef == 13) {
            // 0 selects 0xe100, 1 selects 0xb400, and any other value selects 0x8700.
            angleFixed = val == 0 ? 0xe100 : (val == 1 ? 0xb400 : 0x8700);
        } else if (rawRef == 23) {
            defaultSprite = (short) val;
        } else if (rawRef == 22) {
            // Slot 7 of the running object, so this needs a current object.
            cellFlags[currentSprite * 10 + 7] = val;
        }
    } else if ((ref & 1073741824) != 0) {
        // Low 12 bits minus 100 give the index, so 0x40000000|106 writes playerState[6]; only 100
        // to 113 fall inside the fourteen entries that loadLevelScript clears.
        playerState[(ref & 4095) - 100] = val;
    }
}

// Decodes a script operand: literal, object index, group id, local, global or player register
private static int readScriptValue(int ref) {
    // Plain literals are the non-negative values below the local tag and are returned unchanged.
    if (ref >= 0 && ref < 33554432) {
        return ref;
    }
    // Tags are tested in this order and the first match wins. -1 and -2 are accepted explicitly
    // because, as negatives, they carry every tag bit.
    if ((ref & 67108864) != 0 || (ref == -1)) {
        return spriteIndexOf(ref);
    }
    if ((ref & 134217728) != 0 || ref == -2) {
        return resolveSpriteId(ref);
    }
    if ((ref & 33554432) != 0) {
        return itemTable[ref - 33554432];
    }
    if ((ref & 268435456) != 0) {
        int nRef;
        if ((nRef = ref & 16777215) == 12) {
            return deaths;
        }
        if (nRef == 5) {
            // Reported negated.
            return -approachSpeed;
        }
        if (nRef == 6) {
            return gameOver ? 1 : 0;
        }
        if (nRef == 7) {
            return slideFlag;
        }
        if (nRef == 10) {
            return currentState;
        }
        if (nRef == 14) {
            return flagBits;
        }
        if (nRef == 15) {
            return enemyCount;
        }
        if (nRef == 16) {
            return ammoLeft;
        }
        if (nRef == 17) {
            return coinCount;
        }
        if (nRef == 18) {
            return keysCollected;
        }
        if (nRef == 19) {
            return hintCount / 40;
        }
        if (nRef == 20) {
            return options[3 + world * 6 * 5 + stage * 5 + level];
        }
        if (nRef == 21) {
            // Converts frames using the factor 1000/40, so 80 frames read as 2000.
            return elapsedFrames * 1000 / 40;
        }
        if (nRef == 22) {
            return cellFlags[currentSprite * 10 + 7];
        }
        if (nRef == 8 || nRef == 9) {
            // Ids 8 and 9 give the same answer: 2 when isHazardNearby holds, else -10.
            return isHazardNearby() ? 2 : -10;
        }
    } else if ((ref & 1073741824) != 0) {
        return playerState[(ref & 4095) - 100];
    }
    // Any reference that matches no tag, and any unlisted global id, reads as 0.
    return 0;
}

private static int findScriptEnd(int startIndex, boolean elseLevelOnly) {
    // s is the nesting depth: each condition opcode opens a block and -7 closes one. At depth 0
    // the scan stops at -7, or also at -8 or -9 when elseLevelOnly is set. A marker is tested
    // before the depth is raised, and the scan returns cellTable.length when nothing matches.
    int i = startIndex;
    int s = 0;
    while (i < cellTable.length) {
        if (s != 0) {
            if (cellTable[i] == -0x7) {
                s--;
            }
        } else if (elseLevelOnly ? (cellTable[i] == -0x7 || cellTable[i] == -0x8 || cellTable[i] == -0x9) : (cellTable[i] == -0x7)) {
            return i;
        }
        if (cellTable[i] == -0xb || cellTable[i] == -0xc || cellTable[i] == -0xe || cellTable[i] == -0xd) {
            s++;
        }
        i++;
    }
    return i;
}

private static int skipConditionalBlock(int startIndex, int leftVal, int rightVal, int condOp) {
    int cmpOp;
    boolean conditionTrue;
    int i = startIndex;
    // Returns the offset from startIndex where the caller's pointer should rest before its
    // increment. A true condition gives 0, so the body runs next. A false one jumps to the next
    // marker at the same depth.
    if (!(conditionTrue = evaluateCondition(leftVal, rightVal, condOp))) {
        int elseIndex;
        // With no marker left, the jump reaches the array end and the script loop stops.
        if ((elseIndex = findScriptEnd(i, true)) >= cellTable.length) {
            return elseIndex - startIndex;
        }
        if (cellTable[elseIndex] == -0x9) {
            // A plain else becomes an always-true 0==0 test. The recursion returns 0, so the
            // pointer rests on -9 and the caller steps into the else body.
            rightVal = 0;
            leftVal = 0;
            cmpOp = -0xb;
        } else if (cellTable[elseIndex] != -0x8) {
            // Here the marker is -7: the pointer rests on it and the caller's increment steps past
            // the block.
            return (cellTable[elseIndex] != -0x7) ? (elseIndex - startIndex) : (elseIndex - startIndex);
        } else {
            // An else-if reads its own opcode and two operands, ending on the second operand as
            // executeScript does, then is tested recursively. A chain of false tests moves along
            // the markers one by one.
            cmpOp = cellTable[++elseIndex];
            leftVal = readScriptValue(cellTable[++elseIndex]);
            rightVal = readScriptValue(cellTable[++elseIndex]);
        }
        return elseIndex - startIndex + skipConditionalBlock(elseIndex, leftVal, rightVal, cmpOp);
    }
    return i - startIndex;
}

private static boolean evaluateCondition(int leftVal, int rightVal, int condOp) {
    if (condOp == -0xb && leftVal == rightVal) {
        return true;
    }
    if (condOp == -0xc && leftVal != rightVal) {
        return true;
    }
    if (condOp == -0xe && leftVal > rightVal) {
        return true;
    }
    // An unrecognised comparison opcode yields false.
    return condOp == -0xd && leftVal < rightVal;
}

private static int spriteIndexOf(int ref) {
    // -1 means the running object, a 0x4000000 tag is stripped to give an index, and anything else
    // gives -1.
    if (ref == -1) {
        return currentSprite;
    }
    if ((ref & 67108864) != 0) {
        return ref - 67108864;
    }
    return -1;
}

private static int resolveSpriteId(int ref) {
    // -2 means the running object's group, a 0x8000000 tag is stripped to give an id, and anything
    // else gives -1.
    if (ref == -2) {
        return resetStep;
    }
    if ((ref & 134217728) != 0) {
        return ref - 134217728;
    }
    return -1;
}
private static int currentTileFrame(int cellId) {
    // Uses the first three of the four attribute shorts for the current tile: base frame, frame
    // count in the low byte, and ticks per frame.
    int base = cellFlags[cellId * 10 + 5] << 2;
    int mode = cellFlags[cellId * 10 + 6] >> 24;
    if (mode == 0) {
        return tileAttributes[base];
    }
    int frameCount2 = tileAttributes[base + 1] & 255;
    short animSpeed = tileAttributes[base + 2];
    int frame = 0;
    if (frameCount2 > 1) {
        // Elapsed ticks divided by the frame duration, plus one. With start 100, dragX 130 and
        // duration 10 this gives 4. With one frame or none it stays 0.
        frame = (dragX - (cellFlags[cellId * 10 + 6] & 16777215)) / animSpeed + 1;
    }

    if (mode == 1) {
        // Mode 1 returns to frame 0 once past the last frame.
        if (frame >= frameCount2) {
            frame = 0;
        }
    } else if (mode == 2) {
        // Mode 2 holds the last frame.
        if (frame >= frameCount2) {
            frame = frameCount2 - 1;
        }
    } else if (mode == 3) {
        if (frameCount2 != 0) {
            frame %= frameCount2;
        }
    } else if (mode == 4) {
        // Ping-pong through the frames
        if (frameCount2 >= 3) {
            // With four frames the period is 6, so frames 0 to 5 map to 0, 1, 2, 3, 2, 1.
            if ((frame %= (frameCount2 - 1) * 2) >= frameCount2) {
                frame = (frameCount2 * 2) - 2 - frame;
            }
        } else if (frameCount2 > 0) {
            frame %= frameCount2;
        }
    } else if (mode == 5 && (frame = frameCount2 - frame + 1) < 0) {
        frame = 0;
    }

    return tileAttributes[base] + frame;
}

private static void allocateParticles() {
    // 220 slots of eight ints: x, y, vx and vy in 10-bit fixed point, then type (0 marks a free
    // slot), life, gravity flag and colour.
    particleTable = new int[1760];
    clearParticles();
}

private static void freeParticles() {
    particleTable = null;
}

private static void clearParticles() {
    int i = 0;
    while (i < 1760) {
        particleTable[i] = 0;
        i++;
    }
    particleIndex = 0;
}

private static void updateParticles() {
    for (int i = 0; i < 220; i++) {
        if (particleTable[i * 8 + 4] > 0) {
            particleTable[i * 8] = particleTable[i * 8] + particleTable[i * 8 + 2];
            particleTable[i * 8 + 1] = particleTable[i * 8 + 1] + particleTable[i * 8 + 3];
            if (particleTable[i * 8 + 6] != 0) {
                // Only gravity flag 1 bounces. A reversed, halved speed of 1000 becomes -500, but
                // a speed of 50 gives -25 and is raised to -baseSpeed, so a bounce always moves up
                // by at least baseSpeed.
                if (particleTable[i * 8 + 6] == 1 && isSolidAt((particleTable[i * 8]), (particleTable[i * 8 + 1]))) {
                    int newVy = -particleTable[i * 8 + 3] >> 1;
                    if (-baseSpeed < newVy) {
                        newVy = -baseSpeed;
                    }
                    particleTable[i * 8 + 3] = newVy;
                    // A type-2 particle that bounces with under 450 life left is set to 0 and
                    // freed in this same update.
                    if (particleTable[i * 8 + 4] == 2 && particleTable[i * 8 + 5] < 450) {
                        particleTable[i * 8 + 5] = 0;
                    }
                }
                // Gravity is added after any bounce as well.
                particleTable[i * 8 + 3] = particleTable[i * 8 + 3] + baseSpeed;
            }
            particleTable[i * 8 + 5]--;
            if (particleTable[i * 8 + 5] < 0) {
                particleTable[i * 8 + 4] = 0;
            }
        }
    }
}

private static void spawnParticle(int x, int y, int vx, int vy, int type, int life, int gravity, int color) {
    particleTable[particleIndex * 8] = x;
    particleTable[particleIndex * 8 + 1] = y;
    particleTable[particleIndex * 8 + 2] = vx;
    particleTable[particleIndex * 8 + 3] = vy;
    particleTable[particleIndex * 8 + 4] = type;
    particleTable[particleIndex * 8 + 5] = life;
    particleTable[particleIndex * 8 + 6] = gravity;
    particleTable[particleIndex * 8 + 7] = color;
    // After slot 219 the index wraps to 0, so a new particle overwrites the oldest slot whether or
    // not it is still alive.
    particleIndex = (particleIndex + 1) % 220;
}

private static void spawnSparkBurst(int x, int y) {
    for (int i = 0; i < 3; i++) {
        // Each of the three particles is placed within 4 pixels (±4096) of the point, drifts -63
        // to 64 sideways, rises at 127 to 382 and lives 30 to 61 ticks, with no gravity.
        spawnParticle(x - 4096 + (randomInt() & 8191), y - 4096 + (randomInt() & 8191), -63 + (randomInt() & 127), -127 - (randomInt() & 255), 1, 30 + (randomInt() & 31), 0, 0);
    }
}

private static void spawnDustBurst(int x, int y) {
    for (int i = 0; i < 3; i++) {
        // The same spread as spawnSparkBurst, but each particle lives only 10 to 41 ticks.
        spawnParticle(x - 4096 + (randomInt() & 8191), y - 4096 + (randomInt() & 8191), -63 + (randomInt() & 127), -127 - (randomInt() & 255), 1, 10 + (randomInt() & 31), 0, 0);
    }
}

private static void spawnTrail(int x, int y, int vx, int vy) {
    // Red and green share a shade of 192 to 255 while blue stays 255. Life 500 with gravity flag 1
    // makes the bounce and the 450 cutoff in updateParticles apply.
    int shade = 255 - (randomInt() & 63);
    spawnParticle(x, y, vx, vy, 2, 500, 1, (shade << 16) | (shade << 8) | 255);
}

private static void spawnExplosion(int x, int y, int size1, int size2) {
    for (int i = 0; i < 4; i++) {
        // The four particles step along the velocity at eight times its size, with lives of 20,
        // 30, 40 and 50 for i = 0 to 3.
        spawnParticle(x + (i * size1 << 3) - 2048 + (randomInt() & 4095), y + (i * size2 << 3) - 2048 + (randomInt() & 4095), size1, size2, 3, 50 - (3 - i) * 50 / 5, 0, 0);
    }
}

private static void drawParticles2() {
    for (int i = 0; i < 220; i++) {
        if (particleTable[i * 8 + 4] > 0) {
            // World pixels minus the camera, centred in the area right of mapLeft. With mapLeft 0,
            // camera x at 100 pixels and a particle at 110, the screen x is 88+10=98.
            int dx = (particleTable[i * 8] * 16 / 16 >> 10) + mapLeft - (camPosX >> 10);
            int screenX2 = (176 - mapLeft) / 2 + dx;
            int dy = (particleTable[i * 8 + 1] * 16 / 16 >> 10) + mapTop - (camPosY >> 10);
            int screenY = (208 - mapTop) / 2 + dy;
            switch (particleTable[i * 8 + 4]) {
                case 4:
                    // Type 4 is drawn at raw world pixels, with no camera offset.
                    drawImage(34, particleTable[i * 8] >> 10, particleTable[i * 8 + 1] >> 10, 3, 0);
                    break;
                case 2:
                    // Draws a streak back along the velocity: vx is scaled by 8 and limited to
                    // ±2048 (2 pixels), while vy is used as it is.
                    int vx = particleTable[i * 8 + 2] << 3;
                    int vy = particleTable[i * 8 + 3];
                    if (vx > 2048) {
                        vx = 2048;
                    } else if (vx < -2048) {
                        vx = -2048;
                    }
                    int endX = (176 - mapLeft) / 2 + (((particleTable[i * 8] - vx) * 16 / 16 >> 10) + mapLeft - (camPosX >> 10));
                    int endY = (208 - mapTop) / 2 + (((particleTable[i * 8 + 1] - vy) * 16 / 16 >> 10) + mapTop - (camPosY >> 10));
                    graphics.setColor(particleTable[i * 8 + 7]);
                    graphics.drawLine(screenX2, screenY, endX, endY);
                    break;
                case 1:
                    // Adding i*6813 shifts each slot's phase so that neighbouring particles do not
                    // animate in step.
                    drawImage(3, screenX2, screenY, 3, animPhase2 + (i * 6813) >> 8 & 3);
                    break;
                case 3:
                    // Life picks the image: 50 left gives frame 2 and image 1, 20 left gives image
                    // 2, and under about 17 gives image 3.
                    int frame = particleTable[i * 8 + 5] * 3 / 50;
                    if (frame > 2) {
                        frame = 2;
                    }
                    if (frame < 0) {
                        frame = 0;
                    }
                    drawImage(3 - frame, screenX2, screenY, 3, animPhase2 + (i * 6813) >> 7 & 3);
            }
        }
    }
}

private static void resetPlayerFlags() {
    // Always sets flag value 4. If flag value 2 (set by op 0xb) is present, it is cleared and
    // three dust bursts of three particles each appear 36 pixels (36864) above the player.
    playerState[13] |= 4;
    if ((playerState[13] & 2) != 0) {
        playerState[13] &= -3;
        for (int i = 0; i < 3; i++) {
            spawnDustBurst(playerState[0], playerState[1] - 36864);
        }
    }
    savedVX = 0;
    // The stored velocity is reset to straight up, and lastSpawn records the current clock.
    savedVY = -5632;
    lastSpawn = dragX;
}

    public static int[] cellTable;
    public static int[] cellFlags;
private static void allocateTiles() {
    // Two 3x3 grids of shorts.
    cellData = new short[3 * 3];
    neighborCells = new short[3 * 3];
}

private static void releaseTiles() {
    cellData = null;
    neighborCells = null;
}
}
