import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
	public static int[] p_crc_table;

	public static int p_crc32_value;

	public static int p_pngpos;

	public static int p_pngsize;

	public static boolean p_hasalpha;

	public static final byte[] CHUNK_IHDR = "IHDR".getBytes();

	public static final byte[] CHUNK_PLTE = "PLTE".getBytes();

	public static final byte[] CHUNK_tRNS = "tRNS".getBytes();

	public static final byte[] CHUNK_IEND = "IEND".getBytes();

	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();

	public static short[][] p_globalPalettes;

	public static boolean p_gp_loaded = false;

	public static byte[] p_temptable = new byte[4096];

	public static byte[] p_pngtable = new byte[17237];

	public static int p_pngloader_palindex;

	public static boolean p_pngloader_swapxy;

	public static int p_pngloader_xres;

	public static int p_pngloader_yres;

	public static byte[] p_tempimage = new byte[17237];

	public static int p_pngloader_flen;

	public static int p_pngloader_spos;

	public static Image[] p_allImages = new Image[517];

	public static int[] p_gfx_typetable_fake = new int[517];

	public static int p_pngloader_imagedatapos;

	public static boolean[] p_soundGroupLoaded;

	public static int sfx_currentpriority;

	public static int sfx_currentindex;

	public static byte[][] mediasounds;

	public static javax.microedition.media.PlayerListener p_playerListener = new javax.microedition.media.PlayerListener()
	{
		public final void playerUpdate(javax.microedition.media.Player p1, String p2, Object p3)
		{
		}
	};

	public static javax.microedition.media.Player lastSound;

	public static boolean p_soundSystemInited = false;

	public static Font hack_font_b1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		hack_font_b2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		hack_font_b3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
		hack_font_sm = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int p_bgColor;

	public static int p_fonts_activeFont = -1;

	public static int p_fonts_activeFrame = -1;

	public static Graphics p_fonts_activeGraphics = null;

	public static int p_clip_x = 0;

	public static int p_clip_y = 0;

	public static int p_clip_width = 240;

	public static int p_clip_height = 299;

	public static int frameNum;

	public static int smoothtime;

	public static int gametime;

	public static int timedelta;

	public static boolean cursorBlink;

	public static int p_lastCursorBlink;

	public static boolean gametimePaused;

	public static int p_realtime;

	public static int p_lasttime;

	public static int p_timebufferlen;

	public static int p_mspf;

	public static int p_starttime;

	public static int[] p_timebuffer = new int[4];

	public static byte[] p_options;

	public static byte[] p_indexTable1;

	public static short[] p_indexTable2;

	public static int[] p_indexTable3;

	public static boolean mainTextLoaded;

	public static boolean p_mainGroupsLoaded;

	public static boolean p_lb_fillScreen;

	public static int p_loadingBoxCounter;

	public static java.io.DataInputStream p_currentFile;

	public static String[] p_allTexts = new String[274];

	public static int[] p_keyBuffer = new int[20];

	public static boolean[] p_keys = new boolean[90];

	public static boolean[] p_keyTypeBuffer = new boolean[20];

	public static int p_keyCounter = 0;

	public static boolean p_newKeyEvent;

	public static Graphics p_activeGraphics;

	public static boolean p_doPaint = false;

	public static boolean p_paintFinished;

	public static java.io.ByteArrayOutputStream p_be_byteStream;

	public static java.io.DataOutputStream p_be_dataStream;

	public static java.io.ByteArrayInputStream p_bd_byteStream;

	public static java.io.DataInputStream p_bd_dataStream;

	public static boolean p_inGame;

	public static boolean p_gameDisplay;

	public static boolean p_forcedPaint;

	public static boolean p_paused;

	public static boolean repaintScreen;

	public static boolean repaintAll;

	public static S p_start;

	public static Thread p_thread;

	public static MrGame p_mrgame;

	public static int p_lastUserActionTime;

	public static Object p_batterySaver = new Object();

	public static boolean p_batterySaving;

	public static boolean p_em_gotoGame;

	public static boolean p_em_introMode;

	public static boolean p_em_confirming;

	public static boolean p_gameIntroInited;

	public static boolean p_game_menuInited;

	public static int p_em_confirmElement;

	public static String p_em_confirmText;

	public static int[] p_em_menuStack = new int[9],
		p_em_pointerStack = new int[9],
		p_em_currentMenuElements = new int[30];

	public static int p_em_stackPos;

	public static int p_em_currentMenuPointer;

	public static int p_em_currentMenuLength;

	public static int p_em_currentMenuType;

	public static int p_em_currentMenuTopic;

	public static int p_em_currentMenuScroll;

	public static int p_em_specialStartMenu;

	public static int p_em_specialIngameMenu;

	public static int p_em_textboxCurrentLine;

	public static int p_em_maxLines;

	public static int p_em_cursorY;

	public static int p_confirmationPage;

	public static int tb_maxLines;

	public static int tb_numLines;

	public static int tb_numPages;

	public static int tb_lScrollLine;

	public static int[] tb_aligns = new int[150];

	public static String[] tb_lines = new String[150],
		tb_lines_right = new String[150];

	public static boolean tb_loadFinished;

	public static int p_tbBorderX;

	public static int p_tbBorderY;

	public static int p_tbBorderWidth,
		p_tbBorderHeight;

	public static int p_tbTextX,
		p_tbTextY,
		p_tbMaxLineWidth,
		p_tbFont,
		p_tbCurrentLine;

	public static int tb_maxwidth;

	public static int p_tbBackupFont,
		p_tbBackupWidth,
		p_tbBackupHeight;

	public static String p_tbBackupString;

	public static int[] sinTbl,
		cosTbl;

	public static java.util.Random rand_randomi;

	public static int tilemap_width,
		tilemap_height;

	public static short[] tilemap_tiles,
		tilemap_tilemap;

	public static int tilemap_type;

	public static int[] tilemap_tilegroup_status,
		tilemap_tilegroup_duration;

	public static int tilemapStartX,
		tilemapStartY,
		tilemapBorder1,
		tilemapBorder2,
		tilemapBorder3,
		tilemapBorder4,
		tilemapBorder5,
		tilemapBorder6,
		tilemapBorder7;

	public static int tilemap_currentLoadedTilemap;

	public static int[] camelVariables,
		camelAnimPositions,
		camelLimbs;

	public static int camelUpdateCounter,
		camelAngle,
		camelAngleV,
		camelXPos,
		camelYPos,
		camelOldFx,
		camelOldFy;

	public static int[] camelRider;

	public static int camelScoreItemX,
		camelScoreItemY,
		camelScoreItemSY,
		camelScoreItem,
		camelGotStarTime;

	public static byte[] cannon_data0;

	public static int[] cannon_data1;

	public static byte[] cannon_data2;

	public static int cannon_posX,
		cannon_posY,
		cannon_angle;

	public static boolean cannon_inited;

	public static int cameraX,
		cameraY,
		cameraTargetX,
		cameraTargetY,
		cameraMinX,
		cameraMaxX,
		cameraMinY,
		cameraMaxY;

	public static int[] missionData,
		objectTable;

	public static int mission_numObjects,
		missionLoopIndex,
		missionStopIndex;

	public static int[] missionVariables;

	public static int mission_currentObject,
		mission_currentGroup,
		mission_maxCollectibles;

	public static boolean mission_isInitializing;

	public static int mission_timeLimit;

	public static int[] particles;

	public static int particles_current;

	public static boolean physics_collided,
		physics_stopped;

	public static int physics_retPosx,
		physics_retPosy,
		physics_retNorx,
		physics_retNory,
		physics_retVelx,
		physics_retVely,
		physics_retTile,
		physics_retTileData,
		physics_retDp,
		physics_gravity,
		physics_lastTimeMoved,
		physics_eventType,
		physics_tmpNorx,
		physics_tmpNory,
		physics_tmpTile,
		physics_tmpTileData;

	public static short[] physics_touchedTiles;

	public static int camelX,
		camelY,
		camelDx,
		camelDy;

	public static int camelShootAngle,
		camelShootForce;

	public static boolean camelIsInWater;

	public static int physics_rocket,
		physics_rocketSpeed,
		physics_rocketSpeedAddTime,
		physics_rocketSpeedAdd,
		physics_rocketTimesUsed;

	public static int physics_bmpNorx,
		physics_bmpNory,
		physicsOldCheckX,
		physicsOldCheckY;

	public static short[] physicsTileCache;

	public static int physics_frame;

	public static boolean physics_burnRocket;

	public static int physicsDyingTime;

	public static boolean canRequestIngameMenu;

	public static int aimingStartTime;

	public static int scriptEnabledKeys;

	public static int introState,
		introStateTimer,
		introTimer,
		introPhysicsTimer,
		introTimeLeft,
		introCamelX,
		introCamelY,
		introCamelDx,
		introCamelDy,
		introMrgLogoX,
		introMrgLogoY,
		introCamelLogoY,
		introCannonX,
		introQuakeCounter;

	public static int[] introStarTips;

	public static int introStarScale,
		introMinTipX,
		introMinTipY,
		introMaxTipX,
		introMaxTipY,
		introSpotX,
		introSpotY,
		introSpotTX,
		introSpotTY;

	public static int lastLoadingTime;

	public static boolean loadingDrawCannon;

	public static int lastRocketSpeed,
		smoothRocketAcc,
		justAddedRocketSpeed,
		justAddedRocketSpeedTime,
		hudScore;

	public static boolean gameNewHighScore,
		commentaryVisible;

	public static int commentaryNextGameState,
		commentaryAnimationTime,
		commentaryTime,
		commentaryFrameAdd,
		commentaryDelayTimer;

	public static boolean commentaryDelayed,
		debriefVisible;

	public static int debriefTimer,
		debriefState,
		debriefScore,
		debriefScoreAdd,
		debriefWait,
		debriefItems,
		debriefItemsMax,
		debriefVar,
		debriefStar,
		debriefOldStar;

	public static boolean debriefEnd;

	public static int debriefHiScore;

	public static boolean debriefBlinkStar;

	public static byte debriefScreen;

	public static boolean debriefWaitScore;

	public static int debriefScoreShow;

	public static boolean debriefBlinkScore,
		debriefSomethingOpened,
		debriefNewHighScore,
		debriefSkipping;

	public static int debriefScoreScrollTimer,
		lastBonusTime;

	public static int[] highscores;

	public static int creditsState,
		creditsTimer;

	public static boolean creditsDrawCamel;

	public static int[] creditsTextLookup;

	public static boolean exitGame;

	public static int myGametime,
		myTimedelta,
		stateTime,
		timeLeft,
		gameState;

	public static int oldCamelShootAngle,
		oldCamelShootForce;

	public static int currentPlayer,
		activePlayers,
		gameTurn,
		gameRetry,
		game_shootCount,
		modeChangeTime,
		aimStartTime,
		aimArrowsX,
		aimArrowsY;

	public static boolean gameShowLevel;

	public static int gameShowLevelTimer,
		gameShowLevelX,
		gameShowLevelY,
		gameShowLevelDir,
		gameShowLevelDir1,
		gameShowLevelDir2;

	public static short showBoostKeyFlags;

	public static int gameAimingCameraPosX,
		gameAimingCameraPosY;

	public static boolean gameBgMusicRestart;

	public static int starsBeforeAttempt,
		starStatusStarTime;

	public static int[] levelData;

	public static boolean menuReturnToMissionSelection,
		increasedStarStatus;

	public static int currentArena,
		currentStage,
		currentMission,
		blinkMission,
		blinkMissionStarBefore,
		blinkMissionStarTimer;

	public static boolean everyMissionCompleted,
		everyMissionCompletedWithAGoldStar,
		everyHiScore,
		gotFirstPrizeAlready,
		gotSecondPrizeAlready,
		gotThirdPrizeAlready,
		fastforwardingMenusSoDontPlaySound;

	public static int cheatKeyCounter;

	public static boolean cheat_allLevelsUnlocked,
		menuInitFirstTime;

	public static int starStatusGoldStars,
		starStatusSilverStars,
		starStatusTime,
		acr_lastCurtain1,
		acr_lastCurtain2,
		acr_lastMenuDepth,
		acr_curtainTime,
		acr_bgMenuDepth;

	/**
	 * Builds the 256-entry CRC-32 table for the reflected polynomial 0xEDB88320, the CRC that PNG
	 * chunks carry. Each entry is byte n shifted through eight bit steps.
	 */
	public static void p_make_crc_table()
	{
		p_crc_table = new int[256];
		int n, k, c;
		for (n = 0; n < 256; n++)
		{
			c = n;
			for (k = 0; k < 8; k++)
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else c = c >>> 1;
			p_crc_table[n] = c;
		}
	}

	/**
	 * Folds the first p2 bytes of p1 into p_crc32_value. The table is built on first use. The
	 * caller must preset the value to 0xffffffff and invert it afterwards, as p_chunk2png does.
	 */
	public static void p_update_crc32(byte[] p1, int p2)
	{
		if (p_crc_table == null)
			p_make_crc_table();
		for (int i = 0; i < p2; i++)
			p_crc32_value = p_crc_table[(p_crc32_value ^ p1[i]) & 0xff] ^ (p_crc32_value >>> 8);
	}

	/**
	 * Writes p2 big-endian into p_temptable at p1..p1+3. For example, 300 becomes 00 00 01 2C.
	 */
	public static void p_int2table(int p1, int p2)
	{
		p_temptable[p1] = (byte)(p2 >>> 24);
		p_temptable[p1 + 1] = (byte)((p2 >>> 16) & 0xff);
		p_temptable[p1 + 2] = (byte)((p2 >>> 8) & 0xff);
		p_temptable[p1 + 3] = (byte)(p2 & 0xff);
	}

	/**
	 * Appends the first p2 bytes of p1 to p_pngtable at p_pngpos and advances it. There is no
	 * bounds check, so the caller must keep the output within 17237 bytes.
	 */
	public static void p_bytea2png(byte[] p1, int p2)
	{
		for (int i = 0; i < p2; i++)
		{
			p_pngtable[p_pngpos++] = p1[i];
		}
	}

	/**
	 * Appends p1 to the output as four big-endian bytes.
	 */
	public static void p_int2png(int p1)
	{
		p_pngtable[p_pngpos++] = (byte)(p1 >>> 24);
		p_pngtable[p_pngpos++] = (byte)(p1 >>> 16);
		p_pngtable[p_pngpos++] = (byte)(p1 >>> 8);
		p_pngtable[p_pngpos++] = (byte)(p1);
	}

	/**
	 * Emits one PNG chunk: length, the four-byte type, p2 data bytes taken from
	 * p_temptable[0..p2), then the CRC. The CRC covers type and data but not the length field. The
	 * data must already be staged in p_temptable before the call.
	 */
	public static void p_chunk2png(byte[] p1, int p2)
	{
		p_crc32_value = 0xffffffff;
		p_int2png(p2);
		p_bytea2png(p1, 4);
		p_bytea2png(p_temptable, p2);
		p_update_crc32(p1, 4);
		p_update_crc32(p_temptable, p2);
		p_int2png(~p_crc32_value);
	}

	/**
	 * Encodes one image into p_pngtable starting at index 0 and returns the source position after
	 * the last byte it consumed. Source bytes are read from the same array starting at p1, so the
	 * source must stay ahead of the write position. The result length is left in p_pngsize.
	 */
	public static int p_encodePngFromBuf(int p1) throws Exception
	{
		p_pngpos = 0;
		p_bytea2png(new byte[]{0xffffff89, 0x50, 0x4e, 0x47, 0xd, 0xa, 0x1a, 0xa}, 8); // PNG header
		int srcpos = p1;
		// With p_pngloader_swapxy set, width and height are exchanged in the header.
		int xres = p_pngloader_swapxy ? p_pngloader_yres : p_pngloader_xres, yres = p_pngloader_swapxy ? p_pngloader_xres : p_pngloader_yres,
			palindex = p_pngloader_palindex;
		p_int2table(0, xres);
		p_int2table(4, yres);
		// IHDR holds 8 bits per sample, with color type 6 (RGBA) when palindex is 0xff and color
		// type 3 (indexed) otherwise. Compression, filter and interlace bytes are all 0.
		p_temptable[8] = 0x8;
		p_hasalpha = palindex == 0xff ? true : false;
		if (p_hasalpha)
			p_temptable[9] = 0x6;
		else p_temptable[9] = 0x3;
		p_temptable[10] = 0;
		p_temptable[11] = 0;
		p_temptable[12] = 0;
		p_chunk2png(CHUNK_IHDR, 0xd);
		if (palindex != 0xff)
		{
			// Entry 0 of the stored palette is skipped. Entry i lands at byte i*3.
			for (int i = 1; i < p_globalPalettes[palindex].length; i++)
			{
				short coldata = p_globalPalettes[palindex][i];
				// Expands RGB565 to 8 bits per channel by repeating the top bits into the low
				// bits. For example, 5-bit 31 gives 248+7=255 and 6-bit 63 gives 252+3=255.
				int acol = (coldata >> 11) & 0b11111;
				p_temptable[i * 3] = (byte)((acol << 3) + (acol >> 2));
				acol = (coldata >> 5) & 0b111111;
				p_temptable[i * 3 + 1] = (byte)((acol << 2) + (acol >> 4));
				acol = coldata & 0b11111;
				p_temptable[i * 3 + 2] = (byte)((acol << 3) + (acol >> 2));
			}
			p_chunk2png(CHUNK_PLTE, p_globalPalettes[palindex].length * 3 + 3);
			// A one-byte tRNS gives an alpha value for palette index 0 only.
			p_chunk2png(CHUNK_tRNS, 1);
		}
		p_pngloader_imagedatapos = p1 - p_pngloader_spos;
		// zlib header, then uncompressed blocks with a running Adler-32 in a and b
		p_temptable[0] = 0x78;
		p_temptable[1] = (byte)0xda;
		p_chunk2png(CHUNK_IDAT, 2);
		int a = 1, b = 0;
		// Each row is prefixed by one filter-type byte, always 0 here. For example, a 10x4 image
		// gives 4*(10+1)=44 positions.
		int rest = yres * (xres + 1);

		int globpos = 0;
		int ind;
		int acount;
		int clen;
		do
		{
			clen = rest;
			// Stored deflate blocks must fit p_temptable after the 5-byte block header. 0xff7
			// gives 4087+5=4092 bytes. In RGBA mode a position expands to 4 bytes, so the cap
			// drops to 0x3f7: 1015*4+5=4065.
			if (palindex == 0xff && clen > 0x3f7)
				clen = 0x3f7;
			else if (clen > 0xff7)
				clen = 0xff7;
			rest -= clen;
			ind = 0;
			if (palindex == 0xff)
			{
				acount = 0;
				for (int i = 0; i < clen; acount++, i++)
				{
					// A row boundary emits the filter byte 0 instead of consuming source data.
					if ((globpos % (xres + 1)) == 0)
						ind = 0;
					else
					{
						// Each RGBA pixel consumes four source bytes. They are written in the
						// order third, second, first, fourth. The fourth byte is written by the
						// shared code after the else.
						ind = p_pngtable[srcpos];
						srcpos++;
						int ah = p_pngtable[srcpos];
						srcpos++;
						int as = p_pngtable[srcpos];
						srcpos++;
						int aa = p_pngtable[srcpos];
						srcpos++;
						if (aa < 0) aa += 0x100;
						if (as < 0) as += 0x100;
						if (ah < 0) ah += 0x100;
						if (ind < 0) ind += 0x100;
						p_temptable[5 + acount] = (byte)as;
						// Running Adler-32 over every uncompressed byte: a starts at 1, b at 0,
						// both mod 65521 (0xfff1).
						a += as;
						b += a;
						a %= 0xfff1;
						b %= 0xfff1;
						acount++;
						p_temptable[5 + acount] = (byte)ah;
						a += ah;
						b += a;
						a %= 0xfff1;
						b %= 0xfff1;
						acount++;
						p_temptable[5 + acount] = (byte)ind;
						a += ind;
						b += a;
						a %= 0xfff1;
						b %= 0xfff1;
						acount++;
						ind = aa;
					}
					globpos++;
					p_temptable[5 + acount] = (byte)ind;
					if (ind < 0) ind += 0x100;
					a += ind;
					b += a;
					a %= 0xfff1;
					b %= 0xfff1;
				}
				// In RGBA mode the block length is the expanded byte count, not the number of
				// positions.
				clen = acount;
			}
			else
			{
				for (int i = 0; i < clen; i++)
				{
					if ((globpos % (xres + 1)) == 0)
						ind = 0;
					else
					{
						ind = p_pngtable[srcpos];
						srcpos++;
					}
					globpos++;
					p_temptable[5 + i] = (byte)ind;
					if (ind < 0) ind += 0x100;
					a += ind;
					b += a;
					a %= 0xfff1;
					b %= 0xfff1;
				}
			}
			// The header byte sets BFINAL only on the last block. BTYPE is 00, meaning stored.
			if (rest == 0) p_temptable[0] = 0x01;
			else
				p_temptable[0] = 0x00;
			// LEN is little-endian and NLEN is its ones' complement. For example, 4087 gives F7 0F
			// then 08 F0.
			p_temptable[1] = (byte)(clen & 0xff);
			p_temptable[2] = (byte)((clen >>> 8) & 0xff);
			p_temptable[3] = (byte)(~(char)clen & 0xff);
			p_temptable[4] = (byte)((~(char)clen >>> 8) & 0xff);
			p_chunk2png(CHUNK_IDAT, clen + 5);

		}
		while (rest > 0);
		// The zlib trailer is the Adler-32 value big-endian with b in the high half. Because a is
		// below 65521, adding equals OR-ing.
		p_int2table(0, a + (b << 16));
		p_chunk2png(CHUNK_IDAT, 4);
		p_chunk2png(CHUNK_IEND, 0);
		p_pngsize = p_pngpos;
		return srcpos;
	}

	/**
	 * Returns the offset of the length field of the first occurrence of the four type bytes, 4
	 * bytes before the match, or -1 if there is none. The search covers only
	 * p_pngtable[0..p_pngsize) and matches raw bytes anywhere.
	 */
	public static int p_findChunk(byte[] p1)
	{
		for (int i = 0; i < p_pngsize - 3; i++)
		{
			int match = 0;
			for (int i2 = 0; i2 < 4; i2++)
			{
				if (p1[i2] != p_pngtable[i + i2])
					break;
				match++;
			}
			if (match == 4) return i - 4;
		}
		return -1;
	}

	/**
	 * Reads a big-endian 32-bit value from p_pngtable, treating each byte as unsigned.
	 */
	public static int p_readInt(int p1)
	{
		int t1 = p_pngtable[p1],
			t2 = p_pngtable[p1 + 1],
			t3 = p_pngtable[p1 + 2],
			t4 = p_pngtable[p1 + 3];
		if (t1 < 0) t1 += 256;
		if (t2 < 0) t2 += 256;
		if (t3 < 0) t3 += 256;
		if (t4 < 0) t4 += 256;
		return (t1 << 24) + (t2 << 16) + (t3 << 8) + t4;
	}

	/**
	 * Reads a big-endian unsigned 16-bit value from p_pngtable, in the range 0..65535.
	 */
	public static int p_readShort(int p1)
	{
		int t1 = p_pngtable[p1],
			t2 = p_pngtable[p1 + 1];
		if (t1 < 0) t1 += 256;
		if (t2 < 0) t2 += 256;
		return (t1 << 8) + t2;
	}

}
