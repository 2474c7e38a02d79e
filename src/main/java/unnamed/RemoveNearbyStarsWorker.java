package unnamed;

import javax.swing.SwingWorker;

/**
 * Clears column 0 of every star that has a brighter star (by column 5) labelled within radius
 * pixels, for rows rowStart to rowEnd.
 */
class RemoveNearbyStarsWorker extends SwingWorker{
	int rowStart, rowEnd;
	final AnalysisState analysis;
	public RemoveNearbyStarsWorker(AnalysisState analysis, int rowStart, int rowEnd){
		this.analysis = analysis;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		// Rows are clamped into the border band. The neighbourhood reads reach ij plus or minus
		// radius rows and columns, and these stay inside labels only while border is at least
		// radius.
		if (this.rowStart < analysis.border)this.rowStart = analysis.border;
		if (this.rowEnd > analysis.height-analysis.border)this.rowEnd = analysis.height-analysis.border;
	}
	protected Void removeNearbyStars(){
		int starNumber,ij,ylineStart;
		int radius = analysis.radius;
		for (int y=rowStart;y<rowEnd;y++){
			ylineStart = analysis.width * y;
			for (int x=analysis.border;x<(analysis.width-analysis.border);x++){
				ij = ylineStart+x;
				starNumber = analysis.labels[ij];
				// Labels are 1-based and 0 means background. A column 0 equal to 0 marks a removed
				// star.
				if ((starNumber > 0) && (analysis.starTable[starNumber-1][0] != 0)){//there is a star and it has not already been removed
					// check if there are bright stars too near by
					if (analysis.starMask[ij] != 0){//no hot pixel
						search: for (int i=-radius;i<=radius;i++){//search areas around the star with radius "radius"
							int ysearchStart = i*analysis.width;							
							for (int j=-radius;j<=radius;j++){
								int k = analysis.labels[ij+ysearchStart+j];
								if ((k > 0) && (k != starNumber)){ //there is a different star nearby
									// Only the fainter star is cleared; equal values keep both.
									// Writes only ever set column 0 to 0, so overlapping row
									// ranges just repeat the same write.
									if (analysis.starTable[starNumber-1][5] < analysis.starTable[k-1][5]){//this star is fainter
										analysis.starTable[starNumber-1][0] = 0;
										break search;
									}
								}
							}	
						}
					}
				}
			}
			// Cancellation is checked once per row.
			if (isCancelled())return null;
		}
		return null;
	}
	public void done(){
		try{
			get();
		}catch (InterruptedException e){//do nothing	
		}catch(java.util.concurrent.ExecutionException e){
			ErrorReporter.report(e, new String("RemoveNearByStarsWorker"));
		} catch (java.util.concurrent.CancellationException e) {

		}
	}
	protected Object doInBackground(){
		removeNearbyStars();
		return null;
	}
}
