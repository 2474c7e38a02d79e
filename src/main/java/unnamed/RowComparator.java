package unnamed;

import java.util.Comparator;

/**
 * Orders double[] rows ascending by index 0; Double.compare places NaN last.
 */
class RowComparator implements Comparator
{
	final StarNoiseAnalyser owner;

	RowComparator(StarNoiseAnalyser owner)
	{
		super();
		this.owner = owner;
	}

	public int compareByColumn0(double [] arr1, double [] arr2) 
	{
		return Double.compare(arr1[0], arr2[0]);
	}

	public int compare(Object arr1, Object arr2) 
	{
	    return compareByColumn0( (double[])arr1, (double[])arr2 );
	}
}
