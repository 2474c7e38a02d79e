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
		
		// Reads the static summaryText when it runs on the event thread, so it shows the last
		// value assigned before then.
		StarColorCalibrationTool.outputArea.append (StarColorCalibrationTool.summaryText);
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class SendCalibratedImageMessage
