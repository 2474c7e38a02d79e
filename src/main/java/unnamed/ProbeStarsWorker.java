package unnamed;

import talbeVik.StatusLog;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Swing worker for probing star luminosity peaks.
 */
public class ProbeStarsWorker extends SwingWorker
{
	final AnalysisState owner;

	public ProbeStarsWorker(AnalysisState owner)
	{
		super();
		this.owner = owner;
	}
	
	/**
	 * candidateCount must equal the number of groups left in starMask, since the table has one row
	 * per group. Labels are reset and reassigned 1..n in scan order.
	 */
	protected Void probeStars()
	{
		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": probing star positions and luminosities...");

		int xyindex;
		int k = 0;

		int row = 0;
		this.owner.starTable = new double[this.owner.candidateCount][29]; // final number of candidates
		Arrays.fill(this.owner.labels, 0);

		for(int y=this.owner.border;y<this.owner.height-this.owner.border;y++)
		{
			/* address image and starmap only once and use as x+rowOffset */
			int rowOffset = this.owner.width * y;
			for(int x=this.owner.border;x<this.owner.width-this.owner.border;x++)
			{
				xyindex = x + rowOffset;

				/* if point is not a candidate, skip it */
				if(this.owner.starMask[xyindex] == 0)
				{
					continue;
				}

				/* if point is not yet labeled, its a new candidate */
				if(this.owner.labels[xyindex] == 0)
				{
					// k is the zero-based table row; row is the one-based label.
					k = row;
					row = row + 1;
					this.owner.labels[xyindex] = row;

					/* sum the image luminosity of the 3x3 window around the point */
					double sum = 0.0D;
					int xyrow = 0;
					// Reads one pixel beyond the point in each direction, so border must be at
					// least 1.
					for(int i=-1;i<=1;i++)
					{
						xyrow = i*this.owner.width;
						for(int j=-1;j<=1;j++)
						{
							sum += this.owner.imageData[xyindex+j+xyrow]; 
						}
					}
					// Seeded with the first pixel scanned in the group; probeComponent may move
					// the peak and change the luminosity.
					this.owner.luminosity = sum;
					this.owner.peakX = x;
					this.owner.peakY = y;

					try
					{
						/* walk the component, may update peak position and luminosity */
						this.owner.probeComponent(xyindex, x, y, row);
					}
					catch(java.lang.StackOverflowError e)
					{
						// A stack overflow cancels the worker and ends the scan, leaving later
						// table rows zero.
						this.cancel(true);
						if(this.isCancelled()==true)
						{
							return null;
						}
					}

					// Only columns 0 to 4 of the 29 are filled here.
					this.owner.starTable[k][0] = row;					// label
					this.owner.starTable[k][1] = this.owner.peakX;		// reference x
					this.owner.starTable[k][2] = this.owner.peakY;		// reference y
					// The single image value at the peak pixel, not the 3x3 sum.
					this.owner.starTable[k][3] = this.owner.imageData[this.owner.peakX + this.owner.peakY*this.owner.width];	// reference max adu
					this.owner.starTable[k][4] = this.owner.luminosity;	// luminosity
				}
			}

			if(this.isCancelled()==true)
			{
				return null;
			}
		}
		
		return null;
	}
	
    @Override
    public void done() 
    {
    	try
    	{
    		this.get();
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": probed star positions and luminosities successfully");
    	}
		catch (InterruptedException ignore) 
		{
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": probing star positions and luminosities was interrupted");
		}
		catch (ExecutionException e) 
		{
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": probing star positions and luminosities encountered an execution exception");
			ErrorReporter.report(e, new String("ProbingStarPositionsWorker"));
		}
		catch(CancellationException e)
		{	
    		StatusLog.append("3) ANALYSE STARS: " + this.owner.label + ": probing star positions and luminosities was cancelled");
		}
    }
	
	@Override
	protected Object doInBackground() 
	{
		return probeStars();
	}
}
