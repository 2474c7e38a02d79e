package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

/** 
 * A worker class to calibrate star colors.
 * For working in the background in order to keep GUI responsive.
 * The stars in the area select boxes are analysed, a calibration is calculated from their colors
 * and applied to the image, and the resulting image is sent to the image viewer.
 */
class CalibrateStarColorsTask extends SwingWorker {
	
	/**
	 * Image data for the calibration.<br>
	 * [1] BufferedImage of the image<br>
	 * [30] double[3] average star color<br>
	 * [34], [35] ChartPanel plots of the calibration<br>
	 */
	private Object[] arguments;
	
	private double gammaRef;

	private double redScale;
	
	private double greenScale;
	
	private double blueScale;
	
	private double redOffset;
	
	private double greenOffset;
	
	private double blueOffset;
	
	private String title;
	
	private double tolerance;

	/**
	 * The tool that started this worker.
	 */
	final StarColorCalibrationTool owner;

	/**
	 * Create a new worker and passing the arguments to it.
	 * 
	 * @param owner the tool that started this worker
	 * @param arguments image data for the calibration
	 * @param gammaRef passed on to the calibration worker
	 * @param redScale passed on to the calibration worker
	 * @param greenScale passed on to the calibration worker
	 * @param blueScale passed on to the calibration worker
	 * @param redOffset passed on to the calibration worker
	 * @param greenOffset passed on to the calibration worker
	 * @param blueOffset passed on to the calibration worker
	 * @param title passed on to the calibration worker
	 * @param tolerance passed on to the calibration worker
	 */
	CalibrateStarColorsTask (final StarColorCalibrationTool owner, final Object[] arguments, final double gammaRef, final double redScale, final double greenScale, final double blueScale, final double redOffset, final double greenOffset, final double blueOffset, final String title, final double tolerance) {
		
		super ();
		this.owner = owner;
		this.arguments = arguments;
		this.gammaRef = gammaRef;
		this.redScale = redScale;
		this.greenScale = greenScale;
		this.blueScale = blueScale;
		this.redOffset = redOffset;
		this.greenOffset = greenOffset;
		this.blueOffset = blueOffset;
		this.title = title;
		this.tolerance = tolerance;
		
		ImageViewerState.setActive (false);
		
		Workers.prepare ();
		
		// The button is disabled here and re-enabled only in done(), so a second calibration
		// cannot be started while this one runs.
		owner.calibrateButton.setEnabled (false);
		
		owner.calibrateButton.setForeground (Color.LIGHT_GRAY);
		
	}
	
	/**
	 * Calibrates the star colors of the input color image.
	 * 
	 * If there are too few stars for a calibration, the user is warned and the uncalibrated image
	 * is forwarded to the image viewer together with the plots.
	 * Otherwise the calibration parameters are calculated, applied to the image, and the calibrated
	 * image is forwarded to the image viewer.
	 */
	protected Object[] calibrateStarColors () {
		
		// instantiate the progress dialog
		StarColorCalibrationTool.progressDialog = new ProgressDialog ("Please wait, calibrating star colors...", TalbeVik.mainFrame);

		// update and publish current progress
		setProgress (Math.min (1, 100));
		
		// access area select boxes
		final int[][] selectBoxes = owner.selectBoxes ();
		
		// access average star color
		double[] starColor = (double[]) arguments[30];
		
		// access kappa
		final double kappa = KappaEstimator.estimate (arguments);
		
		// Checked before the image data is copied, so a run cancelled this early does no copying
		// and returns null.
		if (isCancelled ()) {
		
			return null;
		
		} // if
		
		// copy of the image data which becomes the result
		Object[] resultImage = ImageDataCopier.copy (arguments, false);
		
		// the two plots are set once they are available
		resultImage[34] = null;
		// Slots 34 and 35 are cleared so plots carried in with the input never reach the viewer.
		// They are set only from the final worker's results.
		resultImage[35] = null;
	
		// clean up
		arguments = null;
		
		// update and publish current progress
		setProgress (Math.min (5, 100));
	
		int numberOfStars;
		boolean error;
		// The detection kappa. Detection works on this value, while this.tolerance is what the
		// final calibration worker receives.
		double detectionKappa; 
		
		// fewStars true means the boxes are analysed again. False reuses owner.stars from the last
		// run without touching the image.
		if (owner.fewStars == true) {
			
			SwingUtilities.invokeLater (new StartStarAnalysisMessage (this));
			
			// the TreeSet stores only unique star colors
			final StarColorComparator comparator = new StarColorComparator (this);
			
			// Two deltas count as equal when all three components compare equal, so a repeated
			// star color is stored once and counts once toward the total.
			final TreeSet<double[]> treeSet = new TreeSet<double[]> (comparator);
			
			// The 45 progress points between 5 and 50 are split over the boxes. With 3 boxes incr
			// is 15, and box index 2 reports (int)(5 + 30 + 1) = 36. With no boxes the loop never
			// runs and the set stays empty.
			final double incr = 45d / selectBoxes.length;
			
			// kappa starts at 128 and is carried over from one area select box to the next
			detectionKappa = 128d;
			
			// analyse stars one area select box at a time
			for (int j = 0; j < selectBoxes.length; j++) {

				StarColorCalibrationTool.progressDialog.setMessage ("Please wait, analysing stars of area select box " + (j + 1));
				
				// select square area of the area select box
				final int squareWidth = selectBoxes[j][1] - selectBoxes[j][0] + 1;
				final int squareHeight = selectBoxes[j][3] - selectBoxes[j][2] + 1;
				final double[] aduScaledLuminosity = AreaPixels.extractLuminosity (selectBoxes[j][0], selectBoxes[j][1], selectBoxes[j][2], selectBoxes[j][3], (BufferedImage) resultImage[1]);
				final double[][] channels = AreaPixels.extractChannels (selectBoxes[j][0], selectBoxes[j][1], selectBoxes[j][2], selectBoxes[j][3], (BufferedImage) resultImage[1]);
				
				// set after kappa was lowered because too few stars were found
				boolean tooFewStars = false;
				// set after kappa was raised because too many stars were found
				boolean tooManyStars = false;
				// Neither flag is changed in this method. The retry rules below test
				// autoKappa as set here.
				boolean autoKappa = true;
				boolean refineProfile = true;

				// calculate area dimensions to find appropriate values for detection of stars
				final double squareArea = (double) squareWidth * squareHeight;
				
				int windowWidthI = 100;
				int numberBrightestStars = 200;
				
				// The detection window and the number of brightest stars grow with the box area,
				// and the count is always twice the window. A 300 x 300 box (90000 pixels) falls
				// in the 256 to 512 band and gets 50 and 100. The bands cover every area, so the
				// initial 100 and 200 are always replaced.
				if (squareArea < 64 * 64) {
					
					windowWidthI = 12;
					
					numberBrightestStars = 24;
					
				} else if ((squareArea >= 64 * 64) && (squareArea < 128 * 128)) {
					
					windowWidthI = 24;
					
					numberBrightestStars = 48;
					
				} else if ((squareArea >= 128 * 128) && (squareArea < 256 * 256)) {
					
					windowWidthI = 36;
					
					numberBrightestStars = 72;
					
				} else if ((squareArea >= 256 * 256) && (squareArea < 512 *512)) {
					
					windowWidthI = 50;
					
					numberBrightestStars = 100;
					
				} else if ((squareArea >= 512 * 512) && (squareArea < 1024 * 1024)) {
					
					windowWidthI = 100;
					
					numberBrightestStars = 200;
					
				} else if ((squareArea >= 1024 * 1024) && (squareArea < 2048 *2048)) {
					
					windowWidthI = 150;
					
					numberBrightestStars = 300;
					
				} else if (squareArea >= 2048 * 2048) {
					
					windowWidthI = 200;
					
					numberBrightestStars = 400;
					
				}
				
				// create a new object for star signal analysis
				AnalysisState starAnalysis = new AnalysisState ();
				
				// Setup happens once per box. Retries with a new kappa call reset() on this same
				// analysis instead.
				starAnalysis.setup (aduScaledLuminosity, channels, 1, squareWidth, squareHeight, kappa, this.owner.threshold, autoKappa, windowWidthI, refineProfile, numberBrightestStars, 0);
				
				// to steer the run of the while loop
				boolean iterate = true;
				
				// use trial and error with kappa until a usable number of stars is found
				trials:
				while (iterate == true) {
					
					// A fresh worker is built on every pass because it takes the current kappa
					// when it is created.
					starAnalysis.initialStarMapWorker = new InitialStarMapWorker (starAnalysis, detectionKappa);
					
					Workers.starAnalysisExecutor.submit (starAnalysis.initialStarMapWorker);
					
					// Polls every 50 ms until the worker is done, so the get() that follows
					// returns at once.
					while (!starAnalysis.initialStarMapWorker.isDone ()) {
						
						try {
							
							Thread.sleep (50);
							
						} catch (InterruptedException e) {
							
							starAnalysis.initialStarMapWorker.cancel (true);
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break trials;
							
						} // try
						
					} // while
					
					// Any failure or cancellation of a stage releases the analysis and leaves the
					// kappa loop. The box then adds no stars.
					try {
						
						starAnalysis.initialStarMapWorker.get ();
						
					} catch (InterruptedException e) {
						
						starAnalysis.initialStarMapWorker = null;
						starAnalysis.release ();
						starAnalysis = null;
						iterate = false;
						break;
						
					} catch (ExecutionException e) {
						
						ErrorReporter.report (e, new String ("starAnalysis.createInitialStarMapWorker"));
						starAnalysis.initialStarMapWorker = null;
						starAnalysis.release ();
						starAnalysis = null;
						iterate = false;
						break;
						
					} catch (CancellationException e) {
						
						starAnalysis.initialStarMapWorker = null;
						starAnalysis.release ();
						starAnalysis = null;
						iterate = false;
						break;
						
					} // try
					
					// The reference is dropped once the result has been read.
					starAnalysis.initialStarMapWorker = null;
					
					starAnalysis.identifyStarsWorker = new IdentifyStarsWorker (starAnalysis);
					
					Workers.starAnalysisExecutor.submit (starAnalysis.identifyStarsWorker);
					
					while (!starAnalysis.identifyStarsWorker.isDone ()) {
						
						try {
							
							Thread.sleep (50);
							
						} catch (InterruptedException e) {
							
							starAnalysis.identifyStarsWorker.cancel (true);
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break trials;
							
						} // try
						
					} // while
					
					try {
						
						// A true result lets the next stages run. False skips straight to the
						// too-few-stars handling below.
						error = (Boolean) starAnalysis.identifyStarsWorker.get ();
						
					} catch (InterruptedException e) {
						
						starAnalysis.identifyStarsWorker = null;
						starAnalysis.release ();
						starAnalysis = null;
						iterate = false;
						break;
						
					} catch (ExecutionException e) {
						
						ErrorReporter.report (e, new String ("starAnalysis.identifyStarsWorker"));
						starAnalysis.identifyStarsWorker = null;
						starAnalysis.release ();
						starAnalysis = null;
						iterate = false;
						break;
						
					} catch (CancellationException e) {
						
						starAnalysis.identifyStarsWorker = null;
						starAnalysis.release ();
						starAnalysis = null;
						iterate = false;
						break;
						
					} // try
					
					starAnalysis.identifyStarsWorker = null;
					
					// Positions are probed and profiles measured only after a successful
					// identification. The kappa read here is carried into later retries and into
					// the next box.
					if (error == true) {
						
						// after identifying stars, get updated kappa
						detectionKappa = starAnalysis.estimateKappa ();
						
						starAnalysis.probeStarsWorker = new ProbeStarsWorker (starAnalysis);
						
						Workers.starAnalysisExecutor.submit (starAnalysis.probeStarsWorker);
						
						while (!starAnalysis.probeStarsWorker.isDone ()) {
							
							try {
								
								Thread.sleep (50);
								
							} catch (InterruptedException e) {
								
								starAnalysis.probeStarsWorker.cancel (true);
								starAnalysis.release ();
								starAnalysis = null;
								iterate = false;
								break trials;
								
							} // try
							
						} // while
						
						try {
							
							starAnalysis.probeStarsWorker.get ();
							
						} catch (InterruptedException e) {
							
							starAnalysis.probeStarsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (ExecutionException e) {
							
							ErrorReporter.report (e, new String ("starAnalysis.probingStarPositionsWorker"));
							starAnalysis.probeStarsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (CancellationException e) {
							
							starAnalysis.probeStarsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} // try
						
						starAnalysis.probeStarsWorker = null;
						
						starAnalysis.noiseAnalyser = new StarNoiseAnalyser (starAnalysis, true);
						
						Workers.starAnalysisExecutor.submit (starAnalysis.noiseAnalyser);
						
						while (!starAnalysis.noiseAnalyser.isDone ()) {
							
							try {
								
								Thread.sleep (50);
								
							} catch (InterruptedException e) {
								
								starAnalysis.noiseAnalyser.cancel (true);
								starAnalysis.release ();
								starAnalysis = null;
								iterate = false;
								break trials;
								
							} // try
							
						} // while
						
						try {
							
							error = (Boolean) starAnalysis.noiseAnalyser.get ();
							
						} catch (InterruptedException e) {
							
							starAnalysis.noiseAnalyser = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (ExecutionException e) {
							
							ErrorReporter.report (e, new String ("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
							starAnalysis.noiseAnalyser = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (CancellationException e) {
							
							starAnalysis.noiseAnalyser = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} // try
						
						starAnalysis.noiseAnalyser = null;
						
					} // if
				
					// Star details run only if every earlier stage returned true.
					if (error == true) {
						
						starAnalysis.starDetailsWorker = new StarDetailsWorker (starAnalysis, false);
						
						Workers.starAnalysisExecutor.submit (starAnalysis.starDetailsWorker);
						
						while (!starAnalysis.starDetailsWorker.isDone ()) {
							
							try {
								
								Thread.sleep (50);
								
							} catch (InterruptedException e) {
								
								starAnalysis.starDetailsWorker.cancel (true);
								starAnalysis.release ();
								starAnalysis = null;
								iterate = false;
								break trials;
								
							} // try
							
						} // while
						
						try {
							
							error = (Boolean) starAnalysis.starDetailsWorker.get ();
							
						} catch (InterruptedException e) {
							
							starAnalysis.starDetailsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (ExecutionException e) {
							
							ErrorReporter.report (e, new String ("starAnalysis.starDetailsWorker"));
							starAnalysis.starDetailsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (CancellationException e) {
							
							starAnalysis.starDetailsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} // try
						
						starAnalysis.starDetailsWorker = null;
						
					} // if
					
					// Reached only with all stages true. The analysis is now judged by its FWHM
					// and, if kept, trimmed and read out.
					if (error == true) {
						
						// too many stars: raise kappa once more, unless it was lowered before
						if (starAnalysis.getUnsaturatedFWHM () > (4. * windowWidthI)) {
							
							// Kappa is raised only if it was not lowered earlier for this box, so
							// the retries cannot swing back and forth.
							if ((autoKappa == true) && (tooFewStars == false)) {

								if (detectionKappa != 1000d) {
									
									// Raised by 8/7 and rounded up, so 128 becomes 147. The value
									// is capped at 1000.
									detectionKappa = 8d / 7d * detectionKappa;
									
									detectionKappa = (int) Math.ceil (detectionKappa);

									if (detectionKappa >= 1000d) {
										
										detectionKappa = 1000d;
										
									} // if
									
									starAnalysis.applyKappa ();
									
									talbeVik.CommandOutput.print ("3) ANALYSE STARS: increasing detect above noise level kappa to find less stars: " + detectionKappa);
									
									tooManyStars = true;
									
									iterate = true;
									
									continue;
									
								} // if
								
								// At the cap, or after an earlier lowering, the retries stop, but
								// this pass still goes on to remove close stars and read the
								// colors.
								iterate = false;
								
							} else {
								
								iterate = false;
								
							} // if
							
						} // if
						
						// remove stars that are too close to each other
						starAnalysis.removeCloseStarsWorker = new RemoveStarsThatAreTooCloseWorker (starAnalysis);
						
						Workers.starAnalysisExecutor.submit (starAnalysis.removeCloseStarsWorker);
						
						while (!starAnalysis.removeCloseStarsWorker.isDone ()) {
							
							try {
								
								Thread.sleep (50);
								
							} catch (InterruptedException e) {
								
								starAnalysis.removeCloseStarsWorker.cancel (true);
								starAnalysis.release ();
								starAnalysis = null;
								iterate = false;
								break trials;
								
							} // try
							
						} // while
						
						try {
							
							starAnalysis.removeCloseStarsWorker.get ();
							
						} catch (InterruptedException e) {
							
							starAnalysis.removeCloseStarsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (ExecutionException e) {
							
							ErrorReporter.report (e, new String ("starAnalysis.removeStarsThatAreTooCloseWorker"));
							starAnalysis.removeCloseStarsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} catch (CancellationException e) {
							
							starAnalysis.removeCloseStarsWorker = null;
							starAnalysis.release ();
							starAnalysis = null;
							iterate = false;
							break;
							
						} // try
						
						starAnalysis.removeCloseStarsWorker = null;
						
						// Colors are read only from a valid analysis. cleanUp follows so the
						// analysis is released before the next box.
						if (starAnalysis.validate (false)) {
							
							// access the results of star analyses
							final double [][] allStars = starAnalysis.getStarColors ();
							
							starAnalysis.release ();
							
							starAnalysis = null;
							
							if (allStars != null) {
								
								// allStars is indexed [channel][star], so allStars[0].length is
								// the number of stars.
								for (int l = 0; l < allStars[0].length; l++) {

									// color of the star relative to the average star color
									final double[] deltaColor = new double[]{allStars[0][l] - starColor[0], allStars[1][l] - starColor[1], allStars[2][l] - starColor[2]};
									
									// the TreeSet keeps only one entry per star color
									treeSet.add (deltaColor);
									
								} // for l
								
							} else {
								
								// The analysis was valid but gave no colors, so this box adds
								// nothing.
								SwingUtilities.invokeLater (new ColorNotFoundMessage (this));
								
							} // if
							
							iterate = false;
							
							continue;
							
						} // if
						
						// The analysis was not valid after close stars were removed, so this box
						// adds nothing.
						SwingUtilities.invokeLater (new StarAnalysisFailedMessage (this));
						
						iterate = false;
						
						continue;
						
					} // if
					
					// too few stars: lower kappa once more, unless it was raised before
					if (autoKappa == true) {
						
						// Kappa is already at its floor of 3, so lowering it further cannot help.
						if (detectionKappa == 3d) {
							
							SwingUtilities.invokeLater (new NoStarsFirstMessage (this));
							
							iterate = false;
							
							continue;
							
						} // if
						
						// Kappa is lowered only if it was not raised earlier for this box.
						if (tooManyStars == false) {
							
							// Lowered by 7/8 and rounded down, giving 128, 112, 98 and so on. It
							// is floored at 3, where markAtMinimum is also called.
							detectionKappa = 7d / 8d * detectionKappa;
							
							detectionKappa = (int) Math.floor (detectionKappa);

							if (detectionKappa <= 3d) {
								
								detectionKappa = 3d;
								
								starAnalysis.markAtMinimum ();
								
							} // if
							
							starAnalysis.applyKappa ();
							
							talbeVik.CommandOutput.print ("3) ANALYSE STARS: lowering detect above noise level kappa to find more stars: " + detectionKappa);
							
							tooFewStars = true;
							
							iterate = true;
							
							continue;
							
						} // if
						
						// Kappa was raised for this box before, so it is not lowered again.
						SwingUtilities.invokeLater (new NoStarsSecondMessage (this));
						
						iterate = false;
						
						continue;
						
					} // if
					
					SwingUtilities.invokeLater (new NoStarsThirdMessage (this));
					
					iterate = false;
					
				} // while
				
				// update and publish current progress
				setProgress (Math.min ((int) (5d + (incr * j + 1d)), 100));
				
			} // for j

			// call Garbage collector once...
			System.gc ();
			
			// update and publish current progress
			setProgress (Math.min (50, 100));
				
			// command output for all stars found in all area select boxes
			StarColorCalibrationTool.summaryText = "Number of stars available " + System.lineSeparator() + "for calibration: " + treeSet.size() + System.lineSeparator () + System.lineSeparator ();
			// More than 12 distinct colors are needed for a calibration. 12 or fewer take the
			// warning path.
			numberOfStars = treeSet.size ();
			
			if (treeSet.size () > 12) {
				
				error = false;
				
				// copy the unique star colors into the list of stars
				owner.stars = new ArrayList<double[]> (treeSet);
				
				// fewStars false lets the next run reuse these stars, while true forces a new
				// analysis. Both branches store the stars so the plots can still be drawn.
				owner.fewStars = false;
				
			} else {
				
				error = true;

				// copy the unique star colors into the list of stars
				owner.stars = new ArrayList<double[]> (treeSet);
				
				owner.fewStars = true;
				
			} // if
			
			// print final results
			SwingUtilities.invokeLater (new AppendStatusMessage (this));
			
		} else {
			
			// get number of stars available
			numberOfStars = owner.stars.size ();
			
			// Same threshold as for freshly analysed stars.
			if (numberOfStars > 12) {
				
				error = false;
				
				owner.fewStars = false;
				
				StarColorCalibrationTool.summaryText = "no change in area select boxes," + System.lineSeparator() + "using previously found stars" + System.lineSeparator () + System.lineSeparator ();

				// command output for all stars found in all area select boxes
				StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "Number of stars available " + System.lineSeparator() + "for calibration: " + owner.stars.size () + System.lineSeparator () + System.lineSeparator ();
				
			} else {
				
				error = true;
				
				owner.fewStars = true;

				// print final results
				if (numberOfStars == 0) {
					
					StarColorCalibrationTool.summaryText = "no stars detected..." + System.lineSeparator() + "please place more area select boxes" + System.lineSeparator () + System.lineSeparator ();
					
				} else if ((numberOfStars > 0) && (numberOfStars < 6)) {
					
					StarColorCalibrationTool.summaryText = "only " + numberOfStars + " stars detected..." + System.lineSeparator() + "please place more area select boxes" + System.lineSeparator () + System.lineSeparator ();
					
				} // if

			} // if
			
			// print final results
			SwingUtilities.invokeLater (new AppendStatusMessage (this));
			
		} // if
		
		// With too few stars the final worker still runs, so its plots can be shown with the
		// uncalibrated image.
		if (error == true) {
			
			// too few stars for a calibration: warn the user and forward the uncalibrated image
			final CalibrationMessageDialog dialog = new CalibrationMessageDialog ();
			
			final JTextArea textArea = new JTextArea ();
	
			textArea.append (System.lineSeparator ());
			textArea.append ("Star Color Calibration is not possible..." + System.lineSeparator () + System.lineSeparator ());
			
			if (numberOfStars == 0) {
				
				textArea.append ("There were no stars detected in the area select boxes" + System.lineSeparator () + System.lineSeparator ());
				
			} else {
				
				textArea.append ("There were only " + numberOfStars + " stars detected in the area select boxes" + System.lineSeparator () + System.lineSeparator ());
				
			} // if

			textArea.append ("Please, provide more and/or larger area select boxes" + System.lineSeparator () + System.lineSeparator ());

			dialog.showMessage (textArea);
	
			/* StarColorCalibrationWorkerFinal results:
			 * [0] double[][] transformationMatrix, [1] double[] transformationOffsets,
			 * [2] ChartPanel redGreenRegressionandFit, [3] ChartPanel blueYellowRegressionandFit
			 */
			final StarColorCalibrationWorkerFinal starColorCalibrationWorkerFinal = new StarColorCalibrationWorkerFinal (owner.stars, this.gammaRef, this.redScale, this.greenScale, this.blueScale, this.redOffset, this.greenOffset, this.blueOffset, this.title, this.tolerance);
			
			starColorCalibrationWorkerFinal.execute ();
			
			while (!starColorCalibrationWorkerFinal.isDone ()) { 
				
				try {
					
					Thread.sleep (50);
					
				} catch (InterruptedException ignore) {
					
					// An interrupt cancels the final worker. The loop then ends because a
					// cancelled worker reports done.
					starColorCalibrationWorkerFinal.cancel (true);
					
				} // try
				
			} // while
			
			Object[] results = null;
			
			try {
					
				// Each failure calls cancel(true) on this task, so the isCancelled check below
				// returns before results, still null, is indexed.
				results = (Object[]) starColorCalibrationWorkerFinal.get ();
					
			} catch (InterruptedException ignore) {
					
				cancel (true);
					
			} catch (ExecutionException e) {
					
				ErrorReporter.report (e, new String ("StarColorCalibrationWorkerFinal"));
					
				cancel (true);
					
			} catch (CancellationException ignore) {
					
				cancel (true);
					
			} // try
				
			if (isCancelled () == true) {
				
				return null;
				
			} // if
			
			// Indices follow the result layout described above.
			final ChartPanel redGreenRegressionandFit = (ChartPanel) results[2];
			
			final ChartPanel blueYellowRegressionandFit = (ChartPanel) results[3];
	
			// update and publish current progress
			setProgress (Math.min (60, 100));
	
			// store the two plots with the result image
			resultImage[34] = redGreenRegressionandFit;
			
			resultImage[35] = blueYellowRegressionandFit;
			
			// forward the uncalibrated image to the image viewer
			StarColorCalibrationTool.progressDialog.setMessage ("Please wait, forwarding UNcalibrated image to image viewer... ");
			
			// The viewer receives outputImage, while resultImage is what this worker returns.
			final Object[] outputImage = ImageDataCopier.copy (resultImage, false);
			
			// Cleared before sending so the wait below does not end on a flag left true by an
			// earlier image.
			ImageViewerState.imageReceived = false;
			
			ImageViewerDispatcher.send (outputImage);
			
			// Progress maps the viewer's 0 to 100 onto 80 to 99. At viewer progress 50 it reports
			// 89.
			while (!ImageViewerState.imageReceived) {
			
				try {
			
					Thread.sleep (100);
					
				} catch (InterruptedException e) {
					
					return null;
					
				}
				
				// update and publish current progress
				setProgress (Math.min ((int) (80d + ((Workers.viewerLoadingTask.getProgress () / 100d) * (100d - 81d))), 100));
				
			} // while 
			
			// update and publish current progress
			setProgress (Math.min (100, 100));

			return resultImage;
			
		} // if
		
		// enough stars: calculate and apply the calibration
		StarColorCalibrationTool.progressDialog.setMessage ("Please wait, calculating calibration parameters... ");
		
		// Same worker as on the warning path, here with enough stars for the matrix and offsets.
		final StarColorCalibrationWorkerFinal starColorCalibrationWorkerFinal = new StarColorCalibrationWorkerFinal (
				this.owner.stars, this.gammaRef, this.redScale, this.greenScale, this.blueScale, 
				this.redOffset, this.greenOffset, this.blueOffset, this.title, this.tolerance);
		
		starColorCalibrationWorkerFinal.execute ();
		
		while (!starColorCalibrationWorkerFinal.isDone ()) { 
			
			try {
				
				Thread.sleep (50);
				
			} catch (InterruptedException ignore) {
				
				starColorCalibrationWorkerFinal.cancel (true);
				
			} // try
			
		} // while
		
		Object[] results = null;
		
		try {
				
			// As above, any failure cancels this task so results is never indexed while null.
			results = (Object[]) starColorCalibrationWorkerFinal.get ();
				
		} catch (InterruptedException ignore) {
				
			cancel (true);
				
		} catch (ExecutionException e) {
				
			ErrorReporter.report (e, new String ("StarColorCalibrationWorkerFinal"));
				
			cancel (true);
				
		} catch (CancellationException ignore) {
				
			cancel (true);
				
		} // try
			
		if (isCancelled () == true) {
			
			return null;
			
		} // if
		
		// results[0] is the 3x3 matrix and results[1] the three per-channel offsets, both printed
		// below.
		final double[][] transformationMatrix = (double[][]) results[0];
		
		final double[] transformationOffsets = (double[]) results[1];
		
		final ChartPanel redGreenRegressionandFit = (ChartPanel) results[2];
		
		final ChartPanel blueYellowRegressionandFit = (ChartPanel) results[3];

		// update and publish current progress
		setProgress (Math.min (60, 100));
		
		// calibration report for the status area
		StarColorCalibrationTool.summaryText = " multiplicative factors: " + System.lineSeparator();
		StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + " 3x3 color calibration matrix: " + System.lineSeparator() + System.lineSeparator();
			StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "( " + TalbeVik.numberFormat.format (transformationMatrix[0][0]) + " " + TalbeVik.numberFormat.format (transformationMatrix[0][1]) + " " + TalbeVik.numberFormat.format (transformationMatrix[0][2]) + " )" + System.lineSeparator();
			StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "( " + TalbeVik.numberFormat.format (transformationMatrix[1][0]) + " " + TalbeVik.numberFormat.format (transformationMatrix[1][1]) + " " + TalbeVik.numberFormat.format (transformationMatrix[1][2]) + " )" + System.lineSeparator();
			StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "( " + TalbeVik.numberFormat.format (transformationMatrix[2][0]) + " " + TalbeVik.numberFormat.format (transformationMatrix[2][1]) + " " + TalbeVik.numberFormat.format (transformationMatrix[2][2]) + " )" + System.lineSeparator() + System.lineSeparator();
		StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + " additive factors: " + System.lineSeparator();
		StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + " sky background correction: " + System.lineSeparator() + System.lineSeparator();
			StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "Red   : " + TalbeVik.numberFormat.format (transformationOffsets[0]) + System.lineSeparator();
			StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "Green : " + TalbeVik.numberFormat.format (transformationOffsets[1]) + System.lineSeparator();
			StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "Blue  : " + TalbeVik.numberFormat.format (transformationOffsets[2]) + System.lineSeparator() + System.lineSeparator();
		    
		// as last piece of information sent to status area
		StarColorCalibrationTool.summaryText = StarColorCalibrationTool.summaryText + "applying calibration to original data..." + System.lineSeparator() + System.lineSeparator();
		// AppendCalibrationSummary reads summaryText when it runs on the event thread, not when it
		// is queued.
		SwingUtilities.invokeLater (new AppendCalibrationSummary (this));
		
		// now use the computed parameters to calibrate the image
		StarColorCalibrationTool.progressDialog.setMessage ("Please wait, applying calibration parameters... ");
		
		// update and publish current progress
		setProgress (Math.min (70, 100));
		
		// Last cancellation check before the converter starts.
		if (isCancelled ()) {
			
			return null;
			
		} // if
		
		final StarColorCalibrationImageConverterTask starColorCalibrationImageConverterTask = new StarColorCalibrationImageConverterTask (resultImage, 
				transformationMatrix, transformationOffsets, starColor, kappa);
		
		Workers.imageConverterExecutor.submit (starColorCalibrationImageConverterTask);
		
		// Interrupts are swallowed here. Only cancelling this task stops the wait, and that also
		// cancels the converter. Progress follows as 70 + 0.1 times the converter's progress,
		// reaching 80 at 100.
		while (!starColorCalibrationImageConverterTask.isDone ()) { 
			
			try {
				
				Thread.sleep (100);
				
			} catch (InterruptedException ignore) {
				
			} // try
			
			if (isCancelled () == true) {
				
				starColorCalibrationImageConverterTask.cancel (true);
				
				return null;
				
			} // if
			
			// update and publish current progress
			setProgress ((int) (70d + 0.1 * starColorCalibrationImageConverterTask.getProgress ()));
			
		} // while
		
		try {
				
			// The converter's result replaces resultImage, so the plots below go into the
			// calibrated data.
			resultImage = (Object[]) starColorCalibrationImageConverterTask.get ();
				
		} catch (InterruptedException ignore) {
				
			cancel (true);
				
		} catch (ExecutionException e) {
				
			ErrorReporter.report (e, new String ("StarColorCalibrationImageConverter"));
				
			cancel (true);
				
		} catch (CancellationException ignore) {
				
			cancel (true);
				
		} // try

		// update and publish current progress
		setProgress (Math.min (80, 100));
		
		// summaryText is replaced, not appended to, before SendCalibratedImageMessage is queued.
		StarColorCalibrationTool.summaryText = "sending star color calibrated image to image viewer..." + System.lineSeparator();
		SwingUtilities.invokeLater (new SendCalibratedImageMessage (this));
		
		// store the two plots with the calibrated image
		resultImage[34] = redGreenRegressionandFit;
		
		resultImage[35] = blueYellowRegressionandFit;
		
		// forward calibrated image to image viewer panels
		StarColorCalibrationTool.progressDialog.setMessage ("Please wait, forwarding calibrated image to image viewer... ");
		
		final Object[] outputImage = ImageDataCopier.copy (resultImage, false);
		
		ImageViewerState.imageReceived = false;
		
		ImageViewerDispatcher.send (outputImage);
		
		while (!ImageViewerState.imageReceived) {
		
			try {
		
				Thread.sleep (100);
				
			} catch (InterruptedException e) {
				
				return null;
				
			} // try
			
			// update and publish current progress
			setProgress (Math.min ((int) (80d + ((Workers.viewerLoadingTask.getProgress () / 100d) * (100d - 81d))), 100));
			
		} // while 
		
		// calibration is done
		// update and publish current progress
		setProgress (Math.min (100, 100));

		return resultImage;

	} // calibrateStarColors
	
	/** Executed in the EDT once the worker has finished; restores the GUI. */
	@Override
	public void done () {
		
		// no delay with get, worker is done once we reach this method
		try { get (); 
			
		} catch (InterruptedException ignore) {
			
		} catch (ExecutionException e) {
			
			// Only failures of doInBackground are reported. Cancellation and interruption pass
			// silently.
			ErrorReporter.report (e, new String ("CalibrateStarColorsAndShowResultTask"));
			
		} catch (CancellationException ignore) {}
		
		// The dialog may not exist, for example when the task was cancelled before doInBackground
		// created it.
		if (StarColorCalibrationTool.progressDialog != null) {
		
			// clean up
			StarColorCalibrationTool.progressDialog.close ();
			
			// clean up
			StarColorCalibrationTool.progressDialog = null;
			
		} // if
		
		// allow user to do other things in GUI again
		owner.calibrateButton.setEnabled (true);
		
		// Restores the button state changed in the constructor.
		owner.calibrateButton.setForeground (Color.BLACK);
		
		// null the reference to the image data passed to this class
		arguments = null;
		
		// The status label changes only when the owner holds a message.
		if (owner.statusMessage != null) {
			
			owner.statusLabel.setText (owner.statusMessage);
			
			owner.statusLabel.setForeground (owner.statusColor);

		} // if
		
		System.gc ();
		
	} // done
	
	/**
	 * Overridden method from SwingWorker, on worker thread.
	 * Runs the star color calibration.
	 */
	@Override
	protected Object doInBackground () {
 		
		// Returns null when the run is cancelled or interrupted, otherwise the image data sent to
		// the viewer.
		return calibrateStarColors ();
		
	} // doInBackground
	
} // class CalibrateStarColorsTask
