package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 *	Worker, that computes the star map in a specified range for the input image array with specified threshold.
 */
class StarMapSliceWorker extends SwingWorker
{
	int startRow;
	int endRow;
	double[] luminance;
	double threshold;
	final AnalysisState owner;
	
	public StarMapSliceWorker(AnalysisState owner, int startRow, int endRow, double[] luminance, double threshold)
	{
		super();
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
		this.luminance = luminance;
		this.threshold = threshold;
	}
	
	/**
	 * Marks starMask with 255 where luminance exceeds threshold, for rows [startRow, endRow) and
	 * columns [border, width-border). It never clears a pixel, and cancellation is checked once
	 * per row.
	 */
	protected Void markBrightPixels()
	{
		int xyindex;
		for(int y=this.startRow;y<this.endRow;y++)
		{
			int rowOffset = owner.width * y;
			for(int x=owner.border;x<owner.width-owner.border;x++)
			{
				xyindex = x + rowOffset;

				if(luminance[xyindex] > this.threshold)
				{
					// mark bright pixel at (x,y) to be investigated
					owner.starMask[xyindex] = 255;  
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
	    }
		catch (InterruptedException ignore) 
		{
		}
		catch (ExecutionException e) 
		{
			ErrorReporter.report(e, new String("CreateStarMapWorker"));
		}
		catch(CancellationException e)
		{	
		}
		
		/* free working resources */
		this.luminance = null;
    }
	
	@Override
	protected Object doInBackground() 
	{
		return markBrightPixels();
	}
}
