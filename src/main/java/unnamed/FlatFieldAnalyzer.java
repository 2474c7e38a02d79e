package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

/**
 * Normalization of a master flat: one entry per band, the band's median, so that the flat
 * correction light * normalization / flat keeps the light's level.
 */
class FlatFieldAnalyzer {

    static double[] analyze(BufferedImage flat) {
        WritableRaster raster = flat.getRaster();
        double[] normalization = new double[raster.getNumBands()];
        for (int b = 0; b < normalization.length; b++) {
            normalization[b] = ImageNormalizer.median(raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), b, (double[]) null), true);
        }
        return normalization;
    }

    /**
     * First equalizes the CFA colours of a one-band flat in place: the samples of each colour of
     * the Bayer pattern (the colours at (0,0), (1,0), (0,1) and (1,1), e.g. "RGGB") are scaled to
     * the median of the dimmest colour, so the flat corrects vignetting and dust without changing
     * the light's colour balance. Flats of several bands are normalized band by band only.
     */
    static double[] analyze(BufferedImage flat, String bayerPattern) {
        WritableRaster raster = flat.getRaster();
        if (raster.getNumBands() == 1) {
            int width = raster.getWidth(), height = raster.getHeight();
            int type = raster.getDataBuffer().getDataType();
            boolean integers = type != DataBuffer.TYPE_FLOAT && type != DataBuffer.TYPE_DOUBLE;
            double[] samples = raster.getSamples(0, 0, width, height, 0, (double[]) null);
            double[] medians = new double[4];
            double lowest = Double.MAX_VALUE;
            for (int p = 0; p < 4; p++) {
                // the positions of one colour (the two greens) share one median
                char colour = bayerPattern.charAt(p);
                double[] colourSamples = new double[samples.length];
                int n = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (bayerPattern.charAt((y % 2) * 2 + x % 2) == colour) {
                            colourSamples[n++] = samples[y * width + x];
                        }
                    }
                }
                medians[p] = ImageNormalizer.median(java.util.Arrays.copyOf(colourSamples, n), true);
                lowest = Math.min(lowest, medians[p]);
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int p = (y % 2) * 2 + x % 2;
                    double v = samples[y * width + x] * lowest / medians[p];
                    samples[y * width + x] = integers ? Math.rint(v) : v;
                }
            }
            raster.setSamples(0, 0, width, height, 0, samples);
        }
        return analyze(flat);
    }
}
