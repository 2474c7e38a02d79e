package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import javax.swing.SwingWorker;

/**
 * Background task that converts a frame object's image to another data type, for the
 * calibration 32-bit floats normalised to 1.0. The result is a new frame object: a copy of the
 * frame's cells with a new image in cell 1 and the bits per sample of the new data in cell 2.
 */
class ImageTypeConverter extends SwingWorker {

    private final Object[] frame;
    private final int dataType;
    private final double level;
    private final boolean normalize;

    /**
     * @param dataType  the DataBuffer type of the new image
     * @param level     the white level of the new data
     * @param normalize true scales the samples from the frame's level (ImageNormalizer
     *                  .measureLevel) to level; false copies them unchanged
     */
    ImageTypeConverter(Object[] frame, int dataType, double level, boolean normalize) {
        this.frame = frame;
        this.dataType = dataType;
        this.level = level;
        this.normalize = normalize;
    }

    /**
     * The cells that hold data values follow the new scale: the clipping levels (17, 18) and the
     * light level (23) are replaced, and the analysis caches of a master (5 flat normalization, 39
     * Gaussian scales, 40 sigmas, 41 offsets) are rescaled in place, so a calibration that holds
     * one of them reads it on the scale of the converted frame.
     */
    @Override
    protected Object doInBackground() {
        Raster source = ((BufferedImage) frame[1]).getRaster();
        int bands = source.getNumBands(), width = source.getWidth(), height = source.getHeight();
        double factor = normalize ? level / ImageNormalizer.measureLevel(frame) : 1.0;
        ColorSpace space = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        ComponentColorModel model = new ComponentColorModel(space, false, false, Transparency.OPAQUE, dataType);
        WritableRaster target = model.createCompatibleWritableRaster(width, height);
        double[] row = new double[width];
        for (int b = 0; b < bands; b++) {
            for (int y = 0; y < height; y++) {
                if (isCancelled()) {
                    return null;
                }
                source.getSamples(0, y, width, 1, b, row);
                for (int x = 0; x < width; x++) {
                    row[x] *= factor;
                }
                target.setSamples(0, y, width, 1, b, row);
            }
        }
        Object[] converted = frame.clone();
        converted[1] = new BufferedImage(model, target, false, null);
        converted[2] = target.getSampleModel().getSampleSize(0);
        for (int cell : new int[] {17, 18, 23}) {
            if (converted[cell] instanceof Double) {
                converted[cell] = (Double) converted[cell] * factor;
            }
        }
        rescale(converted[5], factor);
        // a Gaussian scale is a density per data unit, so it changes against the data
        rescale(converted[39], 1.0 / factor);
        rescale(converted[40], factor);
        rescale(converted[41], factor);
        return converted;
    }

    private static void rescale(Object cache, double factor) {
        if (cache instanceof double[]) {
            double[] values = (double[]) cache;
            for (int i = 0; i < values.length; i++) {
                values[i] *= factor;
            }
        }
    }
}
