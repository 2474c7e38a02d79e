package unnamed;

import talbeVik.StatusLog;

import javax.swing.SwingWorker;

/**
 * Gaussian noise of an image by its multi-resolution support: the a trous wavelet scales of the
 * data (B3 spline) mark the pixels with a significant coefficient at any scale, and the noise is
 * the standard deviation of the data less their smoothest scale over the other pixels, estimated
 * again until it settles. get() gives {double[]{sigma}}.
 */
class NoiseEstimateWorker extends SwingWorker {

	/** Noise of the first wavelet scales for data of unit gaussian noise (B3 spline a trous). */
	private static final double[] SCALE_NOISE = {0.889, 0.200, 0.086};
	/** A coefficient is significant at this many noise sigmas of its scale. */
	private static final double SIGNIFICANCE = 3.0;

	private final Object[] frame;
	private double[] data;
	private final int width, height, maxIterations;
	private final boolean ignoreZeros;

	/**
	 * @param frame the frame the data come from, named in the log; null for data of no frame
	 * @param maxIterations most estimates of the noise
	 * @param ignoreZeros values exactly 0 (removed pixels) are left out
	 */
	NoiseEstimateWorker(Object[] frame, double[] data, int width, int height, int maxIterations, boolean ignoreZeros) {
		super();
		this.frame = frame;
		this.data = data;
		this.width = width;
		this.height = height;
		this.maxIterations = maxIterations;
		this.ignoreZeros = ignoreZeros;
	}

	@Override
	protected Object doInBackground() {
		int scales = SCALE_NOISE.length;
		float[][] wavelet = new float[scales][];
		double[] smooth = data;
		for (int j = 0; j < scales; j++) {
			double[] next = smooth(smooth, 1 << j);
			wavelet[j] = new float[data.length];
			for (int i = 0; i < data.length; i++) {
				wavelet[j][i] = (float) (smooth[i] - next[i]);
			}
			smooth = next;
			if (isCancelled()) {
				return null;
			}
		}
		double sigma = Math.sqrt(variance(data, null, null, 0));
		int iteration = 0;
		while (iteration++ < maxIterations && sigma > 0) {
			double next = Math.sqrt(variance(data, smooth, wavelet, sigma));
			boolean settled = Math.abs(next - sigma) <= 1e-4 * next;
			sigma = next;
			if (settled || isCancelled()) {
				break;
			}
		}
		StatusLog.append("multi-resolution support noise estimate" + (frame != null ? " of " + frame[16] : "") + ": "
				+ NumberFormatter.format(sigma, 6) + " after " + iteration + " iterations");
		data = null;
		return new Object[] {new double[] {sigma}};
	}

	/**
	 * Variance of data less smooth over the pixels without a coefficient of wavelet above the
	 * significance at sigma; of the data alone when wavelet is null.
	 */
	private double variance(double[] data, double[] smooth, float[][] wavelet, double sigma) {
		double sum = 0, sum2 = 0;
		long count = 0;
		pixels:
		for (int i = 0; i < data.length; i++) {
			if (ignoreZeros && data[i] == 0) {
				continue;
			}
			if (wavelet != null) {
				for (int j = 0; j < wavelet.length; j++) {
					if (Math.abs(wavelet[j][i]) >= SIGNIFICANCE * SCALE_NOISE[j] * sigma) {
						continue pixels;
					}
				}
			}
			double v = wavelet != null ? data[i] - smooth[i] : data[i];
			sum += v;
			sum2 += v * v;
			count++;
		}
		return count > 1 ? (sum2 - sum * sum / count) / (count - 1) : 0;
	}

	/** The B3 spline smoothing (1 4 6 4 1)/16 along rows and columns, with holes of step, mirrored at the edges. */
	private double[] smooth(double[] in, int step) {
		double[] kernel = {1 / 16.0, 4 / 16.0, 6 / 16.0, 4 / 16.0, 1 / 16.0};
		double[] rows = new double[in.length], out = new double[in.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double s = 0;
				for (int k = -2; k <= 2; k++) {
					s += kernel[k + 2] * in[mirror(x + k * step, width) + y * width];
				}
				rows[x + y * width] = s;
			}
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double s = 0;
				for (int k = -2; k <= 2; k++) {
					s += kernel[k + 2] * rows[x + mirror(y + k * step, height) * width];
				}
				out[x + y * width] = s;
			}
		}
		return out;
	}

	private static int mirror(int i, int n) {
		if (n == 1) {
			return 0;
		}
		while (i < 0 || i >= n) {
			i = i < 0 ? -i : 2 * (n - 1) - i;
		}
		return i;
	}
}
