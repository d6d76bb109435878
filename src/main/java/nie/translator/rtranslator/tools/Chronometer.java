/*
 * Measures wall-clock time between start and stop with System.currentTimeMillis, returning it in
 * seconds or milliseconds.
 */
package nie.translator.rtranslator.tools;

public class Chronometer {
    private long startTime;
    public static final int SECONDS = 0;
    public static final int MILLI_SECONDS = 1;
    public void start() {
        startTime = System.currentTimeMillis();
    }
    public float stop(int timeFormat) {
        int divider;
        switch (timeFormat) {
            case SECONDS:
                divider = 1000;
                break;
            case MILLI_SECONDS:
                divider = 1;
                break;
            default:
                divider = 0;
        }
        // The long division runs before conversion to float, so 1500 ms in SECONDS returns 1.0.
        return (System.currentTimeMillis() - startTime) / divider;
    }
}
