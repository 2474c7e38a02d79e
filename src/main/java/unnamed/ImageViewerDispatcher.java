package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.IntConsumer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

/**
 * The image viewer of the program: a window with the image of the frame last sent to it and the
 * plots that came with it (cells 34 and 35).
 */
class ImageViewerDispatcher {

	/**
	 * The viewer window, created with the first image.
	 */
	static JFrame viewer;

	/**
	 * Shows the image.
	 */
	static JLabel imageLabel;

	/**
	 * Holds the plots of the frame.
	 */
	static JPanel plotPanel;

	/**
	 * The frame object shown in the viewer.
	 */
	static Object[] shownFrame;

	/**
	 * Sends a frame object to the image viewer. Its image is prepared for display by
	 * Workers.viewerLoadingTask, which shows it and sets ImageViewerState.imageReceived when done.
	 * 
	 * @param frame the frame object, [1] BufferedImage, [16] File, [34] and [35] ChartPanel plots
	 */
	static void send (final Object[] frame) {
		
		final BufferedImage image = (BufferedImage) frame[1];
		
		// images with more than 1200 pixels a side are shown with every step-th pixel
		final int step = Math.max (1, (Math.max (image.getWidth (), image.getHeight ()) + 1199) / 1200);
		
		final SwingWorker<BufferedImage, Void> task = new SwingWorker<BufferedImage, Void> () {
			
			@Override
			protected BufferedImage doInBackground () {
				
				return display (image, step, this::setProgress);
				
			} // doInBackground
			
			@Override
			protected void done () {
				
				try {
					
					show (frame, get ());
					
				} catch (InterruptedException | CancellationException ignore) {
					
				} catch (ExecutionException e) {
					
					ErrorReporter.report (e, new String ("ImageViewerLoadingTask"));
					
				} // try
				
				// also after a failure, so a sender does not wait for ever
				ImageViewerState.imageReceived = true;
				
			} // done
			
		};
		
		Workers.viewerLoadingTask = task;
		
		task.execute ();
		
	} // send
	
	/**
	 * An 8-bit RGB picture of the image: every step-th pixel, stretched linearly from the median of
	 * the samples (the sky) to their 99.9 percentile, the same for all channels, so a color cast
	 * shows.
	 * 
	 * @param image a frame's image, one or three bands
	 * @param step the distance of the pixels taken
	 * @param progress receives the progress 0 to 100, or null
	 */
	static BufferedImage display (final BufferedImage image, final int step, final IntConsumer progress) {
		
		final Raster raster = image.getRaster ();
		
		final int bands = raster.getNumBands ();
		final int width = (image.getWidth () + step - 1) / step;
		final int height = (image.getHeight () + step - 1) / step;
		
		final double[] samples = new double[width * height * bands];
		
		int n = 0;
		
		for (int y = 0; y < height; y++) {
			
			for (int x = 0; x < width; x++) {
				
				for (int b = 0; b < bands; b++) {
					
					samples[n++] = raster.getSampleDouble (x * step, y * step, b);
					
				} // for b
				
			} // for x
			
		} // for y
		
		final double[] sorted = samples.clone ();
		
		Arrays.sort (sorted);
		
		final double black = sorted[sorted.length / 2];
		
		final double white = Math.max (sorted[(int) (0.999 * (sorted.length - 1))], black + 1e-9);
		
		final BufferedImage picture = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		
		n = 0;
		
		for (int y = 0; y < height; y++) {
			
			for (int x = 0; x < width; x++) {
				
				int rgb = 0;
				
				for (int c = 0; c < 3; c++) {
					
					final double v = samples[n + Math.min (c, bands - 1)];
					
					rgb = (rgb << 8) | (int) Math.round (255d * Math.max (0d, Math.min (1d, (v - black) / (white - black))));
					
				} // for c
				
				picture.setRGB (x, y, rgb);
				
				n += bands;
				
			} // for x
			
			if (progress != null) {
				
				progress.accept (100 * (y + 1) / height);
				
			} // if
			
		} // for y
		
		return picture;
		
	} // display
	
	/**
	 * Shows the picture of a frame and its plots in the viewer, on the event thread.
	 */
	static void show (final Object[] frame, final BufferedImage picture) {
		
		if (viewer == null) {
			
			viewer = new JFrame ();
			imageLabel = new JLabel ();
			plotPanel = new JPanel (new GridLayout (2, 1));
			viewer.add (new JScrollPane (imageLabel), BorderLayout.CENTER);
			viewer.add (plotPanel, BorderLayout.EAST);
			
		} // if
		
		shownFrame = frame;
		
		imageLabel.setIcon (new ImageIcon (picture));
		
		plotPanel.removeAll ();
		
		for (int i = 34; i <= 35; i++) {
			
			if (frame[i] instanceof ChartPanel) {
				
				((ChartPanel) frame[i]).setPreferredSize (new Dimension (400, 360));
				
				plotPanel.add ((ChartPanel) frame[i]);
				
			} // if
			
		} // for i
		
		ImageViewerState.active = true;
		
		showState ();
		
		viewer.pack ();
		
		viewer.setSize (Math.min (viewer.getWidth (), 1400), Math.min (viewer.getHeight (), 900));
		
		viewer.setVisible (true);
		
	} // show
	
	/**
	 * Puts the state of the viewer into its title.
	 */
	static void showState () {
		
		SwingUtilities.invokeLater (() -> {
			
			if (viewer != null) {
				
				final String name = shownFrame != null && shownFrame[16] instanceof File ? " - " + ((File) shownFrame[16]).getName () : "";
				
				viewer.setTitle ("image viewer" + name + (ImageViewerState.active ? "" : " (waiting for the next image...)"));
				
			} // if
			
		});
		
	} // showState
	
} // class ImageViewerDispatcher
