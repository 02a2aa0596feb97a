import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
    public static int gametime;
    public static byte[] p_options;
    public static int[] p_indexTable3; // file index table
    public static DataInputStream p_currentFile;
    public static String[] p_allTexts = new String[274];
    public static Graphics p_activeGraphics;
    public static int[] sinTbl;
    public static int[] cosTbl;
    public static int tilemap_width;
    public static int tilemap_height;
    public static short[] tilemap_tiles;
    public static short[] tilemap_tilemap;
    public static int tilemapStartX;
    public static int tilemapStartY;
    public static int[] camelVariables;
    public static int[] camelAnimPositions;
    public static int[] camelLimbs;
    public static int camelUpdateCounter;
    public static int camelOldFx;
    public static int camelOldFy;
    public static int camelScoreItemX;
    public static int camelScoreItemY;
    public static int camelScoreItemSY;
    public static int camelScoreItem;
    public static int camelGotStarTime;
    public static byte[] cannon_data0;
    public static int[] cannon_data1;
    public static byte[] cannon_data2;
    public static boolean cannon_inited;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int[] missionData;
    public static int[] objectTable;
    public static int mission_numObjects;
    public static int missionLoopIndex;
    public static int missionStopIndex;
    public static int[] missionVariables;
    public static int mission_currentObject;
    public static int mission_currentGroup;
    public static int mission_maxCollectibles;
    public static boolean mission_isInitializing;
    public static int mission_timeLimit;
    public static int camelShootAngle;
    public static int scriptEnabledKeys;
    public static boolean gameNewHighScore;
    public static boolean commentaryDelayed;
    public static boolean debriefVisible;
    public static int myGametime;
    public static int myTimedelta;
    public static int stateTime;
    public static int gameState;
    public static int[] levelData;
    public static int currentArena;
    public static int currentStage;
    public static int currentMission;

    public static void camel_updateAnim(int fxPerSec, int fyPerSec, int fx, int fy) {
        if (camelUpdateCounter == 0) {
            camel_addForce(fx, fy, 0x9C4);
            int oldFx = camelOldFx;
            camelOldFx = fx;
            int oldFxDiff = oldFx - camelOldFx;
            int oldFy = camelOldFy;
            camelOldFy = fy;
            int oldFyDiff = oldFy - camelOldFy;
            camel_addForce(-oldFxDiff, -oldFyDiff, 0x15E);
        }
        camel_updateVel();
        camel_updateRider();
        camelUpdateCounter++;
        if (camelUpdateCounter == 4)
            camelUpdateCounter = 0;
        camelScoreItemY -= 1024;
        if (camelScoreItemSY - camelScoreItemY > 65536) {
            camelScoreItemY = -10240;
        }
    }

    public static void camel_paint(boolean isTileCollision, boolean drawRider) {
        int camelPixelX = ((240 - tilemapStartX) / 2) + (((camelVariables[0] * 22) / 16) >> 10) + tilemapStartX
                - (cameraX >> 10);
        int camelPixelY = ((299 - tilemapStartY) / 2) + (((camelVariables[1] * 22) / 16) >> 10) + tilemapStartY
                - (cameraY >> 10);
        if (isTileCollision) {
            camel_updatePos(camelPixelX, camelPixelY);
            camel_drawCamel(isTileCollision);
        } else {
            camel_drawCamel(isTileCollision);
            if (drawRider)
                camel_drawRider(camelLimbs[45], camelLimbs[46]);
            if (gameState == 12) {
            }
            if ((camelVariables[13] & 0x02) != 0) {
                if (mission_timeLimit != 0) {
                    int collectedStarAnimFrame;
                    int isPerfectRun;
                    int timeSinceStarCollection = gametime - camelGotStarTime;
                    // blinks for the first 2000 ms after the star was collected
                    collectedStarAnimFrame = ((timeSinceStarCollection <= 2000)
                            && ((timeSinceStarCollection / 200 & 1) == 0))
                                    ? 3
                                    : 0;
                    isPerfectRun = 0;
                    if (camelVariables[12] == mission_maxCollectibles)
                        isPerfectRun = 1;
                    gfx_drawImage(45 + isPerfectRun + collectedStarAnimFrame, camelPixelX,
                            camelPixelY - 40 - 14, 3, 0);
                }
            }
        }
    }

    public static void camel_burnRocket() {
        particles_generateBoost(
                camelVariables[0], // x
                camelVariables[1], // y
                ((-sinTbl[(camelShootAngle >> 8) % 360]) >> 6),
                ((-cosTbl[(camelShootAngle >> 8) % 360])) >> 6);
    }

    public static void camel_addScoreItem(int ammount, int x, int y) {
        int completedValue = 0;
        if (currentArena == completedValue)
            if (currentStage == completedValue)
                return;
        camelScoreItem = ammount;
        camelScoreItemX = x;
        camelScoreItemY = y;
        camelScoreItemSY = y;
    }

    public static void cannon_init() {
        if (cannon_inited)
            return;
        cannon_data0 = p_getFile_byte(0, 1184, 38, null);
        cannon_data1 = p_getFile_int(0, 1222, 28, null);
        cannon_data2 = new byte[cannon_data0.length - 2];
        cannon_inited = true;
    }

    public static void cannon_free() {
        cannon_inited = false;
        cannon_data0 = null;
        cannon_data1 = null;
        cannon_data2 = null;
    }

    public static void cannon_paint(int x, int y, int angle, int loadPercent, boolean isSurrounded) {
        y -= 1;
        if ((gameState == 12) && (!debriefVisible)) {
            int numFireworks = 24 - (stateTime >> 6);
            for (int _z = 0; _z < numFireworks; _z++) {
                if (loadPercent == 0)
                    loadPercent = 1;
                int noise = noise(angle * _z) % loadPercent;
                int explodeTime = noise >> 3;
                if (explodeTime == 0)
                    explodeTime = 1;
                int explodeAngle = ((angle + (noise(_z) % explodeTime)) - (explodeTime >> 1)) % 360;
                while (explodeAngle < 0) {
                    explodeAngle += 360;
                }
                int sinRoc = (sinTbl[explodeAngle] * 22) / 16;
                int cosRoc = (cosTbl[explodeAngle] * 22) / 16;
                int fx = (noise * (sinRoc >> 8)) >> 10;
                int fy = (noise * (cosRoc >> 8)) >> 10;
                int spread = 512 + (noise(_z * angle) & 511);
                fy += (-((spread * stateTime) >> 10)) >> 5;
                int frame = ((_z + (stateTime >> 6)) * 3) / 8;
                if (frame > 2) {
                    frame = 2;
                }
                gfx_drawImage(1 + frame, x + fx, y + fy, 3, ((((myGametime + (_z * 0x179)) >> 8) + noise(_z)) & 3));
            }
            return;
        }
        if (gameState == 10 || gameState == 11) {
            int sinlaunchAngle = ((sinTbl[angle % 360] * 22) / 16);
            int coslaunchAngle = ((cosTbl[angle % 360] * 22) / 16);
            int optsPosition = 0;
            int cPosition = 0;
            int numTriangles = cannon_data0[optsPosition++];
            int numLines = cannon_data0[optsPosition++];
            int currentCannonPos = 0;
            // rotate the cannon vertices by the launch angle
            while (currentCannonPos < cannon_data2.length) {
                int powerLevel = cannon_data0[optsPosition++];
                powerLevel = (powerLevel * (128 + loadPercent)) >> 8;
                int sideOffset = cannon_data0[optsPosition++];
                cannon_data2[currentCannonPos] = (byte) ((powerLevel * sinlaunchAngle) - (sideOffset * coslaunchAngle)
                        >> 16);
                cannon_data2[currentCannonPos + 1] = (byte) (((powerLevel * coslaunchAngle)
                        + (sideOffset * sinlaunchAngle) >> 16) - 4);
                currentCannonPos += 2;
            }
            if (isSurrounded) {
                int armAngle = ((360 - (angle % 360)) + 120) * 2 / 90;
                int armFrame = (armAngle >> 1) & 3;
                int headFrame = 4 + (armAngle & 1);
                int headX = x + cannon_data2[20];
                int headY = y + cannon_data2[21];
                gfx_drawImage(headFrame, headX - camelAnimPositions[2 * (armAngle & 7)],
                        headY - camelAnimPositions[(2 * (armAngle & 7)) + 1], 20, armFrame);
            }
            int optsPosition2 = 0;
            for (; numTriangles > 0; numTriangles--) {
                p_activeGraphics.setColor(cannon_data1[cPosition++]);
                int x1 = x + cannon_data2[optsPosition2++];
                int y1 = y + cannon_data2[optsPosition2++];
                int x2 = x + cannon_data2[optsPosition2++];
                int y2 = y + cannon_data2[optsPosition2++];
                int x3 = x + cannon_data2[optsPosition2++];
                int y3 = y + cannon_data2[optsPosition2++];
                int bx = x + cannon_data2[optsPosition2++];
                int by = y + cannon_data2[optsPosition2++];
                gfx_fillTriangle(x1, y1, x2, y2, bx, by);
                gfx_fillTriangle(x2, y2, x3, y3, bx, by);
            }
            while (numLines > 0) {
                p_activeGraphics.setColor(cannon_data1[cPosition++]);
                int x1 = x + cannon_data2[optsPosition2++];
                int y1 = y + cannon_data2[optsPosition2++];
                int x2 = x + cannon_data2[optsPosition2++];
                int y2 = y + cannon_data2[optsPosition2++];
                p_activeGraphics.drawLine(x1, y1, x2, y2);
                numLines--;
            }
            gfx_drawImage(0, x, y, 10, 0);
            gfx_drawImage(0, x - 1, y, 6, 4);
        }
    }

    public static void camera_init() {
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraY = 0;
        cameraX = 0;
        cameraMinX = (((240 - tilemapStartX) / 2) - 11) << 10;
        cameraMinY = (((299 - tilemapStartY) / 2) - 11) << 10;
        cameraMaxX = ((tilemap_width * 22) - ((240 - tilemapStartX) / 2) - 11) << 10;
        cameraMaxY = ((tilemap_height * 22) - ((299 - tilemapStartY) / 2) - 11) << 10;
        if (cameraMinY > cameraMaxY)
            cameraMaxY = cameraMinY;
        if (cameraMinX > cameraMaxX)
            cameraMaxX = cameraMinX;
    }

    public static void camera_setTarget(int x, int y, boolean snap) {
        cameraTargetX = x;
        cameraTargetY = y;
        if (snap) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            camera_clamp();
        }
    }

    public static void camera_update() {
        int cameraLerpFactor = (1024 * myTimedelta) / 150;
        if (cameraLerpFactor > 1024)
            cameraLerpFactor = 1024;
        cameraX += ((cameraTargetX - cameraX) * cameraLerpFactor) >> 10;
        cameraY += ((cameraTargetY - cameraY) * cameraLerpFactor) >> 10;
        camera_clamp();
    }

    public static void camera_clamp() {
        if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
            cameraTargetX = cameraX;
        } else if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
            cameraTargetX = cameraX;
        }
        if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
            cameraTargetY = cameraY;
        } else if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
            cameraTargetY = cameraY;
        }
    }

    public static int mission_findPart(int header) {
        for (int i = 0; i < missionData.length; i++) {
            if (missionData[i] == header)
                return i;
        }
        return -1;
    }

    public static void mission_readHandlers() {
        int offset = mission_findPart(-4) + 1;
        while (missionData[offset] != -3 && missionData[offset] != -5) {
            int type = missionData[offset++];
            switch (type) {
                default:
                    // handler for a group of objects
                    for (int i = 0; i < mission_numObjects; i++) {
                        if (objectTable[(i * 10) + 2] == (missionData[offset] - 134217728))
                            objectTable[(i * 10) + 1] = offset + 1;
                    }
                    break;
                case 1:
                    // handler for a single object
                    objectTable[(missionData[offset] - 67108864) * 10] = offset + 1;
                    break;
                case 3: {
                    missionStopIndex = offset;
                    break;
                }
            }
            while (missionData[offset] != -6)
                offset++;
            offset += 1;
        }
    }

    public static void mission_load() {
        missionData = p_getFile_int(
                p_indexTable3[
                178 + (3 * levelData[(currentArena * 108) + (currentStage * 18)
                        + (currentMission * 3) + 3])],
                p_indexTable3[
                178
                        + (3 * levelData[(currentArena * 108) + (currentStage * 18)
                                + (currentMission * 3) + 3])
                        + 1],
                p_indexTable3[
                178
                        + (3 * levelData[(currentArena * 108) + (currentStage * 18)
                                + (currentMission * 3) + 3])
                        + 2],
                null);
        for (int i = 0; i < 14; i++)
            camelVariables[i] = 0;
        data_openBinary(
                levelData[(currentArena * 108) + (currentStage * 18) + (currentMission * 3) + 3 + 1]);
        try {
            camelVariables[6] = p_currentFile.readShort() << 10;
            camelVariables[7] = p_currentFile.readShort() << 10;
            mission_numObjects = p_currentFile.readShort();
            objectTable = new int[mission_numObjects * 10];
            int tilemapOffset = -1;
            for (int i = 0; i < mission_numObjects; i++) {
                int num = p_currentFile.readByte();
                if (num < 0)
                    num = ((num & 0x7F) << 8) + (p_currentFile.readByte() & 255);
                tilemapOffset += num + 1;
                tilemap_tilemap[tilemapOffset] &= (short) 32768;
                tilemap_tilemap[tilemapOffset] |= (short) (16384 + i);
                objectTable[(i * 10) + 2] = p_currentFile.readByte();
                objectTable[(i * 10) + 5] = p_currentFile.readByte();
                objectTable[(i * 10) + 8] = objectTable[(i * 10) + 5];
                objectTable[(i * 10) + 9] = tilemapOffset;
            }
        } catch (Exception e) {
        }
        data_closeFile();
        missionVariables = new int[7];
        missionStopIndex = -1;
        mission_readHandlers();
        missionLoopIndex = mission_findPart(-5);
        camelVariables[0] = camelVariables[6];
        camelVariables[1] = camelVariables[7];
    }

    public static void mission_free() {
        missionData = null;
        objectTable = null;
        missionVariables = null;
    }

    public static void mission_reset() {
        mission_isInitializing = true;
        for (int _z = 0; _z < 7; _z++) {
            missionVariables[_z] = 0;
        }
        for (int _z = 0; _z < mission_numObjects; _z++) {
            objectTable[(_z * 10) + 3] = 256;
            objectTable[(_z * 10) + 4] = 1;
            objectTable[(_z * 10) + 5] = objectTable[(_z * 10) + 8];
            objectTable[(_z * 10) + 7] = 0;
            int flags = 0;
            int tileOffset = objectTable[(_z * 10) + 8] << 2;
            if ((tilemap_tiles[tileOffset + 1] & 0xFF) > 1) {
                switch (tilemap_tiles[tileOffset + 1] >> 8) {
                    case 0:
                        flags = 3;
                        break;
                    case 1:
                        flags = 4;
                        break;
                }
            }
            objectTable[(_z * 10) + 6] = flags << 24;
        }
        mission_maxCollectibles = 0;
        mission_timeLimit = -1;
        camelVariables[13] = 0;
        camelVariables[6] = camelVariables[6];
        camelVariables[7] = camelVariables[7];
        camelVariables[10] = 0;
        camelVariables[12] = 0;
        scriptEnabledKeys = 31;
        camera_setTarget(camelVariables[6], camelVariables[7], true);
        mission_processCommands(mission_findPart(-3), -1);
        mission_isInitializing = false;
        gameNewHighScore = false;
    }

    public static void mission_handleEvent(int event) {
        if ((event & 16384) != 0) {
            event &= 0x1fff;
            int missionEvents = objectTable[event * 10];
            if (missionEvents != 0)
                mission_processCommands(missionEvents, event);
            missionEvents = objectTable[(event * 10) + 1];
            if (missionEvents != 0)
                mission_processCommands(missionEvents, event);
        }
    }

    public static void mission_processCommands(int commandsOffset, int mission_currentObject) {
        MrGame.mission_currentObject = mission_currentObject;
        if (mission_currentObject >= 0)
            mission_currentGroup = objectTable[(mission_currentObject * 10) + 2];
        for (; (commandsOffset < missionData.length) && (missionData[commandsOffset] != -6)
                && (missionData[commandsOffset] != -4); commandsOffset++) {
            int command = missionData[commandsOffset];
            switch (command) {
                case -14:
                case -13:
                case -12:
                case -11: {
                    int cond1Value = mission_getValue(missionData[++commandsOffset]);
                    int cond2Value = mission_getValue(missionData[++commandsOffset]);
                    commandsOffset += mission_processConditional(commandsOffset, cond1Value, cond2Value,
                            missionData[commandsOffset - 2]);
                    break;
                }
                case -9:
                case -8:
                    commandsOffset = mission_findNextEndIf(commandsOffset, false);
                    break;
                case 1:
                    mission_setValue(missionData[++commandsOffset], mission_getValue(missionData[++commandsOffset]));
                    break;
                case 2: {
                    int variable = missionData[++commandsOffset];
                    mission_setValue(variable, mission_getValue(variable) + 1);
                    break;
                }
                case 3: {
                    int a = mission_getValue(missionData[++commandsOffset]);
                    int b = mission_getValue(missionData[++commandsOffset]);
                    mission_setValue(missionData[++commandsOffset], a + b);
                    break;
                }
                case 4: {
                    int target_group = missionData[++commandsOffset];
                    int value = mission_getValue(missionData[++commandsOffset]);
                    // group targets carry the 0x8000000 flag
                    if (((target_group & 0x8000000) != 0) && ((target_group != -1) || (target_group == -2))) {
                        int grouped_object_index = mission_getGroupIndex(target_group);
                        for (int i = 0; i < mission_numObjects; i++) {
                            if (objectTable[(i * 10) + 2] == grouped_object_index)
                                objectTable[(i * 10) + 5] = value;
                        }
                    } else {
                        objectTable[(mission_getObjectIndex(target_group) * 10) + 5] = value;
                    }
                    break;
                }
                case 16: // collect
                    camelVariables[10] += 250;
                    camelVariables[12]++;
                    if (camelVariables[12] >= mission_maxCollectibles)
                        camelGotStarTime = gametime;
                    camel_addScoreItem(250, camelVariables[0], camelVariables[1]);
                    // falls through
                case 5:
                case 6:
                case 7:
                case 8: {
                    int objectField = 0;
                    int newVal = 0;
                    switch (command) {
                        case 5:
                            objectField = 3;
                            newVal = 256;
                            break;
                        case 6:
                            objectField = 3;
                            newVal = 0;
                            break;
                        case 7:
                            objectField = 4;
                            newVal = 1;
                            break;
                        case 8:
                            objectField = 4;
                            newVal = 0;
                            break;
                    }
                    int targetIndex = missionData[++commandsOffset];
                    if (((targetIndex & 0x8000000) != 0) && ((targetIndex != -1) || (targetIndex == -2))) {
                        int groupIndex = mission_getGroupIndex(targetIndex);
                        for (int i = 0; i < mission_numObjects; i++) {
                            if (objectTable[(i * 10) + 2] != groupIndex)
                                continue;
                            if (command == 16) {
                                objectTable[(i * 10) + 4] = 0;
                                objectTable[(i * 10) + 3] = 0;
                            } else {
                                objectTable[(i * 10) + objectField] = newVal;
                            }
                            if (((command == 16) || (command == 6)) && (!mission_isInitializing)) {
                                int tilePos = objectTable[(i * 10) + 9];
                                particles_generateSmokeForObjects(
                                        ((tilePos % tilemap_width) * 16) << 10,
                                        ((tilePos / tilemap_width) * 16) << 10);
                            }
                        }
                        break;
                    }
                    if (command == 16) {
                        objectTable[(mission_getObjectIndex(targetIndex) * 10) + 4] = 0;
                        objectTable[(mission_getObjectIndex(targetIndex) * 10) + 3] = 0;
                    } else {
                        objectTable[(mission_getObjectIndex(targetIndex) * 10) + objectField] = newVal;
                    }
                    if (((command != 16) && (command != 6)) || (mission_isInitializing))
                        break;
                    int tilePos = objectTable[(mission_getObjectIndex(targetIndex) * 10) + 9];
                    particles_generateSmokeForObjects(
                            ((tilePos % tilemap_width) * 16) << 10,
                            ((tilePos / tilemap_width) * 16) << 10);
                    break;
                }
                case 9: {
                    int stateValue = missionData[++commandsOffset];
                    int target = missionData[++commandsOffset];
                    if (((target & 0x8000000) != 0) && ((target != -1) || (target == -2))) {
                        int grouped_object_index = mission_getGroupIndex(target);
                        boolean isInitializing = mission_isInitializing;
                        for (int i = 0; i < mission_numObjects; i++) {
                            if (objectTable[(i * 10) + 2] == grouped_object_index) {
                                objectTable[(i * 10) + 6] = (stateValue << 24) | myGametime;
                                if (!isInitializing) {
                                    short tileInfo = tilemap_tiles[((objectTable[(i * 10) + 5] & 0xff) << 2) + 3];
                                }
                                isInitializing = true;
                            }
                        }
                        break;
                    }
                    int objectIndex = mission_getObjectIndex(target);
                    objectTable[(objectIndex * 10) + 6] = (stateValue << 24) | myGametime;
                    int objectTile = objectTable[(objectIndex * 10) + 5];
                    if (!mission_isInitializing) {
                        short tileInfo = tilemap_tiles[((objectTile & 0xff) << 2) + 3];
                    }
                    break;
                }
                case 10:
                    game_changeState(20);
                    break;
                case 11:
                    camelVariables[13] |= 2;
                    camelGotStarTime = gametime;
                    break;
                case 12:
                    game_changeState(21);
                    break;
                case 13:
                    commentary_init(p_allTexts[missionData[++commandsOffset]], -2);
                    break;
                case 14:
                    commentary_init(p_allTexts[missionData[++commandsOffset]], 22);
                    break;
                case 15:
                    physics_killCamel();
                    break;
                case 18:
                    commentaryDelayed = true;
                    // falls through
                case 17: {
                    int nextPart = missionData[++commandsOffset];
                    commentary_init(p_allTexts[nextPart], -1);
                    break;
                }
                case 19:
                    game_changeState(missionData[++commandsOffset]);
                    break;
                case 20:
                    p_options[3 + currentArena * 6 * 5 + currentStage * 5 + currentMission] = (byte) missionData[++commandsOffset];
                    break;
                case 21:
                    return;
                case 22: {
                    int variable = missionData[++commandsOffset];
                    mission_setValue(variable, mission_getValue(variable) - 1);
                    break;
                }
                default:
                    break;
            }
        }
    }

}
