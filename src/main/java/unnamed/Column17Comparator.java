/*
 * Orders double[] rows ascending by the value at index 17. Double.compare puts NaN after every
 * number and -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class Column17Comparator implements Comparator
{
	final AnalysisState owner;

	Column17Comparator(AnalysisState owner)
	{
		super();
		this.owner = owner;
	}

	public int compareByColumn17(double [] arr1, double [] arr2) 
	{
		return Double.compare(arr1[17], arr2[17]);
	}

	public int compare(Object arr1, Object arr2) 
	{
	    return compareByColumn17( (double[])arr1, (double[])arr2 );
	}
}
