/*
 * Exercises the stacking code. One test integrates three synthetic lights through the main window,
 * first as single frames, then by colour planes, and checks star positions and noise in the
 * written result. The other tests drive FrameStackContext.drizzle directly and read its per-texel
 * counts and running means: the kernel shapes, Bayer planes with their own transforms, points
 * clipped at the output edge, and the count cap. A final test traces points through
 * CoordinateMapper.transform. Every change to shared program state is undone in a finally block.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import talbeVik.AppFixture;
import talbeVik.TalbeVik;

class FrameStackContextTest {

    /**
     * Row-major 3x3 identity, the form of every transform passed to drizzle here.
     */
    static final double[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** The strips run on the program's executors. */
    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
    }

    /**
     * Row-major affine matrix whose third column moves a point by dx and dy.
     */
    static double[] shift(double dx, double dy) {
        return new double[] {1, 0, dx, 0, 1, dy, 0, 0, 1};
    }

    /**
     * A single plane of height rows by width columns, all set to value.
     */
    static float[][][] frame(int width, int height, float value) {
        float[][][] data = new float[1][height][width];
        for (float[] row : data[0]) {
            Arrays.fill(row, value);
        }
        return data;
    }

    static double mad(double[][] data) {
        double[] values = Arrays.stream(data).flatMapToDouble(Arrays::stream).toArray();
        double median = ImageNormalizer.median(values, true);
        return ImageNormalizer.medianAbsoluteDeviation(values, median, true);
    }

    @Test
    void integrateDrizzlesTheRegisteredLightsOntoTheReference() throws Exception {
        // The integration writes into the working folder, so a temporary one is swapped in and
        // restored at the end.
        File folder = Files.createTempDirectory("integrate").toFile();
        File before = StartupConfig.workingFolder;
        StartupConfig.workingFolder = folder;
        int rows = CalibrationRegistry.frameListSource.getRowCount();
        double[][] stars = {{30, 30, 8000, 1.2}, {90, 40, 6000, 1.2}, {50, 95, 9000, 1.2}, {100, 100, 7000, 1.2}};
        double[][] shifts = {{0, 0}, {3.4, -2.2}, {-5.7, 4.5}};
        File[] lights = new File[3];
        double[][] single = null;
        for (int i = 0; i < 3; i++) {
            double[][] moved = new double[stars.length][];
            for (int s = 0; s < stars.length; s++) {
                // Each light gets the four stars moved by its own shift, and a different last
                // argument is passed to SyntheticFrames.field for each light. The first light's
                // shift is zero, so that light is the reference.
                moved[s] = new double[] {stars[s][0] + shifts[i][0], stars[s][1] + shifts[i][1], stars[s][2], stars[s][3]};
            }
            double[][] data = SyntheticFrames.field(128, 128, 1000, 40, moved, 11 + i);
            // Keeps the first light's data as the baseline for the noise comparison below.
            single = single == null ? data : single;
            lights[i] = SyntheticFrames.writeTiff(new File(folder, "light" + i + ".tif"), data);
        }
        try {
            // added with "CFA" ticked, the lights carry its pattern
            EventQueue.invokeAndWait(() -> {
                TalbeVik.linearCheckBox.setSelected(true);
                TalbeVik.methodCombo.setSelectedItem("GBRG");
                TalbeVik.addFrames(lights, "light");
            });
            // Column 15 of the new first row holds the pattern chosen in methodCombo.
            assertEquals("GBRG", CalibrationRegistry.frameListSource.getValueAt(rows, 15));
            EventQueue.invokeAndWait(TalbeVik.integrateButton::doClick);
            // With no transform registered yet, integration refuses and logs this line instead of
            // writing a result.
            assertTrue(AppFixture.log().contains("5) INTEGRATE: no registered light"));
            for (int i = 0; i < 3; i++) {
                // The inverse of each shift maps its light back onto the reference, so every star
                // lands at its unshifted position.
                CalibrationRegistry.registeredTransforms.put(lights[i], shift(-shifts[i][0], -shifts[i][1]));
            }
            EventQueue.invokeAndWait(TalbeVik.integrateButton::doClick);
            // Integration runs in the background, so the test polls the log every 100 ms for up to
            // 300 tries, about 30 seconds.
            for (int t = 0; t < 300 && !AppFixture.log().contains("3 light(s) integrated into"); t++) {
                Thread.sleep(100);
            }
            File result = new File(folder, "integration-3lights-pnt-1.0x.tif");
            Raster raster = ImageIO.read(result).getRaster();
            double[][] integrated = new double[128][128];
            for (int y = 0; y < 128; y++) {
                raster.getSamples(0, y, 128, 1, 0, integrated[y]);
            }
            for (double[] star : stars) {
                int bx = 0, by = 0;
                // Looks for the brightest pixel within 4 pixels of where the star was placed; it
                // must be at most 1 pixel off in x and y.
                for (int y = (int) star[1] - 4; y <= star[1] + 4; y++) {
                    for (int x = (int) star[0] - 4; x <= star[0] + 4; x++) {
                        if (integrated[y][x] > integrated[by][bx]) {
                            bx = x;
                            by = y;
                        }
                    }
                }
                assertTrue(Math.abs(bx - star[0]) <= 1 && Math.abs(by - star[1]) <= 1, "star at " + bx + ", " + by);
            }
            // The integrated samples are scaled by 65535 onto the range of the synthetic light.
            // Averaging three lights should cut the noise to about 1/sqrt(3), roughly 0.58 of one
            // light, so 0.8 leaves a margin.
            double noise = mad(integrated) * 65535, singleNoise = mad(single);
            assertTrue(noise < 0.8 * singleNoise, noise + " vs " + singleNoise);
            // "bayer drizzle" integrates them by their colour planes
            String log = AppFixture.log();
            EventQueue.invokeAndWait(() -> {
                TalbeVik.drizzleCombo.setSelectedIndex(2);
                TalbeVik.integrateButton.doClick();
            });
            for (int t = 0; t < 300 && !AppFixture.log().substring(log.length()).contains("3 light(s) integrated into"); t++) {
                Thread.sleep(100);
            }
            // The second run overwrites the same file, and the colour-plane integration now gives
            // three bands.
            assertEquals(3, ImageIO.read(result).getRaster().getNumBands());
        } finally {
            // Removes the registered transforms and the added rows, then restores the working
            // folder and the two controls, so later tests see the program as before.
            for (File light : lights) {
                CalibrationRegistry.registeredTransforms.remove(light);
            }
            EventQueue.invokeAndWait(() -> {
                while (CalibrationRegistry.frameListSource.getRowCount() > rows) {
                    CalibrationRegistry.frameListSource.removeRow(rows);
                }
            });
            StartupConfig.workingFolder = before;
            EventQueue.invokeAndWait(() -> {
                TalbeVik.linearCheckBox.setSelected(false);
                TalbeVik.drizzleCombo.setSelectedIndex(1);
            });
        }
    }

    @Test
    void eachKernelDropsItsShapeOntoTheOutputTexels() {
        // one bright pixel of a 5x5 light at output scale 3: its drop covers the output texels 6..8
        int[][] counts = {{1, 0}, {4, 4}, {4, 3}, {4, 3}};
        for (int k = 0; k < 4; k++) {
            FrameStackContext context = new FrameStackContext(null, null, k, 1, 1.0, 3);
            float[][][] data = new float[1][5][5];
            data[0][2][2] = 1000;
            assertTrue(context.drizzle(data, new double[][] {IDENTITY}, 5, 5, 0, 100));
            assertEquals(counts[k][0], context.sampleCounts[0][7][7], TalbeVik.kernelLabels[k]);
            assertEquals(counts[k][1], context.sampleCounts[0][6][6], TalbeVik.kernelLabels[k]);
            // With one frame, each counted texel's running mean is the dropped value 1000, and
            // texel 5,5, outside the drop, stays 0.
            assertEquals(counts[k][0] > 0 ? 1000f : 0f, context.sampleValues[0][7][7]);
            assertEquals(0f, context.sampleValues[0][5][5]);
        }
        // top hat leaves out the corners of the drop, Gauss weighs them least
        double[][] hat = new FrameStackContext(null, null, 2, 1, 1.0, 3).kernelWeights;
        double[][] gauss = new FrameStackContext(null, null, 3, 1, 1.0, 3).kernelWeights;
        assertEquals(0.0, hat[0][0]);
        assertEquals(1.0, hat[0][1]);
        assertEquals(1.0, gauss[2][3]);
        // The Gauss weights rise from the corner 0,0 through 0,2 to 1,2 on the way to the peak at
        // 2,3.
        assertTrue(gauss[0][0] < gauss[0][2] && gauss[0][2] < gauss[1][2]);
        // no drizzle drops the whole pixel whatever drop size is set
        FrameStackContext whole = new FrameStackContext(null, null, 1, 0, 0.5, 1);
        assertEquals(1.0, whole.kernelSize * whole.cellSize, 1e-12);
    }

    @Test
    void bayerDrizzleDropsEachColourPlaneWithItsOwnTransform() {
        // Gives 100*(1 + x%2 + y%2): 100 at even x and y (red in RGGB), 200 where one of x or y is
        // odd (green), and 300 where both are odd, e.g. x = 1, y = 1 gives 300 (blue).
        float[][] mosaic = new float[4][4];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                mosaic[y][x] = 100 * (1 + x % 2 + y % 2);
            }
        }
        float[][][] planes = new float[3][2][2];
        double[][] transforms = new double[3][];
        // Splits the 4x4 mosaic into three 2x2 planes and writes a transform for each plane, built
        // from the shift by 1 in x.
        FrameStackContext.bayerPlanes(mosaic, "RGGB", shift(1, 0), planes, transforms);
        FrameStackContext context = new FrameStackContext(null, null, 0, 2, 1.0, 1);
        assertTrue(context.drizzle(planes, transforms, 4, 4, 0, 100));
        // red at (2x, 2y), green at (2x + 0.5, 2y + 0.5), blue at (2x + 1, 2y + 1) of the light, moved by 1
        assertEquals(100f, context.sampleValues[0][0][1]);
        assertEquals(0f, context.sampleValues[0][0][0]);
        assertEquals(200f, context.sampleValues[1][1][2]);
        // Blue pixel 0,0 sits at 1,1 of the light and moves by 1 to 2,1, so row 1, column 2 of the
        // blue plane holds 300.
        assertEquals(300f, context.sampleValues[2][1][2]);
        assertEquals(0f, context.sampleValues[2][1][0]);
    }

    @Test
    void pointsMappedOutsideTheOutputAreLeftOutInEveryStrip() {
        int threads = TalbeVik.threadCount;
        // threadCount is static and shared, so it is set to 4 to split the output into strips and
        // reset in finally.
        TalbeVik.threadCount = 4;
        try {
            FrameStackContext context = new FrameStackContext(null, null, 0, 1, 1.0, 1);
            // shift(3, -2) sends pixel x,y to x+3, y-2; only source columns 0..1 and rows 2..4
            // stay inside 0..4, so only output x >= 3 and y <= 2 get a count.
            assertTrue(context.drizzle(frame(5, 5, 100), new double[][] {shift(3, -2)}, 5, 5, 0, 100));
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 5; x++) {
                    assertEquals(x >= 3 && y <= 2 ? 1 : 0, context.sampleCounts[0][y][x], x + ", " + y);
                }
            }
        } finally {
            TalbeVik.threadCount = threads;
        }
    }

    @Test
    void theRunningMeanWeighsEachTexelByItsCount() {
        FrameStackContext context = new FrameStackContext(null, null, 0, 1, 1.0, 1);
        for (float v : new float[] {100, 100, 100, 200, 0}) {
            assertTrue(context.drizzle(frame(2, 2, v), new double[][] {IDENTITY}, 2, 2, 0, 100));
        }
        // Five frames were dropped, but the count is 4 and the mean is 125 = (100+100+100+200)/4,
        // so the all-zero frame adds nothing at texel 1,1.
        assertEquals(125f, context.sampleValues[0][1][1]);
        assertEquals(4, context.sampleCounts[0][1][1]);
        // the square kernel counts four points per frame; counts past 127 are held there
        FrameStackContext square = new FrameStackContext(null, null, 1, 1, 1.0, 1);
        for (int i = 0; i < 40; i++) {
            square.drizzle(frame(3, 3, 50), new double[][] {IDENTITY}, 3, 3, 0, 100);
        }
        // 40 frames at four points each would give a count of 160, above 127; the count stops at
        // Byte.MAX_VALUE and the mean of equal values stays 50.
        assertEquals(Byte.MAX_VALUE, square.sampleCounts[0][1][1]);
        assertEquals(50f, square.sampleValues[0][1][1]);
    }

    @Test
    void theMapperAppliesDistortionTransformLookupAndScaleInTurn() {
        double[] out = new double[2];
        // The matrix turns 3,4 into homogeneous 3,4,0.5, which divides to 6,8. The scale {2, 0.5,
        // 0.5} then gives 6*2+0.5 = 12.5 and 8*2+0.5 = 16.5.
        CoordinateMapper.transform(new double[] {1, 0, 0, 0, 1, 0, 0, 0, 0.5}, new double[] {3, 4}, out,
                new double[] {2, 0.5, 0.5}, null, null, null);
        assertEquals(12.5, out[0], 1e-12);
        assertEquals(16.5, out[1], 1e-12);
        double[] distortion = {10, 10, 0.5, 0};
        // This distortion moves 20,10 to 22.5,10, changing x only.
        CoordinateMapper.transform(IDENTITY, new double[] {20, 10}, out, new double[] {1, 0, 0}, distortion, null, null);
        assertEquals(22.5, out[0], 1e-12);
        assertEquals(10.0, out[1], 1e-12);
        float[][] lookupX = {{0, 1}, {0, 1}}, lookupY = {{2, 2}, {2, 2}};
        // lookupX interpolates to 0.25 at x 0.25 and lookupY is 2 everywhere; the results 0.5 and
        // 2.0 are these values added to the point 0.25,0.
        CoordinateMapper.transform(IDENTITY, new double[] {0.25, 0}, out, new double[] {1, 0, 0}, null, lookupX, lookupY);
        assertEquals(0.5, out[0], 1e-6);
        assertEquals(2.0, out[1], 1e-6);
    }
}
