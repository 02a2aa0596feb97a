import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
    public static int smoothtime;
    public static int timedelta;

    public static byte[] p_options;
    public static short[] p_indexTable2;

    public static String p_allTexts[] = new String[274];

    public static Graphics p_activeGraphics;

    public static boolean p_batterySaving;
    public static boolean p_em_gotoGame;

    public static int[] p_em_menuStack = new int[9];

    public static int p_em_stackPos;

    public static int p_em_currentMenuPointer;

    public static int p_em_currentMenuType;

    public static int tb_lScrollLine;
    public static int p_tbTextX, p_tbTextY;

    public static int p_tbFont;

    public static int p_tbCurrentLine;

    public static int[] sinTbl;

    public static int cameraX, cameraY;

    public static int gameRetry;

    public static int starStatusStarTime;

    public static int[] levelData;

    public static boolean menuReturnToMissionSelection;
    public static boolean increasedStarStatus;
    public static int currentArena, currentStage, currentMission;
    public static int blinkMissionStarBefore, blinkMissionStarTimer;
    public static boolean everyMissionCompleted;
    public static boolean everyMissionCompletedWithAGoldStar, everyHiScore;
    public static boolean gotFirstPrizeAlready, gotSecondPrizeAlready, gotThirdPrizeAlready;
    public static boolean fastforwardingMenusSoDontPlaySound;

    // cheat keys
    public static int cheatKeyCounter;

    public static boolean cheat_allLevelsUnlocked;

    public static boolean menuInitFirstTime;

    public static int starStatusGoldStars, starStatusSilverStars, starStatusTime;

    public static int acr_lastCurtain1;
    public static int acr_lastCurtain2;
    public static int acr_lastMenuDepth;
    public static int acr_curtainTime;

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
            int modTime = 22000;
            int spitFrame = (smoothtime + 100 + row    >> 7) % 6;
            int spatFrame = 3 + (smoothtime + row*2 >> 7) & 3;
            int clapFrame = smoothtime + 200 + row*3 >> 7 & 3;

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
        int rang = times;
        int wt = (t * (180*(rang-1)))/ timeMax + 90;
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
        int h = em_getElementPosition( p_em_menuStack[ p_em_stackPos ], item );

        p_activeGraphics.setColor( 0xffffff );
        if( p_em_currentMenuPointer == h )
        {
            p_activeGraphics.setColor( 16765440 );
        }
        // The value 1 in this table greys the entry, overriding the highlight colour.
        if( p_indexTable2[ 743 + (item*4 + 2) ] == 1 )
        {
            p_activeGraphics.setColor( 3487029 );
        }
        gfx_drawString( 1024, p_allTexts[ 35 + currentArena*6 + h], 120, y, 17 );

        // stars of the missions in this stage
        int starY = y + gfx_getFontHeight( 1024 );
        // levelData holds 108 ints per arena: 6 stages of 18. Within a stage, [1] is the mission
        // count, [2] is the stars needed to open it, and [3+i*3+2] is the score limit of mission
        // i.
        final int modulo = levelData[ currentArena*108 + h*18 + 1 ];
        int blowTimer = 0;
        for( int i0=0;i0 < modulo;i0++ )
        {
            if( p_em_currentMenuPointer == h )
            {
                // Only the selected entry bobs, and each star is 45 degrees further along the sine
                // than the one before.
                blowTimer = -abs(sinTbl[( i0*45 + (smoothtime>>2)) % 360 ])*18>>17;
            }

            // The row is centred on x=120 with 18-pixel spacing. For example, 3 missions start at
            // x=93. p_options holds one byte per mission from index 3: 30 per arena, 5 per stage.
            gfx_drawImage( 44 + p_options[3 + currentArena*6*5 + h*5 + i0],
                120 - (modulo*sizeMax >> 1) + i0*sizeMax, starY + blowTimer, 20, 0 );

            if( acr_hs_getScore( currentArena, h, i0 ) > levelData[ currentArena*108 + h*18 + 3 + i0*3 + 2 ] )
            {
                gfx_drawImage( 50, 120 - (modulo*sizeMax >> 1) + i0*sizeMax, starY + 6, 20, 0 );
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
}
