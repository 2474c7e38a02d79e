/*
 * Runs the star analysis of one loaded frame in the background and then shows its report and
 * charts. start() loads the file on the analysis executor, then builds and executes the task with
 * itself as progress listener. analyseStars creates an AnalysisState and submits a chain of
 * sub-workers to the shared executor one at a time, polling each every 50 ms so that a cancel of
 * this task also cancels the running sub-worker and releases the state. With autoKappa, the
 * detection kappa is lowered when no stars survive and raised when far too many are found, and
 * each new value is pushed to the shared kappa settings and slider. On success a star map image is
 * saved and the result array goes to done(), which lays out the results panel and two charts;
 * failures show a warning dialog and yield null.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.StatusLog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Raw SwingWorker: doInBackground returns the Object[] built by analyseStars, which done() casts
 * back.
 */
public class StarAnalysisTask extends SwingWorker implements PropertyChangeListener {
	
	/**
	 * Loaded frame as returned by RawImageLoader, handed unchanged to AnalysisState.configure.
	 */
	private Object[] frameData;
	/**
	 * kappaLowered records that kappa was lowered at least once in this run; after that, too many
	 * stars no longer trigger a raise, so the loop cannot alternate between lowering and raising.
	 */
	private boolean skipAnalysis, autoKappa, refineProfile, kappaLowered;
	/**
	 * detectKappa is changed during the run by estimation and by the retry steps, so it no longer
	 * equals the constructor argument afterwards.
	 */
	private int detectKappa, expectedStarCount, fitWindow, searchRadius;
	private String frameName;
	
	/**
	 * kappaLowered always starts false, so each task may raise kappa until its first lowering.
	 */
	public StarAnalysisTask(Object[] frameData, boolean skipAnalysis, int detectKappa, String frameName, 
			boolean autoKappa, int expectedStarCount, boolean refineProfile, int fitWindow, int searchRadius) {
		this.searchRadius = searchRadius;
		this.frameData = frameData;
		this.skipAnalysis = skipAnalysis;
		this.detectKappa = detectKappa;
		this.frameName = frameName;
		this.autoKappa = autoKappa;
		this.expectedStarCount = expectedStarCount;
		this.refineProfile = refineProfile;
		this.fitWindow = fitWindow;
		this.kappaLowered = false;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
        // start() registers the task as its own listener, so every setProgress call in
        // analyseStars ends up on the main progress bar.
        if ("progress" == event.getPropertyName()) {
            TalbeVik.mainProgressBar.setValue(((Integer) event.getNewValue()).intValue());
        }
    }
	
	/**
	 * Returns the array from buildResult on success, and null when cancelled, when skipAnalysis is
	 * set, or when detection or profile fitting fails.
	 */
	public Object[] analyseStars() {

		// Thread.interrupted() also clears the interrupt flag, so each check consumes one
		// interrupt.
		if (Thread.interrupted()) return null; // Task cancelled!

		setProgress(1);
		AnalysisState m = null;

		if (Thread.interrupted()) return null; // Task cancelled!

		setProgress(5);

		// With skipAnalysis set, no state is made and the method falls through to return null, so
		// done() shows nothing.
		if (!skipAnalysis) {
			if (isCancelled()) return null;

			m = new AnalysisState();

			m.configure(frameData, skipAnalysis, frameName, autoKappa, expectedStarCount, refineProfile,
					fitWindow, searchRadius);

			if (Thread.interrupted()) { // Task cancelled!
				m.release();
				m = null;
				return null;
			}

			setProgress(15);

			// Each pass reruns detection at the current detectKappa; the retry branches change
			// kappa and continue, and only the success or failure branches end the loop.
			boolean kappaAction = true;

			while (kappaAction == true) {

				// Called at the start of every pass, before any worker of that pass is created.
				m.prepareIteration();

				if (Thread.interrupted()) { // Task cancelled!
					m.release();
					m = null;
					return null;
				}

				setProgress(20);

				// The worker gets the shared state and the kappa of this pass; the field keeps it
				// reachable so the poll loop can cancel it.
				m.initialStarMapWorker = new InitialStarMapWorker(m, detectKappa);
				CalibrationRegistry.executor.submit(m.initialStarMapWorker);

				// Polls instead of blocking so a cancel of this task is noticed within about 50
				// ms; an interrupted sleep is turned into cancel(true), which the isCancelled
				// check then passes on to the sub-worker.
				while (!m.initialStarMapWorker.isDone()) {
					try {
						Thread.sleep(50); // check if cancelled, every 50 ms...
					}
					catch (InterruptedException ignore) {
						cancel(true);
					}

					if (isCancelled()) {
						m.initialStarMapWorker.cancel(true);
						m.release();
						m = null;
						return null;
					}
				}

				try {
					// The worker is done, so get() does not wait; it rethrows the worker's failure
					// as ExecutionException. cancel(true) interrupts the thread running this task,
					// which is the current one, so the next Thread.interrupted() check ends the
					// method.
					m.initialStarMapWorker.get(); // check on errors..
				}
				catch (InterruptedException ignore) {
					cancel(true);
				}
				catch (ExecutionException e) {
					ErrorReporter.report(e, new String("starAnalysis.createInitialStarMapWorker"));
					cancel(true);
				}
				catch (final CancellationException ignore) {
					cancel(true);
				}

				// Cleared so the state does not keep a finished worker.
				m.initialStarMapWorker = null;

				if (Thread.interrupted()) {
					m.release();
					m = null;
					return null;
				}

				setProgress(22);

				m.identifyStarsWorker = new IdentifyStarsWorker(m);
				CalibrationRegistry.executor.submit(m.identifyStarsWorker);

				while (!m.identifyStarsWorker.isDone()) {
					try {
						Thread.sleep(50); // check if cancelled, every 50 ms...
					}
					catch (final InterruptedException ignore) {
						cancel(true);
					}

					if (isCancelled()) {
						m.identifyStarsWorker.cancel(true);
						m.release();
						m = null;
						return null;
					}
				}

				// Stays false if the identify step fails, which sends the pass to the retry or
				// failure branches below.
				boolean hasStarData = false;

				try {
					hasStarData = (Boolean) m.identifyStarsWorker.get();
				}
				catch (final InterruptedException ignore) {
					cancel(true);
				}
				catch (final ExecutionException e) {
					ErrorReporter.report(e, new String("starAnalysis.identifyStarsWorker"));
					cancel(true);
				}
				catch (final CancellationException ignore) {
					cancel(true);
				}

				m.identifyStarsWorker = null;

				if (Thread.interrupted()) {
					m.release();
					m = null;
					return null;
				}

				setProgress(25);

				// Estimated kappa replaces detectKappa and is written both to the shared settings
				// and to the slider model, keeping the two in step.
				if (hasStarData) {
					// take over the kappa estimated from the detected stars
					detectKappa = m.estimateKappa();
					// now update the main kappa slider...
					CalibrationRegistry.kappaSettings.kappa = detectKappa;
					CalibrationRegistry.kappaControls.kappaModel.setValue(detectKappa);

					m.probeStarsWorker = new ProbeStarsWorker(m);
					CalibrationRegistry.executor.submit(m.probeStarsWorker);

					while (!m.probeStarsWorker.isDone()) {
						try {
							Thread.sleep(50); // check if cancelled, every 50 ms...
						}
						catch (final InterruptedException ignore) {
							cancel(true);
						}

						if (isCancelled()) {
							m.probeStarsWorker.cancel(true);
							m.release();
							m = null;
							return null;
						}
					}

					try {
						m.probeStarsWorker.get(); // check on errors..
					}
					catch (final InterruptedException ignore) {
						cancel(true);
					}
					catch (final ExecutionException e) {
						ErrorReporter.report(e, new String("starAnalysis.ProbingStarPositionsWorker"));
						cancel(true);
					}
					catch (final CancellationException ignore) {
						cancel(true);
					}

					m.probeStarsWorker = null;

					if (Thread.interrupted()) {
						m.release();
						m = null;
						return null;
					}

					setProgress(35);

					// Its result overwrites hasStarData, so the noise step alone can turn a pass
					// into a retry.
					m.noiseAnalyser = new StarNoiseAnalyser(m, false);
					CalibrationRegistry.executor.submit(m.noiseAnalyser);

					while (!m.noiseAnalyser.isDone()) {
						try {
							Thread.sleep(50); // check if cancelled, every 50 ms...
						}
						catch (final InterruptedException ignore) {
							cancel(true);
						}

						if (isCancelled()) {
							m.noiseAnalyser.cancel(true);
							m.release();
							m = null;
							return null;
						}
					}

					try {
						hasStarData = m.noiseAnalyser.get(); // check on errors..
					}
					catch (final InterruptedException ignore) {
						cancel(true);
					}
					catch (final ExecutionException e) {
						ErrorReporter.report(e, 
								new String("starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
						cancel(true);
					}
					catch (final CancellationException ignore) {
						cancel(true);
					}

					m.noiseAnalyser = null;

					if (Thread.interrupted()) {
						m.release();
						m = null;
						return null;
					}
				}

				if (Thread.interrupted()) {
					m.release();
					m = null;
					return null;
				}

				setProgress(45);

				// Details are computed only while stars remain after the noise step.
				if (hasStarData) {

					m.starDetailsWorker = new StarDetailsWorker(m, true);
					CalibrationRegistry.executor.submit(m.starDetailsWorker);

					while (!m.starDetailsWorker.isDone()) {
						try {
							Thread.sleep(50); // check if cancelled, every 50 ms...
						}
						catch (final InterruptedException ignore) {
							cancel(true);
						}

						if (isCancelled()) {
							m.starDetailsWorker.cancel(true);
							m.release();
							m = null;
							return null;
						}
					}

					try {
						hasStarData = (Boolean) m.starDetailsWorker.get(); // check on errors..
					}
					catch (final InterruptedException ignore) {
						cancel(true);
					}
					catch (final ExecutionException e) {
						ErrorReporter.report(e, new String("starAnalysis.starDetailsWorker"));
						cancel(true);
					}
					catch (final CancellationException ignore) {
						cancel(true);
					}

					m.starDetailsWorker = null;
				}

				// hasStarData here reflects the last step that ran: identify, noise or details.
				if (hasStarData) {

					// found too many stars?
					if (m.starCount() > (4.0 * expectedStarCount)) {
						// re-try only if kappa was not lowered before:
						if (autoKappa && !kappaLowered) {
							// re-try
							if (detectKappa != 1000) {
								// increase kappa slightly..
								detectKappa = (int) Math.ceil(detectKappa * (1.0 / 0.875)); // reverse lowering 
								// cap at 1000
								if (detectKappa >= 1000) {
									detectKappa = 1000;
								}

								// The changed kappa is applied to the state before the next pass
								// starts.
								m.applyKappa();

								StatusLog.log(
										"3) ANALYSE STARS: increasing detect above noise level kappa to find less stars: " + detectKappa);

								// now update the main kappa slider..
								CalibrationRegistry.kappaSettings.kappa = detectKappa;
								CalibrationRegistry.kappaControls.kappaModel.setValue(detectKappa);
								kappaAction = true;
								continue;
							}
						}
					}

					// Reached with too many stars as well, when autoKappa is off, kappa was
					// lowered before, or kappa is already 1000.
					m.removeCloseStarsWorker = new RemoveStarsThatAreTooCloseWorker(m);
					CalibrationRegistry.executor.submit(m.removeCloseStarsWorker);

					while (!m.removeCloseStarsWorker.isDone()) {
						try {
							Thread.sleep(50); // check if cancelled, every 50 ms...
						}
						catch (final InterruptedException ignore) {
							cancel(true);
						}

						if (isCancelled()) {
							m.removeCloseStarsWorker.cancel(true);
							m.release();
							m = null;
							return null;
						}
					}

					try {
						m.removeCloseStarsWorker.get(); // check on errors..
					}
					catch (final InterruptedException ignore) {
						cancel(true);
					}
					catch (final ExecutionException e) {
						ErrorReporter.report(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
						cancel(true);
					}
					catch (final CancellationException ignore) {
						cancel(true);
					}

					m.removeCloseStarsWorker = null;

					if (Thread.interrupted()) {
						m.release();
						m = null;
						return null;
					}

					setProgress(65);

					// validate decides whether the star profiles are usable; if not, the failure
					// dialog ends the run without a result.
					if (m.validate(true)) {

						if (Thread.interrupted()) {
							m.release();
							m = null;
							return null;
						}

						setProgress(80);

						CalibrationRegistry.resultText.setText(m.summary());

						// Runs before buildResult, which produces the array done() displays.
						m.commitFrame();

						if (Thread.interrupted()) {
							m.release();
							m = null;
							return null;
						}

						setProgress(87);

						// done() reads index 0 as the profile chart, 1 as the histogram chart and
						// 2 as the report text area.
						final Object[] theResult = m.buildResult(null);

						if (Thread.interrupted()) {
							m.release();
							m = null;
							return null;
						}

						setProgress(90);

						// Must run before release, because it reads from the state.
						Object[] theStarMap = m.collectResults();

						m.release(); // Don't need it anymore!
						m = null;

						// now save the star map..
						String filename = ((File) theStarMap[16]).getName();
						// Long names keep their last 67 characters: an 80-character name keeps
						// characters 13 to 79, and with the 8-character prefix the saved name is
						// 75 characters.
						if (filename.length() > 75) {
							filename = filename.substring(filename.length() - 67, filename.length());
						}
						filename = "starmap-" + filename;

						// The high-precision saver is used only when all three save flags are set;
						// otherwise the standard saver gets the same arguments.
						if (TalbeVik.saveHighPrecision 
								&& TalbeVik.saveSeparately 
								&& TalbeVik.saveLinear) {
							CalibrationRegistry.highPrecisionSaver.save(
									(BufferedImage) theStarMap[1], 
									((Integer) theStarMap[2]).intValue(), 
									filename, 
									((BufferedImage) theStarMap[1]).getRaster().getDataBuffer().getDataType(), 
									"no");
						} else {
							CalibrationRegistry.standardSaver.save(
									(BufferedImage) theStarMap[1], 
									((Integer) theStarMap[2]).intValue(), 
									filename,
									((BufferedImage) theStarMap[1]).getRaster().getDataBuffer().getDataType(), 
									"no");
						}

						theStarMap = null;
						m = null;

						if (Thread.interrupted()) {
							return null;
						}

						setProgress(100);

						return theResult;

					} else {

						// Report shown in the warning dialog.
						JTextArea myText = new JTextArea();
						myText.setEditable(false);
						myText.setFont(TalbeVik.monoFont);
						myText.setBackground(Color.DARK_GRAY);
						myText.setForeground(new Color(204, 255, 255));

						myText.append(System.lineSeparator());
						myText.append("Couldn't fit a decent intensity profile on any star..");
						myText.append(System.lineSeparator() + System.lineSeparator());
						myText.append("This frame is possibly a bad frame.");
						myText.append(System.lineSeparator() + System.lineSeparator());

						// Blocks until the dialog is closed.
						showFailure(myText);

						myText = null;

						m.release();
						m = null;

						if (Thread.interrupted()) {
							return null;
						}

						setProgress(100);

						// Ends the loop; the method then returns null, so done() shows no result.
						kappaAction = false;
					}

				} else if (autoKappa) {

					// already at the lowest kappa?
					if (detectKappa == 3) {

						// initial failed...
						JTextArea myText = new JTextArea();
						myText.setEditable(false);
						myText.setFont(TalbeVik.monoFont);
						myText.setBackground(Color.DARK_GRAY);
						myText.setForeground(new Color(204, 255, 255));

						myText.append(System.lineSeparator());
						myText.append("Initial star detection failed");
						myText.append(System.lineSeparator() + System.lineSeparator());
						myText.append("Possibly, this frame has no stars");
						myText.append(System.lineSeparator() + System.lineSeparator());

						showFailure(myText);

						myText = null;

						m.release();
						m = null;

						if (Thread.interrupted()) {
							return null;
						}

						setProgress(100);

						kappaAction = false;

					} else {
						// re-try
						detectKappa = (int) Math.floor(detectKappa * 0.875);
						// floor at 3
						if (detectKappa <= 3) {
							detectKappa = 3;
							m.markAtMinimum();
						}

						m.applyKappa();

						StatusLog.log(
								"3) ANALYSE STARS: lowering detect above noise level kappa to find more stars: " + detectKappa);

						// now update the main kappa slider..
						CalibrationRegistry.kappaSettings.kappa = detectKappa;
						CalibrationRegistry.kappaControls.kappaModel.setValue(detectKappa);
						// continue the loop..
						kappaLowered = true;
						kappaAction = true;
						continue;
					}

				} else {

					// initial failed...
					JTextArea myText = new JTextArea();
					myText.setEditable(false);
					myText.setFont(TalbeVik.monoFont);
					myText.setBackground(Color.DARK_GRAY);
					myText.setForeground(new Color(204, 255, 255));

					myText.append(System.lineSeparator());
					myText.append("Initial star detection failed");
					myText.append(System.lineSeparator() + System.lineSeparator());
					myText.append("Possibly, this frame has no stars");
					myText.append(System.lineSeparator() + System.lineSeparator());

					showFailure(myText);

					myText = null;

					m.release();
					m = null;

					if (Thread.interrupted()) {
						return null;
					}

					setProgress(100);

					kappaAction = false;

				}

			}

		}

		// Reached when skipAnalysis is set or after a failure branch has ended the loop.
		return null;

	}
	
	@Override
	public void done() {
		// Cleared first, so the busy state ends even when get() throws.
		BusyIndicator.setBusy(false);
		try {
			// get() throws CancellationException when the task was cancelled; a null result from a
			// failed run skips the display.
			Object[] theResult = (Object[]) get();
			if (theResult != null) {
				JTextArea myText = (JTextArea) theResult[2];
				CalibrationRegistry.resultsPanel.removeAll();
				GridBagLayout gbl = new GridBagLayout();
				CalibrationRegistry.resultsPanel.setLayout(gbl);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = 0;
				CalibrationRegistry.resultsPanel.add(myText, gbc);
				CalibrationRegistry.resultsPanel.repaint();
				CalibrationRegistry.resultsPanel.updateUI();

				// Both charts are square, with sides 50 pixels narrower than the container.
				int theWidth = CalibrationRegistry.chartsContainer.getWidth() - 50;
				int theHeight = theWidth;
				
				CalibrationRegistry.histogramChart = new ChartPanel((JFreeChart) theResult[1]);
				CalibrationRegistry.histogramChart.setPreferredSize(new Dimension(theWidth, theHeight));
				// remove all entries from the popup menu of
				// this specific chart...
				CalibrationRegistry.histogramChart.getPopupMenu().removeAll();
				
				CalibrationRegistry.profileChart = new ChartPanel((JFreeChart) theResult[0]);
				CalibrationRegistry.profileChart.setPreferredSize(new Dimension(theWidth, theHeight));
				// remove all entries from the popup menu of
				// this specific chart...
				CalibrationRegistry.profileChart.getPopupMenu().removeAll();
				
				// Both branches add the results panel, histogram and profile chart in rows 0 to 2
				// and clear refreshPending; only the first display marks the charts as initialised
				// and forces doLayout.
				if (!CalibrationRegistry.chartsInitialised) {
					CalibrationRegistry.refreshPending = false;
					CalibrationRegistry.chartsInitialised = true;
					CalibrationRegistry.chartsContainer.removeAll();
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 0;
					CalibrationRegistry.chartsContainer.add(CalibrationRegistry.resultsPanel, gbc);
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 1;
					CalibrationRegistry.chartsContainer.add(CalibrationRegistry.histogramChart, gbc);
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 2;
					CalibrationRegistry.chartsContainer.add(CalibrationRegistry.profileChart, gbc);
					CalibrationRegistry.chartsContainer.doLayout();
					CalibrationRegistry.chartsContainer.validate();
					CalibrationRegistry.chartsContainer.repaint();
				} else {
					CalibrationRegistry.refreshPending = false;
					CalibrationRegistry.chartsContainer.removeAll();
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 0;
					CalibrationRegistry.chartsContainer.add(CalibrationRegistry.resultsPanel, gbc);
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 1;
					CalibrationRegistry.chartsContainer.add(CalibrationRegistry.histogramChart, gbc);
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 2;
					CalibrationRegistry.chartsContainer.add(CalibrationRegistry.profileChart, gbc);
					CalibrationRegistry.chartsContainer.validate();
					CalibrationRegistry.chartsContainer.repaint();
				}
				theResult = null;
			}
		} catch (InterruptedException ignore) {
		} catch (java.util.concurrent.ExecutionException e) {
			ErrorReporter.report(e, new String("ShowStarDetectionResultTask"));
		} catch (java.util.concurrent.CancellationException e) {
		}
		// Requests a garbage collection after the images and charts of the run are released.
		java.lang.System.gc();
	}

	/** Shows a "Star detection failed" message on the event thread and waits until it is closed. */
	private static void showFailure(final JTextArea text) {
		try {
			javax.swing.SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, text,
					"Star detection failed", JOptionPane.WARNING_MESSAGE, TalbeVik.warningIcon));
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the Thread.interrupted() check that follows the
			// dialog in analyseStars returns null.
			Thread.currentThread().interrupt();
		} catch (java.lang.reflect.InvocationTargetException e) {
			ErrorReporter.report(e, "StarAnalysisTask");
		}
	}

	/**
	 * Runs on a worker thread; the result reaches done() through get().
	 */
	@Override
	public Object doInBackground() {
		return analyseStars();
	}

	/**
	 * The "analyse stars" control of the main window: loads the frame file the way a light is
	 * loaded for calibration, then analyses it at the kappa setting, with refined profiles, a fit
	 * window of 32 and a close-star radius of 8 pixels. done() shows the report and the charts.
	 */
	public static void start(final File file, final boolean autoKappa, final int expectedStarCount) {
		// Busy state and refreshPending are set before any work is queued; done(), or the error
		// path below, clears the busy state.
		BusyIndicator.setBusy(true);
		CalibrationRegistry.refreshPending = true;
		CalibrationRegistry.analysisExecutor.submit(() -> {
			try {
				// The frame is loaded as the first frame type label, the same way lights are
				// loaded.
				RawImageLoader rawImageLoader = RawImageLoader.of(file, TalbeVik.frameTypeLabels[0]);
				CalibrationRegistry.executor.submit(rawImageLoader);
				// rawImageLoader.get() blocks this analysis thread until the loader has run on the
				// shared executor.
				StarAnalysisTask task = new StarAnalysisTask((Object[]) rawImageLoader.get(), false,
					CalibrationRegistry.kappaSettings.kappa, file.getName(), autoKappa, expectedStarCount, true, 32, 8);
				// Listens to its own progress events so they drive the main progress bar.
				task.addPropertyChangeListener(task);
				task.execute();
			} catch (InterruptedException | ExecutionException e) {
				ErrorReporter.report(e, "StarAnalysisTask");
				// done() never runs on this path, so the busy state is cleared here on the event
				// thread.
				javax.swing.SwingUtilities.invokeLater(() -> BusyIndicator.setBusy(false));
			}
		});
	}

}
