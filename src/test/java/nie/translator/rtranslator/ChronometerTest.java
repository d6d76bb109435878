/*
 * Checks the stopwatch: after a 1.1 s sleep, stop gives at least 1100 milliseconds, with room up
 * to 5000 for a slow machine.
 */
package nie.translator.rtranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nie.translator.rtranslator.tools.Chronometer;

public class ChronometerTest {
    @Test
    public void measuresWholeMillisecondsAndSeconds() throws Exception {
        Chronometer chronometer = new Chronometer();
        chronometer.start();
        Thread.sleep(1100);
        float millis = chronometer.stop(Chronometer.MILLI_SECONDS);
        assertTrue(millis >= 1100 && millis < 5000);
        // A second stop, asked for seconds, still counts from the same start and must give exactly
        // 1.0 for about 1.1 s, so seconds come back whole.
        assertEquals(1.0f, chronometer.stop(Chronometer.SECONDS), 0f);
    }
}
