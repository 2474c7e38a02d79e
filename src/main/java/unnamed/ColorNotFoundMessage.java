package unnamed;

/**
 * Message after the star colors could not be determined.
 */
class ColorNotFoundMessage implements Runnable {
	
	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	ColorNotFoundMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // ColorNotFoundMessage

	/**
	 * Send the message. 
	 */
	@Override
	public void run () {
		
		// Queued when the analysis was valid but returned no star colors. It runs on the event
		// thread.
		StarColorCalibrationTool.outputArea.append ("could not get color of stars..." + System.lineSeparator () + System.lineSeparator ());
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class ColorNotFoundMessage
