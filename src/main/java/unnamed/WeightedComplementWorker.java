/*
 * Calibrates the light frame in place for rows fromY up to toY. Each nonzero sample has the master
 * dark subtracted, is scaled by the band's flat normalization over the master flat sample, and
 * gains the pedestal. The parent supplies dimensions, band counts, flat normalizations, the clamp
 * and the needsRerun switch for write-back. doInBackground runs doCalculate off the event thread
 * with progress from 1 to 100, and done reports any exception raised.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* Subtracts the master dark from the light frame rows fromY..toY,
 * divides by the normalized master flat and adds the pedestal
 */
class WeightedComplementWorker extends SwingWorker {
	private int fromY;
	private int toY;
	final LightFrameCalibration parent;
	
	WeightedComplementWorker(LightFrameCalibration parent, int fromY, int toY) {

		super();
		this.parent = parent;
		this.fromY = fromY;
		this.toY = toY;
		// Only the upper bound is capped at the image height. Rows at or above toY are never read
		// or written.
		if (this.toY > parent.imageHeight) this.toY = parent.imageHeight;
	}
	
	
	protected Void doCalculate() {
		if (isCancelled()) return null;
		setProgress(1);
  
	    double newSample, lightBandSample, darkBandSample, flatBandSample;
		/* ------------------- BEGIN Weighted Complement ---------------------------------*/
	    if (parent.calibrationBandCount == parent.bandCount) { /* calibration frames have the same bands as the light frame */
	    	for (int v=fromY; v < toY; v++) {
	    		for (int u=0; u < parent.imageWidth; u++) {
		    		for (int z=0; z < parent.bandCount; z++) {
		    			lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
	    				if (lightBandSample != 0d) {
	    					darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, z);
	    					flatBandSample = ((BufferedImage)LightFrameCalibration.masterFlat[1]).getRaster().getSampleDouble(u, v, z);
	    					// In this branch, continue moves on to the next band only. A zero flat
	    					// leaves that band's sample unchanged instead of dividing by zero.
	    					if (flatBandSample == 0d) continue;		    					
	    					// Example: light 1200, dark 200, normalization 5000, flat 4000 and
	    					// pedestal 100 give 1000 * 1.25 + 100 = 1350 before the clamp.
	    					newSample = (lightBandSample - darkBandSample) * 
	    						(parent.flatNormalization[z] / flatBandSample) + LightFrameCalibration.pedestal;
	    					newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
	    					if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    				}
	    			}
	    		}
	    		if (isCancelled()) break;
	    		// Progress runs from 1 to 99 after each row: with fromY 0 and toY 200, row 100
	    		// gives 50. The divisor is nonzero whenever the loop runs.
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
	    	}
	    	
	    }
		else if (parent.calibrationBandCount == 1) { /* single band calibration frames applied to every band of the light frame */
			for (int v=fromY; v < toY; v++) {
				for (int u=0; u < parent.imageWidth; u++) {
					// Dark and flat come from band 0 once per pixel and are applied to every light
					// band, each with its own normalization entry.
					darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, 0);
					flatBandSample = ((BufferedImage)LightFrameCalibration.masterFlat[1]).getRaster().getSampleDouble(u, v, 0);						
					// Here continue skips the whole pixel, so a zero flat leaves every band at it
					// unchanged.
					if (flatBandSample == 0d) continue;
					for (int z=0; z < parent.bandCount; z++) {
						lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);	
						if (lightBandSample != 0d) {
							newSample = (lightBandSample - darkBandSample) * 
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
		/* ------------------- END Weighted Complement ---------------------------------*/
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
			ErrorReporter.report(e, new String("WeightedComplementWorker"));
		} catch (CancellationException e) {
		
		}
	
	}

	@Override
	protected Object doInBackground() {
		return doCalculate();
	}
	
	
}
