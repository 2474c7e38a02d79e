package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * The pixels of one area select box, row by row, scaled to ADU of 16-bit data.
 */
class AreaPixels {

	/**
	 * The luminosity of the box {x0, x1, y0, y1} (bounds included): the sum of the three
	 * channels.
	 * 
	 * @return width * height values, row by row
	 */
	static double[] extractLuminosity (final int x0, final int x1, final int y0, final int y1, final BufferedImage image) {
		
		final double[][] channels = extractChannels (x0, x1, y0, y1, image);
		
		final double[] luminosity = new double[channels[0].length];
		
		for (int i = 0; i < luminosity.length; i++) {
			
			luminosity[i] = channels[0][i] + channels[1][i] + channels[2][i];
			
		} // for i
		
		return luminosity;
		
	} // extractLuminosity
	
	/**
	 * Red, green and blue of the box {x0, x1, y0, y1} (bounds included).
	 * 
	 * @return [channel][width * height], row by row
	 */
	static double[][] extractChannels (final int x0, final int x1, final int y0, final int y1, final BufferedImage image) {
		
		final Raster raster = image.getRaster ();
		
		// scale the samples to the full scale of 16-bit data
		final double adu = 65535d / ImageNormalizer.whiteLevel (raster, raster.getDataBuffer ().getDataType ());
		
		final int width = x1 - x0 + 1;
		final int height = y1 - y0 + 1;
		
		final double[][] channels = new double[3][];
		
		for (int ch = 0; ch < 3; ch++) {
			
			channels[ch] = raster.getSamples (x0, y0, width, height, ch, (double[]) null);
			
			for (int i = 0; i < channels[ch].length; i++) {
				
				channels[ch][i] *= adu;
				
			} // for i
			
		} // for ch
		
		return channels;
		
	} // extractChannels
	
} // class AreaPixels
