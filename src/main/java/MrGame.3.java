import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class MrGame extends GameCanvas implements Runnable {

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
		} catch (Exception _ex) {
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
		    byte[] dat2 = stream.toByteArray();
		    // The data is always kept in record 1. The first save adds it and later saves
		    // overwrite it.
		    if(recordBundle.getNumRecords() == 0)
		    	recordBundle.addRecord(dat2, 0, dat2.length);
		    else
		    	recordBundle.setRecord(1, dat2, 0, dat2.length);
		} catch (Exception _ex) {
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
		} catch (Exception _ex) {
			// there was no previously saved recordBundle
		}
	}
		
	public static void p_resetRecordStore() {
		String[] recordList = RecordStore.listRecordStores();
		for (int i = 0; i < recordList.length; i++) {
			try {
				RecordStore.deleteRecordStore(recordList[i]);
			} catch (Exception _ex) {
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
		} catch (Exception ex1)	{ }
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

	public static boolean mrg_isKey(int keyID, int debugKey) {
		if (debugKey < 0x10000)
			return keyID == debugKey;
		for (int i = 0; i < (debugKey >> 16); i++)
			if (p_indexTable2[(debugKey & 0xffff) + i] == keyID)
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

	public static Graphics p_activeGraphics;
	public static boolean repaintScreen;
	public static boolean repaintAll;
	public static boolean p_doPaint = false;
	public static boolean p_paintFinished;
	public static boolean p_gameDisplay;
	public static boolean p_forcedPaint;
	public static boolean p_paused;
	public static MrGame p_mrgame;
	public static int p_lastUserActionTime;
	public static Object p_batterySaver = new Object();
	public static boolean p_em_introMode;
	public static boolean p_em_confirming;

	public static Font hack_font_b1 = Font.getFont(0, 0, 8);
	public static int p_fonts_activeFont = -1;
	
	public static int frameNum = 0;

	public static int smoothtime; 				// A timer counting how much the game has run and
	// smooths inconsistent deltatimes
	public static int gametime;
	public static int timedelta; // Game delta time between frames
	public static boolean cursorBlink;
	public static int p_lastCursorBlink;
	public static boolean gametimePaused;
	public static int p_realtime;
	public static int p_lasttime;
	public static int p_mspf;
	public static int p_starttime; // Time when the process started
	public static int p_timebufferlen;
	public static int p_timebuffer[] = new int[4];

	public static byte[] p_options;
	public static byte[] p_indexTable1;
	public static short[] p_indexTable2;
	public static int[] p_indexTable3;
	public static boolean mainTextLoaded;
	public static boolean p_mainGroupsLoaded;
	public static boolean p_lb_fillScreen;
	public static int p_loadingBoxCounter;
	public static DataInputStream p_currentFile;
	public static String[] p_allTexts = new String[274];
	public static int[] p_keyBuffer = new int[20];
	public static boolean[] p_keys = new boolean[90];
	public static boolean[] p_keyTypeBuffer = new boolean[20];
	public static int p_keyCounter = 0;
	public static boolean p_newKeyEvent;

}
