package unnamed;

import java.util.Comparator;

/** 
* A comparator class that sees two entries with the same star colors as being equal,
* so that a set keeps only unique star colors.
*/
class StarColorComparator implements Comparator {

	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	StarColorComparator (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // StarColorComparator
	
	/**
	 * Compares two star colors component by component.
	 * 
	 * @param starData1 red, green and blue of the first star
	 * @param starData2 red, green and blue of the second star
	 * @return negative, zero or positive as in {@link Double#compare}
	 */
	public int compareColors (final double[] starData1, final double[] starData2) {
		
	    // Orders by red, then green, then blue. Double.compare treats 0.0 and -0.0 as different
	    // and NaN as equal to itself, so such deltas are kept apart or merged accordingly.
	    int c = Double.compare (starData1[0], starData2[0]);
	    
	    if (c != 0) {
	    	
	        return c;
	        
	    } // if
	    c = Double.compare (starData1[1], starData2[1]);
	    
	    if (c != 0) {
	    	
	        return c;
	        
	    } // if
	    
	    return Double.compare (starData1[2], starData2[2]);

	} // compareColors
	
	/**
	 * Compares two star colors.
	 * 
	 * @param one a double[] star color
	 * @param two a double[] star color
	 * @return result of {@link #compareColors}
	 */
	@Override
	public int compare (Object one, Object two) {
		
	    // Both entries must be double[] with at least three elements, otherwise the cast or the
	    // indexing throws.
	    return compareColors ((double[]) one, (double[]) two);
	    
	} // compare

	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class StarColorComparator
