package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* Divides the light frame rows fromY..toY by the normalized master flat
 * and adds the pedestal, without bias or dark
 */
class FlatStripCorrector extends SwingWorker {
	private int fromY;
	private int toY;
	final LightFrameCalibration parent;
	
	FlatStripCorrector(LightFrameCalibration parent, int fromY, int toY) {

		super();
		this.parent = parent;
		this.fromY = fromY;
		this.toY = toY;
		// toY is exclusive and capped at the image height; fromY is not checked.
		if (this.toY > parent.imageHeight) this.toY = parent.imageHeight;
	}
	
	
	/**
	 * Calibrates parent.lightFrame[1] in place with the flat only. Zero light samples and zero
	 * flat samples leave pixels unchanged.
	 */
	protected Void doCalculate() {
		if (isCancelled()) return null;
		setProgress(1);
  
	    double newSample, lightBandSample, flatBandSample;
		/* ------------------- BEGIN Flat Strip Correction ---------------------------------*/
	    if (parent.calibrationBandCount == parent.bandCount) { /* calibration frames have the same bands as the light frame */
	    	for (int v=fromY; v < toY; v++) {
	    		for (int u=0; u < parent.imageWidth; u++) {
		    		for (int z=0; z < parent.bandCount; z++) {
		    			lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
	    				if (lightBandSample != 0d) {
	    					flatBandSample = ((BufferedImage)LightFrameCalibration.masterFlat[1]).getRaster().getSampleDouble(u, v, z);
	    					if (flatBandSample == 0d) continue;
	    					newSample = lightBandSample * (parent.flatNormalization[z] / flatBandSample) + LightFrameCalibration.pedestal;
	    					newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
	    					// The sample is written back only while parent.needsRerun is true.
	    					if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
	    				}
	    			}
	    		}
	    		if (isCancelled()) break;
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
	    	}
	    }
		else if (parent.calibrationBandCount == 1) { /* single band calibration frames applied to every band of the light frame */
			for (int v=fromY; v < toY; v++) {
				for (int u=0; u < parent.imageWidth; u++) {
					flatBandSample = ((BufferedImage)LightFrameCalibration.masterFlat[1]).getRaster().getSampleDouble(u, v, 0);
					// A zero single-band flat skips all bands of this pixel.
					if (flatBandSample == 0d) continue;
					for (int z=0; z < parent.bandCount; z++) {
						lightBandSample = ((BufferedImage)parent.lightFrame[1]).getRaster().getSampleDouble(u, v, z);
						if (lightBandSample != 0d) {
							newSample = lightBandSample * (parent.flatNormalization[z] / flatBandSample) + LightFrameCalibration.pedestal;
							newSample = parent.clampValue(newSample, parent.lightLevel, true, u, v);
							if (parent.needsRerun) ((BufferedImage)parent.lightFrame[1]).getRaster().setSample(u, v, z, newSample);
						}
					}
				}
	    		if (isCancelled()) break;
	    		setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
	    	}
		}
		/* ------------------- END Flat Strip Correction ---------------------------------*/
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
			ErrorReporter.report(e, new String("FlatStripCorrector"));
		} catch (CancellationException e) {
		
		}
	
	}

	@Override
	protected Object doInBackground() {
		return doCalculate();
	}
}
