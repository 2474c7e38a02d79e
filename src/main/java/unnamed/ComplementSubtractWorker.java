/*
 * Calibrates the light frame in place for rows fromY up to toY. Each nonzero sample has the static
 * master dark sample subtracted and the static pedestal added, band by band. The parent supplies
 * the image size, band counts, light level and clamp. Its needsRerun switch decides whether
 * results are written back. doInBackground runs doCalculate off the event thread, progress moves
 * from 1 to 100 through setProgress, and done reports any exception the calculation threw.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* Subtracts the master dark from the light frame rows fromY..toY,
 * adding the pedestal to every calibrated sample
 */
class ComplementSubtractWorker extends SwingWorker {
	private int fromY;
	private int toY;
	final LightFrameCalibration parent;
	
	ComplementSubtractWorker(LightFrameCalibration parent, int fromY, int toY) {

		super();
		this.parent = parent;
		this.fromY = fromY;
		this.toY = toY;
		// Only the upper bound is capped at the image height. Rows at or above toY are never read
		// or written, and an empty range skips both loops.
		if (this.toY > parent.imageHeight) this.toY = parent.imageHeight;
	}
	
	
	protected Void doCalculate() {
		if (isCancelled()) return null;
		setProgress(1);
  
	    double newSample, lightBandSample, darkBandSample;
		/* ------------------- BEGIN ComplementSubtract ---------------------------------*/
	    if (parent.calibrationBandCount == parent.bandCount) { /* calibration frames have the same bands as the light frame */
	    	for (int v=fromY; v < toY; v++) {
	    		for (int u=0; u < parent.imageWidth; u++) {
		    		for (int z=0; z < parent.bandCount; z++) {
		    			lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);	    			
	    				if (lightBandSample != 0d) {
	    					darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, z);
	    					// Example: light 1500, dark 300 and pedestal 100 give 1300 before the
	    					// clamp. Samples that are exactly zero are skipped and keep their
	    					// value.
	    					newSample = lightBandSample - darkBandSample + LightFrameCalibration.pedestal;
	    					newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
	    					if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    				}
	    			}
	    		}
	    		if (isCancelled()) break;
	    		// Progress runs from 1 to 99 inside the loop: with fromY 0 and toY 200, row 100
	    		// reports 1 + 0.5 * 98 = 50. The loop only runs when toY > fromY, so the divisor
	    		// is never zero.
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
	    	}
	    }
		else if (parent.calibrationBandCount == 1) { /* single band calibration frames applied to every band of the light frame */
			for (int v=fromY; v < toY; v++) {
				for (int u=0; u < parent.imageWidth; u++) {
					// The single dark band is read once per pixel and applied to every light band.
					// Any other calibration band count matches neither branch and leaves the frame
					// unchanged.
					darkBandSample = ((BufferedImage)LightFrameCalibration.masterDark[1]).getRaster().getSampleDouble(u, v, 0);
					for (int z=0; z < parent.bandCount; z++) {
						lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);	    			
						if (lightBandSample != 0d) {
							newSample = lightBandSample - darkBandSample + LightFrameCalibration.pedestal;
							newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
							if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    				}		    			
					}				
				}				
	    		if (isCancelled()) break;
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));				    			
			}
		}
		/* ------------------- END ComplementSubtract ---------------------------------*/

		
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
			ErrorReporter.report(e, new String("ComplementSubtractWorker"));
		} catch (CancellationException e) {
		
		}
	
	}

	@Override
	protected Object doInBackground() {
		return doCalculate();
	}
	
	
}
