package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Applies a star color calibration to every pixel of a color image: the matrix to the pixel color
 * relative to the average star color, then the offsets, and the average star color comes back as
 * white at its green level. Pixels at the saturation level stay as they are.
 */
class StarColorCalibrationImageConverterTask extends SwingWorker {

	/**
	 * The frame object whose image is calibrated in place.
	 */
	private final Object[] frame;
	
	private final double[][] matrix;
	
	private final double[] offsets;
	
	/**
	 * The average star color in ADU of 16-bit data.
	 */
	private final double[] starColor;
	
	/**
	 * The saturation level as a share of the white level (KappaEstimator).
	 */
	private final double kappa;

	/**
	 * Create a new worker.
	 * 
	 * @param frame the frame object, [1] BufferedImage with three bands
	 * @param matrix the 3x3 calibration matrix
	 * @param offsets red, green and blue offsets in ADU
	 * @param starColor the average star color in ADU
	 * @param kappa the saturation level as a share of the white level
	 */
	StarColorCalibrationImageConverterTask (final Object[] frame, final double[][] matrix, final double[] offsets, final double[] starColor, final double kappa) {
		
		super ();
		this.frame = frame;
		this.matrix = matrix;
		this.offsets = offsets;
		this.starColor = starColor;
		this.kappa = kappa;
		
	} // StarColorCalibrationImageConverterTask
	
	/**
	 * Calibrates the image row by row and returns the frame object.
	 */
	@Override
	protected Object doInBackground () {
		
		final WritableRaster raster = ((BufferedImage) frame[1]).getRaster ();
		
		final double white = ImageNormalizer.whiteLevel (raster, raster.getDataBuffer ().getDataType ());
		final double adu = 65535d / white;
		final double saturation = kappa * white;
		
		// integer samples are rounded
		final boolean integer = raster.getDataBuffer ().getDataType () != DataBuffer.TYPE_FLOAT && raster.getDataBuffer ().getDataType () != DataBuffer.TYPE_DOUBLE;
		
		final int width = raster.getWidth ();
		
		final double[] pixels = new double[3 * width];
		final double[] in = new double[3];
		
		for (int y = 0; y < raster.getHeight (); y++) {
			
			if (isCancelled ()) {
				
				return null;
				
			} // if
			
			raster.getPixels (0, y, width, 1, pixels);
			
			for (int x = 0; x < width; x++) {
				
				final int i = 3 * x;
				
				if (Math.max (pixels[i], Math.max (pixels[i + 1], pixels[i + 2])) >= saturation) {
					
					continue;
					
				} // if
				
				for (int c = 0; c < 3; c++) {
					
					in[c] = adu * pixels[i + c] - starColor[c];
					
				} // for c
				
				for (int c = 0; c < 3; c++) {
					
					final double out = matrix[c][0] * in[0] + matrix[c][1] * in[1] + matrix[c][2] * in[2] + offsets[c] + starColor[1];
					
					pixels[i + c] = Math.max (0d, Math.min (white, integer ? Math.rint (out / adu) : out / adu));
					
				} // for c
				
			} // for x
			
			raster.setPixels (0, y, width, 1, pixels);
			
			setProgress (100 * (y + 1) / raster.getHeight ());
			
		} // for y
		
		return frame;
		
	} // doInBackground
	
} // class StarColorCalibrationImageConverterTask
