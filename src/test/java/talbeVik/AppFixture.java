package talbeVik;

import java.awt.EventQueue;

/** Starts the program once per test run, the way main does, and waits for its window. */
public class AppFixture {

    public static synchronized void start() throws Exception {
        if (TalbeVik.mainFrame == null) {
            EventQueue.invokeAndWait(new Launcher());
        }
        flush();
    }

    /** Waits until the event thread has run what was queued before. */
    public static void flush() throws Exception {
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> { });
    }

    public static String log() throws Exception {
        flush();
        return TalbeVik.statusLog.area.getText();
    }
}
