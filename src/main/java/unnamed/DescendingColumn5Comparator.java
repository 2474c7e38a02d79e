/*
 * Orders double[] rows descending by the value at index 5. Negating Double.compare reverses its
 * order, so NaN rows come first.
 */
package unnamed;

import java.util.Comparator;

class DescendingColumn5Comparator implements Comparator
{
	final AnalysisState owner;

	DescendingColumn5Comparator(AnalysisState owner)
	{
		super();
		this.owner = owner;
	}

	public int compareByColumn5(double [] arr1, double [] arr2) 
	{
		return -Double.compare(arr1[5], arr2[5]);
	}

	public int compare(Object arr1, Object arr2) 
	{
	    return compareByColumn5( (double[])arr1, (double[])arr2 );
	}
}
