/*
 * Plays missions end to end through Host: each test boots S, optionally with stored stars, goes
 * into a mission, drives aiming, firing and the screens after a shot by key presses, then checks
 * MrGame's statics and the record stores. Play moves through numbered game states that Host and
 * the tests await: 10 while aiming, 11 while looking around, 12 in flight and 20 at the debrief,
 * among others reached by particular shots. Stars live in the options at 3 + arena * 30 + stage *
 * 5 + mission, high scores in "tchs" as one int per mission in the same order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The play jobs, each from the start, through S and key presses. The first stage of the circus
 * (0, 0) is the tutorial; stage 2 (0, 1) a standard mission, open with two stars, whose second
 * mission has no rocket. On the stage,
 * the default shot takes the item and lands on the target, a full-force one hits the wall and
 * lands on the target, a flat one falls into the gap and one straight up lands back hard.
 */
@RunWith(Fresh.class)
public class PlayTest {
    /**
     * Index 3, mission (0, 0, 0), holds 2 stars; Host.options also leaves vibration on at index 1.
     */
    static final byte[] STAGE_2_OPEN = Host.options(0, 0, 0, 2);

    @Test
    public void aMissionFliesOverThenAimsFiresAndWins() throws Exception {
        Host.toGame("play", STAGE_2_OPEN, 0, 1, 0);
        assertTrue(MrGame.gameShowLevel);
        Host.toAiming();
        // One degree left and back restores the default angle, each tap moving camelShootAngle by
        // 256; holding UP for 1.5 seconds brings the force to 10240.
        Host.turn(1);
        Host.turn(-1);
        Host.hold(Host.UP, 1500);
        assertEquals(10240, MrGame.camelShootForce);
        Host.fire();
        Host.awaitState(20, 20);
        assertTrue(MrGame.debriefVisible);
        // Index 3 + 5 is mission (0, 1, 0), which this full-force shot wins with one star.
        assertEquals(1, MrGame.p_options[3 + 5]);
    }

    @Test
    public void theRightSoftKeyLooksAroundAndBack() throws Exception {
        Host.toMission("look", STAGE_2_OPEN, 0, 1, 0);
        // SOFT_RIGHT toggles between aiming (10) and looking around (11); in the latter RIGHT
        // raises cameraTargetX.
        Host.key(Host.SOFT_RIGHT);
        Host.awaitState(11, 5);
        int before = MrGame.cameraTargetX;
        Host.hold(Host.RIGHT, 300);
        assertTrue(MrGame.cameraTargetX > before);
        Host.key(Host.SOFT_RIGHT);
        Host.awaitState(10, 5);
    }

    @Test
    public void theBoostHintWaitsForItsKeyAndTheRocketFires() throws Exception {
        // With no stored options this is the tutorial's first mission; the default shot reaches
        // state 27 with a rocket charge, and UP spends it once, turning camelShootAngle to 180
        // degrees, 180 * 256 = 46080 in its units.
        Host.toMission("boost", null, 0, 0, 0);
        Host.fire();
        Host.awaitState(27, 20);
        assertTrue(MrGame.physics_rocketSpeed > 0);
        Host.key(Host.UP);
        Host.await("the rocket", () -> MrGame.physics_rocketTimesUsed == 1);
        assertEquals(180 * 256, MrGame.camelShootAngle);
        Host.awaitState(20, 20);
    }

    @Test
    public void theHudShowsChargeItemsScoreAndTime() throws Exception {
        Host.toMission("hud", STAGE_2_OPEN, 0, 1, 0);
        // The limit reads 800 before the shot and less during the flight, so it counts down while
        // playing.
        assertEquals(20 * 40, MrGame.mission_timeLimit);
        Host.fire();
        // camelVariables[12] counts items taken, 1 after the default shot; hudScore counts up to
        // 250, and the charge bar has caught up when lastRocketSpeed equals the physics value.
        Host.await("the item", () -> MrGame.camelVariables[12] == 1);
        Host.await("the score counted up", () -> MrGame.hudScore == 250);
        Host.await("a charge on the bar", () -> MrGame.physics_rocketSpeed > 0
                && MrGame.lastRocketSpeed == MrGame.physics_rocketSpeed);
        assertTrue(MrGame.mission_timeLimit < 20 * 40);
    }

    @Test
    public void thePresenterPagesAndCloses() throws Exception {
        Host.toGame("presenter", null, 0, 0, 0);
        assertTrue(MrGame.commentaryVisible);
        // The tutorial's opening commentary has two pages; p_tbCurrentLine is the first line
        // shown, so the second page starts at tb_maxLines. DOWN and UP page both ways, FIRE pages
        // forward and closes the commentary on the last page.
        assertEquals(2, MrGame.tb_numPages);
        Host.key(Host.DOWN);
        Host.await("the second page", () -> MrGame.p_tbCurrentLine == MrGame.tb_maxLines);
        Host.key(Host.UP);
        Host.await("the first page", () -> MrGame.p_tbCurrentLine == 0);
        Host.key(Host.FIRE);
        Host.await("the second page", () -> MrGame.p_tbCurrentLine == MrGame.tb_maxLines);
        Host.key(Host.FIRE);
        Host.await("the commentary closed", () -> !MrGame.commentaryVisible);
    }

    @Test
    public void theInGameMenuContinuesRestartsAndExitsToMissionSelect() throws Exception {
        Host.toMission("pause", STAGE_2_OPEN, 0, 1, 0);
        // The left soft key puts menu 2, the in-game menu, on top and hides the game; FIRE on its
        // first entry continues.
        Host.keyTo(Host.SOFT_LEFT, 2);
        assertFalse(MrGame.p_gameDisplay);
        Host.key(Host.FIRE);
        Host.await("the game", () -> MrGame.p_gameDisplay);

        // pauseApp from the emulator opens the same menu and sets p_paused; startApp only clears
        // p_paused, and the menu stays up for the steps below.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Host.await("the in-game menu", () -> !MrGame.p_gameDisplay && Host.menu() == 2 && MrGame.p_paused);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Host.await("the game running", () -> !MrGame.p_paused);
        Host.nextFrame();

        // Entry 1 restarts the mission with its flyover; entry 4 leaves for mission select, menu
        // 10.
        Host.down(1);
        Host.key(Host.FIRE);
        Host.await("the mission restarted", () -> MrGame.p_gameDisplay && MrGame.gameShowLevel);
        Host.nextFrame();
        Host.keyTo(Host.SOFT_LEFT, 2);
        Host.down(4);
        Host.key(Host.FIRE);
        Host.await("mission select", () -> !MrGame.p_inGame && Host.menu() == 10);
    }

    @Test
    public void aCamelThatFallsOutFailsAndIsRetried() throws Exception {
        Host.toMission("fall", STAGE_2_OPEN, 0, 1, 0);
        // Turning 45 degrees right gives the flat shot: state 21 with commentary, FIRE to 22, FIRE
        // again back to aiming with gameRetry at 1 and no second flyover.
        Host.turn(-45);
        Host.fire();
        Host.awaitState(21, 20);
        assertTrue(MrGame.commentaryVisible);
        Host.key(Host.FIRE);
        Host.awaitState(22, 5);
        Host.key(Host.FIRE);
        Host.awaitState(10, 5);
        assertEquals(1, MrGame.gameRetry);
        assertFalse(MrGame.gameShowLevel);
    }

    @Test
    public void timeRunsOutWhileTheCamelSitsOnACharge() throws Exception {
        Host.toMission("time", STAGE_2_OPEN, 0, 1, 0);
        // Turned 45 degrees left at full force; from state 28 FIRE leads to 22, where the left
        // soft key leaves for mission select.
        Host.turn(45);
        Host.hold(Host.UP, 1500);
        Host.fire();
        Host.awaitState(28, 30);
        Host.key(Host.FIRE);
        Host.awaitState(22, 5);
        Host.key(Host.SOFT_LEFT);
        Host.await("mission select", () -> !MrGame.p_inGame && Host.menu() == 10);
    }

    @Test
    public void abortingAShotAsksAndRetries() throws Exception {
        Host.toMission("abort", STAGE_2_OPEN, 0, 1, 0);
        Host.fire();
        // SOFT_RIGHT in flight asks to abort in state 26: the left soft key answers no and the
        // flight goes on, FIRE answers yes and the shot is retried from aiming.
        Host.key(Host.SOFT_RIGHT);
        Host.awaitState(26, 5);
        Host.key(Host.SOFT_LEFT);
        Host.awaitState(12, 5);
        Host.key(Host.SOFT_RIGHT);
        Host.awaitState(26, 5);
        Host.key(Host.FIRE);
        Host.awaitState(10, 5);
        assertEquals(1, MrGame.gameRetry);
    }

    @Test
    public void theDebriefCountsTheStarsBonusesHighScoreAndTheUnlock() throws Exception {
        Host.toMission("debrief", null, 0, 0, 0);
        Host.fire();
        Host.awaitState(27, 20);
        Host.key(Host.UP);
        Host.awaitState(20, 20);
        // After the count-up the debrief shows two stars, a new high score and screen 8, and
        // debriefVar has ended equal to the score it counts toward.
        Host.await("the count-up", () -> MrGame.debriefEnd);
        assertEquals(2, MrGame.debriefStar);
        assertTrue(MrGame.debriefNewHighScore);
        assertEquals(8, MrGame.debriefScreen);
        assertEquals(MrGame.camelVariables[10], MrGame.debriefScore);
        assertEquals(MrGame.debriefScore, MrGame.debriefVar);
        // FIRE moves to screen 9, the unlock notice, and FIRE again to mission select, with the
        // two stars saved at index 3.
        Host.key(Host.FIRE);
        Host.await("the unlock notice", () -> MrGame.debriefScreen == 9);
        Host.key(Host.FIRE);
        Host.await("mission select", () -> !MrGame.p_inGame && Host.menu() == 10);
        assertEquals(2, MrGame.p_options[3]);
        assertEquals(0, MrGame.p_indexTable2[743 + 25 * 4 + 2]);
    }

    @Test
    public void aSilverRunGetsOneStarAndNoItemBonus() throws Exception {
        Host.toMission("silver", STAGE_2_OPEN, 0, 1, 0);
        // Full force without the item: one star, and camelVariables[12] stays 0.
        Host.hold(Host.UP, 1500);
        Host.fire();
        Host.awaitState(20, 20);
        Host.await("the count-up", () -> MrGame.debriefEnd);
        assertEquals(1, MrGame.debriefStar);
        assertEquals(0, MrGame.camelVariables[12]);
        assertEquals(1, MrGame.p_options[3 + 5]);
        assertEquals(MrGame.camelVariables[10], MrGame.debriefScore);
    }

    @Test
    public void highScoresAreSavedAndShownAfterARestart() throws Exception {
        Host.toMission("scores", STAGE_2_OPEN, 0, 1, 0);
        Host.fire();
        Host.awaitState(20, 20);
        int score = MrGame.camelVariables[10];
        assertTrue(score > 1000);
        // Byte offset 4 * 5 is int 5, mission (0, 1, 0), right after the five ints of stage 0; the
        // same score is read back after a restart.
        assertEquals(score, java.nio.ByteBuffer.wrap(Host.record("tchs")).getInt(4 * 5));
        Host.quit();
        Host.toMainMenu("scores");
        assertEquals(score, MrGame.acr_hs_getScore(0, 1, 0));
    }

    @Test
    public void aStageOpensAtItsStarsAndItsArenaWithIt() throws Exception {
        // Two stars on every mission of stages 0 and 1 but (0, 1, 0), and on (0, 2, 0) and (0, 2,
        // 1); winning (0, 1, 0) completes stage 1, and arena 1 is still closed before the shot.
        byte[] stars = Host.options(0, 0, 0, 2, 0, 0, 1, 2, 0, 0, 2, 2, 0, 0, 3, 2, 0, 0, 4, 2,
                0, 1, 1, 2, 0, 1, 2, 2, 0, 1, 3, 2, 0, 1, 4, 2, 0, 2, 0, 2, 0, 2, 1, 2);
        Host.toMission("unlock", stars, 0, 1, 0);
        assertFalse(MrGame.acr_isArenaOpen(1));
        Host.fire();
        Host.awaitState(20, 20);
        Host.await("the count-up", () -> MrGame.debriefEnd);
        assertTrue(MrGame.debriefSomethingOpened);
        Host.key(Host.FIRE);
        Host.await("the unlock notice", () -> MrGame.debriefScreen == 9);
        // Every mission of the stage done: back on the stage list, at the next stage.
        Host.key(Host.FIRE);
        Host.await("the stage list", () -> !MrGame.p_inGame && Host.menu() == 7);
        Host.nextFrame();
        // The pointer lands on entry 2, the stage after the one just completed.
        assertEquals(2, MrGame.p_em_currentMenuPointer);
        Host.keyTo(Host.SOFT_LEFT, 6);
        assertEquals(0, MrGame.p_indexTable2[743 + 22 * 4 + 2]);
        assertEquals(1, MrGame.p_indexTable2[743 + 23 * 4 + 2]);
        // Arena 1 now opens, as menu 8, 7 plus its number.
        Host.down(1);
        Host.keyTo(Host.FIRE, 8);
        assertEquals(0, MrGame.p_indexTable2[743 + 24 * 4 + 2]);
        assertEquals(1, MrGame.p_indexTable2[743 + 25 * 4 + 2]);
    }

    @Test
    public void eachPrizeIsOfferedWhenFirstEarned() throws Exception {
        Host.toMainMenu("prizes");
        Host.quit();
        // Every mission but (0, 0, 0) already has two stars and a 2000 high score, while (0, 0, 0)
        // has 1000 and no stars, so the cheat's win on it completes the set.
        Host.setRecord("tchs", Host.scores(2000, 0, 0, 0, 1000));
        Host.toGame("prizes", Host.allStars(2, 0, 0, 0, 0), 0, 0, 0);
        Host.closeCommentary();
        Host.awaitState(11, 5);
        // In the tutorial the commentary gives way to state 11, where the cheat wins outright; two
        // FIRE presses from the debrief lead to menu 18, the credits, and the left soft key backs
        // out through 17 and 16.
        for (int key : lookAroundCheat()) {
            Host.key(key);
        }
        Host.awaitState(20, 5);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.await("the third prize: the credits", () -> Host.menu() == 18 && MrGame.creditsState == 0);
        Host.nextFrame();
        Host.keyTo(Host.SOFT_LEFT, 17);
        Host.keyTo(Host.SOFT_LEFT, 16);
        assertTrue(MrGame.gotFirstPrizeAlready && MrGame.gotSecondPrizeAlready && MrGame.gotThirdPrizeAlready);
    }

    @Test
    public void theCreditsPlayThenLeave() throws Exception {
        Host.toMainMenu("credits");
        Host.quit();
        // One star on every mission is stored before the credits are opened from entry 2 of menu
        // 15, as menu 18.
        Host.setRecord("ropt", Host.allStars(1));
        Host.toMainMenu("credits");
        Host.down(4);
        Host.keyTo(Host.FIRE, 15);
        Host.down(2);
        Host.keyTo(Host.FIRE, 18);
        // creditsState goes from 0 to 1 for the second screen, FIRE takes it to 99, and leaving
        // sets it to -1.
        Host.await("the second credits screen", () -> MrGame.creditsState == 1);
        Host.key(Host.FIRE);
        Host.await("the end of the credits", () -> MrGame.creditsState == 99);
        Host.keyTo(Host.SOFT_LEFT, 15);
        assertEquals(-1, MrGame.creditsState);
    }

    @Test
    public void aHardImpactVibratesWhenVibrationIsOn() throws Exception {
        List<Integer> vibrations = hardLanding("vibrate", STAGE_2_OPEN);
        assertTrue(vibrations.contains(300));
        assertTrue(vibrations.contains(160));
    }

    @Test
    public void nothingVibratesWhenVibrationIsOff() throws Exception {
        byte[] options = Host.options(0, 0, 0, 2);
        // Index 1 set to 0 turns vibration off, and then no vibrate call is recorded at all.
        options[1] = 0;
        assertTrue(hardLanding("no-vibrate", options).isEmpty());
    }

    /** Shoots straight up at full force, which lands back hard, and returns the vibrations. */
    static List<Integer> hardLanding(String id, byte[] options) throws Exception {
        Host.toMission(id, options, 0, 1, 0);
        // The proxy is installed after the mission is reached, so only vibrations from the shot on
        // are recorded; the wait ends when camelVariables[10] reads 100.
        List<Integer> vibrations = Host.recordVibrations();
        Host.turn(45);
        Host.hold(Host.UP, 1500);
        Host.fire();
        Host.await("the hard impact", () -> MrGame.camelVariables[10] == 100);
        return vibrations;
    }

    @Test
    public void theStarStatusCheatOpensEveryStage() throws Exception {
        Host.toMainMenu("cheat-stages");
        Host.keyTo(Host.FIRE, 5);
        // Typed on the star status screen, menu 5, these digit keys set cheat_allLevelsUnlocked
        // with no stars stored; arena 2 then opens as menu 9.
        for (int key : new int[] {'2', '3', '8', '4', '3', '7'}) {
            Host.key(key);
        }
        Host.await("every stage open", () -> MrGame.cheat_allLevelsUnlocked);
        Host.keyTo(Host.FIRE, 6);
        assertEquals(0, MrGame.p_indexTable2[743 + 23 * 4 + 2]);
        Host.down(2);
        Host.keyTo(Host.FIRE, 9);
        assertEquals(0, MrGame.p_indexTable2[743 + 28 * 4 + 2]);
    }

    @Test
    public void theLookAroundCheatWins() throws Exception {
        Host.toGame("cheat-win", null, 0, 0, 0);
        Host.closeCommentary();
        Host.awaitState(11, 5);
        // With x and y differing, the checks below would also catch the two coordinates trading
        // places.
        int x = MrGame.cameraTargetX, y = MrGame.cameraTargetY;
        assertNotEquals(x, y);
        int[] keys = lookAroundCheat();
        // The first seven keys give star 1 and leave the camera where it was; the eighth gives
        // star 2, the ninth the win, with a high score of 1001, one above the 1000 an unplayed
        // mission reads.
        for (int i = 0; i < 7; i++) {
            Host.key(keys[i]);
        }
        Host.await("star 1", () -> MrGame.p_options[3] == 1);
        assertEquals(x, MrGame.cameraTargetX);
        assertEquals(y, MrGame.cameraTargetY);
        Host.key(keys[7]);
        Host.await("star 2", () -> MrGame.p_options[3] == 2);
        Host.key(keys[8]);
        Host.awaitState(20, 5);
        assertEquals(1001, MrGame.acr_hs_getScore(0, 0, 0));
    }

    @Test
    public void aCamelThatStopsOffTheTargetShootsAgainFromThere() throws Exception {
        // Mission (0, 1, 1) starts with scriptEnabledKeys at 15; after a shot turned 40 degrees
        // left, aiming resumes with the cannon moved to camelVariables[0].
        Host.toMission("again", STAGE_2_OPEN, 0, 1, 1);
        assertEquals(15, MrGame.scriptEnabledKeys);
        int start = MrGame.cannon_posX;
        Host.turn(40);
        Host.fire();
        Host.awaitState(10, 20);
        assertNotEquals(start, MrGame.cannon_posX);
        assertEquals(MrGame.camelVariables[0], MrGame.cannon_posX);
    }

    /** * * # * # # # # #, looking around: star 1, star 2, then a point more and the win. */
    static int[] lookAroundCheat() {
        // One array serves both cheat tests: the prize test sends all nine keys, the win test
        // counts them out as seven, one and one.
        return new int[] {Host.STAR, Host.STAR, Host.POUND, Host.STAR, Host.POUND, Host.POUND, Host.POUND,
                Host.POUND, Host.POUND};
    }
}
