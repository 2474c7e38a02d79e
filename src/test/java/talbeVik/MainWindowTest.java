/*
 * Starts the program through AppFixture and checks the main window it opens: the title, the frame
 * table bound to the shared frame list, the fonts, the icon and the startup line in the status
 * log. It also checks that added files become table rows that the remove button takes out again.
 * Both tests work on the running program, so each keeps its changes relative to the rows already
 * there.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import unnamed.CalibrationRegistry;

class MainWindowTest {

    @Test
    void startOpensTheMainWindowWithTableLogAndFonts() throws Exception {
        AppFixture.start();
        assertTrue(TalbeVik.mainFrame.isVisible());
        assertEquals("TalbeVik", TalbeVik.mainFrame.getTitle());
        assertSame(CalibrationRegistry.frameListSource, TalbeVik.frameTable.getModel());
        assertEquals(TalbeVik.statisticsColumnNames.length, TalbeVik.frameTable.getColumnCount());
        assertEquals("Ubuntu Mono", TalbeVik.titleFont.getFamily());
        assertEquals(14.0F, TalbeVik.tooltipFont.getSize2D());
        assertNotNull(TalbeVik.logoIcon.getImage());
        assertTrue(AppFixture.log().contains("TalbeVik started"));
    }

    @Test
    void addedFilesBecomeRowsOfTheChosenType() throws Exception {
        AppFixture.start();
        // The frame list outlives each test, so the new rows are counted from this starting size.
        int before = CalibrationRegistry.frameListSource.getRowCount();
        File a = File.createTempFile("light-a", ".tif"), b = File.createTempFile("light-b", ".tif");
        EventQueueRun.run(() -> TalbeVik.addFrames(new File[] {a, b}, "light"));
        assertEquals(before + 2, CalibrationRegistry.frameListSource.getRowCount());
        // Row before + 1 is the second file b: column 1 holds the chosen frame type and column 2
        // the file itself.
        assertEquals("light", CalibrationRegistry.frameListSource.getValueAt(before + 1, 1));
        assertEquals(b, CalibrationRegistry.frameListSource.getValueAt(before + 1, 2));
        EventQueueRun.run(() -> {
            // Selecting rows before to before + 1 covers both new rows, so one click removes the
            // pair and the count returns to its starting value.
            TalbeVik.frameTable.setRowSelectionInterval(before, before + 1);
            TalbeVik.removeFileButton.doClick();
        });
        assertEquals(before, CalibrationRegistry.frameListSource.getRowCount());
    }

    /** Runs a piece of the test on the event thread. */
    static class EventQueueRun {
        /**
         * invokeAndWait blocks until r has run on the event thread, so the assertions after it see
         * its changes.
         */
        static void run(Runnable r) throws Exception {
            java.awt.EventQueue.invokeAndWait(r);
        }
    }
}
