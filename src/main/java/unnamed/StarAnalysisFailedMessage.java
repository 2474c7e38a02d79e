package unnamed;

/**
 * Message when the star analysis of an area select box was not valid.
 */
class StarAnalysisFailedMessage implements Runnable {
	
	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	StarAnalysisFailedMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // StarAnalysisFailedMessage

	/**
	 * Send the message. 
	 */
	@Override
	public void run () {
		
		// Queued when the analysis of a box was not valid after close stars were removed.
		StarColorCalibrationTool.outputArea.append ("star analysis failed..." + System.lineSeparator () + System.lineSeparator ());
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class StarAnalysisFailedMessage
