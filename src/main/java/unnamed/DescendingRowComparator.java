package unnamed;

import java.util.Comparator;

//strategy class to sort rows in descending order by the third column
class DescendingRowComparator implements Comparator { 
	final DarkScaleFitter parent;
				
	DescendingRowComparator(DarkScaleFitter parent) {
		this.parent = parent;
	}
	
	/* highest values on top */
	public int compareThirdDescending(double[] o1, double []o2) {
		// Negating Double.compare puts high values first, so NaN sorts ahead of every number. Rows
		// need at least three entries.
		return -Double.compare(o1[2], o2[2]);
	}	
		
	public int compare(Object o1, Object o2) {
		return compareThirdDescending((double[])o1, (double[])o2);							
	}			
}
