package unnamed;

/**
 * Message when no stars were found after kappa had already been raised.
 */
class NoStarsSecondMessage implements Runnable {
	
	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	NoStarsSecondMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // NoStarsSecondMessage

	/**
	 * Send the message. 
	 */
	@Override
	public void run () {
		
		// Queued when too few stars were found after kappa had already been raised for the same
		// box.
		StarColorCalibrationTool.outputArea.append ("no stars detected..." + System.lineSeparator () + System.lineSeparator ());
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class NoStarsSecondMessage
