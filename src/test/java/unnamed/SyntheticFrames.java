package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Random;
import javax.imageio.ImageIO;

/** Synthetic star fields for the tests: Gaussian stars on noise, written as 16-bit TIFF. */
public class SyntheticFrames {

    /** A field of width x height with background and noise, and the stars {x, y, peak, sigma}. */
    public static double[][] field(int width, int height, double background, double noise, double[][] stars, long seed) {
        Random random = new Random(seed);
        double[][] data = new double[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double v = background + noise * random.nextGaussian();
                for (double[] s : stars) {
                    double dx = x - s[0], dy = y - s[1];
                    if (Math.abs(dx) < 6 * s[3] && Math.abs(dy) < 6 * s[3]) {
                        v += s[2] * Math.exp(-(dx * dx + dy * dy) / (2 * s[3] * s[3]));
                    }
                }
                data[y][x] = v;
            }
        }
        return data;
    }

    /** Random star positions away from the border, {x, y, peak, sigma}. */
    public static double[][] stars(int count, int width, int height, double sigma, long seed) {
        Random random = new Random(seed);
        double[][] stars = new double[count][];
        for (int i = 0; i < count; i++) {
            stars[i] = new double[] {20 + random.nextDouble() * (width - 40), 20 + random.nextDouble() * (height - 40),
                3000 + random.nextDouble() * 20000, sigma};
        }
        return stars;
    }

    /** Writes one 16-bit band per entry of channels as a grey (1) or RGB (3) TIFF. */
    public static File writeTiff(File file, double[][]... channels) throws Exception {
        int height = channels[0].length, width = channels[0][0].length;
        BufferedImage image = channels.length == 1 ? new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY)
                : new BufferedImage(new java.awt.image.ComponentColorModel(java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB),
                        false, false, java.awt.Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_USHORT),
                        java.awt.image.Raster.createInterleavedRaster(java.awt.image.DataBuffer.TYPE_USHORT, width, height, 3, null), false, null);
        WritableRaster raster = image.getRaster();
        for (int b = 0; b < channels.length; b++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    raster.setSample(x, y, b, (int) Math.max(0, Math.min(65535, Math.round(channels[b][y][x]))));
                }
            }
        }
        ImageIO.write(image, "tiff", file);
        return file;
    }
}
