package unnamed;

import talbeVik.StatusLog;

import javax.swing.SwingWorker;

/**
 * Turns the fit results from ImageProcessor into star columns and rejects stars whose fitted shape
 * is out of range. The Boolean result is false when cancelled or when fewer than minStars remain.
 */
public class StarDetailsWorker extends SwingWorker{
	boolean iwCentroiding;
	final AnalysisState analysis;
	public StarDetailsWorker(AnalysisState analysis, boolean iwCentroiding){
		this.analysis = analysis;
		this.iwCentroiding = iwCentroiding;
	}
	protected Boolean fitStarProfiles(){		
		StatusLog.log("3) ANALYSE STARS: "+analysis.label+
			": performing 2D general gaussian star profile regression and IW centroiding on all stars...");
		//get star positions and update fields in star array
		analysis.ratioSum = 0;

		// With no stars the worker cancels itself and returns false.
		if (analysis.stars == null)cancel(true);
		if (isCancelled())return false;

		ImageProcessor imageProcessor = new ImageProcessor(analysis.stars,analysis.pixels,analysis.width,analysis.height,analysis.windowSize,iwCentroiding);
		CalibrationRegistry.executor.submit(imageProcessor);
		while (!imageProcessor.isDone()){
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
				imageProcessor.cancel(true);
				imageProcessor = null;
			}
		}	
		Object[][] gaussianResults = null;	
		try{
			gaussianResults = (Object[][]) imageProcessor.get();
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": performed 2D general gaussian star profile regression and IW centroiding on all stars successfully");
		}catch (InterruptedException e){
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": performing 2D general gaussian star profile regression and centroiding on all stars was interrupted");
			cancel(true);	
		}catch(java.util.concurrent.ExecutionException e){
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": performing 2D general gaussian star profile regression and centroiding on all stars encountered an execution exception");
			ErrorReporter.report(e, new String("StarAnalyser"));
			cancel(true);
		} catch (java.util.concurrent.CancellationException e) {
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": performing 2D general gaussian star profile regression and centroiding on all stars encountered was cancelled");
			cancel(true);
		}
		imageProcessor = null;
		if (isCancelled())return false;

		StatusLog.log("3) ANALYSE STARS: "+analysis.label+
			": collecting 2D general gaussian star profile regression and centroiding results...");
		int removed = 0;	
		int accepted = 0;	
		boolean noproblem;		
		for (int i=0;i<analysis.candidateCount;i++){
		
			// gaussianResults is indexed like stars. A candidate without a fit result is replaced
			// by a zero row, which leaves column 0 at 0 as the removed marker. Only these rows are
			// counted in removed.
			if (gaussianResults[i] == null){
				analysis.stars[i] = new double[29];
				removed++;
			}	
			else{
				noproblem = true;
				double[][] result = (double[][]) gaussianResults[i][0];
				double background = (double) gaussianResults[i][1];
				int iterations = (int) gaussianResults[i][2];

				analysis.stars[i][10] = result[0][0];//sx
				analysis.stars[i][11] = result[1][0];//dx2
				analysis.stars[i][12] = result[2][0];//dy2
				// Columns 1 and 2 hold the position, and the fitted offsets dx2 and dy2 move it in
				// place, so this must run only once per fit.
				analysis.stars[i][ 1] = analysis.stars[i][ 1] + analysis.stars[i][11];;//x
				analysis.stars[i][ 2] = analysis.stars[i][ 2] + analysis.stars[i][12];;//y
				analysis.stars[i][13] = 0;//a
				analysis.stars[i][14] = 0;//b
				analysis.stars[i][15] = 0;//c
				analysis.stars[i][16] = Math.sqrt(result[4][0]);//sigma a
				analysis.stars[i][17] = Math.sqrt(result[5][0]);//sigma b
				// 2.35482 is 2*sqrt(2 ln 2), which converts a gaussian sigma into its full width
				// at half maximum.
				analysis.stars[i][18] = Math.sqrt(result[4][0]) * 2.35482;//fwhma
				analysis.stars[i][19] = Math.sqrt(result[5][0]) * 2.35482;//fwhmb
				analysis.stars[i][20] = result[3][0];//1/sn
				analysis.stars[i][21] = background;//local background after gaussian fit
				analysis.stars[i][22] = iterations;//iterations needed for the fit
		
				double semimajor;
				double semiminor;
				if (analysis.stars[i][18] >= analysis.stars[i][19]){
					semimajor=analysis.stars[i][18];
					semiminor=analysis.stars[i][19];
				}else{
					semimajor=analysis.stars[i][19];
					semiminor=analysis.stars[i][18];
				}
				//find stars that can not have reliable results in the filed
				if ((semiminor < 1.1) | (semimajor < 1.1)){
					analysis.stars[i] = new double[29];
					noproblem = false;
					continue;
				}
				if (semimajor > 40){
					analysis.stars[i] = new double[29];
					noproblem = false;
					continue;
				}
				double fwhm = (analysis.stars[i][18] + analysis.stars[i][19])/2;
				//axis ratio scaled by 3/fwhm
				analysis.stars[i][9]=((semiminor/semimajor)*(3/fwhm));
				// A negative variance makes sqrt return NaN. NaN fails both range checks above, so
				// it is caught here.
				if (Double.isNaN(analysis.stars[i][9])){
					analysis.stars[i] = new double[29];				
					noproblem = false;
					continue;
				}
				
				//check for too small stars
				if (fwhm < 1){
					analysis.stars[i] = new double[29];
					noproblem = false;
					continue;
				}
				
				if (noproblem)accepted++;		
				analysis.ratioSum = analysis.ratioSum + analysis.stars[i][9];	
			}		
			// Cancellation is checked once per candidate.
			if (isCancelled())return false;			
		}	
		gaussianResults = null;

	
		StatusLog.log("3) ANALYSE STARS: "+analysis.label+
			": removed "+removed+" star candidates stars"+" from the initial star candidates"+
			System.lineSeparator()+"3) ANALYSE STARS: "+analysis.label+
			": "+accepted+" star candidates left");
		analysis.removedCount = removed;	
		analysis.starCount = accepted;	
		// candidateCount is cut to the accepted count. The stars array keeps its length, with
		// rejected rows zeroed in place.
		analysis.candidateCount = analysis.starCount;

		// The step counts as failed when fewer than minStars stars survive.
		if (analysis.candidateCount < analysis.minStars){
			return false;
		}	
		return true;
	}
	public void done(){
		try{
			get();
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": got all star details succesfully");
		}catch (InterruptedException e){
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": getting all star details was interrupted");
		}catch(java.util.concurrent.ExecutionException e){
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": getting all star details encountered an execution exception");
			ErrorReporter.report(e, new String("StarDetailsWorker"));
		} catch (java.util.concurrent.CancellationException e) {
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": getting all star details was cancelled");

		}	
	}
	protected Object doInBackground(){
		return fitStarProfiles();
	}
}
