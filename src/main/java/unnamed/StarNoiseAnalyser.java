/*
 * Runs StarBackgroundSampler over every star candidate and then derives a minimum star area from
 * the measured widths. Samplers are submitted to the shared executor in batches and polled until
 * each finishes. Cancellation or a sampler failure stops the run and returns null. It then
 * collects the mean width and flux of each star still flagged valid and takes the median width
 * from part of the sorted list. From that median it computes a disc area and scales it by a factor
 * chosen from owner.scale, storing the clamped result in owner.minStarArea. The result is true on
 * success and false when too few valid stars remain.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.StatusLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class StarNoiseAnalyser extends SwingWorker<Boolean, Void> 
{
	/**
	 * Selects the larger area-fraction table below, which raises the minimum star area.
	 */
	private boolean considerAllStars;
	
	final AnalysisState owner;

	public StarNoiseAnalyser(final AnalysisState ownerRef,final boolean considerAllStars) 
	{
		this.owner = ownerRef;
		this.considerAllStars = considerAllStars;
	}
	
	protected Boolean analyseStars()
	{
		/*
		 * [ wrapper method to launch workers to determine star candidate local background luminance and background noise and
		 * full width half max ]
		 */
		StatusLog.log("3) ANALYSE STARS: " + owner.label + ": probing local background, noise and FWHM for all stars...");
		
		// sampling image profiles around the star candidates in batches of workers
		if (TalbeVik.threadCount < 1)
		{
			
		}
		// At most 1024 samplers are in flight per batch; the last batch holds whatever remains.
		int max_workers = 2*512;
		int index = 0;
		while (index < owner.starCount)
		{
			int remaining = max_workers;
			if (index+remaining > owner.starCount)
			{
				remaining = owner.starCount-index;
			}
			StarBackgroundSampler[] sampler_array = new StarBackgroundSampler[remaining];
			for (int jj = 0; jj < remaining; jj++)
			{
				
				// jj is passed as the sampler's slot within the current batch.
				sampler_array[jj] = new StarBackgroundSampler(owner,index+jj,jj);
			    TalbeVik.executor.submit(sampler_array[jj]);
			}
			for (int jj = 0; jj < remaining; jj++)
			{
				// The loop polls every 50 ms instead of blocking in get(), so an interrupt can be
				// caught here and turned into cancelling the whole batch.
				while (!sampler_array[jj].isDone())
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) 
					{
						for (int jjj = 0; jjj < sampler_array.length; jjj++)
						{
							if (sampler_array[jjj] != null)
							{
								sampler_array[jjj].cancel(true);
								sampler_array[jjj] = null;
							}
						}
						sampler_array = null;
						return null;
					}
				}
				try 
				{
					sampler_array[jj].get();
				} catch (InterruptedException ignore) 
				{
					// Any failure in a sampler cancels this worker, and the isCancelled check
					// below then cancels the rest of the batch.
					cancel(true);
			    } catch (ExecutionException e) 
				{
					ErrorReporter.report(e,new String("StarLuminosityBackGroundProfileSampler"));
					cancel(true);
				} catch (CancellationException e) 
				{
					cancel(true);
				}
				sampler_array[jj] = null;
				if (isCancelled()) 
				{
					for (int jjj = 0; jjj < sampler_array.length; jjj++)
					{
						if (sampler_array[jjj] != null)
						{
							sampler_array[jjj].cancel(true);
							sampler_array[jjj] = null;
						}
					}
					sampler_array = null;
					return null;
				}
			}
			for (int jjj = 0; jjj < sampler_array.length; jjj++)
			{
				if (sampler_array[jjj] != null)
				{
					sampler_array[jjj].cancel(true);
					sampler_array[jjj] = null;
				}
			}
			sampler_array = null;
			if (isCancelled())
			{
				return null;
			}
			index += remaining;
		}
		
		// collect (mean FWHM, flux) pairs of the star candidates that are still flagged valid
		
		ArrayList<double[]> widthFluxPairs = new ArrayList<double[]>();
		
		for (int jj = 0; jj < owner.starCount; jj++)
		{
			// Only stars still flagged valid (column 0 nonzero) with a nonzero mean of widths 16
			// and 17 are kept, paired with their flux from column 5.
			if (owner.starTable[jj][0] != 0)
			{
				double[] pair = new double[2];
				pair[0] = (owner.starTable[jj][16]+owner.starTable[jj][17])/2;
				if (pair[0] != 0)
				{
					pair[1] = owner.starTable[jj][5];
					widthFluxPairs.add(pair);
					pair = null;
				}
			}
		}
		
		
		/*
		 * [ The median FWHM is taken from the first quarter (6 to 500 entries) of the sorted entries ]
		 */
		if (widthFluxPairs.size() >=  owner.minStarCount)
		{
			double[][] sortedPairs = new double[widthFluxPairs.size()][2];
			for (int jj = 0; jj < sortedPairs.length; jj++)
			{
				double[] pair = widthFluxPairs.get(jj);
				sortedPairs[jj][0] = pair[0];
				sortedPairs[jj][1] = pair[1];
				pair = null;
			}
			Arrays.sort(sortedPairs,new RowComparator(this));
			// A quarter of the entries, clamped to 6..500. For example, 200 pairs give 50, 40
			// pairs give 10, and 3000 pairs give 750, which is capped at 500.
			int sampleSize = sortedPairs.length/4;
			if (sampleSize > 500) sampleSize = 500;
			if (sampleSize < 6) sampleSize = 6; 
			double[] sample = new double[sampleSize];
			for (int sidx = 0; sidx < sample.length; sidx++)
			{
				sample[sidx] = sortedPairs[sidx][0];
			}
			double median = ImageNormalizer.median(sample,false);
			// For example, a median width of 3 gives floor(pi * 9) = 28.
			double medianDiscArea = (int)(Math.floor(Math.PI*median*median));
			double areaFraction = -1;
			if (considerAllStars)
			{
				// minimum star size expectation as a fraction of the median FWHM disc area
				if (owner.scale < 6)
				{
					areaFraction = 0.20d;
				} else if (owner.scale >= 6 && owner.scale < 12)
				{
					areaFraction = 0.20d;
				} else if (owner.scale >= 12 && owner.scale < 24)
				{
					areaFraction = 0.20d;
				} else if (owner.scale >= 24 && owner.scale < 36)
				{
					areaFraction = 0.21d;
				} else if (owner.scale >= 36 && owner.scale < 48)
				{
					areaFraction = 0.22d;
				} else if (owner.scale >= 48 && owner.scale < 96)
				{
					areaFraction = 0.23d;
				} else if (owner.scale >= 96 && owner.scale < 192)
				{
					areaFraction = 0.24d;
				} else {
					areaFraction = 0.25d;
				}
			} else {
				// minimum star size expectation as a fraction of the median FWHM disc area
				if (owner.scale < 6)
				{
					areaFraction = 0.10d;
				} else if (owner.scale >= 6 && owner.scale < 12)
				{
					areaFraction = 0.10d;
				} else if (owner.scale >= 12 && owner.scale < 24)
				{
					areaFraction = 0.10d;
				} else if (owner.scale >= 24 && owner.scale < 36)
				{
					areaFraction = 0.10d;
				} else if (owner.scale >= 36 && owner.scale < 48)
				{
					areaFraction = 0.12249999999999998d;
				} else if (owner.scale >= 48 && owner.scale < 96)
				{
					areaFraction = 0.16000000000000003d;
				} else if (owner.scale >= 96 && owner.scale < 192)
				{
					areaFraction = 0.2025d;
				} else {
					areaFraction = 0.25d;
				}
			}
			// minimum star area in pixels, clamped to 4..36
			owner.minStarArea = (int)(Math.floor(medianDiscArea*areaFraction));
			if (owner.minStarArea < 4) owner.minStarArea = 4;
			if (owner.minStarArea > 36) owner.minStarArea = 36;
			
			StatusLog.log("3) ANALYSE STARS: " + owner.label + ": estimated number of possible star candidates: " + owner.starCount);
			StatusLog.log("3) ANALYSE STARS: " + owner.label + ": estimated median FWHM of star profiles  : " + TalbeVik.twoDecimalFormat.format(median) + " pixels..." + System.lineSeparator() + "3) ANALYSE STARS: " + owner.label + ": analysing all stars candidates with star size areas equal to or larger than " + owner.minStarArea + "  pixels...   ");
			
			return true;
		}
		// Fewer than owner.minStarCount usable stars means no minimum area is set.
		return false;
	}
	
	@Override
    public void done() 
	{
		// Logs how the run ended. get() throws CancellationException when the worker was
		// cancelled, so that case is logged separately.
		try 
		{
			get();
			StatusLog.log("3) ANALYSE STARS: " + owner.label + ": probed local background, noise and FWHM for all stars successfully");
		}
		catch (InterruptedException e) 
		{
			StatusLog.log("3) ANALYSE STARS: " + owner.label + ": probing local background, noise and FWHM for all stars was interrupted");
		}
		catch (ExecutionException e) 
		{
			StatusLog.log("3) ANALYSE STARS: " + owner.label + ": probing local background, noise and FWHM for all stars encountered an execution exception");
			ErrorReporter.report(e,new String("StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
		} catch (CancellationException e)
		{
			StatusLog.log("3) ANALYSE STARS: " + owner.label + ": probing local background, noise and FWHM for all stars was cancelled");
		}
	}

	@Override
	protected Boolean doInBackground() 
	{
    	return analyseStars();
	}
}
