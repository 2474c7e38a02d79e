package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingWorker;
import talbeVik.StatusLog;

/**
 * Background task that fits the dark scaling curve of CurveCorrectionWorker and
 * CurveWeightedWorker to the hot pixels of the master dark: how much of a hot pixel's dark signal
 * (dark minus bias) shows in the light. The result holds the four limits of the curve: [0] the
 * linear factor, [1] the quadratic factor, [2] the lower bound and [3] the upper bound of the
 * quadratic part, in dark signal units.
 */
class DarkScaleFitter extends SwingWorker {

    /** A hot pixel stands this many sigma of the dark minus bias above the dark's Gaussian. */
    static final double hotPixelSigmas = 5.0;
    /** Fewer hot pixels than this give no fit. */
    static final int minimumHotPixels = 8;

    final LightFrameCalibration parent;
    private final double[] biasSigmas;
    private final double[] darkModes;
    private final double[] darkOffsets;
    private final double shadowClip;
    private final double scaleMin;
    private final double highlightClip;
    private final double scaleMax;

    /**
     * @param biasSigmas    the Gaussian scales of the bias analysis (masterBias[39]), and
     * @param darkModes     those of the dark analysis (masterDark[39]): the peak height of a
     *                      Gaussian of unit area, 1 / (sigma * sqrt(2 pi)), gives its sigma
     * @param darkOffsets   the centres of the dark's Gaussians (masterDark[41])
     * @param shadowClip    dark samples at or below it are clipped and left out (masterDark[18])
     * @param highlightClip dark samples at or above it are clipped and left out (masterDark[17])
     * @param scaleMin      the least factor: the linear factor and the slope at the upper bound
     * @param scaleMax      the largest factor
     */
    DarkScaleFitter(LightFrameCalibration parent, double[] biasSigmas, double[] darkModes, double[] darkOffsets,
            double shadowClip, double scaleMin, double highlightClip, double scaleMax) {
        this.parent = parent;
        this.biasSigmas = biasSigmas;
        this.darkModes = darkModes;
        this.darkOffsets = darkOffsets;
        this.shadowClip = shadowClip;
        this.scaleMin = scaleMin;
        this.highlightClip = highlightClip;
        this.scaleMax = scaleMax;
    }

    /**
     * A hot pixel's signals are taken against its 8 neighbours of the same CFA colour (2 pixels
     * away): the light's excess over their median (both less the bias) and its dark signal's
     * excess. The hot pixels are sorted by dark signal, highest first; the lower bound is the
     * median dark signal and the upper bound the highest. The linear factor is the least squares
     * ratio of the excesses below the lower bound; the quadratic factor fits what is left above
     * it. Light samples at the light's clipping levels (cells 17, 18 when set) are left out. With
     * too few hot pixels the curve is the identity (1, 0, light level, light level).
     */
    @Override
    protected Object doInBackground() {
        Raster light = ((BufferedImage) parent.lightFrame[1]).getRaster();
        Raster bias = ((BufferedImage) LightFrameCalibration.masterBias[1]).getRaster();
        Raster dark = ((BufferedImage) LightFrameCalibration.masterDark[1]).getRaster();
        double lightHigh = parent.lightFrame[17] instanceof Double ? (Double) parent.lightFrame[17] : parent.lightLevel;
        double lightLow = parent.lightFrame[18] instanceof Double ? (Double) parent.lightFrame[18] : 0.0;
        int width = dark.getWidth(), height = dark.getHeight();
        int[][] around = {{-2, -2}, {0, -2}, {2, -2}, {-2, 0}, {2, 0}, {-2, 2}, {0, 2}, {2, 2}};
        List<double[]> rows = new ArrayList<>();
        for (int z = 0; z < parent.bandCount; z++) {
            int darkBand = dark.getNumBands() == parent.bandCount ? z : 0;
            int biasBand = bias.getNumBands() == parent.bandCount ? z : 0;
            double noise = Math.hypot(sigmaOf(biasSigmas, biasBand, bias.getNumBands()), sigmaOf(darkModes, darkBand, dark.getNumBands()));
            double threshold = channel(darkOffsets, darkBand, dark.getNumBands()) + hotPixelSigmas * noise;
            for (int v = 2; v < height - 2; v++) {
                if (isCancelled()) {
                    return null;
                }
                for (int u = 2; u < width - 2; u++) {
                    double darkSample = dark.getSampleDouble(u, v, darkBand);
                    double lightSample = light.getSampleDouble(u, v, z);
                    if (darkSample <= threshold || darkSample <= shadowClip || darkSample >= highlightClip
                            || lightSample <= lightLow || lightSample >= lightHigh) {
                        continue;
                    }
                    double[] lightAround = new double[8], darkAround = new double[8];
                    for (int n = 0; n < 8; n++) {
                        int x = u + around[n][0], y = v + around[n][1];
                        double b = bias.getSampleDouble(x, y, biasBand);
                        lightAround[n] = light.getSampleDouble(x, y, z) - b;
                        darkAround[n] = dark.getSampleDouble(x, y, darkBand) - b;
                    }
                    double b = bias.getSampleDouble(u, v, biasBand);
                    double signal = darkSample - b, signalAround = ImageNormalizer.median(darkAround, false);
                    rows.add(new double[] {signal - signalAround, lightSample - b - ImageNormalizer.median(lightAround, false), signal, signalAround});
                }
            }
        }
        double[] limits = {clamp(1.0), 0.0, parent.lightLevel, parent.lightLevel};
        if (rows.size() < minimumHotPixels) {
            StatusLog.log("2) CALIBRATE: dark scaling: only " + rows.size() + " hot pixel(s), the dark is not scaled");
            return limits;
        }
        double[][] hot = rows.toArray(new double[0][]);
        Arrays.sort(hot, new DescendingRowComparator(this));
        double upper = hot[0][2], lower = hot[hot.length / 2][2];
        double product = 0.0, square = 0.0;
        for (double[] row : hot) {
            if (row[2] <= lower) {
                product += row[0] * row[1];
                square += row[0] * row[0];
            }
        }
        double linear = clamp(square > 0.0 ? product / square : 1.0);
        double quadratic = 0.0;
        if (upper > lower) {
            product = 0.0;
            square = 0.0;
            for (double[] row : hot) {
                if (row[2] > lower) {
                    double s = (row[2] - lower) * (row[2] - lower);
                    product += (row[1] - linear * row[0]) * s;
                    square += s * s;
                }
            }
            quadratic = product / square;
            // the slope at the upper bound, where the straight tail starts, stays within the range too
            quadratic = (clamp(linear + 2 * quadratic * (upper - lower)) - linear) / (2 * (upper - lower));
        }
        limits = new double[] {linear, quadratic, lower, upper};
        StatusLog.log("2) CALIBRATE: dark scaling fitted on " + hot.length + " hot pixels: scale_1 : " + NumberFormatter.format(linear, 10)
                + ", scale_2 : " + NumberFormatter.format(quadratic, 10) + ", quadratic from " + NumberFormatter.format(lower, 6)
                + " to " + NumberFormatter.format(upper, 6));
        return limits;
    }

    private double clamp(double factor) {
        return Math.max(scaleMin, Math.min(scaleMax, factor));
    }

    /** The entry of a channel: by band when there is one per band, else the largest (CFA colours). */
    private static double channel(double[] values, int band, int bands) {
        return values.length == bands ? values[band] : Arrays.stream(values).max().getAsDouble();
    }

    /** The sigma of a channel's Gaussian of unit area from its scale; the widest for CFA colours. */
    private static double sigmaOf(double[] scales, int band, int bands) {
        double scale = scales.length == bands ? scales[band] : Arrays.stream(scales).min().getAsDouble();
        return 1.0 / (scale * Math.sqrt(2.0 * Math.PI));
    }
}
