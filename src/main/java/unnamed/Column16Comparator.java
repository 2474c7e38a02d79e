/*
 * Orders double[] rows ascending by the value at index 16. Double.compare puts NaN after every
 * number and -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class Column16Comparator implements Comparator
{
	final AnalysisState owner;

	Column16Comparator(AnalysisState owner)
	{
		super();
		this.owner = owner;
	}

	public int compareByColumn16(double [] arr1, double [] arr2) 
	{
		return Double.compare(arr1[16], arr2[16]);
	}

	public int compare(Object arr1, Object arr2) 
	{
	    return compareByColumn16( (double[])arr1, (double[])arr2 );
	}
}
