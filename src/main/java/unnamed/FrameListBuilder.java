package unnamed;

import java.util.Vector;
import javax.swing.table.DefaultTableModel;

/** Takes a snapshot of a frame table, so a worker reads its rows while the user edits the table. */
class FrameListBuilder {

    /** The rows of the table, each laid out like its columns (TalbeVik.statisticsColumnNames). */
    static Object[][] build(DefaultTableModel table) {
        Object[] rows = table.getDataVector().toArray();
        Object[][] frameList = new Object[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            frameList[i] = ((Vector<?>) rows[i]).toArray();
        }
        return frameList;
    }
}
