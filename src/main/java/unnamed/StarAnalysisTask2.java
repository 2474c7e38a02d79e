/*
 * Runs a star analysis of one image on a background thread: find candidate stars, pick real ones,
 * probe them, analyse their profiles, compute details, remove close neighbours, then validate and
 * build a result row. Each stage is a separate worker submitted to the shared CalibrationRegistry
 * executor, and this task polls it every 50 ms before reading its result. All stages of a pass
 * work through one AnalysisState, which carries the data from stage to stage. In adaptive mode the
 * detection kappa is raised or lowered and the pass repeats, with each new value written back to
 * either the global or the kappa settings. Progress goes to the main progress bar, and any
 * cancellation or worker failure makes the whole task return null.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.StatusLog;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background star analysis of the image held at frame[1]. It returns one result row, or one row
 * per raster band when multiBand is set. The result is null if the task is cancelled.
 */
public class StarAnalysisTask2 extends SwingWorker<Object[][], Void> implements PropertyChangeListener 
{	
	/**
	 * When set, each raster band is analysed separately and gets its own result row.
	 */
	private boolean multiBand;
	private Object[] frame;	// index 1 holds the source BufferedImage
	/**
	 * Detection threshold handed to the initial star map worker. It is overwritten during the run
	 * by estimateKappa and by the adaptive raise and lower steps, and the last value carries over
	 * into later bands.
	 */
	private int kappa;
	private String label;
	/**
	 * Enables automatic kappa tuning. The multi-band path clears it after the first band.
	 */
	private boolean adaptive;
	/**
	 * A pass whose star count is more than four times this value triggers a kappa raise.
	 */
	private int starLimit;
	private boolean refineProfile;
	private int fitWindow;
	private boolean useGlobalSettings;
	/**
	 * Set by the first kappa lowering and never cleared here, so later passes and bands cannot
	 * raise kappa again.
	 */
	private boolean kappaLowered;
	private int searchRadius;
	
	/**
	 * Stores the settings only. No work starts until the worker is executed.
	 */
	public StarAnalysisTask2(
		Object[] frame, 
		boolean multiBand, 
		int kappa, 
		String label, 
		boolean adaptive, 
		int starLimit, 
		boolean refineProfile, 
		int fitWindow, 
		boolean useGlobalSettings,
		int searchRadius
	)
	{
		// Fields are copied as given, with no range check. kappaLowered always starts false.
		this.searchRadius = searchRadius;
		this.frame = frame;
		this.multiBand = multiBand;
		this.kappa = kappa;
		this.label = label;
		this.adaptive = adaptive;
		this.starLimit = starLimit;
		this.refineProfile = refineProfile;
		this.fitWindow = fitWindow;
		this.useGlobalSettings = useGlobalSettings;
		this.kappaLowered = false;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// SwingWorker fires "progress" events when setProgress is called. This handler copies the
		// new value, from 0 to 100, onto the main progress bar.
		if ("progress" == evt.getPropertyName()) 
		{
            TalbeVik.mainProgressBar.setValue((Integer) evt.getNewValue());
        }
	}
	
	/**
	 * Drives the stage pipeline on the worker thread. A null return means the task was cancelled,
	 * either by the caller or because a stage threw. Otherwise the array holds one row per
	 * analysed band, each row built by the state as a full or partial result.
	 */
	protected Object[][] computeStarAnalysis()
	{	
		boolean status = false;
		if (this.isCancelled()) return null;
		setProgress(1);
		
		// frame[1] must be a BufferedImage; its band count sizes the multi-band result.
		BufferedImage sourceImage = (BufferedImage) this.frame[1];
		// The band count is read before the single-band path clears frame. It is used only to size
		// and step through the multi-band results.
		int numBands = sourceImage.getRaster().getNumBands();
		
		if (this.isCancelled()) return null;
		setProgress(5);

		Object[][] results = null;
		
		if (!multiBand)
		{
			if (this.isCancelled()) return null;
			
			// A single state serves every pass of the retry loop, so a kappa change is pushed into
			// it with applyKappa rather than by building a new state.
			AnalysisState state = new AnalysisState();
			state.configure(
				this.frame, 
				this.multiBand, 
				this.label,
				this.adaptive,
				this.starLimit,
				this.refineProfile,
				this.fitWindow,
				this.searchRadius
			);
			// After configure this task keeps no reference to the frame in the single-band path.
			this.frame = null;		
			
			// Only results[0] is filled in single-band mode.
			results = new Object[1][];
			state.prepareIteration();
			
			// Ends when a full or partial result has been stored. Kappa adjustments restart the
			// loop through continue.
			boolean loop = true;
			
			while (loop)
			{
				if (this.isCancelled()) return null;
				setProgress(10);
				
				// STEP 1: create initial map of possible stars
				state.initialStarMapWorker = new InitialStarMapWorker(state, kappa);
				// submit runs the stage on the executor. This thread then polls isDone every 50 ms
				// instead of blocking.
				CalibrationRegistry.executor.submit(state.initialStarMapWorker);
				while (state.initialStarMapWorker.isDone() == false) 
				{
					// If the sleep is interrupted, the stage is cancelled. That makes isDone true,
					// so the polling ends and get throws CancellationException.
					try {Thread.sleep(50L);}
					catch (InterruptedException ex) {state.initialStarMapWorker.cancel(true);}
				}
			    // get surfaces the stage outcome. An interruption, an exception thrown by the
			    // stage, or a cancellation all cancel this task, and stage exceptions are reported
			    // first.
			    try {state.initialStarMapWorker.get();}
			    catch (InterruptedException ex) {this.cancel(true);}
			    catch (ExecutionException ex) 
			    {
					ErrorReporter.report(ex, new String("starAnalysis.createInitialStarMapWorker"));
					this.cancel(true);
			    }
			    catch (CancellationException ex) {this.cancel(true);}
			    // The finished worker is dropped from the state so it is not held for the rest of
			    // the pass.
			    state.initialStarMapWorker = null;
				if (this.isCancelled()) return null;
				setProgress(25);
				
				// STEP 2: select stars from the initial map
				state.identifyStarsWorker = new IdentifyStarsWorker(state);
				CalibrationRegistry.executor.submit(state.identifyStarsWorker);
				while (state.identifyStarsWorker.isDone() == false) 
				{
					try {Thread.sleep(50L);}
					catch (InterruptedException ex) {state.identifyStarsWorker.cancel(true);}
				}
				// Reset first, so a get that throws leaves status false rather than a value from
				// an earlier step.
				status = false;
			    try {status = (boolean) state.identifyStarsWorker.get();}
			    catch (InterruptedException ex) {this.cancel(true);}
			    catch (ExecutionException ex) 
			    {
					ErrorReporter.report(ex, new String("starAnalysis.identifyStarsWorker"));
					this.cancel(true);
			    }
			    catch (CancellationException ex) {this.cancel(true);}
			    state.identifyStarsWorker = null;
				if (this.isCancelled()) return null;
				setProgress(30);
				
				// Steps 3 and 4 run only if step 2 found stars. Otherwise status stays false and
				// the retry logic below decides what to do.
				if (status == true)
				{
					// The state's estimate replaces kappa on every successful identify step,
					// including passes that follow an adaptive change.
					kappa = state.estimateKappa();
					if (this.useGlobalSettings)
					{
						CalibrationRegistry.globalSettings.detectionKappa = kappa;
					}
					else
					{
						CalibrationRegistry.kappaSettings.kappa = kappa;
						CalibrationRegistry.kappaControls.kappaModel.setValue(kappa);
					}						
					
					// STEP 3: probe the stars found
					state.probeStarsWorker = new ProbeStarsWorker(state);
					CalibrationRegistry.executor.submit(state.probeStarsWorker);
					while (state.probeStarsWorker.isDone() == false) 
					{
						try {Thread.sleep(50L);}
						catch (InterruptedException ex) {state.probeStarsWorker.cancel(true);}
					}
				    try {state.probeStarsWorker.get();}
				    catch (InterruptedException ex) {this.cancel(true);}
				    catch (ExecutionException ex) 
				    {
						ErrorReporter.report(ex, new String("starAnalysis.probingStarPositionsWorker"));
						this.cancel(true);
				    }
				    catch (CancellationException ex) {this.cancel(true);}
				    state.probeStarsWorker = null;
					if (this.isCancelled()) return null;
					setProgress(40);
					
					// STEP 4: analyse the profiles of the stars found
					state.noiseAnalyser = new StarNoiseAnalyser(state, false);
					CalibrationRegistry.executor.submit(state.noiseAnalyser);
					while (state.noiseAnalyser.isDone() == false) 
					{
						try {Thread.sleep(50L);}
						catch (InterruptedException ex) {state.noiseAnalyser.cancel(true);}
					}
					// The analyser's boolean result becomes the new status, so a failed profile
					// analysis skips step 5.
					try {status = state.noiseAnalyser.get();}
					catch (InterruptedException ex) {this.cancel(true);}
					catch (ExecutionException ex) 
					{
						ErrorReporter.report(ex, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
						this.cancel(true);
					}
					catch (CancellationException ex) {this.cancel(true);}
					state.noiseAnalyser = null;
					if (this.isCancelled()) return null;
				}
				
				
				// status here is true only if steps 2 and 4 both succeeded.
				if (status == true)
				{
					setProgress(50);
					// STEP 5: calculate details for the stars found
					state.starDetailsWorker = new StarDetailsWorker(state, true);
					CalibrationRegistry.executor.submit(state.starDetailsWorker);
					while (state.starDetailsWorker.isDone() == false) 
					{
						try {Thread.sleep(50L);}
						catch (InterruptedException ex) {state.starDetailsWorker.cancel(true);}
					}
					try {status = (boolean) state.starDetailsWorker.get();}
					catch (InterruptedException ex) {this.cancel(true);}
					catch (ExecutionException ex) 
					{
						ErrorReporter.report(ex, new String("starAnalysis.starDetailsWorker"));
						this.cancel(true);
					}
					catch (CancellationException ex) {this.cancel(true);}
					state.starDetailsWorker = null;
				}
				
				// status is false if any of steps 2, 4 or 5 failed, or if one of their get calls
				// threw.
				if (status == true)
				{
					// Example: with starLimit 50, more than 200 stars count as too many.
					if ((state.starCount()) > (4.0 * this.starLimit))
					{
						// Raising is skipped when not adaptive, or once kappa has been lowered, so
						// the threshold cannot swing back and forth.
						if ((this.adaptive == false) || (this.kappaLowered))
						{
							// keep the current kappa
						}
						else
						{
							// auto adapt kappa to find less stars
							if (kappa != 1000)
							{
								// The raise is about 14 percent, rounded up. For example, kappa 10
								// gives ceil(11.43) = 12, and 900 gives ceil(1028.6) = 1029, which
								// is then capped at 1000.
								kappa = (int) Math.ceil(kappa * (8.0/7.0));
								if (kappa >= 1000) kappa = 1000;
								// The new value is pushed into the existing state before the pass
								// restarts.
								state.applyKappa();
								StatusLog.log("3) ANALYSE STARS: increasing detect above noise level kappa to find less stars: " + kappa);
								if (this.useGlobalSettings)
								{
									CalibrationRegistry.globalSettings.detectionKappa = kappa;
								}
								else
								{
									CalibrationRegistry.kappaSettings.kappa = kappa;
									CalibrationRegistry.kappaControls.kappaModel.setValue(kappa);
								}							
								// Restarts at step 1 with the raised kappa. Once kappa reaches
								// 1000, no more raises happen and the pass goes on to step 6.
								loop = true;
								continue;
							}						
						}
					}
						
					// STEP 6: remove stars that are too close together
					state.removeCloseStarsWorker = new RemoveStarsThatAreTooCloseWorker(state);
					// Runs only after any raise has been ruled out, so it works on the final star
					// set of this pass.
					CalibrationRegistry.executor.submit(state.removeCloseStarsWorker);
					while (state.removeCloseStarsWorker.isDone() == false) 
					{
						try {Thread.sleep(50L);}
						catch (InterruptedException ex) {state.removeCloseStarsWorker.cancel(true);}
					}
					try {state.removeCloseStarsWorker.get();}
					catch (InterruptedException ex) {this.cancel(true);}
					catch (ExecutionException ex) 
					{
						ErrorReporter.report(ex, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
						this.cancel(true);
					}
					catch (CancellationException ex) {this.cancel(true);}
					state.removeCloseStarsWorker = null;
					if (this.isCancelled()) return null;
					setProgress(70);
					
					// validate decides between the full result and the partial one.
					if (state.validate(false))
					{
						if (this.isCancelled()) return null;
						setProgress(90);
	
						results[0] = state.buildFullResult();
						loop = false;
					}
					else
					{
						// Even a state that fails validation still yields a partial row rather
						// than null.
						results[0] = state.buildPartialResult();
						loop = false;
					}
				}
				else
				{
					// Failure without adaptive mode gives up at once with a partial row.
					if (this.adaptive == false)
					{
						// cant analyse the given stars
						results[0] = state.buildPartialResult();
						loop = false;					
					}
					else
					{
						// 3 is the lowest kappa the lowering step can produce, so a failure at 3
						// ends the loop.
						if (kappa == 3)
						{
							// cant detect stars even with that value
							results[0] = state.buildPartialResult();
							loop = false;
						}
						else
						{
							// auto adapt kappa to find more stars
							kappa = (int) Math.floor(kappa * (0.875));
							// markAtMinimum is called only when the lowered value had to be raised to
							// 3.
							if (kappa <= 3) {kappa = 3; state.markAtMinimum();}
							// The lowering divides by about 8/7, rounded down. For example, 10
							// gives floor(8.75) = 8, and 4 gives floor(3.5) = 3, so markAtMinimum
							// also runs when the result is exactly 3.
							state.applyKappa();
							StatusLog.log("3) ANALYSE STARS: lowering detect above noise level kappa to find more stars: " + kappa);
							if (this.useGlobalSettings)
							{
								CalibrationRegistry.globalSettings.detectionKappa = kappa;
							}
							else
							{
								CalibrationRegistry.kappaSettings.kappa = kappa;
								CalibrationRegistry.kappaControls.kappaModel.setValue(kappa);
							}							
							// Once set, the too-many-stars raise is blocked for every later pass.
							this.kappaLowered = true;
							loop = true;
							continue;
						}
					}
				}
			}
			// Reached only when the loop ends normally. The early cancel returns leave through
			// return null instead.
			state.release();
			state = null;
		}
		else
		{
			// One row per band, indexed by band number.
			results = new Object[numBands][];
			// The same stage pipeline and retry rules as the single-band path run once per band,
			// but progress is spread over the bands.
			for (int i = 0; i < numBands; i++)
			{
				if (this.isCancelled()) return null;
				// Band i gets an equal share of the 5 to 95 progress range. Example with 3 bands,
				// i = 1: 5 + 30×0.05 + 30 = 36.5, truncated to 36.
				int totalProgress = (int) ((5+((90.0/numBands)*0.05))+(90.0*((double) i/numBands)));
				setProgress(totalProgress);
				
				// Only band 0 may tune kappa. The field stays false afterwards, so later bands
				// reuse whatever kappa band 0 ended with.
				if (i != 0) this.adaptive = false;
				
				// A fresh state is built for each band from the still-held frame, which is why
				// frame is not cleared in this path.
				AnalysisState state = new AnalysisState();
				state.configure(
					this.frame, 
					this.multiBand, 
					this.label,
					this.adaptive,
					this.starLimit,
					this.refineProfile,
					this.fitWindow,
					this.searchRadius
				);
				// Tells the state which band of the shared frame to analyse.
				state.setBand(i);
				// Same retry loop as the single-band path, restarted for this band only.
				boolean loop = true;
				
				while (loop)
				{
					if (this.isCancelled()) return null;
					// The fraction marks how far through this band's share the pass is. With 2
					// bands, i = 0 and 0.1 gives 5 + 4.5 + 0 = 9.
					totalProgress = (int) ((5+((90.0/numBands)*0.1))+(90.0*((double) i/numBands)));
					setProgress(totalProgress);
					
					///////////////////////////////////////////////////////////////////////////////////
					
					// STEP 1: create initial map of possible stars
					if (this.isCancelled()) return null;
					// Each stage uses a larger fraction of the band share, so progress rises
					// within the band.
					totalProgress = (int) ((5+((90.0/numBands)*0.2))+(90.0*((double) i/numBands)));
					setProgress(totalProgress);
					state.initialStarMapWorker = new InitialStarMapWorker(state, kappa);
					CalibrationRegistry.executor.submit(state.initialStarMapWorker);
					while (state.initialStarMapWorker.isDone() == false) 
					{
						try {Thread.sleep(50L);}
						catch (InterruptedException ex) {state.initialStarMapWorker.cancel(true);}
					}
				    try {state.initialStarMapWorker.get();}
				    catch (InterruptedException ex) {this.cancel(true);}
				    catch (ExecutionException ex) 
				    {
						ErrorReporter.report(ex, new String("starAnalysis.createInitialStarMapWorker"));
						this.cancel(true);
				    }
				    catch (CancellationException ex) {this.cancel(true);}
				    state.initialStarMapWorker = null;
					if (this.isCancelled()) return null;
					
					///////////////////////////////////////////////////////////////////////////////////
					
					// STEP 2: select stars from the initial map
					totalProgress = (int) ((5+((90.0/numBands)*0.25))+(90.0*((double) i/numBands)));
					setProgress(totalProgress);
					state.identifyStarsWorker = new IdentifyStarsWorker(state);
					CalibrationRegistry.executor.submit(state.identifyStarsWorker);
					while (state.identifyStarsWorker.isDone() == false) 
					{
						try {Thread.sleep(50L);}
						catch (InterruptedException ex) {state.identifyStarsWorker.cancel(true);}
					}
					status = false;
				    // A false result or a failed get skips steps 3 to 5 for this band and hands
				    // the decision to the retry logic.
				    try {status = (boolean) state.identifyStarsWorker.get();}
				    catch (InterruptedException ex) {this.cancel(true);}
				    catch (ExecutionException ex) 
				    {
						ErrorReporter.report(ex, new String("starAnalysis.identifyStarsWorker"));
						this.cancel(true);
				    }
				    catch (CancellationException ex) {this.cancel(true);}
				    state.identifyStarsWorker = null;
					// Unlike the single-band path, there is no cancel check between step 2 and
					// this update.
					if (status == true)
					{
						kappa = state.estimateKappa();
						if (this.useGlobalSettings)
						{
							CalibrationRegistry.globalSettings.detectionKappa = kappa;
						}
						else
						{
							CalibrationRegistry.kappaSettings.kappa = kappa;
							CalibrationRegistry.kappaControls.kappaModel.setValue(kappa);
						}							
					}
					
					///////////////////////////////////////////////////////////////////////////////////
					
					if (status == true)
					{					
						// STEP 3: probe the stars found
						if (this.isCancelled()) return null;
						totalProgress = (int) ((5+((90.0/numBands)*0.3))+(90.0*((double) i/numBands)));
						setProgress(totalProgress);
						state.probeStarsWorker = new ProbeStarsWorker(state);
						CalibrationRegistry.executor.submit(state.probeStarsWorker);
						while (state.probeStarsWorker.isDone() == false) 
						{
							try {Thread.sleep(50L);}
							catch (InterruptedException ex) {state.probeStarsWorker.cancel(true);}
						}
					    try {state.probeStarsWorker.get();}
					    catch (InterruptedException ex) {this.cancel(true);}
					    catch (ExecutionException ex) 
					    {
							ErrorReporter.report(ex, new String("starAnalysis.probingStarPositionsWorker"));
							this.cancel(true);
					    }
					    catch (CancellationException ex) {this.cancel(true);}
					    state.probeStarsWorker = null;
						if (this.isCancelled()) return null;
						
						///////////////////////////////////////////////////////////////////////////////////
		
						// STEP 4: analyse the profiles of the stars found
						totalProgress = (int) ((5+((90.0/numBands)*0.4))+(90.0*((double) i/numBands)));
						setProgress(totalProgress);
						state.noiseAnalyser = new StarNoiseAnalyser(state, false);
						CalibrationRegistry.executor.submit(state.noiseAnalyser);
						while (state.noiseAnalyser.isDone() == false) 
						{
							try {Thread.sleep(50L);}
							catch (InterruptedException ex) {state.noiseAnalyser.cancel(true);}
						}
						// The noise analyser's outcome gates step 5, just as in the single-band
						// path.
						try {status = state.noiseAnalyser.get();}
						catch (InterruptedException ex) {this.cancel(true);}
						catch (ExecutionException ex) 
						{
							ErrorReporter.report(ex, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
							this.cancel(true);
						}
						catch (CancellationException ex) {this.cancel(true);}
						state.noiseAnalyser = null;
					}
					// Reached whether or not steps 3 and 4 ran.
					if (this.isCancelled()) return null;
					totalProgress = (int) ((5+((90.0/numBands)*0.5))+(90.0*((double) i/numBands)));
					setProgress(totalProgress);

					///////////////////////////////////////////////////////////////////////////////////

					if (status == true)
					{
						// STEP 5: calculate details for the stars found
						state.starDetailsWorker = new StarDetailsWorker(state, true);
						CalibrationRegistry.executor.submit(state.starDetailsWorker);
						while (state.starDetailsWorker.isDone() == false) 
						{
							try {Thread.sleep(50L);}
							catch (InterruptedException ex) {state.starDetailsWorker.cancel(true);}
						}
						try {status = (boolean) state.starDetailsWorker.get();}
						catch (InterruptedException ex) {this.cancel(true);}
						catch (ExecutionException ex) 
						{
							ErrorReporter.report(ex, new String("starAnalysis.starDetailsWorker"));
							this.cancel(true);
						}
						catch (CancellationException ex) {this.cancel(true);}
						state.starDetailsWorker = null;
					}
					
					///////////////////////////////////////////////////////////////////////////////////
					
					if (status == true)
					{
						// Same too-many-stars rule as the single-band path. It only acts on band
						// 0, because adaptive is false for later bands.
						if ((state.starCount()) > (4.0 * this.starLimit))
						{
							if ((this.adaptive == false) || (this.kappaLowered))
							{
								// keep the current kappa
							}
							else
							{
								// auto adapt kappa to find less stars
								if (kappa != 1000)
								{
									kappa = (int) Math.ceil(kappa * (8.0/7.0));
									if (kappa >= 1000) kappa = 1000;
									state.applyKappa();
									StatusLog.log("3) ANALYSE STARS: increasing detect above noise level kappa to find less stars: " + kappa);
									if (this.useGlobalSettings)
									{
										CalibrationRegistry.globalSettings.detectionKappa = kappa;
									}
									else
									{
										CalibrationRegistry.kappaSettings.kappa = kappa;
										CalibrationRegistry.kappaControls.kappaModel.setValue(kappa);
									}							
									loop = true;
									continue;
								}						
							}
						}
							
						// STEP 6: remove stars that are too close together
						state.removeCloseStarsWorker = new RemoveStarsThatAreTooCloseWorker(state);
						// Applied after any kappa raise has been ruled out for this pass.
						CalibrationRegistry.executor.submit(state.removeCloseStarsWorker);
						while (state.removeCloseStarsWorker.isDone() == false) 
						{
							try {Thread.sleep(50L);}
							catch (InterruptedException ex) {state.removeCloseStarsWorker.cancel(true);}
						}
						try {state.removeCloseStarsWorker.get();}
						catch (InterruptedException ex) {this.cancel(true);}
						catch (ExecutionException ex) 
						{
							ErrorReporter.report(ex, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
							this.cancel(true);
						}
						catch (CancellationException ex) {this.cancel(true);}
						state.removeCloseStarsWorker = null;
						if (this.isCancelled()) return null;
						totalProgress = (int) ((5+((90.0/numBands)*0.7))+(90.0*((double) i/numBands)));
						setProgress(totalProgress);
	
						///////////////////////////////////////////////////////////////////////////////////					
						
						if (state.validate(false))
						{
							if (this.isCancelled()) return null;
							// These two updates run back to back. The second one, with fraction
							// 1.0, marks this band as finished, for example 5 + 30 + 60 = 95 for
							// the last of 3 bands.
							totalProgress = (int) ((5+((90.0/numBands)*0.8))+(90.0*((double) i/numBands)));
							setProgress(totalProgress);
		
							if (this.isCancelled()) return null;
							totalProgress = (int) ((5+((90.0/numBands)*1.0))+(90.0*((double) i/numBands)));
							setProgress(totalProgress);
							// Stored at the band's own index, so rows follow band order.
							results[i] = state.buildFullResult();
							loop = false;
						}
						else	
						{
							// A band that fails validation still gets a partial row.
							results[i] = state.buildPartialResult();
							loop = false;
						}
					}
					else
					{
						if (this.adaptive == false)
						{
							// cant analyse the given stars
							results[i] = state.buildPartialResult();
							loop = false;							
						}
						else
						{
							// As in the single-band path, 3 is the floor for lowering, so a
							// failure there ends this band with a partial row.
							if (kappa == 3)
							{
								// cant detect stars even with that value
								results[i] = state.buildPartialResult();
								loop = false;
							}
							else
							{
								// auto adapt kappa to find more stars
								kappa = (int) Math.floor(kappa * (0.875));
								// Clamps to 3 and marks the state, for example 5 gives
								// floor(4.375) = 4, which is not clamped.
								if (kappa <= 3) {kappa = 3; state.markAtMinimum();}
								state.applyKappa();
								StatusLog.log("3) ANALYSE STARS: lowering detect above noise level kappa to find more stars: " + kappa);
								if (this.useGlobalSettings)
								{
									CalibrationRegistry.globalSettings.detectionKappa = kappa;
								}
								else
								{
									CalibrationRegistry.kappaSettings.kappa = kappa;
									CalibrationRegistry.kappaControls.kappaModel.setValue(kappa);
								}
								// kappaLowered is never reset, so it also affects any later band.
								this.kappaLowered = true;
								loop = true;
								continue;
							}
						}
					}
				}
				// Released before the next band builds its own state.
				state.release();
				state = null;
			}
		}	
		// Drop the frame before returning, since this worker is kept until done() runs.
		this.frame = null;
		
		// A cancel that lands after the last stage still discards the finished results.
		if (this.isCancelled()) return null;
		setProgress(100);
		// Rows are never null here. Each one holds a full or partial result.
		return results;
	}
	
	@Override
	public void done() 
	{
	    // get rethrows the outcome of doInBackground. Cancellation and interruption are ignored,
	    // and a background exception is reported.
	    try
	    {
	        get();
	    }
	    catch (InterruptedException ex) {}
	    catch (ExecutionException ex) {ErrorReporter.report(ex, new String("StarAnalysisTask"));}
	    catch (CancellationException ex) {}
		// Clears the frame again in case the background run returned early before doing so.
		this.frame = null;
	}
	    
	@Override
	protected Object[][] doInBackground() 
	{
	    // Runs on the worker thread, and its return value is what get returns in done.
	    return this.computeStarAnalysis();
	}
}
