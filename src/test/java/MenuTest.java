/*
 * Checks the menus end to end: each test boots the MIDlet S in MicroEmulator through Host, in a
 * class loader of its own from the Fresh runner, steers it with key presses and reads the result
 * from MrGame's statics and the record stores. Tests that need stored progress boot once, quit,
 * write "ropt" or "tchs" with Host.setRecord and boot again under the same id, so the second start
 * reads the records. Menus are compared by number, as Host.menu() reads the top of the menu stack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The menu jobs, each from the start, through S and key presses. */
@RunWith(Fresh.class)
public class MenuTest {
    @Test
    public void yesToTheSoundQuestionTurnsSoundOn() throws Exception {
        Host.startAndAnswerSound("sound-yes", true);
        // Index 0 of the options holds the sound setting: 1 after yes here, 0 after no in the next
        // test.
        assertEquals(1, MrGame.p_options[0]);
    }

    @Test
    public void noToTheSoundQuestionLeavesSoundOff() throws Exception {
        Host.startAndAnswerSound("sound-no", false);
        assertEquals(0, MrGame.p_options[0]);
    }

    @Test
    public void theIntroPlaysAndAKeyLeavesIt() throws Exception {
        Host.startAndAnswerSound("intro", false);
        // Waiting for introState to reach 2 makes FIRE land while the intro is already playing;
        // the key then puts menu 0, the main menu, on top, and introStarTips reads null.
        Host.await("the camel's flight in the intro", () -> MrGame.introState >= 2);
        Host.keyTo(Host.FIRE, 0);
        assertFalse(MrGame.p_em_introMode);
        assertNull(MrGame.introStarTips);
    }

    @Test
    public void theMainMenuOpensEachSubmenuAndBack() throws Exception {
        Host.toMainMenu("main-menu");
        // Main menu entries 0 to 4 open these menus in order; the left soft key returns to menu 0
        // with the pointer still on the entry that was opened.
        int[] submenus = {5, 4, 1, 3, 15};
        for (int i = 0; i < submenus.length; i++) {
            Host.down(i);
            Host.keyTo(Host.FIRE, submenus[i]);
            Host.keyTo(Host.SOFT_LEFT, 0);
            assertEquals(i, MrGame.p_em_currentMenuPointer);
        }
    }

    @Test
    public void optionsAreSavedAtOnceAndReadBackAtTheNextStart() throws Exception {
        Host.toMainMenu("options");
        Host.down(1);
        // Entry 1 opens menu 4, whose entry 0 toggles sound from the 0 the startup answer left to
        // 1, and whose entry 1 toggles vibration from its default 1 to 0.
        Host.keyTo(Host.FIRE, 4);
        Host.key(Host.FIRE);
        Host.await("sound on", () -> MrGame.p_options[0] == 1);
        Host.down(1);
        Host.key(Host.FIRE);
        Host.await("vibration off", () -> MrGame.p_options[1] == 0);
        // The record is read before any quit, so each toggle was written to "ropt" as it happened;
        // the restart then reads vibration off back from it.
        byte[] saved = Host.record("ropt");
        assertEquals(1, saved[0]);
        assertEquals(0, saved[1]);

        Host.quit();
        Host.toMainMenu("options");
        assertEquals(0, MrGame.p_options[1]);
    }

    @Test
    public void theHelpTextScrolls() throws Exception {
        Host.toMainMenu("help");
        Host.down(2);
        // Entry 2 opens menu 1, the help text; DOWN moves its current line off 0 and UP brings it
        // back to 0.
        Host.keyTo(Host.FIRE, 1);
        assertTrue(MrGame.tb_lScrollLine > 0);
        Host.key(Host.DOWN);
        Host.await("the text scrolled down", () -> MrGame.p_em_textboxCurrentLine > 0);
        Host.key(Host.UP);
        Host.await("the text scrolled back", () -> MrGame.p_em_textboxCurrentLine == 0);
    }

    @Test
    public void theStarStatusScreenCountsTheStarsAndLeadsToTheArenas() throws Exception {
        Host.toMainMenu("star-status");
        Host.quit();
        // Mission (0, 0, 0) at 2 stars and (0, 0, 1) at 1 star, so the screen counts one gold and
        // one silver star.
        Host.setRecord("ropt", Host.options(0, 0, 0, 2, 0, 0, 1, 1));
        Host.toMainMenu("star-status");
        Host.keyTo(Host.FIRE, 5);
        assertEquals(1, MrGame.starStatusGoldStars);
        assertEquals(1, MrGame.starStatusSilverStars);
        // starStatusTime is awaited past 3000 before FIRE moves on to menu 6, and the left soft
        // key returns to menu 5.
        Host.await("the stars counted up", () -> MrGame.starStatusTime > 3000);
        Host.keyTo(Host.FIRE, 6);
        Host.keyTo(Host.SOFT_LEFT, 5);
    }

    @Test
    public void lockedArenasAndStagesAreSkippedAndOpenOnesOpen() throws Exception {
        Host.toMainMenu("select");
        Host.quit();
        Host.setRecord("ropt", Host.options(0, 0, 0, 2));
        Host.toMainMenu("select");
        Host.keyTo(Host.FIRE, 5);
        Host.keyTo(Host.FIRE, 6);
        // Zoo and ghost house are locked: down wraps back to the circus.
        Host.key(Host.DOWN);
        // The arena's menu is 7 plus its number, so arena 0 opens menu 7.
        Host.keyTo(Host.FIRE, 7);
        assertEquals(0, MrGame.currentArena);
        // Two stars open stage 2 and no more: down goes to it, then wraps to stage 1.
        Host.down(1);
        Host.key(Host.DOWN);
        Host.await("the first stage", () -> MrGame.p_em_currentMenuPointer == 0);
        Host.down(1);
        Host.keyTo(Host.FIRE, 10);
        assertEquals(1, MrGame.currentStage);
    }

    @Test
    public void missionSelectBrowsesTheMissionsAndStartsOne() throws Exception {
        Host.toMainMenu("missions");
        // With no stored options, FIRE on the first entry of each list leads straight to mission
        // select, menu 10.
        Host.keyTo(Host.FIRE, 5);
        Host.keyTo(Host.FIRE, 6);
        Host.keyTo(Host.FIRE, 7);
        Host.keyTo(Host.FIRE, 10);
        Host.key(Host.RIGHT);
        Host.await("mission 2", () -> MrGame.currentMission == 1);
        // LEFT from mission 0 wraps to mission 4, the last.
        Host.key(Host.LEFT);
        Host.key(Host.LEFT);
        Host.await("the last mission", () -> MrGame.currentMission == 4);
        // With no "tchs" record a mission's high score reads 1000, as the reset test also shows.
        assertEquals(1000, MrGame.acr_hs_getScore(0, 0, 4));
        Host.key(Host.FIRE);
        Host.await("the game", () -> MrGame.p_gameDisplay && MrGame.p_inGame);
        assertEquals(4, MrGame.currentMission);
    }

    @Test
    public void resetProgressAsksFirstThenErasesHighScoresAndStars() throws Exception {
        Host.toMainMenu("reset");
        Host.quit();
        Host.setRecord("ropt", Host.options(0, 0, 0, 2, 0, 0, 1, 1));
        // 320 zero bytes: 4 for each of the 80 missions.
        Host.setRecord("tchs", new byte[4 * 80]);
        Host.toMainMenu("reset");
        Host.down(1);
        Host.keyTo(Host.FIRE, 4);
        // Entry 2 of menu 4 asks confirmation element 32 before anything is erased; FIRE confirms
        // and leaves menu 14 on top, with the record gone and the score back at 1000.
        Host.down(2);
        Host.key(Host.FIRE);
        Host.await("the confirmation", () -> MrGame.p_em_confirming && MrGame.p_em_confirmElement == 32);
        Host.keyTo(Host.FIRE, 14);
        assertNull(Host.record("tchs"));
        assertEquals(0, MrGame.acr_getNumberOfStars());
        assertEquals(1000, MrGame.acr_hs_getScore(0, 0, 0));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidletAndSavesTheOptions() throws Exception {
        Host.toMainMenu("exit");
        Thread game = MrGame.p_thread;
        // The left soft key on the main menu asks confirmation element 5; FIRE on it ends the game
        // thread, joined for up to 10 seconds.
        Host.key(Host.SOFT_LEFT);
        Host.await("the confirmation", () -> MrGame.p_em_confirming && MrGame.p_em_confirmElement == 5);
        Host.key(Host.FIRE);
        game.join(10000);
        assertFalse(game.isAlive());
        assertArrayEquals(MrGame.p_options, Host.record("ropt"));
        assertNull(MrGame.levelData);
    }

    @Test
    public void noInAConfirmationKeepsTheMenu() throws Exception {
        Host.toMainMenu("exit-no");
        // The left soft key both opens the exit confirmation and answers no in it.
        Host.key(Host.SOFT_LEFT);
        Host.await("the confirmation", () -> MrGame.p_em_confirming);
        Host.key(Host.SOFT_LEFT);
        Host.await("the confirmation closed", () -> !MrGame.p_em_confirming);
        assertTrue(MrGame.p_thread.isAlive());
        assertEquals(0, Host.menu());
    }

    @Test
    public void aShortOptionsRecordGivesTheDefaults() throws Exception {
        Host.toMainMenu("short-options");
        Host.quit();
        // Three bytes, fewer than the 93 the options take, so the game falls back to defaults: a
        // 93-byte array with vibration on and no stars.
        Host.setRecord("ropt", new byte[] {0, 0, 2});
        Host.toMainMenu("short-options");
        assertEquals(93, MrGame.p_options.length);
        assertEquals(1, MrGame.p_options[1]);
        assertEquals(0, MrGame.acr_getNumberOfStars());
    }
}
