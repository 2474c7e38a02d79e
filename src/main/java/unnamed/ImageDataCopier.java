package unnamed;

import java.awt.image.BufferedImage;

/**
 * Copies a frame object, so a worker can change or hand on the copy and leave the original alone.
 */
class ImageDataCopier {

	/**
	 * A copy of the frame object: the cells are copied as they are, the image in cell 1 with its
	 * own raster unless shareImage is set.
	 * 
	 * @param frame the frame object
	 * @param shareImage true keeps the image of the frame in the copy
	 * @return the copy
	 */
	static Object[] copy (final Object[] frame, final boolean shareImage) {
		
		final Object[] copy = frame.clone ();
		
		if (!shareImage && frame[1] != null) {
			
			final BufferedImage image = (BufferedImage) frame[1];
			
			copy[1] = new BufferedImage (image.getColorModel (), image.copyData (null), image.isAlphaPremultiplied (), null);
			
		} // if
		
		return copy;
		
	} // copy
	
} // class ImageDataCopier
