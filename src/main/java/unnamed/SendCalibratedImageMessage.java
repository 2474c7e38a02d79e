package unnamed;

/**
 * Appends the status message that the calibrated image is sent to the viewer.
 */
class SendCalibratedImageMessage implements Runnable {

	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	SendCalibratedImageMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // SendCalibratedImageMessage
	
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
	
} // class SendCalibratedImageMessage
