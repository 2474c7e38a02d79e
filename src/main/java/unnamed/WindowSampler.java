package unnamed;

import java.util.Arrays;

/** Samples of an image (rows of width values) around a window. */
class WindowSampler {

	/**
	 * The values in the rectangle xMin..xMax, yMin..yMax that lie outside the inner rectangle
	 * xInMin..xInMax, yInMin..yInMax (bounds included), row by row.
	 */
	static double[] sample(int xMin, int xMax, int xInMin, int xInMax, int yMin, int yMax, int yInMin, int yInMax,
			int width, double[] data) {
		double[] samples = new double[(xMax - xMin + 1) * (yMax - yMin + 1)];
		int n = 0;
		for (int y = yMin; y <= yMax; y++) {
			for (int x = xMin; x <= xMax; x++) {
				if (x < xInMin || x > xInMax || y < yInMin || y > yInMax) {
					samples[n++] = data[x + y * width];
				}
			}
		}
		return Arrays.copyOf(samples, n);
	}
}
