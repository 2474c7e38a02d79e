package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

/**
 * The executors of the star color calibration and the image viewer's loading task.
 */
class Workers {

	/**
	 * Runs the star analysis stages of the area select boxes. It grows with demand, so a stage
	 * never waits on a task queued behind it.
	 */
	static ExecutorService starAnalysisExecutor;

	/**
	 * Runs the conversion of a calibrated image.
	 */
	static ExecutorService imageConverterExecutor;

	/**
	 * The task that loads the last image sent to the image viewer, null before the first one.
	 */
	static volatile SwingWorker<?, ?> viewerLoadingTask;

	/**
	 * Creates the executors on first use.
	 */
	static synchronized void prepare () {
		
		if (starAnalysisExecutor == null) {
			
			starAnalysisExecutor = Executors.newCachedThreadPool ();
			
		} // if
		
		if (imageConverterExecutor == null) {
			
			imageConverterExecutor = Executors.newCachedThreadPool ();
			
		} // if
		
	} // prepare
	
} // class Workers
