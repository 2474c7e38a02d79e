/*
 * Tests star color calibration on synthetic RGB frames, once through the main window's button and
 * otherwise by opening the tool directly. Frames are 256 by 256 16-bit TIFFs whose stars are
 * scaled per channel by the cast {1.3, 1, 0.7} over different sky levels. The helpers drag
 * selection boxes with synthetic mouse events and press calibrate on the event thread. They then
 * poll until the button is enabled again. The tests read the output area, the log and the frame
 * that ImageViewerDispatcher shows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import talbeVik.AppFixture;
import talbeVik.TalbeVik;

class StarColorCalibrationTest {

    static final int SIZE = 256;

    /**
     * A 16-bit RGB TIFF of Gaussian stars {x, y, peak, sigma} whose red, green and blue carry the
     * gains (each star a little redder or bluer), on a sky {red, green, blue}.
     */
    static File colorField(double[][] stars, double[] gain, double[] sky) throws Exception {
        // Seed 7 fixes the tints. Each star gets about 1 ± 0.02, which scales red by t and blue by
        // 1/t and leaves green as it is, so stars differ slightly in color.
        Random random = new Random(7);
        double[] tint = new double[stars.length];
        for (int i = 0; i < tint.length; i++) {
            tint[i] = 1 + 0.02 * random.nextGaussian();
        }
        double[][][] channels = new double[3][][];
        for (int c = 0; c < 3; c++) {
            double[][] channel = new double[stars.length][];
            for (int i = 0; i < stars.length; i++) {
                double t = c == 0 ? tint[i] : c == 2 ? 1 / tint[i] : 1;
                // Example: a 9000 peak with red gain 1.3 and tint 1 gives a red peak of 9000 × 1.3
                // / 3 = 3900.
                channel[i] = new double[] {stars[i][0], stars[i][1], stars[i][2] * gain[c] * t / 3, stars[i][3]};
            }
            // Each channel gets noise 15 and its own seed, 11, 12 or 13, so the noise differs
            // between channels.
            channels[c] = SyntheticFrames.field(SIZE, SIZE, sky[c], 15, channel, 11 + c);
        }
        File file = Files.createTempFile("color-field", ".tif").toFile();
        file.deleteOnExit();
        return SyntheticFrames.writeTiff(file, channels);
    }

    /**
     * Shared by every test: 40 stars with sigma 1.8 from seed 3.
     */
    static final double[][] STARS = SyntheticFrames.stars(40, SIZE, SIZE, 1.8, 3);

    static final double[] CAST = {1.3, 1, 0.7}, SKY = {300, 200, 400};

    /**
     * Depth-first search in component order; gives the first match, or null when none is found.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a box with the mouse from (x0, y0) to (x1, y1) and presses calibrate; waits until it is done. */
    static void calibrate(JPanel image, AbstractButton calibrate, int[]... boxes) throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (int[] b : boxes) {
                // Button 1 is pressed at the first corner, then dragged and released at the
                // opposite corner, one box per array.
                for (int[] e : new int[][] {{MouseEvent.MOUSE_PRESSED, b[0], b[1]}, {MouseEvent.MOUSE_DRAGGED, b[2], b[3]},
                        {MouseEvent.MOUSE_RELEASED, b[2], b[3]}}) {
                    image.dispatchEvent(new MouseEvent(image, e[0], System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                            e[1], e[2], 1, false, MouseEvent.BUTTON1));
                }
            }
            // Cleared before the click so the assertions see only this run's text.
            StarColorCalibrationTool.outputArea.setText("");
            calibrate.doClick();
        });
        // Polls for up to 120 seconds; the assertion below fails if the button is still disabled
        // then.
        long end = System.currentTimeMillis() + 120000;
        while (!calibrate.isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        AppFixture.flush();
        assertTrue(calibrate.isEnabled(), "calibration done");
    }

    static void calibrate(StarColorCalibrationTool tool, int[]... boxes) throws Exception {
        calibrate(tool.imagePanel, tool.calibrateButton, boxes);
    }

    static StarColorCalibrationTool openTool(File file) throws Exception {
        AppFixture.start();
        // Only slots 1, the image, and 16, the file, are filled in the 42-slot frame array.
        Object[] frame = new Object[42];
        frame[1] = ImageIO.read(file);
        frame[16] = file;
        StarColorCalibrationTool[] tool = new StarColorCalibrationTool[1];
        // The tool is constructed on the event thread and handed out through a one-element array.
        EventQueue.invokeAndWait(() -> tool[0] = new StarColorCalibrationTool(frame));
        return tool[0];
    }

    /** Red / green and blue / green of the stars' light above the sky. */
    static double[] starColor(BufferedImage image) {
        double[] sum = new double[3];
        for (double[] s : STARS) {
            for (int c = 0; c < 3; c++) {
                double sky = image.getRaster().getSampleDouble(2, 2, c);
                for (int y = (int) s[1] - 4; y <= (int) s[1] + 4; y++) {
                    for (int x = (int) s[0] - 4; x <= (int) s[0] + 4; x++) {
                        sum[c] += image.getRaster().getSampleDouble(x, y, c) - sky;
                    }
                }
            }
        }
        return new double[] {sum[0] / sum[1], sum[2] / sum[1]};
    }

    @Test
    void boxesDrawnOnAColorFrameGiveAMatrixThatRemovesItsCast() throws Exception {
        AppFixture.start();
        File file = colorField(STARS, CAST, SKY);
        int row = CalibrationRegistry.frameListSource.getRowCount();
        EventQueue.invokeAndWait(() -> {
            TalbeVik.addFrames(new File[] {file}, "light");
            TalbeVik.frameTable.setRowSelectionInterval(row, row);
            TalbeVik.starColorButton.doClick();
        });
        JFrame window = null;
        // Waits up to 20 seconds for a visible frame titled with the file name.
        for (long end = System.currentTimeMillis() + 20000; window == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Frame f : Frame.getFrames()) {
                if (f.isVisible() && f.getTitle().equals("star color calibration - " + file.getName())) {
                    window = (JFrame) f;
                }
            }
        }
        assertNotNull(window, "the tool opens");
        // The image panel is taken to be the first JPanel that has a mouse listener.
        JPanel image = find(window, JPanel.class, p -> p.getMouseListeners().length > 0);
        AbstractButton calibrate = find(window, AbstractButton.class, b -> "calibrate".equals(b.getText()));
        try {
            // Two boxes that split the frame into its left and right halves.
            calibrate(image, calibrate, new int[] {0, 0, 127, 255}, new int[] {128, 0, 255, 255});
            assertTrue(StarColorCalibrationTool.outputArea.getText().contains("3x3 color calibration matrix"));
            double[] before = starColor(ImageIO.read(file));
            double[] after = starColor((BufferedImage) ImageViewerDispatcher.shownFrame[1]);
            assertEquals(1.3, before[0], 0.05);
            assertEquals(0.7, before[1], 0.05);
            // After calibration, both ratios must be within 0.08 of 1, so the cast is gone.
            assertEquals(1, after[0], 0.08);
            assertEquals(1, after[1], 0.08);
            assertTrue(ImageViewerDispatcher.shownFrame[34] instanceof ChartPanel);
            assertTrue(ImageViewerDispatcher.shownFrame[35] instanceof ChartPanel);
            assertTrue(ImageViewerDispatcher.viewer.isVisible());
        } finally {
            // A final copy for the lambda; removing the row leaves the frame list as it was.
            JFrame tool = window;
            EventQueue.invokeAndWait(() -> {
                tool.dispose();
                CalibrationRegistry.frameListSource.removeRow(row);
            });
        }
    }

    @Test
    void starsFoundBeforeAreReusedAndRepeatedColorsCountOnce() throws Exception {
        StarColorCalibrationTool tool = openTool(colorField(STARS, CAST, SKY));
        int[] box = {0, 0, 255, 255};
        try {
            calibrate(tool, box);
            // The number of stars after the first box becomes the reference for the reruns.
            int found = tool.stars.size();
            assertTrue(found > 12);
            assertFalse(tool.fewStars);
            assertTrue(StarColorCalibrationTool.outputArea.getText().contains("analysing stars in 1 area select boxes"));

            // With no new box, the stored stars are reused: no "analysing stars" line and the same
            // count.
            calibrate(tool);
            assertFalse(StarColorCalibrationTool.outputArea.getText().contains("analysing stars"));
            assertEquals(found, tool.stars.size());

            // the same box again: each star's color comes twice and counts once
            calibrate(tool, box);
            // The report says 2 boxes, so the earlier box still counts, yet the star count stays
            // the same.
            assertTrue(StarColorCalibrationTool.outputArea.getText().contains("analysing stars in 2 area select boxes"));
            assertEquals(found, tool.stars.size());
        } finally {
            EventQueue.invokeAndWait(tool.window::dispose);
        }
    }

    @Test
    void withTooFewStarsTheUncalibratedImageGoesToTheViewer() throws Exception {
        // Only 3 stars are drawn, too few for a calibration.
        File file = colorField(SyntheticFrames.stars(3, SIZE, SIZE, 1.8, 5), CAST, SKY);
        StarColorCalibrationTool tool = openTool(file);
        BufferedImage original = ImageIO.read(file);
        try {
            // no boxes, then a box with three stars
            for (int[][] boxes : new int[][][] {{}, {{0, 0, 255, 255}}}) {
                calibrate(tool, boxes);
                assertTrue(tool.fewStars);
                assertTrue(StarColorCalibrationTool.outputArea.getText().contains("for calibration: 0"));
                assertTrue(AppFixture.log().contains("Star Color Calibration is not possible"));
                BufferedImage shown = (BufferedImage) ImageViewerDispatcher.shownFrame[1];
                // The shown frame must be identical to the file, pixel for pixel.
                assertArrayEquals(original.getRaster().getPixels(0, 0, SIZE, SIZE, (int[]) null), shown.getRaster().getPixels(0, 0, SIZE, SIZE, (int[]) null));
                assertTrue(ImageViewerDispatcher.shownFrame[34] instanceof ChartPanel);
            }
        } finally {
            EventQueue.invokeAndWait(tool.window::dispose);
        }
    }
}
