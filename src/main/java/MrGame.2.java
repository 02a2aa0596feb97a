import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public class MrGame extends GameCanvas implements Runnable {
    public static int p_pngsize;
    public static boolean p_hasalpha;

    public static short[][] p_globalPalettes;

    public static boolean p_gp_loaded = false;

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

    public static byte[] p_pngtable       = new byte[17237];
    public static int  p_pngloader_palindex;
    public static boolean p_pngloader_swapxy;
    public static int  p_pngloader_xres;
    public static int  p_pngloader_yres;

    public static byte[] p_tempimage        = new byte[17237];
    public static int  p_pngloader_flen;
    public static int  p_pngloader_imagedatapos;
    public static int  p_pngloader_spos;

    public static Image[] p_allImages = new Image[517];
    public static int[] p_gfx_typetable_fake = new int[517];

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
        int j, transDups, types;
        int[] tmp = new int[16];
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
                // Only the low four bits count, so there are at most 15 copies, which fits tmp.
                transDups = p_currentFile.readByte() & 0xF;
                if (transDups > 0) {
                    j = 0;
                    while(j < transDups) {
                        types = p_currentFile.readByte();
                        tmp[j] = types;
                        j++;
                    }
                    j = 0;
                    while(j < transDups) {
                        mark = tmp[j];
                        gfx_type = mark;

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

    public static byte   mediasounds[][];
    public static boolean p_soundGroupLoaded[];
    public static Player lastSound;
    public static int    sfx_currentpriority;
    public static int    sfx_currentindex;
    public static PlayerListener p_playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String type, Object infoA) {
            // no-op
        }
    };
    public static boolean p_soundSystemInited = false;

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

    public static void playMediaSound(int i, String type, int loops)
    {
        sfx_stopAll();
        try {
            lastSound = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(mediasounds[i]), type);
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

    public static void playToneSound(int i, int loops)
    {
        sfx_stopAll();
        try {
            lastSound = javax.microedition.media.Manager.createPlayer("device://tone");
            lastSound.realize();
            ToneControl tc = (ToneControl)(lastSound.getControl("ToneControl"));
            tc.setSequence(mediasounds[i]);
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

    public static int frameNum;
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

    public static int p_bgColor;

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

    public static Font hack_font_b1  = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static Font hack_font_b2  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font hack_font_b3  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font hack_font_sm  = Font.getFont(0, 0, Font.SIZE_SMALL);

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

    public static Graphics p_activeGraphics;
    public static Graphics p_fonts_activeGraphics = null;
    public static int      p_fonts_activeFrame = -1;
    public static int      p_fonts_activeFont = -1;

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

    public static int p_clip_x = 0;
    public static int p_clip_y = 0;
    public static int p_clip_width = 240;
    public static int p_clip_height = 299;

    public static byte[] p_options;
    public static byte[] p_indexTable1;
    public static short[] p_indexTable2;
    public static int[] p_indexTable3;
    public static DataInputStream p_currentFile;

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

}
