/*
 * Calibrates the light frame in place for rows fromY up to toY. Each nonzero sample has the static
 * master bias sample subtracted and the static pedestal added. The parent supplies the image size,
 * band counts, light level, the clamp and the needsRerun switch that decides whether results are
 * written back. doInBackground runs doCalculate off the event thread, progress moves from 1 to
 * 100, and done reports any exception raised.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* Subtracts the master bias from the light frame rows fromY..toY,
 * adding the pedestal to every calibrated sample
 */
class SubtractReferenceWorker extends SwingWorker {
	private int fromY;
	private int toY;
	final LightFrameCalibration parent;
	
	SubtractReferenceWorker(LightFrameCalibration parent, int fromY, int toY) {

		super();
		this.parent = parent;
		this.fromY = fromY;
		this.toY = toY;
		// Only the upper bound is capped at the image height. Rows outside fromY up to toY are
		// never touched, and an empty range skips both loops.
		if (this.toY > parent.imageHeight) this.toY = parent.imageHeight;
	}
	
	
	protected Void doCalculate() {
		if (isCancelled()) return null;
		setProgress(1);
  
		/* ------------------- BEGIN Subtract Reference ---------------------------------*/
	    if (parent.calibrationBandCount == parent.bandCount) { /* calibration frames have the same bands as the light frame */
	    	for (int v=fromY; v < toY; v++) {
	    		for (int u=0; u < parent.imageWidth; u++) {
		    		for (int z=0; z < parent.bandCount; z++) {
		    			double lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
	    				if (lightBandSample != 0d) {
	    					double biasBandSample = ((BufferedImage)LightFrameCalibration.masterBias[1]).getRaster().getSampleDouble(u, v, z);
	    					// Example: light 900, bias 300 and pedestal 100 give 700 before the
	    					// clamp. Samples that are exactly zero are skipped and stay zero.
	    					double newSample = lightBandSample - biasBandSample + LightFrameCalibration.pedestal;
	    					newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
	    					if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    				}
	    			}
	    		}
	    		if (isCancelled()) break;
	    		// Progress runs from 1 to 99 here: with fromY 0 and toY 200, row 100 reports 1 +
	    		// 0.5 * 98 = 50. The loop only runs when toY > fromY, so the divisor is never
	    		// zero.
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
	    	}
	    }
		else if (parent.calibrationBandCount == 1) { /* single band calibration frames applied to every band of the light frame */
			double biasBandSample;
			for (int v=fromY; v < toY; v++) {
				for (int u=0; u < parent.imageWidth; u++) {
					// The single bias band is read once per pixel and applied to every light band.
					// Any other calibration band count matches neither branch and leaves the frame
					// unchanged.
					biasBandSample = ((BufferedImage)LightFrameCalibration.masterBias[1]).getRaster().getSampleDouble(u, v, 0);
					for (int z=0; z < parent.bandCount; z++) {
						double lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
						if (lightBandSample != 0d) {
							double newSample = lightBandSample - biasBandSample + LightFrameCalibration.pedestal;
							newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
							if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
						}	
	    			}		    			
				}				
	    		if (isCancelled()) break;
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));				    			
			}
		}
		/* ------------------- END Subtract Reference ---------------------------------*/
	    if (isCancelled()) return null;
		setProgress(100);
		return null;
	}

	public void done() {
		// get() rethrows failures and cancellation from doCalculate; failures are reported, cancellation is dropped.
		try {
			get();
		} catch (InterruptedException e) {
				
		} catch (ExecutionException e) {
			ErrorReporter.report(e, new String("SubtractReferenceWorker"));
		} catch (CancellationException e) {
		
		}
	
	}

	@Override
	protected Object doInBackground() {
		return doCalculate();
	}
	
	
}
