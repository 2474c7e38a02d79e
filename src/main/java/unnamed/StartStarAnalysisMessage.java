package unnamed;

/**
 * Message when the stars of the area select boxes are analysed.
 */
class StartStarAnalysisMessage implements Runnable {
	
	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	StartStarAnalysisMessage (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // StartStarAnalysisMessage

	/**
	 * Send the message. 
	 */
	@Override
	public void run () {
		
		// Queued once per run that analyses the boxes, before the first box is analysed.
		StarColorCalibrationTool.outputArea.append ("analysing stars in " + task.owner.selectBoxes ().length + " area select boxes..." + System.lineSeparator () + System.lineSeparator ());
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class StartStarAnalysisMessage
