package unnamed;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Star-pattern registration. A frame is a registration row of StarAnalysisTask2: 0 its File, 1 its
 * stars as double[] {x, y, flux, FWHM}. From the sampleCount brightest stars of each frame it builds
 * shapes of 3, 4 or 5 stars, each with a descriptor that does not change with shift, rotation and
 * scale: the positions of the other stars relative to the two stars farthest apart, put at (0, 0)
 * and (1, 0). Frames are matched to the reference frame through shapes whose descriptors agree
 * within tolerance; the star pairs those matches vote for give the projective transform of each
 * frame to the reference, fitted by least squares.
 */
public class RegistrationEngine
{
	private boolean fullScan;		// every combination of the brightest stars, not only shapes of neighbours
	private boolean keepScale;		// the frames have the scale of the reference
	private boolean strict;			// a star pair needs the votes of two matched shapes
	private double[] scaleFactors;	// pixel scale of each frame (any unit), or null
	private float tolerance;		// largest distance of two matching descriptors
	private int sampleCount;		// brightest stars that form the shapes
	private int windowSize;			// pixels within which a transformed star pairs with a reference star
	private String configName;
	private String outputPath, outputName;
	private Shapes[] shapes;
	private int reference = -1;
	private Object[] descriptors;
	private boolean aligned;

	public RegistrationEngine(boolean fullScan, boolean keepScale, boolean strict, double[] scaleFactors,
		float tolerance, int sampleCount, int windowSize, String configName)
	{
		this.fullScan = fullScan;
		this.keepScale = keepScale;
		this.strict = strict;
		this.scaleFactors = scaleFactors;
		this.tolerance = tolerance;
		this.sampleCount = sampleCount;
		this.windowSize = windowSize;
		this.configName = configName;
	}

	/** The shapes of one frame: its sample stars and, per shape, its stars in descriptor order. */
	static final class Shapes
	{
		double[][] stars;
		int[][] corners;
		double[][] descriptors;
		double[] sizes;
		double fwhm;
	}

	/**
	 * Quality descriptors of one shape: one Shapes entry per frame, never null (a frame without
	 * stars has no shapes).
	 */
	public class QualityDescriptorTask extends SwingWorker<Object[], Void>
	{
		private Object[] frames;
		private int corners;

		public QualityDescriptorTask(Object[] frames, String shape)
		{
			this.frames = frames;
			this.corners = shape.equals("triangles") ? 3 : shape.equals("quadrilaterals") ? 4 : 5;
		}

		@Override
		protected Object[] doInBackground()
		{
			Object[] result = new Object[frames.length];
			for (int i = 0; i < frames.length; i++)
			{
				if (isCancelled()) return null;
				result[i] = buildShapes((double[][]) ((Object[]) frames[i])[1], corners);
				setProgress((int) (100.0 * (i + 1) / frames.length));
			}
			return result;
		}
	}

	/**
	 * Uses the quality descriptors of the frames and picks the reference: the frame with the most
	 * stars, the sharpest (smallest median FWHM of its sample stars) of equals.
	 */
	public void prepare(Object[] frames, Object[] qualityDescriptors, boolean strict, double[] scaleFactors,
		String outputPath, String outputName)
	{
		this.strict = strict;
		this.scaleFactors = scaleFactors;
		this.outputPath = outputPath;
		this.outputName = outputName;
		shapes = new Shapes[qualityDescriptors.length];
		int most = -1;
		for (int i = 0; i < shapes.length; i++)
		{
			shapes[i] = (Shapes) qualityDescriptors[i];
			int count = ((double[][]) ((Object[]) frames[i])[1]).length;
			if (count > most || (count == most && shapes[i].fwhm < shapes[reference].fwhm))
			{
				reference = i;
				most = count;
			}
		}
	}

	/**
	 * Registers every frame to the reference. Its result is true when all frames got a
	 * transform; the alignment descriptors then hold them, else the fallback descriptors hold
	 * the frames that did.
	 */
	public class AlignmentDescriptorTask extends SwingWorker<Boolean, Void>
	{
		private Object[] frames;
		private boolean mirror;
		private String shape;

		public AlignmentDescriptorTask(Object[] frames, boolean mirror, String shape)
		{
			this.frames = frames;
			this.mirror = mirror;
			this.shape = shape;
		}

		@Override
		protected Boolean doInBackground() throws Exception
		{
			int n = frames.length;
			File[] files = new File[n];
			double[][] transforms = new double[n][];
			double[] rms = new double[n];
			int[] matched = new int[n], shapeMatches = new int[n];
			boolean[] mirrored = new boolean[n];
			Arrays.fill(rms, Double.NaN);
			double[][] refStars = (double[][]) ((Object[]) frames[reference])[1];
			int registered = 0, score = 100;
			for (int i = 0; i < n; i++)
			{
				if (isCancelled()) return false;
				files[i] = (File) ((Object[]) frames[i])[0];
				double[][] stars = (double[][]) ((Object[]) frames[i])[1];
				if (i == reference)
				{
					transforms[i] = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
					rms[i] = 0;
					matched[i] = stars.length;
				}
				else
				{
					Object[] fit = register(i, stars, refStars, mirror);
					if (fit != null)
					{
						transforms[i] = (double[]) fit[0];
						rms[i] = (Double) fit[1];
						matched[i] = (Integer) fit[2];
						shapeMatches[i] = (Integer) fit[3];
						mirrored[i] = transforms[i][0] * transforms[i][4] - transforms[i][1] * transforms[i][3] < 0;
					}
					// the share of the stars both frames hold that paired, at the worst frame
					score = Math.min(score, (int) Math.round(100.0 * matched[i] / Math.max(1, Math.min(stars.length, refStars.length))));
				}
				if (transforms[i] != null) registered++;
				setProgress((int) (100.0 * (i + 1) / n));
			}
			// 0 shape, 1 files, 2 reference index, 3 transforms (row-major 3x3 to the reference,
			// null where none), 4 RMS (pixels), 5 matched stars, 6 matched shapes, 7 mirrored,
			// 8 registered frames, 9 configuration, 10 report file or null, 11 score (0..100)
			File report = null;
			if (outputPath != null && outputName != null)
			{
				report = new File(outputPath, outputName);
				try (PrintWriter out = new PrintWriter(report, "UTF-8"))
				{
					out.println("# " + configName + ", " + shape + ", reference " + files[reference].getName());
					for (int i = 0; i < n; i++)
						out.println(files[i].getName() + "\t" + (transforms[i] == null ? "not registered"
							: Arrays.toString(transforms[i]) + "\t" + rms[i] + "\t" + matched[i]));
				}
			}
			descriptors = new Object[] {shape, files, reference, transforms, rms, matched, shapeMatches, mirrored,
				registered, configName, report, score};
			aligned = registered == n;
			return aligned;
		}
	}

	/** The registration of all frames, or null when a frame got no transform. */
	public Object[] getAlignmentDescriptors()
	{
		return aligned ? descriptors : null;
	}

	/** The registration of the frames that got a transform; the others have none. */
	public Object[] getFallbackDescriptors()
	{
		return descriptors;
	}

	public void release()
	{
		shapes = null;
		descriptors = null;
		scaleFactors = null;
	}

	/** The sample stars of a frame and its shapes of the given number of corners. */
	Shapes buildShapes(double[][] stars, int corners)
	{
		Shapes s = new Shapes();
		double[][] sorted = stars.clone();
		Arrays.sort(sorted, (a, b) -> Double.compare(b[2], a[2]));
		s.stars = Arrays.copyOf(sorted, Math.min(sampleCount, sorted.length));
		int n = s.stars.length;
		double[] fwhm = new double[n];
		for (int i = 0; i < n; i++) fwhm[i] = s.stars[i][3];
		Arrays.sort(fwhm);
		s.fwhm = n == 0 ? Double.MAX_VALUE : fwhm[n / 2];
		List<int[]> sets = new ArrayList<>();
		if (fullScan)
		{
			// as many of the brightest stars as keep the combinations under 20000
			int m = Math.min(n, corners);
			while (m < n && combinations(m + 1, corners) <= 20000) m++;
			combine(new int[corners], 0, 0, m, null, sets);
		}
		else
		{
			// each star with every choice of corners - 1 of its corners + 1 nearest neighbours
			HashSet<String> seen = new HashSet<>();
			for (int i = 0; i < n; i++)
			{
				final double[] p = s.stars[i];
				Integer[] near = new Integer[n];
				for (int j = 0; j < n; j++) near[j] = j;
				Arrays.sort(near, (a, b) -> Double.compare(distance(p, s.stars[a]), distance(p, s.stars[b])));
				int[] pool = new int[Math.min(n, corners + 2)];
				for (int j = 0; j < pool.length; j++) pool[j] = near[j];
				if (pool.length < corners) break;
				List<int[]> local = new ArrayList<>();
				combine(new int[corners - 1], 0, 1, pool.length, pool, local);
				for (int[] c : local)
				{
					int[] set = Arrays.copyOf(c, corners);
					set[corners - 1] = i;
					Arrays.sort(set);
					if (seen.add(Arrays.toString(set))) sets.add(set);
				}
			}
		}
		s.corners = new int[sets.size()][];
		s.descriptors = new double[sets.size()][];
		s.sizes = new double[sets.size()];
		int k = 0;
		for (int[] set : sets)
		{
			if (describe(s, set, k)) k++;
		}
		s.corners = Arrays.copyOf(s.corners, k);
		s.descriptors = Arrays.copyOf(s.descriptors, k);
		s.sizes = Arrays.copyOf(s.sizes, k);
		return s;
	}

	/** All sets of picks.length indices from [from, to), mapped through pool when given. */
	private static void combine(int[] picks, int depth, int from, int to, int[] pool, List<int[]> out)
	{
		if (depth == picks.length)
		{
			int[] set = picks.clone();
			if (pool != null) for (int j = 0; j < set.length; j++) set[j] = pool[set[j]];
			out.add(set);
			return;
		}
		for (int i = from; i < to; i++)
		{
			picks[depth] = i;
			combine(picks, depth + 1, i + 1, to, pool, out);
		}
	}

	private static long combinations(int n, int k)
	{
		long c = 1;
		for (int i = 0; i < k; i++) c = c * (n - i) / (i + 1);
		return c;
	}

	private static double distance(double[] a, double[] b)
	{
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	/**
	 * The descriptor of one shape: A and B are its two stars farthest apart, ordered so that the
	 * others lie nearer to A on average; the others, sorted along AB, give (u, v) in the frame
	 * where A is (0, 0) and B is (1, 0). Mirroring the shape negates every v.
	 */
	private static boolean describe(Shapes s, int[] set, int k)
	{
		int a = 0, b = 1;
		double longest = -1;
		for (int i = 0; i < set.length; i++)
			for (int j = i + 1; j < set.length; j++)
			{
				double d = distance(s.stars[set[i]], s.stars[set[j]]);
				if (d > longest) {longest = d; a = i; b = j;}
			}
		if (longest < 1e-6) return false;
		double[][] uv = new double[set.length - 2][];
		double sumU = 0;
		double[] pa = s.stars[set[a]], pb = s.stars[set[b]];
		double dx = pb[0] - pa[0], dy = pb[1] - pa[1], l2 = longest * longest;
		for (int i = 0, m = 0; i < set.length; i++)
		{
			if (i == a || i == b) continue;
			double x = s.stars[set[i]][0] - pa[0], y = s.stars[set[i]][1] - pa[1];
			uv[m++] = new double[] {(x * dx + y * dy) / l2, (y * dx - x * dy) / l2, set[i]};
			sumU += uv[m - 1][0];
		}
		int first = set[a], second = set[b];
		if (sumU > 0.5 * uv.length)
		{
			for (double[] p : uv) {p[0] = 1 - p[0]; p[1] = -p[1];}
			first = set[b];
			second = set[a];
		}
		Arrays.sort(uv, (p, q) -> Double.compare(p[0], q[0]));
		int[] corners = new int[set.length];
		double[] descriptor = new double[2 * uv.length];
		corners[0] = first;
		corners[1] = second;
		for (int i = 0; i < uv.length; i++)
		{
			descriptor[2 * i] = uv[i][0];
			descriptor[2 * i + 1] = uv[i][1];
			corners[i + 2] = (int) uv[i][2];
		}
		s.corners[k] = corners;
		s.descriptors[k] = descriptor;
		s.sizes[k] = longest;
		return true;
	}

	/**
	 * Matches the shapes of frame i to those of the reference, fits the transform to the star
	 * pairs they vote for, then pairs all stars within windowSize under it and fits again. Gives
	 * {transform, RMS, matched stars, matched shapes}, or null when fewer than four pairs hold.
	 */
	private Object[] register(int i, double[][] stars, double[][] refStars, boolean mirror)
	{
		Shapes f = shapes[i], r = shapes[reference];
		if (f.descriptors.length == 0 || r.descriptors.length == 0) return null;
		Integer[] order = new Integer[r.descriptors.length];
		for (int j = 0; j < order.length; j++) order[j] = j;
		Arrays.sort(order, (p, q) -> Double.compare(r.descriptors[p][0], r.descriptors[q][0]));
		double[] keys = new double[order.length];
		for (int j = 0; j < order.length; j++) keys[j] = r.descriptors[order[j]][0];
		double expected = scaleFactors != null ? scaleFactors[reference] / scaleFactors[i] : keepScale ? 1.0 : Double.NaN;
		int[][] votes = new int[f.stars.length][r.stars.length];
		int shapeMatches = 0;
		double tol2 = (double) tolerance * tolerance;
		for (int s = 0; s < f.descriptors.length; s++)
		{
			for (int flip = 0; flip < (mirror ? 2 : 1); flip++)
			{
				double[] d = f.descriptors[s].clone();
				if (flip == 1) for (int c = 1; c < d.length; c += 2) d[c] = -d[c];
				int lo = Arrays.binarySearch(keys, d[0] - tolerance);
				for (int j = lo < 0 ? -lo - 1 : lo; j < keys.length && keys[j] <= d[0] + tolerance; j++)
				{
					double[] e = r.descriptors[order[j]];
					double sum = 0;
					for (int c = 0; c < d.length; c++) sum += (d[c] - e[c]) * (d[c] - e[c]);
					if (sum > tol2) continue;
					if (!Double.isNaN(expected) && Math.abs(f.sizes[s] / r.sizes[order[j]] / expected - 1) > 0.05) continue;
					shapeMatches++;
					for (int c = 0; c < d.length / 2 + 2; c++) votes[f.corners[s][c]][r.corners[order[j]][c]]++;
				}
			}
		}
		// star pairs: each the best vote of both of its stars
		List<double[][]> pairs = new ArrayList<>();
		for (int p = 0; p < votes.length; p++)
		{
			int best = 0;
			for (int q = 1; q < votes[p].length; q++) if (votes[p][q] > votes[p][best]) best = q;
			if (votes[p].length == 0 || votes[p][best] < (strict ? 2 : 1)) continue;
			boolean mutual = true;
			for (int o = 0; o < votes.length; o++) if (votes[o][best] > votes[p][best]) mutual = false;
			if (mutual) pairs.add(new double[][] {f.stars[p], r.stars[best]});
		}
		// drop the worst pair while it lies outside the window
		double[] h = null;
		while (pairs.size() >= 4)
		{
			h = fit(pairs);
			if (h == null) return null;
			int worst = 0;
			for (int p = 1; p < pairs.size(); p++)
				if (residual(h, pairs.get(p)) > residual(h, pairs.get(worst))) worst = p;
			if (residual(h, pairs.get(worst)) <= windowSize) break;
			pairs.remove(worst);
			h = null;
		}
		if (h == null) return null;
		// all stars within the window of their transformed position, each reference star once
		for (int pass = 0; pass < 3; pass++)
		{
			double[][][] nearest = new double[refStars.length][][];
			for (double[] star : stars)
			{
				double[] t = apply(h, star[0], star[1]);
				int best = -1;
				double bestDistance = windowSize;
				for (int q = 0; q < refStars.length; q++)
				{
					double dd = Math.hypot(t[0] - refStars[q][0], t[1] - refStars[q][1]);
					if (dd <= bestDistance) {bestDistance = dd; best = q;}
				}
				if (best >= 0 && (nearest[best] == null || residual(h, nearest[best]) > bestDistance))
					nearest[best] = new double[][] {star, refStars[best]};
			}
			List<double[][]> window = new ArrayList<>();
			for (double[][] p : nearest) if (p != null) window.add(p);
			double[] g = window.size() >= 4 ? fit(window) : null;
			if (g == null) break;
			h = g;
			pairs = window;
		}
		double sum = 0;
		for (double[][] p : pairs) sum += residual(h, p) * residual(h, p);
		return new Object[] {h, Math.sqrt(sum / pairs.size()), pairs.size(), shapeMatches};
	}

	static double[] apply(double[] h, double x, double y)
	{
		double w = h[6] * x + h[7] * y + h[8];
		return new double[] {(h[0] * x + h[1] * y + h[2]) / w, (h[3] * x + h[4] * y + h[5]) / w};
	}

	private static double residual(double[] h, double[][] pair)
	{
		double[] t = apply(h, pair[0][0], pair[0][1]);
		return Math.hypot(t[0] - pair[1][0], t[1] - pair[1][1]);
	}

	/**
	 * Least-squares projective transform (TalbeVik.projectionLabels[0]) of the pairs {from, to},
	 * row-major with h[8] = 1, on coordinates centred and scaled for conditioning; null when the
	 * pairs do not fix it.
	 */
	static double[] fit(List<double[][]> pairs)
	{
		double[][] norm = new double[2][3];
		for (int side = 0; side < 2; side++)
		{
			double cx = 0, cy = 0, spread = 0;
			for (double[][] p : pairs) {cx += p[side][0]; cy += p[side][1];}
			cx /= pairs.size();
			cy /= pairs.size();
			for (double[][] p : pairs) spread += Math.hypot(p[side][0] - cx, p[side][1] - cy);
			if (spread == 0) return null;
			norm[side] = new double[] {cx, cy, Math.sqrt(2) * pairs.size() / spread};
		}
		double[][] a = new double[8][9];
		for (double[][] p : pairs)
		{
			double x = (p[0][0] - norm[0][0]) * norm[0][2], y = (p[0][1] - norm[0][1]) * norm[0][2];
			double tx = (p[1][0] - norm[1][0]) * norm[1][2], ty = (p[1][1] - norm[1][1]) * norm[1][2];
			double[][] rows = {{x, y, 1, 0, 0, 0, -x * tx, -y * tx, tx}, {0, 0, 0, x, y, 1, -x * ty, -y * ty, ty}};
			for (double[] row : rows)
				for (int j = 0; j < 8; j++)
					for (int k = 0; k < 9; k++) a[j][k] += row[j] * row[k];
		}
		// Gaussian elimination with partial pivoting
		for (int c = 0; c < 8; c++)
		{
			int pivot = c;
			for (int j = c + 1; j < 8; j++) if (Math.abs(a[j][c]) > Math.abs(a[pivot][c])) pivot = j;
			if (Math.abs(a[pivot][c]) < 1e-12) return null;
			double[] t = a[c]; a[c] = a[pivot]; a[pivot] = t;
			for (int j = 0; j < 8; j++)
			{
				if (j == c) continue;
				double factor = a[j][c] / a[c][c];
				for (int k = c; k < 9; k++) a[j][k] -= factor * a[c][k];
			}
		}
		double[] n = new double[9];
		for (int j = 0; j < 8; j++) n[j] = a[j][8] / a[j][j];
		n[8] = 1;
		// undo the conditioning: H = T(to)^-1 * N * T(from)
		double s = norm[0][2], fx = norm[0][0], fy = norm[0][1], u = 1 / norm[1][2], gx = norm[1][0], gy = norm[1][1];
		double[] m = new double[9];
		for (int row = 0; row < 3; row++)
		{
			m[3 * row] = n[3 * row] * s;
			m[3 * row + 1] = n[3 * row + 1] * s;
			m[3 * row + 2] = n[3 * row + 2] - (n[3 * row] * fx + n[3 * row + 1] * fy) * s;
		}
		double[] h = new double[9];
		for (int k = 0; k < 3; k++)
		{
			h[k] = u * m[k] + gx * m[6 + k];
			h[3 + k] = u * m[3 + k] + gy * m[6 + k];
			h[6 + k] = m[6 + k];
		}
		for (int k = 0; k < 9; k++) h[k] /= m[8];
		return h;
	}
}
