package unnamed;

/**
 * Message when no stars were found with kappa at its lowest value.
 */
class NoStarsFirstMessage implements Runnable {
	
	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	NoStarsFirstMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // NoStarsFirstMessage

	/**
	 * Send the message. 
	 */
	@Override
	public void run () {
		
		// Queued when kappa was already at its floor of 3 and still too few stars were found.
		StarColorCalibrationTool.outputArea.append ("no stars detected..." + System.lineSeparator () + System.lineSeparator ());
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class NoStarsFirstMessage
