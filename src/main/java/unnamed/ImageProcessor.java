package unnamed;

import talbeVik.TalbeVik;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fits a gaussian profile to every star of a star table with StarFitWorker (on TalbeVik.executor),
 * then drops the fits with an outlying background or width with OutlierRemovalWorker. get() gives
 * one row per star, null where a star has no fit: 0 the fit double[6][1] (amplitude, dx, dy, 1/SNR,
 * squared sigmas a and b), 1 the background (Double), 2 the iterations (Integer).
 */
class ImageProcessor extends SwingWorker {

	/** Fits submitted at once. */
	private static final int BATCH = 256;

	final double[][] starTable;
	final double[] pixels;
	final int width, height;
	/** The largest half-maximum width (columns 16 and 17) of a star that is fitted, pixels. */
	final int windowSize;
	/** Fewest pixels above the threshold that a fit takes. */
	final int minPoints = 4;
	/** Noise of the pixels (median local noise of the stars as a sigma); the centroid weighs the excess over it. */
	final double noiseLevel;
	/** Largest shift of a star's centre per iteration of the refit and the centroid, pixels. */
	final double gainLimit = 0.5;
	/** Iterations of the intensity-weighted centroid, 0 without IW centroiding. */
	final int maxIterations;

	ImageProcessor(double[][] starTable, double[] pixels, int width, int height, int windowSize, boolean iwCentroiding) {
		super();
		this.starTable = starTable;
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.windowSize = windowSize;
		this.maxIterations = iwCentroiding ? 20 : 0;
		double[] noise = new double[starTable.length];
		for (int i = 0; i < noise.length; i++) {
			noise[i] = starTable[i][0] != 0 ? 1.4826 * starTable[i][8] : 0;
		}
		double median = ImageNormalizer.median(noise, true);
		this.noiseLevel = Double.isNaN(median) ? 0 : median;
	}

	@Override
	protected Object doInBackground() throws Exception {
		Object[][] rows = new Object[starTable.length][];
		for (int start = 0; start < starTable.length; start += BATCH) {
			StarFitWorker[] fits = new StarFitWorker[Math.min(BATCH, starTable.length - start)];
			for (int j = 0; j < fits.length; j++) {
				if (Math.max(starTable[start + j][16], starTable[start + j][17]) <= windowSize) {
					fits[j] = new StarFitWorker(this, start + j);
					TalbeVik.executor.submit(fits[j]);
				}
			}
			for (int j = 0; j < fits.length; j++) {
				try {
					if (fits[j] != null) {
						rows[start + j] = (Object[]) fits[j].get();
					}
				} catch (CancellationException emptyEntry) {
				} catch (ExecutionException e) {
					ErrorReporter.report(e, "ImageProcessor");
				} catch (InterruptedException e) {
					for (StarFitWorker fit : fits) {
						if (fit != null) {
							fit.cancel(true);
						}
					}
					return null;
				}
			}
			if (isCancelled()) {
				return null;
			}
		}
		OutlierRemovalWorker outliers = new OutlierRemovalWorker(this, rows);
		TalbeVik.executor.submit(outliers);
		return outliers.get();
	}

	/** Fits amplitude, centre, both sigmas and a background to six or more (dx, dy, value) points; null when it fails. */
	static Object[] fitSixOrMore(double[][] points, double[] star) {
		return fit(points, star, 6);
	}

	/** Fits amplitude, centre and both sigmas to five points, the background 0; null when it fails. */
	static Object[] fitFive(double[][] points, double[] star) {
		return fit(points, star, 5);
	}

	/** Fits amplitude, centre and one sigma to four points, the background 0; null when it fails. */
	static Object[] fitFour(double[][] points, double[] star) {
		return fit(points, star, 4);
	}

	/**
	 * The fit of the free parameters, started at the points' peak and intensity-weighted centre and
	 * at the sigma of the star's half-maximum widths (columns 16, 17). 1/SNR is the star's noise
	 * (column 8 as a sigma) over the amplitude. Gives {6x1 result, background, iterations}.
	 */
	private static Object[] fit(double[][] points, double[] star, int free) {
		double peak = 0, sum = 0, sx = 0, sy = 0;
		for (double[] point : points) {
			peak = Math.max(peak, point[2]);
			sum += point[2];
			sx += point[0] * point[2];
			sy += point[1] * point[2];
		}
		double width = (star[16] + star[17]) / 2 / 2.35482;
		double s = width > 0 ? width * width : 1;
		int[] iterations = new int[1];
		double[] p = levenbergMarquardt(points, new double[] {peak, sx / sum, sy / sum, s, s, 0}, free, 100,
				Double.POSITIVE_INFINITY, iterations);
		if (p == null) {
			return null;
		}
		double[][] result = {{p[0]}, {p[1]}, {p[2]}, {1.4826 * star[8] / p[0]}, {p[3]}, {p[4]}};
		return new Object[] {result, Double.valueOf(p[5]), Integer.valueOf(iterations[0])};
	}

	/**
	 * Least squares of A exp(-(dx-x0)^2/(2 sa) - (dy-y0)^2/(2 sb)) + B to the points by
	 * Levenberg-Marquardt, from p = {A, x0, y0, sa, sb, B}: free 6 fits all, 5 keeps B, 4 also
	 * ties sb to sa. A centre step is cut to maxShift pixels. iterations[0] gets the iterations
	 * done (0 when the first could not solve its equations). Null for a result that is not a
	 * number or has no positive amplitude and sigmas.
	 */
	private static double[] levenbergMarquardt(double[][] points, double[] p, int free, int maxSteps, double maxShift,
			int[] iterations) {
		double total = 0;
		for (double[] point : points) {
			total += point[2] * point[2];
		}
		double chi2 = chi2(points, p), lambda = 1e-3;
		for (iterations[0] = 0; iterations[0] < maxSteps && lambda < 1e10; ) {
			double[][] a = new double[free][free];
			double[] g = new double[free];
			for (double[] point : points) {
				double dx = point[0] - p[1], dy = point[1] - p[2];
				double e = Math.exp(-dx * dx / (2 * p[3]) - dy * dy / (2 * p[4]));
				double r = point[2] - p[0] * e - p[5];
				double[] d = {e, p[0] * e * dx / p[3], p[0] * e * dy / p[4], p[0] * e * dx * dx / (2 * p[3] * p[3]),
						p[0] * e * dy * dy / (2 * p[4] * p[4]), 1};
				if (free == 4) {
					d[3] += d[4];
				}
				for (int i = 0; i < free; i++) {
					g[i] += d[i] * r;
					for (int j = 0; j < free; j++) {
						a[i][j] += d[i] * d[j];
					}
				}
			}
			for (int i = 0; i < free; i++) {
				a[i][i] *= 1 + lambda;
			}
			double[] delta = solve(a, g);
			if (delta == null) {
				break;
			}
			iterations[0]++;
			double shift = Math.hypot(delta[1], delta[2]);
			if (shift > maxShift) {
				delta[1] *= maxShift / shift;
				delta[2] *= maxShift / shift;
			}
			double[] q = p.clone();
			for (int i = 0; i < free; i++) {
				q[i] += delta[i];
			}
			if (free == 4) {
				q[4] = q[3];
			}
			double c = (q[0] > 0 && q[3] > 0 && q[4] > 0) ? chi2(points, q) : Double.POSITIVE_INFINITY;
			if (c < chi2) {
				boolean converged = chi2 - c <= 1e-10 * chi2 || c <= 1e-24 * total;
				p = q;
				chi2 = c;
				lambda /= 10;
				if (converged) {
					break;
				}
			} else {
				lambda *= 10;
			}
		}
		for (double v : p) {
			if (Double.isNaN(v) || Double.isInfinite(v)) {
				return null;
			}
		}
		return (p[0] > 0 && p[3] > 0 && p[4] > 0) ? p : null;
	}

	private static double chi2(double[][] points, double[] p) {
		double sum = 0;
		for (double[] point : points) {
			double dx = point[0] - p[1], dy = point[1] - p[2];
			double r = point[2] - p[0] * Math.exp(-dx * dx / (2 * p[3]) - dy * dy / (2 * p[4])) - p[5];
			sum += r * r;
		}
		return sum;
	}

	/** Solves a x = b by elimination with partial pivoting; null when a is singular. */
	static double[] solve(double[][] a, double[] b) {
		int n = b.length;
		for (int c = 0; c < n; c++) {
			int pivot = c;
			for (int r = c + 1; r < n; r++) {
				if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) {
					pivot = r;
				}
			}
			if (Math.abs(a[pivot][c]) < 1e-300) {
				return null;
			}
			double[] row = a[c];
			a[c] = a[pivot];
			a[pivot] = row;
			double t = b[c];
			b[c] = b[pivot];
			b[pivot] = t;
			for (int r = c + 1; r < n; r++) {
				double f = a[r][c] / a[c][c];
				for (int k = c; k < n; k++) {
					a[r][k] -= f * a[c][k];
				}
				b[r] -= f * b[c];
			}
		}
		double[] x = new double[n];
		for (int r = n - 1; r >= 0; r--) {
			double s = b[r];
			for (int k = r + 1; k < n; k++) {
				s -= a[r][k] * x[k];
			}
			x[r] = s / a[r][r];
		}
		return x;
	}

	/**
	 * The profile StarFitWorker keeps, a new 6x1 result: with refit, the profile fitted again to
	 * the star's mask (boxSize square, centre at searchDistance, 0 = no pixel) without background
	 * (and with one sigma on four pixels), centre steps cut to gainLimit, when that fit succeeds; then the centre moves to
	 * the intensity-weighted centroid of the mask's excess over noiseLevel, windowed by the profile,
	 * in up to maxIterations steps of at most gainLimit.
	 */
	static double[][] smoothProfile(double[][] mask, double[][] result, int searchDistance, int boxSize, boolean refit,
			double noiseLevel, double gainLimit, int maxIterations) {
		ArrayList<double[]> list = new ArrayList<double[]>();
		for (int x = 0; x < boxSize; x++) {
			for (int y = 0; y < boxSize; y++) {
				if (mask[x][y] != 0) {
					list.add(new double[] {x - searchDistance, y - searchDistance, mask[x][y]});
				}
			}
		}
		double[][] points = list.toArray(new double[0][]);
		double[][] profile = new double[6][1];
		for (int i = 0; i < 6; i++) {
			profile[i][0] = result[i][0];
		}
		if (refit && points.length >= 4) {
			int free = points.length >= 5 ? 5 : 4;
			double s = (profile[4][0] + profile[5][0]) / 2;
			double[] p = levenbergMarquardt(points, new double[] {profile[0][0], profile[1][0], profile[2][0],
					free == 5 ? profile[4][0] : s, free == 5 ? profile[5][0] : s, 0}, free, 100, gainLimit, new int[1]);
			if (p != null) {
				profile[0][0] = p[0];
				profile[1][0] = p[1];
				profile[2][0] = p[2];
				profile[4][0] = p[3];
				profile[5][0] = p[4];
			}
		}
		double cx = profile[1][0], cy = profile[2][0];
		for (int i = 0; i < maxIterations; i++) {
			double sw = 0, sx = 0, sy = 0;
			for (double[] point : points) {
				double dx = point[0] - cx, dy = point[1] - cy;
				double w = Math.max(0, point[2] - noiseLevel)
						* Math.exp(-dx * dx / (2 * profile[4][0]) - dy * dy / (2 * profile[5][0]));
				sw += w;
				sx += w * dx;
				sy += w * dy;
			}
			if (!(sw > 0)) {
				break;
			}
			// twice the weighted mean offset: the step of a gaussian window to the centre of a gaussian star
			double stepX = Math.max(-gainLimit, Math.min(gainLimit, 2 * sx / sw));
			double stepY = Math.max(-gainLimit, Math.min(gainLimit, 2 * sy / sw));
			cx += stepX;
			cy += stepY;
			if (Math.hypot(stepX, stepY) < 1e-4) {
				break;
			}
		}
		profile[1][0] = cx;
		profile[2][0] = cy;
		return profile;
	}
}
