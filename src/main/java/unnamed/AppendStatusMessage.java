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
		
		// The text as it was when the message was queued; the task reassigns summaryText later.
		StarColorCalibrationTool.outputArea.append (text);
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
	/**
	 * The summary text when the message is made, on the calibration task's thread.
	 */
	final String text = StarColorCalibrationTool.summaryText;
	
} // class AppendStatusMessage
