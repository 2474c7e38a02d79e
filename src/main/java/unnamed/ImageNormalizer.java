package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.util.Arrays;

/**
 * Levels and statistics of frame data. The flag of the statistics, ignoreZeros, leaves out the
 * samples that are exactly 0 (removed or masked samples).
 */
class ImageNormalizer {

    /** The white level of a frame's data: full scale of integer data, 1.0 for normalised floats. */
    static double measureLevel(Object[] frame) {
        Raster raster = ((BufferedImage) frame[1]).getRaster();
        return whiteLevel(raster, raster.getDataBuffer().getDataType());
    }

    /**
     * Full scale of the data type for integer data; for floating point data 1.0 when no sample
     * exceeds it, else the largest sample.
     */
    static double whiteLevel(Raster raster, int dataType) {
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                return 255.0;
            case DataBuffer.TYPE_USHORT:
                return 65535.0;
            case DataBuffer.TYPE_SHORT:
                return 32767.0;
            case DataBuffer.TYPE_INT:
                return Integer.MAX_VALUE;
            default:
                double max = 0.0;
                for (int b = 0; b < raster.getNumBands(); b++) {
                    double[] samples = raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), b, (double[]) null);
                    for (double v : samples) {
                        max = Math.max(max, v);
                    }
                }
                return max <= 1.0 ? 1.0 : max;
        }
    }

    private static double[] kept(double[] data, boolean ignoreZeros) {
        return ignoreZeros ? Arrays.stream(data).filter(v -> v != 0.0).toArray() : data;
    }

    static double median(double[] data, boolean ignoreZeros) {
        double[] sorted = kept(data, ignoreZeros).clone();
        if (sorted.length == 0) {
            return Double.NaN;
        }
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        return (sorted.length % 2 == 1) ? sorted[mid] : 0.5 * (sorted[mid - 1] + sorted[mid]);
    }

    static double mean(double[] data, boolean ignoreZeros) {
        double[] values = kept(data, ignoreZeros);
        double sum = 0.0;
        for (double v : values) {
            sum += v;
        }
        return values.length == 0 ? Double.NaN : sum / values.length;
    }

    /** Sample standard deviation about the given mean. */
    static double stdDev(double[] data, double mean, boolean ignoreZeros) {
        double[] values = kept(data, ignoreZeros);
        if (values.length < 2) {
            return 0.0;
        }
        double sum = 0.0;
        for (double v : values) {
            sum += (v - mean) * (v - mean);
        }
        return Math.sqrt(sum / (values.length - 1));
    }

    /** Mean absolute deviation about the given centre. */
    static double spread(double[] data, double centre, boolean ignoreZeros) {
        double[] values = kept(data, ignoreZeros);
        double sum = 0.0;
        for (double v : values) {
            sum += Math.abs(v - centre);
        }
        return values.length == 0 ? 0.0 : sum / values.length;
    }

    /** Median of the absolute deviations about the given median. */
    static double medianAbsoluteDeviation(double[] data, double median, boolean ignoreZeros) {
        double[] values = kept(data, ignoreZeros);
        double[] deviations = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            deviations[i] = Math.abs(values[i] - median);
        }
        return median(deviations, false);
    }
}
