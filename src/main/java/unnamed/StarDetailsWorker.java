package unnamed;

import talbeVik.StatusLog;

import javax.swing.SwingWorker;

/**
 * Turns the fit results from ImageProcessor into star columns and rejects stars whose fitted shape
 * is out of range. The Boolean result is false when cancelled or when fewer than minStarCount remain.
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
		if (analysis.starTable == null)cancel(true);
		if (isCancelled())return false;

		ImageProcessor imageProcessor = new ImageProcessor(analysis.starTable,analysis.imageData,analysis.width,analysis.height,analysis.scale,iwCentroiding);
		CalibrationRegistry.executor.submit(imageProcessor);
		while (!imageProcessor.isDone()){
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
				imageProcessor.cancel(true);
				imageProcessor = null;
				return false;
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
		
			// gaussianResults is indexed like starTable. A candidate without a fit result is replaced
			// by a zero row, which leaves column 0 at 0 as the removed marker. Only these rows are
			// counted in removed.
			if (gaussianResults[i] == null){
				analysis.starTable[i] = new double[29];
				removed++;
			}	
			else{
				noproblem = true;
				double[][] result = (double[][]) gaussianResults[i][0];
				double background = (double) gaussianResults[i][1];
				int iterations = (int) gaussianResults[i][2];

				analysis.starTable[i][10] = result[0][0];//sx
				analysis.starTable[i][11] = result[1][0];//dx2
				analysis.starTable[i][12] = result[2][0];//dy2
				// Columns 1 and 2 hold the position, and the fitted offsets dx2 and dy2 move it in
				// place, so this must run only once per fit.
				analysis.starTable[i][ 1] = analysis.starTable[i][ 1] + analysis.starTable[i][11];;//x
				analysis.starTable[i][ 2] = analysis.starTable[i][ 2] + analysis.starTable[i][12];;//y
				analysis.starTable[i][13] = 0;//a
				analysis.starTable[i][14] = 0;//b
				analysis.starTable[i][15] = 0;//c
				analysis.starTable[i][16] = Math.sqrt(result[4][0]);//sigma a
				analysis.starTable[i][17] = Math.sqrt(result[5][0]);//sigma b
				// 2.35482 is 2*sqrt(2 ln 2), which converts a gaussian sigma into its full width
				// at half maximum.
				analysis.starTable[i][18] = Math.sqrt(result[4][0]) * 2.35482;//fwhma
				analysis.starTable[i][19] = Math.sqrt(result[5][0]) * 2.35482;//fwhmb
				analysis.starTable[i][20] = result[3][0];//1/sn
				analysis.starTable[i][21] = background;//local background after gaussian fit
				analysis.starTable[i][22] = iterations;//iterations needed for the fit
		
				double semimajor;
				double semiminor;
				if (analysis.starTable[i][18] >= analysis.starTable[i][19]){
					semimajor=analysis.starTable[i][18];
					semiminor=analysis.starTable[i][19];
				}else{
					semimajor=analysis.starTable[i][19];
					semiminor=analysis.starTable[i][18];
				}
				//find stars that can not have reliable results in the field
				if ((semiminor < 1.1) | (semimajor < 1.1)){
					analysis.starTable[i] = new double[29];
					noproblem = false;
					continue;
				}
				if (semimajor > 40){
					analysis.starTable[i] = new double[29];
					noproblem = false;
					continue;
				}
				double fwhm = (analysis.starTable[i][18] + analysis.starTable[i][19])/2;
				//axis ratio scaled by 3/fwhm
				analysis.starTable[i][9]=((semiminor/semimajor)*(3/fwhm));
				// A negative variance makes sqrt return NaN. NaN fails both range checks above, so
				// it is caught here.
				if (Double.isNaN(analysis.starTable[i][9])){
					analysis.starTable[i] = new double[29];				
					noproblem = false;
					continue;
				}
				
				//check for too small stars
				if (fwhm < 1){
					analysis.starTable[i] = new double[29];
					noproblem = false;
					continue;
				}
				
				if (noproblem)accepted++;		
				analysis.ratioSum = analysis.ratioSum + analysis.starTable[i][9];	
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
		// candidateCount is cut to the accepted count. The starTable array keeps its length, with
		// rejected rows zeroed in place.
		analysis.candidateCount = analysis.starCount;

		// The step counts as failed when fewer than minStarCount stars survive.
		if (analysis.candidateCount < analysis.minStarCount){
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
