package unnamed;

import java.util.Arrays;
import java.util.List;

import javax.swing.SwingWorker;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Calculates the star color calibration from the unique star colors, each red, green and blue
 * relative to the average star color.
 * The red-green regression fits red against green over the stars, the blue-yellow regression fits
 * blue against yellow, the mean of the corrected red and green. Their slopes are the gains of red
 * and blue relative to green, and their intercepts the sky background of red and blue relative to
 * green. The calibration divides the gains out and subtracts the intercepts, so the stars come out
 * white on average, and the two plots show the stars with the fits.
 */
class StarColorCalibrationWorkerFinal extends SwingWorker {

	/**
	 * The unique star colors {red, green, blue}, relative to the average star color.
	 */
	private final List<double[]> stars;
	
	/**
	 * Exponent of the gain correction: 1 divides the measured gains out, 0 leaves the gains as
	 * they are (the sky background is corrected in any case).
	 */
	private final double gammaRef;

	private final double redScale;
	
	private final double greenScale;
	
	private final double blueScale;
	
	private final double redOffset;
	
	private final double greenOffset;
	
	private final double blueOffset;
	
	/**
	 * Title of the plots.
	 */
	private final String title;
	
	/**
	 * Stars farther than tolerance times the standard deviation of the residuals from a fit (from
	 * their median absolute deviation) are left out of the next fit.
	 */
	private final double tolerance;

	/**
	 * Create a new worker.
	 * 
	 * @param stars the unique star colors, each {red, green, blue} relative to the average star color
	 * @param gammaRef exponent of the gain correction
	 * @param redScale factor of the calibrated red
	 * @param greenScale factor of the calibrated green
	 * @param blueScale factor of the calibrated blue
	 * @param redOffset added to the calibrated red
	 * @param greenOffset added to the calibrated green
	 * @param blueOffset added to the calibrated blue
	 * @param title title of the plots
	 * @param tolerance rejection limit of the fits in standard deviations
	 */
	StarColorCalibrationWorkerFinal (final List<double[]> stars, final double gammaRef, final double redScale, final double greenScale, final double blueScale, final double redOffset, final double greenOffset, final double blueOffset, final String title, final double tolerance) {
		
		super ();
		this.stars = stars;
		this.gammaRef = gammaRef;
		this.redScale = redScale;
		this.greenScale = greenScale;
		this.blueScale = blueScale;
		this.redOffset = redOffset;
		this.greenOffset = greenOffset;
		this.blueOffset = blueOffset;
		this.title = title;
		this.tolerance = tolerance;
		
	} // StarColorCalibrationWorkerFinal
	
	/**
	 * Results:<br>
	 * [0] double[3][3] matrix applied to a color relative to the average star color<br>
	 * [1] double[3] offsets added after the matrix<br>
	 * [2] ChartPanel red-green regression and fit<br>
	 * [3] ChartPanel blue-yellow regression and fit<br>
	 */
	@Override
	protected Object doInBackground () {
		
		final int n = stars.size ();
		
		final double[] red = new double[n];
		final double[] green = new double[n];
		final double[] blue = new double[n];
		
		for (int i = 0; i < n; i++) {
			
			red[i] = stars.get (i)[0];
			green[i] = stars.get (i)[1];
			blue[i] = stars.get (i)[2];
			
		} // for i
		
		// red = gain * green + intercept
		final double[] redGreen = fit (green, red);
		
		// yellow from the corrected red and green
		final double[] yellow = new double[n];
		
		for (int i = 0; i < n; i++) {
			
			yellow[i] = 0.5 * ((red[i] - redGreen[1]) / redGreen[0] + green[i]);
			
		} // for i
		
		// blue = gain * yellow + intercept
		final double[] blueYellow = fit (yellow, blue);
		
		final double redFactor = redScale * Math.pow (redGreen[0], -gammaRef);
		final double blueFactor = blueScale * Math.pow (blueYellow[0], -gammaRef);
		
		final double[][] matrix = {{redFactor, 0d, 0d}, {0d, greenScale, 0d}, {0d, 0d, blueFactor}};
		
		final double[] offsets = {redOffset - redFactor * redGreen[1], greenOffset, blueOffset - blueFactor * blueYellow[1]};
		
		return new Object[]{matrix, offsets, plot (green, red, redGreen, "red-green", "green", "red"), plot (yellow, blue, blueYellow, "blue-yellow", "yellow", "blue")};
		
	} // doInBackground
	
	/**
	 * Least squares fit y = gain * x + intercept; points farther than tolerance standard
	 * deviations from the fit are left out and the fit repeated while at least three points
	 * remain. Without two
	 * distinct x values there is no fit, and gain 1 and intercept 0 leave the colors as they are.
	 * 
	 * @return {gain, intercept}
	 */
	private double[] fit (final double[] x, final double[] y) {
		
		final boolean[] used = new boolean[x.length];
		
		Arrays.fill (used, true);
		
		double gain = 1d;
		double intercept = 0d;
		
		for (int pass = 0; pass < 10; pass++) {
			
			double n = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
			
			for (int i = 0; i < x.length; i++) {
				
				if (used[i]) {
					
					n++;
					sx += x[i];
					sy += y[i];
					sxx += x[i] * x[i];
					sxy += x[i] * y[i];
					
				} // if
				
			} // for i
			
			final double det = n * sxx - sx * sx;
			
			if (n < 2 || det <= 1e-12 * n * sxx) {
				
				break;
				
			} // if
			
			gain = (n * sxy - sx * sy) / det;
			intercept = (sy - gain * sx) / n;
			
			// the standard deviation of the residuals from their median absolute deviation, which
			// the outliers do not inflate
			final double[] residuals = new double[(int) n];
			
			for (int i = 0, k = 0; i < x.length; i++) {
				
				if (used[i]) {
					
					residuals[k++] = y[i] - gain * x[i] - intercept;
					
				} // if
				
			} // for i
			
			final double limit = tolerance * 1.4826 * ImageNormalizer.medianAbsoluteDeviation (residuals, ImageNormalizer.median (residuals, false), false);
			
			final boolean[] kept = used.clone ();
			
			int left = 0;
			
			for (int i = 0; i < x.length; i++) {
				
				kept[i] = used[i] && Math.abs (y[i] - gain * x[i] - intercept) <= limit;
				
				left += kept[i] ? 1 : 0;
				
			} // for i
			
			if (left < 3 || Arrays.equals (kept, used)) {
				
				break;
				
			} // if
			
			System.arraycopy (kept, 0, used, 0, used.length);
			
		} // for pass
		
		return new double[]{gain, intercept};
		
	} // fit
	
	/**
	 * The stars and the fitted line in a scatter plot.
	 */
	private ChartPanel plot (final double[] x, final double[] y, final double[] fit, final String name, final String xName, final String yName) {
		
		final XYSeries points = new XYSeries ("stars");
		final XYSeries line = new XYSeries ("fit: " + yName + " = " + NumberFormatter.format (fit[0], 4) + " x " + xName + (fit[1] < 0 ? " - " : " + ") + NumberFormatter.format (Math.abs (fit[1]), 2));
		
		double min = 0d;
		double max = 0d;
		
		for (int i = 0; i < x.length; i++) {
			
			points.add (x[i], y[i]);
			min = Math.min (min, x[i]);
			max = Math.max (max, x[i]);
			
		} // for i
		
		line.add (min, fit[0] * min + fit[1]);
		line.add (max, fit[0] * max + fit[1]);
		
		final XYSeriesCollection data = new XYSeriesCollection ();
		data.addSeries (points);
		data.addSeries (line);
		
		final JFreeChart chart = ChartFactory.createScatterPlot (title + ": " + name + " regression", xName + " relative to the average star", yName + " relative to the average star", data);
		
		final XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) chart.getXYPlot ().getRenderer ();
		renderer.setSeriesLinesVisible (1, true);
		renderer.setSeriesShapesVisible (1, false);
		
		return new ChartPanel (chart);
		
	} // plot
	
} // class StarColorCalibrationWorkerFinal
