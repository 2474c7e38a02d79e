/*
 * Calibrates the light frame in place for rows fromY up to toY. Each nonzero sample loses the
 * master bias and a curve-corrected dark, is scaled by the band's flat normalization over the
 * master flat sample, and gains the pedestal. The correction curve's four coefficients in limits
 * are fixed at construction. The parent supplies dimensions, band counts, flat normalizations, the
 * clamp and the needsRerun switch for write-back. doInBackground runs doCalculate off the event
 * thread with progress from 1 to 100, and done reports any exception raised.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* Subtracts the master bias and a curve corrected master dark from the light frame
 * rows fromY..toY, divides by the normalized master flat and adds the pedestal
 */
class CurveWeightedWorker extends SwingWorker {
	private int fromY;
	private int toY;
	private boolean useParams;
	/**
	 * Holds, in order, the slope, the quadratic coefficient, and the lower and upper bounds of the
	 * correction curve.
	 */
	private double[] limits;
	final LightFrameCalibration parent;
	
	CurveWeightedWorker(LightFrameCalibration parent, int fromY, int toY, boolean useParams, double[] limits) {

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
				// identity. The correction then equals the dark-minus-bias value for every input.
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
		
		/* -------------- BEGIN LightCalibrationCurveWeighed ----------------*/
		double correction;
		// This is the slope of the middle piece at the upper bound, so the straight piece above it
		// joins smoothly. Example: slope 1, coefficient 0.001 and bounds 100 and 200 give 1.2, and
		// a dark of 250 corrects to 200 + 10 + 1.2 * 50 = 270.
		double slopeAfterUpperBound = limits[0] + 2 * limits[1] * (limits[3] - limits[2]);
    
	    if (parent.calibrationBandCount == parent.bandCount) { /* calibration frames have the same bands as the light frame */
	    	for (int v=fromY; v < toY; v++) {
	    		for (int u=0; u < parent.imageWidth; u++) {
	    			for (int z=0; z < parent.bandCount; z++) {
	    				double lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
	    				if (lightBandSample != 0d) {
	    					double biasBandSample = ((BufferedImage)LightFrameCalibration.masterBias[1]).getRaster().getSampleDouble(u, v, z);
	    	    				double darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, z) -
	    	    					biasBandSample;
	    	    				if (darkBandSample <= limits[2]) correction = limits[0] * darkBandSample;
	    	    				else if (darkBandSample > limits[2] && darkBandSample <= limits[3]) correction = limits[0] * darkBandSample +
	    	    					limits[1] * (darkBandSample - limits[2]) * (darkBandSample - limits[2]);
	    	    				else correction = limits[0] * limits[3] + limits[1] * (limits[3] - limits[2]) * (limits[3] - limits[2])
	    	    					+ slopeAfterUpperBound * (darkBandSample - limits[3]);
	    	    				correction = parent.clampValue(correction, parent.lightLevel, false, u, v);
	    	    				// The flat is read after the correction is computed. A zero flat
	    	    				// leaves this band's sample unchanged instead of dividing by zero.
	    	    				double flatBandSample = ((BufferedImage)LightFrameCalibration.masterFlat[1]).getRaster().getSampleDouble(u, v, z);
	    	    				if (flatBandSample != 0d) {
	    	    					// Example: light 1500, bias 200, correction 300, normalization
	    	    					// 5000, flat 4000 and pedestal 100 give 1000 * 1.25 + 100 =
	    	    					// 1350 before the clamp.
	    	    					double newSample = (lightBandSample - biasBandSample - correction) *
	    	    						(parent.flatNormalization[z] / flatBandSample) + LightFrameCalibration.pedestal;
	    	    					newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
	    	    					if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    	    				}
	    				}
	    			}
	    		}
	    		if (isCancelled()) break;
	    		// Progress stays between 1 and 99 in the loop and is set after each completed row,
	    		// where cancellation is also checked.
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
	    	}
	    }
		else if (parent.calibrationBandCount == 1) { /* single band calibration frames applied to every band of the light frame */
				double biasBandSample, darkBandSample, flatBandSample;
				for (int v=fromY; v < toY; v++) {
					for (int u=0; u < parent.imageWidth; u++) {
						// Bias, correction and flat come from band 0 once per pixel and are
						// applied to every light band. Each band uses its own normalization entry.
						biasBandSample = ((BufferedImage)LightFrameCalibration.masterBias[1]).getRaster().getSampleDouble(u, v, 0);						
						darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, 0) - 
								biasBandSample;
						if (darkBandSample <= limits[2]) correction = limits[0] * darkBandSample;
						else if (darkBandSample > limits[2] && darkBandSample <= limits[3]) correction = limits[0] * darkBandSample +
	    	    					limits[1] * (darkBandSample - limits[2]) * (darkBandSample - limits[2]);
						else correction = limits[0] * limits[3] + limits[1] * (limits[3] - limits[2]) * (limits[3] - limits[2])
    	    					+ slopeAfterUpperBound * (darkBandSample - limits[3]);
						correction = parent.clampValue(correction, parent.lightLevel, false, u, v);
						flatBandSample = ((BufferedImage)LightFrameCalibration.masterFlat[1]).getRaster().getSampleDouble(u, v, 0);
						// A zero single-band flat skips the whole pixel, leaving all of its bands
						// unchanged.
						if (flatBandSample == 0d) continue;
						for (int z=0; z < parent.bandCount; z++) {
							double lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
							if (lightBandSample != 0d) {
								double newSample = (lightBandSample - biasBandSample - correction) *
	    	    						(parent.flatNormalization[z] / flatBandSample) + LightFrameCalibration.pedestal;
								newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
								if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    					}	
	    				}		    			
					}				
		    		if (isCancelled()) break;
		    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));				    			
				}
		}
		/* -------------- END LightCalibrationCurveWeighed ----------------*/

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
			ErrorReporter.report(e, new String("CurveWeightedWorker"));
		} catch (CancellationException e) {
		
		}
	
	}

	@Override
	protected Object doInBackground() {
		return doCalculate();
	}
	
	
}
