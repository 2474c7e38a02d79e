package unnamed;

/**
 * Message when no stars were found and kappa is not adjusted.
 */
class NoStarsThirdMessage implements Runnable {
	
	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	NoStarsThirdMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // NoStarsThirdMessage

	/**
	 * Send the message. 
	 */
	@Override
	public void run () {
		
		// Queued when too few stars were found and autoKappa is false, so kappa
		// is left unchanged.
		StarColorCalibrationTool.outputArea.append ("no stars detected..." + System.lineSeparator () + System.lineSeparator ());
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class NoStarsThirdMessage
