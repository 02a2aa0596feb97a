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
        Host.await("the camel's flight in the intro", () -> MrGame.introState >= 2);
        Host.keyTo(Host.FIRE, 0);
        assertFalse(MrGame.p_em_introMode);
    }

    @Test
    public void theMainMenuOpensEachSubmenuAndBack() throws Exception {
        Host.toMainMenu("main-menu");
        int[] submenus = {5, 4, 1, 3, 15};
        for (int i = 0; i < submenus.length; i++) {
            assertEquals(i, MrGame.p_em_currentMenuPointer);
            Host.keyTo(Host.FIRE, submenus[i]);
            Host.keyTo(Host.SOFT_LEFT, 0);
            Host.key(Host.DOWN);
            int next = i + 1;
            Host.await("the pointer on entry " + next, () -> MrGame.p_em_currentMenuPointer == next);
        }
    }
}
