/*
 * Orders double[] rows ascending by the value at index 20. Double.compare puts NaN after every
 * number and -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class Column20Comparator implements Comparator
{
	final AnalysisState owner;

	Column20Comparator(AnalysisState owner)
	{
		super();
		this.owner = owner;
	}

	public int compareByColumn20(double [] arr1, double [] arr2) 
	{
		return Double.compare(arr1[20], arr2[20]);
	}

	public int compare(Object arr1, Object arr2) 
	{
	    return compareByColumn20( (double[])arr1, (double[])arr2 );
	}
}
