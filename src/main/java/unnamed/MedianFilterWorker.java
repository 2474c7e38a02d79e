package unnamed;

import java.util.stream.IntStream;

import javax.swing.SwingWorker;

/**
 * Median filter of an image of width x height values: each value becomes the median of the
 * size x size window around it (cut at the image's edges), passes times over.
 */
class MedianFilterWorker extends SwingWorker {

	private double[] image, result;
	private final int width, height, size, passes;

	MedianFilterWorker(double[] image, int width, int height, int size, int passes) {
		super();
		this.image = image;
		this.width = width;
		this.height = height;
		this.size = size;
		this.passes = passes;
	}

	@Override
	protected Object doInBackground() {
		double[] source = image;
		for (int pass = 0; pass < passes && source != null; pass++) {
			final double[] in = source, out = new double[in.length];
			final int half = size / 2;
			IntStream.range(0, height).parallel().forEach(y -> {
				double[] window = new double[size * size];
				for (int x = 0; x < width && !isCancelled(); x++) {
					int n = 0;
					for (int wy = Math.max(0, y - half); wy <= Math.min(height - 1, y + half); wy++) {
						for (int wx = Math.max(0, x - half); wx <= Math.min(width - 1, x + half); wx++) {
							window[n++] = in[wx + wy * width];
						}
					}
					out[x + y * width] = select(window, n, n / 2);
				}
			});
			source = isCancelled() ? null : out;
		}
		result = source;
		return null;
	}

	/** The k-th smallest of the first n values (Hoare's selection; reorders them). */
	private static double select(double[] v, int n, int k) {
		int lo = 0, hi = n - 1;
		while (lo < hi) {
			double pivot = v[(lo + hi) >>> 1];
			int i = lo, j = hi;
			while (i <= j) {
				while (v[i] < pivot) i++;
				while (v[j] > pivot) j--;
				if (i <= j) {
					double t = v[i];
					v[i++] = v[j];
					v[j--] = t;
				}
			}
			if (k <= j) {
				hi = j;
			} else if (k >= i) {
				lo = i;
			} else {
				break;
			}
		}
		return v[k];
	}

	/** The filtered image (null before the filter is done or when cancelled); the worker lets go of it. */
	double[] takeResult() {
		double[] filtered = result;
		result = null;
		return filtered;
	}

	/** Lets go of the image and the result. */
	void release() {
		image = null;
		result = null;
	}
}
