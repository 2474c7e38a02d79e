/*
 * Checks light-frame calibration from start to end on synthetic TIFFs written to temporary
 * folders. Frames are loaded through RawImageLoader and calibrated by LightFrameCalibration,
 * either directly or through the application's calibrate button. Results are read back as pixel
 * samples, saved files, log text and static fields of LightFrameCalibration. The GUI test changes
 * shared state (the working folder and rows of CalibrationRegistry.frameListSource) and restores
 * it in a finally block, so later tests see the table as it was.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import org.junit.jupiter.api.Test;
import talbeVik.AppFixture;
import talbeVik.TalbeVik;

class LightFrameCalibrationTest {

    /**
     * Every synthetic frame is 128×128, so W / 2 = 64 splits each row into the two halves the flat
     * and the expected values rely on.
     */
    static final int W = 128, H = 128;

    /**
     * Returns H rows of W equal values, a fresh array on each call so callers can change single
     * pixels.
     */
    static double[][] constant(double value) {
        double[][] data = new double[H][W];
        for (double[] row : data) {
            java.util.Arrays.fill(row, value);
        }
        return data;
    }

    /** A flat of 20000 on the left half and 10000 on the right: median and normalization 15000. */
    static double[][] vignettedFlat() {
        double[][] flat = constant(20000);
        for (double[] row : flat) {
            // Overwrites columns 64 to 127 of each row, leaving 0 to 63 at 20000.
            java.util.Arrays.fill(row, W / 2, W, 10000);
        }
        return flat;
    }

    static Object[] load(File file) throws Exception {
        // Runs the application's loader in raw linear mode with frame type "Light"; get() blocks
        // until the background work ends and returns the frame array, with frame[1] holding the
        // image.
        RawImageLoader loader = new RawImageLoader(file.getName(), "rawLinearImage", true, file, 1.0, 1.0, 1.0, false,
            "image", "RGGB", false, false, false, null, null, false, null, null, false, null, null, false, null, null, false,
            null, 0, null, "no interpolation", null, false, false, false, 1.0, 1.0, null, false, CalibrationRegistry.rawDefaults,
            null, null, null, "getComposition", false, 0.0, "Light", false, null, false);
        loader.execute();
        return (Object[]) loader.get();
    }

    static LightFrameCalibration calibrate(Object[] light, File bias, File dark, File flat, boolean scale, double scaleMax,
            boolean adaptive) throws Exception {
        // The light array is calibrated in place, so callers read results from the same array they
        // passed; scale switches on dark scaling with scaleMax as its upper limit, and adaptive
        // switches on the adaptive pedestal.
        LightFrameCalibration calibration = new LightFrameCalibration(light, bias, "bias", dark, "dark", flat, "flat", null, null,
            scale, null, "test", 0.0, scaleMax, adaptive, new int[4]);
        calibration.execute();
        // get() waits for the worker and rethrows any failure, so a broken calibration fails the
        // test here rather than later.
        calibration.get();
        return calibration;
    }

    static double sample(Object[] frame, int x, int y) {
        // Reads band 0 as a double, so the same helper serves ushort and float frames.
        return ((BufferedImage) frame[1]).getRaster().getSampleDouble(x, y, 0);
    }

    @Test
    void calibrateControlCalibratesAndSavesEveryLight() throws Exception {
        AppFixture.start();
        File dir = Files.createTempDirectory("calibrate").toFile();
        // The calibrated files go to the working folder, so it is pointed at the temporary
        // directory and the old value is kept for the finally block.
        File before = StartupConfig.workingFolder;
        StartupConfig.workingFolder = dir;
        // Rows added by this test are those past this count; the finally block removes them so
        // later tests see the table unchanged.
        int rows = CalibrationRegistry.frameListSource.getRowCount();
        double[][] light1 = constant(1300), light2 = constant(2300), map = constant(0);
        // A single hot pixel in light1 at (40, 40), marked in the bad pixel map by 65535 at the
        // same place.
        light1[40][40] = 60000;
        map[40][40] = 65535;
        File[] files = {
            SyntheticFrames.writeTiff(new File(dir, "bias.tif"), constant(100)),
            SyntheticFrames.writeTiff(new File(dir, "dark.tif"), constant(300)),
            SyntheticFrames.writeTiff(new File(dir, "flat.tif"), vignettedFlat()),
            SyntheticFrames.writeTiff(new File(dir, "map.tif"), map),
            SyntheticFrames.writeTiff(new File(dir, "light1.tif"), light1),
            SyntheticFrames.writeTiff(new File(dir, "light2.tif"), light2)};
        String[] types = {"master bias", "master dark", "master flat", "bad pixel map", "light", "light"};
        try {
            // Adding frames and clicking the button touch Swing components, so both run on the
            // event thread.
            EventQueue.invokeAndWait(() -> {
                for (int i = 0; i < files.length; i++) {
                    TalbeVik.addFrames(new File[] {files[i]}, types[i]);
                }
                TalbeVik.calibrateButton.doClick();
            });
            // The button stays disabled while calibration runs; waits at most 600 × 100 ms = 60 s,
            // flushing the fixture on each pass.
            for (int i = 0; i < 600 && !TalbeVik.calibrateButton.isEnabled(); i++) {
                Thread.sleep(100);
                AppFixture.flush();
            }
            // Output names are the light's name with "_calibrated.tif" added, in the working
            // folder.
            Raster first = ImageIO.read(new File(dir, "light1_calibrated.tif")).getRaster();
            Raster second = ImageIO.read(new File(dir, "light2_calibrated.tif")).getRaster();
            // (light - dark) * 15000 / flat; the bad pixel takes the value of its neighbours
            assertEquals(750, first.getSample(10, 10, 0));
            // light1 on the right half: (1300 − 300) × 15000 / 10000 = 1500.
            assertEquals(1500, first.getSample(100, 10, 0));
            // Without the map this pixel would be (60000 − 300) × 0.75 = 44775; 750 shows it took
            // its neighbours' value.
            assertEquals(750, first.getSample(40, 40, 0));
            assertEquals(1500, second.getSample(10, 100, 0));
            // light2 on the right half: (2300 − 300) × 1.5 = 3000.
            assertEquals(3000, second.getSample(120, 100, 0));
            String log = AppFixture.log();
            assertTrue(log.contains("found calibration masters for light frame: " + files[4]));
            assertTrue(log.contains("2) CALIBRATE: Bad Pixel Map : " + files[3]));
        } finally {
            // Runs even when an assertion fails, removing only the rows this test added.
            EventQueue.invokeAndWait(() -> {
                while (CalibrationRegistry.frameListSource.getRowCount() > rows) {
                    CalibrationRegistry.frameListSource.removeRow(rows);
                }
            });
            StartupConfig.workingFolder = before;
        }
    }

    @Test
    void everyCombinationOfMastersRunsItsWorker() throws Exception {
        AppFixture.start();
        File dir = Files.createTempDirectory("combinations").toFile();
        File bias = SyntheticFrames.writeTiff(new File(dir, "bias.tif"), constant(100));
        File dark = SyntheticFrames.writeTiff(new File(dir, "dark.tif"), constant(300));
        File flat = SyntheticFrames.writeTiff(new File(dir, "flat.tif"), vignettedFlat());
        File light = SyntheticFrames.writeTiff(new File(dir, "light.tif"), constant(1300));
        // Each row gives bias, dark and flat, where null leaves that master out.
        File[][] masters = {{bias, null, null}, {bias, null, flat}, {bias, dark, null}, {bias, dark, flat},
            {null, dark, null}, {null, dark, flat}, {null, null, flat}, {null, null, null}};
        // the values at a pixel of the left half and of the right half of the flat
        int[][] expected = {{1200, 1200}, {900, 1800}, {1000, 1000}, {750, 1500}, {1000, 1000}, {750, 1500}, {975, 1950},
            {1300, 1300}};
        // With bias and dark the light drops by 300 whichever of the two is applied first, because
        // the dark already holds the bias: 1300 − 300 = 1000. The flat then multiplies by 15000 /
        // 20000 on the left and 15000 / 10000 on the right, giving 750 and 1500. The flat alone
        // gives 1300 × 0.75 = 975.
        for (int i = 0; i < masters.length; i++) {
            // A fresh frame for each combination, since calibration changes the array it is given.
            Object[] frame = load(light);
            calibrate(frame, masters[i][0], masters[i][1], masters[i][2], false, 2.0, false);
            assertEquals(expected[i][0], sample(frame, 5, 7), "combination " + i);
            assertEquals(expected[i][1], sample(frame, 70, 120), "combination " + i);
        }
        // a float light puts every frame in normalised floats
        Object[] frame = (Object[]) new ImageTypeConverter(load(light), DataBuffer.TYPE_FLOAT, 1.0, true).doInBackground();
        calibrate(frame, bias, dark, flat, false, 2.0, false);
        // The static master flat is left converted to float to match the float light.
        assertEquals(DataBuffer.TYPE_FLOAT, ((BufferedImage) LightFrameCalibration.masterFlat[1]).getRaster().getDataBuffer().getDataType());
        // Normalised floats divide the integer result by 65535, so 750 becomes 750 / 65535.
        assertEquals(750 / 65535.0, sample(frame, 5, 7), 1e-6);
        assertEquals(1500 / 65535.0, sample(frame, 70, 120), 1e-6);
        // a master of another size stops the calibration before the light is touched
        File small = SyntheticFrames.writeTiff(new File(dir, "small.tif"), new double[64][64]);
        frame = load(light);
        calibrate(frame, bias, null, small, false, 2.0, false);
        // Still 1300 and not 1200, so not even the bias was taken away before the size check
        // stopped the run.
        assertEquals(1300, sample(frame, 5, 7));
        assertTrue(AppFixture.log().contains("Flat field calibration is not possible due to different frame dimensions"));
        // Disposes every open JDialog so no window from this run stays on screen for later tests.
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    void darkScalingFitsTheHotPixelsWithinItsLimits() throws Exception {
        AppFixture.start();
        File dir = Files.createTempDirectory("scaling").toFile();
        // Bias, dark and light fields at levels 100, 50 and 500 with spread 3 and no stars, each
        // from its own seed so their noise differs.
        double[][] bias = SyntheticFrames.field(W, H, 100, 3, new double[0][], 1);
        double[][] dark = SyntheticFrames.field(W, H, 50, 3, new double[0][], 2);
        double[][] light = SyntheticFrames.field(W, H, 500, 3, new double[0][], 3);
        Random random = new Random(4);
        int[] hot = new int[40];
        for (int i = 0; i < hot.length; i++) {
            // A pixel index y × W + x with x and y in 4 to 123, keeping a margin of four pixels
            // from the edges.
            hot[i] = (4 + random.nextInt(W - 8)) + W * (4 + random.nextInt(H - 8));
            // Adds between 200 and 2999 to that dark pixel.
            dark[hot[i] / W][hot[i] % W] += 200 + random.nextInt(2800);
        }
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The light gets the bias plus 1.5 times the dark before the bias is added to the
                // dark, so the master dark holds bias plus thermal signal while the true scale
                // factor is 1.5.
                light[y][x] += bias[y][x] + 1.5 * dark[y][x];
                dark[y][x] += bias[y][x];
            }
        }
        File biasFile = SyntheticFrames.writeTiff(new File(dir, "bias.tif"), bias);
        File darkFile = SyntheticFrames.writeTiff(new File(dir, "dark.tif"), dark);
        File lightFile = SyntheticFrames.writeTiff(new File(dir, "light.tif"), light);
        Object[] frame = load(lightFile);
        // The first entry is the dark scale factor that was found.
        double[] limits = calibrate(frame, biasFile, darkFile, null, true, 2.0, false).getDarkScaleFactors();
        assertEquals(1.5, limits[0], 0.03);
        for (int i : hot) {
            // Hot pixels only fall back to about 500 when the dark was scaled by close to 1.5.
            assertEquals(500, sample(frame, i % W, i / W), 40, "hot pixel " + i);
        }
        // a factor above the range is held at its end, and so is the slope of the curve's tail
        limits = calibrate(load(lightFile), biasFile, darkFile, null, true, 1.2, false).getDarkScaleFactors();
        assertEquals(1.2, limits[0]);
        assertEquals(1.2, limits[0] + 2 * limits[1] * (limits[3] - limits[2]), 1e-9);
        // masters with no hot pixels leave the dark unscaled
        File flatDark = SyntheticFrames.writeTiff(new File(dir, "flatDark.tif"), SyntheticFrames.field(W, H, 150, 3, new double[0][], 5));
        // A flat dark of level 150 has no hot pixels to fit.
        limits = calibrate(load(lightFile), biasFile, flatDark, null, true, 2.0, false).getDarkScaleFactors();
        assertEquals(1.0, limits[0]);
        assertEquals(0.0, limits[1]);
    }

    @Test
    void adaptivePedestalRisesByEightDarkSigmasAtMostThreeTimes() throws Exception {
        AppFixture.start();
        File dir = Files.createTempDirectory("pedestal").toFile();
        // Dark at level 300 with spread 10.
        File dark = SyntheticFrames.writeTiff(new File(dir, "dark.tif"), SyntheticFrames.field(W, H, 300, 10, new double[0][], 6));
        // the light lies 250 below the dark, more than three raises make up
        File light = SyntheticFrames.writeTiff(new File(dir, "light.tif"), SyntheticFrames.field(W, H, 50, 10, new double[0][], 7));
        // Adaptive pedestal on, with neither bias nor flat.
        calibrate(load(light), null, dark, null, false, 2.0, true);
        // The master dark keeps statistics at index 40; its first value is read as the dark's
        // noise sigma, about 10 here.
        double sigma = ((double[]) LightFrameCalibration.masterDark[40])[0];
        assertEquals(10.0, sigma, 1.0);
        // Three raises of 8σ make 24σ, about 240, still under the gap of 250, so the count of
        // raises is what stops it.
        assertEquals(24 * sigma, LightFrameCalibration.pedestal, 1e-9);
        // The log line reports the size of each step, 8σ, formatted with 10 decimals.
        assertTrue(AppFixture.log().contains("Adaptive Data Pedestal raised to: " + NumberFormatter.format(8 * sigma, 10)));
        // a light just below the dark needs one raise only
        File close = SyntheticFrames.writeTiff(new File(dir, "close.tif"), SyntheticFrames.field(W, H, 300, 10, new double[0][], 8));
        File dark2 = new File(dark.getPath());
        calibrate(load(close), null, dark2, null, false, 2.0, true);
        // The pedestal is 8σ again rather than added to the earlier 24σ, so it starts anew for
        // each calibration.
        assertEquals(8 * sigma, LightFrameCalibration.pedestal, 1e-9);
    }

    @Test
    void cfaMastersAreAnalysedColourByColour() throws Exception {
        // GBRG: G at (0,0), B at (1,0), R at (0,1), G at (1,1)
        double[] centres = {200, 300, 100, 210}, sigmas = {6, 8, 4, 6};
        // A fixed seed makes the mosaic and the fitted values the same on each run.
        Random random = new Random(9);
        java.awt.image.WritableRaster mosaic = new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY).getRaster();
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Index of the CFA position: (0,0) gives 0, (1,0) gives 1, (0,1) gives 2 and (1,1)
                // gives 3, matching centres and sigmas.
                int p = (y % 2) * 2 + x % 2;
                mosaic.setSample(x, y, 0, Math.round(centres[p] + sigmas[p] * random.nextGaussian()));
            }
        }
        Object[] master = new Object[42];
        // Wraps the mosaic raster itself in an image with a 16-bit grey colour model, so changes
        // made through master[1] show in mosaic.
        master[1] = new BufferedImage(new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_GRAY).getColorModel(), mosaic, false, null);
        DarkScaleAnalyzer analyzer = new DarkScaleAnalyzer(master, "yes", "GBRG");
        // With "yes" one row per colour comes back, ordered by offset: 100, 200, 210, 300.
        Object[][] rows = (Object[][]) analyzer.doInBackground();
        double[][] expected = {{100, 4}, {200, 6}, {210, 6}, {300, 8}};
        for (int c = 0; c < 4; c++) {
            assertEquals(expected[c][0], (Double) rows[c][3], 0.5, "offset " + c);
            assertEquals(expected[c][1], (Double) rows[c][2], 0.5, "sigma " + c);
            // The scale is the peak height of a normal curve with that sigma, 1 / (σ√(2π)), about
            // 0.0997 for σ = 4.
            assertEquals(1 / (expected[c][1] * Math.sqrt(2 * Math.PI)), (Double) rows[c][1], 0.01, "scale " + c);
        }
        // With "no" the whole master gives a single row.
        assertEquals(1, ((Object[][]) new DarkScaleAnalyzer(master, "no", "GBRG").doInBackground()).length);

        // the flat's colours are brought to the dimmest one, the greens taken together
        double[] normalization = FlatFieldAnalyzer.analyze((BufferedImage) master[1], "GBRG");
        assertEquals(1, normalization.length);
        assertEquals(100, normalization[0], 2);
        // Reads the green sites back from the mosaic after analyze: x is even on even rows and odd
        // on odd rows, half of all pixels.
        double[] greens = new double[W * H / 2];
        for (int i = 0; i < greens.length; i++) {
            int y = i / (W / 2), x = 2 * (i % (W / 2)) + (y % 2);
            greens[i] = mosaic.getSample(x, y, 0);
        }
        // Before analyze these greens sat around 200 and 210; a median near 100 shows analyze
        // rescaled the mosaic in place, the greens as one group.
        assertEquals(100, ImageNormalizer.median(greens, false), 1);
    }
}
