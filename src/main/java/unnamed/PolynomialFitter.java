package unnamed;

import talbeVik.TalbeVik;

/**
 * Least-squares polynomial of a sequence of samples over their index, optionally refitted without
 * the samples that lie more than sigma standard deviations off the fit.
 */
class PolynomialFitter {

	/**
	 * @param option TalbeVik.fitOptions: [0] one fit to all samples, [1] refits without the
	 *               rejected samples until no more are rejected
	 * @param order  the polynomial's order, lowered when too few samples are left
	 * @param ignoreZeros samples exactly 0 (removed samples) are left out of the fit
	 * @param upperOnly only samples above the fit are rejected
	 * @return the fitted value at the index of each sample
	 */
	static double[] fit(String option, double[] samples, int order, double sigma, boolean ignoreZeros, boolean upperOnly) {
		int n = samples.length;
		boolean[] used = new boolean[n];
		for (int i = 0; i < n; i++) {
			used[i] = !(ignoreZeros && samples[i] == 0);
		}
		double[] fitted = new double[n];
		for (int pass = 0; pass < 20; pass++) {
			int count = 0;
			for (boolean u : used) {
				count += u ? 1 : 0;
			}
			int terms = Math.max(1, Math.min(order + 1, count));
			double[][] a = new double[terms][terms];
			double[] b = new double[terms];
			for (int i = 0; i < n; i++) {
				if (used[i]) {
					double[] powers = powers(i, n, terms);
					for (int j = 0; j < terms; j++) {
						b[j] += powers[j] * samples[i];
						for (int k = 0; k < terms; k++) {
							a[j][k] += powers[j] * powers[k];
						}
					}
				}
			}
			double[] c = ImageProcessor.solve(a, b);
			double sum = 0;
			for (int i = 0; i < n; i++) {
				double[] powers = powers(i, n, terms);
				fitted[i] = 0;
				for (int j = 0; j < terms; j++) {
					fitted[i] += c[j] * powers[j];
				}
				if (used[i]) {
					sum += (samples[i] - fitted[i]) * (samples[i] - fitted[i]);
				}
			}
			if (!option.equals(TalbeVik.fitOptions[1]) || count <= terms) {
				break;
			}
			double limit = sigma * Math.sqrt(sum / (count - terms));
			boolean rejected = false;
			for (int i = 0; i < n; i++) {
				double r = samples[i] - fitted[i];
				if (used[i] && (upperOnly ? r : Math.abs(r)) > limit) {
					used[i] = false;
					rejected = true;
				}
			}
			if (!rejected) {
				break;
			}
		}
		return fitted;
	}

	/** 1, x, x^2, ... at sample i, x running from -1 to 1 over the n samples. */
	private static double[] powers(int i, int n, int terms) {
		double x = n > 1 ? 2.0 * i / (n - 1) - 1 : 0;
		double[] powers = new double[terms];
		powers[0] = 1;
		for (int j = 1; j < terms; j++) {
			powers[j] = powers[j - 1] * x;
		}
		return powers;
	}
}
