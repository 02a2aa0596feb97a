import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import java.util.Random;
import java.io.DataOutputStream;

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
		public final void playerUpdate(javax.microedition.media.Player player, String event, Object eventData)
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

	/* --- Variables --- */
	//gametime
	public static int smoothtime; // A timer counting how much the game has run and

	// smooths inconsistent deltatimes
	public static int gametime;

	public static int timedelta; // Game delta time between frames

	public static boolean cursorBlink;

	public static int p_lastCursorBlink;

	public static boolean gametimePaused;

	public static int p_realtime;

	public static int p_lasttime;

	public static int p_timebufferlen;

	public static int p_mspf;

	public static int p_starttime; // Time when the process started

	public static int[] p_timebuffer = new int[4];

	public static byte[] p_options;

	public static byte[] p_indexTable1;

	public static short[] p_indexTable2;

	public static int[] p_indexTable3; // file index table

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

	//graphics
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

	public static int[] sinTbl, // sine table
		cosTbl; // cosine table

	public static java.util.Random rand_randomi;

	public static int tilemap_width,
		tilemap_height;

	public static short[] tilemap_tiles,
		tilemap_tilemap;

	public static int tilemap_type;

	public static int[] tilemap_tilegroup_status, // time when group status-changed
		tilemap_tilegroup_duration;

	public static int tilemapStartX, // leftmost x coord of first level column
		tilemapStartY,
		// Screen borders around the tilemap area.
		tilemapBorder1,
		tilemapBorder2,
		tilemapBorder3,
		tilemapBorder4,
		tilemapBorder5,
		tilemapBorder6,
		tilemapBorder7;

	public static int tilemap_currentLoadedTilemap;

	// Camel state: position, direction, start position, score, items and flags.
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

	// Score popup value and position.
	public static int camelScoreItemX,
		camelScoreItemY,
		camelScoreItemSY,
		camelScoreItem,
		camelGotStarTime;

	public static byte[] cannon_data0;

	public static int[] cannon_data1;

	public static byte[] cannon_data2;

	// Position of the cannon.
	public static int cannon_posX,
		cannon_posY,
		// Angle of the cannon.
		cannon_angle;

	public static boolean cannon_inited;

	// Camera position, fixed point with 10 fractional bits.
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

	public static int camelShootAngle, // rocket shooting angle // in 1/256 degrees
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

	/**
	 * Physics frame counter, used to blend the camera after a shot.
	 */
	public static int physics_frame;

	public static boolean physics_burnRocket;

	public static int physicsDyingTime;

	public static boolean canRequestIngameMenu;

	public static int aimingStartTime;

	public static int scriptEnabledKeys;

	// ==== Intro ====
	// intro phase: -1 initial wait, 0..1 star reveal, 2 camel flies to the centre, 3 logo and cannons slide in,
	// 4 camel logo drops, 5 quake, 6..10 camel shots from the cannons, 11 camel falls from above, 12 end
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
		gameShowLevelDirX,
		gameShowLevelDirY;

	public static short showBoostKeyFlags;

	public static int gameAimingCameraPosX,
		gameAimingCameraPosY;

	public static boolean gameBgMusicRestart;

	public static int starsBeforeAttempt,
		starStatusStarTime;

	public static int[] levelData;

	public static boolean menuReturnToMissionSelection,
		increasedStarStatus;

	//custom stuff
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

	// cheat keys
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
	 * Folds the first len bytes of data into p_crc32_value. The table is built on first use. The
	 * caller must preset the value to 0xffffffff and invert it afterwards, as p_chunk2png does.
	 */
	public static void p_update_crc32(byte[] data, int len)
	{
		if (p_crc_table == null)
			p_make_crc_table();
		for (int i = 0; i < len; i++)
			p_crc32_value = p_crc_table[(p_crc32_value ^ data[i]) & 0xff] ^ (p_crc32_value >>> 8);
	}

	/**
	 * Writes value big-endian into p_temptable at pos..pos+3. For example, 300 becomes 00 00 01 2C.
	 */
	public static void p_int2table(int pos, int value)
	{
		p_temptable[pos] = (byte)(value >>> 24);
		p_temptable[pos + 1] = (byte)((value >>> 16) & 0xff);
		p_temptable[pos + 2] = (byte)((value >>> 8) & 0xff);
		p_temptable[pos + 3] = (byte)(value & 0xff);
	}

	/**
	 * Appends the first len bytes of data to p_pngtable at p_pngpos and advances it. There is no
	 * bounds check, so the caller must keep the output within 17237 bytes.
	 */
	public static void p_bytea2png(byte[] data, int len)
	{
		for (int i = 0; i < len; i++)
		{
			p_pngtable[p_pngpos++] = data[i];
		}
	}

	/**
	 * Appends value to the output as four big-endian bytes.
	 */
	public static void p_int2png(int value)
	{
		p_pngtable[p_pngpos++] = (byte)(value >>> 24);
		p_pngtable[p_pngpos++] = (byte)(value >>> 16);
		p_pngtable[p_pngpos++] = (byte)(value >>> 8);
		p_pngtable[p_pngpos++] = (byte)(value);
	}

	/**
	 * Emits one PNG chunk: length, the four-byte type, len data bytes taken from
	 * p_temptable[0..len), then the CRC. The CRC covers type and data but not the length field. The
	 * data must already be staged in p_temptable before the call.
	 */
	public static void p_chunk2png(byte[] type, int len)
	{
		p_crc32_value = 0xffffffff;
		p_int2png(len);
		p_bytea2png(type, 4);
		p_bytea2png(p_temptable, len);
		p_update_crc32(type, 4);
		p_update_crc32(p_temptable, len);
		p_int2png(~p_crc32_value);
	}

	/**
	 * Encodes one image into p_pngtable starting at index 0 and returns the source position after
	 * the last byte it consumed. Source bytes are read from the same array starting at srcStart, so the
	 * source must stay ahead of the write position. The result length is left in p_pngsize.
	 */
	public static int p_encodePngFromBuf(int srcStart) throws Exception
	{
		p_pngpos = 0;
		p_bytea2png(new byte[]{0xffffff89, 0x50, 0x4e, 0x47, 0xd, 0xa, 0x1a, 0xa}, 8); // PNG header
		int srcpos = srcStart;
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
			p_chunk2png(CHUNK_PLTE, p_globalPalettes[palindex].length * 3);
			// A one-byte tRNS gives an alpha value for palette index 0 only.
			p_chunk2png(CHUNK_tRNS, 1);
		}
		p_pngloader_imagedatapos = srcStart - p_pngloader_spos;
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
	public static int p_findChunk(byte[] type)
	{
		for (int i = 0; i < p_pngsize - 3; i++)
		{
			int match = 0;
			for (int j = 0; j < 4; j++)
			{
				if (type[j] != p_pngtable[i + j])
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
	public static int p_readInt(int pos)
	{
		int byte0 = p_pngtable[pos],
			byte1 = p_pngtable[pos + 1],
			byte2 = p_pngtable[pos + 2],
			byte3 = p_pngtable[pos + 3];
		if (byte0 < 0) byte0 += 256;
		if (byte1 < 0) byte1 += 256;
		if (byte2 < 0) byte2 += 256;
		if (byte3 < 0) byte3 += 256;
		return (byte0 << 24) + (byte1 << 16) + (byte2 << 8) + byte3;
	}

	/**
	 * Reads a big-endian unsigned 16-bit value from p_pngtable, in the range 0..65535.
	 */
	public static int p_readShort(int pos)
	{
		int hi = p_pngtable[pos],
			lo = p_pngtable[pos + 1];
		if (hi < 0) hi += 256;
		if (lo < 0) lo += 256;
		return (hi << 8) + lo;
	}


    /**
     * Loads the global palettes from file "p" once; called by gfx_loadGroup.
     */
    public static void p_p_loadGlobalPalettes() {
        // Set only after a complete read, so a failed load is tried again on the next call.
        if (p_gp_loaded) return;
        try {
            data_openFile("p", 0);
            // Number of palettes (byte)
            int paletteCount = p_currentFile.readByte();
            // readByte is signed; adding 256 maps counts to 0..255.
            if (paletteCount < 0) paletteCount += 256;

            p_globalPalettes = new short[paletteCount][];
            for (int p = 0; p < paletteCount; p++) {
                // Number of palette entries (byte)
                int shortCount = p_currentFile.readByte();
                if (shortCount < 0) shortCount += 256;

                p_globalPalettes[p] = new short[shortCount];
                // Index 0 is left zero; entries are read starting at index 1
                for (int k = 1; k < shortCount; k++) {
                    p_globalPalettes[p][k] = p_currentFile.readShort();
                }
            }
            p_gp_loaded = true;
        } catch (Exception e) {}
    }

    public static void p_freeGlobalPalettes() {
        p_globalPalettes = null;
        p_gp_loaded = false;
    }

    public static Image pngencoder_getImage(byte[] imagePtr, int offset, int size) {
        return Image.createImage(imagePtr, offset, size);
    }

    public static void pngloader_start(int sPos, int fLen) {
        p_pngloader_flen = fLen;
        p_pngloader_spos = sPos;
        for (int i = 0; i < p_pngloader_flen; i++) {
            p_tempimage[i] = p_pngtable[i + p_pngloader_spos];
        }
    }

    /**
     * Copies pixels from p_tempimage into p_pngtable in mirrored order. resX is the destination
     * step per pixel and resY the extra step after each row, both in pixels and multiplied by four
     * when a pixel has four bytes.
     */
    public static void pngloader_flip(boolean flipX, boolean flipY) {
        byte[] imagePtrSrc, imagePtrDst;
        int iPtrSrc, iPtrDst, resX, resY;

        p_pngloader_swapxy = false;

        resX = 1;
        resY = 0;
        iPtrDst = p_pngloader_spos + p_pngloader_imagedatapos;
        imagePtrSrc = p_tempimage;
        imagePtrDst = p_pngtable;
        iPtrSrc = p_pngloader_imagedatapos;
        if (flipX) {
            resX = -1;
            if (flipY) {
                resY = 0;
                iPtrDst += p_hasalpha ? ((p_pngloader_xres - 1) * 4) : (p_pngloader_xres - 1);
            } else {
                // With xres 4, a row is written at 3, 2, 1, 0, leaving the pointer at -1; adding 8
                // moves it to 7, the end of the next row.
                resY = 2 * (p_pngloader_xres);
                iPtrDst += p_hasalpha ? ((p_pngloader_xres - 1) * 4) : (p_pngloader_xres - 1);
            }
        }

        if (flipY) {																		
            // Starts at the last row; after a row the pointer has moved forward xres, so -2*xres
            // lands on the row above.
            iPtrDst += p_hasalpha ? ((p_pngloader_xres * (p_pngloader_yres - 1)) * 4) : (p_pngloader_xres * (p_pngloader_yres - 1));
            if (flipX) {
                resY = 0;
            } else {
                resY = -2 * p_pngloader_xres;
            }
        }

        for (int y = 0; y < p_pngloader_yres; y++) {
            for (int x = 0; x < p_pngloader_xres; x++) {
                imagePtrDst[iPtrDst] = imagePtrSrc[iPtrSrc];
                if (p_hasalpha) {
                    imagePtrDst[iPtrDst + 1] = imagePtrSrc[iPtrSrc + 1];
                    imagePtrDst[iPtrDst + 2] = imagePtrSrc[iPtrSrc + 2];
                    imagePtrDst[iPtrDst + 3] = imagePtrSrc[iPtrSrc + 3];
                    iPtrDst += resX * 4;
                    iPtrSrc += 4;
                } else {
                    iPtrDst += resX;
                    iPtrSrc++;
                }
            }
            iPtrDst += p_hasalpha ? (resY * 4) : resY;
        }
    }

    /**
     * Transposes the image: source row y becomes destination column y, so the output is yres wide
     * and xres high. The flags then mirror that result.
     */
    public static void pngloader_rotate(boolean isFlipX, boolean isFlipY) {
        byte[] imagePtrSrc, imagePtrDst;
        int resX, resY, iPtrSrc, iPtrDst, x, y;

        p_pngloader_swapxy = true;
        p_pngtable[p_pngloader_spos] = p_tempimage[2];			//swap x,y resolution
        p_pngtable[p_pngloader_spos+1] = p_tempimage[3];
        p_pngtable[p_pngloader_spos+2] = p_tempimage[0];
        p_pngtable[p_pngloader_spos+3] = p_tempimage[1];
        resX = p_pngloader_yres;
        // Each source pixel moves down one destination row, which is yres pixels. With xres 3 and
        // yres 2, row 0 goes to 0, 2, 4 and leaves the pointer at 6; adding -6 + 1 starts row 1 at
        // 1.
        resY = -(p_pngloader_xres * p_pngloader_yres) + 1;

        imagePtrSrc = p_tempimage;
        imagePtrDst = p_pngtable;
        iPtrSrc = p_pngloader_imagedatapos;
        iPtrDst = p_pngloader_spos + p_pngloader_imagedatapos;

        if (isFlipX && isFlipY) {
            resX = -p_pngloader_yres;
            resY = (p_pngloader_yres * p_pngloader_xres) - 1;
            iPtrDst += p_hasalpha ? (((p_pngloader_xres * p_pngloader_yres) - 1) * 4) :  ((p_pngloader_xres * p_pngloader_yres) - 1);
        } else if (isFlipX) {
            resY = -(p_pngloader_yres * p_pngloader_xres) - 1;
            iPtrDst += p_hasalpha ? ((p_pngloader_yres - 1) * 4) :  (p_pngloader_yres - 1);
        } else if (isFlipY) {
            resY = (p_pngloader_yres * p_pngloader_xres) + 1;
            resX = -p_pngloader_yres;
            iPtrDst += p_hasalpha ? ((p_pngloader_yres   * (p_pngloader_xres - 1)) * 4) : (p_pngloader_yres   * (p_pngloader_xres - 1));
        }

        for (y = 0; y < p_pngloader_yres; y++) {
            for (x = 0; x < p_pngloader_xres; x++) {
                imagePtrDst[iPtrDst] = imagePtrSrc[iPtrSrc];
                if (p_hasalpha) {
                    imagePtrDst[iPtrDst + 1] = imagePtrSrc[iPtrSrc + 1];
                    imagePtrDst[iPtrDst + 2] = imagePtrSrc[iPtrSrc + 2];
                    imagePtrDst[iPtrDst + 3] = imagePtrSrc[iPtrSrc + 3];
                    iPtrDst += resX * 4;
                    iPtrSrc += 4;
                } else {
                    iPtrDst += resX;
                    iPtrSrc++;
                }
            }
            iPtrDst += p_hasalpha ? (resY * 4) : resY;
        }
    }

    /**
     * Restores the header bytes first, because a rotation overwrites the stored resolution and
     * each modifier must start from the original. Codes 1, 3, 6 and 7 rotate; gfx_drawImage swaps
     * width and height for the same four codes, so the two lists must agree.
     */
    public static void reEncodeWithModifier(int mod) throws Exception {
        int i;

        for (i = 0; i < p_pngloader_imagedatapos; i++) {		//restore image data to default
            p_pngtable[i + p_pngloader_spos] = p_tempimage[i];
        }

        // encode from modified image
        switch(mod) {
            case 0:
                break;	//normal

            case 5:																						//vflip
                pngloader_flip(false, true);
                break;

            case 2:																							//hflip + vflip
                pngloader_flip(true, true);
                break;

            case 4:																						//hflip
                pngloader_flip(true, false);
                break;

            case 6:
                pngloader_rotate(false, false);
                break;

            case 3:
                pngloader_rotate(false, true);
                break;

            case 1:
                pngloader_rotate(true, false);
                break;

            case 7:
                pngloader_rotate(true, true);
                break;
        }
        p_encodePngFromBuf(p_pngloader_spos);
    }

    /**
     * A slot's entry in p_gfx_typetable_fake gives the transform of the slot after it, and 15 sits
     * on the last copy. So a match returns one slot past the matching entry, and reaching 15
     * returns that last copy. Transform 0 always gives the base slot.
     */
    public static int getTransImageNum(int realImageNum, int transform) {
        int imgNumber, type;

        // Transformed copies follow the base image; the type table marks each one and 15 ends the list
        imgNumber = p_indexTable2[44 + realImageNum];
        if (transform != 0) {
            do {
                type = p_gfx_typetable_fake[imgNumber];
                if (type == 15) {
                    return imgNumber;
                }
                imgNumber++;
            } while (type != transform);
        }
        return imgNumber;
    }

    public static int gfx_getImageHeight(int imgId) {
        int transImg;

        transImg = getTransImageNum(imgId, 0);
        return p_allImages[transImg].getHeight();
    }

    public static int gfx_getImageWidth(int imgId) {
        int transImg;

        transImg = getTransImageNum(imgId, 0);
        return p_allImages[transImg].getWidth();
    }

    /**
     * Palettes load before the check, so they are present even when the group returns early. Only
     * the group's first image is tested; if it exists, the whole group counts as loaded.
     */
    public static void gfx_loadGroup(int group) {
        int imgId;

        imgId = p_indexTable2[35 + group];
        p_p_loadGlobalPalettes();
        if (p_allImages[imgId] != null) return;

        try {
            data_openFile("g" + group, 0);

            // A group's images run up to the next group's start in p_indexTable2; loadImage
            // returns the slot after the copies it added.
            while (imgId < p_indexTable2[35 + group + 1]) {
                mrg_loading(2, imgId);
                imgId = loadImage(imgId);
            }
            data_closeFile();
        } catch (Exception e) {}
    }

    public static void gfx_unloadGroup(int group) {
        int imgId, max;

        imgId = p_indexTable2[35 + group];
        {
            max = p_indexTable2[35 + group + 1];
            while (imgId < max) {
                p_allImages[imgId] = null;
                imgId++;
            }
        }
    }

    /**
     * Reads one image record from the current file, stores it at id and its transformed copies at
     * id+1 onward, and returns the next free slot. An image with two copies loaded at 10 fills 10
     * to 12 and returns 13.
     */
    public static int loadImage(int id) {
        int j, transDups;
        int[] transTypes = new int[16];
        int gfx_type, mark, imgDataSize;

        try {
            p_pngloader_xres = p_currentFile.readUnsignedShort();
            p_pngloader_yres = p_currentFile.readUnsignedShort();
            p_pngloader_palindex = p_currentFile.readUnsignedByte();

            imgDataSize = p_pngloader_xres * p_pngloader_yres;
            if (p_pngloader_palindex == 255) {
                imgDataSize *= 4;
            }

            // Raw pixels go at the tail of p_pngtable, one byte short of the end, while the built
            // image is taken from offset 0. A 16x16 paletted image needs 256 bytes, so mark is
            // 17237 - 256 - 1 = 16980. With palindex 255 each pixel takes four bytes, giving 1024
            // and mark 16212.
            mark = 17237 - imgDataSize - 1;
            {
                data_readToByteArray(mark, imgDataSize, p_pngtable);
                p_pngloader_swapxy = false;
                // Keeps an untouched copy in p_tempimage; flips and rotations read from it, not
                // from the previous result.
                pngloader_start(mark, imgDataSize);
                p_encodePngFromBuf(mark);
                p_allImages[id] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
                // Only the low four bits count, so there are at most 15 copies, which fits transTypes.
                transDups = p_currentFile.readByte() & 0xF;
                if (transDups > 0) {
                    j = 0;
                    while(j < transDups) {
                        transTypes[j] = p_currentFile.readByte();
                        j++;
                    }
                    j = 0;
                    while(j < transDups) {
                        gfx_type = transTypes[j];

                        reEncodeWithModifier(gfx_type);
                        p_allImages[id + 1] = pngencoder_getImage(p_pngtable, 0, p_pngsize);

                        // The transform is written on the slot before the copy, as
                        // getTransImageNum expects.
                        p_gfx_typetable_fake[id] = gfx_type;
                        id++;
                        j++;
                    }
                    p_gfx_typetable_fake[id] = 15;
                }
            }
        } catch (Exception e) {}
        id++;

        return id;
    }

    public static void gfx_drawSubImage(int imgId, int x, int y, int anchor, int iw, int ih, int ix, int iy) {
        x -= gfx_getAlignX(anchor, iw);
        y -= gfx_getAlignY(anchor, ih);
        // Skips drawing when the rectangle lies wholly outside the 240x299 area, the same size as
        // the initial clip.
        if (x >= 240 || y >= 299 || (x + iw < 0) || (y + ih < 0)) {
            return;
        }
        p_setSubClip(x, y, iw, ih);
        // The whole image is shifted by ix, iy so the part at (ix, iy) lands at x, y. The sub-clip
        // hides the rest, and the stored clip is restored afterwards.
        gfx_drawImage(imgId, x - ix, y - iy, 0, 0);
        p_resumeClip();
    }

    public static void gfx_drawImage(int imgId, int x, int y, int anchor, int transform) {
        int w, h, x1, y1, transId;

        w = gfx_getImageWidth(imgId);
        h = gfx_getImageHeight(imgId);
        // These transforms rotate, so alignment uses the on-screen size. A 10x20 image with
        // transform 6 and anchor 1 moves left by 10, half of 20.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        x1 = x - gfx_getAlignX(anchor, w);
        y1 = y - gfx_getAlignY(anchor, h);
        transId = getTransImageNum(imgId, transform);
        p_activeGraphics.drawImage(p_allImages[transId], x1, y1, 0);
    }

    public static Image m3d_getImage(int imgId) {
        int transImg;

        transImg = getTransImageNum(imgId, 0);
        return p_allImages[transImg];
    }

    public static void p_initSoundSystem() {
        lastSound = null;
        sfx_currentpriority = 0;
        sfx_currentindex = -1;
        p_soundGroupLoaded = new boolean[3];
        mediasounds = new byte[9][];
        for (int i = 0; i < 3; i++) {
            p_soundGroupLoaded[i] = false;
        }
        p_soundSystemInited = true;
    }

    public static void sfx_loadGroup(int group) {
        int firstSound, count, type, index, size;

        // Initialises on first use, so a group can be loaded before any other sound call.
        if (!p_soundSystemInited) p_initSoundSystem();

        if (p_soundGroupLoaded[group]) {
            return;
        }

        firstSound = p_indexTable2[445 + group];
        count = p_indexTable2[442 + group];

        // A group's sounds lie back to back in "s", starting at this offset.
        int soundStart = p_indexTable3[4 + firstSound];

        try {
            data_openFile("s", soundStart);
            {
                for (int sound = firstSound; sound < firstSound + count; sound++) {
                    mrg_loading(3, sound);
                    type = p_indexTable1[sound];
                    size = p_indexTable3[13 + sound];
                    switch (type) {
                        case 16: // .mp4
                        case 1: // mid
                        case 9: // .mp3
                        case 3: // wav
                        case 4: // amr
                        case 11: // tone
                            index = p_indexTable2[448 + sound];
                            mediasounds[index] = new byte[size];
                            data_readToByteArray(0, size, mediasounds[index]);
                            break;
                        default:
                            // Other types are skipped by size so the stream stays aligned on the
                            // next sound.
                            data_skip(size);
                            break;
                    }
                }
            }
            // Set only after every sound was read; on failure the group stays unloaded and is read
            // again next time.
            p_soundGroupLoaded[group] = true;
        } catch (Exception e) {}
    }

    public static void sfx_unloadGroup(int group) {
        int firstSound, count, type, index;

        if (!p_soundSystemInited) return;

        sfx_stopGroup(group);
        if (p_soundGroupLoaded[group]) {
            firstSound = p_indexTable2[445 + group];
            count = p_indexTable2[442 + group];
            {
                for (int sound = firstSound; sound < firstSound + count; sound++) {
                    type = p_indexTable1[sound];
                    switch (type) {
                        case 16: // .mp4
                        case 1: // mid
                        case 9: // .mp3
                        case 3: // wav
                        case 4: // amr
                            index = p_indexTable2[448 + sound];
                            mediasounds[index] = null;
                            break;
                    }
                }
            }
            p_soundGroupLoaded[group] = false;
        }
    }

    public static void playMediaSound(int index, String type, int loops)
    {
        sfx_stopAll();
        try {
            lastSound = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(mediasounds[index]), type);
            lastSound.prefetch();
            lastSound.addPlayerListener(p_playerListener);
            // A count of 1 keeps the default single play. 0 becomes -1, which setLoopCount treats
            // as looping forever; 0 itself is not accepted there.
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                lastSound.setLoopCount(loops);
            }
            lastSound.start();
        }
        catch (Exception e) {}
    }

    public static void playToneSound(int index, int loops)
    {
        sfx_stopAll();
        try {
            lastSound = javax.microedition.media.Manager.createPlayer("device://tone");
            lastSound.realize();
            ToneControl tc = (ToneControl)(lastSound.getControl("ToneControl"));
            tc.setSequence(mediasounds[index]);
            lastSound.start();
        }
        catch (Exception e) {}
    }

    public static void p_playSound(int sound, int priority, int loops) {
        int type;

        type = p_indexTable1[sound];
        // Nothing plays while p_options[0] is zero or the sound type is 0.
        if (p_options[0] == 0 || type == 0) {
            return;
        }
        sfx_stopAll();
        int index = p_indexTable2[448 + sound];
        switch (type) {
            case 16: // .mp4
                playMediaSound(index, "audio/mp4", loops);
                break;
            case 1: // mid
                playMediaSound(index, "audio/midi", loops);
                break;
            case 9: // .mp3
                playMediaSound(index, "audio/mpeg", loops);
                break;
            case 3: // wav
                playMediaSound(index, "audio/x-wav", loops);
                break;
            case 4: // amr
                playMediaSound(index, "audio/amr", loops);
                break;
            case 11: // tone
                playToneSound(index, loops);
                break;
        }
        // Recorded even if player creation failed; sfx_stopAll swallows the resulting exceptions
        // and still resets the state.
        sfx_currentindex = sound;
    }

    public static void sfx_stop(int sound) {
        if (sound == sfx_currentindex) sfx_stopAll();
    }

    public static void sfx_stopGroup(int group) {
        int firstSound, count;

        if (!p_soundGroupLoaded[group]) {
            return;
        }
        firstSound = p_indexTable2[445 + group];
        count = p_indexTable2[442 + group];

        // Stops only when the current sound lies in the group's range [firstSound, firstSound +
        // count).
        if (firstSound <= sfx_currentindex && firstSound + count > sfx_currentindex) {
            sfx_stopAll();
        }
    }

    public static void sfx_stopAll() {
        // -1 means no sound is current.
        if (sfx_currentindex == -1) {
            return;
        }
        if (p_soundSystemInited) {
            try {
                lastSound.stop();
                lastSound.close();
            } catch (Exception e) {}
            lastSound = null;
            sfx_currentindex = -1;
        }
    }
    /**
     * Bits follow the MIDP Graphics anchors: 1 centres horizontally and wins over 8, which aligns
     * right; anything else aligns left.
     */
    public static int gfx_getAlignX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        } else if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * 2 centres vertically and wins over 32, which aligns to the bottom; anything else aligns to
     * the top.
     */
    public static int gfx_getAlignY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        } else if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    public static void gfx_drawSubstring(int fontId, String str, int offset, int len, int x, int y, int anchor) {
        p_setFont(p_activeGraphics, fontId);
        p_activeGraphics.drawSubstring(str, offset, len, x, y, anchor);
    }

    public static void gfx_drawString(int fontId, String str, int x, int y, int anchor) {
        p_setFont(p_activeGraphics, fontId & 0x7F);
        int oldCol = p_activeGraphics.getColor();
        p_activeGraphics.setColor(p_bgColor);
        // Shadow and outline passes use p_bgColor and come before the main text so it covers them.
        // 0x200 adds one copy a pixel down-left, and 0x400 adds four copies around the text.
        if ((fontId & 0x200) != 0)
        {
            p_activeGraphics.drawString(str, x - 1, y + 1, anchor);
        }
        if ((fontId & 0x400) != 0)
        {
            p_activeGraphics.drawString(str, x - 1, y, anchor);
            p_activeGraphics.drawString(str, x, y - 1, anchor);
            p_activeGraphics.drawString(str, x + 1, y, anchor);
            p_activeGraphics.drawString(str, x, y + 1, anchor);
        }
        p_activeGraphics.setColor(oldCol);
        p_activeGraphics.drawString(str, x, y, anchor);
    }

    public static int gfx_stringWidth(int fontId, String str) {
        return p_getFont(fontId).stringWidth(str);
    }

    /**
     * Only the low seven bits select the font; ids other than 0, 1, 2 and 16 give null.
     */
    public static Font p_getFont(int fontId) {
        Font f;
        switch (fontId & 0x7f) {
            case 0:
                f = hack_font_b1;
                break;
            case 1:
                f = hack_font_b2;
                break;
            case 2:
                f = hack_font_b3;
                break;
            case 16:
                f = hack_font_sm;
                break;
            default:
                f = null;
                break;
        }
        return f;
    }

    public static void p_setFont(Graphics g, int fontId) {
        int newFont = fontId & 0x7F;
        // The frame number is part of the key, so the font is set again at least once per frame
        // even when graphics and id are unchanged.
        if (p_fonts_activeGraphics == g && p_fonts_activeFrame == frameNum && p_fonts_activeFont == newFont)
            return;
        p_fonts_activeGraphics = g;
        p_fonts_activeFrame = frameNum;
        p_fonts_activeFont = newFont;
        g.setFont(p_getFont(newFont));
    }

    public static int gfx_getFontHeight(int fontId) {
        switch (fontId & 0x7f) {
            case 0:
                return hack_font_b1.getHeight();
            case 1:
                return hack_font_b2.getHeight();
            case 2:
                return hack_font_b3.getHeight();
            case 16:
                return hack_font_sm.getHeight();
            default:
                // Unknown ids give -1 rather than a height.
                return -1;
        }
    }

    /**
     * Stored so p_resumeClip can bring it back after a sub-clip.
     */
    public static void gfx_setClip(int x, int y, int width, int height) {
        p_clip_x = x;
        p_clip_y = y;
        p_clip_width = width;
        p_clip_height = height;
        p_resumeClip();
    }

    public static void p_resumeClip() {
        {
            p_activeGraphics.setClip(p_clip_x, p_clip_y, p_clip_width, p_clip_height);
        }
    }

    /**
     * Intersects the requested rectangle with the stored clip. When they don't overlap, w or h
     * comes out zero or negative.
     */
    public static void p_setSubClip(int x, int y, int w, int h) {
        int x2, y2;

        x2 = x + w;
        y2 = y + h;
        if (x < p_clip_x) {
            x = p_clip_x;
        }
        if (y < p_clip_y) {
            y = p_clip_y;
        }
        if (x2 > p_clip_width + p_clip_x) {
            x2 = p_clip_width + p_clip_x;
        }
        if (y2 > p_clip_height + p_clip_y) {
            y2 = p_clip_height + p_clip_y;
        }
        w = x2 - x;
        h = y2 - y;
        p_activeGraphics.setClip(x, y, w, h);
    }

    /**
     * x2 itself is not filled: x1 5 and x2 2 are swapped and fill 2 to 4, and equal ends fill
     * nothing.
     */
    public static void gfx_drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        p_activeGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    public static void gfx_drawVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        p_activeGraphics.fillRect(x, y1, 1, y2 - y1);
    }

/**
* 
* Draws a flat-colored filled triangle. The vertices are sorted by y and the
* scanlines are drawn with 8.8 fixed-point edge steps.
* 
*/
	
	public static void gfx_fillTriangle(int p_x1, int p_y1, int p_x2, int p_y2, int p_x3, int p_y3) {
		int dx01, dy01, dx02, dy02, dx12, dy12;
		int sa = 0, sb = 0;
		// These three compare-and-swap steps sort the vertices so that y1 <= y2 <= y3. Both loops
		// below rely on that order.
		if (p_y1 > p_y2) {
			int swaptmp = p_y1;
			p_y1 = p_y2;
			p_y2 = swaptmp;
			swaptmp = p_x1;
			p_x1 = p_x2;
			p_x2 = swaptmp;
		}
		if (p_y2 > p_y3) {
			int swaptmp = p_y2;
			p_y2 = p_y3;
			p_y3 = swaptmp;
			swaptmp = p_x2;
			p_x2 = p_x3;
			p_x3 = swaptmp;
		}
		if (p_y1 > p_y2) {
			int swaptmp = p_y1;
			p_y1 = p_y2;
			p_y2 = swaptmp;
			swaptmp = p_x1;
			p_x1 = p_x2;
			p_x2 = swaptmp;
		}
		// Skips triangles lying wholly above row 0 or below row 299. Partly visible ones are drawn
		// in full.
		if (p_y3 < 0 || p_y1 > 299) {
			return;
		}

		dy01 = p_y2 - p_y1;
		dy02 = p_y3 - p_y1;
		dy12 = p_y3 - p_y2;
		if (dy01 != 0) {
			// Shift binds looser than minus, so this is (x2 - x1) << 8, an 8.8 fixed-point x step
			// per row. Going from x 10 to 20 over 5 rows gives 2560 / 5 = 512, or 2 px per row. A
			// zero height gives step 0, and its loop then runs no rows.
			dx01 = (p_x2 - p_x1 << 8) / dy01;
		} else
			dx01 = 0;
		if (dy02 != 0) {
			dx02 = (p_x3 - p_x1 << 8) / dy02;
		} else
			dx02 = 0;
		if (dy12 != 0) {
			dx12 = (p_x3 - p_x2 << 8) / dy12;
		} else
			dx12 = 0;

		sb = 0;
		sa = 0;
		for (int y = p_y1; y < p_y2; y++) {
			MrGame.gfx_drawHLine(p_x1 + (sa >> 8), y, p_x1 + (sb >> 8));
			sa = sa + dx01;
			sb = sb + dx02;
		}
		sa = 0;
		// sb is not reset because the long edge carries on from where the upper half left it. sa
		// restarts from the middle vertex.
		for (int y = p_y2; y < p_y3; y++) {
			MrGame.gfx_drawHLine(p_x2 + (sa >> 8), y, p_x1 + (sb >> 8));
			sa = sa + dx12;
			sb = sb + dx02;
		}
		return;
	}
	
	/**
	* 
	* Draws the outline of a triangle.
	* 
	*/

	public static void gfx_drawTriangle(int p_x1, int p_y1, int p_x2, int p_y2, int p_x3, int p_y3) {
		MrGame.p_activeGraphics.drawLine(p_x1, p_y1, p_x2, p_y2);
		MrGame.p_activeGraphics.drawLine(p_x2, p_y2, p_x3, p_y3);
		MrGame.p_activeGraphics.drawLine(p_x3, p_y3, p_x1, p_y1);
	}

	/**
	* 
	* Fills the right triangle spanned by the two points, built from
	* rectangles along the longer side.
	* 
	*/

	public static void gfx_fillRightTriangle(int p_x1, int p_y1, int p_x2, int p_y2) {
		int dy = p_y2 - p_y1;
		int dx = p_x2 - p_x1;
		
		if(dx!=0 && dy!=0) {
			int signx = 1, signy = 1, fa = dx, fb = dy;
			
			if(dx<0) {
				signx = -1;
				fa = -dx;
			}
			
			if(dy<0) {
				signy = -1;
				fb = -dy;
			}

			// When |dx| > |dy|, this draws |dy| vertical strips whose heights shrink from |dy| to
			// 1. Otherwise it draws |dx| horizontal strips. A zero dx or dy draws nothing.
			if(fb<fa) {

				int slope = (dx<<8)/fb;
				int slopefa = slope;
				int sx = p_x1<<8;

				if(slope<0) {
					slopefa = -slope;
					// With a negative slope the strips run leftward, so each starts one step left
					// of sx.
					sx -= slopefa;
				}
				for(int y = dy; y!=0; y-=signy) {
					int top = p_y1;
					int height = y;
					if(y<0) {
						height = -y;
						top -= height;
					}
					// Width is (slopefa + fraction of sx) >> 8, so strips meet without gaps. For
					// dx=10, dy=4 the slope is 640: the first strip is 2 px wide and the second 3
					// px wide at x1+2.
					p_activeGraphics.fillRect(sx>>8, top, slopefa + (sx&0xff) >> 8, height);
					sx += slope;
				}
				return;
			}

			int slope = (dy<<8)/fa;
			int slopefa = slope;
			int sy = p_y1<<8;

			if(slope<0) {
				slopefa = -slope;
				sy -= slopefa;
			}

			for(int x = dx; x!=0; x-=signx) {
				int left = p_x1;
				int width = x;
				if(x<0) {
					width = -x;
					left -= width;
				}
				p_activeGraphics.fillRect(left, sy>>8, width, slopefa + (sy&0xff) >> 8);
				sy += slope;
			}
			return;
		}
	}

	/**
	* 
	* Draws a line two pixels thick.
	* 
	*/

	public static void gfx_drawThickLineAA(int p_x1, int p_y1, int p_x2, int p_y2) {
		for (int i = 0; i <= 1; i++)
			for (int j = 0; j <= 1; j++)
				MrGame.p_activeGraphics.drawLine(p_x1 + i, p_y1 + j, p_x2 + i, p_y2 + j);
	}

	/**
	* Initialize time tracker.
	*/

	public static void mrp_initTime() {

		// Only differences from p_starttime are used. Int subtraction keeps them correct even
		// though the millisecond value is truncated.
		p_starttime = (int) System.currentTimeMillis();
		p_realtime = p_lasttime = smoothtime = 0;
		mrg_resetTime();
	}

	/**
	* Reset time tracker.
	*/

	public static void mrg_resetTime() {
		frameNum = 0;
		p_timebufferlen = 0;
		timedelta = 0;
		gametime = 0;
		gametimePaused = false;
		// Starts smoothtime at the current elapsed time, so the first delta is not the whole time
		// since start.
		smoothtime = (int) System.currentTimeMillis();
		smoothtime -= p_starttime;
		for (int i = 0; i < 4; i++)
			p_timebuffer[i] = 0;
		cursorBlink = true;
		p_lastCursorBlink = 0;
	}
	
	
	public static void mrp_doTime() {
		frameNum++;
		p_lasttime = smoothtime;
		p_realtime = (int) System.currentTimeMillis();
		p_realtime -= p_starttime;
		int timediff = p_realtime - p_lasttime;
		for (int i = 0; i < 4 - 1; i++)
			p_timebuffer[i] = p_timebuffer[i + 1];
		p_timebuffer[4 - 1] = p_realtime;
		if (p_timebufferlen < 4)
			p_timebufferlen++;
		// Averages over the last four timestamps. With times 100, 133, 166, 200 this gives (200 -
		// 100) / 4 = 25. On the first frame the span is 0.
		p_mspf = p_realtime - p_timebuffer[4 - p_timebufferlen];
		p_mspf = p_mspf / p_timebufferlen;
		timedelta = smoothtime;
		smoothtime += p_mspf;
		// Pulls smoothtime a quarter of the way toward real time. At smoothtime 1000, mspf 30 and
		// real 1050 it becomes 1035, so timedelta is 35.
		smoothtime += (p_realtime - smoothtime) >> 2;
		timedelta = smoothtime - timedelta;
		// A gap of more than one second either way is treated as a fixed 10 ms step.
		if (timediff < -1000 || timediff > 1000)
			timedelta = 10;
		// The correction above can move smoothtime backwards, so negative deltas are clamped.
		if (timedelta < 0)
			timedelta = 0;
		if (p_gameDisplay && !gametimePaused)
			gametime += timedelta;
		if (smoothtime - p_lastCursorBlink > 300) {
			cursorBlink = !cursorBlink;
			p_lastCursorBlink = smoothtime;
		}
	}



	public static void p_loadOptions()
	{
		p_options = mrg_loadData("ropt");
		// Any stored options that are not exactly 93 bytes are replaced by defaults.
		if(p_options == null || p_options.length != 93)
		{
			p_options = new byte[93];
			for(int i = 0; i < 93; i++) p_options[i] = 0;
			p_options[0] = 1;
			p_options[1] = 1;
		}
	}
	
	public static void mrg_saveOptions()
	{
		mrg_saveData("ropt", p_options);
	}


	public static void p_loadIndexTables() {
		try {
			data_openFile("i", 0);
			// File "i" holds 9 bytes, then 891 shorts, then 646 ints, read in that order.
			p_indexTable1 = new byte[9];
			data_readToByteArray(0, 9, p_indexTable1);
			p_indexTable2 = new short[891];
			for (int i = 0; i < 891; i++)
				p_indexTable2[i] = p_currentFile.readShort();
			p_indexTable3 = new int[646];
			for (int i = 0; i < 646; i++)
				p_indexTable3[i] = p_currentFile.readInt();
			data_closeFile();
		} catch (IOException e) {
		}
	}

	public static void p_realPaint() {
		if (p_forcedPaint) {
			if (p_lb_fillScreen)
			{
				String loadingText = p_allTexts[19];
				// The dots cycle through 1, 2 and 3 on successive calls.
				for(int i=0; i < (1 + p_loadingBoxCounter % 3); i++)
				{
					loadingText += '.';
				}
				p_loadingBoxCounter++;

				int textWidth = gfx_stringWidth(0, p_allTexts[19] + "..."); // measured with all three dots so the box keeps its size
				// Adds 25% padding. An 80 px text gives a 100 px box.
				textWidth += (textWidth >> 2);
				int textHeight = hack_font_b1.getHeight();
				int textY = 149 - (textHeight >> 1) - textHeight;
				p_activeGraphics.setColor(0x000000);
				// A black shadow offset 1 px left and 2 px down.
				p_activeGraphics.fillRect(120 - (textWidth >> 1) - 1, textY + 2, textWidth, textHeight << 1);
				p_activeGraphics.setColor(0x930006);
				p_activeGraphics.fillRect(120 - (textWidth >> 1), textY, textWidth, textHeight << 1);
				p_activeGraphics.setColor(0xffffff);
				p_activeGraphics.drawRect(120 - (textWidth >> 1), textY, textWidth, textHeight << 1);
				p_activeGraphics.setColor(0xffffff);
				gfx_drawString(0, loadingText, 120 - (gfx_stringWidth(0, p_allTexts[19] + "...") >> 1), 149, 36);
				p_lb_fillScreen = false;
			} else
				game_forcedPaint();
		} else {
			if (!p_gameDisplay) {
				menu_paint();
			} else {
				game_paint();
			}
		}
	}

	
	public static void mrg_loading(int progress_level, int progress_inlevel) {
		mrp_doTime();
		game_loadingCallback(progress_level, progress_inlevel);
		repaintAll = true;
	}
	
	public static void mrg_drawLoadingBox() {
		p_lb_fillScreen = true;
		mrg_forcePaintNow();		
	}

	
/*
  Events: when game is put to background or obscured by popup menu
*/

	public void hideNotify() {
		if (p_em_introMode && !p_em_confirming)
			p_mrgame.keyPressed(p_indexTable2[4] - 30);
		repaintAll = true;
		sfx_stopAll();
		if (p_gameDisplay) {
			mrg_requestIngameMenu();
		}
		p_paused = true;
	}

/*
  Events: when game is put to foreground
*/

	public void showNotify() {
		mrg_resetKeys();
		repaintAll = true;
		repaintScreen = true;
		if (p_em_introMode && !p_em_confirming)
			p_mrgame.keyPressed(p_indexTable2[4] - 30);
		p_paused = false;
	}
	
	public static byte[] mrg_loadData(String recordname) {
		RecordStore recordBundle = null;
		byte b[] = null;
		try {
			// Opened without create, so loading never makes a store. A missing store returns null.
			recordBundle = RecordStore.openRecordStore(recordname, false);
			b = recordBundle.getRecord(1);
		} catch (Exception e) {
			// there was no previously saved recordBundle
		}
		try {
			if (recordBundle != null)
				recordBundle.closeRecordStore();
		} catch (Exception e) { }
		return b;
	}

	public static boolean mrg_saveData(String recordname, byte[] data) {
		RecordStore recordBundle = null;
		boolean success = true;

		try {
			recordBundle = RecordStore.openRecordStore(recordname, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    stream.write(data, 0, data.length);
		    byte[] record = stream.toByteArray();
		    // The data is always kept in record 1. The first save adds it and later saves
		    // overwrite it.
		    if(recordBundle.getNumRecords() == 0)
		    	recordBundle.addRecord(record, 0, record.length);
		    else
		    	recordBundle.setRecord(1, record, 0, record.length);
		} catch (Exception e) {
			success = false;			
		}
		try {
			if (recordBundle != null)
				recordBundle.closeRecordStore();
		} catch (Exception e) { }
		return success;
	}

	public static void mrg_eraseData(String recordname)
	{
		try {
			RecordStore.deleteRecordStore(recordname);
		} catch (Exception e) {
			// there was no previously saved recordBundle
		}
	}
		
	public static void p_resetRecordStore() {
		String[] recordList = RecordStore.listRecordStores();
		for (int i = 0; recordList != null && i < recordList.length; i++) {
			try {
				RecordStore.deleteRecordStore(recordList[i]);
			} catch (Exception e) {
			}
		}
		// Exits after deleting every record store.
		mrg_exitApp();
	}
		
	public static void data_closeFile() {
		if (p_currentFile == null)
			return;
		try {
			p_currentFile.close();
		} catch (Exception ignore) {
		}
		p_currentFile = null;
	}

	public static void data_openFile(String fileName, long skip) {
		try {
			mrg_loading(4, (int) skip);
			// Only one data file is open at a time, held in p_currentFile.
			data_closeFile(); // force close
			DataInputStream stream = new DataInputStream(p_mrgame.getClass().getResourceAsStream("/" + fileName));
			// InputStream.skip may skip fewer bytes than asked, so the loop repeats it.
			while (skip > 0)
				skip -= stream.skip(skip);
			p_currentFile = stream;
		} catch (Exception e) {	}
	}

	public static void data_readFile(String fileName, int skip, int readSize, byte[] array) throws IOException {
		data_openFile(fileName, skip);
		data_readToByteArray(skip, readSize, array);
		data_closeFile();
		mrg_loading(4, 0);
	}

	/**
	 * Here skip is the offset into the array, not into the stream. read may return fewer bytes,
	 * hence the loop.
	 */
	public static void data_readToByteArray(int skip, int readSize, byte[] array) throws IOException {
		int readed;
		while (readSize > 0) {
			readed = p_currentFile.read(array, skip, readSize);
			skip += readed;
			readSize -= readed;
		}
	}

	public static void data_openBinary(int idx) {
		data_openFile("b" + p_indexTable2[457 + idx], p_indexTable3[22 + idx]);
	}

	public static void data_skip(long skip) throws IOException {
		while (skip > 0)
			skip -= p_currentFile.skip(skip);
	}

	public static byte[] p_getFile_byte(int fileIdx, int getfrom, int getlenght, byte[] array) {
		if (array == null || array.length < getlenght)
			array = new byte[getlenght];
		try {
			data_openFile("b" + fileIdx, getfrom);
			data_readToByteArray(0, getlenght, array);
			data_closeFile();
		} catch (IOException e) {
		}
		return array;
	}

	public static int[] p_getFile_int(int fileIdx, int getfrom, int getlenght, int[] array) {
		// getlenght counts bytes. With 10 bytes, two ints are read and the last 2 bytes ignored.
		// An array that is big enough is reused.
		if (array == null || array.length < (getlenght >> 2))
			array = new int[getlenght >> 2];
		try {
			data_openFile("b" + fileIdx, getfrom);
			for (int i = 0; i < (getlenght >> 2); i++)
				array[i] = p_currentFile.readInt();
			data_closeFile();
		} catch (IOException e) {
		}
		return array;
	}

	public static short[] p_getFile_short(int fileIdx, int getfrom, int getlenght, short[] array) {
		if (array == null || array.length < (getlenght >> 1))
			array = new short[getlenght >> 1];
		try {
			data_openFile("b" + fileIdx, getfrom);
			for (int i = 0; i < (getlenght >> 1); i++)
				array[i] = p_currentFile.readShort();
			data_closeFile();
		} catch (Exception e)	{ }
		return array;
	}
		
	public static void setVibra(int mSeconds)
	{
		// Option byte 1 gates vibration.
		if(p_options[1] != 0) S.p_display.vibrate(mSeconds);
	}
	
	public static void txt_unloadGroup(int txtGroup) {
		// A group spans indices p_indexTable2[30+g] up to but not including p_indexTable2[31+g].
		for (int i = p_indexTable2[30 + txtGroup]; i < p_indexTable2[30 + (txtGroup + 1)]; i++)
			p_allTexts[i] = null;
	}
	
	public static void txt_loadGroup(int txtGroup) {
		if (p_allTexts[p_indexTable2[30 + txtGroup]] != null) // group is loaded if its first text is set
			return;
		try {
			data_openFile("l", p_indexTable3[txtGroup]);
			for (int i = p_indexTable2[30 + txtGroup]; i < p_indexTable2[30 + (txtGroup + 1)]; i++)
				p_allTexts[i] = p_currentFile.readUTF();
			data_closeFile();
		} catch (Exception ex) { }
	}

	public static String txt_stringParam(String baseText, String inserString, int paramID) {
		int index = baseText.indexOf("%" + paramID);
		if (index == -1)
			return baseText;
		// Only the first "%n" is replaced, and exactly two characters are removed, so ids are
		// 1..9. "Level %1 of %2" with {"3","5"} gives "Level 3 of 5".
		return baseText.substring(0, index) + inserString + baseText.substring(index + 2, baseText.length());
	}
	
	public static String txt_stringParam(String baseText, String inserString[]) {
		String s = baseText;
		for (int i = 0; i < inserString.length; i++)
			s = txt_stringParam(s, inserString[i], i + 1);
		return s;
	}

	public static void mrg_resetKeys() {
		p_keyCounter = 0;
		for (int i = 0; i < 90; i++)
			p_keys[i] = false;
	}

	/**
	 * Events: key pressed.
	 * @param theKey			key code
	 */

	public void keyPressed(int theKey) {
		p_lastUserActionTime = (int) System.currentTimeMillis();
		synchronized (p_batterySaver) { 
			p_batterySaver.notifyAll();
		}
		// Only codes -30..59 are accepted. They are shifted by 30 to index p_keys[0..89].
		if (((theKey + 30) >= 90) | (theKey < -30))
			return;
		p_newKeyEvent = true;
		// Once 19 events are queued, pending events and held-key state are all dropped.
		if (p_keyCounter >= 19)
			mrg_resetKeys();
		theKey += 30;
		p_keyBuffer[p_keyCounter] = theKey;
		p_keyTypeBuffer[p_keyCounter] = true;
		p_keyCounter++;
	}

	public void keyReleased(int theKey) {
		if (((theKey + 30) >= 90) | (theKey < -30))
			return;
		p_newKeyEvent = true;
		if (p_keyCounter >= 19)
			mrg_resetKeys();
		theKey += 30;
		p_keyBuffer[p_keyCounter] = theKey;
		p_keyTypeBuffer[p_keyCounter] = false;
		p_keyCounter++;

	}

	public static void p_runKeyEvents() {
		// run key events
		for (int i = 0; i < p_keyCounter; i++) {
			int keyData = p_keyBuffer[i];
			if(p_keyTypeBuffer[i]) {
				p_keys[keyData] = true;
				if (!p_gameDisplay)
					menu_keyPressed(keyData);
				else
					game_keyPressed(keyData);
			} else if(p_keys[keyData]) {
				p_keys[keyData] = false;
				if (!p_gameDisplay)
					menu_keyReleased(keyData);
				else
					game_keyReleased(keyData);
			}
		}
		p_keyCounter = 0;
	}

	public static boolean mrg_isKey(int keyID) {
	
		if (keyID < 0x10000)
			return p_keys[keyID];
		
		// high 16 bits: count, low 16 bits: start index of the key list in p_indexTable2
		for (int i = 0; i < (keyID >> 16); i++)
			if (p_keys[p_indexTable2[(keyID & 0xffff) + i]])
				return true;
			
		return false;

	}

	public static boolean mrg_isKey(int key, int keyID) {
		if (keyID < 0x10000)
			return key == keyID;
		for (int i = 0; i < (keyID >> 16); i++)
			if (p_indexTable2[(keyID & 0xffff) + i] == key)
				return true;
		return false;
	}

	public static int mrg_keyNumerical(int keyCode) {
		// Codes here are already shifted by 30, so 78..87 are the MIDP KEY_NUM0..KEY_NUM9 codes
		// (48..57) and map to 0..9.
		int val= keyCode-78;
		if(val>=0 && val<=9) return val;
		return -1;
	}
	
	public void p_repaintScreen() {
		p_paintFinished = false;
		p_doPaint = true;
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		// Each paint may bring a new Graphics, so the cached font choice is cleared.
		p_fonts_activeFont = -1;//invalidate pointer to font (when canvas is re-painted)
		// Only paints requested through p_repaintScreen draw. Other system repaints return at
		// once.
		if(!p_doPaint) {
			return;
		}
		p_doPaint = false;
		p_activeGraphics = g;
		p_realPaint();
		p_paintFinished = true;
	}

	public static void mrg_forcePaintNow() {
		// Returns if a paint is still running. Otherwise it spins with yield until paint sets
		// p_paintFinished.
		if(!p_paintFinished) return;
		repaintScreen = false;
		p_forcedPaint = true;
		p_mrgame.p_repaintScreen();
		do {
			try	{
				Thread.yield();
			} catch(Exception e) {}
		} while(!p_paintFinished);
		p_forcedPaint = false;
		repaintAll = true;
	}

	public static void p_loadMain() {
		if(mainTextLoaded) return;
		// Time and options are set up before the menu and game preinit, and text group 0 is loaded
		// before the flag is set.
		mrp_initTime();
		p_loadOptions();
		menu_preinit();
		game_preinit();
		txt_loadGroup(0);
		mainTextLoaded = true;
		gfx_loadGroup(0);
		p_mainGroupsLoaded = true;
	}

    /**
 * Main loop thread. A null p_thread is the stop signal, so it is checked again after every step
 * that can block or switch screens.
 */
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
     * An element record is 4 shorts at 743+elementnr*4: type, action value or confirm flag, visibility,
     * text index. This sets the first two.
     */
    public static void em_setElementType(int elementnr,int type,int value) {
        p_indexTable2[743+elementnr*4] = (short)type;
        p_indexTable2[743+elementnr*4+1] = (short)value;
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

    public static void em_setSpecialStartMenu(int menunr) {
        p_em_specialStartMenu = menunr;
    }

    public static void em_setSpecialIngameMenu(int menunr) {
    p_em_specialIngameMenu = menunr;
    }


    public static void menu_start() {
        if(p_em_introMode) {
            gfx_loadGroup(1);
            txt_loadGroup(1);
            sfx_loadGroup(0);
            // Option 0 stays off until element 7's action is confirmed (p_em_runkoAction sets it
            // to 1).
            p_options[0] = 0;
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

    public static void menu_keyPressed(int key) {
        int kindex;
        int kAction = 1; // Default for topics/titles
        int ptrstep = 0;

        if(p_em_confirming) { // Confirmation
            if(mrg_isKey(key, 196612)) em_doAction(12,1);
            if(mrg_isKey(key, 9)) em_doAction(13,1);
            // These two lines keep the page within [0, tb_numPages-1].
            if(mrg_isKey(key, 131072)) { if(--p_confirmationPage<0)         p_confirmationPage = 0; }
            if(mrg_isKey(key, 131074)) { if(++p_confirmationPage>=tb_numPages-1) p_confirmationPage = tb_numPages-1; }
            return;
        }
        else if(p_em_introMode) {
            // Leaving the intro is possible only after it has started. Intro assets are unloaded
            // before the start menu loads its own.
            if(p_gameIntroInited)
                if(mrg_isKey(key, 262153)) {
                    p_em_introMode = false;
                    emi_introExit();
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
                    if(mrg_isKey(key, 131072)) ptrstep = -1;
                    if(mrg_isKey(key, 131074)) ptrstep = 1;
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
                    if(mrg_isKey(key, 196612)||mrg_isKey(key, 131085)||mrg_isKey(key, 131087)) {
                        kAction = 1;
                        if(mrg_isKey(key, 196612)) kAction = 1; else if(mrg_isKey(key, 131085)) kAction = 2; else if(mrg_isKey(key, 131087)) kAction = 3;
                        em_doAction(kindex,kAction);
                    }
                    break;
                case 1: // Textbox
                    // Pages by a full box height, clamped to [0, tb_lScrollLine].
                    if(mrg_isKey(key, 131074)) p_em_textboxCurrentLine += tb_maxLines;
                    if(mrg_isKey(key, 131072)) p_em_textboxCurrentLine -= tb_maxLines;
                    if(p_em_textboxCurrentLine>tb_lScrollLine) p_em_textboxCurrentLine = tb_lScrollLine;
                    if(p_em_textboxCurrentLine<0) p_em_textboxCurrentLine = 0;
                    break;
                case 2: // Ingame menu
                    // The in-game menu handles its own keys and skips the shared back-key handling
                    // below.
                    emi_gameMenu_keyPressed(key, p_em_menuStack[p_em_stackPos]);
                    if(mrg_isKey(key, 131072)||mrg_isKey(key, 131074)) {
                        cursorBlink = true;
                        p_lastCursorBlink = smoothtime;
                    }
                    return;
            }
        // Back key: at the root it does element 9 in game or element 5 otherwise; deeper in the
        // stack it pops a level.
        if(mrg_isKey(key, 9)) {
            if(p_em_stackPos==0) {
                if(p_inGame) em_doAction(9,1); else em_doAction(5,1);
            }
            else
                em_doAction(11,1);
        }
    }

    public static void menu_keyReleased(int key) {
        if(p_em_currentMenuType==2&&!mrg_isKey(key, 9))
            emi_gameMenu_keyReleased(key, p_em_menuStack[p_em_stackPos]);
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
    public static void em_pushMenu(int menunr) {
        if(p_em_stackPos >= 0) p_em_pointerStack[p_em_stackPos] = p_em_currentMenuPointer;
        p_em_stackPos++;
        p_em_menuStack[p_em_stackPos] = menunr;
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
        p_indexTable2[613+(listpos+lastpos+2)] = -1;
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
        int centerX = 120;
        // Equals (fontHeight+1)>>1. For example, a 14-px font gives 7 and a 13-px font also gives
        // 7.
        int sizeX = (299-(298-gfx_getFontHeight(1024)))>>1; // Half the font height, rounded up
        int topY    = 299-sizeX;
        int bottomY = 299-sizeX;
        p_activeGraphics.setColor(0x000000);
            if(arrowUp) gfx_fillTriangle(centerX-sizeX, topY-1, centerX, topY-sizeX-1, centerX+sizeX, topY-1); // Up
            if(arrowDown) gfx_fillTriangle(centerX-sizeX, bottomY+1, centerX, bottomY+sizeX+1, centerX+sizeX, bottomY+1); // Down
        // The white copy is shifted 1 px right and up, so the black copy shows as a shadow.
        centerX++;
        topY--;
        bottomY--;
        p_activeGraphics.setColor(0xffffff);
            if(arrowUp) gfx_fillTriangle(centerX-sizeX, topY-1, centerX, topY-sizeX-1, centerX+sizeX, topY-1); // Up
            if(arrowDown) gfx_fillTriangle(centerX-sizeX, bottomY+1, centerX, bottomY+sizeX+1, centerX+sizeX, bottomY+1); // Down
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

    public static void p_tb_make(int font, String s, int width, int height, boolean mkbackup) {

        // Keeps the arguments so the same text can be wrapped again later.
        if (mkbackup) {
            p_tbBackupFont = font;
            p_tbBackupString = s;
            p_tbBackupWidth = width;
            p_tbBackupHeight = height;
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
        tb_maxwidth = width;
        // At least one line per screen, even when height is smaller than the font height.
        tb_maxLines = height / gfx_getFontHeight(font);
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

            // Shifting by 8 drops each channel's fraction and places its integer part in its RGB
            // byte.
            p_activeGraphics.setColor(((rb << 8) & 0x00ff0000) | (gb & 0x0000ff00) | ((bb >> 8) & 0x000000ff));
            p_activeGraphics.fillRect(dx, j >> 8, w, rect_h);

            rb += rAddf;
            gb += gAddf;
            bb += bAddf;
        }
    }


    public static int gfx_getPFWidth(String text) {
        int span = 0;
        int extX = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int spaceX = 0;
            if (c == ' ') {
                spaceX = 4;
            }
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                span += gfx_getImageWidth(31 + (c - 48));
            } else if (c == '/') {
                span += 12;
            } else if (c == '*') {
                span += 13;
            } else if (spaceX != 0) {
                span += spaceX;
            }
            // Every glyph except the last overlaps the next by 1 pixel, matching x += w - extX in
            // gfx_drawPFString; spaces add 4 with no overlap. Digits use images 31..40.
            if (spaceX == 0 && i < text.length() - 1) {
                span -= extX;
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
        int longer = a, shorter = b;
        if (longer < shorter) {
            longer = b;
            shorter = a;
        }
        // Octagonal hypotenuse estimate with 1007/1024 of the longer side and 441/1024 of the
        // shorter side. Example: (3, 4) gives 441*3 + 1007*4 - 40*4 = 5191, and 5191 >> 10 = 5.
        int d = 441 * shorter + 1007 * longer;
        // The 40/1024 correction applies only while the longer side is under 16 times the shorter
        // one.
        if (longer < (shorter << 4)) {
            d -= 40 * longer;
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

            int rskK = -1, cskK = -1;
            boolean lArrow = false, rArrow = false;
            // choose the left soft key
            int lskK;
            // Nested menus show soft key 6 on the left; the top level uses 9 in game and 8
            // otherwise.
            if (p_em_stackPos > 0) {
                lskK = 6;
            } else {
                if (p_inGame) {
                    lskK = 9;
                } else {
                    lskK = 8;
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
                        int elementType = p_indexTable2[743 + baseId];
                        int actionVal = p_indexTable2[743 + baseId + 1];
                        int strState = p_indexTable2[743 + baseId + 2];
                        int textNr = p_indexTable2[743 + baseId + 3];
                        String str = p_allTexts[textNr];
                        int strCol = 0x00ffffff;

                        // check whether we have a submenuwithoption
                        if (elementType == 4) {
                            // Kind 4 shows its option as text 10 when the option byte is 1 and
                            // text 11 otherwise.
                            str += " : ";
                            if (p_options[actionVal] == 1) {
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
                            if (elementType == 4) {

                                cskK = 7;
                            } else if (elementType == 5) {
                                int optionSet = 0;
                                if (p_options[actionVal] != 0) {
                                    optionSet = 1;
                                }
                                // Kind 5 picks its centre soft key from the option being zero or
                                // not.
                                cskK = 10 + optionSet;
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
                    em_paintSoftkeys(cskK, lskK);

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
                    em_paintSoftkeys(rskK, lskK);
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
                        int elementType = p_indexTable2[743 + baseId];
                        int actionVal = p_indexTable2[743 + baseId + 1];
                        int strState = p_indexTable2[743 + baseId + 2];
                        int textNr = p_indexTable2[743 + baseId + 3];
                        // check whether we have the soft button different to normal
                        if (strState != 1
                                && p_em_currentMenuScroll + (i - startLine) == p_em_currentMenuPointer) {
                            // different buttons depending on submenu or option.
                            if (elementType == 4
                                    || elementType == 5) {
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
                    em_paintSoftkeys(cskK, lskK);
                    break;
            }


        }
    }


 public static void tilemap_setTilesetData(int addvalue) {
  // Entries are 4 shorts per tile, and tile 0 is skipped. Negative image values are never shifted.
  for (int i = 4; i < tilemap_tiles.length; i += 4) {
   if (tilemap_tiles[i] >= 0) {
    tilemap_tiles[i] += addvalue;
   }
  }
  // Tiles 47 and 48 always get these fixed images, whatever offset was just applied.
  tilemap_tiles[47 * 4] = 89;
  tilemap_tiles[48 * 4] = 90;
 }

 public static void tilemap_setType(int itype) {
  if (tilemap_type != itype) {
   switch (tilemap_type) {
   case 1:
    // Remove the old type's first-tile offset before the new one is added. Otherwise offsets pile
    // up on every switch. Types outside 1-3 get offset 0 and no graphics group.
    tilemap_setTilesetData(-tilemap_getFirstTile(tilemap_type));
    gfx_unloadGroup(7);
    break;
   case 2:
    tilemap_setTilesetData(-tilemap_getFirstTile(tilemap_type));
    gfx_unloadGroup(5);
    break;
   case 3:
    tilemap_setTilesetData(-tilemap_getFirstTile(tilemap_type));
    gfx_unloadGroup(6);
    break;
   } // switch
   switch (itype) {
   case 1:
    gfx_loadGroup(7);
    break;
   case 2:
    gfx_loadGroup(5);
    break;
   case 3:
    gfx_loadGroup(6);
    break;
   } // switch
   tilemap_setTilesetData(tilemap_getFirstTile(itype));
   tilemap_type = itype;
  }
 }

 public static void tilemap_reset() {
  for (int i = 0; i < 32; i++) {
   tilemap_tilegroup_status[i] = myGametime - tilemap_tilegroup_duration[i];
  }
 }

 public static void tilemap_init(int itilemap) {
  int i = itilemap;
  if (i == -1) {
   i = (levelData[currentArena * 108 + currentStage * 18]);
  }
  if (i != tilemap_currentLoadedTilemap) {
   if (tilemap_currentLoadedTilemap != -1) {
    tilemap_tilemap = null;
   }
   tilemap_currentLoadedTilemap = i;
   tilemap_tilemap = p_getFile_short(p_indexTable3[178 + tilemap_currentLoadedTilemap *
   3],
   p_indexTable3[
   178 + (tilemap_currentLoadedTilemap
   * 3 + 1)],
   p_indexTable3[
   178 + (tilemap_currentLoadedTilemap
   * 3 + 2)], null);
  } else {
   for (int j = 0; j < tilemap_tilemap.length; j++) {
    if ((tilemap_tilemap[j] & 0x4000) != 0) {
     // Reusing the loaded map: drop object-reference cells (0x4000), keeping only the back-image
     // flag 0x8000.
     tilemap_tilemap[j] &= 0x8000;
    }
   }
  }
  // The last two shorts of the map file hold width and height.
  int j = tilemap_tilemap.length;
  tilemap_width = tilemap_tilemap[j - 2];
  tilemap_height = tilemap_tilemap[j - 1];
  // Center the map on a 240-wide view with 22-px tiles. Example: width 10 gives (240-220)/2 = 10.
  // Maps wider than the view start at 0.
  tilemapStartX = (240 - tilemap_width * 22) /
  2;
  if (tilemapStartX < 0) {
   tilemapStartX = 0;
  }
  tilemapStartY = (298 -
  gfx_getFontHeight(0)
  - tilemap_height * 22) / 2;
  if (tilemapStartY < 0) {
   tilemapStartY = 0;
  }
  tilemapBorder1 = tilemapStartY;
  tilemapBorder2 = tilemapStartY +
  tilemap_height * 22;
  tilemapBorder3 = tilemapStartX;
  tilemapBorder4 = tilemapStartX +
  tilemap_width * 22;
  tilemapBorder5 = 299 - tilemapBorder1;
  tilemapBorder6 = tilemapBorder2 -
  tilemapBorder1;
  tilemapBorder7 = 240 - tilemapBorder4;
  // The tile type is only changed for level-driven maps: arena 0 gives type 1, arena 1 gives type
  // 3, any other arena type 2.
  if (itilemap == -1) {
   int type = 1;
   if (currentArena != 0) {
    type = 0;
    if (currentArena == 1) {
     type = 1;
    }
    type += 2;
   }
   tilemap_setType(type);
  }
  tilemap_tilegroup_status = new int[32];
  tilemap_tilegroup_duration = new int[32];
  // After the width*height cells comes an optional table of (group, duration) pairs in ascending
  // group order. A group missing from it gets duration 0.
  j = tilemap_width *
  tilemap_height;
  for (int k = 0; k < 32 && j < tilemap_tilemap.length -
  2; k++) {
   if (tilemap_tilemap[j] == k) {
    tilemap_tilegroup_duration[k] =
    tilemap_tilemap[
    ++j];
    j++;
   }
   else {
    tilemap_tilegroup_duration[k] = 0;
   }
   // Status = now - duration makes every group start as already finished, so it shows frame 0.
   tilemap_tilegroup_status[k] =
   myGametime -
   tilemap_tilegroup_duration
   [k];
  }
 }

 public static int tilemap_getFirstTile(int itype) {
  if (itype == 1) {
   return 299;
  }
  else if (itype == 2) {
   return 93;
  }
  else if (itype == 3) {
   return 198;
  }
  return 0;
 }

 public static void tilemap_free() {
  tilemap_tilegroup_status = null;
  tilemap_tilegroup_duration = null;
 }

 public static int tilemap_coordToIndex(int x, int y) {
  if (x < 0) {
   x = 0;
  }
  else if (x >= tilemap_width) {
   x = tilemap_width - 1;
  }
  if (y < 0) {
   y = 0;
  }
  else if (y >= tilemap_height) {
   y = tilemap_height - 1;
  }
  return x + y * tilemap_width;
 }

 public static int tilemap_getTile(int n) {
  int i = tilemap_tilemap[n] & 65535;
  if (i != 0) {
   if ((i & 0x4000) != 0) {
    // Bit 0x4000 makes the low 13 bits an objectTable index (stride 10). Only entries whose field
    // 3 is 256 show their field 5.
    if (objectTable[(i & 0x1FFF) * 10 + 3] == 256) {
     return objectTable[(i & 0x1FFF) * 10 + 5];
    }
    else {
     return 0;
    }
   }
   else {
    return i;
   }
  }
  return 0;
 }

 public static int tilemap_getTileImage(int i) {
  int k = (i & 0xFF) << 2;
  int frameCount = (tilemap_tiles[k + 1] & 0xFF);
  if (frameCount >
  1) {
   // Bits 8-12 of the cell value pick one of the 32 tile groups. Bits 0-7 pick the tile, whose
   // 4-short entry holds the base image, the frame count and the frames-per-step divisor.
   int group = (i & 0x1F00) >> 8;
   int frame = myGametime;
   if (group != 0) {
    frame -= tilemap_tilegroup_status[group];
    if (frame >=
    tilemap_tilegroup_duration[
    group]) {
     frame = 0;
    }
    else {
     // A timed group plays once from the moment its status was set. The +1 shows frame 1 at once,
     // and the last frame holds until the duration ends. After that the tile falls back to frame
     // 0. Example: divisor 3, elapsed 7, 4 frames gives frame 3.
     frame /= tilemap_tiles[k + 2];
     frame++;
     if (frame >= frameCount) {
      frame = frameCount - 1;
     }
    }
   }
   else {
    // Group 0 loops forever on global time: the frame is (myGametime / divisor) modulo the frame
    // count.
    frame /= tilemap_tiles[k + 2];
   }
   return(tilemap_tiles[k] +
   frame % frameCount);
  }
  else {
   return tilemap_tiles[k];
  }
 }

 public static void tilemap_paint(int x,
                           int y) {
  int i = x - ((240- tilemapStartX) /
        2 - 11);
  int j = -(i % 22) +
    tilemapStartX;
  i /= 22;
  int k = y - ((299-
      tilemapStartY) / 2 -
       11);
  int startY = -(k % 22) +
    tilemapStartY;
  k = (k / 22) *
  tilemap_width;
  int cellCount = tilemap_width *
     tilemap_height;
  int rowEnd = k + tilemap_width;
  int lastIndex = -1;
  int lastImage = -1;
  int index = -1;
  // image drawn under cells flagged with 0x8000
  int backImage = tilemap_getTileImage(45);
  for (int screenY = startY; screenY < 299;
     screenY += 22) {
   int cellIndex = i + k;
   for (int screenX = j; screenX < 240;
      screenX += 22) {
    int tile = tilemap_tilemap[cellIndex];
    if (tile != 0) {
     if ((tile & 0x8000) != 0) {
      gfx_drawImage(backImage, screenX, screenY, 20, 0);
     }
     if ((tile & 0x4000) != 0) {
      index = tile & 0x1FFF;
      if (objectTable[index * 10 + 3] ==
       256) {
       tile = mission_getObjectImage(index);
      }
      else {
       tile = 0;
      }
     }
     else {
      index = tile & 0x1FFF;
      // Runs of identical cells reuse the image looked up for the previous cell.
      if (lastIndex == index) {
       tile = lastImage;
      }
      else {
       lastIndex = index;
       tile = tilemap_getTileImage(index);
       lastImage = tile;
      }
     }
     if (tile > 0) {
      gfx_drawImage(tile, screenX, screenY,
      20, 0);
     }
    }
    // Stop at the row's end so a partly visible row never wraps into the next row.
    if (++cellIndex >= rowEnd) {
     break;
    }
   }

   rowEnd += tilemap_width;
   k += tilemap_width;
   if (k >= cellCount) {
    break;
   }
  }

 }

 public static void camel_reset() {
  for (int i = 0; i < 5; i++) {
   // Each limb starts at a different phase so the legs don't swing in step.
   camelLimbs[i * 18 + 6] =
   (i * 234) %
          camelLimbs[i * 18 + 5];
   camelLimbs[i * 18 + 7] =
          0;
   camelLimbs[i * 18 + 13] =
   (i * 134) %
          camelLimbs[i * 18 + 12];
   camelLimbs[i * 18 + 14] =
          0;
  }

  // Angles are kept in 1/256 degree, so 92160 is 360 degrees and 23040 is 90 degrees.
  camelAngle = ( (camelShootAngle + 23040)) % 92160;
  camelAngleV = 0;
  camelOldFx = 0;
  camelOldFy = 0;
  camelXPos = (240 - tilemapStartX) /
   2 + (tilemapStartX +
      (camelVariables[0] * 22 / 16 >> 10) -
        (cameraX >> 10));
  camelYPos = (299 - tilemapStartY) /
   2 + (tilemapStartY +
      (camelVariables[1] * 22 / 16 >> 10) -
        (cameraY >> 10));
  // The rider is 8 nodes of (x, y, vx, vy) in 10-bit fixed point, first stacked 4 px apart
  // straight down.
  for (int i = 0; i < 32; i += 4) {
   camelRider[i + 0] = (camelXPos << 10);
   camelRider[i + 1] = ( (camelYPos + i) << 10);
   camelRider[i + 2] =
   (0 << 10);
   camelRider[i + 3] =
   (0 << 10);
  }

  camelScoreItemX = 0;
  camelScoreItemY = -100;
  camelScoreItem = 0;
  camelUpdateCounter = 0;
  camelGotStarTime = 0;
 }

 public static void drawThickLine(int x, int y,
                            int x2, int y2,
                            int angle,
                            boolean shadow,
                            int limb) {
  int shadowDx = 0;
  int shadowDy = 0;
  int edgeDx = 0;
  int edgeDy = 0;
  // The offset is vertical for near-vertical angles (45-135 and 225-315 degrees) and horizontal
  // otherwise, giving the line a two-pixel width.
  if (angle < 315 &&
   angle >= 45) {
   if (angle < 135) {
    shadowDy = -1;
    edgeDy = 1;
   }
   else if (angle < 225) {
    shadowDx = -1;
    edgeDx = 1;
   }
   else {
    shadowDy = -1;
    edgeDy = 1;
   }
  }
  else {
   shadowDx = -1;
   edgeDx = 1;
  }

  // Limbs 0 and 1 and the neck use the bright pair. Legs 2 and up get colors of exactly half those
  // values, shading the far side.
  p_activeGraphics.setColor( (limb < 2) ? 10106894 : 5053447);
  if (shadow) {
   p_activeGraphics.drawLine(x + shadowDx, y + shadowDy, x2 + shadowDx,
                 y2 + shadowDy);
  }
  p_activeGraphics.drawLine(x + edgeDx, y + edgeDy, x2 + edgeDx,
                y2 + edgeDy);
  p_activeGraphics.setColor( (limb < 2) ? 16549420 : 8274710);
  p_activeGraphics.drawLine(x, y, x2, y2);
 }

 public static void camel_updatePos(int x, int y) {
  camelXPos = x;
  camelYPos = y;
  for (int i = 0; i < 5; i++) {
   int j = i * 18;
   // camelAngle stays in [0, 92160), so >>8 gives a table index of 0-359 degrees. The tables are
   // 16.16 fixed point.
   int angle = camelAngle >> 8;
   int baseX = camelXPos +
   ((camelLimbs[j] * cosTbl[angle] -
   camelLimbs[j + 1] * sinTbl[angle]) >> 16);
   int baseY = camelYPos +
   ((camelLimbs[j + 1] * cosTbl[angle] +
   camelLimbs[j] * sinTbl[angle]) >> 16);
   camelLimbs[j + 2] = baseX;
   camelLimbs[j + 3] = baseY;
   int segAngle = (angle + ((camelLimbs[j + 4] +
       camelLimbs[j + 6]
       >> 8))) % 360;
   // Upper segment length: 24 px for limb 2 (the neck), 15 px for legs. The lower segment is 16
   // px.
   int j2 = ( (i == 2) ? 24 : 15);
   int jointX = (baseX + (sinTbl[segAngle] * j2 >> 16));
   int jointY = (baseY - (cosTbl[segAngle] * j2 >> 16));
   camelLimbs[j + 9] = jointX;
   camelLimbs[j + 10] = jointY;
   camelLimbs[j + 8] = segAngle;
   segAngle = (segAngle + ((camelLimbs[j + 11] +
    camelLimbs[j + 13]
    >> 8))) % 360;
   j2 = (jointX + (sinTbl[segAngle] * ( (16)) >> 16));
   int endY = (jointY -
      (cosTbl[segAngle] * ( (16)) >> 16));
   camelLimbs[j + 16] = j2;
   camelLimbs[j + 17] = endY;
   camelLimbs[j + 15] = segAngle;
  }

 }

 public static void camel_updateVel() {
  for (int i = 0; i < 5; i++) {
   int j = i * 18;
   camelLimbs[j + 6] +=
   (camelLimbs[j + 7]);
   // A phase that hits its limit bounces back at a quarter of its speed. Part of the impact goes
   // into body spin (>>4) and the lower joint (>>3).
   if (camelLimbs[j + 6] >
   camelLimbs[j + 5]) {
    camelLimbs[j + 6] = camelLimbs[j + 5];
    camelAngleV +=
    (camelLimbs[j +
          7] >>
      4);
    camelLimbs[j + 14] -=
    (camelLimbs[j +
          7] >>
     3);
    camelLimbs[j + 7] =
    (-camelLimbs[j +
           7] >>
     2);
   }
   else if (camelLimbs[j + 6] < 0) {
    camelLimbs[j + 6] = 0;
    camelAngleV +=
    (camelLimbs[j +
          7] >>
      4);
    camelLimbs[j + 14] -=
    (camelLimbs[j +
          7] >>
     3);
    camelLimbs[j + 7] =
    (-camelLimbs[j +
           7] >>
     2);
   }
   camelLimbs[j + 13] +=
    camelLimbs[j + 14];
   if (camelLimbs[j + 13] >
   camelLimbs[j + 12]) {
    camelLimbs[j + 13] = camelLimbs[j + 12];
    camelLimbs[j + 7] +=
    (camelLimbs[j +
          14] >>
      3);
    camelLimbs[j + 14] =
    (-camelLimbs[j + 14] >>
     2);
   }
   else if (camelLimbs[j + 13] < 0) {
    camelLimbs[j + 13] = 0;
    camelLimbs[j + 7] +=
    (camelLimbs[j +
          14] >>
      3);
    camelLimbs[j + 14] =
    (-camelLimbs[j + 14] >>
     2);
   }

  }

  camelAngle += camelAngleV;
  // Spin decays by 245/256 on each update.
  camelAngleV =
  (camelAngleV * 245 >>
   8);
  for (; camelAngle < 0; camelAngle += 92160) {
  }

  for (; camelAngle >= 92160; camelAngle -= 92160) {
  }

 }

 public static void camel_drawLeg(int i) {
  int j = i * 18;
  drawThickLine(camelLimbs[j +
        2],
         camelLimbs[j +
           3],
         camelLimbs[j +
           9],
         camelLimbs[j +
           10],
         camelLimbs[j +
           8],
         false, i);
  // Eight 45-degree steps: bit 0 picks one of two images, bits 1-2 the transform.
  int upperStep = (camelLimbs[j + 8] +
       50 + 165) / 45;
  int upperTransform = upperStep >> 1 & 3;
  upperStep &= 1;
  int image = (i > 1 ? 8 : 6) + upperStep;
  drawThickLine(camelLimbs[j +
        9],
         camelLimbs[j +
           10],
         camelLimbs[j +
           16],
         camelLimbs[j +
           17],
         camelLimbs[j +
           15],
         false, i);
  gfx_drawImage(image,
       camelLimbs[j +
         9] -
       4,
       camelLimbs[j +
         10] -
       5, 20,
       upperTransform);
  int lowerStep = ( (camelLimbs[j + 15] +
    50 + 150)) * 4 / 90;
  image = (i > 1 ? 22 : 10);
  int frame = lowerStep & 3;
  int lowerTransform = lowerStep >> 2 & 3;
  gfx_drawImage(image + frame,
       camelLimbs[j + 16] -
       camelAnimPositions[16 +
              ((lowerStep &
        15) <<
        1)],
       camelLimbs[j + 17] -
       camelAnimPositions[17 +
              ((lowerStep &
        15) <<
        1)],
       20, lowerTransform);
 }

 public static void camel_drawNeckAndHead() {
  drawThickLine(camelLimbs[38],
       camelLimbs[39],
       camelLimbs[45],
       camelLimbs[46],
       camelLimbs[44], true, 0);
  int k = camelLimbs[51] * 2 / 90;
  int l = (k & 7) << 1;
  int transform = k >> 1 & 3;
  gfx_drawImage(4 + (k & 1),
       camelLimbs[45] -
       camelAnimPositions[l],
       camelLimbs[46] -
       camelAnimPositions[l + 1], 20, transform);
 }

 public static void camel_drawCamel(boolean farLegs) {
  // true draws the far legs 3 and 4. false draws the neck, the near legs and the body over them.
  if (farLegs) {
   camel_drawLeg(4);
   camel_drawLeg(3);
  }
  else {
   camel_drawNeckAndHead();
   camel_drawLeg(1);
   camel_drawLeg(0);
   int k = (camelAngle >> 8) * 8 / 90;
   gfx_drawImage(14 + (k & 7), camelXPos,
        camelYPos, 3, k >> 3 & 3);
  }
 }

 public static void camel_addForce(int fx, int fy,
                            int divisor) {
  // l ends up in degrees 0-359, then is mirrored and rotated by (630 - l) % 360.
  int l = arctan2(fy, fx) * 180 / 205887;
  if (l < 0) {
   l = 360 + l;
  }
  l = (630 - l) % 360;
  int force = dist(fx, fy) >> 6;
  if (force < 0) {
   force = 0;
  }
  else if (force > 256) {
   force = 256;
  }
  for (int i = 0; i < 5; i++) {
   int j = i * 18;
   int diff = 180 -
      (l + camelLimbs[j + 8]) % 360;
   // Torque grows with the square of the angle from 180 degrees, scaled by the clamped force and
   // divided by divisor, which must not be 0. The +1 keeps it nonzero and the sign follows the side.
   int torque = (diff * diff) * force / divisor + 1;
   if (diff < 0) {
    torque = -torque;
   }
   camelLimbs[j + 7] += (torque);
   diff = 180 -
    (l + camelLimbs[j + 15]) % 360;
   torque = (diff * diff) * force / divisor + 1;
   if (diff < 0) {
    torque = -torque;
   }
   camelLimbs[j + 14] += (torque);
  }

 }

 public static void camel_updateRider() {
  // Node 0 is pinned to the head end of limb 2 on every update.
  camelRider[0] = (camelLimbs[45] << 10);
  camelRider[1] = (camelLimbs[46] << 10);
  for (int i = 4; i < 32; i += 4) {
   camelRider[i] += camelRider[i + 2];
   camelRider[i + 1] += camelRider[i + 3];
   camelRider[i + 2] =
   (camelRider[i + 2] * 255 >>
    8);
   camelRider[i + 3] =
   (camelRider[i + 3] * 255 >>
    8);
   int dx = camelRider[i] - camelRider[i - 4];
   int dy = camelRider[i + 1] -
       camelRider[i - 3];
   int len = dist(dx, dy) >> 10;
   // Each node is pulled back to 11 px from the one before. A zero distance is left as is to avoid
   // dividing by zero.
   if (len > 0) {
    dx = dx * ( (11)) / len;
    dy = dy * ( (11)) / len;
   }
   int oldX = camelRider[i];
   int oldY = camelRider[i + 1];
   camelRider[i] = (camelRider[i - 4] + dx);
   camelRider[i + 1] =
   (camelRider[i - 3] + dy);
   camelRider[i + 2] +=
   (camelRider[i] - oldX >> 3);
   // One eighth of the position correction becomes velocity, plus 150/1024 px of downward pull
   // each step.
   camelRider[i + 3] +=
   ( (camelRider[i + 1] - oldY >> 3) +
   150);
  }

 }

 public static void camel_drawRider(int x,
                             int y) {
  p_activeGraphics.setColor(5715987);
  int prevX = camelRider[0] >> 10;
  int prevY = camelRider[1] >> 10;
  // The chain is shifted so node 0 lands on (x, y).
  int offX = x - prevX;
  int offY = y - prevY;
  for (int i = 4; i < 32; i += 4) {
   int nodeX = camelRider[i] >> 10;
   int nodeY = camelRider[i + 1] >> 10;
   p_activeGraphics.drawLine(prevX + offX,
         prevY + offY,
         nodeX + offX,
         nodeY + offY);
   prevX = nodeX;
   prevY = nodeY;
  }

  int dx = (prevX - camelLimbs[45]);
  int angle = arctan2(prevY - camelLimbs[46] <<
    16, dx << 16) * 180 / 205887;
  if (angle < 0) {
   angle = 360 + angle;
  }
  int step = (angle + 180) * 2 / 90;
  gfx_drawImage(74 + (step & 1),
       (prevX + offX) -
       camelAnimPositions[48 +
             ((step & 7) <<
       1)],
       (prevY + offY) -
       camelAnimPositions[49 +
             ((step & 7) <<
        1)], 20, step >> 1 & 3);
 }

 public static void camel_init() {
  camelLimbs = p_getFile_int(0, 568, 360, null);
  for (int i = 0; i < 5; i++) {
   int
   j = i * 18;
   // Offsets are stored for 16-px tiles and scaled to 22-px tiles.
   camelLimbs[j +
   0] =
    (camelLimbs[j + 0] *
    22 / 16);
   camelLimbs[j +
   1] =
    (camelLimbs[j + 1] *
    22 / 16);
  }

  camelAnimPositions = p_getFile_int(0, 928, 256,
      null);
  for (int i = 0; i < camelAnimPositions.length;
     i++) {
   camelAnimPositions[i] = (camelAnimPositions[i] * 22 / 16);
  }

  camelRider = new int[32];
  for (int i = 0; i < 32; i++) {
   camelRider[i] = 0;
  }

 }

 public static void camel_free() {
  camelAnimPositions = null;
  camelLimbs = null;
  camelRider = null;
 }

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

    public static void camel_paint(boolean backPass, boolean drawRider) {
        int camelPixelX = ((240 - tilemapStartX) / 2) + (((camelVariables[0] * 22) / 16) >> 10) + tilemapStartX
                - (cameraX >> 10);
        int camelPixelY = ((299 - tilemapStartY) / 2) + (((camelVariables[1] * 22) / 16) >> 10) + tilemapStartY
                - (cameraY >> 10);
        if (backPass) {
            camel_updatePos(camelPixelX, camelPixelY);
            camel_drawCamel(backPass);
        } else {
            camel_drawCamel(backPass);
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
        if (currentArena == 0)
            if (currentStage == 0)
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
            for (int i = 0; i < numFireworks; i++) {
                if (loadPercent == 0)
                    loadPercent = 1;
                int noise = noise(angle * i) % loadPercent;
                int explodeTime = noise >> 3;
                if (explodeTime == 0)
                    explodeTime = 1;
                int explodeAngle = ((angle + (noise(i) % explodeTime)) - (explodeTime >> 1)) % 360;
                while (explodeAngle < 0) {
                    explodeAngle += 360;
                }
                int sinRoc = (sinTbl[explodeAngle] * 22) / 16;
                int cosRoc = (cosTbl[explodeAngle] * 22) / 16;
                int fx = (noise * (sinRoc >> 8)) >> 10;
                int fy = (noise * (cosRoc >> 8)) >> 10;
                int spread = 512 + (noise(i * angle) & 511);
                fy += (-((spread * stateTime) >> 10)) >> 5;
                int frame = ((i + (stateTime >> 6)) * 3) / 8;
                if (frame > 2) {
                    frame = 2;
                }
                gfx_drawImage(1 + frame, x + fx, y + fy, 3, ((((myGametime + (i * 0x179)) >> 8) + noise(i)) & 3));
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
            int vertexPosition = 0;
            for (; numTriangles > 0; numTriangles--) {
                p_activeGraphics.setColor(cannon_data1[cPosition++]);
                int x1 = x + cannon_data2[vertexPosition++];
                int y1 = y + cannon_data2[vertexPosition++];
                int x2 = x + cannon_data2[vertexPosition++];
                int y2 = y + cannon_data2[vertexPosition++];
                int x3 = x + cannon_data2[vertexPosition++];
                int y3 = y + cannon_data2[vertexPosition++];
                int bx = x + cannon_data2[vertexPosition++];
                int by = y + cannon_data2[vertexPosition++];
                gfx_fillTriangle(x1, y1, x2, y2, bx, by);
                gfx_fillTriangle(x2, y2, x3, y3, bx, by);
            }
            while (numLines > 0) {
                p_activeGraphics.setColor(cannon_data1[cPosition++]);
                int x1 = x + cannon_data2[vertexPosition++];
                int y1 = y + cannon_data2[vertexPosition++];
                int x2 = x + cannon_data2[vertexPosition++];
                int y2 = y + cannon_data2[vertexPosition++];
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
        for (int i = 0; i < 7; i++) {
            missionVariables[i] = 0;
        }
        for (int i = 0; i < mission_numObjects; i++) {
            objectTable[(i * 10) + 3] = 256;
            objectTable[(i * 10) + 4] = 1;
            objectTable[(i * 10) + 5] = objectTable[(i * 10) + 8];
            objectTable[(i * 10) + 7] = 0;
            int flags = 0;
            int tileOffset = objectTable[(i * 10) + 8] << 2;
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
            objectTable[(i * 10) + 6] = flags << 24;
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
		
		
		public static void mission_setValue (int idx, int value) {
			// Callers pass the value already resolved, so every kind of variable stores it as it is.
			if ((idx & 0x2000000) != 0)
				missionVariables[idx - 0x2000000] = value;
			else if ((idx & 0x10000000) != 0) {
				int command = idx & 0xFFFFFF;
				
				if (command == 12)
					mission_maxCollectibles = value;
				else if (command == 14)
					scriptEnabledKeys = value;
				else if (command == 19)
					mission_timeLimit = value * 40; // 40 ticks per second
				else if (command == 13)
					camelShootAngle = value == 0 ? 225 * 256 : (value == 1 ? 180 * 256 : 135 * 256);
				else if (command == 23) {
					showBoostKeyFlags = (short) value;
				}
				else if (command == 22)
					objectTable[mission_currentObject * 10 + 7] = value;
			}
			else if ((idx & 0x40000000) != 0)
				camelVariables[(idx & 0xFFF) - 100] = value;
		}
		
		/**
		 * Checks run in a fixed order: immediates 0 to 0x1FFFFFF, then object (-1 means the
		 * current one), group (-2 means the current one), local, global and camel flags. Anything
		 * unmatched reads as 0.
		 */
		public static int mission_getValue (int value) {
			if (value >= 0 && value < 0x2000000)
				// typical table constants (immediate values)
				return value;
			else if ((value & 0x4000000) != 0 || value == -1)
				// scriptValue is object
				return mission_getObjectIndex (value);
			else if ((value & 0x8000000) != 0 || value == -2)
				// scriptValue is group
				return mission_getGroupIndex (value);
			else if ((value & 0x2000000) != 0)
				// scriptValue is local mission variable
				return missionVariables[value - 0x2000000];
			else if ((value & 0x10000000) != 0) {
				// scriptValue is global mission variable
				int cmd = value & 0xFFFFFF;
				
				if (cmd == 12)
					return mission_maxCollectibles;
				else if (cmd == 5)
					return -physics_retDp;
				else if (cmd == 6)
					return camelIsInWater ? 1 : 0;
				else if (cmd == 7)
					return physics_eventType;
				else if (cmd == 8 || cmd == 9) {
					// Commands 8 and 9 give the same answer: 2 on target, -10 otherwise.
					if (physics_camelOnTarget ())
						return 2;
					else
						return -10;
				}
				else if (cmd == 10)
					return gameState;
				else if (cmd == 14)
					return scriptEnabledKeys;
				else if (cmd == 15)
					return gameTurn;
				else if (cmd == 16)
					return physics_rocketTimesUsed;
				else if (cmd == 17)
					return gameRetry;
				else if (cmd == 18)
					return game_shootCount;
				else if (cmd == 19)
					return mission_timeLimit / 40;
				else if (cmd == 20)
					// 6 stages per arena, 5 missions per stage
					return p_options[3 + currentArena * (6 * 5) + currentStage * 5 + currentMission];
				else if (cmd == 21)
					return physics_frame * 1000 / 40; // in milliseconds
				else if (cmd == 22)
					return objectTable[mission_currentObject * 10 + 7];
			}
			else if ((value & 0x40000000) != 0)
				// scriptValue is camel value
				return camelVariables[(value & 0xFFF) - 100];
			
			// not found
			return 0;
		}
		
		/**
		 * At depth 0, stops at an end-if (-7), and also at -8 or -9 when mayBeElse is set. The
		 * tokens -11 to -14 open a nested block that needs its own -7. The word at offset is
		 * checked first. Returns missionData.length when no match exists.
		 */
		public static int mission_findNextEndIf (int offset, boolean mayBeElse) {
			int recurseLevel = 0;
			
			while (offset < missionData.length) {
				if (recurseLevel == 0) {
					if (mayBeElse) {
						if (missionData[offset] == -7 || missionData[offset] == -8 || missionData[offset] == -9)
							return offset;
					}
					else if (missionData[offset] == -7)
						return offset;
				}
				else if (missionData[offset] == -7)
					recurseLevel--;
				
				if (missionData[offset] == -11 || missionData[offset] == -12 || missionData[offset] == -14 || missionData[offset] == -13)
					recurseLevel++;
					
				offset++;
			}
			
			return offset;
		}
			
		/**
		 * Returns how many words to skip from offset. It returns 0 when the condition holds. An
		 * else token (-9) is treated as a condition that always holds (0 == 0). An else-if token
		 * (-8) reads its op and two operands, then recurses from the last operand, so the skip
		 * covers them. Example: if the -8 token is at offset+5 and its condition holds, the result
		 * is 8.
		 */
		public static int mission_processConditional (int offset, int value1, int value2, int op) {
			int base = offset;
			
			if (!mission_checkConditional (value1, value2, op)) {
				int newOffset = mission_findNextEndIf (offset, true);
				
				if (newOffset >= missionData.length)
					return newOffset - base;
				else {
					if (missionData[newOffset] == -9) {
						value1 = 0;
						value2 = 0;
						op = -11;
					}
					else if (missionData[newOffset] == -8) {
						newOffset++;
						op = missionData[newOffset];
						newOffset++;
						value1 = mission_getValue (missionData[newOffset]);
						newOffset++;
						value2 = mission_getValue (missionData[newOffset]);
					}
					else if (missionData[newOffset] == -7) {
						return newOffset - base;
					}
					else {
						return newOffset - base;
					}
					
					return (newOffset - base) + mission_processConditional (newOffset, value1, value2, op);
				}
			}
			else
				return (offset - base);
		}
		
		public static boolean mission_checkConditional (int value1, int value2, int op) {
			if (op == -11 && value1 == value2) 	// equal to
				return true;
			else if (op == -12 && value1 != value2)   // not equal to
				return true;
			else if (op == -14 && value1 > value2)   // greater than
				return true;
			else if (op == -13 && value1 < value2)   // less than
				return true;
			
			return false;
		}
		
		public static int mission_getObjectIndex (int scriptValue) {
			if (scriptValue == -1)
				// the current object
				return mission_currentObject;
			else if ((scriptValue & 0x4000000) != 0)
				// scriptValue is really an object index
				return scriptValue - 0x4000000;
			else
				// scriptValue is not an object
				return -1;
		}
		
		public static int mission_getGroupIndex (int scriptValue) {
			if (scriptValue == -2)
				// the current group
				return mission_currentGroup;
			else if ((scriptValue & 0x8000000) != 0)
				// scriptValue is really a group index
				return scriptValue - 0x8000000;
			else
				// scriptValue is not a group
				return -1;
		}

	// -----------------------------------------------------------------------------------------------
		public static int mission_getObjectImage(int objectIndex) {
			
			int imageFrame = 0;
			// Each image entry is 4 shorts: first image, frame count in the low byte of the
			// second, ticks per frame in the third.
			int base = objectTable[objectIndex * 10 + 5] << 2;			
			// Field 6 holds the animation type in its top byte and the start time in its low 24
			// bits.
			int type = objectTable[objectIndex * 10 + 6] >> 24;
			
			if (type == 0) // normal image
				return tilemap_tiles[base];
			else { // animated
				int animationFrames = (tilemap_tiles[base + 1] & 0xFF);
				short animTicks = tilemap_tiles[base + 2];
			
				if (animationFrames > 1)
					// we need to animate the image, gametime - animstarttime / milliseconds per frame
					imageFrame = (myGametime - (objectTable[objectIndex * 10 + 6] & 0xFFFFFF)) / animTicks + 1;

				if (type == 1) { // negative looping
					if (imageFrame >= animationFrames)
						imageFrame = 0;
				}
				else if (type == 2) { // negative hold
					if (imageFrame >= animationFrames)
						imageFrame = animationFrames - 1;
				}
				else if (type == 3) { // positive looping
					if (animationFrames != 0)
						imageFrame %= animationFrames;
				}
				else if (type == 4) { // positive looping alternate
					if (animationFrames >= 3) {
						// Ping-pong with period (n - 1) * 2. For n = 4 the frames run 0 1 2 3 2 1.
						imageFrame %= ((animationFrames - 1) * 2);
						if (imageFrame >= animationFrames)
							imageFrame = animationFrames * 2 - 2 - imageFrame;
					}
					else if (animationFrames > 0)
						imageFrame %= animationFrames;
				}
				else if (type == 5) { // positive hold
					imageFrame = animationFrames - imageFrame;
				
					if (imageFrame < 0)
						imageFrame = 0;
				}

				return (tilemap_tiles[base] + imageFrame);
			}
		}
		
		// per particle there are 8 integers
		// 0: 		x-coord
		// 1: 		y-coord
		// 2: 		x-speed
		// 3: 		y-speed
		// 4: 		type (1=smoke, 2=line, 3=boost, 4=star)
		// 5: 		ttl (frames left)
		// 6: 		collision (0=none, 1=bounce and gravity, 2=gravity only)
		// 7:		color
		static public void particles_init () {
			// Ring buffer of 220 slots with 8 ints each. When full, particles_add overwrites the
			// oldest slot.
			particles = new int[220 * 8];
			
			particles_reset();
		}
		
		static public void particles_free () {
			particles = null;
		}
		
		static public void particles_reset () {
			for (int i = 0; i < 220 * 8; i++)
				particles[i] = 0;
			
			particles_current = 0;
		}
		
		public static void particles_update () {
			for (int i = 0; i < 220; i++) {
				// Type 0 marks a free slot. Since ttl counts down to -1 before freeing, a particle
				// lives ttl + 1 updates.
				if (particles[i * 8 + 4] > 0) {
					particles[i * 8 + 0] += particles[i * 8 + 2];
					particles[i * 8 + 1] += particles[i * 8 + 3];
					
					if (particles[i * 8 + 6] != 0) {
						if (particles[i * 8 + 6] == 1) {// on collision
							if (physics_checkPointCollision (particles[i * 8 + 0], particles[i * 8 + 1])) {
								// particle hit a wall, so bounce it away (reverse and half the dy with gravity in mind)
								int dy = -particles[i * 8 + 3] >> 1;
								
								if (-physics_gravity < dy)
									dy = -physics_gravity;
								
								particles[i * 8 + 3] = dy;
								
								// line particles behave different
								if (particles[i * 8 + 4] == 2 && particles[i * 8 + 5] < 450)
									// line particles older than 50 frames die when blocked
									particles[i * 8 + 5] = 0;
							}
						}
						
						// apply gravity
						particles[i * 8 + 3] += physics_gravity;
					}
					
					particles[i * 8 + 5]--;
					
					if (particles[i * 8 + 5] < 0) {
						particles[i * 8 + 4] = 0;
					}
				}
			}
		}
		
		public static void particles_add (int posX, int posY, int dx, int dy, int partType, int ttl, int doCollision, int idx) {
			particles[particles_current * 8 + 0] = posX;
			particles[particles_current * 8 + 1] = posY;
			particles[particles_current * 8 + 2] = dx;
			particles[particles_current * 8 + 3] = dy;
			particles[particles_current * 8 + 4] = partType;
			particles[particles_current * 8 + 5] = ttl;
			particles[particles_current * 8 + 6] = doCollision;
			particles[particles_current * 8 + 7] = idx;
			particles_current = (particles_current + 1) % 220;
		}
		
		static public void particles_generateSmoke (int posX, int posY) {
			for (int i = 0; i < 3; i++) {
				particles_add (posX - 4096 + (MrGame.rand () & 8191),
							   posY - 4096 + (MrGame.rand () & 8191),
							   -63 + (MrGame.rand () & 127),
							   -127 - (MrGame.rand () & 255),
							   1, 30 + (MrGame.rand () & 31), 0, 0x00);
			}
		}
		
		public static void particles_generateSmokeForObjects (int posX, int posY) {
			for (int i = 0; i < 3; i++) {
				particles_add (posX - 4096 + (MrGame.rand () & 8191),
							   posY - 4096 + (MrGame.rand () & 8191),
							   -63 + (MrGame.rand () & 127),
							   -127 - (MrGame.rand () & 255),
							   1, 10 + (MrGame.rand () & 31), 0, 0x00);
			}
		}
		
		public static void particles_generateIce (int posX, int posY, int dx, int dy) {
			int shade = 255 - (MrGame.rand () & 63);
			particles_add (posX, posY, dx, dy, 2, 500, 1, shade << 16 | shade << 8 | 0xFF);
		}
		
		public static void particles_generateBoost (int posX, int posY, int dx, int dy) {
			for (int i = 0; i < 4; i++) {
				// Multiplication binds before the shift, so this is (i * dx) << 3. Lifetimes for i
				// = 0 to 3 are 20, 30, 40 and 50.
				particles_add (posX + (i * dx << 3) - 2048 + (MrGame.rand () & 4095),
							   posY + (i * dy << 3) - 2048 + (MrGame.rand () & 4095),
							   dx, dy, 3, 50 - (3 - i) * 50 / 5, 0, 0x00);
			}
		}
		
		public static void particles_generateStars (int posX, int posY, int direction) {
			for (int i = 0; i < 5; i++) {
				// Positions come in pixels and are moved to 10-bit fixed point. The dy sum is
				// shifted as a whole: (-512 - r) << 2.
				particles_add (posX << 10, posY << 10,
					   direction * (256 + (MrGame.rand () & 511)) << 2,
					   -512 - (MrGame.rand () & 1023) << 2, 4, 100, 2, 0x00);
			}
		}
		
		static public void particles_paint() {
				
			// each particle is 8 integers in size
			for (int i = 0; i < 220; i++) {
				if(particles[i * 8 + 4] > 0) {
					// World x has 10 fractional bits and is scaled by 22/16 before the fraction is
					// dropped. Example: x = 16384 gives 22528 >> 10 = 22 pixels, centred in a 240
					// by 299 view.
					int screenX = (240 - tilemapStartX) / 2 + (((particles[i * 8 + 0] * 22 / 16) >> 10) + tilemapStartX - (cameraX >> 10));
					int screenY = (299 - tilemapStartY) / 2 + (((particles[i * 8 + 1] * 22 / 16) >> 10) + tilemapStartY - (cameraY >> 10));
				
					if (particles[i * 8 + 4] == 1) {
						// i * 6813 offsets each particle's phase so smoke does not spin in step.
						// The value is one of 0 to 3 and changes every 256 smoothtime.
						int rot = (smoothtime + i * 6813) >> 8 & 3;
						
						gfx_drawImage (3, screenX, screenY, 3, rot); // HCENTER | VCENTER
					}
					else if (particles[i * 8 + 4] == 2) {
						// Only dx is scaled and clamped to ±2048 for trail length; dy is used as
						// is.
						int dx = particles[i * 8 + 2] << 3;
						int dy = particles[i * 8 + 3];
						
						if (dx > 2048)
							dx = 2048;
						else if (dx < -2048)
							dx = -2048;
							
						int oldX = (240 - tilemapStartX) / 2 + (((particles[i * 8 + 0] - dx) * 22 / 16 >> 10) + tilemapStartX - (cameraX >> 10));
						int oldY = (299 - tilemapStartY) / 2 + (((particles[i * 8 + 1] - dy) * 22 / 16 >> 10) + tilemapStartY - (cameraY >> 10));
						
						p_activeGraphics.setColor (particles[i * 8 + 7]);
						p_activeGraphics.drawLine (screenX, screenY, oldX, oldY);
					}
					else if (particles[i * 8 + 4] == 3) {
						// A fresh ttl of 50 gives 3, clamped to 2, so image 1. A ttl below 17
						// gives image 3.
						int rot = particles[i * 8 + 5] * 3 / 50;
						
						if (rot > 2)
							rot = 2;
						if (rot < 0)
							rot = 0;
						
						gfx_drawImage (3 - rot, screenX, screenY, 3, (smoothtime + i * 6813) >> 7 & 3); // HCENTER | VCENTER
					}
					else if (particles[i * 8 + 4] == 4) {
						// Stars are drawn at their raw position with no camera offset.
						gfx_drawImage (46, particles[i * 8 + 0] >> 10, particles[i * 8 + 1] >> 10, 3, 0x00);
					}
				}
			}
		}

		public static void physics_killCamel() {

			camelVariables[13] |= 4;

			// bit 2 set: clear it and emit smoke once
			if ((camelVariables[13] & 2) != 0) {
				camelVariables[13] &= ~2;
				
				for (int i = 0; i < 3; i++)
					particles_generateSmokeForObjects (camelVariables[0], camelVariables[1] - 36491);
			}

			setVibra (20 * 8);
			camelDx = 0;
			camelDy = -11 * 512;
			physicsDyingTime = myGametime;
		}

		public static void physics_init() {
			physics_touchedTiles = new short[9];
			physicsTileCache = new short[9];
		}
		
		public static void physics_free() {
			physics_touchedTiles = null;
			physicsTileCache = null;
		}

		public static void physics_initCamelShoot() {
			// The angle is degrees times 256; >> 8 and % 360 keep the index inside the 360-entry
			// tables.
			camelVariables[2] = sinTbl[(camelShootAngle >> 8) % 360] * camelShootForce >> 16;
			camelVariables[3] = cosTbl[(camelShootAngle >> 8) % 360] * camelShootForce >> 16;
			
			physics_stopped = false;
			physics_gravity = 2560 / 16;
			physics_rocket = 0;
			physics_rocketSpeed = 0;
			camel_reset();
			physicsOldCheckX = -1;
			physicsOldCheckY = -1;
			physics_rocketSpeedAdd = 0;
			physics_rocketSpeedAddTime = myGametime;
			physics_rocketTimesUsed = 0;
			lastRocketSpeed = 0;
			smoothRocketAcc = 0;
			physics_burnRocket = false;
			
			camelIsInWater = false;
		}
		
		public static boolean physics_camelOnTarget() {
			int groupBelowLeft = 0;
			
			// Cache entries 6 to 8 hold an object reference when bit 0x4000 is set, with the
			// object index in the low 13 bits. Field 2 of that object must equal 2 to count as the
			// target.
			if ((physicsTileCache[6] & 0x4000) != 0)
				groupBelowLeft = objectTable[(physicsTileCache[6] & 0x1FFF) * 10 + 2];
			
			int groupBelow = 0;
			
			if ((physicsTileCache[7] & 0x4000) != 0)
				groupBelow = objectTable[(physicsTileCache[7] & 0x1FFF) * 10 + 2];
			
			int groupBelowRight = 0;
			
			if ((physicsTileCache[8] & 0x4000) != 0)
				groupBelowRight = objectTable[(physicsTileCache[8] & 0x1FFF) * 10 + 2];
				
			int onTarget = groupBelow;
			
			// The middle entry wins. If it is empty, x within the 16-unit tile picks a side: below
			// 8 uses entry 8, otherwise entry 6.
			if (groupBelow == 0) {
				if ((camelVariables[0] >> 10 & 15) < 8)
					// pick the neighbour tile by the position inside the tile
					onTarget = groupBelowRight;
				else
					onTarget = groupBelowLeft;
			}
			
			return onTarget == 2;
		}
		
		public static void physics_doMultiplayerPhysics () {
			if ((camelVariables[13] & 4) != 0) {
				// simulate dying fall across canvas
				if (myGametime - physicsDyingTime > 500) { // wait a while before beginning the fall
					// accelerate
					camelVariables[1] += camelVariables[3];
					camelVariables[3] += 25600 >> 6;

					// The fall ends at (tilemap_height + 3) * 16384, past the bottom of the map.
					if (camelVariables[1] > (tilemap_height + 3) * (1 << (20 - 6))) {
						camelVariables[13] |= 8;

						game_changeState (21); // game over
						physics_stopped = true;
					}
					else
						physics_stopped = false;
				}
			}
			else { // the normal case
				// fetch camel's current values
				camelX = camelVariables[0];
				camelY = camelVariables[1];
				camelDx = camelVariables[2];
				camelDy = camelVariables[3];

				physics_doPhysics ();

				// write back to camel structure
				camelVariables[0] = camelX;
				camelVariables[1] = camelY;
				camelVariables[2] = camelDx;
				camelVariables[3] = camelDy;
				// Bit 1 is only ever set here, never cleared.
				camelVariables[13] |= (physics_stopped ? 0 : 1);
			}

			if (physics_stopped) {
				// Stop scripts are held back while the rocket still has speed off target and key
				// flag 16 is enabled.
				if ((physics_rocketSpeed != 0 && !physics_camelOnTarget ()) && (scriptEnabledKeys & 16) != 0) {
					// rocket still active off target: stop scripts are not run
				}
				else if (missionStopIndex != -1) {
					// mission stop scripts
					mission_processCommands (missionStopIndex, -1); // -1=no group
				}
			}

			physics_frame++;
			
			if (mission_timeLimit > 0) {
				mission_timeLimit--;
				
				if (mission_timeLimit == 0) {
					// On target at zero, the limit is set back to 1, so the check repeats every
					// frame instead of ending the game.
					if (!physics_camelOnTarget ()) {
						game_changeState (28); // time is up
					}
					else
						mission_timeLimit++;
				}
			}
		}



/**
*  Handles the physics and collisions of the camel object
*/ 

public static void physics_doPhysics() { // - MAIN CAMEL PHYSICS MOVEMENT ROUTINE
	
	// Kill the camel if it has fallen below the map
	if (camelY > ( (tilemap_height*16 - 1) << 10)) {
		physics_killCamel();
		return;
	}
	// get the location of the current tile camel is on
	int posx = (camelX >> 10) + 8; int ltx = posx >> 4;														
	int posy = (camelY >> 10) + 8; int lty = posy >> 4;															
			
	int vx = 0;
	int vy = physics_gravity;
	
	// Is rocket burning?
	if (physics_burnRocket && physics_rocketSpeed != 0) { 
		camel_burnRocket();				
		// Velocity to zero
		camelDx = 0;				
		camelDy = 0;
		// Rocket impulse scales linearly with charge: at 17000 it is the table value times 12000
		// >> 16, and at 8500 it is half of that. The angle is stored in degrees << 8.
		vx += (sinTbl[(camelShootAngle >> 8) % 360] * 12000 >> 16) * physics_rocketSpeed / 17000;
		vy += (cosTbl[(camelShootAngle >> 8) % 360] * 12000 >> 16) * physics_rocketSpeed / 17000;	
		physics_rocketSpeed = 0;
		physics_rocketTimesUsed++;
	}
	
	physics_burnRocket = false;
	
	// Check if we're in water
	int waterLength = 0;
	camelIsInWater = false;
	
	// Bit 0x8000 of a map cell marks water. The column scan below stops at the first dry tile.
	if ((tilemap_tilemap[tilemap_coordToIndex(ltx, lty + 1)] & 0x8000) != 0) {
		waterLength += physics_gravity;
		camelIsInWater = true;
	}
	
	int topRow = lty - 5;
	
	if (topRow < 0) {
		topRow = 0;
	}
	
	for (int y = lty; y >= topRow; y--) {
		if ((tilemap_tilemap[tilemap_coordToIndex(ltx, y)] & 0x8000) != 0) {
			waterLength += physics_gravity;
			camelIsInWater = true;	
		} else {
			break;
		}
	}
	
	// Multiplying by 256 and shifting by 8 leaves waterLength unchanged, so each water tile
	// cancels one gravity step. The tile below plus up to six in the column give up to seven,
	// which lifts the camel.
	vy = (vy) - ((waterLength * 256) >> 8);
	
	int ox = camelX;
	int oy = camelY;
	
	physics_interpolatePosition(camelX, camelY, camelDx, camelDy);
	
	camelX = physics_retPosx;
	camelY = physics_retPosy;
	
	if (physics_collided && physics_retDp < -2048) {
		physics_eventType = 0;
		mission_handleEvent(physics_retTileData);
	}
	
	if (physics_collided) {
	
		if ((tilemap_tiles[((physics_retTile & 255) << 2) + 3] >> 8) == 3 && physics_retDp < -128) { // Collide with ice
			particles_generateIce(camelX, camelY + 8192, -physics_retVelx >> 2, (physics_retVely >> 2) - (rand() & 1023));
		} else
			if (physics_retDp < -2048) {
				particles_generateSmoke(camelX, camelY);
			}

		if (physics_retDp < -1024 ) {
			if (physics_retDp < -8000) {	
				camelVariables[10]+= 100;
				
				camel_addScoreItem(100, camelX, camelY);
				
				if (creditsState == -1) {
				
					setVibra(160);
				}	
			} else {
				if (physics_retDp < -5000) {			
					camelVariables[10] += 25;
					camel_addScoreItem(25, camelX, camelY);
				} 
			}
		}
		
		if (physics_rocketSpeed < 17000 && physics_retDp < -2048 && ((scriptEnabledKeys & 0x10) != 0)) {
			
			int oldSpeed = physics_rocketSpeed;
			// Charge grows with impact depth and shrinks as it nears full. From 0 with dp -3000 it
			// adds 3000; from 8500 with dp -3000 it adds 1500.
			physics_rocketSpeed -= (physics_retDp * (17000 - physics_rocketSpeed)) / 17000;
			
			if (physics_rocketSpeed > 17000) {
				physics_rocketSpeed = 17000;
			}
			
			physics_rocketSpeedAdd = physics_rocketSpeed - oldSpeed;
			physics_rocketSpeedAddTime = myGametime;
		}
		
		physics_calculateResponse(camelDx, camelDy, vx, vy);
		
		camelDx = physics_retVelx;
		camelDy = physics_retVely;
		
		if (physics_retTileData == 0) {
			
			// Bits 8-12 of a plain map tile (no object data) pick a tile group whose status time
			// is stamped.
			int group = (physics_retTile & 0x1f00) >> 8;
			if (group > 0) {
				tilemap_tilegroup_status[group] = myGametime;
			}
		}
		
	} else {
	
		camelDx = camelDx + vx;
		camelDy = camelDy + vy;
	
	}
	
	// In water, set new drag force
	if (camelIsInWater) {
		// Water drag per frame is about 3% horizontal (248/256) and 5.5% vertical (242/256).
		camelDx = (camelDx * 248) >> 8;
		camelDy = (camelDy * 242) >> 8;
		// Maps the angle to -180..180 so the spin pull always turns the camel back toward zero.
		int angle = camelAngle >> 8;
		if (angle > 180) {
			angle = -(360 - angle);
		}
		camelAngleV -= angle << 2;		
		camel_addForce(0, physics_gravity, 250);
	}
	
	physics_eventType = 1;
	physics_retDp = 0;
	
	for (int i = 0; i < 9; i++) { 
	
		if (physics_touchedTiles[i] != 0) { 
	
			if (objectTable[((physics_touchedTiles[i] & 0x1fff) * 10) + 4] != 0) { 
	
				mission_handleEvent(physics_touchedTiles[i]);
	
			}
	
		}
	
	}
	
	// Check collision on the new collision position
	if (physics_collided) {
		// Retries the move with the post-bounce velocity. The position is kept only if that move
		// is free.
		physics_interpolatePosition(camelX, camelY, camelDx, camelDy);
		
		if (!physics_collided) {

			camelX = physics_retPosx;
			camelY = physics_retPosy;
		}
	}
	
	// Check if camel's stopped
	if (dist(camelX - ox, camelY - oy) > 1024) {
		physics_lastTimeMoved = physics_frame;
	} else {
		if ((tilemap_tilemap[tilemap_coordToIndex(physicsOldCheckX, physicsOldCheckY)] & 0x8000) == 0 && physics_frame - physics_lastTimeMoved > 40) {
	
			if (dist(camelDx, camelDy) < 1024) {
				physics_stopped  = true;
			} else {
				physics_stopped = false;
			}
		} else {
			physics_stopped = false;
		}
	}
	
} // END OF MAIN CAMEL MOVE METHOD


/**
* Get the collision information of the given tile
*/ 
public static int physics_getCollisionData(int touchIndex, int tile_x, int tile_y) {

	// Clears bits 0x8000 and 0x2000. Bit 0x4000 means the low 13 bits index a 10-int objectTable
	// record, whose fields 3 and 4 must both be non-zero for it to collide, and whose field 5
	// gives the tile used for shape and material.
	int tile  = tilemap_tilemap[tilemap_coordToIndex(tile_x, tile_y)] & ~0xa000;
	
	if (tile == 0) {
		return 0;
	} 

	physics_retTileData = 0;
	
	if ((tile & 0x4000) != 0) {
		if (objectTable[((tile & 0x1fff) * 10) + 4] == 0 || objectTable[((tile & 0x1fff) * 10) + 3] == 0) {
			return 0;
		}
		physics_touchedTiles[touchIndex] = (short)tile;
		physics_retTileData = tile;		
		tile = objectTable[((tile & 0x1fff) * 10) + 5];
	} 
		
	physics_retTile = tile;
	
	// Each tile has 4 shorts. In the fourth, the low byte is the collision shape and the high byte
	// the material (3 is ice, 2 bumps).
	return tilemap_tiles[((tile & 255) << 2) + 3] & 255;
	
}

/**
* Get the collision information of the given tile 
*/
public static int physics_getCollisionData(int touchIndex)  
{
	int tile = physicsTileCache[touchIndex];
	
	physics_retTileData = 0;
	
	if ((tile & 0x4000) != 0) {

		if (objectTable[((tile & 0x1fff) * 10) + 4] == 0 || objectTable[((tile & 0x1fff) * 10) + 3] == 0) {

			return 0;

		}
		
		physics_touchedTiles[touchIndex] = (short)tile;
		physics_retTileData = tile;	
		tile = objectTable[((tile & 0x1fff) * 10) + 5];

	}
	
	physics_retTile = tile;
	
	return tilemap_tiles[((tile & 255) << 2) + 3] & 255;

}


/**
* Checks if the tile in given rotation makes basically a full block
*/ 
public static int physics_checkForFullBlock(int rotation, int tileType) {
	
	// Rotation is the neighbour's direction from the camel: 0 centre, 1 top-left, then clockwise
	// to 8 left. Returns 1 when the tile's solid side faces the camel, so it can be handled as a
	// full block.
	int originalType = tileType;
	
	switch (tileType) {
		case 10: return tileType;  // Ball
		case 11:  // Up-heavy elliptic shapes
			if (rotation < 7 && rotation != 1) {
				return tileType;
			} else {
				return 1;
			}
	
		case 12:  // Down-heavy elliptic shapes					
			if (rotation >= 3 && rotation <= 5) {
				return 1;
			} else {
				return tileType;
			}
	}
	
	// Types 6-9 map onto the 2-5 cases.
	if (tileType >= 6) {
		tileType -= 4;  // Group half-blocks and corners to same
	}
	
	switch (rotation) {
		case 1:  if (tileType != 5) {
			return 1;
		} 
	
		break;
		
		case 2:  if (tileType != 5 && tileType != 2) {
			return 1;
		} 
	
		break;
		
		case 3:  if (tileType != 2) {
			return 1; 
		} 
	
		break;
		
		case 4:  if (tileType != 2 && tileType != 3) {
			return 1;
		} 
	
		break;
		
		case 5:  if (tileType != 3) {
			return 1;
		} 
	
		break;
		
		case 6:  if (tileType != 3 && tileType != 4) {
			return 1;
		} 
	
		break;
		
		case 7:  if (tileType != 4) {
			return 1;
		} 
	
		break;
		
		case 8:  if (tileType != 4 && tileType != 5) {
			return 1;
		} 
	
		break;
	

	}
	
	return originalType;
}


public static boolean physics_check45AngleCollision(int rotation, int tileType, int px, int py) {

	// 724 is 1024/√2, a unit diagonal normal.
	int nx = 724;
	int ny = -724;
	
	if (tileType == 2 || tileType == 3) { // Horizontal flip
		px = 16 - px;
		nx = -nx;
	}
	
	if (tileType == 2 || tileType == 5) { // Vertical flip
		py = 16 - py;
		ny = -ny;
	}
	
	// 450 is 2·15², so k is the fraction, 0..1024, of the projection of (px,py) onto the diagonal
	// from (0,0) to (15,15). Clamping it gives the nearest point on that segment.
	int k = ((15*px) + (15*py) << 10) / 450 ;
	
	if (k < 0) { 
		px -= (0); 
		py -= (0); 
	} else {
		if (k > 1024) {
			px -= ((15 << 10)>>10); 
			py -= ((15 << 10)>>10); 
		} else {
			px -= ((15*k)>>10); 
			py -= ((15*k)>>10); 
		}
	}
	
	int dst = (px*px) + (py*py);
	
	// Hits when within 12 pixels of the slope line.
	if (dst < (12 >> 0)*(12 >> 0)) {
	
		physics_retNorx = nx;
		physics_retNory = ny;
		return true;
	} 
	
	return false;
}

public static boolean physics_checkRoundTileCollision(int rotation, int tileType, int px, int py)  {

	int r = 16;
	int r2 = 10;
	
	if (tileType == 6 || tileType == 7) { // expand these to deal also with box
		px -= (16);
	}
	
	if (tileType == 7 || tileType == 8) {
		py -= (16);
	}
	
	
	if (tileType == 10) {
		px -= (16 >> 1); py -= (16 >> 1); r /= 2; 		// Balls
	} else  {
		if (tileType == 11) {
			px -= (16); px /= 2; py -= (16 >> 1); r /= 2; 	// Q/T
		} else {
			if (tileType == 12) {
				px /= 2; py -= (16 >> 1); r /= 2; 	// P/T
			}	
		}
	}
	
	// Collides within tile radius plus 10, 26 pixels for full corners. Types 11 and 12 halve x,
	// making the shape an ellipse twice as wide as tall.
	int rr2 = (r+r2)*(r+r2);
	
	if ((px*px + py*py) < rr2) {
		int nx = px << 10;
		int ny = py << 10;
		
		// +17 avoids dividing by zero and keeps the normal just under 1024.
		int len = dist(nx, ny) + 17;
		if (len > 1) {
			nx = (nx << 10) / len;
			ny = (ny << 10) / len;
		}
		physics_retNorx = nx;
		physics_retNory = ny;
		return true;
	}
	
	return false;
} 


public static void physics_calcCornerNormal(int rotation, int px, int py) {
	px = px - (16 >> 1);
	py = py - (16 >> 1);
	
	int nx = (1 << 10);
	int ny = (1 << 10);
		
	
	if (rotation == 3 || rotation == 5) {
		px = -px;
		nx = -nx;
	}
	
	if (rotation == 5 || rotation == 7) {
		py = -py;
		ny = -ny;
	}
	
	// px and py are relative to the tile centre. The axis with the larger offset wins, and a tie
	// gives the diagonal.
	if (px == py) {
		nx = (nx * 724) >> 10;
		ny = (ny * 724) >> 10;
	}
	
	if (px < py) {
		nx = 0;
	} else {
		if (px > py) {
			ny = 0;	
		}
	}
	
	physics_retNorx = nx;
	physics_retNory = ny;
} 


public static boolean physics_checkTileCollision(int rotation, int tile, int px, int py) {

	if (tile != 0) {
		int tileType = physics_checkForFullBlock(rotation, tile);
		if (tileType == 1) {
			if ((rotation & 1) == 1) {
				// Corner block
				physics_calcCornerNormal(rotation, px, py);
			} else {
				switch (rotation) {
					case 2: physics_retNorx = 0; physics_retNory = (1 << 10); break;
					case 4: physics_retNorx = -(1 << 10); physics_retNory = 0; break;
					case 6: physics_retNorx = 0; physics_retNory = -(1 << 10); break;
					case 8: physics_retNorx = (1 << 10); physics_retNory = 0; break;
				}
				
			}
			
			return true;
			
		} else {
			if (tileType <= 5 ) {
				if (physics_check45AngleCollision(rotation, tileType, px, py)) {
					return true;
				}
			} else {
				if (physics_checkRoundTileCollision(rotation, tileType, px, py)) {
					return true;
				}
			}
		}
	}
	
	return false;
}

/*
	Add normal from given collision data
*/

public static void physics_addNormal() {

	physics_tmpNorx += physics_retNorx;
	physics_tmpNory += physics_retNory;
	physics_tmpTile = physics_retTile;
	physics_tmpTileData = physics_retTileData;
	// Type 2 tiles store their normal for a push in physics_calculateResponse and add 1% (170)
	// rocket charge per contact.
	if ((tilemap_tiles[((physics_retTile & 255) << 2) + 3] >> 8) == 2) {
		physics_bmpNorx = physics_retNorx;
		physics_bmpNory = physics_retNory;
		if (physics_rocketSpeed < 17000 && ((scriptEnabledKeys & 0x10) != 0)) {
			physics_rocketSpeed += 170; 
			physics_rocketSpeedAdd = 170;
			physics_rocketSpeedAddTime = myGametime;
		}
	}
}


/*
	Check collisions around the object
*/ 

public static boolean physics_checkCollisions(int x, int y, int dx, int dy) {

	// Positions are pixels << 10. Adding 8 moves to the camel's centre, and px/py are the 0..15
	// offset inside that tile.
	int posx = (x >> 10) + 8;
	int posy = (y >> 10) + 8;
	
	int px = (posx & 0xf);
	int py = (posy & 0xf);
	
	// get the location of the current tile camel is on
	int tile_x = (posx >> 4);														
	int tile_y = (posy >> 4);															
	
	// Cache tiles if necessary
	if (tile_x != physicsOldCheckX || tile_y != physicsOldCheckY) {
		int i = 0;
		int cellCount = tilemap_width*tilemap_height;
		int group_y = (tile_y * tilemap_width);
		for (int y2 = -tilemap_width; y2 <= tilemap_width; y2 += tilemap_width) {
			for (int x2 = -1; x2 <= 1; x2++) {
				int pos_x = (tile_x + x2);
				int pos_y = (group_y + y2);
				if (pos_x < 0) {
					pos_x = 0;
				} else {
					if (pos_x >= tilemap_width) {
						pos_x = tilemap_width-1;
					}
				}
		
				if (pos_y < 0) {
					pos_y = 0;
				} else {
					if (pos_y >= cellCount) {
						pos_y = cellCount-tilemap_width;
					}
				}
		
				physicsTileCache[i] = (short)(tilemap_tilemap[pos_x + pos_y] & 0x5fff);
				i++;
			}
		}
		
		physicsOldCheckX = tile_x;
		physicsOldCheckY = tile_y;
	}
	
	int tn = 0;
	
	physics_tmpNorx = 0;
	physics_tmpNory = 0;
	physics_tmpTile = 0;
	physics_tmpTileData = 0;
	physics_bmpNorx = 0;
	physics_bmpNory = 0;
	
	for (int i = 0; i < 9; i++) { 
		physics_touchedTiles[i] = 0;
	}
	
	// Offsets of the camel relative to a neighbour tile's origin.
	int left8 = (px) - (16);
	int top8 = (py) - (16);
	
	int width8 = (px) + (16);
	int height8 = (py) + (16);
	
	// check all sides of the camel
	
	if (physicsTileCache[3] != 0 && px < (10)) { // left
	
		if (physics_checkTileCollision(8, physics_getCollisionData(3), width8, py)) {
			tn++;
			physics_addNormal();
		}
	
	}
	
	if (physicsTileCache[5] != 0 && px >= (6)) { // right

		if (physics_checkTileCollision(4, physics_getCollisionData(5), left8, py)) {
			tn++;
			physics_addNormal();
		}
	
	}
	
	if (physicsTileCache[1] != 0 && py < (10)) { // top 

		if (physics_checkTileCollision(2, physics_getCollisionData(1), px, height8)) {
			tn++;
			physics_addNormal();
		}
	
	}
	
	if (physicsTileCache[7] != 0 && py >= (6)) { // bottom

		if (physics_checkTileCollision(6, physics_getCollisionData(7), px, top8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	int p = (px*px);
	int q = (py*py);
	
	int r = (15-px);
	int r2 = r*r;
	
	int s = (15-py);
	int s2 = s*s;
	
	// and the corners
	
	// top left
	if (physicsTileCache[0] != 0 && p + q < 100) { 
		if (physics_checkTileCollision(1, physics_getCollisionData(0), width8, height8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// bottom right
	if (physicsTileCache[8] != 0 && r2 + s2 < 100) {
		if (physics_checkTileCollision(5, physics_getCollisionData(8), left8, top8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// top right
	if (physicsTileCache[2] != 0 && r2 + q < 100) {
		if (physics_checkTileCollision(3, physics_getCollisionData(2), left8, height8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// bottom left
	if (physicsTileCache[6] != 0 && p + s2 < 100) {
		if (physics_checkTileCollision(7, physics_getCollisionData(6), width8, top8)) {
			tn++;
			physics_addNormal();
		}
	}
	
	// center
	if (physicsTileCache[4] != 0  && physics_checkTileCollision(0, physics_getCollisionData(4), px, py)) {
		tn++;
		physics_addNormal();
	}

	if (tn > 0) {
	
		// Sums all contact normals and rescales to about 1024. With several contacts, tile and
		// data come from the last one added.
		int len = dist(physics_tmpNorx, physics_tmpNory) + 17;
		
		if (len > 1) {
			physics_tmpNorx = (physics_tmpNorx << 10) / len;
			physics_tmpNory = (physics_tmpNory << 10) / len;
		}
		
		physics_retNorx = physics_tmpNorx;
		physics_retNory = physics_tmpNory;
		physics_retTile = physics_tmpTile;
		physics_retTileData = physics_tmpTileData;
		
		return true;
	}
	
	return false;
}

/**
*  Given action-vector and the normal vector, calculate response movement for colliding object
*/
public static void physics_calculateResponse(int ex, int ey, int dx, int dy) { // calculate movement vector from bouncing down

	// Spin comes from the cross product of velocity and normal, then damped by 180/256 unless on
	// ice.
	int tType = tilemap_tiles[((physics_retTile & 255) << 2) + 3] >> 8;
	
	if (tType != 3) { // not on ice
		camelAngleV += (ey*physics_retNorx - ex*physics_retNory)/2550;
		camelAngleV = (camelAngleV * 180) >> 8;
	}

	int damping = 45;
	int friction = 8;
	
	switch (tType) {
		case 1: damping = 5; friction = 20; break;
		case 2: damping = 25; friction = 15; break;
		case 3: damping = 55; friction = 2; break;
	}
	
	// simple collision
	
	int dp = physics_retDp;
	
	if (dp < 0) {
		// dp is the normal speed. Subtracting it twice (>> 9) mirrors the velocity, then damping/64 of
		// it is taken back. The default 45 keeps 19/64 of the bounce, type 1 keeps 59/64 and ice
		// 9/64.
		int vx0 = ex - ((physics_retNorx*dp) >> 9);
		int vy0 = ey - ((physics_retNory*dp) >> 9);
		
		int vx1 = vx0 + ((physics_retNorx*dp*damping) >> 16);
		int vy1 = vy0 + ((physics_retNory*dp*damping) >> 16);
		
		int vx = vx1 + dx;
		int vy = vy1 + dy;
		
		// Forces the outward normal speed to at least 16 units (1 << 14 over a 1024 normal).
		dp = ((vx*physics_retNorx + vy*physics_retNory) - (1 << 14)) >> 10;
		
		if (dp < 0) {
			vx = vx - ((physics_retNorx*dp) >> 10);
			vy = vy - ((physics_retNory*dp) >> 10);
		}
		
		// Contact friction is s/m. With the default friction 8, speed 0 gives 56/256 and speed ≥384
		// gives 56/64, so slow contacts stop quickly.
		int m = (1 << 8) - (dist(vx, vy) >> 1);
		if (m < (1 << 6)) {
			m = (1 << 6);
		}
		
		int s = (1 << 6) - friction;

		vx = (vx*s)/m;
		vy = (vy*s)/m;
		
		ex = vx;
		ey = vy;
	}  else { // no collision
		ex = ex + dx;
		ey = ey + dy;
	}

	ex = ex + (((physics_bmpNorx)*25) >> 3);
	ey = ey + (((physics_bmpNory)*25) >> 3);
	
	// Caps each axis at 15 pixels per frame.
	if (ex < -((60 << 10) >> 2)) {
		ex = -((60 << 10) >> 2);
	}
	
	if (ex > ((60 << 10) >> 2)) {
		ex = ((60 << 10) >> 2);
	}
	
	if (ey < -((60 << 10) >> 2)) {
		ey = -((60 << 10) >> 2);
	}
	
	if (ey > ((60 << 10) >> 2)) {
		ey = ((60 << 10) >> 2);
	}
	
	physics_retVelx = ex;
	physics_retVely = ey;
	
}

/**
* Function interpolates entity position between its current position and the given speeds.
* it will increase the entity position in small increments to ensure that it doesn't jump
* through walls.
*/
public static void physics_interpolatePosition(int px, int py, int speedX, int speedY) {

	if (!physics_checkCollisions(px + speedX, py + speedY, speedX, speedY)) {
		physics_retPosx = px + speedX;
		physics_retPosy = py + speedY;
	
		physics_collided = false;
		return;
	}
	
	int ox = px;
	int oy = py;
	
	// One step per pixel along the longer axis, so no step skips a 16-pixel tile. Under one pixel
	// of movement gives zero steps and the position does not change.
	int dx = (px>>10) - ((px + speedX)>>10);
	int dy = (py>>10) - ((py + speedY)>>10);
	
	int steps;
	
	dx = abs(dx);
	dy = abs(dy);
	
	if (dx > dy) {
		steps = dx;
	} else {
		steps = dy;
	}
	
	for (int i = 1; i <= steps; i++) {
		 
		ox = px + (i*speedX)/steps;
		oy = py + (i*speedY)/steps;
		
		if (physics_checkCollisions(ox, oy, speedX, speedY)) {
		
			physics_retDp = (physics_retNorx*speedX + physics_retNory*speedY) >> 10;
			
			// Only contacts moving into the surface stop the move. The result is the last free
			// step, which may be the start point.
			if (physics_retDp < 0) { 
				// new position
				i--;
				physics_retPosx = px + (i*speedX)/steps;
				physics_retPosy = py + (i*speedY)/steps;
				physics_collided = true;
				return;
			}
		}
	}	// End of steps

	physics_retPosx = ox;
	physics_retPosy = oy;
	physics_collided = false;
} // END OF MAIN COLLISION ROUTINE

/**
* Check collision on just single point in similar manner than camel vs. world
*/

public static boolean physics_checkPointCollision(int px, int py) {
	int x = (px >> 10) + 8;
	int y = (py >> 10) + 8;
	
	return physics_getCollisionData(0, x / 16, y / 16) != 0;
}


public static int noise(int random) {  
	random = (random << 13) ^ random;
	// Masking with 2147483647 clears the sign bit, so the result is never negative. The
	// multiplications wrap on overflow.
	return (random * (random * random * 15731 + 789221) + 1376312589) & 2147483647;
}

    public static void acr_horizGradient(int screenX, int worldY, int screenWidth, int worldHeight, int topColor, int bottomColor, int colorCount, int clipFlags)
    {
        // The target surface is 240 x 299 pixels. Bit 1 of clipFlags fills the space above the
        // gradient with topColor, and bit 2 fills the space below with bottomColor.
        if (screenX >= 240 || screenX + screenWidth < 0 || screenWidth <= 0 || worldHeight <= 0)
        {
            return;
        }

        // The whole gradient lies below the screen, so any visible part of the column belongs to
        // the area above it.
        if (worldY >= 299)
        {
            if ((clipFlags & 1) != 0)
            {
                p_activeGraphics.setColor(topColor);
                p_activeGraphics.fillRect(screenX, 0, screenWidth, 299);
            }
            return;
        }

        if (worldY + worldHeight < 0)
        {
            if ((clipFlags & 2) != 0)
            {
                p_activeGraphics.setColor(bottomColor);
                p_activeGraphics.fillRect(screenX, 0, screenWidth, 299);
            }
            return;
        }

        int area = worldHeight << 8;
        int bandPitch = area / colorCount;

        // The band pitch is in 1/256 pixel. rowHeight adds one pixel to its whole part so
        // truncated bands overlap and leave no gaps. Example: worldHeight 120 and colorCount 12
        // give area 30720, bandPitch 2560 (10 px) and rowHeight 11. colorCount must not be zero.
        int rowHeight = 1 + (bandPitch >> 8); //ceiling
        int topR = (topColor >> 16) & 0xFF;
        int topG = (topColor >> 8) & 0xFF;
        int topB = topColor & 0xFF;
        int botR = (bottomColor >> 16) & 0xFF;
        int botG = (bottomColor >> 8) & 0xFF;
        int botB = bottomColor & 0xFF;
        // Per-band channel steps are in 8.8 fixed point. Example: red 0x13 to 0x26 over 12 bands
        // is (19 << 8) / 12 = 405 per band.
        int stepR = ((botR - topR) << 8) / colorCount;
        int stepG = ((botG - topG) << 8) / colorCount;
        int stepB = ((botB - topB) << 8) / colorCount;
        int r = topR << 8;
        int g = topG << 8;
        int b = topB << 8;
        int steppedY = worldY << 8;

        if (worldY < 0)
        {
            // skip the color bands above the screen
            int skip = ((-worldY << 8) / rowHeight) >> 8;
            steppedY += (bandPitch * skip);
            r += (stepR * skip);
            g += (stepG * skip);
            b += (stepB * skip);
        }
        else
        {
            if ((clipFlags & 1) != 0)
            {
                p_activeGraphics.setColor(topColor);
                p_activeGraphics.fillRect(screenX, 0, screenWidth, worldY);
            }
        }

        int actualHeight = rowHeight;
        int endY = worldY + worldHeight;

        // Stops at the gradient's end (one extra 1/256 step included) or at the screen bottom,
        // whichever comes first.
        while (steppedY < (endY << 8) + 1 && (steppedY >> 8) < 299)
        {
            // r, g and b hold 8.8 values. Masking keeps each integer part and moves it to its byte
            // of 0xRRGGBB, so the fraction never leaks into the neighbouring channel.
            int color = ((r << 8) & 0xFF0000) | (g & 0xFF00) | ((b >> 8) & 0xFF);
            p_activeGraphics.setColor(color);

            if ((steppedY >> 8) + rowHeight > endY)
            {
                // do clipping to the bottom of the rect, e.g. worldY + worldHeight, if necessary
                actualHeight = endY - (steppedY >> 8);
            }

            p_activeGraphics.fillRect(screenX, steppedY >> 8, screenWidth, actualHeight);

            r += stepR;
            g += stepG;
            b += stepB;
            steppedY += bandPitch;
        }

        if ((clipFlags & 2) != 0)
        {
            if ((steppedY >> 8) - rowHeight < 299)
            {
                p_activeGraphics.setColor(bottomColor);
                // Starts the bottom fill from the position after the last band, backed off by
                // rowHeight and moved down by the height actually drawn for that band.
                int clippedY = (steppedY >> 8) - rowHeight + actualHeight;
                p_activeGraphics.fillRect(screenX, clippedY, screenWidth, 299 - clippedY);
            }
        }
    }

    /**
     * World coordinates are pixels << 10. parallaxBase 128 means 1:1, and smaller values move less
     * and appear farther away. Example: a point 10 px right of the camera at base 64 lands at 120
     * + 5 = 125.
     */
    public static int parallaxX(int worldX, int parallaxBase)
    {
        worldX >>= 10;
        int targetX = cameraX >> 10;
        return 120 + (((worldX - targetX) * parallaxBase) >> 7);
    }

    public static int parallaxY(int worldY, int parallaxBase)
    {
        worldY >>= 10;
        int targetY = cameraY >> 10;
        return 149 + (((worldY - targetY) * parallaxBase) >> 7);
    }

    public static int parallaxWidth(int worldWidth, int parallaxBase)
    {
        return (worldWidth * parallaxBase) >> 7;
    }

    /**
     * Inverse of parallaxWidth, and parallaxBase must be nonzero. Example: 100 screen pixels at
     * base 64 cover 200 world pixels.
     */
    public static int unparallaxWidth(int worldParallaxedWidth, int parallaxBase)
    {
        return (worldParallaxedWidth << 7) / parallaxBase;
    }

    /**
     * Returns the world x, in << 10 units, that projects to screen x 0 at this depth. At base 128
     * it is cameraX - (120 << 10), shifted by the 240-unit (below one pixel) term.
     */
    public static int parallaxLeftBound(int parallaxBase)
    {
        int worldX = cameraX;
        int targetX = 240;
        int targetCameraX = worldX + targetX;
        return targetCameraX + ((-(120 << 10) + worldX - targetCameraX) << 7) / parallaxBase;
    }

    public static int parallaxRightBound(int parallaxBase)
    {
        int worldX = cameraX;
        int targetX = 240;
        int targetCameraX = worldX + targetX;
        return targetCameraX + (((120 << 10) + worldX - targetCameraX) << 7) / parallaxBase;
    }

    public static int parallaxTopBound(int parallaxBase)
    {
        int worldY = cameraY;
        int targetY = 298;
        int targetCameraY = worldY + targetY;
        return targetCameraY + ((-(149 << 10) + worldY - targetCameraY) << 7) / parallaxBase;
    }

    /**
     * Returns the world y that, drawn at this parallaxBase, lands on the same screen row as world
     * y 0 drawn at base 128.
     */
    public static int parallaxLevelTopBound(int parallaxBase)
    {
        int worldY = cameraY;
        int targetY = 298;
        int targetCameraY = worldY + targetY;
        return targetCameraY + (-targetCameraY << 7) / parallaxBase;
    }

    public static int parallaxBottomBound(int parallaxBase)
    {
        int worldY = cameraY;
        int targetY = 298;
        int targetCameraY = worldY + targetY;
        return targetCameraY + (((150 << 10) + worldY - targetCameraY) << 7) / parallaxBase;
    }

    /**
     * Draws an image repeatedly side by side across the screen at the given height
     *
     * @param worldY       y-coordinate, tied together with parallaxBase
     * @param parallaxBase parallax factor (128 = no parallax)
     * @param scrollOffset horizontal scroll offset
     * @param image        repeatedly drawn image
     * @param layer        anchor flags passed to the image drawing
     */
    public static void drawHorizontalRepeated(int worldY, int parallaxBase, int scrollOffset, int image, int layer)
    {
        // One image width in world << 10 units at this depth. Screen steps stay at the image's
        // pixel width.
        int width = unparallaxWidth(gfx_getImageWidth(image), parallaxBase) << 10;

        int leftTile = parallaxLeftBound(parallaxBase) + scrollOffset;
        // Aligns to a whole image width and then goes back one more. Java's % keeps the sign of a
        // negative leftTile, so without the extra width the left edge could be left uncovered.
        leftTile = leftTile - leftTile % width - width;

        // scrollOffset is added to the bound and subtracted again here, so it scrolls the pattern
        // while the grid stays aligned.
        int parallaxLeft = parallaxX(leftTile - scrollOffset, parallaxBase);
        int parallaxedY = parallaxY(worldY, parallaxBase);

        for (int parallaxedX = parallaxLeft; parallaxedX < 240; parallaxedX += gfx_getImageWidth(image))
        {
            gfx_drawImage(image, parallaxedX, parallaxedY, layer, 0);
        }
    }

    /**
     * Draws an image on a horizontal grid with noise-based offsets in position and parallax
     *
     * @param worldY               y-coordinate, tied together with parallaxBase
     * @param parallaxBase         base parallax factor
     * @param gridOffset           horizontal offset of the grid
     * @param maxParallaxVariation range of the random parallax added to parallaxBase
     * @param padding              range of the random horizontal offset
     * @param GRID                 grid spacing
     * @param image                repeatedly drawn image
     * @param layer                anchor flags passed to the image drawing
     */
    public static void drawSparseRepeated(int worldY, int parallaxBase, int gridOffset, int maxParallaxVariation, int padding, int GRID, int image, int layer)
    {
        int leftLimit = parallaxLeftBound(parallaxBase) + gridOffset;
        // The cells start one grid step left of the aligned bound, so images pulled left by their
        // offset still reach the screen edge. maxParallaxVariation and padding must be nonzero
        // because they are used as % divisors. The value 1 for both makes the spacing exact and
        // the depth uniform.
        leftLimit = leftLimit - (leftLimit % GRID) - GRID;

        int rightLimit = parallaxRightBound(parallaxBase) + padding;

        for (int worldX = leftLimit; worldX < rightLimit + GRID; worldX += GRID)
        {
            // per-position parallax derived from noise
            int parallax = parallaxBase + (noise(worldX + parallaxBase) % maxParallaxVariation);
            int parallaxedY = parallaxY(worldY, parallax);

            // draw
            gfx_drawImage(image, parallaxX(worldX - (noise(worldX) % padding) - gridOffset, parallax), parallaxedY, layer, 0);
        }
    }

    /**
     * Draws an image at a world position projected with the given parallax
     *
     * @param worldX       x-coordinate, tied together with parallaxBase
     * @param worldY       y-coordinate, tied together with parallaxBase
     * @param parallaxBase parallax factor
     * @param tile         image to draw
     * @param layer        anchor flags passed to the image drawing
     */
    public static void drawParallaxImage(final int worldX, final int worldY, int parallaxBase, int tile, int layer)
    {
        parallaxX(worldX, parallaxBase);
        parallaxY(worldY, parallaxBase);
        gfx_drawImage(tile, parallaxX(worldX, parallaxBase), parallaxY(worldY, parallaxBase), layer, 0);
    }

    /**
     * Renders a layer of clouds with given parallax base and vertical bounds
     *
     * @param vBound       Bound beyond which clouds are not rendered
     * @param parallaxBase parallax base
     * @param tile         cloud image
     */
    public static void drawCloudLayer(int vBound, int parallaxBase, int tile)
    {
        int time = smoothtime << 5;

        // A cell is 35840 * 16 = 573440 units, which is 560 px at 1:1.
        int hgrid = 35840 * 16;
        int vgrid = 35840 * 16;
        int leftLimit = parallaxLeftBound(parallaxBase) + time, rightLimit = parallaxRightBound(parallaxBase) + time;

        int topLimit = parallaxTopBound(parallaxBase), bottomLimit = parallaxBottomBound(parallaxBase);
        // vBound caps the lowest cloud row. Passing 0 keeps clouds above world y 0.
        if (bottomLimit > vBound)
        {
            bottomLimit = vBound;
        }

        // Starts two cells plus one image height before the visible top, because the noise shift
        // can push a cloud down by up to one cell. The x loop adds the same margin and allows
        // shifts of up to two cells.
        for (int worldY = topLimit - unparallaxWidth(gfx_getImageHeight(tile), parallaxBase) * (1 << 10) - 2 * vgrid - (topLimit % vgrid); worldY < bottomLimit; worldY += vgrid)
        {
            for (int worldX = leftLimit - unparallaxWidth(gfx_getImageWidth(tile), parallaxBase) * (1 << 10) - 2 * hgrid - (leftLimit % hgrid); worldX < rightLimit + hgrid; worldX += hgrid)
            {
                int seed = (worldX & worldY) << 2;    // distinct noise seeds per grid cell
                int cloudY = worldY + (noise(seed + 2) % vgrid);
                drawParallaxImage(worldX + (noise(seed + 1) % (hgrid << 1)) - time, cloudY, parallaxBase, tile, 3);
            }
        }
    }

    public static void drawCircusBackground()
    {
        // The tile size is 22 px, and spline is the top of the last tile row in << 10 units.
        // Example: tilemap_height 20 gives 418 px, which is 428032.
        int spline = tilemap_height * 22 - 22;
        spline <<= 10;

        final int parallaxBase = 24;
        final int bgParallax = parallaxBase + 80;

        int wstrp = 44;   // pixel width of one pair of background stripes

        int BG1_TOP_COLOR = 0x131135;
        int BG1_BOTTOM_COLOR = 0x262269;
        int BG2_TOP_COLOR = 0x1A183C;
        int BG2_BOTTOM_COLOR = 0x332F77;
        int FG1_TOP_COLOR = 0x18144A;
        int FG1_BOTTOM_COLOR = 0x7A5269;

        int curtains = spline - unparallaxWidth(30208, parallaxBase - 2);
        int floor = curtains - unparallaxWidth(15872, parallaxBase - 4);

        final int topWorldY = parallaxY(-spline, parallaxBase);
        int bottomWorldY = parallaxY(floor, parallaxBase);
        int curtTopWorldY = parallaxY(spline, parallaxBase);
        int curtBottomWorldY = parallaxY(spline, bgParallax);

        final int wt = unparallaxWidth(wstrp, parallaxBase - 4) << 10;

        final int leftBound = parallaxLeftBound(parallaxBase - 4);
        // The stripe pairs use the same aligned, one-extra-tile start as drawHorizontalRepeated,
        // so they scroll with the parallaxBase - 4 layers.
        final int leftTile = leftBound - (leftBound % wt) - wt;

        for (int drawX = parallaxX(leftTile, parallaxBase - 4); drawX < 240; drawX += wstrp)
        {
            acr_horizGradient(drawX, topWorldY, wstrp >> 1, bottomWorldY - topWorldY, BG1_TOP_COLOR, BG1_BOTTOM_COLOR, 12, 1);
            acr_horizGradient(drawX + (wstrp >> 1), topWorldY, wstrp >> 1, bottomWorldY - topWorldY, BG2_TOP_COLOR, BG2_BOTTOM_COLOR, 12, 1);
        }

        acr_horizGradient(0, curtTopWorldY, 240, curtBottomWorldY - curtTopWorldY, FG1_TOP_COLOR, FG1_BOTTOM_COLOR, 12, 2);

        // Layers are drawn back to front with rising parallax, so nearer images cover farther
        // ones.
        drawHorizontalRepeated(floor, parallaxBase - 4, 0, 392, 36);
        drawHorizontalRepeated(curtains, parallaxBase - 2, 0, 394, 36);
        drawHorizontalRepeated(spline, parallaxBase, 0, 393, 36);
        drawHorizontalRepeated(spline, parallaxBase + 2, 0, 395, 36);
        // ((24 + 104) >> 1 + 24) >> 1 = 44, a depth between the base layers and the background
        // layer.
        int midParallax = (((parallaxBase + bgParallax) >> 1) + parallaxBase) >> 1;
        int midfloor = spline - unparallaxWidth(202752, midParallax);
        p_activeGraphics.setColor(0x262269);
        p_activeGraphics.fillRect(0, parallaxY(midfloor, midParallax), 240, 1);
        drawSparseRepeated(spline, midParallax, 0, 1, 1, unparallaxWidth(245760, midParallax), 397, 36);
        // Anchoring the strip at parallaxLevelTopBound makes it appear where the level top appears
        // at 1:1.
        drawHorizontalRepeated(parallaxLevelTopBound(bgParallax), bgParallax, 0, 396, 6);
    }

    public static void drawZooBackground()
    {
        final int PARALLAX_FEAR = 50;
        final int RESOLUTION = 22;
        final int parallaxBase = 50;
        int spline = tilemap_height * RESOLUTION - RESOLUTION;
        spline <<= 10;

        int GRID = 102400;
        int RAND_DIST = 51200;

        final int TOP_COLOR = 0xDBF5FB;
        final int BOTTOM_COLOR = 0x5DE1FF;
        final int MID_TOP_COLOR = 0x26B2F1;
        final int MID_BOTTOM_COLOR = 0x0590CE;

        // Always 0, so the sky starts at the level's top edge.
        int spline0 = spline - spline;
        int top_y = parallaxY(spline0, parallaxBase);
        int gnd_height = parallaxWidth(spline, parallaxBase) >> 10;
        int gnd_y = parallaxY(spline, parallaxBase);
        int deepgnd_y = parallaxY(spline, parallaxBase + PARALLAX_FEAR);

        // sky
        acr_horizGradient(0, top_y, 240, gnd_height + 1, TOP_COLOR, BOTTOM_COLOR, 12, 1);

        drawCloudLayer(0, parallaxBase - 30, 291);
        drawCloudLayer(0, parallaxBase - 10, 292);

        // mid gradient
        acr_horizGradient(0, gnd_y, 240, deepgnd_y - gnd_y, MID_TOP_COLOR, MID_BOTTOM_COLOR, 12, 2);
        drawHorizontalRepeated(spline, parallaxBase, 0, 293, 36);
        // Half the level width: 22 * tilemap_width px << 10, then halved, gives << 9.
        drawParallaxImage(RESOLUTION * tilemap_width << 9, spline, parallaxBase + 10, 298, 33);

        drawSparseRepeated(spline, parallaxBase + 21, 0, 4, RAND_DIST, 5 * RAND_DIST, 295, 33);
        drawHorizontalRepeated(spline, parallaxBase + 25, 0, 297, 36);
        drawSparseRepeated(spline, parallaxBase + 25, 3 * RAND_DIST - (RAND_DIST >> 1), 4, RAND_DIST, 5 * RAND_DIST, 295, 33);
        drawSparseRepeated(spline, parallaxBase + 60, 3 * RAND_DIST, 6, RAND_DIST, 5 * RAND_DIST, 294, 33);
        drawSparseRepeated(spline, parallaxBase + 60, 0, 6, 2 * RAND_DIST, 6 * RAND_DIST, 296, 33);
    }

    public static void drawGhostBackground()
    {
        int spline = tilemap_height * 22 - 22;
        spline <<= 10;

        final int parallaxBase = 14;
        final int DISPLACEMENT_PARALLAX = 80;
        final int bgParallax = parallaxBase + DISPLACEMENT_PARALLAX;

        int TOP_COLOR = 0x000810, BOTTOM_COLOR = 0x00243E, MID_TOP_COLOR = 0x002846, MID_BOTTOM_COLOR = 0x002544;

        int top_y = parallaxY(-spline, parallaxBase);
        int pit_y = parallaxY(spline >> 1, parallaxBase);
        int gnd_y = parallaxY(spline, parallaxBase);
        int deepgnd_y = parallaxY(spline, bgParallax);

        // sky
        acr_horizGradient(0, top_y, 240, pit_y - top_y, TOP_COLOR, BOTTOM_COLOR, 12, 1);

        // clipFlags 0 means this middle band draws only itself.
        acr_horizGradient(0, pit_y, 240, gnd_y - pit_y, BOTTOM_COLOR, MID_TOP_COLOR, 12, 0);

        // ground
        acr_horizGradient(0, gnd_y, 240, deepgnd_y - gnd_y, MID_TOP_COLOR, MID_BOTTOM_COLOR, 12, 2);

        int towerX = parallaxX(22 * tilemap_width << 9, parallaxBase + 2);
        int towerY = parallaxY(spline, parallaxBase + 2);
        int backX = parallaxX(22 * tilemap_width << 8, parallaxBase >> 1);
        int backY = parallaxY(spline - (80 * 22 << 10), parallaxBase >> 1);
        gfx_drawImage(191, backX, backY, 40, 0);
        gfx_drawImage(191, backX, backY, 36, 4);
        gfx_drawImage(191, backX, backY, 24, 5);
        gfx_drawImage(191, backX, backY, 20, 2);

        drawHorizontalRepeated(spline - (90 * 22 << 10), (parallaxBase >> 1) + 2, smoothtime << 7, 189, 20);

        int tree_parallax = parallaxBase - 8;
        final int diff = unparallaxWidth(193, tree_parallax) << 9;
        drawSparseRepeated(spline, tree_parallax, 0, 1, 1, diff, 193, 36);
        drawSparseRepeated(spline, tree_parallax, diff >> 1, 1, 1, diff, 194, 36);

        gfx_drawImage(190, towerX, towerY, 36, 0);
        gfx_drawImage(190, towerX + 1, towerY, 40, 4);

        drawGhostTreeField(spline, parallaxBase, (parallaxBase + bgParallax) >> 1);

        drawHorizontalRepeated(spline, bgParallax, 0, 192, 36);
        int donut_y = parallaxY(spline, bgParallax) - 21;
        int donut_w = unparallaxWidth(tilemap_width * 22, bgParallax) << 10;
        // The donut moves left from donut_w and wraps every 1.25 * donut_w, so it stays off its
        // start position for a quarter of each cycle.
        int donut_x = parallaxX(donut_w - ((smoothtime << 6) % (donut_w + (donut_w >> 2))), bgParallax);
        gfx_drawImage(188, donut_x, donut_y, 36, 0);

        // two ghosts floating on sine paths with alternating frames
        for (int ghost_i = 0; ghost_i < 2; ghost_i++)
        {
            // The two ghosts show opposite frames and both switch every 256 smoothtime units.
            int ghostImage = 186 + ((smoothtime >> 8) + ghost_i) % 2;
            int phase = (smoothtime >> 6) + (ghost_i << 6);
            // sinTbl has 360 entries indexed by degree, so phase must stay non-negative for % 360
            // to give a valid index. Adding a half-amplitude second sine makes the path wobble
            // instead of tracing a circle. Both ghosts are centred on the level's middle x and sit
            // 50 tiles above spline.
            int x = ((sinTbl[phase % 360] + (sinTbl[(phase / 2 + 42) % 360] >> 1)) * 22 * 3 >> 3) + (tilemap_width * 22 << 8);
            int y = ((sinTbl[(phase + 90) % 360] + (sinTbl[(phase * 2 + 74) % 360] >> 1)) * 22 * 3 >> 3) + (spline - (50 * 22 << 10));

            drawParallaxImage(x, y, parallaxBase, ghostImage, 3);
        }
    }

    public static void drawGhostTreeField(int spline, int lwbound, int upbound)
    {
        int tw = 51200 * 25;  // the tile displacement in the x axis
        int offset = 0, counter = 0;  // counter varies the noise seeds per tree
        // Depth layers run from lwbound up to upbound in steps of 5. For the ghost stage that is
        // 14 up to (14 + 94) >> 1 = 54, giving layers 14, 19, ... 49, which is eight rows of
        // trees.
        for (int l = lwbound; l < upbound; l += 5)
        {
            int left_limit = parallaxLeftBound(l);
            int right_limit = parallaxRightBound(l);

            int left_offset = tw << 1;
            int start_single = left_limit - left_offset - (left_limit % tw);

            for (int x = start_single - (unparallaxWidth(gfx_getImageWidth(195), l) << 10); x < right_limit + tw; x += tw)
            {
                // Picks one of three tree images, a random offset and a random depth parallax for each tree
                int treeImage = 195 + noise(x & spline - counter * 9) % 3;
                int drawX = x + noise(23423 + (x + 345 & spline + 2342 + (counter >> 3)) * 5 + 1) % (tw << 1);
                int parallax = l + (noise((x & spline + (counter << 1)) * 4 + 2) % 10);
                drawParallaxImage(drawX, spline, parallax, treeImage, 3);
                counter++;
            }
        }
    }

    public static void background_paint()
    {
        // Any other tilemap_type draws no background.
        switch (tilemap_type)
        {
        case 1:
            drawCircusBackground();
            break;
        case 2:
            drawGhostBackground();
            break;
        case 3:
            drawZooBackground();
            break;
        }
    }

    public static void game_keyPressed(int key)
    {
        canRequestIngameMenu = true;

        // Cheat key sequence
        int passcode[] = new int[]
        {
        72,
        72,
        65,
        72,
        65,
        65,
        65,
        65,
        65
        };

        if (gameState == 11)
        {
            // A wrong key restarts the sequence. Resetting to 0 after the final key keeps the
            // index inside passcode.
            if (cheatKeyCounter >= 0 && mrg_isKey(key, passcode[cheatKeyCounter]))
            {
                ++cheatKeyCounter;
                if (cheatKeyCounter == passcode.length - 2)
                {
                    // p_options holds one entry per mission: offset 3, then 6 stages of 5 missions
                    // per arena. Example: arena 1, stage 2, mission 3 give index 3 + 30 + 10 + 3 =
                    // 46.
                    p_options[3 + currentArena * 6 * 5 + currentStage * 5 + currentMission] = 1;
                    camera_setTarget(cameraTargetX, cameraTargetY, false);
                }
                else if (cheatKeyCounter == passcode.length - 1)
                {
                    p_options[3 + currentArena * 6 * 5 + currentStage * 5 + currentMission] = 2;
                    camera_setTarget(cameraTargetX, cameraTargetY, false);
                }
                else if (cheatKeyCounter == passcode.length)
                {
                    // Increment current stage score
                    acr_hs_setIfHigher(currentArena, currentStage, currentMission, acr_hs_getScore(currentArena, currentStage, currentMission) + 1);
                    game_changeState(20);
                    cheatKeyCounter = 0;
                }
            }
            else
            {
                cheatKeyCounter = 0;
            }
        }

        // While the level view is open, only that key and the menu key are handled. Every other
        // branch below is skipped.
        if (gameShowLevel)
        {
            if (mrg_isKey(key, 196635))
            {
                // Remove the sub-pixel bits
                camera_setTarget((camelVariables[0] * 22 / 16) >> 10 << 10, (camelVariables[1] * 22 / 16) >> 10 << 10, false);
                gameShowLevel = false;
            }
            else if (canRequestIngameMenu && mrg_isKey(key, 131079))
            {
                mrg_requestIngameMenu();
                mrg_resetKeys();
            }
        }
        else if (debriefVisible)
        {
            debrief_keyPressed(key);
        }
        else if (commentaryVisible)
        {
            commentary_keyPressed(key);
        }
        else
        {
            switch (gameState)
            {
            // These states send keys to the commentary and return, so the menu key check at the
            // bottom is not reached.
            case 5:
            case 20:
            case 21:
            case 22:
                commentary_keyPressed(key);
                return;
            case 10: // aiming
                if ((scriptEnabledKeys & 0x01) != 0 && mrg_isKey(key, 131097))
                {
                    game_changeState(12);
                }
                // This returns even when bit 0x08 is clear, so the key never falls through to
                // aiming or the menu check.
                if (mrg_isKey(key, 8))
                {
                    if ((scriptEnabledKeys & 0x08) != 0)
                    {
                        game_changeState(11);
                    }
                    return;
                }
                if ((scriptEnabledKeys & 0x02) != 0)
                {
                    if (mrg_isKey(131091))
                    {
                        // One key step changes the angle by one degree (256 units), then the angle
                        // is wrapped back into range.
                        camelShootAngle -= 256;
                        game_validateShootingAngle();
                    }
                    if (mrg_isKey(131089))
                    {
                        camelShootAngle += 256;
                        game_validateShootingAngle();
                    }
                    // Runs whenever bit 0x02 is set, even with no angle key down, so any key press
                    // refreshes aimingStartTime.
                    cannon_angle = camelShootAngle;
                    aimingStartTime = myGametime;
                }
                if ((scriptEnabledKeys & 0x04) != 0 && (camelShootForce >= 10240 || !mrg_isKey(131093))
                    && camelShootForce > 3072)
                {
                    mrg_isKey(131095);
                }
                break;
            case 11:
                if (mrg_isKey(key, 8) || mrg_isKey(key, 131097))
                {
                    game_changeState(10);
                    return;
                }
                break;
            case 12: // flight
                if ((scriptEnabledKeys & 0x10) != 0)
                {
                    // The first direction key starts the burn along one of eight fixed angles
                    // spaced 45 degrees apart.
                    if (!physics_burnRocket)
                    {
                        if (mrg_isKey(key, 131095))
                        {
                            camelShootAngle = 0 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 131091))
                        {
                            camelShootAngle = 90 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 131093))
                        {
                            camelShootAngle = 180 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 131089))
                        {
                            camelShootAngle = 270 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 87))
                        {
                            camelShootAngle = 45 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 81))
                        {
                            camelShootAngle = 135 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 79))
                        {
                            camelShootAngle = 225 * 256;
                            physics_burnRocket = true;
                        }
                        else if (mrg_isKey(key, 85))
                        {
                            camelShootAngle = 315 * 256;
                            physics_burnRocket = true;
                        }
                    }
                    else // while burning, a key turns a straight direction into the adjacent diagonal
                    {
                        if (mrg_isKey(key, 131095))
                        {
                            if (camelShootAngle == 270 * 256)
                            {
                                camelShootAngle = 315 * 256;
                            }
                            else if (camelShootAngle == 90 * 256)
                            {
                                camelShootAngle = 45 * 256;
                            }
                        }
                        else if (mrg_isKey(key, 131091))
                        {
                            if (camelShootAngle == 180 * 256)
                            {
                                camelShootAngle = 135 * 256;
                            }
                            else if (camelShootAngle == 0 * 256)
                            {
                                camelShootAngle = 45 * 256;
                            }
                        }
                        else if (mrg_isKey(key, 131093))
                        {
                            if (camelShootAngle == 270 * 256)
                            {
                                camelShootAngle = 225 * 256;
                            }
                            else if (camelShootAngle == 90 * 256)
                            {
                                camelShootAngle = 135 * 256;
                            }
                        }
                        else if (mrg_isKey(key, 131089))
                        {
                            if (camelShootAngle == 180 * 256)
                            {
                                camelShootAngle = 225 * 256;
                            }
                            else if (camelShootAngle == 0 * 256)
                            {
                                camelShootAngle = 315 * 256;
                            }
                        }
                    }
                }

                if (mrg_isKey(key, 8))
                {
                    game_changeState(26);
                    return;
                }
                break;
            case 27:
                if ((mrg_isKey(key, 131089) && (showBoostKeyFlags & (1 << 3)) != 0)
                    || (mrg_isKey(key, 131091) && (showBoostKeyFlags & (1 << 4)) != 0)
                    || (mrg_isKey(key, 131093) && (showBoostKeyFlags & (1 << 1)) != 0)
                    || (mrg_isKey(key, 131095) && (showBoostKeyFlags & (1 << 6)) != 0)
                    || (mrg_isKey(key, 79) && (showBoostKeyFlags & (1 << 0)) != 0)
                    || (mrg_isKey(key, 81) && (showBoostKeyFlags & (1 << 2)) != 0)
                    || (mrg_isKey(key, 85) && (showBoostKeyFlags & (1 << 5)) != 0)
                    || (mrg_isKey(key, 87) && (showBoostKeyFlags & (1 << 7)) != 0))
                {
                    // The state is set directly and the same key is handled again as flight input,
                    // so it starts the burn at once. The nested call finds state 12 and does not
                    // recurse further.
                    gameState = 12;
                    game_keyPressed(key);
                }
                break;
            // Every key is ignored in this state, including the menu key.
            case 29:
                return;
            default:
                if (mrg_isKey(key, 131097))
                {
                    game_changeState(10);
                }
                break;
            }
            if (canRequestIngameMenu && mrg_isKey(key, 131079))
            {
                mrg_requestIngameMenu();
                mrg_resetKeys();
            }
        }
    }

    public static void game_keyReleased(int key)
    {
        if (gameState == 10)    // aiming
        {
            if (!mrg_isKey(key, 131089))
            {
                mrg_isKey(key, 131091);
            }
            if (!mrg_isKey(key, 131093))
            {
                mrg_isKey(key, 131095);
            }
        }
    }

    /**
     * Wraps the angle into [0, 360 * 256). Example: -256 becomes 91904. The loops also handle
     * values several turns out of range.
     */
    public static void game_validateShootingAngle()
    {
        while (camelShootAngle < 0)
        {
            camelShootAngle += 360 * 256;
        }
        while (camelShootAngle >= 360 * 256)
        {
            camelShootAngle -= 360 * 256;
        }
    }

    /// handle rotating cannon and speed change
    public static void game_handleKeys()
  {
    if (gameState == 10)
    {
      if ((scriptEnabledKeys & 2) != 0)
      {
        boolean posis = mrg_isKey(131089);
        boolean negis = mrg_isKey(131091);
        if ((posis) || (negis))
        {
          int cannondt = myGametime - aimingStartTime;
          if (cannondt >= 50)
          {
            // Frame time is capped at 100 ms so one long stall cannot swing the cannon far.
            int dt_ms = myTimedelta > 100 ? 100 : myTimedelta;

            // Rotation starts only 50 ms after aimingStartTime. Speed then ramps over one second:
            // after 550 ms it is 1+179*500/1000 = 90, and a 50 ms frame turns 256*90*50/1000 =
            // 1152.
            cannondt -= 50;
            if (cannondt > 1000)
              cannondt = 1000;
            cannondt = 1 + 179 * cannondt / 1000;   // now is 1..180
            int calcStep = (1 << 8) * cannondt * dt_ms / 1000;
            if (calcStep > 10000) {
              calcStep = 10000;
            }
            // With both keys held, only the positive direction applies.
            if (posis) {
              camelShootAngle = camelShootAngle + calcStep;
            } else {
              camelShootAngle = camelShootAngle - calcStep;
            }
            // The angle is checked before it is copied to cannon_angle, so the cannon never shows
            // an unchecked value.
            game_validateShootingAngle();
            cannon_angle = camelShootAngle;
          }
        }
      }
      if ((scriptEnabledKeys & 0x4) != 0) {
        int dt_ms = myTimedelta;
        if (dt_ms > 100) {
          dt_ms = 100;
        }
        if (mrg_isKey(131093)) {
          if (camelShootForce < 10240) {
            // Force changes by 8 per ms within 3072..10240, so a full sweep takes 896 ms of held
            // keys.
            camelShootForce += (dt_ms << 3);
            if (camelShootForce > 10240) {
              camelShootForce = 10240;
            }
          }
        }
        if (mrg_isKey(131095)) {
          if (camelShootForce > 3072) {
            camelShootForce -= (dt_ms << 3);
            if (camelShootForce < 3072) {
              camelShootForce = 3072;
            }
          }
        }
      }
    }
    if (gameState == 11)
    {
      int dx = 0;
      int dy = 0;
      // Each of these keys sets both axes. When opposing keys are held, the later check wins.
      if ((mrg_isKey(131091)) || (mrg_isKey(81)) || (mrg_isKey(87))) {
        // Camera pan uses the uncapped timedelta, unlike aiming.
        dx = timedelta * 256;
      }
      if ((mrg_isKey(131089)) || (mrg_isKey(79)) || (mrg_isKey(85))) {
        dx = -timedelta * 256;
      }
      if ((mrg_isKey(131093)) || (mrg_isKey(81)) ||(mrg_isKey(79))) {
        dy = -timedelta * 256;
      }
      if ((mrg_isKey(131095)) ||(mrg_isKey(87)) || (mrg_isKey(85))) {
          dy = timedelta * 256;
      }
      camera_setTarget(cameraTargetX + dx, cameraTargetY + dy, false);
    }
  }

      /// when intro has started, create objects and make initial values
   public static void emi_introStart() {
        loadingDrawCannon = true;


        camelVariables = new int[14];
        camel_init();
        camel_reset();
        particles_init();


        cameraY = 0;
        cameraX = 0;
        tilemapStartY = 0;
        tilemapStartX = 0;
        introStarScale = 0;
        introStarTips = new int[20];
        introState = -1;
        // Starts 2 s below zero; state -1 waits for it to reach zero.
        introTimer = -2000;
        introPhysicsTimer = 0;
        introTimeLeft = 0;
        introMrgLogoX = 120 << 10;
        introMrgLogoY = 149 << 10;
        introCamelLogoY = 0;
        introCannonX = -50 << 10;
        introSpotTX = 0;
        introSpotX = 0;
        introSpotTY = 299 << 10;
        introSpotY = 299 << 10;
        camelAngle = 0;
        camelAngleV = 10;
        physics_gravity = 800;
        gameState = 10;
        scriptEnabledKeys = 0;

    }

        /// free allocated intro objects
   public static void emi_introExit() {
        // gameState is reset before the intro objects are freed.
        gameState = 0;
        introStarTips = null;
        particles_free();
        camel_free();
        camelVariables = null;
        gfx_unloadGroup(1); // offload intro
        sfx_unloadGroup(0);
    }

      /// jet a new camel from the left or the right side of the terrain.
   public static void intro_initCamelShoot() {
        introCamelX = 30 << 10;
        // Odd states launch the camel from x 30 moving right; even states launch it from x 210
        // moving left. The horizontal speed is 18000 to 26188 either way.
        if ((introState & 1) == 0) {
            introCamelX = (240 << 10) - introCamelX;
        }
        int fontH = gfx_getFontHeight(1024);
        // Start height sits 78 px plus one font line above the bottom edge.
        introCamelY = (299 - fontH - 78) << 10;
        introCamelDx = ((introState & 1) == 0 ? (-4500 - (rand() & 2047)) : (4500 + (rand() & 2047))) << 2;
        introCamelDy = -14000;
    }

   public static void emi_introLogic() {
        introTimer += timedelta;
        introStateTimer += timedelta;
        introPhysicsTimer += timedelta;
        if (introState >= 2) {
            introTimeLeft += timedelta;
        }
        myGametime = stateTime = introStateTimer;


          if ((introCamelX >= 0) && (introCamelX < 240 << 10)) {
            // The spotlight target exaggerates the camel's offset from the centre by 1.5; a camel
            // at x 40 gives a target of x 0. It is only updated while the camel is on screen.
            introSpotTX = (120 << 10) - ((120 << 10) - introCamelX) * 3 / 2;
        }
        if ((introCamelY >= 0) && (introCamelY < 299 << 10)) {
            introSpotTY = (149 << 10) - ((149 << 10) - introCamelY) * 3 / 2;
        }

        if ((introState >= 6) && (introStateTimer > 1366)) {
              introSpotTX = 120 << 10;
         
               if (!(introState >= 11)) {
                introSpotTY = 149 << 10;
            }
        }

        // Spot eases toward its target by timedelta/150 of the gap each frame, e.g. a 15 ms frame
        // closes 10% of it.
        introSpotX += (introSpotTX - introSpotX) * timedelta / 150;
        introSpotY += (introSpotTY - introSpotY) * timedelta / 150;

               switch (introState) {
            case -1:
                // wait until the intro timer reaches zero
                if (introTimer >= 0) {
                    ++introState;
                }
                break;

            case 0: {
                // start the intro sound after 0.5 s
                   if (introTimer > 500) {
                    p_playSound(0, 128, 1);
                    ++introState;
                }
            }
            break;

            case 1: {
                // launch the camel from the left towards the centre
                   if (introTimer > 2900) {
                    ++introState;
                    introCamelX = -30 << 10;
                    introCamelY = 149 << 10;
                    introCamelDx = 18000;
                    introCamelDy = -3600;
                    introPhysicsTimer = 0;
                }
            }
            break;

            case 5: {
                if (introStateTimer > 800) {
                    ++introState;
                    // Entering state 6 with the timer at 1025 makes the first wait about 1025 ms
                    // instead of the 2050 ms used between later shots.
                    introStateTimer = 1025;
                }
            }
            break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                if (introStateTimer > 2050) {
                    ++introState;
                    if (introState == 12) {
                        stateTime = introStateTimer = 0;
                        gameState = 12;
                        // Leaving here skips the timer reset below; state 12 has already zeroed
                        // it.
                        break;
                    }
                    introStateTimer = 0;
                    if (introState < 11) {
                        intro_initCamelShoot();
                    } else {
                        introCamelX = 120 << 10;
                        introCamelY = -149 << 10;
                        introCamelDx = 0;
                        introCamelDy = 0;
                    }
                }
            }
            break;

            case 12: {
                // automatic exit (after 3 seconds)
                if (introStateTimer > 3000) {
                    // After 3 s the intro ends itself by feeding a key press to the canvas.
                    p_mrgame.keyPressed(p_indexTable2[4] - 30);
                }
            }
            break;
        }

        if (introState >= 2) {
            // Intro physics runs in fixed 50 ms steps whatever the frame time; any remainder below
            // zero is carried into the next frame.
            while (introPhysicsTimer > 0) {
                introCamelX += introCamelDx;
                introCamelY += introCamelDy;
                if (introState == 3) {
                    // In state 3 the logo moves against the camel at twice its horizontal speed.
                    // The cannons slide 2000 per step from -50<<10 to 18<<10, which takes about 35
                    // steps or 1.75 s.
                    introMrgLogoX -= introCamelDx << 1;
                    introMrgLogoY += introCamelDy;
                    introCannonX += 2000;
                    if (introCannonX > (18 << 10)) {
                        introCannonX = 18 << 10;
                        // This state change happens inside the step, so the state 4 block below
                        // runs in the same step with introCamelDy already at 0.
                        ++introState;
                        introCamelDy = 0;
                    }
                }
                if (introState == 4) {
                    introCamelLogoY += introCamelDy << 4;
                    if (introCamelLogoY > (149 << 10)) {
                        introCamelLogoY = 149 << 10;
                        ++introState;
                        introStateTimer = 0;
                    }
                }

                // Gravity of 400 per step applies in every state; states 6 to 10 add 800 more, so
                // shot camels fall faster than the one dropped in state 11.
                introCamelDy += 400;
                   if (introState == 2) {
                    if (introCamelX > (120 << 10)) {
                        introCamelX = 120 << 10;
                        // On reaching the centre the camel bounces back at an eighth of its speed,
                        // e.g. 18000 becomes -2250, and state 3 begins.
                        introCamelDx = -introCamelDx >> 3;
                        ++introState; // fall
                    }
                } else {
                    if (introState >= 6) {
                        if (((introCamelDx < 0) && (introCamelX < 0)) || ((introCamelDx > 0) && (introCamelX > (240 << 10)))) {
                            // A wall bounce reverses the camel and keeps 160/256 of its speed.
                            // Stars start at the wall it hit and point back into the screen.
                            introCamelDx = -introCamelDx * 160 >> 8;
                            particles_generateStars((introCamelDx > 0) ? 0 : 240, introCamelY >> 10, (introCamelDx < 0) ? -1 : 1);
                        }
                        if (introState != 11) {
                            introCamelDy += 800;
                        }
                    }
                }

                   if ((introState >= 6) && (introState < 12)) {
                    particles_update();
                }

                introPhysicsTimer -= 50;
            }
        }

        if ((introState >= 0) && (introState <= 1)) {
            // Star scale is 0 at 500 ms and 280 at 1000 ms, and keeps growing until state 2. The
            // star turns one degree per 16 ms.
            introStarScale = (-500 + introTimer) * 280 / 500;
            intro_calcStar(introTimer >> 4);
        }
    }

    /// calculates the star outline tips from the current star scale and the given angle
  public static void intro_calcStar(int introStarAngle) {
        // Bounds start at zero, so the box always contains the star centre. They are pulled in by
        // 2 px afterwards.
        introMaxTipX = 0;
        introMaxTipY = 0;
        introMinTipY = 0;
        introMinTipX = 0;

        int i;
        if (introStarScale < 0) {
            introStarScale = 0;
        }
        for (i = 0; i < 5; ++i) {
            int x = (sinTbl[(introStarAngle + i * 360 / 5) % 360] * 362 >> 10) * introStarScale >> 16;
            int y = (sinTbl[(introStarAngle + i * 360 / 5 + 90) % 360] * 362 >> 10) * introStarScale >> 16;
            // Entries 10..19 hold the inner points, turned 36 degrees and drawn at half radius
            // times 200/256.
            introStarTips[10 + (i << 1)] = (((sinTbl[(introStarAngle + i * 360 / 5 + 36) % 360] * 362 >> 10) * introStarScale >> 17) * 200) >> 8;
            introStarTips[10 + (i << 1) + 1] = (((sinTbl[(introStarAngle + i * 360 / 5 + 90 + 36) % 360] * 362 >> 10) * introStarScale >> 17) * 200) >> 8;
               if (x < introMinTipX) {
                introMinTipX = x;
            }
            if (x > introMaxTipX) {
                introMaxTipX = x;
            }
            if (y < introMinTipY) {
                introMinTipY = y;
            }
            if (y > introMaxTipY) {
                introMaxTipY = y;
            }
            introStarTips[i << 1] = x;
            introStarTips[(i << 1) + 1] = y;
        }

        introMinTipX += 2;
        introMinTipY += 2;
        introMaxTipX -= 2;
        introMaxTipY -= 2;
    }

  public static void emi_introPaint() {
        introQuakeCounter++;
        int offsY = 0;
        if (introState == 5) {
            // Quake offset flips sign every frame and shrinks to zero over 800 ms; at
            // introStateTimer 0 it is 800*299>>14, about 14 px. The black fill first covers the
            // strip the shifted red rectangle leaves bare.
            offsY = (((introQuakeCounter & 1) << 1) - 1) * (800 - introStateTimer) * 299 >> 14;
            p_activeGraphics.setColor(0);
            p_activeGraphics.fillRect(0, 0, 240, 299);
        }
        p_activeGraphics.setColor(0x7f0000);
        p_activeGraphics.fillRect(0, offsY, 240, 299);

        if ((introState >= 2) && (introState <= 11)) {
            intro_drawSpotLight((introSpotX >> 10), (introSpotY >> 10) + offsY);
        }
        if (introState == -1) {
            gfx_drawImage(52, 120, 149, 3, 0);
            return;
        }
        if (introState <= 3) {
            gfx_drawImage(51, introMrgLogoX >> 10, introMrgLogoY >> 10, 3, 0);
        }
        gfx_setClip(0, 0, 240, 299);
        if (introState == 11) {
            gfx_drawSubImage(26, 120 - (introStateTimer >> 1), (introCamelLogoY >> 10) - 35, 33, 171, 35, 0, 0);
            gfx_drawSubImage(26, 120 + (introStateTimer >> 1), (introCamelLogoY >> 10), 33, 171, 35, 0, 35);
        } else if ((introState >= 4) && (introState < 11)) {
            gfx_drawImage(26, 120, (introCamelLogoY >> 10) + offsY, 33, 0);
        }

           if (introState >= 3) {
            int t = 75 + (introStateTimer >> 1);
            if (t > 200) {
                t = 200;
            }

            cannon_paint((introCannonX >> 10), 299 - gfx_getFontHeight(1024) - 26 + offsY, 135, (introState >= 6) && (introState < 11) && ((introState & 1) == 1) ? t : 200, (introState >= 6) && ((introState & 1) == 0) && (introState < 10));
            cannon_paint(240 - (introCannonX >> 10), 299 - gfx_getFontHeight(1024) - 26 + offsY, 225, (introState >= 7) && (introState < 11) && ((introState & 1) == 0) ? t : 200, (introState >= 6) && ((introState & 1) == 1) && (introState < 11));
        }

           if (introState >= 11) {
            int i;
            for (i = 8; i < 20; ++i) {
                int x = noise(i * 420 + ((smoothtime + i * 482) >> 7)) % (i << 1);
                gfx_drawImage(46, (introCamelX >> 10) - (x >> 1) + x, (introCamelY >> 10) - noise(i * 3141 + ((smoothtime + i * 571) >> 7)) % (i << 1) - ((i - 8) * 299 >> 4), 3, 0);
            }
        }

        if (introState >= 2) {
            intro_drawCamel(introCamelX >> 10, introCamelY >> 10);
        }

        if ((introState >= 6) && (introState < 12)) {
            particles_paint();
        }
    }

   public static void intro_drawSpotLight(int SpotX, int SpotY) {
        gfx_drawImage(53, SpotX, SpotY - 63 - 26, 20, 0);
        gfx_drawImage(53, SpotX - 63, SpotY - 63 - 26, 20, 4);
        gfx_drawImage(53, SpotX, SpotY + 63, 20, 5);
        gfx_drawImage(53, SpotX - 63, SpotY + 63, 20, 2);
        gfx_drawImage(53, SpotX + 63, SpotY - 63, 20, 7);
        gfx_drawImage(53, SpotX + 63, SpotY, 20, 1);
        gfx_drawImage(53, SpotX - 63 - 26, SpotY - 63, 20, 3);
        gfx_drawImage(53, SpotX - 63 - 26, SpotY, 20, 6);

       
        p_activeGraphics.setColor(0xb41c08);
        p_activeGraphics.fillRect(SpotX - 63, SpotY - 63, 126, 126);
    }

  public static void intro_drawCamel(int x, int y) {

      // Maps a screen offset from the centre into camel units; x 142 gives (22<<10)*16/22 = 16384.
      camelVariables[0] = (((x - 120) << 10) * 16 / 22);
      camelVariables[1] = (((y - 149) << 10) * 16 / 22);
      // Animation advances in 25 ms ticks taken from introTimeLeft, so the rate does not depend on
      // frame time.
      while (introTimeLeft >= 25) {
          camel_updateAnim(camelVariables[0], camelVariables[1], introCamelDx, introCamelDy);
          introTimeLeft -= 25;
      }
      camel_paint(true, false);
      camel_paint(false, false);
  }

  public static void game_loadingCallback(int step, int steps) {
      // A smoothtime that went backwards would otherwise block repaints; resetting restores the
      // 100 ms throttle.
      if (lastLoadingTime > smoothtime) {
          lastLoadingTime = 0;
      }

      if (smoothtime - lastLoadingTime > 100) {
          mrg_forcePaintNow();
          lastLoadingTime = smoothtime;
      }
  }

  public static void game_forcedPaint()
  {
    boolean drawBar = true;
    int prevGameState = gameState;
    // State is switched to 0 for the curtain and to 10 for the cannon, then restored at the end.
    gameState = 0;
    drawCurtain(700, 0, 0, 0, true);
    int h = gfx_getFontHeight(1024);

    if ((p_mainGroupsLoaded) && (cannon_inited) && (loadingDrawCannon))
    {

        // Triangle wave in 0..180 shifted to 90..270; one full swing takes 360*16 = 5760 ms.
        int cd = ((smoothtime >> 4) % 360);
        if (cd > 180) {
            cd = 360 - cd;
        }

        cd += 90;
        gameState = 10;

        cannon_paint(120, 149 - h, cd, 200, false);
        drawBar = false;
    }


    if (p_allTexts[19] != null)
    {
      p_activeGraphics.setColor(0xffffff);
      p_bgColor = 0;
      int tw = gfx_stringWidth(1024, p_allTexts[19]);
      // Shows one to three dots, changing every 512 ms.
      int dots = 1 + (smoothtime >> 9) % 3;
      int d3w = gfx_stringWidth(1024, ".");
      int d3x = 120 - (d3w >> 1);

      gfx_drawString(1024, p_allTexts[19], d3x, 149 - (h >> 2), 17);
      for (int i = 0; i < dots; i++) {
        gfx_drawString(1024, ".", d3x + (tw >> 1) + i * d3w, 149 - (h >> 2), 20);
      }
      drawBar = false;
    }

    if (drawBar)
    {
      p_activeGraphics.setColor(0);
      p_activeGraphics.fillRect(60, 145, 120, 10);
      p_activeGraphics.setColor(16777215);
      // Bar used only when neither cannon nor text was drawn; the block crosses 112 px every 1792
      // ms.
      p_activeGraphics.fillRect(62 + (smoothtime >> 4) % 112, 147, 7, 7);
      p_activeGraphics.drawRect(60, 145, 120, 10);
    }
    gameState = prevGameState;
  }

  public static void hud_paint()
  {
    if ((gameState != 11) && (gameState != 10) && (gameState != 25) &&
      ((scriptEnabledKeys & 0x10) != 0) && ((gameState != 29) || ((gametime / 200 & 0x1) == 0)))
    {
      // Rocket speed 0..17000 maps to 0..116 px of bar.
      int wr = physics_rocketSpeed * 116 / 17000;
      int jwr = justAddedRocketSpeed * 116 / 17000;


      for (int i = 6; i <= 110; i += 14) {
        gfx_drawImage(84, i, 297, 36, 0);
      }
      int j;
      p_activeGraphics.setColor(0);
      // Black covers the part of the bar above the current speed.
      p_activeGraphics.fillRect(3 + wr, 285, 116 - wr, 10);
      justAddedRocketSpeedTime += timedelta;
      if (physics_rocketSpeed - lastRocketSpeed > 0)
      {
        justAddedRocketSpeed = physics_rocketSpeed - lastRocketSpeed;
        justAddedRocketSpeedTime = 0;
      }
      else if (physics_rocketSpeed - lastRocketSpeed < 0)
      {
        justAddedRocketSpeed = 0;
      }
      // A speed gain blinks on the bar every 300 ms. It clears after 1.5 s or as soon as the speed
      // drops.
      if ((justAddedRocketSpeed > 0) && ((smoothtime / 300 & 0x1) == 0)) {
        p_activeGraphics.setColor(16515072);
        p_activeGraphics.fillRect(3 + wr - jwr, 285, jwr, 7);
        p_activeGraphics.setColor(13173767);
        p_activeGraphics.fillRect(3 + wr - jwr, 292, jwr, 3);
      }
      gfx_drawImage(85, 3, 297, 36, 0);
      gfx_drawImage(85, 117, 297, 36, 4);
      if (justAddedRocketSpeedTime > 1500) {
        justAddedRocketSpeed = 0;
      }
      smoothRocketAcc += physics_rocketSpeed - lastRocketSpeed;
      if (smoothRocketAcc < 0) {
        // Accumulated change decays toward zero by 10 per ms and never crosses it; its size sets
        // how far the marker wobbles.
        smoothRocketAcc += timedelta * 10;
        if (smoothRocketAcc > 0) {
          smoothRocketAcc = 0;
        }
      }
      else if (smoothRocketAcc > 0) {
        smoothRocketAcc -= timedelta * 10;
        if (smoothRocketAcc < 0) {
          smoothRocketAcc = 0;
        }
      }
      int sra = smoothRocketAcc * 116 / 17000;
      int i = smoothtime >> 2;
      j = abs(smoothRocketAcc) * 14 / 17000;
      j = sinTbl[(i % 360)] * j >> 14;
      gfx_drawImage(86, 2 + wr + j - sra, 278, 3, 0);
      gfx_drawImage(86, 2 + wr + j - sra, 297, 3, 5);
      // Saved last because both delta computations above need the previous value.
      lastRocketSpeed = physics_rocketSpeed;
    }
    int x;
    if ((gameState == 12) || (gameState == 10)) {
      x = 2;
      switch (tilemap_type)
      {
      case 1: 
        gfx_drawImage(27, x, 2, 20, 0);
        x += 22;
        break;
      case 2: 
        gfx_drawImage(29, x, 2, 20, 0);
        x += 22;
        break;
      case 3: 
        gfx_drawImage(28, x, 2, 20, 0);
        x += 19; break;
      }

      // Collectible count follows the tile type icon. The score is shown everywhere except arena 0
      // stage 0.
      gfx_drawPFString(new StringBuffer().append(camelVariables[12]).append('/').append(mission_maxCollectibles).toString(), x, 2, 20); if ((currentArena != 0) || (currentStage != 0))
      {
        String hss = new StringBuffer().append(hudScore).toString();
        int wc = gfx_getPFWidth(hss);
        int k = 238 - wc;
        gfx_drawPFString(hss, k, 2, 20);
        if (gameNewHighScore) {
          gfx_drawImage(50, k, 2, 24, 0);
        }
      }
    }
    if (gameState != 11) {
      // Shown as (limit-39)/40, so a limit of 439 reads 10. At 400 or less it blinks with a period
      // of 40, and 0 is always shown.
      int ticksLeft = mission_timeLimit - 39;
      if (ticksLeft < 0) {
        ticksLeft = 0;
      }
      if (((currentArena != 0) || (currentStage != 0)) && ((ticksLeft > 400) || ((ticksLeft / 20 & 0x1) == 0) || (ticksLeft == 0)))
      {
        String ts = new StringBuffer().append(ticksLeft / 40).toString();
        int tw = gfx_getPFWidth(ts) + 18;

        x = 120 - (tw >> 1);
        gfx_drawImage(43, x, 2, 20, 0);
        gfx_drawPFString(ts, x + 19, 2, 20);
      }
    }
    if (gameState == 11)
    {
      // ax and ay come from the same angle, so all four hints pulse together.
      int ax = sinTbl[(gametime >> 2) % 360] >> 8;
      int ay = sinTbl[(gametime >> 2) % 360] >> 8;
      int DX = ax * 240 * 6 >> 14;
      int DY = ay * 299 * 6 >> 14;
      if (DX < 0) {
        DX = -DX;
      }
      if (DY < 0) {
        DY = -DY;
      }
      p_activeGraphics.setColor(16768256);
      p_bgColor = 0;
      int y;
      drawKeyHelp(1, 120, y = -1 + DY - 6);
      drawKeyHelp(4, x = 240 - DX + 5, 149);
      drawKeyHelp(6, 120, y = 300 - DY + 6);
      drawKeyHelp(3, x = DX - 5, 149);
    }
  }
   
   public static void commentary_init(String text, int nextGameState) {
      p_tb_makeBordered(0, text, 54, 74, 170, 207 - gfx_getFontHeight(1024), 0, 0, 4, true);
      commentaryVisible = true;
      commentaryNextGameState = nextGameState;
      // Talking animation lasts 50 ms per character, e.g. 40 characters give 2000 ms.
      commentaryAnimationTime = gametime + (text.length() * 50);
      commentaryTime = 0;
      // Only has an effect when commentaryDelayed is set; input and painting wait 1900 ms.
      commentaryDelayTimer = gametime + 1900;
   }
   
   public static void commentary_keyPressed(int key) {
      if (commentaryDelayed && gametime < commentaryDelayTimer) {
         return;
      }
      
      // Pages forward; when no page is left the box closes.
      if (mrg_isKey(key, 196635)) {
         if (p_tb_changePage(1) == false) {
            commentaryVisible = false;
            if (gameState == 29) {
               stateTime = gametime + (2500);
            }
            // -1 keeps the current state; -2 also passes through game_changeState before the exit
            // below.
            if (commentaryNextGameState != -1) {
               if (gameState == 26) {
                  // Must be set before game_changeState so the next state sees the retry.
                  gameRetry = 1;
               }
               game_changeState(commentaryNextGameState);
            }
            
            if (commentaryNextGameState == -2) {
               acr_exitGame();
               menuReturnToMissionSelection = true;
            }
         }
         canRequestIngameMenu = false;
      }
      
      if (gameState == 22 && mrg_isKey(key, 9)) {
         commentaryVisible = false;
         acr_exitGame();
         canRequestIngameMenu = false;
         menuReturnToMissionSelection = true;
      } else if (gameState == 26 && mrg_isKey(key, 9)) {
         commentaryVisible = false;
         // Sets the state directly without game_changeState and returns so no other key handling
         // runs.
         gameState = 12;
         return;
      }
      
      if (mrg_isKey(key, 131095)) {
         p_tb_changePage(1);
      }
      
      if (mrg_isKey(key, 131093)) {
         p_tb_changePage(3);
      }
      
      if (canRequestIngameMenu && mrg_isKey(key, 131079)) {
         mrg_requestIngameMenu();
         mrg_resetKeys();
      }
   }
   
   public static void commentary_paint() {
      if (commentaryDelayed && gametime < commentaryDelayTimer) {
         return;
      }
      // Cleared on the first paint after the delay, which also lifts the input gate in
      // commentary_keyPressed.
      commentaryDelayed = false;
      
      p_activeGraphics.setColor(0xffffff);
      p_activeGraphics.fillRect(p_tbBorderX, p_tbBorderY, p_tbBorderWidth, p_tbBorderHeight);
      
      // draw borders:
      gfx_drawImage(82, p_tbBorderX,                      p_tbBorderY + p_tbBorderHeight, Graphics.RIGHT|Graphics.TOP,     0);
      gfx_drawImage(82, p_tbBorderX,                      p_tbBorderY,                    Graphics.RIGHT|Graphics.BOTTOM,  1);
      gfx_drawImage(82, p_tbBorderX + p_tbBorderWidth,    p_tbBorderY,                    Graphics.LEFT|Graphics.BOTTOM,   2);
      gfx_drawImage(82, p_tbBorderX + p_tbBorderWidth,    p_tbBorderY + p_tbBorderHeight, Graphics.LEFT|Graphics.TOP,      3);
      
      // Clipping keeps the last 8 px edge tile from running past the box corner.
      gfx_setClip(p_tbBorderX, 0, p_tbBorderWidth, 299);
      for (int x = p_tbBorderX; x < p_tbBorderX + p_tbBorderWidth; x += 8) {
         gfx_drawImage(81, x, p_tbBorderY,                    Graphics.LEFT|Graphics.BOTTOM,   2); // top
         gfx_drawImage(81, x, p_tbBorderY + p_tbBorderHeight, Graphics.LEFT|Graphics.TOP,      0); // bottom
      }
      gfx_setClip(0, p_tbBorderY, 240, p_tbBorderHeight);
      for (int y = p_tbBorderY; y < p_tbBorderY + p_tbBorderHeight; y += 8) {
         gfx_drawImage(81, p_tbBorderX,                   y, Graphics.RIGHT|Graphics.TOP,     1); // left
         gfx_drawImage(81, p_tbBorderX + p_tbBorderWidth, y, Graphics.LEFT|Graphics.TOP,      3); // right
      }
      // Restores the full 240 x 299 clip for the rest of the frame.
      gfx_setClip(0, 0, 240, 299);
      
      p_activeGraphics.setColor(0xae0000);
      // Bottom strip as tall as the font, on which the speaker and softkeys are drawn.
      p_activeGraphics.fillRect(0, 299 - gfx_getFontHeight(1024), 240, gfx_getFontHeight(1024));
      p_activeGraphics.setColor(0xff0000);
      p_activeGraphics.fillRect(0, 299 - gfx_getFontHeight(1024), 240, 1);
      
      p_activeGraphics.setColor(0x000000);
      // The text box background must match the white fill.
      p_bgColor = 0xffffff;
      tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
      
      if (gametime < commentaryAnimationTime && smoothtime > commentaryTime) {
         // A new random mouth frame every 60 to 256 ms, at most 14 * 14 extra.
         commentaryTime = smoothtime + 60 + (rand() % 15 * (rand() % 15));
         commentaryFrameAdd = rand() % 4;
      } else if (gametime >= commentaryAnimationTime) {
         // After talking ends, states 21 and 28 keep frame 3 and all others return to frame 0.
         if (gameState == 21 || gameState == 28) {
            commentaryFrameAdd = 3;
         } else {
            commentaryFrameAdd = 0;
         }
      }
      // Frames 76 to 79, chosen by commentaryFrameAdd 0..3.
      gfx_drawImage(76 + commentaryFrameAdd, 0,  299 - gfx_getFontHeight(1024), Graphics.LEFT|Graphics.BOTTOM,   0);
      
      if (gameState == 20 || currentArena == 0 && gameState == 12 && commentaryNextGameState != 22) {
         gfx_drawImage(80, 61,  299 - gfx_getFontHeight(1024), Graphics.LEFT|Graphics.BOTTOM,   0);
      }
      
      boolean arrowUp = false;
      boolean arrowDown = false;
      if (p_tbCurrentLine > 0) {
         arrowUp = true;
      }
      if (p_tbCurrentLine < tb_lScrollLine) {
         arrowDown = true;
      }
      
      em_paintScrollArrows(arrowUp, arrowDown);
      // States 22 and 26 accept key 9 in commentary_keyPressed and show other softkeys.
      if (gameState == 22 || gameState == 26) {
         em_paintSoftkeys(131, 132);
      } else {
         em_paintSoftkeys(53, 139);
      }
   }
   
   public static void debrief_reset() {
      // Each arena holds 6 stages of 5 missions after 3 leading option bytes; arena 1, stage 2,
      // mission 3 reads index 3 + 30 + 10 + 3 = 46.
      debriefOldStar = debriefStar = p_options[3 + (currentArena * 6 * 5) + (currentStage * 5) + currentMission];
      // The score is taken before the bonuses below are added to camelVariables[10], so the
      // animated count in debrief_step adds them back on screen one by one.
      debriefScore = camelVariables[10];
      debriefScoreAdd = 0;
      debriefHiScore = acr_hs_getScore(currentArena, currentStage, currentMission);
      debriefVisible = true;
      debriefEnd = false;
      debriefBlinkScore = false;
      debriefSomethingOpened = false;
      debriefNewHighScore = false;
      debriefSkipping = false;
      // Counts stars newly earned by this run, so acr_howManyStagesOpened can compare the star
      // total before and after it.
      int starOffer = 0;
      
      // first star for completing the mission
      if (debriefStar < 1) {
         starOffer = 1;
      }
      
      // all items collected
      if (mission_maxCollectibles == camelVariables[12]) {
         camelVariables[10] += 1000;
         if (debriefStar < 2) {
            starOffer += 1;
         }
         int currentStars = acr_getNumberOfStars();
         boolean somethingOpened = false;
         // Only checked when all items were collected, so a first star alone never sets
         // debriefSomethingOpened.
         if (acr_howManyStagesOpened(currentStars, currentStars + starOffer) != 0) {
            somethingOpened = true;
         }
         debriefSomethingOpened = somethingOpened;
      }
      
      // time bonus
      if (mission_timeLimit > 0) {
         // Integer division first: a limit of 4000 gives 100 * 10 = 1000 points, and anything
         // under 40 gives nothing.
         camelVariables[10] += mission_timeLimit / 40 * 10;
      }
      
      // speed bonus
      int bonus = 1000 * physics_rocketSpeed / 17000;
      bonus = (bonus < 0 ? 0 : bonus > 1000 ? 1000 : bonus);
      camelVariables[10] += bonus * 1000 / 1000;
      
      if (debriefStar == 0) {
         debriefStar = 1;
      }
      
      debriefWait = 1000;
      debriefState = 0;
      debriefScreen = 1;
      debriefTimer = gametime;
      debriefWaitScore = false;
      debriefScoreShow = 0;
      // The first star blinks only when the mission had no star saved before.
      debriefBlinkStar = (debriefOldStar == 0 ? true : false);
      lastBonusTime = 0;
   }
   
   public static void debrief_keyPressed(int key) {
      if (mrg_isKey(key, 196635)) {
         // The first press fast-forwards to the result screen; later presses show the unlock
         // screen once, then leave.
         if (debriefScreen < 7) {
            debrief_skip(7);
         } else if (debriefSomethingOpened) {
            debriefScreen = 9;
            debriefSomethingOpened = false;
         } else {
            acr_exitGame();
            canRequestIngameMenu = false;
            menuReturnToMissionSelection = true;
            debriefVisible = false;
         }
      } else if (mrg_isKey(key, 9)) {
         // Key 9 is ignored until the final score is shown.
         if (debriefScreen >= 7) {
            game_changeState(5);
            debriefVisible = false;
         }
      }
   }
   
   public static void debrief_skip(int screen) {
      debriefSkipping = true;
      if (debriefScreen < screen) {
         // Stops on debriefEnd because states past the high-score check never move debriefScreen,
         // which would loop forever.
         while (debriefScreen < screen && debriefEnd == false) {
            debrief_step();
         }
      }
      
      debriefSkipping = false;
   }
   
   public static void debrief_logic() {
      debriefScoreShow = debriefScore;
      if (debriefEnd) {
         return;
      }
      
      int t = gametime - debriefTimer;
      if (debriefWait > t) {
         return;
      }
      if (debriefWaitScore && debriefScoreShow != debriefScore) {
         return;
      }
      
      debriefTimer = gametime;
      debriefWait = 0;
      debrief_step();
   }
   
   public static void debrief_step() {
      int t;
      
      switch (debriefState) {
         // COLLECTIBLES
         case 0:
            debriefScreen = 2;
            debriefVar = 0;
            debriefItems = camelVariables[12];
            debriefItemsMax = mission_maxCollectibles;
            debriefWait = 500;
            debriefWaitScore = true;
            debriefBlinkStar = false;
            if (debriefStar < 1) {
               debriefStar = 1;
               debriefBlinkStar = true;
            }
            debriefState += 1;
            break;
            
         case 1:
            if (debriefVar < debriefItems) {
               debriefVar += 1;
               debriefWait = 100;
               debriefWaitScore = true;
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefWaitScore = true;
               if (debriefItems != debriefItemsMax) {
                  // Together with the += 1 above this jumps from 1 to 4, skipping the 1000 point
                  // screen when items are missing.
                  debriefState += 2;
               } else {
                  if (!debriefSkipping) {
                  }
               }
            }
            break;
         
         // 1000 POINTS
         case 2:
            debriefScreen = 3;
            debriefVar = 1000;
            debriefItemsMax = 1000;
            debriefItems = 1;
            debriefWait = 500;
            debriefWaitScore = true;
            debriefStar = 2;
            debriefState += 1;
            break;
            
         case 3:
            if (debriefVar > 0) {
               t = timedelta;
               // At least 15 points per step keeps the count moving on very short frames.
               if (t < 15) {
                  t = 15;
               }
               debriefVar -= t;
               debriefScore += t;
               if (debriefVar < 0) {
                  // Takes back the overshoot so exactly 1000 is added, e.g. 10 left with t = 15
                  // adds 15 - 5.
                  debriefScore += debriefVar;
                  debriefVar = 0;
               }
               debriefWait = t <= 15 ? 15 - t : 0;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 1000;
               debriefWaitScore = true;
               sfx_stopAll();
            }
            break;
         
         // SPEED BONUS
         case 4:
            debriefScreen = 6;
            debriefVar = 1000 * physics_rocketSpeed / 17000;
            debriefVar = (debriefVar < 0 ? 0 : debriefVar > 1000 ? 1000 : debriefVar);
            debriefItemsMax = debriefVar;
            debriefWait = 500;
            debriefScoreAdd = debriefScore;
            debriefState += 1;
            break;
            
         case 5:
            if (debriefVar > 0) {
               t = timedelta;
               if (t < 15) {
                  t = 15;
               }
               
               debriefVar -= t;
               if (debriefVar < 0) {
                  debriefVar = 0;
               }
               // Recomputed from the base saved in case 4 instead of added to, so the total always
               // ends at base + bonus.
               debriefScore = debriefScoreAdd + ((debriefItemsMax - debriefVar) * 1000 / 1000);
               debriefWait = t <= 15 ? 15 - t : 0;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefScore = debriefScoreAdd + (debriefItemsMax * 1000 / 1000);
               debriefWaitScore = true;
               sfx_stopAll();
            }
            break;
         
         // TIME BONUS
         case 6:
            debriefScreen = 4;
            // Each unit is worth 10 points, matching mission_timeLimit / 40 * 10 in debrief_reset.
            debriefVar = mission_timeLimit / 40;
            debriefWait = 700;
            debriefState += 1;
            break;
            
         case 7:
            if (debriefVar > 0) {
               debriefVar -= 5;
               debriefScore += 50;
               if (debriefVar < 0) {
                  // Undoes the overshoot: 12 units count 50, 50, then 50 - 30, giving 120.
                  debriefScore += debriefVar * 10;
                  debriefVar = 0;
               }
               debriefWait = 100;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefWaitScore = true;
            }
            break;
         
         // CALCULATE HI-SCORE
         case 8:
            debriefScreen = 7;
            debriefVar = 0;
            debriefWait = 500;
            debriefState += 1;
            if (debriefScore > debriefHiScore) {
               debriefScoreScrollTimer = gametime + 10000;
               // A new high score runs straight into case 9 so the count-up starts with no pause.
               debrief_skip(8);
            } else {
               debriefWait = 1000;
               // Jumps to state 11, which has no case, and ends the debrief.
               debriefState += 2;
               debriefScoreScrollTimer = gametime + 100;
               debriefEnd = true;
            }
            break;
            
         // COUNT HISCORE
         case 9:
            debriefScreen = 8;
            debriefVar = debriefHiScore;
            debriefWait = 500;
            debriefState += 1;
            debriefNewHighScore = true;
            break;
            
         case 10:
            debriefBlinkScore = true;
            if (debriefVar < debriefScore) {
               t = timedelta;
               if (t < 15) {
                  t = 15;
               }
               
               debriefVar += t;
               if (debriefVar > debriefScore) {
                  debriefVar = debriefScore;
               }
               debriefWait = t <= 15 ? 15 - t : 0;
               if (!debriefSkipping && smoothtime > lastBonusTime) {
                  lastBonusTime = smoothtime + 150;
               }
            } else {
               debriefState += 1;
               debriefWait = 500;
               debriefWaitScore = true;
               debriefBlinkScore = false;
               sfx_stopAll();
               debriefScoreScrollTimer = gametime;
               debriefEnd = true;
            }
            break;
      }// switch
   }
   
   public static void debrief_paintBackBox(boolean displayMiddleRow) {
      int PrimaryColor = 0xfcebb9;
      int SecondaryColor = 0xe6bb5c;
      int x1 = 11;
      // 11 px margins on a 240 px screen: the box spans x 11 to 229, and lines stop at 228 to stay
      // inside it.
      int x2 = x1 + 240 - 22;
      // The 124 px box is centred vertically on the area above the font-height strip.
      acr_horizGradient(x1, ((298 - gfx_getFontHeight(0)) / 2) - 62, 218, 124, SecondaryColor, PrimaryColor, 12, 0);
      
      if (displayMiddleRow) {
         p_activeGraphics.setColor(PrimaryColor);
         p_activeGraphics.drawLine(x1, ((298 - gfx_getFontHeight(0)) / 2) - 28 - 3, x2 - 1, ((298 - gfx_getFontHeight(0)) / 2) - 28 - 3);
         p_activeGraphics.setColor(SecondaryColor);
         p_activeGraphics.drawLine(x1, ((298 - gfx_getFontHeight(0)) / 2) + 28 + 2, x2 - 1, ((298 - gfx_getFontHeight(0)) / 2) + 28 + 2);
      }
      
      p_activeGraphics.setColor(0x7d5e00);
      p_activeGraphics.drawRect(x1, ((298 - gfx_getFontHeight(0)) / 2) - 62, 218, 124);
   }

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
        int rightKey;
        int leftKey;
        // Screens before 7 show only the right softkey. On the score screens the left softkey
        // appears once debriefState reaches 7.
        if(debriefScreen < 7) {
            rightKey = 140;
            leftKey = -1;
        } else
        if(debriefState >= 7) {
            rightKey = 53;
            leftKey = 141;
        } else {
            rightKey = 53;
            leftKey = -1;
        }
        em_paintSoftkeys(rightKey, leftKey);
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
    
    public static void game_checkPrizes() {
        // A stage holds 18 level ints: [1] is the mission count and [3 + mission*3 + 2] is the
        // target score. Stars are at p_options[3 + arena*30 + stage*5 + mission], with 0 meaning
        // not completed.
        everyMissionCompleted = true;
        everyMissionCompletedWithAGoldStar = true;
        everyHiScore = true;
        int star;
        for (int gn = 0; gn < 3; ++gn) {
            // Arena 0 has six stages. The other arenas have five.
            for (int ln = 0; ln < 5 + (gn == 0 ? 1 : 0); ++ln) {
                for (int mn = 0; mn < levelData[gn * 6 * 18 + ln * 18 + 1]; ++mn) {
                    // Check if all missions were completed
                    star = p_options[3 + gn * 6 * 5 + ln * 5 + mn];
                    if (star == 0) {
                        everyMissionCompleted = false;
                    }
                    if (star < 2) {
                        everyMissionCompletedWithAGoldStar = false;
                    }

                    // Check if every high score beats the mission's target score
                    if (acr_hs_getScore(gn, ln, mn) <= levelData[gn * 6 * 18 + ln * 18 + 3 + mn * 3 + 2]) {
                        if (gn != 0 || ln != 0) {
                            everyHiScore = false;
                        }
                    }
                }
            }
        }
    }

    public static void game_start() {
        // Group 3 is swapped out for the game's group 4. game_unload reverses these steps and
        // loads group 3 back.
        gfx_unloadGroup(3);
        gfx_loadGroup(4);
        txt_loadGroup(3);
        sfx_loadGroup(2);
        
        camelVariables = new int[14];
        camera_init();
        camel_init();
        tilemap_init(-1);
        physics_init();
        particles_init();
        
        exitGame = false;
        repaintAll = true;
        myGametime = 0;
      
        myTimedelta = 0;
        stateTime = 0;
        currentPlayer = 0;
        activePlayers = 1;
        gameNewHighScore = false;
      
        // The angle has 8 fractional bits: 34560 is 135 degrees.
        camelShootAngle = 34560;
        camelShootForce = 6656;
        oldCamelShootAngle = -1;
        oldCamelShootForce = -1;
      
        cannon_angle = camelShootAngle;
      
        gameState = 0; 
        gameRetry = 0;
      
        mission_load();
        camera_setTarget(camelVariables[6], camelVariables[7], true);
      
        gameBgMusicRestart = false;
      
        starsBeforeAttempt = acr_getNumberOfStars();
      
        blinkMission = currentMission;
        game_changeState(5);
        }
    
    public static void game_unload() {
        mission_free();
        particles_free();
        physics_free();
        tilemap_free();
        camel_free();
        camelVariables = null;
        sfx_unloadGroup(2);
        
        txt_unloadGroup(3);
        
        gfx_unloadGroup(4);
        
        gfx_loadGroup(3);
    }

    public static void acr_exitGame() {
        int starsNow= acr_getNumberOfStars();
        // The flag is raised only when the star status differs from the one counted when the game
        // started.
        if (getStarStatus(starsBeforeAttempt)!=getStarStatus(starsNow)) {
            increasedStarStatus= true;
        }
        exitGame = true;
    }
      
    public static void game_exit() {
        acr_exitGame();
    }

    public static void game_changeState(int newState) {
        mrg_resetKeys();
    
        // State 29 is a timed pause. It keeps timeLeft and sets a deadline 2500 ms ahead.
        // game_logic then sets gameState to 12 directly, so the shot setup in the state 12 branch
        // is not run again.
        if (newState == 29) {
            gameState = newState;
            stateTime = gametime + 2500;
            return;
        }
    
        // Entering state 26 keeps the leftover step time and the state timer. Every other state
        // starts them from zero.
        if (newState != 26) {
            timeLeft = 0;
            stateTime = 0;
        }
    
        // Leaving state 22 marks a retry. The stage reset then skips the intro fly-over and only
        // restarts the music if a jingle replaced it.
        if (gameState == 22) {
            gameRetry = 1;
        }
    
        // State 5 returns without storing itself. gameState ends as whatever the nested calls
        // leave: 10 on a retry, 11 otherwise.
        if (newState == 5) {
            // Stage reset            
            camera_init();
    
            commentaryVisible = false;
    
            game_changeState(9);
            
            if (gameRetry == 0) {
                game_changeState(11);
                        
                if (currentArena == 0 && currentStage == 0) {
                    p_playSound(8, 128, 1);
                    }
                else {
                    p_playSound(5 + currentArena, 128, 0);
                
                    // Snaps the camera to the start position in whole screen pixels (×22/16,
                    // fraction dropped). The fly-over then starts from there.
                    camera_setTarget(camelVariables[6] * 22 / 16 >> 10 << 10, camelVariables[7] * 22 / 16 >> 10 << 10, true);
                    
                    gameShowLevelX=cameraX>>10;
                    gameShowLevelY=cameraY>>10;
                    gameShowLevelDir=0;
                    
                    // The pan first heads toward the farther map edge: right when left of the
                    // map's pixel centre, otherwise left.
                    gameShowLevelDirX=gameShowLevelX<(tilemap_width*22/2)?1:-1;
                    gameShowLevelDirY=gameShowLevelY<(tilemap_height*22/2)?1:-1;
                
                    gameShowLevelTimer=gametime;
                    gameShowLevel=true;
                }
            } 
            else {
                if (gameBgMusicRestart) {
                    p_playSound(5 + currentArena, 128, 0);
                    gameBgMusicRestart = false;
                }
            }
            return;
        } else if (newState == 9) {
            // Initialize scripting specific data.
            scriptEnabledKeys = 31;
            
            mission_reset();
            tilemap_reset();
            particles_reset();
    
            // Apply angle after reset.
            if (oldCamelShootAngle != -1) {
                camelShootAngle = oldCamelShootAngle;
                camelShootForce = oldCamelShootForce;
                oldCamelShootForce = -1;
                oldCamelShootAngle = -1;
            }
    
            cannon_angle = camelShootAngle;
            currentPlayer = 0;  
            gameTurn = 1;
            game_shootCount = 0;
            physics_frame = 0;
            
            hudScore=0;
            physicsOldCheckX= -1;
            physicsOldCheckY= -1;
            gameNewHighScore= false;
    
            // Some variables reset...
            camelVariables[0] = camelVariables[6];
            // 1024 is one unit in 10-bit fixed point, so the camel starts one unit above its start
            // point.
            camelVariables[1] = camelVariables[7] - 1024;
            // The angle's integer part (>> 8) is used as a table index, wrapped into 0..359.
            // Example: 34560 >> 8 = 135.
            camelVariables[2] = sinTbl[(camelShootAngle >> 8) % 360] >> 6;
            camelVariables[3] = cosTbl[(camelShootAngle >> 8) % 360] >> 6;
            game_changeState(10);
            return;
        } else if (newState == 10) { 
            cannon_posX = camelVariables[0];
            // The cannon sits 3.5 units (3584) below the camel position.
            cannon_posY = camelVariables[1] + (768 * 4 + 512);
    
            // Apply angle after reset.
            if (oldCamelShootAngle != -1) {
                camelShootAngle = oldCamelShootAngle;
                camelShootForce = oldCamelShootForce;
                oldCamelShootForce = -1;
                oldCamelShootAngle = -1;
            }

            modeChangeTime=myGametime;
            
            aimArrowsX = 30*4;
            aimArrowsY = 299/2;            
            aimStartTime = myGametime;
        }
        if (newState == 11) {
            modeChangeTime=myGametime;
        }
        if (newState == 12) {
            // Only the first shot since the last restore saves the aim.
            if (oldCamelShootAngle == -1) {
                oldCamelShootAngle = camelShootAngle;
                oldCamelShootForce = camelShootForce;
            }
            timeLeft = 0;
            physics_initCamelShoot();
            setVibra(300);
            game_shootCount++;
        }
        if (newState == 21) {
            commentary_init(p_allTexts[133], 22);
            sfx_stopAll();
            gameBgMusicRestart = true;
            p_playSound(3, 128, 1);
        }
        if (newState == 20) {
            debrief_reset();
    
            byte star= 1;
            if (camelVariables[12]/*items*/ >= mission_maxCollectibles) {
                star= 2;
            }
            byte currentStar = p_options[3 + currentArena*6*5 + currentStage*5 + currentMission];
            // A stored star is never lowered. 1 marks completion, 2 marks all collectibles taken.
            if (currentStar>star) star= currentStar;
            p_options[3 + currentArena*6*5 + currentStage*5 + currentMission]= star;
            mrg_saveOptions();
    
            acr_hs_setIfHigher(currentArena, currentStage, currentMission, camelVariables[10]/*score*/);
            acr_hs_save();
    
            sfx_stopAll();
            gameBgMusicRestart = true;
            p_playSound(4, 128, 1);
        }
        if (newState == 22) {
            commentary_init(p_allTexts[135], 5);
        }
        if (newState == 26) {
            commentary_init(p_allTexts[136], 5);
        }
        if (newState == 28) {
            commentary_init(p_allTexts[134], 22);
            sfx_stopAll();
            gameBgMusicRestart = true;
            p_playSound(3, 128, 1);
        }
        gameState = newState;
    }
    
    public static boolean game_logic() {
        int aimOffset;
        repaintScreen = true;
        int steps;
    
        if (gameShowLevel) {
            // The pan moves one pixel per 10 ms, but only once more than 20 ms have passed. The
            // remainder is dropped because the timer is reset to gametime. Example: 35 ms moves 3
            // pixels.
            if (gametime-gameShowLevelTimer>20) {
                    steps=(gametime-gameShowLevelTimer)/10;
                    gameShowLevelTimer= gametime;
        
                    // Direction 0 pans X and 1 pans Y. Each time a camera limit is hit, the pan
                    // flips that axis and switches to the other one.
                    if (gameShowLevelDir==0) {
                        gameShowLevelX+=gameShowLevelDirX*steps;
                        if (gameShowLevelDirX>0) {
                            if (gameShowLevelX>=(cameraMaxX>>10)) {
                                gameShowLevelX= (cameraMaxX>>10)-1;
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDirX=-gameShowLevelDirX;        
                                }
                            }
                        else {
                            if (gameShowLevelX<=(cameraMinX>>10)-1) {
                                gameShowLevelX= (cameraMinX>>10);
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDirX=-gameShowLevelDirX; 
                                }
                            }
                    
                        }
                    else {
                        gameShowLevelY+=gameShowLevelDirY*steps;
                    
                        if (gameShowLevelDirY>0) {
                            if (gameShowLevelY>=(cameraMaxY>>10)) {
                                gameShowLevelY= (cameraMaxY>>10)-1;
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDirY=-gameShowLevelDirY;        
                                }
                            }
                        else {
                            if (gameShowLevelY<=(cameraMinY>>10)-1) {
                                gameShowLevelY= (cameraMinY>>10);
                                gameShowLevelDir=(gameShowLevelDir+1)&1;
                                gameShowLevelDirY=-gameShowLevelDirY;
                                }
                            }
                        }
                
                    }
        
                
                myTimedelta = timedelta;
                myGametime += myTimedelta;            
                
                camera_setTarget(gameShowLevelX<<10, gameShowLevelY<<10, false);
        
                camera_update();
                return !exitGame;
            }
    
        if (debriefVisible) {
            debrief_logic();
            return !exitGame;
            }
    
        if (commentaryVisible) {
            // Multiplying by 1024 and shifting by 10 keeps the time scale at 1.0.
            myTimedelta = (timedelta * 1024) >> 10;
            camera_update();
            return !exitGame;
        }
    
        if (gameState == 27) {
            return !exitGame;
        }
    
        if (gameState == 29) {
            if (gametime > stateTime) {
                gameState = 12;
            }
            return !exitGame;
        }
    
        myTimedelta = (timedelta * 1024) >> 10;
        myGametime += myTimedelta;
    
        stateTime += myTimedelta;
    
        // Handle scripted keys.
        game_handleKeys();    
    
        // Run the game logic in fixed steps of 25 ms.
        timeLeft += myTimedelta;
        // At most five 25 ms steps run per frame, so a long stall cannot trigger a burst of
        // catch-up physics. Example: a 300 ms frame is capped at 125 and runs 5 steps, with 0 ms
        // carried over.
        if (timeLeft > 5 * 25) {
            timeLeft = 5 * 25;
        }
        while (timeLeft >= 25) {
            timeLeft -= 25;
        
            if (gameState != 22) {
                mission_processCommands(missionLoopIndex, -1);
            }
            // A mission command can open a commentary. The frame stops at once without repainting,
            // and the unused time stays in timeLeft.
            if (commentaryVisible) {
                repaintScreen = false;
                return !exitGame;
            }
        
            if (gameState == 12) {
                physics_doMultiplayerPhysics();
                // Physics can also open a commentary mid-step. The camel animation and particles
                // are then not advanced for that step.
                if (commentaryVisible) {
                    repaintScreen = false;
                    return !exitGame;
                }
                camel_updateAnim(camelVariables[0], camelVariables[1], camelVariables[2], camelVariables[3]);
                particles_update();
            }
        
            // Update scoring "wheel"
            if (hudScore + 100 <= camelVariables[10]) hudScore += 100; 
            else if (hudScore + 10 <= camelVariables[10]) hudScore += 10; 
            else if (hudScore + 1 <= camelVariables[10]) hudScore += 1; 
            }
    
        // Update hi score
        if (hudScore > acr_hs_getScore(currentArena, currentStage,currentMission) ) {
            gameNewHighScore= true;
            }
    
        if (gameState != 11) {
            if (gameState == 10) {
                camelVariables[2] = sinTbl[(camelShootAngle >> 8) % 360] >> 6;
                camelVariables[3] = cosTbl[(camelShootAngle >> 8) % 360] >> 6;
        
                // Offsets the aiming view along the shot direction, clamped to the half view less
                // whole tiles. Example: with tilemapStartX 0 the limit is ((120/22 - 1)*22 + 11) =
                // 99 px, or 99 << 10.
                aimOffset = (camelVariables[2] * ((((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) * 3 / 2));
                if (aimOffset < -((((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10)) {
                    aimOffset = -((((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10);
                } else if (aimOffset > (((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10) {
                    aimOffset = (((240 - tilemapStartX) / 2 / 22 - 1) * 22 + 11) << 10;
                }
                gameAimingCameraPosX = ((camelVariables[0] * 22 / 16) >> 10 << 10) + aimOffset;
        
                // The vertical limit keeps one more tile of margin. With tilemapStartY 0 it is
                // (149/22 - 2)*22 + 11 = 99 px as well.
                aimOffset = (camelVariables[3] * ((((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) * 3 / 2));
                if (aimOffset < -((((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10)) {
                    aimOffset = -((((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10);
                } else if (aimOffset > (((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10) {
                    aimOffset = (((299 - tilemapStartY) / 2 / 22 - 2) * 22 + 11) << 10;
                }
                gameAimingCameraPosY = ((camelVariables[1] * 22 / 16) >> 10 << 10) + aimOffset;
        
                camera_setTarget(gameAimingCameraPosX, gameAimingCameraPosY, false);
        
            } else if ((camelVariables[13] & 4) == 0) {
                int targetX = (camelVariables[0] * 22 / 16) >> 10 << 10;
                int targetY = (camelVariables[1] * 22 / 16) >> 10 << 10;
                if (physics_frame < 40) {
                    // Blend from the aiming camera position to the camel during the first frames.
                    targetX = (targetX * physics_frame / 40) + gameAimingCameraPosX * (40 - physics_frame) / 40;
                    targetY = (targetY * physics_frame / 40) + gameAimingCameraPosY * (40 - physics_frame) / 40;
                }
                camera_setTarget(targetX, targetY, true);
            }
        }
    
        camera_update();
        return !exitGame;
    }
    
    public static void game_paint() {        
        gfx_setClip(tilemapStartX, tilemapStartY, 240 - tilemapStartX, 299 - tilemapStartY);
        background_paint();
        
        // Paint game: BEGIN
        boolean doPaint= !(gameState == 11 || gameState == 10);
    
        if (doPaint) {
            camel_paint(true, false);
        }
        tilemap_paint(cameraX >> 10, cameraY >> 10);
        if (doPaint) {
            camel_paint(false, true);
        }        
        if (gameState != 26 && gameState != 27) {
            cannon_paint(
                    (240 - tilemapStartX) / 2 + ( ( ( (cannon_posX * 22 / 16) >> 10) +tilemapStartX ) ) - (cameraX >> 10),
                    (299 - tilemapStartY) / 2 + ( ( ( (cannon_posY * 22 / 16) >> 10)+tilemapStartY )) - (cameraY >> 10),
                    cannon_angle >> 8, ((camelShootForce - 3072) * 256 / 7168), true);
        }
    
        if (!commentaryVisible && gameState != 27) {
            particles_paint();
        }
        // Paint game: END
        
        gfx_setClip(0, 0, 240, 299);
        p_activeGraphics.setColor(0x7F0010);
        if (tilemapBorder1>0) p_activeGraphics.fillRect(0, 0, 240, tilemapBorder1);
        if (tilemapBorder2<299) p_activeGraphics.fillRect(0, tilemapBorder2, 240, tilemapBorder5);
        if (tilemapBorder3>0) p_activeGraphics.fillRect(0, tilemapBorder1, tilemapBorder3, tilemapBorder6);
        if (tilemapBorder4<240) p_activeGraphics.fillRect(tilemapBorder4, tilemapBorder1, tilemapBorder7, tilemapBorder6);
        
        if (!gameShowLevel) {
        if (debriefVisible) {
            debrief_paint();
        } else if (commentaryVisible) {
            commentary_paint();
        }
    
        // If not in commentary mode then render in-game HUD!
        if (!commentaryVisible && !debriefVisible) {
            // Paint camel score item
            if (gameState == 12 && camelScoreItemY > 0) {
                p_activeGraphics.setColor(0xFFDD00);
                
                gfx_drawString(1040, "" + camelScoreItem, 
                        (240 - tilemapStartX) / 2 + (((camelScoreItemX * 22 / 16) >> 10) + tilemapStartX) - (cameraX >> 10),
                        ((299 - tilemapStartY) / 2 + (((camelScoreItemY * 22 / 16) >> 10) + tilemapStartY)) - (cameraY >> 10),
                        Graphics.TOP | Graphics.HCENTER);
            }

            hud_paint();
        }
        }
        
        if (!commentaryVisible && !debriefVisible) {
            // Commands for aiming.
            if (gameState == 10) {
                em_paintSoftkeys((scriptEnabledKeys & 8) != 0 ? 138 : -1, 139);
                p_activeGraphics.setColor(0xFFDD00);   
                p_bgColor=0;

                if (myGametime-modeChangeTime<1500) {
                    // Centred on y 149, half of the 299-pixel screen.
                    gfx_drawString(1024, p_allTexts[143], 120, 149-gfx_getFontHeight(1024)/2, Graphics.TOP | Graphics.HCENTER);
                    }
                
                // The key-help hint appears only on the first stage of arena 0, from 1.5 s after
                // the mode change until 3.4 s after aiming began. It swaps between arrows and fire
                // every 500 ms.
                if (currentArena == 0 && currentStage == 0 && myGametime-modeChangeTime>1500 && myGametime-aimStartTime<3400) {
                    if ( (((myGametime-aimStartTime-(3400)) / 500) &1 ) ==0) {
                        drawKeyHelp(1,aimArrowsX, aimArrowsY-30);                        
                        drawKeyHelp(3,aimArrowsX-30, aimArrowsY);
                        drawKeyHelp(4,aimArrowsX+30, aimArrowsY);
                        
                        drawKeyHelp(6,aimArrowsX, aimArrowsY+30);
                    } else {
                        drawKeyHelp(8,aimArrowsX, aimArrowsY);
                    }                                    
                }
            } else if (gameState == 11) {
                em_paintSoftkeys((scriptEnabledKeys & 8) != 0 ? 137 : -1, 139);
                if (myGametime-modeChangeTime<1500) {
                    p_activeGraphics.setColor(0xFFDD00);   
                    p_bgColor=0;
                    gfx_drawString(1024, p_allTexts[144], 120, 149-gfx_getFontHeight(1024)/2, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (gameState == 27) {
                // Flashing dpad keys.
                if ( ((gametime / 500) & 1) == 0) {
                    // The hints form a 3×3 grid with 40-pixel spacing centred on the camel. The
                    // walk is clockwise from the top-left, and each bit selects one cell.
                    int x0 = (240 - tilemapStartX) / 2 + (((camelVariables[0] * 22 / 16) >> 10) + tilemapStartX) - (cameraX >> 10) - 4*10;
                    int y0 = ((299 - tilemapStartY) / 2 + (((camelVariables[1] * 22 / 16) >> 10) + tilemapStartY)) - (cameraY >> 10) - 4*10;
    
                    p_activeGraphics.setColor(0xFFDD00);   
                    p_bgColor=0;
                    
                    if ((showBoostKeyFlags & 0x01) != 0) {
                        drawKeyHelp(0, x0, y0);
                    }
                    x0+=40;
                    if ((showBoostKeyFlags & 0x02) != 0) {
                        drawKeyHelp(1, x0, y0);
                    }
                    x0+=40;
                    if ((showBoostKeyFlags & 0x04) != 0) {
                        drawKeyHelp(2, x0, y0);
                    }
                    y0+=40;
                    if ((showBoostKeyFlags & 0x10) != 0) {
                        drawKeyHelp(4, x0, y0);
                    }
    
                    y0+=40;
                    if ((showBoostKeyFlags & 0x80) != 0) {
                        drawKeyHelp(7, x0, y0);
                    }
    
                    x0-=40;
                    if ((showBoostKeyFlags & 0x40) != 0) {
                        drawKeyHelp(6, x0, y0);
                    }
    
                    x0-=40;
                    if ((showBoostKeyFlags & 0x20) != 0) {
                        drawKeyHelp(5, x0, y0);
                    }
                    
                    y0-=40;
                    if ((showBoostKeyFlags & 0x08) != 0) {
                        drawKeyHelp(3, x0, y0);
                    }
                    
                } else {
                    em_paintSoftkeys(-1, -1);    
                }
            } else {
                em_paintSoftkeys(-1, -1);
            }
        }
        
        if (gameShowLevel) {
            em_paintSoftkeys(142, 139);
            }
    }
    
    // Blends two RGB colors; alpha0to256 is the weight of color1 (0..256).
    public static int gfx_blendColor(int color0, int color1, int alpha0to256) {
        // Red and blue are weighted together in the 0xff00ff lanes and green in 0xff00, so one
        // multiply serves two channels. The weights sum to 256, and the masks drop the low bits
        // before the final >> 8. Example: 0xFF0000 and 0x0000FF at 128 give 0x7F007F.
        return ((color0 & 0xff00ff) * (256 - alpha0to256) + (color1 & 0xff00ff) * alpha0to256 & ~0xff00ff
                | (color0 & 0xff00) * (256 - alpha0to256) + (color1 & 0xff00) * alpha0to256 & 0xff0000) >> 8;
    }

    public static void drawStarStatusCrowd(int y, int layer, int row, int blend)
    {
        int height = parallaxWidth( 22, layer );
        int segmentWidth = parallaxWidth( 88, layer );

        int col0 = gfx_blendColor( 658020, 0, row*255/4 ),
            col1 = gfx_blendColor( 987035, 0, row*255/4 );
        int noise = noise( row );
        // stands behind the crowd, two alternating colours
        int rep = (unparallaxWidth( segmentWidth*2, layer )) << 10;
        int left = parallaxLeftBound( layer ) + noise;
        for( int x = parallaxX( left - left % rep - rep - noise, layer ); x < 240; x += segmentWidth*2 )
        {
            p_activeGraphics.setColor( col0 );
            p_activeGraphics.fillRect( x, parallaxY(y, layer) - height, segmentWidth, height);
            p_activeGraphics.setColor( col1 );
            p_activeGraphics.fillRect( x + segmentWidth, parallaxY(y, layer) - height, segmentWidth, height);
        }

        // draw the people
        if( blend > 0 )
        {

            y -= unparallaxWidth( height<<10, layer );

            int x = parallaxLeftBound( layer ) - cameraX,
                endx = parallaxRightBound( layer ) - cameraX;
            int j=0;

            // fewer stars give a sparser crowd
            int finalSpacing = 27000  + (256 - (blend))*1500 ;
            for( ; x < endx; x += finalSpacing)
            {
                int seed = noise(j+layer+2425);

                int spr = (noise(j+layer+3463) >> 3 & 1)*3;
                // The multiplier goes from 4 to 19 as blend rises, so a fuller crowd also moves
                // faster.
                int spatTime = (smoothtime + seed)*(4 + (blend>>4)) >> 11;
                switch( (noise(j+layer+2342)>>3) % 3 )
                {
                    case 0: spr += (spatTime + seed)%3;
                        break;
                    case 1: spr += (spatTime + seed)%2 + 1;
                        break;
                    case 2: spr += (spatTime + seed)%3;
                        break;
                    default:
                        break;
                }

                drawParallaxImage( x + seed%finalSpacing, y, layer, 63 + spr, 33 );

                j++;
            }
        }
    }

    public static void drawStarStatusBackground()
    {
        int len = starStatusTime;
        final int MAX_LEN = 3000;
        if( len > MAX_LEN )
        {
            len = MAX_LEN;
        }
        cameraX = interpolate_smooth( -131072, 0, len, MAX_LEN );
        cameraY = 0;

        int cloudY = 110000;
        final int GRADIENT_COLOR0 = 1114160;
        final int GRADIENT_COLOR1 = 2631835;
        int cloudLr = 50;
        int cloudWidth = parallaxWidth( cloudY, cloudLr ) >> 10;
        //  draw sky gradient
        int ystart = parallaxY( cloudY, cloudLr );
        acr_horizGradient( 0, ystart, 240, parallaxY( cloudY, cloudLr+50 )-ystart, GRADIENT_COLOR0, GRADIENT_COLOR1, 12, 3 );
        // background trees
        drawHorizontalRepeated( -cloudY, cloudLr, 0, 56, 6 );

        // Crowd

        int blend = starStatusGoldStars + starStatusSilverStars;
        final int MAX_BLEND = 35;
        if( blend > MAX_BLEND )
        {
            blend = MAX_BLEND;
        }
        blend = interpolate( 0, 255, blend, MAX_BLEND );
        // The crowd is hidden until the weighted score (gold counts twice) reaches status 1, i.e.
        // 8 points, even though blend itself counts gold and silver once each.
        if( getStarStatus(starStatusGoldStars*2 + starStatusSilverStars) == 0 )
        {
            blend = 0;
        }
        drawStarStatusCrowd( cloudY - 45056, cloudLr+20, 2, blend );
        drawStarStatusCrowd( cloudY - 22528, cloudLr+30, 1, blend );
        drawStarStatusCrowd( cloudY, cloudLr+40, 0, blend );

        // The random 9-pixel stripes cover the first 1000 of smoothtime, and a non-zero
        // cheatKeyCounter shortens that. & ~1 clears the lowest colour bit.
        if( smoothtime + cheatKeyCounter < 1000 )
        {
             for( int i=0;i < 299;i+=9 )
             {
                 p_activeGraphics.setColor( rand() & ~1 );
                 p_activeGraphics.fillRect( 0, i, 240, 9 );
             }
        }

        // star status
        cloudLr += 100;
        int cx = parallaxX( 0, cloudLr-3 );
        int cy = parallaxY( cloudY, cloudLr-3 );
        gfx_drawImage( 69, cx, cy, 40, 0 );
        gfx_drawImage( 69, cx, cy, 36, 4 );
        gfx_drawImage( 69, cx, cy, 24, 5 );
        gfx_drawImage( 69, cx, cy, 20, 2 );
        gfx_drawImage( 70, cx, cy, 40, 0 );
        gfx_drawImage( 70, cx, cy, 36, 4 );
        gfx_drawImage( 70, cx, cy, 24, 5 );
        gfx_drawImage( 70, cx, cy, 20, 2 );

        int marginLr = parallaxWidth( 17664, cloudLr );
        drawParallaxImage( -marginLr, cloudY, cloudLr, 57, 33 );
        drawParallaxImage( marginLr, cloudY, cloudLr, 55, 33 );
    }

    /**
     * wt is computed from t before t is clamped, so the phase keeps turning after timeMax while
     * the amplitude is already 0. Callers pass t of at least 0, since a wt below 0 would index
     * sinTbl with a negative value.
     */
    public static int dampingBounce( int t, int timeMax, int times, int ran )
    {
        int wt = (t * (180*(times-1)))/ timeMax + 90;
        if( t > timeMax )
        {
            t = timeMax;
        }
        if( t < 0 )
        {
            t = 0;
        }
        // The amplitude falls in a straight line from ran at t=0 to 0 at t=timeMax. In
        // drawStarStatus, y starts 74 pixels up and settles at 111 once starStatusTime reaches
        // 1000.
        t = (((timeMax-t)*ran)/timeMax );
        int x = (sinTbl[ wt %360]*t)>>15;
        if( x < 0 )
        {
            x = -x;
        }
        return x;
    }

    public static void drawStarStatusStars()
    {
        int gold = starStatusGoldStars > 15 ? 15 : starStatusGoldStars;
        int silver = starStatusSilverStars > 15 ? 15 : starStatusSilverStars;
        for(int i=0;i < gold;i++)
        {
            int starPos;
            if( starStatusStarTime > 2000 )
            {
                // noise(i)%2000 staggers each star's launch. Java's % keeps the sign, so stars not
                // yet due get starPos <= 0 and are skipped. Before 2000 the extra %2000 makes the
                // stars loop; after that each one flies once.
                starPos = starStatusStarTime-noise(i)%2000;
            }
            else {
                starPos = (starStatusStarTime-noise(i)%2000)%2000;
            }
            if( starPos > 0 )
            {
                // A star flies from the centre to noise(i)%240. The falling pass uses the same x,
                // so each star drops down from where it flew to.
                gfx_drawImage( 46, interpolate( 120, noise(i)%240, starPos, 1400 ), interpolate( 96, -75, starPos, 1400 ), 3, 0 );
            }
        }
        for(int i=0;i < silver;i++)
        {
            int starPos;
            if( starStatusStarTime > 2000 )
            {
                // The offset 6435 gives silver stars noise values of their own, apart from the
                // gold ones.
                starPos = starStatusStarTime-noise(i + 6435)%2000;
            }
            else {
                starPos = (starStatusStarTime-noise(i + 6435)%2000)%2000;
            }
            if( starPos > 0 )
            {
                gfx_drawImage( 45, interpolate( 120, noise(i + 6435)%240, starPos, 1400 ), interpolate( 96, -75, starPos, 1400 ), 3, 0 );
            }
        }
    }

    public static void drawStarStatusFallingStars()
    {
        int gold = starStatusGoldStars > 15 ? 15 : starStatusGoldStars;
        int silver = starStatusSilverStars > 15 ? 15 : starStatusSilverStars;
        for(int i=0;i < gold;i++)
        {
            // Falling starts 3400 after each star's own launch offset and runs from y -75 to 373
            // over 2000.
            final int starPos = starStatusStarTime-noise(i)%2000-3400;
            gfx_drawImage( 46, noise(i)%240, interpolate( -75, 373, starPos, 2000 ), 3, 0 );
        }

        for(int i=0;i < silver;i++)
        {
            final int starPos = starStatusStarTime-noise(i + 6435)%2000-3400;
            gfx_drawImage( 45, noise(i + 6435)%240, interpolate( -75, 373, starPos, 2000 ), 3, 0 );
        }
    }

    /**
     * Returns the highest index whose limit is not above stars, giving 0..6. For example, 50 stars
     * gives 3. Having the first prize always gives 7. The limits must stay in ascending order.
     */
    public static int getStarStatus( int stars )
    {
        if( gotFirstPrizeAlready )
        {
            return 7;
        }

        final int STAR_STATUS_LIMITS[] =
        {
            0,8,13,43,75,108,112
        };

        int currentStatus = 0;
        for( int i=0;i < 7;i++)
        {
            if( stars >=  STAR_STATUS_LIMITS[i] )
            {
                currentStatus = i;
            }
        }
        return currentStatus;
    }

    public static void drawStarStatus()
    {
        p_batterySaving = false;
        // Timeline of starStatusTime: bounce and crown up to 1000, count-up from 1000 to 3000,
        // text box after 3400, falling stars after 4400. starStatusStarTime lags by 1000.
        int y = 111 - dampingBounce( starStatusTime, 1000, 3, 74 );
        int hascrown = 0;
        if( starStatusTime < 1000 )
        {
            hascrown = 1;
        }
        if( starStatusTime > 3400 )
        {
            hascrown = 1;
        }
        starStatusStarTime = starStatusTime - 1000;
        int starStatusStepTime = starStatusTime - 1000;
        if( starStatusStepTime < 0 )
        {
            starStatusStepTime = 0;
        }
        final int countDownTime = 2000;
        if( starStatusStepTime > countDownTime )
        {
            starStatusStepTime = countDownTime;
        }

        if( hascrown != 0 )
        {
            gfx_drawImage( 60, 120, y - 30, 40, 0 );
            gfx_drawImage( 60, 120, y - 30, 36, 4 );
            if( starStatusStarTime < 3400 )
            {
                drawStarStatusStars();
            }
            gfx_drawImage( 58, 120, y, 40, 0 );
            gfx_drawImage( 58, 120, y, 36, 4 );
            gfx_drawImage( 61, 120, y - 30, 3, 0 );
        }
        else
        {
            gfx_drawImage( 59, 120, y - 30, 40, 0 );
            gfx_drawImage( 59, 120, y - 30, 36, 4 );
            gfx_drawImage( 60, 120, y - 30 - 29, 40, 0 );
            gfx_drawImage( 60, 120, y - 30 - 29, 36, 4 );
            gfx_drawImage( 61, 120, y - 30 - 29 - 1, 17, 0 );
            if( starStatusStarTime < 3400 )
            {
                drawStarStatusStars();
            }
            gfx_drawImage( 58, 120, y, 40, 0 );
            gfx_drawImage( 58, 120, y, 36, 4 );
            gfx_drawImage( 62, 120, y - 30, 17, 0 );
        }

        // counting star score
        int stars = starStatusGoldStars*2 + starStatusSilverStars;
        int shown = interpolate( 0, stars, starStatusStepTime, countDownTime );
        String s = new StringBuffer().append( shown ).toString();
        int width = gfx_getPFWidth( s ) + 28;
        int textY = y - 15 + 10;
        gfx_drawPFString( s, 120 - (width >> 1), textY, 36 );
        gfx_drawImage( 71, 120 + (width >> 1), textY, 40, 0 );
        getStarStatus( stars );

        if( starStatusTime > 3400 )
        {
            if( (smoothtime / 300 & 1) != 0 )
            {
                p_activeGraphics.setColor( 0xffffff );
            }
            else
            {
                p_activeGraphics.setColor( 16765440 );
            }
            p_activeGraphics.setColor( 0xffffff );
            tb_draw( p_tbFont, p_tbTextX, p_tbTextY , p_tbCurrentLine );
            boolean p_arrow_up = false;
            if( p_tbCurrentLine > 0 )
            {
                p_arrow_up = true;
            }

            boolean p_arrow_down = false;
            if( p_tbCurrentLine < tb_lScrollLine )
            {
                p_arrow_down = true;
            }
            em_paintScrollArrows( p_arrow_up, p_arrow_down );
        }
        if( starStatusStarTime > 3400 )
        {
            drawStarStatusFallingStars();
        }

        // The time only advances after drawing, so this frame used the value from before the
        // advance.
        starStatusTime += timedelta;
    }

    public static void initPrizeScreen( int textIndex )
    {
        int yOffset = 72;
        if( p_em_currentMenuType == 1 )
        {
            yOffset = 8 + gfx_getFontHeight( 0 );
        }

        // The bottom edge stays at 298 minus the font height for both menu types. With yOffset 72
        // the box top is 51 and its height is 247-fh. With yOffset 8+fh the top is fh-13 and the
        // height is 311-2fh.
        p_tb_makeBordered( 1024, p_allTexts[ textIndex ], 7,
            4 + yOffset - 72 + 41 + 6,
            226,
            298 - gfx_getFontHeight( 0 ) - ( 4 + yOffset ) + 72 - 47,
            0,
            0,
            0,
            true );
    }

    public static void drawPrizeScreen()
    {
        p_activeGraphics.setColor( 0xffffff );
        tb_draw( p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine );

        boolean p_arrow_up = false;
        if( p_tbCurrentLine > 0 )
        {
            p_arrow_up = true;
        }

        boolean p_arrow_down = false;
        if( p_tbCurrentLine < tb_lScrollLine )
        {
            p_arrow_down = true;
        }

        em_paintScrollArrows( p_arrow_up, p_arrow_down );
    }

    public static void emi_init()
    {
        acr_lastCurtain1 = 0;
        acr_lastCurtain2 = 0;
        acr_lastMenuDepth = 0;
        acr_curtainTime = 0;
        blinkMissionStarBefore = blinkMissionStarTimer = 0;
        menuReturnToMissionSelection = false;
        increasedStarStatus = false;
        fastforwardingMenusSoDontPlaySound = false;
        // Prize flags are worked out only once. The everyMission* flags are read right after
        // game_checkPrizes runs. The first prize needs the same gold-star condition as the second.
        if( menuInitFirstTime )
        {
            gotFirstPrizeAlready = gotSecondPrizeAlready = gotThirdPrizeAlready = false;
            game_checkPrizes();
            if( everyMissionCompleted )
            {
                gotThirdPrizeAlready = true;
            }
            if( everyMissionCompletedWithAGoldStar )
            {
                gotSecondPrizeAlready = true;
            }
            if( everyMissionCompletedWithAGoldStar && everyHiScore )
            {
                gotFirstPrizeAlready = true;
            }
            menuInitFirstTime = false;
        }
    }

    public static void emi_resetScores()
    {
    }

    public static void emi_gameAction( int action )
    {
        // Action 36 returns early. The other actions fall through every test, which only works
        // because their values never overlap.
        if( action == 36 )
        {
            if( gotThirdPrizeAlready || everyMissionCompleted)
            {
                credits_init();
                em_pushMenu( 18 );
            }
            else em_pushMenu( 21 );
            return;
        }
        if( action == 35 )
        {
            if( gotSecondPrizeAlready || everyMissionCompletedWithAGoldStar)
            {
                em_pushMenu( 17 );
            }
            else em_pushMenu( 20 );
        }
        if( action == 34 )
        {
            if( gotFirstPrizeAlready || (everyMissionCompletedWithAGoldStar && everyHiScore))
            {
                em_pushMenu( 16 );
            }
            else em_pushMenu( 19 );
        }
        if( action == 20 )
        {
            p_em_gotoGame = true;
        }

        if( action == 10 )
        {
            // This flag is set before game_exit runs.
            menuReturnToMissionSelection = true;
            p_em_gotoGame = true;
            game_exit();
        }

        switch( action )
        {
            case 21:
            case 22:
            case 23:
                // Picking a different arena resets both the stage and the mission. Actions 21..23
                // map to arenas 0..2 and menus 7..9.
                if( currentArena != action - 21 )
                {
                    currentStage = 0;
                    currentMission = 0;
                }
                currentArena = action - 21;
                em_pushMenu( 7 + currentArena );
            break;
            default:
            break;
        }

        // Actions 24..30 map to stages 0..6. Changing the stage resets the mission.
        if( action >= 24 && action <= 30 )
        {
            if( currentStage != action - 24 )
            {
                // reset mission
                currentMission = 0;
            }
            currentStage = action - 24;
            em_pushMenu( 10 );
        }

        if( action == 14 )
        {
            gameRetry = 0;
            game_changeState( 5 );
            p_em_gotoGame = true;
        }

        if( action == 9 )
        {
            // No sound is played for arena 0, stage 0.
            if( currentArena + currentStage != 0 )
            {
                p_playSound( 5 + currentArena, 128, 0 );
            }
            p_em_gotoGame = true;
        }
        if( action == 32 )
        {
            acr_resetRecordStore();
        }
    }

    public static String emi_getTextBoxText( int index )
    {
        return "";
    }

    public static void emi_paintExtendedMenu( int y, int item )
    {
        p_batterySaving = false;
        final int sizeMax = 18;
        int stage = em_getElementPosition( p_em_menuStack[ p_em_stackPos ], item );

        p_activeGraphics.setColor( 0xffffff );
        if( p_em_currentMenuPointer == stage )
        {
            p_activeGraphics.setColor( 16765440 );
        }
        // The value 1 in this table greys the entry, overriding the highlight colour.
        if( p_indexTable2[ 743 + (item*4 + 2) ] == 1 )
        {
            p_activeGraphics.setColor( 3487029 );
        }
        gfx_drawString( 1024, p_allTexts[ 35 + currentArena*6 + stage], 120, y, 17 );

        // stars of the missions in this stage
        int starY = y + gfx_getFontHeight( 1024 );
        // levelData holds 108 ints per arena: 6 stages of 18. Within a stage, [1] is the mission
        // count, [2] is the stars needed to open it, and [3+i*3+2] is the score limit of mission
        // i.
        final int missionCount = levelData[ currentArena*108 + stage*18 + 1 ];
        int blowTimer = 0;
        for( int mission=0;mission < missionCount;mission++ )
        {
            if( p_em_currentMenuPointer == stage )
            {
                // Only the selected entry bobs, and each star is 45 degrees further along the sine
                // than the one before.
                blowTimer = -abs(sinTbl[( mission*45 + (smoothtime>>2)) % 360 ])*18>>17;
            }

            // The row is centred on x=120 with 18-pixel spacing. For example, 3 missions start at
            // x=93. p_options holds one byte per mission from index 3: 30 per arena, 5 per stage.
            gfx_drawImage( 44 + p_options[3 + currentArena*6*5 + stage*5 + mission],
                120 - (missionCount*sizeMax >> 1) + mission*sizeMax, starY + blowTimer, 20, 0 );

            if( acr_hs_getScore( currentArena, stage, mission ) > levelData[ currentArena*108 + stage*18 + 3 + mission*3 + 2 ] )
            {
                gfx_drawImage( 50, 120 - (missionCount*sizeMax >> 1) + mission*sizeMax, starY + 6, 20, 0 );
            }
        }
    }

    public static int emi_getExtendedMenuHeight()
    {
        // Font height for the title, plus the 18-pixel star row, plus 5 pixels of spacing.
        return gfx_getFontHeight ( 1024 ) + 18 + 1 + 4;
    }

	public static int acr_getNumberOfStars()
	{
		// Adds up all 90 mission entries, p_options[3] through p_options[92].
		int sum = 0;
		for( int i=0;i < 3;i++ )
		{
			for( int j=0;j < 6;j++ )
			{
				for( int k=0;k < 5;k++ )
				{
					sum += p_options[ 3 + i*6*5 + j*5 + k ];
				}
			}
		}
		return sum;
	}

	public static boolean acr_isArenaOpen( int arena )
	{
		if( cheat_allLevelsUnlocked )
		{
			return true;
		}

		// Arena 0 has 6 stages and the others have 5. An arena counts as open as soon as any one
		// of its stages is open.
		final int NUM_STAGES = ( arena == 0 ? 1 : 0 ) + 5;

		int sum = acr_getNumberOfStars();
		for( int i=0;i < NUM_STAGES;i++ )
		{
			if( acr_isStageOpen( arena, i, sum ) )
			{
				return true;
			}
		}
		return false;
	}

	// returns the newly opened stages in the high 16 bits and the newly opened arenas in the low bits
	public static int acr_howManyStagesOpened( int sumOld, int sumNew )
	{
		int newStages = 0;
		int newArenas = 0;
		for( int i=0;i < 3;i++ )
		{
			final int NUM_STAGES = ( i == 0 ? 1 : 0 ) + 5;
			int nOld = 0;
			int nNew = 0;
			for( int k=0;k < NUM_STAGES;k++ )
			{
				final boolean open_old = acr_isStageOpen( i, k, sumOld );
				final boolean open_new = acr_isStageOpen( i, k, sumNew );
				if( open_old )
				{
					nOld++;
				}
				if( open_new )
				{
					nNew++;
				}
				if( !open_old && open_new )
				{
					newStages++;
				}
			}
			// An arena is new only when none of its stages was open with sumOld. With the cheat
			// on, old and new both read as open, so this returns 0.
			if( nOld == 0 && nNew > 0 )
			{
				newArenas++;
			}
		}
		// Decode with result >> 16 for stages and result & 0xFFFF for arenas.
		return newStages << 16 | newArenas;
	}

	public static boolean acr_isStageOpen( int arena, int stage, int sum )
	{
		if( cheat_allLevelsUnlocked )
		{
			return true;
		}
		// Opening is a threshold on the total star sum, so once a stage is open it stays open
		// while the sum does not drop.
		if( sum >= levelData[ arena*108 + stage*18 + 2 ] )
		{
			return true;
		}
		return false;
	}

	public static void emi_menuInitCallback(int menu) {
		mrg_resetKeys();
		if (menu == 0) {
			p_indexTable2[873] = 0;
		}
		if (menu == 2) {
			p_indexTable2[873] = 2;
		}
		if (menu == 0 && menuReturnToMissionSelection) {
			game_checkPrizes();
			int numstars = acr_getNumberOfStars();
			boolean foundNextMission = true;
			// Only when this attempt raised the star count and the mission has at least a silver
			// star (1 = silver, 2 = gold, as counted in emi_gameMenu_init).
			if (starsBeforeAttempt != numstars && p_options[3 + currentArena*30 + currentStage*5 + currentMission] > 0) {
				int maxMissionsPerStage = levelData[currentArena*108+currentStage*18+1];
				foundNextMission = false;
				// Star of blinkMission before the attempt, so the list can blink between old and
				// new star for 2000 ms.
				blinkMissionStarBefore = p_options[3 + currentArena*30 + currentStage*5 + blinkMission];
				blinkMissionStarBefore -= (numstars - starsBeforeAttempt);
				blinkMissionStarTimer = 2000;
				
				if (!foundNextMission) {
					// jump to NEXT mission we haven't completed yet
					for (int i = 0;i < maxMissionsPerStage; i++) {
						// i = 0 tests the current mission itself; with 5 missions and current 3
						// the order is 3, 4, 0, 1, 2.
						if (p_options[3 + currentArena*30 + currentStage*5 + ((currentMission + i) % maxMissionsPerStage)] == 0) {
							foundNextMission = true;
							currentMission = (currentMission + i) % maxMissionsPerStage;
							break;
						}
					}
				}
				// Falls back to the first silver mission; if all are gold, currentMission is kept
				// and foundNextMission stays false, which moves the pointer to the stage list
				// below.
				if (!foundNextMission) {
					// look for a mission we have completed, but not very well
					for (int i = 0;i < maxMissionsPerStage; i++) {
						if (p_options[3 + currentArena*30 + currentStage*5 + ((currentMission + i) % maxMissionsPerStage)] == 1) {
							foundNextMission = true;
							currentMission = (currentMission + i) % maxMissionsPerStage;
							break;
						}
					}
				}
			}
			
			// Each pushed screen clears menuReturnToMissionSelection so the automatic menu rebuild
			// below is skipped. Several prizes can trigger in one pass; their actions then run in
			// the order first, second, third.
			if (increasedStarStatus) {
				em_pushMenu(5);
				increasedStarStatus = false;
				menuReturnToMissionSelection = false;
			}

			// Check if the player got a prize!
			if (!gotFirstPrizeAlready && everyMissionCompletedWithAGoldStar && everyHiScore) {
				p_indexTable2[881] = 0;
				em_doAction(34, 1);
				gotFirstPrizeAlready = true;
				menuReturnToMissionSelection = false;
			}
			if (!gotSecondPrizeAlready && everyMissionCompletedWithAGoldStar) {
				p_indexTable2[885] = 0;
				em_doAction(35, 1);
				gotSecondPrizeAlready = true;
				menuReturnToMissionSelection = false;
			}
			if (!gotThirdPrizeAlready && everyMissionCompleted) {
				p_indexTable2[889] = 0;
				em_doAction(36, 1);
				gotThirdPrizeAlready = true;
				menuReturnToMissionSelection = false;
			}
			
			// Rebuilds the stack main, star status, arena, stage list, mission list so the player
			// lands back in mission select. The flag mutes the sound in emi_gameMenu_init for menu
			// 5.
			if (menuReturnToMissionSelection) {
				fastforwardingMenusSoDontPlaySound = true;
				em_pushMenu(5);
				em_pushMenu(6);
				em_pushMenu(7 + currentArena);
				if (foundNextMission) {
					em_pushMenu(10);
				} else {
					int nextStage = currentStage + 1;
					int maxstages = (currentArena == 0) ? 6 : 5;
					// Entry flags live at 743 + entry * 4 + 2, with stage entries from 24. Points
					// to the next stage only if it is open (flag 0) and not the last one.
					if (p_indexTable2[743 + (24 + nextStage) * 4 + 2] == 0 && nextStage < (maxstages - 1)) {
						p_em_currentMenuPointer = nextStage;
					} else {
						p_em_currentMenuPointer = currentStage;
					}
				}
					
				fastforwardingMenusSoDontPlaySound = false;
				
			}
			menuReturnToMissionSelection = false;
		}

		// the arena menu in mission select; entry flag 0 = open, 1 = locked
		if (menu == 6) {
			p_em_currentMenuPointer = currentArena;

			for (int i = 0; i < 3; i++) {
				if (acr_isArenaOpen(i)) {
					// Arena entries are 21..23 in the same flag layout.
					p_indexTable2[743 + (21 + i) * 4 + 2] = 0;
				} else {
					p_indexTable2[743 + (21 + i) * 4 + 2] = 1;
				}
			}
		}
		// The stage menus in mission select
		if ((menu == 7) || (menu == 8) || (menu == 9)) {
			int numstars = acr_getNumberOfStars();
			for (int i = 0; i < ((currentArena == 0) ? 6 : 5); i++) {
				if (acr_isStageOpen(currentArena,i,numstars)) {
					p_indexTable2[743 + (24 + i) * 4 + 2] = 0;
				} else {
					p_indexTable2[743 + (24 + i) * 4 + 2] = 1;
				}
			}

			p_em_currentMenuPointer = currentStage;
		}
	}

	public static void drawMissionSelect() {
		// Same top offset as yhi in emi_paintBackground.
		int y = 4 + ((p_em_currentMenuType != 1) ? 72 : (8+gfx_getFontHeight(0)));
		int width = 226;

		int maxMissionsPerStage = levelData[currentArena*108+currentStage*18+1];

		int imagesWidth = 20;
		for (int i = 0; i < maxMissionsPerStage; i++) {
			imagesWidth += gfx_getImageWidth(32 + i);
		}

		// Leftover width split into 6 gaps, one more than the 5 missions a stage can hold.
		int space = (width - imagesWidth) / 6;

		int fullWidth = (space ) * (maxMissionsPerStage + 1) + imagesWidth;
		// On for 500 ms, off for 500 ms.
		boolean showArrows = ((smoothtime / 500) & 1)==0;
		int span = 0;
		if (showArrows) {
			gfx_drawImage(54, 120 - (fullWidth >> 1) + span, y, 17, 4);
		}
		span += (10 + space);
		int centerX = 0;

		// The blink timer runs down only while this screen is painted; on expiry the old star is
		// cleared.
		if (blinkMissionStarTimer > 0) {
			blinkMissionStarTimer -= timedelta;
			if (blinkMissionStarTimer <= 0) {
				blinkMissionStarBefore = 0;
			}
		}

		// draw the missions; the selected one gets its star drawn further down
		for (int i = 0; i < maxMissionsPerStage; i++) {
			if (i == currentMission) {
				p_activeGraphics.setColor(0x00FFFFFF);
				p_activeGraphics.drawRect(120 - (fullWidth >> 1) + span - (space >> 1), y - 2, space, 24);
			}
			gfx_drawImage(32 + i, 120 - (fullWidth >> 1) + span, y, 17, 0);
			if (i != currentMission) {
				if (i == blinkMission && (blinkMissionStarTimer > 0)) {
					if (((smoothtime / 500) & 1)==0) {
						gfx_drawImage(44 + blinkMissionStarBefore, 120 - (fullWidth >> 1) + span, y + 20 + 5, 17, 0);
					} else {
						gfx_drawImage(44 + p_options[3 + currentArena*30 + currentStage*5 + i], 120 - (fullWidth >> 1) + span, y + 20 + 5, 17, 0);
					}
				} else {
					gfx_drawImage(44 + p_options[3 + currentArena*30 + currentStage*5 + i], 120 - (fullWidth >> 1) + span, y + 20 + 5, 17, 0);
				}
			} else {
				// The selected mission's star is drawn after the loop, lower and with the 47-based
				// images.
				centerX = 120 - (fullWidth >> 1) + span;
			}
			span += gfx_getImageWidth(32 + i) + space;
		}

		if (showArrows) {
			gfx_drawImage(54, 120 - (fullWidth >> 1) + span, y , 17, 0);
		}
		y += 25;
		// separate selected one from the crowd and lower it down
		if ((currentMission == blinkMission) && (blinkMissionStarTimer > 0)) {
			if (((smoothtime / 500) & 1)==0) {
				gfx_drawImage(47 + blinkMissionStarBefore, centerX, y, 17, 0);
			} else {
				gfx_drawImage(47 + p_options[3 + currentArena*30 + currentStage*5 + currentMission], centerX, y, 17, 0);
			}
		} else {
			gfx_drawImage(47 + p_options[3 + currentArena*30 + currentStage*5 + currentMission], centerX, y, 17, 0);
		}
	
		// Arena 0, stage 0 shows no record.
		if ((currentArena != 0) || (currentStage != 0)) {
			y += 57;
			
			String record = acr_hs_getScore(currentArena,currentStage,currentMission)+"";
			span = 0;
			span += gfx_getPFWidth(record);
			// Each mission has 3 ints from offset 3 of its stage block. Beating the third adds an
			// 18 px icon, and the width grows so icon plus score stay centered on x = 120.
			if (acr_hs_getScore(currentArena,currentStage,currentMission) > levelData[(currentArena*108+currentStage*18+3+currentMission*3)+2]) {
				span += 18;
				gfx_drawImage(50, 120 - (span >> 1), y,20,0);
			}
			gfx_drawPFString(record, 120 + (span >> 1), y, 24);
		}

		em_paintSoftkeys(5, 6);
	}

	public static void emi_gameMenu_paint(int menu) {
		switch (menu) {
			case 5:
				emi_paintBackground();
				drawStarStatus();
				em_paintSoftkeys(53, 6);
				break;
			case 10:
				emi_paintBackground();
				drawMissionSelect();
				break;
			case 16:
			case 17:
				emi_paintBackground();
				drawPrizeScreen();
				em_paintSoftkeys(-1, 6);
				break;
			case 18:
				credits_paint();
				break;

		// end of: switch (menu)
		}
	}

	public static void emi_gameMenu_keyPressed(int key, int menu) {
		final int cheatarray[] = {80, 81, 86, 82, 81, 85};
		boolean allowBackMovement = false;
		switch (menu) {
			case 5:
				if (mrg_isKey(key, 196612)) {
					em_doAction(15, 1);
				} else if (mrg_isKey(key, 9)) {
					em_doAction(11, 1);
				} else if (cheatKeyCounter >= 0
					&& mrg_isKey(key, cheatarray[cheatKeyCounter])) {
					cheatKeyCounter++;
					if (cheatKeyCounter == 6) {
						// a negative counter stops further cheat input
						cheatKeyCounter = -smoothtime;
						cheat_allLevelsUnlocked = true;
					}
				} else {
					cheatKeyCounter = 0;
				}
				allowBackMovement = true;
				break;
			case 10:
				if (mrg_isKey(key, 196612)) {
					em_doAction(20, 1);
				} else if (mrg_isKey(key, 9)) {
					em_doAction(11, 1);
				}
				// Left and right wrap around the stage's mission count.
				if (mrg_isKey(key, 131089)) {
					currentMission--;
					if (currentMission < 0) {
						currentMission = levelData[currentArena*108+currentStage*18+1] - 1;
					}
				}
				if (mrg_isKey(key, 131091)) {
					currentMission++;
					if (currentMission > levelData[currentArena*108+currentStage*18+1] - 1) {
						currentMission = 0;
					}
				}
				break;
			case 16:
			case 17:
				if (mrg_isKey(key, 9))
					em_doAction(11, 1);
				allowBackMovement = true;
				break;
			case 18:
				if (mrg_isKey(key, 9)) {
					sfx_stopAll();
					credits_free();
					em_doAction(11, 1);
				}
				// While the credits run, the confirm key jumps to their end state 99; page key
				// work only after that.
				if (creditsState == 99) {
					allowBackMovement = true;
					break;
				}
				if (mrg_isKey(key, 196612)) {
					sfx_stopAll();
					credits_setState(99);
				}
				break;
		
		// end of: switch (menu)
		}
		if (allowBackMovement) {
			if (mrg_isKey(key, 131095)) {
				p_tb_changePage(1);
			}
			if (mrg_isKey(key, 131093)) {
				p_tb_changePage(3);
			}
		}
	}

	public static void emi_gameMenu_keyReleased(int key, int menu) {
	}

	public static void emi_gameMenu_init(int menu) {
		if (menu == 5) {
			starStatusGoldStars = 0;
			starStatusSilverStars = 0;
			// Walks the full 3 arenas x 6 stages x 5 missions star grid.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 6; j++) {
					for (int k = 0; k < 5; k++) {
						int star = p_options[3 + i * 30 + j * 5 + k];
						if (star == 1) {
							starStatusSilverStars++;
						} else if (star == 2) {
							starStatusGoldStars++;
						}
					}
				}
			}
			starStatusTime = 0;
			// Gold counts double, e.g. 4 silver and 3 gold give 10.
			int starStatusOrder = getStarStatus(starStatusSilverStars + starStatusGoldStars * 2);
			p_tb_makeBordered(1024, p_allTexts[70 + starStatusOrder],
					7, 113, 226, 298 - gfx_getFontHeight(0) - 111 + 2, 0, 0, 8, true);
			if (!fastforwardingMenusSoDontPlaySound) {
				p_playSound(1, 128, 1);
			}
		}
		if (menu == 17)
			initPrizeScreen(90);
		else if (menu == 16)
			initPrizeScreen(89);
	}


	/**
	 * Linear blend from x (now = 0) to y (now = max), e.g. interpolate(0, 255, 500, 1000) = 127.
	 * max must not be 0.
	 */
	public static int interpolate(int x, int y, int now, int max) {
		return ((max - now) * x + now * y) / max;
	}
	/**
	 * Eases val between x0 and x1 and scales it to 0..max. x1 must differ from x0, and max must
	 * stay below 65536 or result * max overflows int.
	 */
	public static int smoothstep(int x0, int x1, int val, int max) {
		val = (((val - x0) << 15) / (x1 - x0));
		if (val < 0) val = 0;
		if (val > (1 << 15)) val = (1 << 15);
		// 3t^2 - 2t^3 in 15 bit fixed point
		int fraction = ((((3 << 14) - val) * val) >> 14);
		int result = ((fraction * val) >> 15);
		return (result * max) >> 15;
	}
	/**
	 * Runs now through smoothstep first, so the linear blend starts and ends slowly.
	 */
	public static int interpolate_smooth(int x, int y, int now, int max) {
		return interpolate(x,y,smoothstep(0, max, now, max),max);
	}

	public static void drawCurtain(int curtainX, int curtainSpace,
						int curtainY, int curtainType, boolean jokermode) {

		int[] curtainColors = new int[2];
		switch (curtainType) {
			case 1:
				curtainColors[0] = 0xc00d0d;
				curtainColors[1] = 0xa48c8c;
				break;
			case 2:
				int arena = 0;
				if ((p_em_menuStack[p_em_stackPos] == 6) && (acr_bgMenuDepth == 2)) {
					arena = p_em_currentMenuPointer;
				} else if (acr_bgMenuDepth == 2) {
					arena = currentArena;
				}
				switch (arena) {
					case 0:
						curtainColors[0] = 0x1123b6;
						curtainColors[1] = 0x119c;
						break;
					case 1:
						curtainColors[0] = 0x008de0;
						curtainColors[1] = 0x0065b7;
						break;
					case 2:
						curtainColors[0] = 0x006a6b;
						curtainColors[1] = 0x00514e;
						break;
					// end of: switch (arena)
				}
				break;
			// end of: switch (curtainType)
		}

		// height of the curtain
		int curtainHeight = (255 - curtainY) * curtainX * 299 / 255 / 512;
		// gap in the middle of the curtain
		int space = curtainSpace * curtainX * 120 / 255 / 512;
		// width of one stripe
		int stripeWidth = (30 * curtainX) / 512;

		int colorType = 0;

		if (1 == 0) {
			for (int xg = 120 - space; xg > 0; xg -= stripeWidth) {
				p_activeGraphics.setColor(curtainColors[colorType & 1]);
				p_activeGraphics.fillRect(xg - stripeWidth, 0, stripeWidth, curtainHeight);
				colorType++;
			}
			colorType = 1;
			for (int xg = 120 + space; xg < 240; xg += stripeWidth) {
				p_activeGraphics.setColor(curtainColors[colorType & 1]);
				p_activeGraphics.fillRect(xg, 0, stripeWidth, curtainHeight);
				colorType++;
			}
		} else {
			int stripes = 3;
			if (stripes < 1) {
				stripes = 1;
			}
			if (curtainType != 0) {
				int gradientEnd;
				if (curtainType == 2) {
					gradientEnd = (curtainHeight >> 3) + (curtainHeight >> 3);
				} else {
					gradientEnd = (curtainHeight >> 2) + (curtainHeight >> 5);
				}
				int gradientStart = gradientEnd >> 1;
				for (int xg = 120 - space; xg > 0; xg -= stripeWidth) {
					acr_horizGradient(xg - stripeWidth, gradientStart, stripeWidth, gradientEnd - gradientStart,
							gfx_blendColor(curtainColors[colorType & 1], 0, 200), curtainColors[colorType & 1], stripes, 1);
					p_activeGraphics.setColor(curtainColors[colorType & 1]);
					p_activeGraphics.fillRect(xg - stripeWidth, gradientEnd, stripeWidth, 299 - gradientEnd);
					colorType++;
				}
				colorType = 1;
				for (int xg = 120 + space; xg < 240; xg += stripeWidth) {
					acr_horizGradient(xg, gradientStart, stripeWidth, gradientEnd - gradientStart,
							gfx_blendColor(curtainColors[colorType & 1], 0, 200), curtainColors[colorType & 1], stripes, 1);
					p_activeGraphics.setColor(curtainColors[colorType & 1]);
					p_activeGraphics.fillRect(xg, gradientEnd, stripeWidth, 299 - gradientEnd);
					colorType++;
				}
			} else if (curtainY != 255) {
				acr_horizGradient(0, curtainHeight - 149 - 149 * curtainX / 255, 240, 149 * curtainX / 255 + 149, 16, 0xff0000, 12, 1);
			}
		}
		if ((curtainType == 0) && ((p_gameDisplay) || (MrGame.p_inGame == false)) && (jokermode == false)) {
			int maxFringe = 66;
			// Fringe width grows with curtain height, up to 66 px at curtainHeight 255.
			int fringe = interpolate(0, maxFringe, curtainHeight, 255);
			for (int x = -fringe + maxFringe; x < 240 + fringe - maxFringe; x += 3) {
				gfx_drawImage(73, x, curtainHeight, 20, 0);
			}
			gfx_drawImage(72, -fringe, curtainHeight, 20, 0);
			gfx_drawImage(72, 240 + fringe, curtainHeight, 24, 4);
		}
	}

	public static void emi_paintBackground() {
		// Running credits paint their own background.
		if (p_em_menuStack[p_em_stackPos] == 18 && creditsState != 99) return;

		// find the background depth for the current menu
		int acr_bgMenu;
		switch (p_em_menuStack[p_em_stackPos]) {
			case 0:
				acr_bgMenu = 0;
				break;
			case 1:
			case 4:
			case 15:
				acr_bgMenu = 1;
				break;
			case 2:
				acr_bgMenu = 1;
				acr_lastMenuDepth = 1;
				acr_curtainTime = 0;
				break;
			case 5:
				acr_bgMenu = 3;
				break;
			case 6:
				acr_bgMenu = 2;
				break;
			case 7:
			case 8:
			case 9:
				acr_bgMenu = 2;
				break;
			case 10:
				acr_bgMenu = 2;
				break;
			case 16:
			case 17:
			case 18:
				acr_bgMenu = 2;
				break;
			default:
				acr_bgMenu = 0;
				break;
			// end of: switch (p_em_menuStack[p_em_stackPos])
		}
		// Confirm dialogs use depth 1 except over the main menu.
		if (p_em_confirming && p_em_menuStack[p_em_stackPos] != 0) {
			acr_bgMenu = 1;
		}

		// target curtain values of the depth the curtain is moving to
		int targetCurtainX = 0;
		int targetCurtainSpace = 0;
		switch (acr_lastMenuDepth) {
			case 0:
				targetCurtainX = 0;
				targetCurtainSpace = 0;
				break;
			case 1:
				targetCurtainX = 255;
				targetCurtainSpace = 0;
				break;
			case 2:
			case 3:
			case 4:
				targetCurtainX = 255;
				targetCurtainSpace = 155;
				break;
		}

		// Interpolate curtainX and curtainSpace from old values to
		// the current desired ones according to the remaining time
		int curtainSpace;
		// Depths 2 to 4 close the gap during the first 500 ms and reopen it during the last 500
		// ms. At curtainTime 750 the gap is halfway closed.
		if ((acr_bgMenu != 2) && (acr_bgMenu != 3) && (acr_bgMenu != 4)) {
			curtainSpace = interpolate(acr_lastCurtain2, targetCurtainSpace, 1000 - acr_curtainTime, 1000);
		} else if (acr_curtainTime > 500) {
			curtainSpace = interpolate(acr_lastCurtain2, 0, 1000 - acr_curtainTime, 500);
		} else {
			// now here is 500 - acr_curtainTime, so 0..500.
			curtainSpace = interpolate(0, targetCurtainSpace, 1000 - acr_curtainTime - 500, 500);
		}
		int curtainX = interpolate(acr_lastCurtain1, targetCurtainX, 1000 - acr_curtainTime, 1000);

		// decrease the curtain time by the time that has passed
		// since the last run of this function
		acr_curtainTime -= timedelta;
		if (acr_curtainTime < 0) {
			acr_curtainTime = 0;
		}

		if (acr_bgMenuDepth == 3) {
			drawStarStatusBackground();
		} else {
			drawCurtain(500, 0, 0, 2, false);
		}

		// set the values for acr_bgMenu* to make them for use in next calls of this func
		if (acr_bgMenu != acr_lastMenuDepth) {
			acr_bgMenuDepth=acr_lastMenuDepth;
			acr_curtainTime = 1000;
			acr_lastCurtain1 = targetCurtainX;
			acr_lastCurtain2 = targetCurtainSpace;
			acr_lastMenuDepth = acr_bgMenu;
		}
		// Switches the drawn background at the halfway point, when the gap is closed.
		if (acr_curtainTime < 500 && acr_bgMenu!=0) {
			acr_bgMenuDepth=acr_bgMenu;
		}

		if (curtainSpace != 255) {
			drawCurtain(450 - curtainSpace, curtainSpace * 2, 0, 1, false);
		}
		drawCurtain(700 - curtainX, 0, curtainX, 0, false);
		if ((p_em_menuStack[p_em_stackPos] == 0) && !p_em_confirming) {
			gfx_drawImage(26, 120, 4, 17, 0);
			
		} else if ((p_em_currentMenuTopic != -1) && !p_em_confirming) {
			em_drawTopic();
		}

		int yhi = 4 + ((p_em_currentMenuType != 1) ? 72 : (8+gfx_getFontHeight(0)));
		// Cursor arrows only when the cursor lies below the header.
		if (yhi < (p_em_cursorY+gfx_getFontHeight(1024))) {
			gfx_drawImage(30,7,p_em_cursorY+(gfx_getFontHeight(1024)>>1), 6,0);
			gfx_drawImage(30,233,p_em_cursorY+(gfx_getFontHeight(1024)>>1), 10,4);
		}
	}

	public static void acr_resetRecordStore() {
		// The store is reset before the cached highscores are dropped and reloaded.
		acr_hs_reset();
		
		highscores = null;
		
		acr_hs_init();
		
		// Prize flags are cleared before game_checkPrizes so the prizes can be earned again.
		gotFirstPrizeAlready = gotSecondPrizeAlready = gotThirdPrizeAlready = false;
		for (int i = 3; i < 92; i++) {
			p_options[i] = 0;
		}
		
		currentMission = currentStage = currentArena = 0;
		game_checkPrizes();
		em_pushMenu(14);
	}

	public MrGame () {
		super(false);
	}

	/**
	 * The thread is created here but not started.
	 */
	public MrGame (S j2mestart) {
		super(false);
		p_start = j2mestart;
		p_mrgame = this;
		
		setFullScreenMode(true);

		p_thread = new Thread (this);
	}
}
