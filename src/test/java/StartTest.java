/*
 * Starts the program with "start", waits until MrGame is the current display and its confirming
 * flag is set, then checks its thread is alive.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Fresh.class)
public class StartTest {
    @Test
    public void startsMrGameOnTheScreenWithItsThreadRunning() throws Exception {
        Host.start("start");
        Host.await("MrGame on the screen", () -> MrGame.p_mrgame != null && S.p_display.getCurrent() == MrGame.p_mrgame);
        Host.await("the sound question", () -> MrGame.p_em_confirming);
        assertTrue(MrGame.p_thread.isAlive());
    }
}
