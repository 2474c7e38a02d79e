/*
 * Removes stars that lie within radius of a star with a larger column 5 value. It does this by
 * splitting the rows inside the border into one band per thread and running a
 * RemoveNearbyStarsWorker on each band. All workers share analysis.labels and analysis.starTable,
 * and a star counts as removed once column 0 of its starTable row is zero. The whole step is
 * skipped when fewer than 1000 stars were found.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.StatusLog;

import javax.swing.SwingWorker;

public class RemoveStarsThatAreTooCloseWorker extends SwingWorker{
	final AnalysisState analysis;
	public RemoveStarsThatAreTooCloseWorker(AnalysisState analysis){
		this.analysis = analysis;
	}
	protected Void removeCloseStars(){
		int threads = TalbeVik.threadCount;
		if (threads < 1)threads = 1;

		analysis.closeStars = null;

		if (analysis.starCount < 1000){
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+": not removing stars that are too close to each other"+System.lineSeparator()+
				"3) ANALYSE STARS: "+analysis.label+": since we only found less than 1000 stars,"+System.lineSeparator()+
				"3) ANALYSE STARS: "+analysis.label+": ensuring no problems in registration due to too dense starfields.");
			return null;	
		}	

		StatusLog.log("3) ANALYSE STARS: "+analysis.label+
			": removing stars that are closer than "+
			TalbeVik.integerFormat.format(analysis.radius)+
			" pixels to each other...");

		//distribute work
		int chunk = (analysis.height-2*analysis.border)/threads+1;
		// The +1 makes up for integer division, so the bands reach the last row. Example: height
		// 1000, border 20, 4 threads gives chunk 960/4+1 = 241, so bands start at 20, 261, 502 and
		// 743. The last end, 984, is clamped to 980.
		int[][] rowStartEnd = new int[threads][2];
		for (int i=0;i<threads;i++){
			rowStartEnd[i][0] = analysis.border + (i*chunk);
			rowStartEnd[i][1] = analysis.border + (i*chunk)+chunk;
			// Pulling a start back to 32 rows above the lower border can make bands overlap.
			// Overlap is harmless because zeroing column 0 twice gives the same result. The next
			// line lifts a start back to border when the image is too short for that.
			if (rowStartEnd[i][0] > analysis.height-analysis.border-32)rowStartEnd[i][0] = analysis.height-analysis.border-32;
			if (rowStartEnd[i][0] < analysis.border)rowStartEnd[i][0] = analysis.border;
			if (rowStartEnd[i][1] > analysis.height-analysis.border)rowStartEnd[i][1] = analysis.height-analysis.border;
		}
		RemoveNearbyStarsWorker[] removeNearbyStarsWorkers = new RemoveNearbyStarsWorker[threads];

		for (int i=0;i<threads;i++){
			removeNearbyStarsWorkers[i] = new RemoveNearbyStarsWorker(analysis, rowStartEnd[i][0],rowStartEnd[i][1]);
			TalbeVik.executor.submit(removeNearbyStarsWorkers[i]);
		}
		rowStartEnd = null;

		// Workers are polled in order every 50 ms. An interrupt while waiting cancels all workers
		// that are still listed and ends the step.
		for (int i=0;i<threads;i++){	
			while (removeNearbyStarsWorkers[i].isDone() == false){
				try{
					Thread.sleep(50);
				}catch(InterruptedException e){
					for (int k=0;k<removeNearbyStarsWorkers.length;k++){
						if (removeNearbyStarsWorkers[k] != null){
							removeNearbyStarsWorkers[k].cancel(true);
							removeNearbyStarsWorkers[k] = null;
						}
					}
					removeNearbyStarsWorkers = null;
					return null;
				}
			}
			// get rethrows a worker's failure or cancellation. Any of these cancels this worker,
			// so the isCancelled check below also cancels the remaining bands.
			try{
				removeNearbyStarsWorkers[i].get();	
			}catch (InterruptedException e){
				cancel(true);
			}catch(java.util.concurrent.ExecutionException e){
				ErrorReporter.report(e, new String("RemoveNearByStarsWorker"));
				cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				cancel(true);
			}
			removeNearbyStarsWorkers[i] = null;
			if (isCancelled()){
				for (int k=0;k<removeNearbyStarsWorkers.length;k++){
					if (removeNearbyStarsWorkers[k] != null){
						removeNearbyStarsWorkers[k].cancel(true);
						removeNearbyStarsWorkers[k] = null;
					}
				}
				removeNearbyStarsWorkers = null;
				return null;			
			}

		}
		for (int k=0;k<removeNearbyStarsWorkers.length;k++){
			if (removeNearbyStarsWorkers[k] != null){
				removeNearbyStarsWorkers[k].cancel(true);
				removeNearbyStarsWorkers[k] = null;
			}
		}	
		removeNearbyStarsWorkers = null;
		int clearedCount = 0;
		// This counts every row whose column 0 is below 1, including rows zeroed before this step.
		// The log therefore subtracts removedCount to report only this step's removals.
		for (int u=0;u<analysis.starTable.length;u++){
			if (analysis.starTable[u][0] < 1){
				clearedCount++;
			}
		}
		StatusLog.log("3) ANALYSE STARS: "+analysis.label+
			": removed stars that are too close to each other successffully: "+
			(clearedCount-analysis.removedCount)+" stars removed");		
		return null;	
	}
	
	public void done(){
		try{
			get();
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": probed local background, noise and FWHM for all stars successfully");
		}catch (InterruptedException e){
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": probing local background, noise and FWHM for all stars was interrupted");	
		}catch(java.util.concurrent.ExecutionException e){
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": probing local background, noise and FWHM for all stars encountered an execution exception");
			ErrorReporter.report(e, new String("RemoveStarsThatAreTooCloseWorker"));
		}catch (java.util.concurrent.CancellationException e) {
			StatusLog.log("3) ANALYSE STARS: "+analysis.label+
				": probing local background, noise and FWHM for all stars was cancelled");
		}
	}
	protected Object doInBackground(){
		return removeCloseStars();
	}
}
