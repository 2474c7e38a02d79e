/*
 * Checks what RawImageLoader puts into a frame array for a 16-bit grey TIFF, a 32-bit float TIFF
 * from the high precision saver and an 8-bit RGB PNG, and that failures reach the caller. Each
 * load runs the worker and blocks on get(), so errors surface there as ExecutionException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class RawImageLoaderTest {

    /**
     * Builds the loader with the given mode and the frame type "MasterDark"; all other settings
     * are fixed.
     */
    static RawImageLoader loader(File file, String mode) {
        return new RawImageLoader(file.getName(), mode, true, file, 1.0, 1.0, 1.0, false, "image", "RGGB", false, false,
            false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null,
            "no interpolation", null, false, false, false, 1.0, 1.0, null, false, CalibrationRegistry.rawDefaults, null, null,
            null, "getComposition", false, 0.0, "MasterDark", false, null, false);
    }

    static Object[] load(File file) throws Exception {
        RawImageLoader loader = loader(file, "rawLinearImage");
        loader.execute();
        return (Object[]) loader.get();
    }

    @Test
    void framesKeepTheirDataAsStored() throws Exception {
        File dir = Files.createTempDirectory("loader").toFile();
        // Two rows of three stored values, the largest 65535 and the smallest 0.
        double[][] data = {{7, 300, 65535}, {12, 0, 40}};
        Object[] frame = load(SyntheticFrames.writeTiff(new File(dir, "grey.tif"), data));
        BufferedImage image = (BufferedImage) frame[1];
        assertEquals(DataBuffer.TYPE_USHORT, image.getRaster().getDataBuffer().getDataType());
        assertEquals(300, image.getRaster().getSample(1, 0, 0));
        // frame[2] is the bit depth, 16 for this file.
        assertEquals(16, frame[2]);
        assertEquals(new File(dir, "grey.tif"), frame[16]);
        // frame[17] and frame[18] equal the largest and smallest values of this data.
        assertEquals(65535.0, frame[17]);
        assertEquals(0.0, frame[18]);
        // Both entries stay null for a plain grey TIFF.
        assertNull(frame[5]);
        assertNull(frame[39]);

        // 32-bit floats as the high precision saver writes them
        File before = StartupConfig.workingFolder;
        // The saver writes into the working folder, so it is switched only around this call.
        StartupConfig.workingFolder = dir;
        File saved = CalibrationRegistry.highPrecisionSaver.save(image, 16, "float.tif", DataBuffer.TYPE_USHORT, "no");
        StartupConfig.workingFolder = before;
        frame = load(saved);
        assertEquals(DataBuffer.TYPE_FLOAT, ((BufferedImage) frame[1]).getRaster().getDataBuffer().getDataType());
        assertEquals(32, frame[2]);
        // The float file holds the 16-bit value divided by 65535.
        assertEquals(300 / 65535.0, ((BufferedImage) frame[1]).getRaster().getSampleDouble(1, 0, 0), 1e-7);

        BufferedImage rgb = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        // Sets red 0x10, green 0x20 and blue 0x30 at (3, 1).
        rgb.setRGB(3, 1, 0x102030);
        File png = new File(dir, "rgb.png");
        ImageIO.write(rgb, "png", png);
        frame = load(png);
        assertEquals(3, ((BufferedImage) frame[1]).getRaster().getNumBands());
        assertEquals(8, frame[2]);
        // Band 2 is blue, read back unchanged from the PNG.
        assertEquals(0x30, ((BufferedImage) frame[1]).getRaster().getSample(3, 1, 2));

        // Debayering mode on this PNG fails, and get() wraps the failure.
        RawImageLoader debayering = loader(png, "debayeredImage");
        debayering.execute();
        assertThrows(ExecutionException.class, debayering::get);
        // A file that doesn't exist also fails through get().
        RawImageLoader missing = loader(new File(dir, "missing.tif"), "rawLinearImage");
        missing.execute();
        assertThrows(ExecutionException.class, missing::get);
    }
}
