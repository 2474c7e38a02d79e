package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import javax.swing.SwingWorker;

/**
 * Background task that fits a Gaussian to the histogram of every channel of a master (bias or
 * dark): one channel per band, or, when equalizing a one-band frame, one per CFA colour in the
 * order R, G, G, B (the two greens in their order in the Bayer pattern). The result has one row
 * per channel: 0 the channel's name, 1 the Gaussian's scale (its peak height, the histogram being
 * a density per data unit of unit area), 2 its sigma and 3 its offset (the centre, in data units).
 */
class DarkScaleAnalyzer extends SwingWorker {

    private final Object[] master;
    private final String equalize;
    private final String bayerPattern;

    /**
     * @param equalize     "yes" analyses the CFA colours of a one-band frame apart, "no" the bands
     * @param bayerPattern the colours at (0,0), (1,0), (0,1) and (1,1), e.g. "RGGB"
     */
    DarkScaleAnalyzer(Object[] master, String equalize, String bayerPattern) {
        this.master = master;
        this.equalize = equalize;
        this.bayerPattern = bayerPattern;
    }

    @Override
    protected Object doInBackground() {
        Raster raster = ((BufferedImage) master[1]).getRaster();
        int width = raster.getWidth(), height = raster.getHeight();
        int type = raster.getDataBuffer().getDataType();
        boolean integers = type != DataBuffer.TYPE_FLOAT && type != DataBuffer.TYPE_DOUBLE;
        if (equalize.equals("yes") && raster.getNumBands() == 1) {
            double[] samples = raster.getSamples(0, 0, width, height, 0, (double[]) null);
            String[] colours = {"R", "G", "G", "B"};
            Object[][] rows = new Object[4][];
            int from = 0;
            for (int c = 0; c < 4; c++) {
                // the green rows take the first and then the second G of the pattern
                int position = bayerPattern.indexOf(colours[c], c == 2 ? from + 1 : 0);
                if (c == 1) {
                    from = position;
                }
                int dx = position % 2, dy = position / 2;
                double[] channel = new double[((width - dx + 1) / 2) * ((height - dy + 1) / 2)];
                int n = 0;
                for (int y = dy; y < height; y += 2) {
                    for (int x = dx; x < width; x += 2) {
                        channel[n++] = samples[y * width + x];
                    }
                }
                rows[c] = fit(colours[c] + (c == 2 ? "2" : c == 1 ? "1" : ""), channel, integers);
                if (isCancelled()) {
                    return null;
                }
            }
            return rows;
        }
        Object[][] rows = new Object[raster.getNumBands()][];
        for (int b = 0; b < rows.length; b++) {
            rows[b] = fit("band " + b, raster.getSamples(0, 0, width, height, b, (double[]) null), integers);
            if (isCancelled()) {
                return null;
            }
        }
        return rows;
    }

    /**
     * Starts from the median and the MAD, bins the samples within 5 sigma (bins of whole data units
     * for integer data) and fits a parabola to the logarithm of the counts within 2.5 sigma of the
     * centre, weighted by the squared counts. The fit is repeated on its own centre and sigma.
     * With fewer than 3 filled bins the median and the MAD stand for the Gaussian, its scale then
     * that of a pure Gaussian, 1 / (sigma * sqrt(2 pi)).
     */
    static Object[] fit(String name, double[] samples, boolean integers) {
        double centre = ImageNormalizer.median(samples, false);
        double sigma = 1.4826 * ImageNormalizer.medianAbsoluteDeviation(samples, centre, false);
        double bin = integers ? Math.max(1.0, Math.rint(sigma / 4.0)) : sigma / 8.0;
        if (sigma == 0.0) {
            sigma = integers ? 0.5 : Math.max(Math.abs(centre) * 1e-6, Double.MIN_NORMAL);
            bin = integers ? 1.0 : sigma;
        }
        double low = integers ? Math.rint(centre - 5.0 * sigma) - 0.5 : centre - 5.0 * sigma;
        int[] counts = new int[(int) Math.ceil(10.0 * sigma / bin) + 2];
        for (double v : samples) {
            int i = (int) Math.floor((v - low) / bin);
            if (i >= 0 && i < counts.length) {
                counts[i]++;
            }
        }
        double scale = 1.0 / (sigma * Math.sqrt(2.0 * Math.PI));
        for (int pass = 0; pass < 3; pass++) {
            double[][] normal = new double[3][4];
            int filled = 0;
            for (int i = 0; i < counts.length; i++) {
                double x = (low + (i + 0.5) * bin - centre) / sigma;
                if (counts[i] == 0 || Math.abs(x) > 2.5) {
                    continue;
                }
                filled++;
                double w = (double) counts[i] * counts[i], y = Math.log(counts[i]);
                double[] p = {1.0, x, x * x};
                for (int r = 0; r < 3; r++) {
                    for (int c = 0; c < 3; c++) {
                        normal[r][c] += w * p[r] * p[c];
                    }
                    normal[r][3] += w * p[r] * y;
                }
            }
            double[] abc = filled < 3 ? null : solve(normal);
            if (abc == null || abc[2] >= 0.0) {
                break;
            }
            scale = Math.exp(abc[0] - abc[1] * abc[1] / (4.0 * abc[2])) / (samples.length * bin);
            centre = centre - sigma * abc[1] / (2.0 * abc[2]);
            sigma = Math.max(sigma * Math.sqrt(-1.0 / (2.0 * abc[2])), integers ? bin / 2.0 : 0.0);
        }
        return new Object[] {name, scale, sigma, centre};
    }

    /** Solves the 3 x 3 system of the augmented matrix by Gaussian elimination; null if singular. */
    private static double[] solve(double[][] m) {
        for (int col = 0; col < 3; col++) {
            int pivot = col;
            for (int r = col + 1; r < 3; r++) {
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) {
                    pivot = r;
                }
            }
            if (m[pivot][col] == 0.0) {
                return null;
            }
            double[] swap = m[col];
            m[col] = m[pivot];
            m[pivot] = swap;
            for (int r = 0; r < 3; r++) {
                if (r != col) {
                    double f = m[r][col] / m[col][col];
                    for (int c = col; c < 4; c++) {
                        m[r][c] -= f * m[col][c];
                    }
                }
            }
        }
        return new double[] {m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2]};
    }
}
