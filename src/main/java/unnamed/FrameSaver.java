package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import talbeVik.StatusLog;

/**
 * Writes a frame's image as a TIFF file into the working folder: 16-bit integers, or 32-bit
 * floats normalised to 0..1 in high precision.
 */
class FrameSaver {

    final boolean highPrecision;

    FrameSaver(boolean highPrecision) {
        this.highPrecision = highPrecision;
    }

    /**
     * @param bitDepth bits per sample of the source file, the full scale of integer data
     * @param fileName name of the file; its extension is replaced by .tif
     * @param dataType data type of the image's samples
     * @param cfa the frame's CFA cell ("no", "yes" or a Bayer pattern), logged with the file
     */
    File save(BufferedImage image, int bitDepth, String fileName, int dataType, String cfa) {
        Raster source = image.getRaster();
        int bands = source.getNumBands();
        double level = ImageNormalizer.whiteLevel(source, dataType);
        if (dataType != DataBuffer.TYPE_FLOAT && dataType != DataBuffer.TYPE_DOUBLE && bitDepth > 0 && bitDepth < 16) {
            level = (1 << bitDepth) - 1;
        }
        int outType = highPrecision ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_USHORT;
        ColorSpace space = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, outType);
        WritableRaster target = model.createCompatibleWritableRaster(source.getWidth(), source.getHeight());
        double scale = highPrecision ? 1.0 / level : 65535.0 / level;
        for (int b = 0; b < bands; b++) {
            double[] samples = source.getSamples(0, 0, source.getWidth(), source.getHeight(), b, (double[]) null);
            for (int i = 0; i < samples.length; i++) {
                double v = samples[i] * scale;
                samples[i] = highPrecision ? v : Math.max(0.0, Math.min(65535.0, Math.rint(v)));
            }
            target.setSamples(0, 0, source.getWidth(), source.getHeight(), b, samples);
        }
        String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        File file = new File(StartupConfig.workingFolder, base + ".tif");
        try {
            if (!ImageIO.write(new BufferedImage(model, target, false, null), "tiff", file)) {
                throw new IOException("no TIFF writer for this image");
            }
            StatusLog.log("saved " + file + (highPrecision ? " (32bits floats" : " (16bits integers") + ", CFA: " + cfa + ")");
        } catch (IOException e) {
            ErrorReporter.report(e, "FrameSaver");
            return null;
        }
        return file;
    }
}
