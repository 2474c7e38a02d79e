package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/* Replaces the samples of the bad pixels in rows fromY..toY of parent.channelSamples
 * by the kernel weighted mean of their good neighbours
 */
class ChannelBlurWorker extends SwingWorker {
	private int fromY;
	private int toY;
	final LightFrameCalibration parent;
	
	ChannelBlurWorker(LightFrameCalibration parent, int fromY, int toY) {

		super();
		this.parent = parent;
		this.fromY = fromY;
		this.toY = toY;
		// toY is exclusive and capped at the image height; fromY is not checked.
		if (this.toY > parent.imageHeight) this.toY = parent.imageHeight;
	}
	
	
	/**
	 * A pixel is bad where parent.pixelSamples is not 0. Its sample becomes the mean of the good
	 * pixels within parent.kernelRadius, each weighted by parent.kernel at its distance (the
	 * kernel holds parent.kernelSamplesPerPixel entries per pixel of distance, its middle entry at
	 * distance 0). Only bad pixels are written and only good ones read, so the strips never meet.
	 * A bad pixel without good neighbours keeps its sample.
	 */
	protected Void doCalculate() {
		if (isCancelled()) return null;
		setProgress(1);
  
		int width = parent.imageWidth, height = parent.imageHeight, radius = parent.kernelRadius;
		/* ------------------- BEGIN Bad Pixel Blur ---------------------------------*/
		for (int v=fromY; v < toY; v++) {
			for (int u=0; u < width; u++) {
				if (parent.pixelSamples[v * width + u] == 0) continue;
				double weightedSum = 0d, weights = 0d;
				for (int y = Math.max(0, v - radius); y <= Math.min(height - 1, v + radius); y++) {
					for (int x = Math.max(0, u - radius); x <= Math.min(width - 1, u + radius); x++) {
						if (parent.pixelSamples[y * width + x] != 0) continue;
						double distance = Math.sqrt((x - u) * (x - u) + (y - v) * (y - v));
						if (distance > radius) continue;
						double weight = parent.kernel[(int) Math.round((radius + distance) * parent.kernelSamplesPerPixel)];
						weightedSum += weight * parent.channelSamples[y * width + x];
						weights += weight;
					}
				}
				if (weights > 0d) parent.channelSamples[v * width + u] = weightedSum / weights;
			}
			if (isCancelled()) break;
			setProgress((int)(1+((double)v-fromY)/(toY-fromY)*98.0));
		}
		/* ------------------- END Bad Pixel Blur ---------------------------------*/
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
			ErrorReporter.report(e, new String("ChannelBlurWorker"));
		} catch (CancellationException e) {
		
		}
	
	}

	@Override
	protected Object doInBackground() {
		return doCalculate();
	}
}
