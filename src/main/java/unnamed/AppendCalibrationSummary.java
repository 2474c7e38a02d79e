package unnamed;

/**
 * Appends the calibration parameters to the status area.
 */
class AppendCalibrationSummary implements Runnable {

	/**
	 * Constructor for the class.
	 * 
	 * @param task the calibration task
	 */
	AppendCalibrationSummary (final CalibrateStarColorsTask task) {
		
		super ();
		this.task = task;
		
	} // AppendCalibrationSummary
	
	/** Insertion of message into status area. */
	@Override
	public void run () {
		
		// Reads summaryText at run time, not when queued, so the report appears only if nothing
		// reassigns it first.
		StarColorCalibrationTool.outputArea.append (StarColorCalibrationTool.summaryText);
		
	} // run
	
	/**
	 * The calibration task.
	 */
	final CalibrateStarColorsTask task;
	
} // class AppendCalibrationSummary
