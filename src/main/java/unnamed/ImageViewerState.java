package unnamed;

/**
 * The state of the image viewer that the tasks sending images to it wait on.
 */
class ImageViewerState {

	/**
	 * Set by the viewer once it shows the image last sent to it. A sender clears it before
	 * sending.
	 */
	static volatile boolean imageReceived = false;

	/**
	 * False while a task prepares an image for the viewer; the viewer is active again once it
	 * shows the next image.
	 */
	static volatile boolean active = true;

	/**
	 * Marks the viewer active or waiting, which its title tells the user.
	 * 
	 * @param active false while an image is on its way to the viewer
	 */
	static void setActive (final boolean active) {
		
		ImageViewerState.active = active;
		
		ImageViewerDispatcher.showState ();
		
	} // setActive
	
} // class ImageViewerState
