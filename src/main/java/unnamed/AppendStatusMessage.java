package unnamed;

/**
 * Appends the summary of the available stars to the status area.
 */
class AppendStatusMessage implements Runnable {

	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	AppendStatusMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // AppendStatusMessage
	
	/** Insertion of message into status area. */
	@Override
	public void run () {
		
		// Reads summaryText when it runs on the event thread, so an assignment made before then
		// changes what is appended.
		StarColorCalibrationTool.outputArea.append (StarColorCalibrationTool.summaryText);
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class AppendStatusMessage
