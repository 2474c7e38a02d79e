/*
 * Removes outlier rows by kappa-sigma clipping on a background thread. Three passes reject rows
 * whose Double in column 1 exceeds the mean plus 8 standard deviations. Three more passes do the
 * same, using a spread measure, for values [4][0] and [5][0] of the double[][] in column 0. Only
 * high values are rejected, and the result keeps the input's length with rejected rows set to
 * null.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class OutlierRemovalWorker extends SwingWorker
{
	private Object[][] rows;
	final ImageProcessor owner;
	
	OutlierRemovalWorker(ImageProcessor owner, Object[][] rows)
	{
		super();
		this.owner = owner;
		this.rows = rows;
	}
	
	protected Object[][] removeOutliers()
	{
		if(this.isCancelled()==true)
		{
			return null;
		}
		
		
		/* determine total number of rows */
		int totalRows = 0;
		for(int i=0;i<this.rows.length;i++)
		{
			if(this.rows[i]!=null)
			{
				++totalRows;
			}
		}
		
		/* clone rows */
		Object[][] tempRows = new Object[this.rows.length][];
		// This is a shallow copy: nulling entries here leaves the caller's rows array intact,
		// though the row arrays themselves are shared.
		for(int i=0;i<this.rows.length;i++)
		{
			tempRows[i] = this.rows[i];
		}
		
		/* kappa-sigma outlier removal on the value in column 1 */
		double sigmaKappa = 8.0;
		int iterReject = 3;
		// Each pass recomputes the mean and deviation from the surviving rows, so the limit
		// tightens. For example, a mean of 10 and a deviation of 2 give a limit of 26, and a row
		// at 30 is dropped before the next pass.
		for(int j=0;j<iterReject;j++)
		{
			if(this.isCancelled()==true)
			{
				return null;
			}
	
			int count = 0;
			for(int i=0;i<tempRows.length;i++)
			{
				if(tempRows[i]!=null)
				{
					++count;
				}
			}
			double[] data = new double[count];
			int counter = 0;
			for(int i=0;i<tempRows.length;i++)
			{
				if(tempRows[i]!=null)
				{
					data[counter] = ((Double)tempRows[i][1]).doubleValue();
					++counter;
				}
			}
	
			double avg = ImageNormalizer.mean(data, false);
			double sDev = ImageNormalizer.stdDev(data, avg, false);
	
			data = null;
	
			double limit = avg + sigmaKappa*sDev;
			for(int i=0;i<tempRows.length;i++)
			{
				if(tempRows[i]!=null)
				{
					if(((Double)tempRows[i][1]).doubleValue() > limit)
					{
						tempRows[i]=null;
					}
					else
					{
						tempRows[i] = (Object [])tempRows[i];
					}
				}
			}
		}

		
		/* further outlier removal on the values at [4][0] and [5][0] of column 0 */
		sigmaKappa = 8.0;
		iterReject = 3;
		for(int j=0;j<iterReject;j++)
		{
			if(this.isCancelled()==true)
			{
				return null;
			}

			int count = 0;
			for(int i=0;i<tempRows.length;i++)
			{
				if(tempRows[i]!=null)
				{
					++count;
				}
			}
			double[] dataXSigma = new double[count];
			double[] dataYSigma = new double[count];
			int counter = 0;
			for(int i=0;i<tempRows.length;i++)
			{
				if(tempRows[i]!=null)
				{
					double[][] temp = (double[][])tempRows[i][0];
					dataXSigma[counter] = temp[4][0];
					dataYSigma[counter] = temp[5][0];
					temp = null;
					++counter;
				}
			}

			// The two limits are computed independently, and a row is removed if either value
			// exceeds its own limit.
			double avg = ImageNormalizer.mean(dataXSigma, false);
			double sDev = ImageNormalizer.spread(dataXSigma, avg, false);
			dataXSigma = null;
			double limitA = avg + sigmaKappa*sDev;

			avg = ImageNormalizer.mean(dataYSigma, false);
			sDev = ImageNormalizer.spread(dataYSigma, avg, false);
			dataYSigma = null;
			double limitB = avg + sigmaKappa*sDev;

			for(int i=0;i<tempRows.length;i++)
			{
				if(tempRows[i]!=null)
				{
					double[][] temp = (double[][])tempRows[i][0];
					if( (temp[4][0] > limitA) | (temp[5][0] > limitB) )
					{
						tempRows[i]=null;
					}
					else
					{
						tempRows[i] = (Object [])tempRows[i];
					}
				}
			}
		}
		
		
		return tempRows;
	}
	
    @Override
    public void done() 
    {
    	// Whatever the outcome, the input rows are released afterwards.
    	try
    	{
    		this.get();
	    }
		catch (InterruptedException ignore) 
		{
		}
		catch (ExecutionException e) 
		{
			ErrorReporter.report(e, new String("OutlierRemoval"));
		}
		catch(CancellationException e)
		{	
		}
		
		/* free working resources */
		this.rows = null;
    }
	
	@Override
	protected Object doInBackground() 
	{
		return removeOutliers();
	}
}
