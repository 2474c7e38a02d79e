package unnamed;

import talbeVik.TalbeVik;
import talbeVik.StatusLog;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Swing worker for identifying stars within a star map.
 */
public class IdentifyStarsWorker extends SwingWorker
{	
	final AnalysisState owner;

	public IdentifyStarsWorker(AnalysisState owner)
	{
		super();
		this.owner = owner;
	}
	
	/**
	 * Labels each connected masked pixel group through labelComponent. Groups that are too small
	 * or too large are cleared from labels and starMask. Returns false on stack overflow, on
	 * cancellation or when too few candidates remain, null if interrupted while waiting on slices,
	 * and true otherwise.
	 */
	protected Boolean identifyCandidates()
	{
		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": identifying star candidates...");

		int xyindex;
		int minSize = 1;
		// Groups with componentSize at or below minSize are dropped. Kappa below 3.0 falls through
		// to the else branch and gets 6.
		if(this.owner.kappa == 3.0D)
		{
			minSize = 1;
		}
		else if(this.owner.kappa > 3.0D && this.owner.kappa <= 24.0D)
		{
			minSize = 2;
		}
		else if(this.owner.kappa > 24.0D && this.owner.kappa <= 48.0D)
		{
			minSize = 3;
		}
		else if(this.owner.kappa > 48.0D && this.owner.kappa <= 72.0D)
		{
			minSize = 4;
		}
		else if(this.owner.kappa > 72.0D && this.owner.kappa <= 144.0D)
		{
			minSize = 5;
		}
		else if(this.owner.kappa > 144.0D && this.owner.kappa <= 288.0D)
		{
			minSize = 5;
		}
		else
		{
			minSize = 6;
		}
		this.owner.maxStarSize = 2000; // depends on maximum expected size of a single star
		
		int kappa;
		int dimension = this.owner.width * this.owner.height;
		
		/* label connected star pixels */
		int label = 0;

		this.owner.labels = new int[dimension];
		this.owner.component = new java.util.ArrayList<Integer>();
		// Histogram of accepted candidates by whole kappa; values of 999 and above share the last
		// bucket.
		int[] kappaHistogram = new int[1000];
		
		for(int y=this.owner.border;y<this.owner.height-this.owner.border;y++)
		{
			int rowOffset = this.owner.width * y;
			for(int x=this.owner.border;x<this.owner.width-this.owner.border;x++)
			{
				xyindex = x + rowOffset;

				/* if tentative pixel is not labeled, its a new candidate */
				if(this.owner.starMask[xyindex] == 0)
				{
					continue;
				}

				if(this.owner.labels[xyindex] != 0)
				{
					continue;
				}

				// A rejected group hands its number back through --label, so labels stay dense and
				// the final label equals the accepted count.
				label = label + 1;
				this.owner.labels[xyindex] = label;

				/* create a list of all pixels to be processed with their xyindex */
				this.owner.component.add(Integer.valueOf(xyindex));
				this.owner.componentSize = 0;

				try
				{
					// Deep recursion on a large group can overflow the stack; that ends the whole
					// search with false.
					this.owner.labelComponent(xyindex, x, y, label); // recursive method, update labels[] nearby for this component
				}
				catch(java.lang.StackOverflowError e)
				{
					return false;
				}

				/* check component size, if too small or unreasonably large, clear it */
				if( (this.owner.componentSize >= this.owner.maxStarSize) | (this.owner.componentSize <= minSize) )
				{
					/* reset labels and starMask */
					int totalChildren = this.owner.component.size();
					// for all children of current point above threshold
					for(int i=0;i<totalChildren;i++)
					{
						// remove point from list of all star pixels and their labels
						xyindex = this.owner.component.get(i).intValue();
						this.owner.labels[xyindex] = 0;
						this.owner.starMask[xyindex] = 0;
					}
					--label;
				}
				else
				{
					/* if star candidate pixel count is between min and max size, create kappa threshold histogram */
					int totalChildren = this.owner.component.size();
					int indexPoint;
					double[] componentResiduals = new double[totalChildren];
					for(int i=0;i<totalChildren;i++)
					{
						indexPoint = this.owner.component.get(i).intValue();
						componentResiduals[i] = this.owner.residual[indexPoint];
					}

					Arrays.sort(componentResiduals);

					// Always overwritten below. With more than six pixels, the seventh brightest
					// is used (20 pixels give index 13); with six or fewer, the dimmest, index 0.
					int comparisonIndex = totalChildren - 1;
					if(totalChildren > 6)
					{
						comparisonIndex = totalChildren - 6 - 1;
					}
					else if(totalChildren <= 6)
					{
						comparisonIndex = 0;
					}
					// For example, 0.05 / 0.002 gives 25.
					kappa = (int)Math.floor(componentResiduals[comparisonIndex] / this.owner.noiseLevel);
					if(kappa > (kappaHistogram.length-1))
					{
						kappa = (kappaHistogram.length-1);
					}
					++kappaHistogram[kappa];
				}
				this.owner.component.clear();
			}

			if(this.isCancelled()==true)
			{
				return false;
			}
		}
		
		/* final label count is the number of candidates */
		this.owner.candidateCount = label;
		this.owner.starCount = this.owner.candidateCount;
		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": initially identified " + this.owner.candidateCount + " of possible star candidates");

		if(this.owner.candidateCount < this.owner.minStarCount)
		{
			return false;
		}

		// Adjusts kappa at most once per owner, when candidates exceed 4 *
		// (int)(expectedStarCount*1.5). For example, expectedStarCount 10 gives a limit of 60.
		if((this.owner.kappaAdjusted==false) && (this.owner.candidateCount > (4.0*(int)(this.owner.expectedStarCount*1.5D))))
		{
			boolean kappaChanged = false;

			/* pick the highest kappa whose cumulative candidate count exceeds the limit */
			int sum = 0;
			// Accumulates from the brightest bucket down, never below 4. If the limit is never
			// passed, kappa is unchanged and kappaChanged stays false.
			for(kappa=kappaHistogram.length-1;kappa>=4;kappa--)
			{
				sum += kappaHistogram[kappa];
				if(sum > (4.0*(int)(this.owner.expectedStarCount*1.5D)))
				{
					this.owner.kappa = kappa;
					kappaChanged = true;
					this.owner.kappaAdjusted = true;
					StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": adjusting star map, detect above noise level, kappa to " + this.owner.kappa);
					break;
				}
			}
			kappaHistogram = null;

			if(kappaChanged==true)
			{
				/* create new star map with initial kappa threshold, create star mask */
				this.owner.starMask = new int[this.owner.width * this.owner.height]; // mask of star positions, start with all tentative pixels being zero 
				
				/* create star map */
				double tempThreshold = 0 + this.owner.kappa*this.owner.noiseLevel;
		
				/* use above threshold to create a map of pixels with same value */
				int totalSlices = TalbeVik.threadCount;
				int spacer = this.owner.height - 2*this.owner.border/totalSlices + 1; // data within border region will not be searched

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
							// Returns null rather than false here.
							return null;
						}
					}

					/* get result */
					try 
					{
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

				/* label connected star pixels again */
				label = 0;

				this.owner.labels = new int[dimension];
				this.owner.component = new java.util.ArrayList<Integer>();
			
				for(int y=this.owner.border;y<this.owner.height-this.owner.border;y++)
				{
					int rowOffset = this.owner.width * y;
					for(int x=this.owner.border;x<this.owner.width-this.owner.border;x++)
					{
						xyindex = x + rowOffset;

						/* if tentative pixel is not labeled, its a new candidate */
						if(this.owner.starMask[xyindex] == 0)
						{
							continue;
						}

						if(this.owner.labels[xyindex] != 0)
						{
							continue;
						}

						label = label + 1;
						this.owner.labels[xyindex] = label;

						/* create a list of all pixels to be processed with their xyindex */
						this.owner.component.add(Integer.valueOf(xyindex));
						this.owner.componentSize = 0;

						try
						{
							this.owner.labelComponent(xyindex, x, y, label); // recursive method, update labels[] nearby for this component
						}
						catch(java.lang.StackOverflowError e)
						{
							return false;
						}

						/* check component size, if too small or unreasonably large, clear it */
						if( (this.owner.componentSize >= this.owner.maxStarSize) | (this.owner.componentSize <= minSize) )
						{
							/* reset labels and starMask */
							int totalChildren = this.owner.component.size();
							// for all children of current point above threshold
							for(int i=0;i<totalChildren;i++)
							{
								// remove point from list of all star pixels and their labels
								xyindex = this.owner.component.get(i).intValue();
								this.owner.labels[xyindex] = 0;
								this.owner.starMask[xyindex] = 0;
							}
							--label;
						}
						this.owner.component.clear();
					}

					if(this.isCancelled()==true)
					{
						return false;
					}
				}

				/* final label count is the number of candidates */
				this.owner.candidateCount = label;
				this.owner.starCount = this.owner.candidateCount;
				StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": identified " + this.owner.candidateCount + " of possible star candidates after kappa correction...");
			}
		}
		
		return true;
	}
	
    @Override
    public void done() 
    {
    	try
    	{
    		// The Boolean result is fetched but not acted on; only the outcome is logged.
    		this.get();
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": identified star candidates successfully");
    	}
		catch (InterruptedException ignore) 
		{
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": identifying star candidates was interrupted");
		}
		catch (java.util.concurrent.ExecutionException e) 
		{
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": identifying star candidates encountered an execution exception");
			ErrorReporter.report(e, new String("IdentifyStarsWorker"));
		}
		catch(CancellationException e)
		{	
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": identifying star candidates was cancelled");
		}
    }
	
	@Override
	protected Object doInBackground() 
	{
		return identifyCandidates();
	}
}
