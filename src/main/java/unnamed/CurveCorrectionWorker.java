/*
 * Calibrates the light frame in place for rows fromY up to toY. Each nonzero sample loses the
 * master bias and a correction, then gains the pedestal. The correction comes from the
 * bias-subtracted master dark through a piecewise curve whose four coefficients in limits are
 * fixed at construction. The parent supplies dimensions, band counts, the clamp and the needsRerun
 * switch for write-back. doInBackground runs doCalculate off the event thread with progress from 1
 * to 100, and done reports any exception raised.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* Subtracts the master bias and a curve corrected master dark from the light frame
 * rows fromY..toY, adding the pedestal to every calibrated sample
 */
class CurveCorrectionWorker extends SwingWorker {
	private int fromY;
	private int toY;
	private boolean useParams;
	/**
	 * Holds, in order, the slope, the quadratic coefficient, and the lower and upper bounds of the
	 * correction curve.
	 */
	private double[] limits;
	final LightFrameCalibration parent;
	
	CurveCorrectionWorker(LightFrameCalibration parent, int fromY, int toY, boolean useParams, double[] limits) {

		super();
		this.parent = parent;
		this.fromY = fromY;
		this.toY = toY;
		if (this.toY > parent.imageHeight) this.toY = parent.imageHeight;
		this.useParams = useParams;
		if (this.useParams) {
			// The caller's array is kept by reference and must have at least four entries. Changes
			// made to it before the run starts are seen by the worker.
			this.limits = limits;
			if (this.limits == null) {
				// assign default values
				this.limits = new double[4];
				// Slope 1, no quadratic term and both bounds at the light level make the curve the
				// identity. The correction then equals the dark-minus-bias value for every input,
				// including values above the light level.
				this.limits[0] = 1.0d;
				this.limits[1] = 0.0d;
				this.limits[2] = parent.lightLevel;
		    	this.limits[3] = parent.lightLevel;		    			    	
			}				
		}
		else { // assign default values
			this.limits = new double[4];
			this.limits[0] = 1.0d;
			this.limits[1] = 0.0d;
			this.limits[2] = parent.lightLevel;
	    	this.limits[3] = parent.lightLevel;						
		}
	}
	
	
	protected Void doCalculate() {
		if (isCancelled()) return null;
		setProgress(1);
		
		/* -------------- BEGIN DefaultCurveCorrection ----------------*/
		double correction;
		// This is the slope of the middle piece at the upper bound, so the straight piece above it
		// continues without a kink. Example: slope 1, coefficient 0.001 and bounds 100 and 200
		// give 1.2, and a dark of 250 corrects to 200 + 10 + 1.2 * 50 = 270.
		double slopeAfterUpperBound = limits[0] + 2 * limits[1] * (limits[3] - limits[2]);

	    if (parent.calibrationBandCount == parent.bandCount) { /* calibration frames have the same bands as the light frame */
	    	for (int v=fromY; v < toY; v++) {
	    		for (int u=0; u < parent.imageWidth; u++) {
	    			for (int z=0; z < parent.bandCount; z++) {
	    				double lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
	    				if (lightBandSample != 0d) {
	    					double biasBandSample = ((BufferedImage)LightFrameCalibration.masterBias[1]).getRaster().getSampleDouble(u, v, z);
	    	    				// The dark is taken above bias, so the curve acts on the dark
	    	    				// signal alone. The bias is subtracted from the light separately
	    	    				// below.
	    	    				double darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, z) -
	    	    					biasBandSample;
	    	    				if (darkBandSample <= limits[2]) correction = limits[0] * darkBandSample;
	    	    				else if (darkBandSample > limits[2] && darkBandSample <= limits[3]) correction = limits[0] * darkBandSample +
	    	    					limits[1] * (darkBandSample - limits[2]) * (darkBandSample - limits[2]);
	    	    				else correction = limits[0] * limits[3] + limits[1] * (limits[3] - limits[2]) * (limits[3] - limits[2])
	    	    					+ slopeAfterUpperBound * (darkBandSample - limits[3]);
	    	    				correction = parent.clampValue(correction, parent.lightLevel, false, u, v);
	    	    				double newSample = lightBandSample - biasBandSample - correction + LightFrameCalibration.pedestal;
	    	    				newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
	    						if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    				}
	    			}
	    		}
	    		if (isCancelled()) break;
	    		// Progress stays between 1 and 99 in the loop. It is set after each completed row,
	    		// which is also where cancellation is checked.
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
	    	}
	    }
		else if (parent.calibrationBandCount == 1) { /* single band calibration frames applied to every band of the light frame */
				double biasBandSample, darkBandSample;
				for (int v=fromY; v < toY; v++) {
					for (int u=0; u < parent.imageWidth; u++) {
						// With single-band calibration frames, bias and correction are computed
						// once per pixel from band 0 and applied to every light band. This happens
						// even when all light samples at that pixel are zero.
						biasBandSample = ((BufferedImage)LightFrameCalibration.masterBias[1]).getRaster().getSampleDouble(u, v, 0);						
						darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, 0) - 
								biasBandSample;
						if (darkBandSample <= limits[2]) correction = limits[0] * darkBandSample;
						else if (darkBandSample > limits[2] && darkBandSample <= limits[3]) correction = limits[0] * darkBandSample +
	    	    					limits[1] * (darkBandSample - limits[2]) * (darkBandSample - limits[2]);
						else correction = limits[0] * limits[3] + limits[1] * (limits[3] - limits[2]) * (limits[3] - limits[2])
    	    					+ slopeAfterUpperBound * (darkBandSample - limits[3]);
						correction = parent.clampValue(correction, parent.lightLevel, false, u, v);
						for (int z=0; z < parent.bandCount; z++) {
							double lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
							if (lightBandSample != 0d) {
								double newSample = lightBandSample - biasBandSample - correction + LightFrameCalibration.pedestal;
	    	    				newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
								if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    					}	
	    				}		    			
					}				
		    		if (isCancelled()) break;
		    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));				    			
				}
		}
		/* -------------- END DefaultCurveCorrection ----------------*/

	    if (isCancelled()) return null;
		setProgress(100);
		return null;
	}

	public void done() {
		// A failure rethrown by get() is reported; cancellation is dropped here.
		try {
			get();
		} catch (InterruptedException e) {
				
		} catch (ExecutionException e) {
			ErrorReporter.report(e, new String("CurveCorrectionWorker"));
		} catch (CancellationException e) {
		
		}
	
	}

	@Override
	protected Object doInBackground() {
		return doCalculate();
	}
	
	
}
