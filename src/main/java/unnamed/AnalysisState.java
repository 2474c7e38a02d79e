package unnamed;

import talbeVik.StatusLog;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The state of one star analysis: the frame's data, and the star mask, labels and star table that
 * the star workers fill one stage after another (one row of the star table per candidate), with
 * the worker of the stage that runs.
 */
public class AnalysisState {

	/** Fewest stars a frame needs; InitialStarMapWorker lowers it to 6 at kappa 3. */
	static final int MIN_STARS = 10;

	// the frame and the options of the analysis
	Object[] frame;
	String label;
	boolean autoKappa, refineProfile;
	double kappa;			// star pixels lie above kappa * noiseLevel in the residual
	boolean kappaAdjusted;	// IdentifyStarsWorker adjusts kappa at most once per analysis
	double expectedStarCount;	// IdentifyStarsWorker keeps about 6 times as many candidates
	int minStarCount;
	int radius;				// the fainter of two stars closer than this is removed (1000 stars or more)
	int border;				// pixels this close to the edge are not searched; at least radius
	int scale;				// the fit window: the largest half-maximum width of a star that is fitted
	int channel;			// the band analysed, -1 for the mean of three
	boolean multiChannel;
	int maxStarSize;

	// the data
	int width, height;
	double[] imageData, residual;
	double[][] channelData;
	double noiseLevel;

	// star mask, labels and the walk over one group of star pixels
	int[] starMask, labels;
	ArrayList<Integer> component;
	int componentSize;
	double luminosity;
	int peakX, peakY;

	// the stars
	double[][] starTable;
	int candidateCount, starCount, removedCount, minStarArea;
	double ratioSum;
	double[][] closeStars;

	// the worker of the running stage
	InitialStarMapWorker initialStarMapWorker;
	IdentifyStarsWorker identifyStarsWorker;
	ProbeStarsWorker probeStarsWorker;
	StarNoiseAnalyser noiseAnalyser;
	StarDetailsWorker starDetailsWorker;
	RemoveStarsThatAreTooCloseWorker removeCloseStarsWorker;

	/**
	 * Takes the frame (cell 1 its image, cell 16 its file) and the options: perBand analyses band
	 * 0 alone, else the mean of the bands (three bands also give the channel fluxes);
	 * expectedStarCount sets how many candidates are kept; refineProfile drops in validate the stars
	 * whose star mask area stays below minStarArea; fitWindow is the scale; searchRadius the radius.
	 */
	void configure(Object[] frame, boolean perBand, String label, boolean autoKappa, int expectedStarCount,
			boolean refineProfile, int fitWindow, int searchRadius) {
		this.frame = frame;
		this.label = label;
		this.autoKappa = autoKappa;
		this.expectedStarCount = expectedStarCount;
		this.refineProfile = refineProfile;
		this.scale = fitWindow;
		this.radius = searchRadius;
		this.border = Math.max(searchRadius, 8);
		this.minStarCount = MIN_STARS;
		Raster raster = ((BufferedImage) frame[1]).getRaster();
		width = raster.getWidth();
		height = raster.getHeight();
		int bands = perBand ? 1 : raster.getNumBands();
		multiChannel = bands == 3;
		channel = bands == 1 ? 0 : -1;
		channelData = new double[bands][];
		imageData = new double[width * height];
		for (int b = 0; b < bands; b++) {
			channelData[b] = raster.getSamples(0, 0, width, height, b, (double[]) null);
			for (int i = 0; i < imageData.length; i++) {
				imageData[i] += channelData[b][i] / bands;
			}
		}
		if (!multiChannel) {
			channelData = null;
		}
	}

	/**
	 * Starts a detection pass: drops the star mask, labels and stars of an earlier pass. The
	 * residual and the noise level stay, they do not depend on kappa.
	 */
	void prepareIteration() {
		starMask = null;
		labels = null;
		component = null;
		starTable = null;
		closeStars = null;
		candidateCount = 0;
		starCount = 0;
		removedCount = 0;
		minStarArea = 0;
		ratioSum = 0;
	}

	/**
	 * The kappa that IdentifyStarsWorker left, raised when it found many more candidates than
	 * expected, as a whole number.
	 */
	int estimateKappa() {
		return (int) Math.round(kappa);
	}

	/**
	 * Readies the next pass at another kappa: the star minimum returns to MIN_STARS (kappa 3
	 * lowers it again) and the results of this pass are dropped.
	 */
	void applyKappa() {
		minStarCount = MIN_STARS;
		prepareIteration();
	}

	/**
	 * Kappa is at its floor of 3: IdentifyStarsWorker no longer raises it, so the next pass runs
	 * at 3 and the task's floor check sees it.
	 */
	void markAtMinimum() {
		kappaAdjusted = true;
	}

	/** The stars the last stage accepted (after StarDetailsWorker: those with a decent profile fit). */
	int starCount() {
		return starCount;
	}

	/**
	 * Whether at least minStarCount stars remain after the close-star removal; their count goes
	 * into starCount. Rows the removal cleared go into closeStars; with refineProfile the stars
	 * whose star mask area is below minStarArea are dropped first. log writes the count.
	 */
	boolean validate(boolean log) {
		int[] area = new int[starTable.length];
		for (int l : labels) {
			if (l > 0) {
				area[l - 1]++;
			}
		}
		ArrayList<double[]> close = new ArrayList<double[]>();
		starCount = 0;
		for (int i = 0; i < starTable.length; i++) {
			// StarDetailsWorker zeroes the whole row of a rejected star, the removal only column 0
			if (starTable[i][0] == 0 && starTable[i][18] > 0) {
				close.add(starTable[i]);
			}
			if (refineProfile && starTable[i][0] != 0 && area[i] < minStarArea) {
				starTable[i][0] = 0;
			}
			if (starTable[i][0] != 0) {
				starCount++;
			}
		}
		closeStars = close.toArray(new double[0][]);
		if (log) {
			StatusLog.log("3) ANALYSE STARS: " + label + ": " + starCount + " stars accepted, " + minStarCount + " needed");
		}
		return starCount >= minStarCount;
	}

	/** The rows of the accepted stars (column 0 not 0). */
	private double[][] accepted() {
		ArrayList<double[]> stars = new ArrayList<double[]>();
		for (double[] star : starTable) {
			if (star[0] != 0) {
				stars.add(star);
			}
		}
		return stars.toArray(new double[0][]);
	}

	/** Median FWHM, FWHM a, FWHM b, axis ratio and SNR of the stars, by the comparators' orders. */
	@SuppressWarnings("unchecked")
	private double[] medians(double[][] stars) {
		double[] fwhm = new double[stars.length], ratio = new double[stars.length];
		for (int i = 0; i < stars.length; i++) {
			fwhm[i] = (stars[i][18] + stars[i][19]) / 2;
			ratio[i] = Math.min(stars[i][18], stars[i][19]) / Math.max(stars[i][18], stars[i][19]);
		}
		double[][] sorted = stars.clone();
		int middle = sorted.length / 2;
		Arrays.sort(sorted, new Column16Comparator(this));
		double a = sorted[middle][18];
		Arrays.sort(sorted, new Column17Comparator(this));
		double b = sorted[middle][19];
		Arrays.sort(sorted, new Column20Comparator(this));
		double snr = 1 / sorted[middle][20];
		return new double[] {ImageNormalizer.median(fwhm, false), a, b, ImageNormalizer.median(ratio, false), snr};
	}

	/**
	 * The report for CalibrationRegistry.resultText: the star count, the median FWHM (with its
	 * axes), axis ratio and SNR, kappa and noise, and the stars removed as too close.
	 */
	String summary() {
		double[][] stars = accepted();
		double[] m = medians(stars);
		String n = System.lineSeparator();
		return "star analysis of " + label + n
				+ "stars            : " + stars.length + " of " + starTable.length + " candidates" + n
				+ "median FWHM      : " + NumberFormatter.format(m[0], 2) + " pixels (a " + NumberFormatter.format(m[1], 2)
				+ ", b " + NumberFormatter.format(m[2], 2) + ")" + n
				+ "median axis ratio: " + NumberFormatter.format(m[3], 3) + n
				+ "median SNR       : " + NumberFormatter.format(m[4], 1) + n
				+ "kappa            : " + estimateKappa() + (autoKappa ? " (auto)" : "") + ", noise "
				+ NumberFormatter.format(noiseLevel, 3) + n
				+ "removed too close: " + (closeStars == null ? 0 : closeStars.length) + n;
	}

	/**
	 * Writes the frame's stars into its row of the frame list: the star count and density per
	 * megapixel (column 6), the median SNR and the noise (8), the smallest and largest FWHM (9).
	 */
	void commitFrame() {
		double[][] stars = accepted();
		double[] m = medians(stars);
		double min = Double.MAX_VALUE, max = 0;
		for (double[] star : stars) {
			min = Math.min(min, (star[18] + star[19]) / 2);
			max = Math.max(max, (star[18] + star[19]) / 2);
		}
		final Object file = frame[16];
		final String[] cells = {stars.length + ", " + NumberFormatter.format(stars.length * 1.0e6 / width / height, 1) + "/Mpx",
				NumberFormatter.format(m[4], 1) + ", " + NumberFormatter.format(noiseLevel, 3),
				NumberFormatter.format(min, 2) + ", " + NumberFormatter.format(max, 2)};
		SwingUtilities.invokeLater(() -> {
			DefaultTableModel list = CalibrationRegistry.frameListSource;
			for (int r = 0; r < list.getRowCount(); r++) {
				if (file != null && file.equals(list.getValueAt(r, 2))) {
					list.setValueAt(cells[0], r, 6);
					list.setValueAt(cells[1], r, 8);
					list.setValueAt(cells[2], r, 9);
				}
			}
		});
	}

	/**
	 * What StarAnalysisTask.done shows: 0 the star profile chart (the pixels of the 20 brightest
	 * stars against their distance from the fitted centre, relative to the fitted amplitude, with
	 * the gaussian of the median FWHM), 1 the histogram of the stars' FWHM, 2 text, or
	 * CalibrationRegistry.resultText when text is null.
	 */
	@SuppressWarnings("unchecked")
	Object[] buildResult(JTextArea text) {
		double[][] stars = accepted();
		Arrays.sort(stars, new DescendingColumn5Comparator(this));
		double sigma = medians(stars)[0] / 2.35482;
		int shown = Math.min(20, stars.length), reach = (int) Math.ceil(3 * sigma);
		XYSeries measured = new XYSeries("pixels of the " + shown + " brightest stars");
		XYSeries model = new XYSeries("gaussian of the median FWHM");
		for (int i = 0; i < shown; i++) {
			double[] star = stars[i];
			for (int y = (int) star[2] - reach; y <= (int) star[2] + reach + 1; y++) {
				for (int x = (int) star[1] - reach; x <= (int) star[1] + reach + 1; x++) {
					double r = Math.hypot(x - star[1], y - star[2]);
					if (x >= 0 && y >= 0 && x < width && y < height && r <= reach) {
						measured.add(r, (imageData[x + y * width] - star[6] - star[21]) / star[10]);
					}
				}
			}
		}
		for (double r = 0; r <= reach; r += 0.1) {
			model.add(r, Math.exp(-r * r / (2 * sigma * sigma)));
		}
		XYSeriesCollection profileData = new XYSeriesCollection(measured);
		profileData.addSeries(model);
		JFreeChart profile = ChartFactory.createXYLineChart("star profile", "distance from the centre (pixels)",
				"relative intensity", profileData, PlotOrientation.VERTICAL, true, false, false);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesLinesVisible(0, false);
		renderer.setSeriesShapesVisible(1, false);
		profile.getXYPlot().setRenderer(renderer);
		double[] fwhm = new double[stars.length];
		for (int i = 0; i < stars.length; i++) {
			fwhm[i] = (stars[i][18] + stars[i][19]) / 2;
		}
		HistogramDataset histogramData = new HistogramDataset();
		histogramData.addSeries("FWHM", fwhm, 20);
		JFreeChart histogram = ChartFactory.createHistogram("FWHM of " + stars.length + " stars", "FWHM (pixels)", "stars",
				histogramData, PlotOrientation.VERTICAL, false, false, false);
		return new Object[] {profile, histogram, text != null ? text : CalibrationRegistry.resultText};
	}

	/**
	 * The star map as a frame object: cell 1 a 16-bit image at full scale on the pixels of the
	 * accepted stars, cell 2 its 16 bits, cell 16 the frame's file.
	 */
	Object[] collectResults() {
		BufferedImage map = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster raster = map.getRaster();
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] > 0 && starTable[labels[i] - 1][0] != 0) {
				raster.setSample(i % width, i / width, 0, 65535);
			}
		}
		Object[] starMap = new Object[42];
		starMap[1] = map;
		starMap[2] = Integer.valueOf(16);
		starMap[16] = frame[16];
		return starMap;
	}

	/** Cancels the stage still running and drops the frame, its data and all results. */
	void release() {
		for (SwingWorker worker : new SwingWorker[] {initialStarMapWorker, identifyStarsWorker, probeStarsWorker,
				noiseAnalyser, starDetailsWorker, removeCloseStarsWorker}) {
			if (worker != null) {
				worker.cancel(true);
			}
		}
		initialStarMapWorker = null;
		identifyStarsWorker = null;
		probeStarsWorker = null;
		noiseAnalyser = null;
		starDetailsWorker = null;
		removeCloseStarsWorker = null;
		frame = null;
		imageData = null;
		residual = null;
		channelData = null;
		prepareIteration();
	}

	/**
	 * Labels the star mask pixels 8-connected to the labelled pixel (x, y) at xyindex with label,
	 * adds each to component and counts each, (x, y) too, in componentSize. Recursive: a very large
	 * group overflows the stack, which IdentifyStarsWorker catches.
	 */
	void labelComponent(int xyindex, int x, int y, int label) {
		componentSize++;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int next = xyindex + dx + dy * width;
				if (x + dx < 0 || y + dy < 0 || x + dx >= width || y + dy >= height) {
					continue;
				}
				if (starMask[next] != 0 && labels[next] == 0) {
					labels[next] = label;
					component.add(Integer.valueOf(next));
					labelComponent(next, x + dx, y + dy, label);
				}
			}
		}
	}

	/**
	 * Labels the unlabelled star mask pixels 8-connected to (x, y) at xyindex with row, and moves
	 * the peak (peakX, peakY) to the pixel whose 3x3 sum of imageData is the largest, that sum
	 * becoming the luminosity. Recursive like labelComponent; the border keeps the 3x3 sums inside.
	 */
	void probeComponent(int xyindex, int x, int y, int row) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int next = xyindex + dx + dy * width;
				if (x + dx < 0 || y + dy < 0 || x + dx >= width || y + dy >= height) {
					continue;
				}
				if (starMask[next] != 0 && labels[next] == 0) {
					labels[next] = row;
					double sum = 0;
					for (int i = -1; i <= 1; i++) {
						for (int j = -1; j <= 1; j++) {
							sum += imageData[next + j + i * width];
						}
					}
					if (sum > luminosity) {
						luminosity = sum;
						peakX = x + dx;
						peakY = y + dy;
					}
					probeComponent(next, x + dx, y + dy, row);
				}
			}
		}
	}

	// register lights: what StarAnalysisTask2 calls besides the methods above

	/** Analyses band b of the frame alone; configure with perBand has read band 0. */
	void setBand(int b) {
		channel = b;
		imageData = ((BufferedImage) frame[1]).getRaster().getSamples(0, 0, width, height, b, (double[]) null);
	}

	/** The frame's row for registration: 0 its file, 1 its accepted stars as {x, y, flux, FWHM}. */
	Object[] buildFullResult() {
		double[][] stars = accepted();
		double[][] row = new double[stars.length][];
		for (int i = 0; i < stars.length; i++) {
			row[i] = new double[] {stars[i][1], stars[i][2], stars[i][5], (stars[i][18] + stars[i][19]) / 2};
		}
		return new Object[] {frame[16], row};
	}

	/** The row of a frame whose stars could not be analysed: its file, no stars. */
	Object[] buildPartialResult() {
		return new Object[] {frame[16], new double[0][]};
	}

	/*
	 * Star color calibration: CalibrateStarColorsTask analyses one area select box at a
	 * time, set up from the box's pixels instead of a frame.
	 */
	double saturation;		// the share of 65535 ADU at which a channel clips (KappaEstimator)
	double threshold;		// the smallest SNR of a star whose color counts

	/**
	 * Takes one area select box: its luminosity (the sum of the three channels) and its channels,
	 * width x height each, in ADU of 16-bit data; border the pixels next to the box edge that are
	 * not searched (at least 1); autoKappa, scale (the fit window), refineProfile,
	 * expectedStarCount and searchRadius as in configure.
	 */
	void setup(double[] luminosity, double[][] channels, int border, int width, int height, double saturation,
			double threshold, boolean autoKappa, int scale, boolean refineProfile, int expectedStarCount, int searchRadius) {
		this.label = "area select box";
		this.imageData = luminosity;
		this.channelData = channels;
		this.multiChannel = true;
		this.channel = -1;
		this.width = width;
		this.height = height;
		this.border = border;
		this.saturation = saturation;
		this.threshold = threshold;
		this.autoKappa = autoKappa;
		this.scale = scale;
		this.refineProfile = refineProfile;
		this.expectedStarCount = expectedStarCount;
		this.radius = searchRadius;
		this.minStarCount = MIN_STARS;
	}

	/**
	 * The median FWHM of the accepted stars whose peak pixel is below the saturation in every
	 * channel; NaN without such stars.
	 */
	double getUnsaturatedFWHM() {
		ArrayList<Double> fwhm = new ArrayList<Double>();
		for (double[] star : accepted()) {
			int peak = (int) Math.round(star[1]) + (int) Math.round(star[2]) * width;
			boolean clipped = false;
			for (double[] channel : channelData) {
				clipped |= channel[Math.max(0, Math.min(channel.length - 1, peak))] >= 0.999 * saturation * 65535;
			}
			if (!clipped) {
				fwhm.add((star[18] + star[19]) / 2);
			}
		}
		return ImageNormalizer.median(fwhm.stream().mapToDouble(Double::doubleValue).toArray(), false);
	}

	/**
	 * The colors of the accepted stars with an SNR of at least threshold as [channel][star], in the
	 * scale of the pixels: each channel's flux above its background (columns 26 to 28 less 23 to
	 * 25) spread over the star's area (its luminosity flux over its peak above the background),
	 * on the channel's background. Null when no star has a color.
	 */
	double[][] getStarColors() {
		ArrayList<double[]> colors = new ArrayList<double[]>();
		for (double[] star : accepted()) {
			double area = star[5] / (star[3] - star[6]);
			if (star[20] * threshold <= 1 && area > 0) {
				colors.add(new double[] {(star[26] - star[23]) / area + star[23], (star[27] - star[24]) / area + star[24],
						(star[28] - star[25]) / area + star[25]});
			}
		}
		if (colors.isEmpty()) {
			return null;
		}
		double[][] channels = new double[3][colors.size()];
		for (int i = 0; i < colors.size(); i++) {
			for (int ch = 0; ch < 3; ch++) {
				channels[ch][i] = colors.get(i)[ch];
			}
		}
		return channels;
	}
}
