package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Estimates the saturation kappa of a frame: the share of the white level at which its data clip.
 */
class KappaEstimator {

	/**
	 * The largest sample of the frame as a share of its white level when at least nine samples
	 * (a star core) lie within 0.1 % of it, so the data clip there; 1 when no such level shows.
	 * 
	 * @param frame the frame object, [1] BufferedImage
	 * @return the saturation kappa, 0 to 1
	 */
	static double estimate (final Object[] frame) {
		
		final Raster raster = ((BufferedImage) frame[1]).getRaster ();
		
		final double white = ImageNormalizer.whiteLevel (raster, raster.getDataBuffer ().getDataType ());
		
		final double[] row = new double[raster.getWidth ()];
		
		double highest = Double.NEGATIVE_INFINITY;
		int count = 0;
		
		// the first pass finds the largest sample, the second counts the samples near it
		for (int pass = 0; pass < 2; pass++) {
			
			for (int b = 0; b < raster.getNumBands (); b++) {
				
				for (int y = 0; y < raster.getHeight (); y++) {
					
					raster.getSamples (0, y, row.length, 1, b, row);
					
					for (final double v : row) {
						
						if (pass == 0) {
							
							highest = Math.max (highest, v);
							
						} else if (v >= 0.999 * highest) {
							
							count++;
							
						} // if
						
					} // for v
					
				} // for y
				
			} // for b
			
		} // for pass
		
		if (count >= 9 && highest > 0) {
			
			return Math.min (1d, highest / white);
			
		} // if
		
		return 1d;
		
	} // estimate
	
} // class KappaEstimator
