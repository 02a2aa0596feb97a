import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Fresh.class)
public class StartTest {
    @Test
    public void startsMrGameOnTheScreenWithItsThreadRunning() throws Exception {
        Host.start("start");
        Host.await("MrGame on the screen", () -> MrGame.p_mrgame != null && S.p_display.getCurrent() == MrGame.p_mrgame);
        assertNotEquals(Thread.State.NEW, MrGame.p_thread.getState());
    }
}
