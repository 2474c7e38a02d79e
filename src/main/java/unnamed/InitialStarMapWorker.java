/*
 * Builds the star mask for an image on a background thread. On the first run for an owner, it
 * subtracts a median-filtered copy from the image to get a residual, estimates the residual's
 * noise level, and stores both on the owner so later runs reuse them. It then marks residual
 * pixels above kappa times the noise level in a fresh owner.starMask, splits the rows among
 * StarMapSliceWorker tasks and waits on each in turn.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.StatusLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Swing worker for creating a star map.
 */
public class InitialStarMapWorker extends SwingWorker
{
	final AnalysisState owner;

	/**
	 * Writes kappa straight into the shared owner, so the value is set even before the worker
	 * runs. minStarCount changes only for a kappa of exactly 3.0; otherwise it keeps whatever the
	 * owner already held.
	 */
	public InitialStarMapWorker(AnalysisState owner, double kappa)
	{
		super();
		this.owner = owner;
		this.owner.kappa = kappa;
		if(this.owner.kappa == 3.0D)
		{
			this.owner.minStarCount = 6;
		}
	}
	
	protected Void createStarMap()
	{		
		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": creating star map...");

		/* preprocessing, Multi-Resolution Support (MRS) correction: determine noise level */
		if(this.owner.residual==null)
		{
			final int mrsLevel = 32;
			
			/* apply Median Filter to image */
			MedianFilterWorker medianFilter = new MedianFilterWorker(this.owner.imageData, this.owner.width, this.owner.height, 15, 1);
			CalibrationRegistry.medianExecutor.submit(medianFilter);
			// Polls every 50 ms. Interrupts are swallowed, so the loop ends only when the filter
			// finishes or this worker is cancelled; on cancellation the filter is cancelled and
			// released.
			while(medianFilter.isDone()==false)
			{
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException ignore) 
				{
				}
				
				if(this.isCancelled()==true)
				{
					medianFilter.cancel(true);
					medianFilter.release();
					medianFilter = null;
					return null;
				}
			}
			/* get result */
			try 
			{
				// get() rethrows any filter failure, and each failure cancels this worker so the
				// check below returns before the noise step.
				medianFilter.get();
			} 
			catch (InterruptedException ignore) 
			{
				this.cancel(true);
			} 
			catch (ExecutionException e) 
			{
				ErrorReporter.report(e, new String("MedianDPDoubleFilter"));
				this.cancel(true);
			}
			catch(CancellationException e)
			{	
				this.cancel(true);
			}
			// takeResult hands over the filtered image, which the loop below overwrites in place
			// with the residual.
			double[] residual = medianFilter.takeResult();
			medianFilter.release();
			medianFilter = null;
			/* ready */

			if(this.isCancelled()==true)
			{
				return null;
			}

			/* determine residual luminance to calculate the noise */
			int size = this.owner.imageData.length;
			for(int i=0;i<size;i++)
			{
				// The residual is the image minus its median, so a pixel of 120 over a median of
				// 100 becomes 20.
				residual[i] = this.owner.imageData[i] - residual[i];  
			}

			if(this.isCancelled()==true)
			{
				return null;
			}

			/* apply Multi-Resolution Support (MRS) for noise estimation */
			NoiseEstimateWorker noiseEstimate = new NoiseEstimateWorker(null, residual, this.owner.width, this.owner.height, mrsLevel, true);
			CalibrationRegistry.noiseExecutor.submit(noiseEstimate);
			while(noiseEstimate.isDone()==false)
			{
				try 
				{
					Thread.sleep(100);
				} 
				catch (InterruptedException ignore) 
				{
				}
				
				if(this.isCancelled()==true)
				{
					noiseEstimate.cancel(true);
					noiseEstimate = null;
					return null;
				}
			}

			/* get results */
			Object[] noiseEstimateResult = null;
			try 
			{
				// The result is an Object[] whose first element is a double[] holding the noise
				// level at index 0.
				noiseEstimateResult = (Object[])noiseEstimate.get();
			} 
			catch (InterruptedException ignore) 
			{
				this.cancel(true);
			} 
			catch (ExecutionException e) 
			{
				ErrorReporter.report(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
			}
			catch(CancellationException e)
			{	
				this.cancel(true);
			}
			noiseEstimate = null;
			/* ------------- */

			if(this.isCancelled()==true)
			{
				// Returning here leaves owner.residual null, so the next run repeats the whole
				// preprocessing.
				return null;
			}

			/* proceed further */			
			this.owner.noiseLevel = ((double[])noiseEstimateResult[0])[0];
			// Stored only now, with its noise level, so a run ended early leaves no half-made residual.
			this.owner.residual = residual;
		}

		/* create star map */
		double tempThreshold = 0 + this.owner.kappa*this.owner.noiseLevel;

		/* use above threshold to create a map of pixels with same value */
		int totalSlices = TalbeVik.threadCount;
		int spacer = this.owner.height - 2*this.owner.border/totalSlices + 1; // data within border region will not be searched

		// Each pair is a half-open row range [start, end), matching the y < endRow loop in
		// StarMapSliceWorker.
		int[][] ranges2D = new int[totalSlices][2];
		for(int i=0;i<totalSlices;i++)
		{
			ranges2D[i][0] = this.owner.border + i*spacer;
			ranges2D[i][1] = this.owner.border + i*spacer + spacer;

			/* correct bounds */
			if(ranges2D[i][0] > this.owner.height-this.owner.border-1)
			{
				ranges2D[i][0] = this.owner.height-this.owner.border-1;
			}

			if(ranges2D[i][1] > this.owner.height-this.owner.border)
			{
				ranges2D[i][1] = this.owner.height-this.owner.border;
			}
		}

		// A new zeroed array is needed because slices only set pixels to 255 and never clear them,
		// so an old mask would keep marks from an earlier threshold. It must exist before any
		// slice is submitted.
		this.owner.starMask = new int[this.owner.width * this.owner.height];  // mask of star positions, start with all tentative pixels being zero
		StarMapSliceWorker[] starMapSlice = new StarMapSliceWorker[totalSlices];
		for(int i=0;i<totalSlices;i++)
		{
			/*
			 * slice image array into pieces and process them in parallel
			 */
			starMapSlice[i] = new StarMapSliceWorker(this.owner, ranges2D[i][0], ranges2D[i][1], this.owner.residual, tempThreshold);
			TalbeVik.starMapExecutor.submit(starMapSlice[i]);
		}

		/* the unneeded objects */
		ranges2D = null;

		// Slices are collected in submission order. Each slice is set to null once collected, so
		// the cancel loops only touch slices that are still pending.
		for(int i=0;i<totalSlices;i++)
		{
			while(starMapSlice[i].isDone()==false)
			{
				try 
				{
					Thread.sleep(100);			
				}
				catch (InterruptedException e) 
				{
					for(int j=0;j<starMapSlice.length;j++)
					{
						if(starMapSlice[j]!=null)
						{
							starMapSlice[j].cancel(true);
							starMapSlice[j] = null;
						}
					}	
					return null;
				}
			}

			/* get result */
			try 
			{
				// get() rethrows a slice's failure. Any failure cancels this worker, and the check
				// below then cancels the remaining slices.
				starMapSlice[i].get();
				starMapSlice[i] = null;
			} 
			catch (InterruptedException ignore) 
			{
				this.cancel(true);
			} 
			catch (ExecutionException e) 
			{
				ErrorReporter.report(e, new String("CreateStarMapWorker"));
				this.cancel(true);
			}
			catch(CancellationException e)
			{	
				this.cancel(true);
			}

			if(this.isCancelled()==true)
			{
				for(int j=0;j<starMapSlice.length;j++)
				{
					if(starMapSlice[j]!=null)
					{
						starMapSlice[j].cancel(true);
						starMapSlice[j] = null;
					}
				}	
				return null;
			}
		}

		if(this.isCancelled()==true)
		{
			for(int j=0;j<starMapSlice.length;j++)
			{
				if(starMapSlice[j]!=null)
				{
					starMapSlice[j].cancel(true);
					starMapSlice[j] = null;
				}
			}	
			return null;
		}
		
		// There is no return value: the outputs are the owner's starMask and, on a first run, its
		// residual and noiseLevel.
		return null;
	}

    /**
     * SwingWorker calls this on the event dispatch thread after the background work ends. get()
     * separates success, interruption, failure and cancellation for the status log.
     */
    @Override
    public void done() 
    {
    	try
    	{
    		this.get();
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": star map created successfully");
    	}
		catch (InterruptedException ignore) 
		{
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": star map creation was interrupted");
		}
		catch (java.util.concurrent.ExecutionException e) 
		{
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": star map creation encountered an execution exception");
			ErrorReporter.report(e, new String("CreateInitialStarMapWorker"));
		}
		catch(CancellationException e)
		{	
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": star map creation was cancelled");
		}
    }
	
	@Override
	protected Object doInBackground() 
	{
		return createStarMap();
	}
}
