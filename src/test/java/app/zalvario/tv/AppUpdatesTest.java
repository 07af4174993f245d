package app.zalvario.tv;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The relay's update action, as the app answers it on a machine that cannot reach the notice. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {

    @Test public void checkWithoutReachingTheNoticeAnswersTheErrorState() {
        Map<String, Object> answer = AppUpdates.get(RuntimeEnvironment.getApplication()).answer("check");
        assertEquals("error", answer.get("state"));
        assertEquals(AppUpdates.COULD_NOT, answer.get("error"));
        assertEquals("1.0", answer.get("version"));
        assertEquals("android", answer.get("platform"));
    }
}
