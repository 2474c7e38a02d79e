package unnamed;

import java.awt.Cursor;
import talbeVik.TalbeVik;

/** Marks the program busy: the flag and the wait cursor of the main window. */
class BusyIndicator {

    static void setBusy(boolean busy) {
        TalbeVik.busyFlag = busy;
        if (TalbeVik.mainFrame != null) {
            TalbeVik.mainFrame.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        }
    }
}
