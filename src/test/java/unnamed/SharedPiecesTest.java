/*
 * Checks shared helpers of the program: white levels by data type, ImageNormalizer statistics with
 * and without zeros, NumberFormatter rounding, the two TIFF savers and ErrorReporter's log output.
 * The saver test points the working folder at a temporary directory and restores it in a finally
 * block.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import talbeVik.AppFixture;

class SharedPiecesTest {

    /**
     * Builds a one-row float grey image holding the given values in order.
     */
    static BufferedImage floatImage(float... values) {
        java.awt.image.ComponentColorModel model = new java.awt.image.ComponentColorModel(
                java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_GRAY), false, false,
                java.awt.Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        java.awt.image.WritableRaster raster = model.createCompatibleWritableRaster(values.length, 1);
        for (int i = 0; i < values.length; i++) {
            raster.setSample(i, 0, 0, values[i]);
        }
        return new BufferedImage(model, raster, false, null);
    }

    @Test
    void whiteLevelFollowsTheDataType() {
        Object[] frame = new Object[42];
        frame[1] = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
        // Integer types give the top of their range: 65535 for 16-bit and 255 for 8-bit.
        assertEquals(65535.0, ImageNormalizer.measureLevel(frame));
        frame[1] = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
        assertEquals(255.0, ImageNormalizer.measureLevel(frame));
        frame[1] = floatImage(0.2f, 1.0f);
        // Floats that stay within 1.0 give 1.0, and a larger maximum such as 4000 is returned as
        // it stands.
        assertEquals(1.0, ImageNormalizer.measureLevel(frame));
        frame[1] = floatImage(0.2f, 4000f);
        assertEquals(4000.0, ImageNormalizer.measureLevel(frame));
    }

    @Test
    void statisticsAndTheZeroFlag() {
        double[] data = {0, 1, 2, 3, 10};
        assertEquals(2.0, ImageNormalizer.median(data, false));
        // True leaves zeros out: the median of {1, 2, 3, 10} is 2.5, and the mean is 16 / 4 = 4
        // instead of 16 / 5 = 3.2.
        assertEquals(2.5, ImageNormalizer.median(data, true));
        assertEquals(3.2, ImageNormalizer.mean(data, false), 1e-12);
        assertEquals(4.0, ImageNormalizer.mean(data, true), 1e-12);
        // Squared deviations from 3.2 sum to 62.8, and 62.8 / 4 = 15.7, so the divisor is n − 1.
        assertEquals(Math.sqrt(15.7), ImageNormalizer.stdDev(data, 3.2, false), 1e-12);
        // Absolute deviations 3.2, 2.2, 1.2, 0.2 and 6.8 sum to 13.6, and 13.6 / 5 = 2.72.
        assertEquals(2.72, ImageNormalizer.spread(data, 3.2, false), 1e-12);
        // Distances from 2 are 2, 1, 0, 1 and 8, with median 1.
        assertEquals(1.0, ImageNormalizer.medianAbsoluteDeviation(data, 2.0, false));
        assertEquals("0.1235", NumberFormatter.format(0.123456, 4));
    }

    @Test
    void saversWriteSixteenBitAndFloatTiffsIntoTheWorkingFolder() throws Exception {
        File folder = Files.createTempDirectory("savers").toFile();
        File before = StartupConfig.workingFolder;
        StartupConfig.workingFolder = folder;
        try {
            BufferedImage image = floatImage(0.0f, 0.5f, 1.0f);
            // The ".fits" name is saved as "frame.tif", with float 0.5 written as 16-bit 32768
            // (within 1) and 1.0 as 65535.
            File standard = CalibrationRegistry.standardSaver.save(image, 32, "frame.fits", DataBuffer.TYPE_FLOAT, "no");
            assertEquals(new File(folder, "frame.tif"), standard);
            Raster raster = ImageIO.read(standard).getRaster();
            assertEquals(DataBuffer.TYPE_USHORT, raster.getDataBuffer().getDataType());
            assertEquals(32768, raster.getSample(1, 0, 0), 1);
            assertEquals(65535, raster.getSample(2, 0, 0));

            BufferedImage sixteen = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
            sixteen.getRaster().setSample(1, 0, 0, 65535);
            // A 16-bit 65535 comes back as float 1.0 from the high precision saver.
            File precise = CalibrationRegistry.highPrecisionSaver.save(sixteen, 16, "precise", DataBuffer.TYPE_USHORT, "no");
            raster = ImageIO.read(precise).getRaster();
            assertEquals(DataBuffer.TYPE_FLOAT, raster.getDataBuffer().getDataType());
            assertEquals(1.0f, raster.getSampleFloat(1, 0, 0));
        } finally {
            StartupConfig.workingFolder = before;
            // Empties and deletes the temporary folder after restoring the working folder.
            for (File file : folder.listFiles()) {
                file.delete();
            }
            folder.delete();
        }
    }

    @Test
    void errorsAreLoggedWithTheirCause() throws Exception {
        AppFixture.start();
        // Both the outer exception and its cause must reach the log under the worker's name.
        ErrorReporter.report(new RuntimeException("outer", new IllegalStateException("inner")), "SomeWorker");
        String log = AppFixture.log();
        assertTrue(log.contains("ERROR in SomeWorker: java.lang.RuntimeException: outer"));
        assertTrue(log.contains("caused by: java.lang.IllegalStateException: inner"));
    }
}
